/*
 * Downloads an application update in a background service and reports progress through a
 * status-bar notification and the activity that asked for it. StartService keeps the caller's
 * context in a static field and puts the app class, name, package, URL and version into the start
 * intent. onStartCommand picks a download folder, initialize reads those extras and builds the
 * notification, and startUpdate starts a SiteFileFetch that is given the handler. The handler acts
 * on the MSG_* values: progress redraws the notification and the plugin's dialog, finish launches
 * the package installer, and finish or either failure posts a last notification, asks the plugin
 * to quit and stops the service. The handler casts the static context to BasePlugin, so callers
 * must pass a BasePlugin.
 */
package com.belrovia.UpdateService;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.belrovia.base.BasePlugin;
import com.belrovia.base.BaseResource;
import com.belrovia.base.WLog;

import java.io.File;

public class UpdateService extends Service
{	
    //定义消息值,结束
    public static final int MSG_DOWNLOAD_FINISH = 0;
    //定义消息值,更新
    public static final int MSG_DOWNLOAD_UPDATA = 1;
    //定义消息值,启动
    public static final int MSG_DOWNLOAD_START = 2;
    //定义消息值,中断
    public static final int MSG_DOWNLOAD_FAIL = 3;
    //定义消息值,安装失败
    public static final int MSG_INSTALL_FAIL = 4;
    
    /**
     * Shared with the handler, which calls back into this context as a BasePlugin; onDestroy
     * clears it so later messages skip those calls.
     */
    private static Context sContext = null;
    private String app_class_name;
    private String app_name;
    private String app_package_name;
    private String updateUrl;
    private String updateVersion;
    private String updateFileName;
    private String updateFilePath;
    /**
     * Stays null until startUpdate runs, and onStartCommand uses that to ignore repeat starts
     * while a download exists.
     */
    private SiteFileFetch fileFetch = null;
    private NotificationManager notificationManager;
    private Notification notification;
    private BaseResource BR;
    RemoteViews contentView;
	
	//定义更新启动函数
    public static void StartService(Context context,String name,String url,String version)
    {
    	WLog.log("StartService begin!");
    	
    	// Stored before the intent is sent because the service reads it from the handler once the
    	// download is running.
    	sContext = context;
    	
    	Intent updateIntent = new Intent(sContext, UpdateService.class);
    	updateIntent.putExtra("app_class", context.getClass().getName());
    	updateIntent.putExtra("app_name", name);
    	updateIntent.putExtra("app_package_name", context.getApplicationContext().getPackageName());
    	updateIntent.putExtra("update_url", url);
    	updateIntent.putExtra("update_version", version);
    	sContext.startService(updateIntent);
    	
    	WLog.log("StartService end!");
    }
	    
    @Override  
    public void onCreate() 
    {    	
        super.onCreate();
        
        WLog.log("----------------UpdateService onCreate----------------");
    } 
    
    @Override
    public void onDestroy()
    {
    	// Clearing the context first means any message still queued after destruction no longer
    	// reaches the plugin.
    	sContext = null;
    	if(fileFetch != null)
			fileFetch.siteStop();
    }
    
    @Override  
    public void onStart(Intent intent,int start_id)
    {
    	super.onStart(intent, start_id);
    	WLog.log("----------------UpdateService onStart----------------");
    }
    
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null because the service is only started, never bound.
		return null;
	}
	
    @SuppressLint("NewApi")
	@Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
    	super.onStartCommand(intent, flags, startid);
    	WLog.log("----------------UpdateService onStartCommand----------------");
    	
        // Recomputed on every start command, before the fileFetch check: the Download folder under
        // external storage when it is mounted, otherwise the system root directory.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        	updateFilePath = Environment.getExternalStorageDirectory().getPath()+"/Download";
        else
        	updateFilePath = Environment.getRootDirectory().getPath();
    	
    	// A second start while a download object exists does nothing beyond resetting the path
    	// above.
    	if(fileFetch == null)
        {        			    			
			if(initialize(intent))
			{
	            //启动线程下载程序
	            startUpdate();	
			}
			else
			{				
				// A failed initialize reports through the same handler path as a failed download,
				// so the user gets the failure notification and the service stops.
				Message msg = new Message();    		                	
		        msg.what = MSG_DOWNLOAD_FAIL;
		        handler.sendMessage(msg);
			}			
        }    	    	
                
        // START_REDELIVER_INTENT makes the system restart the service with the last intent if the
        // process is killed, so initialize sees the same extras again.
        return START_REDELIVER_INTENT;
    } 
    
    /**
     * Returns false when the intent is null or anything throws; a failure inside
     * createNotification is caught there and does not make initialize fail.
     */
    public boolean initialize(Intent intent)
    {
    	WLog.log("----------------initialize----------------");
    	
    	boolean isPass = false;
    	    	
    	try
    	{    		   
    		File dir = new File(updateFilePath);
    		// mkdir creates only the last folder level and its result is not checked.
    		if(dir.exists() != true)
    		{
    			WLog.log("Make Download Dir");
    			dir.mkdir();
    		}
    		
    		if(intent == null)
    			return isPass;
    		
    		app_class_name = intent.getStringExtra("app_class");
			app_name = intent.getStringExtra("app_name");
			app_package_name = intent.getStringExtra("app_package_name");
			BR = BaseResource.genInstance(app_package_name);
			updateUrl = intent.getStringExtra("update_url");	
			updateVersion = intent.getStringExtra("update_version");
			// The file name joins app name and version, so "Game" and "1.2" give "Game_1.2.apk";
			// InstallUpdateFile rebuilds the same path to find the download.
			updateFileName = app_name+"_"+updateVersion + ".apk";	
            
            WLog.log("app_name:" + app_name );
            WLog.log("app_package_name:" + app_package_name );
            WLog.log("updateUrl:" + updateUrl);
            WLog.log("updateVersion:" + updateVersion );
            WLog.log("updateFileName:" + updateFileName );
            WLog.log("updateFilePath:" + updateFilePath );
            
            //生成通知栏
    		createNotification();	
    	}
    	catch(Exception ex)
    	{
    		WLog.log("UpdateService initialize:"+ex.getMessage());
    		return isPass;
    	}
    	
    	isPass = true;
    	    	
    	WLog.log("----------------initialize----------------");
		return isPass;
    }
    
    /**
     * Builds a custom-layout notification whose view ids are looked up by name, and posts it under
     * id 0, the id every later notify call reuses so each update replaces it.
     */
    public void createNotification()
    {
    	WLog.log("----------------Create Notification----------------");
    	    	
        try
        {
            //获取通知管理器对象  
            notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            notification = new Notification();
            //设置图标,文字
            notification.icon = BR.getDrawableId("app_icon");
            notification.tickerText = app_name;
            
            // Kept in a field so the handler can change the same text and progress bar and post
            // the notification again.
            contentView = new RemoteViews(getPackageName(), BR.getLayoutId("update_notification"));
            contentView.setTextViewText(BR.getIdId("updateTittle"), "正在下载 ");
            //指定进度文字显示
            contentView.setTextViewText(BR.getIdId("updatePercent"), "0%");
            //指定进度条显示
            contentView.setProgressBar(BR.getIdId("updateProgress"), 100, 0, false);	  
            notification.contentView = contentView;    
            
            //把Notification传递给NotificationManager  
            notificationManager.notify(0, notification);  
        }
        catch(Exception ex)
        {
        	WLog.log("UpdateService createNotification:"+ex.getMessage());        	
        }
        
        WLog.log("----------------Create Notification----------------");
    }
    
    public void startUpdate()
    {
    	try 
    	{
			// Constructing or starting the fetcher can throw; that case sends MSG_DOWNLOAD_FAIL so
			// the service still cleans up.
			fileFetch = new SiteFileFetch(handler, updateUrl, updateFilePath, updateFileName, 5);
			fileFetch.start();
		} 
    	catch(Exception ex)
    	{
			ex.printStackTrace();
			WLog.log("startUpdate:"+ex.getMessage());
			
			Message msg = new Message();    		                	
	        msg.what = UpdateService.MSG_DOWNLOAD_FAIL;
	        handler.sendMessage(msg);
		}
    }
    
    //通过Handler更新UI 
    private Handler handler = new Handler()
    {
    	// The handler is created with the service, on the thread that creates services, so every
    	// message runs there and may touch notifications and the plugin directly.
    	@SuppressLint("NewApi")
		@Override
    	public void handleMessage(Message msg)
    	{
    		try
    		{
    			switch(msg.what)
    			{
    				case UpdateService.MSG_DOWNLOAD_FINISH:
    					// The installer is launched before the notification changes; if the file
    					// is missing, InstallUpdateFile queues MSG_INSTALL_FAIL, which is handled
    					// after this case ends.
    					InstallUpdateFile();
    					
    					Intent intent=new Intent(UpdateService.this,Class.forName(app_class_name)); //自定义跳转到哪个活动页面
    					PendingIntent pendingIntent=PendingIntent.getActivity(UpdateService.this,0,intent,0);   
    					notification.setLatestEventInfo(UpdateService.this, app_name,"下载完成,开始游戏",pendingIntent);   
    					notificationManager.notify(0,notification);  
    					    				    					
    					if(sContext != null)
    						((BasePlugin) sContext).QuitGame();
    					
    					stopSelf();
    					break;
    				case UpdateService.MSG_DOWNLOAD_UPDATA:
    					// Byte counts are turned into whole kilobytes first, so 524288 of 2097152
    					// bytes gives 512 K of 2048 K and progress 51200 / 2048 = 25; a file under
    					// 1024 bytes gives 0 and the division throws into the catch below.
    					Long downloadLength = msg.getData().getLong("DownloadLength") / 1024;
    					Long fileLength = msg.getData().getLong("FileLength") / 1024;
						final int progress = (int)((downloadLength * 100)/fileLength);
												
	                    int id_notificationPercent = BR.getIdId("updatePercent");
	                    int id_notificationProgress = BR.getIdId("updateProgress");
	                    
						contentView.setTextViewText(id_notificationPercent, downloadLength + " K/" + fileLength + " K");
						contentView.setProgressBar(id_notificationProgress, 100, progress, false);
				        
				        // Each progress message rebuilds the tap action so touching the progress
				        // bar opens the activity named by app_class_name.
				        PendingIntent pending = PendingIntent.getActivity(UpdateService.this, 0, new Intent(UpdateService.this,Class.forName(app_class_name)), 0);   
						contentView.setOnClickPendingIntent(id_notificationProgress, pending);
						notificationManager.notify(0,notification);  
						
				        // The plugin gets the same kilobyte values and works out its own
				        // percentage from them.
				        if(sContext != null)				        					        
				        	((BasePlugin) sContext).RefreshUpdate(downloadLength, fileLength);
											
						break;
					// Opens the plugin's progress dialog; the notification was already posted in
					// createNotification.
					case UpdateService.MSG_DOWNLOAD_START:
						if(sContext != null)
	    					((BasePlugin) sContext).OpenUpdate(updateVersion);
						break;
    				case UpdateService.MSG_DOWNLOAD_FAIL:
    					Intent failintent=new Intent(UpdateService.this,Class.forName(app_class_name)); //自定义跳转到哪个活动页面
    					PendingIntent failpendingIntent=PendingIntent.getActivity(UpdateService.this, 0, failintent, 0);   
    					notification.setLatestEventInfo(UpdateService.this, app_name, "下载失败,请重新下载", failpendingIntent);   
    					notificationManager.notify(0, notification);   
    					
    					if(sContext != null)
    						((BasePlugin) sContext).QuitGame();
    					
						stopSelf();
    					break;
    				case UpdateService.MSG_INSTALL_FAIL:
    					Intent failinstallintent=new Intent(UpdateService.this,Class.forName(app_class_name)); //自定义跳转到哪个活动页面
    					PendingIntent failinstallpendingIntent=PendingIntent.getActivity(UpdateService.this, 0, failinstallintent, 0);   
    					notification.setLatestEventInfo(UpdateService.this, app_name, "安装失败,请重新安装", failinstallpendingIntent);   
    					notificationManager.notify(0, notification);   
    					
    					if(sContext != null)
    						((BasePlugin) sContext).QuitGame();
    					
						stopSelf();
    					break;
    				// Any other message value simply stops the service.
    				default:
    					stopSelf();
    					break;
    			}
    		}
    		catch(Exception ex)
    		{
    			// Class.forName on app_class_name and the plugin calls can throw; the error is
    			// only logged and the case stops where it failed.
    			WLog.log("UpdateService handleMessage:"+ex.getMessage());
    		}
    	}  	
    };
    
    public void InstallUpdateFile()
    {
    	WLog.log("----------------Install APK----------------");
    	   	
    	// Same folder and file name the fetcher was given.
    	File file =new File(updateFilePath+File.separator+updateFileName);
    	if(file.exists())
    	{
    		 Uri uri = Uri.fromFile(file);
    		 Intent installintent =new Intent();
    		 // NEW_TASK is required because the activity is started from a service rather than an
    		 // activity.
    		 installintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		 installintent.setAction(Intent.ACTION_VIEW);
    		 installintent.setDataAndType(uri,"application/vnd.android.package-archive");
    		 startActivity(installintent);
    	}
    	else
    	{
    		// A missing file is reported as an install failure, which posts its own notification
    		// and quits.
    		Message msg = new Message();    		                	
	        msg.what = MSG_INSTALL_FAIL;
	        handler.sendMessage(msg);
    	}
    	    	
    	WLog.log("----------------Install APK----------------");
    }
}
