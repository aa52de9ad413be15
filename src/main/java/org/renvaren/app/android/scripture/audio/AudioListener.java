/*
 * Implemented by the audio bar's context to open the audio settings menu at the given anchor view.
 */
package org.renvaren.app.android.scripture.audio;

import android.view.View;

public interface AudioListener
{
	void onShowAudioSettingsMenu(View anchor);
}
