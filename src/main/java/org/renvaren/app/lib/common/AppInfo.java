/*
 * Abstract holder of an app's identity strings: id, name, package name and APK file name.
 */
package org.renvaren.app.lib.common;

public abstract class AppInfo
{
	/**
	 * All four fields start as empty strings, so the getters return null only if a setter was
	 * given null.
	 */
	private String id = "";
	private String name = "";
	private String packageName = "";
	private String apkFilename = "";

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public String getApkFilename()
	{
		return apkFilename;
	}

	public void setApkFilename(String apkFilename)
	{
		this.apkFilename = apkFilename;
	}
}
