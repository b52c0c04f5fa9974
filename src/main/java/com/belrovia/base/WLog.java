/*
 * Appends timestamped lines to a log file under the app's external files folder, built once when
 * the class first loads.
 */
package com.belrovia.base;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat") public class WLog
{
	public static PrintWriter pw;
	public static SimpleDateFormat format;
	
	static
	{
		try
		{										
			// Throws if BasePlugin.MainContext is still null; the catch then leaves pw null and
			// log does nothing for the life of the process.
			String packageName = BasePlugin.MainContext.getApplicationContext().getPackageName();
	        String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
	        		+ "/Android/data/"+packageName+"/files/androidPlugin.log";
	        
	        pw = new PrintWriter(logFilePath);
	        // "hh" is a 12-hour clock with no AM/PM marker.
	        format = new SimpleDateFormat("hh:mm:ss:SSS");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized so lines from different threads do not interleave, and flushed after each line.
	 */
	public static synchronized void log(String msg)
	{	
		if(pw != null)
		{
			try 
			{
				 String nowTime = format.format(new Date(System.currentTimeMillis())); 
				 pw.println(nowTime + " " + msg);
		         pw.flush();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
}
