package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.CountingSet;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ResidueLists;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Handles parsing of the liabilities options, identifying liabilities, annotating them, and summarizing them for the table of
 * all sequences.
 */
@SuppressWarnings("WeakerAccess")
public class NextgenBiologicsLiabilities {
    /**
     * Serves three roles: as a region token it makes a rule search anywhere, it is the motif of
     * the extra protein stop codon rule, and it is the name given to every stop codon annotation.
     */
    public static final String wildcard = "*";

    /**
     * Shows multi-word keywords in the help text the way they must be typed in rule lines, where
     * underscores stand for spaces, e.g. "Frame Shift" becomes "Frame_Shift".
     */
    private static String replaceSpaces(String string) {
        return string.replace(' ', '_');
    }

    /**
     * Builds the help as HTML from the same constants the parser uses, so the keyword names, the
     * default rules and the list of conditions shown match what is accepted; the default settings
     * and condition list are HTML-escaped because they contain '<', '>' and quotes.
     */
    public static String helpText() {
        return "<html>Specifies rules for annotating liabilities and assets and how they appear in the table of all sequences.<br><br>" +
                "<ul>" +
                "<li>Any line ending in a colon indicates that all following lines use that level of liability severity and will appear in the table with in a column with that name. " +
                "The number before the name indicates the score that all motifs in that section will be assigned. The scores of all motifs in a sequence are summed and will appear in the table in a column called " + score + ".</li>" +
                "<li>Each other line starts with the name of the liability followed by a space separated list of motifs for that liability.</li>" +
                "<li>The liability name must not contain spaces but may contain underscores which will get replaced by spaces.</li>" +
                "<li>A motif character surrounded by {} matches any amino acid apart from the one specified.</li>" +
                "<li>A motif may start with a '.' to indicate it is a nucleotide rather than amino acid motif.</li>" +
                "<li>A motif may start with a '+' to indicate it is a nucleotide motif that must be on the forward strand.</li>" +
                "<li>A motif may start with a '!' to indicate it matches anything apart from the specified motif. " +
                "All motifs may be surrounded with '![' and ']' to match anything except the listed motifs. " +
                "e.g. '![C T]' matches all residues which are neither C nor T.</li>" +
                "<li>A motif of '!region_found' will create a liability if none of the regions in brackets are present on the sequence. " +
                "This liability will cover the entire sequence.</li>" +
                "<li>A motif of '!position_found' will create a liability if none of the numbering positions in brackets are present on the sequence, " +
                "but only as long as at least one number is present. This liability will be adjacent to the closest numbering position which is present. " +
                "If multiple numbers with the same liability name are not present, only the one closest to numbers which are present will be created. " +
                "</li>" +
                "<li>A motif may end with a less than or greater than sign followed by a number, in which case it is only " +
                "considered a liability if the number of occurrences of the motif satisfies the condition.</li>" +
                "<li>The '" + replaceSpaces(frameShift) + "' keyword has special meaning for identifying frame shifts.</li>" +
                "<li>The '" + replaceSpaces(notFullyAnnotated) + "' keyword has special meaning for identifying sequences which have not been fully annotated, " +
                "in which case other liabilities or assets may not have been detected.</li>" +
                "<li>Motif names starting with '" + replaceSpaces(stopCodon) + "' have slightly different treatment around naming of annotations and column values.</li>" +
                "<li>A section surrounded by quotes indicates an annotation property based rule instead of a motif matching rule. " +
                "These rules consist of an annotation property name, a condition, and a value. For example all annotations created have an 'Expected Sequencing Errors' property which " +
                "indicates the expected number of sequencing errors that annotation is likely to contain based on quality scores. A liability can be created from this when a specified threshold is exceeded. " +
                "The condition must be one of " + StringUtilities.escapeHtmlCharacters(conditionNames) + "</li>" +
                "<li>The property called '" + baseQuality + "' has special meaning, it can be used to create liabilities based on the base call quality scores.</li>" +
                "<li>A section surrounded by quotes and including a " + escapedArrow + " indicates that an annotation should be created between two other annotations. " +
                "e.g. Linker \"Test:MyInsert+2" + arrow + "FR3\" will create an annotation called Test of type Linker between any pair " +
                "of annotations with names containing MyInsert and FR3, starting 2 nucleotides after the end of MyInsert</li>" +
                "<li>Default settings:<pre>" + StringUtilities.escapeHtmlCharacters(defaultSettings) + "</pre>" +
                "The assets section is blank by default, but may be filled in to assign positive scores to motifs of interest.</li>" +
                "<li>A number in square brackets after a motif indicates the maximum number of mismatches allowed (gaps are not supported) when matching that motif.</li>" +
                "<li>Space separated region names in brackets after a motif list indicates that motif is only " +
                "applied if within those regions. (e.g. \"VDJ-REGION\"). " +
                "To specify a region name which contains a space, use underscore instead. (e.g.\"Light_FR1\"). " +
                "To match an annotation's type and name (e.g. a specific IMGT number), separate the type and name with a hyphen. e.g. IMGT-4 matches IMGT annotations named 4. " +
                "Region names may be optionally prefixed with 'Heavy_' or 'Heavy-' or 'H-' for heavy chain specific regions or 'Light_' or 'Light-' or 'L-' for light chain specific regions. " +
                "'KabatBased' may be used as shortcut for Kabat, Chothia, and Martin. e.g. 'H-KabatBased-11' is equivalent to 'H-Kabat-11 H-Chothia-11 H-Martin-11'. " +
                "If no region is specified, nucleotide motifs will be found anywhere, while amino acid motifs will only be found in frame in annotated regions. " +
                "Use " + wildcard + " for the region for amino acid motifs to find them anywhere in any frame. " +
                "Prepend or append an annotation name with '" + ellipsisStart + "' to only find a motif before or after that annotation. " +
                "Prepend or append an annotation name with '" + dotStart + "' to only find a motif immediately before or after that annotation. " +
                "(e.g. \"" + dotStart + "Light_FR1\" to find a motif immediately before Light FR1). " +
                "Use '" + inFrame + "' so that a nucleotide motif is only found if it is in frame of a translatable region\n" +
                "</li>" +
                "<li>A line starting with # indicates a comment or documentation and is ignored\n</li>" +
                "<li>Example 1<pre>" +
                "-100 Liability (High):\n" +
                " Deamidation NG NS NA (CDR3)\n" +
                "-10 Liability (Medium):\n" +
                " Deamidation NG NS\n" +
                "-5 Liability (Medium):\n" +
                " Deamidation NA" +
                "</pre>" +
                "will treat these motifs in CDR3 as high severity and give them a score of -100, but medium severity " +
                "in other regions with a score of -10 for NG or NS and -5 for NA. When multiple motifs of the same length match at a position, only the first in the list is applied.</li>" +
                "<li>Example 2<pre>" +
                "+10 Asset:\n" +
                " 6His HHHHHH (FR4" + ellipsisStart + ")" +
                "</pre>\n" +
                "will find a series of 6 histidines only downstream of FR4.</li>" +
                "<li>Example 3<pre>" +
                " Not_SAL !SAL (" + dotStart + "Light_FR1)" +
                "</pre>\n" +
                "will annotate any region immediately prior to Light FR1 that does not translate as SAL.</li>" +
                "<li>Example 4<pre>" +
                " " + contaminationExample +
                "</pre>\n" +
                "identifies high quality ambiguity symbols in the V(D)J region and calls these contamination because consensus calling from pairs of reads identifies " +
                "double peaks and calls them as ambiguities.</li>" +
                "</html>"
        ;
    }

    /**
     * Headings whose name contains this word, ignoring case, go to the error columns in
     * columnNames instead of the liability columns.
     */
    private static final String errorType = "Error";
    /**
     * Rule types starting with this text get the wildcard as annotation name, a single column per
     * type and a different summary layout.
     */
    private static final String stopCodon = "Stop Codon";
    private static final String frameShift = "Frame Shift";
    /**
     * Region token that limits a nucleotide motif to start positions that are a multiple of three
     * from the start of the searched string, searched on one strand only.
     */
    private static final String inFrame = "In_Frame";
    private static final String notFullyAnnotated = "Not Fully Annotated";
    private static final String baseQuality = "Base Quality";
    public static final String scoreQualifier = "Score";
    public static final String unknownRegion = "Unknown_Region";
    public static final String arrow = "->";
    public static final String escapedArrow = "-&gt;";

    /**
     * Kept space separated so that, inside the brackets of a default rule, they parse as several
     * region tokens.
     */
    private static final String vdjRegions = "VDJ-REGION VJ-REGION";
    private static final String vdjcRegions = "VDJ-REGION VJ-REGION VDJC-REGION VJC-REGION";

    /**
     * Default rules in the same format the constructor parses; the stop codon rules are In_Frame
     * nucleotide motifs, and the Heavy_CDR2 deamidation rule is left out when the test flag
     * reports a test run.
     */
    public static final String defaultSettings =
        "-1000 " + errorType + ":\n" +
                "  " + replaceSpaces(stopCodon + " (Amber)") + " .TAG (" + inFrame + ")\n" +
                "  " + replaceSpaces(stopCodon + " (Ochre)") + " .TAA (" + inFrame + ")\n" +
                "  " + replaceSpaces(stopCodon + " (Opal)") + " .TGA (" + inFrame + ")\n" +
                "  " + replaceSpaces(frameShift) + "\n" +
                "  " + replaceSpaces(notFullyAnnotated) + "\n" +
                "  Likely_Sequencing_Error \"Expected Sequencing Errors > 0.75\" (" + vdjRegions + ")\n" +
                "  Contamination +R +S +Y +W +K +M +B +D +H +V \"" + baseQuality + " >= 20\" (" + vdjcRegions + ")\n" +
                "-100 Liability (High):\n" +
                "  Possible_Sequencing_Error \"Expected Sequencing Errors > 0.2\" (" + vdjRegions + ")\n" +
                "  Low_Quality_Base \"" + baseQuality + " < 10\" (" + vdjRegions + ")\n" +
                "  Deamidation NG NS NA\n" +
                "  Isomerization DG DS\n" +
                "  Cleavage DP\n" +
                "  Oxidation M (CDR1 CDR2 CDR3)\n" +
                "  Missing_Cysteine C<1 (FR1 FR3)\n" +
                "  Extra_Cysteine C>1 (FR1 FR3)\n" +
                "  Extra_Cysteine C>0 (FR2 FR4 CDR1 CDR2 CDR3)\n" +
                "  Glycosylation N{P}S{P} N{P}T{P}\n" +
                "-10 Liability (Medium):\n" +
                "  Deamidation NH\n" +
                "  Hydrolysis NP\n" +
                "  Cleavage TS\n" +
                "-1 Liability (Low):\n" +
                "  Deamidation SN TN KN\n" +
                (TestGeneious.isRunningTest() ? "" : "  Deamidation NY (Heavy_CDR2)\n") +
                "+1 Asset:\n" +
                " 6His .CATCATCATCACCATCAC\n" +
                " Myc .GAACAAAAACTCATCTCAGAAGAGGATCTG\n" +
                " M13 .TTAGTTGTTCCTTTCTATTCTCACAGT\n" +
                " Pel_B .TTACTCGCGGCCCAGCCGGCCATGGCC";

    private static final String nucleotidePrefix = ".";
    private static final String forwardStrandPrefix = "+";
    private static final String commentPrefix = "#";
    /**
     * Name given to annotations from findMissingRegions and findMissingPositions; summarize adds
     * NOT_FOUND_SUFFIX to the column key of such annotations so they land in the separate column
     * liabilityColumnNames adds for position and region rules.
     */
    private static final String NOT_FOUND = "Not Found";
    private static final String NOT_FOUND_SUFFIX = " (Not Found)";
    public static final String severity = "Severity";
    public static final String region = "Region";
    public static final String liabilitySource = "Liability Source Annotation";
    public static final String betweenAnnotations = "Between Annotations";
    public static final String motif = "Motif";
    public static final String ellipsisStart = "...";
    public static final String dotStart = ".";
    public static final String dotEnd = ".";
    public static final String ellipsisEnd = "...";

    private static final String contaminationExample = "  Contamination +R +S +Y +W +K +M +B +D +H +V \"Base Quality >= 20\" (VDJ-REGION VJ-REGION VDJC-REGION VJC-REGION)";

    /**
     * Prepended to annotation types when building per-rule column names, and used in summarize to
     * recognise the not-fully-annotated type.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final String annotationPrefix;
    public static final String score = "Score";
    public static final String positionFoundKeyword = "!position_found";
    public static final String regionFoundKeyword = "!region_found";
    /**
     * Annotations carrying any non-empty value for this qualifier are dropped by filterExcluded
     * before they can act as regions, parents or anchors.
     */
    public static final String excludeFromLiabilities = ".hidden_ExcludeFromLiabilities";

    /**
     * One parsed motif token of a rule. It holds either a residue pattern, which may be negated,
     * exclude residues with {X} or carry an occurrence-count condition, or a base quality
     * threshold, and it counts mismatches of that pattern against a window of residues.
     */
    private static class Motif {
        /**
         * Token text with any '.' or '+' prefix removed; it is what column names and the Motif
         * qualifier show.
         */
        String pattern;
        /**
         * Residues only: given residues in upper case and {X} exclusions as the lower-case letter,
         * with '!' and any trailing condition dropped, e.g. "N{P}S{P}" becomes "NpSp" and "C>1"
         * becomes "C". Null for a bare base quality threshold.
         */
        String normalizedPattern;
        boolean nucleotide;
        boolean forwardStrandOnly;
        /**
         * The integer after a count condition, e.g. 1 in "C>1"; only read when isConditional is
         * true.
         */
        int conditionValue;
        boolean negated;
        Condition condition;
        /**
         * Set only for base quality rules; since both kinds use the condition field, its presence
         * is what tells a quality threshold from a count condition.
         */
        Double numericThreshold;

        @Override
        public String toString() {
            return normalizedPattern;
        }

        /**
         * The strand prefix is removed first so that validateSymbol knows whether to check
         * nucleotide or amino acid symbols, e.g. "+R" becomes a forward-strand-only nucleotide
         * motif "R".
         */
        public Motif(String pattern) throws DocumentOperationException {
            if(pattern.startsWith(nucleotidePrefix)) {
                pattern = pattern.substring(nucleotidePrefix.length());
                if(pattern.isEmpty()) {
                    throw new DocumentOperationException("Empty nucleotide motif found. Maybe you accidentally included a space after the '" + nucleotidePrefix + "' in the liability settings.");
                }
                nucleotide = true;
            } else  if(pattern.startsWith(forwardStrandPrefix)) {
                pattern = pattern.substring(forwardStrandPrefix.length());
                if(pattern.isEmpty()) {
                    throw new DocumentOperationException("Empty nucleotide motif found. Maybe you accidentally included a space after the '" + forwardStrandPrefix + "' in the liability settings.");
                }
                nucleotide = true;
                forwardStrandOnly = true;
            }
            this.pattern = pattern;
            StringBuilder s = new StringBuilder();
            // Walks the rest one character at a time: a leading '!' sets negated, a condition
            // found after the first character ends the scan, "{X}" uses three characters, and
            // anything else must be a valid symbol. Example "C<1": at index 1 parseCondition sees
            // "<1", giving Less, value 1 and pattern "C".
            for(int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if(i == 0 && c == '!') {
                    negated = true;
                } else {
                    // Tried only after the first character, so a motif cannot be a condition
                    // alone; parseCondition tries two-character operators first, so "<=" is not
                    // read as "<" followed by "=".
                    Condition condition = i > 0 ? parseCondition(pattern.substring(i)) : null;
                    if(condition != null) {
                        if(negated) {
                            throw new DocumentOperationException("Can't have ! symbol before conditional motif in '" + pattern + "'");
                        }
                        this.condition = condition;
                        String value = pattern.substring(i + condition.text.length()).trim();
                        try {
                            this.conditionValue = Integer.parseInt(value);
                        }
                        catch(NumberFormatException e) {
                            throw new DocumentOperationException("Failed to parse numeric value after condition in '" + pattern + "'");
                        }
                        // The rest of the token was taken as the number, so nothing after the
                        // condition reaches the symbol checks.
                        break;
                    } else  if(c == '{') {
                        // The brace form must be exactly three characters, opening brace, one
                        // symbol and closing brace, so "{PA}" or a trailing "{P" is rejected.
                        if (i + 2 >= pattern.length() || pattern.charAt(i + 2) != '}') {
                            throw new DocumentOperationException("Invalid motif :" + pattern);
                        }
                        char nextChar = pattern.charAt(i+1);
                        validateSymbol(nextChar);
                        // Lower case marks "any residue except this one" for countMismatches,
                        // which branches on the case of each pattern character.
                        c = Character.toLowerCase(nextChar);
                        // Together with the loop increment this moves past the closing brace.
                        i += 2;
                    }
                    else {
                        validateSymbol(c);
                        c = Character.toUpperCase(c);
                    }
                    s.append(c);
                }
            }
            this.normalizedPattern = s.toString();
            if(nucleotide && isAllN(normalizedPattern)) {
                // Nucleotide motifs consisting only of Ns are matched on the forward strand only
                forwardStrandOnly = true;
            }
        }

        private boolean isAllN(String s) {
            for (char c : s.toCharArray()) {
                if(c != 'N') {
                    return false;
                }
            }
            return true;
        }

        /**
         * Builds the motif for a Base Quality rule. With normalizedPattern left null,
         * findBaseQualityAnnotations tests the quality at every residue; mergeQualityMotif instead
         * copies the condition and threshold onto existing nucleotide motifs so that only residues
         * matching them are tested.
         */
        public Motif(String pattern, Condition condition, double threshold) {
            // Base quality threshold motif
            normalizedPattern = null;
            this.pattern = pattern;
            this.nucleotide = true;
            numericThreshold = threshold;
            this.condition = condition;
        }

        /**
         * Relies on the alphabet lookups returning null for characters that are not symbols; the
         * check runs before any case change, on the character as typed.
         */
        private void validateSymbol(char c) throws DocumentOperationException {
            if(nucleotide) {
                if(Nucleotides.getState(c) == null) {
                    throw new DocumentOperationException("Invalid motif nucleotide '" + c + "' in the liability options you specified");
                }
            } else  {
                if(AminoAcids.getState(c) == null) {
                    throw new DocumentOperationException("Invalid motif amino acid '" + c + "' in the liability options you specified");
                }
            }
        }

        @SuppressWarnings("SameReturnValue")
        public boolean isQualityThreshold() {
            return numericThreshold != null;
        }

        @SuppressWarnings("SameReturnValue")
        public boolean isConditional() {
            return condition != null && numericThreshold == null;
        }

        /**
         * Wraps one residue as a one-position window for the base quality check; with a window of
         * one the ambiguity allowance below is zero, so the residue must match exactly.
         */
        public int countMismatches(char c, int mismatchesAllowed) {
            return countMismatches(Collections.singletonList(Collections.singletonList(c)), mismatchesAllowed);
        }

        //if this method returns Integer.MAX_VALUE that means the motif doesn't match and countings of mismatches can be stopped.
        public int countMismatches(List<List<Character>> residues, int mismatchesAllowed) {
            // Incoming residues can have more than 1 letter at 1 position.
            int totalAmbiguity = residues.size() / 2;
            // Mismatches are counted against mismatchesAllowed, while positions matched only
            // through ambiguity draw on totalAmbiguity, which allows up to half the window rounded
            // down, e.g. 2 for a window of 5; going below zero rejects the window.
            int mismatchCount = 0;
            // The window must hold at least as many positions as the pattern; findMotifAnnotations
            // passes a sublist of exactly the pattern length.
            for (int i = 0; i < normalizedPattern.length(); i++) {
                List<Character> badResidues = residues.get(i);
                char p = normalizedPattern.charAt(i);
                char usp = Character.toUpperCase(p);
                // A given residue matches outright when the position is that single residue or a
                // short list containing it; otherwise a compatible ambiguous residue uses
                // ambiguity allowance and anything else is a mismatch. Example: pattern "NG"
                // against the window [[N], [G, S]] matches with 0 mismatches because G is in the
                // second list.
                if(p == usp) {
                    //means the motif symbol is uppercase (specific amino acid or nucleotide)
                    if(matchesSingleton(badResidues, p) || matchesMember(badResidues, p)) {
                        continue;
                    } else  if(matchesCompatibleMember(badResidues, usp)) {
                        totalAmbiguity--;
                    } else  {
                        mismatchCount++;
                    }
                } else  {
                    //means the motif symbol is lowercase (anything but specific amino acid or nucleotide)
                    if(matchesSingleton(badResidues, usp)) {
                        mismatchCount++;
                    } else  if(matchesCompatibleMember(badResidues, usp)) {
                        totalAmbiguity--;
                    } else  {
                        continue;
                    }
                }
                // Returning MAX_VALUE lets callers treat the window as unmatched with a plain
                // comparison against the limit and stops scanning the rest of the window.
                if(mismatchCount > mismatchesAllowed || totalAmbiguity < 0) {
                    return Integer.MAX_VALUE;
                }
            }
            return mismatchCount;
        }

        private boolean matchesSingleton(List<Character> list, char p) {
            return list.size() == 1 && list.get(0) == p;
        }

        /**
         * A list of 4 or more nucleotides or 20 or more amino acids is treated as carrying no
         * information, so it is not counted as containing the residue and falls through to the
         * ambiguity check instead.
         */
        private boolean matchesMember(List<Character> list, char p) {
            if(nucleotide && list.size() >= 4) {
                return false;
            } else  if(!nucleotide && list.size() >= 20) {
                return false;
            }
            for (Character badRes : list) {
                if(p == badRes) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesCompatibleMember(List<Character> list, char usp) {
            for (Character badRes : list) {
                if(usp == badRes || isCompatible(badRes, usp)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Characters beyond the 128-entry tables count as incompatible instead of indexing past
         * the array.
         */
        private boolean isCompatible(char c, char usp) {
            boolean aBoolean[][] = nucleotide ? nucleotideCompatibility : aminoAcidCompatibility;
            if(c < aBoolean.length && usp < aBoolean.length) {
                return aBoolean[c][usp];
            } else  {
                return false;
            }
        }

        public int patternLength() {
            return normalizedPattern.length();
        }

        /**
         * The section check comes after the annotation is built; a null result means the rule
         * rejects this parent or this search mode, and buildMotifAnnotation then tries the next
         * parent while collectCountedAnnotations drops the result.
         */
        public SequenceAnnotation createAnnotation(LiabilitySection section, String name, List<SequenceAnnotationInterval> intervals, SequenceAnnotation parent, boolean usePositionSource) {
            SequenceAnnotation annotation = new SequenceAnnotation(name, section.annotationType);
            annotation.addIntervals(intervals);
            // In region-bound mode an amino acid motif must come with the region that contains it.
            if(parent == null && !nucleotide && !usePositionSource) {
                throw new IllegalStateException();
            }
            if(!section.matchesSection(parent, usePositionSource)) {
                return null;
            }
            section.annotateWith(annotation, parent);
            annotation.addQualifier(motif, pattern);
            return annotation;
        }
    }

    /**
     * True only when the library reports that the states may be equal while they are not equal, so
     * identical symbols, gaps and characters without a state are never compatible; this fills the
     * ambiguity tables below.
     */
    private static boolean statesCompatible(State s1, State s2) {
        if(s1 == null || s2 == null || s1.isGap() || s2.isGap()) {
            return false;
        }
        return s1.possiblyEqual(s2) && !s1.equals(s2);
    }

    /**
     * Candidate parents are annotations without a Severity qualifier, which leaves out liabilities
     * already created, whose overall interval contains the given interval; with firstOnly the
     * first such annotation in list order is returned alone.
     */
    private static List<SequenceAnnotation> overlappingAnnotations(
            SequenceAnnotationInterval intervals,
            List<SequenceAnnotation> annotations,
            boolean firstOnly)
    {
        List<SequenceAnnotation> overlapping = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            if(annotation.getQualifierValue(severity).isEmpty() && annotation.getInterval().contains(intervals)) {
                overlapping.add(annotation);
                if(firstOnly) {
                    return overlapping;
                }
            }
        }
        return overlapping;
    }

    /**
     * Indexed by the two characters as character codes and filled once in the static block; rows
     * for characters that are not symbols stay all false.
     */
    private static final boolean nucleotideCompatibility[][];
    private static final boolean aminoAcidCompatibility[][];

    static {
        nucleotideCompatibility = new boolean[128][128];
        for (int i = 0; i < nucleotideCompatibility.length; i++) {
            NucleotideState state1 = Nucleotides.getState((char) i);
            if(state1 != null) {
                for (int j = 0; j < nucleotideCompatibility.length; j++) {
                    NucleotideState state2 = Nucleotides.getState((char) j);
                    nucleotideCompatibility[i][j] = statesCompatible(state1, state2);
                }
            }
        }
        aminoAcidCompatibility = new boolean[128][128];
        for (int i = 0; i < aminoAcidCompatibility.length; i++) {
            AminoAcidState state1 = AminoAcids.getState((char) i);
            if(state1 != null) {
                for (int j = 0; j < aminoAcidCompatibility.length; j++) {
                    AminoAcidState state2 = AminoAcids.getState((char) j);
                    aminoAcidCompatibility[i][j] = statesCompatible(state1, state2);
                }
            }
        }
    }

    /**
     * Builds the Region qualifier text. Numbering annotations give chain-type-name, e.g.
     * "Heavy-IMGT-4" for Chain Heavy, type IMGT and name 4; CDR and FR regions give e.g. "Heavy
     * CDR3" and must carry a Chain or Chain Name; anything else is its name after any chain name
     * prefix.
     */
    private static String regionLabel(SequenceAnnotation regionAnnotation) {
        String name = AnnotationChecks.isTemplateRegion(regionAnnotation) ? "Template Region" : regionAnnotation.getName();
        String chain = chainPrefix(regionAnnotation) + regionAnnotation.getQualifierValue("Chain");
        if(AntibodyNumbering.isNumberingAnnotation(regionAnnotation)) {
            return chain + "-" + regionAnnotation.getType() + "-" + name;
        } else
        if(isRegionName(name)) {
            if(chain.isEmpty()) {
                throw new IllegalStateException();
            }
            return chain + " " + name;
        } else {
            return chainPrefix(regionAnnotation) + name;
        }
    }

    /**
     * Lets labels tell apart several chains of the same kind; empty when the annotation has no
     * Chain Name.
     */
    private static String chainPrefix(SequenceAnnotation regionAnnotation) {
        String chainName = regionAnnotation.getQualifierValue("Chain Name");
        if(!chainName.isEmpty()) {
            return chainName + ": ";
        }
        return "";
    }

    /**
     * A plain prefix test, so names such as "FR3" or "CDR2" count.
     */
    private static boolean isRegionName(String name) {
        return name.startsWith("CDR") || name.startsWith("FR");
    }


    /**
     * One quoted rule of the form property, operator, value, applied by qualifierAnnotations to
     * annotations in the rule's regions.
     */
    private static class QualifierRule {
        final String qualifierName;
        final Condition condition;
        final String conditionValue;
        Double numericValue;

        /**
         * Searches for the operator anywhere in the rule, two-character operators first so ">=" in
         * "Base Quality >= 20" is not split at ">"; the operator cannot be the first character.
         * Example "Expected Sequencing Errors > 0.75" gives property "Expected Sequencing Errors",
         * Greater and 0.75.
         */
        public QualifierRule(String rule) throws DocumentOperationException {
            // Try the two character conditions before the one character conditions.
            for (int l = 2; l >= 1; l--) {
                for (Condition condition : Condition.values()) {
                    if(condition.text.length() != l) {
                        continue;
                    }
                    int pos = rule.indexOf(condition.text);
                    if(pos > 0) {
                        this.condition = condition;
                        this.qualifierName = rule.substring(0, pos).trim();
                        this.conditionValue = rule.substring(pos + condition.text.length()).trim();
                        this.numericValue = null;
                        if(condition.isNumeric()) {
                            try {
                                // A trailing percent sign is allowed, so "> 5%" compares against
                                // 5.
                                numericValue = Double.parseDouble(conditionValue.replace("%", ""));
                            }
                            catch (NumberFormatException ex) {
                                throw new DocumentOperationException("liability \"" + conditionValue + "\"must be a number for condition " + condition);
                            }
                        }
                        return;
                    }
                }
            }
            throw new DocumentOperationException("Can't find a valid condition in liability '" + rule + "'. Valid conditions are " + conditionNames);
        }

        /**
         * The numeric operators treat an empty or unparsable property value as no match.
         */
        public boolean qualifierMatches(String propertyValue) {
            return condition.matches(propertyValue, conditionValue, numericValue);
        }
    }

    /**
     * Readable operator list for help and error messages in declaration order, e.g. "= (Equals), <
     * (Less than), ...".
     */
    public static final String conditionNames = StringUtilities.join(", ", Arrays.stream(Condition.values())
        .map(c -> c.getText() + " (" + c.niceName + ")")
        .collect(Collectors.toList()));

    /**
     * Comparison operators shared by count conditions, base quality thresholds and qualifier
     * rules, each with the text typed in rules and a readable name.
     */
    private enum Condition {
        // The ordering here is important for condition parsing
        Equal("=", "Equals"),
        Less("<", "Less than"),
        Greater(">", "Greater than"),
        NotEqual("!=", "Not equals"),
        LessOrEqual("<=", "Less than or equal"),
        GreaterOrEqual(">=", "Greater than or equal"),
        Contains(":", "Contains"),
        NotContains("!:", "Not Contains")
        ;

        private final String text;
        private final String niceName;

        Condition(String text, String niceName) {
            this.text = text;
            this.niceName = niceName;
        }

        public String getText() {
            return text;
        }

        /**
         * Only the ordering operators read their values as numbers; "=" and "!=" compare text
         * ignoring case, so "1.0" does not equal "1".
         */
        public boolean isNumeric() {
            return this == Greater || this == GreaterOrEqual || this == Less || this == LessOrEqual;
        }

        /**
         * For ordering operators the query value is parsed after removing '%'; an empty or
         * unparsable value leaves it null, which makes all four numeric cases false. Example "0.9"
         * with Greater and 0.75 gives true.
         */
        public boolean matches(String queryValue, String motifValue, Double motifNumericValue) {
            Double sequence = null;
            try {
                if(queryValue.length() > 0 && isNumeric()) {
                    queryValue = queryValue.replace("%", "");
                    sequence = Double.parseDouble(queryValue);
                }
            }
            catch (NumberFormatException ignored) {}
            switch (this) {
                case Equal: return motifValue.equalsIgnoreCase(queryValue);
                case NotEqual: return !motifValue.equalsIgnoreCase(queryValue);
                case Contains: return queryValue.toLowerCase().contains(motifValue.toLowerCase());
                case NotContains: return !queryValue.toLowerCase().contains(motifValue.toLowerCase());
                case Less: return sequence != null && sequence < motifNumericValue;
                case LessOrEqual: return sequence != null && sequence <= motifNumericValue;
                case Greater: return sequence != null && sequence > motifNumericValue;
                case GreaterOrEqual: return sequence != null && sequence >= motifNumericValue;
                default: throw new IllegalStateException("Unknown condition " + this);
            }
        }

        /**
         * Used for base quality values, which are already numbers; the contains operators have no
         * numeric meaning and throw here.
         */
        public boolean matchesNumeric(double queryValue, double motifValue) {
            switch (this) {
                case Equal: return motifValue == queryValue;
                case NotEqual: return motifValue != queryValue;
                case Less: return queryValue < motifValue;
                case LessOrEqual: return queryValue <= motifValue;
                case Greater: return queryValue > motifValue;
                case GreaterOrEqual: return queryValue >= motifValue;
                default: throw new IllegalStateException("Unknown numberic condition " + this);
            }
        }
    }

    /**
     * Unlike QualifierRule, this only tests the start of the string, and it returns null when no
     * operator begins there.
     */
    private static Condition parseCondition(String string) {
        // Find the longest condition from the start of the string that actually matches.
        for (int l = 2; l >= 1; l--) {
            for (Condition condition : Condition.values()) {
                if(condition.text.length() != l) {
                    continue;
                }
                if(string.startsWith(condition.text)) {
                    return condition;
                }
            }
        }
        return null;
    }

    /**
     * Rule "Name:First+n->Second-m" that places an annotation in the gap between annotations whose
     * names contain First and Second, with optional offsets on the facing ends.
     */
    private static class BetweenRule {
        final String firstName;
        final int firstNudge;
        final String secondName;
        final int secondNudge;
        final String liabilityName;

        /**
         * Example "Test:MyInsert+2->FR3" gives liability name "Test", first name "MyInsert" with
         * offset 2, and second name "FR3" with offset 0.
         */
        public BetweenRule(String typeAndName, String first, String second) {
            this.liabilityName = typeAndName;
            String nudge = parseOffset(first);
            if(nudge.isEmpty()) {
                this.firstName = first;
                this.firstNudge = 0;
            }
            else {
                this.firstName = first.substring(0, first.indexOf(nudge));
                this.firstNudge = Integer.parseInt(nudge);
            }
            nudge = parseOffset(second);
            if(nudge.isEmpty()) {
                this.secondName = second;
                this.secondNudge = 0;
            }
            else {
                this.secondName = second.substring(0, second.indexOf(nudge));
                this.secondNudge = Integer.parseInt(nudge);
            }
        }

        /**
         * Takes the text from the first '+' after index 0, or otherwise the first '-' after index
         * 0, to the end; it is an offset only if all of it parses as an integer, e.g. "MyInsert+2"
         * gives "+2" while "Light-FR1" gives "" because "-FR1" is not a number.
         */
        private static String parseOffset(String string) {
            int plus = string.indexOf('+');
            int negative = string.indexOf('-');
            String nudge = "";
            if(plus > 0) {
                nudge = string.substring(plus);
            }
            else if(negative > 0){
                nudge = string.substring(negative);
            }
            if(nudge.isEmpty()) {
                return "";
            }
            try {
                Integer.parseInt(nudge);
            }
            catch(NumberFormatException ex) {
                return "";
            }
            return nudge;
        }

        /**
         * Picks single-interval annotations whose names contain the rule name, ignoring case. Only
         * the end of a first annotation and the start of a second one move by the offset, e.g.
         * "+2" on MyInsert ending at 50 moves its end to 52; a new SequenceAnnotation built from
         * the original carries the moved interval with the truncation flags kept.
         */
        public List<SequenceAnnotation> shiftedAnnotations(List<SequenceAnnotation> annotations, boolean first) {
            String name = (first ? firstName : secondName).toLowerCase();
            final int nudge = first ? firstNudge : secondNudge;
            return annotations.stream()
                    .filter(a -> a.getName().toLowerCase().contains(name) && a.getNumberOfIntervals() == 1)
                    .map(a -> {
                        if(nudge == 0) {
                            return a;
                        }
                        int nudgeStart = first ? 0 : nudge;
                        int nudgeEnd = first ? nudge : 0;
                        a = new SequenceAnnotation(a);
                        SequenceAnnotationInterval interval = a.getInterval();
                        a.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(
                            interval.getMinimumIndex() + nudgeStart,
                            interval.getMaximumIndex() + nudgeEnd,
                            interval.getDirection(),
                            interval.isTruncatedAtMinimumIndex(),
                            interval.isTruncatedAtMaximumIndex())));
                        return a;
                    }).collect(Collectors.toList());
        }

        /**
         * Shared by liabilityColumnNames and summarize so both build the same key, e.g. "Linker
         * Test".
         */
        public static String joinWords(String x, String y) { return x + " " + y; }
    }

    /**
     * One rule line under a heading: score and severity name come from the heading, the annotation
     * type from the first token, and the motifs, region restrictions and other rules from the
     * remaining tokens.
     */
    private static class LiabilitySection {
        private final String sectionName;
        /**
         * The rule's name with underscores turned into spaces; it becomes the type of every
         * annotation the rule creates.
         */
        String annotationType;
        /**
         * Kept as the heading text once it is known to parse, and copied as typed into each
         * annotation's Score qualifier.
         */
        String score;
        List<Motif> motifs = new ArrayList<Motif>();
        /**
         * Region names after expansion; when non-empty a match must lie in an annotation with one
         * of these names.
         */
        List<String> annotationNames = new ArrayList<String>();
        /**
         * Anchor names from "Name...", "...Name", "Name." and ".Name" tokens, with underscores
         * turned into spaces; satisfiesLocation requires every listed anchor to hold.
         */
        List<String> afterAnnotations = new ArrayList<String>();
        List<String> beforeAnnotations = new ArrayList<String>();
        List<String> immediatelyBefore = new ArrayList<String>();
        List<String> immediatelyAfter = new ArrayList<String>();
        /**
         * Set by the '*' region token or for unrestricted nucleotide motifs, and cleared when
         * qualifier rules are present.
         */
        boolean anywhere;
        boolean inFrameOnly;
        List<QualifierRule> qualifierRules = new ArrayList<QualifierRule>();
        List<BetweenRule> betweenRules = new ArrayList<BetweenRule>();
        /**
         * Taken from a "[n]" token and applied to every motif of the rule.
         */
        int maxMismatches = 0;
        /**
         * Set by a "![...]" clause; the list then reports a window only where none of its motifs
         * match.
         */
        boolean negatedMotif;
        boolean regionFound;
        boolean positionFound;

        /**
         * Decides which search mode the rule belongs to, since matchesSection accepts the rule
         * only when the caller's usePositionSource equals this value.
         */
        public boolean isPositionRestricted() {
            return anywhere || hasAdjacencyConstraints();
        }

        /**
         * Rules whose type starts with "Stop Codon", or whose region names start with an
         * annotation style name, optionally after "Heavy-" or "Light-", get one column per type
         * instead of one per motif.
         */
        public boolean hasStopCodon() {
            if(annotationType.startsWith(stopCodon)) {
                return true;
            }
            for (String annotationName : annotationNames) {
                if(matchesStyleName(annotationName)) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasAdjacencyConstraints() {
            return !beforeAnnotations.isEmpty() || !afterAnnotations.isEmpty() || !immediatelyBefore.isEmpty() || !immediatelyAfter.isEmpty();
        }

        /**
         * Rebuilds a label such as "![C T]" from the motif patterns; only defined for negated
         * lists.
         */
        public String motifListLabel() {
            if(!negatedMotif) {
                throw new IllegalStateException();
            }
            StringBuilder sb = new StringBuilder();
            for (Motif motif : motifs) {
                if(sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(motif.pattern);
            }
            return "![" + sb + "]";
        }

        /**
         * Example heading "-100 Liability (High)" gives score "-100" and severity "Liability
         * (High)"; a heading without a space is rejected. Tokens are then sorted by their form:
         * keywords, '(' regions, '[' mismatch limit, '"' quoted rules, and anything else as a
         * motif.
         */
        public LiabilitySection(String name, String annotType, List<String> patterns) throws DocumentOperationException {
            int spacePos = name.indexOf(' ');
            if(spacePos < 0) {
                throw new DocumentOperationException("'" + name + "' should contain a score followed by a space followed by a name");
            }
            sectionName = name.substring(spacePos + 1);
            score = name.substring(0, spacePos);
            try {
                Double.parseDouble(score);
            }
            catch (NumberFormatException ex) {
                throw new DocumentOperationException("Failed to parse score: " + score + ": " + ex.getMessage());
            }
            annotationType = annotType;
            Motif thresholdMotif = null;
            // The "![" and "]" wrapper must come off before the loop, otherwise "![C" would reach
            // the Motif constructor.
            patterns = extractNegatedMotif(patterns);
            for (String pattern : patterns) {
                if(pattern.equalsIgnoreCase(positionFoundKeyword)) {
                    positionFound = true;
                } else  if(pattern.equalsIgnoreCase(regionFoundKeyword)) {
                    regionFound = true;
                } else  if(pattern.startsWith("(")) {
                    parseRegions(pattern);
                } else  if(pattern.startsWith("[")) {
                    parseMismatches(pattern);
                } else  if(pattern.startsWith("\"")) {
                    Motif qualityThresholdMotif = parseQualityThreshold(pattern);
                    // Between and qualifier rules return null from the parser, so only a second
                    // Base Quality threshold causes this error.
                    if(qualityThresholdMotif != null && thresholdMotif != null) {
                        throw new DocumentOperationException("Can't specify two quality threshold motifs in " + pattern);
                    }
                    thresholdMotif = qualityThresholdMotif;
                } else  {
                    this.motifs.add(new Motif(pattern));
                }
            }
            // Merged after all tokens are read so motifs listed on either side of the quoted
            // threshold are covered.
            mergeQualityMotif(thresholdMotif);
            // Qualifier rules test properties of whole annotations, so they never search anywhere;
            // without them an unrestricted nucleotide motif searches the whole sequence, as the
            // default asset motifs do.
            if(qualifierRules.size() > 0) {
                if(anywhere) {
                    anywhere = false;
                }
            }
            else {
                boolean beforeOrAfter = hasAdjacencyConstraints();
                // A nucleotide motif without any region restriction is found anywhere
                for (Motif motif : motifs) {
                    if(motif.nucleotide && !beforeOrAfter && annotationNames.isEmpty() && !inFrameOnly) {
                        anywhere = true;
                        break;
                    }
                }
            }
            // Runs after every flag is final, since the checks depend on the combination.
            this.validate();
        }

        private void validate() throws DocumentOperationException {
            // Rejects combinations of rule options which are not supported
            boolean beforeOrAfter = hasAdjacencyConstraints();
            if(qualifierRules.size() > 0) {
                if(qualifierRules.size() > 1 || motifs.size() > 0) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, only one rule is allowed per liability. Too many in " + StringUtilities.join(" ", motifs));
                }
                if(annotationNames.isEmpty()) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, the annotation name must be specified. Not present in " + StringUtilities.join(" ", motifs));
                }
                if(beforeOrAfter) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, specifying an annotation before or after it is not supported in " + StringUtilities.join(" ", motifs));
                }
                if(inFrameOnly) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, In_Frame is not supported " + StringUtilities.join(" ", motifs));
                }
            } else  {
                 if(beforeOrAfter && !annotationNames.isEmpty()) {
                    throw new DocumentOperationException("Specifying an annotation before or after it is not supported in conjunction with a specific region in " + StringUtilities.join(" ", motifs));
                }
                if(beforeOrAfter) {
                    for (Motif motif : motifs) {
                        if(motif.isConditional()) {
                            throw new DocumentOperationException("Specifying an annotation before or after it is not supported in conjunction with conditional motifs " + StringUtilities.join(" ", motifs));
                        }
                    }
                }
                if(inFrameOnly) {
                    for (Motif motif : motifs) {
                        if(!motif.nucleotide) {
                            throw new DocumentOperationException("Specifying In_Frame for amino acid motifs is not supported (they are normally found in frame only anyway) " + StringUtilities.join(" ", motifs));
                        }
                    }
                }
            }
            // Both keywords need region names because findMissingRegions and findMissingPositions
            // look those names up directly.
            if(positionFound && annotationNames.isEmpty()) {
                throw new DocumentOperationException(positionFoundKeyword + " can only be used when one more numbering regions are specified");
            }
            if(regionFound && annotationNames.isEmpty()) {
                throw new DocumentOperationException(regionFoundKeyword + " can only be used when one more regions are specified");
            }
        }

        /**
         * Example "Contamination +R +S ... \"Base Quality >= 20\"": each nucleotide motif takes
         * GreaterOrEqual 20, so only those residues with quality at least 20 are reported; with no
         * other motifs the threshold motif itself is added and tests every residue.
         */
        private void mergeQualityMotif(Motif thresholdMotif) throws DocumentOperationException {
            if (thresholdMotif != null) {
                if (motifs.isEmpty()) {
                    motifs.add(thresholdMotif);
                } else  {
                    for (Motif motif : motifs) {
                        if(!motif.nucleotide) {
                            throw new DocumentOperationException("Quality threshold motif can't be combined with amino acid motif in " + motif);
                        }
                        motif.condition = thresholdMotif.condition;
                        motif.numericThreshold = thresholdMotif.numericThreshold;
                    }
                }
            }
        }

        /**
         * Quoted text containing "->" is a between rule, otherwise a qualifier rule, and only a
         * numeric Base Quality comparison becomes a motif. Example "Base Quality < 10" gives a
         * threshold motif with Less and 10, while "Expected Sequencing Errors > 0.2" is stored as
         * a qualifier rule.
         */
        private Motif parseQualityThreshold(String pattern) throws DocumentOperationException {
            if(!pattern.endsWith("\"")) {
                throw new DocumentOperationException("Can't find liability close quote in " + pattern);
            }
            String condition = pattern.substring(1, pattern.length() - 1);
            int arrowPos = condition.indexOf(arrow);
            if(arrowPos >= 0) {
                // The liability name must come first and end at the first colon, which must lie
                // before the arrow, e.g. "Test:MyInsert+2->FR3" splits into "Test", "MyInsert+2"
                // and "FR3".
                int colonPos = condition.indexOf(":");
                if(colonPos < 0) {
                    throw new DocumentOperationException("Can't find liability close quote in " + pattern);
                }
                if(colonPos > arrowPos) {
                    throw new DocumentOperationException("Can't find colon before -> in " + pattern);
                }
                String liabilityName = condition.substring(0, colonPos);
                String first = condition.substring(colonPos + 1, arrowPos);
                String second = condition.substring(arrowPos + arrow.length());
                betweenRules.add(new BetweenRule(liabilityName, first, second));
                return null;
            } else  {
                QualifierRule qualifierRule = new QualifierRule(condition);
                if(qualifierRule.qualifierName.equals(baseQuality) && qualifierRule.numericValue != null) {
                    // Handle this later in a custom way
                    return new Motif(qualifierRule.qualifierName, qualifierRule.condition, qualifierRule.numericValue);
                }
                qualifierRules.add(qualifierRule);
                return null;
            }
        }

        /**
         * "[2]" sets the limit to 2; anything after the closing bracket is ignored.
         */
        private void parseMismatches(String pattern) throws DocumentOperationException {
            int endBracePos = pattern.indexOf(']');
            if(endBracePos < 0) {
                throw new DocumentOperationException("Can't find liability close bracket in " + pattern);
            }
            String number = pattern.substring(1, endBracePos);
            try {
                this.maxMismatches = Integer.parseInt(number);
            }
            catch(NumberFormatException ex) {
                throw new DocumentOperationException("Can't find liability maximum mismatches: " + number);
            }
        }

        /**
         * The ellipsis tests run before the dot tests because "..." also starts and ends with ".";
         * otherwise "...FR4" would become an immediately-before anchor named "..FR4". Plain names
         * are expanded: "H-KabatBased-11" gives Heavy-Kabat-11, Heavy-Chothia-11 and
         * Heavy-Martin-11, and "Light_FR1" gives "Light_FR1" and "Light FR1".
         */
        private void parseRegions(String pattern) throws DocumentOperationException {
            int endBracePos = pattern.indexOf(')');
            if(endBracePos < 0) {
                throw new DocumentOperationException("Can't find liability close bracket in " + pattern);
            }
            String inBrackets = pattern.substring(1, endBracePos);
            for (String name : inBrackets.split("\\s")) {
                name = name.trim();
                if(name.length() > 0) {
                    if(name.equalsIgnoreCase(wildcard)) {
                        anywhere = true;
                    } else  if(name.equalsIgnoreCase(inFrame)) {
                        inFrameOnly = true;
                    } else if(name.startsWith(ellipsisStart)) {
                        beforeAnnotations.add(name.substring(ellipsisStart.length()).replace("_", " "));
                    } else if(name.startsWith(dotStart)) {
                        immediatelyBefore.add(name.substring(dotStart.length()).replace("_", " "));
                    } else if(name.endsWith(ellipsisEnd)) {
                        afterAnnotations.add(name.substring(0, name.length() - ellipsisEnd.length()).replace("_", " "));
                    } else if(name.endsWith(dotEnd)) {
                        immediatelyAfter.add(name.substring(0, name.length() - dotEnd.length()).replace("_", " "));
                    } else  {
                        for (String expandedName : expandKabat(expandHeavyLight(expandUnderscores(Collections.singletonList(name))))) {
                            annotationNames.add(expandedName);
                        }
                    }
                }
            }
        }

        /**
         * Skips trailing region, mismatch and keyword tokens to find the last motif, then strips
         * "![" from the first token and "]" from that last one, e.g. "![C", "T]", "(FR1)" become
         * "C", "T", "(FR1)". Lengths are compared after stripping, so the window the last motif
         * reports is the one every motif was tested on.
         */
        private List<String> extractNegatedMotif(List<String> patterns) throws DocumentOperationException {
            if(patterns.size() < 1) {
                return patterns;
            }
            int last = patterns.size() - 1;
            while(last >= 0 && (patterns.get(last).startsWith("(") || patterns.get(last).startsWith("[") ||
                    patterns.get(last).equalsIgnoreCase(positionFoundKeyword) ||
                    patterns.get(last).equalsIgnoreCase(regionFoundKeyword))) {
                last--;
            }
            if(last >= 0 && patterns.get(0).startsWith("![") && patterns.get(last).endsWith("]")) {
                patterns = new ArrayList<String>(patterns);
                patterns.set(0, patterns.get(0).substring(2));
                patterns.set(last, patterns.get(last).substring(0, patterns.get(last).length() - 1));
                for (int i = 0; i <= last; i++) {
                    if(patterns.get(i).length() != patterns.get(0).length()) {
                        throw new DocumentOperationException("All liability motifs in a ![...] clause must have equal length. Got " + StringUtilities.join(", ", patterns.subList(0, last + 1)));
                    }
                }
                negatedMotif = true;
            }
            return patterns;
        }

        /**
         * Keeps the typed name and adds a spaced form, so either form of a region name can match.
         */
        private static List<String> expandUnderscores(List<String> names) {
            List<String> expandedNames = new ArrayList<String>();
            for (String name : names) {
                expandedNames.add(name);
                if(name.contains("_")) {
                    expandedNames.add(name.replace('_', ' '));
                }
            }
            return expandedNames;
        }

        private static List<String> expandKabat(List<String> names) {
            List<String> expandedNames = new ArrayList<String>();
            for (String name : names) {
                if(name.contains("KabatBased")) {
                    expandedNames.add(name.replace("KabatBased", "Kabat"));
                    expandedNames.add(name.replace("KabatBased", "Chothia"));
                    expandedNames.add(name.replace("KabatBased", "Martin"));
                } else  {
                    expandedNames.add(name);
                }
            }
            return expandedNames;
        }

        /**
         * Only the short "H-" and "L-" prefixes are rewritten; "Heavy_" forms rely on the spaced
         * form from expandUnderscores and on the chain stripping in matchesName.
         */
        private static List<String> expandHeavyLight(List<String> names) {
            List<String> expandedNames = new ArrayList<String>();
            for (String name : names) {
                if(name.startsWith("H-")) {
                    expandedNames.add("Heavy-" + name.substring(2));
                } else  if(name.startsWith("L-")) {
                    expandedNames.add("Light-" + name.substring(2));
                } else  {
                    expandedNames.add(name);
                }
            }
            return expandedNames;
        }
        public boolean hasNucleotideMotif() {
            for (Motif motif : motifs) {
                if(motif.nucleotide) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A rule without region names accepts any parent, including none; a rule with names needs
         * a parent matching one, e.g. "Oxidation M (CDR1 CDR2 CDR3)" rejects a match whose parent
         * is FR2.
         */
        public boolean matchesSection(SequenceAnnotation parent, boolean usePositionSource) {
            if(usePositionSource != isPositionRestricted()) {
                return false;
            }
            if(annotationNames.isEmpty()) {
                return true;
            }
            if(parent == null) {
                return false;
            }
            return matchesAnyName(parent, annotationNames);
        }

        /**
         * Used for base quality hits, which are found residue by residue rather than per region:
         * with region names the residue must lie in an interval of a matching annotation, with
         * anchors it must satisfy them, and otherwise it always applies.
         */
        public boolean appliesTo(SequenceAnnotationInterval interval, List<SequenceAnnotation> annotations) {
            if(anywhere) {
                return true;
            }
            if(!annotationNames.isEmpty()) {
                for (SequenceAnnotation annotation : annotations) {
                    if(matchesAnyName(annotation, annotationNames)) {
                        if(intervalContained(annotation.getIntervals(), interval)) {
                            return true;
                        }
                    }
                }
                return false;
            } else  if(hasAdjacencyConstraints()) {
                return satisfiesLocation(annotations, interval);
            }
            else {
                return true;
            }
        }

        /**
         * The second argument is the interval being tested; the list holds the intervals that may
         * contain it.
         */
        public static boolean intervalContained(List<SequenceAnnotationInterval> intervals, SequenceAnnotationInterval container) {
            for (SequenceAnnotationInterval interval : intervals) {
                if(interval.contains(container)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds the qualifiers summarize relies on. Example: a match in a Heavy CDR3 parent under
         * "-100 Liability (High)" gets Region "Heavy CDR3", Severity "Liability (High)" and Score
         * "-100".
         */
        public void annotateWith(SequenceAnnotation annotation, SequenceAnnotation parent) {
            if(parent != null) {
                annotation.addQualifier(region, regionLabel(parent));
            }
            annotation.addQualifier(severity, sectionName);
            annotation.addQualifier(NextgenBiologicsLiabilities.score, this.score);
        }

        /**
         * With no anchors this is true, which is why findMotifAnnotations can call it for every
         * rule.
         */
        public boolean satisfiesLocation(List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (String afterAnnotation : afterAnnotations) {
                if(!isAfterAnnotation(afterAnnotation, annotations, interval)) {
                    return false;
                }
            }
            for (String beforeAnnotation : beforeAnnotations) {
                if(!isBeforeAnnotation(beforeAnnotation, annotations, interval)) {
                    return false;
                }
            }
            for (String afterAnnotation : immediatelyBefore) {
                if(!isImmediatelyBefore(afterAnnotation, annotations, interval)) {
                    return false;
                }
            }
            for (String beforeAnnotation : immediatelyAfter) {
                if(!isImmediatelyAfter(beforeAnnotation, annotations, interval)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares with the end of the annotation's last interval, and one annotation of that name
         * lying wholly before the match is enough, e.g. with FR4 ending at 360 a match starting at
         * 361 or later passes "FR4...".
         */
        private boolean isAfterAnnotation(String afterAnnotation, List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (SequenceAnnotation annotation : annotations) {
                if(interval.getMinimumIndex() > annotation.getInterval(annotation.getNumberOfIntervals() - 1).getMaximumIndex()) {
                    if(matchesName(annotation, afterAnnotation)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Compares with the start of the annotation's first interval; the match must end before
         * it.
         */
        private boolean isBeforeAnnotation(String beforeAnnotation, List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (SequenceAnnotation annotation : annotations) {
                if(interval.getMaximumIndex() < annotation.getInterval(0).getMinimumIndex()) {
                    if(matchesName(annotation, beforeAnnotation)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Requires exact adjacency, e.g. a match ending at 99 for a Light FR1 starting at 100.
         */
        private boolean isImmediatelyBefore(String afterAnnotation, List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (SequenceAnnotation annotation : annotations) {
                if(interval.getMaximumIndex() == annotation.getInterval(0).getMinimumIndex() - 1) {
                    if(matchesName(annotation, afterAnnotation)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Requires the match to start one position after the end of the annotation's last
         * interval.
         */
        private boolean isImmediatelyAfter(String beforeAnnotation, List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (SequenceAnnotation annotation : annotations) {
                if(interval.getMinimumIndex() == annotation.getInterval(annotation.getNumberOfIntervals() - 1).getMaximumIndex() + 1) {
                    if(matchesName(annotation, beforeAnnotation)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static boolean matchesAnyName(SequenceAnnotation annotation, List<String> names) {
        for (String name : names) {
            if(matchesName(annotation, name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesName(SequenceAnnotation annotation, String name) {
        // The name may be prefixed with the annotation's chain followed by a space or a hyphen
        String chainWithSpace = annotation.getQualifierValue("Chain") + " ";
        String chainWithHyphen = annotation.getQualifierValue("Chain") + "-";
        if(name.toLowerCase().startsWith(chainWithSpace.toLowerCase())) {
            name = name.substring(chainWithSpace.length());
        } else if(name.toLowerCase().startsWith(chainWithHyphen.toLowerCase())) {
            name = name.substring(chainWithHyphen.length());
        }
        // After stripping a chain prefix, the name is compared with the annotation name or with
        // type-name, ignoring case. Example with Chain Heavy, type IMGT and name 4: "Heavy-IMGT-4"
        // becomes "IMGT-4" and matches; "Heavy CDR2" matches an annotation named CDR2 with Chain
        // Heavy.
        return name.equalsIgnoreCase(annotation.getName())
                || name.equalsIgnoreCase(annotation.getType() + "-" + annotation.getName());
    }

    /**
     * Rules with tokens, in text order; the order matters because earlier rules claim a position
     * before later ones of the same type and length, and qualifierAnnotations keeps the first
     * match per property.
     */
    private final List<LiabilitySection> liabilitySections = new ArrayList<LiabilitySection>();
    /**
     * Adds the keyword rules so their headings also appear as columns.
     */
    private final List<LiabilitySection> allSections = new ArrayList<LiabilitySection>();
    /**
     * Keyword rules hold no tokens; a later keyword line replaces an earlier one.
     */
    private LiabilitySection frameShiftSection = null;
    private LiabilitySection notFullySection = null;

    /**
     * Protein input sets the search stride to one residue, skips nucleotide motifs, adds the "*"
     * stop codon rule and turns off frame shift checks.
     */
    private final boolean proteinInput;

    /**
     * A line whose first colon is its last character starts a new heading that applies until the
     * next heading; a rule line before any heading is rejected.
     */
    public NextgenBiologicsLiabilities(String liabilities, String annotationPrefix, boolean isProteinInputSequences) throws DocumentOperationException {
        this.annotationPrefix = annotationPrefix;
        this.proteinInput = isProteinInputSequences;
        String lastSection = "";
        // Splits a rule line into bare words, quoted strings and bracketed groups, where only
        // quoted or bracketed tokens may hold spaces, e.g. "Oxidation M (CDR1 CDR2 CDR3)" gives
        // "Oxidation", "M" and "(CDR1 CDR2 CDR3)".
        Pattern tokenPattern = Pattern.compile("([^\"(]\\S*|\".+?\"|\\(.+?\\))\\s*");
        boolean addedStopCodonLiability = false;
        for (String line : liabilities.split("\n")) {
            line = line.trim();
            if(line.isEmpty() || line.startsWith(commentPrefix)) {
                continue;
            }
            int colonPos = line.indexOf(':');
            if(colonPos == line.length() - 1) {
                lastSection = line.substring(0, colonPos);
            } else  {
                Matcher matcher = tokenPattern.matcher(line);
                List<String> tokens = new ArrayList<String>();
                while(matcher.find()) {
                    tokens.add(matcher.group(1));
                }
                if(tokens.size() >= 1) {
                    if(lastSection.isEmpty()) {
                        throw new DocumentOperationException("No liability section defined before " + line);
                    }
                    // Example "Stop_Codon_(Amber)" becomes the type "Stop Codon (Amber)".
                    String annotationType = tokens.get(0).replace('_', ' ');
                    LiabilitySection section = new LiabilitySection(lastSection, annotationType, tokens.subList(1, tokens.size()));
                    // A single token is a keyword line, accepted only for Frame_Shift and
                    // Not_Fully_Annotated; the section is still built so its heading and score are
                    // kept.
                    if(tokens.size() >= 2) {
                        liabilitySections.add(section);
                        // Once one stop codon rule with a nucleotide motif has been seen, later
                        // ones are not checked, so at most one protein stop codon rule is added.
                        if(!addedStopCodonLiability) {
                            addedStopCodonLiability = extractStopCodonLiability(lastSection, section);
                        }
                    } else if(annotationType.equals(frameShift)) {
                        frameShiftSection = section;
                    } else if(annotationType.equals(notFullyAnnotated)) {
                        notFullySection = section;
                    } else {
                        throw new DocumentOperationException("Unknown keyword " + annotationType);
                    }
                }
            }
        }
        // Keyword rules go after the others, so their columns follow in columnNames.
        allSections.addAll(liabilitySections);
        if(frameShiftSection != null) {
            allSections.add(frameShiftSection);
        }
        if(notFullySection != null) {
            allSections.add(notFullySection);
        }
    }

    private boolean extractStopCodonLiability(String lastSection, LiabilitySection section) throws DocumentOperationException {
        // For protein input, add a Stop Codon liability matching '*' once a stop codon liability
        // with a nucleotide motif has been defined.
        if(section.annotationType.startsWith(stopCodon) && section.hasNucleotideMotif()) {
            // On protein input findMotifAnnotations skips the nucleotide stop codon motifs, so
            // this added "Stop Codon" rule with motif "*" carries the heading's score instead; the
            // method returns true either way.
            if(proteinInput) {
                liabilitySections.add(new LiabilitySection(lastSection, stopCodon, Collections.singletonList(wildcard)));
            }
            return true;
        }
        return false;
    }

    private static List<SequenceAnnotation> filterExcluded(List<SequenceAnnotation> annotations) {
        return annotations.stream().filter(a -> a.getQualifierValue(excludeFromLiabilities).isEmpty()).collect(Collectors.toList());
    }

    // Creates liabilities from the base call quality scores for base quality rules
    public List<SequenceAnnotation> findBaseQualityAnnotations(SequenceDocument document, boolean reverseComplemented, List<SequenceAnnotation> annotations) {
        // Returns nothing unless the document is a nucleotide graph document with quality scores.
        annotations = filterExcluded(annotations);
        if(!(document instanceof NucleotideGraphSequenceDocument)) {
            return Collections.emptyList();
        }
        NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
        if(!graphDocument.hasSequenceQualities()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        for (LiabilitySection section : liabilitySections) {
            for (Motif pattern : section.motifs) {
                if(!pattern.isQualityThreshold()) {
                    continue;
                }
                int sequenceLength = document.getSequenceLength();
                // Each residue whose quality meets the rule becomes a one-residue liability, e.g.
                // under "Base Quality < 10" (VDJ-REGION VJ-REGION) a residue of quality 7 inside
                // VDJ-REGION becomes an annotation named "7".
                for (int i = 0; i < sequenceLength; i++) {
                    // When the threshold was merged into residue motifs, the residue must first
                    // match the one-residue pattern with no mismatch and no ambiguity; unless the
                    // motif is forward strand only, the complement of the residue is tried too.
                    if(pattern.normalizedPattern != null) {
                        char residue = document.getCharSequence().charAt(i);
                        boolean matched = pattern.countMismatches(residue, 0) == 0;
                        if(!pattern.forwardStrandOnly && pattern.countMismatches(SequenceUtilities.reverseComplement("" + residue).toString().charAt(0), 0) == 0) {
                            matched = true;
                        }
                        if(!matched) {
                            continue;
                        }
                    }
                    int quality = graphDocument.getSequenceQuality(i);
                    if(pattern.condition.matchesNumeric(quality, pattern.numericThreshold)) {
                        int position = i;
                        // Qualities follow the document's own order, while intervals are 1-based
                        // and flipped when reverseComplemented is set, e.g. in a 100-residue
                        // document index 0 becomes interval 100..100.
                        if(reverseComplemented) {
                            position = sequenceLength - 1 - i;
                        }
                        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(position + 1, position + 1, SequenceAnnotationInterval.Direction.none);
                        if(section.appliesTo(interval, annotations)) {
                            // The first containing non-liability annotation supplies the Region
                            // qualifier.
                            List<SequenceAnnotation> overlapping = overlappingAnnotations(interval, annotations, true);
                            SequenceAnnotation parent = overlapping.isEmpty() ? null : overlapping.get(0);
                            String name = pattern.normalizedPattern != null ? pattern.normalizedPattern : "" + quality;
                            SequenceAnnotation annotation = new SequenceAnnotation(name, section.annotationType, interval);
                            section.annotateWith(annotation, parent);
                            annotation.addQualifier("Quality", "" + quality);
                            annotationList.add(annotation);
                        }
                    }
                }
            }
        }
        return annotationList;
    }

    /**
     * Scans every start position for every rule, on both strands for nucleotide searches outside
     * In_Frame mode. Each call handles one mode, chosen by nucleotide, usePositionSource and
     * inFrameOnly, and ignores rules and motifs of other modes. Plain matches become annotations
     * at once; count conditions are gathered per region and turned into annotations at the end.
     */
    public List<SequenceAnnotation> findMotifAnnotations(String sequenceString, boolean nucleotide, int offset, List<SequenceAnnotation> annotations, boolean usePositionSource, boolean inFrameOnly) {
        annotations = filterExcluded(annotations);
        // Callers must not search nucleotides on protein input.
        if(nucleotide && proteinInput) {
            throw new IllegalStateException();
        }
        if(sequenceString.isEmpty()) {
            return Collections.emptyList();
        }
        // Upper-casing stops the input's case from mattering, since lower case in a pattern means
        // an excluded residue.
        sequenceString = sequenceString.toUpperCase();
        List<List<Character>> sequence = ResidueLists.fromSequence(sequenceString);
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        // A translated amino acid string maps each residue back to three nucleotides, so with
        // offset 100, position 4 and a two-residue match the interval is 112..117; nucleotide
        // strings and protein input map one to one.
        int stride = nucleotide || proteinInput ? 1 : 3;
        // Built before scanning so regions with no occurrences still have an entry and can satisfy
        // "less than" conditions.
        Map<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>> occurrenceAnnotations = initOccurrenceMap(nucleotide, annotations, usePositionSource, inFrameOnly);
        for (int b = 0; b < (nucleotide && !inFrameOnly ? 2 : 1); b++) {
            boolean reverseComplement = b > 0;
            if(reverseComplement) {
                sequence = ResidueLists.fromSequence(SequenceUtilities.reverseComplement(sequenceString).toString());
            }
            for (int position = 0; position < sequence.size(); position++) {
                // Reset at each position. Once a rule creates an annotation here, later rules with
                // the same type and length skip it, so the first listed wins: in help Example 1 an
                // NG inside CDR3 is reported under High and the Medium NG rule skips it, while
                // outside CDR3 no key is stored and Medium reports it.
                Set<MotifKey> alreadyFound = new HashSet<MotifKey>();
                for (LiabilitySection section : liabilitySections) {
                    // In_Frame rules run only in the In_Frame call and only at every third
                    // position.
                    if(section.inFrameOnly != inFrameOnly || (section.inFrameOnly && position % 3 != 0)) {
                        // In frame means we start looking at every third nucleotide
                        continue;
                    }
                    List<Motif> patterns = section.motifs;
                    boolean found = false;
                    for (int patternNumber = 0; patternNumber < patterns.size(); patternNumber++) {
                        Motif pattern = patterns.get(patternNumber);
                        // Protein input drops nucleotide motifs, quality thresholds belong to
                        // findBaseQualityAnnotations, and forward-strand-only motifs sit out the
                        // reverse pass.
                        if(pattern.nucleotide && proteinInput) {
                            continue;
                        } else  if(pattern.isQualityThreshold()) {
                            continue;
                        } else  if(pattern.nucleotide != nucleotide) {
                            continue;
                        } else  if(pattern.forwardStrandOnly && reverseComplement) {
                            continue;
                        }
                        // Skips windows that would run past the end of the string.
                        if(position + pattern.patternLength() > sequence.size()) {
                            continue;
                        }
                        MotifKey key = new MotifKey(section.annotationType, pattern.patternLength());
                        if(alreadyFound.contains(key)) {
                            continue;
                        }
                        List<List<Character>> residues = sequence.subList(position, position + pattern.patternLength());
                        int mismatchCount = pattern.countMismatches(residues, section.maxMismatches);
                        // A rejected window arrives as MAX_VALUE, so it always fails this test.
                        boolean matched = mismatchCount <= section.maxMismatches;
                        // A '!' motif reports every window that does not match, e.g. "!SAL"
                        // reports any three residues other than SAL.
                        if(pattern.negated) {
                            matched = !matched;
                        }
                        if(matched) {
                            found = true;
                        }
                        // For a "![...]" list, found records whether any motif matched at this
                        // position; earlier motifs never report, and the last one reports only if
                        // none matched, e.g. "![C T]" reports a residue only when it is neither C
                        // nor T.
                        if(section.negatedMotif) {
                            if(patternNumber < patterns.size() - 1) {
                                matched = false;
                            } else  {
                                matched = !found;
                            }
                        }
                        if(!matched) {
                            continue;
                        }
                        int start = offset + position * stride;
                        // Motifs searched on both strands get a left-to-right direction, which the
                        // reverse complement then flips; In_Frame and forward-only matches get
                        // none.
                        SequenceAnnotationInterval.Direction direction = pattern.nucleotide && !section.inFrameOnly && !pattern.forwardStrandOnly ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.none;
                        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, start + residues.size() * stride - 1, direction);
                        if(reverseComplement) {
                            // Maps a reverse-strand window back onto forward-strand coordinates.
                            interval = interval.getReverseComplement(sequence.size());
                        }
                        // Anchor rules are checked here, after the interval is in forward
                        // coordinates.
                        if(!section.satisfiesLocation(annotations, interval)) {
                            continue;
                        }
                        if(pattern.isConditional()) {
                            recordOccurrences(annotations, usePositionSource, occurrenceAnnotations, section, pattern, interval);
                        } else {
                            SequenceAnnotation annotation = buildMotifAnnotation(annotations, usePositionSource, alreadyFound,
                                section, pattern, key, residues, mismatchCount, interval);
                            if(annotation != null) {
                                annotationList.add(annotation);
                            }
                        }
                    }
                }
            }
        }
        annotationList.addAll(collectCountedAnnotations(nucleotide, usePositionSource, occurrenceAnnotations));
        return annotationList;
    }

    /**
     * Tries each containing non-liability annotation in list order as parent, or no parent when
     * none contains the match, and keeps the first one the rule accepts. The stored key then
     * blocks later rules of the same type and length at this position.
     */
    @Nullable
    private static SequenceAnnotation buildMotifAnnotation(
        List<SequenceAnnotation> annotations,
        boolean usePositionSource,
        Set<MotifKey> alreadyFound,
        LiabilitySection section,
        Motif pattern,
        MotifKey key,
        List<List<Character>> residues,
        int mismatchCount,
        SequenceAnnotationInterval interval)
    {
        List<SequenceAnnotation> overlapping = overlappingAnnotations(interval, filterExcluded(annotations), false);
        if(overlapping.isEmpty()) {
            overlapping = Collections.singletonList(null);
        }
        SequenceAnnotation annotation;
        for (SequenceAnnotation parent : overlapping) {
            // Naming, where later steps override earlier ones: {X} patterns use the matched
            // residues, a single-motif rule whose type is shorter than the window uses the type,
            // stop codon rules use "*", and negated lists use their "![...]" label.
            String name = pattern.pattern.contains("{") ? ResidueLists.format(residues) : pattern.pattern;
            if(section.motifs.size() == 1 && section.annotationType.length() < residues.size()) {
                name = section.annotationType;
            }
            if(section.annotationType.startsWith(stopCodon)) {
                name = wildcard;
            }
            if(section.negatedMotif) {
                name = section.motifListLabel();
            }
            annotation = pattern.createAnnotation(section, name, Collections.singletonList(interval), parent, usePositionSource);
            if(annotation != null) {
                if(section.negatedMotif) {
                    annotation.setQualifier(motif, section.motifListLabel());
                }
                // The mismatch count is only recorded when the rule allows mismatches.
                if(section.maxMismatches > 0) {
                    annotation.addQualifier("Mismatches", "" + mismatchCount);
                }
                // The key is stored only once an annotation exists, so a rejected parent leaves
                // the position open for later rules.
                alreadyFound.add(key);
                return annotation;
            }
        }
        return null;
    }

    private static void recordOccurrences(List<SequenceAnnotation> annotations, boolean usePositionSource,
        Map<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>> occurrenceAnnotations, LiabilitySection section,
        Motif pattern, SequenceAnnotationInterval interval)
    {
        // Track every occurrence in all annotations or in none (if anywhere was set) rather than creating
        // an annotation. These annotations will be collated and created at the end in another method.
        if(section.anywhere) {
            // The null key is used when the rule searches anywhere; otherwise each accepting
            // parent that contains the match gets the interval, so one occurrence can count for
            // several regions. Both lookups rely on initOccurrenceMap having created the same
            // entries with the same tests.
            if(section.matchesSection(null, usePositionSource)) {
                occurrenceAnnotations.get(pattern).get(null).add(interval);
            }
        } else  {
            for (SequenceAnnotation parent : annotations) {
                if(section.matchesSection(parent, usePositionSource)) {
                    if(containsInterval(parent, interval)) {
                        occurrenceAnnotations.get(pattern).get(parent).add(interval);
                    }
                }
            }
        }
    }

    /**
     * Creates an empty interval list per count-condition motif and per region that could hold it,
     * using the same mode and section tests as recordOccurrences, e.g. "Missing_Cysteine C<1 (FR1
     * FR3)" gets one list for each FR1 and FR3 annotation.
     */
    private Map<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>> initOccurrenceMap(boolean nucleotide, List<SequenceAnnotation> annotations, boolean usePositionSource, boolean inFrameOnly) {
        Map<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>> occurrenceAnnotations = new LinkedHashMap<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>>();
        for (LiabilitySection section : liabilitySections) {
            if(section.inFrameOnly != inFrameOnly) {
                continue;
            }
            for (Motif pattern : section.motifs) {
                if(pattern.nucleotide != nucleotide) {
                    continue;
                }
                else if(!pattern.isConditional()) {
                    continue;
                }
                // Prepare to track every occurrence in all annotations or in none rather than creating an annotation
                if(section.anywhere) {
                    occurrenceAnnotations.computeIfAbsent(pattern, k -> new LinkedHashMap<>()).put(null, new ArrayList<>());
                } else  {
                    for (SequenceAnnotation parent : annotations) {
                        if (section.matchesSection(parent, usePositionSource)) {
                            occurrenceAnnotations.computeIfAbsent(pattern, k -> new LinkedHashMap<>()).put(parent, new ArrayList<>());
                        }
                    }
                }
            }
        }
        return occurrenceAnnotations;
    }

    /**
     * Compares each region's count with its condition. Example: two C in an FR1 under
     * "Extra_Cysteine C>1" give one annotation "2 C" over both intervals, and an FR3 with none
     * under "Missing_Cysteine C<1" gives "0 C" over the whole FR3.
     */
    private List<SequenceAnnotation> collectCountedAnnotations(boolean nucleotide, boolean usePositionSource, Map<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>> occurrenceAnnotations) {
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        for (LiabilitySection section : liabilitySections) {
            for (Motif pattern : section.motifs) {
                if (pattern.nucleotide != nucleotide) {
                    continue;
                }
                else if (!pattern.isConditional()) {
                    continue;
                }
                // Motifs of the other In_Frame mode have no entry, so the null check skips them.
                Map<SequenceAnnotation, List<SequenceAnnotationInterval>> annotationListMap = occurrenceAnnotations.get(pattern);
                if (annotationListMap != null) {
                    for (Map.Entry<SequenceAnnotation, List<SequenceAnnotationInterval>> entry : annotationListMap.entrySet()) {
                        List<SequenceAnnotationInterval> intervals = entry.getValue();
                        int count = intervals.size();
                        SequenceAnnotation parent = entry.getKey();
                        // The count is compared as text, so "=" compares strings such as "2" with
                        // "2", while the ordering operators use the value as a number.
                        if(!pattern.condition.matches("" + count, "" + pattern.conditionValue, (double) pattern.conditionValue)) {
                            continue;
                        }
                        if(parent != null) {
                            if(pattern.condition == Condition.Less || pattern.condition == Condition.LessOrEqual) {
                                if(parent.getInterval().isTruncatedAtMinimumIndex() || parent.getInterval().isTruncatedAtMaximumIndex()) {
                                    // If the annotation was truncated at the start or end, it might contain more occurrences of
                                    // the motif than we found. Don't annotate now since only fewer than N motifs was specified
                                    continue;
                                }
                            }
                        }
                        // With no occurrences the annotation spans the region itself.
                        if (intervals.isEmpty()) {
                            assert parent != null;
                            intervals = parent.getIntervals();
                        }
                        SequenceAnnotation annotation = pattern.createAnnotation(section, count + " " + pattern.normalizedPattern, intervals, parent, usePositionSource);
                        if (annotation != null) {
                            annotationList.add(annotation);
                        }
                    }
                }
            }
        }
        return annotationList;
    }

    /**
     * Identity is the rule's type plus the motif length; the motif text is not part of it, so NG
     * and NS under the same type block each other at a position.
     */
    private static class MotifKey {
        String motifName;
        int length;
        public MotifKey(String motifName, int length) {
            this.motifName = motifName;
            this.length = length;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MotifKey motif = (MotifKey) o;
            return length == motif.length &&
                Objects.equal(motifName, motif.motifName);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(motifName, length);
        }
    }

    private static boolean containsInterval(SequenceAnnotation annotation, SequenceAnnotationInterval interval) {
        for (SequenceAnnotationInterval annotationInterval : annotation.getIntervals()) {
            if(annotationInterval.contains(interval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each annotation, each region-bound rule that accepts it tests its qualifier rules. The
     * names set is per annotation, so once a property has produced a liability later rules on that
     * property are skipped; with the defaults, a VDJ-REGION with Expected Sequencing Errors 0.9
     * gets only Likely_Sequencing_Error and not Possible_Sequencing_Error.
     */
    public List<SequenceAnnotation> qualifierAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            Set<String> names = new LinkedHashSet<String>();
            for (LiabilitySection section : liabilitySections) {
                if(section.matchesSection(annotation, false)) {
                    for (QualifierRule qualifierRule : section.qualifierRules) {
                        String value = annotation.getQualifierValue(qualifierRule.qualifierName);
                        if(qualifierRule.qualifierMatches(value)) {
                            if(names.add(qualifierRule.qualifierName)) {
                                // Named by the property value and spanning the source annotation's
                                // intervals; the source label goes in its own qualifier rather
                                // than Region, which summarize uses to build the column key.
                                SequenceAnnotation a = new SequenceAnnotation(value, section.annotationType);
                                a.addQualifier(qualifierRule.qualifierName, value);
                                a.addIntervals(annotation.getIntervals());
                                section.annotateWith(a, null);
                                a.addQualifier(liabilitySource, regionLabel(annotation));
                                result.add(a);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Pairs are mutual nearest neighbours: each first takes the second starting soonest after a
     * gap, each second takes the first ending latest before it, and only pairs chosen both ways
     * give an annotation. Ends truncated at the gap are skipped.
     */
    public List<SequenceAnnotation> betweenAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        for (LiabilitySection section : liabilitySections) {
            for (BetweenRule betweenRule : section.betweenRules) {
                List<SequenceAnnotation> firsts = betweenRule.shiftedAnnotations(annotations, true);
                List<SequenceAnnotation> seconds = betweenRule.shiftedAnnotations(annotations, false);
                Map<SequenceAnnotation, SequenceAnnotation> lastMatches = new LinkedHashMap<SequenceAnnotation, SequenceAnnotation>();
                Map<SequenceAnnotation, SequenceAnnotation> firstMatches = new LinkedHashMap<SequenceAnnotation, SequenceAnnotation>();
                for (SequenceAnnotation first : firsts) {
                    if(first.getInterval().isTruncatedAtMaximumIndex()) {
                        continue;
                    }
                    SequenceAnnotation bestSecond = null;
                    for (SequenceAnnotation second : seconds) {
                        // At least one position must separate the two, so touching annotations
                        // form no pair.
                        if(first.getInterval().getMaximumIndex() + 1 < second.getInterval().getMinimumIndex()) {
                            if(bestSecond == null || second.getInterval().getMinimumIndex() < bestSecond.getInterval().getMinimumIndex()) {
                                bestSecond = second;
                            }
                        }
                    }
                    if(bestSecond != null) {
                        if(!bestSecond.getInterval().isTruncatedAtMinimumIndex()) {
                            firstMatches.put(first, bestSecond);
                        }
                    }
                }
                for (SequenceAnnotation second : seconds) {
                    if(second.getInterval().isTruncatedAtMinimumIndex()) {
                        continue;
                    }
                    SequenceAnnotation bestFirst = null;
                    for (SequenceAnnotation first : firsts) {
                        if(first.getInterval().getMaximumIndex() + 1 < second.getInterval().getMinimumIndex()) {
                            if(bestFirst == null || first.getInterval().getMaximumIndex() > bestFirst.getInterval().getMaximumIndex()) {
                                bestFirst = first;
                            }
                        }
                    }
                    if(bestFirst != null) {
                        if(!bestFirst.getInterval().isTruncatedAtMaximumIndex()) {
                            lastMatches.put(second, bestFirst);
                        }
                    }
                }
                for (Map.Entry<SequenceAnnotation, SequenceAnnotation> entry : firstMatches.entrySet()) {
                    SequenceAnnotation second = entry.getValue();
                    SequenceAnnotation first = entry.getKey();
                    // Compared by reference, which holds because both loops draw on the same
                    // firsts and seconds lists.
                    if(lastMatches.get(second) != first) {
                        continue;
                    }

                    // Example: shifted MyInsert ending at 52 and FR3 starting at 60 give an
                    // annotation over 53..59.
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(
                        first.getInterval().getMaximumIndex() + 1,
                        second.getInterval().getMinimumIndex() - 1,
                        SequenceAnnotationInterval.Direction.leftToRight);
                    SequenceAnnotation annotation = new SequenceAnnotation(betweenRule.liabilityName, section.annotationType, interval);
                    annotation.addQualifier(betweenAnnotations, first.getName() + " and " + second.getName());
                    section.annotateWith(annotation, null);
                    annotationList.add(annotation);
                }
            }
        }
        return annotationList;
    }

    /**
     * Compares the length modulo 3 with expectedLengthRemainder, e.g. length 301 against remainder
     * 0 gives 1 and a "Frame Shift" annotation over the same interval with the original as Region.
     * Start-truncated annotations are skipped, and end-truncated ones unless named "C-Region
     * Truncation".
     */
    public List<SequenceAnnotation> frameShiftAnnotations(SequenceAnnotation annotation) {
        if(frameShiftSection == null || proteinInput) {
            return Collections.emptyList();
        }
        if(AnnotationChecks.isFrameShiftExempt(annotation)) {
            return Collections.emptyList();
        }
        if(annotation.getInterval().isTruncatedAtMinimumIndex()) {
            return Collections.emptyList();
        }
        else if(annotation.getInterval().isTruncatedAtMaximumIndex()) {
            if(!annotation.getName().equalsIgnoreCase("C-Region Truncation")) {
                return Collections.emptyList();
            }
        }
        int modulo = NextgenBiologicsAnnotatorGeneBlast.expectedLengthRemainder(annotation);
        if(annotation.getInterval().getLength() % 3 != modulo) {
            SequenceAnnotation result = new SequenceAnnotation(
                annotation.getName() + " " + frameShift, frameShift, annotation.getInterval());
            frameShiftSection.annotateWith(result, annotation);
            return Collections.singletonList(result);
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * One annotation over 1..sequenceLength carrying the keyword rule's Severity and Score but no
     * Region.
     */
    public List<SequenceAnnotation> notFullyAnnotatedAnnotations(int sequenceLength) {
        if(notFullySection == null) {
            return Collections.emptyList();
        }
        SequenceAnnotation result = new SequenceAnnotation(
                notFullyAnnotated, notFullyAnnotated,
                new SequenceAnnotationInterval(1, sequenceLength));
        notFullySection.annotateWith(result, null);
        return Collections.singletonList(result);
    }

    private static String identity(String s) {
        return s;
    }

    /**
     * Error columns are Score plus every heading containing "Error"; the others are the remaining
     * headings followed by per-rule columns. The set drops repeated headings and keeps first-seen
     * order, so the defaults give "Score", "Error" and then "Liability (High)" onwards.
     */
    public List<String> columnNames(boolean errorSeverity, List<ChainEntry> chainEntries) {
        Set<String> names = new LinkedHashSet<String>();
        if(errorSeverity) {
            names.add(score);
        }
        for (LiabilitySection section : allSections) {
            String name = identity(section.sectionName);
            if(name.toLowerCase().contains(errorType.toLowerCase()) == errorSeverity) {
                names.add(name);
            }
        }
        if (!errorSeverity) {
            names.addAll(liabilityColumnNames(chainEntries));
        }
        return new ArrayList<String>(names);
    }

    /**
     * Motif rules give one column per motif, "prefix + type (pattern)", e.g. "Deamidation (NG)";
     * stop codon style and quality threshold rules collapse to "prefix + type", and negated lists
     * use their "![...]" label. Position and region rules add a "(Not Found)" column, qualifier
     * rules one per region and chain, and between rules one per liability name.
     */
    private List<String> liabilityColumnNames(List<ChainEntry> chainEntries) {
        Set<String> annotationNames = new LinkedHashSet<String>();
        if(frameShiftSection != null) {
            annotationNames.add(annotationPrefix + frameShiftSection.annotationType);
        }
        for (LiabilitySection section : liabilitySections) {
            if(section.motifs.isEmpty() && (section.positionFound || section.regionFound)) {
                annotationNames.add(annotationPrefix + section.annotationType);
            } else  if(section.negatedMotif) {
                if(section.hasStopCodon()) {
                    annotationNames.add(annotationPrefix + section.annotationType);
                } else {
                    annotationNames.add(annotationPrefix + section.annotationType + " (" + section.motifListLabel() + ")");
                }
            } else  {
                for (Motif motif : section.motifs) {
                    if(section.hasStopCodon() || motif.isQualityThreshold()) {
                        annotationNames.add(annotationPrefix + section.annotationType);
                    } else  {
                        annotationNames.add(annotationPrefix + section.annotationType + " (" + motif.pattern + ")");
                    }
                }
            }
            if(section.positionFound || section.regionFound) {
                annotationNames.add(annotationPrefix + section.annotationType + NOT_FOUND_SUFFIX);
            }
            if(section.qualifierRules.size() > 0) {
                for (String annotationName : section.annotationNames) {
                    if(isRegionName(annotationName)) {
                        for (ChainEntry chainEntry : chainEntries) {
                            annotationNames.add(section.annotationType + " (" + RegionLabels.label(annotationName, chainEntry) + ")");
                        }
                    } else {
                        // For region names other than CDR and FR there is one column per distinct
                        // chain name, with a null chain name giving the bare region name.
                        for (String chain : chainEntries.stream().map(e -> e.chainName).collect(Collectors.toSet())) {
                            String label = chain != null ? chain + ": " + annotationName : annotationName;
                            annotationNames.add(section.annotationType + " (" + label + ")");
                        }
                    }
                }
            }
            for (BetweenRule betweenRule : section.betweenRules) {
                annotationNames.add(BetweenRule.joinWords(section.annotationType, betweenRule.liabilityName));
            }
        }
        return new ArrayList<String>(annotationNames);
    }

    /**
     * Per-rule column totals: count, regions, and whether values came from a source annotation.
     */
    private static class MotifOccurrences {
        boolean fromSourceAnnotation;
        int count;
        CountingSet<String> regions = new CountingSet<String>();
    }

    /**
     * Per-heading tallies keyed by motif name, type or source text, in first-seen order.
     */
    private static class SeverityTally {
        Map<String, MotifTally> motifTallies = new LinkedHashMap<String, MotifTally>();
        /**
         * The first record for a key fixes its type and score; an empty region is counted as
         * Unknown_Region.
         */
        public void record(String key, String type, String region, double score) {
            MotifTally tally = motifTallies.computeIfAbsent(key, k -> new MotifTally(type, score));
            tally.count++;
            if(region.isEmpty()) {
                region = unknownRegion;
            }
            tally.regionCounts.add(region);
        }
    }

    private static class MotifTally {
        String type;
        private final double score;
        int count;
        CountingSet<String> regionCounts = new CountingSet<String>();

        public MotifTally(String type, double score) {
            this.type = type;
            this.score = score;
        }
    }

    /**
     * Walks the annotations that carry a Severity and adds each to two tallies: its heading
     * column, grouped by motif name, type or source, and its per-rule column, keyed as
     * liabilityColumnNames builds names. The Score column is the sum of all Score qualifiers, e.g.
     * two matches at -100 and one at +1 give "-199".
     */
    public Map<String, String> summarize(List<SequenceAnnotation> annotations, List<ChainEntry> chainEntries) throws DocumentOperationException {
        Map<String, SeverityTally> tallies = new LinkedHashMap<String, SeverityTally>();
        Map<String, MotifOccurrences> occurrenceCounts = new LinkedHashMap<String, MotifOccurrences>();
        // Every expected column is created first, so a severity not among them throws.
        for (String columnName : columnNames(true, chainEntries)) {
            tallies.put(columnName, new SeverityTally());
        }
        for (String columnName : columnNames(false, chainEntries)) {
            tallies.put(columnName, new SeverityTally());
        }
        for (String columnName : liabilityColumnNames(chainEntries)) {
            occurrenceCounts.put(columnName, new MotifOccurrences());
        }
        double totalScore = 0;
        for (SequenceAnnotation a : annotations) {
            String severity = a.getQualifierValue(NextgenBiologicsLiabilities.severity);
            if(!severity.isEmpty()) {
                SeverityTally tally = tallies.get(identity(severity));
                if (tally == null) {
                    throw new IllegalStateException("Unexpected liability severity: " + severity);
                }
                String type = a.getType();
                String regionName = a.getQualifierValue(region);
                String motif = a.getQualifierValue(NextgenBiologicsLiabilities.motif);
                String sourceAnnotation = a.getQualifierValue(liabilitySource);
                String betweenAnnotations = a.getQualifierValue(NextgenBiologicsLiabilities.betweenAnnotations);
                double score = parseScore(a);
                // Between and qualifier liabilities are keyed by type with no type shown and the
                // name or "source value" as region; others by motif name with their Region.
                if (!betweenAnnotations.isEmpty()) {
                    tally.record(a.getType(), "", a.getName(), score);
                } else  if (!sourceAnnotation.isEmpty()) {
                    tally.record(a.getType(), "", sourceAnnotation + " " + a.getName(), score);
                } else {
                    // Every stop codon annotation is named "*", so the type is appended to tell
                    // the kinds apart, e.g. "* Stop Codon (Amber)".
                    String mapKey = type.equals(frameShift) ? frameShift : a.getName();
                    if (type.startsWith(stopCodon)) {
                        mapKey += " " + type;
                    }
                    tally.record(mapKey, type, regionName, score);
                }
                totalScore += score;
                String typeAndName = a.getType();
                if (!betweenAnnotations.isEmpty()) {
                    typeAndName = BetweenRule.joinWords(a.getType(), a.getName());
                    regionName = a.getQualifierValue("translation");
                } else  if (!sourceAnnotation.isEmpty()) {
                    typeAndName += " (" + sourceAnnotation + ")";
                    regionName = a.getName();
                }
                // The not-fully-annotated liability has no per-rule column; by this point it has
                // already been tallied and scored.
                if(typeAndName.equals(annotationPrefix + notFullyAnnotated)) {
                    continue;
                }
                if(a.getName().equals(NOT_FOUND)) {
                    typeAndName += NOT_FOUND_SUFFIX;
                }
                // Tries the type alone, used by single-column rules, then the type with its motif,
                // e.g. "Deamidation (NG)".
                MotifOccurrences occurrences = occurrenceCounts.get(typeAndName);
                if(occurrences == null) {
                    occurrences = occurrenceCounts.get(typeAndName + " (" + motif + ")");
                    if(occurrences == null) {
                        throw new IllegalStateException("Failed to find motif occurrence for '" + typeAndName + "'. Source=" + motif);
                    }
                }
                if(sourceAnnotation.length() > 0) {
                    occurrences.fromSourceAnnotation = true;
                }
                occurrences.count++;
                if(regionName.length() > 0) {
                    occurrences.regions.add(regionName);
                }
            }
        }
        Map<String, String> results = new LinkedHashMap<String, String>();
        results.put(score, formatScore(totalScore));
        for (Map.Entry<String, SeverityTally> entry : tallies.entrySet()) {
            SeverityTally tally = tallies.get(entry.getKey());
            if (!tally.motifTallies.isEmpty()) {
                StringBuilder summary = new StringBuilder();
                List<String> keys = new ArrayList<String>(tally.motifTallies.keySet());
                // Sorted by score ascending, so the most negative comes first, then by type and
                // key ignoring case.
                Collections.sort(keys, (o1, o2) -> {
                    int order = (int) Math.signum(tally.motifTallies.get(o1).score - tally.motifTallies.get(o2).score);
                    if (order == 0) {
                        order = tally.motifTallies.get(o1).type.compareToIgnoreCase(tally.motifTallies.get(o2).type);
                    }
                    if (order == 0) {
                        order = o1.compareToIgnoreCase(o2);
                    }
                    return order;
                });
                for (String automatedStopCodonKey : keys) {
                    MotifTally motifTally = tally.motifTallies.get(automatedStopCodonKey);
                    if (summary.length() > 0) {
                        summary.append("; ");
                    }
                    // Entries read e.g. "NG (Deamidation, 2 * Heavy CDR3)"; frame shift and stop
                    // codon entries show their type before the regions, and not-fully-annotated
                    // shows its name alone.
                    if (motifTally.type.equals(notFullyAnnotated)) {
                        summary.append(notFullyAnnotated);
                        continue;
                    } else  if (frameShift.equals(motifTally.type) || motifTally.type.startsWith(stopCodon)) {
                        summary.append(motifTally.type).append(" (");
                    } else  {
                        summary.append(automatedStopCodonKey).append(" (");
                        if (!motifTally.type.equalsIgnoreCase(automatedStopCodonKey)) {
                            summary.append(motifTally.type);
                            if (motifTally.type.length() > 0 && motifTally.regionCounts.items().size() > 0) {
                                summary.append(", ");
                            }
                        }
                    }
                    appendRegions(summary, motifTally.regionCounts, false);
                    summary.append(")");
                }
                results.put(entry.getKey(), summary.toString());
            }
        }
        // Per-rule text is the count then the regions, e.g. "3 (Heavy CDR2, 2 * Heavy CDR3)", or
        // "2 (Heavy CDR3)" when all fall in one region; source-annotation columns show only the
        // region list.
        for (Map.Entry<String, MotifOccurrences> entry : occurrenceCounts.entrySet()) {
            MotifOccurrences occurrences = entry.getValue();
            if (occurrences.count > 0) {
                StringBuilder summary = new StringBuilder();
                if(!occurrences.fromSourceAnnotation) {
                    summary.append(occurrences.count);
                }
                if (!occurrences.fromSourceAnnotation && !occurrences.regions.items().isEmpty()) {
                    summary.append(" (");
                }
                appendRegions(summary, occurrences.regions, true);
                if (!occurrences.fromSourceAnnotation && !occurrences.regions.items().isEmpty()) {
                    summary.append(")");
                }
                results.put(entry.getKey(), summary.toString());
            }
        }
        return results;
    }

    /**
     * Tests the name against each annotation style's readable name followed by a hyphen, also
     * after "Heavy-" or "Light-".
     */
    private static boolean matchesStyleName(String name) {
        for (AnnotationStyle style : AnnotationStyle.values()) {
            if(name.startsWith(style.getHumanReadableName() + "-") || name.startsWith("Heavy-" + style.getHumanReadableName() + "-") || name.startsWith("Light-"  + style.getHumanReadableName() + "-")) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    public String formatScore(double value) {
        // Prints without decimals, e.g. -110.0 gives "-110".
        return String.format("%1.0f", value);
    }

    /**
     * Every liability must carry a numeric Score, which annotateWith copies from the heading.
     */
    private double parseScore(SequenceAnnotation a) throws DocumentOperationException {
        String valueString = a.getQualifierValue(score);
        try {
            return Double.parseDouble(valueString);
        }
        catch (NumberFormatException ex) {
            throw new DocumentOperationException("Can't parse feature score: '" + valueString + "'");
        }
    }

    /**
     * Regions are sorted by name and any seen more than once get "n * " before them; with the omit
     * flag and a single region the count is dropped because the caller has already printed it.
     */
    private void appendRegions(StringBuilder summary, CountingSet<String> regionCounts, boolean omitRegionCountIfAllTheSame) {
        List<String> regions = new ArrayList<String>(regionCounts.items());
        Collections.sort(regions);
        boolean needComma = false;
        for (String regionName : regions) {
            if(needComma) {
                summary.append(", ");
            }
            needComma = true;
            int regionCount = regionCounts.count(regionName);
            if(regionCount > 1) {
                if(regions.size() > 1 || !omitRegionCountIfAllTheSame) {
                    summary.append(regionCount).append(" * ");
                }
            }
            summary.append(regionName);
        }
    }

    /**
     * 0 when there is no not-fully-annotated keyword rule.
     */
    public double getNotFullyAnnotatedScore() {
        double notFullyScore = 0;
        if(notFullySection != null) {
            notFullyScore = Double.parseDouble(notFullySection.score);
        }
        return notFullyScore;
    }

    public boolean isProteinInput() {
        return proteinInput;
    }

    /**
     * For each "!region_found" rule with none of its region names among the keys from
     * annotationKeys, adds one whole-sequence "Not Found" annotation; names must match exactly,
     * case included, e.g. "VDJ-REGION" matches an annotation of type VDJ-REGION.
     */
    public List<SequenceAnnotation> findMissingRegions(List<SequenceAnnotation> annotations, SequenceAnnotationInterval wholeSequence) {
        List<SequenceAnnotation> missing = new ArrayList<SequenceAnnotation>();
        Set<String> annotationKeys = annotationKeys(annotations);
        for (LiabilitySection section : liabilitySections) {
            if(!section.regionFound) {
                continue;
            }
            if(anyNamePresent(annotationKeys, section)) {
                continue;
            }
            SequenceAnnotation a = new SequenceAnnotation(NOT_FOUND, section.annotationType);
            a.addInterval(wholeSequence);
            section.annotateWith(a, null);
            missing.add(a);
        }
        return missing;
    }

    /**
     * For each "!position_found" rule none of whose positions is present, each missing position is
     * placed by findChainSpan against present positions on the same chain and numbering type:
     * between present positions it is annotated at once, while the cases with only later or only
     * earlier positions present go through the two collectors, which keep one annotation per rule,
     * chain and numbering type.
     */
    public List<SequenceAnnotation> findMissingPositions(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> missing = new ArrayList<SequenceAnnotation>();
        Set<String> annotationKeys = annotationKeys(annotations);
        NotFoundCollector heavyChainMissing = new NotFoundCollector(true);
        NotFoundCollector lightChainMissing = new NotFoundCollector(false);
        for (LiabilitySection section : liabilitySections) {
            if(!section.positionFound) {
                continue;
            }
            if(anyNamePresent(annotationKeys, section)) {
                continue;
            }
            // Names without a chain are tried for both Heavy and Light.
            List<String> fullListOfChainRegions = expandChains(section.annotationNames);
            for (String chainRegion : fullListOfChainRegions) {
                ChainSpan foundAfter = findChainSpan(chainRegion, annotations, false, false);
                if(foundAfter != null) {
                    SequenceAnnotation a = new SequenceAnnotation(NOT_FOUND, section.annotationType);
                    a.addInterval(foundAfter.span);
                    section.annotateWith(a, null);
                    a.addQualifier(region, chainRegion);
                    missing.add(a);
                }
                ChainSpan foundBefore = findChainSpan(chainRegion, annotations, true, false);
                if(foundBefore != null) {
                    heavyChainMissing.addCandidate(foundBefore, section, chainRegion);
                }
                foundAfter = findChainSpan(chainRegion, annotations, false, true);
                if(foundAfter != null) {
                    lightChainMissing.addCandidate(foundAfter, section, chainRegion);
                }
            }
        }
        missing.addAll(heavyChainMissing.collect2());
        missing.addAll(lightChainMissing.collect2());
        return missing;
    }

    /**
     * Example: Chain Heavy, type IMGT and name 4 give "IMGT", "IMGT-4", "Heavy-IMGT" and
     * "Heavy-IMGT-4".
     */
    private Set<String> annotationKeys(List<SequenceAnnotation> annotations) {
        Set<String> annotationKeys = new LinkedHashSet<String>();
        for (SequenceAnnotation a : annotations) {
            annotationKeys.add(a.getType());
            annotationKeys.add(a.getType() + "-" + a.getName());
            String chain = a.getQualifierValue("Chain");
            if(!chain.isEmpty()) {
                annotationKeys.add(chain + "-" + a.getType());
                annotationKeys.add(chain + "-" + a.getType() + "-" + a.getName());
            }
        }
        return annotationKeys;
    }

    /**
     * Holds one "Not Found" annotation per key, replaced as better candidates arrive.
     */
    private static class NotFoundCollector {
        final Map<String, SequenceAnnotation> results = new LinkedHashMap<String, SequenceAnnotation>();
        final Map<String, ChainSpan> candidates = new LinkedHashMap<String, ChainSpan>();
        final boolean heavyChain;

        public NotFoundCollector(boolean heavyChain) {
            this.heavyChain = heavyChain;
        }
        /**
         * Keyed by rule type plus the chain and numbering part of the region, e.g.
         * "<type>-Heavy-IMGT". An existing candidate is kept when isBefore of the new position
         * against it equals heavyChain, so the true collector ends with the position isBefore
         * ranks latest and the false collector with the earliest.
         */
        public void addCandidate(ChainSpan found, LiabilitySection section, String chainRegion) {
            int dashPos = chainRegion.lastIndexOf('-');
            if(dashPos <= 0) {
                return;
            }
            String chainAndType = chainRegion.substring(0, dashPos);
            String key = section.annotationType + "-" + chainAndType;
            ChainSpan existing = candidates.get(key);
            if(existing != null) {
                boolean currentIsPreferred = found.chainRegion.isBefore(existing.chainRegion) == heavyChain;
                if(currentIsPreferred) {
                    // Keep the existing candidate for this liability and chain type
                    return;
                }
            }
            SequenceAnnotation a = new SequenceAnnotation(NOT_FOUND, section.annotationType);
            a.addInterval(found.span);
            section.annotateWith(a, null);
            a.addQualifier(region, chainRegion);
            candidates.put(key, found);
            results.put(key, a);
        }

        public Collection<SequenceAnnotation> collect2() {
            return results.values();
        }
    }

    /**
     * Example "IMGT-4" gives "Heavy-IMGT-4" and "Light-IMGT-4"; names already starting with a
     * chain stay as they are.
     */
    private static List<String> expandChains(List<String> annotationNames) {
        List<String> fullListOfChainRegions = new ArrayList<String>();
        for (String chainRegion : annotationNames) {
            if(chainRegion.startsWith("Heavy-") || chainRegion.startsWith("Light-")) {
                fullListOfChainRegions.add(chainRegion);
            } else  {
                fullListOfChainRegions.add("Heavy-" + chainRegion);
                fullListOfChainRegions.add("Light-" + chainRegion);
            }
        }
        return fullListOfChainRegions;
    }

    /**
     * Parses the position after the last hyphen and scans annotations whose Chain-type matches.
     * highEndTruncated becomes the largest end among positions isBefore ranks earlier,
     * highStartTruncated the smallest start among later ones. Example: earlier end 30 and later
     * start 40 on nucleotides give 31..33; with later start 32 the span is 31..31.
     */
    private ChainSpan findChainSpan(String chainRegion, List<SequenceAnnotation> annotations, boolean heavyRequested, boolean lightRequested) {
        if(heavyRequested && lightRequested) {
            throw new IllegalArgumentException();
        }
        int dashPos = chainRegion.lastIndexOf('-');
        if(dashPos <= 0) {
            return null;
        }
        AntibodyNumbering.Position r = AntibodyNumbering.Position.parse(chainRegion.substring(dashPos + 1));
        if(r == null) {
            return null;
        }
        String chainAndType = chainRegion.substring(0, dashPos);
        int highStartTruncated = Integer.MAX_VALUE;
        int highEndTruncated = Integer.MIN_VALUE;
        for (SequenceAnnotation a : annotations) {
            if(chainAndType.equalsIgnoreCase(a.getQualifierValue("Chain") + "-" + a.getType())) {
                AntibodyNumbering.Position otherRegion = AntibodyNumbering.Position.parse(a.getName());
                if(otherRegion != null) {
                    if(otherRegion.isBefore(r)) {
                        highEndTruncated = Math.max(highEndTruncated, a.getInterval().getMaximumIndex());
                    }
                    if(r.isBefore(otherRegion)) {
                        highStartTruncated = Math.min(highStartTruncated, a.getInterval().getMinimumIndex());
                    }
                }
            }
        }
        SequenceAnnotationInterval span;
        if(heavyRequested) {
            if(highStartTruncated == Integer.MAX_VALUE) {
                // No position after it is present
                return null;
            } else  if(highEndTruncated != Integer.MIN_VALUE) {
                // A position before it is present
                return null;
            }
            // An end one less than the start marks a zero-length place just before the first later
            // position.
            span = new SequenceAnnotationInterval(highStartTruncated, highStartTruncated - 1, SequenceAnnotationInterval.Direction.none);
        } else  if(lightRequested) {
            if(highEndTruncated == Integer.MIN_VALUE) {
                // No position before it is present
                return null;
            } else  if(highStartTruncated != Integer.MAX_VALUE) {
                // A position after it is present
                return null;
            }
            // A zero-length place just after the last earlier position.
            span = new SequenceAnnotationInterval(highEndTruncated + 1, highEndTruncated, SequenceAnnotationInterval.Direction.none);
        } else  {
            if(highStartTruncated == Integer.MAX_VALUE || highEndTruncated == Integer.MIN_VALUE) {
                return null;
            } else  if(highEndTruncated >= highStartTruncated) {
                // The positions before it end after the positions following it start
                return null;
            }
            int stride = proteinInput ? 1 : 3;
            int maxEnd = highStartTruncated - 1;
            int minStart = highEndTruncated + 1;
            int end = Math.min(minStart + stride - 1, maxEnd);
            span = new SequenceAnnotationInterval(minStart, end, SequenceAnnotationInterval.Direction.none);
        }
        return new ChainSpan(span, r);
    }

    /**
     * A placement for a missing position, together with the parsed position that isBefore compares
     * in NotFoundCollector.
     */
    private static class ChainSpan {
        final SequenceAnnotationInterval span;
        final AntibodyNumbering.Position chainRegion;

        public ChainSpan(SequenceAnnotationInterval span, AntibodyNumbering.Position chainRegion) {
            this.span = span;
            this.chainRegion = chainRegion;
        }
    }

    /**
     * An exact set lookup, so region names must match a key from annotationKeys including case.
     */
    private boolean anyNamePresent(Set<String> annotationKeys, LiabilitySection section) {
        for (String annotationName : section.annotationNames) {
            if(annotationKeys.contains(annotationName)) {
                return true;
            }
        }
        return false;
    }
}
