/*
 * Serializes a Page bean through the custom IntrospectingSerializer twice, once into XML-RPC and
 * once into JSON. Each readable property must become one member named after the property. The XML
 * text is parsed back with XmlRpcParser, so escaping must round-trip, as with the ampersand in the
 * description. The Hotel bean covers the numeric property types that Page lacks.
 */
package redstone.xmlrpc.serializers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jalbevex.wordpress.Page;

import org.json.JSONObject;
import org.junit.Test;

import redstone.xmlrpc.XmlRpcParser;
import redstone.xmlrpc.XmlRpcSerializer;
import redstone.xmlrpc.serializers.json.JsonSerializer;

public class IntrospectingSerializerTest {

    @Test
    public void writesAPageAsTheStructOfItsProperties() throws Exception {
        XmlRpcSerializer serializer = new XmlRpcSerializer();
        serializer.addCustomSerializer(new IntrospectingSerializer());
        StringWriter xml = new StringWriter();
        serializer.serialize(page(), xml);

        // Map.equals compares entries, not map classes or order, so the parsed struct must hold
        // exactly these two members in any order.
        Map<String, Object> expected = new LinkedHashMap<String, Object>();
        expected.put("title", "Rome");
        expected.put("description", "Colosseum & Forum");
        assertEquals(expected, XmlRpcParser.parseValue(XmlRpcParser.parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")))));

        xml = new StringWriter();
        serializer.serialize(new Hotel(), xml);
        Map<?, ?> hotel = (Map<?, ?>) XmlRpcParser.parseValue(XmlRpcParser.parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8"))));
        // The long keeps all its digits beyond the 32-bit range. The short and the byte come back
        // as Integer 3 and 12, and the float comes back as Double 4.5. That is exact, since 4.5 is
        // a binary fraction.
        assertEquals(390612345678L, hotel.get("phone"));
        assertEquals(3, hotel.get("floor"));
        assertEquals(12, hotel.get("rooms"));
        assertEquals(4.5, hotel.get("rating"));
    }

    /** A bean with the other number types: each is written as an XML-RPC number, not as an empty struct. */
    public static class Hotel {
        public long getPhone() { return 390612345678L; }
        public short getFloor() { return 3; }
        public byte getRooms() { return 12; }
        public float getRating() { return 4.5f; }
    }

    @Test
    public void writesAPageAsTheJsonObjectOfItsProperties() throws Exception {
        JsonSerializer serializer = new JsonSerializer();
        // The JSON side has its own IntrospectingSerializer class, registered on the
        // JsonSerializer.
        serializer.addCustomSerializer(new redstone.xmlrpc.serializers.json.IntrospectingSerializer());
        StringWriter json = new StringWriter();
        serializer.serialize(page(), json);

        JSONObject object = new JSONObject(json.toString());
        // Two keys only: no Page property beyond title and description may be written. getString
        // throws if either key is missing.
        assertEquals(2, object.length());
        assertEquals("Rome", object.getString("title"));
        assertEquals("Colosseum & Forum", object.getString("description"));
    }

    private static Page page() {
        Page page = new Page();
        page.setTitle("Rome");
        page.setDescription("Colosseum & Forum");
        return page;
    }
}
