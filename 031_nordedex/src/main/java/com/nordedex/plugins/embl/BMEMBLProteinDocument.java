/*
 * Presents one UniProt-style XML protein entry as an editable amino acid sequence document.
 * Construction or fromXML stores the element and runs initFromElement, which finds the entry,
 * derives the URN from its name and parses its creation date. Name, sequence, annotations and
 * field values are read from the entry on demand. Edits are kept in a SequencePropertiesStorage
 * whose values take precedence over the XML. toXML writes them into the element as a
 * GeneiousOverrideProperties child, and fromXML reads them back.
 */
package com.nordedex.plugins.embl;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class BMEMBLProteinDocument implements SequenceDocument, AminoAcidSequenceDocument,
                                   AdditionalSearchContent, EditableSequenceDocument {
    private Element element = null;
    private Namespace namespace;
    private Element entry;
    private URN urn = null;
    private Date created = null;
    /**
     * Each instance has its own formatter, and every use is synchronized on it because
     * SimpleDateFormat keeps mutable parse state; it expects text such as "2005-03-01".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Leaves element and entry null, so fromXML must run before any accessor that reads the entry.
     */
    public BMEMBLProteinDocument() {
    }

    /**
     * A malformed string surfaces as JDOMException; an IOException is not expected from reading an
     * in-memory string.
     */
    public BMEMBLProteinDocument(String xml) throws JDOMException {
        try {
            StringReader stringReader = new StringReader(xml);
            this.element = new SAXBuilder().build(stringReader).getRootElement();
            initFromElement();
        } catch (IOException e) {
            assert false;
        }
    }

    public BMEMBLProteinDocument(Element element) {
        this.element = element;
        initFromElement();
    }

    /**
     * Accepts either a uniprot wrapper, taking its entry child, or the entry element itself; the
     * namespace is then re-read from the entry so child lookups use the entry's own namespace.
     */
    private void initFromElement() {
        if (element.getName().equals("uniprot")) {  //the entry is wrapped in a uniprot element
            namespace = element.getNamespace();
            entry = element.getChild("entry", namespace);
        } else {
            entry = element;
        }
        assert entry.getName().equals("entry") : "name=" + entry.getName();
        namespace = entry.getNamespace();
        String name = entry.getChild("name", namespace).getText();
        // The URN is built from the entry's name child, so an entry without one fails here.
        urn = new URN("embl", "aminoacid", name);
        try {
            String dateText = entry.getAttributeValue("created");
            synchronized(dateFormat) {
                created = dateFormat.parse(dateText);
            }
         } catch( ParseException e ) {
            // An unparseable created attribute falls back to the current time rather than failing
            // construction.
            created = new Date();
        }
    }

    public Element toXML() {
        // The old override child is removed first so that repeated calls leave at most one copy;
        // the returned element is the document's own element, modified in place.
        element.removeChild("GeneiousOverrideProperties");
        Element childToAdd = propertiesStorage.toXML("GeneiousOverrideProperties");
        if(childToAdd != null) {
            element.addContent(childToAdd);
        }

        return element;
    }

    public void fromXML(Element element) {
        // Overrides are restored before the element is re-parsed, so accessors that check the
        // storage first see them.
        propertiesStorage.fromXML(element.getChild("GeneiousOverrideProperties"));

        this.element = element;
        initFromElement();
    }

    /**
     * Built lazily on the first request and then reused; the field codes match the keys handled by
     * getFieldValue.
     */
    private List displayableFields = null;
    public List getDisplayableFields() {
        if( null == displayableFields ) {
            displayableFields = new ArrayList();
            displayableFields.add(DocumentField.createDateField("Modified", "Modified", "modified"));
            displayableFields.add(DocumentField.createStringField("Accession", "Accession", "accession"));
            displayableFields.add(DocumentField.createStringField("Organism", "Organism", "organism"));
        }
        return displayableFields;
    }

    public Object getFieldValue(String field) {
        if( field.equals("modified") ){
            String dateText = entry.getAttributeValue("modified");
            try {
                synchronized(dateFormat) {
                    return dateFormat.parse(dateText);
                }
            } catch( ParseException e ) {
                // A modified date that does not parse is reported as null instead of throwing.
                return null;
            }
        } else if (field.equals("accession")){
            return getAccessionText();
        } else if (field.equals("organism")){
            // An entry without an organism element yields an empty string, not null.
            String organism = "";
            Element organismElement = entry.getChild("organism", namespace);
            if(organismElement != null)
                organism = organismElement.getChildText("name", organismElement.getNamespace());
            return organism;
        } else if (field.equals("SwissProtAccession")){
			// Reports the accession only for entries whose dataset attribute is exactly
			// "Swiss-Prot"; other entries get null. Unrecognized field codes also fall through to
			// null.
			if (entry.getAttributeValue("dataset").equals("Swiss-Prot")) return getAccessionText();
			return null;
        }
        return null;
    }

	private String getAccessionText() {
		String accession = entry.getChildText("accession", namespace) ;
		// Once an override name exists, which setSequenceStringAndAnnotations guarantees after an
		// edit, the accession gets a "modified " prefix, so "P12345" is shown as "modified
		// P12345".
		if (propertiesStorage.getName() != null) {
			return "modified " + accession;
		}
		return accession;
	}

	public URN getURN() {
        return urn;
    }

    public Date creationDate() {
        return created;
    }

    public String getSummary() {
    	// A document with no sequence text gets an empty summary instead of the utility's output.
    	if (getSequenceString() == null) return "";
    	return SequenceDocument.Utils.toSummary(this);
    }

    public String toHTML() {
        return SequenceDocument.Utils.toHTMLFragment(this, null);
    }

    public String getName() {
    	String name = propertiesStorage.getName();
    	if (name != null) return name;

        // Without an override name, the name is the text of the protein element's first child plus
        // the organism; for example "Hemoglobin" and "Homo sapiens" give "Hemoglobin - Homo
        // sapiens".
        String defaultStr = ((Element)entry.getChild("protein", namespace).getChildren().get(0)).getText();
        String organism = (String)getFieldValue("organism");
        if(organism != null) {
            defaultStr += " - "+organism;
        }        
        return defaultStr;
    }

    public String getDescription() {
        return getName();
    }

    public String getSequenceString() {
    	String sequenceString = propertiesStorage.getSequenceString();
    	if (sequenceString != null) return sequenceString;

        final String newline = "\n";
        // Normalizing collapses each whitespace run to one space, and the replacements then remove
        // it entirely, so "MKT AYI" becomes "MKTAYI".
        return entry.getChildTextNormalize("sequence", namespace).replace(newline, "").replace(" ", "");
    }

    /**
     * Reads the feature elements as SequenceAnnotations, unless annotations have been set on this document.
     * @return A List containing the SequenceAnnotations from this document
     */
    public List getSequenceAnnotations() {
    	List propAnnotations = propertiesStorage.getSequenceAnnotations();
    	if (propAnnotations != null) return propAnnotations;

        List children = entry.getChildren("feature", namespace);
        if (children == null) return null;

        List annotations = new ArrayList();

        for (Object o : children) {
            Element featureElement = (Element)o;
            String type = featureElement.getAttributeValue("type");
            String description = featureElement.getAttributeValue("description");
            String name = description;

            if (type == null) type = "";
            // The label falls back from description to type, and type itself falls back to an
            // empty string.
            if (name == null) name = type;


            SequenceAnnotation annotation = new SequenceAnnotation(name, type);
            String featureId = featureElement.getAttributeValue("id");
            if (description != null) {
                annotation.addQualifier("Description", description);
            }
            if (featureId != null) {
                annotation.addQualifier("ID", featureId);
            }

            // Exactly one location per feature is expected; the assertions only run when
            // assertions are enabled.
            assert featureElement.getChildren("location", namespace).size() == 1;
            Element location = featureElement.getChild("location", namespace);
            assert location != null;

            
            // Two children mean a begin/end range and one child means a single position; with any
            // other count, the annotation is still added but has no interval.
            int numChildren = location.getChildren().size();
            if (numChildren == 2) {
                String startText = location.getChild("begin", namespace).getAttributeValue("position");
                String endText = location.getChild("end", namespace).getAttributeValue("position");

                if(startText == null || endText == null) {
                    // A range whose begin or end has no position attribute skips the whole
                    // feature, so it never appears in the returned list.
                    continue;
                }

                // Begin 10 and end 25 give the interval 10–25; non-numeric text throws
                // NumberFormatException.
                annotation.addInterval(new Integer(startText), new Integer(endText));

            } else if (numChildren == 1) {
                int pos = new Integer(location.getChild("position", namespace).getAttributeValue("position"));
                // A single position such as 7 becomes the one-residue interval 7–7 with no
                // direction.
                annotation.addInterval(pos, pos, SequenceAnnotationInterval.Direction.none);
            }
            annotations.add(annotation);
        }
        return annotations;
    }

    public Result[] getSearchContent() {
        final Result result = AdditionalSearchContent.Utilities.textFromElement(element, new AdditionalSearchContent.Utilities.FilterElement() {
            // Only comment, reference and keyword children contribute all their text to search;
            // every other child is excluded.
            public Utilities.Filter exclude(Element child) {
                String name = child.getName();
                return name.equals("comment") || name.equals("reference") || name.equals("keyword") ?
                        Utilities.Filter.USE_ALL : Utilities.Filter.EXCLUDE;
            }
        });
        return new Result[] {result};
    }

    /**
     * Holds the name, sequence and annotation overrides; getName, getSequenceString,
     * getSequenceAnnotations and getAccessionText check it before reading the XML.
     */
    private SequencePropertiesStorage propertiesStorage = new SequencePropertiesStorage();
    public void setSequenceStringAndAnnotations(String newSequence, List newAnnotations) {
        propertiesStorage.setSequenceStringAndAnnotations(newSequence, newAnnotations);
        // Only the first edit sets the name, so later edits keep "modified Hemoglobin - Homo
        // sapiens" rather than stacking prefixes; getName here still reads the entry because no
        // name has been stored yet.
        if (propertiesStorage.getName() == null) {
            propertiesStorage.setName("modified " + getName());
        }
    }
}
