package redstone.xmlrpc;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the values of one class (and its subclasses) that the built-in serializer has
 * no type of its own for. It writes what stands inside &lt;value&gt;, and may hand the
 * values it holds back to the built-in serializer.
 */
public interface XmlRpcCustomSerializer {
	Class getSupportedClass();

	void serialize(Object value, Writer writer,
			XmlRpcSerializer builtInSerializer) throws XmlRpcException,
			IOException;
}
