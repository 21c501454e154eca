/*
 * Turns result lines for one sequence and one strand into annotations. Each line gives a motif
 * annotation over the reported interval and, for plain-letter motifs, "mismatch" annotations over
 * runs where the sequence differs from the motif. Intervals are checked against the gap-free
 * residues, and an interval that runs past the end is read by wrapping round to the start. Lines
 * for the other strand or for unknown motif names give empty lists, and all annotations from one
 * line share an "annotation group" qualifier.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

class MotifAnnotator {
    private final SequenceDocument document;
    private final boolean reverse;
    private final MotifFile motifFile;
    /**
     * A gap-free copy of the residues. All bounds checks and substring reads below use it, not the
     * gapped document string.
     */
    private final CharSequence sequence;

    MotifAnnotator(SequenceDocument document, boolean reverse, MotifFile motifFile) {
        this.document = document;
        this.reverse = reverse;
        this.motifFile = motifFile;
        sequence = SequenceUtilities.removeGaps(document.getSequenceString());
    }

    /**
     * Turns one result line into a motif annotation plus annotations for its mismatching stretches.
     */
    List<SequenceAnnotation> findAnnotations(String line) throws DocumentOperationException {
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        FuzzResultLine resultLine = new FuzzResultLine(line);
        // Lines reported for the other strand return an empty list.
        if(this.reverse != resultLine.isReverse()) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval searchInterval = createSearchInterval(resultLine.getStart(), resultLine.getEnd());
        // Rejects intervals lying wholly outside 1..length. An interval that only overhangs the
        // end is kept and read with wrap-around in getSequenceFor.
        if(searchInterval.getMinimumIndex() > sequence.length() || searchInterval.getMaximumIndex() <= 0) {
            return annotationList;
        }
        String motifName = resultLine.getMotif();
        // A motif name that the motif file does not know produces no annotations at all.
        MotifPattern motifPattern = motifFile.getMotif(motifName);
        if(motifPattern != null) {
            annotationList.add(createAnnotation(searchInterval, motifPattern, resultLine));
            annotationList.addAll(findMatches(searchInterval, motifPattern));

            for (SequenceAnnotation annotation : annotationList) {
                annotation.addQualifier("annotation group", motifPattern.patternText+": "+searchInterval.toString());
            }
        }

        return annotationList;
    }

    private List<SequenceAnnotation> findMatches(SequenceAnnotationInterval searchInterval, MotifPattern pattern) {
        List<SequenceAnnotation> matchAnnotations = new NullIgnoringList<SequenceAnnotation>();
        CharSequence searchSequence = getSequenceFor(searchInterval);
        int currentIndex = 0;
        // Scans the region from left to right, jumping past each mismatch run found. For example,
        // a three-letter run found at index 2 makes the next check start at 5.
        while(currentIndex < searchSequence.length()) {
            SequenceAnnotation annotation = createMatchAnnotation(pattern, searchSequence, searchInterval.getFrom(), currentIndex);
            if(annotation != null) {
                //length of mismatch is subsequence length
                currentIndex += annotation.getIntervals().get(0).getLength();
            }
            else {
                //advance one base
                currentIndex += 1;
            }
            matchAnnotations.add(annotation);
        }
        return matchAnnotations;
    }

    private SequenceAnnotation createMatchAnnotation(MotifPattern motifPattern, CharSequence searchSequence, int start, int currentIndex) {
        String motif = motifPattern.regex;
        //only do mismatches for plain letter motifs.
        if (!motif.matches("^[a-zA-Z]+$")) return null;

        // The matcher returns the run of disagreeing characters that starts at currentIndex; an
        // empty result means the characters there agree.
        String subSequence = new MotifMatcher(motif, searchSequence, currentIndex).getMatchedText();
        //RNA motifs show U instead of T.
        if(motifPattern.isRna) {
            subSequence = subSequence.replace("T", "U");
        }
        if ("".equals(subSequence)) {
            return null;
        }
        SequenceAnnotation result = createMismatchAnnotation(start, currentIndex, subSequence);
        result.addQualifier("Motif", motifPattern.regex);
        return result;
    }

    private class MotifMatcher {
        StringBuilder matched = new StringBuilder();
        private final String pattern;
        private final CharSequence sequence;

        MotifMatcher(String pattern, CharSequence sequence, int currentIndex) {
            this.pattern = pattern;
            this.sequence = sequence;
            // Collection stops at the first agreeing position or at the end of the pattern, so a
            // run is contiguous and never longer than the motif.
            for(int i = currentIndex; i < pattern.length(); i++) {
                if (matchesAt(i)) {
                    matched.append(pattern.charAt(i));
                }else {
                    break;
                }
            }
        }

        String getMatchedText() {
            return matched.toString();
        }

        // true where pattern and sequence disagree, so the collected text is a run of mismatches
        private boolean matchesAt(int i) {
            State patternState = getState(this.pattern.charAt(i));
            State sequenceState = getState(this.sequence.charAt(i));
            // A character with no known state, on either side, counts as a mismatch.
            return patternState == null || sequenceState == null || !SequenceUtilities.isStateAssignableFrom(patternState, sequenceState);
        }
    }

    /**
     * Converts the 1-based inclusive interval to 0-based substring bounds, so interval 3..5 reads
     * indexes 2 to 4. An interval past the end wraps: on a length-10 sequence, 9..12 reads
     * positions 9 and 10, then 1 and 2.
     */
    private CharSequence getSequenceFor(SequenceAnnotationInterval searchInterval) {
        CharSequence searchSequence;

        if(searchInterval.getMaximumIndex() > this.sequence.length()) {
            String firstHalf = this.sequence.subSequence(
                    searchInterval.getMinimumIndex() - 1,
                    this.sequence.length()
            ).toString();

            String secondHalf = this.sequence.subSequence(
                    0,
                    searchInterval.getLength() - firstHalf.length()
            ).toString();

            searchSequence = firstHalf + secondHalf;
        }else {
            try {
                searchSequence = this.sequence.subSequence(
                        searchInterval.getMinimumIndex() - 1,
                        searchInterval.getMaximumIndex()
                );
            }catch (StringIndexOutOfBoundsException e) {
                // Out-of-range bounds give null instead of an exception, and null skips the
                // reverse complement below.
                searchSequence = null;
            }
        }
        if(searchSequence != null && searchInterval.getFrom() > searchInterval.getTo()) {
            // An interval whose from exceeds its to is read reverse-complemented.
            searchSequence = SequenceUtilities.reverseComplement(searchSequence);
        }
        return searchSequence;
    }

    private SequenceAnnotation createAnnotation(SequenceAnnotationInterval interval, MotifPattern motifPattern, FuzzResultLine resultLine) throws DocumentOperationException {
        String annotationName = motifPattern.name;
        SequenceAnnotation annotation = new SequenceAnnotation(motifPattern.patternText, annotationName, new SequenceAnnotationInterval[]{interval});
        // The mismatch count comes from the result line, not from the mismatch scan, and it also
        // drives the identity percentage.
        int mismatches = resultLine.getMismatches();
        annotation.addQualifier("Mismatches", ""+mismatches);
        annotation.addQualifier("% Identity", percentIdentity(interval.getLength(), mismatches));
        annotation.addQualifier("Motif", motifPattern.regex);
        return annotation;
    }

    private SequenceAnnotation createMismatchAnnotation(int start, int currentOffset, String match) {
        return new SequenceAnnotation(match, "mismatch", new SequenceAnnotationInterval[]{createInterval(start, currentOffset, match.length())});
    }

    private SequenceAnnotationInterval createInterval(int start, int offset, int length) {
        // Maps a run offset into sequence coordinates, stepping backward on the reverse strand.
        // Start 100, offset 2 and length 3 give 102..104 forward and 96..98 reverse, with the
        // smaller bound always stored first.
        int strand = reverse ? -1 : 1;
        int regionStart = start + offset * strand;

        int regionEnd = start + (offset + length - 1) * strand;
        return new SequenceAnnotationInterval(Math.min(regionStart, regionEnd), Math.max(regionStart, regionEnd), SequenceAnnotationInterval.Direction.none);
    }

    private static String percentIdentity(int length, int mismatches) {
        // Length 8 with 1 mismatch gives 87.5. Length 10 with 1 mismatch gives exactly 90, which
        // prints as "90" without a decimal.
        double percentIdentity = 100.0 * (length - mismatches) / length;
        return percentIdentity == (int) percentIdentity ? Integer.toString((int) percentIdentity) : ""+percentIdentity;
    }

    private SequenceAnnotationInterval createSearchInterval(int start, int end) {
        return new SequenceAnnotationInterval(start, end, reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    private State getState(char c) {
        // The sequence type is checked for each character; any type other than nucleotide uses
        // amino-acid states.
        return SequenceUtilities.getSequenceType(document) == SequenceType.NUCLEOTIDE ? Nucleotides.getState(c) : AminoAcids.getState(c);
    }

}
