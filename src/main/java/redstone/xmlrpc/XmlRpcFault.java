package redstone.xmlrpc;

/**
 * A &lt;fault&gt; answered by the server, with its faultCode and faultString.
 */
public class XmlRpcFault extends Exception {
	private int errorCode;

	public XmlRpcFault(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
