/*
 * Holds at most one AudioPlayer, along with the visible, pending and state values that the reader
 * and the toolbar bar read. show marks the audio as visible with a play pending. play then
 * resolves the current chapter's audio name (or the picture book's), waits for a download when the
 * name is a URL, and rebuilds the player only when the path changes. Every state change passes
 * through setState, which refreshes the bar. Calls from the bar's script are posted to the
 * main-thread handler before they touch the player.
 */
package org.renvaren.app.android.scripture.audio;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.common.components.ReaderEventListener;
import org.renvaren.app.android.common.components.ReaderView;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * The app-wide audio player state: plays the current chapter's audio asset (book audio for picture
 * books) and drives the toolbar audio bar. Showing the audio means playing it as soon as a page is
 * ready. Audio given as a URL plays from its downloaded copy, which is downloaded when first asked for.
 */
public class AudioController
{
	/**
	 * The page script reaches this controller under the name "audio" registered in createAudioBar.
	 * isPlaying picks the symbol of the play/pause link, setTitle fills the element "t", and the
	 * settings link calls showSettings.
	 */
	private static final String BAR_HTML = "<html><head><style>body{margin:0;background:transparent;color:#fff;"
			+ "font:16px sans-serif;white-space:nowrap;overflow:hidden;line-height:48px}"
			+ "a{color:#fff;text-decoration:none;padding:0 8px}</style><script>"
			+ "function setupControls(){updateControls();}"
			+ "function updateControls(){document.getElementById('p').innerHTML=audio.isPlaying()?'&#10073;&#10073;':'&#9654;';}"
			+ "function setTitle(t){document.getElementById('t').textContent=t;}"
			+ "</script></head><body onload=\"setupControls()\">"
			+ "<a id=\"p\" href=\"javascript:audio.toggle()\">&#9654;</a><a id=\"t\" href=\"B\"></a>"
			+ "<a href=\"C\">&#9662;</a><a href=\"javascript:audio.showSettings()\">&#9881;</a></body></html>";

	private final ScriptureApp app;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioPlayer player;
	/**
	 * Starts OFF. show moves it to PAUSED, a successful play to PLAYING, stop back to PAUSED, and
	 * hide to OFF.
	 */
	private AudioState state = AudioState.OFF;
	private boolean visible;
	/**
	 * Set by show and by a play that has to wait for a download; cleared at the start of play and
	 * by hide. onDownloadComplete plays only while it is set.
	 */
	private boolean playPending;
	/**
	 * The URL last enqueued, so that repeated plays of the same URL enqueue it once. It is cleared
	 * when any download completes.
	 */
	private String download;
	private CustomisedWebView audioBar;
	/**
	 * The context that built the bar; showSettings casts it to AudioListener.
	 */
	private Context barContext;

	public AudioController(Context context)
	{
		app = (ScriptureApp) context.getApplicationContext();
	}

	public void show()
	{
		visible = true;
		playPending = true;
		// Only OFF moves to PAUSED, so calling show while audio plays keeps the PLAYING state.
		if (state == AudioState.OFF)
		{
			setState(AudioState.PAUSED);
		}
	}

	public void hide()
	{
		// The player is paused, not released, so a later play of the same path continues from the
		// same point.
		stop();
		visible = false;
		playPending = false;
		setState(AudioState.OFF);
	}

	public void stop()
	{
		if (player != null)
		{
			player.pause();
		}
		if (state == AudioState.PLAYING)
		{
			setState(AudioState.PAUSED);
		}
	}

	// Plays the audio of the library's current chapter, from where it was paused.
	public void play()
	{
		playPending = false;
		ScriptureLibrary library = app.getBibleLibrary();
		Book book = library.getCurrentBook();
		// A picture book's audio name comes from the book, otherwise from the current chapter.
		// With no current chapter the name is "", which skips playing.
		String name = Book.isPictureBook(book) ? book.getAudioFilename()
				: (library.getCurrentChapter() != null ? library.getCurrentChapter().getAudioFilename() : "");
		if (name.contains("://"))
		{
			File copy = copyOf(name);
			if (!copy.exists())
			{
				// The play waits for the download, which is asked for once.
				if (!name.equals(download))
				{
					download = name;
					// The download id is stored in the config, and the download manager writes
					// directly to the copy's path.
					library.getConfig().setDownloadId(((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
							.enqueue(new DownloadManager.Request(Uri.parse(name)).setDestinationUri(Uri.fromFile(copy))));
				}
				// Returning here leaves the state as it was; onDownloadComplete retries play once
				// the copy exists.
				playPending = true;
				return;
			}
			name = copy.getPath();
		}
		if (name.length() > 0)
		{
			// The configured name is the asset path, e.g. "audio/JON1.mp3", or the copy's path.
			try
			{
				// A new player is made only for a different path, and the old one is released
				// first so its MediaPlayer is freed. The same path reuses the player and resumes
				// it.
				if (player == null || !player.getPath().equals(name))
				{
					if (player != null)
					{
						player.release();
					}
					player = new AudioPlayer(app, name);
					// The configured speed is stored before play; AudioPlayer applies it after
					// starting.
					player.setSpeed(library.getConfig().getFeatures().getValue("audio-speed"));
				}
				player.play();
				// Reached only when construction and play both succeed. After an exception the
				// state is left unchanged.
				setState(AudioState.PLAYING);
			}
			catch (Exception e)
			{
				// The platform player reports unreadable media with checked and runtime errors.
				Log.e("Audio", "Cannot play " + name + ": " + e.getMessage());
			}
		}
	}

	private void setState(AudioState state)
	{
		this.state = state;
		if (audioBar != null)
		{
			// The bar is null until createAudioBar runs, so state changes before that update only
			// the field.
			audioBar.updateControls();
		}
	}

	public boolean isVisible()
	{
		return visible;
	}

	public AudioPlayer getPlayer()
	{
		return player;
	}

	public boolean isPlayPending()
	{
		return playPending;
	}

	public AudioState getState()
	{
		return state;
	}

	/**
	 * The toolbar audio bar: title link "B" (book) and "C" (chapter) go to the view's listener;
	 * play/pause and the settings button call this controller's script methods under the name "audio".
	 */
	public ReaderView createAudioBar(ScriptureLibrary library, Context context)
	{
		barContext = context;
		audioBar = new CustomisedWebView(context);
		audioBar.addJavascriptInterface(new ReaderEventListener(), this, "audio");
		audioBar.loadHtml(BAR_HTML);
		return audioBar;
	}

	@JavascriptInterface
	public boolean isPlaying()
	{
		// The bar's script reads this to choose between the play and the pause symbol.
		return state == AudioState.PLAYING;
	}

	@JavascriptInterface
	public void toggle()
	{
		// Page script runs on the WebView's thread; the player is driven from the main thread.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// From PAUSED or OFF, show sets playPending and moves OFF to PAUSED; play then
				// clears playPending and starts the audio.
				if (state == AudioState.PLAYING)
				{
					stop();
				}
				else
				{
					show();
					play();
				}
			}
		});
	}

	@JavascriptInterface
	public void showSettings()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				((AudioListener) barContext).onShowAudioSettingsMenu(audioBar);
			}
		});
	}

	// A finished download may be the audio that was asked for before it was on the device.
	public void onDownloadComplete(String uri)
	{
		download = null;
		// Three conditions must all hold: a play is still waiting, the audio is shown, and this
		// URL's copy is on the device.
		if (playPending && visible && copyOf(uri).exists())
		{
			play();
		}
	}

	// The downloaded copy of an audio URL, in the app's own files folder.
	private File copyOf(String url)
	{
		// The file name is the URL's last path segment, placed in getExternalFilesDir(null).
		return new File(app.getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
	}
}
