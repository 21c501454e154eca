/*
 * Holds the export choices and the facts about the selected documents that the exporter needs: how
 * many alignments and sequences there are, and whether any alignment lacks a reference sequence.
 * The constructor scans the documents once. When some alignment has no reference, it adds
 * consensus options, and its label says the consensus is used as the reference. Later,
 * ReferenceExporter calls getSanitizedReference for each alignment; this picks the alignment's own
 * reference row or a computed one and replaces whitespace in its name. An IOException met while
 * scanning is held until throwIfExportFailed is called at the start of the export.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

public class BamExportOptions extends Options {

    private final BooleanOption exportReferenceOption;
    private final BooleanOption exportBaiOption;
    private final ConsensusOptions consensusOptions;
    private final BooleanOption useEqOption;
    private final BooleanOption usePaddingOption;
    private final int alignmentCount;
    private final int sequenceCount;
    /**
     * Holds the IOException from loading an alignment in the constructor; null when scanning
     * succeeded.
     */
    private Exception exportError = null;
    /**
     * Reference computed for an alignment without a reference row, kept only when alignmentCount
     * is 1 so that repeated calls for that alignment return the same document.
     */
    private SequenceDocument cachedConsensus = null;

    /**
     * Returns null only when allowNull is set and no document is an alignment, such as a selection
     * of plain sequences, so callers passing true must handle null; with allowNull false an
     * options object is always built.
     */
    public static BamExportOptions create(String fileTypeName, AnnotatedPluginDocument[] docs, boolean includeBaiOption, boolean allowNull) {
        int alignmentCount = countAlignments(docs);
        if (alignmentCount == 0 && allowNull) {
            return null;
        }
        return new BamExportOptions(fileTypeName, docs, alignmentCount, includeBaiOption);
    }

    public BamExportOptions(String fileTypeName, AnnotatedPluginDocument[] documents, int alignmentCount, boolean includeBaiOption) {
        this.alignmentCount = alignmentCount;
        int sequenceCount = 0;
        boolean hasNoReference = false;
        // Sequence count: a plain sequence counts as one and any other document adds its
        // NUCLEOTIDE_SEQUENCE_COUNT field, so an alignment of 50 reads adds 50.
        for (AnnotatedPluginDocument document : documents) {
            if(DocumentType.isSequence(document)) {
                sequenceCount++;
            } else {
                sequenceCount += (Integer)document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            }
            // Once one alignment without a reference has been found, no further alignments are
            // loaded for this check.
            if(!hasNoReference && DocumentType.isAlignment(document)) {
                try {
                    hasNoReference = getContigReferenceIndex(document) == -1;
                } catch (IOException e) {
                    this.exportError = e; //rethrown by throwIfExportFailed()
                    // After the break, sequenceCount covers only the documents up to the failing
                    // one; export calls throwIfExportFailed before it uses any count.
                    break;
                }
            }
        }
        this.sequenceCount = sequenceCount;
        // Consensus options exist only when some alignment lacks a reference, and that also
        // decides the wording of the reference-export checkbox below.
        consensusOptions = buildConsensusOptions(hasNoReference, documents);
        if(consensusOptions != null) {
            // The wording follows the alignment count: one alignment reads "consensus sequence as
            // the reference", two or more read "consensus sequences as the references".
            addLabel(fileTypeName + " is a reference assembly format. Geneious will use the consensus " + (alignmentCount == 1 ? "sequence as the reference" : "sequences as the references"));
            this.exportReferenceOption  = addBooleanOption("exportReferenceDocuments", "Export consensus sequences in fasta format", true);
            addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
        }
        else {
            this.exportReferenceOption = addBooleanOption("exportReferenceDocuments", "Export reference sequences in fasta format", true);
        }
        // When no BAI option is added, the field stays null, and isExportBai treats that as false.
        if (includeBaiOption) {
            exportBaiOption = addBooleanOption("exportBai", "Export BAM index (.bai) file", false);
        }
        else {
            exportBaiOption = null;
        }
        useEqOption = addBooleanOption("useEq", "Use '=' for matches to reference", false);
        useEqOption.setAdvanced(true);
        usePaddingOption = addBooleanOption("usePadding", "Export padded CIGARs (use P where both read and reference are gapped)", false);
        usePaddingOption.setAdvanced(true);
    }

    boolean isUseEqOption() {
        return useEqOption.getValue();
    }

    boolean isUsePaddingOption() {
        return usePaddingOption.getValue();
    }

    public boolean isExportBai() {
        return exportBaiOption != null && exportBaiOption.getValue();
    }

    /**
     * Collects every alignment, not only those without a reference, so the consensus options cover
     * the whole selection; returns null when all alignments have a reference.
     */
    private ConsensusOptions buildConsensusOptions(boolean hasNoReference, AnnotatedPluginDocument[] documents) {
        List<AnnotatedPluginDocument> consensusDocs = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if(DocumentType.isAlignment(document)) {
                consensusDocs.add(document);
            }
        }
        if(hasNoReference) {
            return new ConsensusOptions(consensusDocs.toArray(
                    new AnnotatedPluginDocument[consensusDocs.size()]));
        }
        return null;
    }

    /**
     * Uses the document's field when it is present, which avoids loading the alignment; otherwise
     * it loads the alignment, and a load failure surfaces as IOException. The value -1 means there
     * is no reference row.
     */
    private Integer getContigReferenceIndex(AnnotatedPluginDocument document) throws IOException {
        Integer contigReferenceIndex = (Integer)document.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
        if(contigReferenceIndex == null) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocumentOrThrow(IOException.class);
            contigReferenceIndex = alignment.getContigReferenceSequenceIndex();
        }
        return contigReferenceIndex;
    }

    int getSequenceCount() {
        return sequenceCount;
    }

    int getAlignmentCount() {
        return alignmentCount;
    }

    boolean isExportReferenceDocuments() {
        return exportReferenceOption.getValue();
    }
    
    static int countAlignments(AnnotatedPluginDocument[] documents) {
        int alignmentCount = 0;
        for (AnnotatedPluginDocument document : documents) {
            if(DocumentType.isAlignment(document)) {
                alignmentCount++;
            }
        }
        return alignmentCount;
    }

    /**
     * Only the stored exception's message is carried into the new IOException.
     */
    void throwIfExportFailed() throws IOException {
        if(exportError != null) {
            throw new IOException(exportError.getMessage());
        }
    }

    /**
     * Returns the alignment's reference row when it has one. For -1 it returns the result of the
     * call below made with consensusOptions, caching it only in the single-alignment case.
     */
    private SequenceDocument resolveReference(SequenceAlignmentDocument alignment) {
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        if(referenceIndex == -1) {
            // the consensus is only cached when there is a single alignment
            if(getAlignmentCount() == 1 && cachedConsensus != null) {
                return cachedConsensus;
            }
            DefaultSequenceDocument consensus = com.nordedex.geneious.common.consensusSequence.c.a(alignment, consensusOptions, ProgressListener.EMPTY);
            if(getAlignmentCount() == 1) {
                cachedConsensus = consensus;
            }
            return consensus;
        } else {
            return alignment.getSequence(referenceIndex);
        }
    }

    /**
     * Matches a single whitespace character; getSanitizedReference replaces each match with an
     * underscore, so "contig 1" becomes "contig_1".
     */
    private static Pattern whitespacePattern = Pattern.compile("\\s");
    /**
     * A Renamable reference is renamed in place, so a cached reference keeps the cleaned name for
     * later calls. Any other reference is replaced by a new nucleotide sequence that has the
     * cleaned name and the same characters.
     */
    SequenceDocument getSanitizedReference(SequenceAlignmentDocument alignment) {
        SequenceDocument reference = resolveReference(alignment);
        if(whitespacePattern.matcher(reference.getName()).find()) {
            String newName = reference.getName().replaceAll(whitespacePattern.pattern(), "_");
            if(reference instanceof Renamable) {
                ((Renamable)reference).setName(newName);
            } else {
                reference = new DefaultNucleotideSequence(newName, reference.getCharSequence());
            }
        }
        return reference;
    }
}
