/*
 * Presents one exported sequence to the GenBank writer, taking record content from a delegate and
 * identity fields from an optional wrapper around a separate field-source document. The
 * constructor picks the delegate: a GenBankSequenceAdapter when the field-source document loads as
 * a GenBankSequenceDocument, otherwise a SequenceHeader built from the sequence itself.
 * activeDelegate returns the wrapper when one exists. It is used for the source id, file name,
 * version, organism, division, locus name and description, and filterNotes likewise prefers the
 * wrapper. All other getters, including getGenBankRecord and getQualifierMap, go to the delegate.
 */
package com.nordedex.plugins.ncbi.importexport.header;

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

/**
 * Reports itself as neither a GenBank sequence nor a full contig even when the delegate is a
 * GenBankSequenceAdapter, and getContigRecord throws to match.
 */
class GenBankExportDocument extends ExportDocument {
    private final ExportDocument delegate;
    private final AnnotatedDocumentWrapper documentWrapper;
    private final SequenceDocument sequence;
    private final AnnotatedPluginDocument annotatedDocument;
    /**
     * Position of this sequence among those exported from annotatedDocument; it tells apart
     * sequences of the same document in the fallback source id.
     */
    private final int documentIndex;

    GenBankExportDocument(final SequenceDocument sequence, AnnotatedPluginDocument annotatedDocument, int documentIndex, AnnotatedPluginDocument fieldSourceDocumentIfAvailable) throws IOException {
        this.sequence = sequence;
            this.annotatedDocument = annotatedDocument;
        this.documentIndex = documentIndex;
        // The wrapper exists only when a field-source document was given, which is what
        // activeDelegate tests.
        this.documentWrapper = fieldSourceDocumentIfAvailable == null ? null : new AnnotatedDocumentWrapper(fieldSourceDocumentIfAvailable);
        if(fieldSourceDocumentIfAvailable != null) {
            PluginDocument pluginDocument = fieldSourceDocumentIfAvailable.getDocumentOrNull();
            if(pluginDocument instanceof GenBankSequenceDocument) {
                delegate = new GenBankSequenceAdapter((GenBankSequenceDocument) pluginDocument);
            } else {
                // A field-source document that is not GenBank, or that fails to load and gives
                // null, provides no GenBank header data, so the header is built from the exported
                // sequence.
                delegate = new SequenceHeader(sequence, true);
            }
        } else {
            delegate = new SequenceHeader(sequence, true);
        }
    }

    /**
     * Filters the notes through the document wrapper if there is one, otherwise through the delegate.
     * @param notes The document notes to filter
     * @return the filtered list
     */
    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> notes) {
        if(documentWrapper != null) {
            return documentWrapper.filterNotes(notes);
        } else {
            return delegate.filterNotes(notes);
        }
    }


    @Override
    boolean isGenBankSequence() {
        return false;
    }

    @Override
    boolean isContigFull() {
        return false;
    }

    @Override
    public String getSourceId() {
        String global = activeDelegate().getSourceId();
        // When the active source has no id, one is built from the annotated document's URN and the
        // index; index 2 gives "geneious|<URN>:2". String.valueOf turns a null URN into the text
        // "null".
        return global == null ? "geneious|" + String.valueOf(annotatedDocument.getURN()) + ":" + documentIndex : global;
    }

    @Override
    public String getFileName() {
        return activeDelegate().getFileName();
    }

    private ExportDocument activeDelegate() {
        return this.documentWrapper == null ? delegate : documentWrapper;
    }

    @Override
    public GenBankRecord getGenBankRecord() throws GenBankDocumentException {
        // The record comes from the delegate even when a wrapper exists, so identity fields and
        // record content may come from different objects.
        return delegate.getGenBankRecord();
    }

    @Override
    protected Map<SequenceAnnotation, String> getQualifierMap(boolean includeTranslationQualifier, boolean fixTruncated) throws GenBankDocumentException {
        return delegate.getQualifierMap(includeTranslationQualifier, fixTruncated);
    }

    @Override
    public String getDefinition() {
        return delegate.getDefinition();
    }

    @Override
    public int getSequenceLength()  throws GenBankDocumentException {
        return delegate.getSequenceLength();
    }

    @Override
    public String getAccession() {
        return delegate.getAccession();
    }

    @Override
    public String getVersion() {
        return activeDelegate().getVersion();
    }

    @Override
    public String getKeywords() {
        return delegate.getKeywords();
    }

    @Override
    public String getSource() {
        return delegate.getSource();
    }

    @Override
    public String getOrganism() {
        return activeDelegate().getOrganism();
    }

    @Override
    public String getComment() {
        return delegate.getComment();
    }

    @Override
    public String getDivision() {
        return activeDelegate().getDivision();
    }

    @Override
    public List<String> getAuthors() {
        return delegate.getAuthors();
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
    public boolean isCircular() {
        return delegate.isCircular();
    }

    @Override
    public SequenceDocument getSequenceDocument() {
        return delegate.getSequenceDocument();
    }

    @Override
    public String getContigRecord() throws GenBankDocumentException {
        // Always throws, consistent with isContigFull returning false.
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    @Override
    public String getDateLine() {
        return delegate.getDateLine();
    }

    @Override
    public String getMoleculeType() {
        return delegate.getMoleculeType();
    }

    @Override
    public String getTopology() {
        return delegate.getTopology();
    }

    @Override
    public String getLocusName() {
        return activeDelegate().getLocusName();
    }

    @Override
    public String getDescription() {
        return activeDelegate().getDescription();
    }

    @Override
    public String getDataClass() {
        return delegate.getDataClass();
    }

    @Override
    public String getSourceIdAlias() {
        // Gives the same value as getSourceId, including the generated fallback.
        return getSourceId();
    }
}
