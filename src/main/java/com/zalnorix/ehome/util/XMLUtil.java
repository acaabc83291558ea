/*
 * Parses one XML file named by path and returns the trimmed text of the first element with a given
 * tag. parse must run before getNodeValue.
 */
package com.zalnorix.ehome.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLUtil {

	private String path;

	private Document document;

	public XMLUtil(String path) {
		this.path = path;
	}

	public void parse() {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(path));
		} catch (Exception e) {
			// Failures are only printed and document keeps its previous value; if it was never
			// set, getNodeValue then throws NullPointerException.
			e.printStackTrace();
		}
	}

	// 返回第一个名为tag的元素的文本
	public String getNodeValue(String tag) {
		NodeList list = document.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			return null;
		}
		// getTextContent joins the text of nested elements as well.
		return list.item(0).getTextContent().trim();
	}
}
