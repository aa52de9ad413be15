/*
 * Base of an app's settings screen. getAppListener casts the hosting activity, so an activity that
 * is not an AppListener gives a ClassCastException.
 */
package org.renvaren.app.android.common.fragments;

import android.support.v4.app.Fragment;

import org.renvaren.app.android.common.callbacks.app.AppListener;

/**
 * Base of an app's settings screen; the hosting activity is its AppListener.
 */
public abstract class BaseSettingsFragment extends Fragment
{
	protected AppListener getAppListener()
	{
		return (AppListener) getActivity();
	}
}
