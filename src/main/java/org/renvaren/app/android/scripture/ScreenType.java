/*
 * Enumerates the kinds of screen in the scripture app, including a NONE value beside the reader,
 * annotation and user screens.
 */
package org.renvaren.app.android.scripture;

public enum ScreenType
{
	NONE,
	TEXT_VIEWER,
	SEARCH,
	CONTENTS,
	SETTINGS,
	SONG_LIST,
	ABOUT,
	ANNOTATION_BOOKMARKS,
	ANNOTATION_HIGHLIGHTS,
	ANNOTATION_NOTES,
	ANNOTATION_NOTE_ADD,
	ANNOTATION_NOTE_EDIT,
	HISTORY,
	USERS_LIST,
	USERS_LIST_PIN,
	USERS_ADD,
	USERS_ADD_PIN
}
