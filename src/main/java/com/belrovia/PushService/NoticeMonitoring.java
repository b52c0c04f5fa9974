/*
 * Runs a background thread that wakes every ten seconds and posts to the given Handler when a
 * queued notice's hour and minute match the clock. Push sorts notices into two lists. The one-shot
 * list holds notices tied to a day of the year, and each is removed once it fires. The daily list
 * holds notices that fire at most once per day and are re-armed when the day of year changes. A
 * fired notice reaches the handler through notice as a PUSH_MESSAGE carrying title and message
 * strings.
 */
package com.belrovia.PushService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrovia.base.WLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NoticeMonitoring extends Thread
{
	/**
	 * Read only at the top of each loop pass, so after shutdown the thread may still sleep up to
	 * ten seconds before it exits.
	 */
	public boolean isRunning = true;
	private Handler serviceHandler = null;
	private int today;
	
	private List<Notice> noticeForOnce;
	private List<Notice> noticeForDaily;
	
	class Notice
	{
		String tittle;
		String message;
		int day;
		int hour;
		int minute;
		
		/**
		 * Set once the notice fires; a ten-second tick sees the matching minute several times, and
		 * this flag keeps it to a single post.
		 */
		boolean active;
		private NoticeMonitoring Mon;
		
		public Notice(NoticeMonitoring Mon)
		{
			this.Mon = Mon;
		}
		
		public void reset()
		{
			active = false;
		}
		
		void notice()
		{
			Mon.notice(tittle, message);
		}
		
		public boolean onTick()
		{
			if (!active)
			{
				Calendar now = Calendar.getInstance();
				
				if (hour == now.get(Calendar.HOUR_OF_DAY) && minute == now.get(Calendar.MINUTE))
				{
					notice();
					active = true;
				}
			}
			return active;
		}
	}
	
	
	public NoticeMonitoring(Handler handler)
	{
		this.serviceHandler = handler;
		this.isRunning = true;
		this.noticeForOnce = new ArrayList<Notice>();
		this.noticeForDaily = new ArrayList<Notice>();
		this.today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}
	
	public void Push(String tittle, String message, int d, int h, int m)
	{
		Notice not = new Notice(this);
		not.tittle = tittle;
		not.message = message;
		not.day = d;
		not.hour = h;
		not.minute = m;
		
		// A positive day puts the notice in the one-shot list and is later compared with
		// Calendar.DAY_OF_YEAR, so 45 means the 45th day of the year; zero or negative makes the
		// notice daily.
		if (d > 0)
			noticeForOnce.add(not);
		else
			noticeForDaily.add(not);
	}
	
	@Override
	public void run()
	{
		while (isRunning)
		{
			try
			{
				Thread.sleep(10 * 1000);
				
				
				// On a change of day every daily notice is re-armed, so one pushed for 08:30 fires
				// again at 08:30 the next day.
				if (today != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
				{
					today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
					for (int i = 0; i < noticeForDaily.size(); i++)
					{
						noticeForDaily.get(i).reset();
					}
				}
				
				// Walks backwards so removing a fired entry does not shift the entries still to be
				// visited.
				for (int i = noticeForOnce.size() - 1; i >= 0; i--)
				{
					Notice not = noticeForOnce.get(i);
					if(not.day != today)
						continue;
					
					if (noticeForOnce.get(i).onTick())
					{
						noticeForOnce.remove(i);
					}
				}
				
				for (int i = 0; i < noticeForDaily.size(); i++)
				{
					noticeForDaily.get(i).onTick();
				}
			}
			catch (Exception e)
			{
				// An exception ends only the current tick. The loop keeps going until shutdown
				// clears isRunning.
				WLog.log("PushService NoticeMonitoring" + e.getMessage());
			}
		}
	}
	
	public void shutdown()
	{
		this.isRunning = false;
	}
	
	private void notice(String tittle, String message)
	{
		if (this.serviceHandler != null)
		{
			Message msg = new Message();
			msg.what = PushService.PUSH_MESSAGE;
			Bundle bundle = new Bundle();
			bundle.putString("Tittle", tittle);
			bundle.putString("Message", message);
			msg.setData(bundle);
			this.serviceHandler.sendMessage(msg);
		}
	}
}
