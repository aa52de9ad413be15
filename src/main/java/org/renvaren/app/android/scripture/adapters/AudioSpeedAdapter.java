/*
 * A one-row adapter. The row shows the audio-speed setting's title, or the translated
 * "Audio_Speed" when no such setting exists, followed by the configured speed.
 */
package org.renvaren.app.android.scripture.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import org.renvaren.app.lib.common.config.settings.ChoiceSetting;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * The rows of the audio settings popup: the playback speed, which opens its choice when clicked.
 */
public class AudioSpeedAdapter extends ArrayAdapter<String>
{
	public AudioSpeedAdapter(Context context, ScriptureLibrary library)
	{
		super(context, android.R.layout.simple_list_item_1);
		ChoiceSetting choice = library.getConfig().getSettings().getChoice("audio-speed");
		float speed = library.getConfig().getFeatures().getValue("audio-speed");
		// A speed of zero or less is shown as 1.0, so an unset value reads "…: 1.0x" and 1.5 reads
		// "…: 1.5x".
		add(((choice != null) ? choice.getTitle() : StringTranslator.INSTANCE.translate("Audio_Speed"))
				+ ": " + ((speed > 0) ? speed : 1.0f) + "x");
	}
}
