/*
 * Holds the user's SAM/BAM export choices and facts gathered from the selected documents: the
 * total sequence count, the alignment count, and whether an alignment lacks a reference row and so
 * needs a consensus. The constructor scans the documents once, builds consensus options only when
 * needed, and adds the checkbox options. Errors from that scan are stored and raised later by
 * throwIfError, which the exporter calls before writing. getSanitizedReference supplies each
 * alignment's reference to the writer and record builders, generating a consensus when there is no
 * reference row and replacing whitespace in names.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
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
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

/**
 * Export options for BAM and SAM files.
 */
public class BamExportOptions extends Options {
    /**
     * Its label changes depending on whether a consensus is used, but its key is the same in both
     * branches.
     */
    private final BooleanOption exportReferenceDocuments;
    private final BooleanOption exportBai;
    private final ConsensusOptions consensusOptions;
    private final BooleanOption useEq;
    private final BooleanOption usePadding;

    private final int alignmentCount;
    private final int sequenceCount;

    /**
     * Holds at most one failure. The scan stops at its first IOException, and consensus options,
     * whose failure is also stored here, are only built when the scan found a reference-less
     * alignment without error.
     */
    private Exception error = null;
    /**
     * A consensus is reused across calls only when the export has exactly one alignment.
     */
    private SequenceDocument cachedConsensus = null;


    /**
     * Creates a set of export options, or returns null when there are no alignments and
     * <code>exportingAsOne</code> is set.
     *
     * @param formatName the name of the alignment format for use in displays to the user
     * @param selectedDocuments the documents being exported
     * @param includeIndex whether to offer the option of exporting a BAM index (.bai) file
     * @param exportingAsOne whether to return null when no alignments are among the documents
     */
    public static BamExportOptions create(
            String formatName,
            AnnotatedPluginDocument[] selectedDocuments,
            boolean includeIndex,
            boolean exportingAsOne
    ) {
        int alignmentCount = BamExportOptions.countAlignments(selectedDocuments);
        // Exporting as one with no alignment yields no options. The exporter then builds options
        // itself with exportingAsOne false.
        if (alignmentCount == 0 && exportingAsOne) {
            return null;
        }
        return new BamExportOptions(formatName, selectedDocuments, alignmentCount, includeIndex);
    }

    /**
     * <p>Constructor for BamExportOptions.</p>
     *
     * <p>Errors met while reading the documents are not thrown here; they are stored and reported later
     * by {@link #throwIfError()}.</p>
     * @param formatName the name of the alignment format for use in displays to the user
     * @param selectedDocuments the documents being exported
     * @param alignmentCount the number of alignments in selectedDocuments
     * @param includeIndex whether to offer the option of exporting a BAM index (.bai) file
     */
    public BamExportOptions(String formatName, AnnotatedPluginDocument[] selectedDocuments, int alignmentCount, boolean includeIndex) {
        this.alignmentCount = alignmentCount;

        int sequenceCount = 0;
        boolean needConsensus = false;
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            // A sequence document counts as one; any other document adds its nucleotide sequence
            // count field.
            sequenceCount += DocumentType.isSequence(selectedDocument) ? 1 :
                    (Integer) selectedDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            // Once one alignment needing a consensus is found, no more reference lookups are made.
            if(!needConsensus && DocumentType.isAlignment(selectedDocument)) {
                try {
                    // -1 means the alignment has no reference row, so a consensus must stand in
                    // for it.
                    if (getContigReferenceIndex(selectedDocument) == -1) {
                        needConsensus = true;
                    }
                } catch (IOException e) {
                    error = e;
                    // Ends the scan, so sequenceCount covers only the documents before the
                    // failure; throwIfError reports it later.
                    break;
                }
            }
        }
        this.sequenceCount = sequenceCount;

        // Non-null only when some alignment needs a consensus and its options could be built.
        consensusOptions = createConsensusOptions(needConsensus, selectedDocuments);
        if(consensusOptions != null) {
            // With 2 alignments the label ends with "sequences as the references".
            addLabel(formatName + " is a reference assembly format. Geneious will use the consensus " +
                (alignmentCount == 1 ? "sequence as the reference" : "sequences as the references"));
            exportReferenceDocuments = addBooleanOption("exportReferenceDocuments", "Export consensus sequences in fasta format", true);
            addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
        } else {
            exportReferenceDocuments = addBooleanOption("exportReferenceDocuments", "Export reference sequences in fasta format", true);
        }

        // Offered only when includeIndex is set; getExportBai treats the missing option as false.
        exportBai = includeIndex ? addBooleanOption("exportBai", "Export BAM index (.bai) file", false) : null;

        useEq = addBooleanOption("useEq", "Use '=' for matches to reference", false);
        useEq.setAdvanced(true);

        usePadding = addBooleanOption("usePadding", "Export padded CIGARs (use P where both read and reference are gapped)", false);
        usePadding.setAdvanced(true);
     }

    boolean getUseEq() {
        return (Boolean) useEq.getValue();
    }

    boolean getUsePadding() {
        return (Boolean) usePadding.getValue();
    }

    public boolean getExportBai() {
        return exportBai != null && (Boolean) exportBai.getValue();
    }

    private ConsensusOptions createConsensusOptions(boolean needConsensus, AnnotatedPluginDocument[] selectedDocuments) {
        if(needConsensus) {
            try {
                return new ConsensusOptions(false, selectedDocuments);
            } catch (DocumentOperationException e) {
                error = e;
                return null;
            }
        }
        return null;
    }

    /**
     * The document field is read first, so the full document is loaded only when that field is
     * absent.
     */
    private Integer getContigReferenceIndex(AnnotatedPluginDocument document) throws IOException {
        Integer contigReferenceIndex = (Integer) document.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
        if (contigReferenceIndex == null) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocumentOrThrow(IOException.class);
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


    boolean getExportReferenceDocuments() {
        return (Boolean)exportReferenceDocuments.getValue();
    }


    static int countAlignments(AnnotatedPluginDocument[] documents) {
        int alignmentCount = 0;
        for (AnnotatedPluginDocument document : documents) {
            alignmentCount += DocumentType.isAlignment(document) ? 1 : 0;
        }
        return alignmentCount;
    }

    /**
     * Only the stored error's message is carried into the IOException.
     */
    void throwIfError() throws IOException {
        if(error != null) {
            throw new IOException(error.getMessage());
        }
    }

    /**
     * Uses the reference row when there is one; otherwise it builds a consensus from the alignment
     * with consensusOptions. The single cache slot is used only for a one-alignment export, so
     * with several alignments each call generates the consensus again.
     */
    private SequenceDocument getReferenceOrConsensus(SequenceAlignmentDocument document) {
        int referenceIndex = document.getContigReferenceSequenceIndex();
        if(referenceIndex == -1) {
            if(getAlignmentCount() == 1 && cachedConsensus != null) {
                return cachedConsensus;
            }
            DefaultSequenceDocument consensus = ConsensusGenerator.createConsensus(
                    document,
                    consensusOptions,
                    ProgressListener.EMPTY
            );
            if(getAlignmentCount() == 1) {
                cachedConsensus = consensus;
            }
            return consensus;
        }
        return document.getSequence(referenceIndex);
    }

    private static Pattern whitespace = Pattern.compile("\\s");
    /**
     * SAM reference names cannot contain whitespace, so each whitespace character becomes an
     * underscore; "chr 1\tref" becomes "chr_1_ref". A Renamable reference is renamed in place. Any
     * other reference is replaced by a new nucleotide sequence with the fixed name and the same
     * residues.
     */
    SequenceDocument getSanitizedReference(SequenceAlignmentDocument alignment) {
        SequenceDocument reference = getReferenceOrConsensus(alignment);

        if(whitespace.matcher(reference.getName()).find()) {
            String fixedName = reference.getName().replaceAll(whitespace.pattern(), "_");
            if(reference instanceof Renamable) {
                ((Renamable)reference).setName(fixedName);
            } else {
                reference = new DefaultNucleotideSequence(fixedName, reference.getCharSequence());
            }
        }
        return reference;
    }

}
