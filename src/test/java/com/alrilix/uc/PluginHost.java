package com.alrilix.uc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part around the plugin under Robolectric: mounted external storage, a phone
 * with a device id, UCPlugin launched, each started service run with its intent on one instance
 * per class and destroyed once it stops itself, and the main looper kept running. Each
 * notification is read when it is posted.
 */
class PluginHost
{
	static final String DEVICE_ID = "860000000000001";
	/** One folder for every run, so that WLog, which opens its file once, writes where it is read. */
	static final File EXTERNAL_STORAGE = new File("target/external-storage").getAbsoluteFile();
	static final File LOG = new File(EXTERNAL_STORAGE, "Android/data/com.alrilix.uc/files/androidPlugin.log");
	
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	/** "title|text" of each notification as it was posted. */
	final List<String> notices = new ArrayList<>();
	final UCPlugin plugin;
	private final Set<Integer> shown = new HashSet<>();
	private int startId;
	
	PluginHost()
	{
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LOG.getParentFile().mkdirs();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		plugin = Robolectric.buildActivity(UCPlugin.class).setup().get();
		pump();
	}
	
	/** Runs what is due now: started services and the main looper's tasks, one at a time. */
	void pump()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true)
		{
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				Class<? extends Service> type = serviceClass(intent);
				Service service = services.get(type);
				if (service == null)
					services.put(type, service = Robolectric.buildService(type, intent).create().get());
				service.onStartCommand(intent, 0, ++startId);
				readNotices();
			}
			if (looper.isIdle())
				return;
			looper.runOneTask();
			readNotices();
			destroyStopped();
		}
	}
	
	/** Destroys each service that has stopped itself, as Android does; a later start makes a new one. */
	private void destroyStopped()
	{
		for (Iterator<Service> i = services.values().iterator(); i.hasNext();)
		{
			Service service = i.next();
			if (shadowOf(service).isStoppedBySelf())
			{
				i.remove();
				service.onDestroy();
			}
		}
	}
	
	/** Keeps the host running until the condition holds or ms have passed; true if it holds. */
	boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		pump();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			pump();
		}
		return done.getAsBoolean();
	}
	
	/** What was logged under tag so far: "Unity" for the messages to the game, "UCGameSDK" for the SDK. */
	static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}
	
	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try
		{
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	private void readNotices()
	{
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		for (StatusBarNotification posted : manager.getActiveNotifications())
		{
			// PushService posts one Notification object under a new id each time: an id is read once.
			Notification n = posted.getNotification();
			CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
			if (title != null && shown.add(posted.getId()))
				notices.add(title + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
