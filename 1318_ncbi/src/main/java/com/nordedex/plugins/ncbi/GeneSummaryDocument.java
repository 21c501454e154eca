/*
 * Summary document for an NCBI gene record, built from an XML summary element whose values are
 * stored through setSummaryValue and read back through getSummaryValue. The element constructor
 * and parseSummary both add a versioned chromosome accession, and parseSummary also stores the uid
 * attribute under the key uid. That uid then serves as the accession field, the URN id and part of
 * the name, while ScientificName supplies the organism field and the last description fallback.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class 
GeneSummaryDocument extends NCBISummaryDocument {

    /**
     * Key under which the ChrAccVer text is stored.
     */
    protected static String VERSIONED_GENOME_ACCESSION = "versionedGenomeAccession";

    @Override
    public String getSummaryType() {
        return "NCBI_gene";
    }

    public GeneSummaryDocument() {

    }

    public GeneSummaryDocument(Element seq) {
        super(seq);
        addLocationInfo(seq);
    }

    private void addLocationInfo(Element seq) {
        // Prefer the current genomic location
        Element results = findChild(seq, "GenomicInfo");
        // findChild returns null for a null parent, so the chain yields null as soon as any level
        // is missing, which triggers the fallback below.
        results = findChild(results, "GenomicInfoType");
        results = findChild(results, "ChrAccVer");

        // Fall back to the location history when there is no GenomicInfo section
        if(results == null) {
            results = findChild(seq, "LocationHist");
            results = findChild(results, "LocationHistType");
            results = findChild(results, "ChrAccVer"); 
        }

        if(results != null) {
            // Stores only the element's own text, not the text of nested elements.
            setSummaryValue(VERSIONED_GENOME_ACCESSION, results.getText());
        }
    }

    @Override
    protected void parseSummary(Element summary) {
        super.parseSummary(summary);
        addLocationInfo(summary);
        // uid.getName() is uid here, so the value lands under the key that getUid reads.
        Attribute uid = summary.getAttribute("uid");
        if(uid != null) {
            setSummaryValue(uid.getName(), uid.getValue());
        }
    }

    /**
     * Searches only direct children, and the first child with a matching name wins.
     */
    private static Element findChild(Element result, String name) {
        if(result == null) {
            return null;
        }
        for (Element e : (List<Element>)result.getChildren()) {
            if(name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getUid() {
        return getSummaryValue("uid");
    }

    private List<DocumentField> displayableFields = null;

    @Override
    public List<DocumentField> getDisplayableFields(){
        // Built on the first call and reused after that.
        if (displayableFields == null){
            displayableFields = new ArrayList<DocumentField>();
            displayableFields.add(DocumentField.ORGANISM_FIELD);
            displayableFields.add(NucleotideGeneDocument.NUCLEOTIDE_GI_FIELD);// Nucleotide gi
            displayableFields.add(NucleotideGeneDocument.GENE_INFO_FIELD);
            displayableFields.add(NucleotideGeneDocument.GENE_DETAIL_FIELD);
            displayableFields.add(DocumentField.ACCESSION_FIELD);
        }
        return displayableFields;
    }

    @Override
    public String getAccession() {
        return (String)getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        if(fieldCodeName.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getUid();
        }
        else if(fieldCodeName.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getSummaryValue("ScientificName");
        }
        return super.getFieldValue(fieldCodeName);
    }

    public String getName() {
        String name = getSummaryValue("Name");
        // Name BRCA1 with uid 672 gives BRCA1 - 672; without a Name only the uid is returned.
        return (name == null ? "" : getSummaryValue("Name") + " - ") + getUid();
    }

    public URN getURN() {
        return new URN("gene-summary", "ncbi", getUid());
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        // Falls back from Description to Summary and then to the scientific name.
        if(getSummaryValue("Description") != null) {
            return getSummaryValue("Description");
        }
        if(getSummaryValue("Summary") != null) {
            return getSummaryValue("Summary");
        }
        return getSummaryValue("ScientificName");
    }
}
