/*
 * Drives a reading session over the app's scripture library. startUp resets the library, reads the
 * configuration from the assets, overlays saved settings and layout choices, then loads the saved
 * book into the main collection. With a splash screen it also renders that book with its
 * neighbouring chapters. Each book is loaded from the first source that works: saved state, then a
 * copy in the editor folder, then bundled SFM or HTML content. Annotations are then attached, and
 * other panes showing the same book are filled. saveSettings and applyLayoutPreferences share
 * preference keys, and history is read lazily from an XML file in the data folder.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.ActivityHelper;
import org.renvaren.app.android.common.Session;
import org.renvaren.app.android.common.util.FileUtils;
import org.renvaren.app.android.scripture.support.ChapterTracker;
import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.common.data.Config;
import org.renvaren.app.lib.common.data.Resource;
import org.renvaren.app.lib.common.display.RenderTarget;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.ScriptureUtils;
import org.renvaren.app.lib.scripture.display.BookDisplay;
import org.renvaren.app.lib.scripture.display.LayoutType;
import org.renvaren.app.lib.scripture.display.PageDisplay;
import org.renvaren.app.lib.scripture.display.PopupHtmlBuilder;
import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.history.HistoryReader;
import org.renvaren.app.lib.scripture.history.HistoryWriter;
import org.renvaren.app.lib.scripture.io.config.ConfigReader;
import org.renvaren.app.lib.scripture.io.sfm.SfmConverter;
import org.renvaren.app.lib.scripture.layout.Layout;
import org.renvaren.app.lib.scripture.layout.LayoutManager;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;
import org.renvaren.app.lib.scripture.model.Song;
import org.renvaren.app.lib.scripture.model.SongList;
import org.renvaren.app.lib.scripture.validation.ValidationResult;

public class ScriptureSession extends Session
{
	/**
	 * Created on first use by getHistoryTracker; showChapter records each rendered chapter through
	 * it.
	 */
	private ChapterTracker historyTracker;
	/**
	 * Set by renderBook and cleared only in startUp; while it is true, refreshWindows does
	 * nothing.
	 */
	private boolean needsRefresh;
	private ScriptureApp app;
	private ScriptureLibrary bibleLibrary;
	/**
	 * Illustration asset names, listed once by createDisplay and then shared by every display it
	 * builds.
	 */
	private List<String> illustrations;

	public ScriptureSession(Context context)
	{
		super(context);
		needsRefresh = false;
		illustrations = null;
		// The context must be the ScriptureApp, and its library must already exist, as onCreate
		// builds it, because the session keeps that same instance.
		app = (ScriptureApp)context;
		bibleLibrary = app.getBibleLibrary();
	}

	private int getSavedChapter()
	{
		// -1 means no chapter is saved, so getChapterIndex falls back to the layout's start
		// chapter.
		int chapter = -1;

		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			chapter = prefs.getInt("chapter", -1);
		}

		return chapter;
	}

	/**
	 * Looks for the configuration among the top-level asset names. An IOException leaves the path
	 * empty, which loadConfiguration reports as a missing file.
	 */
	private String findConfigFile()
	{
		String assetPath = "";
		try
		{
			AssetManager assetManager = context.getAssets();
			List<String> filePaths = Arrays.asList(assetManager.list(""));
			assetPath = ScriptureUtils.findConfigFile(filePaths);
		}
		catch (IOException e)
		{
		}

		return assetPath;
	}

	private boolean isLibraryReady()
	{
		return bibleLibrary.isReady();
	}

	private boolean checkProject()
	{
		// Validation errors are reported to the user, and the same result is returned.
		ValidationResult result = ScriptureUtils.checkProject(getFileHelper(), bibleLibrary);
		if (!result.isValid())
		{
			reportError(result.getMessage());
		}

		return result.isValid();
	}

	private String getEditorFolderName()
	{
		String folder = getLayoutManager().getConfig().getString("editor-folder");
		if (StringUtils.isEmpty(folder))
		{
			// Without an editor-folder setting in the configuration this default name is used;
			// either way the file helper resolves the folder to an external path.
			folder = "Scripture Editor";
		}

		return getFileHelper().getExternalPath(folder);
	}

	private String getHistoryFolder()
	{
		return FileUtils.combine(getFileHelper().getDataFolder(), "history");
	}

	private String getHistoryFile()
	{
		return FileUtils.combine(getHistoryFolder(), "history.xml");
	}

	/**
	 * Maps a page index within a book to a chapter. In a book with an introduction, index 0 is the
	 * introduction. An index outside the chapter list gives null.
	 */
	private Chapter getChapter(Book book, int chapterIndex)
	{
		Chapter chapter = null;
		List<Chapter> chapters = getBibleLibrary().getChapters(book);

		if (book.hasIntroduction())
		{
			// With an introduction, index 3 becomes list position 2, the third chapter, and index
			// 0 becomes -1, so the introduction page has no chapter.
			chapterIndex--;
		}

		if (chapterIndex >= 0 && chapterIndex < chapters.size())
		{
			chapter = chapters.get(chapterIndex);
		}

		return chapter;
	}

	private void parseHistory(History history)
	{
		// A history file that cannot be read leaves the history empty; read or parse errors only
		// go to the log.
		StringBuilder historyText = ActivityHelper.readFile(getHistoryFile());
		if (historyText != null)
		{
			try
			{
				// The text reaches the parser as a UTF-8 byte stream, which is closed even when
				// parsing throws.
				InputStream stream = new ByteArrayInputStream(historyText.toString().getBytes("UTF-8"));
				try
				{
					HistoryReader parser = new HistoryReader();
					parser.setHistory(history);
					parser.setInputStream(stream);
					parser.parse();
				}
				finally
				{
					stream.close();
				}
			}
			catch (IOException e)
			{
				Log.e("History", e.getMessage());
			}
		}
	}

	/**
	 * Annotations are loaded chapter by chapter into the given collection, all through one
	 * manager.
	 */
	private void loadAnnotations(BookCollection window, Book book, AnnotationManager manager)
	{
		for (Chapter chapter : book.getChapters())
		{
			manager.loadAnnotations(window, book, chapter);
		}
	}

	/**
	 * Renders the chapter at the book's current or saved index together with the chapters on
	 * either side of it, tracking each one in history.
	 */
	private void showAdjacentChapters(BookDisplay renderer, BookCollection window, Book book)
	{
		if (!book.getChapters().isEmpty())
		{
			int chapterIndex = getChapterIndex(book);
			// For an index above 0, the chapters for that index, the next one and, when the index
			// is above 1, the previous one are rendered in that order; index 2 renders 2, then 3,
			// then 1.
			if (chapterIndex > 0)
			{
				Chapter chapter = book.getChapter(chapterIndex);
				if (chapter != null)
				{
					showChapter(renderer, window, book, chapter);
				}
				chapter = book.getChapter(chapterIndex + 1);
				if (chapter != null)
				{
					showChapter(renderer, window, book, chapter);
				}
				if (chapterIndex > 1)
				{
					chapter = book.getChapter(chapterIndex - 1);
					if (chapter != null)
					{
						showChapter(renderer, window, book, chapter);
					}
				}
			}
			else
			{
				// An index of 0 or less renders only the first two chapters in the list, or just
				// one if the book has a single chapter.
				showChapter(renderer, window, book, book.getChapters().get(0));
				if (book.getChapters().size() > 1)
				{
					showChapter(renderer, window, book, book.getChapters().get(1));
				}
			}
		}
	}

	private void showChapter(BookDisplay renderer, BookCollection window, Book book, Chapter chapter)
	{
		// Each chapter is recorded by the history tracker before the renderer builds it.
		getHistoryTracker().track(book, chapter);
		renderer.render(window, book, chapter);
	}

	private boolean loadBookContent(Context context, Book book)
	{
		boolean result = false;

		// Formats other than SFM and HTML load nothing, so the result stays false, though a song
		// list below is still read.
		switch (book.getFormat())
		{
			case SFM:
				String booksPath = getBooksPath(book.getFilename());
				List<String> sfmLines;
				// Once the library is ready, book files are read from the file system; before that
				// they come from the app's packaged assets or resources.
				if (isLibraryReady())
				{
					sfmLines = getFileHelper().readLinesFromFile(booksPath);
				}
				else
				{
					boolean resAsset = ActivityHelper.isResourceAsset(booksPath);
					sfmLines = getFileHelper().readLines(booksPath, resAsset);
				}

				if (sfmLines != null)
				{
					SfmConverter loader = new SfmConverter(bibleLibrary);
					// SfmConverter fills the given book from the lines; reaching this point counts
					// as success even when the file had no lines.
					loader.parse(sfmLines, book);
					result = true;
				}
				break;

			case HTML:
				// Resources get their content before processHtml runs on the book.
				inlineResources(book);
				book.processHtml();
				result = true;
				break;
		}

		// A song book also takes a list of numbers and titles from a separate file, read from
		// assets or resources.
		if (book.getType() == BookType.SONG_BOOK)
		{
			boolean resAsset = ActivityHelper.isResourceAsset(book.getSongListFilename());
			List<String> songListLines = getFileHelper().readLines(book.getSongListFilename(), resAsset);
			// A song list that cannot be read leaves the book without one, so it opens as a book.
			if (songListLines != null)
			{
				// Each line splits at its last tab, because the first group is greedy:
				// "12\tMorning" gives number 12 and title Morning, while "3\ta\tb" gives a number
				// taken from "3\ta" and title b.
				Pattern pattern = Pattern.compile("(.*)\\t(.*)");
				SongList songs = new SongList();
				for (String line : songListLines)
				{
					Matcher matcher = pattern.matcher(line);
					// Lines without a tab do not match and are skipped.
					if (matcher.find())
					{
						Song song = new Song();
						song.setNumber(StringUtils.parseInt(matcher.group(1)));
						song.setTitle(matcher.group(2));
						songs.add(song);
					}
				}

				book.setSongList(songs);
			}
		}

		return result;
	}

	/**
	 * Appends the asset names under the path and returns true; on an IOException the list is left
	 * as it was and false is returned.
	 */
	private boolean listAssetsInto(String path, List<String> list)
	{
		boolean result;

		try
		{
			AssetManager assetManager = context.getAssets();
			List<String> assets = Arrays.asList(assetManager.list(path));
			list.addAll(assets);

			result = true;
		}
		catch (IOException e)
		{
			result = false;
		}

		return result;
	}

	private void inlineResources(Book book)
	{
		if (book.hasResources())
		{
			for (Resource resource : book.getResources())
			{
				String relPath;
				// An alternate path, when present, is read instead of the main path.
				if (resource.hasAlternatePath())
				{
					relPath = resource.getAlternatePath();
				}
				else
				{
					relPath = resource.getPath();
				}

				// Only JavaScript, CSS and HTML resources get inlined content; other types are
				// left unchanged.
				switch (resource.getType())
				{
					case JAVASCRIPT:
					case CSS:
					case HTML:
						String content;
						if (isLibraryReady())
						{
							// When the library is ready the resource is read from the file system,
							// as book files are.
							content = getFileHelper().readTextFromFile(relPath);
						}
						else
						{
							boolean resAsset = ActivityHelper.isResourceAsset(relPath);
							StringBuilder text = getFileHelper().readText(relPath, resAsset);
							// A resource that cannot be read adds no content.
							content = (text != null) ? text.toString() : "";
						}

						resource.setContent(content);
						break;
				}
			}
		}
	}

	private String getBookPath(Book book)
	{
		String bookId = StringUtils.getFileName(book.getFilename());
		return FileUtils.combine(getEditorFolderName(), bookId);
	}

	/**
	 * Overlays the layouts saved by saveSettings onto the configured ones, then picks the current
	 * layout. It expects getPreferences to return a preferences object.
	 */
	private void applyLayoutPreferences()
	{
		SharedPreferences prefs = getPreferences();
		// Single Pane layout settings
		String bookCode = prefs.getString("layout-single-bc", "");
		// An empty code, the default when nothing is saved, keeps the configured books; a saved
		// code replaces the layout's whole book list.
		if (StringUtils.isNotEmpty(bookCode))
		{
			Layout layout = getLayoutManager().getLayouts().getLayout(LayoutType.SINGLE_PANE);
			layout.getBooks().clear();
			layout.getBooks().addBook(bookCode);
		}
		// Two Pane layout settings
		bookCode = prefs.getString("layout-two-pane-bc1", "");
		String bookCode2 = prefs.getString("layout-two-pane-bc2", "");
		if (StringUtils.isNotEmpty(bookCode))
		{
			Layout layout = getLayoutManager().getLayouts().getLayout(LayoutType.TWO_PANE);
			layout.getBooks().clear();
			layout.getBooks().addBook(bookCode);
			// The second pane's book is added only when one was saved.
			if (StringUtils.isNotEmpty(bookCode2))
			{
				layout.getBooks().addBook(bookCode2);
			}
			int sizePortrait = prefs.getInt("layout-two-pane-size-portrait", -1);
			// -1 marks a size that was never saved, so only saved sizes of 0 or more replace the
			// layout's properties.
			if (sizePortrait >= 0)
			{
				layout.getProperties().setInt("size-portrait", sizePortrait);
			}
			int sizeLandscape = prefs.getInt("layout-two-pane-size-landscape", -1);
			if (sizeLandscape >= 0)
			{
				layout.getProperties().setInt("size-landscape", sizeLandscape);
			}
		}
		// Verse by Verse layout settings
		bookCode = prefs.getString("layout-verse-by-verse-bc1", "");
		bookCode2 = prefs.getString("layout-verse-by-verse-bc2", "");
		String bookCode3 = prefs.getString("layout-verse-by-verse-bc3", "");
		if (StringUtils.isNotEmpty(bookCode))
		{
			Layout layout = getLayoutManager().getLayouts().getLayout(LayoutType.VERSE_BY_VERSE);
			layout.getBooks().clear();
			layout.getBooks().addBook(bookCode);
			if (StringUtils.isNotEmpty(bookCode2))
			{
				layout.getBooks().addBook(bookCode2);
			}
			if (StringUtils.isNotEmpty(bookCode3))
			{
				layout.getBooks().addBook(bookCode3);
			}
		}
		if (bibleLibrary.getBookCollections().size() < 2) //single pane only if there is just one book collection
		{
			getLayoutManager().setCurrentLayout(LayoutType.SINGLE_PANE);
		}
		else
		{
			// With two or more collections, the saved layout name is used, falling back to the
			// name of the configured default layout.
			String currentLayout = prefs.getString("current-layout", getLayoutManager().getLayouts().getDefault().getName());
			getLayoutManager().setCurrentLayout(LayoutType.fromName(currentLayout));
		}

		// The library applies layouts only after the books and the current layout have been set
		// above.
		bibleLibrary.applyLayouts();
	}

	private String getSavedBook()
	{
		String book = null;

		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			// Gives an empty string when no book was saved and null when there are no preferences;
			// both make hasSavedBook false.
			book = prefs.getString("book", "");
		}

		return book;
	}

	private LayoutManager getLayoutManager()
	{
		return bibleLibrary.getLayoutManager();
	}

	private ScriptureLibrary getBibleLibrary()
	{
		return bibleLibrary;
	}

	/**
	 * Chooses the chapter index in this order: the book's current chapter, then the saved chapter,
	 * then the layout's start chapter when none is saved.
	 */
	public int getChapterIndex(Book book)
	{
		int chapterIndex;

		if (Book.hasCurrentChapter(book))
		{
			chapterIndex = book.getCurrentChapterNumber();
		}
		else
		{
			chapterIndex = getSavedChapter();
			if (chapterIndex < 0)
			{
				chapterIndex = getLayoutManager().getStartChapter();
			}
		}

		return chapterIndex;
	}

	@Override
	protected AppInfo getAppInfo()
	{
		return bibleLibrary;
	}

	/**
	 * Writes the current layout and the books of each layout under the keys applyLayoutPreferences
	 * reads, so a later startUp restores them.
	 */
	public void saveSettings(SharedPreferences.Editor editor)
	{
		editor.putString("current-layout", getBibleLibrary().getLayoutManager().getCurrentLayout().getName());
		Layout layout = getLayoutManager().getLayouts().getLayout(LayoutType.SINGLE_PANE);
		if (layout != null && layout.getBooks().size() > 0)
		{
			editor.putString("layout-single-bc", layout.getBooks().get(0).getCode());
		}
		layout = getLayoutManager().getLayouts().getLayout(LayoutType.TWO_PANE);
		if (layout != null)
		{
			if (layout.getBooks().size() > 0)
			{
				editor.putString("layout-two-pane-bc1", layout.getBooks().get(0).getCode());
			}
			if (layout.getBooks().size() > 1)
			{
				editor.putString("layout-two-pane-bc2", layout.getBooks().get(1).getCode());
			}
			// Pane sizes are written on every save, taken from the layout's properties.
			editor.putInt("layout-two-pane-size-portrait", layout.getProperties().getInt("size-portrait"));
			editor.putInt("layout-two-pane-size-landscape", layout.getProperties().getInt("size-landscape"));
		}
		layout = getLayoutManager().getLayouts().getLayout(LayoutType.VERSE_BY_VERSE);
		if (layout != null)
		{
			if (layout.getBooks().size() > 0)
			{
				editor.putString("layout-verse-by-verse-bc1", layout.getBooks().get(0).getCode());
			}
			if (layout.getBooks().size() > 1)
			{
				editor.putString("layout-verse-by-verse-bc2", layout.getBooks().get(1).getCode());
			}
			if (layout.getBooks().size() > 2)
			{
				editor.putString("layout-verse-by-verse-bc3", layout.getBooks().get(2).getCode());
			}
			else
			{
				// An empty third code is written when fewer than three books are shown, so an
				// earlier third book is not restored, because applyLayoutPreferences skips empty
				// codes.
				editor.putString("layout-verse-by-verse-bc3", "");
			}
		}
	}

	/**
	 * Loads the collection's current book if needed and renders it with a new display; a
	 * collection without a current book is left alone.
	 */
	public void showWindow(BookCollection window)
	{
		Book book = window.getCurrentBook();
		if (book != null)
		{
			openBook(window, book);
			BookDisplay renderer = createDisplay();
			renderBook(window, book, renderer);
		}
	}

	public void navigateTo(BookCollection window, int destination)
	{
		Reference target = getNavigationTarget(window, destination);
		// The library's current book, chapter and text change only when the target is valid, so an
		// invalid destination keeps the current position.
		if (target.isValid())
		{
			getBibleLibrary().setCurrentBook(target.getBook());
			getBibleLibrary().setCurrentChapter(target.getChapter());
			getBibleLibrary().setCurrentText(target.getText());
		}
	}

	public void openBook(BookCollection window, Book book)
	{
		if (book != null && !book.isLoaded())
		{
			loadBookIntoWindows(window, book);
		}
	}

	public void renderBook(BookCollection window, Book book, BookDisplay renderer)
	{
		ScriptureUtils.prepareBook(window, book, renderer);
		// Records that a render has happened, which makes later refreshWindows calls do nothing.
		needsRefresh = true;
	}

	public String getBooksPath(String bookCode)
	{
		return FileUtils.getPath(context, bookCode, "books");
	}

	public Reference getNavigationTarget(BookCollection window, int destination)
	{
		Reference target = new Reference();
		// With swiping between books, destination counts pages across the collection. In
		// right-to-left order it is mirrored, so with a count of 10, destination 2 becomes index
		// 7.
		if (getLayoutManager().hasFeature("book-swipe-between-books"))
		{
			int bookIndex = destination;
			int bookCount = window.getCount();
			if (window.isRightToLeft())
			{
				bookIndex = bookCount - destination - 1;
			}
			Book book = window.getBook(bookIndex);
			if (book != null)
			{
				openBook(window, book);
				target.setBook(book);
				// The chapter is the page's offset from where the book starts in the collection,
				// mapped through getChapter so that an introduction stays at offset 0.
				target.setChapter(getChapter(book, bookIndex - window.getStartIndex(book)));
			}
		}
		else
		{
			Book book = getBibleLibrary().getCurrentBook();
			target.setBook(book);
			int chapterCount = getBibleLibrary().getChapters(book).size();
			// The introduction counts as a page, so 50 chapters with an introduction give 51
			// pages; right-to-left destination 0 then becomes index 50, which is the last chapter.
			if (book.hasIntroduction())
			{
				chapterCount++;
			}
			int chapterIndex = destination;
			if (window.isRightToLeft())
			{
				chapterIndex = chapterCount - destination - 1;
			}
			target.setChapter(getChapter(book, chapterIndex));
		}
		// Navigation always clears the target text.
		target.setText("");
		return target;
	}

	public boolean saveBook(Book book)
	{
		boolean success = true;
		// The book is written as SFM lines under its file name in the editor folder, which is
		// created first if needed.
		String fullPath = getBookPath(book);
		SfmConverter loader = new SfmConverter(getBibleLibrary());
		List<String> sfmLines = loader.toLines(book);
		FileUtils.createFolder(getEditorFolderName());
		FileUtils.writeLines(sfmLines, fullPath);

		return success;
	}

	public boolean loadBookIntoWindows(BookCollection window, Book book)
	{
		boolean success = false;

		if (book != null)
		{
			// Sources are tried in order until one succeeds: saved state, then the editor copy,
			// then the bundled content.
			if (book.hasSavedState())
			{
				book.restoreState();
				success = true;
			}
			else
			{
				success = false;
			}

			// The editor copy is used only when the editor feature is on and the file exists.
			if (!success & getLayoutManager().hasFeature("editor"))
			{
				String fullPath = getBookPath(book);
				if (FileUtils.exists(fullPath))
				{
					success = ScriptureUtils.loadBook(fullPath, book, bibleLibrary);
				}
			}

			if (!success)
			{
				success = loadBookContent(context, book);
			}

			if (success)
			{
				AnnotationManager manager = new AnnotationManager(context, getBibleLibrary());
				loadAnnotations(window, book, manager);
				// In any layout other than single pane, other collections holding a book with the
				// same id get their own copy loaded; this instance itself is skipped.
				if (getLayoutManager().getCurrentLayout() != LayoutType.SINGLE_PANE)
				{
					String bookCode = book.getId();

					for (BookCollection paneWindow : bibleLibrary.getBookCollections())
					{
						Book paneBook = paneWindow.findBook(bookCode);
						if (paneBook != null)
						{
							if (paneBook == book)
							{
								continue;
							}
							// A restored pane book does not have its annotations loaded again.
							if (paneBook.hasSavedState())
							{
								paneBook.restoreState();
							}
							else
							{
								// The return value then reflects the last pane book loaded from
								// content, not only the first book.
								success = loadBookContent(context, paneBook);
								if (success)
								{
									loadAnnotations(paneWindow, paneBook, manager);
								}
							}
						}
					}
				}

			}
		}

		return success;
	}

	@Override
	public void loadSettings()
	{
		super.loadSettings();

		SharedPreferences prefs = getPreferences();
		Config config = getLayoutManager().getConfig();

		// Each user setting replaces the configured value only when the configuration offers that
		// setting. A preference that was never saved keeps the configured value, which is passed
		// as its default.
		if (prefs != null)
		{
			if (config.getBoolean("settings-book-selection"))
			{
				config.setString("book-select",
						prefs.getString("book-selection", config.getString("book-select")));
			}

			if (config.getBoolean("settings-red-letters"))
			{
				config.setBoolean("show-red-letters",
						prefs.getBoolean("red-letters", config.getBoolean("show-red-letters")));
			}

			if (config.getBoolean("settings-verse-numbers"))
			{
				config.setBoolean("show-verse-numbers",
						prefs.getBoolean("verse-numbers", config.getBoolean("show-verse-numbers")));
			}

			if (config.getBoolean("settings-verse-layout"))
			{
				config.setString("verse-layout",
						prefs.getString("verse-layout", config.getString("verse-layout")));
			}

			if (config.getBoolean("settings-verse-selection"))
			{
				config.setBoolean("show-verse-selector",
						prefs.getBoolean("verse-selection", config.getBoolean("show-verse-selector")));
			}

			if (config.getBoolean("settings-show-border"))
			{
				// The border defaults to on and is turned off only when the setting is offered and
				// the user saved false.
				if (prefs.contains("show-border"))
				{
					boolean showBorder = prefs.getBoolean("show-border", config.getBoolean("show-border"));
					getLayoutManager().getDisplaySettings().setBoolean("border-enabled", showBorder);
				}
				else
				{
					getLayoutManager().getDisplaySettings().setBoolean("border-enabled", true);
				}
			}
			else
			{
				getLayoutManager().getDisplaySettings().setBoolean("border-enabled", true);
			}

			if (config.getBoolean("settings-audio-highlight-phrase"))
			{
				config.setBoolean("audio-highlight-phrase",
						prefs.getBoolean("audio-highlight-phrase", config.getBoolean("audio-highlight-phrase")));
			}

			if (config.getBoolean("settings-audio-speed"))
			{
				// The speed is stored as text; an unsaved value gives 1.0, and text that is not a
				// number makes parseFloat throw.
				config.setFloat("audio-speed",
						Float.parseFloat(prefs.getString("audio-speed", "1.0")));
			}
		}
	}

	public boolean startUp()
	{
		boolean success;
		BookCollection window;
		Book targetBook = null;
		Book defaultBook = null;

		// A library loaded by an earlier start is reset before the configuration is read again.
		if (bibleLibrary.isInitialized())
		{
			bibleLibrary.reset();
		}
		// Settings and layout preferences are applied even when the configuration failed to load.
		success = loadConfiguration();
		loadSettings();
		applyLayoutPreferences();

		window = bibleLibrary.getMainBookCollection();

		if (success)
		{
			// The book saved in preferences is looked up and loaded first; without one, startup
			// fails with an error.
			defaultBook = getCurrentBook();
			targetBook = defaultBook;
			if (targetBook != null)
			{
				success = loadBookIntoWindows(window, targetBook);
			}
			else
			{
				reportError("No book found");
				success = false;
			}
		}

		if (success)
		{
			// Next, the main collection's current book is loaded, which may be a different book.
			// needsRefresh is cleared before that load so refreshWindows works again.
			targetBook = window.getCurrentBook();
			if (targetBook != null)
			{
				needsRefresh = false;
				success = loadBookIntoWindows(window, targetBook);
			}
		}

		if (success)
		{
			// finishLoading runs only after every load above has succeeded.
			getLayoutManager().finishLoading();
		}

		if (success)
		{
			// With a splash screen, the target book is rendered now, together with the
			// neighbouring chapters of the saved book.
			if (getLayoutManager().hasFeature("splash-screen"))
			{
				BookDisplay renderer = createDisplay();
				renderBook(window, targetBook, renderer);
				showAdjacentChapters(renderer, window, defaultBook);
			}
		}

		return success;
	}

	public Book getCurrentBook()
	{
		String bookId = getSavedBook();
		return ScriptureUtils.findBook(bibleLibrary, bookId);
	}

	public boolean hasSavedBook()
	{
		return StringUtils.isNotEmpty(getSavedBook());
	}

	public BookDisplay createDisplay()
	{
		// Illustration names are listed for the first display only and reused afterwards, even if
		// the list came back empty.
		if (illustrations == null)
		{
			illustrations = getIllustrations();
		}
		BookDisplay display = new BookDisplay(bibleLibrary, RenderTarget.APP);
		display.setIllustrations(illustrations);
		return display;
	}

	public PageDisplay createPageRenderer()
	{
		return new PageDisplay(bibleLibrary, RenderTarget.APP);
	}

	public void refreshWindows()
	{
		if (!needsRefresh)
		{
			if (bibleLibrary != null)
			{
				for (BookCollection window : bibleLibrary.getBookCollections())
				{
					showWindow(window);
				}
			}
		}
	}

	public boolean loadConfiguration()
	{
		boolean success = false;

		ConfigReader configReader = new ConfigReader();
		configReader.setLibrary(bibleLibrary);
		// The reader is given the platform's Android release string along with the library it
		// fills.
		configReader.setOsVersion(Build.VERSION.RELEASE);

		String configPath = findConfigFile();
		// findConfigFile returns an empty path when no configuration asset was found or when the
		// asset list could not be read.
		if (StringUtils.isEmpty(configPath))
		{
			reportError("Configuration file not found");
		}
		else
		{
			boolean resAsset = ActivityHelper.isResourceAsset(configPath);
			StringBuilder xml = getFileHelper().readText(configPath, resAsset);
			if (xml != null)
			{
				try
				{
					InputStream stream = new ByteArrayInputStream(xml.toString().getBytes("UTF-8"));
					try
					{
						configReader.setInputStream(stream);
						configReader.parse();
					}
					finally
					{
						stream.close();
					}
					// Success is set only when parsing finishes without an IOException.
					success = true;
				}
				catch (IOException e)
				{
					reportError("Could not process file: " + configPath);
				}
				// These steps run whenever the text was read, even after a parse error: the file
				// helper is configured, shared settings are applied if enabled, the library is
				// initialized and the project is checked. The check reports its errors but does
				// not change the result.
				getFileHelper().configure(bibleLibrary);
				if (getLayoutManager().getSharedSettings().isEnabled())
				{
					app.getCommonInfo().apply(getLayoutManager().getSharedSettings(), app);
				}
				ScriptureUtils.initialize(bibleLibrary);
				checkProject();
			}
		}

		return success;
	}

	public String getAppId()
	{
		String appId = getAppInfo().getId();
		// An empty id makes the file helper initialize, after which the id is read again.
		if (StringUtils.isEmpty(appId))
		{
			getFileHelper().initialize();
			appId = getAppInfo().getId();
		}

		return appId;
	}

	public List<String> getIllustrations()
	{
		ArrayList<String> illustrations = new ArrayList<String>();
		// The listing result is ignored, so an unreadable folder yields an empty list.
		listAssetsInto("illustrations", illustrations);

		return illustrations;
	}

	public ChapterTracker getHistoryTracker()
	{
		if (historyTracker == null)
		{
			historyTracker = new ChapterTracker(context, getBibleLibrary(), getFileHelper());
		}

		return historyTracker;
	}

	public History getHistory()
	{
		// History is parsed from its file once and kept in the library; later calls return that
		// same object.
		if (!getBibleLibrary().hasHistory())
		{
			History history = new History();
			parseHistory(history);
			getBibleLibrary().setHistory(history);
		}

		return getBibleLibrary().getHistory();
	}

	public void clearHistory()
	{
		getBibleLibrary().getHistory().clear();
		saveHistory();
	}

	public void saveHistory()
	{
		// save the History
		String fileName = getHistoryFile();
		// When the library holds history, it is written as XML after its folder is created;
		// without history, an existing file is deleted.
		if (getBibleLibrary().hasHistory())
		{
			HistoryWriter writer = new HistoryWriter();
			String text = writer.toXml(getBibleLibrary().getHistory());
			FileUtils.createFolder(FileUtils.getFolder(fileName));
			getFileHelper().writeText(fileName, text);
		}
		else if (FileUtils.exists(fileName))
		{
			FileUtils.deleteFile(fileName);
		}
	}

	public void setCurrentBook(BookCollection window, Book book)
	{
		window.setCurrentBook(book);
		// Opening the book after setting it as current loads it if it is not loaded yet.
		openBook(window, book);
	}

	public void resetCollection(BookCollection window)
	{
		// After a layout change a collection may be shown for the first time, so its book is loaded.
		openBook(window, window.getCurrentBook());
	}

	public PopupHtmlBuilder getPopupBuilder()
	{
		return new PopupHtmlBuilder(bibleLibrary);
	}

	public String getAboutText()
	{
		return bibleLibrary.getAboutText();
	}
}
