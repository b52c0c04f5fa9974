/*
 * Reads and writes flat name=value settings joined by a separator string, keeping them in one
 * static map that every Config instance shares, so one instance's read or set is seen by all.
 */
package com.belrovia.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Config
{
	class ConfigItem
	{
		public String name;
		public String value;
		
		public ConfigItem(String name,String value)
		{
			this.name = name;
			this.value = value;
		}
		
		public void set(String value)
		{
			this.value = value;
		}
		
		public String get()
		{
			return value;
		}
		
		public String write()
		{
			return name+"="+value;
		}
	}

	/**
	 * Static, so the map outlives instances.
	 */
	private static Map<String,ConfigItem> data = new HashMap<String,ConfigItem>();
	
	public boolean read(String data,String flag)
	{
		boolean b_pass = false;
		
		try
		{
			// String.split treats flag as a regular expression; each piece splits at its first '='
			// only, so "a=1;b=x=y" with ";" sets a to 1 and b to "x=y".
			String[] arr_str = data.split(flag);
			for(int i=0;i<arr_str.length;i++)
			{
				String[] items = arr_str[i].split("=", 2);
				if(items.length != 2)
				{
					WLog.log("Config read fail ["+i+" "+arr_str[i]+"]!");
					// Stops at the first piece without '=', leaving earlier pieces already set; an
					// empty input string fails this way too.
					return b_pass;
				}
				
				String name = items[0];
				String value = items[1];
				
				set(name,value);
			}
			b_pass = true;
		}
		catch(Exception ex)
		{
			WLog.log(ex.getMessage());
		}
		
		return b_pass;
	}
	
	public String get(String name)
	{
		WLog.log("Config get name["+name+"]");
		
		// Missing names give an empty string rather than null.
		return data.containsKey(name)?data.get(name).value:"";
	}
	
	public void set(String name,String value)
	{
		WLog.log("Config set name["+name+"] value["+value+"]");
		
		if(data.containsKey(name))
		{
			ConfigItem item = data.get(name);
			item.set(value);	
		}
		else
		{
			ConfigItem item = new ConfigItem(name,value);
			data.put(name, item);
		}		
	}
	
	public String save(String flag)
	{
		String res = "";
		
		// Order follows HashMap iteration, not the order names were set.
		Iterator<Map.Entry<String, ConfigItem>> iter = data.entrySet().iterator();
		while(iter.hasNext()) 
		{
			Map.Entry<String, ConfigItem> entry = iter.next();
			ConfigItem item = entry.getValue();
			
			res += item.write() + flag;		
		}
		
		// Removes the trailing separator, so two items give "a=1;b=2".
		if(res != "")
			res = res.substring(0,res.length()-flag.length());
		
		return res;
	}
}
