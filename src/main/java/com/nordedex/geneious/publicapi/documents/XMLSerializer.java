package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * XML Serialization class that implements marshalling of XMLSerializable classes.
 */
public final class XMLSerializer {


    /**
     * Pluggable implementation that every static method here delegates to; it is supplied once
     * through setClassSerializer.
     */
    public interface ClassSerializer {
        Element classToXML(String elementName, XMLSerializable xmlSerializable, ProgressListener progressListener);
        <T extends XMLSerializable> T classFromXML(Element xml, Class<? extends T> c, ProgressListener progressListener) throws XMLSerializationException;
        Element fieldValueToElement(String fieldName, Object fieldValue);
        Element fieldValuesToElement(String elementName, Map<String, Object> values);
        Object getFieldValue(Element fieldElement);
        void fieldsFromElement(Element element, Map<String, Object> fieldValues);
        Class forName(String className) throws ClassNotFoundException;
    }

    private XMLSerializer(){}

    public static Element classToXML(String elementName, XMLSerializable xmlSerializable) {
        // Overloads without a listener pass ProgressListener.EMPTY.
        return classToXML(elementName, xmlSerializable, ProgressListener.EMPTY);
    }

    public static Element classToXML(String elementName, XMLSerializable xmlSerializable, ProgressListener progressListener) {
        return classSerializer.classToXML(elementName, xmlSerializable, progressListener);
    }

    public static <T extends XMLSerializable> T classFromXML(Element xml, Class<? extends T> c) throws XMLSerializationException {
        return classFromXML(xml, c, ProgressListener.EMPTY);
    }

    public static <T extends XMLSerializable> T classFromXML(Element xml, Class<? extends T> c, ProgressListener progressListener) throws XMLSerializationException {
        return classSerializer.classFromXML(xml, c, progressListener);
    }
    public static XMLSerializable classFromXML(Element xml) throws XMLSerializationException {
        return classFromXML(xml, XMLSerializable.class);
    }
    public static XMLSerializable classFromXML(Element xml, ProgressListener progressListener) throws XMLSerializationException {
        return classFromXML(xml, XMLSerializable.class, progressListener);
    }

    /**
     * Stays null until setClassSerializer runs, so any delegating call made before then fails with
     * a NullPointerException.
     */
    private static ClassSerializer classSerializer = null;

    public static Element listToXML(String elementName, List<? extends XMLSerializable> xmlObjects){
        Element list = new Element(elementName);
        for(XMLSerializable xmlObject : xmlObjects){
            // Each item is wrapped in an element named "element", and list order is kept as child
            // order.
            Element e = classToXML("element", xmlObject);
            list.addContent(e);
        }
        return list;
    }
    
    public static <T extends XMLSerializable> List<T> listFromXML(Element list, Class<? extends T> c) throws XMLSerializationException {
        List listOfObjects = new ArrayList();
        // Every child element is read back in document order whatever its name; non-element
        // content is skipped.
        for(Object o : list.getChildren()){
            if(o instanceof Element){
                listOfObjects.add(classFromXML((Element)o, c));
            }
        }
        return listOfObjects;
    }

    public static void setClassSerializer(ClassSerializer classSerializer){
        // The serializer can be set only once: a second call throws, even when given the same
        // instance.
        if(XMLSerializer.classSerializer != null) {
            throw new RuntimeException("class serializer has already been set");
        }
        XMLSerializer.classSerializer = classSerializer;
    }




    /**
     * Convert the values of the given fields to XMLElement
     * @param fields the fields to save
     * @return an xml list of all the xml elements
     * Callers should add these values to their xml element
     */
    public static Element fieldValuesToElement(String elementName, Map<String, Object> fields){
        return classSerializer.fieldValuesToElement(elementName, fields);
    }

    public static Element fieldValueToElement(String fieldName, Object value){
        return classSerializer.fieldValueToElement(fieldName, value);
    }

    /**
     * Fetch the fields from the xml element
     * @param xmlElement the element to read
     * @param fields On return, contains the field name/value pairs for all known entries found in the xml element
     */
    public static void fieldsFromElement(Element xmlElement, Map<String, Object> fields) {
        classSerializer.fieldsFromElement(xmlElement, fields);
    }


    /**
     * @param element The element with reference to object
     * @return the object referenced by the element
     */
    public static Object getFieldValue(Element element) {
        return classSerializer.getFieldValue(element);
    }

    /**
     * Resolves a class by name, mapping legacy class names to their current classes.
     */
    @Deprecated
    public static Class forName(String className) throws ClassNotFoundException {
        // Old class names, including the bare "urn", resolve to the current URN class; any other
        // name passes through unchanged.
        String classNameInternal = legacyClassNames.get(className);
        if(classNameInternal == null) {
            classNameInternal = className;
        }
        return classSerializer.forName(classNameInternal);
    }


    /**
     * Clone a XMLSerializable object from another
     * Will not call the object's own clone method but serializes to xml and then deserializes it
     * @param serializable The object to be cloned
     * @return A clone of @serializable, but not the same object
     */
    public static <T extends XMLSerializable> T clone(T serializable) throws XMLSerializationException {
        // Round-trips through XML instead of calling the object's clone, and asks for the object's
        // own runtime class so the copy has the same type.
        return classFromXML(classToXML("XMLSerialisableRootElement", serializable), (Class<T>) serializable.getClass());
    }

    /**
     * Declared before the static block so the map exists when the block fills it.
     */
    private static Map<String, String> legacyClassNames = new HashMap<String, String>();
    static {
        legacyClassNames.put("com.nordedex.geneious.publicapi.core.URN", URN.class.getName());
        legacyClassNames.put("urn", URN.class.getName());
    }

    public static void ensureMemoryAvailable(long requiredBytes) throws XMLSerializationException {
        // required megabytes plus a 10 megabyte margin
        long MEG = 1L << 20;
        // Bytes become whole megabytes, truncated, plus a 10 MB margin: 52,428,800 bytes (50 MB)
        // checks for 60 MB, and 1.5 MB checks for 11.
        requiredBytes = requiredBytes / MEG + 10L;
        if (SystemUtilities.isAvailableMemoryLessThan(requiredBytes)) {
            throw new XMLSerializationException("Out of memory");
        }
    }

    private static final String STRING_LIST_ITEM = "item";

    /**
     * A list of strings as an element holding one "item" child per string, in order.
     */
    public static Element stringListToXml(String elementName, List<String> strings) {
        Element element = new Element(elementName);
        for (String string : strings) {
            element.addContent(new Element(STRING_LIST_ITEM).setText(string));
        }
        return element;
    }

    /**
     * The reverse of {@link #stringListToXml(String, List)}.
     */
    public static List<String> stringListFromXml(Element element) {
        List<String> strings = new java.util.ArrayList<String>();
        for (Object child : element.getChildren(STRING_LIST_ITEM)) {
            strings.add(((Element) child).getText());
        }
        return strings;
    }
}
