/*
 * Drives user jobs end to end on a MainActivity set up by StartApp.start. Screens are chosen
 * through the drawer menu by item id or through onOptionsItemSelected with a RoboMenuItem, and the
 * main looper is idled after each step so fragment work finishes before the next check. Helpers
 * reach a screen's list or page by fixed child positions, read rows through the adapter items'
 * toString, tap rows with performItemClick and take the intent inside the next chooser. Files and
 * config that a test relies on are set before the screens that read them are opened.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.fragments.AddUserFragment;
import org.renvaren.app.android.common.fragments.PinFragment;
import org.renvaren.app.android.common.fragments.UsersFragment;
import org.renvaren.app.android.scripture.fragments.AboutFragment;
import org.renvaren.app.android.scripture.fragments.AnnotationNoteFragment;
import org.renvaren.app.android.scripture.fragments.BookViewerFragment;
import org.renvaren.app.android.scripture.fragments.SongListFragment;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * User-data jobs used from the app's start: history, annotation lists and notes, search, songs,
 * about, sharing the app and the users behind the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataJobsTest
{
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drawer(MainActivity a, int id)
	{
		// Fails with the id in the message when the drawer menu has no such item. The activity's
		// handler is called directly, so no drawer opening or closing is exercised.
		MenuItem item = ((NavigationView) a.findViewById(R.id.navigation_drawer)).getMenu().findItem(id);
		assertNotNull("no drawer item " + id, item);
		a.onNavigationItemSelected(item);
		idle();
	}

	private static void menu(MainActivity a, int id)
	{
		// The RoboMenuItem carries only the id, so the activity must choose its action from the id
		// alone.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private static Fragment current(MainActivity a)
	{
		return StartApp.currentFragment(a);
	}

	private static ListView list(View view)
	{
		// Follows child index 1 down each group until a ListView is reached. A screen of another
		// shape ends in a ClassCastException, or a NullPointerException when a group has fewer
		// than two children.
		return view instanceof ListView ? (ListView) view : list(((android.view.ViewGroup) view).getChildAt(1));
	}

	private static WebView page(View view)
	{
		// Like list, but follows child index 0 down to the first WebView.
		return view instanceof WebView ? (WebView) view : page(((android.view.ViewGroup) view).getChildAt(0));
	}

	private static List<String> rows(MainActivity a)
	{
		ListView list = list(current(a).getView());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// A row's string is whatever the adapter item's toString gives, for example "Jonah
			// 1:2" or "1  Amazing Grace".
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	private static void tap(ListView list, int row)
	{
		// getView with a null convertView builds a fresh row view, and the row index is passed as
		// both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	private static EditText input(MainActivity a)
	{
		// The cast fails if the view found is not an EditText.
		return (EditText) AppStartTest.find(current(a).getView(), "");
	}

	private static ScriptureLibrary library(MainActivity a)
	{
		return ((ScriptureApp) a.getApplication()).getBibleLibrary();
	}

	/** Taps the verse in the viewer's first page, long-presses the page and picks the action (1 bookmark, 2 highlight, 3 note). */
	private static void annotate(BookViewerFragment viewer, String verse, int action)
	{
		WebView page = page(viewer.getView());
		// Hands the viewer's client the verse URL directly, so the verse is chosen without
		// rendering the page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/v:" + verse);
		// The assertion requires the long-press to report itself handled; the popup it opened is
		// then fetched as the latest one.
		assertTrue(shadowOf(page).getOnLongClickListener().onLongClick(page));
		PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
		// action is looked up as a menu item id; an id absent from the popup gives a null item.
		shadowOf(actions).getOnMenuItemClickListener().onMenuItemClick(actions.getMenu().findItem(action));
		idle();
	}

	/** The intent offered by the next chooser the activity started. */
	private static Intent chosen(MainActivity a)
	{
		Intent intent;
		do
		{
			// Started intents are consumed in order and non-chooser ones are skipped, so a later
			// call only sees later starts. The assert fails if the queue runs out first.
			intent = shadowOf(a).getNextStartedActivity();
			assertNotNull("no chooser started", intent);
		}
		while (!Intent.ACTION_CHOOSER.equals(intent.getAction()));
		return intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void historyReadsItsFileOpensAnItemAndClears() throws Exception
	{
		// Written before start so the app finds this history when it starts.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history/history.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<history><item collection=\"KJV\" book=\"JON\" chapter=\"3\" verse=\"5\"/>"
				+ "<item collection=\"KJV\" book=\"MAT\" chapter=\"1\" verse=\"1\"/></history>").getBytes(StandardCharsets.UTF_8));
		MainActivity a = StartApp.start();
		AppStartTest.openFromContents(a, "Jonah");
		drawer(a, 103);
		// Opening Jonah puts "Jonah 1" newest at the top, ahead of the two stored items; MAT keeps
		// its bare id because the app holds no such book.
		assertEquals(Arrays.asList("Jonah 1", "Jonah 3:5", "MAT 1:1"), rows(a));
		// A book that the app does not hold is not opened.
		tap(list(current(a).getView()), 2);
		// The title still reads History, so tapping the MAT row left the screen unchanged.
		assertTrue(StartApp.title(a).startsWith("History"));
		tap(list(current(a).getView()), 1);
		StartApp.waitForLoad(a);
		assertTrue(current(a) instanceof BookViewerFragment);
		assertTrue(StartApp.title(a).startsWith("Jonah 3"));
		// The selected verse is kept as the string "5".
		assertEquals("5", library(a).getSelectedVerse());

		drawer(a, 103);
		menu(a, R.id.menu_clear_history);
		assertTrue(rows(a).isEmpty());
		// Clearing also rewrites the stored file with no item elements.
		assertFalse(read(file).contains("<item"));
	}

	@Test
	public void annotationListsSortShareAndOpen() throws Exception
	{
		MainActivity a = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(a, "Jonah");
		annotate(viewer, "2", 1);
		a.onBackPressed();
		Thread.sleep(5); // a later date for the second bookmark
		annotate(viewer, "3", 1);
		a.onBackPressed();
		drawer(a, 202);
		assertEquals("Highlights", StartApp.title(a));
		// Only bookmarks were added, so the Highlights list is empty.
		assertTrue(rows(a).isEmpty());
		drawer(a, 200);
		assertEquals("Bookmarks", StartApp.title(a));
		// Without sorting, the rows come in verse order.
		assertEquals(Arrays.asList("Jonah 1:2", "Jonah 1:3"), rows(a));

		menu(a, R.id.menu_sort);
		ListView sort = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("By date", sort.getAdapter().getItem(1));
		tap(sort, 1);
		// Sorting by date puts the newer bookmark first, which is why the sleep separates the two
		// bookmarks.
		assertEquals(Arrays.asList("Jonah 1:3", "Jonah 1:2"), rows(a));

		menu(a, R.id.menu_share);
		// The shared text has one row per line in the order shown, each ending in a newline.
		assertEquals("Jonah 1:3\nJonah 1:2\n", chosen(a).getStringExtra(Intent.EXTRA_TEXT));
		tap(list(current(a).getView()), 0);
		// Tapping a bookmark row opens the note editor titled Edit note.
		assertTrue(current(a) instanceof AnnotationNoteFragment);
		assertTrue(StartApp.title(a).startsWith("Edit note"));
	}

	@Test
	public void noteIsAddedEditedAndDeleted() throws Exception
	{
		MainActivity a = StartApp.start();
		// Action 3 opens the note editor titled Add note for verse 17.
		annotate(AppStartTest.openFromContents(a, "Jonah"), "17", 3);
		assertTrue(StartApp.title(a).startsWith("Add note"));
		input(a).setText("A great fish");
		menu(a, R.id.menu_done);
		assertTrue(current(a) instanceof BookViewerFragment);
		// Named from collection, book and chapter ids, the rule LibRulesTest checks.
		File file = new File(a.getFilesDir(), "annotations/KJV-JON-1.xml");
		assertTrue(read(file).contains("verse=\"17\"") && read(file).contains(">A great fish</annotation>"));

		drawer(a, 201);
		tap(list(current(a).getView()), 0);
		assertEquals("A great fish", input(a).getText().toString());
		input(a).setText("Three days and three nights");
		menu(a, R.id.menu_done);
		// A note row joins the reference and the note text with two spaces.
		assertEquals(Arrays.asList("Jonah 1:17  Three days and three nights"), rows(a));

		tap(list(current(a).getView()), 0);
		menu(a, R.id.menu_delete);
		assertTrue(rows(a).isEmpty());
		// Deleting the chapter's only annotation removes its file.
		assertFalse(file.exists());
	}

	@Test
	public void justAddedHighlightShowsInThePopup()
	{
		MainActivity a = StartApp.start();
		annotate(AppStartTest.openFromContents(a, "Jonah"), "2", 2);
		assertTrue(shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());
		// The popup's fragment is found by the tag "Popup"; its HTML must list the new highlight
		// as a link under a Highlights heading.
		String html = StartApp.shownHtml(a.getSupportFragmentManager().findFragmentByTag("Popup").getView());
		assertTrue(html, html.contains(">Highlights<") && html.contains(">Jonah 1:2</a>"));
	}

	@Test
	public void highlightOverTwoVersesColoursTheSecondToo()
	{
		MainActivity a = StartApp.start();
		BookViewerFragment viewer = AppStartTest.openFromContents(a, "Jonah");
		WebView page = page(viewer.getView());
		// Verse 2 is chosen first, so the highlight made from verse 3 must colour verse 3 as well.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/v:2");
		annotate(viewer, "3", 2);
		String html = StartApp.shownHtml(viewer.getView());
		assertTrue(html, html.contains("id=\"v3\" style=\"background-color:"));
	}

	@Test
	public void searchFindsWordsAndOpensTheVerse()
	{
		MainActivity a = StartApp.start();
		drawer(a, 101);
		input(a).setText("fish");
		// The search key's action on the field starts the search; the query then becomes the
		// title.
		input(a).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("fish", StartApp.title(a));
		List<String> rows = rows(a);
		assertEquals(3, rows.size());
		// Row 1 must be the hit in Jonah 2:1.
		assertTrue(rows.get(1), rows.get(1).startsWith("Jonah 2:1  Then Jonah prayed"));
		tap(list(current(a).getView()), 1);
		StartApp.waitForLoad(a);
		assertTrue(StartApp.title(a).startsWith("Jonah 2"));
		assertEquals("1", library(a).getSelectedVerse());
	}

	@Test
	public void songListOpensTheChosenSong()
	{
		MainActivity a = StartApp.start();
		// Hymns is reached only after pressing More on the first screen.
		AppStartTest.click(current(a).getView(), "More");
		idle();
		AppStartTest.openFromContents(a, "Hymns");
		// Home from the opened song book goes to its song list.
		menu(a, android.R.id.home);
		assertTrue(current(a) instanceof SongListFragment);
		assertEquals(Arrays.asList("1  Amazing Grace", "2  The Doxology", "3  Holy, Holy, Holy"), rows(a));
		tap(list(current(a).getView()), 1);
		StartApp.waitForLoad(a);
		String html = StartApp.shownHtml(current(a).getView());
		assertTrue(html, html.contains("Praise God, from whom all blessings flow"));
	}

	@Test
	public void songBookWhoseSongListIsMissingOpensAsABook()
	{
		MainActivity a = StartApp.start();
		// Pointing the song list at a file that does not exist makes Hymns open as plain book
		// text.
		library(a).getBookCollection("KJV").getBook("HYM").setSongListFilename("books/missing.txt");
		AppStartTest.click(current(a).getView(), "More");
		idle();
		AppStartTest.openFromContents(a, "Hymns");
		assertTrue(StartApp.shownHtml(current(a).getView()).contains("Amazing grace"));
	}

	@Test
	public void aboutShowsTheConfiguredText()
	{
		MainActivity a = StartApp.start();
		drawer(a, 402);
		assertTrue(current(a) instanceof AboutFragment);
		assertEquals("About", StartApp.title(a));
		assertTrue(StartApp.shownHtml(current(a).getView()).contains("A sample app with extracts of Jonah"));
	}

	@Test
	public void appIsSharedAsLinkAndAsApkAfterPermission()
	{
		MainActivity a = StartApp.start();
		drawer(a, 300);
		AppStartTest.click(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Share")).getView(), "Share a link");
		idle();
		// The link names the app's package id.
		assertTrue(chosen(a).getStringExtra(Intent.EXTRA_TEXT).contains("id=org.renvaren.app.android.scripture"));

		drawer(a, 300);
		AppStartTest.click(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Share")).getView(), "Share the app file");
		idle();
		// Request code 202 is the storage permission request. The test grants the permission and
		// delivers the result itself before a chooser with the APK is expected.
		assertEquals(202, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(202, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		Uri apk = chosen(a).getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream must point to an existing file named scripture-sample.apk, and the Share
		// dialog must be gone afterwards.
		assertTrue(apk.getPath().endsWith("/scripture-sample.apk") && new File(apk.getPath()).exists());
		assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("Share"));
	}

	@Test
	public void shareOffersOnlyTheEnabledChoice()
	{
		MainActivity a = StartApp.start();
		// With share-apk-file off, the file button is GONE while the link button stays visible.
		library(a).getConfig().setBoolean("share-apk-file", false);
		drawer(a, 300);
		View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Share")).getView();
		assertEquals(View.VISIBLE, AppStartTest.find(dialog, "Share a link").getVisibility());
		assertEquals(View.GONE, AppStartTest.find(dialog, "Share the app file").getVisibility());
	}

	@Test
	public void usersAreAddedListedAndSharedBehindThePin()
	{
		MainActivity a = StartApp.start();
		((ScriptureApp) a.getApplication()).getUsersSettings().setEnabled(true);
		drawer(a, 100);
		drawer(a, 350);
		input(a).setText("9999");
		AppStartTest.click(current(a).getView(), "OK");
		// A wrong PIN sets an error on the field and stays on PinFragment; 1234 is accepted.
		assertEquals("Wrong PIN", input(a).getError());
		assertTrue(current(a) instanceof PinFragment);
		input(a).setText("1234");
		AppStartTest.click(current(a).getView(), "OK");
		idle();
		assertTrue(current(a) instanceof AddUserFragment);
		AppStartTest.click(current(a).getView(), "Add");
		// An empty name is refused with an error.
		assertEquals("Enter a name", input(a).getError());
		input(a).setText("Ruth");
		AppStartTest.click(current(a).getView(), "Add");
		input(a).setText("Ruth");
		AppStartTest.click(current(a).getView(), "Add");
		// The first Ruth was added, so the same name again is refused.
		assertEquals("That name is taken", input(a).getError());

		// The user list sits behind the same PIN check.
		drawer(a, 360);
		input(a).setText("1234");
		AppStartTest.click(current(a).getView(), "OK");
		idle();
		assertTrue(current(a) instanceof UsersFragment);
		assertEquals(Arrays.asList("Ruth"), rows(a));
		menu(a, R.id.menu_share);
		// Unlike the annotation lists, one user shares as the bare name with no trailing newline.
		assertEquals("Ruth", chosen(a).getStringExtra(Intent.EXTRA_TEXT));
		a.onBackPressed();
		idle();
		// Back returns to AddUserFragment, which stayed on the back stack under the PIN and list
		// screens.
		assertTrue(current(a) instanceof AddUserFragment);
		assertEquals("Add user", StartApp.title(a));
	}
}
