/*
 * Callback base class whose reader view event handlers all do nothing; subclasses override only
 * the events they need.
 */
package org.renvaren.app.android.common.components;

public class ReaderEventListener {
    public void onPageFinished() { }

    public void onError(String url) { }

    public void onLinkClicked(String linkId) { }

    public void onRedraw() { }

    public void onScroll() { }

}
