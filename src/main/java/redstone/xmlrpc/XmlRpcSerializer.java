package redstone.xmlrpc;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes Java values as XML-RPC &lt;value&gt; elements: String, Integer, Short and Byte (i4),
 * Long (i8), Boolean, Double and Float (double), Date, byte[], Map (struct), List and arrays
 * (array), null (nil); any other value goes to the first custom serializer whose class it is
 * an instance of.
 */
public class XmlRpcSerializer {
	private List<XmlRpcCustomSerializer> customSerializers = new ArrayList<XmlRpcCustomSerializer>();

	public void addCustomSerializer(XmlRpcCustomSerializer customSerializer) {
		customSerializers.add(customSerializer);
	}

	public void serialize(Object value, Writer writer) throws XmlRpcException,
			IOException {
		writer.write("<value>");
		if (value == null) {
			writer.write("<nil/>");
		} else if (value instanceof String) {
			writer.write("<string>" + escape((String) value) + "</string>");
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			writer.write("<i4>" + value + "</i4>");
		} else if (value instanceof Long) {
			writer.write("<i8>" + value + "</i8>");
		} else if (value instanceof Boolean) {
			writer.write("<boolean>" + ((Boolean) value ? "1" : "0") + "</boolean>");
		} else if (value instanceof Double || value instanceof Float) {
			writer.write("<double>" + value + "</double>");
		} else if (value instanceof Date) {
			writer.write("<dateTime.iso8601>"
					+ new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format((Date) value)
					+ "</dateTime.iso8601>");
		} else if (value instanceof byte[]) {
			writer.write("<base64>" + Base64.getEncoder().encodeToString((byte[]) value) + "</base64>");
		} else if (value instanceof Map) {
			writer.write("<struct>");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				writer.write("<member><name>" + escape(String.valueOf(entry.getKey())) + "</name>");
				serialize(entry.getValue(), writer);
				writer.write("</member>");
			}
			writer.write("</struct>");
		} else if (value instanceof List || value instanceof Object[]) {
			writer.write("<array><data>");
			for (Object item : value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value))
				serialize(item, writer);
			writer.write("</data></array>");
		} else {
			serializeCustom(value, writer);
		}
		writer.write("</value>");
	}

	/**
	 * Hands the value to the first custom serializer that supports its class.
	 */
	protected void serializeCustom(Object value, Writer writer) throws XmlRpcException,
			IOException {
		for (XmlRpcCustomSerializer customSerializer : customSerializers) {
			if (customSerializer.getSupportedClass().isInstance(value)) {
				customSerializer.serialize(value, writer, this);
				return;
			}
		}
		throw new XmlRpcException("No serializer for " + value.getClass().getName());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
