/*
 * Converts objects to and from JDOM elements, and registers itself as the class serializer of the
 * public XMLSerializer API. serializeWithTag writes an XMLSerializable in one of two layouts: the
 * renamed root element carrying a "type" attribute, or a wrapper element carrying a "class"
 * attribute around the serialized child. deserializeWithClass reads either layout back, resolves
 * the class, and builds the instance through constructors that are looked up once per class and
 * kept in a cache shared under a lock. List, array and map helpers build on these calls and on
 * DocumentSerializer, and replaceUrns rewrites URN values inside an existing tree.
 */
package com.nordedex.core.io;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.XMLConversionException;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntegerDisplayedAsBytes;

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

import org.jdom.Element;
import org.jdom.filter.Filter;

/**
 * Helper functions for serialising objects to and from XML
 */
public class XmlSerializationHelper {
    /**
     * Returns null for a null constant so callers can leave the element out; the text is name(),
     * not toString(), so RED becomes <elemName>RED</elemName>.
     */
    public static Element enumToElement(String elemName, Enum enumConstant) {
        if(enumConstant == null) {
            return null;
        }
        Element elem = new Element(elemName);
        elem.setText(enumConstant.name());
        return elem;
    }

    /**
     * The two maps are kept as exact inverses by registerAlias and are filled only in the static
     * block below.
     */
    private static Map<String, String>  classNameToAlias = new HashMap<String, String>();
    private static Map<String, String>  aliasToClassName = new HashMap<String, String>();
    private static void registerAlias(String alias, String className){
        aliasToClassName.put(alias, className);
        classNameToAlias.put(className, alias);
    }
    /**
     * Names with no alias pass through unchanged: Integer's class name gives "int", while
     * "com.x.Foo" comes back as "com.x.Foo".
     */
    public static String getTypeAlias(String className){
        String alias = classNameToAlias.get(className);
        if(alias == null){
            return className;
        }else{
            return alias;
        }
    }
    /**
     * The reverse of getTypeAlias: "int" gives Integer's class name, and any unregistered string
     * is taken to be a full class name already.
     */
    public static String getClassNameForAlias(String alias){
        String className = aliasToClassName.get(alias);
        if(className == null){
            return alias;
        }else{
            return className;
        }
    }
    public static String typeAttributeName="type";

    static{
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

    /**
     * Only methods declared directly on c are checked, not inherited ones, so the result depends
     * on which class in the hierarchy declares the method.
     */
    private static boolean hasDeclaredMethod( Class c, String methodName, Class ... arguments )
    {
        try {
            c.getDeclaredMethod( methodName, arguments );
            return true;
        }
        catch( NoSuchMethodException e )
        {
            return false;
        }
    }

    /**
     * Uses toXML(ProgressListener) only when the class that declares the no-argument toXML also
     * declares the progress overload; otherwise the plain toXML() is called.
     */
    public static Element serializeToElement( XMLSerializable documentField, ProgressListener progress )
    {
        if( documentField instanceof XMLSerializableWithProgress )
        {
            XMLSerializableWithProgress field = (XMLSerializableWithProgress)documentField;
            Class type = documentField.getClass();
            // Walks up to the nearest class that declares toXML(), so that a subclass overriding
            // only toXML() is not bypassed by a progress overload inherited from a superclass.
            while( ! hasDeclaredMethod( type, "toXML" ) )
                type = type.getSuperclass();

            if( hasDeclaredMethod( type, "toXML", ProgressListener.class ) )
                return field.toXML( progress );
        }

        return documentField.toXML();
    }

    /**
     * A null field gives a null element, and deserializeWithClass accepts both layouts this method
     * can produce.
     */
    public static Element serializeWithTag( String tagName, XMLSerializable field, ProgressListener progress ) {
        if (field == null) {
            return null;
        }
        Element fieldElement = serializeToElement(field, progress);
        // an element that already has a parent is cloned so it can be attached elsewhere
        if( fieldElement.getParent() != null )
            fieldElement = (Element)fieldElement.clone();

        if( fieldElement.getName().equals( "XMLSerialisableRootElement" ) )
        {
            // rename the root element itself instead of wrapping it
            fieldElement.setName(tagName);
            // The new layout stores the short alias when there is one, for example type="urn", so
            // the reader must map it back through getClassNameForAlias.
            fieldElement.setAttribute(typeAttributeName, getTypeAlias(getSerialisedClassName(field)));
            return fieldElement;

        }else{
            // old style way of doing things chuck the field inside a tag
            Element elem = new Element(tagName);
            // The old layout stores the full class name without aliasing, and the reader then
            // takes the first child element as the data.
            elem.setAttribute("class",getSerialisedClassName(field));
            elem.setContent(fieldElement);
            return elem;
        }

    }

    /**
     * Generated class names are reduced to the name they were generated from:
     * "DynGeneratedClass_com.x.Foo_12" drops the prefix to give "com.x.Foo_12", then cuts at the
     * last underscore to give "com.x.Foo".
     */
    private static String getSerialisedClassName(XMLSerializable field) {
        String className = field.getClass().getName();
        if(className.startsWith("DynGeneratedClass_")) {
            String subString = className.substring("DynGeneratedClass_".length());
            className = subString.substring(0, subString.lastIndexOf("_"));
        }
        return className;
    }

    /**
     * The given Class is used directly as the target type, ignoring the class named in the
     * element. Any XMLSerializationException is printed and turned into a null result.
     */
    public static XMLSerializable deserializeElement(Class defaultClassLoader, Element elem){
        try {
            return deserializeWithClass(defaultClassLoader, elem, (ProgressListener) ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passing null as the class makes the type come from the element's attributes. The result is
     * then checked against clazz, and XMLSerializable.class accepts any type.
     */
    public static <T extends XMLSerializable> T deserializeTyped( Element elem, Class<? extends T> clazz, ProgressListener progress  ) throws XMLSerializationException {
        XMLSerializable field = deserializeWithClass(null, elem, progress);

        if(clazz == XMLSerializable.class || clazz == field.getClass() || clazz.isAssignableFrom( field.getClass()) )
            return (T)field;
        else throw new XMLSerializationException( "found a class =" + field.getClass() + " but expected class =" + clazz.getName() );
    }

    /**
     * A null or empty list gives null rather than an empty element; elementToList turns a null
     * root back into an empty list, so an empty list survives the round trip.
     */
    public static Element listToElement( String elemName, String childElemName, List<? extends XMLSerializable> list )
    {
        if( list == null || list.size() == 0 )
            return null;
        Element listRoot = new Element(elemName);
        for( XMLSerializable item : list )
            listRoot.addContent(serializeWithTag(childElemName, item, (ProgressListener) ProgressListener.EMPTY));
        return listRoot;
    }

    /**
     * Only element children are read; each one is deserialized from its own attributes and must be
     * assignable to elementType, or the whole call throws.
     */
    public static <T extends XMLSerializable> List<T> elementToList( Element listRoot, Class<? extends T> elementType  ) throws XMLSerializationException
    {
        List<T> list = new ArrayList<T>();
        if(listRoot == null) {
            return list;
        }

        for( Object child : (List)listRoot.getChildren() )
            if( child instanceof Element )
                list.add( XmlSerializationHelper.deserializeTyped((Element)child, elementType, ProgressListener.EMPTY) );

        return list;
    }

    /**
     * Holds up to three constructors for one class; any of them may be null, and
     * deserializeWithClass chooses among them in a fixed order.
     */
    private static class ConstructorHolder{
        Constructor noArgConstructor;
        Constructor elementConstructor;
        Constructor progressConstructor;
    }

    /**
     * Shared by all threads and accessed only inside synchronized(constructorCache), so each class
     * is inspected at most once while its entry is kept.
     */
    private static final WeakHashMap<Class, ConstructorHolder> constructorCache = new WeakHashMap<Class, ConstructorHolder>();

    /**
     * A class that fails validation is never cached, so every later attempt repeats the checks and
     * throws again.
     */
    private static ConstructorHolder  getConstructorHolder(Class objectType) throws XMLSerializationException {
        synchronized(constructorCache){
            ConstructorHolder result = constructorCache.get(objectType);
            if(result == null){
                String name = objectType.getName();
                if (!XMLSerializable.class.isAssignableFrom(objectType))
                    throw new XMLSerializationException("class " + name + " is not XMLSerializable");

                // A non-static inner class needs an enclosing instance, so none of the
                // constructors looked up below could be called with only the element arguments.
                if (objectType.isMemberClass() && !Modifier.isStatic(objectType.getModifiers()))
                    throw new XMLSerializationException("class " + name + "is a non-static member class.  You must make your class static");

                result = new ConstructorHolder();
                try {
                    result.noArgConstructor = objectType.getDeclaredConstructor();
                    // setAccessible allows private or package-private constructors to be used.
                    result.noArgConstructor.setAccessible(true);
                } catch (NoSuchMethodException e) {

                }
                try{
                    result.elementConstructor = objectType.getDeclaredConstructor(Element.class);
                    result.elementConstructor.setAccessible(true);
                } catch( NoSuchMethodException e ) {

                }
                // A class that implements the progress interface must have the (Element,
                // ProgressListener) constructor. Without it this throws an unchecked
                // RuntimeException rather than XMLSerializationException, so callers catching only
                // the checked exception will not see it.
                if( XMLSerializableWithProgress.class.isAssignableFrom( objectType ) )
                {
                    try
                    {
                        result.progressConstructor = objectType.getDeclaredConstructor(Element.class, ProgressListener.class);
                        result.progressConstructor.setAccessible(true);
                    }
                    catch( NoSuchMethodException e ) {

                        throw new RuntimeException( "XMLSerializableWithProgress class " + name + " must have a constructor that takes an Element and a ProgressListener as paramters." );
                    }
                }
                // At least one of the three constructors must exist; the message lists the
                // declared constructors to show what was found.
                if( result.noArgConstructor == null && result.elementConstructor == null && result.progressConstructor == null )
                {
                    String errorMessage = "XMLSerializable class " + name + " must have either an empty constructor or a constructor that takes a single Element parameter.";

                    errorMessage += " Constructors found are: " + StringUtilities.join(", ", Arrays.asList(objectType.getDeclaredConstructors()));
                    throw new XMLSerializationException(errorMessage);
                }
                constructorCache.put(objectType, result);
            }

            return result;
        }
    }

    /**
     * Accepts both layouts from serializeWithTag. With a type attribute the element itself is the
     * data; otherwise the class attribute names the type and the first child, which must be an
     * element, is the data.
     */
    public static XMLSerializable deserializeWithClass(Class defaultClass, Element element, ProgressListener progress) throws XMLSerializationException {

        if(element == null) {
            throw new XMLSerializationException("element is null");
        }
        String className;
        Element dataElement;
        String type = element.getAttributeValue(typeAttributeName);
        // The type attribute is checked first, so an element carrying both attributes is read in
        // the new layout.
        if (type != null) {
            className = getClassNameForAlias(type);
            dataElement = element;
        } else {
            className = element.getAttributeValue("class");
            if (className == null) {
                Logs.warning("Element class name is null:" + StringUtilities.formatElement(element));
                throw new XMLSerializationException("Element class name is null");
            }
            List children = element.getChildren();
            if (children.size() == 0 || !(children.get(0) instanceof Element)) {
                throw new XMLSerializationException("element has no children");
            }
            dataElement = (Element) children.get(0);
        }

        // A non-null defaultClass overrides the class named in the element, and then
        // DocumentSerializer.forName is not called.
        Class objectType = defaultClass;
        try {
            if (objectType == null) {
                objectType = DocumentSerializer.forName(className);
            }
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("class not found " + className);
        }

        ConstructorHolder constructors = getConstructorHolder(objectType);

        // The progress constructor has priority and is the only path that receives the
        // ProgressListener.
        if( constructors.progressConstructor != null )
        {
            try {
                return (XMLSerializable)constructors.progressConstructor.newInstance( dataElement, progress );
            } catch (InstantiationException e) {
                throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
            } catch (IllegalAccessException e) {
                throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
            } catch (InvocationTargetException e) {
                // A constructor that throws XMLSerializationException has it rethrown unwrapped,
                // so callers see the original message.
                if(e.getCause() instanceof XMLSerializationException) {
                    throw (XMLSerializationException) e.getCause();
                }
                throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
            }
        }
        XMLSerializable serializable = null;

        // try the default constructor first.  If it fails then defer to the constructor
        // if both fail then we have an error
        try {
            // When there is no no-argument constructor this call fails with NullPointerException,
            // which the catch absorbs; control then falls through to the element constructor.
            serializable = (XMLSerializable)constructors.noArgConstructor.newInstance();
        } catch (Exception ex) {
            if (constructors.elementConstructor == null) {
                throw new XMLSerializationException("XMLSerializable class " + className + " threw an exception in its empty constructor and it does not implement the alternative system which is a constructor that takes a single element." , ex);
            }
        }
        try {
            if (serializable != null) {
                try {
                    // fromXML fills in the new instance. Throwing UnsupportedOperationException is
                    // how a class signals that it must be built through its Element constructor
                    // instead.
                    serializable.fromXML(dataElement);
                    return serializable;
                } catch (UnsupportedOperationException e) {
                    // then we do it the old way
                    if (constructors.elementConstructor == null) {
                        throw new XMLSerializationException("XMLSerializable class " + className + " threw an UnsupportedOperationException in fromXML. If it does this it must implement a constructor that takes a single Element as a parameter instead" , e);
                    }
                }
            }
            assert(constructors.elementConstructor != null);
            serializable = (XMLSerializable) constructors.elementConstructor.newInstance(dataElement);
        } catch (XMLSerializationException mex) {
            throw mex;
        } catch (InvocationTargetException e) {

            if(e.getCause() instanceof XMLSerializationException)
                throw (XMLSerializationException)e.getCause();

            throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
        }
        return serializable;
    }

    /**
     * Each value becomes a child named "value", so element order matches array order; the element
     * type of the array is not recorded, and reading it back gives Object[].
     */
    public static Element arrayToElement( String elName, Object[] array ) {
        Element e = new Element(elName);
        for (Object fieldValue : array) {
            e.addContent(DocumentSerializer.fieldValueToElement("value", null, fieldValue));
        }
        return e;
    }

    /**
     * Null values and children that fail to convert are skipped, the latter with a warning, so the
     * array can be shorter than the number of children. For example, three children with one
     * failing give a two-element array.
     */
    public static Object[] elementToArray( Element e) {
        List<Object> values = new ArrayList<Object>();

        for (Object o : e.getChildren()) {
            if (o instanceof Element) {
                Element ce = (Element) o;
                try {
                    Object value = DocumentSerializer.getFieldValue(ce, null);
                    if(value != null) {
                        values.add(value);
                    }
                } catch (XMLConversionException e1) {
                    Logs.warning("failed to convert field from xml: " + e1);
                }
            }
        }
        return values.toArray();
    }

    /**
     * Each key becomes the child element's name, and the value is written by DocumentSerializer.
     */
    public static Element mapToElement( String elName, java.util.Map<String, ? extends Object> map ) {
        Element e = new Element(elName);
        for (String key : map.keySet()) {
            Object fieldValue = map.get(key);
            e.addContent(DocumentSerializer.fieldValueToElement(key, null, fieldValue));
        }
        return e;
    }

    /**
     * Keys come from child names. If two children share a name, the later one wins, and null or
     * failed values are left out.
     */
    public static Map<String, Object> elementToMap( Element e ) {
        java.util.Map<String, Object> values = new HashMap<String, Object>();

        for (Object o : (List)e.getChildren()) {
            if (o instanceof Element) {
                Element ce = (Element) o;
                try {
                    Object value = DocumentSerializer.getFieldValue(ce, null);
                    if(value != null) {
                        values.put(ce.getName(), value);
                    }
                } catch (XMLConversionException e1) {
                    Logs.warning("failed to convert field from xml: " + e1);
                }
            }
        }
        return values;
    }

    // matches elements whose "class" (or else "type") attribute names the URN class or its alias
    private static final Filter urnElementFilter =new Filter(){

        // The class attribute is checked first and type only when class is absent; either may hold
        // URN's full class name or its "urn" alias, so both layouts match.
        @Override
        public boolean matches(Object o) {
            if(!(o instanceof  Element)){
                return false;
            }
            Element elem = (Element)o;
            String type=elem.getAttributeValue("class");
            if(type == null){
                type=elem.getAttributeValue("type");
            }
            String typeString=URN.class.getName();
            return (type != null && (type.equals(typeString) || type.equals(getTypeAlias(typeString))));
        }
    };

    /**
     * @param root The XML element to search through for URNs
     * @param replacements a map of URNs. Anything in 'root' that's value is a key in this map will be replaced
     *        by the value from 'replacements'.
     */
    public static void replaceUrns(Element root, Map<URN, URN> replacements) {
        // A null root or an empty map means there is nothing to rewrite, so the tree is left
        // untouched.
        if(root == null) {
            return;
        }
        if(replacements.isEmpty()) {
            return;
        }
        Iterator descendants = root.getDescendants(urnElementFilter);

        // have to convert to list first because iterator will have issues if we modify the content
        List<Element> elements = new LinkedList<Element>();
        while(descendants.hasNext()) {
            elements.add((Element)descendants.next());
        }
        for(Element element : elements) {
            // Text that does not parse as a URN is printed and left as it was; the other matched
            // elements are still processed.
            String text = element.getText();
            try {
                URN oldUrn = new URN(text);
                URN newUrn = replaceUrn(oldUrn, replacements);
                // Each matched element is rewritten even when no replacement applies, in which
                // case the text becomes oldUrn.toString().
                element.setText(newUrn.toString());
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lookup uses the map's key matching; a URN with no entry is returned unchanged.
     */
    private static URN replaceUrn(URN urn, Map<URN, URN> replacements) {
        if(replacements.containsKey(urn)) {
            return replacements.get(urn);
        }
        return urn;
    }

    /**
     * Registers a delegating serializer so that calls made through XMLSerializer reach
     * serializeWithTag, deserializeTyped and DocumentSerializer. Calls made before this runs do
     * not reach these methods.
     */
    public static void installClassSerializer(){
        XMLSerializer.setClassSerializer(new XMLSerializer.ClassSerializer() {
            @Override
            public Element classToXML(String elemName, XMLSerializable xmlSerializable, ProgressListener progress) {
                return XmlSerializationHelper.serializeWithTag(elemName, xmlSerializable, progress);
            }

            @Override
            public <T extends XMLSerializable> T classFromXML(Element e, Class<? extends T> clazz, ProgressListener progress) throws XMLSerializationException {
                return XmlSerializationHelper.deserializeTyped(e, clazz, progress);
            }

            @Override
            public Element fieldValueToElement(String name, Object fieldValue) {
                // The null argument is the same one passed to DocumentSerializer throughout this
                // class, so values written through the public API match the helpers above.
                return DocumentSerializer.fieldValueToElement(name, null, fieldValue);
            }

            @Override
            public Element fieldValuesToElement(String elementName, Map<String, Object> values) {
                return DocumentSerializer.fieldValuesToElement(elementName, null, values);
            }

            @Override
            public Object getFieldValue(Element element) {
                // Conversion failures are printed and reported as null, so a caller cannot tell a
                // failure apart from a null value.
                try{
                    return DocumentSerializer.getFieldValue(element,null);
                }catch( XMLConversionException e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void fieldsFromElement(Element element, Map<String, Object> values) {
                DocumentSerializer.fieldsFromElement(element, null, values);
            }

            @Override
            public Class forName(String className) throws ClassNotFoundException {
                return DocumentSerializer.forName(className);
            }
        });
    }
}
