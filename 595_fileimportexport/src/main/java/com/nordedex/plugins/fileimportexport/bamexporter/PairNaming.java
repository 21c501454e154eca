/*
 * Decides how two mate names relate and how each mate's name is written into SAM records. get
 * removes " (reversed)" markers and compares the names' two-character "/x" suffixes to pick a
 * constant. Each constant carries a NamingStrategy that builds the shared pair name, tells which
 * mate a name refers to, and formats a record's name. PairNameResolver makes this choice once for
 * a pair, then applies the chosen strategy to records using their pairing and strand flags.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import htsjdk.samtools.SAMRecord;

/**
 * FirstFirst, SecondFirst and UnknownFirst share a stem with /1-/2, /2-/1 or /?-/? suffixes.
 * Identical means equal names, NoMatch unrelated names, and NoMate a missing second name.
 */
public enum PairNaming {
    FirstFirst(new SuffixNaming()),
    SecondFirst(new SuffixNaming()),
    UnknownFirst(new SuffixNaming()),
    Identical(new UnchangedNaming()),
    NoMatch(new ConcatNaming()),
    NoMate(new UnchangedNaming());

    private final NamingStrategy getter;

    PairNaming(NamingStrategy getter) {
        this.getter = getter;
    }

    public static final String FIRST_SUFFIX = "/1";
    public static final String SECOND_SUFFIX = "/2";
    public static final String UNKNOWN_SUFFIX = "/?";
    /**
     * Joins the two names for NoMatch pairs; formatWithOrder splits on its first occurrence.
     */
    public static final String SEPARATOR = "%26";

    /**
     * Examples: ("r7/1","r7/2") gives FirstFirst, ("r7/2","r7/1") SecondFirst, ("r7/?","r7/?")
     * UnknownFirst, ("r7","r7") Identical, ("r7/1","r7") and ("a","b") NoMatch, and ("r7", null)
     * NoMate.
     */
    static PairNaming get(String nameA, String nameB) {
        nameA = deReverseSuffix(nameA);
        if(nameB !=null && nameB.endsWith(" (reversed)"))
            nameB =SequenceExtractionUtilities.getReversedSequenceName(nameB);

        if(nameB == null)
            return NoMate;
        if(!sameBeforeSuffix(nameA, nameB))
            return NoMatch;
        // Equal names ending in "/?" skip this branch and reach UnknownFirst below.
        if(nameA.equals(nameB) && !nameA.endsWith(UNKNOWN_SUFFIX)) {
            return Identical;
        }
        if(nameA.endsWith(FIRST_SUFFIX)) {
            return nameB.endsWith(SECOND_SUFFIX) ? FirstFirst : NoMatch;
        } else if(nameA.endsWith(SECOND_SUFFIX)) {
            return nameB.endsWith(FIRST_SUFFIX) ? SecondFirst : NoMatch;
        } else if(nameA.endsWith(UNKNOWN_SUFFIX) && nameB.endsWith(UNKNOWN_SUFFIX)) {
            return UnknownFirst;
        }
        return NoMatch;
    }

    /**
     * Resolves the pair naming once in the constructor; every later call reuses that result.
     */
    public static class PairNameResolver {
        private final String nameA;
        private final String nameB;
        private final PairNaming results;

        public PairNameResolver(String name1, String name2) {
            nameA = normalizeReversed(name1);
            nameB = normalizeReversed(name2);
            results = get(nameA, nameB); // throws NullPointerException if name1 is null
        }

        private String normalizeReversed(String name) {
            if(name == null) {
                return null;
            }
            return name.endsWith(" (reversed)") ? SequenceExtractionUtilities.getReversedSequenceName(name) : name;
        }

        /**
         * The suffix constants strip the suffix from nameA, Identical and NoMate return nameA, and
         * NoMatch joins both names with SEPARATOR. For example, ("r7/1","r7/2") gives "r7".
         */
        public String getName() {
            return results.getter.combine(nameA, nameB);
        }

        /**
         * Returns TRUE for a first mate, FALSE for a second and null when the strategy cannot
         * tell; Identical and NoMate always give null.
         */
        Boolean matchesName(String nameToCompare) {
            nameToCompare = deReverseSuffix(nameToCompare);
            return results.getter.pairOrderOf(getName(), nameToCompare);
        }

        /**
         * Example: for the pair ("r7/1","r7/2"), a paired record flagged second-of-pair gives
         * "r7/2" with isFirstInPair true and "r7/1" with it false. Unpaired records count as
         * first.
         */
        public String nameForRecord(SAMRecord record, boolean isFirstInPair) {
            Boolean isFirst;
            if(record.getReadPairedFlag()) {
                if(record.getFirstOfPairFlag()) {
                    isFirst = Boolean.TRUE;
                } else if(record.getSecondOfPairFlag()) {
                    isFirst = Boolean.FALSE;
                } else {
                    isFirst = null;
                }
            } else {
                isFirst = true;
            }
            // A record flagged paired but neither first nor second is treated as matching
            // isFirstInPair, so the order passed here is never null.
            String recordName = results.getter.formatWithOrder(getName(), isFirst == null || isFirst.booleanValue() == isFirstInPair);
            // mark the name as reversed when the named read lies on the negative strand
            if(isFirstInPair && record.getReadNegativeStrandFlag() || !isFirstInPair && record.getMateNegativeStrandFlag()) {
                recordName = SequenceExtractionUtilities.getReversedSequenceName(recordName);
            }
            return recordName;
        }
    }

    private interface NamingStrategy {
        String combine(String nameA, String nameB);
        Boolean pairOrderOf(String combinedName, String nameToCompare);
        String formatWithOrder(String combinedName, Boolean isFirst);
    }


    static String deReverseSuffix(String name) {
        if(name.endsWith(" (reversed)"))
            name = SequenceExtractionUtilities.getReversedSequenceName(name);
        return name;
    }

    private static boolean sameBeforeSuffix(String nameA, String nameB) {
        if(endsWithSuffix(nameA)) {
            return endsWithSuffix(nameB) && deSuffix(nameA).equals(deSuffix(nameB));
        } else {
            return !endsWithSuffix(nameB) && nameA.equals(nameB);
        }
    }

    private static boolean endsWithSuffix(String name) {
        // Any name longer than two characters whose second-to-last character is '/' counts. So
        // "r7/x" is suffixed, and a pair like ("r7/x","r7/y") ends as NoMatch.
        return name.length()> 2 && name.charAt(name.length() - 2)=='/';
    }

    /**
     * Assumes endsWithSuffix held, so the last two characters are the suffix.
     */
    private static String deSuffix(String name) {
        return name.substring(0, name.length()-2);
    }

    private static class SuffixNaming implements NamingStrategy {
        public String combine(String nameA, String nameB) {
            return deSuffix(nameA);
        }

        /**
         * Decides from the compared name's suffix alone; combinedName is not used.
         */
        public Boolean pairOrderOf(String combinedName, String nameToCompare) {
            if(nameToCompare.endsWith(FIRST_SUFFIX)) {
                return true;
            } else if(nameToCompare.endsWith(SECOND_SUFFIX)) {
                return false;
            } else {
                return null;
            }
        }

        public String formatWithOrder(String combinedName, Boolean isFirst) {
            // A null order gives the "/?" suffix.
            return combinedName + (isFirst==null ? UNKNOWN_SUFFIX : (isFirst ? FIRST_SUFFIX : SECOND_SUFFIX));
        }
    }

    private static class UnchangedNaming implements NamingStrategy {
        public String combine(String nameA, String nameB) {
            return nameA;
        }

        public Boolean pairOrderOf(String combinedName, String nameToCompare) {
            return null;
        }

        public String formatWithOrder(String combinedName, Boolean isFirst) {
            return combinedName;
        }
    }

    private static class ConcatNaming implements NamingStrategy {
        public String combine(String nameA, String nameB) {
            return nameA + SEPARATOR + nameB;
        }

        public Boolean pairOrderOf(String combinedName, String nameToCompare) {
            // True when the compared name, with any reversed marker removed, is the part before
            // the first SEPARATOR. For the pair ("a","b"), "a" gives true and "b" gives false.
            return combinedName.startsWith(deReverseSuffix(nameToCompare) + SEPARATOR);
        }

        public String formatWithOrder(String combinedName, Boolean isFirst) {
            // Callers must pass a non-null order. True returns the part before the first SEPARATOR
            // and false the part after it.
            assert isFirst != null;
            int separatorPos = combinedName.indexOf(SEPARATOR);
            return isFirst ?
                    combinedName.substring(0, separatorPos) :
                    combinedName.substring(separatorPos + SEPARATOR.length());
        }
    }
}
