/*
 * Wraps an EnzymeSet as a plugin document with a creation date and a URN, and converts it to and
 * from a JDOM element tree. All the constructors funnel into the (Date, Set, String) constructor,
 * which copies the given enzymes into a new EnzymeSet under the given name. getEnzymeSet also
 * returns a fresh copy, so neither the source set nor a returned set shares membership with the
 * held one. fromXML overwrites the URN and date only when their elements are present, but it
 * always replaces the whole enzyme set. toXML writes the element names that fromXML reads.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class EnzymeSetDocument implements PluginDocument {
    /**
     * This stays null unless fromXML finds a urn child, and toXML passes it through XMLSerializer
     * as it is.
     */
    private URN urn = null;
    /**
     * Set from the constructor, or replaced by fromXML when a created element exists.
     */
    private Date created;
    private EnzymeSet enzymeSet;

    /**
     * Declares the display name, class and icon that identify this document type.
     */
    public static final DocumentType DOCUMENT_TYPE = new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, RestrictionAnalysisPlugin.icon);

    /**
     * Create an empty restriction enzyme set document with the name "unnamed".
     */
    public EnzymeSetDocument() {
        // An empty set named "unnamed", dated now.
        this(new Date(), new EnzymeSet("unnamed"));
    }

    /**
     * Create an restriction enzyme set document with the name and contents of {@code initialContents}.
     *
     * @param initialContents The enzymes to display
     */
    public EnzymeSetDocument(EnzymeSet initialContents) {
        this(new Date(), initialContents);
    }

    /**
     * Create an restriction enzyme set document with the current date as creation date,
     * the name {@code setName} and contents {@code initialContents}.
     *
     * @param initialContents The enzymes to display
     * @param setName The name of the new collection.
     */
    public EnzymeSetDocument(Set initialContents, String setName) {
        this(new Date(), initialContents, setName);
    }

    /**
     * Create an restriction enzyme set document with the creation date {@code createdDate}
     * and contents {@code initialContents}.
     *
     * @param createdDate The date that this collection was created
     * @param initialContents The enzymes to display
     */
    public EnzymeSetDocument(Date createdDate, EnzymeSet initialContents) {
        // The document takes its name from the set itself.
        this(createdDate, initialContents, initialContents.getName());
    }

    /**
     * Create an restriction enzyme set document with the creation date
     * {@code createdDate}, the name {@code setName} and
     * contents {@code initialContents}.
     *
     * @param initialContents The enzymes to display
     * @param setName The name of the new collection.
     */
    public EnzymeSetDocument(Date createdDate, Set initialContents, String setName) {
        this.created = createdDate;
        // Copying means later changes to the caller's set do not reach this document, though the
        // enzyme objects themselves are shared.
        this.enzymeSet = new EnzymeSet(setName, initialContents);
    }

    /**
     * @return The date this Document was created
     */
    public Date creationDate() {
        return created;
    }

    public List getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String id) {
        return null;
    }

    public String getName() {
        return enzymeSet.getName();
    }

    public EnzymeSet getEnzymeSet() {
        // A new set is built on every call, so adding or removing enzymes in the result leaves the
        // document unchanged.
        return new EnzymeSet(enzymeSet.getName(), enzymeSet);
    }

    public String getSummary() {
        final int enzymesInDocument = enzymeSet.size();
        final String out = enzymesInDocument + " enzyme" + (enzymesInDocument == 1 ? "" : "s");
        // Names are listed only for 1 to 14 enzymes. Example: set "S" holding X and Y gives "S, 2
        // enzymes: X, Y", while 0 or 15 or more gives "S (0 enzymes)" or "S (15 enzymes)".
        if(enzymesInDocument > 0 && enzymesInDocument < 15) {
            // summarise the names of the enzymes
            StringBuilder enzymeNamesList = new StringBuilder(getName() + ", " + out + ": ");
            boolean first = true;
            // The names follow the set's sorted iteration order.
            for(Iterator it = enzymeSet.iterator(); it.hasNext();) {
                if(first) {
                    first = false;
                }
                else {
                    enzymeNamesList.append(", ");
                }
                enzymeNamesList.append(((RestrictionEnzyme)it.next()).getName());
            }
            return enzymeNamesList.toString();
        }
        return getName() + " (" + out + ')';
    }

    public URN getURN() {
        return urn;
    }

    public String toHTML() {
        return null;
    }

    /**
     * When urn or created is missing, the current value is kept. The enzymes element and each
     * enzyme's references element must exist, because JDOM getChild returns null for a missing
     * child and the iteration would then fail.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        Element urnElement = element.getChild("urn");
        if (urnElement != null) {
            urn = (URN) XMLSerializer.getFieldValue(urnElement);
        }
        Element createdElement = element.getChild("created");
        if (createdElement != null) {
            created = (Date) XMLSerializer.getFieldValue(createdElement);
        }
        final String setName = element.getChildText("name");

        final List enzymes = new LinkedList();
        for (Iterator it = element.getChild("enzymes").getChildren("enzyme").iterator(); it.hasNext();) {
            final Element enzymeElement = (Element)it.next();
            String enzymeName = enzymeElement.getChildText("name");
            String enzymeRecSeq = enzymeElement.getChildText("recognitionSequence");
            // Any text other than "true" (ignoring case), including a missing element, reads as
            // false.
            boolean isPrototype = Boolean.valueOf(enzymeElement.getChildText("isPrototype")).booleanValue();
            String methylationSite = enzymeElement.getChildText("methylationSite");
            String microorganism = enzymeElement.getChildText("microorganism");
            String source = enzymeElement.getChildText("source");
            String commercialAvailability = enzymeElement.getChildText("commercialAvailability");

            List references = new LinkedList();
            for (Iterator refIt = enzymeElement.getChild("references").getChildren("reference").iterator(); refIt.hasNext();) {
                final Element referenceElement = (Element)refIt.next();
                final String referenceText = referenceElement.getText();
                if(referenceText != null) {
                    references.add(referenceText);
                }
            }
            // An IllegalArgumentException thrown while building any one enzyme is rethrown as
            // XMLSerializationException with the same message. This aborts the whole load and
            // leaves the previous set in place.
            try {
                final RecognitionInformation recInfo = RecognitionInformation.a(enzymeRecSeq);
                RestrictionEnzyme enzyme = new RestrictionEnzyme(enzymeName, recInfo, isPrototype, methylationSite, microorganism, source, commercialAvailability, references);
                enzymes.add(enzyme);
            } catch(IllegalArgumentException iae) {
                throw new XMLSerializationException(iae.getMessage());
            }
        }
        // The name is JDOM getChildText's result, so it is null when the name element is absent.
        enzymeSet = new EnzymeSet(setName, enzymes);
    }

    public Element toXML() {
        // The root element name is fixed. fromXML never checks it and reads only the children.
        final Element rootElement = new Element("XMLSerialisableRootElement");
        Element urnElement = XMLSerializer.fieldValueToElement("urn", urn);
        if (urnElement != null) {
            rootElement.addContent(urnElement);
        }
        Element createdElement = XMLSerializer.fieldValueToElement("created", creationDate());
        if (createdElement != null) {
            rootElement.addContent(createdElement);
        }
        rootElement.addContent(new Element("name").setText(enzymeSet.getName()));

        Element enzymesElement = new Element("enzymes");

        // Enzymes are written in the set's iteration order, one enzyme element each.
        for (RestrictionEnzyme enzyme : (Iterable<RestrictionEnzyme>) enzymeSet) {
            Element enzymeElement = new Element("enzyme");
            enzymeElement.addContent(new Element("name").setText(enzyme.getName()));
            enzymeElement.addContent(new Element("recognitionSequence").setText(enzyme.getRecognitionPattern()));
            enzymeElement.addContent(new Element("isPrototype").setText(Boolean.toString(enzyme.isPalindromic())));
            enzymeElement.addContent(new Element("methylationSite").setText(enzyme.getSource()));
            enzymeElement.addContent(new Element("microorganism").setText(enzyme.getSupplier()));
            enzymeElement.addContent(new Element("source").setText(enzyme.getNotes()));
            enzymeElement.addContent(new Element("commercialAvailability").setText(enzyme.getComment()));

            Element referenceParent = new Element("references");
            // The cast assumes getAliases returns strings. Each one becomes a reference element,
            // in list order.
            for (String reference : (List<String>) enzyme.getAliases()) {
                referenceParent.addContent(new Element("reference").setText(reference));
            }
            enzymeElement.addContent(referenceParent);

            enzymesElement.addContent(enzymeElement);
        }
        rootElement.addContent(enzymesElement);

        return rootElement;
    }

    /**
     * Equality uses only the name and the enzymes, so URN and creation date are ignored. hashCode
     * combines the same two fields to stay consistent.
     */
    public boolean equals(Object o) {
        if(!(o instanceof EnzymeSetDocument)) { return false; }
        EnzymeSetDocument doc2 = (EnzymeSetDocument)o;
        return getName().equals(doc2.getName()) && enzymeSet.equals(doc2.enzymeSet);
    }

    public int hashCode() {
        return getName().hashCode() + enzymeSet.hashCode();
    }

    public String toString() {
        return "RestrictionEnzymeSetDocument[" + enzymeSet.toString() + ']';
    }
}
