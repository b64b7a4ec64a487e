package redstone.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Calls the methods of an XML-RPC server over HTTP (POST of a text/xml methodCall).
 */
public class XmlRpcClient {
	private URL url;
	private XmlRpcSerializer serializer;

	public XmlRpcClient(URL url, XmlRpcSerializer serializer) {
		this.url = url;
		this.serializer = serializer;
	}

	/**
	 * Calls the method with the given arguments and returns the value it answers. A
	 * &lt;fault&gt; answer becomes an XmlRpcFault; a network, HTTP or XML problem an
	 * XmlRpcException.
	 */
	public Object invoke(String methodName, Object[] args) throws XmlRpcException,
			XmlRpcFault {
		try {
			StringWriter call = new StringWriter();
			call.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>"
					+ methodName + "</methodName><params>");
			for (Object arg : args) {
				call.write("<param>");
				serializer.serialize(arg, call);
				call.write("</param>");
			}
			call.write("</params></methodCall>");

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(call.toString().getBytes("UTF-8"));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new XmlRpcException("HTTP " + connection.getResponseCode()
						+ " from " + url);
			Element response;
			try (InputStream in = connection.getInputStream()) {
				response = XmlRpcParser.parse(in);
			}
			if (response.getElementsByTagName("fault").getLength() > 0) {
				Map<?, ?> struct = (Map<?, ?>) XmlRpcParser.parseValue(
						XmlRpcParser.child(XmlRpcParser.child(response, "fault"), "value"));
				throw new XmlRpcFault((Integer) struct.get("faultCode"),
						(String) struct.get("faultString"));
			}
			return XmlRpcParser.parseParams(response).get(0);
		} catch (IOException e) {
			throw new XmlRpcException(e.toString(), e);
		}
	}
}
