/*
 * Intercepts JavaScript prompt dialogs in a WebView. A prompt that carries the prefix is parsed as
 * JSON and turned into a reflective call on the bridge object, and any other prompt gets the
 * default handling. The call's result goes back to the page as the prompt's return value.
 */
package org.renvaren.app.android.common.components;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native half of the JsBridgeClient stubs: a "_gbjsfix:" prompt carries {name, len, args}; the
 * bridge object's method of that name is called with len String arguments and the prompt answers
 * {"result": value}.
 */
public class JsChromeClient extends WebChromeClient
{
	private static final String PREFIX = "_gbjsfix:";
	private final Object bridgeObject;

	public JsChromeClient(Object bridgeObject)
	{
		this.bridgeObject = bridgeObject;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		// Other prompts fall through, so ordinary window.prompt calls keep working.
		if (!message.startsWith(PREFIX))
		{
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		try
		{
			JSONObject data = new JSONObject(message.substring(PREFIX.length()));
			int count = data.getInt("len");
			JSONArray args = data.getJSONArray("args");
			Class<?>[] types = new Class<?>[count];
			Object[] values = new Object[count];
			// Only public methods whose parameters are all String can match. Example:
			// {"name":"getText","len":2,"args":["a","b"]} calls getText(String, String) with "a"
			// and "b".
			for (int i = 0; i < count; i++)
			{
				types[i] = String.class;
				values[i] = args.getString(i);
			}
			Object value = bridgeObject.getClass().getMethod(data.getString("name"), types).invoke(bridgeObject, values);
			JSONObject reply = new JSONObject();
			// A null return is sent as JSON null, so the page receives {"result":null}.
			reply.put("result", value != null ? value : JSONObject.NULL);
			result.confirm(reply.toString());
		}
		catch (Exception e)
		{
			Log.e("JsChromeClient", "Bridge call failed: " + message, e);
			// Malformed JSON, a missing method or an exception thrown by the method all cancel the
			// prompt, and the page then gets null from prompt.
			result.cancel();
		}
		// Returning true in both branches means the WebView shows no prompt dialog of its own.
		return true;
	}
}
