package redstone.xmlrpc.serializers.json;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

import redstone.xmlrpc.XmlRpcCustomSerializer;
import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcSerializer;

public class IntrospectingSerializer implements XmlRpcCustomSerializer {
	public Class getSupportedClass() {
		// Every value is an instance of Object, so this serializer takes any type the built-in serializer has none of its own for.
		return Object.class;
	}

	public void serialize(Object value, Writer writer,
			XmlRpcSerializer builtInSerializer) throws XmlRpcException,
			IOException {
		// Emits the value's readable properties (getters, except getClass) as the object's "name":value fields, each value through the built-in serializer.
		writer.write("{");
		try {
			String separator = "";
			for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors())
				if (property.getReadMethod() != null) {
					writer.write(separator + "\"" + property.getName() + "\":");
					builtInSerializer.serialize(property.getReadMethod().invoke(value), writer);
					separator = ",";
				}
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			throw new XmlRpcException("Could not read the properties of " + value.getClass().getName(), e);
		}
		writer.write("}");
	}
}
