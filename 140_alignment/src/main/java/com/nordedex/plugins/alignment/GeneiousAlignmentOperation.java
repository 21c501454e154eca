/*
 * Exposes the built-in aligner as an alignment operation: it supplies options, runs alignments,
 * scores pairwise results and post-processes the resulting document. align delegates to Aligner
 * through a progress listener that adds a tip, and it rejects a result whose first row is empty.
 * getScore handles at most two sequences and extends the scoring matrix with every non-gap
 * character present. wrapOperation decorates the host's operation. After the wrapped operation
 * runs with this class's options, the first resulting alignment records the free end gaps setting
 * and has a trailing " (modified)" removed from its name.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.scores.Scores;
import jebl.util.ProgressListener;

public class GeneiousAlignmentOperation extends NordedexAlignmentOperation {

    public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
        // Every alphabet is accepted.
        return true;
    }

    public String getUniqueIdPrefix() {
        return "Geneious";
    }

    public String getInternalName() {
        return "Geneious_Alignment";
    }

    public String getName() {
        return "Geneious";
    }

    public String getDescription() {
        return "Align sequences using the implementation built in to " + ProductInfo.getProductName();
    }

    /**
     * @return true if this operation should only be available to licensed users
     */
    public boolean isLicensedOnly() {
        return false;
    }

    /**
     * Sort order of this alignment's tab in the dialog.  Larger values are sorted to the right.
     *
     * @return sorting order of tabs.
     */
    public double getTabPosition() {
        return 0.1;
    }

    public boolean isRefine(Options options) {
        // Throws ClassCastException if the options were not created by one of this class's
        // getOptions methods.
        return ((GeneiousAlignmentOptions) options).isRefine();
    }

    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        return null;
    }


    public Double getScore(List<CharSequence> alignedSequences, Options genericOptions) {
        // Only alignments of two or fewer sequences are scored; for example, three aligned rows
        // yield null while two rows get a score.
        if(alignedSequences.size() > 2) {
            return null;
        }
        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions)genericOptions;
        CharSequence[] sequences = alignedSequences.toArray(new CharSequence[alignedSequences.size()]);
        // Scores with the matrix selected by scoreType, extended with the observed characters, and
        // uses the configured gap open and extend penalties and the free end gaps flag.
        return DefaultAlignmentDocument.calculateScore(
                Scores.includeAdditionalCharacters(
                        options.getScores(options.scoreType), collectDistinctCharacters(alignedSequences)
                ),
                sequences, options.getGapOpenPenalty(), options.getGapExtendPenalty(), options.isFreeEndGaps(), false
        );
    }

    /**
     * Each distinct character left after gap removal is collected once, in HashSet iteration
     * order, so the order is unspecified. For example, ["AC-G", "A-CT"] gives A, C, G and T in
     * some order. An empty list gives an empty string.
     */
    private static String collectDistinctCharacters(List<CharSequence> ss) {
        Set<Character> soFar = new HashSet<Character>();
        for (CharSequence s : ss) {
            s = SequenceUtilities.removeGaps(s);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                soFar.add(c);
            }
        }
        StringBuilder result = new StringBuilder();
        for (Character c : soFar) {
            result.append(c);
        }
        return result.toString();
    }

    /** @noinspection deprecation*/
    public Options getOptions(SequenceDocument.Alphabet alphabet, boolean pairwise, boolean isSingleAlignment) {
        // The refine option is offered only for multiple alignments; the same flag fills both the
        // second and the fourth constructor arguments.
        boolean addRefineOption = !pairwise;
        return new GeneiousAlignmentOptions(alphabet,
                addRefineOption,
                isSingleAlignment, addRefineOption, false, null);
    }

    public Options getOptions(AlignmentOperation.InputProperties inputProperties) throws DocumentOperationException {
        // This flag is true only when the input is not pairwise, as with addRefineOption in the
        // other overload; here the input properties are also passed on.
        boolean allowPairwiseAlignment = !inputProperties.isPairwise();
        return new GeneiousAlignmentOptions(inputProperties.getAlphabet(),
                allowPairwiseAlignment, inputProperties.isSingleAlignment(), allowPairwiseAlignment, false, inputProperties);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // General options carry no alphabet and no input properties, and they enable both flags
        // that the overloads derive from non-pairwise input.
        return new GeneiousAlignmentOptions(null, true, false, true, false, null);
    }

    public List<CharSequence> align(SequenceDocument.Alphabet alphabet,
                                    List<CharSequence> sequences, Options options, ProgressListener progress) throws DocumentOperationException {

        // Wraps the caller's listener so that a tip suggesting other aligners is shown; the value
        // 30 is passed through unchanged to TipProgressListener.
        ProgressListener newProgress = new TipProgressListener(progress, 30,
            "<br><br><b>Tip:</b> Try the MUSCLE or MAFFT options for faster alignment.");
        List<CharSequence> result = Aligner.alignSequences(alphabet, sequences, options, newProgress);
        // An empty first row is treated as a failed alignment, while a null or empty result list
        // is returned unchanged.
        if(result != null && result.size() > 0 && result.get(0).length() == 0) {
            throw new DocumentOperationException("No alignment found");
        }
        return result;
    }

    @Override
    public DocumentOperation wrapOperation(DocumentOperation op) {
        return new DocumentOperationWrapper(op) {
            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // The post-processing below assumes the returned list holds at least one document
                // and that its content is a DefaultAlignmentDocument.
                List<AnnotatedPluginDocument> docs= super.performOperation(annotatedDocuments, progressListener, options);
                // Options from other aligners skip the post-processing entirely.
                if(options instanceof GeneiousAlignmentOptions) {
                    //Set the free end gap property of the resulting alignment
                    ((DefaultAlignmentDocument)docs.get(0).getDocument()).setFreeEndGapAlignment(((GeneiousAlignmentOptions) options).isFreeEndGaps());
                    stripModifiedSuffix(docs.get(0));
                }
                return docs;
            }

            // Both capability checks are delegated to the wrapped operation rather than taken from
            // this class.
            @Override
            public boolean canRunOnLocalGeneious() {
                return op.canRunOnLocalGeneious();
            }

            @Override
            public boolean canRunOnGeneiousServer() {
                return op.canRunOnGeneiousServer();
            }
        };
    }

    public boolean canRunOnGeneiousServer() {
        return true;
    }

    private static void stripModifiedSuffix(AnnotatedPluginDocument doc) {
        // The document is saved before its name is checked; a name without the suffix is left as
        // is, while "Alignment (modified)" becomes "Alignment".
        doc.saveDocument();
        String suffix = " (modified)";
        String name = doc.getName();
        if(name.endsWith(suffix)) {
            doc.setName(name.substring(0, name.length() - suffix.length()));
        }
    }

    @Override
    public boolean preserveSequenceOrder(Options options) {
        return true;
    }
}
