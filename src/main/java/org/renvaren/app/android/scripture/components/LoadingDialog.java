/*
 * A progress dialog with the text "Loading..." and an indeterminate spinner. Back cannot dismiss
 * it, and show stores it in the application session.
 */
package org.renvaren.app.android.scripture.components;

import android.content.Context;

import org.renvaren.app.android.common.BaseApp;
import org.renvaren.app.android.common.components.TypefaceProgressDialog;

/**
 * The start-up dialog shown while the library loads.
 */
public class LoadingDialog extends TypefaceProgressDialog
{
	public LoadingDialog(Context context)
	{
		super(context, null);
	}

	public static LoadingDialog show(Context context)
	{
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		// With setCancelable(false), the back key does not close the dialog.
		dialog.setCancelable(false);
		dialog.show();
		((BaseApp) context.getApplicationContext()).getSession().setLoadingDialog(dialog);
		return dialog;
	}
}
