/*
 * Runs the app under Robolectric with native graphics on a 360x640dp xhdpi screen and reports what
 * the first screen shows. start builds MainActivity through its full setup, then waitForLoad
 * drains the main looper until isReady holds or twenty seconds pass. The test finds the fragment
 * in the activity's container and prints the toolbar's visible text. It then prints the HTML of
 * the first shown WebView, reduced to words, or the fragment's visible TextViews if that gives
 * nothing, and draws the window into target/screen.png. UserDataJobsTest reuses start,
 * waitForLoad, currentFragment, title and shownHtml.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): launches the app as Android would, waits for the load, prints the
 * screen's title and what the first screen shows, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	static MainActivity start()
	{
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// before loading is awaited.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitForLoad(controller.get());
		return controller.get();
	}

	static void waitForLoad(MainActivity activity)
	{
		// LoadTask runs on a background thread and finishes on the main looper.
		long end = System.currentTimeMillis() + 20000;
		// The do-while idles at least once even when the activity is already ready, and yield
		// gives the loader thread a turn between idles. After twenty seconds it returns without
		// failing, and callers' own asserts see the unfinished state.
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		while (!activity.isReady() && System.currentTimeMillis() < end);
		// Runs whatever the loader posted to the main looper after the loop's last idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Fragment currentFragment(MainActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentById(activity.getContainerId());
	}

	static String title(MainActivity activity)
	{
		StringBuilder title = new StringBuilder();
		collectText(activity.findViewById(R.id.toolbar), title);
		return title.toString().trim();
	}

	private static void collectText(View view, StringBuilder out)
	{
		// Visibility is checked only on TextViews; invisible groups are still walked. Each text is
		// followed by a space, which title's trim removes at the end.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
		{
			out.append(((TextView) view).getText()).append(' ');
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static String shownHtml(View view)
	{
		// Only data from the last loadDataWithBaseURL counts, so a WebView without it gives null
		// and the depth-first search goes on to later children.
		if (view instanceof WebView && view.isShown())
		{
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
					? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : null;
			if (html != null)
			{
				return html;
			}
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				String html = shownHtml(((ViewGroup) view).getChildAt(i));
				if (html != null)
				{
					return html;
				}
			}
		}
		return null;
	}

	static void screenshot(MainActivity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out to a non-zero size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Areas that nothing paints come out white in the PNG rather than transparent.
		bitmap.eraseColor(Color.WHITE);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
	}

	@Test
	public void startApp() throws Exception
	{
		MainActivity activity = start();
		Fragment fragment = currentFragment(activity);
		assertNotNull("no first screen", fragment);
		System.out.println("Title: " + title(activity));
		System.out.println("Screen: " + fragment.getClass().getSimpleName());
		String html = fragment.getView() != null ? shownHtml(fragment.getView()) : null;
		// The leading (?s) covers both alternatives, so style and script blocks spanning lines are
		// removed whole. Tags then become spaces and runs of spaces collapse, so "<p>Jonah
		// <b>1</b></p>" gives "Jonah 1".
		String text = html != null ? html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", "")
				.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim() : "";
		// Also used when the HTML held only tags and whitespace.
		if (text.isEmpty() && fragment.getView() != null)
		{
			StringBuilder shown = new StringBuilder();
			collectText(fragment.getView(), shown);
			text = shown.toString().trim();
		}
		System.out.println("Shows: " + text);
		screenshot(activity, new File("target/screen.png"));
		System.out.println("Picture: target/screen.png");
	}
}
