/*
 * Positions and headings arrive as the strings the script sends. Implementers parse them and must
 * post any view changes to the main thread.
 */
package org.renvaren.app.android.scripture.reader;

import android.content.Context;

/**
 * What the page script reports through ReaderJsInterfaceBuilder. Calls arrive on the WebView's
 * background thread.
 */
public interface ReaderController
{
	void onVersePositionsUpdated();

	void onVersePosition(String verseNum, String paragraphNum, String yPos);

	void onSectionHeadingPosition(String verseNum, String yPos, String heading);

	void onScrollToYPosition(String yPos, String highlightId);

	void showToastMessage(Context context, String message);

	void logMessage(String message);
}
