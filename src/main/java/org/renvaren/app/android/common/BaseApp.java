/*
 * Application base that holds the loaded app info, creates the log-only Analytics on first use and
 * returns the default preferences. Subclasses supply the session, the shared info, the users
 * settings and the JS bridge builder. getAppInfo returns null until a subclass calls setAppInfo.
 */
package org.renvaren.app.android.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.common.security.UsersSettings;

public abstract class BaseApp extends Application
{
	private AppInfo appInfo;
	private Analytics analytics;

	public abstract CommonInfo getCommonInfo();

	public abstract JsInterfaceBuilder createJsInterfaceBuilder();

	public abstract Session getSession();

	public abstract UsersSettings getUsersSettings();

	protected void setAppInfo(AppInfo appInfo)
	{
		this.appInfo = appInfo;
	}

	public AppInfo getAppInfo()
	{
		return appInfo;
	}

	public Analytics getAnalytics()
	{
		if (analytics == null)
		{
			analytics = new Analytics();
		}
		return analytics;
	}

	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public abstract boolean areUsersEnabled();
}
