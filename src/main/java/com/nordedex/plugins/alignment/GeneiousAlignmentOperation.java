/*
 * Provides the application's built-in alignment algorithm through the host alignment operation
 * API. align delegates to Aligner with a progress listener that attaches a tip, and rejects an
 * empty first result. getScore recomputes a score for two-sequence alignments using the options'
 * scoring matrix and gap settings. wrapOperation post-processes the finished alignment document:
 * it records the free end gap setting, saves, and strips a trailing " (modified)" from the name.
 * The getOptions overloads all build GeneiousAlignmentOptions, and the casts in getScore, isRefine
 * and wrapOperation rely on receiving that type.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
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

    /**
     * Accepts every alphabet. getSupportedCharacters below returns null rather than a character
     * list.
     */
    public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
        return true;
    }

    public String getUniqueIdPrefix() {
        return "Geneious";
    }

    public String getAlgorithmId() {
        return "Geneious_Alignment";
    }

    public String getName() {
        return ProductInfo.getProductName();
    }

    public String getDescription() {
        return "Align sequences using the implementation built in to " + ProductInfo.getProductName();
    }

    public boolean isProOnly() {
        return false;
    }

    @Override
    public boolean isRefine(Options options) {
        return ((GeneiousAlignmentOptions) options).isRefine();
    }

    @Override
    public double getTabPosition() {
        return 0.1;
    }

    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        return null;
    }

    /**
     * Scores only pairwise alignments: with more than two sequences it returns null. The options'
     * scoring matrix is first extended with every distinct non-gap character in the inputs. The
     * score is then computed with the options' gap open, gap extension and free end gap settings.
     */
    public Double getScore(List<CharSequence> alignedSequences, Options _options) {
        if (alignedSequences.size() > 2) {
            return null;
        }
        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions) _options;
        CharSequence[] seqs = alignedSequences.toArray(new CharSequence[alignedSequences.size()]);
        Scores scorer = options.getScores(options.alphabet);
        scorer = Scores.includeAdditionalCharacters(scorer, uniqueCharacters(alignedSequences));
        return DefaultAlignmentDocument.calculateScore(
                scorer,
                seqs,
                options.getGapOpenPenalty(),
                options.getGapExtensionPenalty(),
                options.isFreeEndGaps(),
                false);
    }

    /**
     * Collects the distinct characters left after removing gaps. For example, AC-G and A-CT give
     * A, C, G and T. HashSet iteration order is unspecified, so the order of the returned
     * characters is not fixed.
     */
    private static String uniqueCharacters(List<CharSequence> alignedSequences) {
        Set<Character> chars = new HashSet<Character>();
        for (CharSequence alignedSequence : alignedSequences) {
            CharSequence ungappedSequence = SequenceUtilities.removeGaps(alignedSequence);
            for(int i = 0; i < ungappedSequence.length(); i++) {
                chars.add(ungappedSequence.charAt(i));
            }
        }

        StringBuilder builder = new StringBuilder();
        for (Character aChar : chars) {
            builder.append(aChar);
        }
        return builder.toString();
    }

    public Options getOptions(SequenceDocument.Alphabet alphabet, boolean multiplePairwise, boolean concatenatingMultipleAlignments) {
        // The second and fourth constructor arguments are both the negation of multiplePairwise,
        // so a multiple-pairwise run passes false for both.
        return new GeneiousAlignmentOptions(alphabet, !multiplePairwise, concatenatingMultipleAlignments, !multiplePairwise, false);
    }

    @Override
    public Options getOptions(InputProperties inputProperties) {
        // Maps the input properties onto the three-argument overload: alphabet, pairwise flag and
        // single-alignment flag.
        return getOptions(inputProperties.getAlphabet(), inputProperties.isPairwise(), inputProperties.isSingleAlignment());
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Uses a null alphabet, with the same flags that a non-pairwise call without concatenation
        // passes.
        return new GeneiousAlignmentOptions(null, true, false, true, false);
    }

    public List<CharSequence> align(SequenceDocument.Alphabet als, List<CharSequence> seq, Options options, ProgressListener listener) throws DocumentOperationException {
        // Wraps the caller's listener with a delay value of 30 and a tip message, then passes the
        // wrapper to the aligner.
        listener = new DelayedMessageProgressListener(listener, 30, "<br><br><b>Tip:</b> Try the MUSCLE or MAFFT options for faster alignment.");
        List<CharSequence> list = Aligner.alignSequences(als, seq, options, listener);
        // A null or empty result passes through unchanged. A non-empty result whose first sequence
        // has length 0 is reported as no alignment found.
        if (list != null && list.size() > 0 && list.get(0).length() == 0) {
            throw new DocumentOperationException("No alignment found");
        }
        return list;
    }

    @Override
    public boolean preserveSequenceOrder(Options options) {
        return true;
    }

    public DocumentOperation wrapOperation(final DocumentOperation wrapped) {
        // Runs the wrapped operation unchanged, then post-processes only when the options are
        // GeneiousAlignmentOptions. In that case the first result must hold a
        // DefaultAlignmentDocument. Server and local capability checks are delegated to the
        // wrapped operation.
        return new DocumentOperation.Wrapper(wrapped) {
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                List<AnnotatedPluginDocument> results = super.performOperation(annotatedDocuments, progressListener, options);
                if (options instanceof GeneiousAlignmentOptions) {
                    ((DefaultAlignmentDocument)results.get(0).getDocument()).setFreeEndGapAlignment(((GeneiousAlignmentOptions)options).isFreeEndGaps());
                    // Runs after the free end gap flag is set, so the save includes it.
                    saveAndClearModifiedSuffix(results.get(0));
                }
                return results;
            }

            public boolean canRunOnLocalGeneious() {
                return wrapped.canRunOnLocalGeneious();
            }

            public boolean canRunOnGeneiousServer() {
                return wrapped.canRunOnGeneiousServer();
            }
        };
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    /**
     * Saves first, then removes a trailing " (modified)". For example, "Alignment (modified)"
     * becomes "Alignment", and names without that suffix are left as they are.
     */
    private static void saveAndClearModifiedSuffix(AnnotatedPluginDocument result) {
        result.saveDocument();
        String modifiedSuffix = " (modified)";
        String currentName = result.getName();
        if(currentName.endsWith(modifiedSuffix)) {
            result.setName(currentName.substring(0, currentName.length() - modifiedSuffix.length()));
        }
    }
}
