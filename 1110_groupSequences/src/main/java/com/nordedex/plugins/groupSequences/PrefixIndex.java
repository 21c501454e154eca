/*
 * Indexes barcodes, each preceded by a fixed primer binding site sequence, so that the start of a
 * read can be matched to one barcode. add records each barcode's length and maps primer+barcode to
 * that barcode for exact lookup. When ambiguity is allowed, add also maps every string
 * PrimerAndLinkerFinder.a returns for that prefix, and marks strings claimed by two barcodes with
 * a shared sentinel. find tries exact prefixes first, then those mapped strings at the same
 * length, then at one base shorter or longer, and gives up as soon as it meets the sentinel.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.blast.PrimerAndLinkerFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a way to quickly find matches for a set of sequences given a query
 */
class PrefixIndex {

    public Match find(String query) {
        // Lengths come from a HashSet, so they are tried in its iteration order. Each one has the
        // primer length added: primer "AC" with barcode "GGTT" gives 6, and the query must be
        // strictly longer than that.
        for(int length : lengths) {
            length += primer.length();
            if(query.length() <= length) {
                continue;
            }
            // Uppercasing and the U-to-T swap let lowercase or RNA reads match the stored keys:
            // "acggttaaa" becomes "ACGGTTAAA", whose prefix "ACGGTT" hits the barcode and returns
            // length 6.
            query = query.toUpperCase().replace('U', 'T');
            String prefix = query.substring(0, length);
            Barcode barcode = exactMatches.get(prefix);
            if(barcode != null) {
                return new Match(barcode, length);
            }
        }

        // Without ambiguity, prefixMatches was never filled, so only exact prefixes can match.
        if(!allowAmbiguous) {
            return null;
        }

        for(int length : lengths) {
            length += primer.length();
            if(query.length() <= length) {
                continue;
            }
            query = query.toUpperCase().replace('U', 'T');
            String prefix = query.substring(0, length);
            Barcode barcode = prefixMatches.get(prefix);
            // Hitting the sentinel stops the search at once with no match, even if another length
            // might still match.
            if(barcode == AMBIGUOUS) {
                return null;
            }
            if(barcode != null) {
                return new Match(barcode, length);
            }
        }

        for(int length : lengths) {
            length += primer.length();
            if(query.length() <= length) {
                continue;
            }
            query = query.toUpperCase().replace('U', 'T');
            // Tolerates a one-base length difference; both substrings fit because the query is
            // strictly longer than length. A match on only one side wins, and when both sides
            // agree, the longer length is used.
            Barcode shorterPrefixMatch = prefixMatches.get(query.substring(0, length - 1));
            Barcode longerPrefixMatch = prefixMatches.get(query.substring(0, length + 1));
            if(shorterPrefixMatch == AMBIGUOUS || longerPrefixMatch == AMBIGUOUS) {
                return null;
            }
            if(shorterPrefixMatch == null && longerPrefixMatch != null) {
                return new Match(longerPrefixMatch, length + 1);
            }
            if(longerPrefixMatch == null && shorterPrefixMatch != null) {
                return new Match(shorterPrefixMatch, length - 1);
            }
            if(shorterPrefixMatch != null && shorterPrefixMatch == longerPrefixMatch) {
                return new Match(longerPrefixMatch, length + 1);
            }
        }

        return null;
    }

    public static class Match {
        /**
         * length is the number of query characters the match consumed, primer included.
         */
        Barcode sequence;
        int length;

        private Match(Barcode sequence, int length) {
            if(sequence == null) {
                throw new NullPointerException();
            }
            this.sequence = sequence;
            this.length = length;
        }
    }

    /**
     * Keeps barcodes in insertion order, and equal barcodes are stored once.
     */
    private Set<Barcode> sequences = new LinkedHashSet<Barcode>();

    private Map<String, Barcode> exactMatches = new HashMap<String, Barcode>();
    private Map<String, Barcode> prefixMatches = new HashMap<String, Barcode>();
    private Set<Integer> lengths = new HashSet<Integer>();

    private boolean allowAmbiguous;
    private String primer;

    /**
     * Sentinel compared by identity in add and find; find returns null on it, so it never ends up
     * in a Match.
     */
    private static Barcode AMBIGUOUS = new Barcode("BAD", "BAD", "BAD");

    public PrefixIndex(boolean allowAmbiguous, String primerBindingSiteSequence) {
        this.allowAmbiguous = allowAmbiguous;
        this.primer = primerBindingSiteSequence;
    }

    public void add(Barcode barcode) {
        String seq = barcode.getSequence();
        lengths.add(seq.length());
        sequences.add(barcode);
        // A later barcode with the same primer+sequence key replaces the earlier one in
        // exactMatches.
        exactMatches.put(primer + seq, barcode);
        if(allowAmbiguous) {
            String ambiguousPrefix = primer + barcode.getSequence();
            for (String s : (List<String>) (List) PrimerAndLinkerFinder.a(ambiguousPrefix, true, true, true)) {
                Barcode n = prefixMatches.get(s);
                // A string already mapped to any barcode, or to the sentinel, is remapped to the
                // sentinel, so find rejects it.
                if(n != null) {
                    prefixMatches.put(s, AMBIGUOUS);
                }
                else {
                    prefixMatches.put(s, barcode);
                }
            }

        }
    }

    public int size() {
        return sequences.size();
    }

    public Set<Barcode> getSequences() {
        return sequences;
    }

}
