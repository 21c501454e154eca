/*
 * Describes one sequence, taken at position index of annotatedDocument, for GenBank export,
 * optionally backed by a referenced document. It combines two inner infos. infoDelegate is built
 * from the referenced document when there is one. delegate reads a GenBankSequenceDocument
 * directly when the referenced document loads as one, and otherwise reads the given sequence.
 * activeInfo prefers infoDelegate for identity fields such as accession, description, dates,
 * organism, taxonomy and molecule type, while record content such as locus, annotations, keywords,
 * references and sequence text always comes from delegate.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.GenBankRecord;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class GenBankDocumentInfo extends DocumentInfo {

    private final DocumentInfo delegate;
    private final AnnotatedDocumentInfo infoDelegate;
    private final SequenceDocument sequence;
    private final AnnotatedPluginDocument annotatedDocument;
    private final int index;

    /**
     * Building infoDelegate loads the referenced document and can throw IOException. If
     * getDocumentOrNull yields null or a non-GenBank document, construction drops to the
     * SequenceDocumentInfo branch. The early return keeps the final delegate assigned exactly
     * once.
     */
    GenBankDocumentInfo(SequenceDocument sequence, AnnotatedPluginDocument annotatedDocument, int index, AnnotatedPluginDocument referencedDocument) throws IOException {
        this.sequence = sequence;
        this.annotatedDocument = annotatedDocument;
        this.index = index;
        infoDelegate = referencedDocument == null ? null : new AnnotatedDocumentInfo(referencedDocument);
        if(referencedDocument != null) {
            PluginDocument document = referencedDocument.getDocumentOrNull();
            if(document instanceof GenBankSequenceDocument) {
                delegate = new GenBankSequenceDocumentInfo((GenBankSequenceDocument) document);
                return;
            }
        }
        delegate = new SequenceDocumentInfo(sequence, true);

    }

    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> notes) {
        if(infoDelegate != null) {
            return infoDelegate.filterNotes(notes);
        }
        return delegate.filterNotes(notes);
    }

    @Override
    boolean isComplete() {
        return false;
    }

    @Override
    boolean isAlignmentOnly() {
        return false;
    }

    /**
     * When the active info returns null, the accession becomes "geneious|" plus
     * annotatedDocument's URN, a colon and the index; index 2 gives "geneious|<urn>:2". This is
     * the same shape DocumentUtils.buildUrn builds without a referenced document.
     * AnnotatedDocumentInfo never returns null here, so the fallback can only apply on the
     * delegate path.
     */
    @Override
    public String getAccession() {
        String value = activeInfo().getAccession();
        if(value == null) {
            value = "geneious" + "|" + annotatedDocument.getURN() + ":" + index;
        }
        return value;
    }

    @Override
    public String getDescription() {
        return activeInfo().getDescription();
    }

    /**
     * Returns the referenced-document info when present, else delegate. Only the identity-field
     * getters below go through it, not the record-content getters.
     */
    private DocumentInfo activeInfo() {
        return infoDelegate == null ? this.delegate : infoDelegate;
    }

    @Override
    public GenBankRecord getGenBankRecord() throws GenBankDocumentException {
        return delegate.getGenBankRecord();
    }

    @Override
    protected Map<SequenceAnnotation, String> loadAnnotations(boolean includeFeatures, boolean includeQualifiers) throws GenBankDocumentException {
        return delegate.loadAnnotations(includeFeatures, includeQualifiers);
    }

    @Override
    public String getLocus() {
        return delegate.getLocus();
    }

    @Override
    public int getLength() throws GenBankDocumentException {
        return delegate.getLength();
    }

    @Override
    public String getDivision() {
        return delegate.getDivision();
    }

    @Override
    public String getMoleculeTypeName() {
        return activeInfo().getMoleculeTypeName();
    }

    @Override
    public String getSource() {
        return delegate.getSource();
    }

    @Override
    public String getDefinition() {
        return delegate.getDefinition();
    }

    @Override
    public String getModifiedDate() {
        return activeInfo().getModifiedDate();
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public String getCreationDate() {
        return activeInfo().getCreationDate();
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
    public CharSequence getSequenceText() {
        return delegate.getSequenceText();
    }

    @Override
    public boolean isLinear() {
        return delegate.isLinear();
    }

    @Override
    public SequenceDocument getSequenceDocument() {
        return delegate.getSequenceDocument();
    }

    /**
     * Always throws, regardless of which delegate is in use.
     */
    @Override
    public String getNcbiContig() throws GenBankDocumentException {
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    /**
     * The display title comes from delegate even when a referenced document is present, unlike
     * organism, which follows activeInfo.
     */
    @Override
    public String getDisplayTitle() {
        return delegate.getDisplayTitle();
    }

    @Override
    public String getComment() {
        return delegate.getComment();
    }

    @Override
    public String getPrimaryAccession() {
        return delegate.getPrimaryAccession();
    }

    @Override
    public String getOrganism() {
        return activeInfo().getOrganism();
    }

    @Override
    public String getTaxonomy() {
        return activeInfo().getTaxonomy();
    }

    @Override
    public String getProject() {
        return delegate.getProject();
    }

    /**
     * Same as getAccession, including its URN fallback.
     */
    @Override
    public String getDisplayName() {
        return getAccession();
    }

}
