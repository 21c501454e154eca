/*
 * Represents an NCBI gene summary record, built on NCBISummaryDocument's field storage. When the
 * XML is supplied, the chromosome accession version is stored as a field. It is taken from
 * GenomicInfo and, failing that, from LocationHist. setElement also stores the root's "uid"
 * attribute as a field. The uid serves as the accession, full document id, URN key and part of the
 * display name.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class GeneSummaryDocument extends NCBISummaryDocument {
    @Override
    public String getSourceSummary() {
        return "NCBI_gene";
    }
    public GeneSummaryDocument() {}

    /**
     * After the superclass constructor has run, the chromosome accession is indexed from the same
     * element.
     */
    public GeneSummaryDocument(Element geneSummaryXml) {
        super(geneSummaryXml);

        indexChildren(geneSummaryXml);
    }

    /**
     * Follows GenomicInfo/GenomicInfoType/ChrAccVer, then LocationHist/LocationHistType/ChrAccVer.
     * Because getChild tolerates a null parent, a missing level simply yields null. The field is
     * only written when one of the paths exists.
     */
    private void indexChildren(Element geneSummaryXml) {
        Element hist = getChild(getChild(getChild(geneSummaryXml, "GenomicInfo"), "GenomicInfoType"), "ChrAccVer");

        if(hist == null) {
            hist = getChild(getChild(getChild(geneSummaryXml, "LocationHist"), "LocationHistType"), "ChrAccVer");
        }
        if(hist != null) {
            putField(versionedGenomeAccessionName, hist.getText());
        }
    }

    @Override
    protected void setElement(Element element) {
        super.setElement(element);
        indexChildren(element);
        Attribute uid = element.getAttribute("uid");
        if(uid != null) {
            putField(uid.getName(), uid.getValue());
        }
    }

    /**
     * Returns the first direct child with the given name. A null parent gives null, which is what
     * lets the lookups in indexChildren be chained.
     */
    private static Element getChild(Element parent, String name) {
        if(parent == null) {
            return null;
        }
        for(Element child : (List<Element>)parent.getChildren()) {
            if(name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String getSummaryId() {
        return getField("uid");
    }

    /**
     * Field key under which indexChildren stores the ChrAccVer text.
     */
    private static String versionedGenomeAccessionName = "versionedGenomeAccession";

    /**
     * Built on first use and then reused for this instance.
     */
    private List<DocumentField> displayableFields = null;

    @Override
    public List<DocumentField> getDisplayableFields() {
        if(displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            displayableFields.add(DocumentField.ORGANISM_FIELD);
            displayableFields.add(NucleotideGeneDocument.GENE_NAME_FIELD);
            displayableFields.add(NucleotideGeneDocument.GENE_DESCRIPTION_FIELD);
            displayableFields.add(NucleotideGeneDocument.GENE_LOCATION_FIELD);
            displayableFields.add(DocumentField.ACCESSION_FIELD);
        }
        return displayableFields;
    }

    @Override
    public String getFullDocumentId() {
        // Resolves through getFieldValue, so the full id is the uid.
        return (String) getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        if(fieldCodeName.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getSummaryId();
        }
        if(fieldCodeName.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getField("ScientificName");
        }
        return super.getFieldValue(fieldCodeName);
    }

    @Override
    public String getName() {
        String nameFromSummary = getField("Name");
        if(nameFromSummary==null) {
            nameFromSummary = "";
        }
        else{
            nameFromSummary = getField("Name") + " - ";
        }
        return nameFromSummary+getSummaryId();
    }
    
    @Override
    public URN getURN() {
        return new URN("gene-summary", "ncbi", getSummaryId());
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public String getDescription() {
        if(getField("Description") != null) {
            return getField("Description");
        }
        if(getField("Summary") != null) {
            return getField("Summary");            
        }
        return getField("ScientificName");
    }
}
