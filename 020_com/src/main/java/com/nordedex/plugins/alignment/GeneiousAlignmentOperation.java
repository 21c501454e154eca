/*
 * Exposes the built-in alignment algorithm through the NordedexAlignmentOperation contract. It
 * accepts every alphabet, builds GeneiousAlignmentOptions from the caller's flags and hands the
 * alignment itself to c.a. Scoring and option descriptions use a scoring matrix that is widened
 * with every non-gap character found in the input. The wrapper returned by a(DocumentOperation)
 * first runs the wrapped operation, then writes the free-end-gap setting onto the resulting
 * alignment and saves it.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.f;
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

import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.scores.Scores;
import jebl.util.ProgressListener;

public class GeneiousAlignmentOperation extends NordedexAlignmentOperation {

    @Override
    public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
        return true;
    }

    @Override
    public String getUniqueIdPrefix() {
        return "Geneious";
    }

    @Override
    public String a() {
        return "Geneious_Alignment";
    }

    @Override
    public String getName() {
        return f.c();
    }

    @Override
    public String getDescription() {
        return "Align sequences using the implementation built in to " + f.c();
    }

    @Override
    public boolean isProOnly() {
        return false;
    }

    @Override
    public double getTabPosition() {
        return 0.1;
    }

    @Override
    public boolean isRefine(Options options) {
        return ((GeneiousAlignmentOptions) options).a();
    }

    @Override
    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        return null;
    }

    @Override
    public Double getScore(List<CharSequence> alignment, Options options) {
        // Only pairwise inputs are scored, so three or more sequences yield null; zero or one
        // sequence still reach calculateScore.
        if (alignment.size() > 2) {
            return null;
        }
        GeneiousAlignmentOptions alignmentOptions = (GeneiousAlignmentOptions) options;
        CharSequence[] alignmentArray = alignment.toArray(new CharSequence[alignment.size()]);
        // The base scores are extended with the input's own distinct characters, so residues
        // outside the base set can still be scored; the same b() value fills both of its argument
        // slots.
        return DefaultAlignmentDocument.calculateScore(
                Scores.includeAdditionalCharacters(alignmentOptions.a(), getDistinctCharacters(alignment)),
                alignmentArray, alignmentOptions.a(), alignmentOptions.b(), alignmentOptions.b(), false);
    }

    /**
     * Gathers each distinct non-gap character across all sequences; for example "AC-G" and "A-GT"
     * give the four letters A, C, G, T. The order follows HashSet iteration and is unspecified,
     * and an empty list gives "".
     */
    private static String getDistinctCharacters(List<CharSequence> alignment) {
        Set<Character> charactersSet = new HashSet<Character>();
        for (CharSequence seq : alignment) {
            CharSequence noGaps = SequenceUtilities.removeGaps(seq);
            for(int i = 0; i < noGaps.length(); i++) {
                charactersSet.add(noGaps.charAt(i));
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (Character character : charactersSet) {
            stringBuilder.append(character);
        }
        return stringBuilder.toString();
    }

    @Override
    public String getAlignmentOptionsDescription(List<CharSequence> alignment, Options options) {
        GeneiousAlignmentOptions geneiousAlignmentOptions = (GeneiousAlignmentOptions)options;
        Scores scores = null;
        // Estimated scores are computed only when c() is true, by building a BartonSternberg
        // aligner over the extended matrix and reading its estimate; otherwise a(null) builds the
        // description.
        if(geneiousAlignmentOptions.c()) {
            Scores customScores = Scores.includeAdditionalCharacters(geneiousAlignmentOptions.a(),
                    getDistinctCharacters(alignment));
            BartonSternberg defaultScores = new BartonSternberg(customScores,
                    geneiousAlignmentOptions.a(), geneiousAlignmentOptions.b(),
                    geneiousAlignmentOptions.a(), geneiousAlignmentOptions.b(),
                    geneiousAlignmentOptions.e());
            scores = defaultScores.getEstimatedScores();
        }
        return geneiousAlignmentOptions.a(scores);
    }

    @Override
    public Options getOptions(SequenceDocument.Alphabet alphabet, boolean alignOnlyUngappedPortionsOfEachSequence,
                              boolean preserveSequenceOrder) {
        // The first and fourth flags are both the negation of
        // alignOnlyUngappedPortionsOfEachSequence, so asking for ungapped portions only turns both
        // off; the last flag is always false.
        return new GeneiousAlignmentOptions(alphabet, !alignOnlyUngappedPortionsOfEachSequence, preserveSequenceOrder,
                                            !alignOnlyUngappedPortionsOfEachSequence, false);
    }

    @Override
    public List<CharSequence> align(SequenceDocument.Alphabet type, List<CharSequence> sequences, Options options,
                        ProgressListener progress) throws DocumentOperationException {
        // The sequences, options and progress listener are passed to c.a unchanged, and its result
        // is returned as is.
        return c.a(type, sequences, options, progress);
    }

    @Override
    public DocumentOperation a(final DocumentOperation documentOperation) {
        // The anonymous wrapper forwards the local and server capability checks to the wrapped
        // operation, so wrapping does not change where it may run.
        return new DocumentOperationWrapper(documentOperation) {
            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                                  ProgressListener progressListener, Options options) throws DocumentOperationException {
                List<AnnotatedPluginDocument> annotatedPluginDocuments = super.performOperation(annotatedDocuments,
                        progressListener, options);
                // Only runs with GeneiousAlignmentOptions are post-processed; the first result
                // must exist and be a DefaultAlignmentDocument, or the get or the cast throws.
                if(options instanceof GeneiousAlignmentOptions) {
                    //set free end gaps
                    DefaultAlignmentDocument alignmentDocument = (DefaultAlignmentDocument)annotatedPluginDocuments.get(0).getDocument();
                    alignmentDocument.setFreeEndGapAlignment(((GeneiousAlignmentOptions)options).b());
                    // Saving comes after the flag is set, so the saved document carries the
                    // free-end-gap setting.
                    saveWithoutModifiedSuffix(annotatedPluginDocuments.get(0));
                }
                return annotatedPluginDocuments;
            }

            @Override
            public boolean canRunOnLocalGeneious() {
                return documentOperation.canRunOnLocalGeneious();
            }

            @Override
            public boolean canRunOnGeneiousServer() {
                return documentOperation.canRunOnGeneiousServer();
            }
        };
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    /**
     * The document is saved first, then a trailing " (modified)" is stripped from its name, e.g.
     * "My Alignment (modified)" becomes "My Alignment"; other names stay unchanged.
     */
    private static void saveWithoutModifiedSuffix(AnnotatedPluginDocument document) {
        document.saveDocument();
        String modifiedSuffix = " (modified)";
        String name = document.getName();
        if(name.endsWith(modifiedSuffix)) {
            document.setName(name.substring(0, name.length() - modifiedSuffix.length()));
        }
    }

    @Override
    public boolean preserveSequenceOrder(Options options) {
        return true;
    }
}
