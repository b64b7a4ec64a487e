package redstone.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML-RPC messages (methodCall, methodResponse) into Java values: string -> String,
 * int/i4 -> Integer, i8 -> Long, boolean -> Boolean, double -> Double, dateTime.iso8601 -> Date,
 * base64 -> byte[], struct -> Map, array -> List, nil -> null.
 */
public class XmlRpcParser {
	/**
	 * Returns the root element (methodCall or methodResponse) of the message.
	 */
	public static Element parse(InputStream in) throws XmlRpcException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Doctype declarations are refused; not every parser supports this feature
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			return factory.newDocumentBuilder()
					.parse(in).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new XmlRpcException("Unreadable XML-RPC message: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the values of the message's params, in order.
	 */
	public static List<Object> parseParams(Element message) throws XmlRpcException {
		List<Object> params = new ArrayList<Object>();
		for (Element param : elements(child(message, "params")))
			params.add(parseValue(child(param, "value")));
		return params;
	}

	public static Object parseValue(Element value) throws XmlRpcException {
		List<Element> typed = elements(value);
		if (typed.isEmpty())
			return value.getTextContent();
		String type = typed.get(0).getTagName();
		String text = typed.get(0).getTextContent();
		if (type.equals("string"))
			return text;
		if (type.equals("int") || type.equals("i4"))
			return Integer.valueOf(text.trim());
		if (type.equals("i8"))
			return Long.valueOf(text.trim());
		if (type.equals("boolean"))
			return "1".equals(text.trim());
		if (type.equals("double"))
			return Double.valueOf(text.trim());
		if (type.equals("dateTime.iso8601")) {
			try {
				return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(text.trim());
			} catch (ParseException e) {
				throw new XmlRpcException("Unreadable date: " + text, e);
			}
		}
		if (type.equals("base64"))
			return Base64.getMimeDecoder().decode(text.trim());
		if (type.equals("struct")) {
			Map<String, Object> struct = new LinkedHashMap<String, Object>();
			for (Element member : elements(typed.get(0)))
				struct.put(child(member, "name").getTextContent(), parseValue(child(member, "value")));
			return struct;
		}
		if (type.equals("array")) {
			List<Object> array = new ArrayList<Object>();
			for (Element item : elements(child(typed.get(0), "data")))
				array.add(parseValue(item));
			return array;
		}
		if (type.equals("nil"))
			return null;
		throw new XmlRpcException("Unknown XML-RPC type: " + type);
	}

	/**
	 * Returns the first child element with the given name.
	 */
	public static Element child(Element parent, String name) throws XmlRpcException {
		for (Element element : elements(parent))
			if (element.getTagName().equals(name))
				return element;
		throw new XmlRpcException("No <" + name + "> in <" + parent.getTagName() + ">");
	}

	private static List<Element> elements(Element parent) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				elements.add((Element) node);
		return elements;
	}
}
