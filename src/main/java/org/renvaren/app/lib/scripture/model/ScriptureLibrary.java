/*
 * Extends the base library with the reader's session state: layout, contents, security, history,
 * the current book, chapter and verse, and the collections shown in panes. reset empties
 * everything that the configuration controls and runs from the constructor, so anything read
 * before a reset is dropped. The pane list is derived: updateCollections rebuilds it from the
 * current layout's ids, and setLayout, applyLayouts and applySettings all end by calling it.
 * search walks the current collection's books through a BookDisplay and records the query in
 * searchInfo.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.config.SearchInfo;
import org.renvaren.app.lib.common.display.RenderTarget;
import org.renvaren.app.lib.common.security.Security;
import org.renvaren.app.lib.scripture.config.LibraryConfig;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.display.BookDisplay;
import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.layout.LayoutList;
import org.renvaren.app.lib.scripture.layout.LayoutManager;
import org.renvaren.app.lib.scripture.layout.LayoutSettings;

public class ScriptureLibrary extends Library
{
	private LayoutManager layoutManager;
	private Contents contents;
	private Security security;
	private SearchInfo searchInfo;
	private History history;
	/**
	 * Differs from bookCollections: it holds only the current layout's collections, in pane order
	 * and without duplicates.
	 */
	private final List<BookCollection> collections = new ArrayList<BookCollection>();
	private Book currentBook;
	private Chapter currentChapter;
	private String selectedVerse = "";
	private String aboutText = "";
	private boolean editing;
	private boolean initialized;

	public ScriptureLibrary(String id)
	{
		setId(id);
		reset();
	}

	// Back to the state before the configuration was read.
	public void reset()
	{
		config = new LibraryConfig();
		// selectedVerse and history are not touched here, so they outlive a reset.
		bookCollections.clear();
		collections.clear();
		// The layout manager is given this library and is replaced on every reset.
		layoutManager = new LayoutManager(this);
		contents = new Contents();
		security = new Security();
		searchInfo = null;
		currentBook = null;
		currentChapter = null;
		aboutText = "";
		editing = false;
		initialized = false;
		setLoaded(false);
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	// Books are bundled as assets, so they are never read from separate files.
	public boolean isReady()
	{
		return false;
	}

	public Security getSecurity()
	{
		return security;
	}

	public LayoutManager getLayoutManager()
	{
		return layoutManager;
	}

	public LayoutList getLayouts()
	{
		return config.getLayouts();
	}

	public Contents getContents()
	{
		return contents;
	}

	public boolean hasContents()
	{
		// Contents count as present only once a main screen has been set.
		return contents.getMainScreen() != null;
	}

	public String getAboutText()
	{
		return aboutText;
	}

	public void setAboutText(String aboutText)
	{
		this.aboutText = aboutText;
	}

	public List<Chapter> getChapters(Book book)
	{
		return book.getChapters();
	}

	public BookCollection getMainBookCollection()
	{
		// The first configured collection, or null when none is loaded.
		return bookCollections.isEmpty() ? null : bookCollections.get(0);
	}

	// The collections shown by the current layout, one per pane.
	public List<BookCollection> getCollections()
	{
		return collections;
	}

	// The pane collection that holds the current book, else the first pane.
	public BookCollection getCurrentCollection()
	{
		// currentBook is checked inside the loop, so with no current book nothing matches and the
		// fallback below decides.
		for (BookCollection collection : collections)
		{
			if (currentBook != null && collection.getBooks().contains(currentBook))
			{
				return collection;
			}
		}
		// An empty pane list falls back to the main collection, which is itself null when no
		// collections exist.
		return collections.isEmpty() ? getMainBookCollection() : collections.get(0);
	}

	// Rebuilds the shown collections from the current layout's collection ids (the main one when none is found).
	public void updateCollections()
	{
		collections.clear();
		LayoutSettings layout = config.getLayouts().getLayout(config.getLayoutType());
		if (layout != null)
		{
			for (String id : layout.getCollections())
			{
				// Ids that name no collection are skipped and repeated ones are dropped: the ids
				// KJV, WEB, KJV give the panes KJV and WEB.
				BookCollection collection = getBookCollection(id);
				if (collection != null && !collections.contains(collection))
				{
					collections.add(collection);
				}
			}
		}
		// Ensures at least one pane whenever any collection exists.
		if (collections.isEmpty() && getMainBookCollection() != null)
		{
			collections.add(getMainBookCollection());
		}
	}

	public void applyLayouts()
	{
		updateCollections();
	}

	// Applies a layout that comes with a contents or search item: its collections replace the configured ones.
	public void setLayout(LayoutSettings settings)
	{
		config.setLayoutType(settings.getType());
		LayoutSettings layout = config.getLayouts().getLayout(settings.getType());
		// Copies only when the configured layout is a different object and the given layout names
		// collections. An empty list keeps the configured panes. Copying an object onto itself
		// would first clear the very list being copied and leave it empty.
		if (layout != null && layout != settings && !settings.getCollections().isEmpty())
		{
			layout.getCollections().clear();
			layout.getCollections().addAll(settings.getCollections());
		}
		updateCollections();
	}

	public void applySettings()
	{
		updateCollections();
	}

	public Book getCurrentBook()
	{
		return currentBook;
	}

	public void setCurrentBook(Book book)
	{
		currentBook = book;
	}

	// null is the introduction. The number is also kept on the book (0 for the introduction).
	public Chapter getCurrentChapter()
	{
		return currentChapter;
	}

	public void setCurrentChapter(Chapter chapter)
	{
		currentChapter = chapter;
		if (currentBook != null)
		{
			// Call setCurrentBook first: the number is recorded on whichever book is current, and
			// with no book it is not recorded at all.
			currentBook.setCurrentChapterNumber(chapter != null ? chapter.getNumber() : 0);
		}
	}

	public Chapter getAudioChapter()
	{
		return currentChapter;
	}

	public void setCurrentText(String text)
	{
	}

	public String getSelectedVerse()
	{
		return selectedVerse;
	}

	public void setSelectedVerse(String verse)
	{
		// Null is stored as "", so callers can test the length.
		selectedVerse = verse != null ? verse : "";
	}

	public boolean isChapterSelectionAvailable()
	{
		// The introduction counts as a page: one chapter plus an introduction gives 2 and allows
		// selection, while a single chapter alone does not. Song books never offer it.
		return currentBook != null && !Book.isSongBook(currentBook)
				&& currentBook.getChapters().size() + (currentBook.hasIntroduction() ? 1 : 0) > 1;
	}

	public boolean isEditing()
	{
		return editing;
	}

	public void setEditing(boolean editing)
	{
		this.editing = editing;
	}

	public boolean isReadOnly()
	{
		// Nothing to edit without a current book.
		return config.hasFeature("read-only") || currentBook == null;
	}

	public boolean hasHistory()
	{
		return history != null;
	}

	public History getHistory()
	{
		return history;
	}

	public void setHistory(History history)
	{
		this.history = history;
	}

	public SearchInfo getSearchInfo()
	{
		return searchInfo;
	}

	public boolean isSearchDone()
	{
		return searchInfo != null;
	}

	public void resetSearch()
	{
		searchInfo = null;
	}

	// Verses of the loaded books of the current collection whose text contains the words (case ignored).
	public List<ReferenceItem> search(String text)
	{
		// A new SearchInfo is made on every call, so isSearchDone becomes true even when nothing
		// matches.
		searchInfo = new SearchInfo();
		searchInfo.setText(text);
		List<ReferenceItem> results = new ArrayList<ReferenceItem>();
		BookCollection collection = getCurrentCollection();
		// One display object serves every chapter of the search.
		BookDisplay display = new BookDisplay(this, RenderTarget.APP);
		// The query is trimmed and lower-cased once. An empty query matches no verse, because the
		// length check below rejects it.
		String query = text.trim().toLowerCase();
		for (Book book : collection.getBooks())
		{
			for (Chapter chapter : book.getChapters())
			{
				// Matching runs on the text that BookDisplay returns for each verse number of the
				// chapter.
				for (Map.Entry<Integer, String> verse : display.getVerseTexts(chapter).entrySet())
				{
					if (query.length() > 0 && verse.getValue().toLowerCase().contains(query))
					{
						// The book and chapter are resolved here, so isValid is true for every
						// result.
						Reference ref = new Reference(collection.getId(), book.getId(), chapter.getNumber(),
								String.valueOf(verse.getKey()));
						ref.setBook(book);
						ref.setChapter(chapter);
						results.add(new ReferenceItem(ref, verse.getValue()));
					}
				}
			}
		}
		return results;
	}
}
