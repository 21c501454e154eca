/*
 * Holds one growing primer match: its 0-based start in the searched sequence, the primer
 * characters appended so far, a count of real bases, and the indices at which mismatches were
 * appended. PrimerSearcher grows candidates one position at a time, copying them whenever a path
 * branches. It then turns finished ones into SequenceRegion results.
 */
package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.primerDesign.SequenceRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PrimerCandidate {

    private final int start;
    private final StringBuilder bases;
    private int length;
    private ArrayList<Integer> gapPositions = new ArrayList<Integer>();

    PrimerCandidate(int start, char aChar, boolean match) {
        this.start = start;
        bases = new StringBuilder();
        append(aChar, match);
    }

    /**
     * Copies the builder contents and the mismatch list, so branches extended from one candidate
     * never share mutable state.
     */
    PrimerCandidate(PrimerCandidate candidate) {
        start = candidate.start;
        bases = new StringBuilder();
        bases.append(candidate.bases.toString());
        length = candidate.length;
        gapPositions = new ArrayList<Integer>(candidate.gapPositions);
    }

    void append(char c, boolean match) {
        if (!match) {
            // Records the index in bases that this character is about to take. Gap characters also
            // occupy an index, so positions are offsets into the aligned string, not base counts.
            gapPositions.add(bases.length());
        }
        bases.append(c);
        length += countResidue(c);
    }

    public int getBaseCount() {
        return length;
    }

    public List<Integer> getGapPositions() {
        return Collections.unmodifiableList(gapPositions);
    }

    private int countResidue(char c) {
        return c == '-' ? 0 : 1;
    }

    SequenceRegion toCandidate() {
        String s = bases.toString();
        // Converts to a 1-based inclusive interval. For example, a start of 4 with 6 stored
        // characters gives 5–10; gap characters count toward the span.
        return new SequenceRegion(s, new SequenceAnnotationInterval(start + 1, start + s.length()), gapPositions);
    }
}
