/*
 * Holds the app-wide objects of the scripture reader as an Android application. onCreate builds
 * the library, registers it as app info, and creates common info, settings, annotations and an
 * empty recent-book list. The session and the audio controller are built only on first request and
 * then reused. Recent books form a stack with the newest code at index 0. User settings and
 * features are read from the library's security data and its configuration.
 */
package org.renvaren.app.android.scripture;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.BaseApp;
import org.renvaren.app.android.common.CommonInfo;
import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.common.Session;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.support.Annotations;
import org.renvaren.app.android.scripture.support.Settings;
import org.renvaren.app.lib.common.security.UsersSettings;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

public class ScriptureApp extends BaseApp
{
	private CommonInfo commonInfo = null;
	private Settings settings;
	private ScriptureLibrary bibleLibrary = null;
	private Annotations annotations = null;
	/**
	 * Null until onCreate runs; used as a stack with the newest book code at index 0.
	 */
	private List<String> recentBooks;
	private ScriptureSession session = null;
	private AudioController audioController = null;
	private List<String> contentsHistory = new ArrayList<String>();

	@Override
	public CommonInfo getCommonInfo()
	{
		return commonInfo;
	}

	public void addRecentBook(String bookCode)
	{
		recentBooks.add(0, bookCode);
	}

	@Override
	public JsInterfaceBuilder createJsInterfaceBuilder()
	{
		return new ReaderJsInterfaceBuilder();
	}

	@Override
	public Session getSession()
	{
		return getScriptureSession();
	}

	public ScriptureSession getScriptureSession()
	{
		// Built once, on first request, with this app as its context, which ScriptureSession casts
		// back to ScriptureApp.
		if (session == null)
		{
			session = new ScriptureSession(this);
		}

		return session;
	}

	public boolean areUsersEnabled()
	{
		return getBibleLibrary().getSecurity().getUsers().getSettings().isEnabled();
	}

	@Override
	public UsersSettings getUsersSettings()
	{
		return getBibleLibrary().getSecurity().getUsers().getSettings();
	}

	public ScriptureLibrary getBibleLibrary()
	{
		return bibleLibrary;
	}

	public Annotations getAnnotations()
	{
		return annotations;
	}

	public Settings getSettings()
	{
		return settings;
	}

	public String popRecentBook()
	{
		// Callers must check hasRecentBooks first, because get(0) throws on an empty list.
		String bookCode = recentBooks.get(0);
		recentBooks.remove(0);
		return bookCode;
	}

	public boolean hasRecentBooks()
	{
		// The null check covers calls made before onCreate has created the list.
		return (recentBooks != null && !recentBooks.isEmpty());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		bibleLibrary = new ScriptureLibrary("");
		setAppInfo(bibleLibrary);
		commonInfo = new CommonInfo(this);
		settings = new Settings();
		annotations = new Annotations(this);
		recentBooks = new ArrayList<String>();
	}

	public AudioController getAudioController()
	{
		if (audioController == null)
		{
			audioController = new AudioController(this);
		}

		return audioController;
	}

	public boolean useAudioToolbar()
	{
		return getBibleLibrary().getConfig().hasFeature("audio-toolbar");
	}

	public List<String> getContentsHistory()
	{
		// The contents screens opened below the main screen, the newest first.
		return contentsHistory;
	}

	public boolean hasContentsHistory()
	{
		return !contentsHistory.isEmpty();
	}

	public String getCurrentContentsId()
	{
		// Requires a non-empty history, because get(0) throws on an empty list.
		return contentsHistory.get(0);
	}
}
