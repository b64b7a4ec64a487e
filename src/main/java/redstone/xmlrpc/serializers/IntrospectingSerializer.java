package redstone.xmlrpc.serializers;

import java.io.IOException;
import java.io.Writer;

import redstone.xmlrpc.XmlRpcCustomSerializer;
import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcSerializer;

public class IntrospectingSerializer implements XmlRpcCustomSerializer {
	public Class getSupportedClass() {
		// Every value is an instance of Object, so this serializer matches any type.
		return Object.class;
	}

	public void serialize(Object value, Writer writer,
			XmlRpcSerializer builtInSerializer) throws XmlRpcException,
			IOException {
		// Always emits an empty struct, whatever the value.
		writer.write("<struct>");
		writer.write("</struct>");
	}
}
