/*
 * Wraps a UniProt XML entry as an editable amino-acid sequence document. The XML, either a whole
 * "uniprot" element or a single "entry", is parsed once in construct to find the entry and derive
 * the URN and creation date. Name, accession, organism, sequence and annotations are then read
 * from that entry on each call. Edits go into overrideProperties instead of the XML, take
 * precedence in the getters that read them, and mark the document as modified by giving it an
 * override name. toXML and fromXML carry those overrides in a child element beside the entry.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UniProtProteinDocument implements AdditionalSearchContent, AminoAcidSequenceDocument, EditableSequenceDocument, SequenceDocument {
    /**
     * Root as received, kept so toXML returns the same element with overrides attached.
     */
    private Element uniprotElement = null;
    private Namespace entryNamespace;
    private Element entryElement;
    private URN urn = null;
    private Date created = null;
    /**
     * One format per document, locked around each parse.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public UniProtProteinDocument() {
    }

    public UniProtProteinDocument(String xml) throws JDOMException {
        try {
            StringReader elementreader = new StringReader(xml);
            SAXBuilder builder = new SAXBuilder();
            // Every external entity is resolved to empty input, so parsing never loads a DTD or
            // other referenced resource.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            this.uniprotElement = builder.build(elementreader).getRootElement();
            construct();
        } catch (IOException e) {
            // Reading from an in-memory string is not expected to fail with an IOException.
            assert false;
        }
    }

    public UniProtProteinDocument(Element element) {
        this.uniprotElement = element;
        construct();
    }

    private void construct() {
        // A "uniprot" root wraps the entry, so its first "entry" child in the root's namespace is
        // taken; any other root is treated as the entry itself.
        if (uniprotElement.getName().equals("uniprot")) {
            entryNamespace = uniprotElement.getNamespace();
            entryElement = uniprotElement.getChild("entry", entryNamespace);
        } else {
            entryElement = uniprotElement;
        }
        assert (entryElement.getName().equals("entry")) : "name=" + entryElement.getName();
        entryNamespace = entryElement.getNamespace();

        String name = entryElement.getChild("name", entryNamespace).getText();
        // The URN is built from the entry's "name" text, so two entries with the same name share a
        // URN.
        urn = new URN("uniprot", "aminoacid", name);
        try {
            String dateString = entryElement.getAttributeValue("created");
            synchronized (dateFormat) {
                created = dateFormat.parse(dateString);
            }
        } catch (ParseException e) {
            // An unparseable "created" attribute falls back to the current time.
            created = new Date();
        }
    }

    public Element toXML() {
        // The previous override element is removed first, so repeated serialization does not add a
        // second copy.
        uniprotElement.removeChild(OVERRIDE_KEY);
        Element overrideElement = overrideProperties.toXML(OVERRIDE_KEY);
        if (overrideElement != null) {
            uniprotElement.addContent(overrideElement);
        }
        return uniprotElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Overrides are restored from the child that toXML stored, before construct runs.
        overrideProperties.fromXML(element.getChild(OVERRIDE_KEY));
        this.uniprotElement = element;
        construct();
    }

    private List<DocumentField> fields = null;

    public List<DocumentField> getDisplayableFields() {
        // Built on the first call and shared afterwards; it holds accession and organism.
        if (fields == null) {
            fields = new ArrayList<DocumentField>();
            fields.add(DocumentField.ACCESSION_FIELD);
            fields.add(DocumentField.ORGANISM_FIELD);
        }
        return fields;
    }

    public Object getFieldValue(String code) {
        // The "modified" attribute is parsed as yyyy-MM-dd; a malformed value gives null.
        if (code.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            String dateString = entryElement.getAttributeValue("modified");
            try {
                synchronized (dateFormat) {
                    return dateFormat.parse(dateString);
                }
            } catch (ParseException e) {
                return null;
            }
        } else if (code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccession();
        } else if (code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            String return_string = "";
            Element org = entryElement.getChild("organism", entryNamespace);
            // Without an organism element the value is an empty string, not null.
            if (org != null) {
                return_string = org.getChildText("name", org.getNamespace());
            }
            return return_string;
        } else if (code.equals("SwissProtAccession")) {
            // By checking the 'dataset' attribute, we can get the right accession for SwissProt and TrEMBL records
            String dataset = entryElement.getAttributeValue("dataset");
            // Only entries whose dataset is Swiss-Prot or TrEMBL report this field; others return
            // null.
            if (!(dataset.equals("Swiss-Prot") || dataset.equals("TrEMBL"))) {
                return null;
            }
            return getAccession();
        } else {
            return null;
        }
    }

    private String getAccession() {
        String accession = entryElement.getChildText("accession", entryNamespace);
        // Once the overrides carry a name, the accession reads e.g. "modified P69905".
        return overrideProperties.getName() != null ? "modified " + accession : accession;
    }

    public URN getURN() {
        return urn;
    }

    public Date getCreationDate() {
        return created;
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    public String getName() {
        if (overrideProperties.getName() != null) {
            return overrideProperties.getName();
        }
        // The name is the text of the first child of "protein" plus " - " and the organism, e.g.
        // "Hemoglobin subunit alpha - Homo sapiens".
        String result = ((Element) entryElement.getChild("protein", entryNamespace).getChildren().get(0)).getText();
        String organism = (String) getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
        if (organism != null) {
            result += " - " + organism;
        }
        return result;
    }

    public String getDescription() {
        return getName();
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    public SequenceCharSequence getCharSequence() {
        SequenceCharSequence result = overrideProperties.getCharSequence();
        if (result == null) {
            // Stored sequence text is normalized and then stripped of remaining spaces and
            // newlines, so the residues form one unbroken string.
            String text = entryElement.getChildTextNormalize("sequence", entryNamespace).replace("\n", "").replace(" ", "");
            result = SequenceCharSequence.valueOf(text);
        }
        return result;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        if (overrideProperties.getSequenceAnnotations() != null) {
            return overrideProperties.getSequenceAnnotations();
        }
        // Each "feature" child becomes one annotation, in document order.
        List sites = entryElement.getChildren("feature", entryNamespace);
        if (sites == null) {
            return null;
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (Object o : sites) {
            Element site = (Element) o;
            String type = site.getAttributeValue("type");
            String description = site.getAttributeValue("description");
            String descriptionOriginal = description;
            if (type == null) {
                type = "";
            }
            if (description == null) {
                // A feature without a description is named by its type; the Description qualifier
                // is added only when the attribute was present.
                description = type;
            }
            SequenceAnnotation annot = new SequenceAnnotation(description, type);
            String identifier = site.getAttributeValue("id");
            if (descriptionOriginal != null) {
                annot.addQualifier("Description", descriptionOriginal);
            }
            if (identifier != null) {
                annot.addQualifier("ID", identifier);
            }
            assert (site.getChildren("location", entryNamespace).size() == 1);
            Element location = site.getChild("location", entryNamespace);
            assert (location != null);
            // The count of location children picks the form: two children are read as begin and
            // end, one as a single position with no direction, and any other count adds the
            // annotation with no interval.
            switch (location.getChildren().size()) {
                case 2  :
                    String start = location.getChild("begin", entryNamespace).getAttributeValue("position");
                    String end = location.getChild("end", entryNamespace).getAttributeValue("position");
                    if (start == null || end == null) {
                        // A begin or end without a position attribute drops the whole feature,
                        // because continue skips the add below.
                        continue;
                    }
                    annot.addInterval(new Integer(start), new Integer(end));
                    break;
                case 1 :
                    String position_str = location.getChild("position", entryNamespace).getAttributeValue("position");
                    int position = new Integer(position_str);
                    annot.addInterval(position, position, SequenceAnnotationInterval.Direction.none);
                    break;
                default :
                    break;
            }
            result.add(annot);
        } // annotations loop
        return result;
    }

    public Result[] getSearchContent() {
        // Elements named comment, reference or keyword are marked USE_ALL; every other element is
        // marked EXCLUDE.
        Result text = Utilities.textFromElement(uniprotElement, new Utilities.FilterElement() {
            public Utilities.Filter exclude(Element element) {
                String elementName = element.getName();
                if (elementName.equals("comment") || elementName.equals("reference") || elementName.equals("keyword")) {
                    return Utilities.Filter.USE_ALL;
                } else {
                    return Utilities.Filter.EXCLUDE;
                }
            }
        });
        return new Result[] {text};
    }

    /**
     * Holds user edits; a non-null name here marks the document as modified.
     */
    private SequencePropertiesStorage overrideProperties = new SequencePropertiesStorage();
    private static final String OVERRIDE_KEY = "GeneiousOverrideProperties";

    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        overrideProperties.setSequenceAndAnnotations(sequence, annotations);
        setModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        overrideProperties.setAnnotations(annotations);
        setModified();
    }

    private void setModified() {
        // Sets the name only once, so later edits do not stack prefixes, e.g. "Hemoglobin - Homo
        // sapiens" becomes "modified Hemoglobin - Homo sapiens".
        if (overrideProperties.getName() == null) {
            overrideProperties.setName("modified " + getName());
        }
    }

    public boolean isCircular() {
        // Circularity defaults to false unless it was set explicitly.
        if (overrideProperties.hasSetCircular()) {
            return overrideProperties.isCircular();
        }
        return false;
    }

    public void setCircular(boolean circular) {
        overrideProperties.setCircular(circular);
        setModified();
    }
}
