/*
 * Converts values to and from JDOM elements, covering enums as their constant names,
 * XMLSerializable objects, lists, arrays and string-keyed maps, and rewrites URN text inside a
 * tree. Serializable objects are written either under a type attribute holding a short alias or
 * class name, or wrapped under a class attribute. deserialize reads both forms, resolves the
 * class, builds an instance with its public no-argument constructor unless one is supplied, and
 * lets that instance read its own XML. Static alias tables map in both directions between a few
 * short names and class names. Arrays and maps hand each entry to DocumentSerializer.
 */
package com.nordedex.core.io;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.XMLConversionException;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.utilities.IntegerDisplayedAsBytes;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.filter.Filter;

public class XMLSerializerImplementation {
    /**
     * Stores only the constant name; a null enum gives no element rather than an empty one.
     */
    public static Element enumToElement(String name, Enum enumm) {
        if(enumm == null)
            return null;
        Element element = new Element(name);
        element.setText(enumm.name());
        return element;
    }

    /**
     * Both maps are kept in step by registerAlias, so each alias maps to one class name and back.
     */
    private static Map classToAlias = new HashMap();
    private static Map aliasToClass = new HashMap();

    static {
        // Filled once at class load, before any lookup can run.
        registerAlias("bytes", IntegerDisplayedAsBytes.class.getName());
        registerAlias("percent", Percentage.class.getName());
        registerAlias("int", Integer.class.getName());
        registerAlias("double", Double.class.getName());
        registerAlias("float", Float.class.getName());
        registerAlias("date", Date.class.getName());
        registerAlias("urn", URN.class.getName());
        registerAlias("url", URL.class.getName());
        registerAlias("boolean", Boolean.class.getName());
        registerAlias("note", Note.class.getName());
    }
    private static void registerAlias(String alias, String className) {
        aliasToClass.put(alias, className);
        classToAlias.put(className, alias);
    }
    /**
     * Names without an entry pass through. For example, toAlias("java.lang.Integer") gives "int",
     * while an unregistered class name is returned unchanged. Reading back through toClassName
     * therefore yields the class name in both cases.
     */
    public static String toAlias(String className) {
        String alias = (String)classToAlias.get(className);
        if(alias == null)
            alias = className;
        return alias;
    }
    public static String toClassName(String alias) {
        String className = (String)aliasToClass.get(alias);
        if(className == null)
            className = alias;
        return className;
    }


    public static String TYPE_ATTRIBUTE = "type";

    /**
     * Produces XML in one of two forms. If the serializable's own root element is named
     * "XMLSerialisableRootElement" it is renamed and given a type attribute:
     * <name type="alias-or-class-name">...</name>
     * otherwise the serialized data is wrapped in an element with a class attribute:
     * <name class="class-name"><data>...</data></name>
     */
    public static Element serializableToElement(String name, XMLSerializable serializable) {
        if(serializable == null)
            return null;
        Element serializableRootElement = serializable.toXML();
        // The marker name means the object wrote its data straight into its root, so that element
        // is reused: it is renamed and given a type attribute instead of being wrapped.
        if(serializableRootElement.getName().equals("XMLSerialisableRootElement")) {
            serializableRootElement.setName(name);
            serializableRootElement.setAttribute(TYPE_ATTRIBUTE, toAlias(serializable.getClass().getName()));
            return serializableRootElement;
        } else {
            Element element = new Element(name);
            String className = (serializable.getClass()).getName();
            // Strips the prefix and the last underscore suffix. For example,
            // "DynGeneratedClass_Foo_12" becomes "Foo_12" and then "Foo".
            if (className.startsWith("DynGeneratedClass_")) {
                className = className.substring("DynGeneratedClass_".length());
                className = className.substring(0, className.lastIndexOf("_"));
            }
            element.setAttribute("class", className);
            element.setContent(serializableRootElement);
            return element;
        }
    }

    /*
        Return null if the element is null or some other serialization error occurs.
        The XMLSerializable is used as a template if it exists, otherwise a new one is made using the
        element.
     */
    public static XMLSerializable fromXMLOrNull(XMLSerializable xmlSerializable, Element element) {
        XMLSerializable data = null;
        try {
            // Every deserialization error is printed and turned into null, so callers cannot tell
            // a null element from a malformed one.
            data = deserialize(xmlSerializable, element);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static XMLSerializable fromXMLExpecting(Element element, Class clazz) throws XMLSerializationException {
        // The class check runs after construction and fromXML, so an object of the wrong class is
        // still fully built before it is rejected.
        XMLSerializable data = deserialize(null, element);
        if (clazz.isAssignableFrom(data.getClass()))
            return data;
        else throw new XMLSerializationException("found a class =" + data.getClass() + " but expected class =" + clazz.getName());
    }

    public static Element listToElement(String collectionName, String itemName, List list) {
        // Null and empty lists both produce no element. listFromElement turns a null element back
        // into an empty list, so emptiness survives a round trip.
        if(list == null || list.size() == 0)
            return null;
        Element collectionElement = new Element(collectionName);
        for(XMLSerializable it : (List<XMLSerializable>) list) {
            collectionElement.addContent(serializableToElement(itemName, it));
        }
        return collectionElement;
    }
    public static List listFromElement(Element element, Class clazz) throws XMLSerializationException {
        List<XMLSerializable> list = new ArrayList<XMLSerializable>();
        if(element == null)
            return list;
        // Each child must deserialize to clazz; one mismatch makes the whole call throw and the
        // partial list is lost.
        for(Object it : element.getChildren()) {
            if(it instanceof Element)
                list.add(XMLSerializerImplementation.fromXMLExpecting((Element) it, clazz));
        }
        return list;
    }

    /**
     * Deserializes the XMLSerializable from the given Element.
     *
     * Two types of elements supported:
     * <name class="class-name"><data>...</data></name> or
     * <name type="alias-or-class-name">...</name>
     *
     * @param newInstance if not null use this object instance to deserialize into
     */
    public static XMLSerializable deserialize(XMLSerializable newInstance, Element element) throws XMLSerializationException {
        if (element == null)
            throw new XMLSerializationException("element is null");
        String className;
        Element child;
        // When both attributes are present, the type attribute takes precedence over the class
        // attribute.
        String typeAlias = element.getAttributeValue(TYPE_ATTRIBUTE);
        if(typeAlias != null) {
            className = toClassName(typeAlias);
            child = element;
        } else {
            className = element.getAttributeValue("class");
            if (className == null)
                throw new XMLSerializationException("Element class name is null");
            List children = element.getChildren();
            // In the class form the data is the first child element, and any later children are
            // ignored.
            if (children.size() == 0 || (!(children.get(0) instanceof Element)))
                throw new XMLSerializationException("element has no children");
            child = (Element) children.get(0);
        }
        try {
            // A supplied instance is filled in place and returned. The class lookup is skipped, so
            // the attribute is not checked against the instance's class.
            XMLSerializable data = newInstance;
            if (data == null) {
                Class c = null;
                try {
                    c = DocumentSerializer.forName(className);
                } catch (ClassNotFoundException e) {
                    throw new XMLSerializationException("class not found " + className);
                }
                if (!XMLSerializable.class.isAssignableFrom(c))
                    throw new XMLSerializationException("class " + className + " is not XMLSerializable");
                // getConstructor finds only a public no-argument constructor and throws when there
                // is none. The catch below wraps that failure, and the XMLSerializationExceptions
                // thrown inside this try, into a new XMLSerializationException.
                Constructor emptyconstructor = c.getConstructor();
                if (emptyconstructor == null)
                    throw new XMLSerializationException("can't find empty constructor for " + className);
                emptyconstructor.setAccessible(true);
                Object object = emptyconstructor.newInstance();
                if (object instanceof XMLSerializable)
                    data = (XMLSerializable) object;
                else
                    throw new XMLSerializationException("class " + className + " is not XMLSerializable");
            }
            // Receives the element itself in the type form, or its first child in the class form.
            data.fromXML(child);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw new XMLSerializationException(e);
        }
    }


    public static Element arrayToElement(String name, Object[] arrayPairValue) {
        Element array = new Element(name);
        for (Object o : arrayPairValue) {
            Object it = o;
            // Each item becomes an element named "value"; DocumentSerializer handles the
            // conversion of each value.
            array.addContent(DocumentSerializer.fieldValueToElement("value", null, it));
        }
        return array;
    }

    public static Object[] arrayFromElement(Element element) {
        List result = new ArrayList();
        for (Object it : element.getChildren()) {
            if (it instanceof Element) {
                Element e = (Element) it;
                try {
                    Object value = DocumentSerializer.getFieldValue(e, null);
                    // Values that convert to null, and values that fail with a logged warning, are
                    // dropped. The array can therefore be shorter than the child list, with later
                    // indexes shifted.
                    if (value != null)
                        result.add(value);
                } catch (XMLConversionException e1) {
                    Logs.logWarning("failed to convert field from xml: " + e1);
                }
            }
        }
        return result.toArray();
    }

    public static Element mapToElement(String name, Map map) {
            Element mapElement = new Element(name);
        for (Object o : map.keySet()) {
            // Each key becomes an element name, so keys must be Strings, or the cast fails, and
            // must also be legal XML names for JDOM.
            String it = (String) o;
            mapElement.addContent(DocumentSerializer.fieldValueToElement(it, null, map.get(it)));
        }
        return mapElement;
    }

    public static Map mapFromElement(Element element) {
        Map result = new HashMap();
        for (Object it : element.getChildren()) {
            if (it instanceof Element) {
                Element e = (Element) it;
                try {
                    Object value = DocumentSerializer.getFieldValue(e, null);
                    if (value != null)
                        result.put(e.getName(), value);
                } catch (XMLConversionException e1) {
                    Logs.logWarning("failed to convert field from xml: " + e1);
                }
            }
        }
        return result;
    }

    /**
     * Matches only elements whose class attribute names URN either in full or by its alias "urn".
     */
    private static final Filter urnFilter = new Filter() {
        public boolean matches(Object o) {
            if(!(o instanceof Element))
                return false;
            Element ele = (Element) o;
            String className = ele.getAttributeValue("class");
            String urnClass = URN.class.getName();
            return className != null && (className.equals(urnClass) || className.equals(toAlias(urnClass)));
        }
    };
    public static void replaceURNs(Element element, Map from2new) throws MalformedURNException {
        if(element == null)
            return;
        // With an empty map nothing could change, so the tree walk is skipped.
        if(from2new.isEmpty())
            return;
        Iterator i = element.getDescendants(urnFilter);
        // Matches are gathered before any text is changed, so content is not edited while the live
        // descendant iterator is still in use.
        List urns = new LinkedList();
        while(i.hasNext()) {
            urns.add((Element)i.next());
        }
        for(Object it : urns) {
            Element ele = (Element) it;
            String urnString = ele.getText();
            // Text that is not a valid URN throws MalformedURNException, leaving earlier matches
            // already rewritten.
            URN urn = new URN(urnString);
            URN newURN = replaceURN(urn, from2new);
            ele.setText(newURN.toString());
        }
    }

    private static URN replaceURN(URN urn, Map from2new) {
        // The lookup is keyed by URN, so it relies on URN equality; a URN with no entry is written
        // back unchanged.
        if(from2new.containsKey(urn))
            return (URN) from2new.get(urn);
        return urn;
    }

}
