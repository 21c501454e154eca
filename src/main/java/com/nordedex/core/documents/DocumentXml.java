/*
 * Turns document lists, field maps and single field values into JDOM elements and back, and
 * resolves stored class names to loadable classes. Writing goes from fillElementFromMap to
 * fieldToXml, which picks a layout from the value's type: a list, a map, a nested document, text
 * with a type attribute, or an XMLSerializable element. Reading goes from readMapFromXml to
 * xmlToFieldValue to xmlToValue, which use the field's declared type or, without a field, the type
 * and class attributes written on the element. Class names pass through resolveClassName and are
 * cached by loadClass. backwardsNames, classCache and the class loader hook are static state
 * shared by every caller, and compactDateFormat and dateTimeFormat are only used inside
 * synchronized blocks.
 */
package com.nordedex.core.documents;

import com.nordedex.core.io.IoHelper;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Verifier;

import unnamed.DebugLog;

/**
 * Converts documents and field values to and from XML
 */
public class DocumentXml {
    /**
     * Registers an old class or element name that should resolve to the given class name.
     */
    public static void addBackwardsName(String name, String className) {
        // Adds to the same map that createBackwardsNames fills, so a name already mapped to a
        // different class throws a RuntimeException, while repeating an existing pair is accepted.
        // A class that loadClass has already cached under this name keeps being returned, because
        // the cache is checked before any name resolution.
        backwardsNames.addBackwardsCompatibilityName(name, className);
    }

    /**
     * SimpleDateFormat keeps mutable parse state, so this shared instance is only used while
     * holding its own lock in formatCompactDate.
     */
    private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    private static final DateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy");


    /**
     * Gives year, month and day as eight digits with no separators, in the JVM's default time
     * zone.
     */
    public static String formatCompactDate(Date d) {
        synchronized (compactDateFormat) {
            return compactDateFormat.format(d);
        }
    }

    /**
     * Lookup used by loadClass when DocumentXml's own class loader cannot find a class;
     * implementations report a miss by throwing ClassNotFoundException.
     */
    public static interface ClassForNameLoader {
        public Class forName(String forName) throws ClassNotFoundException;
    }

    /**
     * Installs the loader used for classes that the default class loader cannot find.
     */
    public static void setClassLoaderHook(ClassForNameLoader loader) {
        // Replaces the shared hook for every later loadClass call; a null loader fails at the
        // first forName call below with a NullPointerException.
        classLoaderHook = loader;
        // Both classes are requested from the new loader at once; a ClassNotFoundException is
        // swallowed, so installation still succeeds when they are absent.
        try {
            classLoaderHook.forName("org.apache.commons.logging.impl.LogFactoryImpl");
            classLoaderHook.forName("org.apache.log4j.Logger");
        } catch (ClassNotFoundException ex) {
        }
    }

    /**
     * Default hook: plain Class.forName, which uses the loader of this anonymous class, the same
     * loader tryLoadClass has just tried, so with this hook a class tryLoadClass missed ends in
     * ClassNotFoundException.
     */
    private static ClassForNameLoader classLoaderHook = new ClassForNameLoader() {
        public Class forName(String name) throws ClassNotFoundException {
            return Class.forName(name);
        }
    };


    /**
     * Writes each document in index order as a child of one documents element; an empty list
     * yields an empty documents element, never null.
     */
    public static Element documentListToXml(AnnotatedDocumentList d) {
        Element documentsElement = new Element("documents");
        for (int i = 0; i < d.size(); i++) {
            AnnotatedDocument current = d.getDocument(i);
            documentsElement.addContent(documentToXml(current));
        }
        return documentsElement;
    }

    public static Element documentToXml(AnnotatedDocument doc) {
        // The same toElement(false) call is used by fieldToXml for document-valued fields, so both
        // places produce the same element layout.
        return doc.toElement(false);
    }

    /**
     * Returns null instead of an empty element when the map has no non-null values, so callers
     * must check the result.
     */
    public static Element mapToXml(String name, List<Field> fields, Map<String, Object> map) {
        Element element = new Element(name);
        return fillElementFromMap(element, name, fields, map);
    }

    /**
     * The passed element is filled in place but returned only when at least one entry was written;
     * an empty map or one holding only null values gives null while the element stays unchanged.
     * fields may be null, in which case every value is written by its runtime class.
     */
    public static Element fillElementFromMap(Element element, String name, List<Field> fields, Map<String, Object> map) {
        int valueCount = 0;
        String[] keys;
        Object[] values;
        // Copying keys and values while holding the map's lock keeps keys[i] paired with values[i]
        // through the map's shared iteration order and lets the loop below run unlocked; this only
        // excludes other code that locks the same map object.
        synchronized (map) {
            keys = map.keySet().toArray(new String[0]);
            values = map.values().toArray();
        }

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object obj = values[i];
            // Null values come back as null and are skipped, so they are not counted in
            // valueCount. An unknown value type throws IllegalArgumentException out of fieldToXml
            // and aborts the whole map.
            Element objectHash = fieldToXml(key, findField(key, fields), obj);
            if (objectHash != null) {
                element.addContent(objectHash);
                valueCount++;
            }
        }
        if (valueCount > 0) {
            return element;
        }
        return null;
    }

    /**
     * Linear search by code that returns the first match; a null list or no match gives null,
     * which makes fieldToXml and xmlToFieldValue fall back to the value's runtime class or the
     * element's attributes.
     */
    protected static Field findField(String key, List<Field> fields) {
        if (fields == null) {
            return null;
        }
        for (Field f : fields) {
            if (f.getCode().equals(key)) {
                return f;
            }
        }
        return null;
    }

    public static void readMapFromXml(Element element, List<Field> fields, Map<String, Object> hash) {
        // Only element children are read; each result goes into hash under its field code, so a
        // repeated child overwrites the earlier entry and the last value wins.
        for (Object child : element.getChildren()) {
            if (child instanceof Element) {
                Element childElement = (Element) child;
                String childName;
                // Mirrors fieldToXml: codes that could not be element names were written as field
                // elements carrying a code attribute, so that attribute takes precedence over the
                // element name.
                if (childElement.getAttributeValue("code") != null) {
                    childName = childElement.getAttributeValue("code");
                } else {
                    childName = childElement.getName();
                }
                Field childField = null;
                if (fields != null) {
                    childField = findField(childName, fields);
                }
                try {
                    // The value can be null, for example when xmlToValue cannot parse the text or
                    // meets a type it does not handle, and it is still put into hash.
                    Object value =  xmlToFieldValue(childElement, childField);

                    hash.put(childName,value);

                } catch (XMLConversionException e) {
                    // Only XMLConversionException is caught, so one bad child is logged and
                    // skipped while the rest are read; runtime exceptions from conversion still
                    // propagate to the caller.
                    DebugLog.warning("failed to convert field from xml: " + e);
                }

            }
        }
    }

    /**
     * Builds one element for a value, or returns null for a null value. Lists and maps are written
     * by recursive calls that pass the same field down, so every nested item is typed the same way
     * as the top value.
     */
    public static Element fieldToXml(String code, Field field, Object obj) {
        if (obj == null) {
            return null;
        }

        // Verifier.checkElementName returns null for a legal name and an explanation otherwise;
        // for example the code "my code" contains a space, so it is written as a field element
        // with code="my code".
        Element element;
        if (Verifier.checkElementName(code) != null) {
            // codes that are not valid element names are stored in a generic field element
            element = new Element("field");
            element.setAttribute("code", code);
        } else {
            element = new Element(code);
        }
        // Each list item is written as a child with the same code and the parent gets type list;
        // xmlToFieldValue reads a list by collecting children that share the parent's name, so
        // child and parent names must stay equal.
        if (obj instanceof List) {
            element.setAttribute(IoHelper.typeAttributeName, "list");
            for (Object o : (List) obj) {
                element.addContent(fieldToXml(code, field, o));
            }
        } else if (obj instanceof Map) {
            // Each entry becomes an entry element with key and value children; both are written
            // with the field passed in, while xmlToFieldValue reads them back with no field and
            // relies on their own type attributes.
            Map map = (Map) obj;
            element.setAttribute(IoHelper.typeAttributeName, "map");
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                final Element key = fieldToXml("key", field, entry.getKey());
                final Element value = fieldToXml("value", field, entry.getValue());
                final Element entryElement = new Element("entry");
                entryElement.addContent(key);
                entryElement.addContent(value);
                element.addContent(entryElement);
            }
        } else {
            Class type;
            // A declared field type overrides the value's runtime class, so the value must be an
            // instance of that type for the casts below; for example a Date field holding a String
            // fails with ClassCastException.
            if (field != null){
                type = field.getType();
            }else{
                type = obj.getClass();
            }

            // A nested document is embedded as the child element from toElement(false) and gets no
            // type attribute; xmlToFieldValue does not rebuild such values.
            if (AnnotatedDocument.class.isAssignableFrom(type)) {
                element.addContent(((AnnotatedDocument) obj).toElement(false));
                return element;
            }

            // String values carry no type attribute; when reading without a field, a missing
            // attribute makes xmlToFieldValue fall back to String, which keeps the round trip
            // intact.
            if (type != java.lang.String.class) {
                element.setAttribute(IoHelper.typeAttributeName, IoHelper.getAliasForClass(type.getName()));

            }

            String valueString;
            if (type == java.lang.String.class) {
                valueString = (String) obj;
            } else if (type == java.lang.Integer.class) {
                valueString = obj.toString();
            } else if (type == java.lang.Long.class) {
                valueString = obj.toString();
            } else if (type == java.lang.Double.class) {
                valueString = obj.toString();
            } else if (type == java.lang.Float.class) {
                valueString = obj.toString();
            } else if (type == java.util.Date.class || type == java.sql.Date.class) {
                // Dates are stored as milliseconds since the epoch; for example a Date one second
                // after the epoch becomes the text 1000, the form xmlToValue tries first.
                valueString = "" + ((java.util.Date) obj).getTime();
            } else if (type == URN.class) {
                valueString = obj.toString();
            } else if (type == URL.class) {
                valueString = obj.toString();
            } else if (type == Boolean.class) {
                // Written as lowercase true or false, which Boolean.valueOf in xmlToValue reads
                // back.
                valueString = ((Boolean) obj).booleanValue() ? "true" : "false";
            } else if (type == List.class) {
                // Reached only when the declared field type is List but the value is not a List,
                // since real List values took the first branch; only this fixed text is written.
                valueString = "ENUM TYPE";
            } else if (XMLSerializable.class.isAssignableFrom(type)) {
                // The element from IoHelper.toNamedXML is returned in place of the one built
                // above, so the code attribute and type attribute set there are not on the result.
                return IoHelper.toNamedXML(code, (XMLSerializable) obj, ProgressListener.EMPTY);
            } else if (type == org.jdom.Element.class) {
                // The given element becomes the only content of the wrapper; xmlToValue reads it
                // back as the first child when the type is Element.
                element.setContent((Element) obj);
                return element;
            } else {
                // Any type not listed stops serialization, including wrapper types such as Short
                // or Character.
                throw new IllegalArgumentException("Field type for field, " + code + ", is unknown: " + type.toString());
            }
            // The text is added after the type attribute, so the element carries both the alias
            // and the string form that xmlToValue parses.
            element.setText(valueString);
            return element;
        }
        return element;
    }

    // Loads the class for a document class name, following backwards compatible names
    public static Class<? extends PluginDocument> loadDocumentClass(String className) throws ClassNotFoundException {
        // Delegates to loadClass; no check is made that the class really extends PluginDocument,
        // so a mismatch only shows where the result is used.
        return loadClass(className);
    }

    public static String resolveClassName(String classname)  {
        String resolved = IoHelper.getClassForAlias(classname);
        // After the IoHelper alias lookup, the first publicapi.impl. segment is rewritten; for
        // example com.nordedex.geneious.publicapi.impl.Foo becomes
        // com.nordedex.geneious.publicapi.implementations.Foo, and a name already using
        // implementations does not match because the character after impl is not a dot.
        resolved = resolved.replaceFirst("publicapi\\.impl\\.", "publicapi.implementations.");
        // The backwards map is consulted once, so mappings are not chained. For example
        // "com.nordedex.plugins.ncbi.PluginTaxonomyDocument" resolves to "...TaxonomyDocument",
        // not further to "...TaxonomyPluginDocument".
        String backLookup = backwardsNames.get(resolved);
        if(backLookup!=null){
            return backLookup;
        }else{
            return resolved;
        }
    }

    /**
     * Maps both the requested name and its resolved name to the loaded class; entries are never
     * removed, and classes found only through the hook are not stored, so those lookups repeat
     * resolution and the hook call every time.
     */
    private static Map<String, Class> classCache = new ConcurrentHashMap<String, Class>();

    public static Class loadClass(String className) throws ClassNotFoundException {
        // A cache hit skips resolution entirely, so later additions to backwardsNames do not
        // affect names that have already been loaded.
        Class c = classCache.get(className);
        if (c != null) {
            return c;
        }
        String rewritten = resolveClassName(className);

        // DocumentXml's own class loader is tried first; the hook is consulted only when that
        // fails.
        Class classC = tryLoadClass(rewritten);
        if(classC!=null){
            // Storing under both names lets a later request with either the old name or the
            // resolved name hit the cache.
            classCache.put(className,classC);
            if(!rewritten.equals(className)){
                classCache.put(rewritten,classC);
            }
            return classC;
        }
        // A ClassNotFoundException from the hook reaches the caller, and xmlToFieldValue turns it
        // into an XMLConversionException.
        return classLoaderHook.forName(rewritten);
    }

    private static Class tryLoadClass(String rewritten) {
        try {
            // Initialization is requested, so the class's static initializers run on first load;
            // only ClassNotFoundException is turned into null, and linkage errors still propagate.
            return Class.forName(rewritten, true, DocumentXml.class.getClassLoader());
        } catch(ClassNotFoundException e) {
            return null;
        }
    }


    /**
     * Create a document from a JDOM element
     */
    public static AnnotatedDocument documentFromXml(Element element, ElementProvider elementProvider, URN documentURN) throws XMLSerializationException {
        AnnotatedDocument doc;
        String className;
        String elementName = element.getName();

        String xClassName;
        // For a document element the xclass attribute is preferred over class, and the name goes
        // through the full resolveClassName path.
        if (elementName.equals("document")) {
            xClassName = element.getAttributeValue("xclass");
            if (xClassName == null) {
                xClassName = element.getAttributeValue("class");
            }
            className = resolveClassName(xClassName);
        } else {
            // Any other element name is looked up once in backwardsNames only, with no alias
            // mapping or package rewrite; for example nucleotideSequence gives the
            // DefaultNucleotideSequence class name, and an unknown name gives null, which is
            // passed on as is.
            className = backwardsNames.get(elementName);
            DebugLog.debug("element =" + elementName + " class =" + className);
        }
        try {
            doc = AnnotatedDocumentImplementation.createFromElement(element, className, elementProvider, documentURN);
        } catch (ClassNotFoundException e) {
            try {
                // When the class cannot be found, the element is rebuilt as a DummyDocument; only
                // if that also fails does the first error's message surface as an
                // XMLSerializationException.
                doc = AnnotatedDocumentImplementation.createFromElement(element, "com.nordedex.core.documents.DummyDocument", elementProvider, documentURN);
            } catch (ClassNotFoundException e1) {
                throw new XMLSerializationException(e.getMessage());
            }
        } catch(NoClassDefFoundError e) {
            throw e;
        }
        return doc;
    }

    /**
     * Chooses how to read an element in a fixed order: list, map, document field, note field, then
     * a scalar whose class comes from the field or the element's attributes; a null element gives
     * null. Earlier checks win, so an element marked as a list is read as a list even when the
     * field declares a scalar type.
     */
    public static Object xmlToFieldValue(Element fieldElement, Field field) throws XMLConversionException {
        if (fieldElement == null) {
            return null;
        }

        String elementName = fieldElement.getName();
        boolean isList = false;
        // Either jlist="true" or a type attribute of list marks a list, so both forms are accepted
        // on reading.
        String jlist = fieldElement.getAttributeValue("jlist");
        if (jlist != null && jlist.equals("true")) {
            isList = true;
        }
        String type = fieldElement.getAttributeValue(IoHelper.typeAttributeName);
        if (type != null && type.equals("list")) {
            isList = true;
        }

        if (isList) {
            List values = new ArrayList();
            // Only direct children named like the parent count as items; for example a tags
            // element of type list with two tags children holding a and b, read with no field,
            // gives the strings a and b. Other children are ignored, and no matching children give
            // an empty list.
            List children = fieldElement.getChildren(elementName);
            for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                Element element = (Element) iterator.next();
                values.add(xmlToFieldValue(element, field));
            }
            return values;
        }
        if (type != null && type.equals("map")) {
            // LinkedHashMap keeps entries in document order. Keys and values are read without a
            // field, so their types come from their own attributes, and a missing key or value
            // child becomes null.
            LinkedHashMap map = new LinkedHashMap();
            for (Object o : fieldElement.getChildren("entry")) {
                Element entry = (Element) o;
                Element key = entry.getChild("key");
                Element value = entry.getChild("value");
                map.put(xmlToFieldValue(key, null), xmlToFieldValue(value, null));
            }
            return map;
        }
        // This test asks whether the field type is a supertype of AnnotatedDocument; such values
        // are not rebuilt here, since an empty element throws XMLConversionException and any other
        // element throws a RuntimeException.
        if (field != null && field.getType().isAssignableFrom(AnnotatedDocument.class)) {
            if (fieldElement.getChildren().size() == 0) {
                throw new XMLConversionException("AnnotatedDocument missing for field, " + fieldElement.getName() + ", in element: " + fieldElement.getName());
            }
            throw new RuntimeException("MK: I don't think this should happen");
        }

        // A note is taken from the first child element, and only when the element is named
        // annotations; other note-typed elements fall through to the scalar reading below.
        if (field != null && field.getType().isAssignableFrom(Note.class) && fieldElement.getName().equals("annotations")) {
            if (fieldElement.getChildren().size() == 0) {
                throw new XMLConversionException("Annotation missing for field, " + fieldElement.getName() + ", in element: " + fieldElement.getName());
            }
            Note ann = new Note();
            try {
                ann.fromXML((Element) fieldElement.getChildren().get(0));
                return ann;
            } catch (XMLSerializationException e) {
                throw new XMLConversionException("failed to read note");
            }
        }

        String className = null;
        Class fieldType = null;
        // A declared field type is used as is, and the element's own type and class attributes are
        // then ignored.
        if (field != null) {
            fieldType = field.getType();
        } else {
            className = fieldElement.getAttributeValue(IoHelper.typeAttributeName);
            // Sequence types are recognised by their type attribute and read straight from the
            // element; their parse errors become unchecked RuntimeExceptions rather than
            // XMLConversionException, so readMapFromXml does not catch them.
            if (IoHelper.isImmutableSequenceType(className)) {
                try {
                    return ImmutableSequence.immutableSequenceFromXML(fieldElement);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            } else if (IoHelper.isSequenceCharSequenceType(className)) {
                try {
                    return SequenceCharSequence.fromXml(fieldElement);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            }
            // When the type attribute is missing or empty, the class attribute and then the
            // className attribute are tried in turn.
            if (className == null || className.equals("")) {
                className = fieldElement.getAttributeValue("class");
            }
            if (className == null || className.equals("")) {
                className = fieldElement.getAttributeValue("className");
            }
            try {
                if (className != null) {
                    // loadClass applies aliases and the backwards name table, so elements that
                    // name renamed classes still resolve.
                    fieldType = loadClass(className);
                }
            } catch (java.lang.ClassNotFoundException e) {
                throw new XMLConversionException("Class '" + className + "' not found.");
            }
        }
        // No field and no class attribute of any kind means the text is read as a String.
        if (fieldType == null) {
            fieldType = String.class;
        }
        return xmlToValue(fieldElement, fieldType);
    }


    /**
     * Parses the element's text into the given type and returns null for any type not listed;
     * failures to parse numbers, dates, URNs and URLs are logged and also give null rather than
     * throwing.
     */
    public static Object xmlToValue(Element fieldElement, Class type) {
        String valueString = fieldElement.getText();

        Object value = null;
        try {
            if (type == org.jdom.Element.class) {
                // Element values were written as the single child of the wrapper, so the first
                // child is taken; an element without children throws IndexOutOfBoundsException.
                value = fieldElement.getChildren().get(0);
            } else if (type == java.lang.String.class) {
                value = valueString;
            } else if (type == java.lang.Integer.class) {
                // Empty or non-numeric text, for example an empty element for an Integer field,
                // ends in NumberFormatException, which is logged, and a null value.
                value = new java.lang.Integer(valueString);
            } else if (type == java.lang.Long.class) {
                value = new java.lang.Long(valueString);
            } else if (type == java.lang.Double.class) {
                value = new java.lang.Double(valueString);
            } else if (type == java.lang.Float.class) {
                value = new java.lang.Float(valueString);
            } else if (type == java.util.Date.class) {
                try {
                    // Millisecond text, as fieldToXml writes it, is tried first; otherwise the
                    // text is parsed as yyyy-MM-dd HH:mm:ss under the shared format's lock, and a
                    // failure there is logged as a ParseException.
                    long l = Long.parseLong(valueString);
                    value = new Date(l);
                } catch (NumberFormatException e) {
                    synchronized (DocumentXml.dateTimeFormat) {
                        value = DocumentXml.dateTimeFormat.parse(valueString);
                    }
                }
            } else if (type == URN.class) {
                value = new URN(valueString);
            } else if (type == URL.class) {
                value = new URL(valueString);
            } else if (type == java.lang.Boolean.class) {
                // Boolean.valueOf gives true only for the word true in any letter case; any other
                // text, empty included, gives false rather than an error.
                value = Boolean.valueOf(valueString);
            } else if (type == Field.class) {
                // Field is tested before the general XMLSerializable check; both go through
                // IoHelper.deserializeOrNull and may yield null.
                value = IoHelper.deserializeOrNull(Field.class, fieldElement);
            } else if (XMLSerializable.class.isAssignableFrom(type)) {
                value = IoHelper.deserializeOrNull(type, fieldElement);
            }

        } catch (java.lang.NumberFormatException e) {
            DebugLog.warning("Unable to convert number in field, type=[" + type + "] text=[" + valueString + "]" + e);
            e.printStackTrace();
        } catch (ParseException e) {
            DebugLog.warning("Unable to parse date in field, " + e);
        } catch (MalformedURNException e) {
            DebugLog.warning("Unable to parse URN in field, " + e);
        } catch (MalformedURLException e) {
            DebugLog.warning("Unable to parse URL in field, " + e);
        }
        return value;
    }

    /**
     * Shared parser for the older date text form; it is only used inside a block synchronized on
     * it in xmlToValue.
     */
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static Element collectionToXml(String name, Collection<Field> fields) {
        // The fields are written in the collection's iteration order as one array element built by
        // IoHelper.
        return IoHelper.arrayToXML(name, fields.toArray());
    }

    public static List<Field> fieldsFromXml(Element element) {
        List<Field> fieldList = new ArrayList<Field>();
        // Entries of the stored array that are not Field instances are dropped silently, so the
        // result can be shorter than the array, and an array with no fields gives an empty list.
        for (Object obj : IoHelper.xmlToArray(element)) {
            if (obj instanceof Field) {
                fieldList.add((Field) obj);
            }
        }
        return fieldList;
    }

    /**
     * Name table in which an entry cannot be redirected: adding a name again is accepted only with
     * the same class name.
     */
    public static class NameMap extends HashMap<String, String> {
        public void addBackwardsCompatibilityName(String name, String className) {
            String replaced = get(name);
            // Re-adding the same pair changes nothing, for example registering am again with
            // DefaultAminoAcidSequence; pairing an existing name with a different class throws a
            // RuntimeException and leaves the map unchanged.
            if (replaced != null && !replaced.equals(className)) {
                throw new RuntimeException("name (" + name + ") already exists for " + get(name) + ". can not assigned to " + className + " also");
            }
            put(name, className);
        }

        public void addBackwardsCompatibilityName(String name, Class type) {
            // getName gives the binary name, so nested classes come out in the Outer$Inner form
            // that the string entries in createBackwardsNames also use.
            addBackwardsCompatibilityName(name, type.getName());
        }

    }

    private static NameMap createBackwardsNames() {
        // Runs once during class initialization; a name repeated here with a different target
        // would throw inside the initializer and make DocumentXml fail to load.
        NameMap map = new NameMap();

        // Keys are old class names or old element names and values are current class names; each
        // lookup is a single step, so a target that is itself a key, such as the target given for
        // aminoAcidNucleotideSequence, is not followed further.
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.FileSourceOptionValue", "com.nordedex.fileimportexport.annotationimporter.FileSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.SelectedFolderSourceOptionValue", "com.nordedex.fileimportexport.annotationimporter.SelectedFolderSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.SelectedDocumentsSourceOptionValue", "com.nordedex.fileimportexport.annotationimporter.SelectedDocumentsSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.NoSourceOptionValue", "com.nordedex.fileimportexport.annotationimporter.NoSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.SourceOptions", "com.nordedex.fileimportexport.annotationimporter.SourceOptions");
        map.addBackwardsCompatibilityName("com.nordedex.utilities.IntegerDisplayedAsBytes", "com.nordedex.utilities.LongDisplayedAsBytes");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.SequenceSelector$SourceOptions", "com.nordedex.fileimportexport.annotationimporter.SourceOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.geneiousserver.TextPluginDocument", "com.nordedex.plugins.tophat.TextPluginDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.AminoAcidGenbankDocument", "com.nordedex.plugins.ncbi.documents.GenBankAminoAcidSequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.NucleotideSummaryGenbankDocument", "com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.NucleotideGenbankDocument", "com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence");

        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$UneditableAminoAcidSequenceDocument", "com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$PdbAminoAcidSequenceWithEditableAnnotations");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$UneditableNucleotideSequenceDocument", "com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$PdbNucleotideSequenceWithEditableAnnotations");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.OperationCallbackImplementation", "com.nordedex.iseek.plugin.OperationManagerCallbackImplementation");

        map.addBackwardsCompatibilityName("com.nordedex.components.SliderOption", "com.nordedex.options.SliderOption");
        map.addBackwardsCompatibilityName("com.nordedex.components.ColorOption", "com.nordedex.options.ColorOption");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.assembly.SequenceValue", "com.nordedex.plugins.alignment.assembly.PotentialReferenceSequenceValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.batchRename.RenameField", "com.nordedex.plugins.batchRename.renamefield.RenameField");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.AlignmentOptions$AlignmentType", "com.nordedex.geneious.common.GeneiousAlignmentOptions$AlignmentType");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.AlignmentOptions", "com.nordedex.geneious.common.GeneiousAlignmentOptions");

        map.addBackwardsCompatibilityName("com.nordedex.fileimportexport.SequenceDuplicatesTracker$DuplicateOptions", "com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateOptions");
        map.addBackwardsCompatibilityName("com.nordedex.fileimportexport.fasta.DuplicateOptions", "com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceviewer.actions.ChangeNumberingAction$ChangeNumberingOptions", "com.nordedex.plugins.sequenceviewer.actions.LinearChangeNumberingOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.removeDuplicates.FindDuplicatesPlugin$RemoveDuplicatesOptions", "com.nordedex.plugins.removeDuplicates.FindDuplicatesOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.QueryInputOptions$TypeValue", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceTypeOptionValue");


        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.TrimOptionsForAssembly", "com.nordedex.plugins.alignment.assembly.TrimOptionsForAssembly");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.SequenceValue", "com.nordedex.plugins.alignment.assembly.PotentialReferenceSequenceValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyOptions", "com.nordedex.plugins.alignment.assembly.AssemblyOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyReportDocument", "com.nordedex.plugins.alignment.assembly.AssemblyReportDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions$ButtonOption", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.DatabaseAndProgramOptions$ButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOptions$ButtonOption", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions$ButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOptions", "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.SequenceOfGaps$AminoAcidSequenceOfGapsDocument", "com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps$AminoAcidSequenceOfGapsDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.SequenceOfGaps$NucleotideSequenceOfGapsDocument", "com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps$NucleotideSequenceOfGapsDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenatedSequence", "com.nordedex.geneious.common.sequenceconcatenation.ConcatenatedSequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenationOptions", "com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.documentorderingoption.DocumentOrderingOption", "com.nordedex.geneious.common.sequenceconcatenation.DocumentOrderingOption");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenationOptions$OriginValue", "com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions$OriginValue");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions$OriginValue", "com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions$OriginValue");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyOptions$SequenceValue", "com.nordedex.plugins.alignment.assembly.PotentialReferenceSequenceValue");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.AddDatabaseOptions", "com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions.AddDatabaseOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption$Value", "com.nordedex.plugins.cloning.EnzymeSetDocumentOption$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption", "com.nordedex.plugins.cloning.EnzymeSetDocumentOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.insertoperation.InsertOptions", "com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicBlastHitDocument", "com.nordedex.plugins.timelogic.SearchHitDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicBlastOptions", "com.nordedex.plugins.timelogic.options.TimeLogicBlastOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicSmithWatermanOptions", "com.nordedex.plugins.timelogic.options.TimeLogicSmithWatermanOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.LocalBlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.TrimAnnotationGenerator$TrimOptions", "com.nordedex.plugins.alignment.trimannotations.TrimOptions");

        //CombinedAlignmentAndSequenceDocument
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.documents.CombinedAlignmentAndEditableAminoAcidSequenceDocument", "com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.documents.CombinedAlignmentAndEditableNucleotideSequenceDocument", "com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentOption$Value", "com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption$Value");
        /* Account for package restructure + renaming of RestrctionAnalysis -> Cloning */
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.DigestOptions", "com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentTable$Value", "com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentTable$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentOption", "com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.RestrictionSiteFinderOptions", "com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionSiteFinderOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.TableSelectionOption", "com.nordedex.plugins.cloning.restrictionanalysis.options.TableSelectionOption");

        map.addBackwardsCompatibilityName("com.nordedex.core.documents.ReferenceDocument", "com.nordedex.geneious.common.documents.ReferenceDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.EnzymeSetDocument", "com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PubmedDocument", "com.nordedex.geneious.common.pubmed.PubmedDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.BibtexDocument", "com.nordedex.geneious.common.pubmed.BibtexDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.PubmedDocument", "com.nordedex.geneious.common.pubmed.PubmedDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProteinDocument", "com.nordedex.plugins.uniprot.UniProtProteinDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProtienDocument", "com.nordedex.plugins.uniprot.UniProtProteinDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField", "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.BlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.BlastSummaryDocument", "com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument");

        //Structure documents
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.DefaultMolecularStructureDocument", DefaultMolecularStructureDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.CmlDocument", CmlDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.GprDocument", GprDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.HinDocument", HinDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.MolDocument", MolDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.NwoDocument", NwoDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.PdbDocument", PdbDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.XyzDocument", XyzDocument.class);


        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.DefaultTreesDocumentSameTaxa", DefaultSameTaxaTreesDocument.class);

        // Targets need not be documents: this name resolves to java.lang.String, so a value whose
        // class name resolves here is read by xmlToValue as plain text.
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DocumentField.EnumerationOptions", String.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceAnnotation", SequenceAnnotation.class);

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TextDocument", "com.nordedex.plugins.ncbi.HtmlDocument");

        map.addBackwardsCompatibilityName("com.nordedex.core.documents.SearchQuery$CompoundQuery", SearchQuery.CompoundQueryWithExtendedOptions.class);

        map.addBackwardsCompatibilityName("aminoAcidNucleotideSequence", "com.nordedex.plugins.ncbi.AminoAcidGenbankDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TaxonomyDocument", "com.nordedex.plugins.ncbi.TaxonomyPluginDocument");
        map.addBackwardsCompatibilityName("pubmedJournalArticle", "com.nordedex.plugins.ncbi.PubmedDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PluginTaxonomyDocument", "com.nordedex.plugins.ncbi.TaxonomyDocument");
        // Short keys such as am and ab are matched exactly as they stand, either as old element
        // names in documentFromXml or as names passed through resolveClassName.
        map.addBackwardsCompatibilityName("am", DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("ab", DefaultAlignmentDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.NucleotideSequenceImpl", DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.AminoAcidSequenceImpl", DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("bX", "com.nordedex.plugins.endnoteImporter.Endnote8Publication");
        map.addBackwardsCompatibilityName("fr", "com.nordedex.plugins.endnoteImporter.Endnote8JournalArticle");
        map.addBackwardsCompatibilityName("genbankNucleotideSequence", "com.nordedex.plugins.ncbi.NucleotideGenbankDocument");
        map.addBackwardsCompatibilityName("article", "com.nordedex.plugins.ncbi.PmcDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.viewers.trees.TreeBuilderDocument", "com.nordedex.plugins.TreeBuilder.TreeBuilderDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultPhylogenyDocument", DefaultPhylogenyDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.PDFPluginDocument", "com.nordedex.plugins.PDFdocument.PDFPluginDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.SameTaxaTreeSetDocument", DefaultSameTaxaTreesDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreeDocument", DefaultTreeDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.AlignmentDocumentContainingSequences", AlignmentDocumentContainingSequences.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.AlignmentDocumentContainingSequences", AlignmentDocumentContainingSequences.class);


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
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumewntType", "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.PileUpImportedSequence", PileUpImportedSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.agents.Agent", "com.nordedex.iseek.standard.agents.Agent");
        map.addBackwardsCompatibilityName("com.nordedex.core.agents.QueryAgent", "com.nordedex.iseek.standard.agents.QueryAgent");
        // This repeats an earlier DirectoryRepositorySearchIndex pair with the same target, which
        // NameMap accepts without error.
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField", "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");
        return map;
    }

    /**
     * Initialized last among the static fields; addBackwardsName adds to this same map at runtime,
     * and resolveClassName and documentFromXml read it on every lookup.
     */
    private static NameMap backwardsNames = createBackwardsNames();
}
