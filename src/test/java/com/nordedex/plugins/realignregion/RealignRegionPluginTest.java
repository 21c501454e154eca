/*
 * Tests RealignRegionPlugin's first operation together with LeftJustifyAligner, which initialize
 * registers so the realign options can list it. One test checks that options built from an empty
 * selection cover all eight columns and include a page for that aligner. The other sets the range
 * to columns 3 to 5 and expects the operation to refuse without a licence.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.options.RangeValue;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RealignRegionPluginTest {

    /** Test aligner for one alignment: removes the gaps of every row and pads the rows on the right. */
    public static class LeftJustifyAligner extends DocumentOperation {
        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Left Justify", "Moves residues left", null, GeneiousActionOptions.Category.Alignment);
        }

        public String getHelp() {
            return "";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Accepts a selection of one alignment document.
            return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)};
        }

        /**
         * Strips gaps from every row, then pads each with '-' on the right to the longest row.
         * AAC--GTT and AA-C-GTT both become AACGTT, six characters, so neither needs padding. The
         * original sequence objects are reused and only the row strings change.
         */
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws DocumentOperationException {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocument();
            int n = alignment.getNumberOfSequences();
            SequenceDocument[] sequences = alignment.getSequences().toArray(new SequenceDocument[0]);
            CharSequence[] rows = new CharSequence[n];
            // longest stays 0 for an alignment without rows, and both loops are then skipped.
            int longest = 0;
            for (int i = 0; i < n; i++) {
                rows[i] = sequences[i].getSequenceString().replace("-", "");
                longest = Math.max(longest, rows[i].length());
            }
            for (int i = 0; i < n; i++) {
                StringBuilder row = new StringBuilder(rows[i]);
                while (row.length() < longest) {
                    row.append('-');
                }
                rows[i] = row.toString();
            }
            return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultAlignmentDocument(sequences, rows, "", null, "left", ProgressListener.EMPTY)));
        }
    }

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
        // Registered once for the whole class, before any options are built, so the realign
        // options can offer this aligner.
        OperationRegistry.registerOperation(new LeftJustifyAligner());
    }

    private static AnnotatedPluginDocument alignment() {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("one", "AAC--GTT"), new DefaultNucleotideSequence("two", "AA-C-GTT")));
    }

    @Test
    public void optionsOfferTheAlignerOverTheWholeAlignment() throws Exception {
        RealignOptions options = (RealignOptions) new RealignRegionPlugin().getDocumentOperations()[0].getOptions(new SequenceSelection(), alignment());
        // An empty SequenceSelection gives the range of all 8 columns, 1 to 8.
        assertEquals(new RangeValue(1, 8), options.getRangeValue());
        Options alignerPages = options.getChildOptions().get("alignmentOptions");
        // Aligner option pages sit under the "alignmentOptions" child, keyed by each operation's
        // unique id.
        assertTrue(alignerPages.getChildOptions().containsKey(new LeftJustifyAligner().getUniqueId()));
    }

    /** Realigning is for licensed users only: without a license the operation stops before touching the alignment. */
    @Test
    public void realignmentIsRefusedWithoutLicense() throws Exception {
        AnnotatedPluginDocument alignment = alignment();
        DocumentOperation operation = new RealignRegionPlugin().getDocumentOperations()[0];
        RealignOptions options = (RealignOptions) operation.getOptions(new SequenceSelection(), alignment);
        // Columns 3 to 5 cover the gapped middle of both rows.
        options.setRangeValue(new RangeValue(3, 5));
        try {
            operation.performOperation(new AnnotatedPluginDocument[]{alignment}, ProgressListener.EMPTY, options);
            fail("the test setup has no license");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("only available"));
        }
    }
}
