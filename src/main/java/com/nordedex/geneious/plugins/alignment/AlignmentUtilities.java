package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Helpers for documents built from alignments.
 */
public final class AlignmentUtilities {
    private AlignmentUtilities() {
    }

    /**
     * Gives a phylogeny built from an alignment the alignment's properties that its sequences don't carry:
     * free end gaps, whether it is a contig, and the contig's reference sequence.
     */
    public static void copyAlignmentProperties(SequenceAlignmentDocument alignment, DefaultPhylogenyDocument phylogeny) {
        phylogeny.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        phylogeny.setContig(alignment.isContig());
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        if (referenceIndex >= 0) {
            phylogeny.setContigReferenceSequenceIndex(referenceIndex);
        }
    }

    /**
     * Same as {@link #copyAlignmentProperties} for an alignment document built from another alignment.
     */
    public static void copyAlignmentSettings(SequenceAlignmentDocument alignment, DefaultAlignmentDocument target) {
        target.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        target.setContig(alignment.isContig());
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        if (referenceIndex >= 0) {
            target.setContigReferenceSequenceIndex(referenceIndex);
        }
    }

    /**
     * The id of one variant of an operation that comes once per alphabet, and once more per alphabet for selections
     * that hold both kinds of sequence. Never equal to the prefix itself, which is left for the legacy operation.
     */
    public static String getUniqueId(String prefix, SequenceDocument.Alphabet alphabet, boolean matchIfAlsoMatchesForOtherSequenceType) {
        return prefix + "_" + alphabet.name() + (matchIfAlsoMatchesForOtherSequenceType ? "_mixed" : "");
    }

    /**
     * Signatures for an operation on at least minimumSequences sequences of the alphabet (loose, in lists or in
     * alignments). With matchIfAlsoMatchesForOtherSequenceType the selection must also hold sequences of the other
     * alphabet; without it, it must hold none.
     */
    public static DocumentSelectionSignature[] getSelectionSignatures(SequenceDocument.Alphabet alphabet, boolean matchIfAlsoMatchesForOtherSequenceType, int minimumSequences) {
        boolean nucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        DocumentSelectionSignature signature;
        if (!matchIfAlsoMatchesForOtherSequenceType) {
            signature = nucleotide
                    ? DocumentSelectionSignature.forNucleotideSequences(minimumSequences, Integer.MAX_VALUE, true)
                    : DocumentSelectionSignature.forProteinSequences(minimumSequences, Integer.MAX_VALUE, true);
        } else {
            signature = nucleotide
                    ? DocumentSelectionSignature.forNucleotideAndProteinSequences(minimumSequences, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, true)
                    : DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, minimumSequences, Integer.MAX_VALUE, true);
        }
        return new DocumentSelectionSignature[]{signature};
    }

    /**
     * An operation under an id used before the operation was split by alphabet, so that saved settings and workflows
     * naming that id still run. It is in no menu; it hands each selection to the operation of the first alphabet whose
     * signatures match it.
     */
    public static DocumentOperation getLegacyOperation(final String name, final Icons icons, final String uniqueId, final Map<SequenceDocument.Alphabet, ? extends DocumentOperation> operations) {
        return new DocumentOperation() {
            public GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions(name, null, icons).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
            }

            public String getHelp() {
                return operations.values().iterator().next().getHelp();
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                List<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
                for (DocumentOperation operation : operations.values()) {
                    signatures.addAll(Arrays.asList(operation.getSelectionSignatures()));
                }
                return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
            }

            public String getUniqueId() {
                return uniqueId;
            }

            @Override
            public boolean loadDocumentsBeforeShowingOptions() {
                return true;
            }

            @Override
            public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
                return operationFor(documents).getOptions(documents);
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
                return operationFor(documents).performOperation(documents, progressListener, options);
            }

            private DocumentOperation operationFor(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
                for (DocumentOperation operation : operations.values()) {
                    if (DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(documents))) {
                        return operation;
                    }
                }
                throw new DocumentOperationException(name + " cannot be run on the selected documents");
            }
        };
    }

    /**
     * Writes sequences to give an outside aligner as FASTA, named by their 1-based position ("1", "2", ...) so that
     * names in its output (e.g. tree taxa) map back to the input order. The letters are written as they are, whatever
     * the alphabet.
     */
    public static void writeFastaFile(java.io.File file, List<CharSequence> sequences, SequenceDocument.Alphabet alphabet) throws java.io.IOException {
        try (java.io.Writer writer = java.nio.file.Files.newBufferedWriter(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            for (int i = 0; i < sequences.size(); i++) {
                writer.write(">" + (i + 1) + "\n");
                writer.write(sequences.get(i).toString());
                writer.write("\n");
            }
        }
    }
}
