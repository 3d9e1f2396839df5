package unnamed;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers over the JDK's XML parser.
 */
public class XmlUtils {

	/**
	 * Returns null, after logging, when the file cannot be read or parsed.
	 */
	public static Document parseDocument(File file) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			AppLogger.trace(e, "XmlUtils.parseDocument: cannot parse %s", file.getAbsolutePath());
			return null;
		}
	}

	public static Document parseFile(String path) {
		return parseDocument(new File(path));
	}

	public static String getAttribute(Element element, String name, String dflt) {
		return element.hasAttribute(name) ? element.getAttribute(name) : dflt;
	}

	public static int getIntAttribute(Element element, String name, int dflt) {
		return AppUtil.parseInt(getAttribute(element, name, null), dflt);
	}

	/**
	 * The element's text, or dflt when it has none.
	 */
	public static String getText(Element element, String dflt) {
		String text = element.getTextContent();
		return AppUtil.isEmpty(text) ? dflt : text;
	}

	/**
	 * The text of the first child element of that name, or dflt when there is none.
	 */
	public static String getChildText(Element element, String childName, String dflt) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(childName))
				return getText((Element) child, dflt);
		}
		return dflt;
	}

	/**
	 * The text with &, <, > and " escaped, for an attribute value.
	 */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
