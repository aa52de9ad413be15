/*
 * Holds one book of a collection: the metadata from the configuration, its resources and audio,
 * and the parsed content. The content is an introduction chapter plus numbered chapters.
 * SfmConverter fills it by calling clear and then adding chapters and introduction lines, while
 * processHtml builds it for HTML books; both end with loaded set to true. Chapter lookups scan the
 * list in order and return the first match, and the current chapter number tracks the reader's
 * position.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.data.Resource;

public class Book
{
	private String id = "";
	private String name = "";
	private String abbreviation = "";
	private String filename = "";
	private BookFormat format = BookFormat.SFM;
	private BookType type = BookType.SCRIPTURE;
	private String songListFilename = "";
	private String audioFilename = "";
	/**
	 * Keys are chapter numbers from 1, in the order given by the configuration.
	 */
	private final Map<Integer, String> chapterAudio = new HashMap<Integer, String>();
	private SongList songList;
	private final List<Resource> resources = new ArrayList<Resource>();
	/**
	 * Not final because clear swaps in new objects; references obtained earlier keep the old
	 * content.
	 */
	private List<Chapter> chapters = new ArrayList<Chapter>();
	private Chapter introduction = new Chapter("0");
	/**
	 * -1 means no current chapter; hasCurrentChapter accepts 0 or more, so the introduction's
	 * number 0 counts.
	 */
	private int currentChapterNumber = -1;
	private boolean loaded;

	public Book(String id)
	{
		this.id = id;
	}

	/**
	 * The static checks answer false for null, so callers need no null test.
	 */
	public static boolean hasCurrentChapter(Book book)
	{
		return book != null && book.currentChapterNumber >= 0;
	}

	public static boolean isPictureBook(Book book)
	{
		return book != null && book.type == BookType.PICTURE_BOOK;
	}

	public static boolean isSongBook(Book book)
	{
		return book != null && book.type == BookType.SONG_BOOK;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAbbreviation()
	{
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation)
	{
		this.abbreviation = abbreviation;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public BookFormat getFormat()
	{
		return format;
	}

	public void setFormat(BookFormat format)
	{
		this.format = format;
	}

	public BookType getType()
	{
		return type;
	}

	public void setType(BookType type)
	{
		this.type = type;
	}

	public String getSongListFilename()
	{
		return songListFilename;
	}

	public void setSongListFilename(String songListFilename)
	{
		this.songListFilename = songListFilename;
	}

	public boolean hasSongList()
	{
		return songList != null;
	}

	public SongList getSongList()
	{
		return songList;
	}

	public void setSongList(SongList songList)
	{
		this.songList = songList;
	}

	// Book-level audio (picture books).
	public boolean hasAudio()
	{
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

	// Audio file path of each chapter number; SfmConverter hands them to the chapters.
	public Map<Integer, String> getChapterAudio()
	{
		return chapterAudio;
	}

	public boolean hasResources()
	{
		return !resources.isEmpty();
	}

	public List<Resource> getResources()
	{
		return resources;
	}

	// An HTML book becomes one chapter: its HTML resources with the styles and scripts inlined.
	public void processHtml()
	{
		// Resources are appended in list order: CSS and scripts go into head, HTML fragments into
		// body, and types without a case are skipped.
		StringBuilder head = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (Resource resource : resources)
		{
			switch (resource.getType())
			{
				case CSS:
					head.append("<style>").append(resource.getContent()).append("</style>");
					break;
				case JAVASCRIPT:
					head.append("<script>").append(resource.getContent()).append("</script>");
					break;
				case HTML:
					body.append(resource.getContent());
					break;
			}
		}
		Chapter chapter = new Chapter("1");
		// The result is a single chapter "1" that replaces all existing chapters; the introduction
		// is left unchanged.
		chapter.setHtml("<html><head>" + head + "</head><body>" + body + "</body></html>");
		chapters.clear();
		chapters.add(chapter);
		loaded = true;
	}

	public List<Chapter> getChapters()
	{
		return chapters;
	}

	// By chapter number; null when absent.
	public Chapter getChapter(int number)
	{
		for (Chapter chapter : chapters)
		{
			if (chapter.getNumber() == number)
			{
				return chapter;
			}
		}
		return null;
	}

	public boolean hasChapter(int number)
	{
		return getChapter(number) != null;
	}

	public Chapter getFirstChapter()
	{
		// With no chapters this gives null, while getFirstChapterNumber gives 0.
		return chapters.isEmpty() ? null : chapters.get(0);
	}

	public int getFirstChapterNumber()
	{
		return chapters.isEmpty() ? 0 : chapters.get(0).getNumber();
	}

	/**
	 * Returns the first chapter with stored lines or HTML; when all are empty it falls back to the
	 * first chapter, which is null for an empty list.
	 */
	public Chapter getFirstNonEmptyChapter()
	{
		for (Chapter chapter : chapters)
		{
			if (!chapter.getLines().isEmpty() || chapter.getHtml().length() > 0)
			{
				return chapter;
			}
		}
		return getFirstChapter();
	}

	// The lines before the first chapter (\id, \h, \mt, \ip ...).
	public Chapter getIntroduction()
	{
		return introduction;
	}

	public boolean hasIntroduction()
	{
		for (String line : introduction.getLines())
		{
			// Introduction markers such as \ip or \is count, but \id does not, e.g. a book with
			// only \id and \h lines has no introduction.
			if (line.startsWith("\\i") && !line.startsWith("\\id"))
			{
				return true;
			}
		}
		return false;
	}

	public int getCurrentChapterNumber()
	{
		return currentChapterNumber;
	}

	public void setCurrentChapterNumber(int number)
	{
		currentChapterNumber = number;
	}

	public void resetChapterState()
	{
		currentChapterNumber = -1;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	// Loaded content is kept for the whole session, so there is never a saved state to restore.
	public boolean hasSavedState()
	{
		return false;
	}

	public void restoreState()
	{
	}

	public void clear()
	{
		// Replaces the chapter list and introduction with new objects instead of emptying them;
		// metadata, chapterAudio, resources and currentChapterNumber are kept.
		chapters = new ArrayList<Chapter>();
		introduction = new Chapter("0");
		loaded = false;
	}
}
