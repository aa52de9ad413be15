/*
 * Wraps one AnnotationManager, created lazily from the given context and the library that the
 * application holds at the first save. Every save goes through that single manager.
 */
package org.renvaren.app.android.scripture.support;

import android.content.Context;

import org.renvaren.app.android.scripture.AnnotationManager;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.scripture.annotation.Annotation;

/**
 * The app-wide annotation store: saves each annotation into its chapter's file.
 */
public class Annotations
{
	private final Context context;
	/**
	 * Null until the first save.
	 */
	private AnnotationManager manager;

	public Annotations(Context context)
	{
		this.context = context;
	}

	private AnnotationManager getManager()
	{
		// Created on first use, because the app creates this object before its library is loaded.
		if (manager == null)
		{
			manager = new AnnotationManager(context, ((ScriptureApp) context.getApplicationContext()).getBibleLibrary());
		}
		return manager;
	}

	public void save(Annotation annotation)
	{
		getManager().saveAnnotation(annotation);
	}
}
