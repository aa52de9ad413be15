/*
 * The three kinds of annotation: bookmark, highlight and note.
 */
package org.renvaren.app.lib.scripture.annotation;

public enum AnnotationType
{
	BOOKMARK, HIGHLIGHT, NOTE
}
