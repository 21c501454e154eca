/*
 * Adapts an NCBI gene summary element to the inherited summary document and adds the versioned
 * chromosome accession found under nested GenomicInfo Items. Both the constructor and the fromOrig
 * override derive that value and store it with setValue. Field lookups map the accession to the id
 * and the organism to Orgname, and pass other codes to the superclass.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Gene Summary.
 */
public class GeneSummaryDocument extends NCBISummaryDocument {

    public String getSourceID() {
        return "NCBI_gene";
    }

    // For xmlserialisable instantiation
    public GeneSummaryDocument() {
    }

    public GeneSummaryDocument(Element summary, int id) {
        super(summary, id);
        setGenomeVersionElement(summary);
    }

    /**
     * Follows GenomicInfo, then GenomicInfoType, then ChrAccVer, each an Item matched by Name. A
     * missing level yields null down the chain, and then nothing is stored.
     */
    private void setGenomeVersionElement(Element element) {
        Element genomicInfo = getChildCalled(element, "GenomicInfo");
        Element externId = getChildCalled(genomicInfo, "GenomicInfoType");
        Element chrAccVer = getChildCalled(externId, "ChrAccVer");
        if(chrAccVer != null) {
            setValue(VERSIONED_GENOME_ACCESSION_KEY, chrAccVer.getText());
        }
    }

    @Override
    protected void fromOrig(Element orig) {
        // Runs after the superclass handling, so the derived value is set last.
        super.fromOrig(orig);
        setGenomeVersionElement(orig);        
    }

    private static Element getChildCalled(Element element, String childName) {
        if(element == null) {
            return null;
        }
        // getChildren returns a raw list in JDOM, hence the cast.
        for(Element child : (Iterable<? extends Element>)element.getChildren("Item")) {
            if(childName.equals(child.getAttributeValue("Name"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Key under which setValue stores the versioned accession and through which getFieldValue
     * reads it back.
     */
    private static String VERSIONED_GENOME_ACCESSION_KEY = "versionedGenomeAccession";

    private List<DocumentField> fields = null;

    /**
     * Built once and cached, so every call returns the same list instance.
     */
    public List<DocumentField> getDisplayableFields() {
        if (fields == null) {
            fields = new ArrayList<DocumentField>();
            fields.add(DocumentField.ORGANISM_FIELD);
            fields.add(DocumentField.createStringField("Genetic Source", "The Source of the Genetic material", "GeneticSource"));
            fields.add(DocumentField.createStringField("Taxa ID", "The Identification number of the Taxa", "TaxID"));
            fields.add(DocumentField.createStringField("Other Aliases", "Other Names that this gene is known by", "OtherAliases"));
            fields.add(DocumentField.ACCESSION_FIELD);
        }
        return fields;
    }

    @Override
    public String getIdForRetrievingFullDocument() {
        return (String) getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    String getVersionedGenomeAccession(){
        // This key is not handled in this class's getFieldValue, so the lookup falls through to
        // the superclass.
        return ((String) this.getFieldValue(VERSIONED_GENOME_ACCESSION_KEY));
    }
    
    @Override
    public Object getFieldValue(String code) {
        if (code.equals(DocumentField.ACCESSION_FIELD.getCode()))
            return getId();
        if (code.equals(DocumentField.ORGANISM_FIELD.getCode()))
            return getValue("Orgname");
        return super.getFieldValue(code);
    }

    public String getName() {
        String geneSymbol = getValue("Name");
        // A gene with Name ABC and id 7 is named ABC - 7, and with no Name only the id remains.
        String description = (geneSymbol == null ? "" : getValue("Name") + " - ");
        String name = description + getId();
        return name;
    }

    public URN getURN() {
        return new URN("gene-summary", "ncbi", getId());
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        // Falls back from Description to Summary to Orgname and returns the first non-null value.
        if (getValue("Description") != null)
            return getValue("Description");
        if (getValue("Summary") != null)
            return getValue("Summary");
        return getValue("Orgname");
    }
}
