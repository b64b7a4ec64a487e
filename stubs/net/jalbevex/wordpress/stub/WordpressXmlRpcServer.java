// Replacement for a WordPress blog's xmlrpc.php on this machine: keeps the posts it is sent.
package net.jalbevex.wordpress.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;
import redstone.xmlrpc.XmlRpcParser;
import redstone.xmlrpc.XmlRpcSerializer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers metaWeblog.newPost, getPost and editPost on any path ending in /xmlrpc.php,
 * for the one user and password it is given; the posts (id -> title, description) stay
 * in memory while it runs.
 */
public class WordpressXmlRpcServer {
	private String username;
	private String password;
	private Map<Integer, Map<String, Object>> posts = new LinkedHashMap<Integer, Map<String, Object>>();
	private int lastPostId = 0;
	private HttpServer server;

	public WordpressXmlRpcServer(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Starts answering on 127.0.0.1 at the given port (0: any free port) and returns the port.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/xmlrpc.php")
				|| !exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		StringWriter response = new StringWriter();
		response.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>");
		XmlRpcSerializer serializer = new XmlRpcSerializer();
		try {
			Element call = XmlRpcParser.parse(exchange.getRequestBody());
			Object value = answer(XmlRpcParser.child(call, "methodName").getTextContent().trim(),
					XmlRpcParser.parseParams(call));
			response.write("<params><param>");
			serializer.serialize(value, response);
			response.write("</param></params>");
		} catch (XmlRpcFault e) {
			writeFault(serializer, response, e.getErrorCode(), e.getMessage());
		} catch (XmlRpcException e) {
			writeFault(serializer, response, -32700, "parse error. not well formed");
		}
		response.write("</methodResponse>");
		byte[] body = response.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized Object answer(String method, List<Object> params) throws XmlRpcFault {
		// Only these three calls are known here; WordPress answers many other XML-RPC methods.
		if (!method.equals("metaWeblog.newPost") && !method.equals("metaWeblog.getPost")
				&& !method.equals("metaWeblog.editPost"))
			throw new XmlRpcFault(-32601, "server error. requested method " + method + " does not exist.");
		if (!username.equals(params.get(1)) || !password.equals(params.get(2)))
			throw new XmlRpcFault(403, "Incorrect username or password.");
		if (method.equals("metaWeblog.newPost")) {
			Map<String, Object> post = new LinkedHashMap<String, Object>();
			posts.put(++lastPostId, post);
			store(post, (Map<?, ?>) params.get(3));
			return String.valueOf(lastPostId);
		}
		Integer postId = Integer.valueOf(String.valueOf(params.get(0)));
		Map<String, Object> post = posts.get(postId);
		if (post == null)
			throw new XmlRpcFault(404, "Invalid post ID.");
		if (method.equals("metaWeblog.editPost")) {
			store(post, (Map<?, ?>) params.get(3));
			return true;
		}
		// The answer holds only postid, title and description, where WordPress returns many more
		// fields, such as the post's date and link.
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("postid", String.valueOf(postId));
		answer.putAll(post);
		return answer;
	}

	/**
	 * Keeps the title and description that the struct holds.
	 */
	private static void store(Map<String, Object> post, Map<?, ?> struct) {
		// Only title and description are kept; WordPress also stores other fields from the struct,
		// such as categories and keywords.
		for (String key : new String[] { "title", "description" })
			if (struct.containsKey(key))
				post.put(key, struct.get(key));
	}

	private static void writeFault(XmlRpcSerializer serializer, StringWriter response,
			int faultCode, String faultString) throws IOException {
		Map<String, Object> fault = new LinkedHashMap<String, Object>();
		fault.put("faultCode", faultCode);
		fault.put("faultString", faultString);
		response.write("<fault>");
		serializer.serialize(fault, response);
		response.write("</fault>");
	}
}
