/*
 * Drives UCPlugin.PushNotification under PluginHost with a schedule of four entries and checks
 * which notices PushService posts. It then checks that ToggleNotification(false) ends the notice
 * monitor the schedule started. Monitors are found by scanning live threads, so results are
 * compared with a snapshot taken before this test's host exists.
 */
package com.alrilix.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.belrovia.PushService.NoticeMonitoring;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	/** The notice monitors running now, other tests' among them. */
	private static Set<Thread> runningMonitors()
	{
		// Every live thread in the JVM is scanned, so monitors started by earlier tests in the
		// same run are counted too.
		Set<Thread> running = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof NoticeMonitoring && ((NoticeMonitoring) thread).isRunning)
				running.add(thread);
		return running;
	}
	
	@Test
	public void pushNotificationPostsDueNoticesUpToABadEntryAndToggleOffStopsTheSchedule() throws Exception
	{
		Set<Thread> earlier = runningMonitors();
		PluginHost host = new PluginHost();
		// The monitor looks first 10 s after it starts: begin early enough in a minute that the
		// notices' minute has not passed by then.
		while (Calendar.getInstance().get(Calendar.SECOND) > 40)
			Thread.sleep(500);
		Calendar now = Calendar.getInstance();
		// For example at 14:05 this gives "&hour=14&minute=5", so every valid entry is due in the
		// current minute.
		String at = "&hour=" + now.get(Calendar.HOUR_OF_DAY) + "&minute=" + now.get(Calendar.MINUTE);
		// Entries are split by '#' and pairs by '&'. day=0 repeats daily, the second entry names
		// today's day of the year, the third has hour=x, and the fourth is valid but comes after
		// the bad one, so only two notices are expected.
		host.plugin.PushNotification("tittle=每日&message=daily&day=0" + at
				+ "#tittle=今天&message=once&day=" + now.get(Calendar.DAY_OF_YEAR) + at
				+ "#tittle=坏&message=bad&day=0&hour=x&minute=0"
				+ "#tittle=之后&message=after&day=0" + at);
		assertTrue(host.runUntil(() -> host.notices.size() >= 2, 15000));
		// The extra half second gives any third notice time to be posted before the count is
		// checked.
		host.runUntil(() -> false, 500);
		assertEquals(host.notices.toString(), 2, host.notices.size());
		assertTrue(host.notices.containsAll(Arrays.asList("每日|daily", "今天|once")));
		for (Notification posted : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications())
			assertEquals(UCPlugin.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		
		assertFalse(earlier.containsAll(runningMonitors()));
		host.plugin.ToggleNotification(false);
		host.pump();
		// After one pump, no monitor is left running beyond those that were running before the
		// test.
		assertTrue(earlier.containsAll(runningMonitors()));
	}
}
