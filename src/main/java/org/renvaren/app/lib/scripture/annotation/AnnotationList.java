/*
 * A list of annotations handled by id, with replace-or-add, filtering by kind and two sort orders;
 * the reference order needs the library to find each book's place in its collection.
 */
package org.renvaren.app.lib.scripture.annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;

public class AnnotationList extends ArrayList<Annotation>
{
	// Replaces the annotation with that id, or adds it; a null annotation removes the entry.
	public void update(String id, Annotation annotation)
	{
		// Only the first entry with the id is removed; the replacement is appended at the end
		// rather than put back in its old place.
		for (int i = 0; i < size(); i++)
		{
			if (get(i).getId().equals(id))
			{
				remove(i);
				break;
			}
		}
		if (annotation != null)
		{
			add(annotation);
		}
	}

	public AnnotationList getAnnotations(AnnotationType type)
	{
		// A new list holding the same Annotation objects, so changes to them show in both lists.
		AnnotationList list = new AnnotationList();
		for (Annotation annotation : this)
		{
			if (annotation.getType() == type)
			{
				list.add(annotation);
			}
		}
		return list;
	}

	public void sort(SortOrder order, final Library library)
	{
		Collections.sort(this, order == SortOrder.DATE ? new Comparator<Annotation>()
		{
			@Override
			public int compare(Annotation a, Annotation b)
			{
				// b before a puts newer annotations first.
				return Long.compare(b.getDate(), a.getDate());
			}
		} : new Comparator<Annotation>()
		{
			@Override
			public int compare(Annotation a, Annotation b)
			{
				Reference x = a.getReference();
				Reference y = b.getReference();
				int result = x.getCollectionId().compareTo(y.getCollectionId());
				if (result == 0)
				{
					// Books follow the collection's own order; an unknown collection or book gives
					// -1 and sorts first.
					result = bookIndex(x) - bookIndex(y);
				}
				if (result == 0)
				{
					result = x.getChapterNumber() - y.getChapterNumber();
				}
				// Equal references compare as 0 and keep their order, since Collections.sort is
				// stable.
				return result != 0 ? result : x.getVerseNumber() - y.getVerseNumber();
			}

			private int bookIndex(Reference ref)
			{
				BookCollection collection = library.getBookCollection(ref.getCollectionId());
				return collection != null ? collection.getBooks().indexOf(collection.getBook(ref.getBookId())) : -1;
			}
		});
	}
}
