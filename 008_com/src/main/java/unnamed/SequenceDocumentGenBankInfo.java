/*
 * Derives GenBank export fields from a plain SequenceDocument, reading document fields where they
 * are present and otherwise using computed or fixed values. Sequence and length come from the
 * ungapped residues, and annotations are shifted to match that gap removal, so exported positions
 * line up with the exported sequence. Dates and the summary accession fall back to the containing
 * annotated document. Contig sequences report their download state and have their contig
 * annotations left out.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.LocusInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.importexport.GenBankAnnotationConverter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

class SequenceDocumentGenBankInfo extends DocumentInfo {

    private final SequenceDocument sequenceDocument;

    SequenceDocumentGenBankInfo(SequenceDocument sequenceDocument) {
        this.sequenceDocument = sequenceDocument;

    }

    @Override
    boolean isContigDownloaded() {
        // For a GenBankContigSequence exactly one of this and isContigPending is true, and for any
        // other document both are false.
        return sequenceDocument instanceof GenBankContigSequence && ((GenBankContigSequence)sequenceDocument).isDownloaded();
    }

    @Override
    boolean isContigPending() {
        return sequenceDocument instanceof GenBankContigSequence && !((GenBankContigSequence)sequenceDocument).isDownloaded();
    }

    public String getAccession() {
        // May return null when the field is unset, and NcbiContigGenBankInfo then builds its own
        // accession.
        return (String) sequenceDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    public String getDescription() {
        String description = sequenceDocument.getDescription();
        if(description == null) {
            description = sequenceDocument.getName();
        }
        return description.toString();
    }

    /**
     * Builds the summary from the containing document's accession, the sequence length and the topology.
     */
    public LocusInfo getSummary() throws GenBankDocumentException {
        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequenceDocument);
        // Uses an empty accession when the sequence is not inside an annotated document.
        String accession = annotatedDoc == null ? "" : (String)annotatedDoc.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        return new LocusInfo(accession, sequenceDocument.getSequenceLength(), sequenceDocument.isCircular());
    }

    // Concrete implementations
    protected Map<SequenceAnnotation, String> loadAnnotations(boolean mergeEnds) throws GenBankDocumentException {
        // Copies the annotation list so that removing contig annotations leaves the document's own
        // list untouched.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequenceDocument.getSequenceAnnotations());
        if(sequenceDocument instanceof GenBankContigSequence) {
            annotations.removeAll(((GenBankContigSequence) sequenceDocument).getContigAnnotations());
        }
        // Annotations are adjusted against the gapped sequence so that their positions match the
        // ungapped sequence that getSequence exports.
        Map<SequenceAnnotation, String> featureNumbers = GenBankAnnotationConverter.buildFeatureMap(adjustAnnotations(sequenceDocument.getCharSequence(),annotations), mergeEnds);
        return featureNumbers;
    }

    public String getAccessionVersion() {
        // Always throws, and NcbiContigGenBankInfo answers this itself instead of delegating here.
        throw new UnsupportedOperationException("Not implemented");
    }

    public String getMoleculeType() {
        String moleculeType = (String)sequenceDocument.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
        if(moleculeType != null) {
            return moleculeType;
        }
        SequenceType sequenceType = SequenceUtilities.getSequenceType(sequenceDocument);
        // The stored field wins, then nucleotide sequences are RNA or DNA by content, and anything
        // else is "AA", including a null type, because equals is called on the constant.
        if(SequenceType.NUCLEOTIDE.equals(sequenceType)) {
            if(SequenceUtilities.isPredominantlyRna(sequenceDocument.getCharSequence(), Integer.MAX_VALUE)) {
                return "RNA";
            }
            return "DNA";
        }
        return "AA";
    }

    public String getTopology() {
        return sequenceDocument.isCircular() ? "circular" : "linear";
    }

    public String getName() {
        return sequenceDocument.getName();
    }

    public int getLength() throws GenBankDocumentException {
        // Counts residues after gaps are removed, so a five-character sequence with one gap gives
        // 4.
        return getUngappedSequence().length();
    }

    public String getStrandedness() {
        return "   ";
    }

    public String getDivision() {
        return "UNA";
    }

    public String getModifiedDate() {
        // Uses the modified date, else the creation date text, else the current date, each passed
        // through formatDate.
        Date modifiedDate = (Date)sequenceDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        if(modifiedDate == null) {
            String creationDate = getCreationDateText();
            return creationDate == null ? formatDate(new Date()) : creationDate;
        }
        return formatDate(modifiedDate);
    }

    public String getSegment() {
        return null;
    }

    public String getCreationDateText() {
        // Checks the sequence's own creation date first, then the containing annotated document's,
        // and returns null only when both are missing.
        Date creationDate = sequenceDocument.getCreationDate();
        if(creationDate == null) {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(this.sequenceDocument);
            if(annotatedDocument != null) {
                creationDate = annotatedDocument.getCreationDate();
            }
            if(creationDate == null) {
                return null;
            }
        }
        return formatDate(creationDate);
    }

    public List<String> getKeywords() {
        // Returns fixed empty lists, because plain sequences carry no keywords or references here.
        return Collections.emptyList();
    }

    public List<Reference> getReferences() {
        return Collections.emptyList();
    }

    public CharSequence getSequence() {
        // Takes the same ungapped residues that getLength counts and passes them through
        // SequenceUtilities.asDna.
        return SequenceUtilities.asDna(getUngappedSequence());
    }

    CharSequence getUngappedSequence() {
        return SequenceUtilities.removeGaps(sequenceDocument.getCharSequence());
    }

    public String getContig() throws GenBankDocumentException {
        throw new GenBankDocumentException("No contig element in contig");
    }

    public String getSource() {
        // Appends the common name to the organism through appendQualifier.
        return appendQualifier(getOrganism(), toText(sequenceDocument.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode())));
    }

    public String getOrganism() {
        return toText(sequenceDocument.getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    public String getTaxonomy() {
        return toText(sequenceDocument.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode()));
    }

    public String getComment() {
        return null;
    }

    /**
     * A protected hook used by loadAnnotations, so a subclass can change how positions follow gap
     * removal.
     */
    protected List<SequenceAnnotation> adjustAnnotations(CharSequence source, List<SequenceAnnotation> annotations) {
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(source, annotations);
    }
}
