/*
 * Parses a text rule set of scored liability and asset rules and applies it to antibody sequences,
 * producing annotations and the per-sequence text shown in table columns. The constructor reads
 * the rule text line by line, remembers the most recent severity header and builds one
 * LiabilitySection per rule line; each section holds Motif, QualifierRule and Linker objects, and
 * two keyword lines are kept as separate frame-shift and not-fully-annotated sections. Callers
 * then run the find methods on a sequence and its annotations: motif matching over per-position
 * residue options, qualifier rules, linkers between annotations, frame shifts, base qualities and
 * the not-fully-annotated marker. The resulting annotations go to summarise, which groups them by
 * their Severity and Score qualifiers into column text and a summed score. The column names it
 * fills must be the same strings that getColumnNames and getMotifColumnNames build.
 */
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * After construction, the find, column and summary methods below only read the parsed sections and
 * keyword sections; none of them changes a section.
 */
public class NextgenBiologicsLiabilities {

    /**
     * The anywhere and range markers have the same text, as do the immediate and nucleotide
     * markers. The region-list parser therefore tests the three-character form before the single
     * dot, because a token that begins with three dots also begins with one.
     */
    public static final String ANYWHERE_MARKER = "...";
    public static final String IMMEDIATE_MARKER = ".";
    public static final String NUCLEOTIDE_MARKER = ".";
    public static final String RANGE_MARKER = "...";
    /**
     * An asterisk in a motif's region list sets anyFrame, so amino acid motifs are accepted at any
     * position instead of only inside named regions.
     */
    public static final String ANY_REGION_MARKER = "*";

    private static final String ERROR_TYPE = "Error";
    private static final String STOP_CODON_TYPE = "Stop Codon";
    private static final String FRAME_SHIFT_TYPE = "Frame Shift";
    private static final String IN_FRAME_KEYWORD = "In_Frame";
    private static final String NOT_FULLY_ANNOTATED_TYPE = "Not Fully Annotated";
    private static final String BASE_QUALITY_PROPERTY = "Base Quality";
    public static final String SCORE_NAME = "Score";
    public static final String UNKNOWN_REGION_NAME = "Unknown_Region";
    public static final String LINK_ARROW = "->";
    public static final String LINK_ARROW_HTML = "-&gt;";
    private static final String DOT_MARKER = ".";
    private static final String FORWARD_STRAND_MARKER = "+";
    private static final String COMMENT_MARKER = "#";
    /**
     * Only stored here and handed back by getRegionsRequiredFullyAnnotated; no rule parsing or
     * matching in this class reads it.
     */
    private List<String> regionsRequiredFullyAnnotated;
    /**
     * Prefixed to section names in the motif column headings, and compared against in summarise
     * when deciding which headings are not tallied.
     */
    private String annotationPrefix;
    /**
     * When true, residues map one to one onto sequence positions instead of three nucleotides per
     * amino acid, nucleotide motifs are skipped, findMotifAnnotations rejects nucleotide searches
     * and no frame shifts are reported.
     */
    private boolean proteinInput;
    private static final String VARIABLE_REGIONS = "VDJ-REGION VJ-REGION";
    private static final String VARIABLE_AND_CONSTANT_REGIONS = "VDJ-REGION VJ-REGION VDJC-REGION VJC-REGION";
    /**
     * A single rule line shared by the default settings and the help text. Each +X token becomes a
     * forward-strand single-nucleotide motif, and the quoted Base Quality clause is turned by the
     * section constructor into a quality threshold copied onto all of those motifs. The bracketed
     * list limits the rule to the named variable and constant regions.
     */
    private static final String CONTAMINATION_RULE = "  Contamination +R +S +Y +W +K +M +B +D +H +V \"" + BASE_QUALITY_PROPERTY + " >= 20\" (" + VARIABLE_AND_CONSTANT_REGIONS + ")";

    /**
     * Rule lines are split on whitespace, so multi-word names are written with underscores here;
     * the constructor turns underscores back into spaces when it reads a section name.
     */
    private static String spacesToUnderscores(String s) {
        return s.replace(' ', '_');
    }

    /**
     * Builds HTML help from the same constants the parser uses, so marker and keyword text in the
     * help always matches what the parser accepts. It reads DEFAULT_SETTINGS and
     * CONDITION_LIST_TEXT, which are ready by the time any caller can invoke this method after
     * class initialisation.
     */
    public static String getHelpText() {
        return "<html>Specifies rules for annotating liabilities and assets and how they appear in the table of all sequences." +
                "<br><br><ul>" +
                "<li>Any line ending in a colon indicates that all following lines use that level of liability severity and will appear in the table with in a column with that name. The number before the name indicates the score that all motifs in that section will be assigned. The scores of all motifs in a sequence are summed and will appear in the table in a column called " + SCORE_NAME + ".</li>" +
                "<li>Each other line starts with the name of the liability followed by a space separated list of motifs for that liability.</li>" +
                "<li>The liability name must not contain spaces but may contain underscores which will get replaced by spaces.</li>" +
                "<li>A motif character surrounded by {} matches any amino acid apart from the one specified.</li>" +
                "<li>A motif may start with a '" + NUCLEOTIDE_MARKER + "' to indicate it is a nucleotide rather than amino acid motif.</li>" +
                "<li>A motif may start with a '" + FORWARD_STRAND_MARKER + "' to indicate it is a nucleotide motif that must be on the forward strand.</li>" +
                "<li>A motif may start with a '!' to indicate it matches anything apart from the specified motif.</li>" +
                "<li>A motif may end with a less than or greater than sign followed by a number, in which case it is only considered a liability if the number of occurrences of the motif satisfies the condition.</li>" +
                "<li>The '" + spacesToUnderscores(FRAME_SHIFT_TYPE) + "' keyword has special meaning for identifying frame shifts.</li>" +
                "<li>The '" + spacesToUnderscores(NOT_FULLY_ANNOTATED_TYPE) + "' keyword has special meaning for identifying sequences which have not been fully annotated, in which case other liabilities or assets may not have been detected.</li>" +
                "<li>Motif names starting with '" + spacesToUnderscores(STOP_CODON_TYPE) + "' have slightly different treatment around naming of annotations and column values.</li>" +
                "<li>A section surrounded by quotes indicates an annotation property " +
                "based rule instead of a motif matching rule. These rules consist of an annotation property name, a condition, and a value. " +
                "For example all annotations created have an '" + "Expected Sequencing Errors" + "' property " +
                "which indicates the expected number of sequencing errors that annotation is likely to contain based on quality scores. A liability can be " +
                "created from this when a specified threshold is exceeded. The condition must be one of " + StringUtilities.escapeHtmlCharacters(CONDITION_LIST_TEXT) + "</li>" +
                "<li>The property called '" + BASE_QUALITY_PROPERTY + "' has special meaning, it can be used to create liabilities based on the base call quality scores.</li>" +
                "<li>A section surrounded by quotes and including a " + LINK_ARROW_HTML + " " +
                "indicates that an annotation should be created between two other annotations. e.g. Linker \"Test:MyInsert+2->FR3\" " +
                "will create an annotation called Test of type Linker between any pair of annotations with names containing MyInsert and FR3, " +
                "starting 2 nucleotides after the end of MyInsert</li>" +
                "<li>Default settings:<pre>" + StringUtilities.escapeHtmlCharacters(NextgenBiologicsLiabilities.DEFAULT_SETTINGS) + "</pre>" +
                "The assets section is blank by default, but may be filled in to assign positive scores to motifs of interest." +
                "</li><li>A number in square brackets after a motif " +
                "indicates the maximum number of mismatches allowed (gaps are not supported) when matching that motif." +
                "</li><li>Space separated region names in brackets after a motif list indicates that " +
                "motif is only applied if within those regions. (e.g. \"" + "VDJ-REGION" + "\"). " +
                "To specify a region name which contains a space, use underscore instead. (e.g.\"" + "Light_FR1" + "\"). " +
                "If no region is specified, nucleotide motifs will be found anywhere, while amino acid motifs will only be found in frame in annotated regions. " +
                "Use " + ANY_REGION_MARKER + " for the region for amino acid motifs to find them anywhere in any frame. " +
                "Prepend or append an annotation name with '" + ANYWHERE_MARKER + "' to only find a motif before or after that annotation. " +
                "Prepend or append an annotation name with '" + IMMEDIATE_MARKER + "' to only find a motif immediately before or after that annotation. " +
                "(e.g. \"" + IMMEDIATE_MARKER + "Light_FR1" + "\" to find a motif immediately before Light FR1). " +
                "Use '" + IN_FRAME_KEYWORD + "' so that a nucleotide motif is only found if it is in frame of a translatable region\n" +
                "</li><li>A line starting with " + COMMENT_MARKER + " indicates a comment or documentation and is ignored\n" +
                "</li><li>Example 1<pre>" +
                "-100 Liability (High):\n" +
                " Deamidation NG NS NA (CDR3)\n" +
                "-10 Liability (Medium):\n" +
                " Deamidation NG NS\n" +
                "-5 Liability (Medium):\n" +
                " Deamidation NA" +
                "</pre>" + "will treat these motifs in CDR3 as high severity and give them a score of -100, but medium severity in other regions with a score of -10 for NG or NS and -5 for NA. When multiple motifs of the same length match at a position, only the first in the list is applied.</li>" +
                "<li>Example 2<pre>" +
                "+10 Asset:\n" +
                " 6His HHHHHH (FR4" + RANGE_MARKER + ")" +
                "</pre>\n" +
                "will find a series of 6 histidines only downstream of FR4.</li>" +
                "<li>Example 3<pre>" +
                " Not_SAL !SAL (" + IMMEDIATE_MARKER + "Light_FR1)" +
                "</pre>\n" +
                "will annotate any region immediately prior to Light FR1 that does not translate as SAL.</li>" +
                "<li>Example 4<pre>" +
                " " +
                CONTAMINATION_RULE +
                "</pre>\n" +
                "identifies high quality ambiguity symbols in the V(D)J region and calls these contamination because consensus calling " +
                "from pairs of reads identifies double peaks and calls them as ambiguities.</li>" +
                "</html>";
    }

    /**
     * Headers are lines ending in a colon, in the form score, space, severity name. Indented lines
     * give a rule name followed by motifs, quoted rules and a bracketed region list. The
     * Frame_Shift and Not_Fully_Annotated lines carry no items, so the constructor routes them to
     * the keyword sections. Stop codon names begin with the Stop Codon type, which changes how
     * their annotations and columns are named. The NY line is left out whenever
     * TestGeneious.isRunningTest() is true at class initialisation.
     */
    public static final String DEFAULT_SETTINGS =
            "-1000 " + ERROR_TYPE + ":\n" +
                    "  " + spacesToUnderscores(STOP_CODON_TYPE + " (Amber)") + " " + NUCLEOTIDE_MARKER + "TAG (" + IN_FRAME_KEYWORD + ")\n" +
                    "  " + spacesToUnderscores(STOP_CODON_TYPE + " (Ochre)") + " " + NUCLEOTIDE_MARKER + "TAA (" + IN_FRAME_KEYWORD + ")\n" +
                    "  " + spacesToUnderscores(STOP_CODON_TYPE + " (Opal)") + " " + NUCLEOTIDE_MARKER + "TGA (" + IN_FRAME_KEYWORD + ")\n" +
                    "  " + spacesToUnderscores(FRAME_SHIFT_TYPE) + "\n" +
                    "  " + spacesToUnderscores(NOT_FULLY_ANNOTATED_TYPE) + "\n" +
                    "  Likely_Sequencing_Error \"" + "Expected Sequencing Errors" + " > 0.75\" (" + VARIABLE_REGIONS + ")\n" +
                    CONTAMINATION_RULE + "\n" +
                    "-100 Liability (High):\n" +
                    "  Possible_Sequencing_Error \"" + "Expected Sequencing Errors" + " > 0.2\" (" + VARIABLE_REGIONS + ")\n" +
                    "  Low_Quality_Base \"" + BASE_QUALITY_PROPERTY + " < 10\" (" + VARIABLE_REGIONS + ")\n" +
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
                    " 6His " + NUCLEOTIDE_MARKER + "CATCATCATCACCATCAC\n" +
                    " Myc " + NUCLEOTIDE_MARKER + "GAACAAAAACTCATCTCAGAAGAGGATCTG\n" +
                    " M13 " + NUCLEOTIDE_MARKER + "TTAGTTGTTCCTTTCTATTCTCACAGT\n" +
                    " Pel_B " + NUCLEOTIDE_MARKER + "TTACTCGCGGCCCAGCCGGCCATGGCC";

    public static final String SEVERITY_KEY = "Severity";
    public static final String REGION_KEY = "Region";
    public static final String LIABILITY_SOURCE_KEY = "Liability Source Annotation";
    public static final String BETWEEN_ANNOTATIONS_KEY = "Between Annotations";
    public static final String MOTIF_KEY = "Motif";
    public static final String SCORE_KEY = "Score";
    /**
     * Lookup tables indexed by ASCII character code. An entry [a][b] is true when both characters
     * map to non-gap states that could be equal but are not the same state, for example the
     * ambiguity code R and the base A it covers. Identical residues are always false here, because
     * countMismatches handles exact matches separately.
     */
    private static boolean[][] nucleotideCompatibility;
    private static boolean[][] aminoAcidCompatibility;

    static {
        // 128 rows cover ASCII. residuesCompatible bounds-checks every character before it indexes
        // these tables.
        int size = 128;
        nucleotideCompatibility = new boolean[size][size];
        for (int c1 = 0; c1 < size; c1++) {
            NucleotideState s1 = Nucleotides.getState((char) c1);
            // Characters with no state leave their whole row false, so they are never compatible
            // with anything.
            if (s1 != null) {
                for (int c2 = 0; c2 < size; c2++) {
                    NucleotideState s2 = Nucleotides.getState((char) c2);
                    nucleotideCompatibility[c1][c2] = statesCompatible(s1, s2);
                }
            }
        }

        aminoAcidCompatibility = new boolean[size][size];
        for (int c1 = 0; c1 < size; c1++) {
            AminoAcidState s1 = AminoAcids.getState((char) c1);
            if (s1 != null) {
                for (int c2 = 0; c2 < size; c2++) {
                    AminoAcidState s2 = AminoAcids.getState((char) c2);
                    aminoAcidCompatibility[c1][c2] = statesCompatible(s1, s2);
                }
            }
        }
    }

    /**
     * Gaps are excluded and equal states are rejected, so this marks only partial overlaps such as
     * an ambiguity code against one of its bases.
     */
    private static boolean statesCompatible(State s1, State s2) {
        return s1 != null && s2 != null && !s1.isGap() && !s2.isGap() && s1.possiblyEqual(s2) && !s1.equals(s2);
    }

    /**
     * One motif token. pattern holds one character per position: upper case for a required residue
     * and lower case for an excluded one written as {X}; for example N{P}S{P} becomes NpSp. A
     * count motif also carries condition and countLimit, such as C>1. A quality motif carries
     * qualityThreshold and may have a null pattern.
     */
    private static class Motif {
        String text;
        String pattern;
        boolean nucleotide;
        boolean forwardStrand;
        int countLimit;
        boolean negated;
        Condition condition;
        Double qualityThreshold;

        /**
         * Markers are stripped first so that the nucleotide flag is set before checkResidue picks
         * the alphabet to validate against.
         */
        public Motif(String text) throws DocumentOperationException {
            StringBuilder motifText = new StringBuilder();
            // The dot prefix is tested first, and the plus prefix also implies nucleotide. text
            // keeps the token after the marker, including any count condition, and is later used
            // as the Motif qualifier and in column names such as Extra Cysteine (C>1).
            if (text.startsWith(NUCLEOTIDE_MARKER)) {
                text = text.substring(NUCLEOTIDE_MARKER.length());
                nucleotide = true;
            } else if (text.startsWith(FORWARD_STRAND_MARKER)) {
                text = text.substring(FORWARD_STRAND_MARKER.length());
                nucleotide = true;
                forwardStrand = true;
            }
            this.text = text;
            for (int j = 0; j < text.length(); j++) {
                char c = text.charAt(j);

                // An exclamation mark is treated as negation only at index 0; anywhere else it is
                // tried as the start of a != or !: condition or as a residue.
                if (j == 0 && c == '!') {
                    negated = true;
                    continue;
                }

                // The search for a condition starts at index 1, so every count motif has at least
                // one residue. For C>1, j=1 gives Greater; the rest of the token becomes 1,
                // countLimit is 1 and the pattern is C. parseCondition tries two-character
                // operators first, so C>=2 yields GreaterOrEqual rather than Greater.
                Condition c2 = j > 0 ? parseCondition(text.substring(j)) : null;
                if (c2 != null) {
                    if (negated) {
                        throw new DocumentOperationException("Can't have ! symbol before conditional motif in '" + text + "'");
                    }
                    condition = c2;
                    // Only the local text is cut down to the number; the field still holds the
                    // whole token, which is why the error below quotes this.text.
                    text = text.substring(j + c2.text.length()).trim();
                    try {
                        countLimit = Integer.parseInt(text);
                    } catch (NumberFormatException ex) {
                        throw new DocumentOperationException("Failed to parse numeric value after condition in '" + this.text + "'");
                    }
                    break;
                }

                // The excluded-residue form must be exactly brace, one residue, brace; anything
                // else, such as {PS}, fails the motif.
                if (c == '{') {
                    if (j + 2 < text.length() && text.charAt(j + 2) == '}') {
                        char c1 = text.charAt(j + 1);
                        checkResidue(c1);
                        //{X} matches anything but X and is stored as lower case
                        motifText.append(Character.toLowerCase(c1));
                        // Together with the loop's own increment, this moves past both the residue
                        // and the closing brace.
                        j += 2;
                    } else {
                        throw new DocumentOperationException("Invalid motif :" + text);
                    }
                } else {
                    checkResidue(c);
                    motifText.append(Character.toUpperCase(c));
                }
            }
            pattern = motifText.toString();
            if (nucleotide && isAllN(pattern)) {
                //an all-N motif matches either strand equally, so only search the forward strand
                forwardStrand = true;
            }
        }

        /**
         * A pattern with no characters also counts as all N here, because the loop never runs.
         */
        private boolean isAllN(String pattern) {
            for (char c : pattern.toCharArray()) {
                if (c != 'N') {
                    return false;
                }
            }
            return true;
        }

        /**
         * Builds a quality-only motif with no pattern, so findQualityAnnotations tests every base
         * against the threshold. The section constructor either keeps this motif as the rule's
         * only motif or copies its condition and threshold onto the rule's nucleotide motifs.
         */
        public Motif(String text, Condition condition, double qualityThreshold) {
            this.pattern = null;
            this.text = text;
            this.nucleotide = true;
            this.qualityThreshold = qualityThreshold;
            this.condition = condition;
        }

        /**
         * Validates against the jebl state table for the motif's alphabet, which is chosen by the
         * nucleotide flag set during marker stripping.
         */
        private void checkResidue(char c1) throws DocumentOperationException {
            if (nucleotide) {
                if (Nucleotides.getState(c1) == null) {
                    throw new DocumentOperationException("Invalid motif nucleotide '" + c1 + "' in the liability options you specified");
                }
            } else {
                if (AminoAcids.getState(c1) == null) {
                    throw new DocumentOperationException("Invalid motif amino acid '" + c1 + "' in the liability options you specified");
                }
            }
        }

        public boolean hasQualityThreshold() {
            return qualityThreshold != null;
        }

        /**
         * Quality motifs also carry a condition, so a null threshold is what separates a count
         * motif, such as C>1, from a quality motif.
         */
        public boolean isCountCondition() {
            return condition != null && qualityThreshold == null;
        }

        /**
         * Wraps one sequence character as a single position with a single option, so quality
         * checks can reuse countMismatches. The pattern must be one residue long for this
         * single-entry list to cover it.
         */
        public int mismatchCount(char patternChar, int allowance) {
            return countMismatches(Collections.<List<Character>>singletonList(Collections.singletonList(patternChar)), allowance);
        }

        /**
         * motif2 is the list of possible residues at each sequence position, and it needs at least
         * as many entries as the pattern. A required residue passes free when the position is
         * exactly that residue or is an option set containing it. A compatible ambiguity uses up
         * one unit of the indels budget, and anything else is a mismatch. An excluded residue
         * counts as a mismatch when the sequence is exactly it, uses budget when it is merely
         * compatible, and otherwise passes. For example, NG against [N],[A] with allowance 0 gives
         * 1 mismatch and so returns Integer.MAX_VALUE.
         */
        public int countMismatches(List<List<Character>> motif2, int allowance) {
            // The budget is half the window length, rounded down: 1 for a two- or three-residue
            // window and 0 for a single residue.
            int indels = motif2.size() / 2;
            int mismatches = 0;
            for (int j = 0; j < this.pattern.length(); j++) {
                List<Character> c2 = motif2.get(j);
                char c1Char = this.pattern.charAt(j);
                // Lower case marks an excluded {X} residue, so comparing with the upper-case form
                // tells the two kinds apart.
                char c1 = Character.toUpperCase(c1Char);
                if (c1Char == c1) {
                    //same letter, or contained in an ambiguity code
                    if (isExactMatch(c2, c1Char)) {
                        continue;
                    } else if (matchesAmbiguous(c2, c1Char)) {
                        continue;
                    }
                    if (containsCompatible(c2, c1)) {
                        indels--;
                    } else {
                        mismatches += 1;
                    }
                } else {
                    if (isExactMatch(c2, c1)) {
                        //exact match to the excluded residue counts as a mismatch
                        mismatches += 1;
                    } else if (containsCompatible(c2, c1)) {
                        indels--;
                    } else {
                        continue;
                    }
                }
                // Returning Integer.MAX_VALUE, rather than the partial count, lets callers reject
                // the window with a plain comparison against their maximum.
                if (mismatches > allowance || indels < 0) {
                    return Integer.MAX_VALUE;
                }
            }
            return mismatches;
        }

        /**
         * Counts only when the position has a single option, so an ambiguous position is never an
         * exact match.
         */
        private boolean isExactMatch(List<Character> motifChars, char lookForIgnoringAmbiguity) {
            return motifChars.size() == 1 && motifChars.get(0) == lookForIgnoringAmbiguity;
        }

        /**
         * Option sets as large as the whole alphabet, four nucleotides or twenty amino acids, are
         * treated as unknown rather than as matching. Such positions fall through to
         * containsCompatible and use budget or count as mismatches.
         */
        private boolean matchesAmbiguous(List<Character> motifChars, char lookForExactly) {
            if (nucleotide && motifChars.size() >= 4) {
                //nucleotide N matches anything
                return false;
            }
            if (!nucleotide && motifChars.size() >= 20) {
                return false;
            }

            for (Character possibleAlternative : motifChars) {
                if (lookForExactly == possibleAlternative) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when any option equals the residue or partly overlaps it according to the
         * compatibility tables.
         */
        private boolean containsCompatible(List<Character> motifChars, char exactMatch) {
            for (Character possibleCompatible : motifChars) {
                if (exactMatch == possibleCompatible || residuesCompatible(possibleCompatible, exactMatch)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Characters at 128 or above fail the bounds check and are treated as incompatible, rather
         * than indexing past the table.
         */
        private boolean residuesCompatible(char c2, char c1Char) {
            boolean[][] table = nucleotide ? nucleotideCompatibility : aminoAcidCompatibility;
            return c2 < table.length && c1Char < table.length && table[c2][c1Char];
        }

        public int patternLength() {
            return pattern.length();
        }

        /**
         * Returns null when the section does not apply to the enclosing region under the excluded
         * and selected2 flags. An amino acid motif with no outer annotation is accepted only when
         * selected2 is set; otherwise it throws IllegalStateException. The annotation's type is
         * the section name, which summarise later uses as the count column key.
         */
        public SequenceAnnotation toAnnotation(
                final LiabilitySection section,
                String name,
                List<SequenceAnnotationInterval> intervalsList, SequenceAnnotation outerAnnotation, boolean excluded, boolean selected2) {
            SequenceAnnotation motifAnnotation = new SequenceAnnotation(name, section.name);
            motifAnnotation.addIntervals(intervalsList);
            if (outerAnnotation != null || nucleotide || selected2) {
                if (section.appliesTo(outerAnnotation, excluded, selected2)) {
                    section.annotate(motifAnnotation, outerAnnotation);
                    motifAnnotation.addQualifier(MOTIF_KEY, text);
                    return motifAnnotation;
                }
            } else {
                throw new IllegalStateException();
            }
            return null;
        }
    }

    /**
     * One quoted Property operator Value clause. value keeps the text form and numericValue is
     * filled only for ordering operators.
     */
    private static class QualifierRule {
        String qualifier;
        Condition condition;
        String value;
        Double numericValue;

        public QualifierRule(String text) throws DocumentOperationException {
            // Two-character operators are tried before one-character ones, so != is not split at
            // its equals sign. Each operator is located with indexOf, so the first occurrence
            // counts. For Expected Sequencing Errors > 0.75 the result is Greater, with qualifier
            // Expected Sequencing Errors and numericValue 0.75. A position of 0 is rejected
            // because a property name must come before the operator.
            for (int j = 2; j >= 1; j--) {
                for (Condition c2 : Condition.values()) {
                    if (c2.text.length() == j) {
                        int operatorPos = text.indexOf(c2.text);
                        if (operatorPos > 0) {
                            this.condition = c2;
                            this.qualifier = text.substring(0, operatorPos).trim();
                            this.value = text.substring(operatorPos + c2.text.length()).trim();
                            numericValue = null;
                            // Ordering conditions need a number, so a bad threshold fails while
                            // the rules are parsed rather than while sequences are being matched.
                            if (c2.isNumeric()) {
                                try {
                                    numericValue = Double.parseDouble(value);
                                } catch (NumberFormatException e) {
                                    throw new DocumentOperationException("liability \"" + value + "\"must be a number for condition " + c2);
                                }
                            }
                            return;
                        }
                    }
                }
            }
            throw new DocumentOperationException("Can't find a valid condition " +
                    "in liability '" + text +"'. Valid conditions are " + CONDITION_LIST_TEXT);
        }

        /**
         * rawValue is the annotation's qualifier text; a text that cannot be parsed as a number
         * makes every ordering condition false.
         */
        public boolean matches(String rawValue) {
            return condition.matches(rawValue, value, numericValue);
        }
    }

    /**
     * One rule line. name is the rule name with spaces, and severityName and score come from the
     * most recent header. The lists hold the region and position constraints together with the
     * motifs, qualifier rules and linkers written on that line.
     */
    private static class LiabilitySection {

        private String severityName;
        String name, score;
        List<Motif> motifs = new ArrayList<Motif>();
        /**
         * Names as written and, when they contain underscores, also the spaced form, so Light_FR1
         * matches a region by either spelling.
         */
        List<String> annotationNames = new ArrayList<String>();
        List<String> annotationsBefore = new ArrayList<String>();
        List<String> annotationsAfter = new ArrayList<String>();
        List<String> adjacentBefore = new ArrayList<String>();
        List<String> adjacentAfter = new ArrayList<String>();
        /**
         * Set by an asterisk or implied for unconstrained nucleotide motifs. It makes
         * matchesInterval accept any position and makes count motifs collect matches under a null
         * region key.
         */
        boolean anyFrame;
        /**
         * Set by In_Frame; such sections are scanned only in the onlyInFrame pass and only at
         * every third position.
         */
        boolean inFrame;
        List<QualifierRule> qualifierRules = new ArrayList<QualifierRule>();
        List<Linker> linkers = new ArrayList<Linker>();
        /**
         * From a [n] item; it applies to every motif in the section and defaults to exact
         * matching.
         */
        int maxMismatches = 0;

        /**
         * appliesTo compares this with its selected2 flag, so each section is used only in calls
         * whose flag matches whether it needs annotation context.
         */
        public boolean needsAnnotationContext() {
            return anyFrame || hasAnnotationConstraint();
        }

        public boolean hasAnnotationConstraint() {
            return !annotationsAfter.isEmpty() || !annotationsBefore.isEmpty() || !adjacentBefore.isEmpty() || !adjacentAfter.isEmpty();
        }

        /**
         * For -100 Liability (High) the score is -100 and severityName is Liability (High). The
         * score is kept as text and only checked here; it is parsed again from the Score qualifier
         * when summarised.
         */
        public LiabilitySection(String severityDescription, String name, List<String> items) throws DocumentOperationException {
            int i = severityDescription.indexOf(' ');
            if (i < 0) {
                throw new DocumentOperationException("'" + severityDescription + "' should contain a score followed by a space followed by a name");
            }
            severityName = severityDescription.substring(i + 1);
            score = severityDescription.substring(0, i);

            try {
                Double.parseDouble(score);
            } catch(NumberFormatException ex) {
                throw new DocumentOperationException("Failed to parse score: " + score +  ": " + ex.getMessage());
            }

            this.name = name;
            Motif qualityMotif = null;
            // Items are told apart by their first character: a parenthesis opens a region list, a
            // square bracket gives a mismatch count, a quote starts a rule or linker, and anything
            // else is a motif.
            for (String item : items) {
                if (item.startsWith("(")) {
                    int i2 = item.indexOf(')');
                    if (i2 < 0) {
                        throw new DocumentOperationException("Can't find liability close bracket in " + item);
                    }
                    for (String s : item.substring(1, i2).split("\\s")) {
                        s = s.trim();
                        if (s.length() > 0) {
                            // The three-dot checks must come before the single-dot ones. For
                            // example .Light_FR1 goes to adjacentBefore as Light FR1, FR4... goes
                            // to annotationsBefore as FR4, and ...FR4 goes to annotationsAfter.
                            if (s.equalsIgnoreCase(ANY_REGION_MARKER)) {
                                anyFrame = true;
                            } else if (s.equalsIgnoreCase(IN_FRAME_KEYWORD)) {
                                inFrame = true;
                            } else if (s.startsWith(ANYWHERE_MARKER)) {
                                annotationsAfter.add(s.substring(ANYWHERE_MARKER.length()).replace("_", " "));
                            } else if (s.startsWith(IMMEDIATE_MARKER)) {
                                adjacentBefore.add(s.substring(IMMEDIATE_MARKER.length()).replace("_", " "));
                            } else if (s.endsWith(ANYWHERE_MARKER)) {
                                annotationsBefore.add(s.substring(0, s.length() - ANYWHERE_MARKER.length()).replace("_", " "));
                            } else if (s.endsWith(IMMEDIATE_MARKER)) {
                                adjacentAfter.add(s.substring(0, s.length() - IMMEDIATE_MARKER.length()).replace("_", " "));
                            } else {
                                // A plain name is treated as a required enclosing region.
                                annotationNames.add(s);
                                if (s.contains("_")) {
                                    annotationNames.add(s.replace("_", " "));
                                }
                            }
                        }
                    }
                } else if (item.startsWith("[")) {
                    int i2 = item.indexOf(']');
                    if (i2 < 0) {
                        throw new DocumentOperationException("Can't find liability close bracket in " + item);
                    }
                    String maxMismatchesText = item.substring(1, i2);
                    try {
                        maxMismatches = Integer.parseInt(maxMismatchesText);
                    } catch (NumberFormatException ex) {
                        throw new DocumentOperationException("Can't find liability maximum mismatches: " + maxMismatchesText);
                    }
                } else if (item.startsWith("\"")) {
                    if (!item.endsWith("\"")) {
                        throw new DocumentOperationException("Can't find liability close quote in " + item);
                    }
                    String quoted = item.substring(1, item.length() - 1);
                    // For Test:MyInsert+2->FR3 the link name is Test, the from text is MyInsert+2
                    // and the to text is FR3; a colon after the arrow is rejected.
                    int arrowPos = quoted.indexOf(LINK_ARROW);
                    if (arrowPos >= 0) {
                        int colonPos = quoted.indexOf(":");
                        if (colonPos < 0) {
                            throw new DocumentOperationException("Can't find liability close quote in " + item);
                        } else if (colonPos > arrowPos) {
                            throw new DocumentOperationException("Can't find colon before -> in " + item);
                        }
                        String linkName = quoted.substring(0, colonPos);
                        String from = quoted.substring(colonPos + 1, arrowPos);
                        String to = quoted.substring(arrowPos + LINK_ARROW.length());
                        linkers.add(new Linker(linkName, from, to));
                    } else {
                        QualifierRule rule = new QualifierRule(quoted);
                        // Only a Base Quality clause with a numeric threshold becomes a quality
                        // motif; a Base Quality clause compared as text stays an ordinary
                        // qualifier rule. Each line may carry at most one quality motif.
                        if (rule.qualifier.equals(BASE_QUALITY_PROPERTY) && rule.numericValue != null) {
                            if (qualityMotif != null) {
                                throw new DocumentOperationException("Can't specify two quality threshold motifs in " + item);
                            }
                            qualityMotif = new Motif(rule.qualifier, rule.condition, rule.numericValue);
                        } else {
                            qualifierRules.add(rule);
                        }
                    }
                } else {
                    motifs.add(new Motif(item));
                }
            }
            // A quality threshold on its own gives a motif without a pattern that tests every
            // base. Combined with nucleotide motifs, as in the contamination rule, each motif
            // takes the condition and threshold, so it reports only bases whose quality satisfies
            // them.
            if (qualityMotif != null) {
                if (motifs.isEmpty()) {
                    motifs.add(qualityMotif);
                } else {
                    for (Motif m : motifs) {
                        if (!m.nucleotide) {
                            throw new DocumentOperationException("Quality threshold motif can't be combined with amino acid motif in " + m);
                        }
                        m.condition = qualityMotif.condition;
                        m.qualityThreshold = qualityMotif.qualityThreshold;
                    }
                }
            }
            // The checks below reject combinations the matching code does not handle: qualifier
            // rules must stand alone in a named region, and position constraints cannot be mixed
            // with named regions or count motifs.
            boolean constrained = hasAnnotationConstraint();
            if (qualifierRules.size() > 0) {
                if (qualifierRules.size() > 1 || motifs.size() > 0) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, only one rule is allowed per liability. Too many in " + StringUtilities.join(" ", items));
                }
                if (annotationNames.isEmpty()) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, the annotation name must be specified. Not present in " + StringUtilities.join(" ", items));
                }
                if (constrained) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, specifying an annotation before or after it is not supported in " + StringUtilities.join(" ", items));
                }
                if (inFrame) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, In_Frame is not supported " + StringUtilities.join(" ", items));
                }
                // Qualifier rules always work inside a named region, so the any-region flag is
                // dropped rather than rejected.
                if (anyFrame) {
                    anyFrame = false;
                }
            } else {
                if (constrained && !annotationNames.isEmpty()) {
                    throw new DocumentOperationException("Specifying an annotation before or after it is not supported in conjunction with a specific region in " + StringUtilities.join(" ", items));
                }
                if (constrained) {
                    for (Motif m : motifs) {
                        if (m.isCountCondition()) {
                            throw new DocumentOperationException("Specifying an annotation before or after it is not supported in conjunction with conditional motifs " + StringUtilities.join(" ", items));
                        }
                    }
                }
                if (inFrame) {
                    for (Motif m : motifs) {
                        if (!m.nucleotide) {
                            throw new DocumentOperationException("Specifying In_Frame for amino acid motifs is not supported (they are normally found in frame only anyway) " + StringUtilities.join(" ", items));
                        }
                    }
                }
                // A nucleotide motif with no region, position constraint or In_Frame is searched
                // anywhere. Once set, the flag applies to the whole section, including any amino
                // acid motifs on the same line.
                for (Motif m : motifs) {
                    if (m.nucleotide && !constrained && annotationNames.isEmpty() && !inFrame) {
                        anyFrame = true;
                    }
                }
            }
        }

        /**
         * First gate: the call's selected2 flag must equal needsAnnotationContext. A section
         * without region names then applies unless excluded is set. A section with names needs a
         * non-null region whose name, or chain plus name, matches one of them.
         */
        public boolean appliesTo(SequenceAnnotation region, boolean excluded, boolean selected2) {
            if (selected2 != needsAnnotationContext()) {
                return false;
            }
            if (annotationNames.isEmpty()) {
                return !excluded;
            }
            if (region == null) {
                return false;
            }

            return matchesAnyName(region, annotationNames);
        }

        /**
         * Used for quality hits. anyFrame accepts every position; named regions need one of their
         * intervals to contain the hit; otherwise the position constraints decide, and a section
         * with none of these accepts the hit.
         */
        public boolean matchesInterval(SequenceAnnotationInterval interval, final List<SequenceAnnotation> annotations) {
            if (anyFrame) {
                return true;
            }
            if (!annotationNames.isEmpty()) {
                for (SequenceAnnotation potentialRegion : annotations) {
                    if (matchesAnyName(potentialRegion, annotationNames)) {
                        if (anyIntervalContains(potentialRegion.getIntervals(), interval)) {
                            return true;
                        }
                    }
                }
            } else if (hasAnnotationConstraint()) {
                return satisfiesPositionConstraints(annotations, interval);
            } else {
                return true;
            }
            return false;
        }

        /**
         * Containment is tested interval by interval, so a hit spanning two intervals of a split
         * annotation is not accepted.
         */
        public static boolean anyIntervalContains(List<SequenceAnnotationInterval> intervals, SequenceAnnotationInterval interval) {
            for (SequenceAnnotationInterval i2 : intervals) {
                if (i2.contains(interval)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Every liability annotation gets Severity and Score qualifiers. summarise reads both, and
         * findEnclosingAnnotation uses a non-empty Severity to skip liability annotations when
         * looking for regions.
         */
        public void annotate(SequenceAnnotation a, SequenceAnnotation region) {
            if (region != null) {
                a.addQualifier(REGION_KEY, getRegionLabel(region));
            }
            a.addQualifier(SEVERITY_KEY, severityName);
            a.addQualifier(SCORE_KEY, score);
        }

        /**
         * Every listed constraint must hold. Empty lists impose nothing, which is why
         * findMotifAnnotations can call this for every section.
         */
        public boolean satisfiesPositionConstraints(List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (String name : annotationsBefore) {
                if (!hasAnnotationBefore(name, annotations, interval)) {
                    return false;
                }
            }
            for (String name : annotationsAfter) {
                if (!hasAnnotationAfter(name, annotations, interval)) {
                    return false;
                }
            }
            for (String name : adjacentBefore) {
                if (!hasAdjacentBefore(name, annotations, interval)) {
                    return false;
                }
            }
            for (String name : adjacentAfter) {
                if (!hasAdjacentAfter(name, annotations, interval)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True when a matching annotation ends, at its last interval, before the hit starts. For
         * example, FR4 ending at 350 and a hit starting at 360 satisfy FR4... for a motif
         * downstream of FR4.
         */
        private boolean hasAnnotationBefore(String name, List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (SequenceAnnotation potentialRegion : annotations) {
                if(interval.getMinimumIndex() > potentialRegion.getInterval(potentialRegion.getNumberOfIntervals()-1).getMaximumIndex() && matchesName(potentialRegion, name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when a matching annotation starts, at its first interval, after the hit ends, so
         * the hit lies upstream of it.
         */
        private boolean hasAnnotationAfter(String name, List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval) {
            for (SequenceAnnotation potentialRegion : annotations) {
                if (interval.getMaximumIndex() < potentialRegion.getInterval(0).getMinimumIndex() && matchesName(potentialRegion, name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Requires the hit to end exactly one position before the annotation's first interval
         * starts, for example a hit ending at 99 and Light FR1 starting at 100.
         */
        private boolean hasAdjacentBefore(String name, List<SequenceAnnotation> annotations, final SequenceAnnotationInterval interval) {
            for (SequenceAnnotation potentialRegion : annotations) {
                if (interval.getMaximumIndex() == potentialRegion.getInterval(0).getMinimumIndex() - 1 && matchesName(potentialRegion, name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Requires the hit to start exactly one position after the annotation's last interval
         * ends.
         */
        private boolean hasAdjacentAfter(String name, List<SequenceAnnotation> annotations, final SequenceAnnotationInterval interval) {
            for (SequenceAnnotation potentialRegion : annotations) {
                if (interval.getMinimumIndex() == potentialRegion.getInterval(potentialRegion.getNumberOfIntervals()-1).getMaximumIndex() + 1 && matchesName(potentialRegion, name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True as soon as any listed name matches.
     */
    private static boolean matchesAnyName(SequenceAnnotation region, List<String> matchAgainst) {
        for (String name : matchAgainst) {
            if (matchesName(region, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares case-insensitively against either the bare name or the Chain qualifier followed by
     * a space and the name. For example, a region FR1 with Chain Light matches Light FR1.
     */
    private static boolean matchesName(SequenceAnnotation potentialRegion, String paddedName) {
        boolean match = potentialRegion.getName().equalsIgnoreCase(paddedName) ||
                paddedName.equalsIgnoreCase(potentialRegion.getQualifierValue("Chain") + " " + potentialRegion.getName());
        return match;
    }

    /**
     * Rule lines that have at least one item, in the order they appear in the settings; this order
     * decides which same-length motif wins at a position and which qualifier rule wins for a
     * property.
     */
    private List<LiabilitySection> liabilitySections = new ArrayList<LiabilitySection>();
    /**
     * Set by a Frame_Shift keyword line; a later keyword line replaces an earlier one.
     */
    private LiabilitySection frameShiftSection = null;

    /**
     * Set by a Not_Fully_Annotated keyword line; when null, findNotFullyAnnotated returns nothing
     * and the not-fully-annotated score is 0.
     */
    private LiabilitySection notFullyAnnotatedSection = null;

    /**
     * text is the operator token as written in rules; niceName is used only in
     * CONDITION_LIST_TEXT.
     */
    private enum Condition {
        Equal("=", "Equals"), Less("<", "Less than"), Greater(">", "Greater than"), NotEqual("!=", "Not equals"),
        LessOrEqual("<=", "Less than or equal"), GreaterOrEqual(">=", "Greater than or equal"), Contains(":", "Contains"), NotContains("!:", "Not Contains");
        private String text, niceName;

        Condition(String text, String niceName) {
            this.text = text;
            this.niceName = niceName;
        }

        public String getText() {
            return text;
        }

        public boolean isNumeric() {
            return this == Greater || this == GreaterOrEqual || this == Less || this == LessOrEqual;
        }

        /**
         * For ordering conditions the value is parsed here; an empty or non-numeric value leaves
         * it null, and the condition is then false. Text conditions compare case-insensitively
         * against threshold, and ordering conditions compare against the already-parsed
         * threshold2.
         */
        public boolean matches(String value, String threshold, Double threshold2) {
            Double numericValue = null;
            try {
                if (value.length() > 0 && isNumeric()) {
                    numericValue = Double.parseDouble(value);
                }
            } catch (NumberFormatException ignore) {
            }
            switch (this) {
                case Equal:
                    return threshold.equalsIgnoreCase(value);
                case NotEqual:
                    return !threshold.equalsIgnoreCase(value);
                case Contains:
                    return value.toLowerCase().contains(threshold.toLowerCase());
                case NotContains:
                    return !value.toLowerCase().contains(threshold.toLowerCase());
            }
            switch (this) {
                case Less:
                    return numericValue != null && numericValue < threshold2;
                case LessOrEqual:
                    return numericValue != null && numericValue <= threshold2;
                case Greater:
                    return numericValue != null && numericValue > threshold2;
                case GreaterOrEqual:
                    return numericValue != null && numericValue >= threshold2;
            }

            throw new IllegalStateException("Unknown condition " + this);
        }

        /**
         * Used for base qualities. Only equality and ordering are supported, so Contains or
         * NotContains reaches the exception.
         */
        public boolean matchesNumeric(double numericValue, double numericCondition) {
            switch (this) {
                case Equal:
                    return numericCondition == numericValue;
                case NotEqual:
                    return numericCondition != numericValue;
            }
            switch (this) {
                case Less:
                    return numericValue < numericCondition;
                case LessOrEqual:
                    return numericValue <= numericCondition;
                case Greater:
                    return numericValue > numericCondition;
                case GreaterOrEqual:
                    return numericValue >= numericCondition;
            }

            throw new IllegalStateException("Unknown numberic condition " + this);
        }
    }

    /**
     * Prefix match with the longest operators first, so <=5 gives LessOrEqual rather than Less.
     * Returns null when the text starts with no operator.
     */
    private static Condition parseCondition(String text) {
        for (int i = 2; i >= 1; i--) {
            for (Condition c : Condition.values()) {
                if (c.text.length() == i && text.startsWith(c.text)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Each end is a name fragment plus an optional signed offset. The from offset moves the end of
     * the from annotation and the to offset moves the start of the to annotation.
     */
    private static class Linker {
        final String fromName;
        final int fromOffset;
        final String toName;
        final int toOffset;
        final String linkName;

        /**
         * For MyInsert+2 the name is MyInsert and the offset 2. Integer.parseInt accepts a leading
         * plus sign, and without a valid offset the whole text is the name.
         */
        public Linker(String linkName, String from, String to) {
            this.linkName = linkName;
            String fromOffsetText = parseOffset(from);
            if (fromOffsetText.isEmpty()) {
                fromName = from;
                fromOffset = 0;
            } else {
                // The name is everything before the first occurrence of the offset text.
                fromName = from.substring(0, from.indexOf(fromOffsetText));
                fromOffset = Integer.parseInt(fromOffsetText);
            }
            String toOffsetText = parseOffset(to);
            if (toOffsetText.isEmpty()) {
                toName = to;
                toOffset = 0;
            } else {
                toName = to.substring(0, to.indexOf(toOffsetText));
                toOffset = Integer.parseInt(toOffsetText);
            }
        }

        /**
         * A plus sign is preferred over a minus sign, and a sign at index 0 is ignored so a name
         * cannot be all offset. Everything from the sign to the end must be an integer, so FR3-1
         * gives -1 while FR-3x gives an empty result and keeps the whole text as the name.
         */
        private static String parseOffset(String text) {
            int plusPos = text.indexOf('+');
            int minusPos = text.indexOf('-');
            String offsetText = "";
            if (plusPos > 0) {
                offsetText = text.substring(plusPos);
            } else if (minusPos > 0) {
                offsetText = text.substring(minusPos);
            }
            if (offsetText.isEmpty()) {
                return "";
            }
            try {
                Integer.parseInt(offsetText);
            } catch (NumberFormatException e) {
                return "";
            }
            return offsetText;
        }

        /**
         * Picks single-interval annotations whose lower-case name contains the fragment. When
         * there is an offset, the result holds a new SequenceAnnotation built from the original
         * with a shifted interval. The from side moves the maximum index and the to side moves the
         * minimum index; for example MyInsert at 10..30 with +2 becomes 10..32, so the linker
         * starts at 33.
         */
        public List<SequenceAnnotation> findLinkEnds(final List<SequenceAnnotation> annotations, final boolean fromNotTo) {
            final String lookFor = (fromNotTo ? fromName : toName).toLowerCase();
            final int offset = fromNotTo ? fromOffset : toOffset;
            return annotations.stream().filter(a -> a.getName().toLowerCase().contains(lookFor)
                    && a.getNumberOfIntervals() == 1).map((SequenceAnnotation a) -> {
                if (offset == 0) {
                    return a;
                }
                int fromChange = fromNotTo ? 0 : offset;
                int toChange = fromNotTo ? offset : 0;
                a = new SequenceAnnotation(a);
                SequenceAnnotationInterval interval = a.getInterval();
                a.setIntervals(Collections.singletonList(
                        new SequenceAnnotationInterval(
                                interval.getMinimumIndex() + fromChange,
                                interval.getMaximumIndex() + toChange,
                                interval.getDirection(),
                                interval.isTruncatedAtMinimumIndex(),
                                interval.isTruncatedAtMaximumIndex())
                        ));
                return a;
            }).collect(Collectors.toList());
        }

        /**
         * The same joining is applied in getMotifColumnNames and in summarise, so linker headings
         * match their tally keys.
         */
        public static String joinNames(String from, String end) {
            return from + " " + end;
        }
    }

    /**
     * A line ending in a colon starts a new severity; other lines become sections under that
     * severity. The pattern reads tokens as either a quoted string, a parenthesised group that may
     * hold spaces, or a run of non-space text that does not start with a quote or bracket. For
     * example, Deamidation NG NS NA (CDR3) gives Deamidation, NG, NS, NA and (CDR3).
     */
    public NextgenBiologicsLiabilities(String def, List<String> regionsRequiringFullyAnnotated, String annotationPrefix, boolean proteinSequences) throws DocumentOperationException {
        this.regionsRequiredFullyAnnotated = regionsRequiringFullyAnnotated;
        this.annotationPrefix = annotationPrefix;
        this.proteinInput = proteinSequences;
        String currentSeverity = "";
        Pattern p = Pattern.compile("([^\"(]\\S*|\".+?\"|\\(.+?\\))\\s*");
        String[] lines = def.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith(COMMENT_MARKER)) {
                int i = line.indexOf(':');
                // Only a first colon that is also the last character marks a header, so lines with
                // colons inside, such as linker rules, stay rule lines.
                if (i == line.length() - 1) {
                    currentSeverity = line.substring(0, i);
                    continue;
                }
                Matcher matcher = p.matcher(line);
                List<String> items = new ArrayList<String>();
                while (matcher.find()) {
                    items.add(matcher.group(1));
                }
                if (items.size() >= 1) {
                    if (currentSeverity.isEmpty()) {
                        throw new DocumentOperationException("No liability section defined before " + line);
                    }
                    // Keyword names are compared after underscores are replaced, so Frame_Shift
                    // matches the Frame Shift type.
                    String name = items.get(0).replace('_', ' ');
                    // The section is built before the keyword check, so keyword lines are still
                    // validated against the current header's score and name.
                    LiabilitySection section = new LiabilitySection(currentSeverity, name, items.subList(1, items.size()));
                    if (items.size() >= 2) {
                        liabilitySections.add(section);
                    } else if (name.equals(FRAME_SHIFT_TYPE)) {
                        frameShiftSection = section;
                    } else if (name.equals(NOT_FULLY_ANNOTATED_TYPE)) {
                        notFullyAnnotatedSection = section;
                    } else {
                        throw new DocumentOperationException("Unknown keyword " + name);
                    }
                }
            }
        }
    }

    /**
     * Scans a string for motifs of one alphabet and returns their annotations. offset is the
     * sequence position of the string's first residue. When amino acids are translated from
     * nucleotides, each residue covers three positions: motif NG at amino acid index 2 with offset
     * 100 gives 106..111. exclude and fullyNegated are passed to appliesTo, and onlyInFrame
     * selects In_Frame sections only.
     */
    public List<SequenceAnnotation> findMotifAnnotations(
            String sequenceString, boolean nucleotide, int offset, final List<SequenceAnnotation> annotations,
            boolean exclude, boolean fullyNegated, boolean onlyInFrame) {
        if (nucleotide && proteinInput) {
            throw new IllegalStateException();
        }
        if (sequenceString.isEmpty()) {
            return Collections.emptyList();
        }
        String sequenceUpper = sequenceString.toUpperCase();
        List<List<Character>> sequence2 = SequenceLookup.toResidueOptions(sequenceUpper);
        List<SequenceAnnotation> foundAnnotations = new ArrayList<SequenceAnnotation>();
        int multiplier = nucleotide || proteinInput ? 1 : 3;
        // Maps each count motif to each region it applies to and the intervals it matched there,
        // with a null key for anyFrame sections. Seeding empty lists first lets conditions such as
        // C<1 fire even when nothing was found.
        Map<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>> countableMotifs = new LinkedHashMap<Motif, Map<SequenceAnnotation, List<SequenceAnnotationInterval>>>();
        for (LiabilitySection ls : liabilitySections) {
            if (ls.inFrame != onlyInFrame) {
                continue;
            }
            for (Motif m : ls.motifs) {
                if (m.nucleotide != nucleotide) {
                    continue;
                }
                if (m.isCountCondition()) {
                    if (ls.anyFrame) {
                        Map<SequenceAnnotation, List<SequenceAnnotationInterval>> regionMatches = countableMotifs.computeIfAbsent(m, k -> new LinkedHashMap<>());
                        regionMatches.put(null, new ArrayList<SequenceAnnotationInterval>());
                        continue;
                    }
                    for (SequenceAnnotation a : annotations) {
                        if (ls.appliesTo(a, exclude, fullyNegated)) {
                            Map<SequenceAnnotation, List<SequenceAnnotationInterval>> regionMatches = countableMotifs.computeIfAbsent(m, k -> new LinkedHashMap<>());
                            regionMatches.put(a, new ArrayList<SequenceAnnotationInterval>());
                        }
                    }
                }
            }
        }
        // Nucleotide searches run twice, once on the string and once on its reverse complement,
        // except in the in-frame pass; amino acid searches run once.
        for (int sourceIndex = 0; sourceIndex < ((nucleotide && !onlyInFrame) ? 2 : 1); sourceIndex++) {
            final boolean reverse = sourceIndex > 0;
            if (reverse) {
                sequenceUpper = SequenceUtilities.reverseComplement(sequenceUpper).toString();
                sequence2 = SequenceLookup.toResidueOptions(sequenceUpper);
            }
            for (int sequenceIndex = 0; sequenceIndex < sequence2.size(); sequenceIndex++) {
                // Records, per position, the lengths of motifs already annotated, so a later motif
                // of the same length at that position is skipped and the first in rule order wins.
                List<Integer> alreadyAnnotatedLengths = null;
                for (LiabilitySection ls : liabilitySections) {
                    if (ls.inFrame != onlyInFrame) {
                        continue;
                    }
                    // In-frame sections test only every third position, counted from the start of
                    // the given string.
                    if (!(ls.inFrame && sequenceIndex % 3 != 0)) {
                        for (Motif m : ls.motifs) {
                            if (m.nucleotide && proteinInput) {
                                continue;
                            }
                            if (m.hasQualityThreshold()) {
                                continue;
                            }
                            if (m.nucleotide != nucleotide) {
                                continue;
                            }
                            if (m.forwardStrand && reverse) {
                                continue;
                            }
                            // Windows that would run past the end are skipped.
                            if (sequenceIndex + m.patternLength() <= sequence2.size()) {
                                if (alreadyAnnotatedLengths == null || !alreadyAnnotatedLengths.contains(m.patternLength())) {
                                    boolean found = false;
                                    List<List<Character>> subSequence2 = sequence2.subList(sequenceIndex, sequenceIndex + m.patternLength());
                                    int mismatches = m.countMismatches(subSequence2, ls.maxMismatches);

                                    if (mismatches <= ls.maxMismatches) {
                                        found = true;
                                    }
                                    // Negation flips the result, so !SAL reports every
                                    // three-residue window that is not SAL.
                                    if (m.negated) {
                                        found = !found;
                                    }
                                    if (found) {
                                        int start = offset + sequenceIndex * multiplier;
                                        // Both-strand nucleotide hits get a direction so the
                                        // reverse-complemented interval points the other way;
                                        // in-frame and forward-only hits get none.
                                        SequenceAnnotationInterval.Direction direction = m.nucleotide && !ls.inFrame && !m.forwardStrand ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.none;
                                        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, start + subSequence2.size() * multiplier - 1, direction);
                                        if (reverse) {
                                            // Positions found in the reverse-complemented string
                                            // are mapped back onto forward-strand positions using
                                            // the string length.
                                            interval = interval.getReverseComplement(sequence2.size());
                                        }
                                        // Position constraints are checked before count or
                                        // annotation handling; sections with none always pass.
                                        if (!ls.satisfiesPositionConstraints(annotations, interval)) {
                                            continue;
                                        }
                                        // Count motifs only record the interval here; their
                                        // annotations are made after the scan, once totals are
                                        // known.
                                        if (m.isCountCondition()) {
                                            if (ls.anyFrame) {
                                                if (ls.appliesTo(null, exclude, fullyNegated)) {
                                                    countableMotifs.get(m).get(null).add(interval);
                                                }
                                                continue;
                                            }
                                            for (SequenceAnnotation a : annotations) {
                                                if (ls.appliesTo(a, exclude, fullyNegated) && annotationContains(a, interval)) {
                                                    countableMotifs.get(m).get(a).add(interval);
                                                }
                                            }
                                        } else {
                                            // The region is the first non-liability annotation
                                            // containing the hit, used for the Region qualifier
                                            // and by appliesTo.
                                            SequenceAnnotation parent = findEnclosingAnnotation(interval, annotations);
                                            // Motifs with {X} are named by the residues actually
                                            // matched. A single-motif section whose name is
                                            // shorter than the match is named after the section,
                                            // and stop codons are named with an asterisk.
                                            String name = m.text.contains("{") ? SequenceLookup.fromResidueOptions(subSequence2) : m.text;
                                            if (ls.motifs.size() == 1 && ls.name.length() < subSequence2.size()) {
                                                name = ls.name;
                                            }
                                            if (ls.name.startsWith(STOP_CODON_TYPE)) {
                                                name = ANY_REGION_MARKER;
                                            }
                                            SequenceAnnotation a = m.toAnnotation(ls, name, Collections.singletonList(interval), parent, exclude, fullyNegated);
                                            if (a != null) {
                                                // The Mismatches qualifier is added only when the
                                                // section allows mismatches.
                                                if(ls.maxMismatches > 0) {
                                                    a.addQualifier("Mismatches", "" + mismatches);
                                                }
                                                foundAnnotations.add(a);
                                                if (alreadyAnnotatedLengths == null) {
                                                    alreadyAnnotatedLengths = new ArrayList<Integer>();
                                                }
                                                alreadyAnnotatedLengths.add(m.patternLength());
                                            }
                                        }

                                    }
                                } // if length not in annotatedLengths
                            } // if not off ends of sequence
                        } // for m in ls.motifs
                    }
                } // for ls in liabilitySections
            }
        } // for reversed in false,  true

        // Turns the collected counts into annotations. For Extra_Cysteine C>1 with two cysteines
        // in FR1, the count of 2 satisfies Greater 1 and gives an annotation named 2 C over both
        // hits. For C<1 with no hits, the region's own intervals are used instead. Less and
        // LessOrEqual are skipped for truncated regions.
        for (LiabilitySection ls : liabilitySections) {
            for (final Motif m : ls.motifs) {
                if (m.nucleotide != nucleotide) {
                    continue;
                }
                if (!m.isCountCondition()) {
                    continue;
                }
                Map<SequenceAnnotation, List<SequenceAnnotationInterval>> motifMatches = countableMotifs.get(m);
                if(motifMatches == null) {
                    continue;
                }
                for (Map.Entry<SequenceAnnotation, List<SequenceAnnotationInterval>> entry : motifMatches.entrySet()) {
                    List<SequenceAnnotationInterval> intervals = entry.getValue();
                    int count = intervals.size();
                    SequenceAnnotation region = entry.getKey();
                    // The count and the limit are passed both as text and as a number; only the
                    // numeric form is used by ordering conditions.
                    if (m.condition.matches("" + count, "" + m.countLimit, (double) m.countLimit)) {
                        if (region == null || !(m.condition == Condition.Less || m.condition == Condition.LessOrEqual) ||
                                (!region.getInterval().isTruncatedAtMinimumIndex() && !region.getInterval().isTruncatedAtMaximumIndex())) {
                            if(intervals.isEmpty()) {
                                intervals = region.getIntervals();
                            }
                            SequenceAnnotation a = m.toAnnotation(ls, "" + count + " " + m.pattern, intervals, region, exclude, fullyNegated);
                            if (a != null) {
                                foundAnnotations.add(a);
                            }

                        }
                    }
                }
            }
        }
        return foundAnnotations;
    }

    /**
     * Containment is tested per interval, as in anyIntervalContains.
     */
    private static boolean annotationContains(SequenceAnnotation a, SequenceAnnotationInterval interval) {
        for (SequenceAnnotationInterval i2 : a.getIntervals()) {
            if (i2.contains(interval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * CDR and FR names are prefixed with the Chain qualifier, so FR3 with Chain Heavy becomes
     * Heavy FR3. A CDR or FR region without a Chain value throws IllegalStateException.
     */
    private static String getRegionLabel(SequenceAnnotation region) {
        String from = region.getName();
        if (isCdrOrFr(from)) {
            //unlabelled regions could be either heavy or light, so need to also list chain
            String chain = region.getQualifierValue("Chain");
            if (chain.isEmpty()) {
                throw new IllegalStateException();
            }
            from = chain + " " + from;
        }
        return from;
    }

    /**
     * A prefix test, so names such as FR3 or CDR2 qualify while Heavy FR3 does not.
     */
    private static boolean isCdrOrFr(String name) {
        return name.startsWith("CDR") || name.startsWith("FR");
    }

    /**
     * For each annotation, every section whose region list covers it has its qualifier rule
     * tested. The set ensures only one liability per property per annotation, with earlier
     * sections winning. With the default settings an Expected Sequencing Errors value of 0.9
     * matches Likely_Sequencing_Error, and the later Possible_Sequencing_Error rule is then
     * skipped for that annotation. The new annotation is named after the value and records its
     * source region label.
     */
    public List<SequenceAnnotation> findQualifierAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> qualifierAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation a : annotations) {
            Set<String> alreadyAnnotated = new LinkedHashSet<String>();
            for (LiabilitySection section : liabilitySections) {
                // Passing false for selected2 limits this to sections that need no annotation
                // context, which covers every section that has qualifier rules.
                if (!section.appliesTo(a, false, false)) {
                    continue;
                }
                for (QualifierRule rule : section.qualifierRules) {
                    String value = a.getQualifierValue(rule.qualifier);
                    if (rule.matches(value)) {
                        if (alreadyAnnotated.add(rule.qualifier)) {
                            SequenceAnnotation newAnnotation = new SequenceAnnotation(value, section.name);
                            newAnnotation.addQualifier(rule.qualifier, value);
                            newAnnotation.addIntervals(a.getIntervals());
                            section.annotate(newAnnotation, null);
                            newAnnotation.addQualifier(LIABILITY_SOURCE_KEY, getRegionLabel(a));
                            qualifierAnnotations.add(newAnnotation);
                        }
                    }
                }
            }
        }
        return qualifierAnnotations;
    }

    /**
     * Pairs from and to annotations that are each other's nearest neighbour and annotates the gap
     * between them. For example, from at 10..32 and to at 50..80 give a linker at 33..49. Ends
     * truncated on the facing side are skipped, since the true gap is unknown.
     */
    public List<SequenceAnnotation> findBetweenAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> betweenAnnotations = new ArrayList<SequenceAnnotation>();
        for (LiabilitySection section : liabilitySections) {
            for (Linker linker : section.linkers) {
                List<SequenceAnnotation> fromAnnotations = linker.findLinkEnds(annotations, true);
                List<SequenceAnnotation> toAnnotations = linker.findLinkEnds(annotations, false);
                Map<SequenceAnnotation, SequenceAnnotation> nextOf = new LinkedHashMap<SequenceAnnotation, SequenceAnnotation>();
                Map<SequenceAnnotation, SequenceAnnotation> previousOf = new LinkedHashMap<SequenceAnnotation, SequenceAnnotation>();

                for (SequenceAnnotation from : fromAnnotations) {
                    if (from.getInterval().isTruncatedAtMaximumIndex()) {
                        continue;
                    }
                    SequenceAnnotation closestTo = null;
                    for (SequenceAnnotation to : toAnnotations) {
                        // The strict comparison requires at least one position between the two
                        // ends.
                        if (from.getInterval().getMaximumIndex() + 1 < to.getInterval().getMinimumIndex() &&
                                (closestTo == null || to.getInterval().getMinimumIndex() < closestTo.getInterval().getMinimumIndex())) {
                            closestTo = to;
                        }
                    }
                    if (closestTo != null && !closestTo.getInterval().isTruncatedAtMinimumIndex()) {
                        nextOf.put(from, closestTo);
                    }
                }

                for (SequenceAnnotation to : toAnnotations) {
                    if (to.getInterval().isTruncatedAtMinimumIndex()) {
                        continue;
                    }
                    SequenceAnnotation closestFrom = null;
                    for (SequenceAnnotation from : fromAnnotations) {
                        if (from.getInterval().getMaximumIndex() + 1 < to.getInterval().getMinimumIndex() &&
                                (closestFrom == null || from.getInterval().getMaximumIndex() > closestFrom.getInterval().getMaximumIndex())) {
                            closestFrom = from;
                        }
                    }
                    if (closestFrom != null && !closestFrom.getInterval().isTruncatedAtMaximumIndex()) {
                        previousOf.put(to, closestFrom);
                    }
                }

                for (Map.Entry<SequenceAnnotation, SequenceAnnotation> entry : nextOf.entrySet()) {
                    SequenceAnnotation to = entry.getValue();
                    SequenceAnnotation from = entry.getKey();
                    // Both maps hold the same objects taken from the two lists, so identity
                    // comparison confirms that the pairing goes both ways.
                    if (previousOf.get(to) == from) {
                        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(from.getInterval().getMaximumIndex() + 1, to.getInterval().getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                        SequenceAnnotation a = new SequenceAnnotation(linker.linkName, section.name, new SequenceAnnotationInterval[]{interval});
                        a.addQualifier(BETWEEN_ANNOTATIONS_KEY, from.getName() + " and " + to.getName());
                        section.annotate(a, null);
                        betweenAnnotations.add(a);
                    }
                }
            }
        }
        return betweenAnnotations;
    }

    /**
     * Reports a frame shift when an untruncated annotation's length is not a multiple of three,
     * for example 301 % 3 = 1. The test reads as truncated at the start, or truncated at the end
     * and not named C-Region Truncation.
     */
    public List<SequenceAnnotation> findFrameShifts(SequenceAnnotation sourceAnnotation) {
        if (frameShiftSection != null && !proteinInput) {
            if (sourceAnnotation.getInterval().isTruncatedAtMinimumIndex()
                    || sourceAnnotation.getInterval().isTruncatedAtMaximumIndex() && !sourceAnnotation.getName().equalsIgnoreCase("C-Region Truncation")) {
                return Collections.emptyList();
            }
            if ((sourceAnnotation.getInterval().getLength() % 3) != 0) {
                SequenceAnnotation a = new SequenceAnnotation(sourceAnnotation.getName() + " " + FRAME_SHIFT_TYPE, FRAME_SHIFT_TYPE, new SequenceAnnotationInterval[]{sourceAnnotation.getInterval()});
                frameShiftSection.annotate(a, sourceAnnotation);
                return Collections.singletonList(a);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds one annotation spanning positions 1 to length, carrying the keyword section's
     * severity and score.
     */
    public List<SequenceAnnotation> findNotFullyAnnotated(int length) {
        if (notFullyAnnotatedSection == null ) {
            return Collections.emptyList();
        }
        SequenceAnnotation annotation = new SequenceAnnotation(NOT_FULLY_ANNOTATED_TYPE, NOT_FULLY_ANNOTATED_TYPE,
                new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, length)});
        notFullyAnnotatedSection.annotate(annotation, null);
        return Collections.singletonList(annotation);
    }

    /**
     * Tally for one displayed name within a severity column. The first call to add fixes type and
     * score, which are used for sorting and labelling.
     */
    private static class MotifSummary {

        String type;
        private double score;
        int count;
        CountingSet<String> regions = new CountingSet<String>();


        public MotifSummary(String type, double score) {
            this.type = type;
            this.score = score;
        }
    }

    /**
     * Tally for one motif column. sourced marks qualifier-based entries, whose text leaves out the
     * total count.
     */
    private static class CountTally {

        boolean sourced;
        int count;
        CountingSet<String> regions = new CountingSet<String>();
    }

    /**
     * Severity names are shown unchanged. The same function is used in getColumnNames and in
     * summarise lookups, so their keys stay identical.
     */
    private static String displayName(String s) {
        return s;
    }

    /**
     * With true this gives Score plus severities whose name contains Error in any case; with
     * false, the other severities followed by the motif columns. Duplicates are dropped and
     * first-seen order is kept.
     */
    public List<String> getColumnNames(boolean errorColumns) {
        Set<String> names = new LinkedHashSet<String>();
        if (errorColumns) {
            names.add(SCORE_NAME);
        }
        for (LiabilitySection section : liabilitySections) {
            String n = displayName(section.severityName);
            if (n.toLowerCase().contains(ERROR_TYPE.toLowerCase()) == errorColumns) {
                names.add(n);
            }
        }
        if (!errorColumns) {
            names.addAll(getMotifColumnNames());
        }
        return new ArrayList<String>(names);
    }

    /**
     * Each heading must equal the columnHeading that summarise builds for the matching annotation,
     * or the tally lookup there finds nothing. Stop codon and quality sections use the section
     * name alone, and other motifs append their text, as in Deamidation (NG). Qualifier rules on
     * CDR or FR names get both heavy and light chain forms.
     */
    private List<String> getMotifColumnNames() {
        Set<String> names = new LinkedHashSet<String>();
        if (frameShiftSection != null) {
            names.add(annotationPrefix + frameShiftSection.name);
        }
        for (LiabilitySection section : liabilitySections) {
            for (Motif m : section.motifs) {
                if (section.name.startsWith(STOP_CODON_TYPE) || m.hasQualityThreshold()) {
                    names.add(annotationPrefix + section.name);
                } else {
                    names.add(annotationPrefix + section.name + " (" + m.text + ")");
                }
            }
            if (section.qualifierRules.size() > 0) {
                for (String regionName : section.annotationNames) {
                    if (isCdrOrFr(regionName)) {
                        names.add(section.name + " (" + NextgenBiologicsAnnotator.getChainRegionName(regionName, BiologicsChain.Heavy) + ")");
                        names.add(section.name + " (" + NextgenBiologicsAnnotator.getChainRegionName(regionName, BiologicsChain.Light) + ")");
                    } else {
                        names.add(section.name + " (" + regionName + ")");
                    }
                }
            }
            for (Linker linker : section.linkers) {
                names.add(Linker.joinNames(section.name, linker.linkName));
            }
        }
        return new ArrayList<String>(names);
    }

    private static class SeveritySummary {

        Map<String, MotifSummary> motifSummaries = new LinkedHashMap<String, MotifSummary>();

        /**
         * Regions with an empty label are counted under UNKNOWN_REGION_NAME.
         */
        public void add(String name, String type, String region, double score) {
            MotifSummary ms = motifSummaries.computeIfAbsent(name, k -> new MotifSummary(type, score));

            ms.count += 1;
            if (region.isEmpty()) {
                region = UNKNOWN_REGION_NAME;
            }
            ms.regions.add(region);
        }
    }

    /**
     * Columns are seeded from getColumnNames, so an annotation with an unlisted severity throws
     * rather than being dropped. Each annotation with a Severity adds its Score to the total, goes
     * into its severity column and is tallied under its motif heading. Severity columns then list
     * names sorted by score, and count columns list totals with regions.
     */
    public Map<String, String> summarise(List<SequenceAnnotation> annotations) throws DocumentOperationException {
        Map<String, SeveritySummary> summaries = new LinkedHashMap<String, SeveritySummary>();
        Map<String, CountTally> countSummaries = new LinkedHashMap<String, CountTally>();
        for (String s : getColumnNames(true)) {
            summaries.put(s, new SeveritySummary());
        }
        for (String s : getColumnNames(false)) {
            summaries.put(s, new SeveritySummary());
        }
        for (String s : getMotifColumnNames()) {
            countSummaries.put(s, new CountTally());
        }

        double score = 0;
        for (SequenceAnnotation a : annotations) {
            String severity = a.getQualifierValue(SEVERITY_KEY);
            if (!severity.isEmpty()) {
                SeveritySummary ss = summaries.get(displayName(severity));
                if (ss == null) {
                    throw new IllegalStateException("Unexpected liability severity: " + severity);
                }
                String motifType = a.getType();
                String motifRegionLabel = a.getQualifierValue(REGION_KEY);
                String motifText = a.getQualifierValue(MOTIF_KEY);
                String liabilitySourceAnnotationText = a.getQualifierValue(LIABILITY_SOURCE_KEY);
                String betweenAnnotationsName = a.getQualifierValue(BETWEEN_ANNOTATIONS_KEY);
                // Throws DocumentOperationException when the Score qualifier is not a number.
                double rowScore = getScore(a);
                // Linker entries are named by the annotation name, qualifier entries by source
                // region plus value, and motif entries by name, or by type for frame shifts.
                if (betweenAnnotationsName.length() > 0) {
                    ss.add(a.getType(), "", a.getName(), rowScore);
                } else if (liabilitySourceAnnotationText.length() > 0) {
                    ss.add(a.getType(), "", liabilitySourceAnnotationText + " " + a.getName(), rowScore);
                } else {
                    // For stop codons the type is appended to the name, giving for example an
                    // asterisk followed by Stop Codon (Amber).
                    String type = motifType.equals(FRAME_SHIFT_TYPE) ? FRAME_SHIFT_TYPE : a.getName();
                    if (motifType.startsWith(STOP_CODON_TYPE)) {
                        type += " " + motifType;
                    }
                    ss.add(type, motifType, motifRegionLabel, rowScore);
                }
                score += rowScore;

                // Builds the heading the same way getMotifColumnNames does: the linker join, the
                // type plus source region, or the type plus motif text for non-stop-codon motifs.
                String columnHeading = a.getType();
                if (betweenAnnotationsName.length() > 0) {
                    columnHeading = Linker.joinNames(a.getType(), a.getName());
                    motifRegionLabel = a.getQualifierValue("translation");
                } else if (liabilitySourceAnnotationText.length() > 0) {
                    columnHeading += " (" + liabilitySourceAnnotationText + ")";
                    motifRegionLabel = a.getName();
                } else if (motifText.length() > 0 && !columnHeading.startsWith(STOP_CODON_TYPE)) {
                    columnHeading += " (" + motifText + ")";
                }
                if (columnHeading.equals(annotationPrefix + NOT_FULLY_ANNOTATED_TYPE)) {
                    //Not Fully Annotated is not tallied
                    continue;
                }
                CountTally t = countSummaries.get(columnHeading);
                if (liabilitySourceAnnotationText.length() > 0) {
                    t.sourced = true;
                }
                t.count += 1;
                if (motifRegionLabel.length() > 0) {
                    t.regions.add(motifRegionLabel);
                }
            }
        }

        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put(SCORE_NAME, formatScore(score));
        for (Map.Entry<String, SeveritySummary> entry : summaries.entrySet()) {
            SeveritySummary ss = entry.getValue();
            if (!ss.motifSummaries.isEmpty()) {
                StringBuilder text = new StringBuilder();
                final Map<String, MotifSummary> motifSummaries = ss.motifSummaries;
                List<String> names = new ArrayList<String>(motifSummaries.keySet());
                // Sorts ascending by score, so the most negative liabilities come first, then by
                // type and name. Math.signum keeps small fractional differences such as -0.5 from
                // becoming 0 when cast.
                names.sort((o1, o2) ->
                {
                    int diff = (int) Math.signum(motifSummaries.get(o1).score - motifSummaries.get(o2).score);
                    if (diff == 0) {
                        diff = motifSummaries.get(o1).type.compareToIgnoreCase(motifSummaries.get(o2).type);
                    }
                    if (diff == 0) {
                        diff = o1.compareToIgnoreCase(o2);
                    }
                    return diff;
                });
                for (String name : names) {
                    MotifSummary ms = motifSummaries.get(name);
                    if (text.length() > 0) {
                        text.append("; ");
                    }
                    // For name NG, type Deamidation and Heavy CDR2 counted twice, this gives NG
                    // (Deamidation, 2 * Heavy CDR2). The type is left out when it equals the name.
                    if (ms.type.equals(NOT_FULLY_ANNOTATED_TYPE)) {
                        text.append("Not Fully Annotated");
                    } else {
                        if (FRAME_SHIFT_TYPE.equals(ms.type) || ms.type.startsWith(STOP_CODON_TYPE)) {
                            text.append(ms.type);
                            text.append(" (");
                        } else {
                            text.append(name);
                            text.append(" (");
                            if (!ms.type.equalsIgnoreCase(name)) {
                                text.append(ms.type);
                                if (ms.type.length() > 0 && ms.regions.getItems().size() > 0) {
                                    text.append(", ");
                                }
                            }
                        }
                        appendCounts(text, ms.regions, false);
                        text.append(")");
                    }
                }
                result.put(entry.getKey(), text.toString());
            }
        }

        // Count columns show the total followed by regions, for example 3 (Heavy CDR3, Light FR1).
        // A single region is not repeated with a multiplier, and sourced columns show the regions
        // only.
        for (Map.Entry<String, CountTally> entry : countSummaries.entrySet()) {
            CountTally t = entry.getValue();
            if (t.count > 0) {
                StringBuilder text = new StringBuilder();
                if (!t.sourced) {
                    text.append(t.count);
                }
                if (!t.sourced && !t.regions.getItems().isEmpty()) {
                    text.append(" (");
                }
                appendCounts(text, t.regions, true);
                if (!t.sourced && !t.regions.getItems().isEmpty()) {
                    text.append(")");
                }
                result.put(entry.getKey(), text.toString());
            }
        }
        return result;
    }

    /**
     * Formats with no decimal places, so -110.0 becomes -110; Java's formatter rounds half up, so
     * 2.5 becomes 3.
     */
    public String formatScore(double score) {
        return String.format("%1.0f", score);
    }

    private double getScore(SequenceAnnotation a) throws DocumentOperationException {
        String scoreText = a.getQualifierValue(SCORE_KEY);
        try {
            return Double.parseDouble(scoreText);
        } catch (NumberFormatException e) {
            throw new DocumentOperationException("Can't parse feature score: '" + scoreText + "'");
        }
    }

    /**
     * Regions are sorted alphabetically and joined with commas, with count * region where a region
     * occurs more than once. When omitSingleRegionCount is true and there is only one region, the
     * multiplier is left out.
     */
    private void appendCounts(StringBuilder text, CountingSet<String> countRegions, boolean omitSingleRegionCount) {
        List<String> regions = new ArrayList<String>(countRegions.getItems());
        Collections.sort(regions);
        boolean used = false;
        for (String regionLabel : regions) {
            if (used) {
                text.append(", ");
            }
            used = true;
            int count = countRegions.getCount(regionLabel);
            if (count > 1 && (regions.size() > 1 || !omitSingleRegionCount)) {
                text.append(count).append(" * ");
            }
            text.append(regionLabel);
        }
    }

    public List<String> getRegionsRequiredFullyAnnotated() {
        return regionsRequiredFullyAnnotated;
    }

    /**
     * Parses the keyword section's score text, and gives 0 when there is no such section.
     */
    public double getNotFullyAnnotatedScore() {
        return notFullyAnnotatedSection != null ? Double.parseDouble(notFullyAnnotatedSection.score) : 0;
    }

    public boolean isProteinInput() {
        return proteinInput;
    }

    /**
     * Lists each operator with its readable name in enum order, for the help text and parse
     * errors.
     */
    public static final String CONDITION_LIST_TEXT =
            StringUtilities.join(", ", Arrays.stream(Condition.values()).map(
                    c -> c.getText() + " (" + c.niceName + ")").collect(Collectors.toList()));

    /**
     * Works only on sequences with quality scores. For every quality motif, each base must first
     * match the pattern, when there is one, on either strand unless the motif is forward-strand
     * only, and then its quality must satisfy the condition. Positions are made 1-based and
     * mirrored when needsReversing is set. A +R motif with >= 20 and an R base of quality 30 gives
     * an annotation named R at that base.
     */
    public List<SequenceAnnotation> findQualityAnnotations(SequenceDocument sequence, boolean needsReversing, List<SequenceAnnotation> annotations) {
        if(!(sequence instanceof NucleotideGraphSequenceDocument)) {
            return Collections.emptyList();
        }
        NucleotideGraphSequenceDocument graphSequence = (NucleotideGraphSequenceDocument)sequence;
        if(!graphSequence.hasSequenceQualities()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> foundAnnotations = new ArrayList<SequenceAnnotation>();
        for(LiabilitySection ls : liabilitySections) {
            for(Motif m : ls.motifs) {
                if(!m.hasQualityThreshold()) {
                    continue;
                }
                // The loop covers every base of the sequence, and each position is tested for
                // every quality motif.
                int count = sequence.getSequenceLength();
                for (int i = 0; i < count; i++) {
                    if (m.pattern != null) {
                        char c = sequence.getCharSequence().charAt(i);
                        boolean found = false;
                        if(m.mismatchCount(c, 0) == 0) {
                            found = true;
                        }
                        if(!m.forwardStrand && m.mismatchCount(SequenceUtilities.reverseComplement("" + c).toString().charAt(0), 0) == 0) {
                            found = true;
                        }
                        if(!found) {
                            continue;
                        }
                    }
                    int quality = graphSequence.getSequenceQuality(i);
                    if(m.condition.matchesNumeric(quality, m.qualityThreshold)) {
                        int index = i;
                        // Mirrors the index before converting to 1-based: i=0 in a sequence of 100
                        // becomes position 100.
                        if(needsReversing) {
                            index = count - 1 - i;
                        }
                        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(index + 1, index + 1, SequenceAnnotationInterval.Direction.none);
                        // Region and position checks go through matchesInterval, so sections with
                        // no constraints accept every base.
                        if (ls.matchesInterval(interval, annotations)) {
                            SequenceAnnotation outerAnnotation = findEnclosingAnnotation(interval, annotations);
                            // Pattern-less motifs are labelled by the quality value itself.
                            String label = m.pattern != null ? m.pattern : "" + quality;
                            SequenceAnnotation a = new SequenceAnnotation(label, ls.name, new SequenceAnnotationInterval[]{interval});
                            ls.annotate(a, outerAnnotation);
                            a.addQualifier("Quality", "" + quality);
                            foundAnnotations.add(a);
                        }
                    }
                }
            }
        }
        return foundAnnotations;
    }

    /**
     * Returns the first annotation without a Severity qualifier whose interval contains the given
     * one, so liability annotations never serve as regions for other liabilities. Returns null
     * when none contains it.
     */
    private static SequenceAnnotation findEnclosingAnnotation(SequenceAnnotationInterval interval, List<SequenceAnnotation> annotations) {
        SequenceAnnotation region = null;
        for (SequenceAnnotation potentialRegion : annotations) {
            if(potentialRegion.getQualifierValue(NextgenBiologicsLiabilities.SEVERITY_KEY).length() > 0) {
                continue;
            }
            if (potentialRegion.getInterval().contains(interval)) {
                region = potentialRegion;
                break;
            }
        }
        return region;
    }

}
