/*
 * Holds the app configuration. Features, font sizes, colour theme and background colour live as
 * keys in the inherited Config, while layouts, settings, analytics, text styles, layout type and
 * the download id are separate fields. Typed getters and setters wrap the string keys.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.analytics.AnalyticsConfig;
import org.renvaren.app.lib.common.config.settings.SettingList;
import org.renvaren.app.lib.common.config.styles.TextStyle;
import org.renvaren.app.lib.common.data.Config;
import org.renvaren.app.lib.scripture.display.LayoutType;
import org.renvaren.app.lib.scripture.layout.LayoutList;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;

// The configuration of app.xml. The features (key/value) are this Config itself; font sizes, colour
// theme and background colour are features too.
public class LibraryConfig extends Config
{
	private final AnalyticsConfig analyticsConfig = new AnalyticsConfig();
	private final LayoutList layouts = new LayoutList();
	private final SettingList settings = new SettingList();
	/**
	 * Insertion-ordered, so styles are kept in the order they were added.
	 */
	private final Map<String, TextStyle> styles = new LinkedHashMap<String, TextStyle>();
	private LayoutType layoutType = LayoutType.SINGLE_PANE;
	private long downloadId = -1;

	/**
	 * Returns this object, so features and the other keys share one store.
	 */
	public Config getFeatures()
	{
		return this;
	}

	public AnalyticsConfig getAnalyticsConfig()
	{
		return analyticsConfig;
	}

	public LayoutList getLayouts()
	{
		return layouts;
	}

	public SettingList getSettings()
	{
		return settings;
	}

	public LayoutType getLayoutType()
	{
		return layoutType;
	}

	public void setLayoutType(LayoutType layoutType)
	{
		this.layoutType = layoutType;
	}

	public void setUseHistory(boolean useHistory)
	{
	}

	// History and annotations (feature "user-data").
	public boolean isUserDataEnabled()
	{
		return hasFeature("user-data");
	}

	public boolean isSettingsEnabled()
	{
		return hasFeature("settings-screen");
	}

	public String getColorTheme()
	{
		String theme = getString("color-theme");
		// An empty theme falls back to "Normal".
		return theme.length() > 0 ? theme : "Normal";
	}

	public void setColorTheme(String colorTheme)
	{
		// Stored under "color-theme", the key getColorTheme reads.
		setString("color-theme", colorTheme);
	}

	public int getFontSize()
	{
		return getInt("font-size");
	}

	public void setFontSize(int fontSize)
	{
		// Stored as an int under "font-size"; getFontSize reads the same key.
		setInt("font-size", fontSize);
	}

	public int getContentsFontSize()
	{
		return getInt("contents-font-size");
	}

	public void setContentsFontSize(int contentsFontSize)
	{
		setInt("contents-font-size", contentsFontSize);
	}

	public String getBackgroundColor()
	{
		return getString("background-color");
	}

	public void setSearchSelection(String searchSelection)
	{
	}

	// Id of the latest audio download (-1: none).
	public long getDownloadId()
	{
		return downloadId;
	}

	public void setDownloadId(long downloadId)
	{
		this.downloadId = downloadId;
	}

	public Map<String, TextStyle> getStyles()
	{
		return styles;
	}

	// The style of a selector (the same for every collection and book); empty when not configured.
	public TextStyle getStyle(String selector, BookCollection collection, Book book)
	{
		// Collection and book are ignored. An unknown selector gets a new empty style that is not
		// added to the map, so changes to it are lost.
		TextStyle style = styles.get(selector);
		return style != null ? style : new TextStyle(selector);
	}

	// "" when not set.
	public String getStyleProperty(String selector, String property)
	{
		// Passes nulls since getStyle ignores collection and book.
		return getStyle(selector, null, null).getProperty(property);
	}
}
