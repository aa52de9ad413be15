/*
 * Writes analytics events with their parameters, and session starts and ends, to the log at info
 * level under the tag "Analytics"; nothing is sent elsewhere.
 */
package org.renvaren.app.android.common;

import android.util.Log;

import org.renvaren.app.lib.common.analytics.AnalyticsEvent;

/**
 * The app's analytics: events and sessions go to the log.
 */
public class Analytics
{
	private static final String TAG = "Analytics";

	public void logEvent(AnalyticsEvent event)
	{
		// The params appear as their own toString output after the event name.
		Log.i(TAG, event.getName() + " " + event.getParams());
	}

	public void startSession()
	{
		Log.i(TAG, "Session started");
	}

	public void endSession()
	{
		Log.i(TAG, "Session ended");
	}
}
