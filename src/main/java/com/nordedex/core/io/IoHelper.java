/*
 * Converts XMLSerializable objects, enums, arrays, maps, string maps and lists to jdom elements
 * and back, and rewrites URN text inside a serialized tree. Writing goes through toNamedXML, which
 * tags each element with a short type alias from a two-way alias table. Reading goes through
 * deserialize, which reads that tag, builds several sequence types directly, and otherwise loads
 * the class and picks a constructor from a per-class cache. Constructor lookups live in a
 * WeakHashMap guarded by its own lock, while the alias tables are filled once in a static
 * initializer and only read afterwards. Simple values in arrays and maps go through DocumentXml
 * field conversion, and installClassSerializer plugs these paths into XMLSerializer as its class
 * serializer.
 */
package com.nordedex.core.io;

import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.XMLConversionException;
import com.nordedex.core.documents.DocumentXml;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.filter.Filter;

import unnamed.DebugLog;

// Helpers for serializing XMLSerializable objects and simple values to and from xml.
public class IoHelper {
    /**
     * A null enum gives a null element so callers can skip it; otherwise the constant's name()
     * becomes the text, e.g. a constant RED becomes <elementName>RED</elementName>.
     */
    public static Element createEnumElement(String elementName, Enum e) {
        if (e == null)
            return null;
        Element element = new Element(elementName);
        element.setText(e.name());
        return element;
    }

    /**
     * The two maps mirror each other through registerAlias; they are filled only by the static
     * initializer below and never changed afterwards, so later lookups only read them.
     */
    private static Map<String, String> classToAlias = new HashMap<String, String>();
    private static Map<String, String> aliasToClass = new HashMap<String, String>();

    /**
     * Note. Alias's are bidirectional
     *
     * @param alias - eg short
     * @param qualifiedName - eg java.lang.Short
     */
    private static void registerAlias(String alias, String qualifiedName) {
        // Both directions are written together so getAliasForClass and getClassForAlias
        // round-trip; a later registration of the same alias or class name overwrites the earlier
        // mapping in that map.
        aliasToClass.put(alias, qualifiedName);
        classToAlias.put(qualifiedName, alias);
    }

    static {
        // add commonly used Classes
        registerAlias("bytes", LongDisplayedAsBytes.class.getName());
        // Short aliases keep the type attribute compact; for example Integer is written as "int"
        // and read back as java.lang.Integer.
        registerAlias("percent", Percentage.class.getName());

        registerAlias("int", Integer.class.getName());
        registerAlias("long", Long.class.getName());
        registerAlias("double", Double.class.getName());
        registerAlias("float", Float.class.getName());

        registerAlias("date", Date.class.getName());
        registerAlias("urn", URN.class.getName());
        registerAlias("url", URL.class.getName());
        registerAlias("boolean", Boolean.class.getName());
        registerAlias("note", Note.class.getName());

        // These three aliases equal the simple class names, and deserialize matches these exact
        // strings to build the sequence documents directly without reflection.
        registerAlias("DefaultNucleotideSequence", DefaultNucleotideSequence.class.getName());
        registerAlias("DefaultAminoAcidSequence", DefaultAminoAcidSequence.class.getName());
        registerAlias("DefaultNucleotideGraphSequence", DefaultNucleotideGraphSequence.class.getName());
    }

    /**
     * Kept so isSequenceCharSequenceType accepts the fully-qualified name as well as the short
     * "SequenceCharSequence" tag.
     */
    private final static String sequenceCharSequenceClassName = SequenceCharSequence.class.getName();

    /**
     * Name of the attribute that holds the serialized type name
     */
    public static String typeAttributeName = "type";

    /**
     * Unknown names pass through unchanged, e.g. "java.lang.Long" gives "long" while
     * "com.example.Foo" gives "com.example.Foo".
     */
    public static String getAliasForClass(String className) {
        String alias = classToAlias.get(className);
        if (alias == null)
            return className;
        else
            return alias;
    }

    /**
     * Inverse lookup with the same pass-through rule; a null alias comes back as null, which
     * deserialize treats as a missing class attribute.
     */
    public static String getClassForAlias(String alias) {
        String className = aliasToClass.get(alias);
        if (className == null)
            return alias;
        else
            return className;
    }

    /**
     * getDeclaredMethod only sees methods declared on cls itself, not inherited ones, which lets
     * serializableToXML find the exact class in the hierarchy that defines toXML.
     */
    private static boolean declaresMethod(Class cls, String name, Class... params) {
        try {
            cls.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    /**
     * Unwraps a RuntimeException whose cause is an XMLSerializationException so callers get the
     * checked exception; any other runtime exception is rethrown as is.
     */
    public static Element documentToXML(PluginDocument doc, ProgressListener progress) throws XMLSerializationException {
        // dispatch to existing method
        try {
            return serializableToXML(doc, progress);
        } catch (RuntimeException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof XMLSerializationException)
                throw (XMLSerializationException) cause;
            throw ex;
        }
    }

    /**
     * Prefer this method to calling toXML() directly as this method handles XMLSerializableWithProgress
     *
     * @see com.nordedex.geneious.publicapi.documents.XMLSerializable#toXML
     * @param obj - the object to be serialized
     * @param progress - for serializing ie updating and optionally cancelling
     * @return the object serialized to xml
     */
    public static Element serializableToXML(XMLSerializable obj, ProgressListener progress) {
        if (obj instanceof XMLSerializableWithProgress) {
            XMLSerializableWithProgress pv = (XMLSerializableWithProgress) obj;
            // only invoke toXML(progress) if the class declaring toXML() also declares toXML(ProgressListener)
            Class cls = obj.getClass();
            // Walks up from the runtime class to the nearest class declaring a no-arg toXML; the
            // progress overload is used only if that same class also declares it. A subclass that
            // overrides just toXML() is therefore not bypassed by a toXML(ProgressListener)
            // inherited from a superclass.
            while (!declaresMethod(cls, "toXML")){
                cls = cls.getSuperclass();
            }
            if (declaresMethod(cls, "toXML", ProgressListener.class))
                return pv.toXML(progress);

        }
        // Reached for plain XMLSerializable objects and for progress-capable ones whose nearest
        // toXML() class lacks the progress overload; progress is ignored here.
        return obj.toXML();
    }

    /**
     * Preferred method for serializing an XMLSerializable
     *
     * @param elementName - Element's name
     * @param object - object to serialize
     * @param progress - for cancelling or status updates
     * @return an Element with elementName ie <elementName className="...">
     */
    public static Element toNamedXML(String elementName, XMLSerializable object, ProgressListener progress) {
        // A null object gives a null element, in line with createEnumElement and listToXML, so
        // callers can skip absent values.
        if (object == null)
            return null;

        Element element = serializableToXML(object, progress);
        // A jdom element can have only one parent, so an element returned while still attached
        // elsewhere is cloned before it is renamed or wrapped.
        if (element.getParent() != null) // clone because it already has a parent
            element = (Element) element.clone();

        // Two output shapes: a root named XMLSerialisableRootElement is renamed in place and gets
        // a type attribute, read by deserialize's first branch; any other root is wrapped in a new
        // element with a class attribute, read by the second branch, which takes the first child.
        if (element.getName().equals("XMLSerialisableRootElement")) {
            element.setName(elementName);
            String classAlias = getSerialisedTypeName(object);
            element.setAttribute(typeAttributeName, classAlias);
        } else {
            Element container = new Element(elementName);
            container.setAttribute("class", getSerialisedTypeName(object));
            container.setContent(element);
            element = container;
        }
        return element;
    }

    /**
     * Sequence types are tagged by a fixed short name rather than their concrete class, so
     * deserialize can route them to their factory methods whatever the implementation; everything
     * else goes through the alias table.
     */
    private static String getSerialisedTypeName(XMLSerializable object) {
        if(object instanceof ImmutableSequence) {
            return "ImmutableSequence";
        }
        if(object instanceof SequenceCharSequence) {
            return "SequenceCharSequence";
        }
        return getAliasForClass(getRealClassName(object));
    }

    /**
     * Dynamically generated classes look like DynGeneratedClass_com.nordedex.geneious.publicapi.plugin.SequenceExtractor_DefaultXMLSerialisableIndirectlySerialiseSubclass
     * @param object object to get class from
     * @return classname
     */
    private static String getRealClassName(XMLSerializable object) {
        // Example: "DynGeneratedClass_x.Y_Impl" loses the prefix to give "x.Y_Impl", then
        // everything from the last underscore is cut, giving "x.Y".
        String name = object.getClass().getName();
        // hack to support dynamically generated classes
        if (name.startsWith("DynGeneratedClass_")) {
            name = name.substring("DynGeneratedClass_".length());
            name = name.substring(0, name.lastIndexOf("_"));
        }
        return name;
    }

    /**
     * A non-null fallbackClass is used instead of the class named in the element;
     * XMLSerializationException is printed and becomes null, but runtime exceptions from
     * deserialize still propagate.
     */
    public static XMLSerializable deserializeOrNull(Class fallbackClass, Element annotationElement) {
        try {
            return deserialize(fallbackClass, annotationElement, ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No fallback class is passed, so the element must name its own type; the check accepts
     * XMLSerializable itself or any supertype of the produced object, otherwise it throws with
     * both class names.
     */
    public static <T extends XMLSerializable> T deserializeAs(Element element, Class<? extends T> type, ProgressListener progress) throws XMLSerializationException {
        XMLSerializable object = deserialize(null, element, progress);
        if (type == XMLSerializable.class || type == object.getClass() || type.isAssignableFrom(object.getClass()))
            return (T) object;
        throw new XMLSerializationException("found a class =" + object.getClass() + " but expected class =" + type.getName());
    }

    /**
     * A null or empty list yields null rather than an empty element; each item is written through
     * toNamedXML under itemName, so each carries its own type.
     */
    public static Element listToXML(String elementName, String itemName, List<? extends XMLSerializable> list) {
        if (list == null || list.size() == 0)
            return null;
        Element element = new Element(elementName);
        for (XMLSerializable object : list) {
            element.addContent(toNamedXML(itemName, object, ProgressListener.EMPTY));
        }
        return element;
    }

    /**
     * A null element gives an empty list, so listToXML's null result reads back as empty;
     * non-element children are skipped and each element child must name its own type.
     */
    public static <T extends XMLSerializable> List<T> xmlToList(Element element, Class<? extends T> type) throws XMLSerializationException {
        List<T> list = new ArrayList<T>();
        if (element == null)
            return list;
        for (Object child : element.getChildren()) {
            if (child instanceof Element)
                list.add(deserializeAs((Element) child, type, ProgressListener.EMPTY));
        }
        return  list;
    }

    // VERY IMPORTANT NOTE ~~~~~ do not make ConstructorCache hold any strong references to any class as the
    // class will never get garbage collected and will cause a memory leak
    private static class ConstructorCache {
        /**
         * Each field stays null when the class lacks that constructor; getConstructorCache stores
         * an entry only when at least one is set.
         */
        Constructor defaultConstructor, elementConstructor, progressConstructor;
    }

    /**
     * Keeping Weak References. reference to class ConstructorCache
     */
    private static final WeakHashMap<Class, ConstructorCache> constructorCache = new WeakHashMap<Class, ConstructorCache>();

    /**
     * Returns the ConstructorCache for a class, creating it if needed
     *
     * this method may take some time as it has to inspect the class
     * to find the correct contructors to use.
     *
     * Performs some checks and throws runtime exceptions
     * because these errors are unrecoverable.
     *
     * If the cache entry has not been stored
     * this method will also store it for the class
     * before returning.
     *
     * @param c The class to inspect and return a cache for
     * @return ConstructorCache for the class
     * @throws RuntimeException if class isn't a static XMLSerializable with a suitable constuctor
     */
    private static ConstructorCache getConstructorCache(final Class c) throws XMLSerializationException {
        // Lookup and fill both happen under the map's lock because WeakHashMap is not thread-safe;
        // concurrent first lookups for one class therefore build and store a single entry.
        synchronized(constructorCache) {
            ConstructorCache cache = constructorCache.get(c);
            if(cache == null) {
                String name = c.getName();
                // These checks throw unchecked exceptions, so a class with the wrong shape fails
                // loudly rather than as an XMLSerializationException.
                if(!XMLSerializable.class.isAssignableFrom(c)) {
                    throw new RuntimeException("class "+name+" is not XMLSerializable");
                }
                if (c.isMemberClass() && !Modifier.isStatic(c.getModifiers())) {
                    throw new RuntimeException("class "+name+"is a non-static member class.  You must make your class static");
                }
                cache = new ConstructorCache();
                try {
                    // getDeclaredConstructor finds constructors of any visibility and
                    // setAccessible lets private ones be called; a missing one just leaves its
                    // field null.
                    cache.defaultConstructor = c.getDeclaredConstructor();
                    cache.defaultConstructor.setAccessible(true);
                } catch (NoSuchMethodException nsme) {
                    // ignore
                }
                try {
                    cache.elementConstructor = c.getDeclaredConstructor(Element.class);
                    cache.elementConstructor.setAccessible(true);
                } catch (NoSuchMethodException nsme) {
                    // ignore
                }
                // Only progress-aware classes need the two-argument constructor, and for them its
                // absence is fatal even when other constructors exist.
                if (XMLSerializableWithProgress.class.isAssignableFrom(c)) {
                    try {
                        cache.progressConstructor = c.getDeclaredConstructor(Element.class, ProgressListener.class);
                        cache.progressConstructor.setAccessible(true);
                    } catch (NoSuchMethodException nsme) {
                        String message = "XMLSerializableWithProgress class "+name+" must have a constructor that takes an Element and a ProgressListener as paramters.";
                        throw new RuntimeException(message);
                    }
                }

                // At least one of the three constructors must exist; the message lists every
                // declared constructor to show what was found.
                if (cache.defaultConstructor==null && cache.elementConstructor==null && cache.progressConstructor == null) {
                    String message = "XMLSerializable class "+name+" must have either an empty constructor or a constructor that takes a single Element parameter.";
                    message += " Constructors found are: "+StringUtilities.join(", ", Arrays.asList(c.getDeclaredConstructors()));
                    throw new RuntimeException(message);
                }
                // Only validated entries are stored, so a class that fails a check is inspected
                // again on each later call.
                constructorCache.put(c, cache);
            }
            return cache;
        }
    }

    /**
     * Returns a new instance of the class represented by className,
     *   with state restored from specified element as required.
     *   Supports XMLSerializable plugins with both a default
     *   constructor and a elements only constructor.
     *   An UnsupportedOperationException from fromXML
     *   will cause the method to attempt to use
     *   the elements only constructor.
     *
     * @return a new instance of class className, with fields restored.
     * @param c - the class to instantiate, or null to look it up from the element
     * @param elementSource - xml to deserialize
     * @param progress - cancel
     * @throws XMLSerializationException on errors
     */
    public static XMLSerializable deserialize(final Class c, final Element elementSource, ProgressListener progress) throws XMLSerializationException {
        if (elementSource == null)
            throw new XMLSerializationException("element is null");

        Element element = elementSource;
        String className = null;

        // A type attribute marks the renamed-root shape written by toNamedXML; without it the
        // element is the wrapper shape, with a class attribute and the payload as its first child.
        String newSyntax = element.getAttributeValue(typeAttributeName);
        if (newSyntax != null) { // new syntax
            Object o = null;
            // The three default sequence documents are built with no-arg constructors and filled
            // by fromXML directly, skipping class loading and the constructor cache.
            if ("DefaultNucleotideSequence".equals(newSyntax)) {
                o = new DefaultNucleotideSequence();
            } else if ("DefaultNucleotideGraphSequence".equals(newSyntax)) {
                o = new DefaultNucleotideGraphSequence();
            } else if ("DefaultAminoAcidSequence".equals(newSyntax)) {
                o = new DefaultAminoAcidSequence();
            }

            if (o != null) {
                DefaultSequenceDocument doc = (DefaultSequenceDocument) o;
                doc.fromXML(element);
                return doc;
            }

            if(isImmutableSequenceType(newSyntax)) {
                return ImmutableSequence.immutableSequenceFromXML(element);
            }

            // Resolves the alias to a class name for reflection; the SequenceCharSequence check
            // accepts either the short tag or the full class name.
            className = getClassForAlias(newSyntax);
            if(isSequenceCharSequenceType(newSyntax)) {
                return SequenceCharSequence.fromXml(element);
            }
        } else {
            // A missing class attribute gives null here because getClassForAlias passes null
            // through; the element is logged before the exception.
            className = getClassForAlias(element.getAttributeValue("class"));
            if (className == null) {
                DebugLog.d("Element class name is null:" + StringUtilities.formatElement(element));
                throw new XMLSerializationException("Element class name is null");
            }
            List children = element.getChildren();
            // The wrapper must have an element as its first child; that child, not the wrapper, is
            // what the constructors and fromXML receive.
            if (children.size() == 0 || !(children.get(0) instanceof Element))
                throw new XMLSerializationException("element has no children");

            element = (Element) children.get(0);

            if(isSequenceCharSequenceType(newSyntax)) {
                return SequenceCharSequence.fromXml(element);
            }

            if(isImmutableSequenceType(newSyntax)) {
                return ImmutableSequence.immutableSequenceFromXML(element);
            }
        }

        // we have a class name and an element ... we need to pass these to the correct constructor
        // there are two possibilities, an empty constructor followed by a fromXML(element) call
        // or there is a constructor that takes an element if the first possibility fails ie UnsuportedOperationException was thrown

        final Class rawclass;
        try {
            // A class supplied by the caller overrides the name in the element; className is then
            // used only in error messages.
            if (c == null)
                rawclass = DocumentXml.loadClass(className);
            else
                rawclass = c;
        } catch (final ClassNotFoundException ine) {
            throw new XMLSerializationException("class not found "+className);
        }


        ConstructorCache cache = getConstructorCache(rawclass);
        // A progress-aware class is always built by its two-argument constructor and never reaches
        // the default-constructor path; rethrowDeserializationError always throws, so nothing
        // falls through.
        if (cache.progressConstructor!=null) {
            try {
                return (XMLSerializable)cache.progressConstructor.newInstance(element, progress);
            } catch (final InstantiationException ex) {
                // Reflection failures other than an exception thrown by the constructor itself are
                // wrapped unchecked.
                throw new RuntimeException(ex);
            } catch (final IllegalAccessException ex) {
                throw new RuntimeException(ex);
            } catch (final InvocationTargetException ite) {
                rethrowDeserializationError(className, ite);
            }
        }
        XMLSerializable instance = null;
        if (cache.defaultConstructor!=null) {
            try {
                // A null argument array is accepted for a zero-argument constructor.
                instance = (XMLSerializable)cache.defaultConstructor.newInstance((Object[])null);
            } catch (Exception e) { // empty constructor failed, try constructor with Element
                // A failing default constructor is tolerated only when an Element constructor
                // exists; instance then stays null and the code below goes straight to that
                // constructor.
                if (cache.elementConstructor==null) // can't work
                    throw new RuntimeException("XMLSerializable class " + className + " threw an exception in its empty constructor and it does not implement the alternative system which is a constructor that takes a single element.", e);
            }
        }
        try {
            if (instance!=null) {
                try {
                    // Default constructor plus fromXML is the first choice; a class signals that
                    // it only supports the Element constructor by throwing
                    // UnsupportedOperationException from fromXML.
                    instance.fromXML(element);
                    return instance;
                } catch (final UnsupportedOperationException uoe) {
                    if (cache.elementConstructor==null) // can't work
                        throw new RuntimeException("XMLSerializable class " + className + " threw an UnsupportedOperationException in fromXML. If it does this it must implement a constructor that takes a single Element as a parameter instead", uoe);
                }
            }
            // Reaching here means the default constructor is missing, failed or fromXML declined,
            // and each of those cases throws above unless an Element constructor exists.
            assert cache.elementConstructor !=null; // every other case has returned or thrown above
            return (XMLSerializable)cache.elementConstructor.newInstance(element);
        } catch (final InvocationTargetException ite) {
            rethrowDeserializationError(className, ite);
            // Needed only for the compiler, since the helper's declared return type is void.
            throw new IllegalStateException("shouldn't get here since above method always throws something");
        } catch (final InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (final IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unwrap order example: a constructor throwing RuntimeException(new
     * XMLSerializationException("bad")) surfaces as that inner XMLSerializationException; another
     * RuntimeException or an Error propagates unchanged; a checked exception of any other kind is
     * wrapped with the class name.
     */
    private static void rethrowDeserializationError(String className, InvocationTargetException ite) throws XMLSerializationException {
        Throwable cause = ite.getCause();
        if (cause instanceof XMLSerializationException)
            throw (XMLSerializationException) cause;
        if (cause instanceof RuntimeException && cause.getCause() instanceof XMLSerializationException)
            throw (XMLSerializationException) cause.getCause();
        if (cause instanceof RuntimeException)
            throw (RuntimeException) cause;
        if (cause instanceof Error)
            throw (Error) cause;
        throw new XMLSerializationException("XML deserialization for "+className+" failed", ite);
    }

    public static boolean isSequenceCharSequenceType(String className) {
        return "SequenceCharSequence".equals(className) || sequenceCharSequenceClassName.equals(className);
    }

    /**
     * Matched only by the short tag, which is the name getSerialisedTypeName writes for every
     * ImmutableSequence.
     */
    public static boolean isImmutableSequenceType(String className) {
        return "ImmutableSequence".equals(className);
    }

    /**
     * Each value becomes a "value" child through DocumentXml.fieldToXml with no Field descriptor,
     * so the value's own type decides its encoding.
     */
    public static Element arrayToXML(String name, Object[] values) {
        Element element = new Element(name);
        for (Object value : values) {
            element.addContent(DocumentXml.fieldToXml("value", null, value));
        }
        return element;
    }

    /**
     * Children that convert to null or fail conversion are dropped, with failures logged, so the
     * result can be shorter than the input but keeps its order.
     */
    public static Object[] xmlToArray(Element element) {
        List<Object> values = new ArrayList<Object>();
        for (Object e : element.getChildren()) {
            if (e instanceof Element) {
                Element dataElement = (Element) e;
                try {
                    Object value = DocumentXml.xmlToFieldValue(dataElement, (Field)null);
                    if  (value != null) {
                        values.add(value);
                    }
                } catch (XMLConversionException conEx) {
                    DebugLog.d("failed to convert field from xml: "+conEx);
                }
            }
        }
        return values.toArray();
    }

    /**
     * Keys become the child element names, written in the map's iteration order.
     */
    public static Element mapToXML(String name, Map<String, ? extends Object> map) {
        Element element = new Element(name);
        for (String tag : map.keySet()) {
            Object value = map.get(tag);
            element.addContent(DocumentXml.fieldToXml(tag, null, value));
        }
        return element;
    }

    /**
     * Reverse of mapToXML: null values and failing children are skipped, and when two children
     * share a name the later one wins.
     */
    public static Map<String, Object> xmlToMap(Element element) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (Object e : element.getChildren()) {
            if (e instanceof Element) {
                Element dataElement = (Element) e;
                try {
                    Object value = DocumentXml.xmlToFieldValue(dataElement, (Field)null);
                    if  (value != null) {
                        values.put(dataElement.getName(), value);
                    }
                } catch (XMLConversionException conEx) {
                    DebugLog.d("failed to convert field from xml: "+conEx);
                }
            }
        }
        return values;
    }

    /**
     * Each pair becomes <entry><key/><value/></entry> with both strings stored as CDATA, so text
     * with markup characters is kept as text.
     */
    public static Element stringMapToXML(String name, Map<String, String> map) {
        Element element = new Element(name);
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            Element entry = new Element("entry");
            {
                Element key = new Element("key");
                key.setContent(new CDATA(stringStringEntry.getKey()));
                entry.addContent(key);
            }
            {
                Element value = new Element("value");
                value.setContent(new CDATA(stringStringEntry.getValue()));
                entry.addContent(value);
            }
            element.addContent(entry);
        }
        return element;
    }

    /**
     * A null element yields an empty map; every child is expected to have key and value children,
     * and a repeated key keeps its last value.
     */
    public static Map<String, String> xmlToStringMap(Element element) {
        Map<String, String> result = new HashMap<String, String>();
        if (element == null)
            return result;

        for (Element entryElement : (List<Element>)element.getChildren()) {
            result.put(entryElement.getChild("key").getText(), entryElement.getChild("value").getText());
        }

        return result;
    }

    /**
     * Matches URN elements in either serialized shape: the class attribute is checked first, then
     * type, and the name may be the full class name or the "urn" alias.
     */
    private static final Filter urnFilter = new Filter() {
        public boolean matches(Object object) {
            if(!(object instanceof Element)) {
                return false;
            }

            Element element = (Element)object;

            String className = element.getAttributeValue("class");
            if (className == null) {
                className = element.getAttributeValue("type");
            }
            String urnClass = URN.class.getName();
            boolean correctClass =
                    className != null &&
                    (className.equals(urnClass) ||
                     className.equals(getAliasForClass(urnClass)));

            return correctClass;
        }
    };

    /**
     * A null element or an empty replacement map makes this a no-op.
     */
    public static void replaceUrns(Element element, Map<URN, URN> replacements) {
        if(element == null) {
            return;
        }

        if(replacements.isEmpty()) {
            return;
        }

        // Matches are copied into a list before any text changes, so the descendant iterator is
        // not in use while the tree is modified.
        Iterator iterator = element.getDescendants(urnFilter);
        List<Element> allElements = new LinkedList<Element>();
        while(iterator.hasNext()) {
            allElements.add((Element)iterator.next());
        }

        for (Element urnElement : allElements) {
            String value = urnElement.getText();
            try {
                // URNs absent from the map are written back unchanged; text that is not a valid
                // URN is printed and left as it was.
                URN newUrn = replaceUrn(new URN(value), replacements);
                urnElement.setText(newUrn.toString());
            } catch (MalformedURNException urnEx) {
                urnEx.printStackTrace();
            }
        }
    }

    private static URN replaceUrn(URN urn, Map<URN, URN> replacements) {
        if(replacements.containsKey(urn)) {
            return replacements.get(urn);
        }
        return urn;
    }

    public static void installClassSerializer() {
        // Installs the class serializer that XMLSerializer uses for class and field conversion,
        // routing those calls to toNamedXML, deserializeAs and DocumentXml.
        XMLSerializer.setClassSerializer(new XMLSerializer.ClassSerializer() {
            public Element classToXML(String name, XMLSerializable xmlSerializable, ProgressListener progress) {
                return toNamedXML(name, xmlSerializable, progress);
            }

            public <T extends XMLSerializable> T classFromXML(Element element, Class<? extends T> type, ProgressListener progress) throws XMLSerializationException {
                return deserializeAs(element, type, progress);
            }

            public Element fieldValueToElement(String tag, Object value) {
                return DocumentXml.fieldToXml(tag, null, value);
            }

            public Element fieldValuesToElement(String tag, Map<String, Object> map) {
                return DocumentXml.mapToXml(tag, (List)null, map);
            }

            // Conversion errors are printed and reported as null rather than thrown.
            public Object getFieldValue(Element fieldElement) {
                try {
                    return DocumentXml.xmlToFieldValue(fieldElement, (Field)null);
                } catch (XMLConversionException e1) {
                    e1.printStackTrace();
                    return null;
                }
            }

            public void fieldsFromElement(Element element, Map<String, Object> type) {
                DocumentXml.readMapFromXml(element, null, type);
            }
            public Class forName(String classNameWithAlias) throws ClassNotFoundException
            {
                // Names, possibly aliases, are resolved by DocumentXml.loadClass, the same loader
                // deserialize uses when no class is given.
                return DocumentXml.loadClass(classNameWithAlias);
            }
        });
    }
}
