// Stand-in for the CITI host framework's XmlCommand: reads an XML file into a DataBean.
package com.ibm.ts.citi.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.common.CitiCommandCodes;
import com.ibm.ts.citi.model.DataBean;

/**
 * ACTION=READ reads the file DATABEAN_ID (".xml" added when missing), located in
 * ABS_PATH if given. Every element adds its own text under its tag name and each
 * attribute value under the attribute name, in document order.
 */
public class XmlCommand implements CitiCommand
{
	public void execute(DataBean configBean, DataBean contentBean)
	{
		String action = configBean.getStringValue("ACTION", 0);
		if (!"READ".equalsIgnoreCase(action))
		{
			return;
		}

		String name = contentBean.getStringValue("DATABEAN_ID", 0);
		if (!name.toLowerCase().endsWith(".xml"))
		{
			name = name + ".xml";
		}
		String absPath = contentBean.getStringValue("ABS_PATH", 0);
		File file = new File(absPath != null ? absPath + File.separator + name : name);

		CitiCommandCodes codes = CitiCommandCodes.getInstance();
		if (!file.isFile())
		{
			codes.setReturnCode(contentBean, "ERROR");
			codes.setExtendedCode(contentBean, "FILE_NOT_FOUND");
			contentBean.addValue("_EXCEPTIONS", "File not found: " + file.getPath());
			return;
		}

		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			codes.setReturnCode(contentBean, "ERROR");
			codes.setExtendedCode(contentBean, "FILE_READ_ERROR");
			contentBean.addValue("_EXCEPTIONS", "Cannot read " + file.getPath() + ": " + e.getMessage());
			return;
		}

		addElement(doc.getDocumentElement(), contentBean);
		codes.setReturnCode(contentBean, "NO_ERROR");
		codes.setExtendedCode(contentBean, "NO_ERROR");
	}

	/** Adds the element, its attributes and then its child elements (depth first). */
	private void addElement(Element element, DataBean bean)
	{
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				text.append(child.getNodeValue());
			}
		}
		bean.addValue(element.getTagName(), text.toString().trim());

		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			bean.addValue(attribute.getNodeName(), attribute.getNodeValue());
		}

		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				addElement((Element) child, bean);
			}
		}
	}
}
