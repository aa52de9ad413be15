/*
 * Fills an existing ScriptureLibrary from an app configuration XML document. Root attributes set
 * the library's identity. Each top-level child element is then dispatched by tag name: features,
 * layouts, styles and settings go into the LibraryConfig, and collections, contents, strings and
 * user settings go into their own parts of the library. setLibrary and setInputStream must be
 * called before parse. The helpers share only the library field, while children and copyAttributes
 * use no state.
 */
package org.renvaren.app.lib.scripture.io.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.renvaren.app.lib.common.config.settings.ChoiceSetting;
import org.renvaren.app.lib.common.config.styles.TextStyle;
import org.renvaren.app.lib.common.data.Config;
import org.renvaren.app.lib.common.data.Resource;
import org.renvaren.app.lib.common.data.ResourceType;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.config.LibraryConfig;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsTitle;
import org.renvaren.app.lib.scripture.contents.StartupMode;
import org.renvaren.app.lib.scripture.display.LayoutType;
import org.renvaren.app.lib.scripture.layout.Layout;
import org.renvaren.app.lib.scripture.layout.LayoutSettings;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.BookFormat;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Reads app.xml (see src/main/assets/app.xml) into the library.
public class ConfigReader
{
	private ScriptureLibrary library;
	private InputStream input;

	public void setLibrary(ScriptureLibrary library)
	{
		this.library = library;
	}

	// The configuration has no parts that depend on the OS version.
	public void setOsVersion(String osVersion)
	{
	}

	public void setInputStream(InputStream input)
	{
		this.input = input;
	}

	/**
	 * Only XML parse failures are wrapped as IOException; a missing attribute yields the empty
	 * string from getAttribute, and runtime errors in the loop propagate unchanged.
	 */
	public void parse() throws IOException
	{
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		library.setId(root.getAttribute("id"));
		library.setName(root.getAttribute("name"));
		library.setPackageName(root.getAttribute("package"));
		library.setApkFilename(root.getAttribute("apk"));
		LibraryConfig config = library.getConfig();
		// Only direct children of the root are visited, in document order; text and comment nodes
		// fail the instanceof check, and unknown tags are ignored.
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				Element e = (Element) node;
				String tag = e.getTagName();
				if (tag.equals("features"))
				{
					// Every attribute of the features element becomes a config string under its
					// own name, since the empty prefix matches all names.
					copyAttributes(e, config, "");
				}
				else if (tag.equals("collection"))
				{
					readCollection(e);
				}
				else if (tag.equals("layouts"))
				{
					readLayouts(e, config);
				}
				else if (tag.equals("style"))
				{
					// All attributes except selector are CSS properties of the style.
					TextStyle style = new TextStyle(e.getAttribute("selector"));
					NamedNodeMap attributes = e.getAttributes();
					for (int i = 0; i < attributes.getLength(); i++)
					{
						Attr a = (Attr) attributes.item(i);
						if (!a.getName().equals("selector"))
						{
							style.setProperty(a.getName(), a.getValue());
						}
					}
					// A later style with the same selector replaces the earlier one in the map.
					config.getStyles().put(style.getSelector(), style);
				}
				else if (tag.equals("setting"))
				{
					ChoiceSetting setting = new ChoiceSetting(e.getAttribute("key"));
					setting.setTitle(e.getAttribute("title"));
					setting.setValue(e.getAttribute("value"));
					// Choices are added in document order.
					for (Element choice : children(e, "choice"))
					{
						setting.addChoice(choice.getAttribute("value"), choice.getAttribute("label"));
					}
					config.getSettings().add(setting);
				}
				else if (tag.equals("contents"))
				{
					readContents(e);
				}
				else if (tag.equals("about"))
				{
					// The about text is trimmed; the string entries below keep their surrounding
					// whitespace.
					library.setAboutText(e.getTextContent().trim());
				}
				else if (tag.equals("string"))
				{
					StringTranslator.INSTANCE.put(e.getAttribute("key"), e.getTextContent());
				}
				else if (tag.equals("users"))
				{
					// enabled is true only for the exact string "true"; any other value, or none,
					// disables users. The pin is stored as given and is empty when absent.
					library.getSecurity().getUsers().getSettings().setEnabled(e.getAttribute("enabled").equals("true"));
					library.getSecurity().getUsers().getSettings().setPin(e.getAttribute("pin"));
				}
				else if (tag.equals("analytics"))
				{
					// Analytics likewise turns on only for the exact value "true".
					config.getAnalyticsConfig().setEnabled(e.getAttribute("enabled").equals("true"));
				}
			}
		}
	}

	/**
	 * Builds one BookCollection per collection element and adds it to the library after its books
	 * are filled in, keeping the books in document order.
	 */
	private void readCollection(Element e)
	{
		BookCollection collection = new BookCollection(e.getAttribute("id"));
		collection.setName(e.getAttribute("name"));
		collection.setRightToLeft(e.getAttribute("rtl").equals("true"));
		collection.setHidesNavigation(e.getAttribute("hide-nav").equals("true"));
		// digits goes to the collection's number formatter as is; an absent attribute gives the
		// empty string.
		collection.getNumberFormatter().setDigits(e.getAttribute("digits"));
		for (Element b : children(e, "book"))
		{
			Book book = new Book(b.getAttribute("id"));
			book.setName(b.getAttribute("name"));
			book.setAbbreviation(b.getAttribute("abbrev"));
			book.setFilename(b.getAttribute("file"));
			// Only "html" selects HTML; any other or missing format means SFM.
			book.setFormat(b.getAttribute("format").equals("html") ? BookFormat.HTML : BookFormat.SFM);
			String type = b.getAttribute("type");
			// "song" and "picture" pick their book types; anything else, including no type, is
			// SCRIPTURE.
			book.setType(type.equals("song") ? BookType.SONG_BOOK : type.equals("picture") ? BookType.PICTURE_BOOK : BookType.SCRIPTURE);
			book.setSongListFilename(b.getAttribute("songs"));
			book.setAudioFilename(b.getAttribute("audio"));
			// "chapter-audio" lists the audio files of chapters 1, 2, ... in order.
			int chapter = 1;
			// e.g. chapter-audio "a1.mp3 a2.mp3" maps chapter 1 to a1.mp3 and chapter 2 to a2.mp3;
			// SfmConverter copies these to the parsed chapters.
			for (String file : StringUtils.split(b.getAttribute("chapter-audio"), ' '))
			{
				book.getChapterAudio().put(chapter++, file);
			}
			for (Element r : children(b, "resource"))
			{
				// The type is upper-cased to match a ResourceType constant, e.g. "css" gives CSS;
				// a missing or unknown type makes valueOf throw IllegalArgumentException, which
				// parse does not catch.
				Resource resource = new Resource(r.getAttribute("path"), ResourceType.valueOf(r.getAttribute("type").toUpperCase()));
				resource.setAlternatePath(r.getAttribute("alternate"));
				book.getResources().add(resource);
			}
			collection.getBooks().add(book);
		}
		library.getBookCollections().add(collection);
	}

	private void readLayouts(Element e, LibraryConfig config)
	{
		// The user may choose layouts only when selectable is exactly "true".
		config.getLayouts().setSelectable(e.getAttribute("selectable").equals("true"));
		for (Element l : children(e, "layout"))
		{
			// A missing or unknown type attribute becomes SINGLE_PANE through LayoutType.fromName.
			Layout layout = new Layout(LayoutType.fromName(l.getAttribute("type")));
			layout.getCollections().addAll(StringUtils.split(l.getAttribute("collections"), ' '));
			// size-portrait and size-landscape are properties, the other attributes features (e.g. "link").
			copyAttributes(l, layout.getProperties(), "size-");
			// Every attribute, including type, collections and the size- ones, is also copied as a
			// feature, since the empty prefix matches all names.
			copyAttributes(l, layout.getFeatures(), "");
			config.getLayouts().add(layout);
			// A later layout marked default replaces an earlier one. With none marked, setDefault
			// is never called, LayoutList.getDefault falls back to the first layout, and the
			// config's layout type keeps its previous value.
			if (l.getAttribute("default").equals("true"))
			{
				config.getLayouts().setDefault(layout);
				config.setLayoutType(layout.getType());
			}
		}
	}

	/**
	 * Fills the library's contents: its title, its startup mode, and one screen per screen
	 * element, each holding its items in document order.
	 */
	private void readContents(Element e)
	{
		library.getContents().setTitle(new ContentsTitle(e.getAttribute("title")));
		// Only "previous-reference" reopens the last place; anything else shows the contents.
		library.getContents().setStartupMode(e.getAttribute("startup").equals("previous-reference")
				? StartupMode.GO_TO_PREVIOUS_REFERENCE : StartupMode.SHOW_CONTENTS);
		for (Element s : children(e, "screen"))
		{
			ContentsScreen screen = new ContentsScreen(s.getAttribute("id"), s.getAttribute("title"));
			for (Element i : children(s, "item"))
			{
				ContentsItem item = new ContentsItem(i.getAttribute("title"));
				item.setSubtitle(i.getAttribute("subtitle"));
				item.setScreenId(i.getAttribute("screen"));
				// ref="BOOK.chapter.verse", chapter and verse optional.
				String[] ref = i.getAttribute("ref").split("\\.");
				// An empty ref splits into [""], so an item without ref gets no reference. e.g.
				// "JHN.3.16" gives book JHN, chapter 3 and verse "16", and "JHN" alone gives
				// chapter 1 with no verse.
				if (ref[0].length() > 0)
				{
					// The collection id is left empty, so the reference names no collection.
					item.setReference(new Reference("", ref[0], ref.length > 1 ? StringUtils.parseInt(ref[1]) : 1, ref.length > 2 ? ref[2] : ""));
				}
				// An item gets its own layout only when the layout attribute is non-empty; its
				// collections are the space-separated ids.
				if (i.getAttribute("layout").length() > 0)
				{
					LayoutSettings layout = new LayoutSettings(LayoutType.fromName(i.getAttribute("layout")));
					layout.getCollections().addAll(StringUtils.split(i.getAttribute("collections"), ' '));
					item.setLayout(layout);
				}
				screen.getItems().add(item);
			}
			library.getContents().getScreens().add(screen);
		}
	}

	/**
	 * Copies each attribute whose name starts with prefix under its full name, so "size-portrait"
	 * is stored as "size-portrait", not "portrait".
	 */
	private static void copyAttributes(Element e, Config config, String prefix)
	{
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr a = (Attr) attributes.item(i);
			if (a.getName().startsWith(prefix))
			{
				config.setString(a.getName(), a.getValue());
			}
		}
	}

	/**
	 * Collects all descendant elements with the tag, in document order, into a list so callers can
	 * loop with for-each.
	 */
	private static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
