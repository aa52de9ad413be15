/*
 * Pages through chapters, or through books, with a SwipeableViewPager whose adapter builds one
 * CustomisedWebView per position from the session's display and keeps it in pages. When the
 * current page finishes loading, POSITION_SCRIPT reports verse and heading offsets through the
 * "reader" bridge. Those reports are posted to the main thread into versePositions and
 * headingPositions, and the final report scrolls to any pendingVerse. Verse links toggle a
 * VerseSelection, which a long press turns into bookmark, highlight, note or copy actions. Editing
 * swaps the pager for an EditText holding the chapter's lines and reparses the book when done.
 */
package org.renvaren.app.android.scripture.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.BaseActivity;
import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.PageTransformer;
import org.renvaren.app.android.common.components.ReaderEventListener;
import org.renvaren.app.android.common.components.ReloadListener;
import org.renvaren.app.android.common.components.SwipeableViewPager;
import org.renvaren.app.android.common.components.UndoRedoTextHelper;
import org.renvaren.app.android.scripture.AnnotationManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.ScriptureSession;
import org.renvaren.app.android.scripture.audio.AudioState;
import org.renvaren.app.android.scripture.reader.ReaderController;
import org.renvaren.app.lib.common.config.PageTransformType;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.io.sfm.SfmConverter;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.LinkTarget;
import org.renvaren.app.lib.scripture.model.PopupLinks;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.text.Link;
import org.renvaren.app.lib.scripture.text.VerseSelection;

/**
 * The book viewer: a pager with one page per chapter of the book (the introduction first), or one
 * page per book of the collection with the feature "book-swipe-between-books". Each page is the
 * HTML that BookDisplay renders; its links and the page script's reports arrive here.
 */
public class BookViewerFragment extends BaseViewerFragment implements ReaderController
{
	// Reports the verse and section-heading positions of the page through the bridge "reader".
	private static final String POSITION_SCRIPT = "(function(){var v=document.getElementsByClassName('verse');"
			+ "for(var i=0;i<v.length;i++){if(v[i].id)reader.addVersePosition(v[i].id.substring(1),'0',''+v[i].offsetTop);}"
			+ "var h=document.getElementsByClassName('s');"
			+ "for(var j=0;j<h.length;j++){reader.addSectionHeadingPosition(''+j,''+h[j].offsetTop,h[j].textContent);}"
			+ "reader.finishedUpdatingVersePositions();})()";
	// Underlines the verses whose numbers are in the comma-separated list.
	private static final String SELECT_SCRIPT = "(function(s){var v=document.getElementsByClassName('verse');"
			+ "for(var i=0;i<v.length;i++){if(v[i].id)v[i].style.borderBottom=s.indexOf(','+v[i].id.substring(1)+',')>=0"
			+ "?'2px solid #48c':'';}})";

	/**
	 * The page script's reports arrive on the WebView's thread; every ReaderController callback
	 * below uses this handler to move its work to the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Live pages keyed by pager position: instantiateItem adds an entry and destroyItem removes
	 * it, so only pages the pager currently keeps are present.
	 */
	private final SparseArray<CustomisedWebView> pages = new SparseArray<CustomisedWebView>();
	/**
	 * Maps the verse id minus its first character to the offset the page reported. The offset is
	 * in page units, which scrollTo multiplies by the page scale.
	 */
	private final Map<String, Integer> versePositions = new HashMap<String, Integer>();
	/**
	 * Heading offsets in document order; entry j is the j-th element of class "s".
	 */
	private final List<Integer> headingPositions = new ArrayList<Integer>();
	/**
	 * Selected verse numbers as strings; a page change clears it.
	 */
	private final VerseSelection selection = new VerseSelection();
	/**
	 * Starts from the "book" argument and changes when book swiping reaches another book.
	 */
	private String bookId;
	private FrameLayout rootView;
	private SwipeableViewPager pager;
	private PagerAdapter adapter;
	private PopupMenu actionMenu;
	/**
	 * The verse to scroll to once positions arrive, with 0 for none. It comes from the library's
	 * selected verse on create and on reload.
	 */
	private int pendingVerse;
	/**
	 * Follows the onBars* calls; onResume asks for full screen for a picture book only while the
	 * bars are shown.
	 */
	private boolean barsShown = true;
	private EditText editor;
	/**
	 * The chapter, or the introduction, whose lines the editor holds; stopEditing writes the
	 * edited text back into it.
	 */
	private Chapter editedChapter;
	/**
	 * Set once an edit has been parsed; onPermissionGranted saves the book only when it is set.
	 */
	private boolean edited;
	private UndoRedoTextHelper undoHelper;

	public static BookViewerFragment newInstance(String bookId)
	{
		BookViewerFragment fragment = new BookViewerFragment();
		Bundle args = new Bundle();
		args.putString("book", bookId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bookId = getArguments().getString("book");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Back from the home screen, which cleared the current book: this viewer's book and chapter are current again.
		if (getLibrary().getCurrentBook() == null)
		{
			getLibrary().setCurrentBook(getBook());
			// The chapter is taken from the book's own remembered chapter number.
			getLibrary().setCurrentChapter(getBook().getChapter(getBook().getCurrentChapterNumber()));
		}
		rootView = new FrameLayout(getActivity());
		pager = new SwipeableViewPager(getActivity());
		// Any transform other than NONE gets a PageTransformer; NONE keeps the pager's default
		// transition.
		PageTransformType transformType = PageTransformType.fromName(getLibrary().getConfig().getString("page-transform"));
		if (transformType != PageTransformType.NONE)
		{
			pager.setPageTransformer(false, new PageTransformer(transformType));
		}
		adapter = new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				// The count is recomputed on every call, so notifyDataSetChanged picks up a
				// changed book or a changed swipe mode.
				return getPageCount();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				CustomisedWebView page = createPage(position);
				container.addView(page);
				// Recorded so that getCurrentPage and onPageFinished can find the page by its
				// pager position.
				pages.put(position, page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
				// Once the entry is removed, getCurrentPage returns null for that position until
				// the pager creates the page again.
				pages.remove(position);
			}

			@Override
			public int getItemPosition(Object object)
			{
				// Every page is built again when the data set changes.
				return POSITION_NONE;
			}
		};
		pager.setAdapter(adapter);
		// pendingVerse is set before the first page is chosen, so the first load scrolls to the
		// selected verse.
		pendingVerse = StringUtils.parseInt(getLibrary().getSelectedVerse());
		pager.setCurrentItem(getCurrentPosition(), false);
		// The listeners come after the first page is set, so opening the viewer is no page change.
		pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) getActivity());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				onPageChanged(position);
			}
		});
		rootView.addView(pager);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A picture book is read full screen.
		if (Book.isPictureBook(getBook()) && barsShown)
		{
			((PageListener) getActivity()).onFullScreenRequested();
		}
	}

	@Override
	public void onStop()
	{
		// The activity must implement PageListener; it is told each time the viewer stops.
		super.onStop();
		((PageListener) getActivity()).onBookViewerStopped();
	}

	@Override
	public void onDestroyView()
	{
		// Another screen takes the viewer's place during an edit: the edit ends as Done ends it.
		if (editor != null)
		{
			getActivity().findViewById(R.id.btnDone).performClick();
		}
		super.onDestroyView();
		// After the view is gone these fields are nulled, so reload, refresh, updateLayout and
		// getCurrentPage do nothing until the view is built again.
		pager = null;
		adapter = null;
		editor = null;
		pages.clear();
	}

	private ScriptureSession getReaderState()
	{
		return getReaderApp().getScriptureSession();
	}

	private BookCollection getCollection()
	{
		return getLibrary().getCurrentCollection();
	}

	private Book getBook()
	{
		// Falls back to the library's current book when the current collection has no book with
		// bookId.
		Book book = getCollection().getBook(bookId);
		return book != null ? book : getLibrary().getCurrentBook();
	}

	private boolean isBookSwipe()
	{
		// The feature is read on every call, so a layout change alters the paging at the next
		// refresh.
		return getLibrary().getLayoutManager().hasFeature("book-swipe-between-books");
	}

	private int getPageCount()
	{
		Book book = getBook();
		// A book with 50 chapters and an introduction has 51 pages; with book swipe there is one
		// page per book in the collection.
		return isBookSwipe() ? getCollection().getCount() : book.getChapters().size() + (book.hasIntroduction() ? 1 : 0);
	}

	// Right-to-left collections mirror the pages; the mapping is its own inverse.
	private int toIndex(int position)
	{
		// With 5 pages, right-to-left maps position 0 to index 4 and position 4 to index 0;
		// applying the mapping again restores the value.
		return getCollection().isRightToLeft() ? getPageCount() - 1 - position : position;
	}

	private Book getPageBook(int position)
	{
		if (isBookSwipe())
		{
			Book book = getCollection().getBook(toIndex(position));
			// In swipe mode every lookup of a page's book also opens that book in the session, so
			// rendering, links and page changes all leave the looked-up book open.
			getReaderState().openBook(getCollection(), book);
			return book;
		}
		return getBook();
	}

	// The chapter of a page; null is the book's introduction.
	private Chapter getPageChapter(int position)
	{
		Book book = getPageBook(position);
		if (isBookSwipe())
		{
			// In swipe mode the current book shows the current chapter. Any other book shows its
			// introduction (null) when it has one, otherwise its first chapter.
			return book == getLibrary().getCurrentBook() ? getLibrary().getCurrentChapter()
					: book.hasIntroduction() ? null : book.getFirstChapter();
		}
		// With an introduction, index 0 gives -1, so null is returned for the introduction, and
		// index 3 gives chapters.get(2).
		int index = toIndex(position) - (book.hasIntroduction() ? 1 : 0);
		return index < 0 ? null : book.getChapters().get(index);
	}

	private int getCurrentPosition()
	{
		Book book = getBook();
		int index;
		if (isBookSwipe())
		{
			index = getCollection().getStartIndex(book);
		}
		else
		{
			Chapter chapter = getLibrary().getCurrentChapter();
			// A chapter that is not in this book gives -1 from indexOf. With an introduction that
			// becomes 0, without one the max below clamps it to 0, so the first page is shown.
			index = chapter == null ? 0 : book.getChapters().indexOf(chapter) + (book.hasIntroduction() ? 1 : 0);
		}
		// The same mapping turns the index back into a pager position.
		return toIndex(Math.max(index, 0));
	}

	private CustomisedWebView getCurrentPage()
	{
		// Returns null before the view exists, after it is destroyed, and when no page has been
		// created yet at the current position.
		return pager != null ? pages.get(pager.getCurrentItem()) : null;
	}

	private CustomisedWebView createPage(final int position)
	{
		final CustomisedWebView page = new CustomisedWebView(getActivity());
		// Each page gets its own bridge object built for this controller. It is registered as
		// "reader", the name POSITION_SCRIPT calls.
		Object bridge = ((ReaderJsInterfaceBuilder) getReaderApp().createJsInterfaceBuilder()).createJsInterface(getActivity(), this);
		page.addJavascriptInterface(new ReaderEventListener()
		{
			@Override
			public void onPageFinished()
			{
				// Only the page at the current position reports positions. Neighbouring pages that
				// the pager preloads finish loading without touching versePositions; position is
				// the one captured when the page was created.
				if (pager != null && pager.getCurrentItem() == position)
				{
					onCurrentPageLoaded(page);
				}
			}

			@Override
			public void onLinkClicked(String url)
			{
				handleLink(position, getLinkId(url));
			}
		}, bridge, "reader");
		page.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				return onPageLongClick();
			}
		});
		loadPage(page, position);
		return page;
	}

	private void loadPage(CustomisedWebView page, int position)
	{
		page.loadHtml(getReaderState().createDisplay().render(getCollection(), getPageBook(position), getPageChapter(position)));
	}

	private void onCurrentPageLoaded(CustomisedWebView page)
	{
		// Positions from the previous page are dropped first. The new reports are posted, so they
		// arrive after this method returns.
		versePositions.clear();
		headingPositions.clear();
		page.evaluateScript(POSITION_SCRIPT);
		// Applies the current selection's underline to the freshly loaded page.
		markSelection();
		((PageListener) getActivity()).onPageLoaded();
	}

	private void onPageChanged(int position)
	{
		// Changing pages drops the verse selection.
		selection.clear();
		Book book = getPageBook(position);
		if (!book.getId().equals(bookId))
		{
			bookId = book.getId();
			// Writing the id back into the arguments means a recreated fragment opens on the book
			// it had swiped to.
			getArguments().putString("book", bookId);
			((PageListener) getActivity()).onBookChanged(book);
		}
		((PageListener) getActivity()).onChapterNumberSelected(position);
	}

	private void handleLink(int position, String linkId)
	{
		Activity activity = getActivity();
		BookCollection collection = getCollection();
		Book book = getPageBook(position);
		Chapter chapter = getPageChapter(position);
		// An introduction page (chapter null) takes its popup links from the book's introduction.
		PopupLinks links = (chapter != null ? chapter : book.getIntroduction()).getLinks();
		PassageFragment.LinkListener popupListener = (PassageFragment.LinkListener) activity;
		// The index is parsed for every kind of link; verse links use the text after "v:" instead.
		int index = getLinkIndex(linkId);
		// A verse link on an introduction page does nothing, because chapter is null.
		if (linkId.startsWith("v:") && chapter != null)
		{
			String verse = linkId.substring(2);
			((LinkListener) activity).onLinkClicked(new Link(
					new Reference(collection.getId(), book.getId(), chapter.getNumber(), verse)), verse);
			// Toggling: remove returns false when the verse was absent, and the verse is then
			// added, so tapping verse 3 twice leaves it unselected.
			if (!selection.remove(verse))
			{
				selection.add(verse);
			}
			// An empty selection is reported as cleared; otherwise the verses are reported joined
			// by commas, for example "3,5".
			if (selection.isEmpty())
			{
				((SelectionListener) activity).onSelectionCleared();
			}
			else
			{
				((SelectionListener) activity).onTextSelected(TextUtils.join(",", selection));
			}
		}
		else if (linkId.startsWith("fn:"))
		{
			popupListener.onSectionItemSelected(collection, index, links);
		}
		else if (linkId.startsWith("xr:"))
		{
			// With no target or no reference, the popup text is shown. A reference in the same
			// collection navigates there with origin 0; a reference in another collection is
			// passed to onReferenceRequested.
			LinkTarget target = links.getReferenceTarget(index);
			Reference reference = target != null ? target.getReference() : null;
			if (reference == null)
			{
				popupListener.onSectionTextSelected(collection, index, links);
			}
			else if (reference.getCollectionId().equals(collection.getId()))
			{
				((ReferenceListener) activity).onReferenceSelected(collection, reference, 0);
			}
			else
			{
				((ReferenceListener) activity).onReferenceRequested(reference);
			}
		}
		else if (linkId.startsWith("img:"))
		{
			// In a picture book an image tap counts as a screen tap; in other books it opens the
			// image popup.
			if (Book.isPictureBook(book))
			{
				((OnScreenTapListener) activity).onSingleTap();
			}
			else
			{
				popupListener.onImageClicked(index, links);
			}
		}
		else if (linkId.startsWith("sec:"))
		{
			((SelectionListener) activity).onPassageSelected(index);
			((LinkListener) activity).onSectionSelected(collection, index);
		}
	}

	private boolean onPageLongClick()
	{
		// In picture books a long press goes to the home screen, and returning true consumes the
		// event.
		if (Book.isPictureBook(getBook()))
		{
			((PageListener) getActivity()).onHomeRequested();
			return true;
		}
		if (selection.isEmpty())
		{
			// Returning false lets the WebView handle the long press itself.
			return false;
		}
		actionMenu = new PopupMenu(getActivity(), pager);
		Menu menu = actionMenu.getMenu();
		// onSelectionAction reads these item ids: 1 bookmark, 2 highlight, 3 note, 4 copy.
		menu.add(0, 1, 0, "Bookmark");
		menu.add(0, 2, 0, "Highlight");
		menu.add(0, 3, 0, "Note");
		menu.add(0, 4, 0, "Copy");
		actionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				onSelectionAction(item.getItemId());
				return true;
			}
		});
		actionMenu.show();
		return true;
	}

	// "3" for one verse, "3-5" for the span of the selected verses.
	private String getSelectedVerses()
	{
		// For the selection {"5","3","4"} the result is "3-5", and for {"7"} it is "7". Gaps are
		// covered by the span, so {"3","5"} also gives "3-5".
		int first = Integer.MAX_VALUE;
		int last = 0;
		for (String verse : selection)
		{
			first = Math.min(first, StringUtils.parseInt(verse));
			last = Math.max(last, StringUtils.parseInt(verse));
		}
		return first == last ? Integer.toString(first) : first + "-" + last;
	}

	private void onSelectionAction(int action)
	{
		Activity activity = getActivity();
		int position = pager.getCurrentItem();
		BookCollection collection = getCollection();
		Book book = getPageBook(position);
		Chapter chapter = getPageChapter(position);
		// The note listener receives the live VerseSelection, which is cleared right after this
		// call returns, so the listener must take what it needs before it returns.
		if (action == 3)
		{
			((AnnotationListener) activity).onAnnotationNoteRequested(collection, book, chapter, selection);
		}
		else if (action == 4)
		{
			// The copied text starts with the book name, the chapter number, a colon and the verse
			// span, for example "Name 3:16". It is followed by the text of each selected verse, in
			// selection order.
			Map<Integer, String> texts = getReaderState().createDisplay().getVerseTexts(chapter);
			StringBuilder text = new StringBuilder(book.getName() + " " + chapter.getNumberString() + ":" + getSelectedVerses());
			for (String verse : selection)
			{
				text.append(' ').append(texts.get(StringUtils.parseInt(verse)));
			}
			((SelectionListener) activity).onTextAdded(text.toString());
		}
		else
		{
			// Action 1 makes a bookmark and any other action reaching this branch makes a
			// highlight, both spanning the selected verses.
			Annotation annotation = new Annotation(action == 1 ? AnnotationType.BOOKMARK : AnnotationType.HIGHLIGHT,
					new Reference(collection.getId(), book.getId(), chapter.getNumber(), getSelectedVerses()));
			getReaderApp().getAnnotations().save(annotation);
			// The page is re-rendered so the new annotation shows.
			refreshPage();
			((AnnotationListener) activity).onAnnotationAdded(annotation);
		}
		// Every action ends by clearing the selection and telling the activity.
		clearSelection();
		((SelectionListener) activity).onSelectionCleared();
	}

	private void markSelection()
	{
		CustomisedWebView page = getCurrentPage();
		if (page != null)
		{
			// The selection {"3","5"} passes ",3,5," so that the script's indexOf(",3,") matches
			// verse 3 but not verse 13. An empty selection passes ",," and removes every
			// underline.
			page.evaluateScript(SELECT_SCRIPT + "('," + TextUtils.join(",", selection) + ",')");
		}
	}

	private void scrollTo(int y)
	{
		CustomisedWebView page = getCurrentPage();
		if (page != null)
		{
			// The reported offsets are multiplied by the page scale to give view pixels: 300 at
			// scale 2.0 scrolls to 600.
			page.scrollToY((int) (y * page.getScale()), true);
		}
	}

	public String getBookCode()
	{
		return bookId;
	}

	// Shows the library's current chapter and verse; before the view exists the view itself does.
	// The old page's positions are forgotten: a verse is scrolled to once the new page reports its own.
	public void reload()
	{
		pendingVerse = StringUtils.parseInt(getLibrary().getSelectedVerse());
		versePositions.clear();
		headingPositions.clear();
		if (pager != null)
		{
			// Because getItemPosition returns POSITION_NONE, this rebuilds every page before
			// jumping to the current chapter's position.
			adapter.notifyDataSetChanged();
			pager.setCurrentItem(getCurrentPosition(), false);
		}
	}

	public void refreshPage()
	{
		CustomisedWebView page = getCurrentPage();
		if (page != null)
		{
			// The same WebView is re-rendered in place. Its positions are reported again when it
			// finishes loading.
			loadPage(page, pager.getCurrentItem());
		}
	}

	public void refresh()
	{
		if (adapter != null)
		{
			// Rebuilds every page; does nothing while the view does not exist.
			adapter.notifyDataSetChanged();
		}
	}

	public void refreshFont()
	{
		// A font change is handled by rebuilding the pages, and so is a settings change below.
		refresh();
	}

	public void onSettingsChanged()
	{
		refresh();
	}

	public void updateLayout()
	{
		if (pager != null)
		{
			// Asks for a new layout because showing or hiding the bars changes the space the pager
			// has.
			pager.requestLayout();
		}
	}

	public void onBarsHidden()
	{
		barsShown = false;
		updateLayout();
	}

	public void onBarsShown()
	{
		barsShown = true;
		updateLayout();
	}

	public void onBarsToggled()
	{
		barsShown = !barsShown;
		updateLayout();
	}

	public void onSingleTap()
	{
		((PageListener) getActivity()).onToggleFullScreen();
	}

	public void scrollToVerse(int verse)
	{
		// The position is known only after the current page has reported it. Otherwise the verse
		// is kept in pendingVerse and scrolled to on onVersePositionsUpdated.
		Integer y = versePositions.get(Integer.toString(verse));
		if (y != null && getCurrentPage() != null)
		{
			// Reset so that a later positions report does not scroll again.
			pendingVerse = 0;
			scrollTo(y);
		}
		else
		{
			// Scrolled to once the page has reported its verse positions.
			pendingVerse = verse;
		}
	}

	public void openLink(Link link, String text)
	{
		// Only the link's verse number is used; text is ignored.
		scrollToVerse(link.getReference().getVerseNumber());
	}

	public void selectPassage(int position)
	{
		CustomisedWebView page = getCurrentPage();
		Chapter chapter = page != null ? getPageChapter(pager.getCurrentItem()) : null;
		// The section value's index in the chapter's sections is the heading index, which matches
		// the order the script reports headings in. A heading that has not been reported yet
		// leaves the scroll unchanged.
		int heading = chapter != null ? chapter.getSections().indexOf(position) : -1;
		if (heading >= 0 && heading < headingPositions.size())
		{
			scrollTo(headingPositions.get(heading));
		}
	}

	public void selectChapterNumber(int position)
	{
		// Moves only to a different page, and animates the move, unlike reload.
		if (pager != null && pager.getCurrentItem() != position)
		{
			pager.setCurrentItem(position);
		}
	}

	public boolean hasSelection()
	{
		return !selection.isEmpty();
	}

	public void selectText(String text)
	{
		selection.clear();
		// Text "3,5" becomes the selection {"3","5"}, the same format onTextSelected reports.
		selection.addAll(Arrays.asList(text.split(",")));
		markSelection();
	}

	public void clearSelection()
	{
		selection.clear();
		markSelection();
	}

	public void cancelSelection()
	{
		// The action menu is closed before the selection is cleared.
		closePopups();
		clearSelection();
	}

	public void closePopups()
	{
		if (actionMenu != null)
		{
			actionMenu.dismiss();
		}
	}

	public void startEditing()
	{
		if (pager == null)
		{
			// Edit chosen on another screen: no chapter is shown to edit, so the edit ends at once.
			getActivity().findViewById(R.id.btnDone).performClick();
		}
		else if (editor == null)
		{
			Chapter chapter = getPageChapter(pager.getCurrentItem());
			// With no chapter on the current page, the book's introduction is edited.
			editedChapter = chapter != null ? chapter : getBook().getIntroduction();
			editor = new EditText(getActivity());
			editor.setGravity(Gravity.TOP);
			// The lines are joined with newlines and stopEditing splits on newlines, so ["a","b"]
			// becomes "a\nb" and comes back as the same two lines.
			editor.setText(TextUtils.join("\n", editedChapter.getLines()));
			// The options menu reaches this helper through getUndoHelper while the edit lasts.
			undoHelper = new UndoRedoTextHelper(editor);
			// Undo and Redo in the options menu follow the typing.
			editor.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					((ReloadListener) getActivity()).onReload();
				}
			});
			// The pager is hidden, not removed, so its pages stay in place while the editor sits
			// over it in the same frame.
			pager.setVisibility(View.GONE);
			rootView.addView(editor);
			// The editor bar (the action bar's custom view) takes the place of the toolbar controls.
			getActivity().findViewById(R.id.toolbar_controls).setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the edited lines into the chapter, parses the book again (notes, sections) and saves it
	 * to the editor folder once the storage permission is granted.
	 */
	public void stopEditing()
	{
		if (editor != null)
		{
			Book book = getBook();
			// The current chapter's number is kept before the reparse, and the chapter is looked
			// up again by number afterwards; an introduction gives 0.
			int chapterNumber = getLibrary().getCurrentChapter() != null ? getLibrary().getCurrentChapter().getNumber() : 0;
			editedChapter.getLines().clear();
			// split drops trailing empty strings, so blank lines at the end of the text are not
			// kept.
			editedChapter.getLines().addAll(Arrays.asList(editor.getText().toString().split("\n")));
			SfmConverter converter = new SfmConverter(getLibrary());
			// The book is written out as lines and parsed back, so its notes and sections follow
			// the edited lines.
			converter.parse(converter.toLines(book), book);
			AnnotationManager annotations = new AnnotationManager(getActivity(), getLibrary());
			for (Chapter chapter : book.getChapters())
			{
				// Annotations are loaded again for every chapter of the reparsed book.
				annotations.loadAnnotations(getCollection(), book, chapter);
			}
			getLibrary().setCurrentChapter(book.getChapter(chapterNumber));
			edited = true;
			((BaseActivity) getActivity()).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 201);
			rootView.removeView(editor);
			editor = null;
			undoHelper = null;
			pager.setVisibility(View.VISIBLE);
			// refresh rebuilds the pages from the reparsed book.
			refresh();
			getActivity().findViewById(R.id.toolbar_controls).setVisibility(View.VISIBLE);
		}
	}

	public void setEditorEnabled(boolean enabled)
	{
		if (!enabled)
		{
			// Disabling ends the edit; enabling does nothing here.
			stopEditing();
		}
	}

	public UndoRedoTextHelper getUndoHelper()
	{
		return undoHelper;
	}

	private void showSoftKeyboard()
	{
		// The editor takes focus before the keyboard is requested for it.
		editor.requestFocus();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
	}

	public void insertText(String text, boolean showSoftKeyboard)
	{
		if (editor != null)
		{
			// Without a selection these return -1, which is clamped to 0. min and max handle a
			// backward selection: start 10 and end 4 replace characters 4 to 10.
			int start = Math.max(editor.getSelectionStart(), 0);
			int end = Math.max(editor.getSelectionEnd(), 0);
			editor.getText().replace(Math.min(start, end), Math.max(start, end), text);
			if (showSoftKeyboard)
			{
				showSoftKeyboard();
			}
		}
	}

	// Adds text at the end of the editor, or to the clipboard when nothing is being edited.
	public void addText(String text, boolean showSoftKeyboard)
	{
		if (editor != null)
		{
			editor.append(text);
			if (showSoftKeyboard)
			{
				showSoftKeyboard();
			}
		}
		else
		{
			((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText("text", text));
		}
	}

	// The storage permission is granted, so the edited book is saved.
	public void onPermissionGranted()
	{
		if (edited)
		{
			// The current book is saved on every grant once an edit has happened.
			getReaderState().saveBook(getBook());
		}
	}

	public void startAudio()
	{
		// Delegates to the app's AudioController; onAudioShown plays and onAudioHidden stops.
		getReaderApp().getAudioController().play();
	}

	public void stopAudio()
	{
		getReaderApp().getAudioController().stop();
	}

	public void onAudioShown()
	{
		startAudio();
	}

	public void onAudioHidden()
	{
		stopAudio();
	}

	public void onAudioStateChanged(AudioState state)
	{
		// Any state other than PLAYING, OFF included, stops the audio.
		if (state == AudioState.PLAYING)
		{
			startAudio();
		}
		else
		{
			stopAudio();
		}
	}

	// ReaderController: the page script's reports arrive on the WebView's thread.

	@Override
	public void onVersePositionsUpdated()
	{
		// Posted after the position reports the script sent before it; the handler runs posts in
		// order, so all positions are stored before the pending verse is looked up.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Scrolls only when a verse is waiting.
				if (pendingVerse > 0)
				{
					scrollToVerse(pendingVerse);
				}
			}
		});
	}

	@Override
	public void onVersePosition(final String verseNum, String paragraphNum, final String yPos)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The offset is stored under the verse id; paragraphNum is not used.
				versePositions.put(verseNum, StringUtils.parseInt(yPos));
			}
		});
	}

	@Override
	public void onSectionHeadingPosition(String verseNum, final String yPos, String heading)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Headings are appended in report order; verseNum and the heading text are not
				// used.
				headingPositions.add(StringUtils.parseInt(yPos));
			}
		});
	}

	@Override
	public void onScrollToYPosition(final String yPos, String highlightId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Scrolls to a page offset sent by the script, scaled like the other scrolls.
				scrollTo(StringUtils.parseInt(yPos));
			}
		});
	}

	@Override
	public void showToastMessage(final Context context, final String message)
	{
		// Posted so the toast is shown from the main thread, whatever thread the script call
		// arrives on.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void logMessage(String message)
	{
		// Logged under the tag "Reader" without posting to the main thread.
		Log.i("Reader", message);
	}
}
