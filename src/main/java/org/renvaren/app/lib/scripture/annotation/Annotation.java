/*
 * One user annotation on a scripture reference, with kind, colour, text and creation time;
 * delete() only marks it, and getData() then reports null.
 */
package org.renvaren.app.lib.scripture.annotation;

import java.util.UUID;

import org.renvaren.app.lib.scripture.model.Reference;

public class Annotation
{
	/**
	 * Package-visible so AnnotationReader can overwrite the generated id and time with the stored
	 * ones.
	 */
	String id;
	long date;
	private AnnotationType type;
	private Reference reference;
	private String colour = "";
	private String text = "";
	private boolean deleted;

	// A new annotation gets a unique id and the current time.
	public Annotation(AnnotationType type, Reference reference)
	{
		this.type = type;
		this.reference = reference;
		// A random UUID string, so a new annotation's id differs from the stored ones.
		id = UUID.randomUUID().toString();
		date = System.currentTimeMillis();
	}

	public String getId()
	{
		return id;
	}

	public AnnotationType getType()
	{
		return type;
	}

	public Reference getReference()
	{
		return reference;
	}

	public long getDate()
	{
		return date;
	}

	public String getColour()
	{
		return colour;
	}

	public void setColour(String colour)
	{
		this.colour = colour;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	// After delete(), getData() is null, so AnnotationList.update removes the stored entry.
	public void delete()
	{
		deleted = true;
	}

	public Annotation getData()
	{
		return deleted ? null : this;
	}
}
