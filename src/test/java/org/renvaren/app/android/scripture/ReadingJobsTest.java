/*
 * Drives everyday reading through the started app: restoring a saved place, HTML books, contents
 * navigation, book and chapter selectors, verse scrolling, swiping, links and popups, pane
 * layouts, device rotation, font size, full screen pictures, the back key and verse selection.
 * Each test starts with StartApp.start or an ActivityController, acts through AppStartTest's view
 * search or straight through activity callbacks, and then idles the main looper. Checks read the
 * HTML last loaded into the current pager page, the latest popup window, the latest dialog, the
 * toolbar title, saved preferences and the library's selected verse. The helpers depend on the
 * Robolectric shadows recording the last load and the last popup.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.fragments.BookViewerFragment;
import org.renvaren.app.android.scripture.fragments.ContentsFragment;
import org.renvaren.app.lib.common.data.Resource;
import org.renvaren.app.lib.common.data.ResourceType;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookFormat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reading jobs used from the app's start: opening, contents, selectors, swiping, links, layouts,
 * text appearance, full screen, back key and verse selection.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest
{
	/** The host's WebView has no scale: this one shows pages at twice their size. */
	@Implements(WebView.class)
	public static class ScaledWebView extends ShadowWebView
	{
		/**
		 * Every page reports a scale of 2, so a verse position given in page units becomes twice
		 * as many scroll pixels; the verse scrolling test counts on this.
		 */
		@Implementation
		protected float getScale()
		{
			return 2;
		}
	}

	/**
	 * Runs all work queued on the main looper, so posted page loads, popups and fragment changes
	 * finish before the next check.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewPager pager(Fragment viewer)
	{
		// Takes the viewer's root to be a ViewGroup whose first child is the pager.
		return (ViewPager) ((ViewGroup) viewer.getView()).getChildAt(0);
	}

	private static WebView page(Fragment viewer) throws Exception
	{
		ViewPager pager = pager(viewer);
		// The pager keeps the current page and its neighbours as children in no fixed order, so
		// each child's item position is read from its layout params and compared with the current
		// item. The field is not public, which is why reflection is used.
		Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
		position.setAccessible(true);
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			if (position.getInt(pager.getChildAt(i).getLayoutParams()) == pager.getCurrentItem())
			{
				return (WebView) pager.getChildAt(i);
			}
		}
		// Reached when no child holds the current item's position.
		throw new AssertionError("no current page");
	}

	private static String html(WebView view)
	{
		// Only the HTML last passed to loadDataWithBaseURL is seen, not later script changes made
		// inside the page.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	private static void turnTo(Fragment viewer, int position)
	{
		// Passing false turns the page without smooth scrolling, so the new item is current at
		// once and idle lets its page load.
		pager(viewer).setCurrentItem(position, false);
		idle();
	}

	/** A tap on a link of a page: the WebView hands its URL to the page's client. */
	private static void tap(WebView view, String link)
	{
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/" + link);
		idle();
	}

	private static PopupWindow popup()
	{
		// The latest popup the application has seen, which may already be dismissed; callers check
		// isShowing.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The popup's content, laid out as the screen would. */
	private static View popupContent()
	{
		assertTrue("no popup", popup().isShowing());
		View content = popup().getContentView();
		// Measures exactly 720 pixels wide and at most 1200 tall, then lays out at the measured
		// size, so grid items get positions the adapter view can map back.
		content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
		content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		return content;
	}

	private static void pick(String label)
	{
		View item = AppStartTest.find(popupContent(), label);
		assertNotNull("no grid item " + label, item);
		// Takes the matched label to be a direct child of the grid.
		AdapterView<?> grid = (AdapterView<?>) item.getParent();
		int position = grid.getPositionForView(item);
		// Clicking through the AdapterView fires its item click listener with the position and id,
		// which the grid's choice handling listens for.
		grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
		idle();
	}

	private static void drawer(MainActivity activity, int itemId)
	{
		NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
		// Selects the menu item directly instead of tapping it in an open drawer, then waits for
		// any loading it starts.
		activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
		StartApp.waitForLoad(activity);
	}

	private static void pressBack(MainActivity activity)
	{
		// A full key press, down then up, as the hardware back key sends it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static boolean shows(MainActivity activity, String text)
	{
		// Prefix match anywhere in the current fragment's view tree.
		return AppStartTest.find(StartApp.currentFragment(activity).getView(), text) != null;
	}

	@Test
	public void savedIntroductionOfABookWithoutOneOpensItsFirstChapter() throws Exception
	{
		// commit writes synchronously before the start, so the activity finds book 3JN and chapter
		// 0 saved; the expected title is 3 John 1.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("book", "3JN").putInt("chapter", 0).commit();
		MainActivity activity = StartApp.start();
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("3 John 1"));
		assertTrue(html(page(StartApp.currentFragment(activity))).contains("The elder unto the wellbeloved Gaius"));
	}

	@Test
	public void htmlBookOpensWithoutTheResourceThatCannotBeRead() throws Exception
	{
		MainActivity activity = StartApp.start();
		Book book = activity.getBibleLibrary().getBookCollection("KJV").getBook("3JN");
		// Switches the book to HTML and adds a CSS resource and an HTML resource. The page must
		// still load, with an empty style element for the stylesheet and the hymn text from the
		// HTML resource.
		book.setFormat(BookFormat.HTML);
		book.getResources().add(new Resource("books/missing.css", ResourceType.CSS));
		book.getResources().add(new Resource("books/HYM.txt", ResourceType.HTML));
		String html = html(page(AppStartTest.openFromContents(activity, "3 John")));
		assertTrue(html, html.contains("<style></style>") && html.contains("Amazing Grace"));
	}

	@Test
	public void contentsStepsBackThroughItsScreensAndHomeReturnsToTheChapter() throws Exception
	{
		MainActivity activity = StartApp.start();
		// More opens a second contents screen and Hymns opens a book from there; each back press
		// steps back one screen, first to More and then to the main one.
		AppStartTest.click(StartApp.currentFragment(activity).getView(), "More");
		AppStartTest.openFromContents(activity, "Hymns");
		activity.onBackPressed();
		idle();
		assertTrue("back to the More screen", shows(activity, "The Storm"));
		assertEquals("Scripture Sample", StartApp.title(activity));
		activity.onBackPressed();
		idle();
		assertTrue("back to the main screen", shows(activity, "Jonah, two versions"));

		turnTo(AppStartTest.openFromContents(activity, "Jonah"), 2);
		// Drawer item 100 is expected to bring back the contents screen; back then returns to
		// chapter 2, where the viewer was left, and the pager still turns from there.
		drawer(activity, 100);
		assertTrue(StartApp.currentFragment(activity) instanceof ContentsFragment);
		activity.onBackPressed();
		idle();
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("Jonah 2"));
		turnTo(StartApp.currentFragment(activity), 3);
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("Jonah 3"));
	}

	@Test
	public void bookAndChapterSelectorsOpenTheChosenChapterAndVerse() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		View toolbar = activity.findViewById(R.id.toolbar);
		// The toolbar shows the book name and the chapter number as text; clicking either opens a
		// popup grid, and pick chooses from it.
		AppStartTest.click(toolbar, "Jonah");
		pick("3 John");
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("3 John 1"));
		AppStartTest.click(toolbar, "3 John");
		pick("Jonah");

		AppStartTest.click(toolbar, "1");
		// Choosing chapter 3 switches the popup to a verse grid titled "Jonah 3"; choosing verse 2
		// closes it, opens the chapter and records "2" as the selected verse.
		pick("3");
		assertNotNull("verse grid title", AppStartTest.find(popupContent(), "Jonah 3"));
		pick("2");
		assertFalse(popup().isShowing());
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("Jonah 3"));
		assertTrue(html(page(StartApp.currentFragment(activity))).contains("preach unto it the preaching"));
		assertEquals("2", ((ScriptureApp) activity.getApplication()).getBibleLibrary().getSelectedVerse());
	}

	@Test
	@Config(shadows = ScaledWebView.class)
	public void chosenVerseIsScrolledToWhenTheNewChapterReportsItsPositions() throws Exception
	{
		MainActivity activity = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "Jonah");
		// Each page's script reports its verse positions through the bridge.
		viewer.onVersePosition("2", "0", "100");
		AppStartTest.click(activity.findViewById(R.id.toolbar), "1");
		pick("3");
		pick("2");
		WebView page = page(viewer);
		// After the jump to 3:2 the page reports verse 2 at 400. With the shadow's scale of 2 that
		// gives 400 × 2 = 800, the expected scroll. The earlier report of 100 would give only 200.
		viewer.onVersePosition("2", "0", "400");
		viewer.onVersePositionsUpdated();
		// Moves the clock on by one second, so scrolling that was posted with a delay gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(800, page.getScrollY());
	}

	@Test
	public void swipingTurnsChaptersOrWithBookSwipeBooks() throws Exception
	{
		MainActivity activity = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "Jonah");
		turnTo(viewer, 2);
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("Jonah 2"));
		assertTrue(html(page(viewer)).contains("his God out of the fish"));

		((ScriptureApp) activity.getApplication()).getBibleLibrary().getConfig().getFeatures()
				.setBoolean("book-swipe-between-books", true);
		// The feature is switched on before going home and reopening Jonah; turning to position 1
		// is then expected to cross into 3 John 1 and save 3JN as the book.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
		viewer = AppStartTest.openFromContents(activity, "Jonah");
		turnTo(viewer, 1);
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("3 John 1"));
		assertTrue(html(page(viewer)).contains("The elder unto the wellbeloved Gaius"));
		assertEquals("3JN", PreferenceManager.getDefaultSharedPreferences(activity).getString("book", ""));
	}

	@Test
	public void linksOpenNotesReferencesAndPictures() throws Exception
	{
		MainActivity activity = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "Jonah");
		tap(page(viewer), "fn:0");
		assertTrue(StartApp.shownHtml(popupContent()).contains("A far-off port"));
		// Pulls the sec:N href of the link whose text is "The great fish"; if nothing matches,
		// replaceAll returns the page unchanged and the tap goes to a bad link.
		String section = html(page(viewer)).replaceAll("(?s).*href=\"(sec:\\d+)\">The great fish.*", "$1");
		tap(page(viewer), section);
		assertTrue(StartApp.shownHtml(popupContent()).contains("had prepared a great fish"));

		turnTo(viewer, 4);
		// The reference popup's content is itself a WebView; tapping its first reference closes
		// the popup and opens Jonah 1 with verse 3 selected.
		tap(page(viewer), "xr:0");
		WebView reference = (WebView) popupContent();
		assertTrue(html(reference).contains("Jonah 1:3"));
		tap(reference, "xr:0");
		assertFalse(popup().isShowing());
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("Jonah 1"));
		assertEquals("3", ((ScriptureApp) activity.getApplication()).getBibleLibrary().getSelectedVerse());

		viewer = (BookViewerFragment) StartApp.currentFragment(activity);
		turnTo(viewer, 3);
		tap(page(viewer), "img:0");
		// The picture link adds a fragment tagged "ImageViewer" whose "path" argument names the
		// picture file.
		Fragment picture = activity.getSupportFragmentManager().findFragmentByTag("ImageViewer");
		assertNotNull("no picture shown", picture);
		assertEquals("illustrations/city.png", picture.getArguments().getString("path"));
	}

	@Test
	public void referenceTappedInAPopupShowsInThePopupWhenTheFeatureSaysPopup() throws Exception
	{
		MainActivity activity = StartApp.start();
		((ScriptureApp) activity.getApplication()).getBibleLibrary().getConfig()
				.setString("scripture-refs-display-from-popup", "popup");
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "Jonah");
		turnTo(viewer, 4);
		tap(page(viewer), "xr:0");
		tap((WebView) popupContent(), "xr:0");
		assertTrue(html((WebView) popupContent()).contains("But Jonah rose up to flee"));
		assertTrue(StartApp.title(activity), StartApp.title(activity).startsWith("Jonah 4"));
	}

	@Test
	public void contentsItemLayoutAndLayoutDialogChooseThePanes() throws Exception
	{
		MainActivity activity = StartApp.start();
		String html = html(page(AppStartTest.openFromContents(activity, "Jonah, two versions")));
		// The item opens two versions side by side, marked by class "tp"; after Verse by verse is
		// chosen the markup uses "vbv" instead and still holds both texts.
		assertTrue(html.contains("class=\"tp\""));
		assertTrue(html.contains("came unto Jonah the son of Amittai") && html.contains("Now Yahweh's word came to Jonah"));

		// Drawer item 102 is expected to show the layout dialog; the choice only applies once the
		// positive button is clicked.
		drawer(activity, 102);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		AppStartTest.click(dialog.getWindow().getDecorView(), "Verse by verse");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.waitForLoad(activity);
		html = html(page(StartApp.currentFragment(activity)));
		assertTrue(html.contains("class=\"vbv\"") && !html.contains("class=\"tp\""));
		assertTrue(html.contains("came unto Jonah the son of Amittai") && html.contains("Now Yahweh's word came to Jonah"));
	}

	@Test
	public void turningTheDeviceKeepsTheContentsScreenAndTheLayoutDialog() throws Exception
	{
		// The controller is kept so that recreate can stand in for turning the device; the
		// contents screen in use and an open layout dialog must both survive it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		StartApp.waitForLoad(controller.get());
		AppStartTest.click(StartApp.currentFragment(controller.get()).getView(), "More");
		// recreate returns a new activity instance, so all later calls go to it.
		MainActivity activity = controller.recreate().get();
		idle();
		assertTrue("the More screen again", shows(activity, "The Storm"));
		activity.onBackPressed();
		idle();
		assertTrue("back to the main screen", shows(activity, "Jonah, two versions"));

		AppStartTest.openFromContents(activity, "Jonah");
		drawer(activity, 102);
		activity = controller.recreate().get();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("the layout dialog again", dialog.isShowing());
		AppStartTest.click(dialog.getWindow().getDecorView(), "Verse by verse");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.waitForLoad(activity);
		assertTrue(html(page(StartApp.currentFragment(activity))).contains("class=\"vbv\""));
	}

	@Test
	public void layoutChosenOnTheContentsScreenShowsTheNextBookInTwoPanes() throws Exception
	{
		MainActivity activity = StartApp.start();
		// A layout chosen while the contents screen is showing applies to the next book opened.
		drawer(activity, 102);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		AppStartTest.click(dialog.getWindow().getDecorView(), "Two panes");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String html = html(page(AppStartTest.openFromContents(activity, "Jonah")));
		assertTrue(html.contains("class=\"tp\"") && html.contains("Now Yahweh's word came to Jonah"));
	}

	@Test
	public void textAppearanceSetsAndSavesTheFontSize() throws Exception
	{
		MainActivity activity = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "Jonah");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_font));
		idle();
		// The font popup's second child is the size bar, and one right key step raises its
		// progress.
		SeekBar size = (SeekBar) ((ViewGroup) popupContent()).getChildAt(1);
		size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
		// The saved size is 10 plus the bar's progress. For example, progress 12 gives 22, saved
		// under "font-size" and written into the page as font-size:22px; the check needs more than
		// 20.
		int fontSize = 10 + size.getProgress();
		assertTrue(fontSize > 20);
		assertEquals(fontSize, PreferenceManager.getDefaultSharedPreferences(activity).getInt("font-size", 0));
		assertTrue(html(page(viewer)).contains("font-size:" + fontSize + "px"));
	}

	@Test
	public void textAppearanceOpensOnTheContentsScreen() throws Exception
	{
		MainActivity activity = StartApp.start();
		// Item 401 opens the same text appearance popup while no book is open.
		drawer(activity, 401);
		assertTrue(((ViewGroup) popupContent()).getChildAt(1) instanceof SeekBar);
	}

	@Test
	public void pictureBookIsFullScreenAndTapsToggleTheBars() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.click(StartApp.currentFragment(activity).getView(), "More");
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "The Storm");
		idle();
		// A picture book opens with the action bar hidden; each tap on the picture toggles the
		// bar, and leaving the book shows the bar again.
		assertFalse(activity.getSupportActionBar().isShowing());
		tap(page(viewer), "img:0");
		assertTrue(activity.getSupportActionBar().isShowing());
		tap(page(viewer), "img:0");
		assertFalse(activity.getSupportActionBar().isShowing());
		activity.onBackPressed();
		idle();
		assertTrue(StartApp.currentFragment(activity) instanceof ContentsFragment);
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void backKeyClosesTheDrawerThenThePopup() throws Exception
	{
		MainActivity activity = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "Jonah");
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawerLayout.openDrawer(Gravity.START, false);
		idle();
		pressBack(activity);
		// The drawer slides shut over the next frames.
		View root = activity.getWindow().getDecorView();
		// Draws the decor view into a bitmap of its own size after each 20 ms step, 40 steps or
		// 800 ms in all; drawing is what lets the drawer keep moving toward closed.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 40; frame++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(canvas);
		}
		assertFalse(drawerLayout.isDrawerOpen(Gravity.START));

		// With a footnote popup open, back closes only the popup and leaves the same viewer in
		// place.
		tap(page(viewer), "fn:0");
		pressBack(activity);
		assertFalse(popup().isShowing());
		assertTrue(StartApp.currentFragment(activity) == viewer);
	}

	@Test
	public void verseTapsSelectAndBackClearsTheSelection() throws Exception
	{
		MainActivity activity = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(activity, "Jonah");
		WebView page = page(viewer);
		// Each verse tap toggles that verse in the selection, and the page gets the set as a
		// comma-wrapped list at the end of the loaded URL. Tapping 3 and then 4 gives ",3,4,";
		// tapping 3 again leaves ",4,"; back clears it to ",," without leaving the viewer.
		tap(page, "v:3");
		tap(page, "v:4");
		assertTrue(viewer.hasSelection());
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("(',3,4,')"));
		tap(page, "v:3");
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("(',4,')"));
		activity.onBackPressed();
		assertFalse(viewer.hasSelection());
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("(',,')"));
		assertTrue(StartApp.currentFragment(activity) == viewer);
	}
}
