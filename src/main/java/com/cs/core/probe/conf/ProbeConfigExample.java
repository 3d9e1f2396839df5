package com.cs.core.probe.conf;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Example: on the home given by -Dapp.home, reads the probe definitions, adds one probe
 * configuration from XML, and prints all configurations as XML.
 * Usage: ProbeConfigExample [host] [user] [password]
 */
public class ProbeConfigExample {

	public static void main(String[] args) throws Exception {
		System.out.println("Probe definitions: " + ProbeConfigDef.getListAsXML());

		String[][] properties = { { "Host", args.length > 0 ? args[0] : "db-server" },
				{ "User", args.length > 1 ? args[1] : "monitor" }, { "Password", args.length > 2 ? args[2] : "secret" } };
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element probe = doc.createElement("Probe");
		probe.setAttribute("type", "LINUX");
		for (String[] property : properties) {
			Element element = doc.createElement("Property");
			element.setAttribute("name", property[0]);
			element.setTextContent(property[1]);
			probe.appendChild(element);
		}
		ProbeConfig config = ProbeConfig.parseFromXML(probe);

		StringBuilder error = new StringBuilder();
		System.out.println(config.store(error) ? "Stored " + config.getFileName() : "Not stored: " + error);
		System.out.println("Probe configurations: " + ProbeConfig.getAllAsXMLString());
	}
}
