package org.renvaren.app.android.scripture;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.scripture.reader.ReaderController;

public class ReaderJsInterfaceBuilder extends JsInterfaceBuilder {

    public Object createJsInterface(Context context, ReaderController session) {
        return new JsInterfaceForWebView(context, session);
    }

    /**
     * Methods marked JavascriptInterface can be called from page script under the name given when
     * the object is added. WebView runs them on its own background thread, not the UI thread. Each
     * one forwards its string arguments unchanged to the session.
     */
    public class JsInterfaceForWebView {
        ReaderController session;
        Context context;

        JsInterfaceForWebView(Context context, ReaderController session) {
            this.context = context;
            this.session = session;
        }

        @JavascriptInterface
        public void finishedUpdatingVersePositions() {
            session.onVersePositionsUpdated();
        }

        @JavascriptInterface
        public void addVersePosition(String verseNum, String paragraphNum, String Ypos) {
            session.onVersePosition(verseNum, paragraphNum, Ypos);
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(String verseNum, String Ypos, String heading) {
            session.onSectionHeadingPosition(verseNum, Ypos, heading);
        }

        @JavascriptInterface
        public void scrollToYPos(String Ypos, String highlightId) {
            session.onScrollToYPosition(Ypos, highlightId);
        }

        @JavascriptInterface
        public void showToast(String msg) {
            session.showToastMessage(context, msg);
        }

        @JavascriptInterface
        public void log(String message) {
            session.logMessage(message);
        }

   }
}
