/*
 * Wraps a WebView as the app's reader surface. HTML is loaded against the asset folder, and
 * page-defined JavaScript functions are called through javascript: URLs. Page finish, link clicks,
 * scrolls and redraws all go to the one ReaderEventListener held in callback. Both setListener and
 * addJavascriptInterface install a fresh BridgeWebViewClient, so whichever runs last decides the
 * client; calling setListener after addJavascriptInterface drops the bridge injection on API 10
 * and lower. Zoom set-up runs from every constructor and differs by API level.
 */
package org.renvaren.app.android.common.components;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Method;

public class CustomisedWebView extends WebView implements ReaderView {
	/**
	 * Stays null from API 11 up and when the reflective lookup fails; onTouchEvent checks for null
	 * before hiding it.
	 */
	private ZoomButtonsController zoomButtons = null;
	private ReaderEventListener callback = null;
	
	public CustomisedWebView(Context context) {
		super(context);
		initZoom();
	}

	public CustomisedWebView(Context context, AttributeSet set) {
		super(context, set);
		initZoom();
	}
	
	public CustomisedWebView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		initZoom();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initZoom() {
		// Older Android versions require a hack to get the zoom controls
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Pinch zoom stays available while the on-screen zoom buttons are hidden.
			getSettings().setBuiltInZoomControls(true);
			getSettings().setDisplayZoomControls(false);
		} else {
			findZoomButtons();
		}
	}
	
	private void findZoomButtons() {
        try {
                // getMethod finds only public methods; any failure is printed and swallowed, which
                // leaves zoomButtons null.
                Class<?> webview = Class.forName("android.webkit.WebView");
                Method method = webview.getMethod("getZoomButtonsController");
                zoomButtons = (ZoomButtonsController)method.invoke(this);
        } catch(Exception e) {
                e.printStackTrace();
        }
	}

	@Override
	public void reset() {
		// Below API 18 clearView blanks the page; from API 18 up, loading about:blank does the
		// same job.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			clearView();
		} else {
			loadUrl("about:blank");
		}
	}

	@SuppressLint("NewApi") @Override
	public void scrollToY(int pos, boolean animated) {
		// Animates only when asked to, on API 16 and up, driving the scrollY property over 800
		// ms. Every other case jumps at once.
		if (animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Log.i("WebView", "Animated scroll to Y position: " + Integer.toString(pos));
			// The animator drives setScrollY from the current offset to pos, so every frame also
			// passes through onScrollChanged.
			ObjectAnimator animation = ObjectAnimator.ofInt(this, "scrollY", pos);
			animation.setDuration(800);
			animation.start();
		} else {
			Log.i("WebView", "Non-animated scroll to Y position: " + Integer.toString(pos));

			scrollTo(0, pos);
		}
	}

	@Override
	public void loadHtml(String html) {
		loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}
	
	@Override
	public void addJavascriptInterface(ReaderEventListener listener, Object bridgeObject, String bridgeName) {
		callback = listener;
		// Built before the branch because both paths install it; callback is set first so the new
		// client's events reach the new listener.
		BridgeWebViewClient client = new BridgeWebViewClient(bridgeObject, bridgeName);
		// JavaScript has to be on for either bridge path to work.
		enableJavaScript();
		// Above API 10 the native interface is used; at API 10 and lower the client's prompt-based
		// injection, together with JsChromeClient, takes its place.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			addJavascriptInterface(bridgeObject, bridgeName);
			setWebViewClient(client);
		} else {
			// Use the fix and the older API
	        setWebViewClient(client);
	        setWebChromeClient(new JsChromeClient(bridgeObject));
		}
	}

	/**
	 * Left empty, so calling it does not move the view.
	 */
	@Override
	public void scrollToTop() {
	}
	
	@Override
	public void setListener(ReaderEventListener listener) {
		callback = listener;
		// A client without a bridge injects no script but still reports onPageFinished.
		setWebViewClient(new BridgeWebViewClient());
	}
	
	private class BridgeWebViewClient extends JsBridgeClient {
		BridgeWebViewClient() {
			super();
		}
		
		BridgeWebViewClient(Object bridgeObject, String bridgeName) {
			super(bridgeObject, bridgeName);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
	        // super runs any bridge injection before onPageFinished is reported.
	        super.onPageFinished(view, url);
	        // Page-finish events that arrive before a listener is set are dropped.
	        if (callback != null) {
	        	callback.onPageFinished();
	        }
	    }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Stops opening page on external browser
			if (callback != null) {
				// Returning true cancels every navigation the page starts, and the URL goes to
				// onLinkClicked instead.
				callback.onLinkClicked(url);
			}
            // True is returned with no listener too, so in that case the page never navigates at
            // all.
            return true;
        }
	}
	
	@Override
	public void evaluateScript(String script) {
		// The script runs in the current page.
		loadUrl("javascript:" + script);
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void enableJavaScript() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
	}

	/**
	 * Widens the protected framework method to public so callers can read the content's total
	 * scroll height.
	 */
	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	@Override
	public boolean isLoaded() {
		// Content height stays zero until the page has laid out, so a loaded page with no content
		// also counts as not loaded.
		return super.getContentHeight() > 0;
	}

	@Override
	public void disableZoom() {
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);
	}

	@Override
	public void setupControls() {
		// Runs the page's own setupControls(); a page without that function fails the call inside
		// the page only.
		evaluateScript("setupControls()");
	}

	@Override
	public void updateControls() {
		evaluateScript("updateControls()");
	}

	@Override
	public void setTitle(String title) {
		// Backslashes are doubled before quotes are escaped, because the reverse order would
		// double the backslash just added. For example, It's becomes setTitle('It\'s').
		evaluateScript("setTitle('" + title.replace("\\", "\\\\").replace("'", "\\'") + "')");
	}

	@Override
	public void disableOverScroll() {
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	public int getScrollYPosition() {
		return super.getScrollY();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Fires on every invalidation once content exists, so onRedraw can arrive many times.
		if (getContentHeight() > 0 && callback != null) {
			callback.onRedraw();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    super.onScrollChanged(l, t, oldl, oldt);
		if (callback != null) {
			// Every scroll change reports onScroll, including the scrolls that scrollToY makes.
			callback.onScroll();
		}
	}
	
	/**
	 * Always returns true, so the touch is consumed whatever the superclass returns; on old
	 * devices the zoom buttons are hidden again after each touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        if(zoomButtons != null)
                zoomButtons.setVisible(false);
        return true;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void setLayerType(int layerType, Paint paint) {
		// Below API 11 the request is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setLayerType(layerType,paint);
		}
	}
}
