/*
 * Describes one sequence for GenBank-style export by combining two sources. The delegate is
 * GenBank info built from the contig document when that document is a GenBankSequenceDocument;
 * otherwise it is a SequenceDocumentInfo over the sequence itself. The optional contigInfo wraps
 * the annotated contig. Accession, description, molecule type, dates, organism and taxonomy come
 * from contigInfo when a contig was given, and from the delegate otherwise. Name, length,
 * annotations, sequence, keywords and references always come from the delegate. A missing
 * accession is replaced by one built from the annotated document's URN and the index.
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

class DelegatingDocumentInfo extends DocumentInfo {
    private final DocumentInfo delegate;
    private final AnnotatedDocumentInfo contigInfo;
    private final SequenceDocument sequence;
    private final AnnotatedPluginDocument annotatedDocument;
    /**
     * The position of this sequence within the annotated document; it keeps fallback accessions
     * for different sequences of the same document apart.
     */
    private final int documentIndex;

    DelegatingDocumentInfo(SequenceDocument sequence, AnnotatedPluginDocument annotatedDocument, int documentIndex, AnnotatedPluginDocument contig) throws IOException {
        this.sequence = sequence;
        this.annotatedDocument = annotatedDocument;
        this.documentIndex = documentIndex;
        // Without a contig, both the effective info and the delegate describe the sequence itself.
        contigInfo = contig == null?null:new AnnotatedDocumentInfo(contig);
        if(contig != null) {
            PluginDocument contigDocument = contig.getDocumentOrNull();
            // A contig whose content is not loaded, or is not a GenBank document, falls through to
            // describing the sequence instead.
            if(contigDocument instanceof GenBankSequenceDocument) {
                delegate = new GenBankDocumentInfo((GenBankSequenceDocument)contigDocument);
                return;
            }
        }
        delegate = new SequenceDocumentInfo(sequence);
    }

    @Override
    boolean isFullContig() {
        // Neither contig state applies, and isInvalid and isPartial keep their false defaults, so
        // needsFullSequence and needsContigSequence are both false for this class.
        return false;
    }

    @Override
    boolean isContigSummary() {
        return false;
    }

    @Override
    public String getAccession() {
        String accession = getEffectiveInfo().getAccession();
        if(accession == null) {
            // Example: URN U and index 2 give "geneious|U:2", so this method never returns null.
            return "geneious|" + annotatedDocument.getURN() + ":" + documentIndex;
        }
        return accession;
    }

    @Override
    public String getDescription() {
        return getEffectiveInfo().getDescription();
    }

    private DocumentInfo getEffectiveInfo() {
        // Contig info takes precedence whenever a contig was supplied.
        return contigInfo == null ? delegate : contigInfo;
    }

    @Override
    public LocusInfo getLocusInfo() throws GenBankDocumentException {
        return delegate.getLocusInfo();
    }

    @Override
    protected Map<SequenceAnnotation, String> collectAnnotations(boolean includeFeatures) throws GenBankDocumentException {
        return delegate.collectAnnotations(includeFeatures);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public int getSequenceLength() throws GenBankDocumentException {
        return delegate.getSequenceLength();
    }

    @Override
    public String getFeatureIndent() {
        return delegate.getFeatureIndent();
    }

    @Override
    public String getMoleculeType() {
        return getEffectiveInfo().getMoleculeType();
    }

    @Override
    public String getTopology() {
        return delegate.getTopology();
    }

    @Override
    public String getDivisionCode() {
        return delegate.getDivisionCode();
    }

    @Override
    public String getModifiedDate() {
        return getEffectiveInfo().getModifiedDate();
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public String getCreationDateString() {
        return getEffectiveInfo().getCreationDateString();
    }

    @Override
    public List<String> getKeywords() {
        return delegate.getKeywords();
    }

    @Override
    public List<Reference> getReferences() {
        return delegate.getReferences();
    }

    @Override
    public CharSequence getSequenceAsDna() {
        return delegate.getSequenceAsDna();
    }

    @Override
    public String getContig() throws GenBankDocumentException {
        // Always throws; this matches needsContigSequence returning false here.
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    @Override
    public String getOrganismDescription() {
        return delegate.getOrganismDescription();
    }

    @Override
    public String getOrganism() {
        return getEffectiveInfo().getOrganism();
    }

    @Override
    public String getTaxonomy() {
        return getEffectiveInfo().getTaxonomy();
    }

    @Override
    public String getVoucher() {
        return delegate.getVoucher();
    }

    @Override
    public String getIdentifier() {
        // Uses getAccession, so it includes the URN-based fallback.
        return getAccession();
    }

}
