/*
 * PIN entry screen built in code, with a numeric masked field and an OK button. On OK, the entered
 * text is compared with the PIN from the app's users settings. A match passes the purpose held in
 * the arguments to the hosting activity, which must implement Listener; a mismatch shows an error
 * on the field. The purpose survives recreation because it is kept in the arguments.
 */
package org.renvaren.app.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.renvaren.app.android.common.BaseApp;
import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.lib.common.util.StringTranslator;

/**
 * Asks for the users PIN; the right PIN hands the purpose (1 = add a user, 2 = list users) to the
 * activity.
 */
public class PinFragment extends Fragment
{
	public interface Listener
	{
		void onUsersAction(int purpose);
	}

	public static PinFragment newInstance(int purpose)
	{
		PinFragment fragment = new PinFragment();
		Bundle args = new Bundle();
		args.putInt("purpose", purpose);
		fragment.setArguments(args);
		return fragment;
	}

	public int getPurpose()
	{
		// Read from the arguments that newInstance sets.
		return getArguments().getInt("purpose");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final EditText pinView = new EditText(getActivity());
		// A number keyboard whose digits are masked as they are typed.
		pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pinView.setHint(StringTranslator.INSTANCE.translate("Users_Pin"));
		Button okButton = new Button(getActivity());
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The PIN is read on each press, so a changed PIN takes effect at once.
				String pin = ((BaseApp) getActivity().getApplication()).getUsersSettings().getPin();
				// Compared exactly, with no trimming; a null PIN never matches, since equals(null)
				// is false.
				if (pinView.getText().toString().equals(pin))
				{
					((Listener) getActivity()).onUsersAction(getPurpose());
				}
				else
				{
					pinView.setError(StringTranslator.INSTANCE.translate("Users_Pin_Wrong"));
				}
			}
		});
		return UiUtils.createColumn(getActivity(), pinView, okButton);
	}
}
