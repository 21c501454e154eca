/*
 * Converts XMLSerializable objects, enums, lists, arrays and maps to and from JDOM elements, and
 * rewrites URN references inside serialized XML trees. On the write side, invokeToXML picks a
 * versioned, progress-aware or plain toXML, and classToXML then either renames a special root
 * element and adds a "type" attribute, or nests the output under an element carrying a "class"
 * attribute. On the read side, instantiateFromXML checks which of those attributes is present,
 * maps compact aliases back to class names through two static maps filled once in the static
 * initializer, and builds the object through a per-class cache of reflective constructors.
 * setImplementation installs these routines into XMLSerializer. The translateUrns family walks
 * element trees and substitutes URNs from an old-to-new map, optionally minting and recording new
 * local URNs.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.XMLConversionException;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.google.common.collect.BiMap;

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

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

/**
 * This class is the implementation that actually does the code from XMLSerializer
 */
public class XMLSerializerImplementation {

    /**
     * Only the constant's name() is written as text, so reading it back needs the enum type from
     * elsewhere; a null enum gives null rather than an empty element, so callers can skip the
     * field.
     */
    public static Element enumToXML(Geneious.MajorVersion majorVersion, String name, Enum enumObject) {
        if (enumObject == null) {
            return null;
        }
        Element element = new Element(name);
        element.setText(enumObject.name());
        return element;
    }

    /**
     * compactNames maps full class name to alias and fullNames maps alias to full class name; both
     * are written only through registerAlias during class initialization and read afterwards.
     */
    private static Map<String, String> compactNames = new HashMap<String, String>();
    private static Map<String, String> fullNames = new HashMap<String, String>();

    /**
     * These strings serve as aliases and as values of the "type" attribute; instantiateFromXML
     * compares against them to build sequence objects directly. The ImmutableSequence and
     * SequenceCharSequence names are never registered as aliases and are matched by explicit
     * checks instead.
     */
    private static final String nucleotideSequenceTypeName = "DefaultNucleotideSequence";
    private static final String aminoAcidSequenceTypeName = "DefaultAminoAcidSequence";
    private static final String nucleotideGraphSequenceTypeName = "DefaultNucleotideGraphSequence";
    private static final String intListTypeName = "IntList";
    private static final String sequenceCharSequenceTypeName = "SequenceCharSequence";
    private static final String immutableSequenceTypeName = "ImmutableSequence";

    /**
     * Defines a mapping between a full classname and a short (compact) name that can be used in place of the full classname
     *
     * @param compact the short name
     * @param full    the full class name
     */
    private static void registerAlias(String compact, String full) {
        // Both maps are updated together so each stays the inverse of the other; registering an
        // existing alias or class again overwrites the earlier pairing.
        fullNames.put(compact, full);
        compactNames.put(full, compact);
    }

    /**
     * Kept so isSequenceCharSequenceName can accept the full class name as well as the compact
     * alias.
     */
    private static final String sequenceCharSequenceClassName;

    static {
        // Each pair lets getCompactName("java.lang.Integer") return "int" and getFullName("int")
        // return "java.lang.Integer".
        registerAlias("bytes", LongDisplayedAsBytes.class.getName());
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
        registerAlias(nucleotideSequenceTypeName, DefaultNucleotideSequence.class.getName());
        registerAlias(aminoAcidSequenceTypeName, DefaultAminoAcidSequence.class.getName());
        registerAlias(nucleotideGraphSequenceTypeName, DefaultNucleotideGraphSequence.class.getName());
        registerAlias(intListTypeName, IntList.class.getName());
        sequenceCharSequenceClassName = SequenceCharSequence.class.getName();
    }

    /**
     * Attribute that marks new-style elements; whether it is present decides which branch
     * instantiateFromXML takes.
     */
    public static String XCLASS_KEY = "type";

    /**
     * Every IntList subclass maps to "IntList", although only IntList's own name is registered;
     * any other class is looked up by its exact runtime name.
     */
    public static String getCompactName(Class cl) {
        if (IntList.class.isAssignableFrom(cl)) {
            return "IntList";
        }
        return getCompactName(cl.getName());
    }

    /**
     * A name without an alias comes back unchanged, so unregistered classes are written with their
     * full name.
     */
    public static String getCompactName(String fullClassName) {
        String compactName = compactNames.get(fullClassName);
        if (compactName == null) {
            return fullClassName;
        }
        return compactName;
    }

    /**
     * Unknown aliases are returned as given, so a full class name passes through untouched; a null
     * input returns null, which instantiateFromXML relies on to detect a missing class attribute.
     */
    public static String getFullName(String compactName) {
        String fullName = fullNames.get(compactName);
        if (fullName == null) {
            return compactName;
        }
        return fullName;
    }

    /**
     * getDeclaredMethod sees only methods declared by aClass itself, of any visibility, and
     * ignores inherited ones, which is what lets invokeToXML find the class in the hierarchy that
     * actually defines toXML.
     */
    private static boolean hasDeclaredMethod(Class<?> aClass, String methodName, Class<?> ...parameterTypes) {
        try {
            aClass.getDeclaredMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }


    /**
     * @param pluginDocument        a plugin document
     * @param progressListener      a progress listener - document implementation may ignore this if they're fast!
     * @return                      an XML element representing the document
     * @throws XMLSerializationException    If serialization fails with an XMLSerializationException wrapped in a RuntimeException.
     */
    public static Element invokeToXMLOnPluginDocument(Geneious.MajorVersion majorVersion, PluginDocument pluginDocument, ProgressListener progressListener) throws XMLSerializationException {
        // A RuntimeException whose direct cause is an XMLSerializationException is unwrapped so
        // callers get the checked exception; any other runtime exception propagates unchanged.
        try {
            return invokeToXML(majorVersion, pluginDocument, progressListener);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            if (cause instanceof XMLSerializationException) {
                throw (XMLSerializationException) cause;
            }
            throw e;
        }
    }

    /**
     * For a version other than the running one, the object is cast to OldVersionCompatible, so it
     * must implement that interface. For the running version, progress-aware classes are searched
     * upward to the nearest class declaring the no-argument toXML, and the progress variant is
     * called only if that same class also declares toXML(ProgressListener). If subclass B
     * overrides only toXML() while its superclass A declares both, the search stops at B and B's
     * override is used instead of A's inherited progress variant.
     */
    public static Element invokeToXML(Geneious.MajorVersion majorVersion, XMLSerializable xmlSerializable, ProgressListener progressListener) {
        Element result;
        if (majorVersion != Geneious.getMajorVersion()) {
            result = ((XMLSerializable.OldVersionCompatible) xmlSerializable).toXML(majorVersion, progressListener);
        } else {
            // We're using the current major version being used by this geneious instance.  This can be serialized as normal.
            if (xmlSerializable instanceof XMLSerializableWithProgress) {
                Class<?> aClass = xmlSerializable.getClass();
                // Relies on some class in the hierarchy declaring a no-argument toXML.
                while(!hasDeclaredMethod(aClass, "toXML")) {
                    aClass = aClass.getSuperclass();
                }
                if(hasDeclaredMethod(aClass, "toXML", ProgressListener.class)) {
                    result = ((XMLSerializableWithProgress)xmlSerializable).toXML(progressListener);
                } else {
                    result = xmlSerializable.toXML();
                }
            } else {
                result = xmlSerializable.toXML();
            }
        }
        return result;
    }

    /**
     * Null input yields null; a null result from toXML is reported with the field name and runtime
     * class.
     */
    public static Element classToXML(Geneious.MajorVersion majorVersion, String name, XMLSerializable xmlSerializable, ProgressListener progress) {
        if (xmlSerializable == null) {
            return null;
        }
        Element toReturn = invokeToXML(majorVersion, xmlSerializable, progress);
        if (toReturn == null) {
            throw new NullPointerException("null toXml for " + name + ": " + xmlSerializable.getClass());
        }
        // A JDOM element can have only one parent, so an element that is already attached is
        // cloned before it is renamed or nested.
        if (toReturn.getParent() != null) {
            toReturn = (Element) toReturn.clone();
        }

        // check if the class has its own alternate name for the element wrapping it.  To do this it returns an element with the name XMLSerializable.ROOT_ELEMENT_NAME.
        if (toReturn.getName().equals("XMLSerialisableRootElement")) {
            toReturn.setName(name);
            // The "type" attribute is reserved for the class name added next, so a class that sets
            // it itself is rejected.
            if (toReturn.getAttributeValue(XCLASS_KEY) != null) {
                throw new RuntimeException("classes that serialize with a name of XMLSerializable.ROOT_ELEMENT_NAME must not define a type attribute. This attribute name is reserved. See XMLSerializable documentation. class=" + xmlSerializable.getClass());
            }
            toReturn.setAttribute(XCLASS_KEY, compactTypeName(xmlSerializable));
            return toReturn;
        }

        // Old style: for field "item" and class Foo the result is an "item" element with
        // class="Foo" whose only child is the toXML output.
        Element f = new Element(name);
        f.setAttribute("class", compactTypeName(xmlSerializable));
        f.setContent(toReturn);
        return f;
    }

    /**
     * The instanceof checks run first, so subclasses of IntList, ImmutableSequence and
     * SequenceCharSequence are all written under the fixed name for that family; any other object
     * uses its runtime class name, shortened through the alias table when an alias exists.
     */
    private static String compactTypeName(XMLSerializable xmlSerializable) {
        if (xmlSerializable instanceof IntList) {
            return intListTypeName;
        }
        if (xmlSerializable instanceof ImmutableSequence) {
            return immutableSequenceTypeName;
        }
        if (xmlSerializable instanceof SequenceCharSequence) {
            return sequenceCharSequenceTypeName;
        }
        return getCompactName(runtimeClassName(xmlSerializable));
    }

    /**
     * Names of generated classes are reduced to the wrapped class name by removing the prefix and
     * the last underscore suffix, e.g. "DynGeneratedClass_com.x.Foo_12" becomes "com.x.Foo".
     */
    private static String runtimeClassName(XMLSerializable xmlSerializable) {
        String className = xmlSerializable.getClass().getName();
        if (className.startsWith("DynGeneratedClass_")) {
            className = className.substring("DynGeneratedClass_".length());
            className = className.substring(0, className.lastIndexOf("_"));
        }
        return className;
    }

    /**
     * Checked deserialization failures are printed and turned into null, while runtime exceptions
     * still propagate; passing c forces that class regardless of the element's attributes.
     */
    public static XMLSerializable classFromXMLIgnoreException(Class c, Element shouldBeClass) {
        try {
            return classFromXML(c, shouldBeClass, ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A generated expected class is replaced by its superclass before checking. instantiateFromXML
     * already rejects incompatible classes before constructing them, but the sequence types return
     * early from it, so the check is repeated here on the actual result; XMLSerializable.class as
     * the expected type accepts anything.
     */
    public static <T extends XMLSerializable> T classFromXML(Element shouldBeClass, Class<? extends T> expectedClass, ProgressListener progress) throws XMLSerializationException {
        Class<?> type = expectedClass;
        if (type.getName().startsWith("DynGeneratedClass_")) {
            type = type.getSuperclass();
        }
        XMLSerializable xmls = instantiateFromXML(null, type, shouldBeClass, progress);
        if (type != XMLSerializable.class && type != xmls.getClass() && !type.isAssignableFrom(xmls.getClass())) {
            throw new XMLSerializationException("found a class =" + xmls.getClass() + " but expected class =" + type.getName());
        }
        return (T) xmls;
    }

    /**
     * Null and empty lists both produce null rather than an empty element; each item is wrapped
     * under valueName with an empty progress listener.
     */
    public static Element listToXML(Geneious.MajorVersion majorVersion, String name, String valueName, List<? extends XMLSerializable> toList) {
        if (toList == null || toList.size() == 0) {
            return null;
        }

        Element list = new Element(name);
        for (XMLSerializable serializable : toList) {
            list.addContent(
                    classToXML(majorVersion, valueName, serializable, ProgressListener.EMPTY)
            );
        }
        return list;
    }

    /**
     * A null element yields an empty list, matching listToXML's null for empty input. Non-element
     * children are skipped, and the first item that fails to deserialize aborts the whole list
     * with its exception.
     */
    public static <T extends XMLSerializable> List<T> listFromXML(Element list, Class<? extends T> type) throws XMLSerializationException {
        List<T> toReturn = new ArrayList<T>();
        if (list == null) {
            return toReturn;
        }
        for (Object o : list.getChildren()) {
            if (o instanceof Element) {
                Element listItem = (Element) o;
                T xmls = classFromXML(listItem, type, ProgressListener.EMPTY);
                toReturn.add(xmls);
            }
        }
        return toReturn;
    }

    /**
     * Delegates to XMLSerializer.clone and wraps its checked exception in a RuntimeException so
     * callers need not declare it.
     */
    public static <T extends XMLSerializable> T cloneAndFlushFileDataToDisk(T xmlSerializable) {
        try {
            //noinspection unchecked
            return (T) XMLSerializer.clone(xmlSerializable);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reflective constructors found for one class, each null when the class lacks that signature;
     * a cached entry always has at least one of them set.
     */
    private static class Constructors {
        Constructor noArgConstructor;
        Constructor elementConstructor;
        Constructor progressConstructor;
    }

    /**
     * WeakHashMap is not thread-safe, so every access goes through the synchronized block in
     * getConstructors.
     */
    private static final WeakHashMap<Class, Constructors> constructorCache = new WeakHashMap<Class, Constructors>();
    /**
     * The lookup and the population of a missing entry happen under one lock, so concurrent
     * callers for the same class wait rather than scanning it twice. Classes that fail validation
     * throw before anything is cached, so they are re-examined and fail again on every call.
     */
    private static Constructors getConstructors(Class<?> aClass) throws XMLSerializationException  {
        synchronized(constructorCache) {
            Constructors constructors = constructorCache.get(aClass);
            if(constructors == null) {
                String className = aClass.getName();
                if (!(XMLSerializable.class.isAssignableFrom(aClass))) {
                    throw new RuntimeException("class " + className + " is not XMLSerializable");
                }
                // A non-static inner class needs an enclosing instance as a hidden first
                // constructor argument, so none of the signatures looked up below could ever
                // match.
                if (aClass.isMemberClass() && !Modifier.isStatic(aClass.getModifiers())) {
                    throw new RuntimeException("class " + className + "is a non-static member class.  You must make your class static");
                }

                constructors = new Constructors();

                // setAccessible is called so that private and package-private constructors can be
                // used too; a missing signature simply leaves its field null.
                try {
                    //noinspection unchecked
                    constructors.noArgConstructor = aClass.getDeclaredConstructor();
                    constructors.noArgConstructor.setAccessible(true);

                } catch (NoSuchMethodException f) {
                    // no empty constructor
                }

                try {
                    //noinspection unchecked
                    constructors.elementConstructor = aClass.getDeclaredConstructor(Element.class);
                    constructors.elementConstructor.setAccessible(true);
                } catch (NoSuchMethodException f) {
                    // no single-Element constructor
                }

                // For progress-aware classes the Element-and-ProgressListener constructor is
                // mandatory, and a missing one is an error rather than a fallback.
                if (XMLSerializableWithProgress.class.isAssignableFrom(aClass)) {
                    try {
                        //noinspection unchecked
                        constructors.progressConstructor = aClass.getDeclaredConstructor(Element.class, ProgressListener.class);
                        constructors.progressConstructor.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException("XMLSerializableWithProgress class " + className + " must have a constructor that takes an Element and a ProgressListener as parameters.");
                    }
                }

                // The message lists every declared constructor so the mismatch with the required
                // signatures is visible.
                if(constructors.noArgConstructor == null && constructors.elementConstructor == null && constructors.progressConstructor == null) {
                    String error = "XMLSerializable class " + className + " must have either an empty constructor or a constructor that takes a single Element parameter.";
                    //noinspection unchecked
                    error += " Constructors found are: " + StringUtilities.join(", ", Arrays.asList(aClass.getDeclaredConstructors()));
                    throw new RuntimeException(error);
                }

                constructorCache.put(aClass, constructors);
            }
            return constructors;
        }
    }

    /**
     * The given class overrides any name found in the element, and no expected-type check is made.
     */
    public static XMLSerializable classFromXML(Class classToUse, Element element, ProgressListener progress) throws XMLSerializationException {
        return instantiateFromXML(classToUse, null, element, progress);
    }

    /**
     * Construction is attempted in a fixed order: direct builders for the sequence types, then the
     * progress constructor, then a no-argument constructor followed by fromXML, and finally the
     * single-Element constructor.
     */
    private static XMLSerializable instantiateFromXML(Class classToUse, Class<?> expectedType, Element element, ProgressListener progress) throws XMLSerializationException {
        if (element == null) {
            throw new XMLSerializationException("element is null");
        }
        Element realElement = element;
        XMLSerializable objectToReturn = null;
        String foundClassName;
        // A "type" attribute marks the new style, where the element itself holds the data;
        // otherwise the element is an old-style wrapper with a "class" attribute.
        String compactName = element.getAttributeValue(XCLASS_KEY);
        if (compactName != null) {
            //then it's new style serialization with single root element and no class element.
            boolean usedEfficientSerialization = false;
            // The three default sequence types and ImmutableSequence are built directly, bypassing
            // class lookup and the constructor cache, so classToUse and expectedType have no
            // effect on these paths.
            if (nucleotideSequenceTypeName.equals(compactName)) {
                DefaultNucleotideSequence newVal = new DefaultNucleotideSequence();
                newVal.fromXML(realElement);
                objectToReturn = newVal;
                usedEfficientSerialization = true;
            } else if (nucleotideGraphSequenceTypeName.equals(compactName)) {
                DefaultNucleotideGraphSequence newVal = new DefaultNucleotideGraphSequence();
                newVal.fromXML(realElement);
                objectToReturn = newVal;
                usedEfficientSerialization = true;
            } else if (aminoAcidSequenceTypeName.equals(compactName)) {
                DefaultAminoAcidSequence newVal = new DefaultAminoAcidSequence();
                newVal.fromXML(realElement);
                objectToReturn = newVal;
                usedEfficientSerialization = true;
            } else if (isImmutableSequenceName(compactName)) {
                objectToReturn = ImmutableSequence.immutableSequenceFromXML(realElement);
                usedEfficientSerialization = true;
            }

            if (usedEfficientSerialization) {
                return objectToReturn;
            }
            // foundClassName is set before the SequenceCharSequence check, and that check accepts
            // either the compact alias or the full class name.
            foundClassName = getFullName(compactName);
            if (isSequenceCharSequenceName(compactName)) {
                objectToReturn = SequenceCharSequence.fromXml(realElement);
                return objectToReturn;
            }
        } else {
            //then it's old style serialization.  There is a class name specified.
            String className = element.getAttributeValue("class");
            // A missing class attribute gives null here, because getFullName passes null through,
            // and is reported as an error.
            foundClassName = getFullName(className);

            if (foundClassName == null) {
                ActivityLog.error("Element class name is null:" + StringUtilities.formatElement(element));
                throw new XMLSerializationException("Element class name is null");
            }
            // In the old style the data lives in the first child element, so that child, not the
            // wrapper, is passed to constructors and fromXML.
            List<?> kids = element.getChildren();
            if (kids.size() == 0 || !(kids.get(0) instanceof Element)) {
                throw new XMLSerializationException("element has no children");
            }
            realElement = (Element) kids.get(0);
        }

        // A caller-supplied class skips the name lookup entirely; otherwise the resolved name goes
        // to DocumentSerializer.forName.
        Class<?> aClass = classToUse;
        try {
            if (aClass == null) {
                aClass = DocumentSerializer.forName(foundClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("class not found " + foundClassName);
        }

        // The expected type is checked before any constructor runs, so an unexpected class is
        // never instantiated.
        if (expectedType != null && expectedType != XMLSerializable.class && expectedType != aClass && !expectedType.isAssignableFrom(aClass)) {
            throw new XMLSerializationException("found a class =" + aClass + " but expected class =" + expectedType.getName());
        }

        Constructors constructors = getConstructors(aClass);

        // The progress constructor is preferred when present. A failure inside it goes to
        // rethrowCause, which always throws, so there is no fall-through to the other
        // constructors.
        if (constructors.progressConstructor != null) {
            try {
                objectToReturn = (XMLSerializable) constructors.progressConstructor.newInstance(realElement, progress);
                return objectToReturn;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                rethrowCause(foundClassName, e);
            }
        }

        // An exception from the no-argument constructor is tolerated only when an Element
        // constructor exists to fall back on.
        XMLSerializable objectCreated = null;
        if(constructors.noArgConstructor != null) {
            try {
                objectCreated = (XMLSerializable) constructors.noArgConstructor.newInstance((Object[])null);
            } catch (Exception e) {
                if(constructors.elementConstructor == null) {
                    throw new RuntimeException("XMLSerializable class " + foundClassName + " threw an exception in its empty constructor and it does not implement the alternative system which is a constructor that takes a single element.", e);
                }
            }
        }
        try {
            if(objectCreated != null) {
                try{
                    // A fromXML that throws UnsupportedOperationException means the class
                    // deserializes only through its Element constructor; other exceptions from
                    // fromXML propagate unchanged.
                    objectCreated.fromXML(realElement);
                    objectToReturn = objectCreated;
                    return objectToReturn;
                } catch (UnsupportedOperationException e) {
                    if(constructors.elementConstructor == null) {
                        throw new RuntimeException("XMLSerializable class " + foundClassName + " threw an UnsupportedOperationException in fromXML. If it does this it must implement a constructor that takes a single Element as a parameter instead", e);
                    }
                }
            }

            // Every path that reaches this point has a non-null Element constructor: otherwise the
            // progress constructor exists and has returned or thrown, or one of the earlier
            // branches has already thrown.
            assert constructors.elementConstructor != null;
            objectCreated = (XMLSerializable) constructors.elementConstructor.newInstance(realElement);
            return objectCreated;

        } catch (InvocationTargetException e) {
            rethrowCause(foundClassName, e);
            throw new IllegalStateException("shouldn't get here since above method always throws something");
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A checked XMLSerializationException is unwrapped whether it was thrown directly or wrapped
     * once in a RuntimeException. Other runtime exceptions and errors are rethrown as they are,
     * and remaining checked exceptions are wrapped with the class name; every branch throws.
     */
    private static void rethrowCause(String className, InvocationTargetException e) throws XMLSerializationException {
        Throwable cause = e.getCause();
        if(cause instanceof XMLSerializationException) {
            throw (XMLSerializationException) cause;
        }
        if(cause instanceof RuntimeException && cause.getCause() instanceof XMLSerializationException) {
            throw (XMLSerializationException) cause.getCause();
        }

        if(cause instanceof RuntimeException) {
            throw(RuntimeException)cause;
        }
        if(cause instanceof Error) {
            throw(Error)cause;
        }
        throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
    }

    /**
     * Reading accepts both spellings because neither is registered in the alias tables.
     */
    public static boolean isSequenceCharSequenceName(String className) {
        return sequenceCharSequenceTypeName.equals(className) || sequenceCharSequenceClassName.equals(className);
    }

    /**
     * Only the compact name is recognised, which matches what compactTypeName writes.
     */
    public static boolean isImmutableSequenceName(String className) {
        return immutableSequenceTypeName.equals(className);
    }

    /**
     * Each entry becomes a "value" child, in array order, converted by DocumentSerializer without
     * field metadata.
     */
    public static Element arrayToXML(Geneious.MajorVersion majorVersion, String name, Object[] array) {
        Element ret = new Element(name);
        for (Object val : array) {
            ret.addContent(DocumentSerializer.fieldValueToElement(majorVersion, "value", null, val, false));
        }
        return ret;
    }

    /**
     * Null values and entries that fail to convert are dropped, so the result can be shorter than
     * the input and positions shift; three children with the middle one failing give a two-element
     * array.
     */
    public static Object[] arrayFromXML(Element e) {
        List<Object> values = new ArrayList<Object>();
        for (Object o : e.getChildren()) {
            if (o instanceof Element) {
                Element listItem = (Element) o;
                try {
                    Object f = DocumentSerializer.getFieldValue(listItem, (Field) null);
                    if (f != null) {
                        values.add(f);
                    }
                } catch (XMLConversionException e1) {
                    ActivityLog.error("failed to convert field from xml: " + e1);
                }
            }
        }
        return values.toArray();
    }


    /**
     * Each key becomes an element name, so keys must be legal XML names (JDOM rejects others);
     * mapToXmlSafe handles arbitrary strings.
     */
    public static Element mapToXML(Geneious.MajorVersion majorVersion, String name, Map<String, ?> options) {
        Element ret = new Element(name);
        for (String key : options.keySet()) {
            ret.addContent(DocumentSerializer.fieldValueToElement(majorVersion, key, null, options.get(key), false));
        }
        return ret;
    }


    /**
     * Element names become keys, so a repeated name overwrites the earlier value; null values and
     * conversion failures are left out of the map.
     */
    public static Map<String, Object> mapFromXML(Element element) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        for (Object o : element.getChildren()) {
            if (o instanceof Element) {
                Element listItem = (Element) o;
                try {
                    Object f = DocumentSerializer.getFieldValue(listItem, (Field) null);
                    if (f != null) {
                        resultMap.put(listItem.getName(), f);
                    }
                } catch (XMLConversionException e1) {
                    ActivityLog.error("failed to convert field from xml: " + e1);
                }
            }
        }
        return resultMap;
    }


    /**
     * Keys and values are stored as CDATA inside "entry" elements, so text with markup characters
     * or names that are not legal XML survives unchanged.
     */
    public static Element mapToXmlSafe(String name, Map<String, String> map) {
        Element ret = new Element(name);
        final String ENTRY = "entry";
        final String KEY = "key";
        final String VALUE = "value";

        for (Map.Entry<String, String> entry : map.entrySet()) {
            Element entryElement = new Element(ENTRY);

            Element keyElement = new Element(KEY);
            keyElement.setContent(new CDATA(entry.getKey()));
            entryElement.addContent(keyElement);

            Element valueElement = new Element(VALUE);
            valueElement.setContent(new CDATA(entry.getValue()));
            entryElement.addContent(valueElement);
            ret.addContent(entryElement);
        }

        return ret;
    }


    /**
     * A null element gives an empty map; every child is treated as an entry and must contain both
     * a key and a value child.
     */
    public static Map<String, String> mapFromXmlSafe(Element mapElement) {
        Map<String, String> resultMap = new HashMap<String, String>();
        if (mapElement == null) {
            return resultMap;
        }

        @SuppressWarnings({"unchecked"})
        List<Element> entries = mapElement.getChildren();
        for (Element entry : entries) {
            resultMap.put(entry.getChild("key").getText(), entry.getChild("value").getText());
        }
        return resultMap;
    }

    /**
     * Matches old-style elements by their class attribute, or new-style elements by their type
     * attribute when class is absent, naming URN by either its full class name or its alias.
     */
    private static Filter urnClassFilter = new Filter() {
        public boolean matches(Object object) {
            if (!(object instanceof Element)) {
                return false;
            }
            Element e = (Element) object;
            String className = e.getAttributeValue("class");

            if (className == null) {
                className = e.getAttributeValue("type");
            }

            String fullClassName = URN.class.getName();
            return className != null && (className.equals(fullClassName) || className.equals(getCompactName(fullClassName)));
        }
    };
    private static ContentFilter cdataFilter = new ContentFilter(ContentFilter.CDATA);

    /**
     * Because && binds tighter than ||, this matches elements whose name attribute is vectorOption
     * or insertNames, or any element named "urn".
     */
    private static Filter urnAttributeFilter = new Filter() {
        public boolean matches(Object object) {
            if (!(object instanceof Element)) {
                return false;
            }
            Element e = (Element) object;
            Attribute nameAttr = e.getAttribute("name");
            return nameAttr != null && Arrays.asList("vectorOption", "insertNames").contains(nameAttr.getValue())
                    ||
                   (e.getName() != null && e.getName().equals("urn"));
        }
    };


    private static Filter recreatingDescendantsFilter = new Filter() {
        public boolean matches(Object object) {
            if (!(object instanceof Element)) {
                return false;
            }
            Element e = (Element) object;
            return e.getName().equals("optionsForRecreatingDescendants");
        }
    };
    /**
     * Only URNs present as keys in the map change; unknown URNs are left as they are.
     */
    public static void translateUrns(Element element, Map<URN, URN> old2newUrns) {
        translateUrnsInElement(element, old2newUrns, false);
    }

    /**
     * Unknown local URNs receive fresh URNs, and each new pairing is added to the caller's map, so
     * repeated occurrences of one old URN all get the same new URN.
     */
    public static void translateUrnsAssigningNewUrnsToUnknownUrns(Element element, BiMap<URN, URN> old2newUrns) {
        translateUrnsInElement(element, old2newUrns, true);
    }

    /**
     * The tree is changed in place in three passes: elements typed as URN, option values kept for
     * recreating operation-record descendants, and URNs embedded in CDATA markup. With an empty
     * map and no assignment nothing could change, so the walk is skipped.
     */
    private static void translateUrnsInElement(Element element, Map<URN, URN> old2newUrns, boolean assignNewUrnsToUnknownUrns) {
        if (element == null) {
            return;
        }
        if (old2newUrns.isEmpty() && !assignNewUrnsToUnknownUrns) {
            return;
        }

        // Matches are collected into a list first so the tree is not modified while the descendant
        // iterator is still live.
        for (Element e : getDescendantElements(element, urnClassFilter)) {
            String urnString = translateUrnString(e.getText(), old2newUrns, assignNewUrnsToUnknownUrns);
            if(urnString != null) {
                e.setText(urnString);
            }
        }

        Attribute classAttribute = element.getAttribute("class");
        // Only applies when the root's class attribute ends with "OperationRecordDocument". Values
        // starting with "urn" are treated as a single URN, and anything else as markup containing
        // tagged URNs.
        if (classAttribute != null && classAttribute.getValue().endsWith("OperationRecordDocument")) {
            for (Iterator<?> iterator = element.getDescendants(recreatingDescendantsFilter); iterator.hasNext();) {
                Element desc = (Element) iterator.next();
                List<Element> children = getDescendantElements(desc, urnAttributeFilter);
                for (Element child : children) {
                    String oldValue = child.getText();
                    String newValue;
                    if(oldValue.startsWith("urn")) {
                        newValue = translateUrnString(oldValue, old2newUrns, assignNewUrnsToUnknownUrns);
                    } else {
                        newValue = mapUrnsInText(oldValue, old2newUrns, assignNewUrnsToUnknownUrns);
                    }
                    child.setText(newValue);
                }
            }
        }

        // Each CDATA block is run through both URN span patterns and then through the vectorOption
        // option tags.
        for(Iterator<?> iterator = element.getDescendants(cdataFilter); iterator.hasNext();) {
            CDATA cdata = (CDATA) iterator.next();
            String oldText = cdata.getText();
            if(oldText == null) {
                continue;
            }
            String newText = mapUrnsInText(oldText, old2newUrns, assignNewUrnsToUnknownUrns);
            newText = translateUrnsInMarkup(newText, old2newUrns, "<option name=\"vectorOption\">", "</option>", assignNewUrnsToUnknownUrns);
            cdata.setText(newText);
        }
    }

    /**
     * Empty text, text that does not start with "urn:" and malformed URNs all come back unchanged;
     * the assert reports the non-URN case only when assertions are enabled.
     */
    private static String translateUrnString(String urnString, Map<URN, URN> old2newUrns, boolean assignNewUrnsToUnknownUrns) {
        if(urnString.isEmpty()) {
            return urnString;
        }
        if(!urnString.trim().startsWith("urn:")) {
            assert false : "Invalid URN: " + urnString;
            return urnString;
        }
        try {
            return translateUrn(new URN(urnString), old2newUrns, assignNewUrnsToUnknownUrns).toString();
        } catch (MalformedURNException e) {
            return urnString; //it's not a urn.  ignore
        }
    }

    /**
     * Copies the matches out of JDOM's lazy iterator so callers can modify the tree while looping
     * over the list.
     */
    private static List<Element> getDescendantElements(Element element, Filter filter) {
        Iterator<?> iterator = element.getDescendants(filter);
        List<Element> list = new LinkedList<Element>();
        while(iterator.hasNext()) {
            list.add((Element) iterator.next());
        }
        return list;
    }


    /**
     * Handles markup in which the URN span is itself escaped (&gt;, &lt;) as well as plain markup,
     * so URNs in both forms of embedded HTML are found.
     */
    public static String mapUrnsInText(String text, Map<URN, URN> map, boolean addNotReplace) {
        text = translateUrnsInMarkup(text, map, "class=\"urn\"&gt;", "&lt;/", addNotReplace);
        text = translateUrnsInMarkup(text, map, "class=\"urn\">", "</", addNotReplace);
        return text;
    }


    /**
     * Replaces the text between each start tag and the next end tag. Example: with start tag
     * class="urn"> (12 characters) found at index 2, the URN begins at index 14; if the end tag
     * "</" is at index 20, the 6-character URN is swapped, and a 9-character replacement moves the
     * offset to 14 + 9 + 2 = 25, just past the end tag. The loop stops when no start tag or end
     * tag remains, or the offset reaches the end of the text.
     */
    private static String translateUrnsInMarkup(String text, Map<URN, URN> map, String startTag, String endTag, boolean addNotReplace) {
        int offset = 0;
        do {
            int startIndex = text.indexOf(startTag, offset);
            if (startIndex < 0) {
                break;
            }
            int endIndex = text.indexOf(endTag, startIndex);
            if (endIndex < 0) {
                break;
            }
            int urnIndex = startIndex + startTag.length();
            String urnText = text.substring(urnIndex, endIndex);
            urnText = translateUrnString(urnText, map, addNotReplace);
            if (urnText != null) {
                text = text.substring(0, urnIndex) + urnText + text.substring(endIndex);
                offset = urnIndex + urnText.length() + endTag.length();
            } else {
                offset = endIndex;
            }
        }
        while (offset < text.length());
        return text;
    }

    public static URN translateUrnAssigningNewUrnsToUnknownUrns(URN urn, BiMap<URN, URN> old2newUrns) {
        return translateUrn(urn, old2newUrns, true);
    }

    /**
     * A mapped URN returns its target. An unknown local URN gets a new unique local URN, which is
     * recorded in the map; a URN that already appears as a value is one of those new URNs and is
     * kept, so translating output twice does not remap it. Unknown non-local URNs are unchanged.
     */
    private static URN translateUrn(URN urn, Map<URN, URN> map, boolean assignNewUrnsToUnknownUrns) {
        if (map.containsKey(urn)) {
            return map.get(urn);
        } else if (assignNewUrnsToUnknownUrns && urn.isLocal()) {
            if(map.containsValue(urn)) {
                return urn; //it's a new URN so don't assign a different one. Otherwise we may get URNs out that are equal if passed back in!
            }
            URN newUrn = URN.generateUniqueLocalURN();
            map.put(urn, newUrn);
            return newUrn;
        } else {
            return urn;
        }
    }

    /**
     * Tells XMLSerializer to use this implementation
     */
    public static void setImplementation() {
        // Installs an adapter that forwards to the methods here and to DocumentSerializer.
        // classToXML always uses the running major version, field conversions pass no field
        // metadata, and getFieldValue prints a conversion failure and returns null.
        XMLSerializer.setClassSerializer(new XMLSerializer.ClassSerializer() {
            @Override
            public Element classToXML(String name, XMLSerializable xmlSerializable, ProgressListener progress) {
                return XMLSerializerImplementation.classToXML(Geneious.getMajorVersion(), name, xmlSerializable, progress);
            }

            @Override
            public <T extends XMLSerializable> T classFromXML(Element element, Class<? extends T> expectedClass, ProgressListener progress) throws XMLSerializationException {
                return XMLSerializerImplementation.classFromXML(element, expectedClass, progress);
            }

            @Override
            public Element fieldValueToElement(String name, Object value) {
                return DocumentSerializer.fieldValueToElement(name, null, value);
            }

            @Override
            public Element fieldValuesToElement(String name, Map<String, Object> fieldValues) {
                return DocumentSerializer.fieldValuesToElement(name, (List<Field>)null, fieldValues);
            }

            @Override
            public Object getFieldValue(Element element) {
                try {
                    return DocumentSerializer.getFieldValue(element, (Field) null);
                } catch (XMLConversionException e) {
                    //todo: should do something with the exception
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void fieldsFromElement(Element fieldsElement, Map<String, Object> map) {
                DocumentSerializer.fieldsFromElement(fieldsElement, null, map);
            }

            public Class forName(String name) throws ClassNotFoundException {
                return DocumentSerializer.forName(name);
            }

            public Element pluginDocumentToXml(Geneious.MajorVersion majorVersion, PluginDocument document, ProgressListener progressListener) throws XMLSerializationException {
                return XMLSerializerImplementation.invokeToXMLOnPluginDocument(majorVersion, document, progressListener);
            }

            public Geneious.MajorVersion getFieldValueToElementOldVersionSupport(XMLSerializable.VersionSupportType versionSupportType, Object ... values) {
                return DocumentSerializer.getFieldValueToElementOldVersionSupport(versionSupportType, values);
            }

            // Only the variant that leaves unknown URNs unchanged is exposed through
            // XMLSerializer.
            public void translateUrns(Element element, Map<URN, URN> old2newUrns) {
                XMLSerializerImplementation.translateUrns(element, old2newUrns);
            }
        });
    }
}
