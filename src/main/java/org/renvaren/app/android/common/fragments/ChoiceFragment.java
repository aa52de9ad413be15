/*
 * A single-choice dialog for a ChoiceSetting. Its labels come from the setting and the current
 * index is preselected. A tap writes the value at the same index back to the setting, tells the
 * listener and closes the dialog. The fragment is retained across configuration changes because
 * its setting and listener live only in fields.
 */
package org.renvaren.app.android.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.renvaren.app.lib.common.config.settings.ChoiceSetting;

/**
 * Lists the choices of a setting; the picked value is set on the setting and handed to the listener.
 */
public class ChoiceFragment extends DialogFragment
{
	public interface OnChoiceSelectedListener
	{
		void onChoiceSelected(ChoiceSetting selected);
	}

	private ChoiceSetting setting;
	private OnChoiceSelectedListener listener;

	public static ChoiceFragment newInstance(ChoiceSetting setting, OnChoiceSelectedListener listener)
	{
		ChoiceFragment fragment = new ChoiceFragment();
		fragment.setting = setting;
		fragment.listener = listener;
		// Kept over a turn of the device: the setting and the listener go in no Bundle.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Labels and values are matched by index, so both lists need the same length and order.
		String[] labels = setting.getLabels().toArray(new String[0]);
		return new AlertDialog.Builder(getActivity())
				.setTitle(setting.getTitle())
				.setSingleChoiceItems(labels, setting.getSelectedIndex(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Example: with labels [Small, Large] and values [s, l], tapping Large
						// sets the value "l".
						setting.setValue(setting.getValues().get(which));
						listener.onChoiceSelected(setting);
						// The setting has already changed by the time the listener runs.
						dismiss();
					}
				})
				.create();
	}

	@Override
	public void onDestroyView()
	{
		// The dialog of the old activity closes without dismissing the kept fragment.
		getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
