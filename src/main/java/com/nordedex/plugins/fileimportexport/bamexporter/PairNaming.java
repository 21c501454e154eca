/*
 * Works out how the two read names of a pair relate and how to name their records in the output.
 * get sorts a name pair into one PairNaming constant. Each constant carries a NamingStrategy that
 * builds a shared base name, tells which read a name belongs to, and formats a read's name back
 * from the base name. PairNamer strips the " (reversed)" marker, classifies the pair once in its
 * constructor, and then answers each record from that classification.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import net.sf.samtools.SAMRecord;

public enum PairNaming {
    /**
     * The suffix constants cover "/1", "/2" and "/?" pairs; Identical and NoMate keep the name as
     * it is; NoMatch joins both names with SEPARATOR.
     */
    FirstFirst(new SuffixNaming()), SecondFirst(new SuffixNaming()), UnknownFirst(new SuffixNaming()), Identical(new IdentityNaming()),
    NoMatch(new SeparatorNaming()), NoMate(new IdentityNaming());

    private final NamingStrategy getter;

    PairNaming(NamingStrategy getter) {
        this.getter = getter;
    }

    public static String FIRST_SUFFIX = "/1";
    public static String SECOND_SUFFIX = "/2";
    public static String UNKNOWN_SUFFIX = "/?";
    public static final String SEPARATOR = "%26"; //ampersand, url encoded

    /**
     * Checked in this order: a null mate gives NoMate; different stems give NoMatch; equal names
     * not ending in "/?" give Identical, so "r/1","r/1" is Identical. Then "r/1","r/2" gives
     * FirstFirst, "r/2","r/1" gives SecondFirst, "r/?","r/?" gives UnknownFirst, and any other
     * suffix mix such as "r/1","r/?" gives NoMatch.
     */
    static PairNaming get(String first, String second) {
        if(first.endsWith(" (reversed)")) {
            first = SequenceExtractionUtilities.getReversedSequenceName(first);
        }
        if(second != null && second.endsWith(" (reversed)")) {
            second = SequenceExtractionUtilities.getReversedSequenceName(second);
        }
        if(second == null) {
            return NoMate;
        }
        if(!sameBeforeSuffix(first, second)) {
            return NoMatch;
        }
        if(first.equals(second) && !first.endsWith(UNKNOWN_SUFFIX)) {
            return Identical;
        }
        if(first.endsWith(FIRST_SUFFIX)) {
            return second.endsWith(SECOND_SUFFIX) ? FirstFirst : NoMatch;
        }
        if(first.endsWith(SECOND_SUFFIX)) {
            return second.endsWith(FIRST_SUFFIX) ? SecondFirst : NoMatch;
        }
        if(first.endsWith(UNKNOWN_SUFFIX) && second.endsWith(UNKNOWN_SUFFIX))  {
            return UnknownFirst;
        }
        return NoMatch;
    }

    public static class PairNamer {
        private final String first;
        private final String second;
        private final PairNaming naming;

        public PairNamer(String first, String second) {
            this.first = normalizeName(first);
            this.second = normalizeName(second);
            this.naming = PairNaming.get(this.first, this.second);
        }

        private String normalizeName(String name) {
            if(name == null) {
                return null;
            }
            return name.endsWith(" (reversed)") ? SequenceExtractionUtilities.getReversedSequenceName(name) : name;
        }

        /**
         * FirstFirst for "r/1","r/2" gives "r"; NoMatch for "a","b" gives "a%26b"; Identical and
         * NoMate give the first name.
         */
        public String getPairedName() {
            return naming.getter.getBaseName(first, second);
        }

        /**
         * Returns true or false when the name marks the first or second read, and null when the
         * strategy cannot tell.
         */
        Boolean resolveFlag(String name) {
            if(name.endsWith(" (reversed)")) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
            }
            return naming.getter.parseFlag(getPairedName(), name);
        }

        /**
         * Formats a read name for the record. The read's own strand flag is used when orientationReversed
         * is true, the mate's strand flag otherwise.
         */
        public String getNameForRecord(SAMRecord record, boolean orientationReversed) {
            // isFirst is true for unpaired or first-of-pair records, false for second-of-pair
            // records, and null when neither pair flag is set.
            Boolean isFirst;
            if(!record.getReadPairedFlag() || record.getFirstOfPairFlag()) {
                isFirst = true;
            }
            else if(record.getSecondOfPairFlag()) {
                isFirst = false;
            }
            else {
                isFirst = null;
            }
            // The flag passed here is never null. An unknown isFirst gives true; otherwise the
            // flag is true when isFirst equals orientationReversed. For example, a first-of-pair
            // record with orientationReversed false is formatted as the second name, "r/2".
            String name = naming.getter.formatName(getPairedName(), isFirst == null || isFirst == orientationReversed);
            if((orientationReversed && record.getReadNegativeStrandFlag()) || (!orientationReversed && record.getMateNegativeStrandFlag())) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
            }
            return name;
        }
    }

    /**
     * A name with a two-character "/x" suffix matches only another suffixed name with the same
     * stem; names without a suffix must be equal. So "r/1" and "r/2" share the stem "r", but "r/1"
     * and "r" do not match.
     */
    private static boolean sameBeforeSuffix(String first, String second) {
        if(endsWithSuffix(first)) {
            return endsWithSuffix(second) && deSuffix(first).equals(deSuffix(second));
        }
        return !endsWithSuffix(second) && first.equals(second);
    }

    private static boolean endsWithSuffix(String name) {
        // Needs at least three characters, so "/1" on its own counts as having no suffix.
        return name.length() > 2 && name.charAt(name.length()-2) == '/';
    }

    private static String deSuffix(String name) {
        return name.substring(0, name.length()-2);
    }


    /**
     * The base name is the first name without its two-character suffix, and formatName puts "/1",
     * "/2" or "/?" back on.
     */
    private static class SuffixNaming implements NamingStrategy {

        public String getBaseName(String firstName, String secondName) {
            return deSuffix(firstName);
        }

        public Boolean parseFlag(String pairedName, String name) {
            if(name.endsWith(FIRST_SUFFIX)) {
                return true;
            }
            if(name.endsWith(SECOND_SUFFIX)) {
                return false;
            }
            return null;
        }

        public String formatName(String baseName, Boolean isFirst) {
            return baseName + (isFirst == null ? UNKNOWN_SUFFIX : isFirst ? FIRST_SUFFIX : SECOND_SUFFIX);
        }
    }

    private static class IdentityNaming implements NamingStrategy {
        public String getBaseName(String firstName, String secondName) {
            return firstName;
        }

        public Boolean parseFlag(String pairedName, String name) {
            return null;
        }

        public String formatName(String baseName, Boolean isFirst) {
            return baseName;
        }
    }

    /**
     * The base name is first + SEPARATOR + second. formatName splits at the first occurrence of
     * SEPARATOR and returns the left part for the first read and the right part otherwise.
     */
    private static class SeparatorNaming implements NamingStrategy {
        public String getBaseName(String firstName, String secondName) {
            return firstName + SEPARATOR + secondName;
        }

        /**
         * A name counts as the first read when the paired name starts with it followed by the
         * separator; any other name gives false, never null.
         */
        public Boolean parseFlag(String pairedName, String other) {
            if(other.endsWith(" (reversed)")) {
                other = SequenceExtractionUtilities.getReversedSequenceName(other);
            }
            return pairedName.startsWith(other + SEPARATOR);
        }

        public String formatName(String baseName, Boolean isFirst) {
            assert isFirst != null;
            int breakPoint = baseName.indexOf(SEPARATOR);
            return isFirst ? baseName.substring(0, breakPoint) : baseName.substring(breakPoint + SEPARATOR.length());
        }
    }

    private static interface NamingStrategy {

        String getBaseName(String firstName, String secondName);

        Boolean parseFlag(String baseName, String name);

        String formatName(String baseName, Boolean isFirst /* Can be null if no pairing determined */);
    }
}
