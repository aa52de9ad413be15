/*
 * Parses a history XML document from the input stream and appends its items to the given History.
 * setHistory and setInputStream must both be called before parse.
 */
package org.renvaren.app.lib.scripture.history;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.renvaren.app.lib.scripture.model.Reference;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HistoryReader
{
	private History history;
	private InputStream input;

	public void setHistory(History history)
	{
		this.history = history;
	}

	public void setInputStream(InputStream input)
	{
		this.input = input;
	}

	// Items are kept in file order (newest first).
	public void parse() throws IOException
	{
		try
		{
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element) nodes.item(i);
				// This calls ArrayList.add(HistoryItem), not History.add(Reference), so duplicates
				// in the file are kept and nothing is reordered; a missing or non-numeric chapter
				// makes parseInt throw.
				history.add(new HistoryItem(new Reference(e.getAttribute("collection"), e.getAttribute("book"),
						Integer.parseInt(e.getAttribute("chapter")), e.getAttribute("verse"))));
			}
		}
		catch (ParserConfigurationException | SAXException | RuntimeException e)
		{
			// RuntimeException is caught too, so a NumberFormatException from a bad chapter
			// reaches callers as IOException.
			throw new IOException(e.getMessage(), e);
		}
	}
}
