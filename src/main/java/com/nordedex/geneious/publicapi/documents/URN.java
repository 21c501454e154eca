package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A URN is a Unique Resource Name that follows the URN scheme
 * <p/>
 * Information about URNs can be found at <a href="http://www.ietf.org/rfc/rfc2141.txt">RFC2141</a>, <a href="http://www.ietf.org/rfc/rfc3986.txt">RFC3986 (URI)</a>
 */

public final class URN {

    /**
     * This is an instance field, not static. The parsing constructor matches it ignoring case, so
     * "URN:..." is accepted.
     */
    private final String prefix = "urn";

    /**
     * The namespace id identifies the namespace to which this URN belongs to.
     */
    public final String namespace;
    /**
     * The assigner identifies who assigned the URN.
     */
    public final String assigner;
    /**
     * The element part of the URN within the namespace.
     */
    public final String element;
    /**
     * Holds the full text form. equals, hashCode and toString depend only on this value.
     */
    private final String string;

    /**
     * @param namespace see {@link #namespace} for more info
     * @param assigner  see {@link #assigner} for more info
     * @param element   see {@link #element} for more info
     */
    public URN(String namespace, String assigner, String element) {
        this.namespace = namespace;
        this.assigner = assigner;
        this.element = element;
        // Nothing is escaped. A component containing ':' makes a string that parses back into
        // different parts, and a null component becomes the text "null".
        this.string = new StringBuilder(prefix).append(":").append(namespace).append(":").append(assigner).append(":").append(element).toString();
    }

    /**
     * Make a copy of this URN.
     * URNs are not modifiable, so there is no need to make copies.
     * @param urn the URN to copy
     */
    public URN(URN urn) {
        this.namespace = urn.namespace;
        this.assigner = urn.assigner;
        this.element = urn.element;
        // The copy shares the text form but not the attached document, which stays null.
        this.string = urn.string;
    }

    /**
     * @return A string representation of this URN
     */
    @SuppressWarnings({"MethodDoesntCallSuperMethod"})
    public final String toString() {
        return string;
    }

    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    @Override
    public boolean equals(Object obj) {
        // Equality compares the stored text exactly. A parsed "URN:a:b:c" is not equal to new
        // URN("a", "b", "c"), whose text is "urn:a:b:c".
        return obj instanceof URN && obj.toString().equals(this.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * @param urnString A string representation of a URN
     * @throws com.nordedex.geneious.publicapi.documents.MalformedURNException
     *          if the string cannot be parsed as a valid URN
     */
    public URN(String urnString) throws MalformedURNException {
        // The text is kept trimmed but otherwise as given. StringTokenizer skips empty tokens, so
        // "urn::a:b:c" parses to a, b and c yet keeps "::" in its text. Tokens after the fourth
        // are ignored, so "urn:a:b:c:d" gets element "c" but keeps ":d".
        this.string = urnString.trim();
        final StringTokenizer stringTokenizer = new StringTokenizer(string, ":");

        // check global qualifier
        if (!stringTokenizer.hasMoreElements()) {
            throw new MalformedURNException("Incomplete URN specified. URN=\"" + urnString + "\"");
        }
        String nextToken = stringTokenizer.nextToken();
        if (!nextToken.equalsIgnoreCase(prefix)) {
            throw new MalformedURNException("Invalid URN identifier specified. URN=\"" + urnString + "\"");
        }
        // get namespace
        if (!stringTokenizer.hasMoreElements()) {
            throw new MalformedURNException("Incomplete URN specified: namespace missing. URN=\"" + urnString + "\"");
        }
        namespace = stringTokenizer.nextToken();
        // get assigner
        if (!stringTokenizer.hasMoreElements()) {
            throw new MalformedURNException("Incomplete URN specified: assigner missing. URN=\"" + urnString + "\"");
        }
        assigner = stringTokenizer.nextToken();
        // get element
        if (!stringTokenizer.hasMoreElements()) {
            throw new MalformedURNException("Incomplete URN specified: element missing. URN=\"" + urnString + "\"");
        }
        element = stringTokenizer.nextToken();
    }

    /**
     * Converts this URN into an XML element
     *
     * @param elementName the name of the parent element
     * @return An XML element representing this URN
     */
    public Element toXML(String elementName) {
        Element element = new Element(elementName);
        element.setAttribute("class", "urn");
        element.setText(toString());
        return element;
    }

    /**
     * Converts this URN into an XML element marked as a weak reference: the document holding it
     * refers to the URN's document but does not depend on it.
     *
     * @param elementName the name of the element
     * @return An XML element representing this URN, with weakReference="true"
     */
    public Element toXMLAsWeakReference(String elementName) {
        Element element = toXML(elementName);
        element.setAttribute("weakReference", "true");
        return element;
    }


    @SuppressWarnings({"UnusedDeclaration"})
    public static URN fromXML(Element urnElement) throws MalformedURNException {
        if (urnElement == null) {
            throw new MalformedURNException("urnElement is null");
        }
        try {
            String className = urnElement.getAttributeValue("class");
            // A class attribute equal to URN's class name is accepted directly. Any other value,
            // including the "urn" written by toXML, is accepted only if PluginUtilities.getClass
            // resolves it to URN.
            if (className != null && (URN.class.getName().equals(className)
                    || URN.class.getName().equals(PluginUtilities.getClass(className).getName()))) {
                // A MalformedURNException from parsing the text is not caught here and propagates
                // to the caller.
                return new URN(urnElement.getText());
            }
        } catch (ClassNotFoundException ex) {
            //no class
        }
        // Every other case ends here: missing or unknown class attribute, or a class that is not
        // URN. The element is put in the message in compact XML form.
        final XMLOutputter xmlOutputter = new XMLOutputter(Format.getCompactFormat());
        final String urnXmlElement = xmlOutputter.outputString(urnElement);
        throw new MalformedURNException("Database corrupted? URN parse failed? URN XML Element = " + urnXmlElement);
    }

    /**
     * The document this URN refers to, if one has been attached.
     */
    private AnnotatedPluginDocument annotatedDocument = null;

    /**
     * The attached document plays no part in equals or hashCode.
     */
    AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    void setAnnotatedDocument(AnnotatedPluginDocument annotatedDocument) {
        this.annotatedDocument = annotatedDocument;
    }

    private static final String LOCAL_NAMESPACE = "local";
    private static long uniqueCounter = 0;

    /**
     * Creates a new URN in the "local" namespace, assigned by the current user. The element is
     * the time plus a counter, so URNs created in one run are all different.
     */
    public static URN generateUniqueLocalURN() {
        String user;
        try {
            user = System.getProperty("user.name");
        } catch (SecurityException e) {
            user = null;
        }
        return generateUniqueLocalURN(user == null || user.length() == 0 ? "unknown" : user);
    }

    /**
     * Creates a new URN in the "local" namespace with the given assigner. The element is the time
     * plus a counter, so URNs created in one run are all different.
     */
    public static URN generateUniqueLocalURN(String assigner) {
        long unique;
        synchronized (URN.class) {
            unique = uniqueCounter++;
        }
        return new URN(LOCAL_NAMESPACE, assigner, System.currentTimeMillis() + "." + unique);
    }

    /**
     * @return true if this URN is in the "local" namespace (created by this program for a local document)
     */
    public boolean isLocal() {
        return LOCAL_NAMESPACE.equals(namespace);
    }

    /**
     * @return true if this URN identifies a document in the cloud ("urn:remote:cloud:...")
     */
    public boolean isCloud() {
        return "remote".equals(namespace) && "cloud".equals(assigner);
    }

    private static final java.util.Set<URN> excludedDuringImportUrns = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<URN, Boolean>());

    /**
     * Records that the document with this URN was left out of an import (it was already present), so a
     * reference to it that cannot be resolved is expected.
     */
    public static void addExcludedDuringImportUrn(URN urn) {
        excludedDuringImportUrns.add(urn);
    }

    /**
     * @return true if this URN was recorded with {@link #addExcludedDuringImportUrn(URN)}
     */
    public boolean isExcludedDuringImportUrn() {
        return excludedDuringImportUrns.contains(this);
    }
}
