/*
 * The two orders that AnnotationList.sort accepts for annotations.
 */
package org.renvaren.app.lib.scripture.annotation;

public enum SortOrder
{
	// REFERENCE: book order of the collection, then chapter and verse; DATE: newest first.
	REFERENCE, DATE
}
