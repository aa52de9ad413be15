/*
 * Builds a scrollable settings page in code from two fixed key lists, showing only the entries
 * whose "settings-" flag the library configuration turns on, then an exit button. Choice settings
 * become a title plus a spinner seeded from the saved preference; flags become check boxes. Every
 * change is written to the session's preferences, and then the host is told to refresh, restart or
 * toggle the editor. The host must therefore be the listener that getAppListener returns.
 */
package org.renvaren.app.android.scripture.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.renvaren.app.android.common.fragments.BaseSettingsFragment;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.android.scripture.ScriptureSession;
import org.renvaren.app.lib.common.config.settings.ChoiceSetting;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * The user settings that ScriptureSession.loadSettings reads, each shown when its "settings-" flag
 * is on: a choice list (from the configured choices) for a text setting, a check box for a flag.
 */
public class SettingsFragment extends BaseSettingsFragment
{
	/**
	 * Keys looked up in the configured setting list; a key with no configured ChoiceSetting is
	 * skipped even when its flag is on.
	 */
	private static final String[] CHOICES = { "book-selection", "verse-layout", "audio-speed" };
	/**
	 * This order is the order of the check boxes, which all come after the choices.
	 */
	private static final String[] SWITCHES = { "red-letters", "verse-numbers", "verse-selection", "show-border",
			"audio-highlight-phrase", "editor" };

	private ScriptureSession session;
	private ScriptureLibrary library;
	private LinearLayout items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScriptureApp app = (ScriptureApp) getActivity().getApplication();
		session = app.getScriptureSession();
		library = app.getBibleLibrary();
		items = new LinearLayout(getActivity());
		items.setOrientation(LinearLayout.VERTICAL);
		for (String key : CHOICES)
		{
			ChoiceSetting choice = library.getConfig().getSettings().getChoice(key);
			// Both tests are needed: getChoice returns null for an unknown key, and the flag hides
			// configured ones.
			if (library.getConfig().getBoolean("settings-" + key) && choice != null)
			{
				addChoice(choice);
			}
		}
		for (String key : SWITCHES)
		{
			if (library.getConfig().getBoolean("settings-" + key))
			{
				addCheckBox(key);
			}
		}
		Button exit = new Button(getActivity());
		exit.setText(StringTranslator.INSTANCE.translate("Menu_Exit"));
		exit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getAppListener().onExit();
			}
		});
		items.addView(exit);
		ScrollView view = new ScrollView(getActivity());
		view.addView(items);
		return view;
	}

	private void addChoice(final ChoiceSetting choice)
	{
		TextView title = new TextView(getActivity());
		title.setText(choice.getTitle());
		items.addView(title);
		// A saved preference wins over the configured value; with none saved, the configured value
		// is passed back as the default and kept.
		choice.setValue(session.getPreferences().getString(choice.getKey(), choice.getValue()));
		Spinner spinner = new Spinner(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				choice.getLabels());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// getSelectedIndex gives -1 when the value is not among the choices, so the first entry is
		// shown instead.
		spinner.setSelection(Math.max(0, choice.getSelectedIndex()));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The spinner also reports its first selection, which changes nothing.
				String value = choice.getValues().get(position);
				if (!value.equals(choice.getValue()))
				{
					choice.setValue(value);
					// Saved before the host is told, so the restart or refresh sees the new value.
					session.saveChoice(choice);
					// The book selection changes the toolbar, the others how the text is shown.
					if (choice.getKey().equals("book-selection"))
					{
						getAppListener().onRestartRequested();
					}
					else
					{
						getAppListener().onRefresh();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		items.addView(spinner);
	}

	private void addCheckBox(final String key)
	{
		// Each check box shows the value in effect: the configured one unless the user saved another.
		CheckBox box = new CheckBox(getActivity());
		box.setText(StringTranslator.INSTANCE.translate("Settings_" + key));
		// The key read for the initial state depends on the setting: show-border reads
		// "border-enabled" from the display settings, verse-selection reads "show-verse-selector",
		// the audio keys and editor read their own key, and the rest read "show-" plus the key,
		// e.g. red-letters reads "show-red-letters".
		box.setChecked(key.equals("show-border") ? library.getLayoutManager().getDisplaySettings().getBoolean("border-enabled")
				: library.getConfig().getBoolean(key.equals("verse-selection") ? "show-verse-selector"
						: key.startsWith("audio") || key.equals("editor") ? key : "show-" + key));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				// apply updates the in-memory preferences at once and writes to disk later, so
				// loadSettings below already sees the new value.
				session.getPreferences().edit().putBoolean(key, isChecked).apply();
				if (key.equals("editor"))
				{
					// The editor flag is set directly on the configuration rather than reloaded
					// from the preferences.
					library.getConfig().setBoolean("editor", isChecked);
					getAppListener().onEditorToggled(isChecked);
				}
				else
				{
					// Reloads the settings from the preferences just written, so the configuration
					// matches the box before the host redraws.
					session.loadSettings();
					getAppListener().onRefresh();
				}
			}
		});
		items.addView(box);
	}
}
