/*
 * Turns each motif site feature into one "motif" annotation, with one interval per listed hit. For
 * each accepted line the base class gathers the feature text and calls parseFeature. parseMotifs
 * then reads a name, the motif sequence, a hit count, and pairs of location and strand flag.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses lines describing motifs.
 * These are of the form
 * <pre>
 * COMMENT CMSite "YTMC" ???? # (by 1) 3 [46 0] [102 0] [163 0]
 * or
 * COMMENT     (object (CMSite) "CATG" "" ???? # (by 1) 4 [111 0] [163 0] [219 0] [365 0]
 * </pre>
 *
 * The quantity of fields is variable, making feature parsing fragile
 */
class MotifFeatureParser extends FeatureParser {
    private final String motifMarker = "CMSite";

    @Override
    boolean accepts(String firstLine) {
        // The marker can appear anywhere in the line, so the base class keeps consuming lines
        // while they mention it.
        return firstLine.contains(motifMarker);
    }

    @Override
    protected List<SequenceAnnotation> parseFeature(FeatureLine feat, int sequenceLength)
            throws IOException, DocumentImportException {
        List<SequenceAnnotation> anns = parseMotifs(feat.text, sequenceLength);
        return anns;
    }

    protected List<SequenceAnnotation> parseMotifs(String feat, int sequenceLength) throws
            IOException, DocumentImportException {
        int start = feat.indexOf(motifMarker);
        if (start == -1) {
            throw new DocumentImportException("No " + motifMarker + " in " + feat);
        }
        // Everything up to and including the marker is dropped. After that, token 0 must be the
        // quoted name and token 1 the quoted motif sequence; token 2 is never read.
        feat = feat.substring((start + motifMarker.length())).trim();
        List<String> parts = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile(" "), feat);

        if (parts.size() < 9) {
            throw new DocumentImportException("Incomplete motif");
        }
        String name = unquote(parts.get(0));
        String dna = unquote(parts.get(1));

        SequenceAnnotation hit = new SequenceAnnotation(name, "motif");
        int dnaLen = dna.length();
        int cnt = VectorNtiUtils.parseInt(parts.get(3));
        // each hit is a location followed by a strand flag
        for (int i = 4; i < 4 + (2 * cnt); i += 2) {
            int loc = VectorNtiUtils.parseInt(parts.get(i));
            // Each hit spans the motif's length from its location; for example, motif "CATG" at
            // 111 covers 111 to 114.
            hit.addInterval(VectorNtiUtils.createInterval(loc, loc + dnaLen - 1, VectorNtiUtils.isReverse(parts.get(i + 1)), sequenceLength));
        }
        // With a count of zero the annotation has no intervals, and the base class drops it.
        return Collections.singletonList(hit);
    }

    @Override
    protected int fieldCount() {
        // The base reader keeps appending lines until the text split on ')' gives more than one
        // token.
        return 1;
    }
}
