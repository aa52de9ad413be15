/*
 * Gives access to the layout part of the library. Layouts, the current layout type and the
 * features are read from and written to the library's LibraryConfig on every call, so nothing is
 * cached here. The display settings and shared settings are objects owned by the manager itself.
 */
package org.renvaren.app.lib.scripture.layout;

import org.renvaren.app.lib.common.config.SharedSettings;
import org.renvaren.app.lib.common.data.Config;
import org.renvaren.app.lib.scripture.display.LayoutType;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

// Layout state of the library; the current layout type and the features live in the LibraryConfig.
public class LayoutManager
{
	private final ScriptureLibrary library;
	private final Config displaySettings = new Config();
	private final SharedSettings sharedSettings = new SharedSettings();

	public LayoutManager(ScriptureLibrary library)
	{
		this.library = library;
	}

	public Config getConfig()
	{
		// These are the config's own features, so hasFeature and getStartChapter see changes made
		// through LibraryConfig.
		return library.getConfig().getFeatures();
	}

	public LayoutList getLayouts()
	{
		return library.getConfig().getLayouts();
	}

	public LayoutType getCurrentLayout()
	{
		return library.getConfig().getLayoutType();
	}

	public void setCurrentLayout(LayoutType type)
	{
		// The new type is stored in LibraryConfig, so getCurrentLayout returns it from then on.
		library.getConfig().setLayoutType(type);
	}

	public boolean hasFeature(String name)
	{
		return getConfig().hasFeature(name);
	}

	// The chapter shown when neither the book nor the preferences name one (feature "start-chapter").
	public int getStartChapter()
	{
		return getConfig().getInt("start-chapter");
	}

	// "border-enabled": whether pages get a border.
	public Config getDisplaySettings()
	{
		return displaySettings;
	}

	public SharedSettings getSharedSettings()
	{
		return sharedSettings;
	}

	public void finishLoading()
	{
		// Marks the whole library as loaded, not a single book.
		library.setLoaded(true);
	}
}
