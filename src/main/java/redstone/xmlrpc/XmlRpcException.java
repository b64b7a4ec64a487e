package redstone.xmlrpc;

/**
 * Unchecked exception for everything that goes wrong on the way: the network, the
 * HTTP answer, XML that can't be read or a value that can't be serialized.
 */
public class XmlRpcException extends RuntimeException {
	public XmlRpcException(String message) {
		super(message);
	}

	public XmlRpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
