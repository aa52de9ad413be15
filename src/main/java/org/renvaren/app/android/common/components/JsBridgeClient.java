/*
 * On API 10 and lower, after each page finishes, defines a JavaScript object named bridgeName
 * whose stubs pass calls to Java through prompt() with a "_gbjsfix:" prefixed JSON message. It
 * then calls the page's android_init(). With the no-argument constructor, or above API 10, page
 * finish does nothing.
 */
package org.renvaren.app.android.common.components;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

public class JsBridgeClient extends WebViewClient {
	private Object bridgeObject = null;
	private String bridgeName = null;
	/**
	 * True only when the two-argument constructor runs on API 10 or lower, so bridgeObject is
	 * never read while null.
	 */
	private boolean needsJsFix = false;

	public JsBridgeClient() {
		super();
		bridgeObject = null;
		bridgeName = null;
	}

	public JsBridgeClient(Object bridgeObject, String bridgeName) {
		super();
		this.bridgeObject = bridgeObject;
		this.bridgeName = bridgeName;
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			needsJsFix = true;
		}
	}

	/**
	 * For API 10 and lower, generate the javascript to fix the APIs
	 */
	private String buildJsBridgeScript() {

		StringBuilder js = new StringBuilder();
		if (needsJsFix) {

			// _gbFix turns each argument into a string. For example, bridge app calling foo(1,
			// "x") sends _gbjsfix:{"name":"foo","len":2,"args":["1","x"]} and returns the result
			// field of the JSON reply.
			js.append("var ").append(bridgeName)
					.append(" = {  _gbFix: function(fxname, xargs) { var args = new Array(); for (var i = 0; i < xargs.length; i++) { args.push(xargs[i].toString()); }; var data = { name: fxname, len: args.length, args: args }; var json = JSON.stringify(data); var res = prompt('")
					.append("_gbjsfix:").append("' + json); return JSON.parse(res)['result']; }};");


			// add a javascript stub for each method of the bridge object
			Class<? extends Object> cls = bridgeObject.getClass();
			// getMethods also lists inherited public methods such as toString, so each of those
			// gets a stub as well.
			Method[] methods = cls.getMethods();
			for (Method m : methods)
			{
			    js.append(bridgeName + "." + m.getName() + " = function() { return this._gbFix('" + m.getName() + "', arguments); };");
			}
		}
		return js.toString();
	}

	private void injectScript(WebView webView) {
	    if (needsJsFix) {	     
		    // The bridge object is defined before android_init() runs, so the page's init code can
		    // already call it.
		    webView.loadUrl("javascript: " + buildJsBridgeScript());
		    webView.loadUrl("javascript: android_init();");
	     }
	}

	@Override
    public void onPageFinished(WebView view, String url) {
        injectScript(view);
    }
}
