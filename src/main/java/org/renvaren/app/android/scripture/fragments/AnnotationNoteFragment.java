/*
 * Edits the text of one note annotation in a full-size EditText. A note is either new, built from
 * a collection, book, chapter and verse, or an existing annotation passed in. The instance is
 * retained, so the annotation survives configuration changes. save copies the editor text into the
 * annotation and saves it through the app's annotations; delete marks it deleted and saves it the
 * same way.
 */
package org.renvaren.app.android.scripture.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Reference;

public class AnnotationNoteFragment extends Fragment
{
	private Annotation annotation;
	private boolean isNew;
	private EditText editor;

	public static AnnotationNoteFragment newInstance(BookCollection collection, Book book, Chapter chapter, String verse)
	{
		// A null chapter is the introduction, stored as chapter 0.
		Reference ref = new Reference(collection.getId(), book.getId(), (chapter != null) ? chapter.getNumber() : 0, verse);
		AnnotationNoteFragment fragment = newInstance(new Annotation(AnnotationType.NOTE, ref));
		// isNew is set only on this path; the shared factory leaves it false for existing
		// annotations, and the host reads it through isNew().
		fragment.isNew = true;
		return fragment;
	}

	public static AnnotationNoteFragment newInstance(Annotation annotation)
	{
		AnnotationNoteFragment fragment = new AnnotationNoteFragment();
		fragment.annotation = annotation;
		// Kept over a turn of the device: the annotation goes in no Bundle.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		editor = new EditText(getActivity());
		editor.setGravity(Gravity.TOP);
		// Giving the editor an id lets the platform save and restore the typed text when the view
		// is recreated.
		editor.setId(android.R.id.edit);
		// The hint shows the reference label, which is visible only while the text is empty.
		editor.setHint(HistoryFragment.label(((ScriptureApp) getActivity().getApplication()).getBibleLibrary(),
				annotation.getReference()));
		editor.setText(annotation.getText());
		return editor;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void save()
	{
		// Needs the view, since editor is created in onCreateView.
		annotation.setText(editor.getText().toString());
		((ScriptureApp) getActivity().getApplication()).getAnnotations().save(annotation);
	}

	public void delete()
	{
		// A deletion is also stored through save, so the annotation store receives the deleted
		// annotation itself.
		annotation.delete();
		((ScriptureApp) getActivity().getApplication()).getAnnotations().save(annotation);
	}
}
