/*
 * Builds a panel in code with a title, a font-size slider, one button per colour theme and, if the
 * configured layouts are selectable, a layout button. Slider moves and button taps reach the host
 * activity through Listener, which it must implement. Theme buttons first set the theme on the
 * library configuration and then ask for a font refresh. The title and starting font size come
 * from the arguments that newInstance stores.
 */
package org.renvaren.app.android.scripture.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.config.LibraryConfig;

/**
 * The text-appearance panel shown in PassagePopup: font size, colour theme and, when layouts can be
 * chosen, the layout button.
 */
public class TextAppearanceFragment extends Fragment
{
	public interface Listener
	{
		void onFontSizeChanged(int fontSize);

		void onFontRefresh();

		void onLayoutSelect();
	}

	/**
	 * Slider progress 0 stands for this size, so with the maximum of 30 the sizes run from 10 to
	 * 40.
	 */
	private static final int MIN_FONT_SIZE = 10;
	private static final String[] THEMES = { "Normal", "Sepia", "Night" };

	/**
	 * Both values go into the arguments so onCreateView can read them back after recreation.
	 */
	public static TextAppearanceFragment newInstance(String title, int fontSize)
	{
		TextAppearanceFragment fragment = new TextAppearanceFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("font-size", fontSize);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Listener listener = (Listener) getActivity();
		final LibraryConfig config = ((ScriptureApp) getActivity().getApplication()).getBibleLibrary().getConfig();
		LinearLayout panel = new LinearLayout(getActivity());
		panel.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		panel.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(getActivity());
		title.setText(getArguments().getString("title"));
		panel.addView(title);

		SeekBar fontSize = new SeekBar(getActivity());
		fontSize.setMax(30);
		// Example: font size 18 places the thumb at progress 8.
		fontSize.setProgress(getArguments().getInt("font-size") - MIN_FONT_SIZE);
		fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags are sent, so the setProgress call above reports no change.
				if (fromUser)
				{
					listener.onFontSizeChanged(MIN_FONT_SIZE + progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		panel.addView(fontSize);

		LinearLayout themes = new LinearLayout(getActivity());
		for (final String theme : THEMES)
		{
			Button button = new Button(getActivity());
			button.setText(theme);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The button label is also the value stored as the colour theme.
					config.setColorTheme(theme);
					listener.onFontRefresh();
				}
			});
			themes.addView(button);
		}
		panel.addView(themes);

		if (config.getLayouts().isSelectable())
		{
			Button layout = new Button(getActivity());
			layout.setText(StringTranslator.INSTANCE.translate("Menu_Layout"));
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					listener.onLayoutSelect();
				}
			});
			panel.addView(layout);
		}
		return panel;
	}
}
