/*
 * Exposes a document held behind an AnnotatedPluginDocument as GenBank export data. The wrapped
 * SequenceDocument is loaded once at construction and handed to a SequenceDocumentGenBankInfo,
 * which answers most questions. Accession, description, molecule type, modified date, creation
 * date, organism, taxonomy and source are read first from the annotated document's fields, and
 * several of them fall back to the sequence-level info when a field is absent. Contig export never
 * applies here: both contig checks report false and getContig always throws.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.LocusInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

class AnnotatedDocumentInfo extends DocumentInfo {
    private final AnnotatedPluginDocument annotatedDocument;
    private final SequenceDocumentGenBankInfo sequenceInfo;

    AnnotatedDocumentInfo(AnnotatedPluginDocument annotatedDocument) throws IOException {
        this.annotatedDocument = annotatedDocument;
        // Loading happens eagerly, so a document that cannot be loaded fails construction with
        // IOException instead of failing later getters; the cast requires the loaded document to
        // be a SequenceDocument.
        SequenceDocument document = (SequenceDocument)annotatedDocument.getDocumentOrThrow(IOException.class);
        this.sequenceInfo = new SequenceDocumentGenBankInfo(document);
    }

    /**
     * With both contig checks false, the inherited isContigExport always yields false for this
     * class.
     */
    @Override
    boolean isContigDownloaded() {
        return false;
    }

    @Override
    boolean isContigPending() {
        return false;
    }

    public String getAccession() {
        String accession = (String)annotatedDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        if (accession != null) {
            // Strips the marker that GenBankDocumentInfo.getAccession appends for modified
            // documents, e.g. "AB000001 (modified)" becomes "AB000001"; the suffix is only removed
            // when it ends the value.
            if(accession.endsWith(" (modified)")) accession = accession.substring(0, accession.length()-" (modified)".length());
            return accession;
        }
        // Without an accession field, the document's URN converted to text serves as the
        // accession.
        return annotatedDocument.getURN() + "";
    }

    public String getDescription() {
        String description = (String)annotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode());
        // Only a null description field falls back to the sequence info; an empty string is
        // returned as it is.
        return description == null ? sequenceInfo.getDescription() : description;
    }

    public LocusInfo getSummary() throws GenBankDocumentException {
        return sequenceInfo.getSummary();
    }

    @Override
    protected Map<SequenceAnnotation, String> loadAnnotations(boolean includeContigAnnotations) throws GenBankDocumentException {
        return sequenceInfo.loadAnnotations(includeContigAnnotations);
    }

    public String getName() {
        return sequenceInfo.getName();
    }

    public int getLength() throws GenBankDocumentException {
        return sequenceInfo.getLength();
    }

    @Override
    public String getSegment() {
        return sequenceInfo.getSegment();
    }

    @Override
    public String getStrandedness() {
        return sequenceInfo.getStrandedness();
    }

    public String getMoleculeType() {
        String moleculeType = (String)annotatedDocument.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD);
        // The field value is accepted only if it is one of GenBankSequenceDocument.MOLECULE_TYPES;
        // otherwise, including when the field is absent, the sequence info's molecule type is
        // used.
        if(moleculeType == null || !GenBankSequenceDocument.MOLECULE_TYPES.contains(moleculeType)) {
            moleculeType = sequenceInfo.getMoleculeType();
        }
        return moleculeType;
    }

    public String getTopology() {
        return sequenceInfo.getTopology();
    }

    public String getDivision() {
        return sequenceInfo.getDivision();
    }

    public String getModifiedDate() {
        Date modifiedDate = (Date) annotatedDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
        // A present Date field is formatted as dd-MMM-yyyy by formatDate; only when the field is
        // null does the sequence info supply the text.
        return modifiedDate == null ? sequenceInfo.getModifiedDate() : formatDate(modifiedDate);
    }

    @Override
    public String getCreationDateText() {
        // formatDate substitutes the current date when the creation date is null, so this never
        // returns null.
        return formatDate(annotatedDocument.getCreationDate());
    }

    @Override
    public List<String> getKeywords() {
        return sequenceInfo.getKeywords();
    }

    public List<Reference> getReferences() {
        return sequenceInfo.getReferences();
    }

    public CharSequence getSequence() {
        return sequenceInfo.getSequence();
    }

    public String getContig() throws GenBankDocumentException {
        // Always throws, whatever the document holds.
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    @Override
    public String getOrganism() {
        // toText turns a missing field into an empty string rather than null.
        return toText(annotatedDocument.getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    @Override
    public String getTaxonomy() {
        return toText(annotatedDocument.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode()));
    }

    @Override
    public String getSource() {
        // Appends the common name in parentheses when it is non-empty, e.g. organism "Homo
        // sapiens" and common name "human" give "Homo sapiens (human)"; an empty common name
        // leaves the organism text unchanged.
        return appendQualifier(getOrganism(), toText(annotatedDocument.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode())));
    }

    @Override
    public String getComment() {
        return sequenceInfo.getComment();
    }

    public String getAccessionVersion() {
        // Unlike getAccession, this returns the raw field value, keeping any " (modified)" suffix
        // and giving null when the field is absent.
        return (String) annotatedDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }
}
