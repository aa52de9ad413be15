/*
 * Shows the scripture session's about text as HTML in a new CustomisedWebView each time the view
 * is built.
 */
package org.renvaren.app.android.scripture.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.scripture.ScriptureApp;

public class AboutFragment extends Fragment
{
	public static AboutFragment newInstance()
	{
		return new AboutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		CustomisedWebView view = new CustomisedWebView(getActivity());
		// The application must be a ScriptureApp, or the cast throws.
		view.loadHtml(((ScriptureApp) getActivity().getApplication()).getScriptureSession().getAboutText());
		return view;
	}
}
