package com.nordedex.core.documents;

import com.nordedex.core.io.XmlSerializationHelper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.AlignmentDocumentContainingSequences;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.structure.CmlDocument;
import com.nordedex.geneious.publicapi.implementations.structure.DefaultMolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.GprDocument;
import com.nordedex.geneious.publicapi.implementations.structure.HinDocument;
import com.nordedex.geneious.publicapi.implementations.structure.MolDocument;
import com.nordedex.geneious.publicapi.implementations.structure.NwoDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.implementations.structure.XyzDocument;
import com.nordedex.importers.PileUpImportedSequence;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Helpful utility methods for serializing things to XML that are not serializable by default.
 */


public class DocumentSerializer {

    /**
     * SimpleDateFormat keeps mutable state while it formats and parses, so every use of these
     * formatters is wrapped in a synchronized block on the formatter itself. Any new caller must
     * lock the same instance.
     */
    private static final DateFormat xmlDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat prettyDateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * This is the default finder until setCompleteClassFinder replaces it. It only sees classes
     * reachable from Class.forName in this class's loader, so on its own it adds nothing beyond
     * findClassInPrimaryClassLoader.
     */
    private static ClassFinder completeClassFinder = new ClassFinder() {
        @SuppressWarnings("unchecked")
        public Class findClass(String className) throws ClassNotFoundException {
            return Class.forName(className);
        }
    };

    /**
     * This is display text only. The "dd MMM yyyy" pattern is locale dependent and is never parsed
     * back.
     */
    public static String prettyDateFormat(Date date) {
        synchronized (prettyDateFormat) {
            return prettyDateFormat.format(date);
        }
    }

    /**
     * Uses the compact "yyyyMMdd" form. xmlDateParse reads it back with the same formatter, so the
     * two must keep using one pattern.
     */
    public static String xmlDateFormat(Date date) {
        synchronized (xmlDateFormat) {
            return xmlDateFormat.format(date);
        }
    }

    public static Date xmlDateParse(String dateString) throws ParseException {
        synchronized (xmlDateFormat) {
            return xmlDateFormat.parse(dateString);
        }
    }


    /**
     * Documents are written in list order, one child per document, under a single "documents"
     * root. An empty list gives an empty root rather than null.
     */
    public static Element convertToXML(DocumentList documents) {
        Element root = new Element("documents");
        int numberOfDocuments = documents.size();
        for (int i=0; i<numberOfDocuments; i++) {
            root.addContent(convertToXML(documents.getDocument(i)));
        }
        return root;
    }

    /**
     * Serializes the given <code>AnnotatedDocument</code> into an element.
     *
     * @return an element describing the given AnnotatedDocument.
     */
    public static Element convertToXML(AnnotatedDocument annotatedDoc) {
        return annotatedDoc.toElement(false);
    }


    /**
     * Convenience overload that creates the target element itself. Like the overload it delegates
     * to, it returns null when no value produced a child.
     */
    public static Element fieldValuesToElement(String elementName, List<Field> fieldDefinitions, Map<String, Object> values) {
        return fieldValuesToElement(new Element(elementName), elementName, fieldDefinitions, values);
    }
    /**
     * Adds fields into the specified <code>element</code>.  The type is included
     * as an attribute in order to get the values back.
     *
     * @param element          the element to which to add the fields
     * @param elementName      the name of the element used to represent the field values
     * @param fieldDefinitions the list of field definitions defining type etc.
     * @param values           the objects to serialize
     * @return the modified <code>element</code> or null if there were no
     *         values to serialize.
     */
    public static Element fieldValuesToElement(Element element, String elementName, List<Field> fieldDefinitions, Map<String, Object> values) {
        // Counts only the children actually added. A value of null yields no element and is not
        // counted.
        int totalElements = 0;
        String[] names;
        Object[] objects;
        // Keys and values are copied in one locked step so both arrays describe the same map
        // state. Pairing names[i] with objects[i] relies on keySet and values iterating in the
        // same order for an unchanged map. Code that mutates the map concurrently must lock on the
        // same map object.
        synchronized (values) {
            names = values.keySet().toArray(new String[0]);
            objects = values.values().toArray();
        }
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            Object object = objects[i];
            // A missing definition gives a null field. fieldValueToElement then falls back to the
            // value's runtime class.
            Field field = getFieldByCode(name, fieldDefinitions);
            Element annotElement = fieldValueToElement(name, field, object);
            if (annotElement != null) {
                element.addContent(annotElement);
                totalElements++;
            }
        }
        // Returns null, not an empty element, when the map is empty or every value was null.
        // Callers must check for null before attaching the result.
        return (totalElements > 0 ? element : null);
    }

    /**
     * Finds a <code>Field</code> object from with given code.
     */
    protected static Field getFieldByCode(String code, List<Field> fieldDefinitions) {
        // A null definition list is allowed and means "no field". When several definitions share a
        // code, the first match wins.
        if (fieldDefinitions == null) {
            return null;
        }
        for (Field field : fieldDefinitions) {
            if (field.getCode().equals(code)) {
                return field;
            }
        }
        return null;
    }


    /**
     * This is the reverse of fieldValuesToElement. Each child element's name becomes the key in
     * valuesMap, so an existing entry with that key is overwritten.
     */
    public static void fieldsFromElement(Element fieldValuesElement, List<Field> fieldDefinitions, Map<String, Object> valuesMap) {
        for (Object element : fieldValuesElement.getChildren()) {
            if (element instanceof Element) {
                Element elem = (Element) element;
                String name = elem.getName();
                // Without a matching definition, getFieldValue reads the type from the element's
                // own attributes and defaults to String.
                Field field = (null != fieldDefinitions) ? getFieldByCode(name, fieldDefinitions) : null;
                try {
                    Object object = getFieldValue(elem, field);
                    valuesMap.put(elem.getName(), object);
                } catch (XMLConversionException e) {
                    Logs.warning("failed to convert field from xml: " + e);
                }
            }
        }
    }

    /**
     * Clones a serializable object by converting it to XML and back.  An exception will be
     * thrown if the object can't be serialized.
     *
     * @param objectToClone object to attempt cloning.
     * @return a clone of <code>objectToClone</code>
     * @throws XMLConversionException if an XMLException occurs during the conversion or reverse
     *                                conversion to XML during the cloning.
     */
    public static Object cloneSerializableObject(Object objectToClone) throws XMLConversionException {
        // The clone is a round trip through XML using "temp" as a throwaway element name. Because
        // no field is passed in either direction, types come only from the runtime class and the
        // written type attribute. A null input gives a null element, and getFieldValue returns
        // null for that, so null clones to null.
        Element elem = fieldValueToElement("temp", null, objectToClone);
        return getFieldValue(elem, null);
    }

    /**
     * Converts a specific object to an element with the specified name.
     * The type of the object is taken from <code>f</code> if given, otherwise
     * from the runtime type of <code>o</code>.
     *
     * @param f			the field for the item
     * @param name		the name for the element
     * @param o			the object to convert to an element
     * @return			the XML element for <code>o</code>
     */
    public static Element fieldValueToElement(String name, Field f, Object o) {
        if (null == o)
            return null;

        Element elem = new Element(name);
        // Each list item is written as a child carrying the same element name as the list itself.
        // getFieldValue relies on this, because it reads items back with getChildren(name).
        if (o instanceof List) {
            elem.setAttribute(XmlSerializationHelper.typeAttributeName, "list");
            List list = (List) o;
            for (Object obj : list) {
                elem.addContent(fieldValueToElement(name, f, obj));
            }
            return elem;
        }

        else if (o instanceof Map) {
            // Each entry becomes <entry><key/><value/></entry>. Iteration order of the source map
            // decides the written order. On reading, a LinkedHashMap keeps that order.
            Map map = (Map) o;
            elem.setAttribute(XmlSerializationHelper.typeAttributeName, "map");
            for (Object obj : map.entrySet()) {
                Map.Entry entry = (Map.Entry) obj;
                Element key = fieldValueToElement("key", f, entry.getKey());
                Element value = fieldValueToElement("value", f, entry.getValue());
                Element entryElement = new Element("entry");
                entryElement.addContent(key);
                entryElement.addContent(value);
                elem.addContent(entryElement);
            }
            return elem;
        }
        else {
            // A field definition's declared type takes precedence over the object's runtime class,
            // so the cast used in the branches below follows the declared type.
            Class type = (null != f) ? f.getType() : o.getClass();
            // A document is nested through its own toElement, and no type attribute is written for
            // it.
            if (AnnotatedDocument.class.isAssignableFrom(type)) {
                elem.addContent(((AnnotatedDocument)o).toElement(false));
                return elem;
            }
            else {
                // String is the only type written without a type attribute. On reading, an element
                // with no type information is treated as String, so the two rules depend on each
                // other.
                if (type != String.class) {
                    elem.setAttribute(XmlSerializationHelper.typeAttributeName, XmlSerializationHelper.getTypeAlias(type.getName()));
                }

                String text;
                if (type == String.class) {
                    text = (String) o;
                }
                else if (type == Integer.class || type == Long.class) {
                    text = o.toString();
                }
                else if (type == Double.class) {
                    text = o.toString();
                }
                else if (type == Float.class) {
                    text = o.toString();
                }
                else if (type == Date.class) {
                    // This shares the TIMESTAMP formatter with getFieldValueByClass, so every
                    // access locks that formatter. Because the pattern has second precision,
                    // milliseconds are lost on a round trip.
                    synchronized (dateFormat) {
                        text = dateFormat.format((Date) o);
                    }
                }
                else if (type == URN.class) {
                    text = o.toString();
                }
                else if (type == URL.class) {
                    text = o.toString();
                }
                else if (type == Boolean.class) {
                    // Only the literal text "true" reads back as true. Boolean.valueOf treats any
                    // other text as false.
                    text = ((Boolean) o).booleanValue() ? "true" : "false";
                }
                else if (XMLSerializable.class.isAssignableFrom(type)) {
                    // The helper builds and returns its own element under the given name. The elem
                    // built above, including the type attribute already set on it, is discarded
                    // for this branch.
                    return XmlSerializationHelper.serializeWithTag(name, (XMLSerializable) o, ProgressListener.EMPTY);
                }
                else if (type == List.class) {
                    // Only the fixed placeholder text is written; the list contents are not.
                    text = "ENUM TYPE";
                }
                else if (type == Element.class) {
                    // The element becomes the only child. getFieldValueByClass reads it back as
                    // the first child.
                    elem.setContent((Element) o);
                    return elem;
                }
                else {
                    // Types not listed here cannot be serialized. The exception names the field so
                    // the failing definition can be found.
                    throw new IllegalArgumentException("Field type for field, "+name+", is unknown: "+type.toString());
                }

                elem.setText(text);

                return elem;
            }
        }
    }

    /**
     * Delegates to forName, so the same rename mapping and caching apply. The result is not
     * checked against PluginDocument.
     */
    public static Class<? extends PluginDocument> getClassFromName(String name) throws ClassNotFoundException {
        return forName(name);
    }

    /**
     * Maps class names that have changed between the original name and now.
     * 
     * @param name Original name.
     * @return Current name.
     */
    public static String getNewName(String name) {
        // Resolution happens in three steps. First the type alias is resolved. Next the first
        // "publicapi.impl." becomes "publicapi.implementations.", for example
        // "com.nordedex.geneious.publicapi.impl.X" becomes
        // "com.nordedex.geneious.publicapi.implementations.X". Finally the result is looked up
        // once in nameMap.
        String newName = XmlSerializationHelper.getClassNameForAlias(name).replaceFirst("publicapi\\.impl\\.", "publicapi.implementations.");

        // Only one map step is taken, and the result is not looked up again. For example,
        // "...alignment.AssemblyOptions$SequenceValue" resolves to "...alignment.SequenceValue",
        // even though that name itself has its own entry in the map.
        String potentialNewNewName = nameMap.get(newName);
        if(potentialNewNewName != null) {
            return potentialNewNewName;
        }
        return newName;
    }

    private static Map<String, Class> cachedClasses = new ConcurrentHashMap<String, Class>();
    public static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    /**
     * Get the class with the given name.  This will search the primary class loader, and
     * if the class isn't found, use the complete class finder.
     * @param name Name of the class to retrieve.
     * @return The class, if found.
     * @throws ClassNotFoundException If the class couldn't be found.
     */
    public static Class forName(String name) throws ClassNotFoundException {
        // The cache is checked before renaming, so a hit on the stored name skips getNewName
        // entirely.
        Class toReturn = cachedClasses.get(name);
        if(toReturn != null) {
            return toReturn;
        }
        String newName = getNewName(name);
        toReturn = findClassInPrimaryClassLoader(newName);
        if(toReturn != null) {
            // The class is stored under both the resolved and the stored name so later lookups by
            // either name are hits. Classes found only through completeClassFinder are never
            // cached and are searched for on every call.
            cachedClasses.put(newName, toReturn);
            cachedClasses.put(name, toReturn);
            return toReturn;
        }
        // This is the fallback for classes outside this class's loader. Its ClassNotFoundException
        // is passed on to the caller.
        return completeClassFinder.findClass(newName);
    }

    private static Class findClassInPrimaryClassLoader(String name) {
        try {
            // Passing true runs the class's static initializers at load time. An error thrown by
            // one of them is not a ClassNotFoundException and therefore propagates.
            return Class.forName(name, true, DocumentSerializer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
    
    public static AnnotatedDocument convertDocumentFromXML(Element elem,
                                                           ElementProvider provider,
                                                           boolean generateNewUrn)
            throws XMLSerializationException
    {
        String name = elem.getName();
            Logs.fine("element name ="+name);


        String className;
        // A generic "document" element names its class in "xclass", falling back to "class". Any
        // other element name is a short tag looked up directly in nameMap, for example
        // "nucleotideSequence". A tag that is not in the map gives a null class name.
        if (name.equals("document")) {
            className= elem.getAttributeValue("xclass");
            if (className==null) {
                className= elem.getAttributeValue("class");
            }
            className = getNewName(className);
        }
        else {
            className = nameMap.get(name);
            Logs.fine("element ="+name+" class ="+className);

        }

         URN urn = null;
        // When no new URN is requested, null is passed, and createDocument receives no replacement
        // URN.
        if (generateNewUrn) {
            urn = LocalURN.generateUniqueLocalURN();            
        }
        try
        {
            AnnotatedDocument annotatdDoc =
                    AnnotatedDocumentImplementation.createFromElement(elem, className, provider, urn);
            return annotatdDoc;
        }
        catch (ClassNotFoundException e) {
            // When the class cannot be found, the document is loaded as DummyDocument, so the rest
            // of the load can continue. Only if that also fails does the original message surface
            // as XMLSerializationException.
            try {
                return AnnotatedDocumentImplementation.createFromElement(elem, "com.nordedex.core.documents.DummyDocument", provider, urn);
            }
            catch (ClassNotFoundException e1) {
                throw new XMLSerializationException(e.getMessage());
            }
        }
        catch (NoClassDefFoundError e) {
            // Caught and rethrown unchanged, so a linkage error is not mistaken for a missing
            // class and is not turned into a DummyDocument.
            throw e;
        }
    }


    /**
     * Converts the given <code>Element</code>, <code>e</code>, into an object of
     * the class specified by <code>Field</code> f or "class" attribute in the
     * element.
     *
     * @param element           the element to convert
     * @param f     the class to which to convert
     *              <code>e</code>
     * @return the object representing <code>e</code> (represented by <code>FieldSet</code> f))
     * @throws XMLConversionException if an error occurs during conversion (for example,
     *                                if <code>e</code> contains a number type and the string in the element
     *                                cannot be converted to a number)
     */
    public static Object getFieldValue(Element element, Field f) throws XMLConversionException {
        // A null element, for example a missing key or value in a map entry, reads as null.
        if (null == element) return null;
        
        // check for non-trivial fields
        String name = element.getName();

        boolean list = false;
        // Two list markers are accepted: jlist="true" and a type attribute equal to "list". Either
        // one is enough.
        String listStr = element.getAttributeValue("jlist");
        if (listStr != null && listStr.equals("true")) {
            list = true;
        }

        String listStr2 = element.getAttributeValue(XmlSerializationHelper.typeAttributeName);
        if (listStr2 != null && listStr2.equals("list")) {
            list = true;
        }

        if (list) {
            // Only children with the list element's own name count as items, matching how
            // fieldValueToElement writes them. Children with any other name are ignored.
            List elements = element.getChildren(name);
            List<Object> l = new ArrayList<Object>();
            for (Object elementObj : elements) {
                Element elem = (Element) elementObj;
                Object o = getFieldValue(elem, f);
                l.add(o);
            }
            return l;
        }

        // check type
        String typeStr = element.getAttributeValue(XmlSerializationHelper.typeAttributeName);
        // The type attribute is read again here, so an element already identified as a list never
        // reaches this check. Keys and values are read without a field, so their types come only
        // from their attributes.
        if (typeStr != null && typeStr.equals("map")) {
            Map result = new LinkedHashMap();
            for (Object entryObject : element.getChildren("entry")) {
                Element entry = (Element) entryObject;
                Element key = entry.getChild("key");
                Element value = entry.getChild("value");
                result.put(getFieldValue(key, null), getFieldValue(value, null));
            }
            return result;
        }

        // This check is true when the declared type is AnnotatedDocument or one of its supertypes.
        // An element with no children ends in XMLConversionException; any other reaches this
        // branch only as a RuntimeException.
        if (null != f && f.getType().isAssignableFrom(AnnotatedDocument.class)) {
            int size = element.getChildren().size();
            if (size == 0) {
                throw new XMLConversionException("AnnotatedDocument missing for field, "+element.getName()+
                        ", in element: "+element.getName());
            }
            throw new RuntimeException("JQ: I don't think this should happen");
        }
        else if (null != f && f.getType().isAssignableFrom(Note.class) &&
                 element.getName().equals("annotations"))
        {
            // The Note branch applies only when the declared type accepts Note and the element is
            // named "annotations". Only the first child is read.
            int size = element.getChildren().size();
            if (size == 0) {
                throw new XMLConversionException("Annotation missing for field, "+element.getName()+
                        ", in element: "+element.getName());
            }

            Note ann = new Note();
            try
            {
                ann.fromXML((Element)element.getChildren().get(0));
                return ann;
            }
            catch(XMLSerializationException e)
            {
                throw new XMLConversionException("failed to read note");
            }
        }

        // A field's declared type wins. Without a field, the element's own attributes decide the
        // type.
        Class type = null;
        if (null != f) {
            type = f.getType();
        }
        else { // check for class attribute to determine the type
            // Three attributes are tried in order: the type attribute, then "class", then
            // "className". An empty value is treated as absent.
            String clsName = element.getAttributeValue(XmlSerializationHelper.typeAttributeName);
            if ((null == clsName) || clsName.equals("")) {
                clsName = element.getAttributeValue("class");
            }
            
            if ((null == clsName) || clsName.equals("")) {
                clsName = element.getAttributeValue("className");
            }

            try {
                // The name goes through forName, so old and aliased names are mapped to current
                // classes.
                if (null != clsName) type = forName(clsName);
            }
            catch (ClassNotFoundException e) {
                throw new XMLConversionException("Class '" + clsName + "' not found.");
            }
        }
        
        // default is string
        if (type == null) type = String.class;

        return getFieldValueByClass(element, type);
    }

    /**
     * Conversion failures are logged and yield null instead of throwing. A type not handled here
     * also yields null. For Element, an element without children throws IndexOutOfBoundsException.
     */
    public static Object getFieldValueByClass(Element element, Class type) {

        String txt = element.getText();
        Object value = null;
        try {
            if (type == Element.class) {
                return element.getChildren().get(0);
            }

            else if (type == String.class) {
                value = txt;
            }
            else if (type == Integer.class) {
                value = new Integer(txt);
            }
            else if (type == Long.class) {
                value = Long.valueOf(txt);
            }
            else if (type == Double.class) {
                value = new Double(txt);
            }
            else if (type == Float.class) {
                value = new Float(txt);
            }
            else if (type == Date.class) {
                synchronized(dateFormat) {
                    value = dateFormat.parse(txt);
                }
            }
            else if (type == URN.class) {
                value = new URN(txt);
            }
            else if (type == URL.class) {
                value = new URL(txt);
            }
            else if (type == Boolean.class) {
                value = Boolean.valueOf(txt);
            }
            else if (type == Field.class) { // field has its own special element
                value = XmlSerializationHelper.deserializeElement(Field.class, element);
            }
            else if (XMLSerializable.class.isAssignableFrom(type)) {
                value = XmlSerializationHelper.deserializeElement(type, element);
            }
        }
        catch (NumberFormatException e) {
            Logs.warning("Unable to convert number in field, type=["+type+"] text=["+txt+"]"+e);
            e.printStackTrace();
        }
        catch (ParseException e) {
            Logs.warning("Unable to parse date in field, "+e);
        }
        catch (MalformedURNException e) {
            Logs.warning("Unable to parse URN in field, "+e);
        }
        catch (MalformedURLException e) {
            Logs.warning("Unable to parse URL in field, " + e);
        }

        return value;
    }

    /**
     * The pattern is TIMESTAMP ("yyyy-MM-dd HH:mm:ss"). This is a single shared instance, so all
     * access is synchronized on it.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP);
    private static final String KEY_NUCLEOTIDE_SEQUENCE="nucleotideSequence";

    /**
     * Replaces the finder used by forName for classes outside the primary loader. The two logging
     * classes are looked up right away through the new finder. If either is absent, this is
     * ignored and the finder is still installed.
     */
    public static void setCompleteClassFinder(ClassFinder finder) {
        completeClassFinder = finder;
        try {
            completeClassFinder.findClass("org.apache.commons.logging.impl.LogFactoryImpl");
            completeClassFinder.findClass("org.apache.log4j.Logger");
        } catch (ClassNotFoundException ex) {
            //This is optional, so we don't care.
        }
    }

    /**
     * Serializes a collection of fields.
     *
     * @param rootName    The name for the root element of the elements.
     * @param fieldCollection A collection of fields.
     * @return An Element containing an XML representation of the fields, with
     *         the given root name.
     */
    public static Element fieldDefinitionsToElement(String rootName, Collection<Field> fieldCollection) {
        // Wraps the fields as an array under rootName. fieldDefinitionsFromElement reads this
        // format back.
        return XmlSerializationHelper.arrayToElement(rootName, fieldCollection.toArray());
    }

    public static Element documentFieldDefinitionsToElement(String rootName, Collection<DocumentField> fieldCollection) {
        List<Field> fields = new ArrayList<Field>();
        for (DocumentField field : fieldCollection) {
            // Each DocumentField is wrapped as a Field so both kinds share one serialized form.
            fields.add(new Field(field));
        }
        return XmlSerializationHelper.arrayToElement(rootName, fields.toArray());
    }

    /**
     * Deserializes <code>rootElement</code> as an array of fields.
     *
     * @param rootElement Element containing an array of XML
     * @return A list of the Fields contains in above element.
     */
    public static List<Field> fieldDefinitionsFromElement(Element rootElement) {
        Object[] fieldObjects = XmlSerializationHelper.elementToArray(rootElement);
        List<Field> result = new ArrayList<Field>();
        for (Object fieldObject : fieldObjects) {
            // Entries that are not Field are dropped silently, so the result can be shorter than
            // the array.
            if (fieldObject instanceof Field) {
                result.add((Field) fieldObject);
            }
        }
        return result;
    }

    public static List<DocumentField> documentFieldDefinitionsFromElement(Element rootElement) {
        Object[] fieldObjects = XmlSerializationHelper.elementToArray(rootElement);
        List<DocumentField> result = new ArrayList<DocumentField>();
        for (Object fieldObject : fieldObjects) {
            // The stored form is Field, converted back to DocumentField on reading. This mirrors
            // documentFieldDefinitionsToElement.
            if (fieldObject instanceof Field) {
                result.add(((Field)fieldObject).asDocumentField());
            }
        }
        return result;
    }

    /**
     * A map class with methods to support the storing and retrieving of "backwards compatibility" names.
     * <p/>
     * Such a name is such that, if something is stored with a class name of "A", and we then change class A's name to "B", then
     * the key value of "A" will be added to map such that when we retrieve A and find that it is no longer there we can
     * then look up map.get("A") to get the new name for queried object.
     */
    public static class NameMap extends HashMap<String, String> {

        /**
         * Add a name to map for retrieval.
         * @param oldName       The name of the object at the time it was saved to disk.
         * @param newName       The class name to which this old name is to be mapped.
         * @throws RuntimeException    If name has already been added to this
         *                          map to point to a different class object
         */
        public void addBackwardsCompatibilityName(String oldName, String newName) {
            // Adding the same old-to-new pair again is allowed. Mapping an old name to a different
            // target throws, so a conflict cannot replace an earlier entry silently.
            String existing = get(oldName);
            if (existing != null) {
                if(!existing.equals(newName)) {

                    throw new RuntimeException("name (" + oldName + ") already exists for " + get(oldName) + ". can not assigned to " + newName + " also");
                }
            }
            put(oldName, newName);
        }

        /**
         * Add a name to map for retrieval.
         * @param oldName        The name of the object at the time it was saved to disk.
         * @param clazz          A class to which this name will be mapped.
         * @throws RuntimeException If name has already been added to this
         *                       map to point to a different class object
         */
        public void addBackwardsCompatibilityName(String oldName, Class clazz) {
            // Stores the class's binary name, so nested classes appear with '$', matching the
            // names written to disk.
            addBackwardsCompatibilityName(oldName, clazz.getName());
        }
    }

    /**
     * Interface for classes capable of finding classes from a class name
     */
    public interface ClassFinder {
        /**
         * Find a class object with the given name
         * @param name The full name of the class
         * @return The found class
         * @throws ClassNotFoundException If given class can not be found.
         */
        public Class findClass(String name) throws ClassNotFoundException;
    }

    /**
     * Generate a list of "backwards compatibility names" which point to classes which have had their name changes. The
     * map is used to retrieve a class that has been renamed and is being loaded from a file that was serialised while
     * the class was named differently
     *
     * @return  The backwards compatibility <code>Map</code> of names to classes.
     */
    private static NameMap generateCompatibilityMap() {
        // Every entry is added through the conflict check. A conflicting pair here would throw
        // while the class is being initialized and make the whole serializer unusable. Repeating a
        // pair with the same target is harmless.
        NameMap map = new NameMap();
        map.addBackwardsCompatibilityName("com.nordedex.plugins.removeDuplicates.FindDuplicatesPlugin$RemoveDuplicatesOptions", "com.nordedex.plugins.removeDuplicates.FindDuplicatesOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.QueryInputOptions$TypeValue", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceTypeOptionValue");

        //assembly package names changed
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.TrimOptionsForAssembly", "com.nordedex.plugins.alignment.assembly.TrimOptionsForAssembly");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.SequenceValue", "com.nordedex.plugins.alignment.assembly.SequenceValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyOptions", "com.nordedex.plugins.alignment.assembly.AssemblyOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyReportDocument", "com.nordedex.plugins.alignment.assembly.AssemblyReportDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions$ButtonOption", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.DatabaseAndProgramOptions$ButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOptions$ButtonOption", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions$ButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOptions", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.SequenceOfGaps$AminoAcidSequenceOfGapsDocument", "com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps$AminoAcidSequenceOfGapsDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.SequenceOfGaps$NucleotideSequenceOfGapsDocument", "com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps$NucleotideSequenceOfGapsDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenatedSequence", "com.nordedex.geneious.common.sequenceconcatenation.ConcatenatedSequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenationOptions$OriginValue", "com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions$OriginValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenationOptions", "com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.documentorderingoption.DocumentOrderingOption", "com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption.DocumentOrderingOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyOptions$SequenceValue", "com.nordedex.plugins.alignment.SequenceValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.AddDatabaseOptions", "com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions.AddDatabaseOptions");

        //module moves
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption$Value", "com.nordedex.plugins.cloning.EnzymeSetDocumentOption$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption", "com.nordedex.plugins.cloning.EnzymeSetDocumentOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.insertoperation.InsertOptions", "com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicBlastHitDocument", "com.nordedex.plugins.timelogic.SearchHitDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicBlastOptions", "com.nordedex.plugins.timelogic.options.TimeLogicBlastOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicSmithWatermanOptions", "com.nordedex.plugins.timelogic.options.TimeLogicSmithWatermanOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.LocalBlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.TrimAnnotationGenerator$TrimOptions", "com.nordedex.plugins.alignment.trimannotations.TrimOptions");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.documents.CombinedAlignmentAndEditableAminoAcidSequenceDocument", "com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.documents.CombinedAlignmentAndEditableNucleotideSequenceDocument", "com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument");

        //restriction analysis package changes
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentOption$Value","com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.DigestOptions","com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentTable$Value","com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentTable$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentOption","com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.RestrictionSiteFinderOptions","com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionSiteFinderOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.TableSelectionOption","com.nordedex.plugins.cloning.restrictionanalysis.options.TableSelectionOption");
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.ReferenceDocument","com.nordedex.geneious.common.documents.ReferenceDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.EnzymeSetDocument","com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PubmedDocument","com.nordedex.geneious.common.pubmed.PubmedDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.BibtexDocument","com.nordedex.geneious.common.pubmed.BibtexDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.PubmedDocument", "com.nordedex.geneious.common.pubmed.PubmedDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProteinDocument", "com.nordedex.plugins.uniprot.UniProtProteinDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProtienDocument", "com.nordedex.plugins.uniprot.UniProtProteinDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField", "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.BlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.BlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument");

        //structure document packages changed
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.DefaultMolecularStructureDocument", DefaultMolecularStructureDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.CmlDocument", CmlDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.GprDocument", GprDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.HinDocument", HinDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.MolDocument", MolDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.NwoDocument", NwoDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.PdbDocument", PdbDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.XyzDocument", XyzDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.DefaultTreesDocumentSameTaxa", DefaultSameTaxaTreesDocument.class);
        // Old data naming this type is read as a plain String.
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DocumentField.EnumerationOptions", String.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceAnnotation", SequenceAnnotation.class);

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TextDocument", "com.nordedex.plugins.ncbi.HtmlDocument");

        // Stored compound queries are read as the extended-options subclass.
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.SearchQuery$CompoundQuery", SearchQuery.CompoundQueryWithExtendedOptions.class);

        // Entries with short keys such as this one are element tags, not class names.
        // convertDocumentFromXML looks them up by element name.
        map.addBackwardsCompatibilityName("aminoAcidNucleotideSequence", "com.nordedex.plugins.ncbi.AminoAcidGenbankDocument");

        //Class names changed
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TaxonomyDocument", "com.nordedex.plugins.ncbi.TaxonomyPluginDocument");

        //Even more package changes.
        map.addBackwardsCompatibilityName("pubmedJournalArticle","com.nordedex.plugins.ncbi.PubmedDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PluginTaxonomyDocument","com.nordedex.plugins.ncbi.TaxonomyDocument");

       //changed tags
        map.addBackwardsCompatibilityName("am",DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("ab",DefaultAlignmentDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.NucleotideSequenceImpl",DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.AminoAcidSequenceImpl",DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("bX","com.nordedex.plugins.endnoteImporter.Endnote8Publication");
        map.addBackwardsCompatibilityName("fr","com.nordedex.plugins.endnoteImporter.Endnote8JournalArticle");


        map.addBackwardsCompatibilityName("genbankNucleotideSequence", "com.nordedex.plugins.ncbi.NucleotideGenbankDocument");
        map.addBackwardsCompatibilityName("article","com.nordedex.plugins.ncbi.PmcDocument");


        map.addBackwardsCompatibilityName("com.nordedex.plugins.viewers.trees.TreeBuilderDocument", "com.nordedex.plugins.TreeBuilder.TreeBuilderDocument");


        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultPhylogenyDocument", DefaultPhylogenyDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.PDFPluginDocument", "com.nordedex.plugins.PDFdocument.PDFPluginDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.SameTaxaTreeSetDocument", DefaultSameTaxaTreesDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreeDocument", DefaultTreeDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.AlignmentDocumentContainingSequences", AlignmentDocumentContainingSequences.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.AlignmentDocumentContainingSequences", AlignmentDocumentContainingSequences.class);

        //API Class refactoring
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreesDocument", DefaultSameTaxaTreesDocument.class);

        map.addBackwardsCompatibilityName("journalArticle", JournalArticleImpl.class);
        map.addBackwardsCompatibilityName("nucleotideSequence", DefaultNucleotideSequence.class);


        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.URN", URN.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.Percentage", Percentage.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.Author", Author.class);


        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence", DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DefaultTreesDocumentCompatible", DefaultSameTaxaTreesDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.XyzDocument", XyzDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.CmlDocument", CmlDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.HinDocument", HinDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultNucleotideSequence", DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DefaultPhylogenyDocument", DefaultPhylogenyDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument", DefaultAlignmentDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.MolDocument", MolDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.PdbDocument", PdbDocument.class);

        //renamed DocumewntType to DocumentTypeSearchField
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumewntType", "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");

        //renamed PileUpImportedSequence
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.PileUpImportedSequence", PileUpImportedSequence.class);

        //moved import package
        map.addBackwardsCompatibilityName("com.nordedex.core.agents.Agent", "com.nordedex.iseek.standard.agents.Agent");
        map.addBackwardsCompatibilityName("com.nordedex.core.agents.QueryAgent", "com.nordedex.iseek.standard.agents.QueryAgent");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField", "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");


        return map;

    }

    /**
     * Built once when the class is initialized. The static fields this depends on are declared
     * earlier, so initialization order is correct.
     */
    private static NameMap nameMap = generateCompatibilityMap();

    /**
     * Entries added at run time get the same conflict check as the built-in ones. They affect only
     * names resolved after the call, because forName caches earlier results.
     */
    public static void addBackwardsCompatibilityName(String oldName, String className) {
        nameMap.addBackwardsCompatibilityName(oldName, className);
    }

    /**
     * This is a read-only view, not a copy, so later calls to addBackwardsCompatibilityName show
     * through it.
     */
    public static Map<String, String> getUnmodifiableCompatbilityMap() {
        return Collections.unmodifiableMap(nameMap);
    }

    /**
     * The oldest major version able to read documents written by this serializer; no field value
     * written here needs a newer one.
     */
    private static final com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion BASE_VERSION = com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion.Version6_0;

    /**
     * Field values as an element, as {@link #fieldValuesToElement(String, List, Map)}. The values are
     * written in the one format every supported version reads, so toVersion does not change them.
     *
     * @return the element, or null if no value was written
     */
    public static Element fieldsToXml(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion toVersion, String elementName, List<Field> fieldDefinitions, Map<String, Object> values, boolean silentlyExcludeUnsupportedFields) {
        return fieldValuesToElement(elementName, fieldDefinitions, values);
    }

    /**
     * One field value as an element, as {@link #fieldValueToElement(String, Field, Object)}.
     */
    public static Element fieldToXml(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion toVersion, String name, Field field, Object value, boolean silentlyExcludeUnsupportedFields) {
        return fieldValueToElement(name, field, value);
    }

    /**
     * Field definitions as an element, as {@link #fieldDefinitionsToElement(String, Collection)}.
     */
    public static Element displayableFieldsToXml(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion toVersion, String rootName, List<Field> fields) {
        return fieldDefinitionsToElement(rootName, fields);
    }

    /**
     * The document as XML, as {@link #convertToXML(AnnotatedDocument)}.
     */
    public static Element documentToXml(AnnotatedDocumentImplementation document) {
        return convertToXML(document);
    }

    /**
     * @return the oldest major version that can read these values and field definitions
     */
    public static com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion getRequiredVersion(com.nordedex.geneious.publicapi.documents.XMLSerializable.VersionSupportType versionSupportType,
            Map<String, Object> hiddenFieldValues, Map<String, Object> fieldValues, List<Note> notes, List<Field> displayableFields) {
        return BASE_VERSION;
    }

    /**
     * @return the oldest major version that can read these values as written by {@link #fieldValueToElement(String, Field, Object)}
     */
    public static com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion getFieldValueToElementOldVersionSupport(com.nordedex.geneious.publicapi.documents.XMLSerializable.VersionSupportType versionSupportType, Object... values) {
        return BASE_VERSION;
    }

    /**
     * Reads a document from XML written by {@link #convertToXML(AnnotatedDocument)}.
     *
     * @param provider      gives the plugin document element when it is not held in the XML, may be null
     * @param assignThisURN the URN the document is given, or null to keep the one in the XML
     */
    public static AnnotatedDocument deserialize(Element element, ElementProvider provider, com.nordedex.geneious.publicapi.documents.URN assignThisURN) throws XMLSerializationException {
        AnnotatedDocument document = convertDocumentFromXML(element, provider, false);
        if (assignThisURN != null) {
            document.setURN(assignThisURN);
        }
        return document;
    }

    /** Same as {@link #fieldToXml}: one value, written in the one format every supported version reads. */
    public static Element fieldValueToElement(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion toVersion, String name, Field field, Object value, boolean silentlyExcludeUnsupportedFields) {
        return fieldValueToElement(name, field, value);
    }

    /** Same as {@link #fieldsToXml}: the values, written in the one format every supported version reads. */
    public static Element fieldValuesToElement(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion toVersion, String elementName, List<Field> fieldDefinitions, Map<String, Object> values, boolean silentlyExcludeUnsupportedFields) {
        return fieldValuesToElement(elementName, fieldDefinitions, values);
    }
}
