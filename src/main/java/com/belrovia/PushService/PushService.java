/*
 * Android service that turns a start Intent into scheduled local notifications. ToggleNotice packs
 * the launching class, package name, an on/off flag and a notice string into the Intent.
 * onStartCommand stops any running NoticeMonitoring thread. When the flag is on, it builds the
 * Notification template, starts a fresh monitor and queues each parsed entry. The monitor posts
 * back through handler, which shows a notification on the handler's thread; notices queued by one
 * command are dropped by the next.
 */
package com.belrovia.PushService;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belrovia.base.BasePlugin;
import com.belrovia.base.BaseResource;
import com.belrovia.base.Config;
import com.belrovia.base.WLog;

@SuppressLint("HandlerLeak")
public class PushService extends Service
{
	public final static int PUSH_MESSAGE = 0;
	
	private NoticeMonitoring noticeMonitoring = null;

	private Notification messagenotification;
	private NotificationManager messagenotificationmanager;
	private Intent messageintent;
	private PendingIntent messagependingintent;
	private int messagenotificationid = 100;
	private BaseResource BR;
	
	private String app_class_name;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// PUSH_MESSAGE shows a notification; any other code stops the service.
			switch (msg.what)
			{
				case PUSH_MESSAGE:
					sendNotification(msg.getData().getString("Tittle"), msg.getData().getString("Message"));
					break;
				default:
					stopSelf();
					break;
			}
		}
	};

	public static void ToggleNotice(BasePlugin context, boolean open, String messageStr)
	{
		Intent messageintent = new Intent(context, PushService.class);
		messageintent.putExtra("app_class", context.getClass().getName());
		messageintent.putExtra("app_package_name", context.getApplicationContext().getPackageName());
		messageintent.putExtra("IsOpen", open);
		messageintent.putExtra("notice_info", messageStr);
		
		context.startService(messageintent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		stopMonitoring();
	}
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		super.onStartCommand(intent, flags, startid);
		try
		{
			app_class_name = intent.getStringExtra("app_class");
			BR = BaseResource.genInstance(intent.getStringExtra("app_package_name"));
			
			// A missing flag counts as on.
			boolean isOpen = intent.getBooleanExtra("IsOpen", true);
			String notice_info = intent.getStringExtra("notice_info");
			WLog.log("notice_info ["+notice_info+"]");
			// Drops the previous thread and its queued notices before anything new is queued, so
			// each command replaces the whole schedule instead of adding to it.
			stopMonitoring();
			
			if (isOpen)
			{
				// Must run before any notice fires, because sendNotification reuses the template
				// and manager built here.
				genNotificationManager();
				startMonitoring();
				
				// Entries are separated by '#', fields inside an entry by '&'
				String[] arr_str = notice_info.split("#");
				for(int i=0; i < arr_str.length; i++)
				{
					if(arr_str[i].length() < 1)
						continue;
					
					Config config = new Config();
					WLog.log("config read ["+arr_str[i]+"]");
					// Entries that Config rejects are skipped; a non-numeric day, hour or minute
					// throws instead, and the remaining entries are then not queued.
					if(config.read(arr_str[i], "&"))
					{
						Push(config.get("tittle"), config.get("message"), Integer.parseInt(config.get("day")), Integer.parseInt(config.get("hour")), Integer.parseInt(config.get("minute")));
					}
				}
			}
		}
		catch (Exception e)
		{
			WLog.log("PushService onStartCommand" + e.getMessage());
		}
		
		// Asks the system to restart with the last Intent if the process is killed, so the
		// schedule is rebuilt from the same notice string.
		return START_REDELIVER_INTENT;
	}
	
	void genNotificationManager()
	{
		messagenotification = new Notification();
		messagenotificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		messagenotification.icon = BR.getDrawableId("app_icon");
		messagenotification.defaults |= Notification.DEFAULT_SOUND;
		messagenotification.audioStreamType = Notification.STREAM_DEFAULT;
	}
	
	void sendNotification(String tittle, String message)
	{
		try
		{
			messagenotification.when = System.currentTimeMillis();
			// The Intent opens the class named in the start command, passing the message text as
			// msg.
			messageintent = new Intent(this, Class.forName(app_class_name));
			messageintent.putExtra("msg", message);
			// The request code equals the notification id, so each shown notification keeps its
			// own PendingIntent and its own msg extra.
			messagependingintent = PendingIntent.getActivity(this, messagenotificationid, messageintent, 0);
			messagenotification.setLatestEventInfo(this, tittle, message, messagependingintent);
			messagenotificationmanager.notify(messagenotificationid, messagenotification);
			// Ids start at 100 and grow by one per notice, so earlier notifications stay instead
			// of being replaced.
			messagenotificationid++;
		}
		catch (Exception e)
		{
			WLog.log("PushService sendNotification" + e.getMessage());
		}
	}
	
	public void startMonitoring()
	{
		// Keeps a single monitor thread; stopMonitoring clears the field so the next call can
		// start a new one.
		if (this.noticeMonitoring == null)
		{
			this.noticeMonitoring = new NoticeMonitoring(handler);
			this.noticeMonitoring.start();
		}
	}
	
	public void stopMonitoring()
	{
		if (this.noticeMonitoring != null)
		{
			this.noticeMonitoring.shutdown();
			this.noticeMonitoring = null;
		}
	}
	
	void Push(String tittle, String message, int day, int hour, int minute)
	{
		// Notices pushed while no monitor is running are dropped.
		if (noticeMonitoring != null)
		{
			noticeMonitoring.Push(tittle, message, day, hour, minute);
		}
	}
}
