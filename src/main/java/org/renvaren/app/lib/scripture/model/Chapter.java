/*
 * Holds one chapter's content (SFM lines or HTML), its popup links, its section indexes, its
 * title, its audio file and its annotations. The number is parsed once from the number string, and
 * that string stays the chapter's id. Annotations are kept twice: as the list given to
 * setAnnotations, and as a per-verse map built from that list. The map matches the list only after
 * setAnnotations or refreshAnnotations has run.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationList;

// A chapter holds its SFM lines (after the \c line); number 0 is the book's introduction.
public class Chapter
{
	private final int number;
	private final String numberString;
	private final List<String> lines = new ArrayList<String>();
	private final PopupLinks links = new PopupLinks();
	private final List<Integer> sections = new ArrayList<Integer>();
	private String customTitle = "";
	private String audioFilename = "";
	private String html = "";
	private AnnotationList annotations = new AnnotationList();
	/**
	 * Maps a verse number to the annotations that cover it. It is cleared and rebuilt whole by
	 * refreshAnnotations and never updated one entry at a time.
	 */
	private final Map<Integer, AnnotationList> verseAnnotations = new HashMap<Integer, AnnotationList>();

	public Chapter(String numberString)
	{
		this.numberString = numberString;
		this.number = StringUtils.parseInt(numberString);
	}

	public String getId()
	{
		return numberString;
	}

	public int getNumber()
	{
		return number;
	}

	public String getNumberString()
	{
		return numberString;
	}

	public boolean isIntroduction()
	{
		return number == 0;
	}

	public List<String> getLines()
	{
		return lines;
	}

	// Footnotes, cross-references and pictures of the chapter, in text order (SfmConverter fills them).
	public PopupLinks getLinks()
	{
		return links;
	}

	// Index in the collection's passage list of each section heading, in text order.
	public List<Integer> getSections()
	{
		return sections;
	}

	public boolean showsNumber()
	{
		return true;
	}

	public boolean hasCustomTitle()
	{
		// An empty string means no custom title.
		return customTitle.length() > 0;
	}

	public String getCustomTitle()
	{
		return customTitle;
	}

	public void setCustomTitle(String customTitle)
	{
		this.customTitle = customTitle;
	}

	public boolean hasAudio()
	{
		// An empty file name means the chapter has no audio.
		return audioFilename.length() > 0;
	}

	public String getAudioFilename()
	{
		return audioFilename;
	}

	public void setAudioFilename(String audioFilename)
	{
		this.audioFilename = audioFilename;
	}

	// Content of an HTML book's chapter.
	public String getHtml()
	{
		return html;
	}

	public void setHtml(String html)
	{
		this.html = html;
	}

	public AnnotationList getAnnotations()
	{
		return annotations;
	}

	public void setAnnotations(AnnotationList annotations)
	{
		this.annotations = annotations;
		// The index is rebuilt at once so that getAnnotations(verse) agrees with the new list. If
		// the list returned by getAnnotations() is changed in place, refreshAnnotations must be
		// called afterwards.
		refreshAnnotations();
	}

	public boolean hasAnnotations()
	{
		return !annotations.isEmpty();
	}

	// Rebuilds the per-verse index that the display uses to mark highlights, bookmarks and notes;
	// an annotation over a range ("2-3") is filed under each of its verses.
	public void refreshAnnotations()
	{
		verseAnnotations.clear();
		for (Annotation annotation : annotations)
		{
			String[] range = annotation.getReference().getVerseString().split("-");
			// first comes from the leading digits of the verse string, and last from the part
			// after the dash. "2-3" is filed under 2 and 3, "5" under 5 only, and an empty verse
			// under 0.
			int first = annotation.getReference().getVerseNumber();
			int last = range.length > 1 ? StringUtils.parseInt(range[1]) : first;
			// Math.max keeps a reversed range such as "5-3" to its first verse, so the annotation
			// is still filed once instead of being skipped.
			for (int verse = first; verse <= Math.max(first, last); verse++)
			{
				AnnotationList list = verseAnnotations.get(verse);
				if (list == null)
				{
					list = new AnnotationList();
					verseAnnotations.put(verse, list);
				}
				list.add(annotation);
			}
		}
	}

	public AnnotationList getAnnotations(int verse)
	{
		AnnotationList list = verseAnnotations.get(verse);
		// Returns a fresh empty list when nothing is filed, so callers never get null. Adding to
		// that empty list changes nothing that is stored.
		return list != null ? list : new AnnotationList();
	}
}
