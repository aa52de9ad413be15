/*
 * Keeps a copy of every preference. On requestBackup it compares the current values with that
 * copy, and only a difference calls BackupManager.dataChanged and replaces the copy.
 */
package org.renvaren.app.android.common;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A snapshot of the preferences; the Android backup service is told of a change only when the
 * preferences differ from it.
 */
public class SettingsBackup
{
	private Context context;
	private SharedPreferences prefs;
	private Map<String, ?> values;

	public SettingsBackup(Context context, SharedPreferences prefs)
	{
		this.context = context;
		this.prefs = prefs;
		// A copy is taken, because later comparisons need the values as they were at this moment.
		values = new HashMap<String, Object>(prefs.getAll());
	}

	public void requestBackup()
	{
		Map<String, ?> current = prefs.getAll();
		// Map equality compares every key and value, so a changed, added or removed entry each
		// counts as a difference.
		if (!current.equals(values))
		{
			values = new HashMap<String, Object>(current);
			new BackupManager(context).dataChanged();
		}
	}
}
