/*
 * Shows the session's users as a plain list, one user per row, and shares the same users as text,
 * one per line. Both the view and shareUsers read the users from the application's session at the
 * moment of the call, so a list already on screen does not change when the session's users change.
 */
package org.renvaren.app.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.renvaren.app.android.common.BaseApp;
import org.renvaren.app.android.common.components.ShareHelper;
import org.renvaren.app.lib.common.util.StringTranslator;

/**
 * The list of users added on this device.
 */
public class UsersFragment extends Fragment
{
	public static UsersFragment newInstance()
	{
		return new UsersFragment();
	}

	private BaseApp getApp()
	{
		// Works only while the fragment is attached to an activity; both callers below run in that
		// state.
		return (BaseApp) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getApp().getSession().getUsers()));
		return list;
	}

	public void shareUsers()
	{
		// The share title is the translated "Menu_Users_List"; the text is the users joined by
		// newlines, so users "a" and "b" give "a\nb".
		new ShareHelper(getActivity(), getApp().getAppInfo()).shareText(
				StringTranslator.INSTANCE.translate("Menu_Users_List"),
				TextUtils.join("\n", getApp().getSession().getUsers()));
	}
}
