/*
 * Base class for reader screens, giving them the shared scripture library, session, preferences
 * and file helper from ScriptureApp. The library is fetched and initialised on first use.
 * Analytics events and sessions are sent only when the library config enables analytics. LoadTask
 * runs the session's startUp on a background thread. On success it waits out any minimum delay and
 * then calls the onContentReady hook; on failure it shows the session's error message.
 */
package org.renvaren.app.android.scripture;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.Time;

import org.renvaren.app.android.common.ActivityHelper;
import org.renvaren.app.android.common.BaseActivity;
import org.renvaren.app.android.scripture.history.HistoryTracker;
import org.renvaren.app.lib.common.analytics.AnalyticsEvent;
import org.renvaren.app.lib.scripture.config.LibraryConfig;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

public abstract class BaseReaderActivity extends BaseActivity {
    /**
     * Cached after the first getBibleLibrary call, so initLibrary runs once for each activity
     * instance.
     */
    private ScriptureLibrary bibleLibrary;
    private DownloadManager downloadManager = null;

    protected ScriptureApp getReaderApplication() {
        return (ScriptureApp)this.getApplicationContext();
    }

    protected ScriptureLibrary getBibleLibrary() {
        if (bibleLibrary == null) {
            bibleLibrary = getReaderApplication().getBibleLibrary();
            initLibrary(bibleLibrary);
        }
        return bibleLibrary;
    }

    protected boolean isReady() {
        return getBibleLibrary().isLoaded();
    }

    protected LibraryConfig getLibraryConfig() {
        return getBibleLibrary().getConfig();
    }

    protected ScriptureSession getReaderState() {
        return getReaderApplication().getScriptureSession();
    }

    /**
     * The system download service is fetched on first use and reused afterwards.
     */
    protected DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager =
                (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }

    /**
     * The event is named by the book id. Its parameters are added only when the book's collection
     * is found, and the chapter parameter is empty when the chapter is null.
     */
    protected void onChapterOpened(Book book, Chapter chapter) {
        if (getLibraryConfig().getAnalyticsConfig().isEnabled()) {
            BookCollection collection = getBibleLibrary().findBookCollection(book);
            AnalyticsEvent ev = new AnalyticsEvent();
            ev.setName(book.getId());
            if (collection != null) {
                String chapterId = (chapter != null) ? chapter.getId() : "";
                ev.addParam("bookCol", collection.getId()).addParam("bookId",
                        book.getId()).addParam("bookAbbrev",
                        book.getAbbreviation()).addParam("chapter", chapterId);
            }
            getReaderApplication().getAnalytics().logEvent(ev);
        }
    }
    protected HistoryTracker getHistoryTracker() {
        return getReaderState().getHistoryTracker();
    }

    /**
     * Both session calls are skipped when analytics is disabled in the library config.
     */
    protected void logAnalyticsStart() {
        if (getLibraryConfig().getAnalyticsConfig().isEnabled()) {
            getReaderApplication().getAnalytics().startSession();
        }
    }

    protected void logAnalyticsEnd() {
        if (getLibraryConfig().getAnalyticsConfig().isEnabled()) {
            getReaderApplication().getAnalytics().endSession();
        }
    }

    /**
     * Called by LoadTask after a successful startUp; subclasses override it to show their content.
     */
    protected void onContentReady() {

    }

    /**
     * Minimum time in milliseconds from LoadTask's start to onContentReady. At 0, no timing or
     * waiting happens.
     */
    protected long getMinDelayMillis() {
        return 0;
    }

    protected class LoadTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Starts as true and is overwritten by startUp's result in doInBackground.
         */
        private boolean loaded = true;
        private String errorMessage = "";
        private long startTime = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. A false result stores the session's error message for
            // onPostExecute to show.
            loaded = getReaderState().startUp();
            if (!loaded) {
                errorMessage = getReaderState().getErrorMessage();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loaded) {
                if (getMinDelayMillis() > 0) {
                    try {
                        Time timer = new Time();
                        timer.setToNow();
                        long currTime = timer.toMillis(false);
                        // For example, with a minimum of 2000, a start at 10000 and now at 10500,
                        // 1500 remains and is slept. If now is 12500, the result is negative and
                        // nothing is slept.
                        long remainingMillis = getMinDelayMillis() - (currTime - startTime);
                        if (remainingMillis > 0) {
                            // The sleep blocks the thread onPostExecute runs on, so onContentReady
                            // follows it.
                            Thread.sleep(remainingMillis);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                onContentReady();
            } else {
                showMessage("Reader", errorMessage);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getMinDelayMillis() > 0) {
                Time timer = new Time();
                timer.setToNow();
                startTime = timer.toMillis(false);
            }
        }
    };

    protected boolean hasFeature(String name) {
        return getLibraryConfig().hasFeature(name);
    }

    @Override
    protected SharedPreferences getAppPreferences() {
        return getReaderApplication().getPreferences();
    }

    @Override
    protected String getPassageTitle() {
        // The current book's name, followed by the chapter number unless the introduction is shown;
        // none without a current book (the contents screen).
        Book book = getBibleLibrary().getCurrentBook();
        Chapter chapter = getBibleLibrary().getCurrentChapter();
        if (book == null) {
            return "";
        }
        return chapter != null ? book.getName() + " " + chapter.getNumberString() : book.getName();
    }

    @Override
    protected ActivityHelper getActivityHelper() {
        return getReaderState().getFileHelper();
    }
}
