/*
 * Holds an ordered list of RPC argument or return values and converts it to and from a params XML
 * body. Writing walks each value through appendObject, which picks a tag from the runtime class:
 * boxed primitives and String by their PrimitiveType name, arrays and lists recursively, and
 * RpcException, callbacks, URNs, actions, documents, XML-serialisable objects and maps under their
 * own tags. Reading goes through parse, which calls parseValue once per child element; parseValue
 * reads the same tags back and ends on that element's end tag, so the loops that call it can stop
 * at the enclosing end tag. The two static lookup maps built from PrimitiveType serve the writing
 * side (by class) and the reading side (by name).
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.XmlPullParserUtilities;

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

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xmlpull.v1.XmlPullParser;

public class RpcMethodArguments implements Iterable
{
    private static final Logger logger = Logger.getLogger(RpcMethodArguments.class.getName());

    /**
     * Each varargs element becomes one argument in order; calling with no values gives an empty
     * list, while an explicit null array gives one null argument rather than none.
     */
    public RpcMethodArguments(Object...args)
    {
        if(args == null)
        {
            arguments.add(args);
        }
        else
        {
            for(Object x : args) arguments.add(x);
        }
    }

    public Collection getValues()
    {
        // Returns the backing vector itself, so changes made through it change these arguments.
        return arguments;
    }

    public Iterator iterator()
    {
        return arguments.iterator();
    }

    /**
     * Position in this vector is the argument position; the constructor, add and parse append to
     * it, serialisation walks it in order and equals compares it.
     */
    public Vector arguments = new Vector();

    /**
     * Escapes the text with JDOM so characters such as < and & in a value cannot end the element
     * early.
     */
    public void appendElement(StringBuilder sb, String tag, String value) {
        sb.append("<").append(tag).append(">");
        sb.append(value == null ? null : new XMLOutputter().escapeElementEntities(value));
        sb.append("</").append(tag).append(">");
    }

    /**
     * Name-to-type lookup used when parsing, e.g. "long" maps to LONG.
     */
    private static Map primitiveTypesByName = RpcMethodArguments.PrimitiveType.mapByName();
    /**
     * Keyed by wrapper class, so an autoboxed int is found under Integer; the lookup needs the
     * exact class, so subclasses fall through to the later branches.
     */
    private static Map primitiveTypesByClass = PrimitiveType.mapByType();

    public void appendObject(StringBuilder sb, Object arg){
        if(arg == null) {
            sb.append("<null/>");
            return;
        }
        // The branches are tried in order and the first match decides the tag, so a value fitting
        // several kinds gets the earliest one.
        Class type = arg.getClass();
        if(primitiveTypesByClass.containsKey(type)) {
            appendElement(sb, ((PrimitiveType) primitiveTypesByClass.get(type)).name, arg.toString());
        } else if(type.isArray()) {
            // For int[]{1, 2} this writes <array class="int"><int>1</int><int>2</int></array>;
            // object arrays recurse into appendObject, while primitive arrays need
            // appendPrimitiveArray because they cannot be cast to Object[].
            Class elType = type.getComponentType();
            sb.append("<array class=\"");
            sb.append(elType.getName());
            sb.append("\">");
            if(Object.class.isAssignableFrom(elType)) {
                for(Object o : ((Object[])arg)) {
                    appendObject(sb, o);
                }
            } else {
                appendPrimitiveArray(sb, arg, elType);
            }
            sb.append("</array>");
        }
        else if(arg instanceof RpcException) {
            sb.append("<rpcexception>");
            sb.append(((RpcException)arg).toXmlString());
            sb.append("</rpcexception>");
        }
        else if(arg instanceof RetrieveCallback) { //RemoteCallback
            sb.append("<callback>");
            sb.append("<hashCode>");
            sb.append(arg.hashCode());
            sb.append("</hashCode>");
            sb.append("</callback>");
        }
        else if(arg instanceof URN) {
            sb.append("<urn>");
            sb.append(arg.toString());
            sb.append("</urn>");
        }
        else if(arg instanceof RetrieveCallback.Action) {
            sb.append("<action>");
            sb.append(arg.toString());
            sb.append("</action>");
        }
        else if(arg instanceof AnnotatedPluginDocument) {
            AnnotatedPluginDocument apd = (AnnotatedPluginDocument) arg;
            // The class attribute holds the runtime document class, which parseValue loads and
            // instantiates with its no-argument constructor.
            sb.append("<AnnotatedPluginDocument class=\"");
            sb.append(type.getName()).append("\">");
            Element element;
            // A document whose class is a SummaryDocument is sent as its own XML; any other
            // document is sent as the XML of its summary document.
            if(SummaryDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                element = apd.toXML();
            } else {
                element = apd.toSummaryDocument().toXML();
            }
            sb.append(new XMLOutputter(Format.getPrettyFormat()).outputString(element));
            sb.append("</AnnotatedPluginDocument>");
        }
        else if(arg instanceof XMLSerializable) {
            sb.append("<XMLSerialisable class=\"");
            sb.append(type.getName()).append("\">");
            Element element = XMLSerializer.classToXML("object", (XMLSerializable) arg);
            sb.append(new XMLOutputter(Format.getPrettyFormat()).outputString(element));
            sb.append("</XMLSerialisable>");
        }
        else if(arg instanceof Map) {
            sb.append("<map>");
            // If the serializer returns no element, the result is an empty <map></map>, which the
            // reading side turns into an empty HashMap.
            Element element = XMLSerializer.fieldValuesToElement("map", (Map) arg);
            if(element != null) {
                sb.append(new XMLOutputter(Format.getPrettyFormat()).outputString(element));
            } else {
                Logs.log("map element is null (sending an empty map)");
            }
            sb.append("</map>");
        }
        else if(arg instanceof List) {
            List list = (List) arg;
            sb.append("<list");
            // The class attribute comes from the first element only, and an empty list is written
            // as a self-closing <list/>; the reading side ignores this attribute and always builds
            // an ArrayList.
            if(!list.isEmpty()) {
                sb.append(" class=\"");
                sb.append(list.get(0).getClass().getName());
                sb.append("\">");
                for(Object item : list) {
                    appendObject(sb, item);
                }
                sb.append("</list>");
            } else {
                sb.append("/>");
            }

        }
        else {
            // The reading side has no branch for unknownType, so such a value comes back as null.
            appendElement(sb, "unknownType", type.getName());
            logger.warning("Can't serialise class " + type.getName());
        }
    }

    /**
     * Boxes each element so that appendObject writes it under its wrapper's tag, e.g. a byte
     * becomes <byte>7</byte>.
     */
    private void appendPrimitiveArray(StringBuilder sb, Object arg, Class elType) {
        if(byte.class.equals(elType)) {
            for(byte b : ((byte[])arg)) {
                appendObject(sb, b);
            }
        } else if(short.class.equals(elType)) {
            for(short d : ((short[])arg)) {
                appendObject(sb, d);
            }
        } else if(int.class.equals(elType)) {
            for(int i : ((int[])arg)) {
                appendObject(sb, i);
            }
        } else if(long.class.equals(elType)) {
            for(long d : ((long[])arg)) {
                appendObject(sb, d);
            }
        } else if(float.class.equals(elType)) {
            for(float f : ((float[])arg)) {
                appendObject(sb, f);
            }
        } else if(double.class.equals(elType)) {
            for(double d : ((double[])arg)) {
                appendObject(sb, d);
            }
        } else if(boolean.class.equals(elType)) {
            for(boolean d : ((boolean[])arg)) {
                appendObject(sb, d);
            }
        } else if(char.class.equals(elType)) {
            for(char c : ((char[])arg)) {
                appendObject(sb, c);
            }
        }
    }

    /**
     * Wraps the serialised arguments in the params element that parse expects as its outer
     * element.
     */
    public String toXmlString2()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<params>");
        for(Object o : arguments) {
            appendObject(sb, o);
        }
        sb.append("</params>");
        return sb.toString();
    }

    /**
     * Reads exactly one value element, collecting its attributes into atts for the array, document
     * and serialisable branches, and returns the decoded value.
     */
    public static Object parseValue(XmlPullParser par) throws Exception
    {
        Map atts = new HashMap();
        String name = XmlPullParserUtilities.readStartTag(par, atts);

        Object currentArg;

        if("null".equals(name))
        {
            currentArg = null;
        }
        else if("rpcexception".equals(name))
        {
            currentArg = RpcException.fromXmlParser(par);
        }
        else if(primitiveTypesByName.containsKey(name))
        {
            // The text is converted by the matching PrimitiveType, e.g. <long>5</long> gives Long
            // 5.
            String value = XmlPullParserUtilities.readText(par);
            PrimitiveType type = (PrimitiveType) primitiveTypesByName.get(name);
            logger.fine(value);
            currentArg = type.parse(value);
        }
        else if("array".equals(name))
        {
            // Children are parsed until the array's end tag; a primitive name such as "int" is
            // unboxed by toPrimitiveArray, while any other name is loaded by reflection, without
            // initialising the class, to build a typed object array, e.g. class java.lang.String
            // gives a String[].
            String className = (String) atts.get("class");
            List values = new ArrayList();
            // Relies on each nested parseValue stopping at the next sibling or at this element's
            // end tag.
            while(par.getEventType() != par.END_TAG)
            {
                Object item = parseValue(par);
                values.add(item);
            }
            if(primitiveTypesByName.get(className) == null)
                currentArg = values.toArray((Object[])Array.newInstance(Class.forName(className, false, RpcMethodArguments.class.getClassLoader()), values.size()));
            else
                currentArg = toPrimitiveArray(values, className);
        }
        else if("list".equals(name)) {
            // The class attribute written for lists is not read; items keep whatever types
            // parseValue gives them.
            List values = new ArrayList();
            while(par.getEventType() != par.END_TAG)
            {
                Object item = parseValue(par);
                values.add(item);
            }
            currentArg = values;
        }
        else if("callback".equals(name))
        {
            // Reads the nested hashCode element, looks up the local callback registered under that
            // number and checks the hashCode end tag; the outer callback end tag is checked after
            // the branches.
            String tag = XmlPullParserUtilities.readStartTag(par, null);
            String value = XmlPullParserUtilities.readText(par);
            logger.fine("RemoteCallback:" + value);
            currentArg = PeerServiceManager.getRemoteCallback(Integer.parseInt(value));
            XmlPullParserUtilities.expectNamedEvent(par, XmlPullParser.END_TAG, tag);
        }
        else if("urn".equals(name))
        {
            String value = XmlPullParserUtilities.readText(par);
            logger.fine(value);
            currentArg =  new URN(value);
        } else if("action".equals(name)) {
            // Enum.valueOf throws IllegalArgumentException if the text names no Action constant.
            currentArg = Enum.valueOf(RetrieveCallback.Action.class, XmlPullParserUtilities.readText(par));
        }
        else if("AnnotatedPluginDocument".equals(name))
        {
            String className = (String) atts.get("class");
            // Child elements are serialised back into one string so that JDOM can rebuild them as
            // a single element for fromXML.
            StringBuilder subParser = new StringBuilder();
            while(par.getEventType() != par.END_TAG)
            {
                String subElement = XmlPullParserUtilities.readSubtreeAsString(par, true);
                subParser.append(subElement);
            }
            logger.fine("AnnotatedPluginDocument: " + className);
            Class documentClass = Class.forName(className, false, RpcMethodArguments.class.getClassLoader());
            // The class named by the remote side is checked against AnnotatedPluginDocument before
            // newInstance is called.
            if(!AnnotatedPluginDocument.class.isAssignableFrom(documentClass)) {
                throw new Exception("Not an AnnotatedPluginDocument class: " + className);
            }
            AnnotatedPluginDocument apd = (AnnotatedPluginDocument) documentClass.newInstance();
            apd.fromXML(parseXml(subParser.toString()));
            // Received documents are marked as read.
            apd.setUnread(false);
            currentArg = apd;
        } else if("XMLSerialisable".equals(name) || "XMLSerializable".equals(name)) {
            String className = (String) atts.get("class");
            StringBuilder subParser = new StringBuilder();
            while(par.getEventType() != par.END_TAG)
            {
                String subElement = XmlPullParserUtilities.readSubtreeAsString(par, true);
                subParser.append(subElement);
            }
            logger.fine(className);
            // The class attribute is only logged here; classFromXML works from the rebuilt element
            // alone.
            currentArg = XMLSerializer.classFromXML(parseXml(subParser.toString()));
        } else if("map".equals(name)) {
            StringBuilder subParser = new StringBuilder();
            while(par.getEventType() != par.END_TAG)
            {
                String subElement = XmlPullParserUtilities.readSubtreeAsString(par, true);
                subParser.append(subElement);
            }
            // The map is filled by fieldsFromElement from the rebuilt element.
            Map map = new HashMap();
            XMLSerializer.fieldsFromElement(parseXml(subParser.toString()), map);
            currentArg = map;
        } else
        {
            // Unrecognised tags, including unknownType, decode to null instead of failing.
            logger.warning("Can't deserialise class " + name);
            currentArg = null;
        }

        // Every branch must leave the parser on this element's end tag, since the name is checked
        // here.
        XmlPullParserUtilities.expectNamedEvent(par, par.END_TAG, name);

        return currentArg;
    }

    /**
     * Unboxes the parsed wrappers into an array of the named primitive type; a wrong wrapper type
     * throws ClassCastException, a null item throws NullPointerException, and a name outside the
     * eight primitive names returns null.
     */
    private static Object toPrimitiveArray(List values, String label) {
        if("byte".equals(label)) {
            byte[] arr = new byte[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Byte) values.get(i);
            }
            return arr;
        }
        if("short".equals(label)) {
            short[] arr = new short[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Short) values.get(i);
            }
            return arr;
        }
        if("int".equals(label)) {
            int[] arr = new int[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Integer) values.get(i);
            }
            return arr;
        }
        if("long".equals(label)) {
            long[] arr = new long[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Long) values.get(i);
            }
            return arr;
        }
        if("float".equals(label)) {
            float[] arr = new float[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Float) values.get(i);
            }
            return arr;
        }
        if("double".equals(label)) {
            double[] arr = new double[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Double) values.get(i);
            }
            return arr;
        }
        if("boolean".equals(label)) {
            boolean[] arr = new boolean[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Boolean) values.get(i);
            }
            return arr;
        }
        if("char".equals(label)) {
            char[] arr = new char[values.size()];
            for(int i = 0; i < arr.length; i++) {
                arr[i] = (Character) values.get(i);
            }
            return arr;
        }
        // Reached for "string" as well, since String has a PrimitiveType but no primitive array.
        return null;
    }

    /**
     * Expects the params start tag, then decodes child values until the params end tag; the
     * arguments keep their document order.
     */
    public static RpcMethodArguments parse(XmlPullParser par) throws Exception
    {
        XmlPullParserUtilities.expectNamedEvent(par, XmlPullParser.START_TAG, "params");
        RpcMethodArguments ret = new RpcMethodArguments();

        int startTag = par.getEventType();
        while(startTag != par.END_TAG)
        {
            Object currentArg = parseValue(par);
            ret.arguments.add(currentArg);
            startTag = par.getEventType();
        }
        XmlPullParserUtilities.expectNamedEvent(par, par.END_TAG, "params");
        return ret;
    }

    public void add(Object arg)
    {
        arguments.add(arg);
    }

    /**
     * Joins the arguments with ", ", printing null as "null", e.g. 1, null and "a" give "1, null,
     * a".
     */
    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        boolean first = true;
        for(Object arg : arguments)
        {
            if(!first) ret.append(", ");
            else first = false;

            String text = arg == null ? "null" : arg.toString();

            ret.append(text);
        }
        return ret.toString();
    }

    /**
     * Pairs each tag name with its wrapper class; STRING puts String here, so strings travel as
     * <string> elements alongside the boxed primitives.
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
        private PrimitiveType(String name, Class type) {
            this.name = name;
            this.type = type;
        }

        /**
         * CHARACTER keeps only the first character and throws on empty text; BOOLEAN gives true
         * only for "true" in any case and false for any other text.
         */
        public Object parse(String value) {
            switch(this) {
                case INTEGER:
                    return Integer.valueOf(value);
                case STRING:
                    return value;
                case CHARACTER:
                    return value.charAt(0);
                case BYTE:
                    return Byte.valueOf(value);
                case DOUBLE:
                    return Double.valueOf(value);
                case FLOAT:
                    return Float.valueOf(value);
                case LONG:
                    return Long.valueOf(value);
                case BOOLEAN:
                    return Boolean.valueOf(value);
                case SHORT:
                    return Short.valueOf(value);
            }
            return null;
        }

        /**
         * Names are unique across the constants, so each name maps to exactly one PrimitiveType.
         */
        public static Map mapByName() {
            Map namesToValues = new HashMap();
            for(PrimitiveType type : PrimitiveType.values()) {
                namesToValues.put(type.name, type);
            }
            return namesToValues;
        }

        /**
         * Each wrapper class appears once, so each class maps to exactly one PrimitiveType.
         */
        public static Map mapByType() {
            Map typesToValues = new HashMap();
            for(PrimitiveType type : PrimitiveType.values()) {
                typesToValues.put(type.type, type);
            }
            return typesToValues;
        }
    }

    /**
     * Null input gives a null element; otherwise the root is detached so it can be used without
     * its parent document.
     */
    private static Element parseXml(String xml) throws Exception {
        if(xml == null) {
            return null;
        }
        SAXBuilder builder = new SAXBuilder();
        // the XML comes from a remote peer, so external entities are not resolved
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder.build(new StringReader(xml)).detachRootElement();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RpcMethodArguments) {
            // Compares the vectors element by element with equals, so arrays match only when they
            // are the same instance.
            return arguments.equals(((RpcMethodArguments)obj).arguments);
        }
        return false;
    }
}
