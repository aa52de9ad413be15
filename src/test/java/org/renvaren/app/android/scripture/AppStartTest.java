/*
 * Exercises the app's start under Robolectric: the main screen's layout, opening a chapter from
 * the contents screen, saving and resuming the reading place across a pause, and the error shown
 * when the configuration cannot be found. Each test launches through StartApp and then reads the
 * current fragment and the title back from it. The view-search helpers find, click and
 * openFromContents are package-level so that ReadingJobsTest drives the contents screen the same
 * way. The resume test relies on the first activity's saved preferences still being there when the
 * second activity starts.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.fragments.BookViewerFragment;
import org.renvaren.app.android.scripture.fragments.ContentsFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	/** An app whose assets hold no configuration file. */
	public static class NoConfigApp extends ScriptureApp
	{
		/**
		 * Hands back the system resources' asset manager instead of the app's own, so the
		 * configuration lookup sees none of the app's asset files.
		 */
		@Override
		public AssetManager getAssets()
		{
			return Resources.getSystem().getAssets();
		}
	}

	/**
	 * Fails with the text it looked for when nothing matches, instead of a null pointer, then
	 * clicks the first match.
	 */
	static void click(View view, String text)
	{
		View found = find(view, text);
		assertNotNull("no view shows " + text, found);
		found.performClick();
	}

	/**
	 * Depth-first search that checks the view itself first and then its children in index order,
	 * returning the first TextView whose text starts with the prefix. Because it matches on
	 * prefix, "Jonah" also matches "Jonah, two versions" if that one comes first. Returns null
	 * when nothing in the tree matches.
	 */
	static View find(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	static BookViewerFragment openFromContents(MainActivity activity, String item)
	{
		// The current fragment must be a contents screen that shows the item; the cast below
		// throws ClassCastException if the click opens anything but a book viewer.
		click(StartApp.currentFragment(activity).getView(), item);
		StartApp.waitForLoad(activity);
		return (BookViewerFragment) StartApp.currentFragment(activity);
	}

	@Test
	public void launchBuildsTheMainScreenFromTheAppLayout()
	{
		MainActivity activity = StartApp.start();
		assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
		assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		assertNotNull(activity.findViewById(activity.getContainerId()));
		NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
		assertNotNull(navigation.getHeaderView(0).findViewById(R.id.navImage));
		assertTrue(navigation.getMenu().size() > 0);
	}

	@Test
	public void startShowsContentsThenTheChosenChapter()
	{
		MainActivity activity = StartApp.start();
		assertTrue(StartApp.currentFragment(activity) instanceof ContentsFragment);
		BookViewerFragment viewer = openFromContents(activity, "Jonah");
		String html = StartApp.shownHtml(viewer.getView());
		assertTrue(html, html.contains("came unto Jonah the son of Amittai"));
		assertTrue(StartApp.title(activity).contains("Jonah"));
	}

	@Test
	public void pauseSavesTheChapterAndTheNextStartResumesIt()
	{
		MainActivity activity = StartApp.start();
		openFromContents(activity, "Jonah");
		// Acts as if the pager had turned to position 2, which the checks below read back as
		// chapter 2 of JON.
		activity.onPageSelected(2);
		StartApp.waitForLoad(activity);
		activity.onPause();
		assertEquals("JON", PreferenceManager.getDefaultSharedPreferences(activity).getString("book", ""));
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("chapter", -1));

		// Preferences stay in the same application across both starts, so this launch reads what
		// onPause saved and opens straight into the viewer.
		MainActivity next = StartApp.start();
		assertTrue(StartApp.currentFragment(next) instanceof BookViewerFragment);
		String html = StartApp.shownHtml(StartApp.currentFragment(next).getView());
		assertTrue(html, html.contains("his God out of the fish"));
	}

	@Test
	@Config(application = NoConfigApp.class)
	public void missingConfigurationIsReported()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StartApp.waitForLoad(activity);
		// Runs the main looper until an AlertDialog is showing, for at most 10000 ms; after the
		// deadline, the assertion inside the loop ends the test.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
				|| !(ShadowDialog.getLatestDialog() instanceof AlertDialog))
		{
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue("no error shown", System.currentTimeMillis() < end);
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Configuration file not found",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(activity.isReady());
		// The positive button must dismiss the error; the loop then checks that no dialog shown
		// during the test is still on screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		for (Dialog shown : ShadowDialog.getShownDialogs())
		{
			assertFalse("a dialog stays on screen", shown.isShowing());
		}
	}
}
