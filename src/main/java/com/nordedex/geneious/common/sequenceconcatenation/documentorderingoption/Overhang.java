/*
 * Holds one end overhang of a sequence, its direction, and its match state against the
 * neighbouring end. matchWith sets that state on both ends at once, and clearMatchedness resets
 * only this end.
 */
package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

class Overhang {
    private final String sequence;
    private final boolean reverse;
    private Matchedness matchedness;

    static enum Matchedness {
        NOT_JOINED,
        MATCHES,
        DOESNT_MATCH
    }

    Overhang(final String sequence, final boolean reverse) {
        // Upper-casing makes the comparison in matchWith case-insensitive.
        this.sequence = sequence.toUpperCase();
        this.reverse = reverse;
        matchedness = Matchedness.NOT_JOINED;
    }

    String describe() {
        if (isBlunt()) {
            return " (blunt)";
        } else {
            return sequence + "(" + (reverse ? "rev" : "fwd") +")";
        }
    }

    boolean isBlunt() {
        return "".equals(sequence);
    }

    Matchedness getMatchedness() {
        return matchedness;
    }

    /**
     * Two ends match when their sequences are equal after U is read as T and, if they are not
     * blunt, their directions differ. For example, AGCU forward against AGCT reverse matches.
     * Equal directions, or a blunt end against a non-blunt one, mark both ends DOESNT_MATCH. Two
     * blunt ends match. A null argument resets only this end.
     */
    void matchWith(Overhang rightOverhang) {
        if (rightOverhang == null) {
            matchedness = Matchedness.NOT_JOINED;
        } else if (!Overhang.normalizeBases(sequence).equals(Overhang.normalizeBases(rightOverhang.sequence)) ||
                   (sequence.length() != 0 && reverse == rightOverhang.reverse))
        {
            matchedness = Matchedness.DOESNT_MATCH;
            rightOverhang.matchedness = Matchedness.DOESNT_MATCH;
        } else {
            matchedness = Matchedness.MATCHES;
            rightOverhang.matchedness = Matchedness.MATCHES;
        }
    }

    void clearMatchedness() {
        matchedness = Matchedness.NOT_JOINED;
    }

    private static String normalizeBases(String sequence) {
        return sequence.replace("U", "T");
    }
}
