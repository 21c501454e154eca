/*
 * Holds an ordered list of RPC argument or result values and converts it to and from the XML
 * carried inside RPC queries. toXmlString2 wraps each value, written by appendValue, in a params
 * element. parseParams reads one back by calling parseValue for each child until the closing tag.
 * Each value type maps to a tag: boxed primitives use the short names of PrimitiveType, while
 * arrays, lists, maps, URNs, documents, XML-serialisable objects, RPC exceptions, retrieve
 * callbacks and retrieve actions have their own tags. equals and hashCode compare the value lists,
 * which RpcMethodCall uses to skip repeated sends.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.XmlUtilities;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xmlpull.v1.XmlPullParser;

public class RpcParams implements Iterable {
    private static final Logger logger = Logger.getLogger(RpcParams.class.getName());

    /**
     * Package-visible so parseParams can append parsed values; null elements are allowed and are
     * written as <null/>.
     */
    Vector<Object> values = new Vector<Object>();

    public RpcParams(final Object... params) {
        // Passing a bare null makes params itself null; that case stores one null value rather
        // than leaving the list empty.
        if(params == null) {
            values.add(params);
        } else {
            for(Object o : params) {
                values.add(o);
            }
        }
    }

    public Collection getValues() {
        return values;
    }

    public Iterator iterator() {
        return values.iterator();
    }

    public void appendElement(final StringBuilder sb, final String ename, final String evalue) {
        sb.append("<").append(ename).append(">");
        sb.append(evalue);
        sb.append("</").append(ename).append(">");
    }

    /**
     * Wire names for boxed primitive values; name is the tag written and read, and type is the
     * wrapper class matched exactly against getClass.
     */
    public enum PrimitiveType {
        INTEGER("int", Integer.class),
        CHARACTER("char", Character.class),
        STRING("string", String.class),
        BYTE("byte", Byte.class),
        DOUBLE("double", Double.class),
        FLOAT("float", Float.class),
        LONG("long", Long.class),
        SHORT("short", Short.class),
        BOOLEAN("boolean", Boolean.class);

        public final String name;
        public final Class type;
        PrimitiveType(String name, Class cls) {
            this.name = name;
            this.type = cls;
        }
        /**
         * Inverse of toString on the wrapper: for example "42" under INTEGER gives Integer 42.
         * CHARACTER keeps only the first character, and the numeric parsers throw
         * NumberFormatException on malformed text.
         */
        public Object fromString(String data) {
            switch (this) {
                case INTEGER:
                    return Integer.valueOf(data);
                case STRING:
                    return data;
                case CHARACTER:
                    return data.charAt(0);
                case BYTE:
                    return Byte.valueOf(data);
                case DOUBLE:
                    return Double.valueOf(data);
                case FLOAT:
                    return Float.valueOf(data);
                case LONG:
                    return Long.valueOf(data);
                case BOOLEAN:
                    return Boolean.valueOf(data);
                case SHORT:
                    return Short.valueOf(data);
            }
            // Reached by no constant, since the switch lists all nine.
            return null;
        }

        public static Map<String, PrimitiveType> typeByName() {
            Map<String, PrimitiveType> out = new HashMap<String, PrimitiveType>();
            for (PrimitiveType t : values()) {
                out.put(t.name, t);
            }
            return out;
        }

        public static Map<Class, PrimitiveType> typeByClass() {
            Map<Class, PrimitiveType> out = new HashMap<Class, PrimitiveType>();
            for (PrimitiveType t : values()) {
                out.put(t.type, t);
            }
            return out;
        }
    }

    /**
     * Built once at class load; the by-name map drives parsing and the by-class map drives
     * writing. Lookups by class are exact, so a subclass or a primitive Class object does not
     * match.
     */
    private static Map<String, PrimitiveType> primitiveTypesByName = PrimitiveType.typeByName();
    private static Map<Class, PrimitiveType> primitiveTypesByClass = PrimitiveType.typeByClass();

    /**
     * Recursive writer for one value. Branches are tried in order, so a value that fits several,
     * such as an AnnotatedPluginDocument that is also XMLSerializable, takes the first match.
     * Example: Integer 7 becomes <int>7</int> and null becomes <null/>.
     */
    public void appendValue(final StringBuilder sb, final Object value) {
        if (value == null) {
            sb.append("<null/>");
            return;
        }

        Class cls = value.getClass();
        if (primitiveTypesByClass.containsKey(cls)) {
            appendElement(sb, primitiveTypesByClass.get(cls).name, value.toString());
            return;
        }
        // Arrays record their component class name: int[]{1,2} becomes <array
        // class="int"><int>1</int><int>2</int></array>, while Integer[]{1,2} gets
        // class="java.lang.Integer". parseValue uses that name to rebuild the same array type.
        if (cls.isArray()) {
            Class componentType = cls.getComponentType();
            sb.append("<array class=\"").append(componentType.getName()).append("\">");
            // Arrays with a reference component type can be iterated as Object[]; primitive arrays
            // cannot be cast that way and go through appendArrayElements.
            if (Object.class.isAssignableFrom(componentType)) {
                for (Object obj : (Object[])value) {
                    appendValue(sb, obj);
                }
            } else {
                appendArrayElements(sb, value, componentType);
            }
            sb.append("</array>");
        } else if (value instanceof RpcException) {
            sb.append("<rpcexception>");
            sb.append(((RpcException) value).toXmlString());
            sb.append("</rpcexception>");
        } else if (value instanceof RetrieveCallback) {
            sb.append("<callback>");
            sb.append("<hashCode>").append(value.hashCode()).append("</hashCode>");
            sb.append("</callback>");
        } else if (value instanceof URN) {
            sb.append("<urn>");
            sb.append(value.toString());
            sb.append("</urn>");
        } else if (value instanceof RetrieveDocumentMethod.Action) {
            sb.append("<action>");
            sb.append(value.toString());
            sb.append("</action>");
        } else if (value instanceof AnnotatedPluginDocument) {
            AnnotatedPluginDocument apd = (AnnotatedPluginDocument)value;
            // The class attribute is the runtime class of the AnnotatedPluginDocument object,
            // which parseValue instantiates on arrival.
            sb.append("<AnnotatedPluginDocument class=\"").append(cls.getName()).append("\">");
            Element ele;
            // Documents whose class is not a SummaryDocument are sent in summary form through
            // toSummaryDocument.
            if (SummaryDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                ele = apd.toXML();
            } else {
                ele = apd.toSummaryDocument().toXML();
            }
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            sb.append(outputter.outputString(ele));
            sb.append("</AnnotatedPluginDocument>");
        } else if (value instanceof XMLSerializable) {
            sb.append("<XMLSerialisable class=\"").append(cls.getName()).append("\">");
            Element ele = XMLSerializer.classToXML("object", (XMLSerializable) value);
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            sb.append(outputter.outputString(ele));
            sb.append("</XMLSerialisable>");
        } else if (value instanceof Map) {
            sb.append("<map>");
            // fieldValuesToElement may return null; in that case an empty <map></map> is written
            // and logged.
            Element ele = XMLSerializer.fieldValuesToElement("map", (Map) value);
            if (ele != null) {
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                sb.append(outputter.outputString(ele));
            } else {
                Logs.info("map element is null (sending an empty map)");
            }
            sb.append("</map>");
        } else if (value instanceof List) {
            List list = (List) value;
            // The class attribute names only the first element's class; parseValue ignores it and
            // rebuilds an ArrayList from each element's own tag. An empty list is written as
            // <list/>.
            sb.append("<list");
            if (!list.isEmpty()) {
                sb.append(" class=\"").append(list.get(0).getClass().getName()).append("\">");
                for (Object obj : (List)value) {
                    appendValue(sb, obj);
                }
                sb.append("</list>");
            } else {
                sb.append("/>");
            }
        } else {
            // On the receiving side parseValue does not recognise unknownType; it logs a warning
            // and yields null for it.
            appendElement(sb, "unknownType", cls.getName());
            logger.warning("Can't serialise class " + cls.getName());
        }
    }

    /**
     * Boxes each element through autoboxing so appendValue matches it by its wrapper class.
     */
    private void appendArrayElements(StringBuilder sb, Object array, Class componentType) {
        // primitives
        if (byte.class.equals(componentType)) {
            for (byte b : (byte[])array) {
                appendValue(sb, b);
            }
        } else if (short.class.equals(componentType)) {
            for (short s : (short[])array) {
                appendValue(sb, s);
            }
        } else if (int.class.equals(componentType)) {
            for (int i : (int[])array) {
                appendValue(sb, i);
            }
        } else if (long.class.equals(componentType)) {
            for (long l : (long[])array) {
                appendValue(sb, l);
            }
        } else if (float.class.equals(componentType)) {
            for (float f : (float[])array) {
                appendValue(sb, f);
            }
        } else if (double.class.equals(componentType)) {
            for (double d : (double[])array) {
                appendValue(sb, d);
            }
        } else if (boolean.class.equals(componentType)) {
            for (boolean b : (boolean[])array) {
                appendValue(sb, b);
            }
        } else if (char.class.equals(componentType)) {
            for (char c : (char[])array) {
                appendValue(sb, c);
            }
        }
    }

    public String toXmlString2() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<params>");
        for (Object vv : values) {
            appendValue(sb, vv);
        }
        sb.append("</params>");
        return sb.toString();
    }

    /**
     * Reads one value whose start tag is the parser's current event and consumes it through its
     * end tag, leaving the parser at the next sibling or at the enclosing end tag. The container
     * loops below depend on this: they keep calling parseValue until the current event is an
     * END_TAG.
     */
    public static Object parseValue(final XmlPullParser parser) throws Exception {
        Object out;
        Map<String, String> attrs = new HashMap<String, String>();
        String tag = XmlUtilities.readStartTag(parser, attrs);

        if ("null".equals(tag)) {
            out = null;
        } else if ("rpcexception".equals(tag)) {
            out = RpcException.fromXmlParser(parser);
        } else if (primitiveTypesByName.containsKey(tag)) {
            String value = XmlUtilities.readText(parser);
            PrimitiveType t = primitiveTypesByName.get(tag);
            logger.fine(value);
            out = t.fromString(value);
        } else if ("array".equals(tag)) {
            String clsName = attrs.get("class");
            List array = new ArrayList();
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                array.add(parseValue(parser));
            }
            
            // A name found among the primitive tags, such as "int", gives a primitive array
            // through toPrimitiveArray. Any other name is resolved with PluginUtilities.getClass
            // and filled into a typed Object array.
            if (primitiveTypesByName.get(clsName) == null) {
                out = array.toArray((Object[])Array.newInstance(PluginUtilities.getClass(clsName), array.size()));
            } else {
                out = toPrimitiveArray(array, clsName);
            }
        } else if ("list".equals(tag)) {
            List array = new ArrayList();
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                array.add(parseValue(parser));
            }
            out = array;
        } else if ("callback".equals(tag)) {
            // The callback body is a single hashCode element; its text is parsed as an int and
            // looked up in PeerServiceManager.
            String name = XmlUtilities.readStartTag(parser, null);
            String callbackId = XmlUtilities.readText(parser);
            logger.fine("RemoteCallback:" + callbackId);
            out = PeerServiceManager.getCallback(Integer.parseInt(callbackId));
            XmlUtilities.expectEventNamed(parser, XmlPullParser.END_TAG, name);
        } else if ("urn".equals(tag)) {
            String urn = XmlUtilities.readText(parser);
            logger.fine(urn);
            out = new URN(urn);
        } else if ("action".equals(tag)) {
            out = RetrieveDocumentMethod.Action.valueOf(XmlUtilities.readText(parser));
        } else if ("AnnotatedPluginDocument".equals(tag)) {
            String clsName = attrs.get("class");
            StringBuilder xml = new StringBuilder();
            // Serialises the child elements back to text and reparses them with SAXBuilder, giving
            // the JDOM Element that fromXML expects.
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                xml.append(XmlUtilities.serializeElement(parser, true));
            }
            logger.fine("AnnotatedPluginDocument: " + clsName);
            Class<?> docClass = PluginUtilities.getClass(clsName);
            // Only classes assignable to AnnotatedPluginDocument are instantiated, through their
            // no-argument constructor.
            if (docClass == null || !AnnotatedPluginDocument.class.isAssignableFrom(docClass)) {
                throw new Exception("Unexpected document class " + clsName);
            }
            AnnotatedPluginDocument adoc = (AnnotatedPluginDocument)docClass.newInstance();
            adoc.fromXML(parseXml(xml.toString()));
            // Documents arriving from a peer are marked as read.
            adoc.setUnread(false);
            out = adoc;
        } else if ("XMLSerialisable".equals(tag) || "XMLSerializable".equals(tag)) {
            String clsName = attrs.get("class");
            StringBuilder xml = new StringBuilder();
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                xml.append(XmlUtilities.serializeElement(parser, true));
            }
            logger.fine(clsName);
            out = XMLSerializer.classFromXML(parseXml(xml.toString()));
        } else if ("map".equals(tag)) {
            StringBuilder xml = new StringBuilder();
            // Collects the inner map element written by XMLSerializer.fieldValuesToElement and
            // fills a HashMap from it.
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                xml.append(XmlUtilities.serializeElement(parser, true));
            }
            Map map = new HashMap();
            XMLSerializer.fieldsFromElement(parseXml(xml.toString()), map);
            out = map;
        } else {
            logger.warning("Can't deserialise class " + tag);
            out = null;
        }
        // Every branch, including unknown tags, must finish by consuming the value's own end tag.
        XmlUtilities.expectEventNamed(parser, XmlPullParser.END_TAG, tag);
        return out;
    }

    /**
     * Unboxes a parsed list into the primitive array named by clsName. Each element must already
     * be the matching wrapper, as parseValue produces for these tags, or the cast throws
     * ClassCastException.
     */
    private static Object toPrimitiveArray(List array, String clsName) {
        if ("byte".equals(clsName)) {
            byte [] out = new byte[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Byte)array.get(i);
            }
            return out;
        }
        if ("short".equals(clsName)) {
            short [] out = new short[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Short)array.get(i);
            }
            return out;
        }
        if ("int".equals(clsName)) {
            int [] out = new int[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Integer)array.get(i);
            }
            return out;
        }
        if ("long".equals(clsName)) {
            long [] out = new long[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Long)array.get(i);
            }
            return out;
        }
        if ("float".equals(clsName)) {
            float [] out = new float[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Float)array.get(i);
            }
            return out;
        }
        if ("double".equals(clsName)) {
            double [] out = new double[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Double)array.get(i);
            }
            return out;
        }
        if ("boolean".equals(clsName)) {
            boolean [] out = new boolean[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Boolean)array.get(i);
            }
            return out;
        }
        if ("char".equals(clsName)) {
            char [] out = new char[array.size()];
            for (int i=0; i<out.length; i++) {
                out[i] = (Character)array.get(i);
            }
            return out;
        }
        else {
            // unknown primitive type
            return null;
        }
    }

    /**
     * The parser must be on the params start tag. Each child is parsed with parseValue until the
     * closing params tag, which is then consumed; an empty params element gives an empty
     * RpcParams.
     */
    public static RpcParams parseParams(final XmlPullParser parser) throws Exception {
        XmlUtilities.expectEventNamed(parser, XmlPullParser.START_TAG, "params");
        RpcParams params = new RpcParams();

        int event = parser.getEventType();
        while (event != XmlPullParser.END_TAG) {
            Object val = parseValue(parser);
            params.values.add(val);
            
            event = parser.getEventType();
        }
        XmlUtilities.expectEventNamed(parser, XmlPullParser.END_TAG, "params");
        return params;
    }

    public void add(final Object object) {
        values.add(object);
    }

    public String toString() {
        // Comma-separated values with null shown as null: the values 1, null and "a" give 1, null,
        // a.
        StringBuffer out = new StringBuffer();
        boolean first = true;
        for (Object val : values) {
            if(!first) out.append(", ");
            else first = false;
            out.append((val==null)? "null" : val.toString());
        }
        return out.toString();
    }

    /**
     * Detaches the root so it can be used apart from its Document, which is the form fromXML and
     * classFromXML receive.
     */
    private static Element parseXml(String xml) throws Exception {
        if (xml == null) {
            return null;
        }
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(new StringReader(xml));
        return doc.detachRootElement();
    }

    /**
     * Element-wise Vector equality: order matters, and array values compare by identity, so two
     * calls with equal array contents are not equal.
     */
    public boolean equals(final Object o) {
        return o instanceof RpcParams && values.equals(((RpcParams)o).values);
    }

    public int hashCode() {
        return values.hashCode();
    }
}
