/*
 * Robolectric tests that drive MainActivity through whole user tasks. They cover the drawer,
 * settings taking effect on return to the chapter, audio playback and download, the audio toolbar,
 * the SFM editor with undo and saving, state saved on pause, and the storage permission request.
 * Each test starts the app with StartApp.start(), usually opens a book through
 * AppStartTest.openFromContents, then calls activity callbacks directly. It then checks the
 * resulting fragment, toolbar menu, page HTML or preferences. Each interaction is followed by
 * idle() or settle(), so that work posted to the main looper has run before anything is checked. A
 * later StartApp.start() or session startUp() stands for a fresh app start that reads what the
 * earlier steps saved.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.audio.AudioState;
import org.renvaren.app.android.scripture.fragments.AboutFragment;
import org.renvaren.app.android.scripture.fragments.BookViewerFragment;
import org.renvaren.app.android.scripture.fragments.SettingsFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppJobsTest
{
	private static void idle()
	{
		// Runs the tasks already due on the main looper without moving the clock on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets animations end: Robolectric runs computeScroll only when the window is drawn. */
	private static void settle(MainActivity activity) throws Exception
	{
		// Moves the clock on by one second so that timed animation steps, such as the drawer's,
		// come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the window must already be laid out;
		// Bitmap.createBitmap rejects a zero width or height.
		root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		// Runs whatever the draw pass posted.
		idle();
	}

	private static Menu toolbarMenu(MainActivity activity)
	{
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private static String page(MainActivity activity)
	{
		// The HTML shown by the current fragment's view, as StartApp extracts it.
		return StartApp.shownHtml(StartApp.currentFragment(activity).getView());
	}

	private static ScriptureSession session(MainActivity activity)
	{
		// The application-wide session, which the tests use to run start-up again.
		return ((ScriptureApp) activity.getApplication()).getScriptureSession();
	}

	private static PopupWindow latestPopup()
	{
		// The most recent popup the application showed. Tests dismiss each popup before opening
		// the next, so this always refers to the new one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Home in the toolbar opens the drawer, which must list every sample feature in order, each
	 * with an icon. Choosing About shows that screen and closes the drawer.
	 */
	@Test
	public void drawerOpensFromTheToolbarWithTheSampleFeatures() throws Exception
	{
		MainActivity activity = StartApp.start();
		// android.R.id.home is the toolbar's navigation button.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// settle, not idle, because the drawer slides open by animation and finishes only on a
		// drawn frame.
		settle(activity);
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
		{
			assertNotNull(menu.getItem(i).getIcon());
			titles.add(menu.getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("Contents", "Search", "Layout", "History", "Bookmarks", "Notes", "Highlights",
				"Share app", "Settings", "Text appearance", "About"), titles);
		// Item 402 is the entry that the test expects to open AboutFragment;
		// onNavigationItemSelected returns true when it handles the item.
		assertTrue(activity.onNavigationItemSelected(menu.findItem(402)));
		settle(activity);
		assertTrue(StartApp.currentFragment(activity) instanceof AboutFragment);
		assertEquals("About", StartApp.title(activity));
		assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
	}

	/**
	 * A settings change made away from the chapter must show when Back returns to it. Changing the
	 * book selection mode must restart the activity.
	 */
	@Test
	public void settingsChangeIsAppliedWhenBackReturnsToTheChapter() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		// Verse numbers are on at first, so the page has verse anchors.
		assertTrue(page(activity).contains("<a class=\"v\" href=\"v:1\">"));
		NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
		// Item 400 opens SettingsFragment, as the next assertion checks.
		activity.onNavigationItemSelected(navigation.getMenu().findItem(400));
		idle();
		assertTrue(StartApp.currentFragment(activity) instanceof SettingsFragment);
		assertEquals("Settings Edit", StartApp.title(activity));
		// Edit on a screen without the chapter ends at once.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		assertFalse(activity.getBibleLibrary().isEditing());
		assertEquals("Settings Edit", StartApp.title(activity));
		AppStartTest.click(StartApp.currentFragment(activity).getView(), "Verse numbers");
		// The toggle writes both the shared preference and the library configuration at once,
		// before the screen is left.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("verse-numbers", true));
		assertFalse(activity.getBibleLibrary().getConfig().getBoolean("show-verse-numbers"));

		activity.onBackPressed();
		idle();
		assertTrue(StartApp.currentFragment(activity) instanceof BookViewerFragment);
		assertTrue(StartApp.title(activity).startsWith("Jonah"));
		String html = page(activity);
		// The page is rendered again on return: the text is still there, but the verse anchors are
		// gone.
		assertTrue(html, html.contains("came unto Jonah") && !html.contains("class=\"v\""));

		// Another book selection mode rebuilds the toolbar: the activity starts afresh.
		activity.onNavigationItemSelected(navigation.getMenu().findItem(400));
		idle();
		// The spinner is taken as the view right after the "Book selection" title in the same
		// parent, so this relies on that layout order. Index 1 is the choice stored as "none".
		View title = AppStartTest.find(StartApp.currentFragment(activity).getView(), "Book selection");
		ViewGroup items = (ViewGroup) title.getParent();
		((Spinner) items.getChildAt(items.indexOfChild(title) + 1)).setSelection(1);
		settle(activity);
		assertEquals("none", PreferenceManager.getDefaultSharedPreferences(activity).getString("book-selection", ""));
		// The activity finishes and starts a new MainActivity to rebuild its toolbar.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The border rule is in the page by default and is gone after "Page border" is toggled and
	 * Back returns to the chapter.
	 */
	@Test
	public void pageBorderSettingDrawsTheBorderExactlyWhenOn() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		// Only the start of the body rule is matched, so the test does not depend on the rest of
		// the rule.
		String border = "body{border:1px solid #999";
		assertTrue(page(activity).contains(border));
		NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
		activity.onNavigationItemSelected(navigation.getMenu().findItem(400));
		idle();
		AppStartTest.click(StartApp.currentFragment(activity).getView(), "Page border");
		activity.onBackPressed();
		idle();
		assertFalse(page(activity).contains(border));
	}

	/**
	 * The audio menu item shows the player and starts playback, and its partner item hides the
	 * player and stops it. The settings popup leads to a speed dialog whose choice is written to
	 * both the preferences and the configuration.
	 */
	@Test
	public void audioMenuShowsAndHidesThePlayerAndItsSettingsSetTheSpeed() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		AudioController audio = ((ScriptureApp) activity.getApplication()).getAudioController();
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_show_audio).isVisible());
		// Every media source reports a 1000 ms duration and no preparation delay, so the player
		// can prepare without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_audio));
		idle();
		assertTrue(audio.isVisible());
		// Playback is checked only after onPageLoaded, the callback that runs when a page has been
		// shown.
		activity.onPageLoaded();
		idle();
		assertEquals(AudioState.PLAYING, audio.getState());
		// The show and hide items swap places in the toolbar menu.
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_hide_audio).isVisible());
		assertFalse(toolbarMenu(activity).findItem(R.id.menu_show_audio).isVisible());

		// Opens a popup list whose first row shows the current speed.
		activity.onShowAudioSettingsMenu(activity.findViewById(R.id.toolbar));
		idle();
		ListView speedMenu = (ListView) latestPopup().getContentView();
		assertEquals("Audio speed: 1.0x", speedMenu.getAdapter().getItem(0));
		speedMenu.performItemClick(null, 0, 0);
		idle();
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 4 of the speed dialog is 1.5x. The choice is stored as the string "1.5" and as a
		// float feature.
		assertEquals("1.5x", choices.getListView().getAdapter().getItem(4));
		choices.getListView().performItemClick(null, 4, 4);
		idle();
		assertEquals("1.5", PreferenceManager.getDefaultSharedPreferences(activity).getString("audio-speed", ""));
		assertEquals(1.5f, activity.getBibleLibrary().getConfig().getFeatures().getValue("audio-speed"), 0f);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_audio));
		idle();
		assertFalse(audio.isVisible());
		// Hiding stops playback as well as hiding the view.
		assertEquals(AudioState.OFF, audio.getState());
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_show_audio).isVisible());
	}

	/**
	 * Audio given as a URL is fetched through DownloadManager while playback waits in PAUSED. Once
	 * the download completes it plays from the local copy, and later showings reuse that copy
	 * without a new request.
	 */
	@Test
	public void audioGivenAsAUrlIsDownloadedOnceThenPlaysFromTheCopy() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "3 John");
		AudioController audio = ((ScriptureApp) activity.getApplication()).getAudioController();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_audio));
		activity.onPageLoaded();
		idle();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// The activity keeps the download id in the configuration, and the test uses it to find
		// the shadow request.
		long id = activity.getBibleLibrary().getConfig().getDownloadId();
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
		assertEquals("http://localhost:8000/3JN1.mp3", request.getUri().toString());
		assertEquals(AudioState.PAUSED, audio.getState());

		// The host's part: the file arrives, the download succeeds and is announced.
		File copy = new File(request.getDestination().getPath());
		// The destination's parent folders may not exist in the test file system, so they are
		// created before the file.
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The id extra lets the receiver match this broadcast to its request.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		assertEquals(AudioState.PLAYING, audio.getState());
		assertEquals(copy.getPath(), audio.getPlayer().getPath());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_audio));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_audio));
		idle();
		assertEquals(AudioState.PLAYING, audio.getState());
		// A second showing finds the copy, so the request count stays at one.
		assertEquals(1, downloads.getRequestCount());
	}

	/**
	 * With the audio toolbar flag set, the toolbar holds a web view bar. Its links open the book
	 * and chapter popups, and its settings action opens the speed menu.
	 */
	@Test
	public void audioToolbarHoldsTheAudioBarWhoseLinksOpenTheSelectors() throws Exception
	{
		// Sets the flag on the library of a first start, so that the second start builds its
		// toolbar with the audio bar.
		StartApp.start().getBibleLibrary().getConfig().setBoolean("audio-toolbar", true);
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		ViewGroup controls = (ViewGroup) activity.findViewById(R.id.toolbar_controls);
		assertEquals(2, controls.getChildCount());
		// Child 1 of the toolbar controls is the audio bar web view.
		CustomisedWebView bar = (CustomisedWebView) controls.getChildAt(1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		String html = shadowOf(bar).getLastLoadDataWithBaseURL().data;
		// The bar's page must define the script functions that set up, refresh and title the
		// controls.
		assertTrue(html, html.contains("function setupControls()") && html.contains("function updateControls()")
				&& html.contains("function setTitle(t)"));
		// After loading, the title is pushed in through a javascript: URL carrying the chapter's
		// title.
		assertEquals("javascript:setTitle('Jonah 1')", shadowOf(bar).getLastLoadedUrl());

		WebView view = bar;
		// Calls the bar's WebViewClient directly with link URLs: B gives a popup that includes "3
		// John", and C gives one that includes "Jonah 1".
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/B");
		idle();
		assertTrue(latestPopup().isShowing());
		assertNotNull(AppStartTest.find(latestPopup().getContentView(), "3 John"));
		// Dismissed so that the next latestPopup is the one C opens.
		latestPopup().dismiss();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/C");
		idle();
		assertTrue(latestPopup().isShowing());
		assertNotNull(AppStartTest.find(latestPopup().getContentView(), "Jonah 1"));
		latestPopup().dismiss();

		// The bar's settings button (page script) opens the audio speed menu.
		((ScriptureApp) activity.getApplication()).getAudioController().showSettings();
		idle();
		assertEquals("Audio speed: 1.0x", ((ListView) latestPopup().getContentView()).getAdapter().getItem(0));
	}

	/**
	 * Depth-first search for the first EditText under a view, returning null when there is none.
	 * The loop's instanceof test stops at views that are not groups.
	 */
	private static EditText editor(View view)
	{
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			EditText found = editor(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Editing with the permission already granted: markers are inserted at the cursor, then undone
	 * and redone. Done saves the book so that the next start loads the edited text.
	 */
	@Test
	@Config(qualifiers = "w900dp-h600dp-xhdpi")
	public void editorInsertsMarkersUndoesAndSavesTheBookThatTheNextStartLoads() throws Exception
	{
		MainActivity activity = StartApp.start();
		// There is no Edit item before a book is open.
		assertFalse(toolbarMenu(activity).findItem(R.id.menu_edit).isVisible());
		// Granting storage up front lets Done save without the permission request that the last
		// test covers.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppStartTest.openFromContents(activity, "Jonah");
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_edit).isVisible());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		idle();
		EditText text = editor(StartApp.currentFragment(activity).getView());
		// The editor holds the chapter's SFM source, starting with its section heading.
		assertTrue(text.getText().toString().startsWith("\\s Jonah flees"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDone).getVisibility());
		// While editing, Done shows and the toolbar controls are hidden; Add takes the place of
		// Edit.
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_controls).getVisibility());
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_add).isVisible());
		assertFalse(toolbarMenu(activity).findItem(R.id.menu_edit).isVisible());

		// The cursor is set to 0 so the paragraph marker goes before the heading.
		text.setSelection(0);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_paragraph));
		assertTrue(text.getText().toString().startsWith("\\p \\s Jonah"));
		idle();
		// Undo is checked only after idle, once posted menu updates have run.
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_undo).isVisible());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_undo));
		assertTrue(text.getText().toString().startsWith("\\s Jonah"));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_redo));
		assertTrue(text.getText().toString().startsWith("\\p \\s Jonah"));
		// Appends a new verse 18 at the end of the chapter.
		text.append("\n\\v 18 And Jonah wrote it down.");

		activity.findViewById(R.id.btnDone).performClick();
		idle();
		assertFalse(activity.getBibleLibrary().isEditing());
		// Done is removed from the layout, not merely hidden.
		assertNull(activity.findViewById(R.id.btnDone));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_controls).getVisibility());
		assertTrue(page(activity).contains("And Jonah wrote it down."));
		// The book's file is named JON-KJV.sfm, in the "Scripture Editor" folder of the app's
		// external files directory.
		File saved = new File(activity.getExternalFilesDir(null), "Scripture Editor/JON-KJV.sfm");
		// Read as UTF-8 to check that the raw SFM line was written.
		assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("\\v 18 And Jonah wrote it down."));

		// Pause, then start up again, so the next start reads the books afresh and must pick up
		// the saved file.
		activity.onPause();
		assertTrue(session(activity).startUp());
		MainActivity next = StartApp.start();
		assertTrue(page(next), page(next).contains("And Jonah wrote it down."));
	}

	/**
	 * Undo stays hidden until the text changes, and shows once it does and the looper has run.
	 */
	@Test
	@Config(qualifiers = "w600dp-h900dp-xhdpi")
	public void undoShowsAsSoonAsTheEditedTextChanges() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		idle();
		assertFalse(toolbarMenu(activity).findItem(R.id.menu_undo).isVisible());
		editor(StartApp.currentFragment(activity).getView()).append(" Amen");
		idle();
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_undo).isVisible());
	}

	/**
	 * Leaving the editor for settings ends the edit, saves it and restores the reader toolbar.
	 * Going home while editing also ends the edit.
	 */
	@Test
	public void editLeftForSettingsIsSavedAndTheReaderComesBackWithItsToolbar() throws Exception
	{
		MainActivity activity = StartApp.start();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppStartTest.openFromContents(activity, "Jonah");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		editor(StartApp.currentFragment(activity).getView()).append("\n\\v 18 And Jonah wrote it down.");
		NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
		activity.onNavigationItemSelected(navigation.getMenu().findItem(400));
		idle();
		// Clicks the "Editor" setting before Back. The edit must still end, be saved and show in
		// the page.
		AppStartTest.click(StartApp.currentFragment(activity).getView(), "Editor");
		activity.onBackPressed();
		idle();
		assertFalse(activity.getBibleLibrary().isEditing());
		assertNull(activity.findViewById(R.id.btnDone));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_controls).getVisibility());
		assertTrue(page(activity).contains("And Jonah wrote it down."));
		assertTrue(new File(activity.getExternalFilesDir(null), "Scripture Editor/JON-KJV.sfm").exists());

		// Home while editing: the edit ends before the contents screen leaves no book current.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		// Item 100 opens the contents screen. No idle is needed, because editing ends within the
		// call.
		activity.onNavigationItemSelected(navigation.getMenu().findItem(100));
		assertFalse(activity.getBibleLibrary().isEditing());
	}

	/**
	 * onPause writes the reading settings to preferences and asks for a backup only when something
	 * changed. A new start-up reloads the configuration and then applies the saved font size.
	 */
	@Test
	public void pauseSavesReadingStateAndRequestsABackupAndTheNextStartReadsItBack() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		activity.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(20, prefs.getInt("font-size", 0));
		assertEquals(18, prefs.getInt("contents-font-size", 0));
		assertEquals("Normal", prefs.getString("color-theme", ""));
		assertEquals("single-pane", prefs.getString("current-layout", ""));
		assertEquals("KJV", prefs.getString("layout-single-bc", ""));
		assertEquals("WEB", prefs.getString("layout-two-pane-bc2", ""));
		BackupManager backup = new BackupManager(activity);
		assertEquals(1, shadowOf(backup).getDataChangedCount());
		activity.onPause();
		// A second pause with nothing changed does not request another backup.
		assertEquals(1, shadowOf(backup).getDataChangedCount());
		// A font size change is written at once and counts as a change.
		activity.onFontSizeChanged(26);
		assertEquals(26, prefs.getInt("font-size", 0));
		assertEquals(2, shadowOf(backup).getDataChangedCount());

		// A new start reads the configuration again, then the saved font size.
		assertTrue(session(activity).startUp());
		// startUp rebuilds the configuration, so its own size of 20 is back until the preferences
		// are applied.
		assertEquals(20, activity.getBibleLibrary().getConfig().getFontSize());
		// The next activity start applies the saved 26, which shows in the page CSS.
		assertTrue(page(StartApp.start()).contains("body{font-size:26px}"));
	}

	/**
	 * Without the storage permission, Done asks for it with request code 201 and saves nothing.
	 * The save happens once the grant comes back through onRequestPermissionsResult.
	 */
	@Test
	public void doneAsksForTheStoragePermissionAndSavesTheBookWhenItIsGranted() throws Exception
	{
		MainActivity activity = StartApp.start();
		AppStartTest.openFromContents(activity, "Jonah");
		File saved = new File(activity.getExternalFilesDir(null), "Scripture Editor/JON-KJV.sfm");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		activity.findViewById(R.id.btnDone).performClick();
		assertFalse(saved.exists());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(201, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The permission is granted in the shadow as well as being reported in the result array.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(201, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(saved.exists());
	}
}
