// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt here). It keeps whether
// it is initialised and who is signed in, answers as the plugin expects (0 success, -10 not
// initialised, -11 not signed in), logs each call under the tag "UCGameSDK" and never takes a
// payment: every order is answered unpaid.
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

public class UCGameSDK
{
	private static final String TAG = "UCGameSDK";
	/** The code the stand-in answers every payment with: the order was not paid. */
	private static final int UNPAID = -500;
	private static final UCGameSDK sdk = new UCGameSDK();
	
	private boolean initialised;
	private String sid;
	private UCCallbackListener<String> logoutListener;
	
	public static UCGameSDK defaultSDK()
	{
		return sdk;
	}
	
	private static void check(Object listener) throws UCCallbackListenerNullException
	{
		if (listener == null)
			throw new UCCallbackListenerNullException();
	}
	
	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		logoutListener = listener;
	}
	
	public void setOrientation(UCOrientation orientation)
	{
		Log.i(TAG, "setOrientation " + orientation);
	}
	
	public void setLoginUISwitch(UCLoginFaceType type)
	{
		Log.i(TAG, "setLoginUISwitch " + type);
	}
	
	public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		initialised = true;
		Log.i(TAG, "initSDK " + info + " debug=" + debug);
		listener.callback(0, "init ok");
	}
	
	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		if (!initialised)
		{
			Log.i(TAG, "login refused: not initialised");
			listener.callback(-10, "not initialised");
			return;
		}
		sid = UUID.randomUUID().toString();
		Log.i(TAG, "login sid=" + sid);
		listener.callback(0, "login ok");
	}
	
	public String getSid()
	{
		return sid;
	}
	
	public void logout() throws UCCallbackListenerNullException
	{
		check(logoutListener);
		int code = sid == null ? -11 : 0;
		Log.i(TAG, "logout sid=" + sid);
		sid = null;
		logoutListener.callback(code, code == 0 ? "logout ok" : "not signed in");
	}
	
	public void enterUserCenter(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		int code = !initialised ? -10 : sid == null ? -11 : 0;
		Log.i(TAG, "enterUserCenter code=" + code);
		listener.callback(code, null);
	}
	
	public void pay(Context context, PaymentInfo info, UCCallbackListener<OrderInfo> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		Log.i(TAG, "pay " + info + " -> unpaid");
		listener.callback(UNPAID, null);
	}
	
	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException
	{
		check(listener);
		Log.i(TAG, "createFloatButton");
	}
	
	public void showFloatButton(Activity activity, double x, double y, boolean visible) throws UCCallbackListenerNullException
	{
		Log.i(TAG, "showFloatButton x=" + x + " y=" + y + " visible=" + visible);
	}
	
	public void destoryFloatButton(Activity activity)
	{
		Log.i(TAG, "destoryFloatButton");
	}
	
	public void exitSDK()
	{
		Log.i(TAG, "exitSDK");
		initialised = false;
		sid = null;
	}
}
