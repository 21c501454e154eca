/*
 * Classifies how two mate names relate, so a pair can be held under one shared name and each SAM
 * record's read and mate names rebuilt from it. get strips the " (reversed)" marker and picks a
 * constant. Each constant carries a NamingStrategy that derives the shared name, tells which mate
 * a name is, and turns the shared name back into one mate's name. NamePair ties these together for
 * one pair. nameForRecord picks the mate from the record's pair flags and re-adds the reversed
 * marker for negative-strand reads.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import net.sf.samtools.SAMRecord;

public enum PairNaming {
    FirstFirst(new SuffixNaming()),
    SecondFirst(new SuffixNaming()),
    UnknownFirst(new SuffixNaming()),
    Identical(new IdenticalNaming()),
    NoMatch(new SeparatorNaming()),
    NoMate(new IdenticalNaming());

    /**
     * Strategy shared by constants with the same naming style: three use suffix naming, two use
     * identical naming, and one uses the separator.
     */
    private final NamingStrategy getter;

    /**
     * These suffixes are two characters long, which endsWithSuffix and deSuffix rely on.
     */
    public static String FIRST_SUFFIX = "/1";
    public static String SECOND_SUFFIX = "/2";
    public static String UNKNOWN_SUFFIX = "/?";
    /**
     * Joins two unrelated mate names into one pair name and is searched for again to split them.
     */
    public static final String SEPARATOR = "%26";

    PairNaming(NamingStrategy getter) {
        this.getter = getter;
    }

    /**
     * Determines the naming pattern for the names of two mates
     */
    static PairNaming get(String firstName, String secondName) {
        // firstName must be non-null. Only secondName may be null, which yields NoMate. Examples:
        // "r/1" with "r/2" gives FirstFirst, "r" with "r" gives Identical, "r/?" with "r/?" gives
        // UnknownFirst, and "a" with "b" gives NoMatch.
        firstName = deReverseSuffix(firstName);
        if(secondName != null && secondName.endsWith(" (reversed)")) {
            secondName = SequenceExtractionUtilities.getReversedSequenceName(secondName);
        }

        if(secondName == null) {
            return NoMate;
        }
        if(!sameBeforeSuffix(firstName, secondName)) {
            return NoMatch;
        }
        // Equal "/?" names are excluded here so they fall through to UnknownFirst; equal "r/1"
        // names count as Identical.
        if(firstName.equals(secondName) && !firstName.endsWith(UNKNOWN_SUFFIX)) {
            return Identical;
        }
        if(firstName.endsWith(FIRST_SUFFIX)) {
            return secondName.endsWith(SECOND_SUFFIX) ? FirstFirst : NoMatch;
        }
        if(firstName.endsWith(SECOND_SUFFIX)) {
            return secondName.endsWith(FIRST_SUFFIX) ? SecondFirst : NoMatch;
        }
        return firstName.endsWith(UNKNOWN_SUFFIX) && secondName.endsWith(UNKNOWN_SUFFIX) ? UnknownFirst : NoMatch;
    }

    public static class NamePair {

        private final String name1; //name1 and name2 don't contain (reversed) because we have it as a flag, we just remove it when constructing.
        private final String name2;
        private final PairNaming naming;

        public NamePair(String name1, String name2) {
            this.name1 = normaliseReversed(name1);
            this.name2 = normaliseReversed(name2);
            this.naming = PairNaming.get(this.name1, this.name2);
        }

        private String normaliseReversed(String name) {
            if(name == null) {
                return null;
            }
            return name.endsWith(" (reversed)") ? SequenceExtractionUtilities.getReversedSequenceName(name) : name;
        }

        public String getDisplayName() {
            return naming.getter.getPairName(name1, name2);
        }

        /**
         * Returns null when the strategy cannot tell which mate the name belongs to, as with
         * identical naming.
         */
        Boolean matchesName(String name) {
            return naming.getter.isFirstMate(getDisplayName(), deReverseSuffix(name));
        }

        /**
         * Creates a readname suitable for writing into a SAMRecord.
         * @param forward true for the name of the record's own read, false for the name of its mate
         */
        public String nameForRecord(SAMRecord record, boolean forward) {
            // firstPair is true for an unpaired record or the first of a pair, false for the
            // second, and null for a paired record with neither flag set.
            Boolean firstPair;
            if(record.getReadPairedFlag() && !record.getFirstOfPairFlag()) {
                firstPair = record.getSecondOfPairFlag() ? false : null;
            }
            else {
                firstPair = true;
            }
            // An unknown firstPair always passes true. For a second-of-pair record under suffix
            // naming, its own name gets "/2" (forward true) and its mate's name gets "/1" (forward
            // false).
            String name = naming.getter.applyOrientation(getDisplayName(), firstPair == null || firstPair == forward);
            // The marker follows the strand flag of whichever read is being named: the record's
            // own read or its mate.
            if(forward && record.getReadNegativeStrandFlag() || !forward && record.getMateNegativeStrandFlag()) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
            }
            return name;
        }
    }

    static String deReverseSuffix(String name) {
        if(name.endsWith(" (reversed)")) {
            name = SequenceExtractionUtilities.getReversedSequenceName(name);
        }
        return name;
    }

    private static boolean sameBeforeSuffix(String firstName, String secondName) {
        if(endsWithSuffix(firstName)) {
            return endsWithSuffix(secondName) && deSuffix(firstName).equals(deSuffix(secondName));
        }
        return !endsWithSuffix(secondName) && firstName.equals(secondName);
    }

    private static boolean endsWithSuffix(String name) {
        // Any name longer than two characters with '/' as its second-to-last character counts, so
        // "r/x" does too, while "/1" alone does not.
        return name.length() > 2 && name.charAt(name.length() - 2) == '/';
    }

    private static String deSuffix(String name) {
        return name.substring(0, name.length() - 2);
    }

    /**
     * The shared name is the first name without its two-character suffix. The mate is then chosen
     * by re-adding "/1", "/2" or "/?".
     */
    private static class SuffixNaming implements NamingStrategy {
        @Override
        public String getPairName(String firstName, String secondName) {
            return deSuffix(firstName);
        }

        @Override
        public Boolean isFirstMate(String firstName, String secondName) {
            if(secondName.endsWith(FIRST_SUFFIX)) {
                return true;
            }
            return secondName.endsWith(SECOND_SUFFIX) ? false : null;
        }

        @Override
        public String applyOrientation(String name, Boolean isFirstMate) {
            return name + (isFirstMate == null ? UNKNOWN_SUFFIX : isFirstMate ? FIRST_SUFFIX : SECOND_SUFFIX);
        }
    }
    
    /**
     * Both mates carry the same name, so it passes through unchanged and the mate cannot be told
     * from it.
     */
    private static class IdenticalNaming implements NamingStrategy {
        @Override
        public String getPairName(String firstName, String secondName) {
            return firstName;
        }

        @Override
        public Boolean isFirstMate(String firstName, String secondName) {
            return null;
        }

        @Override
        public String applyOrientation(String name, Boolean isFirstMate) {
            return name;
        }
    }

    /**
     * The pair name is both mate names joined by SEPARATOR; for example, "a" and "b" give "a%26b".
     * A mate is first when the pair name starts with its name followed by the separator.
     */
    private static class SeparatorNaming implements NamingStrategy {
        @Override
        public String getPairName(String firstName, String secondName) {
            return firstName + SEPARATOR + secondName;
        }

        @Override
        public Boolean isFirstMate(String firstName, String secondName) {
            secondName = deReverseSuffix(secondName);
            return firstName.startsWith(secondName + SEPARATOR);
        }

        @Override
        public String applyOrientation(String name, Boolean isFirstMate) {
            assert isFirstMate != null;
            // Splits at the first separator, so the first mate's name is taken up to it and the
            // second's from just after it.
            int separatorIndex = name.indexOf(SEPARATOR);
            return isFirstMate ? name.substring(0, separatorIndex) : name.substring(separatorIndex + SEPARATOR.length());
        }
    }

    private interface NamingStrategy {
        /**
         * @return the name shared by the pair
         */
        String getPairName(String name1, String name2);

        /**
         * Determines whether <code>readName</code> is the first read in a pair.
         */
        Boolean isFirstMate(String pairName, String readName);

        /**
         * Turns the pair's name back into the name of one mate, e.g. by putting back the suffix "/1", "/2" or "/?"
         *
         * @param name the pair's name
         * @param firstForward whether this mate is the first mate, null if unknown
         * @return the name of the mate
         */
        String applyOrientation(String name, Boolean firstForward);
    }
}
