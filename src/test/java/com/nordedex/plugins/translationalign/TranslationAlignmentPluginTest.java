/*
 * Checks the first document operation of TranslationAlignmentPlugin, which aligns nucleotide
 * sequences through a protein aligner that it selects. The test registers PadRightAligner and
 * picks it, so the protein alignment is fixed and predictable. That leaves only the mapping of
 * protein gaps back onto the bases to check. A second test covers the refusal of a sequence too
 * short to form one codon.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TranslationAlignmentPluginTest {

    /** Test aligner for protein sequences: pads each sequence on the right with gaps to the longest length. */
    public static class PadRightAligner extends DocumentOperation {
        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Pad Right", "Pads sequences with trailing gaps", null, GeneiousActionOptions.Category.Alignment);
        }

        public String getHelp() {
            return "";
        }

        /**
         * Declares that the aligner accepts two or more amino-acid sequences.
         */
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[]{new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE)};
        }

        /**
         * The first pass finds the greatest sequence length, and the second pads every row with
         * '-' up to that length. Rows of 4 and 2 residues give a 2-residue row two trailing gaps.
         * The result is a single alignment document built from the input sequences and the padded
         * rows.
         */
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws DocumentOperationException {
            SequenceDocument[] sequences = new SequenceDocument[documents.length];
            int longest = 0;
            for (int i = 0; i < documents.length; i++) {
                // The cast relies on every input holding a SequenceDocument, as the selection
                // signature requires.
                sequences[i] = (SequenceDocument) documents[i].getDocument();
                longest = Math.max(longest, sequences[i].getSequenceLength());
            }
            CharSequence[] rows = new CharSequence[sequences.length];
            for (int i = 0; i < sequences.length; i++) {
                StringBuilder row = new StringBuilder(sequences[i].getSequenceString());
                while (row.length() < longest) {
                    row.append('-');
                }
                rows[i] = row;
            }
            return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultAlignmentDocument(sequences, documents, rows, "pad", null, "padded")));
        }
    }

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
        // Registration is static and happens before any test, so the plugin can find this aligner
        // when align picks it by class name.
        OperationRegistry.registerOperation(new PadRightAligner());
    }

    private static AnnotatedPluginDocument nucleotide(String name, String bases) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, bases));
    }

    private static List<AnnotatedPluginDocument> align(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        DocumentOperation operation = new TranslationAlignmentPlugin().getDocumentOperations()[0];
        Options options = operation.getOptions(documents);
        // The aligner is chosen only when the options offer a chooser of child pages. Otherwise
        // the operation runs with its default options.
        if (options.getChildOptionsPageChooser() != null) {
            options.getChildOptionsPageChooser().setValueFromString(PadRightAligner.class.getName());
        }
        return operation.performOperation(documents, ProgressListener.EMPTY, options);
    }

    @Test
    public void proteinAlignmentIsMappedBackOntoCodons() throws Exception {
        // "long" forms 4 codons and "short" forms 2 codons plus a leftover A. After padding the
        // proteins to 4 residues, each protein gap becomes "---". The leftover base lands after
        // those gaps, which makes 13 columns, so "long" gets one '-' at its end.
        List<AnnotatedPluginDocument> result = align(nucleotide("long", "ATGAAATTTGGG"), nucleotide("short", "ATGTTTA"));
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) result.get(0).getDocument();
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("ATGAAATTTGGG-", alignment.getSequence(0).getSequenceString());
        assertEquals("ATGTTT------A", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void sequenceTooShortToTranslateIsRefused() throws Exception {
        try {
            // "AT" has two bases, which is not enough for a single codon, so the operation has to
            // throw before any aligning.
            align(nucleotide("one", "ATGAAA"), nucleotide("two", "AT"));
            fail("a sequence of two bases cannot be translated");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("fewer than 3 bases"));
        }
    }
}
