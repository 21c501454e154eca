/*
 * Finds restriction-enzyme recognition sites in a nucleotide sequence, on both strands, and
 * reports each site as a forward-strand cut position. Each enzyme holds one or more site patterns.
 * A pattern is matched outwards from a candidate cut position: forwards from the cut offset, then
 * backwards from just before it, skipping gap characters and wrapping around a circular length
 * when one is given. Base comparison uses two 128×128 lookup tables built once from the nucleotide
 * states, one for strict containment and one for any overlap.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public class RestrictionEnzyme {

    public static final RestrictionEnzyme DAM           = new RestrictionEnzyme("Dam",   "Dam",   new SitePattern("GATC", 1));
    public static final RestrictionEnzyme DCM           = new RestrictionEnzyme("Dcm",   "Dcm",   new SitePattern("CCWGG", 1));
    public static final RestrictionEnzyme ECO_KI        = new RestrictionEnzyme("EcoKI", "EcoKI", new SitePattern("AACNNNNNNGTGC", 1), new SitePattern("GCACNNNNNNGTT", 2));

    public static List<RestrictionEnzyme> values() { 
        return Arrays.asList(DAM, DCM, ECO_KI);
    }
    
    /**
     * A recognition pattern together with the index of the pattern base that sits at the cut
     * position.
     */
    public static class SitePattern {
        private final String pattern;
        private final int cutOffset;

        /**
         * Create a site pattern
         *
         */
        public SitePattern(String pattern, int cutOffset) { 
            // Stored upper-case with U turned into T, so RNA and lower-case patterns match DNA
            // sequence.
            this.pattern = pattern.toUpperCase().replace('U', 'T');
            this.cutOffset = cutOffset;
        }

        public String getPattern() {
            return pattern;
        }

        public int getCutOffset() {
            return cutOffset;
        }
        
        /**
         * Tests every start position in [start, end) and returns the matching positions in scan
         * order; gap positions are never reported.
         */
        private Set<Integer> findMatches(CharSequence seq, int length, int start, int end, boolean acceptAmbiguous) {
            final Set<Integer> sites = new LinkedHashSet<Integer>();
            
            for(int i = start; i < end; i++) {
                if (baseAt(seq, wrapPosition(i, length)) == '-') {
                    continue;
                }

                if (matchesAt(seq, length, i, acceptAmbiguous)) {
                    sites.add(i);
                }
            }
            
            return sites;
        }
        
        /**
         * start is the cut position: pattern characters from cutOffset onwards are matched at
         * start and after it, and those before cutOffset are matched backwards from start - 1. For
         * "GATC" with offset 1, 'A' is matched at start, then 'T' and 'C' after it, then 'G'
         * before it.
         */
        private boolean matchesAt(CharSequence seq, int cycleLength, int start, boolean acceptAmbiguous) {
            int pos = start;
            for (int i = cutOffset; i < pattern.length(); i++) {
                pos = skipGaps(seq, pos, cycleLength, true);
                if (!matchesBase(seq, pos, this.pattern.charAt(i), acceptAmbiguous)) {
                    return false;
                }
                pos++;
            }
            // The backward pass begins just before the cut, so the base at start is not matched
            // twice.
            pos = start-1;
            for (int i = cutOffset-1; i >= 0; i--) {
                pos = skipGaps(seq, pos, cycleLength, false);
                if (!matchesBase(seq, pos, this.pattern.charAt(i), acceptAmbiguous)) {
                    return false;
                }
                pos--;
            }
            return true;
        }

        private int skipGaps(CharSequence seq, int pos, int cycleLength, boolean forward) {
            pos = wrapPosition(pos, cycleLength);
            // Caps the number of gap steps, so a stretch of gaps, including an all-gap circular
            // sequence, cannot loop forever.
            int safety = 100;
            while (pos >= 0 && pos < seq.length() && seq.charAt(pos) == '-' && safety-- > 0) {
                pos = wrapPosition(pos + (forward ? 1 : -1), cycleLength);
            }
            return pos;
        }

        private static boolean matchesBase(CharSequence seq, int pos, char restrictionBase, boolean acceptAmbiguous) {
            char seqBase = baseAt(seq, pos);
            // A strict match needs every possible base of the sequence character to be allowed by
            // the pattern; with acceptAmbiguous, sharing any one possible base is enough.
            return basesCompatible(seqBase, restrictionBase) || (acceptAmbiguous && basesOverlap(restrictionBase, seqBase));
        }
    }

    private static char baseAt(CharSequence seq, int i) {
        // Positions outside the sequence read as 'N'.
        return i >= 0 && i < seq.length() ? seq.charAt(i) : 'N';
    }

    public static char baseAtOffset(SequenceViewerModel align, int row, int offset) {
        return Character.toUpperCase(baseAt(align.sequenceData.getSequence(row), wrapPosition(offset, mappedPosition(align, row))));
    }

    public static int mappedPosition(SequenceViewerModel align, int row) {
        // Row -1, or the consensus row while the consensus is shown, uses the consensus length;
        // any other row uses its own sequence length.
        if (align.isConsensusShown() && (row == align.consensusRow.getIndex() || row == -1)) {
            return align.getConsensusLength();
        } else {
            return align.sequenceData.getSequenceLength(row);
        }
    }

    private static int wrapPosition(int pos, int sequenceLength) {
        // A zero or negative length leaves the position unwrapped; otherwise it is reduced into
        // [0, length), so with length 10, -1 becomes 9 and 12 becomes 2.
        if (sequenceLength > 0) {
            while (pos < 0) pos += sequenceLength;
            while (pos >= sequenceLength) pos -= sequenceLength;
        }
        return pos;
    }

    public RestrictionEnzyme(String name, String displayName, SitePattern... sitePatterns) {
        this.name = name;
        this.displayName = displayName;
        this.sites = Arrays.asList(sitePatterns);
    }

    public Set<Integer> findSites(CharSequence seq, int cycleLength, int start, int end, boolean acceptAmbiguous) {
        // Any part of the sequence beyond one full cycle is dropped before scanning.
        if (cycleLength > 0 && seq.length() > cycleLength) {
            seq = seq.subSequence(0, cycleLength);
        }
        
        // A linked set drops positions found on both strands and lists forward-strand hits first.
        final Set<Integer> sites = new LinkedHashSet<Integer>();

        for (SitePattern site : this.sites) {
            sites.addAll(site.findMatches(seq, cycleLength, start, end, acceptAmbiguous));
        }

        CharSequence revSeq = SequenceUtilities.reverseComplementAsDna(seq);
        // The scan window is mirrored onto the reverse complement: with length 10, start 2 and end
        // 5, the reverse scan covers [5, 8).
        int revStart = seq.length() - end;
        int revEnd = seq.length() - start;
        for (SitePattern site : this.sites) {
            for (Integer rev : site.findMatches(revSeq, cycleLength, revStart, revEnd, acceptAmbiguous)) {
                // Maps a reverse-strand position back to the forward strand: with length 10,
                // reverse position 6 becomes 3.
                int fwd = seq.length() - 1 - rev;
                sites.add(fwd);
            }
        }

        return sites;
    }

    private static boolean statesCompatible(State s1, State s2) {
        if (s1 == null || s2 == null || s1.isGap() || s2.isGap()) {
            return false;
        }
        // True when the second state's possible bases include all of the first's, so an exact base
        // fits an ambiguous pattern base but not the reverse.
        return s1.equals(s2) || s2.getCanonicalStates().containsAll(s1.getCanonicalStates());
    }
    
    private static boolean statesShareCanonical(State s1, State s2) {
        if (s1 == null || s2 == null || s1.isGap() || s2.isGap()) {
            return false;
        }
        for(State a : s1.getCanonicalStates()) {
            for(State b : s2.getCanonicalStates()) {
                if(a.equals(b)) return true;
            }
        }

        return false;        
    }
    
    private static final boolean[][] compatibleBases;
    private static final boolean[][] overlappingBases;
    static {
        // Characters with no nucleotide state keep all-false rows, and any pair involving one is
        // never compatible or overlapping.
        int N = 128; // lookup tables cover the ASCII range
        compatibleBases    = new boolean[N][N];
        overlappingBases   = new boolean[N][N];
        for (int i = 0; i < N; i++) {
            NucleotideState state1 = (NucleotideState) Nucleotides.getState((char)i);
            if (state1 == null) continue;
            for (int j = 0; j < N; j++) {
                NucleotideState state2 = (NucleotideState) Nucleotides.getState((char)j);
                compatibleBases[i][j] = statesCompatible(state1, state2);
                overlappingBases[i][j] = statesShareCanonical(state1, state2);
            }
        }
    }

    private static boolean basesCompatible(char base1, char base2) {
        // Characters outside the tables never match.
        if (base1 >= compatibleBases.length) return false;
        if (base2 >= compatibleBases.length) return false;
        return compatibleBases[base1][base2];
    }

    private static boolean basesOverlap(char base1, char base2) {
        if (base1 >= overlappingBases.length) return false;
        if (base2 >= overlappingBases.length) return false;
        return overlappingBases[base1][base2];
    }

    private final String name;
    private final String displayName;
    private final List<SitePattern> sites;

    /* Getters */

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<SitePattern> getSites() {
        return sites;
    }
}
