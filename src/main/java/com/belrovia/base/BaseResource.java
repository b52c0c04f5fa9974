package com.belrovia.base;

/**
 * Looks up resource ids by name in a package's R class, so that the shared code can be built
 * without knowing the game's package.
 */
public class BaseResource
{
	private String packageName;
	
	private BaseResource(String packageName)
	{
		this.packageName = packageName;
	}
	
	public static BaseResource genInstance(String packageName)
	{
		return new BaseResource(packageName);
	}
	
	public int getStringId(String name)
	{
		return getId("string", name);
	}
	
	public int getDrawableId(String name)
	{
		return getId("drawable", name);
	}
	
	public int getLayoutId(String name)
	{
		return getId("layout", name);
	}
	
	public int getIdId(String name)
	{
		return getId("id", name);
	}
	
	private int getId(String type, String name)
	{
		try
		{
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("BaseResource: no R." + type + "." + name + " in " + packageName, e);
		}
	}
}
