/*
 * Opens the private "common" preferences store and copies each of its entries, as text, into the
 * shared settings it is given.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.renvaren.app.lib.common.config.SharedSettings;

/**
 * Information shared by the apps of one publisher, kept in the "common" preferences store.
 */
public class CommonInfo
{
	private SharedPreferences prefs;

	public CommonInfo(Context context)
	{
		prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
	}

	// The shared values stored in the common store override the configured ones.
	public void apply(SharedSettings settings, Context app)
	{
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
		{
			// Every stored value is written as text whatever its type: a boolean true becomes
			// "true" and an int 5 becomes "5".
			settings.setString(entry.getKey(), String.valueOf(entry.getValue()));
		}
	}
}
