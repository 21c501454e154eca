/*
 * Converts annotated documents and their field values to and from JDOM elements, and resolves
 * stored class names to current classes. Writing goes through convertToXML and
 * fieldValuesToElement, which call fieldValueToElement for each value; reading goes through
 * fieldsFromElement and convertDocumentFromXML, which call getFieldValue and then
 * getFieldValueByClass. Both directions share one type-attribute convention: String values carry
 * no type, lists are marked "list", and other values name their class, so reading with no Field
 * defaults to String. Class names read from XML pass through getNewName, which consults a static
 * compatibility map built at class initialisation and extendable later. Shared SimpleDateFormat
 * instances are locked on every use because that class is not thread-safe.
 */
package com.nordedex.core.documents;

import com.nordedex.core.io.XMLSerializerImplementation;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class DocumentSerializer {
    /**
     * Compact day format used only by xmlDateFormat and xmlDateParse; field values of type Date
     * use the separate TIMESTAMP formatter instead.
     */
    private static final DateFormat xmlDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat prettyDateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Starts as the loader that defined this class; setCompleteClassLoader may replace it, and
     * when it is null getClassFromName falls back to the name-mapping forName path.
     */
    private static ClassLoader completeClassLoader = DocumentSerializer.class.getClassLoader();
    public static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    /** Get the plugins classloader used by the serializer. This is used when attempting to find
     * a class not in the core (i.e. all unidentifiable classes)
     */
    public static ClassLoader getCompleteClassLoader() {
        return completeClassLoader;
    }

    /**
     * Each call locks the shared formatter, since a SimpleDateFormat keeps mutable state and
     * concurrent calls could corrupt its output.
     */
    public static String prettyDateFormat(Date date) {
        synchronized (prettyDateFormat) {
            return prettyDateFormat.format(date);
        }
    }

    /**
     * Writes the eight-digit form that xmlDateParse reads back, under that formatter's own lock.
     */
    public static String xmlDateFormat(Date date) {
        synchronized (xmlDateFormat) {
            return xmlDateFormat.format(date);
        }
    }

    /**
     * Parses under the same lock as xmlDateFormat; text the yyyyMMdd pattern can't parse raises
     * ParseException to the caller.
     */
    public static Date xmlDateParse(String dateString) throws ParseException {
        synchronized (xmlDateFormat) {
            return xmlDateFormat.parse(dateString);
        }
    }

    /**
     * Adds every document of the list, in index order, as a child of a new "documents" element; an
     * empty list gives an empty element.
     */
    public static Element convertToXML(DocumentList documentList) {
        Element documentsElement = new Element("documents");

        for(int i = 0; i<documentList.size(); i++)
            documentsElement.addContent(convertToXML(documentList.getDocument(i)));

        return documentsElement;
    }


    /**
     * Converts a Document to Xml.
     */
    public static Element convertToXML(AnnotatedDocument doc) {
        // The element comes entirely from the document's own toElement; fieldValueToElement passes
        // the same (true, false) arguments when nesting a document, so both paths write documents
        // alike.
        Element element = doc.toElement(true, false);
        return element;
    }


    /**
     * Convenience form that creates the root element named after itemName; like the full form it
     * returns null instead of an empty element when no value was written.
     */
    public static Element fieldValuesToElement(String itemName, List fieldDefinitions, Map fieldValues) {
        return fieldValuesToElement(new Element(itemName), itemName, fieldDefinitions, fieldValues);
    }

    public static Element fieldValuesToElement(Element element, String itemName, List fieldDefinitions, Map fieldValues) {
        int added = 0;
        String[] specialFieldCodes;
        Object[] values;
        // Keys and values are copied under the map's lock so the loop below runs without holding
        // it; for the standard map types keySet and values iterate the same unchanged map in the
        // same order, which is what lets index i of one array pair up with index i of the other.
        synchronized(fieldValues) {
            specialFieldCodes = (String[])fieldValues.keySet().toArray(new String[0]);
            values = fieldValues.values().toArray();
        }
        for(int i = 0; i<specialFieldCodes.length; i++) {
            String key = specialFieldCodes[i];
            Object code =values[i];
            // The Field may be null when no definition has this code; fieldValueToElement then
            // takes the type from the value's runtime class and writes it as a type attribute.
            Field field = getFieldByCode(key, fieldDefinitions);
            // Null values give a null element and are skipped, so they neither appear in the
            // output nor count towards added. A value of an unsupported type throws
            // IllegalArgumentException out of this method.
            Element thisElement = fieldValueToElement(key, field, code);
            if(thisElement != null) {
                element.addContent(thisElement);
                added++;
            }
        }
        // With an empty map or only null values nothing was added and the caller gets null, even
        // when it passed in its own element; a map of "a" to null yields null, while "a" to "x"
        // yields the element with one child a whose text is x.
        return added > 0 ? element : null;
    }

    /**
     * Linear scan returning the first definition whose code equals fieldCode; a null list or no
     * match gives null, which callers treat as "type unknown".
     */
    public static Field getFieldByCode(String fieldCode, List fieldDefinitions) {
        if(fieldDefinitions == null)
            return null;

        for(Iterator i = fieldDefinitions.iterator(); i.hasNext();) {
            Field field = (Field)i.next();
            if(field.getCode().equals(fieldCode))
                return field;
        }
        return null;

    }

    /**
     * Each child element becomes one map entry keyed by its element name, so a repeated name keeps
     * only the last converted value. Children without a matching definition are typed from their
     * own attributes by getFieldValue.
     */
    public static void fieldsFromElement(Element element, List fieldDefinitions, Map fieldMap) {
        List children = element.getChildren();
        for(Iterator j = children.iterator(); j.hasNext();) {
            Object object = j.next();
            if(object instanceof Element) {
                Element child = (Element)object;
                String name = child.getName();
                Field field = null;
                if(fieldDefinitions != null)
                    field = getFieldByCode(name, fieldDefinitions);
                try {
                    Object fieldValue = getFieldValue(child, field);
                    // The key is the element name, which is the field code fieldValuesToElement
                    // wrote, so a write followed by this read restores the same keys.
                    fieldMap.put(child.getName(), fieldValue);
                } catch(XMLConversionException e) {
                    Logs.logWarning("failed to convert field from xml: " + e); // ok to swallow and continue
                }
            }
        }
    }

    /**
     * Deep copy by round trip: the value is written under a throwaway element name with no Field,
     * so its runtime class goes into the type attribute, and getFieldValue reads that attribute to
     * rebuild it. A null object comes back as null; an unsupported type throws
     * IllegalArgumentException rather than XMLConversionException.
     */
    public static Object cloneSerializableObject(Object object) throws XMLConversionException {
        return getFieldValue(fieldValueToElement("temp", null, object), null);
    }

    /**
     * converts a fields value to an element, usefull for inner classes of generic types.
     * @param name name of new Element and field lookup name
     * @param field this is a type lookup for Special cases like documents
     * @param code the value to be converted
     */
    public static Element fieldValueToElement(String name, Field field, Object code) {
        // Null values produce no element at all; fieldValuesToElement relies on this to skip them.
        if(code == null)
            return null;


        Element element = new Element(name);
        // A List is checked before the field type, so a list value is always written as a "list"
        // element whose children reuse the same name and Field, and getFieldValue later collects
        // exactly the children with that name. For example a list of "a" and "b" under name "tags"
        // gives a tags element marked "list" holding two tags children with texts a and b.
        if(code instanceof List) {
            element.setAttribute(XMLSerializerImplementation.TYPE_ATTRIBUTE, "list");
            for(Iterator i = ((List)code).iterator(); i.hasNext();)
                element.addContent(fieldValueToElement(name, field, i.next()));
            return element;
        }

        // The declared field type wins over the value's runtime class, so a subclass instance is
        // written, and later read, as the declared type.
        Class fieldClass = field != null ? field.getType() : code.getClass();

        // Documents are nested as a child element without a type attribute; on reading,
        // getFieldValue rebuilds them only when given a Field whose type accepts
        // AnnotatedDocument, and otherwise falls back to reading text.
        if(AnnotatedDocument.class.isAssignableFrom(fieldClass)) {
            AnnotatedDocument doc = ((AnnotatedDocument)code);
            element.addContent(doc.toElement(true, false));
            return element;
        }

        // we only add the type if we dont already know the type of the field object
        if(fieldClass != String.class)
            element.setAttribute(XMLSerializerImplementation.TYPE_ATTRIBUTE, XMLSerializerImplementation.toAlias(fieldClass.getName()));

        // Each branch writes the value's text form: numbers, URN and URL by toString, Booleans as
        // "true" or "false", Dates with the shared TIMESTAMP formatter. An XMLSerializable
        // replaces the element built so far, type attribute included, with the serializer's own
        // element. The List field type is reached only when the value itself is not a List, and
        // then only the text "ENUM TYPE" is written.
        if(fieldClass == String.class)
            element.setText((String)code);
        else if(fieldClass == Integer.class)
            element.setText(code.toString());
        else if(fieldClass == Double.class)
            element.setText(code.toString());
        else if(fieldClass == Float.class)
            element.setText(code.toString());
        else if(fieldClass == Date.class)
            synchronized (dateFormat) {
                // The lock is needed because dateFormat is shared with getFieldValueByClass; the
                // pattern keeps seconds but no milliseconds, so a round trip through XML drops a
                // Date's milliseconds.
                element.setText(dateFormat.format((Date)code));
            }
        else if(fieldClass == URN.class)
            element.setText(code.toString());
        else if(fieldClass == URL.class)
            element.setText(code.toString());
        else if(fieldClass == Boolean.class)
            element.setText(((Boolean)code).booleanValue() ? "true" : "false");
        else if(XMLSerializable.class.isAssignableFrom(fieldClass))
            element =  XMLSerializerImplementation.serializableToElement(name, (XMLSerializable)code);
        else if(fieldClass == List.class)
             element.setText("ENUM TYPE");
        else if (fieldClass == Element.class) {
            // The given element becomes the only content; getFieldValueByClass reads it back as
            // the first child.
            element.setContent((Element)code);
        } else {
            // Unsupported types fail here rather than being silently dropped, so every value type
            // stored in a field map needs one of the branches above.
            throw new IllegalArgumentException("Field type for field, " + name + ", is unknown: " + fieldClass.toString());
        }
        return element;
    }


    /**
     * With a plugin loader set, the name is passed to it unchanged; the compatibility renaming in
     * getNewName applies only on the fallback path when no loader is set.
     */
    public static Class getClassFromName(String className) throws ClassNotFoundException {
        if(completeClassLoader != null)
            return completeClassLoader.loadClass(className);

        return forName(className);
    }

    /**
     * Two renaming steps: after toClassName, the first "publicapi.impl." segment becomes
     * "publicapi.implementations.", so "x.publicapi.impl.Foo" turns into
     * "x.publicapi.implementations.Foo"; then one lookup in nameMap. Only one lookup is made, so a
     * mapped value that is itself a key is not followed further.
     */
    public static String getNewName(String name) {
        String newName = XMLSerializerImplementation.toClassName(name).replaceFirst("publicapi\\.impl\\.", "publicapi.implementations.");
        String mapName = (String)nameMap.get(newName);
        return mapName != null ? mapName : newName;
    }

    /**
     * Class.forName with one argument loads through this class's own defining loader, not through
     * completeClassLoader.
     */
    public static Class forName(String name) throws ClassNotFoundException {
        return Class.forName(getNewName(name));
    }

    public static AnnotatedDocument convertDocumentFromXML(Element docXML) throws XMLConversionException {
        String elementName = docXML.getName();
        Logs.logFine("element name =" + elementName);
        String className = null;
        // A generic "document" element names its class in the xclass attribute, falling back to
        // class; the result is then renamed through getNewName.
        if(elementName.equals("document")) {
            className = docXML.getAttributeValue("xclass");
            if(className == null)
                className = docXML.getAttributeValue("class");
            className = getNewName(className);
        } else {
            // Any other element name is looked up directly in nameMap, so an element named
            // "nucleotideSequence" resolves to DefaultNucleotideSequence; this path skips
            // getNewName's package rewrite.
            className = (String)DocumentSerializer.nameMap.get(elementName);
            Logs.logFine("element =" + elementName + " class =" + className);
        }
        try {
            return AnnotatedDocumentImplementation.createDocument(docXML, className);
        } catch(ClassNotFoundException e) {
            try {
                // An unknown class doesn't fail the load: the XML is retried as DummyDocument, and
                // only if that class is also missing does the original message surface as
                // XMLConversionException.
                return AnnotatedDocumentImplementation.createDocument(docXML, "com.nordedex.core.documents.DummyDocument");
            }
            catch(ClassNotFoundException e1) {
                throw new XMLConversionException(e.getMessage());
            }
        } catch(NoClassDefFoundError e) {
            // Linkage errors pass through unchanged and are not turned into DummyDocuments.
            throw e;
        }
    }



    /**
     * get a field, used to get non field values like local variables etc..
     * @param field just a place holder to work out what type of value, maybe null if the type information is stored in the attribute/element
     */
    public static Object getFieldValue(Element attribute, Field field) throws XMLConversionException {
        // A missing element means a missing value, so null is returned rather than throwing.
        if( attribute == null) {
            return null;
        }

        String elementName = attribute.getName();
        String jlist = attribute.getAttributeValue("jlist");
        // Two markers mean list: jlist="true" or the type attribute equal to "list", the latter
        // being what fieldValueToElement writes.
        boolean isJList = jlist != null && jlist.equals("true");
        String tClass = attribute.getAttributeValue(XMLSerializerImplementation.TYPE_ATTRIBUTE);
        if(tClass != null && tClass.equals("list"))
            isJList = true;

        if(isJList) {
            List values = new ArrayList();
            Element value;

            // Only children named like the parent are items, mirroring how fieldValueToElement
            // names them; each is read with the same Field, so all items share its type, and
            // children with other names are ignored.
            for(Iterator e = attribute.getChildren(elementName).iterator();e.hasNext();) {
                value = ((Element)e.next());
                values.add(getFieldValue(value, field));
            }
            return values;
        } else {
            // isAssignableFrom is called on the field type, so this holds when the field type is
            // AnnotatedDocument or any supertype of it, such as Object; a field typed as a
            // subclass falls through to the type-based path. The first child element is taken as
            // the document, and none throws XMLConversionException.
            if (field != null && field.getType().isAssignableFrom(AnnotatedDocument.class)) {
                List children = attribute.getChildren();
                if(children.size() == 0)
                    throw new XMLConversionException("AnnotatedDocument missing for field, " + attribute.getName() + ", in element: " + attribute.getName());
                Element documentEl = ((Element)children.get(0));
                return DocumentSerializer.convertDocumentFromXML(documentEl);
            } else if (field != null && field.getType().isAssignableFrom(Note.class) &&attribute.getName().equals("annotations")) {
                // Same direction of test for Note, but only for an element named "annotations";
                // the first child is parsed by Note.fromXML, and any XMLSerializationException
                // becomes XMLConversionException.
                List children = attribute.getChildren();
                if(children.size() == 0)
                    throw new XMLConversionException("Annotation missing for field, " + attribute.getName() + ", in element: " + attribute.getName());
                Element noteEl = ((Element)children.get(0));
                Note note = new Note();
                try {
                    note.fromXML(noteEl);
                } catch (XMLSerializationException e) {
                    throw new XMLConversionException("failed to read note");
                }
                return note;
            }
            // what type is the value
            Class fieldValueClass = null;
            if(field != null) // if it is a field use the field type, else use the attribute type
                fieldValueClass = field.getType();
            else {
                // Without a Field, the class name is searched in three attributes in order: the
                // type attribute, then class, then className; an empty value counts as absent.
                String valueType = attribute.getAttributeValue(XMLSerializerImplementation.TYPE_ATTRIBUTE);
                if(valueType == null || valueType.equals(""))
                    valueType = attribute.getAttributeValue("class");
                if(valueType == null || valueType.equals(""))
                    valueType = attribute.getAttributeValue("className");
                try {
                    if(valueType != null) {
                        // The name goes through forName and so through the compatibility renaming;
                        // a name that resolves nowhere becomes XMLConversionException.
                        fieldValueClass = DocumentSerializer.forName(valueType);
                    }
                } catch(ClassNotFoundException e) {
                    throw new XMLConversionException("Class '" + valueType + "' not found.");
                }
            }
            // No type information at all means plain text, matching fieldValueToElement, which
            // omits the type attribute for Strings.
            if(fieldValueClass == null)
                fieldValueClass = String.class;
            return getFieldValueByClass(attribute, fieldValueClass);
        }

    }

    /**
     * Converts the element's text, or for Element, Field and XMLSerializable the element itself,
     * to the given class. Parse and instantiation failures are logged and give null instead of
     * throwing, and a class matching no branch also yields null.
     */
    public static Object getFieldValueByClass(Element attribute, Class fieldValueClass) {
        Object value = null;
        // For Integer, text "42" gives 42, while "4x2" lands in the NumberFormatException branch
        // and the method returns null.
        String elementText = attribute.getText();

        // For Element the first child element is returned; an element with no children makes
        // get(0) throw IndexOutOfBoundsException, which none of the catches below handle.
        try {
            // now set the value of the field
            if(fieldValueClass == Element.class)
                value = attribute.getChildren().get(0);
            else if(fieldValueClass == String.class)
                value = elementText;
            else if(fieldValueClass == Integer.class)
                value = new Integer(elementText);
            else if(fieldValueClass == Double.class) {
                value = new Double(elementText);
            } else if(fieldValueClass == Float.class)
                value = new Float(elementText);
            else if(fieldValueClass == Date.class)
                synchronized (dateFormat) {
                    // Parses with the same TIMESTAMP pattern and lock as the writer; text in
                    // another pattern ends in the ParseException branch and a null value.
                    value = dateFormat.parse(elementText);
                }
            else if(fieldValueClass == URN.class)
                value = new URN(elementText);
            else if(fieldValueClass == URL.class)
                value = new URL(elementText);
            else if(fieldValueClass == Boolean.class)
                value = Boolean.valueOf(elementText);
            else if (fieldValueClass == Field.class)
                value = XMLSerializerImplementation.fromXMLOrNull(new Field(), attribute);
            else if (XMLSerializable.class.isAssignableFrom(fieldValueClass)) {
                // The class needs an accessible no-argument constructor; otherwise the
                // IllegalAccessException or InstantiationException branch logs and null is
                // returned. Field is tested before this branch, so it always gets a fresh Field
                // instance.
                XMLSerializable serializable = (XMLSerializable)fieldValueClass.newInstance();
                value = XMLSerializerImplementation.fromXMLOrNull(serializable, attribute);
            }
        }
        catch (NumberFormatException e) {
            Logs.logWarning("Unable to convert number in field, type=[" + fieldValueClass + "] text=[" + elementText
                + "]"+ e);
            e.printStackTrace();
        }
        catch (ParseException e) {
            Logs.logWarning("Unable to parse date in field, " + e);
        }
        catch (MalformedURNException e) {
            Logs.logWarning("Unable to parse URN in field, " + e);
        }
        catch (MalformedURLException e) {
            Logs.logWarning("Unable to parse URL in field, " + e);
        }
        catch (IllegalAccessException e) {
            Logs.logWarning("unable to parse field, " + e);
        }
        catch (InstantiationException e) {
            Logs.logWarning("unable to parse field, " + e);
        }
        // Null here means either a failed conversion or an unsupported class; callers can't tell
        // them apart.
        return value;
    }

    /**
     * Shared TIMESTAMP formatter for Date field values; every use locks on it. Its static
     * initialiser runs when the class loads, before any method can use it.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP);
    private static final String KEY_NUCLEOTIDE_SEQUENCE = "nucleotideSequence";


    /**
     * Passing null makes getClassFromName use forName with the compatibility renaming.
     */
    static public void setCompleteClassLoader(ClassLoader completeClassLoader) {
        DocumentSerializer.completeClassLoader = completeClassLoader;
    }

    /**
     * Writes the collection's elements, in its iteration order, as one array element via
     * arrayToElement.
     */
    public static Element fieldDefinitionsToElement(String rootName, Collection fields) {
        return XMLSerializerImplementation.arrayToElement(rootName, fields.toArray());
    }

    /**
     * Each DocumentField is wrapped in a Field first, so the stored array holds Fields that
     * documentFieldDefinitionsFromElement can turn back with asDocumentField; an element that is
     * not a DocumentField throws ClassCastException.
     */
    public static Element documentFieldDefinitionsToElement(String rootName, Collection documentFields) {
        List objects = new ArrayList();
        for (Object documentField1 : documentFields) {
            DocumentField documentField = (DocumentField) documentField1;
            objects.add(new Field(documentField));
        }
        return XMLSerializerImplementation.arrayToElement(rootName, objects.toArray());
    }

    /**
     * Keeps only the decoded entries that are Field instances; anything else in the array is
     * dropped without a warning.
     */
    public static List fieldDefinitionsFromElement(Element fieldDefinitionsElement){
        Object[] objects = XMLSerializerImplementation.arrayFromElement(fieldDefinitionsElement);
        List fields = new ArrayList();
        for (Object object1 : objects) {
            if(object1 instanceof Field) {
                Field field = (Field)object1;
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Convert an element (probably read from xml file) to a {@link List} of {@link DocumentField}s
     */
    public static List documentFieldDefinitionsFromElement(Element fieldDefinitionsElement){
        // Same filtering as fieldDefinitionsFromElement, but each Field is converted back to a
        // DocumentField, reversing documentFieldDefinitionsToElement.
        Object[] objects = XMLSerializerImplementation.arrayFromElement(fieldDefinitionsElement);
        List fields = new ArrayList();
        for (Object object1 : objects) {
            if(object1 instanceof Field) {
                Field field = (Field)object1;
                fields.add(field.asDocumentField());
            }
        }
        return fields;
    }

    /**
     * Raw HashMap from a stored name to the current fully qualified class name, plus methods that
     * register entries; the Class overload stores aClass.getName(), so nested classes appear with
     * '$'.
     */
    private static abstract class NameMap extends HashMap {
        public abstract void addBackwardsCompatibilityName(String name, String storedName);

        public abstract void addBackwardsCompatibilityName(String name, Class aClass);
    }

    private static NameMap generateCompatibilityMap() {
        NameMap map = new NameMap() {
            // Registering a name twice is allowed only with the same target; a different target
            // throws RuntimeException, and since this map is built during static initialisation,
            // such a clash in the list below would stop the class from initialising.
            public void addBackwardsCompatibilityName(String name, String storedName) {
                Logs.logFine("add backwards compatibility name("+name +"," + storedName + ")");
                String priorValue = (String)get(name);
                if (priorValue != null && !priorValue.equals(storedName)) throw new RuntimeException("name ("+name+") already exists for "+get(name) +". can not assigned to "+storedName+ " also");
                put(name, storedName);

            }

            public void addBackwardsCompatibilityName(String name, Class aClass) {
                addBackwardsCompatibilityName(name, aClass.getName());
            }


        };

        // old stored names mapped to the current class names
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.DefaultMolecularStructureDocument", DefaultMolecularStructureDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.CmlDocument", CmlDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.GprDocument", GprDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.HinDocument", HinDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.MolDocument", MolDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.NwoDocument", NwoDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.PdbDocument", PdbDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.XyzDocument", XyzDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.DefaultTreesDocumentSameTaxa", DefaultSameTaxaTreesDocument.class);

        // Values stored under this type name are read back as plain Strings.
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DocumentField.EnumerationOptions", String.class);


        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceAnnotation",  SequenceAnnotation.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.SearchQuery$CompoundQuery", SearchQuery.CompoundQueryWithExtendedOptions.class);

        // Entries given as strings name classes by text only, so building the map doesn't need
        // those classes to be loadable; the string is resolved only when a document asks for it.
        map.addBackwardsCompatibilityName("aminoAcidNucleotideSequence", "com.nordedex.plugins.ncbi.AminoAcidGenbankDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TaxonomyDocument", "com.nordedex.plugins.ncbi.TaxonomyPluginDocument");
        map.addBackwardsCompatibilityName("pubmedJournalArticle", "com.nordedex.plugins.ncbi.PubmedDocument");
        // This target is itself registered as a key above, but getNewName makes one lookup, so
        // this stored name stops at TaxonomyDocument.
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PluginTaxonomyDocument", "com.nordedex.plugins.ncbi.TaxonomyDocument");



        // Keys that are not fully qualified class names serve the direct element-name lookup in
        // convertDocumentFromXML.
        map.addBackwardsCompatibilityName("am", DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("ab", DefaultAlignmentDocument.class);

        map.addBackwardsCompatibilityName("com.nordedex.core.documents.NucleotideSequenceImpl",  DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.AminoAcidSequenceImpl",  DefaultAminoAcidSequence.class);

        map.addBackwardsCompatibilityName("bX", "com.nordedex.plugins.endnoteImporter.Endnote8Publication");
        map.addBackwardsCompatibilityName("fr", "com.nordedex.plugins.endnoteImporter.Endnote8JournalArticle");
        map.addBackwardsCompatibilityName("genbankNucleotideSequence", "com.nordedex.plugins.ncbi.NucleotideGenbankDocument");
        map.addBackwardsCompatibilityName("article", "com.nordedex.plugins.ncbi.PmcDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.viewers.trees.TreeBuilderDocument",  "com.nordedex.plugins.TreeBuilder.TreeBuilderDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultPhylogenyDocument", DefaultPhylogenyDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.PDFPluginDocument", "com.nordedex.plugins.PDFdocument.PDFPluginDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.SameTaxaTreeSetDocument", DefaultSameTaxaTreesDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreeDocument",  DefaultTreeDocument.class);

        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.AlignmentDocumentContainingSequences", AlignmentDocumentContainingSequences.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.AlignmentDocumentContainingSequences", AlignmentDocumentContainingSequences.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreesDocument", DefaultSameTaxaTreesDocument.class);

        map.addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProtienDocument",  "com.nordedex.plugins.embl.BMEMBLProteinDocument");


        map.addBackwardsCompatibilityName("journalArticle", JournalArticleImpl.class);
        map.addBackwardsCompatibilityName("nucleotideSequence", DefaultNucleotideSequence.class);

        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.URN", URN.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.Percentage",  Percentage.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.Author",  Author.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence",  DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DefaultTreesDocumentCompatible", DefaultSameTaxaTreesDocument.class);

        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.XyzDocument", XyzDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.CmlDocument", CmlDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.HinDocument", HinDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultNucleotideSequence", DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DefaultPhylogenyDocument", DefaultPhylogenyDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument",  DefaultAlignmentDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.MolDocument",  MolDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.PdbDocument", PdbDocument.class);

        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumewntType", "com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField");

        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.PileUpImportedSequence", PileUpImportedSequence.class);

        map.addBackwardsCompatibilityName("com.nordedex.core.agents.Agent", "com.nordedex.iseek.standard.agents.Agent");
        map.addBackwardsCompatibilityName("com.nordedex.core.agents.QueryAgent", "com.nordedex.iseek.standard.agents.QueryAgent");

        // This key is also the target of the DocumewntType entry above; that older name still
        // resolves only to this key, not onward, because lookups are not chained.
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField", "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");



        return map;
    }

    /**
     * Built once at class initialisation and shared by getNewName, convertDocumentFromXML and the
     * public registration and view methods.
     */
    private static NameMap nameMap = generateCompatibilityMap();

    /**
     * Runtime registrations go into the same map and follow the same clash rule: re-registering a
     * name with a different class throws RuntimeException.
     */
    public static void addBackwardsCompatibilityName(String name, String storedName) {
        nameMap.addBackwardsCompatibilityName(name, storedName);
    }

    /**
     * @return an unmodifiable view of the compatibility map, from old stored names to the current class names.
     */
    public static Map getUnmodifiableCompatbilityMap() {
        // A read-only view, not a copy, so later registrations show up in it.
        return Collections.unmodifiableMap(nameMap);
    }

}
