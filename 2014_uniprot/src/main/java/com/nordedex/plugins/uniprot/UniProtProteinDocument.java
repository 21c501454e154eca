/*
 * Wraps one UniProt XML entry as an editable amino-acid sequence document. Construction from text
 * or from an element stores the root, and parseEntry finds the entry element, builds the URN from
 * its name child and reads the creation date. Accessors read values from the entry element on
 * demand unless SequencePropertiesStorage already holds a user override. Setters write into that
 * storage and call markModified, which fixes a "modified ..." name that also prefixes
 * getAccession. toXML stores the overrides as a child of the root, and fromXML reads them back
 * before re-parsing.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Corresponds to the element from UniProt's own XML download files.
 */
public class UniProtProteinDocument
        implements AdditionalSearchContent, XMLSerializable.OldVersionCompatible,
                            AminoAcidSequenceDocument, EditableSequenceDocument,
                            SequenceDocument, SequenceTrack.Manager.Provider {

    /**
     * The root node could be a &lt;uniprot&gt; element, or the
     * &lt;entry&gt; element itself.
     */
    private Element rootElement = null;

    /**
     * Namespace of the entry element; every child lookup passes it so namespaced XML still
     * matches.
     */
    private Namespace namespace;

    /**
     * All field reads go through this element rather than the root.
     */
    private Element entryElement;
    
    private URN urn = null;
    private Date creationDate = null;
    /**
     * One formatter per instance; each parse synchronizes on it.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 

    /**
     * Every field stays null until fromXML runs, so no accessor can be used before that.
     */
    public UniProtProteinDocument() {
        // does nothing: This is for re-constructing from XML
    }
    
    /**
     * Parses the XML to create the document.
     * @param xmlElement The XML text of a &lt;uniprot&gt; or &lt;entry&gt; element.
     */
    public UniProtProteinDocument (String xmlElement) throws JDOMException
    {
        try {
            StringReader stringReader = new StringReader(xmlElement);
            SAXBuilder builder = new SAXBuilder();
            // External general entities, parameter entities and external DTDs are all turned off,
            // so the parse reads only the supplied string and fetches no other resource.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            rootElement = builder.build(stringReader).getRootElement();
            parseEntry();
        } catch (IOException e) {
            // A StringReader does no real I/O, so this branch is treated as unreachable.
            assert false;
        }
    }

    public UniProtProteinDocument (Element xmlElement) {
        rootElement = xmlElement;
        parseEntry();
    }

    private void parseEntry() {
        // A uniprot wrapper is unwrapped to its first entry child; any further entries are
        // ignored.
        if(rootElement.getName().equals("uniprot")) {
            namespace = rootElement.getNamespace();
            entryElement = rootElement.getChild("entry", namespace);
        } else {
            entryElement = rootElement;
        }
        assert entryElement.getName().equals("entry") : "name=" + entryElement.getName();
        namespace = entryElement.getNamespace();
        // The URN is built from the name child, whereas getAccession reads the accession child.
        String accession = entryElement.getChild("name", namespace).getText();
        urn = new URN("uniprot", "aminoacid", accession);

        String dateString = null;
        try {
            dateString = entryElement.getAttributeValue("created");
            //SimpleDateFormat isn't thread-safe, so synchronize on it
            synchronized (dateFormat) {
                creationDate = dateFormat.parse(dateString);
            }
        } catch (ParseException e) {
            // A created date that is not in yyyy-MM-dd form falls back to the time of parsing.
            creationDate = new Date();
        }
    }


    //------------------------------------------------------------------------
    // Xmlserializable Methods (of OldVersionCompatible)
    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        // Delegated, so the version needed depends only on the stored overrides.
        return properties.getVersionSupport(type);
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXML(Geneious.MajorVersion neededVersion, ProgressListener listener) {
        // Removing the old override element first keeps repeated toXML calls from piling up
        // copies. The live root is returned, not a copy.
        rootElement.removeChild("GeneiousOverrideProperties");

        // Renamed to the same tag that fromXML looks up.
        Element element = properties.toXML(neededVersion, listener).setName("GeneiousOverrideProperties");
        if(element != null) rootElement.addContent(element);
        return rootElement;
    }

    public void fromXML(Element doc) throws XMLSerializationException {
        // Overrides are read first; the override child then stays inside doc, which becomes the
        // new root.
        properties.fromXML(doc.getChild("GeneiousOverrideProperties"));
        rootElement = doc;
        parseEntry();
    }

    private List<DocumentField> displayableFields = null;
    /**
     * Built once and cached, so every caller gets the same list instance.
     */
    public List<DocumentField> getDisplayableFields() {
        if (displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            displayableFields.add(DocumentField.ACCESSION_FIELD);
            displayableFields.add(DocumentField.ORGANISM_FIELD);
        }

        // Be careful not to modify any of these fields.  You must create a copy if you require this.
        return displayableFields;
    }

    public Object getFieldValue(String valueCodeName)
    {
        // Parsed again from the modified attribute on each call; an unparseable value gives null.
        if(valueCodeName.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            String dateString = entryElement.getAttributeValue("modified");
            //SimpleDateFormat isn't thread-safe, so synchronize on it
            try {
                synchronized (dateFormat) {
                    return dateFormat.parse(dateString);
                }
            } catch (ParseException e) {
                return null;
            }
        }
        if (valueCodeName.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccession();
        }
        if (valueCodeName.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            // Defaults to an empty string when the entry has no organism element.
            String organismString =  "";
            Element organismElement = entryElement.getChild("organism", namespace);
            if(organismElement != null) {
                organismString = organismElement.getChildText("name", organismElement.getNamespace());
            }
            return organismString;
        }
        if(valueCodeName.equals("SwissProtAccession")) {
            String dataset = entryElement.getAttributeValue("dataset");
            // Only the dataset values Swiss-Prot and TrEMBL yield an accession; any other value
            // gives null.
            if(!(dataset.equals("Swiss-Prot") || dataset.equals("TrEMBL"))) {
                return null;
            }
            return getAccession();
        }
        return null;
    }

    private String getAccession() {
        String accession = entryElement.getChildText("accession", namespace);
        // After any edit sets an override name, the accession is prefixed, so "X123" becomes
        // "modified X123".
        if(properties.getName() != null) {
            return "modified " + accession;
        }
        return accession;
    }

    public URN getURN() {
        return urn;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    public String getName() {
        // An override name wins. Otherwise the name is the text of the protein element's first
        // child plus " - organism". For example, "Kinase A" with organism "Mus musculus" gives
        // "Kinase A - Mus musculus", and an empty organism string gives "Kinase A - ".
        if(properties.getName() != null) {
            return properties.getName();
        }
        String proteinName = ((Element)entryElement.getChild("protein", namespace).getChildren().get(0)).getText();
        String organism = (String)getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
        if(organism != null) {
            proteinName += " - " + organism;
        }
        return proteinName;
    }

    public String getDescription() {
        return getName();
    }

    public final String getSequenceString() {
        // Both the string and the length rebuild the character sequence on each call through
        // getCharSequence.
        return getCharSequence().toString();
    }

    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    public SequenceCharSequence getCharSequence() {
        SequenceCharSequence charSequence = properties.getCharSequence();
        if(charSequence != null) return charSequence;

        // Normalised text has whitespace collapsed to single spaces; the replaces then strip what
        // remains, so "MKT AAY" becomes "MKTAAY".
        String sequenceString = entryElement.getChildTextNormalize("sequence", namespace);
        sequenceString = sequenceString.replace("\n", "").replace(" ","");
        return SequenceCharSequence.valueOf(sequenceString);
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // Once annotations have been stored, they replace the XML features entirely.
        if(properties.getSequenceAnnotations() != null) {
            return properties.getSequenceAnnotations();
        }
        List featureElements = entryElement.getChildren("feature", namespace);
        if(featureElements == null) {
            return null;
        }
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(Element featureElement : (List<Element>)featureElements) {
            String type = featureElement.getAttributeValue("type");
	    String description = featureElement.getAttributeValue("description");
            // name keeps the raw description, which may be null, for the Description qualifier,
            // while description falls back to type for the label; type "domain" with no
            // description gives the label "domain" and no qualifier.
            String name = description;
            if(type == null) type = "";
            if(description == null) description = type;
            SequenceAnnotation annotation = new SequenceAnnotation(description, type);
            String identifier = featureElement.getAttributeValue("id");
            if(name != null) annotation.addQualifier("Description", name);
            if(identifier != null) annotation.addQualifier("ID", identifier);
            assert featureElement.getChildren("location", namespace).size() == 1;
            Element location = featureElement.getChild("location", namespace);
            assert location != null;
            int numChildren = location.getChildren().size();
            // Two children are read as begin and end; if either position is absent the feature is
            // skipped and never added. Begin 5 and end 20 give interval 5–20.
            if(numChildren == 2) {   //this is an interval
                String startPosition = location.getChild("begin", namespace).getAttributeValue("position"); //may be missing
                String endPosition = location.getChild("end", namespace).getAttributeValue("position"); //may be missing
                if(startPosition == null || endPosition == null) continue;
                annotation.addInterval(new Integer(startPosition), new Integer(endPosition));
            } else if (numChildren == 1) {   //single position
                Element positionElement = location.getChild("position", namespace);
                int position = new Integer(positionElement.getAttributeValue("position"));
                annotation.addInterval(position, position, SequenceAnnotationInterval.Direction.none);
            }
            annotations.add(annotation);
        }
        return annotations;
    }

    public AdditionalSearchContent.Result[] getSearchContent() {
        //Only comments, references and keywords are indexed; everything else is excluded.
        Result textWithFilteredContent = Utilities.textFromElement(rootElement, new FilterElement() {
            public Filter exclude(Element e) {
                String elementName = e.getName();
                if(elementName.equals("comment") || elementName.equals("reference") || elementName.equals("keyword")) {
                    return Filter.USE_ALL;
                } else {
                    return Filter.EXCLUDE;
                }
            }
        });
        return new Result[] {textWithFilteredContent};
    }

    /**
     * Holds user overrides for name, sequence, annotations, circularity and tracks; any value set
     * here takes precedence over the XML.
     */
    private SequencePropertiesStorage properties = new SequencePropertiesStorage();
    private static final String OVERRIDE_PROPERTIES_ELEMENT = "GeneiousOverrideProperties";

    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        properties.setSequenceAndAnnotations(sequence, annotations);
        markModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        properties.setAnnotations(annotations);
        markModified();
    }

    private void markModified() {
        // The name is fixed only on the first edit, so "Kinase A - Mus musculus" becomes "modified
        // Kinase A - Mus musculus" and later edits keep it.
        if(properties.getName() == null) {
            properties.setName("modified " + getName());
        }
    }

    public boolean isCircular() {
        // Linear unless circularity has been set explicitly.
        if(properties.hasSetCircular()) return properties.isCircular();
        return false;
    }

    public void setCircular(boolean circular) {
        properties.setCircular(circular);
        markModified();
    }

    public SequenceTrack.Manager getTrackManager(boolean mayReturnNullIfNoTracks) {
        // Asking for a manager that must exist counts as an edit and marks the document modified;
        // a lookup that may return null does not.
        if(!mayReturnNullIfNoTracks) markModified();
        return properties.getTrackManager(mayReturnNullIfNoTracks);
    }
}
