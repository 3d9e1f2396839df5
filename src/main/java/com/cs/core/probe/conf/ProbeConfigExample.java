package com.cs.core.probe.conf;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Example: on the home given by -Dapp.home, reads the probe definitions, adds one probe
 * configuration from XML, and prints all configurations as XML.
 * Usage: ProbeConfigExample [host] [user] [password]
 */
public class ProbeConfigExample {

	public static void main(String[] args) throws Exception {
		System.out.println("Probe definitions: " + ProbeConfigDef.getListAsXML());

		String xml = String.format("<Probe type=\"LINUX\"><Property name=\"Host\">%s</Property>"
				+ "<Property name=\"User\">%s</Property><Property name=\"Password\">%s</Property></Probe>",
				args.length > 0 ? args[0] : "db-server", args.length > 1 ? args[1] : "monitor",
				args.length > 2 ? args[2] : "secret");
		Element probe = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		ProbeConfig config = ProbeConfig.parseFromXML(probe);

		StringBuilder error = new StringBuilder();
		System.out.println(config.store(error) ? "Stored " + config.getFileName() : "Not stored: " + error);
		System.out.println("Probe configurations: " + ProbeConfig.getAllAsXMLString());
	}
}
