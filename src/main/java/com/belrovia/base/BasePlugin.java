/*
 * Unity player activity that acts as the game's Java side. onCreate stores the activity in the
 * static MainContext, which WLog's static setup reads, caches the vibrator, Wi-Fi and telephony
 * services, loads app name, server URL, merchant and device URL strings from resources by name,
 * turns the push notice on and reports the device id from a background thread. UpdateVersion
 * stores update parameters statically and shows a dialog on the UI thread whose accept button
 * starts UpdateService with them; the service then calls back OpenUpdate, RefreshUpdate and
 * QuitGame on this activity. Game events go to Unity through UnitySendMessage on the
 * "MainProcedure(Clone)" object.
 */
package com.belrovia.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.belrovia.PushService.PushService;
import com.belrovia.UpdateService.UpdateService;

import java.net.HttpURLConnection;
import java.net.URL;

public class BasePlugin extends UnityPlayerActivity
{
	public static Context MainContext;
	public static final int MSG_UPDATEVERSION = 0;	
	public static String app_name;
	public static String app_server_url;
	public static String sdk_merchant;
	public static String open_device_url;
	public static String app_update_url;
	public static String app_version;
	private static boolean update_state;
	private static String notice_info = "";
	private BaseResource BR;
	
	//├─振动与WiFi控件
	private WifiManager mWifiManager;
	private Vibrator mVibrator;
	private TelephonyManager mTelephonyManager;
	private ProgressDialog mUpdateProgress;
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Set before the first WLog.log call because WLog's static block needs MainContext to
		// build the log path; if it is still null then, logging stays off for the whole process.
		MainContext = this;
		
		WLog.log("MainActivity onCreate!");
		
		super.onCreate(savedInstanceState);
								
		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		mWifiManager = (WifiManager) getApplication().getSystemService(Context.WIFI_SERVICE);
		mTelephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		BR = BaseResource.genInstance(getApplicationContext().getPackageName());
		
		app_name = getResources().getString(BR.getStringId("app_name"));
		app_server_url = getResources().getString(BR.getStringId("server_url"));
		sdk_merchant = getResources().getString(BR.getStringId("merchant"));
		open_device_url = getResources().getString(BR.getStringId("open_device_url"));
		
		// Runs after the resource strings are loaded, and uses the current notice text, which
		// starts empty.
		ToggleNotification(true);
		SendDeviceInfo();
	}

	@Override
	protected void onStart()
	{		
		WLog.log("MainActivity onStart!");
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		WLog.log("MainActivity onRestart!");
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		WLog.log("MainActivity onStop!");
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		WLog.log("MainActivity onResume!");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		WLog.log("MainActivity onPause!");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		WLog.log("MainActivity onDestroy!");
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		WLog.log("MainActivity onConfigurationChanged!");
		super.onConfigurationChanged(newConfig);
	}	
	
	/**
	 * ├─退出游戏
	 */
	public void QuitGame()
	{
		// Only tells Unity to quit; the activity itself is not finished here.
		UnityQuit();
    }
	
	/**
	 * ├─防沉迷查询
	 */
	public void AddictionQuery(String interval)
	{
    }
	
	/**
	 * ├─实名认证
	 */
	public void RealNameRegister()
	{    	
    }
	
	/*
	 * 设备振动
	 */
    public void Shake(long ms)
    {
    	// Relies on onCreate having cached the vibrator; the same holds for the Wi-Fi and
    	// telephony fields.
    	mVibrator.vibrate(ms);//设置震动效.
    }
    
    /*
     * 暂停振动
     */
    public void StopShake()
    {
    	mVibrator.cancel();
    }
    
    /**
	 * ├─检查wifi是否打开
	 */
    public boolean CheckWifiEnabled()
    {
    	return mWifiManager.isWifiEnabled();
    }
    
    /**
	 * ├─打开关闭wifi
	 */
    public void ToggleWifi(boolean b_enable)
    {
    	// Enabling only calls the manager when Wi-Fi is off, while disabling always calls it.
    	if(b_enable)
    	{
    		if(!mWifiManager.isWifiEnabled())
    			mWifiManager.setWifiEnabled(true);
    	}
    	else
    		mWifiManager.setWifiEnabled(false);
    }
    
    /**
     * ├─打开关闭通知栏
     */
    public void ToggleNotification(boolean b_enable)
    {
    	PushService.ToggleNotice(this, b_enable, notice_info);  
    }
    
    /**
     * ├─推送信息
     */
    public void PushNotification(String info)
    {
    	// Stored statically so later ToggleNotification calls, including the one in onCreate, send
    	// this text.
    	notice_info = info;
    	ToggleNotification(true);
    }
    
    /**
	 * ├─请求重新启动
	 */
	public void RequestRestart()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("重新启动");
		alert.setMessage(app_name+"断开连接,建议重新启动.");					
		alert.setPositiveButton("重新启动",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which) 
			{
				// Relaunches this same activity class in a new task with CLEAR_TOP, then
				// System.exit ends the current process straight after the start request.
				Intent i = new Intent(BasePlugin.this, BasePlugin.this.getClass());  
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);   				
				startActivity(i);
				System.exit(0);
			}
		});
		alert.setCancelable(false);
		alert.create().show();
	}
	
	/**
	 * ├─获取登陆验证地址
	 */
	public String GetServerUrl()
	{
		// Appends the merchant as a query parameter, so server_url "S" and merchant "M" give
		// "S?merchant=M".
		return app_server_url+"?merchant="+sdk_merchant;
	}
	
	/**
	 * ├─获取版本号
	 */
    public String GetVersion()
    {
    	// Returns the installed package's versionName, or "" if the lookup throws.
    	String version = "";
    	
    	try
		{
			PackageManager manager = getPackageManager();       
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);        
			version = info.versionName;
		}
		catch(Exception ex)
		{
			version = "";
			WLog.log(ex.getMessage());
		}
		
		return version;
    }
	
    /**
     * ├─获取机器信息
     */
    public String GetUserInfo()
    {
    	return "merchant="+sdk_merchant+"&device="+mTelephonyManager.getDeviceId();
    }
    
	/**
	 * ├─更新通知
	 */
    public void UpdateVersion(String url,String version,boolean state)
    {
    	WLog.log("UpdateVersion Begin!");
    	
    	// Stored in statics before posting because the dialog and its accept button read them
    	// later on the UI thread.
    	app_version = version;
	    app_update_url = url;
	    update_state	= state;
	    
    	// Dialogs must be built on the UI thread, so the work is posted there whatever thread
    	// calls UpdateVersion.
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			UpdateHandle();
    		}  
    	});
    	
    	WLog.log("UpdateVersion End!");
    }
    
    void UpdateHandle()
    {
    	try
		{
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(app_name+"升级");
    				
    		// Only checks whether Wi-Fi is switched on, not whether it is connected.
    		if(!CheckWifiEnabled())
    			alert.setMessage("推荐使用WLAN更新，检测到您当前WLAN还未打开或连接，是否继续更新？");
			else
				alert.setMessage("发现新版本,建议立即更新使用.");				
    		
    		alert.setPositiveButton("立即更新",new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int which) 
    			{
    				// Passing this activity keeps UpdateService's casts of its context to
    				// BasePlugin valid.
    				UpdateService.StartService(BasePlugin.this,
    						BasePlugin.app_name,
    						BasePlugin.app_update_url,
    						BasePlugin.app_version);
    				
    				dialog.dismiss();
    			}
    		});    		
    		
    		// A true state lets the player skip the update and keep playing; false leaves only
    		// update or quit.
    		if(update_state	)
    		{
    			alert.setNegativeButton("继续游戏",new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog,int which) 
        			{
        				dialog.dismiss();    				
        			}
        		});
    		}
    		else
    		{
    			alert.setNegativeButton("退出游戏",new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog,int which) 
        			{
        				dialog.dismiss();
        				QuitGame();
        			}
        		});
    		}
    		
    		// Not cancelable, so the back key cannot dismiss the prompt without a choice.
    		alert.setCancelable(false);
    		alert.create().show();
		}
		catch(Exception ex)
		{
			WLog.log(ex.getMessage());
		}
    }
    
    public void OpenUpdate(String version) 
    {
    	// A new dialog with a 0–100 range is made on each call, matching the percentage
    	// RefreshUpdate sets.
    	mUpdateProgress = new ProgressDialog(this);
    	mUpdateProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
    	mUpdateProgress.setTitle(BasePlugin.app_name);
    	mUpdateProgress.setMessage("版本"+version+"更新中...");
    	mUpdateProgress.setMax(100); 
    	mUpdateProgress.setCancelable(false);
    	mUpdateProgress.show();
    }
	
	public void RefreshUpdate(Long downloadLength,Long fileLength) 
	{
		if(mUpdateProgress != null)
		{	
			// Does nothing until OpenUpdate has made the dialog; 512 of 2048 K sets 25, and a
			// fileLength of 0 throws to the caller.
			mUpdateProgress.setProgress((int)((downloadLength * 100)/fileLength));
	    }
    }
    
    private void SendDeviceInfo()
    {
    	// Runs on its own thread because Android does not allow network calls on the main thread.
    	new Thread(new Runnable() 
    	{  
            @Override
            public void run()
            {
            	try 
                { 
            		String url_str = open_device_url+"?device="+mTelephonyManager.getDeviceId()+"&platform="+sdk_merchant;
            		URL url = new URL(url_str);  
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
                    // The response is opened but never read; only making the request matters, and
                    // any error is only logged.
                    connection.getInputStream();  
                    connection.disconnect();
                } 
            	catch (Exception e)
                { 
            		WLog.log(e.getMessage());
                }  
            }  
        }).start();  
    }
		
    ////////////////////////////////////////////
    // *** 游戏相关调用
    ////////////////////////////////////////////
    
	/**
	 * ├─向UNITY发送登陆结果
	 */
	public void UnityLogin()
	{		
		UnityPlayer.UnitySendMessage("MainProcedure(Clone)", "onLoginCallBack", "true");
	}
	
	/**
	 * ├─向UNITY发送进入登陆页面
	 */
	public void UnityEnterLogin()
	{		
		UnityPlayer.UnitySendMessage("MainProcedure(Clone)", "onEnterLogin", "");
	}
	
	/**
	 * ├─向UNITY发送退出游戏
	 */
	public void UnityQuit()
	{		
		UnityPlayer.UnitySendMessage("MainProcedure(Clone)", "onQuitGame", "");
	}
}
