/*
 * Builds an XML report as an in-memory DOM and then writes it to the file named at construction.
 * The constructor creates the document and its REPORT root, so every element made afterwards comes
 * from that one shared document. Callers add RECORD elements under the root with addRecord. They
 * then hang EVENT and ELEMENT nodes under those records with the add methods. Nothing reaches disk
 * until writeContent2File serializes the whole tree.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.EventElement;
import town.dataserver.tools.DataFormat;

public class Event2XML {

	public String xmlFileName = null;
	private DocumentBuilderFactory factory = null;
	private DocumentBuilder docBuilder = null;
	private Document doc = null;

	private Element rootElement = null;

	/**
	 * Namespace awareness is turned on, but all elements are created without a namespace.
	 */
	public Event2XML(final String xmlFileName) throws ParserConfigurationException {
		this.xmlFileName = xmlFileName;

		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		docBuilder = factory.newDocumentBuilder();

		doc = docBuilder.newDocument();

		rootElement = doc.createElement("REPORT");

		// The report version comes from the Implementation-Version of Blob2Report's package. When
		// that is missing or empty, the PLUGIN_VERSION system property is used instead.
		String version = Blob2Report.class.getPackage().getImplementationVersion();
		if ((version == null) || version.equals("")) {
			version = System.getProperty("PLUGIN_VERSION");
		}
		rootElement.setAttribute("VERSION", version);
		doc.appendChild(rootElement);
	}

	public Element addRecord(final String fileName) {
		final Element record = doc.createElement("RECORD");
		record.setAttribute("FILENAME", fileName);
		rootElement.appendChild(record);
		return record;
	}

	/**
	 * A non-empty newEventName replaces the event's own trimmed name. The condition string,
	 * checked case-insensitively, picks the output form: containing RAW but not EXCLUDE gives a
	 * binary dump; anything else gives structured ELEMENT/VALUE children.
	 */
	public void  addEntireEvent(final Element parent, final Event event, final int eventIndex, final String condition, final String newEventName) {
		String eventName = event.getEventName().trim();

		if ((newEventName != null) && (newEventName.length() > 0)) {
			eventName = newEventName;
		}

		String s;

		if (condition.toUpperCase().contains("RAW") && !condition.toUpperCase().contains("EXCLUDE")) {
			// raw event: dump the event data as binary lines of 16 bytes
			final int ds = event.getEventDataByteArray().length;
			final StringBuffer sb = new StringBuffer();
			// The dump starts at byte 12, so the first 12 bytes of the event data are left out,
			// and then emits 16 bytes per line. For 40 data bytes, i=12 takes 16 bytes; at i=28,
			// 28+16=44 exceeds 40, so n becomes 12 and the loop ends.
			for (int i = 12; i < ds; i += 16) {
				int n = 16;
				if ((i + n) > ds) {
					n = ds - i;
				}
				sb.append(DataFormat.getBINARY(event.getEventDataByteArray(), i, n) + '\n');
			}
			s = sb.toString();
			// The whole multi-line dump becomes the text of a single VALUE under the EVENT.
			addEvent(parent, eventName, s, String.valueOf(eventIndex));
		} else {
			final Element record = doc.createElement("EVENT");
			record.setAttribute("NAME", eventName);
			record.setAttribute("INDEX", String.valueOf(eventIndex));

			if (event != null) {
				if (event.getEventDataList() != null) {
					for (int i = 0; i < event.getEventDataList().size(); i++) {
						// each element
						final EventElement ee = (EventElement) (event.getEventDataList().get(i));

						final Element eeRecord = doc.createElement("ELEMENT");
						eeRecord.setAttribute("NAME", ee.getName().trim());

						final int eeValueListSize = ee.getValuesListSize();
						// An ELEMENT with no values is never attached, so empty elements do not
						// appear in the report.
						if (eeValueListSize > 0) {
							record.appendChild(eeRecord);
							// VALUE indexes run from 0 to size-1 in the element's own value order,
							// and each value is trimmed.
							for (int j = 0; j < eeValueListSize; j++) {
								final Element eeValue = doc.createElement("VALUE");
								eeValue.setAttribute("INDEX", String.valueOf(j));
								final String value = ee.getValue(j).trim();
								eeValue.setTextContent(value);
								eeRecord.appendChild(eeValue);
							}
						}
					}
					// The EVENT is attached only when the event has a data list. An empty list
					// still yields an EVENT node with no children.
					parent.appendChild(record);
				}
			}
		}
	}

	/**
	 * The EVENT is attached before its value is checked. A null or empty value therefore leaves an
	 * EVENT without a VALUE child. The VALUE's INDEX repeats the event index.
	 */
	public Element addEvent(final Element parent, final String eventName, final String value, final String index) {
		final Element record = doc.createElement("EVENT");
		record.setAttribute("NAME", eventName);
		record.setAttribute("INDEX", index);
		parent.appendChild(record);

		if ((value != null) && (value.length() > 0)) {
			final Element eValue = doc.createElement("VALUE");
			eValue.setAttribute("INDEX", index);
			eValue.setTextContent(value);
			record.appendChild(eValue);
		}

		return record;
	}


	/**
	 * NEW_NAME is written only when newName is non-empty. The value has every '§' turned into '|'
	 * before it is trimmed.
	 */
	public Element addEventElement(final Element parent, final String elementName, final String value, final String index, final String newName) {
		final Element eeRecord = doc.createElement("ELEMENT");
		eeRecord.setAttribute("NAME", elementName);
		if ((newName != null) && (newName.length() > 0)) {
			eeRecord.setAttribute("NEW_NAME", newName);
		}
		parent.appendChild(eeRecord);

		final Element eeValue = doc.createElement("VALUE");
		eeValue.setAttribute("INDEX", index);
		String vString = value.replace('§', '|');
		eeValue.setTextContent(vString.trim());
		eeRecord.appendChild(eeValue);
		parent.appendChild(eeRecord);

		return eeRecord;
	}


	/**
	 * Returns false only when the transform throws. The property in the xml.apache.org namespace
	 * sets a 2-space indent on transformers that honour it.
	 */
	public boolean writeContent2File() {
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		} catch (final TransformerConfigurationException e) {
			e.printStackTrace();
		}
		final DOMSource source = new DOMSource(doc);
		final StreamResult result = new StreamResult(new File(xmlFileName));

		try {
			transformer.transform(source, result);
		} catch (final TransformerException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
