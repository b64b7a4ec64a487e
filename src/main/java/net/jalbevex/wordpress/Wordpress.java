package net.jalbevex.wordpress;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import redstone.xmlrpc.XmlRpcClient;
import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;
import redstone.xmlrpc.XmlRpcSerializer;
import redstone.xmlrpc.serializers.IntrospectingSerializer;

/**
 * Client of a WordPress blog's xmlrpc.php: publishes, reads and edits posts through the
 * metaWeblog methods, signed in as the given user.
 */
public class Wordpress {
	private String username;
	private String password;
	private XmlRpcClient client;

	public Wordpress(String username, String password, String xmlRpcUrl)
			throws MalformedURLException {
		this.username = username;
		this.password = password;
		XmlRpcSerializer serializer = new XmlRpcSerializer();
		// a Page goes as a struct of its properties (title, description)
		serializer.addCustomSerializer(new IntrospectingSerializer());
		client = new XmlRpcClient(new URL(xmlRpcUrl), serializer);
	}

	/**
	 * Creates a post and returns its id.
	 */
	public String newPost(Page post, boolean publish) throws XmlRpcFault,
			XmlRpcException {
		return String.valueOf(client.invoke("metaWeblog.newPost", new Object[] {
				"1", username, password, post, publish }));
	}

	public Page getPost(int postId) throws XmlRpcFault, XmlRpcException {
		Map<?, ?> struct = (Map<?, ?>) client.invoke("metaWeblog.getPost",
				new Object[] { postId, username, password });
		Page post = new Page();
		post.setTitle((String) struct.get("title"));
		post.setDescription((String) struct.get("description"));
		return post;
	}

	/**
	 * Replaces the post's title and content; publish is "true" or "false". Returns the
	 * blog's answer (true once edited).
	 */
	public boolean editPost(int postId, Page post, String publish)
			throws XmlRpcFault, XmlRpcException {
		return Boolean.TRUE.equals(client.invoke("metaWeblog.editPost", new Object[] {
				postId, username, password, post, Boolean.valueOf(publish) }));
	}
}
