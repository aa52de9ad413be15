/*
 * A dialog that offers two ways to share the app, each shown only when its feature is on in the
 * library's configuration. The link choice shares at once and closes the dialog. The APK choice
 * asks the activity for the write-storage permission with action 202. Once that permission is
 * granted, the activity is to call onPermissionGranted, which shares the APK and closes the
 * dialog.
 */
package org.renvaren.app.android.common.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.renvaren.app.android.common.BaseActivity;
import org.renvaren.app.android.common.BaseApp;
import org.renvaren.app.android.common.components.ShareHelper;
import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.lib.common.data.Config;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.model.Library;

/**
 * Shares the app as a store link or as its APK file. The APK is copied to external storage, so it
 * waits for the storage permission (action 202 of the activity, which calls onPermissionGranted).
 */
public class ShareFragment extends DialogFragment
{
	/**
	 * Passed to requestPermission, where it serves as both the action and the request code.
	 */
	public static final int ACTION_SHARE_APK = 202;

	public static ShareFragment newInstance()
	{
		return new ShareFragment();
	}

	private ShareHelper getShareHelper()
	{
		// A new helper is made for each use, from the activity and its app info.
		return new ShareHelper(getActivity(), ((BaseApp) getActivity().getApplication()).getAppInfo());
	}

	private Button createButton(String key, View.OnClickListener listener)
	{
		Button button = new Button(getActivity());
		button.setText(StringTranslator.INSTANCE.translate(key));
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(StringTranslator.INSTANCE.translate("Menu_Share_App"));
		Button linkButton = createButton("Share_App_Link", new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getShareHelper().shareAppLink();
				// Dismissed as soon as shareAppLink returns.
				dismiss();
			}
		});
		Button apkButton = createButton("Share_Apk_File", new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((BaseActivity) getActivity()).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
						ACTION_SHARE_APK);
			}
		});
		// Each choice is offered only when its feature is on.
		Config features = ((Library) ((BaseApp) getActivity().getApplication()).getAppInfo()).getConfig();
		// The app info is cast to Library to reach the configuration; when both features are off,
		// the dialog shows only its title.
		linkButton.setVisibility(features.hasFeature("share-app-link") ? View.VISIBLE : View.GONE);
		apkButton.setVisibility(features.hasFeature("share-apk-file") ? View.VISIBLE : View.GONE);
		return UiUtils.createColumn(getActivity(), linkButton, apkButton);
	}

	public void onPermissionGranted()
	{
		// Runs only when the activity calls it; if the permission was already granted,
		// requestPermission passes the action on to onMenuAction at once.
		getShareHelper().shareApk();
		dismiss();
	}
}
