/*
 * Holds the per-app session state: the file helper made on first use, the settings snapshot, the
 * last error and the loading dialog. Choices and the user list are stored in the default
 * preferences. The constructor takes the first snapshot. saveChoice writes a value and then calls
 * loadSettings, which each app's session overrides to apply the saved values. The users are kept
 * as a single newline-joined string under "users".
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.common.config.settings.ChoiceSetting;
import org.renvaren.app.lib.common.util.StringUtils;

public abstract class Session
{
	protected Context context;
	private ActivityHelper fileHelper;
	private SettingsBackup settingsBackup;
	/**
	 * Starts empty, so getErrorMessage returns "" before any error has been reported.
	 */
	private String errorMessage = "";
	private DialogInterface loadingDialog;

	public Session(Context context)
	{
		this.context = context;
		// The snapshot precedes the first save, so that save is reported to the backup service.
		backupSettings();
	}

	protected abstract AppInfo getAppInfo();

	// The app's default store, the same one BaseApp.getPreferences() returns.
	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public ActivityHelper getFileHelper()
	{
		if (fileHelper == null)
		{
			fileHelper = new ActivityHelper(context);
		}
		return fileHelper;
	}

	// The dialog shown while the session starts up: an error (on any thread) closes it.
	public void setLoadingDialog(DialogInterface dialog)
	{
		loadingDialog = dialog;
	}

	protected void reportError(String message)
	{
		Log.e("Session", message);
		errorMessage = message;
		// With no dialog set, the error is only logged and stored.
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	// Applies the saved user settings to the configuration; each app's session adds its own.
	public void loadSettings()
	{
	}

	// A snapshot of the preferences, compared with the current values when a backup is requested.
	public void backupSettings()
	{
		settingsBackup = new SettingsBackup(context, getPreferences());
	}

	public SettingsBackup getSettingsBackup()
	{
		return settingsBackup;
	}

	// The chosen value is stored under the setting's key (as text) and the settings are applied again.
	public void saveChoice(ChoiceSetting setting)
	{
		// apply writes to disk in the background, but the in-memory store already holds the value,
		// so loadSettings reads the new choice.
		getPreferences().edit().putString(setting.getKey(), setting.getValue()).apply();
		loadSettings();
	}

	public List<String> getUsers()
	{
		// Example: the stored text "Ann\nBen" gives the two names Ann and Ben.
		return StringUtils.split(getPreferences().getString("users", ""), '\n');
	}

	public void addUser(String name)
	{
		List<String> users = getUsers();
		// No duplicate check is made here; AddUserFragment checks the name through validateUser
		// before calling this.
		users.add(name);
		getPreferences().edit().putString("users", TextUtils.join("\n", users)).apply();
	}
}
