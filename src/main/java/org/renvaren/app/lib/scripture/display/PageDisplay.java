/*
 * Builds a complete HTML document around ready body HTML, putting all styling in one style
 * element. The fixed base stylesheet comes first. After it come rules from the library's
 * LibraryConfig and from the layout manager's display settings, and then every configured style
 * not meant for the UI. Under CSS cascade order a later rule for the same selector overrides an
 * earlier one, so each appended part wins over the base rules. The text direction goes on the body
 * element.
 */
package org.renvaren.app.lib.scripture.display;

import java.util.Map;

import org.renvaren.app.lib.common.config.styles.TextStyle;
import org.renvaren.app.lib.common.display.RenderTarget;
import org.renvaren.app.lib.scripture.config.LibraryConfig;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

// Wraps body HTML in a page with the configured font size, colour theme, background and text styles
// (styles whose selector does not start with "ui." are page CSS).
public class PageDisplay
{
	private static final String CSS = "body{margin:8px 12px;line-height:1.5}"
			+ ".mt{font-size:1.4em;font-weight:bold;text-align:center;margin:.3em 0}"
			+ ".s,.is,.ms{font-weight:bold;text-align:center;margin-top:.7em}.s a{color:inherit;text-decoration:none}"
			+ ".r,.d{font-style:italic;text-align:center}.c{font-size:1.8em;font-weight:bold;text-align:center}.nd{font-variant:small-caps}"
			+ "p{margin:0;text-indent:1em}.m,.ip,.nb,.vr{text-indent:0}.ip{margin:.3em 0}"
			+ ".q,.q1,.q2,.li{margin-left:2em;text-indent:-1em}.q2{margin-left:3em}"
			+ ".v{font-size:.65em;vertical-align:super;color:#888;text-decoration:none;margin-right:.15em}"
			+ ".fn,.xr{font-size:.7em;vertical-align:super;text-decoration:none}"
			+ ".fig{display:block;text-align:center;text-indent:0}.fig img{max-width:100%}.cap{display:block;font-style:italic}"
			+ "table.tp{width:100%;table-layout:fixed;border-collapse:collapse}td{vertical-align:top;padding:0 4px}"
			+ ".vbv{margin-bottom:.5em}.o{color:#666}";
	protected final ScriptureLibrary library;

	public PageDisplay(ScriptureLibrary library, RenderTarget target)
	{
		this.library = library;
	}

	public String renderPage(String body, boolean rightToLeft)
	{
		LibraryConfig config = library.getConfig();
		// The font-size rule follows CSS, so it replaces any body font size there; a configured
		// size of 0 or less falls back to 20px, e.g. getFontSize() 0 gives "body{font-size:20px}".
		StringBuilder css = new StringBuilder(CSS).append("body{font-size:").append(config.getFontSize() > 0 ? config.getFontSize() : 20).append("px}");
		String theme = config.getColorTheme();
		// Night and Sepia set both colours and ignore the configured background colour; only other
		// themes use getBackgroundColor(), and then only when it is non-empty. The theme must not
		// be null, since equals is called on it.
		if (theme.equals("Night"))
		{
			css.append("body{color:#ddd;background:#111}a{color:#8af}");
		}
		else if (theme.equals("Sepia"))
		{
			css.append("body{color:#5b4636;background:#f4ecd8}");
		}
		else if (config.getBackgroundColor().length() > 0)
		{
			css.append("body{background:").append(config.getBackgroundColor()).append('}');
		}
		css.append(config.hasFeature("show-red-letters") ? ".wj{color:#c00}" : "");
		// Only the exact value "one-per-line" adds the block rule; any other verse-layout value
		// leaves verses inline.
		css.append(config.getString("verse-layout").equals("one-per-line") ? "p .verse{display:block}" : "");
		if (library.getLayoutManager().getDisplaySettings().getBoolean("border-enabled"))
		{
			css.append("body{border:1px solid #999;padding:4px 8px}");
		}
		// Config styles come last, so a selector such as "body" here overrides the built-in rules;
		// each property is written as key:value; in the map's iteration order, e.g. selector ".v"
		// with color #00f gives ".v{color:#00f;}".
		for (Map.Entry<String, TextStyle> style : config.getStyles().entrySet())
		{
			if (!style.getKey().startsWith("ui."))
			{
				css.append(style.getKey()).append('{');
				for (Map.Entry<String, String> p : style.getValue().getProperties().entrySet())
				{
					css.append(p.getKey()).append(':').append(p.getValue()).append(';');
				}
				css.append('}');
			}
		}
		// body is inserted without escaping, so callers must pass finished HTML; the viewport meta
		// sizes the page to the device width.
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><style>"
				+ css + "</style></head><body dir=\"" + (rightToLeft ? "rtl" : "ltr") + "\">" + body + "</body></html>";
	}
}
