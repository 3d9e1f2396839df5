package com.cs.core.probe.conf;

import com.cs.core.i18n.AppMessages;

import java.util.Locale;

import org.w3c.dom.Element;

import unnamed.XmlUtils;

/**
 * Represents definition of a property in a probe definition.
 */
public class ProbeConfigPropertyDef {
	private String name;
	private int minLen;
	private int maxLen;
	private String description;
	private String displayName;
	private boolean editable;
	private boolean optional;
	private String mask;
	private String width;
	private boolean hidden;
	private String controlType;
	private String exAttributes;

	/**
	 * Creates a property definition instance.
	 * 
	 * @param element
	 *            DOM element containing property definition
	 */
	public ProbeConfigPropertyDef(Element element) {
		name = XmlUtils.getAttribute(element, "name", "");
		displayName = XmlUtils.getAttribute(element, "displayName", "");
		// Each flag is true only for "true", in any case; absent or other values mean false.
		editable = "true".equalsIgnoreCase(XmlUtils.getAttribute(element, "editable", "false"));
		hidden = "true".equalsIgnoreCase(XmlUtils.getAttribute(element, "hidden", "false"));
		mask = XmlUtils.getAttribute(element, "mask", "");
		description = XmlUtils.getChildText(element, "Description", "");
		// Absent lengths default to 0 and 1024. minLen is not compared with maxLen.
		minLen = XmlUtils.getIntAttribute(element, "minLen", 0);
		maxLen = XmlUtils.getIntAttribute(element, "maxLen", 1024);
		// TextField applies when the attribute is absent; toXML also writes an empty value as
		// TextField.
		controlType = XmlUtils.getAttribute(element, "controlType", "TextField");
		optional = "true".equalsIgnoreCase(XmlUtils.getAttribute(element, "optional", "false"));
		exAttributes = XmlUtils.getAttribute(element, "exAttributes", "");
		width = XmlUtils.getAttribute(element, "width", "");
	}

	/**
	 * Used to get property name
	 * 
	 * @return property name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Used to get property display name
	 * 
	 * @return property display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Used to get property display name in local specific name
	 * 
	 * @param locale
	 * @return property display name
	 */
	public String getLocalizedDisplayName(Locale locale) {
		// displayName serves as a message key, looked up for the given locale.
		return AppMessages.get(locale, displayName);
	}

	/**
	 * To get property editable status
	 * 
	 * @return property editable status
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * To get property optional status
	 * 
	 * @return property optional status
	 */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * To get property hidden status
	 * 
	 * @return property hidden status
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Used to get property minimum length
	 * 
	 * @return property minimum length
	 */
	public int getMinLen() {
		return minLen;
	}

	/**
	 * Used to get property maximum length
	 * 
	 * @return property maximum length
	 */
	public int getMaxLen() {
		return maxLen;
	}

	/**
	 * To get property description
	 * 
	 * @return property description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * To get property mask format
	 * 
	 * @return property mask
	 */
	public String getMask() {
		return mask;
	}

	/**
	 * To get property control type
	 * 
	 * @return property control type
	 */
	public String getControlType() {
		return controlType;
	}

	/**
	 * To get property width
	 * 
	 * @return property width
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * To get property extended attributes
	 * 
	 * @return property extended attributes
	 */
	public String getExAttributes() {
		return exAttributes;
	}

	/**
	 * Returns an XML representation of this instance.
	 * 
	 * @return the XML representation
	 */
	public String toXML() {
		// The extended attributes are written under the name exAttribute rather than exAttributes
		// as read, and hidden is left out. An empty controlType is written as TextField. Only the
		// description is wrapped in CDATA; the other values are inserted as they are.
		return String.format("<Property name=\"%s\" displayName=\"%s\" editable=\"%b\" optional=\"%b\" mask=\"%s\" "
				+ "minLen=\"%d\" maxLen=\"%d\" width=\"%s\" exAttribute=\"%s\" controlType=\"%s\">"
				+ "<Description><![CDATA[%s]]></Description></Property>", name, displayName, editable, optional, mask,
				minLen, maxLen, width, exAttributes, (controlType.isEmpty() ? "TextField" : controlType), description);
	}
}
