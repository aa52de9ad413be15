/*
 * Reads annotations from XML into a private buffer, then merges them into a target list. parse can
 * run on several streams before finish. setAnnotationList must come first, because finish writes
 * to the target.
 */
package org.renvaren.app.lib.scripture.annotation;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.renvaren.app.lib.scripture.model.Reference;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AnnotationReader
{
	private AnnotationList target;
	private AnnotationList parsed = new AnnotationList();

	public void setAnnotationList(AnnotationList annotationList)
	{
		target = annotationList;
	}

	public void parse(InputStream input) throws IOException
	{
		try
		{
			// Every "annotation" element is read, wherever it sits in the document.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getElementsByTagName("annotation");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element) nodes.item(i);
				// A bad number or an unknown type throws and is reported as an IOException;
				// entries read before it stay buffered for finish.
				Reference ref = new Reference(e.getAttribute("collection"), e.getAttribute("book"),
						Integer.parseInt(e.getAttribute("chapter")), e.getAttribute("verse"));
				Annotation annotation = new Annotation(AnnotationType.valueOf(e.getAttribute("type")), ref);
				// Replaces the id and time the constructor made, so a reloaded annotation keeps
				// its identity.
				annotation.id = e.getAttribute("id");
				annotation.date = Long.parseLong(e.getAttribute("date"));
				annotation.setColour(e.getAttribute("colour"));
				annotation.setText(e.getTextContent());
				parsed.add(annotation);
			}
		}
		catch (ParserConfigurationException | SAXException | RuntimeException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	// Adds what was parsed to the target list; an id already there is replaced, not repeated.
	public void finish()
	{
		for (Annotation annotation : parsed)
		{
			target.update(annotation.getId(), annotation);
		}
		// Emptied so a second finish does not add the same entries again.
		parsed.clear();
	}
}
