/*
 * Supplies GenBank export fields for one sequence of a document by combining two sources. When a
 * linked NCBI document is given, its annotated info answers identity fields such as accession,
 * description, molecule type, dates, organism and taxonomy. Structural fields come from that
 * document's GenBank sequence data if it holds one, and otherwise from the sequence through
 * SequenceDocumentGenBankInfo. Both contig state checks report false, and getContig always throws.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.LocusInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class NcbiContigGenBankInfo extends DocumentInfo {

    private final DocumentInfo wrappedInfo;
    private final AnnotatedDocumentInfo ncbiDocumentInfo;
    private final SequenceDocument sequenceDocument;
    private final AnnotatedPluginDocument annotatedDocument;
    private final int sequenceIndex;

    NcbiContigGenBankInfo(SequenceDocument sequenceDocument, AnnotatedPluginDocument annotatedDocument, int sequenceIndex, AnnotatedPluginDocument ncbiDocument) throws IOException {
        this.sequenceDocument = sequenceDocument;
        this.annotatedDocument = annotatedDocument;
        this.sequenceIndex = sequenceIndex;
        // Null when no NCBI document is given, which makes getActiveInfo fall back to wrappedInfo.
        ncbiDocumentInfo = ncbiDocument == null ? null : new AnnotatedDocumentInfo(ncbiDocument);
        if(ncbiDocument != null) {
            PluginDocument ncbiPluginDocument = ncbiDocument.getDocumentOrNull();
            if(ncbiPluginDocument instanceof GenBankSequenceDocument) {
                // The early return keeps the final wrappedInfo assigned exactly once, and any
                // other case, including an NCBI document that is not a GenBank sequence, falls
                // through to the sequence-based info.
                wrappedInfo = new GenBankDocumentInfo((GenBankSequenceDocument)ncbiPluginDocument);
                return;
            }
        }
        wrappedInfo = new SequenceDocumentGenBankInfo(sequenceDocument);
    }

    @Override
    boolean isContigDownloaded() {
        return false;
    }

    @Override
    boolean isContigPending() {
        return false;
    }

    public String getAccession() {
        String accession = getActiveInfo().getAccession();
        if(accession == null) {
            // Builds a fallback accession from the document URN and the sequence index, so
            // sequence 2 gives "geneious|<urn>:2".
            accession = "geneious|" + annotatedDocument.getURN() + ":" + sequenceIndex;
        }
        return accession;
    }

    public String getDescription() {
        return getActiveInfo().getDescription();
    }


    private DocumentInfo getActiveInfo() {
        // Prefers the NCBI document's info, and is used only for identity fields, while the
        // structural getters go straight to wrappedInfo.
        return ncbiDocumentInfo == null ? wrappedInfo : ncbiDocumentInfo;
    }

    public LocusInfo getSummary() throws GenBankDocumentException {
        return wrappedInfo.getSummary();
    }

    protected Map<SequenceAnnotation, String> loadAnnotations(boolean mergeEnds) throws GenBankDocumentException {
        return wrappedInfo.loadAnnotations(mergeEnds);
    }

    /**
     * Returns the accession.
     *
     * @return The accession
     */
    public String getAccessionVersion() {
        // Returns the same value as getAccession, including the URN fallback, and does not
        // delegate to the wrapped SequenceDocumentGenBankInfo version, which throws.
        return getAccession();
    }

    public String getMoleculeType() {
        return getActiveInfo().getMoleculeType();
    }

    public String getTopology() {
        return wrappedInfo.getTopology();
    }

    public String getName() {
        return wrappedInfo.getName();
    }

    public int getLength() throws GenBankDocumentException {
        return wrappedInfo.getLength();
    }

    public String getStrandedness() {
        return wrappedInfo.getStrandedness();
    }

    public String getDivision() {
        return wrappedInfo.getDivision();
    }

    public String getModifiedDate() {
        return getActiveInfo().getModifiedDate();
    }

    public String getSegment() {
        return wrappedInfo.getSegment();
    }

    public String getCreationDateText() {
        return getActiveInfo().getCreationDateText();
    }

    public List<String> getKeywords() {
        return wrappedInfo.getKeywords();
    }

    public List<Reference> getReferences() {
        return wrappedInfo.getReferences();
    }

    public CharSequence getSequence() {
        return wrappedInfo.getSequence();
    }

    public String getContig() throws GenBankDocumentException {
        // Always throws, in line with isContigDownloaded and isContigPending both reporting false.
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    public String getSource() {
        return wrappedInfo.getSource();
    }

    public String getOrganism() {
        return getActiveInfo().getOrganism();
    }

    public String getTaxonomy() {
        return getActiveInfo().getTaxonomy();
    }

    public String getComment() {
        return wrappedInfo.getComment();
    }

}
