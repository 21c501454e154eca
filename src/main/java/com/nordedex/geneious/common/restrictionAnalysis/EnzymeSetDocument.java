/*
 * Wraps an enzyme set as a named program document with a creation date and an optional URN, and
 * converts it to and from an XML element tree. Each constructor copies the given enzymes into a
 * fresh set under the given name, and enzymes() hands out another copy, so outside code never
 * holds the document's own set. toXML writes each enzyme's fields as child elements and fromXML
 * reads the same element names back, rebuilding each enzyme from its stored REBASE-style
 * recognition descriptor. The document's name is the set's name, which getDescription, equals and
 * hashCode all use.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * A document that contains a collection of enzymes.
 *
 */
public class EnzymeSetDocument implements PluginDocument{
    public static final Icons RESTRICTION_ICON = IconUtilities.getIcons("restriction16.png", "restriction24.png");
    /**
     * Null unless fromXML reads a "urn" element.
     */
    private URN urn = null;
    private Date creationDate;
    private EnzymeSet enzymes;
    public static final DocumentType<EnzymeSetDocument> DOCUMENT_TYPE = new DocumentType<EnzymeSetDocument>("Restriction Enzyme Collection", EnzymeSetDocument.class, RESTRICTION_ICON);

    public EnzymeSetDocument() {
        this(new Date(), new EnzymeSet("unnamed"));
    }

    public EnzymeSetDocument(EnzymeSet enzymes) {
        this(new Date(), enzymes);
    }

    public EnzymeSetDocument(Set<RestrictionEnzyme> enzymes, String name) {
        this(new Date(), enzymes, name);
    }

    public EnzymeSetDocument(Date creationDate, EnzymeSet enzymes) {
        this(creationDate, enzymes, enzymes.name());
    }

    /**
     * The other constructors all end here; copying into a new EnzymeSet under name drops any
     * header the source set had.
     */
    public EnzymeSetDocument(Date creationDate, Set<RestrictionEnzyme> enzymes, String name) {
        this.creationDate = creationDate;
        this.enzymes = new EnzymeSet(name, enzymes);
    }

    /**
     * Returns a copy so callers cannot change the stored date.
     */
    public Date getCreationDate() {
        return new Date(creationDate.getTime());
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getName() {
        return enzymes.name();
    }

    /**
     * A fresh copy on each call, with no header; changes to it do not reach the document.
     */
    public EnzymeSet enzymes() {
        return new EnzymeSet(enzymes.name(), enzymes);
    }

    public String getDescription() {
        int size = enzymes.size();
        String summary = size + " enzyme" + (size == 1 ? "" : "s");
        // Names are listed only for 1 to 14 enzymes, e.g. "Cutters, 2 enzymes: A, B"; 0 or 15 and
        // more give the short form, e.g. "Cutters (20 enzymes)".
        if(size > 0 && size < 15) {
            StringBuilder description = new StringBuilder(getName() + ", " + summary + ": ");
            boolean first = true;
            for(RestrictionEnzyme enz : enzymes) {
                if(first) first = false;
                else description.append(", ");
                description.append(enz.getName());
            }
            return description.toString();
        }
        else {
            return getName() + " (" + summary + ")";
        }
    }

    public URN getURN() {
        return urn;
    }

    public String toHTML() {
        return null;
    }

    /**
     * The "urn" and "created" elements are optional and leave the current values when absent;
     * "enzymes" and each enzyme's "references" element are dereferenced directly, so they must be
     * present. The set is replaced only after every enzyme has parsed.
     */
    public void fromXML(Element rootElement) throws XMLSerializationException {
        Element urnElement = rootElement.getChild("urn");
        if(urnElement != null) {
            urn = (URN)XMLSerializer.getFieldValue(urnElement);
        }
        Element creationDateElement = rootElement.getChild("created");
        if(creationDateElement != null) {
            creationDate = (Date)XMLSerializer.getFieldValue(creationDateElement);
        }
        String name = rootElement.getChildText("name");
        List<RestrictionEnzyme> restrictionEnzymes = new LinkedList<RestrictionEnzyme>();

        Element enzymesNode = rootElement.getChild("enzymes");
        for(Object enzNodeObj : enzymesNode.getChildren("enzyme")) {
            Element enzNode = (Element)enzNodeObj;
            String enzymeName = enzNode.getChildText("name");
            String recognitionSequence = enzNode.getChildText("recognitionSequence");
            // Boolean.valueOf treats a missing element or any text other than "true", ignoring
            // case, as false.
            boolean isPrototype = Boolean.valueOf(enzNode.getChildText("isPrototype"));
            String methylationSite = enzNode.getChildText("methylationSite");
            String microorganism = enzNode.getChildText("microorganism");
            String source = enzNode.getChildText("source");
            String commercialAvailability = enzNode.getChildText("commercialAvailability");
            List<String> references = new LinkedList<String>();
            Element referenceEnum = enzNode.getChild("references");
            for(Object refObj : referenceEnum.getChildren("reference")) {
                String ref = ((Element)refObj).getText();
                if(ref != null) references.add(ref);
            }
            // A descriptor the parser rejects aborts the whole load as an
            // XMLSerializationException carrying the parser's message; enzymes already read are
            // discarded.
            try {
                RestrictionEnzyme enz = new RestrictionEnzyme(enzymeName, RecognitionInformation.forRebaseDescriptor(recognitionSequence), isPrototype, methylationSite, microorganism, source, commercialAvailability, references);
                restrictionEnzymes.add(enz);
            } catch (IllegalArgumentException e) {
                throw new XMLSerializationException(e.getMessage());
            }
        }
        // A missing "name" element leaves the set with a null name.
        enzymes = new EnzymeSet(name, restrictionEnzymes);
    }

    /**
     * Element names match those fromXML reads, so a document written here loads back with the same
     * name and enzymes, plus the URN and date when the serializer produced elements for them.
     */
    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");

        Element urnElement = XMLSerializer.fieldValueToElement("urn", urn);
        if(urnElement != null) rootElement.addContent(urnElement);

        Element creationElement = XMLSerializer.fieldValueToElement("created", getCreationDate());
        if(creationElement != null) rootElement.addContent(creationElement);

        rootElement.addContent(new Element("name").setText(enzymes.name()));

        Element enzimesNode = new Element("enzymes");
        for(RestrictionEnzyme enz : enzymes) {
            Element enzNode = new Element("enzyme");
            enzNode.addContent(new Element("name").setText(enz.getName()));
            // Holds the REBASE-style descriptor, which fromXML parses with
            // RecognitionInformation.forRebaseDescriptor.
            enzNode.addContent(new Element("recognitionSequence").setText(enz.rebaseDescriptor()));
            enzNode.addContent(new Element("isPrototype").setText(Boolean.toString(enz.isPrototype())));
            enzNode.addContent(new Element("methylationSite").setText(enz.methylationSiteDescriptor()));
            enzNode.addContent(new Element("microorganism").setText(enz.getOrganism()));
            enzNode.addContent(new Element("source").setText(enz.getSource()));
            enzNode.addContent(new Element("commercialAvailability").setText(enz.getCommercialAvailability()));
            Element referenceEnum = new Element("references");
            for(String ref : enz.references()) {
                referenceEnum.addContent(new Element("reference").setText(ref));
            }
            enzNode.addContent(referenceEnum);
            enzimesNode.addContent(enzNode);
        }
        rootElement.addContent(enzimesNode);

        return rootElement;
    }

    /**
     * Compares names and enzyme contents only; URN and creation date are ignored, matching
     * hashCode.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof EnzymeSetDocument)) return false;
        EnzymeSetDocument other = (EnzymeSetDocument)obj;
        return getName().equals(other.getName()) && enzymes.equals(other.enzymes);
    }

    public int hashCode() {
        return getName().hashCode() + enzymes.hashCode();
    }

    public String toString() {
        return "RestrictionEnzymeSetDocument[" + enzymes.toString() + "]";
    }

    /** @return the enzymes of this collection (the same as {@link #enzymes()}) */
    public EnzymeSet getEnzymes() {
        return enzymes();
    }

    /** @return the enzymes of this collection (the same as {@link #enzymes()}) */
    public EnzymeSet a() {
        return enzymes();
    }
}
