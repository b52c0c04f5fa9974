/*
 * Connects the game to the UC game SDK. onCreate runs initUCSDK, which reads numeric IDs from
 * string resources, registers a logout listener and initialises the SDK, and that success callback
 * starts an SDK login. The public calls Signin, Signout, StartPay and GameCenter each post one
 * message to a Handler, which dispatches to the private UC wrappers. Static state ties the flow
 * together: mSID is stored on successful login and appended by GetUserInfo, and NeedLoginUnity
 * decides whether that login also calls UnityLogin. The float button is created and shown after
 * login and destroyed in onDestroy and QuitGame.
 */
package com.alrilix.uc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.belrovia.base.BasePlugin;
import com.belrovia.base.Config;
import com.belrovia.base.WLog;

public class UCPlugin  extends BasePlugin
{ 
	private static String API_KEY;

	/**
	 * Kept as the raw resource strings and parsed with Integer.parseInt at init and on every
	 * payment, so a non-numeric value throws NumberFormatException, which the catch blocks only
	 * log.
	 */
	private static String CP_ID;
	private static String GAME_ID;
	private static String SERVER_ID;
	
	/**
	 * Null until the first login callback with code 0, so GetUserInfo appends "&sid=null" before
	 * that.
	 */
	private static String mSID;
	/**
	 * Every initUCSDK resets this to false and only loginUC sets it to true. The automatic login
	 * after init therefore skips UnityLogin, and after a re-init Signin must be called again.
	 */
	private static boolean NeedLoginUnity;
	
	/**
	 * Codes switched on by handler; each public entry point sends exactly one of them.
	 */
	public static final int MSG_LOGIN = 0;
	public static final int MSG_LOGOUT = 1;
	public static final int MSG_PAY = 2;
	public static final int MSG_GAMECENTER = 3;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
	
		initUCSDK();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onRestart() 
	{

		super.onRestart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// onDestroy runs on the UI thread, where runOnUiThread executes immediately, so the button
		// is destroyed before exitSDK.
		ucSdkDestoryFloatButton(); // UC SDK接口 记得调用
		ucSdkExit();
	}
	
	@Override
	public String GetUserInfo()
	{
		// For example, if the base returns "uid=5" and mSID is "abc", the result is
		// "uid=5&sid=abc".
		return super.GetUserInfo() + "&sid=" + mSID;
	}
	
	/**
	 * Created at field initialisation, so it uses the Looper of the thread constructing the
	 * plugin. The public entry points return before their work runs.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{  
		public void handleMessage(android.os.Message msg)
		{
			switch( msg.what )
			{
				case MSG_LOGIN:
				{
					loginUC();
				} break;
				case MSG_LOGOUT:
				{
					logoutUC();
				} break;
				case MSG_PAY:
				{
					// StartPay is the only sender of MSG_PAY, and it always puts a String here.
					payUC((String)msg.obj);
				} break;
				case MSG_GAMECENTER:
				{
					UCGameCenter();
				} break;
			};
		};
	};
	
	public void Signout()
	{
		Message msg = new Message();
        msg.what = MSG_LOGOUT;
        handler.sendMessage(msg);
	}
	
	public void Signin()
	{
		Message msg = new Message();
        msg.what = MSG_LOGIN;
        handler.sendMessage(msg);
	}
	
	public void StartPay(String info)
	{
		Message msg = new Message();
        msg.what = MSG_PAY;
        msg.obj = info;
        handler.sendMessage(msg);
	}

	public void GameCenter()
	{
		Message msg = new Message();
        msg.what = MSG_GAMECENTER;
        handler.sendMessage(msg);
	}
	
	/**
	 * Unlike the other entry points, this uses runOnUiThread rather than the Handler.
	 */
	public void QuitGame()
	{
		// Called off the UI thread, all three are queued there in order, so the destroy comes first.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				ucSdkDestoryFloatButton(); // UC SDK接口 记得调用
				ucSdkExit();
				// Reached only after exitSDK has returned.
				UnityQuit();
			}
		});
	}
    private void initUCSDK()
    {
    	NeedLoginUnity = false;
    	
    	CP_ID = getResources().getString(R.string.CP_ID);
    	WLog.log("CP_ID:" + CP_ID );
    	GAME_ID = getResources().getString(R.string.GAME_ID);
    	WLog.log("GAME_ID:" + GAME_ID);
    	API_KEY = getResources().getString(R.string.API_KEY); 
    	WLog.log("API_KEY loaded");
    	SERVER_ID = getResources().getString(R.string.SERVER_ID);
    	WLog.log("SERVER_ID:" + SERVER_ID);
        // Re-registered on every initUCSDK call, including re-inits triggered from the SDK
        // callbacks below.
        try
        {
            //注册账户登出通知
            UCGameSDK.defaultSDK().setLogoutNotifyListener( new UCCallbackListener<String>() {
                @Override
                public void callback(int statuscode, String accountInfo) {
                    WLog.log("游戏接收到用户退出通知。" + accountInfo + statuscode);
                    // Each branch compares the status to a different constant, so at most one of
                    // them runs. Code 0 destroys the button and logs in again, and any code not
                    // listed is only logged.
                    if (statuscode == -10)
                    {
                        initUCSDK();
                    }
                    if(statuscode == -11) // 用户没有登录成功
                    {
                        ucSdkLogin();
                    }
                    if (statuscode == 0)
                    {
                    	ucSdkDestoryFloatButton(); // 销毁悬浮按钮
                    	ucSdkLogin(); // 账户登出(默认弹出登录框)
                    }
                    if( statuscode == -2 )
                    {
                    	ucSdkLogout();
                    }
                }
            });
        } 
        catch (UCCallbackListenerNullException e) 
        {
        	WLog.log("initUCSDK:" + e.getMessage());
        }
        try
        {
            //**建议做成配置项，调试时使用debug模式，结测时关闭debug模式**// 
            final boolean debugMode = false;
          
            // A parse failure in these three lines skips initSDK entirely, and the generic catch
            // below only logs it.
            GameParamInfo gpi = new GameParamInfo();
            gpi.setCpId(Integer.parseInt(CP_ID));
            gpi.setGameId(Integer.parseInt(GAME_ID));
            gpi.setServerId(Integer.parseInt(SERVER_ID));
            gpi.setFeatureSwitch(new FeatureSwitch(true, false));

            UCGameSDK.defaultSDK().setOrientation( UCOrientation.LANDSCAPE );
            UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);

            // The result arrives through the callback. Code 0 starts login, -100 shows a retry
            // dialog, and any other code is only logged.
            UCGameSDK.defaultSDK().initSDK(this, UCLogLevel.ERROR, debugMode, gpi, new UCCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) 
                {
                    WLog.log("UCGameSDK初始化接口返回数据 msg:" + msg + ",code:" + code + ",debug:" + debugMode + "\n");
                    switch (code)
                    {
                        case 0: // 初始化完成以后进行签权.(success)
                            ucSdkLogin(); // 必须登录
                        break;
                        case -100: // 初始化失败
                            // Retrying calls initUCSDK again, which re-reads the resources and
                            // re-registers the listener. Exit ends the process with
                            // System.exit(0).
                            AlertDialog.Builder ab = new AlertDialog.Builder(UCPlugin.this);
                            ab.setMessage("初始化SDK失败");
                            ab.setPositiveButton("重新初始化", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                	initUCSDK();
                                }
                            });
                            ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            });
                            // Because it cannot be cancelled, the user must choose one of the two
                            // buttons.
                            ab.setCancelable(false);
                            ab.show();
                            break;
                    }
                }
            });
        } 
        catch (UCCallbackListenerNullException e)
        {
        	WLog.log("initUCSDK:" + e.getMessage());
        }
        catch( Exception ex )
        {
        	WLog.log("initUCSDK:" + ex.getMessage());
        }
    }
    
    protected void showLoading() 
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * The null check and reset make repeated calls, or a call without showLoading, do nothing.
	 */
	protected void hideLoading() 
	{
		if (progressDialog != null) 
		{
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	private void loginUC() 
	{
		NeedLoginUnity = true;
		ucSdkLogin();
	}

	private void logoutUC() 
	{
		ucSdkLogout();
	}
	
	/**
	 * info is an "&"-separated string read by Config, using the keys customInfo, roleId, roleName,
	 * grade, notifyUrl and amount. For example, "roleId=7&amount=6.0" sets the amount to 6.0f. A
	 * missing or bad amount throws during parsing and pay is never called.
	 */
	private void payUC( String info)
	{
		try 
		{
			Config config = new Config();
			config.read(info, "&");
			
			WLog.log("payUC data[" + info + "]");
			PaymentInfo pInfo = new PaymentInfo();
		
			//支付信息
	 		pInfo.setCustomInfo(config.get("customInfo"));
	 		// The server ID comes from resources, not from info.
	 		pInfo.setServerId(Integer.parseInt(SERVER_ID));	
	 		pInfo.setRoleId(config.get("roleId"));
	 		pInfo.setRoleName(config.get("roleName"));
	 		pInfo.setGrade(config.get("grade"));
	 		pInfo.setNotifyUrl(config.get("notifyUrl"));
	 		pInfo.setAmount(Float.parseFloat(config.get("amount"))); 

	 		//调用支付接口
	 		UCGameSDK.defaultSDK().pay(getApplicationContext(), pInfo, new UCCallbackListener<OrderInfo>() 
	 		{
	 			@Override
	 			public void callback(int statuscode, OrderInfo orderInfo) {
	   			// 支付结果不在客户端处理
	 			}
			});
		} 
		catch (UCCallbackListenerNullException e) 
		{
			WLog.log("payUC:" + "[" + info + "]" + e.getMessage());
		}catch (Exception ex)
		{
			WLog.log("payUC:" + "[" + info + "]" + ex.getMessage());
		}
	}
	
	private void UCGameCenter() 
	{
		ucSdkEnterUserCenter();
	}
	
	/**
	 * The login is posted to the UI thread. Code 0 stores the SID, creates and shows the float
	 * button, then calls UnityLogin if Signin requested it. Code -10 re-runs initUCSDK, and other
	 * codes are only logged.
	 */
	private void ucSdkLogin()
	{
	  	runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
			    try 
			    {
			    	UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>()
				    {
				        @Override
				        public void callback(int code, String msg)
				        {
				        	// 测试Log
				        	WLog.log("UCGameSdk登录接口返回数据:" + "code=" + code + ",msg=" + msg);
				        	
				        	// 登录成功
				            if( code == 0 )
				            {
				                mSID = UCGameSDK.defaultSDK().getSid();
				                // Both helpers use runOnUiThread. If they run on the UI thread
				                // they run at once; otherwise they are queued, so the create
				                // always comes before the show.
				                ucSdkCreateFloatButton();
				                ucSdkShowFloatButton();
				                // 需要登录U3D
				                if( NeedLoginUnity )
				                	UnityLogin();
				            }
				           	
				           	// 重新初始化SDK
				            if( code == -10 )
				            {
				                initUCSDK();
				            }	
				        }
				    };
				    // ------------------------调用 UC SDK 登录接口----------------------------
				    UCGameSDK.defaultSDK().login(UCPlugin.this, loginCallbackListener);
				    // ------------------------------------------------------------------------
			    } 
			    catch (UCCallbackListenerNullException e) 
			    {
				    // A failure here is only printed, so no login dialog appears and no callback
				    // fires.
				    e.printStackTrace();
			    }
			}
		});
	}
	
	private void ucSdkLogout() 
	{
		try 
		{
           	// ------------------------调用 UC SDK 登出接口----------------------------
			UCGameSDK.defaultSDK().logout();
			// ------------------------------------------------------------------------
        } 
		catch (UCCallbackListenerNullException e) 
		{
            WLog.log(e.getMessage()); 
        }
	}
	
	private void ucSdkExit() 
	{
		UCGameSDK.defaultSDK().exitSDK();
	}
		
	/**
	 * Both exception types are only logged, so the following show call still happens even if the
	 * create failed.
	 */
	private void ucSdkCreateFloatButton()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					UCGameSDK.defaultSDK().createFloatButton( UCPlugin.this, new UCCallbackListener<String>()
					{	
						@Override
						public void callback(int statuscode, String data) {
							WLog.log("statusCode == "+statuscode+"  data == "+data);
						}
					});
				} 
				catch (UCCallbackListenerNullException e) 
				{
					e.printStackTrace();
					WLog.log(e.getMessage()); 
				}
				catch( UCFloatButtonCreateException e )
				{
					e.printStackTrace();
					WLog.log(e.getMessage());
				}
			}
		});
	}
	
	private void ucSdkShowFloatButton()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					// ------------------------调用 UC SDK 显示悬浮按钮接口----------------------------
					UCGameSDK.defaultSDK().showFloatButton( UCPlugin.this, 0, 50, true); 
					// -------------------------------------------------------------------------------
				} 
				catch (UCCallbackListenerNullException e) 
				{
					e.printStackTrace();
					WLog.log(e.getMessage()); 
				}
			}
		});
	}
	
	/**
	 * Unlike the other wrappers, this one has no try block.
	 */
	private void ucSdkDestoryFloatButton()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				UCGameSDK.defaultSDK().destoryFloatButton( UCPlugin.this ); 
			}
		});
	}
	
	/**
	 * The callback handles code -10 by re-initialising and -11 by showing login, and ignores every
	 * other code. Any exception from the call is printed and logged.
	 */
	private void ucSdkEnterUserCenter()
	{
		try
		{
			UCGameSDK.defaultSDK().enterUserCenter(getApplicationContext(), new UCCallbackListener<String>() {
		        @Override
		        public void callback(int statuscode, String data) {
		            switch (statuscode) {
		                case -10:
		                    initUCSDK(); // 重新初始化。
		                    break;
		                case -11:
		                    ucSdkLogin(); //显示帐号登录。
		                    break;
		                default:
		                    break;
		            }
		        }
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			WLog.log(ex.getMessage());
		}
	}
	
	/**
	 * An instance field used only by showLoading and hideLoading, and null whenever no dialog is
	 * showing.
	 */
	private ProgressDialog progressDialog;
}
