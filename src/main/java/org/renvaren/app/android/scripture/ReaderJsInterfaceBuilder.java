package org.renvaren.app.android.scripture;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.scripture.reader.ReaderController;

public class ReaderJsInterfaceBuilder extends JsInterfaceBuilder {

    public Object createJsInterface(Context context, ReaderController controller) {
        return new JsInterfaceForWebView(context, controller);
    }

    /**
     * Methods marked JavascriptInterface can be called from page script under the name given when
     * the object is added. WebView runs them on its own background thread, not the UI thread. Each
     * one forwards its string arguments unchanged to the controller.
     */
    public class JsInterfaceForWebView {
        ReaderController controller;
        Context context;

        JsInterfaceForWebView(Context context, ReaderController controller) {
            this.context = context;
            this.controller = controller;
        }

        @JavascriptInterface
        public void finishedUpdatingVersePositions() {
            controller.onVersePositionsUpdated();
        }

        @JavascriptInterface
        public void addVersePosition(String verseNum, String paragraphNum, String yPos) {
            controller.onVersePosition(verseNum, paragraphNum, yPos);
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(String verseNum, String yPos, String heading) {
            controller.onSectionHeadingPosition(verseNum, yPos, heading);
        }

        @JavascriptInterface
        public void scrollToYPos(String yPos, String highlightId) {
            controller.onScrollToYPosition(yPos, highlightId);
        }

        @JavascriptInterface
        public void showToast(String msg) {
            controller.showToastMessage(context, msg);
        }

        @JavascriptInterface
        public void log(String message) {
            controller.logMessage(message);
        }

   }
}
