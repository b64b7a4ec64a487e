package redstone.xmlrpc.serializers;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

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
		// Emits the value's readable properties (public no-argument getX/isX methods, except getClass) as the struct's members, each through the built-in serializer.
		writer.write("<struct>");
		try {
			for (Method getter : value.getClass().getMethods()) {
				String name = getter.getName().replaceFirst("^(get|is)(?=[A-Z])", "");
				if (!name.equals(getter.getName()) && !name.equals("Class")
						&& getter.getParameterTypes().length == 0 && !Modifier.isStatic(getter.getModifiers())) {
					name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
					writer.write("<member><name>" + name + "</name>");
					builtInSerializer.serialize(getter.invoke(value), writer);
					writer.write("</member>");
				}
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new XmlRpcException("Could not read the properties of " + value.getClass().getName(), e);
		}
		writer.write("</struct>");
	}
}
