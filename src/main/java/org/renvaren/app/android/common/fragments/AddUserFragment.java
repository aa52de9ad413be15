/*
 * Builds a name field and an add button in code. A click trims the name and asks the listener for
 * an error. When there is none, the name is added to the session's user list, the field is cleared
 * and a toast confirms it. setAddUserListener must be called before the button is pressed.
 */
package org.renvaren.app.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.renvaren.app.android.common.BaseApp;
import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.common.util.StringUtils;

/**
 * Adds a user by name once the listener accepts the name.
 */
public class AddUserFragment extends Fragment
{
	public interface AddUserListener
	{
		// An error text for an unacceptable name; null or "" when the name is fine.
		String validateUser(String name);
	}

	/**
	 * Held only in this field, not in the arguments Bundle.
	 */
	private AddUserListener listener;

	public static AddUserFragment newInstance()
	{
		return new AddUserFragment();
	}

	public void setAddUserListener(AddUserListener listener)
	{
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final EditText nameView = new EditText(getActivity());
		nameView.setSingleLine();
		nameView.setHint(StringTranslator.INSTANCE.translate("Users_Name"));
		Button addButton = new Button(getActivity());
		addButton.setText(StringTranslator.INSTANCE.translate("Users_Add"));
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Trimmed, so "  Ann " is checked and stored as "Ann".
				String name = nameView.getText().toString().trim();
				String error = listener.validateUser(name);
				// Both null and "" count as acceptance.
				if (StringUtils.isEmpty(error))
				{
					((BaseApp) getActivity().getApplication()).getSession().addUser(name);
					nameView.setText("");
					Toast.makeText(getActivity(), StringTranslator.INSTANCE.translate("Users_Added") + " " + name,
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The field shows the error and keeps its text so it can be corrected.
					nameView.setError(error);
				}
			}
		});
		return UiUtils.createColumn(getActivity(), nameView, addButton);
	}
}
