/*
 * Turns a text block of scored liability and asset rules into Liability objects, then uses them to
 * annotate sequences and to summarize those annotations as table columns. The constructor reads
 * the settings once and fills liabilities, orderedLiabilities and the two keyword liabilities,
 * which stay fixed afterwards. The find and create methods each scan a sequence, its base
 * qualities or its existing annotations, and emit SequenceAnnotations whose type is the rule's
 * name and whose Severity and Score qualifiers come from Liability.addQualifiers.
 * summarizeLiabilities reads those qualifiers back, sums the scores and fills the columns named by
 * getColumns and buildColumns, so both sides must build their keys the same way.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.blast.StringCounter;
import com.nordedex.utilities.CodonSplitter;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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

public class NextgenBiologicsLiabilities {
    /**
     * Used in region lists: a name ending in ELLIPSIS must come after the motif, and a name
     * starting with it must come before.
     */
    public static final String ELLIPSIS = "...";
    public static final String DOT = ".";
    /**
     * DOT_PREFIX and ELLIPSIS_SUFFIX alias DOT and ELLIPSIS, and parseRegions uses their lengths
     * when stripping the markers.
     */
    public static final String DOT_PREFIX = DOT;
    public static final String ELLIPSIS_SUFFIX = ELLIPSIS;
    /**
     * Inside a region list this sets anyRegion. As a bare motif token it is parsed as a one-symbol
     * amino acid motif, which is how the extra protein-input stop codon rule in the constructor is
     * built. createMotifAnnotation also uses it as the name of every stop codon annotation.
     */
    public static final String ANY_REGION = "*";
    private static final String ERROR = "Error";
    private static final String STOP_CODON = "Stop Codon";
    private static final String FRAME_SHIFT = "Frame Shift";
    /**
     * Region-list keyword: only nucleotide motifs may use it, and such a liability is searched
     * only at positions divisible by 3 and only when findMotifAnnotations runs with inFrame set.
     */
    private static final String IN_FRAME = "In_Frame";
    private static final String NOT_FULLY_ANNOTATED = "Not Fully Annotated";
    private static final String BASE_QUALITY = "Base Quality";
    /**
     * Serves both as the total-score column name and as the qualifier key that getScore reads.
     * SCORE_QUALIFIER, which addQualifiers writes, holds the same text.
     */
    public static final String SCORE = "Score";

    /**
     * Stored by SeverityGroup.add in place of an empty Region description, so every occurrence
     * still shows up in the tally.
     */
    public static final String UNKNOWN_REGION = "Unknown_Region";
    /**
     * Separates start and end annotation names inside a quoted between rule. ARROW_HTML is the
     * escaped form used only in the help text.
     */
    public static final String ARROW = "->";
    public static final String ARROW_HTML = "-&gt;";
    private static final String DOT_SEPARATOR = ".";
    private static final String PLUS = "+";
    private static final String COMMENT_PREFIX = "#";
    private static final String NOT_FOUND = "Not Found";
    private static final String NOT_FOUND_SUFFIX = " (Not Found)";
    /**
     * Motif token that marks a liability as reporting missing numbering positions. It is handled
     * by createPositionNotFound rather than by motif scanning.
     */
    public static final String POSITION_FOUND = "!position_found";
    /**
     * Motif token that marks a liability as reporting when none of its region names is present. It
     * is handled by createRegionNotFound.
     */
    public static final String REGION_FOUND = "!region_found";
    /**
     * Qualifier key. Any annotation with a non-empty value for it is removed by excludeHidden
     * before motif and base-quality scanning.
     */
    public static final String EXCLUDE_FROM_LIABILITIES = ".hidden_ExcludeFromLiabilities";

    private static final String VDJ_REGIONS = "VDJ-REGION VJ-REGION";
    private static final String VDJ_AND_VDJC_REGIONS = "VDJ-REGION VJ-REGION VDJC-REGION VJC-REGION";
    /**
     * Shown as Example 4 in the help text. It has the same form as the Contamination line of
     * DEFAULT_SETTINGS.
     */
    private static final String CONTAMINATION_EXAMPLE = "  Contamination +R +S +Y +W +K +M +B +D +H +V \"Base Quality >= 20\" (VDJ-REGION VJ-REGION VDJC-REGION VJC-REGION)";

    /**
     * The settings parser splits rule lines on whitespace and turns underscores back into spaces
     * (see the constructor), so keywords are shown to users with underscores.
     */
    private static String encodeSpaces(String text) {
        return text.replace(' ', '_');
    }

    /**
     * Builds the HTML help shown to users. It embeds DEFAULT_SETTINGS and CONDITION_LIST escaped
     * for HTML, so edits to the grammar in the constructor, Liability or Motif should be mirrored
     * here.
     */
    public static String getHelpText() {
        return "<html>Specifies rules for annotating liabilities and assets and how they appear in the table of all sequences.<br><br>" +
                "<ul>" +
                "<li>Any line ending in a colon indicates that all following lines use that level of liability severity " +
                "and will appear in the table with in a column with that name. The number before the name indicates the score that " +
                "all motifs in that section will be assigned. The scores of all motifs in a sequence are summed and will appear in the table in a " +
                "column called " + SCORE + ".</li>" +
                "<li>Each other line starts with the name of the liability followed by a space separated " +
                "list of motifs for that liability.</li>" +

                "<li>The liability name must not contain spaces but may contain underscores which will get replaced by spaces.</li>" +

                "<li>A motif character surrounded by {} matches any amino acid apart from the one specified.</li>" +
                "<li>A motif may start with a '" + DOT + "' to indicate it is a nucleotide rather than amino acid motif.</li>" +
                "<li>A motif may start with a '+' to indicate it is a nucleotide motif that must be on the forward strand.</li>" +
                "<li>A motif may start with a '!' to indicate it matches anything apart from the specified motif." +
                " All motifs may be surrounded with '![' and ']' to match anything except the listed motifs. e.g. '![C T]' matches all residues which are neither C nor T.</li>" +
                "<li>A motif of '" + REGION_FOUND + "' will create a liability if none of the regions in brackets are present on the sequence. This liability will cover the entire sequence.</li>" +
                "<li>A motif of '" + POSITION_FOUND + "' will create a liability if none of the numbering positions in brackets are present on the sequence, but only as long as at least one number is present. " +
                "This liability will be adjacent to the closest numbering position which is present. If multiple numbers with the same liability name are not present, only " +
                "the one closest to numbers which are present will be created. </li>" +
                "<li>A motif may end with a less than or greater than sign followed by a number, in which case it is only considered a liability if the number of occurrences of the motif satisfies the condition.</li>" +

                "<li>The '" + encodeSpaces(FRAME_SHIFT) + "' keyword has special meaning for identifying frame shifts.</li>" +

                "<li>The '" + encodeSpaces(NOT_FULLY_ANNOTATED) + "' keyword has special meaning for identifying sequences which have not been fully annotated, in which case other liabilities or assets may not have been detected.</li>" +

                "<li>Motif names starting with '" + encodeSpaces(STOP_CODON) + "' have slightly different treatment around naming of annotations and column values.</li>" +

                "<li>A section surrounded by quotes indicates an annotation property based rule instead of a motif matching rule. " +
                "These rules consist of an annotation property name, a condition, and a value. For example all annotations created have an " +
                "'Expected Sequencing Errors' property which indicates the expected number of sequencing errors that annotation is " +
                "likely to contain based on quality scores. A liability can be created from this when a specified threshold is exceeded. " +
                "The condition must be one of " + StringUtilities.escapeHtmlCharacters(CONDITION_LIST) + "</li>" +

                "<li>The property called '" + BASE_QUALITY + "' has special meaning, it can be used to create liabilities based on the base call quality scores.</li>" +

                "<li>A section surrounded by quotes and including a " + ARROW_HTML + " indicates that an annotation should be created between two other annotations. " +
                "e.g. Linker \"Test:MyInsert+2" + ARROW + "FR3\" will " +
                "create an annotation called Test of type Linker between any pair of annotations with names containing MyInsert and FR3, " +
                "starting 2 nucleotides after the end of MyInsert</li>" +

                "<li>Default settings:<pre>" + StringUtilities.escapeHtmlCharacters(DEFAULT_SETTINGS) + "</pre>The assets section is blank by default, but may be filled in to assign positive scores to motifs of interest.</li>" +

                "<li>A number in square brackets after a motif indicates the maximum number of mismatches allowed (gaps are not supported) when matching that motif.</li>" +
                "<li>Space separated region names in brackets after a motif list indicates that motif is only applied if within those regions. (e.g. \"VDJ-REGION\"). " +
                "To specify a region name which contains a space, use underscore instead. (e.g.\"Light_FR1\"). To match an annotation's type and name (e.g. a specific IMGT number), separate the type and name with a hyphen. " +
                "e.g. IMGT-4 matches IMGT annotations named 4. " +
                "Region names may be optionally prefixed with 'Heavy_' or 'Heavy-' or 'H-' for heavy chain specific regions or 'Light_' or 'Light-' or 'L-' for light chain specific regions. " +
                "'KabatBased' may be used as shortcut for Kabat, Chothia, and Martin. " +
                "e.g. 'H-KabatBased-11' is equivalent to 'H-Kabat-11 H-Chothia-11 H-Martin-11'. " +
                "If no region is specified, nucleotide motifs will be found anywhere, while amino acid motifs will only be found in frame in annotated regions. " +
                "Use " + ANY_REGION + " for the region for amino acid motifs to find them anywhere in any frame. " +
                "Prepend or append an annotation name with '" + ELLIPSIS + "' to only find a motif before or after that annotation. Prepend or append an annotation name with '" + DOT + "' to only find a motif immediately before or after that annotation. (e.g. \"" + DOT + "Light_FR1\" to find a motif immediately before Light FR1). " +
                "Use '" + IN_FRAME + "' so that a nucleotide motif is only found if it is in frame of a translatable region\n" +
                "</li>" +
                "<li>A line starting with # indicates a comment or documentation and is ignored\n</li>" +
                "<li>Example 1<pre>" +
                "-100 Liability (High):\n" +
                " Deamidation NG NS NA (CDR3)\n" +
                "-10 Liability (Medium):\n" +
                " Deamidation NG NS\n" +
                "-5 Liability (Medium):\n" +
                " Deamidation NA" +
                "</pre>will treat these motifs in CDR3 as high severity and give them a score of -100, but medium severity in other regions with a score of -10 for NG or NS and -5 for NA. " +
                "When multiple motifs of the same length match at a position, only the first in the list is applied.</li>" +
                "<li>Example 2<pre>" +
                "+10 Asset:\n" +
                " 6His HHHHHH (FR4" + ELLIPSIS + ")" +
                "</pre>" +
                "\nwill find a series of 6 histidines only downstream of FR4.</li>" +
                "<li>Example 3<pre>" +
                " Not_SAL !SAL (" + DOT + "Light_FR1)" +
                "</pre>" +
                "\nwill annotate any region immediately prior to Light FR1 that does not translate as SAL.</li>" +
                "<li>Example 4<pre>" +
                " " + CONTAMINATION_EXAMPLE +
                "</pre>" +
                "\nidentifies high quality ambiguity symbols in the V(D)J region and calls these contamination because consensus calling from pairs of reads " +
                "identifies double peaks and calls them as ambiguities.</li>" +
                "</html>";
    }

    /**
     * Settings text in the grammar the constructor parses. A line ending in a colon opens a
     * section whose leading number is the score, and each indented line is a rule name followed by
     * motif, quoted-rule and bracketed tokens. Frame_Shift and Not_Fully_Annotated appear alone
     * because they are keywords, not motif rules. The Heavy_CDR2 NY rule is left out whenever
     * TestGeneious.isRunningTest() reports a test run.
     */
    public static final String DEFAULT_SETTINGS = "" +
            "-1000 Error:\n" +
            "  " + encodeSpaces(STOP_CODON + " (Amber)") + " .TAG (" + IN_FRAME + ")\n" +
            "  " + encodeSpaces(STOP_CODON + " (Ochre)") + " .TAA (" + IN_FRAME + ")\n" +
            "  " + encodeSpaces(STOP_CODON + " (Opal)") + " .TGA (" + IN_FRAME + ")\n" +
            "  " + encodeSpaces(FRAME_SHIFT) + "\n" +
            "  " + encodeSpaces(NOT_FULLY_ANNOTATED) + "\n" +
            "  Likely_Sequencing_Error \"Expected Sequencing Errors > 0.75\" " + "(" + VDJ_REGIONS + ")\n" +
            "  Contamination +R +S +Y +W +K +M +B +D +H +V \"Base Quality >= 20\" (" + VDJ_AND_VDJC_REGIONS + ")\n" +
            "-100 Liability (High):\n" +
            "  Possible_Sequencing_Error \"Expected Sequencing Errors > 0.2\" " + "(" + VDJ_REGIONS + ")\n" +
            "  Low_Quality_Base \"Base Quality < 10\" " + "(" + VDJ_REGIONS + ")\n" +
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
            (!TestGeneious.isRunningTest() ?
                    "  Deamidation NY (Heavy_CDR2)\n"
            : "") +
            "+1 Asset:\n" +
            " 6His .CATCATCATCACCATCAC\n" +
            " Myc .GAACAAAAACTCATCTCAGAAGAGGATCTG\n" +
            " M13 .TTAGTTGTTCCTTTCTATTCTCACAGT\n" +
            " Pel_B .TTACTCGCGGCCCAGCCGGCCATGGCC";

    /**
     * Qualifier key holding the section name, such as Liability (High). summarizeLiabilities uses
     * it to choose the severity column and skips annotations that lack it.
     */
    public static final String SEVERITY = "Severity";
    public static final String REGION = "Region";
    /**
     * Set only by createQualifierAnnotations. summarizeLiabilities treats a non-empty value as
     * marking a qualifier-based annotation and formats its column differently.
     */
    public static final String LIABILITY_SOURCE_ANNOTATION = "Liability Source Annotation";
    /**
     * Set only by createBetweenAnnotations to the two bounding annotation names.
     * summarizeLiabilities keys such annotations by BetweenRule.join.
     */
    public static final String BETWEEN_ANNOTATIONS = "Between Annotations";
    public static final String MOTIF = "Motif";
    public static final String SCORE_QUALIFIER = "Score";

    /**
     * Creates one-base annotations wherever a Base Quality rule fires. It returns nothing unless
     * the sequence is a NucleotideGraphSequenceDocument with qualities. For each quality-threshold
     * motif it walks every base; if the motif carries symbols the base must match one of them,
     * then the base's quality must pass the rule's condition, and finally the liability's region
     * filter must accept the position. For example, with "Base Quality < 10" a base of quality 7
     * passes (7 < 10) and is annotated with the name 7, while quality 12 is skipped.
     */
    public List<SequenceAnnotation> annotateQualities(SequenceDocument sequence, boolean isReverse, List<SequenceAnnotation> annotations) {
        // Hidden annotations are dropped before any region test, so they never decide where a
        // base-quality liability may apply.
        AnnotationList t = AnnotationList.fromSequenceAnnotations(excludeHidden(annotations));
        if(!(sequence instanceof NucleotideGraphSequenceDocument)) {
            return Collections.emptyList();
        }
        NucleotideGraphSequenceDocument ngSequence = (NucleotideGraphSequenceDocument) sequence;
        if(!ngSequence.hasSequenceQualities()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        for(Liability liability : liabilities) {
            for (Motif motif : liability.motifs) {
                if(!motif.isQualityThreshold()) {
                    continue;
                }
                // Positions i are 0-based over the stored characters and are only turned into
                // 1-based interval positions below.
                int length = sequence.getSequenceLength();
                for(int i = 0; i < length; i++) {
                    // A null motif means a pure Base Quality rule, which applies to every base.
                    // Otherwise the base must be one of the rule's symbols, as in the
                    // Contamination rule whose +R, +S and other motifs received the threshold in
                    // addQualityThreshold.
                    if(motif.motif != null) {
                        char c = sequence.getCharSequence().charAt(i);
                        // Only an exact match counts: in countMismatches a single-position window
                        // allows no ambiguous matches (maxBad is 0), so an A base does not pass an
                        // R motif.
                        boolean matches = motif.countMismatches(c, 0) == 0;
                        if (!motif.forwardStrandOnly) {
                            // Reverse-complementing a one-character string gives the complement
                            // base, so a motif like .A also accepts a T. Motifs written with + set
                            // forwardStrandOnly and skip this.
                            char complementChar = SequenceUtilities.reverseComplement("" + c).toString().charAt(0);
                            matches |= motif.countMismatches(complementChar, 0) == 0;
                        }
                        if (!matches) {
                            continue;
                        }
                    }
                    int quality = ngSequence.getSequenceQuality(i);
                    // Example: for "Base Quality >= 20", a base of quality 20 passes and 19 does
                    // not.
                    if (!motif.condition.matchesNumeric(quality, motif.qualityThreshold)) {
                        continue;
                    }
                    int position = i;
                    // When the caller has the sequence reversed, index i maps back to length - 1 -
                    // i. For length 100, i = 0 becomes position 99 and the interval 100..100.
                    if(isReverse) {
                        position = length - 1 - i;
                    }
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(position + 1, position + 1, SequenceAnnotationInterval.Direction.none);

                    // Applies the rule's region names, context constraints or anyRegion flag
                    // through matchesInterval, using the same filtered annotation list.
                    if(!liability.matchesInterval(interval, t)) {
                        continue;
                    }

                    // The first leaf annotation covering the base, if any, supplies the Region
                    // qualifier through addQualifiers. No match leaves Region unset.
                    List<AnnotationRecord> sourceAnnotations = findMatchingAnnotations(interval, t, true);
                    AnnotationRecord sourceAnnotation = sourceAnnotations.isEmpty() ? null : sourceAnnotations.get(0);

                    // Symbol rules are named by the motif, and pure quality rules by the quality
                    // value, such as 7.
                    String name = motif.motif != null ? motif.motif : ("" + quality);
                    SequenceAnnotation annotation = new SequenceAnnotation(name, liability.region, new SequenceAnnotationInterval[]{interval});
                    liability.addQualifiers(annotation, sourceAnnotation != null ? sourceAnnotation.getAnnotation() : null);
                    // Quality is added on top of the Severity, Score and Region qualifiers, so the
                    // value is kept even when the annotation is named by its motif.
                    annotation.addQualifier("Quality", "" + quality);
                    ret.add(annotation);

                }
            }
        }
        return ret;
    }

    /**
     * One motif token from a rule line, normalized for matching. A leading '.' or '+' marks a
     * nucleotide motif, with '+' also restricting it to the forward strand. A leading '!' negates
     * it, {X} marks a position that must not be X, and a trailing condition such as >1 makes it a
     * count rule. A second constructor builds the symbol-less Base Quality form. equals and
     * hashCode are not overridden, so the maps in findMotifAnnotations and createCountAnnotations
     * key motifs by identity.
     */
    private static class Motif {
        /**
         * The token after the '.' or '+' is stripped but before any other parsing, so it still
         * holds '!', braces and any condition. It names columns and fills the Motif qualifier.
         */
        final String rawText;
        /**
         * Normalized symbols: upper case for required positions and lower case for {X} excluded
         * positions, without '!' or the condition. Null for the Base Quality form.
         */
        final String motif;
        /**
         * Upper-cased copy of motif. A position where the two differ is an excluded position,
         * which countMismatches checks instead of keeping a separate flag.
         */
        final String upperMotif;
        final boolean nucleotide;
        /**
         * Not final because the constructor also sets it for all-N nucleotide motifs after
         * parsing. findMotifAnnotations skips such motifs on the reverse strand.
         */
        boolean forwardStrandOnly;
        /**
         * Integer after the condition, as in C>1. It is compared with the number of hits per
         * region in createCountAnnotations.
         */
        int conditionValue;
        /**
         * Set only by a '!' at index 0. findMotifAnnotations then reports the positions where the
         * motif does not match.
         */
        boolean negated;
        @Override
        public String toString() {
            return motif;
        }
        /**
         * Holds the count condition for conditional motifs, or the quality condition after
         * addQualityThreshold. With qualityThreshold set it means quality, not count.
         */
        Condition condition;
        /**
         * Non-null only for quality-threshold motifs, which only annotateQualities uses. It stays
         * null for every other motif.
         */
        Double qualityThreshold;


        /**
         * Parses one token character by character. Example: N{P}S{P} gives motif NpSp and
         * upperMotif NPSP; C>1 gives motif C, condition Greater and conditionValue 1. An empty
         * motif after the '.' or '+' prefix, an unknown symbol, an unclosed brace, a non-integer
         * condition value or '!' combined with a condition all throw DocumentOperationException.
         */
        public Motif(String motif) throws DocumentOperationException {
            if(motif.startsWith(DOT)) {
                motif = motif.substring(DOT.length());
                if(motif.isEmpty()) {
                    throw new DocumentOperationException("Empty nucleotide motif found. Maybe you accidentally included a space after the '.' in the liability settings.");
                }
                nucleotide = true;
            }
            else if(motif.startsWith(PLUS)) {
                motif = motif.substring(PLUS.length());
                if(motif.isEmpty()) {
                    throw new DocumentOperationException("Empty nucleotide motif found. Maybe you accidentally included a space after the '+' in the liability settings.");
                }
                nucleotide = true;
                forwardStrandOnly = true;
            }
            else {
                nucleotide = false;
            }
            // rawText keeps the '!', braces and condition text, so columns and qualifiers show the
            // token much as the user wrote it.
            rawText = motif;
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < motif.length(); i++) {
                char c = motif.charAt(i);
                // Only a leading '!' negates. The "![" of a masked list has already been removed
                // by applyMotifMask, so here a leading '!' always means a single negated motif.
                if (i == 0 && c == '!') {
                    negated = true;
                }
                else {

                    // Conditions are looked for only after the first character, so every
                    // conditional motif has at least one symbol and a leading '!' or '<' is never
                    // read as a condition.
                    Condition condition = i > 0 ? findCondition(motif.substring(i)) : null;
                    if(condition != null) {
                        if(negated) {
                            throw new DocumentOperationException("Can't have ! symbol before conditional motif in '" + motif + "'");
                        }
                        this.condition = condition;
                        // Everything after the condition symbol is the number, trimmed. C >= 2 and
                        // C>=2 both give 2, while C>2x throws.
                        String valueText = motif.substring(i + condition.text.length()).trim();
                        try {
                            this.conditionValue = Integer.parseInt(valueText);
                        }
                        catch(NumberFormatException ex) {
                            throw new DocumentOperationException("Failed to parse numeric value after condition in '" + motif + "'");
                        }
                        // The condition and its value end the motif, so no symbols are collected
                        // after them.
                        break;
                    }

                    boolean caseSensitive = false;
                    // Braces must enclose exactly one symbol. After reading it, i moves onto the
                    // '}', and the loop's own increment then steps past it.
                    if(c == '{') {
                        if(i + 2 < motif.length() && motif.charAt(i + 2) == '}') {
                            caseSensitive = true;
                            c = motif.charAt(i + 1);
                            // Move onto the closing brace so the next pass starts after it.
                            i += 2;
                        }
                        else {
                            throw new DocumentOperationException("Invalid motif :" + motif);
                        }
                    }
                    validateSymbol(c);
                    // Lower case is how an excluded position is recorded. The comparison with
                    // upperMotif in countMismatches depends on it, so motifs must not be
                    // case-folded elsewhere.
                    char newChar = caseSensitive ? Character.toLowerCase(c) : Character.toUpperCase(c);

                    builder.append(newChar);
                }
            }
            this.motif = builder.toString();
            this.upperMotif = this.motif.toUpperCase();

            // An all-N nucleotide motif is marked forward-only, so findMotifAnnotations searches
            // it on one strand only and gives its intervals no direction.
            if(nucleotide && isAllN(this.motif)) {
                forwardStrandOnly = true;
            }
        }

        /**
         * Checks the normalized motif, where required positions are already upper case. An empty
         * string counts as all N.
         */
        private boolean isAllN(String string) {
            for (char c : string.toCharArray()) {
                if(c != 'N') {
                    return false;
                }
            }
            return true;
        }


        /**
         * Builds the symbol-less quality motif from a "Base Quality" qualifier rule. It counts as
         * nucleotide so that, in the Liability constructor, a liability without region names is
         * searched anywhere, and it stays null-motif so annotateQualities tests quality alone.
         */
        public Motif(String name, Condition condition, double qualityThreshold) {
            this.motif = null;
            this.upperMotif = null;
            this.rawText = name;
            this.nucleotide = true;
            this.qualityThreshold = qualityThreshold;
            this.condition = condition;
        }

        /**
         * Rejects symbols that the sequences library's state tables do not know for the motif's
         * alphabet. It is called on the symbol before its case is changed.
         */
        private void validateSymbol(char m) throws DocumentOperationException {
            if(nucleotide) {
                if(Nucleotides.getState(m) == null) {
                    throw new DocumentOperationException("Invalid motif nucleotide '" + m + "' in the liability options you specified");
                }
            }
            else {
                if (AminoAcids.getState(m) == null) {
                    throw new DocumentOperationException("Invalid motif amino acid '" + m + "' in the liability options you specified");
                }
            }
        }

        /**
         * Quality motifs are skipped by motif scanning and count building and are used only by
         * annotateQualities.
         */
        public boolean isQualityThreshold() {
            return qualityThreshold != null;
        }

        /**
         * A condition together with a quality threshold means a Base Quality rule, so only a
         * condition without a threshold marks a count rule such as C<1.
         */
        public boolean isConditional() {
            return condition != null && qualityThreshold == null;
        }

        /**
         * Treats a single base as a one-position window. A one-position window allows no ambiguous
         * matches, because maxBad starts at 0.
         */
        public int countMismatches(char c, int maxMismatches) {
            return countMismatches(Collections.singletonList(new char[] {c}), maxMismatches);
        }

        /**
         * Compares the motif with a window holding one array of candidate symbols per position,
         * where the window must be at least as long as the motif. A required position passes on an
         * exact symbol or on a small candidate set containing it. An excluded position passes
         * unless it holds exactly the excluded symbol. Ambiguous-only matches use up maxBad, and
         * other failures count as mismatches. The method returns the mismatch count, or
         * Integer.MAX_VALUE once mismatches exceed maxMismatches or maxBad drops below 0. Example:
         * motif NG against windows [N],[S] with 0 allowed returns MAX_VALUE.
         */
        public int countMismatches(List<char[]> chars, int maxMismatches) {
            // Up to half the window, rounded down, may match only through ambiguity. A 4-position
            // window tolerates 2 such positions and fails on the third, and a 1-position window
            // tolerates none.
            int maxBad = chars.size() / 2;
            int mismatches = 0;
            for (int i = 0; i < motif.length(); i++) {
                char[] toCheck = chars.get(i);
                char motifChar = motif.charAt(i);
                char fixedChar = upperMotif.charAt(i);
                // Equal characters mean a required position. Different characters mean an excluded
                // {X} position, whose lower-case form has no upper-case counterpart in the
                // sequence.
                if (motifChar == fixedChar) {
                    if(matchesSingle(toCheck, motifChar)) {
                        continue;
                    }
                    else if(matchesInSet(toCheck, motifChar)) {
                        continue;
                    }
                    else if(matchesAmbiguous(toCheck, fixedChar)) {
                        maxBad--;
                    }
                    else {
                        mismatches++;
                    }
                }
                else {
                    // For an excluded position, finding exactly the forbidden symbol is a
                    // mismatch. A candidate set or ambiguity code that merely could be it uses up
                    // maxBad, and anything else passes.
                    if(matchesSingle(toCheck, fixedChar)) {
                        mismatches++;
                    }
                    else if(matchesAmbiguous(toCheck, fixedChar)) {
                        maxBad--;
                    }
                    else {
                        continue;
                    }
                }
                // Stops as soon as either limit is broken, so the caller can compare the result
                // with the allowed mismatches and treat MAX_VALUE as no match.
                if(mismatches > maxMismatches || maxBad < 0) {
                    return Integer.MAX_VALUE;
                }
            }
            return mismatches;
        }

        /**
         * True only when the position is a single definite symbol equal to c.
         */
        private boolean matchesSingle(char[] possibles, char c) {
            return possibles.length == 1 && possibles[0] == c;
        }


        /**
         * Sets of 4 or more nucleotides, or 20 or more amino acids, are treated as fully unknown
         * and never count as containing the symbol. Smaller sets, such as two candidates, pass
         * outright.
         */
        private boolean matchesInSet(char[] possibles, char c) {
            int maxChoices = nucleotide ? 4 : 20;
            if(possibles.length >= maxChoices) {
                return false;
            }

            for (char possible : possibles) {
                if(c == possible) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when any candidate equals c or is ambiguity-compatible with it in the lookup table.
         * The caller only reaches this after the stricter checks fail, so here a hit counts
         * against maxBad.
         */
        private boolean matchesAmbiguous(char[] chars, char c) {
            for (char ambiguityChar : chars) {
                if(c == ambiguityChar || isCompatible(ambiguityChar, c)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Tables cover only chars below 128. Any other character is treated as incompatible
         * instead of indexing outside the array.
         */
        private boolean isCompatible(char ambiguityChar, char c) {
            boolean[][] matches = nucleotide ? NUCLEOTIDE_MATCH : AMINO_ACID_MATCH;
            if(ambiguityChar < matches.length && c < matches.length) {
                return matches[ambiguityChar][c];
            }
            return false;
        }

        public int length() {
            return motif.length();
        }

        /**
         * The motif itself plays no part here: whether it applies depends only on the liability's
         * region names and on which pass is running, through appliesTo.
         */
        public boolean matchesLiability(Liability liability, AnnotationRecord annotation, boolean inRegion) {
            return liability.appliesTo(annotation, inRegion);
        }

        /**
         * The annotation type is the liability's rule name, and the Motif qualifier records
         * rawText even when the name shows matched residues or a count.
         */
        public SequenceAnnotation createAnnotation(Liability liability, String name, List<SequenceAnnotationInterval> intervals, AnnotationRecord sourceAnnotation) {
            SequenceAnnotation annotation = new SequenceAnnotation(name, liability.region);
            annotation.addIntervals(intervals);
            liability.addQualifiers(annotation, sourceAnnotation != null ? sourceAnnotation.getAnnotation() : null);
            annotation.addQualifier(MOTIF, rawText);
            return annotation;
        }
    }

    /**
     * True when two states could stand for the same residue but are not the same state, for
     * example an R ambiguity code against A. Identical states, gaps and characters with no state
     * give false.
     */
    private static boolean isAmbiguousMatch(State s1, State s2) {
        if(s1 == null || s2 == null || s1.isGap() || s2.isGap()) {
            return false;
        }
        return s1.possiblyEqual(s2) && !s1.equals(s2);
    }

    /**
     * Only leaf annotations (no children) whose single interval contains the given one qualify, in
     * list order. With firstOnly the list has at most one element.
     */
    private static List<AnnotationRecord> findMatchingAnnotations(SequenceAnnotationInterval interval, AnnotationList annotations, boolean firstOnly) {
        List<AnnotationRecord> ret = new ArrayList<AnnotationRecord>();
        for (AnnotationRecord annotation : annotations.getAnnotations()) {
            if(!annotation.getChildren().isEmpty() || !annotation.getSingleInterval().contains(interval)) {
                continue;
            }
            ret.add(annotation);
            if(firstOnly) {
                return ret;
            }
        }
        return ret;
    }

    /**
     * Builds the Region text. A numbering annotation gives chain-prefix-type-name, a CDR or FR
     * name gives the chain prefix, a space and the name, and anything else gives the chain-name
     * prefix and the name. Example: Chain Heavy and name CDR3 with no Chain Name give Heavy CDR3.
     * A CDR or FR annotation with neither a Chain Name nor a Chain qualifier throws
     * IllegalStateException.
     */
    private static String describeRegion(SequenceAnnotation annotation) {
        // Template regions are all reported under one fixed name instead of their own.
        String name = AntibodyAnnotations.isTemplateRegion(annotation) ? "Template Region" : annotation.getName();
        String chainNamePrefix = getChainNamePrefix(annotation);
        String chainPrefix = chainNamePrefix + annotation.getQualifierValue("Chain");
        if(ImgtNumbering.isNumberingAnnotation(annotation)) {
            return chainPrefix + "-" + annotation.getType() + "-" + name;
        }
        if(isRegionName(name)) {
            if(chainPrefix.isEmpty()) {
                throw new IllegalStateException();
            }
            return chainPrefix + " " + name;
        }
        return chainNamePrefix + name;
    }

    /**
     * A non-empty Chain Name qualifier becomes a prefix such as "X: ". Otherwise the result is
     * empty.
     */
    private static String getChainNamePrefix(SequenceAnnotation annotation) {
        String chainName = annotation.getQualifierValue("Chain Name");
        if(!chainName.isEmpty()) {
            return chainName + ": ";
        }
        return "";
    }

    /**
     * Case-sensitive prefix test. It decides both the Region format above and whether buildColumns
     * makes one column per chain.
     */
    private static boolean isRegionName(String name) {
        return name.startsWith("CDR") || name.startsWith("FR");
    }

    /**
     * Lookup tables indexed by two ASCII chars: entry [a][b] is true when isAmbiguousMatch holds
     * for their states. isCompatible reads them, one table per alphabet.
     */
    private static final boolean[][] NUCLEOTIDE_MATCH;
    private static final boolean[][] AMINO_ACID_MATCH;

    /**
     * Fills both tables once when the class loads. Rows for characters with no state stay all
     * false.
     */
    static
    {
        int maxNucleotide = 128;

        NUCLEOTIDE_MATCH = new boolean[maxNucleotide][maxNucleotide];

        for(int j = 0; j < maxNucleotide; j++) {
            NucleotideState s1 = Nucleotides.getState((char) j);
            if(s1 == null) {
                continue;
            }
            for(int i = 0; i < maxNucleotide; i++) {
                NucleotideState s2 = Nucleotides.getState((char) i);
                NUCLEOTIDE_MATCH[j][i] = isAmbiguousMatch(s1, s2);
            }
        }

        int maxAA = 128;

        AMINO_ACID_MATCH = new boolean[maxAA][maxAA];

        for(int j = 0; j < maxAA; j++) {
            AminoAcidState s1 = AminoAcids.getState((char) j);
            if(s1 == null) {
                continue;
            }
            for(int i = 0; i < maxAA; i++) {
                AminoAcidState s2 = AminoAcids.getState((char) i);
                AMINO_ACID_MATCH[j][i] = isAmbiguousMatch(s1, s2);
            }
        }
    }

    /**
     * Comparison operators used by the count motifs, the qualifier rules and Base Quality rules.
     * text is the symbol users write, and niceName appears only in CONDITION_LIST.
     */
    private enum Condition {
        Equal("=", "Equals"),
        Less("<", "Less than"),
        Greater(">", "Greater than"),
        NotEqual("!=", "Not equals"),
        LessOrEqual("<=", "Less than or equal"),
        GreaterOrEqual(">=", "Greater than or equal"),
        Contains(":", "Contains"),
        NotContains("!:", "Not Contains");

        /**
         * Symbols of one or two characters. findCondition and QualifierRule test two-character
         * symbols first so that <= is not read as < followed by =.
         */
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
         * Only the four ordering operators parse numbers. Equal and NotEqual compare text in
         * matches.
         */
        public boolean isNumeric() {
            return this == Greater || this == GreaterOrEqual || this == Less || this == LessOrEqual;
        }

        /**
         * Compares a qualifier value or count with the rule's value. Ordering operators parse
         * actualValue as a double after removing %, so 0.9% > 0.75 is true, and an empty or
         * unparsable value makes them false. Equality and containment compare text
         * case-insensitively, so 1.0 = 1 is false.
         */
        public boolean matches(String actualValue, String value, Double floatValue) {
            Double actualFloat = null;
            try {
                if(actualValue.length() > 0 && isNumeric()) {
                    actualFloat = Double.parseDouble(actualValue.replace("%", ""));
                }
            }
            catch(NumberFormatException ex) {
                //ignore
            }

            switch (this) {
                case Equal:
                    return value.equalsIgnoreCase(actualValue);
                case Contains:
                    return actualValue.toLowerCase().contains(value.toLowerCase());
                case NotContains:
                    return !actualValue.toLowerCase().contains(value.toLowerCase());
                case NotEqual:
                    return !value.equalsIgnoreCase(actualValue);
                case Less:
                    return actualFloat != null && actualFloat < floatValue;
                case LessOrEqual:
                    return actualFloat != null && actualFloat <= floatValue;
                case Greater:
                    return actualFloat != null && actualFloat > floatValue;
                case GreaterOrEqual:
                    return actualFloat != null && actualFloat >= floatValue;
            }
            throw new IllegalStateException("Unknown condition " + this);
        }

        /**
         * Used for base qualities, where both sides are already numbers. Equal and NotEqual
         * compare numerically here, and Contains or NotContains throw IllegalStateException.
         */
        public boolean matchesNumeric(double actualValue, double value) {
            switch (this) {
                case Equal:
                    return value == actualValue;
                case NotEqual:
                    return value != actualValue;
                case Less:
                    return actualValue < value;
                case LessOrEqual:
                    return actualValue <= value;
                case Greater:
                    return actualValue > value;
                case GreaterOrEqual:
                    return actualValue >= value;
                case Contains:
                case NotContains:
                    break;
            }
            throw new IllegalStateException("Unknown numberic condition " + this);
        }
    }

    /**
     * Tries two-character symbols before one-character ones, in enum order within each length, and
     * matches only at the start of the text. Example: "<=2" gives LessOrEqual, not Less.
     */
    private static Condition findCondition(String motif) {
        for (int length = 2; length >= 1; length--) {
            for (Condition condition : Condition.values()) {
                if(condition.text.length() == length && motif.startsWith(condition.text)) {
                    return condition;
                }
            }
        }
        return null;
    }

    /**
     * A quoted rule of the form Name:Start->End, which creates an annotation named Name in the gap
     * between a Start annotation and the nearest End annotation. Names are matched as
     * case-insensitive substrings of annotation names, and an optional signed number after a name
     * widens or shifts that side.
     */
    private static class BetweenRule {
        final String startName;
        final int startOffset;
        final String endName;
        final int endOffset;
        final String annotationName;

        /**
         * Example: "MyInsert+2" gives startName MyInsert and startOffset 2, while "FR3" keeps the
         * whole name and offset 0.
         */
        public BetweenRule(String name, String startName, String endName) {
            this.annotationName = name;
            String startOffsetText = extractOffset(startName);
            if(startOffsetText.isEmpty()) {
                this.startName = startName;
                this.startOffset = 0;
            }
            else {
                this.startName = startName.substring(0, startName.indexOf(startOffsetText));
                this.startOffset = Integer.parseInt(startOffsetText);
            }
            String endOffsetText = extractOffset(endName);
            if(endOffsetText.isEmpty()) {
                this.endName = endName;
                this.endOffset = 0;
            }
            else {
                this.endName = endName.substring(0, endName.indexOf(endOffsetText));
                this.endOffset = Integer.parseInt(endOffsetText);
            }
        }

        /**
         * Looks for the first '+' after position 0 and otherwise the first '-'. The text from
         * there to the end must parse as an integer, or there is no offset. A-3 gives -3, while
         * Heavy-FR3-2 gives none because -FR3-2 does not parse.
         */
        private static String extractOffset(String startName) {
            int indexPlus = startName.indexOf('+');
            int indexMinus = startName.indexOf('-');
            String offsetText = "";
            if(indexPlus > 0) {
                offsetText = startName.substring(indexPlus);
            }
            else if(indexMinus > 0){
                offsetText = startName.substring(indexMinus);
            }
            if(offsetText.isEmpty()) {
                return "";
            }
            try {
                Integer.parseInt(offsetText);
                return offsetText;
            }
            catch(NumberFormatException ex) {
                return "";
            }
        }

        /**
         * Keeps annotations with one interval whose lower-case name contains the rule's name. A
         * non-zero offset lengthens a start annotation at its maximum index, or moves an end
         * annotation's minimum index. Example: start 10..30 with +2 becomes 10..32, so the gap
         * begins at 33. The new intervals are set on a new SequenceAnnotation built from a, not on
         * a itself.
         */
        public List<SequenceAnnotation> shiftAnnotations(List<SequenceAnnotation> annotations, final boolean start) {
            String nameToLook = (start ? startName : endName).toLowerCase();
            final int offset = start ? startOffset : endOffset;

            return annotations.stream().filter(a -> a.getName().toLowerCase().contains(nameToLook) && a.getNumberOfIntervals() == 1).map(a -> {
                if(offset == 0) {
                    return a;
                }
                int startShift = start ? 0 : offset;
                int endShift = start ? offset : 0;
                a = new SequenceAnnotation(a);
                SequenceAnnotationInterval i = a.getInterval();
                a.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(i.getMinimumIndex() + startShift, i.getMaximumIndex() + endShift, i.getDirection(), i.isTruncatedAtMinimumIndex(), i.isTruncatedAtMaximumIndex())));
                return a;
            }).collect(Collectors.toList());
        }

        /**
         * Column name and summary key for between annotations. buildColumns and
         * summarizeLiabilities both build it here, so the two always agree.
         */
        public static String join(String region, String name) {
            return region + " " + name;
        }
    }

    /** Qualifier rules like “Expected Sequencing Errors > 0.2” */
    private static class QualifierRule {
        /**
         * Qualifier name to read, taken from the text before the condition and trimmed.
         */
        final String name;
        final Condition condition;
        final String value;
        Double numericValue;
        /**
         * Splits the rule at the first condition found, trying two-character symbols first and
         * enum order within each length, so the symbol must not be at index 0. Example: "Expected
         * Sequencing Errors > 0.75" gives name Expected Sequencing Errors, Greater and
         * numericValue 0.75. Ordering conditions require a number, % allowed, and text with no
         * condition at all is rejected.
         */
        public QualifierRule(String rule) throws DocumentOperationException {
            for (int length = 2; length >= 1; length--) {
                for (Condition condition : Condition.values()) {
                    if(condition.text.length() == length) {
                        int index = rule.indexOf(condition.text);
                        if(index > 0) {
                            this.condition = condition;
                            this.name = rule.substring(0, index).trim();
                            this.value = rule.substring(index + condition.text.length()).trim();
                            numericValue = null;
                            if(condition.isNumeric()) {
                                try {
                                    numericValue = Double.parseDouble(value.replace("%", ""));
                                }
                                catch(NumberFormatException ex) {
                                    throw new DocumentOperationException("liability \"" + value + "\"" + "must be a number for condition " + condition);
                                }
                            }
                            return;
                        }
                    }
                }
            }
            throw new DocumentOperationException("Can't find a valid condition in liability '" + rule + "'. Valid conditions are " + CONDITION_LIST);
        }

        /**
         * Delegates to Condition.matches, so a missing or non-numeric qualifier fails every
         * ordering test.
         */
        public boolean matches(String actualValue) {
            return condition.matches(actualValue, value, numericValue);
        }
    }

    /**
     * One rule line: a name plus tokens, parsed into motifs, region names, context constraints,
     * qualifier rules, between rules and flags. The section header supplies the score and severity
     * name. Instances do not change after construction, and the outer class reads their fields
     * directly.
     */
    private static class Liability {
        /**
         * Section name such as Liability (High). It is written as the Severity qualifier and names
         * the severity column.
         */
        private final String liabilityName;
        /**
         * The rule's name with spaces restored. It becomes the type of every annotation the
         * liability creates and the start of its column names.
         */
        String region;
        /**
         * Section score kept as text. addQualifiers copies it into each annotation, and getScore
         * and getNotFullyAnnotatedScore parse it back.
         */
        String score;
        /**
         * Filled in token order, so a Base Quality motif may be appended last by
         * addQualityThreshold.
         */
        List<Motif> motifs = new ArrayList<Motif>();
        /**
         * Region names from parentheses after underscore, chain-abbreviation and KabatBased
         * expansion, in their original case. createRegionNotFound and createPositionNotFound
         * compare them exactly.
         */
        List<String> motifNames = new ArrayList<String>();
        /**
         * Lower-case copies of motifNames in the same order, used for annotation name matching.
         */
        List<String> motifNamesLower = new ArrayList<String>();
        /**
         * Names written as X...: the motif must lie after an annotation named X.
         */
        List<String> suffixAnnotations = new ArrayList<String>();
        /**
         * Names written as ...X: the motif must lie before an annotation named X.
         */
        List<String> prefixAnnotations = new ArrayList<String>();
        /**
         * Names written as .X: the motif must end right where X begins.
         */
        List<String> adjacentBefore = new ArrayList<String>();
        /**
         * Names written as X.: the motif must start right after X ends.
         */
        List<String> adjacentAfter = new ArrayList<String>();
        /**
         * When set, the rule is searched anywhere, in any frame, and not just in annotated
         * regions. It is set by * or by a nucleotide rule with no region names and no context
         * constraints.
         */
        boolean anyRegion;
        /**
         * Set by In_Frame. findMotifAnnotations and buildMotifMap only consider the liability in
         * the call whose inFrame flag matches.
         */
        boolean inFrame;
        /**
         * At most one is allowed, checked in validate.
         */
        List<QualifierRule> qualifierRules = new ArrayList<QualifierRule>();
        /**
         * Between rules are emitted only by createBetweenAnnotations, never by motif scanning.
         */
        List<BetweenRule> betweenRules = new ArrayList<BetweenRule>();
        /**
         * Mismatches allowed for every motif of the line, set by a [n] token. The default 0 means
         * exact matches only.
         */
        int mismatches = 0;
        /**
         * Set when the motif list is written as ![...]. Only the last motif may then annotate, and
         * only where no listed motif matched.
         */
        boolean maskedMotif;
        /**
         * Set by the !region_found or !position_found token. They need at least one region name
         * and are handled by createRegionNotFound and createPositionNotFound.
         */
        boolean regionFound, positionFound;

        /**
         * appliesTo requires this to equal the caller's includeAllRegions, so each liability is
         * considered in exactly one of the two passes of findMotifAnnotations.
         */
        public boolean isRegionLimited() {
            return anyRegion || hasRegionConstraints();
        }

        /**
         * Controls column naming in buildColumns. A rule counts as a stop codon if its name starts
         * with Stop Codon or if a region name starts with an annotation style name followed by
         * '-', optionally after Heavy- or Light-.
         */
        public boolean isStopCodon() {
            if(region.startsWith(STOP_CODON)) {
                return true;
            }
            for (String name : motifNames) {
                if(startsWithAnnotationStyle(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when any before, after or adjacent name was given. validate forbids combining these
         * with region names.
         */
        public boolean hasRegionConstraints() {
            return !prefixAnnotations.isEmpty() || !suffixAnnotations.isEmpty() || !adjacentBefore.isEmpty() || !adjacentAfter.isEmpty();
        }

        /**
         * Rebuilds the list from rawText, such as ![C T]. It names masked annotations, their Motif
         * qualifier and their column. Calling it on an unmasked liability throws
         * IllegalStateException.
         */
        public String getMaskedMotif() {
            if(!maskedMotif) {
                throw new IllegalStateException();
            }
            StringBuilder builder = new StringBuilder();
            for (Motif motif : this.motifs) {
                if(builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(motif.rawText);
            }
            return "![" + builder + "]";

        }

        /**
         * liabilityName receives the current section header, such as -100 Liability (High), and is
         * split at its first space into score -100 and name Liability (High). nameText is the
         * rule's name and becomes region, and motifText holds the remaining tokens. The score must
         * parse as a double but is kept as text. validate runs last, after every token has been
         * sorted into its field.
         */
        public Liability(String liabilityName, String nameText, List<String> motifText) throws DocumentOperationException {
            int firstSpace = liabilityName.indexOf(' ');
            if(firstSpace < 0) {
                throw new DocumentOperationException("'" + liabilityName + "' should contain a score followed by a space followed by a name");
            }
            this.liabilityName = liabilityName.substring(firstSpace + 1);
            // A header without a space is rejected, so every section needs a score.
            this.score = liabilityName.substring(0, firstSpace);
            try {
                Double.parseDouble(score);
            }
            catch(NumberFormatException ex) {
                throw new DocumentOperationException("Failed to parse score: " + score + ": " + ex.getMessage());
            }
            // Tokens are handled in order, except that a masked list is first unwrapped by
            // applyMotifMask.
            this.region = nameText;
            Motif qualityThreshold = null;
            // Tokens are sorted by their first character: ( region lists, [ mismatches, quotes for
            // qualifier, quality or between rules, and anything else becomes a Motif.
            for(String m : applyMotifMask(motifText)) {
                if (m.equalsIgnoreCase(POSITION_FOUND)) {
                    positionFound = true;
                } else if (m.equalsIgnoreCase(REGION_FOUND)) {
                    regionFound = true;
                } else if(m.startsWith("(")) {
                    parseRegions(m);
                }
                else if(m.startsWith("[")) {
                    parseMismatches(m);
                }
                else if(m.startsWith("\"")) {
                    Motif quality = parseQualityRule(m);
                    // A second Base Quality rule on one line is rejected, since each motif can
                    // carry only one threshold.
                    if (quality != null && qualityThreshold != null) {
                        throw new DocumentOperationException("Can't specify two quality threshold motifs in " + m);
                    }
                    qualityThreshold = quality;
                }
                else {
                    motifs.add(new Motif(m));
                }
            }
            // Must run after all motifs are parsed, because it either adds the quality motif alone
            // or copies its threshold onto every motif already in the list.
            addQualityThreshold(qualityThreshold);

            // Qualifier rules are tied to named regions, so any * in their region list is dropped.
            if(qualifierRules.size() > 0) {
                if(anyRegion) {
                    anyRegion = false;
                }
            }
            else {
                //a nucleotide motif with no region restriction is found anywhere
                boolean hasRegionConstraints = hasRegionConstraints();
                for (Motif motif : motifs) {
                    if (motif.nucleotide && !hasRegionConstraints && motifNames.isEmpty()) {
                        if(!inFrame) {
                            anyRegion = true;
                            break;
                        }
                    }
                }
            }
            // validate sees the final anyRegion and motif list, so its checks cover any quality
            // motif that addQualityThreshold added.
            validate();
        }

        /**
         * Rejects combinations the matching code does not handle. A qualifier rule must be the
         * line's only rule, with region names, no context constraints and no In_Frame. Context
         * constraints rule out region names and conditional motifs. In_Frame allows only
         * nucleotide motifs. !position_found and !region_found need region names. Base Quality
         * rules are not qualifier rules here.
         */
        private void validate() throws DocumentOperationException {
            boolean hasRegionConstraints = hasRegionConstraints();
            if(qualifierRules.size() > 0) {
                if(qualifierRules.size() > 1 || motifs.size() > 0) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, only one rule is allowed per liability. Too many in " + StringUtilities.join(" ", motifs));
                }
                if(motifNames.isEmpty()) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, the annotation name must be specified. Not present in " + StringUtilities.join(" ", motifs));
                }
                if(hasRegionConstraints) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, specifying an annotation before or after it is not supported in " + StringUtilities.join(" ", motifs));
                }
                if(inFrame) {
                    throw new DocumentOperationException("For annotation qualifier based liabilities, In_Frame is not supported " + StringUtilities.join(" ", motifs));
                }
                return;
            }
            if(hasRegionConstraints && !motifNames.isEmpty()) {
                throw new DocumentOperationException("Specifying an annotation before or after it is not supported in conjunction with a specific region in " + StringUtilities.join(" ", motifs));
            }
            if(hasRegionConstraints) {
                for (Motif motif : motifs) {
                    if (motif.isConditional()) {
                        throw new DocumentOperationException("Specifying an annotation before or after it is not supported in conjunction with conditional motifs " + StringUtilities.join(" ", motifs));
                    }
                }
            }
            if(inFrame) {
                for (Motif motif : motifs) {
                    if(!motif.nucleotide) {
                        throw new DocumentOperationException("Specifying In_Frame for amino acid motifs is not supported (they are normally found in frame only anyway) " + StringUtilities.join(" ", motifs));
                    }
                }
            }
            if (positionFound && motifNames.isEmpty()) {
                throw new DocumentOperationException(POSITION_FOUND + " can only be used when one more numbering regions are specified");
            }
            if (regionFound && motifNames.isEmpty()) {
                throw new DocumentOperationException(REGION_FOUND + " can only be used when one more regions are specified");
            }
        }

        /**
         * Without other motifs, the quality motif stands alone and matches every base. Otherwise
         * each nucleotide motif takes its condition and threshold, and any amino acid motif is an
         * error. Example: the Contamination line turns +R through +V into quality motifs with
         * GreaterOrEqual 20, so motif scanning skips them and only annotateQualities uses them.
         */
        private void addQualityThreshold(Motif qualityThreshold) throws DocumentOperationException {
            if(qualityThreshold != null) {
                if(motifs.isEmpty()) {
                    motifs.add(qualityThreshold);
                }
                else {
                    for (Motif m : motifs) {
                        if(!m.nucleotide) {
                            throw new DocumentOperationException("Quality threshold motif can't be combined with amino acid motif in " + m);
                        }
                        else {
                            // This replaces any count condition the motif had, so after this the
                            // motif is no longer conditional.
                            m.condition = qualityThreshold.condition;
                            m.qualityThreshold = qualityThreshold.qualityThreshold;
                        }
                    }
                }
            }
        }

        /**
         * Strips the quotes. Text containing -> becomes a BetweenRule, which needs a colon before
         * the arrow to separate the new annotation's name. A Base Quality rule with a numeric
         * condition is returned as a Motif, and any other text becomes a QualifierRule. Returns
         * null unless a Base Quality motif was built.
         */
        private Motif parseQualityRule(String m) throws DocumentOperationException {
            if(!m.endsWith("\"")) {
                throw new DocumentOperationException("Can't find liability close quote in " + m);
            }
            // The token came from the constructor's quoted pattern, so it starts with a quote.
            // Only the closing quote is checked.
            String qualityRuleText = m.substring(1, m.length() - 1);

            int dash = qualityRuleText.indexOf(ARROW);
            if(dash >= 0) {
                int colon = qualityRuleText.indexOf(":");
                if(colon < 0) {
                    throw new DocumentOperationException("Can't find liability close quote in " + m);
                }
                else if(colon > dash) {
                    throw new DocumentOperationException("Can't find colon before " + ARROW + " in " + m);
                }
                String annName = qualityRuleText.substring(0, colon);
                String annStart = qualityRuleText.substring(colon + 1, dash);
                String annEnd = qualityRuleText.substring(dash + ARROW.length());
                betweenRules.add(new BetweenRule(annName, annStart, annEnd));
            }
            else {
                // A Base Quality rule with =, != or a containment condition has no numericValue,
                // so it is stored as an ordinary qualifier rule.
                QualifierRule qualifierRule = new QualifierRule(qualityRuleText);
                if(qualifierRule.name.equals(BASE_QUALITY) && qualifierRule.numericValue != null) {
                    return new Motif(qualifierRule.name, qualifierRule.condition, qualifierRule.numericValue);
                }
                else {
                    qualifierRules.add(qualifierRule);
                }
            }
            return null;
        }

        /**
         * Reads the integer between '[' and the first ']'. Example: [1] lets every motif of the
         * line match with one mismatch.
         */
        private void parseMismatches(String m) throws DocumentOperationException {
            int indexOfClosingBracket = m.indexOf(']');
            if(indexOfClosingBracket < 0) {
                throw new DocumentOperationException("Can't find liability close bracket in " + m);
            }
            String mismatchString = m.substring(1, indexOfClosingBracket);
            try {
                this.mismatches = Integer.parseInt(mismatchString);
            }
            catch(NumberFormatException ex) {
                throw new DocumentOperationException("Can't find liability maximum mismatches: " + mismatchString);
            }
        }

        /**
         * Reads whitespace-separated names up to the first ')'. The ellipsis tests come before the
         * dot tests because ...X also starts with a dot. Context names get spaces for underscores
         * and lower case. Any other name is expanded and kept in both cases.
         */
        private void parseRegions(String m) throws DocumentOperationException {
            int indexOfClosingBracket = m.indexOf(')');
            if(indexOfClosingBracket < 0) {
                throw new DocumentOperationException("Can't find liability close bracket in " + m);
            }
            // Splitting on a single whitespace character can leave empty pieces between doubled
            // spaces, which the length check skips.
            for(String name : m.substring(1, indexOfClosingBracket).split("\\s")) {
                name = name.trim();
                if(name.length() > 0) {
                    // Keywords are matched ignoring case, so in_frame and IN_FRAME work too.
                    if(name.equalsIgnoreCase(ANY_REGION)) {
                        anyRegion = true;
                    }
                    else if(name.equalsIgnoreCase(IN_FRAME)) {
                        inFrame = true;
                    }
                    else if(name.startsWith(ELLIPSIS)) {
                        prefixAnnotations.add(name.substring(ELLIPSIS.length()).replace("_", " ").toLowerCase());
                    }
                    else if(name.startsWith(DOT)) {
                        adjacentBefore.add(name.substring(DOT_PREFIX.length()).replace("_", " ").toLowerCase());
                    }
                    else if(name.endsWith(ELLIPSIS)) {
                        suffixAnnotations.add(name.substring(0, name.length() - ELLIPSIS_SUFFIX.length()).replace("_", " ").toLowerCase());
                    }
                    else if(name.endsWith(DOT)) {
                        adjacentAfter.add(name.substring(0, name.length() - DOT_SEPARATOR.length()).replace("_", " ").toLowerCase());
                    }
                    else {
                        // Example: H-KabatBased-11 becomes Heavy-KabatBased-11 and then three
                        // names, one for each scheme listed in the help text. Light_FR1 is kept
                        // and also added as Light FR1. Heavy_ and Light_ prefixes are left
                        // unchanged here.
                        for(String expanded : expandKabatBased(expandChainAbbreviations(addUnderscoreVariants(Collections.singletonList(name))))) {
                            this.motifNames.add(expanded);
                            this.motifNamesLower.add(expanded.toLowerCase());
                        }
                    }
                }
            }

        }

        /**
         * Handles a ![...] clause: strips the brackets, checks that all enclosed motifs have equal length and marks
         * this liability as masked, so it matches anything except the listed motifs.
         */
        private List<String> applyMotifMask(List<String> motifText) throws DocumentOperationException {
            // The scan ignores trailing region, mismatch and !found tokens, so in ![C T] (CDR3)
            // the closing bracket is found on T]. Quoted rule tokens are not skipped.
            if(motifText.size() >= 1) {
                //find last non-region, non-mismatch term
                int i = motifText.size() - 1;
                // Empty loop: it only moves i back to the last motif token.
                for (; i >= 0 && (motifText.get(i).startsWith("(") || motifText.get(i).startsWith("[") || motifText.get(i).equalsIgnoreCase(POSITION_FOUND) || motifText.get(i).equalsIgnoreCase(REGION_FOUND)); i--) {
                }
                if(i >= 0) {
                    // Both markers are needed. A single bracketed token such as ![C] has both
                    // removed from the same string.
                    if (motifText.get(0).startsWith("![") && motifText.get(i).endsWith("]")) {
                        // The list is copied before editing, so the caller's token list is not
                        // changed.
                        motifText = new ArrayList<String>(motifText);
                        motifText.set(0, motifText.get(0).substring(2));
                        motifText.set(i, motifText.get(i).substring(0, motifText.get(i).length() - 1));

                        // Compares the stripped token text, including any braces. Example: C and T
                        // pass, while C and {P} (3 characters) are rejected.
                        for(int j = 0; j <= i; j++) {
                            if(motifText.get(j).length() != motifText.get(0).length()) {
                                throw new DocumentOperationException("All liability motifs in a ![...] clause must have equal length. Got " + StringUtilities.join(", ", motifText.subList(0, i + 1)));
                            }
                        }
                        maskedMotif = true;
                    }
                }
            }
            return motifText;
        }

        /**
         * Keeps each name and adds a spaced copy when it has underscores, so both spellings of
         * annotation names match.
         */
        private static List<String> addUnderscoreVariants(List<String> regionNames) {
            List<String> ret = new ArrayList<String>();
            for (String name : regionNames) {
                ret.add(name);
                if(name.contains("_")) {
                    ret.add(name.replace('_', ' '));
                }
            }
            return ret;
        }

        /**
         * Case-sensitive. A name without KabatBased passes through unchanged.
         */
        private static List<String> expandKabatBased(List<String> regionNames) {
            List<String> ret = new ArrayList<String>();
            for (String name : regionNames) {
                if(name.contains("KabatBased")) {
                    ret.add(name.replace("KabatBased", "Kabat"));
                    ret.add(name.replace("KabatBased", "Chothia"));
                    ret.add(name.replace("KabatBased", "Martin"));
                }
                else {
                    ret.add(name);
                }
            }
            return ret;
        }

        /**
         * Only the short H- and L- forms are rewritten, keeping the rest of the name.
         */
        private static List<String> expandChainAbbreviations(List<String> regionNames) {
            List<String> ret = new ArrayList<String>();
            for (String name : regionNames) {
                if(name.startsWith("H-")) {
                    ret.add("Heavy-" + name.substring(2));
                }
                else if(name.startsWith("L-")) {
                    ret.add("Light-" + name.substring(2));
                }
                else {
                    ret.add(name);
                }
            }
            return ret;
        }

        /**
         * The constructor uses this to decide whether a stop codon line needs an amino acid *
         * counterpart when input is protein.
         */
        public boolean hasNucleotideMotif() {
            for (Motif m : motifs) {
                if(m.nucleotide) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Applies in only one of the two passes, chosen by isRegionLimited. With no region names
         * the liability applies everywhere, including to a null annotation. With names, annotation
         * must be non-null and match one.
         */
        public boolean appliesTo(AnnotationRecord annotation, boolean includeAllRegions) {
            if(includeAllRegions != isRegionLimited()) {
                return false;
            }
            // A null annotation comes from createMotifAnnotation when no leaf annotation covers a
            // hit, or from recordInterval for anyRegion rules.
            return motifNames.isEmpty() ? true : (annotation != null && matchesAnyName(annotation, motifNamesLower));
        }

        /**
         * Position filter used by annotateQualities, with checks tried in a fixed order. anyRegion
         * accepts everything. Region names need a named annotation with an interval containing the
         * position. Context constraints go through satisfiesContext. A liability with none of
         * these accepts everything.
         */
        public boolean matchesInterval(SequenceAnnotationInterval interval, AnnotationList t) {
            if(anyRegion) {
                return true;
            }
            else if(!motifNames.isEmpty()) {
                for (AnnotationRecord annotation : t.getAnnotations()) {
                    if(matchesAnyName(annotation, motifNamesLower)) {
                        if(anyContains(annotation.getIntervals(), interval)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            else if(hasRegionConstraints()) {
                return satisfiesContext(t, interval);
            }
            else {
                return true;
            }
        }

        /**
         * True when any one of the outer intervals fully contains the inner one. An empty list
         * gives false.
         */
        public static boolean anyContains(List<SequenceAnnotationInterval> outerIntervals, SequenceAnnotationInterval innerInterval) {
            for (SequenceAnnotationInterval outerInterval : outerIntervals) {
                if(outerInterval.contains(innerInterval)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The second annotation, when given, only supplies the Region text through describeRegion.
         * Severity and Score come from the section header and are what summarizeLiabilities needs.
         */
        public void addQualifiers(SequenceAnnotation annotation, SequenceAnnotation ripple) {
            if(ripple != null) {
                // Region is left unset when no annotation is given. SeverityGroup.add later
                // records that case as Unknown_Region.
                annotation.addQualifier(REGION, describeRegion(ripple));
            }
            annotation.addQualifier(SEVERITY, liabilityName);
            annotation.addQualifier(SCORE_QUALIFIER, score);
        }

        /**
         * True if the interval satisfies all of the liability's before, after and adjacent annotation constraints
         */
        public boolean satisfiesContext(AnnotationList annotations, SequenceAnnotationInterval motifInterval) {

            // Every listed name must hold, so with no constraints all four loops are skipped and
            // the result is true.
            for (String name : suffixAnnotations) {
                if(!precededBy(name, annotations, motifInterval)) {
                    return false;
                }
            }

            for (String name : prefixAnnotations) {
                if(!followedBy(name, annotations, motifInterval)) {
                    return false;
                }
            }

            for (String name : adjacentBefore) {
                if(!immediatelyBefore(name, annotations, motifInterval)) {
                    return false;
                }
            }

            for (String name : adjacentAfter) {
                if(!immediatelyAfter(name, annotations, motifInterval)) {
                    return false;
                }
            }

            // Each check looks through the whole annotation list, so any one matching annotation
            // satisfies a name.
            return true;
        }

        /**
         * The motif must start after the last interval of some annotation with that name ends.
         * Example: FR4 ending at 350 accepts a motif starting at 351.
         */
        private boolean precededBy(String name, AnnotationList annotations, SequenceAnnotationInterval motifInterval) {
            for (AnnotationRecord annotation : annotations.getAnnotations()) {
                if(motifInterval.getMinimumIndex() > annotation.getInterval(annotation.getIntervalCount() - 1).getMaximumIndex() && matchesName(annotation, name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The motif must end before the first interval of some annotation with that name starts.
         */
        private boolean followedBy(String name, AnnotationList annotations, SequenceAnnotationInterval motifInterval) {
            for (AnnotationRecord annotation : annotations.getAnnotations()) {
                if(motifInterval.getMaximumIndex() < annotation.getInterval(0).getMinimumIndex() && matchesName(annotation, name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The motif must end exactly one position before the named annotation starts. Example: an
         * annotation starting at 100 needs the motif to end at 99.
         */
        private boolean immediatelyBefore(String name, AnnotationList annotations, SequenceAnnotationInterval motifInterval) {
            for (AnnotationRecord annotation : annotations.getAnnotations()) {
                if(motifInterval.getMaximumIndex() == annotation.getInterval(0).getMinimumIndex() - 1 && matchesName(annotation, name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The motif must start exactly one position after the named annotation's last interval
         * ends.
         */
        private boolean immediatelyAfter(String name, AnnotationList annotations, SequenceAnnotationInterval motifInterval) {
            for (AnnotationRecord annotation : annotations.getAnnotations()) {
                if(motifInterval.getMinimumIndex() == annotation.getInterval(annotation.getIntervalCount() - 1).getMaximumIndex() + 1 && matchesName(annotation, name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True when any name matches. An empty list gives false.
     */
    private static boolean matchesAnyName(AnnotationRecord annotation, List<String> names) {
        for (String name : names) {
            if(matchesName(annotation, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names arrive in lower case. If a name begins with one of this annotation's chain prefixes,
     * the prefix is removed, and the rest must equal the annotation's lower-case name or its
     * type-and-name form. A name without a chain prefix can match an annotation on either chain.
     */
    private static boolean matchesName(AnnotationRecord annotation, String name) {
        String prefix = annotation.getChainPrefix();
        String dotPrefix = annotation.getChainDashPrefix();
        if(name.startsWith(prefix)) {
            name = name.substring(prefix.length());
        }
        else if(name.startsWith(dotPrefix)) {
            name = name.substring(dotPrefix.length());
        }
        return name.equals(annotation.getLowerName()) || name.equals(annotation.getTypeAndName());
    }

    /**
     * Rule lines with at least one token after the name, in settings order, plus any added protein
     * stop codon rule. Every scan method walks this list, and its order decides which same-length
     * motif wins at a position.
     */
    private final List<Liability> liabilities = new ArrayList<Liability>();
    /**
     * liabilities followed by the Frame Shift and Not Fully Annotated liabilities. getColumns uses
     * it so those sections still get severity columns.
     */
    private final List<Liability> orderedLiabilities = new ArrayList<Liability>();

    /**
     * Set by a Frame_Shift line with no other tokens. A later such line replaces an earlier one.
     */
    private Liability frameShiftLiability = null;
    /**
     * Set by a Not_Fully_Annotated line with no other tokens.
     */
    private Liability notFullyAnnotatedLiability = null;
    /**
     * Put in front of rule names in the per-motif column names. summarizeLiabilities looks
     * annotations up by type against these names.
     */
    private final String annotationPrefix;
    /**
     * With protein input, nucleotide motifs are skipped, frame shifts are not reported and
     * findMotifAnnotations refuses nucleotide scans.
     */
    private final boolean proteinInput;

    /**
     * Parses the settings line by line. Header lines ending in a colon set the current severity,
     * and other lines become Liability objects under it. Any parse error stops construction with
     * DocumentOperationException.
     */
    public NextgenBiologicsLiabilities(String settings, String annotationPrefix, boolean proteinInput) throws DocumentOperationException {
        this.annotationPrefix = annotationPrefix;
        this.proteinInput = proteinInput;
        // Stays empty until the first header, and a rule line before any header is rejected.
        String severity = "";
        // A token is a bare word not starting with a quote or '(', a quoted string up to the next
        // quote, or a bracketed group up to the first ')'. Trailing spaces are consumed. Example:
        // Deamidation NG NS NA (CDR3) gives five tokens, and ![C T] splits into ![C and T].
        Pattern leftToken = Pattern.compile("([^\"(]\\S*|\".+?\"|\\(.+?\\))\\s*");
        // Makes sure the protein stop codon rule is added only once, however many stop codon lines
        // there are.
        boolean stopCodon = false;
        for(String line : settings.split("\n")) {
            // Also removes carriage returns and tabs, since they are control characters, so
            // Windows line endings do not end up inside tokens.
            line = line.replaceAll("\\p{C}", "").trim();//remove all characters that aren't visible
            if(!line.isEmpty() && !line.startsWith(COMMENT_PREFIX)) {
                int firstColon = line.indexOf(':');
                // Only a line whose first colon is its last character is a header. Lines with an
                // earlier colon, such as between rules, are parsed as rules.
                if(firstColon == line.length() - 1) {
                    severity = line.substring(0, firstColon);
                }
                else {
                    Matcher matcher = leftToken.matcher(line);
                    List<String> tokens = new ArrayList<String>();
                    while(matcher.find()) {
                        tokens.add(matcher.group(1));
                    }
                    // After trimming, a non-empty line always gives at least one token.
                    if(tokens.size() >= 1) {
                        if(severity.isEmpty()) {
                            throw new DocumentOperationException("No liability section defined before " + line);
                        }
                        // Underscores in rule names become spaces, which is why keywords are
                        // written with underscores.
                        String name = tokens.get(0).replace('_', ' ');
                        // Keyword lines are also built as Liability objects, so their section
                        // score and severity name are available to addQualifiers and
                        // getNotFullyAnnotatedScore.
                        Liability liability = new Liability(severity, name, (tokens.subList(1, tokens.size())));
                        // Any token after the name makes this an ordinary rule, even if it is only
                        // a region list.
                        if(tokens.size() >= 2) {
                            liabilities.add(liability);
                            // Protein sequences cannot match nucleotide stop codon motifs, so the
                            // first such line also adds a Stop Codon rule with the amino acid
                            // motif * in the same section. It is region-limited and named * like
                            // the nucleotide ones.
                            if (!stopCodon && liability.region.startsWith(STOP_CODON) && liability.hasNucleotideMotif()) {
                                stopCodon = true;
                                if(proteinInput) {
                                    liabilities.add(new Liability(severity, STOP_CODON, Collections.singletonList(ANY_REGION)));
                                }
                            }
                        }
                        else if(name.equals(FRAME_SHIFT)) {
                            frameShiftLiability = liability;
                        }
                        else if(name.equals(NOT_FULLY_ANNOTATED)) {
                            notFullyAnnotatedLiability = liability;
                        }
                        else {
                            throw new DocumentOperationException("Unknown keyword " + name);
                        }
                    }
                }
            }
        }
        // Keyword liabilities come last, so their severity columns follow those of ordinary rules
        // unless the same section name already appeared.
        orderedLiabilities.addAll(liabilities);
        if(frameShiftLiability != null) {
            orderedLiabilities.add(frameShiftLiability);
        }
        if(notFullyAnnotatedLiability != null) {
            orderedLiabilities.add(notFullyAnnotatedLiability);
        }
    }

    /**
     * Keeps annotations whose hidden-exclusion qualifier is empty. Callers use it before building
     * their AnnotationList.
     */
    private static List<SequenceAnnotation> excludeHidden(List<SequenceAnnotation> annotations) {
        return annotations.stream().filter(
                a -> a.getQualifierValue(EXCLUDE_FROM_LIABILITIES).isEmpty()
        ).collect(Collectors.toList());
    }

    /**
     * Scans sequenceText for every liability of the matching alphabet and inFrame mode. Plain
     * motifs become annotations at once. Conditional motifs record hit intervals per region, and
     * createCountAnnotations turns them into count annotations at the end. sequenceOffset is added
     * to every position, and includeAllRegions picks which liabilities take part (see appliesTo).
     * Nucleotide scans without inFrame also search the reverse complement.
     */
    public List<SequenceAnnotation> findMotifAnnotations(String sequenceText, boolean isNucleotide, final int sequenceOffset, List<SequenceAnnotation> annotations, boolean includeAllRegions, boolean inFrame) {
        // Hidden annotations are removed first, so they can neither supply regions nor satisfy
        // context constraints.
        AnnotationList t = AnnotationList.fromSequenceAnnotations(excludeHidden(annotations));
        // Protein input carries no nucleotide sequence, so a nucleotide scan throws
        // IllegalStateException.
        if(isNucleotide && proteinInput) {
            throw new IllegalStateException();
        }
        if(sequenceText.isEmpty()) {
            return Collections.emptyList();
        }
        // Upper case lets required motif positions, which are upper case, compare directly.
        // Lower-case motif positions are excluded symbols and never need an exact match.
        sequenceText = sequenceText.toUpperCase();
        // Each position becomes an array of candidate symbols, the window form countMismatches
        // expects.
        List<char[]> sequenceChars = CodonSplitter.split(sequenceText);
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        // For amino acids translated from nucleotides, one residue covers three bases. Example:
        // offset 101 and a 2-residue hit at i = 2 give the interval 107..112.
        int incrementNucleotide = (!isNucleotide && !proteinInput) ? 3 : 1;
        // Must be built before the scan: recordInterval only adds to lists already created here.
        Map<Motif, Map<AnnotationRecord, List<SequenceAnnotationInterval>>> motifCounts = buildMotifMap(isNucleotide, t, includeAllRegions, inFrame);
        // Caches each liability's applicable annotations for this call. The cache is valid because
        // includeAllRegions does not change within the call.
        Map<Liability, AnnotationList> scopedAnnotations = new HashMap<Liability, AnnotationList>();
        // In_Frame searches run on the forward strand only. Other nucleotide searches run forward
        // and then on the reverse complement.
        for(boolean reverseStrand : isNucleotide && !inFrame ? new boolean[] {false, true} : new boolean[] {false}) {
            // The reverse pass replaces the window list, and hits are mapped back to forward
            // coordinates below.
            if(reverseStrand) {
                sequenceChars = CodonSplitter.split(SequenceUtilities.reverseComplement(sequenceText).toString());
            }
            for(int i = 0; i < sequenceChars.size(); i++) {
                // Keys made of rule name and motif length. The first motif in settings order that
                // annotates at a position blocks later motifs with the same name and length. This
                // is how the CDR3 rule in help Example 1 takes priority over the later Deamidation
                // rules.
                Set<MotifKey> motifsAtThisLocationCovered = new HashSet<MotifKey>();
                // Liability order matters here, because covered keys block later liabilities at
                // the same position.
                for (Liability liability : liabilities) {
                    // Each liability runs only in calls whose inFrame flag matches its own.
                    if(liability.inFrame != inFrame) {
                        continue;
                    }
                    // The frame is counted from the start of sequenceText, so only positions 0, 3,
                    // 6 and so on are tried.
                    if(liability.inFrame && i % 3 != 0) {
                        continue;
                    }
                    List<Motif> motifs = liability.motifs;
                    boolean foundGoodMotif = false;
                    for(int m = 0; m < motifs.size(); m++) {
                        Motif motif = motifs.get(m);
                        // Nucleotide motifs never run on protein input. Stop codons are covered
                        // there by the added * rule.
                        if(motif.nucleotide && proteinInput) {
                            continue;
                        }
                        // Quality motifs need base qualities, so only annotateQualities uses them.
                        if(motif.isQualityThreshold()) {
                            continue;
                        }
                        // Each call handles one alphabet. Motifs of the other alphabet wait for a
                        // call with that isNucleotide.
                        if(motif.nucleotide != isNucleotide) {
                            continue;
                        }
                        // All-N and +-prefixed motifs are matched on the forward strand only.
                        if(motif.forwardStrandOnly && reverseStrand) {
                            continue;
                        }
                        // Windows that would run past the end are not tried, so a motif longer
                        // than the remaining sequence is never matched there.
                        if(i + motif.length() <= sequenceChars.size()) {
                            MotifKey motifKey = new MotifKey(liability.region, motif.length());
                            // A motif of this rule and length already annotated this position, so
                            // it is skipped.
                            if (motifsAtThisLocationCovered.contains(motifKey)) {
                                continue;
                            }
                            // The window is a view of sequenceChars and has the motif's length.
                            List<char[]> motifWindow = sequenceChars.subList(i, i + motif.length());

                            // The liability's [n] value is the allowed mismatch count. MAX_VALUE
                            // from countMismatches always fails the test below.
                            int mismatches = motif.countMismatches(motifWindow, liability.mismatches);
                            boolean matches = mismatches <= liability.mismatches;
                            // A negated motif reports windows that fail to match, such as each
                            // place a !SAL rule does not read SAL.
                            if (motif.negated) {
                                matches = !matches;
                            }
                            // Records whether any listed motif matched at this position. The
                            // masked check below needs this when it reaches the last motif.
                            if(matches) {
                                foundGoodMotif = true;
                            }
                            // For ![C T], earlier motifs never annotate. The last one annotates
                            // only where none matched, so a position with A is reported and one
                            // with C is not.
                            if(liability.maskedMotif) {
                                if(m < motifs.size() - 1) {
                                    matches = false;
                                }
                                else {
                                    matches = !foundGoodMotif;
                                }
                            }

                            if (matches) {
                                // Window position i maps to sequenceOffset plus i residues, scaled
                                // by incrementNucleotide.
                                int start = sequenceOffset + i * incrementNucleotide;
                                // Only nucleotide motifs searched on both strands get a direction.
                                // In_Frame and forward-only hits get none.
                                SequenceAnnotationInterval.Direction direction = motif.nucleotide && !liability.inFrame && !motif.forwardStrandOnly ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.none;
                                // The end covers every base of the window, so a 3-base motif
                                // starting at 10 ends at 12.
                                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, start + motifWindow.size() * incrementNucleotide - 1, direction);
                                // Reverse-strand coordinates are turned back into forward-strand
                                // ones using the sequence length.
                                if(reverseStrand) {
                                    interval = interval.getReverseComplement(sequenceChars.size());
                                }
                                // Context constraints are checked on forward coordinates, before
                                // any region lookup.
                                if(liability.satisfiesContext(t, interval)) {
                                    // Computed once per liability in this call, and only when a
                                    // hit needs it.
                                    AnnotationList scopedAnnotationList = scopedAnnotations.computeIfAbsent(liability, (liability1) -> buildMatchingGroup(liability1, t, includeAllRegions));
                                    // Count motifs only record the hit here. The condition is
                                    // tested once the whole sequence is scanned.
                                    if(motif.isConditional()) {
                                        recordInterval(scopedAnnotationList, includeAllRegions, motifCounts, liability, motif, interval);
                                    }
                                    else {
                                        // Returns null when no covering annotation passes the
                                        // liability's region filter. In that case the position
                                        // stays uncovered for later motifs.
                                        SequenceAnnotation annotation = createMotifAnnotation(scopedAnnotationList, includeAllRegions, motifsAtThisLocationCovered, liability, motif, motifKey, motifWindow, mismatches, interval);
                                        if (annotation != null) {
                                            ret.add(annotation);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Count annotations are added after all single-hit annotations.
        ret.addAll(createCountAnnotations(isNucleotide, includeAllRegions, motifCounts));
        return ret;
    }

    /**
     * Keeps the annotations any of the liability's motifs accepts. matchesLiability looks only at
     * the liability, so this equals the annotations appliesTo accepts, and nothing when the
     * liability has no motifs.
     */
    private static AnnotationList buildMatchingGroup(Liability liability, AnnotationList t, boolean includeAllRegions) {
        List<AnnotationRecord> matchingAnnotations = new ArrayList<AnnotationRecord>();
        for (AnnotationRecord annotation : t.getAnnotations()) {
            boolean matchedAny = false;
            for (Motif motif : liability.motifs) {
                if(motif.matchesLiability(liability, annotation, includeAllRegions)) {
                    matchedAny = true;
                }
            }
            if(matchedAny) {
                matchingAnnotations.add(annotation);
            }
        }
        // Keeps the source list's order, so findMatchingAnnotations later returns covering regions
        // in that order.
        return new AnnotationList(matchingAnnotations);
    }

    /**
     * Builds the annotation for one hit, or returns null. Each leaf annotation covering the hit is
     * tried in order, and the first the liability applies to supplies the Region qualifier. When
     * no leaf covers the hit, a single null is tried, which succeeds only for liabilities without
     * region names.
     */
    @Nullable
    private static SequenceAnnotation createMotifAnnotation(AnnotationList t, boolean includeAllRegions, Set<MotifKey> motifsAtThisLocationCovered, Liability liability, Motif motif, MotifKey motifKey, List<char[]> motifWindow, int mismatches, SequenceAnnotationInterval interval) {

        // Searches only the annotations this liability applies to, so an unrelated region covering
        // the hit is never reported as its Region.
        List<AnnotationRecord> list = findMatchingAnnotations(interval, t, false);
        // The single null entry lets liabilities without region names annotate hits outside every
        // region.
        if(list.isEmpty()) {
            list = Collections.singletonList(null);
        }

        // The first accepted source annotation wins, so a hit gets at most one annotation per
        // liability.
        for (AnnotationRecord sourceAnnotation : list) {
            if(!motif.matchesLiability(liability, sourceAnnotation, includeAllRegions)) {
                continue;
            }

            // A motif with excluded positions is named by the matched residues, built from the
            // window with CodonSplitter.join, instead of the pattern text.
            String name = motif.rawText.contains("{") ? CodonSplitter.join(motifWindow) : motif.rawText;
            // A single-motif rule whose name has fewer characters than the window has positions is
            // named after the rule. Example: Myc with its long nucleotide motif is named Myc,
            // while Cleavage DP stays DP.
            if(liability.motifs.size() == 1 && (liability.region.length() < motifWindow.size())) {
                name = liability.region;
            }
            // Every stop codon annotation is named *. summarizeLiabilities then keeps the types
            // apart by appending the type to the key.
            if(liability.region.startsWith(STOP_CODON)) {
                name = ANY_REGION;
            }
            // Masked rules are named by the whole excluded list, since no single motif matched.
            if(liability.maskedMotif) {
                name = liability.getMaskedMotif();
            }
            SequenceAnnotation annotation = motif.createAnnotation(liability, name, Collections.singletonList(interval), sourceAnnotation);

            // Replaces the Motif qualifier set by createAnnotation, which held only the last
            // motif's rawText.
            if(liability.maskedMotif) {
                annotation.setQualifier(MOTIF, liability.getMaskedMotif());
            }

            // Mismatches is recorded only when the rule allows some, so exact-match rules do not
            // get the qualifier.
            if(liability.mismatches > 0) {
                annotation.addQualifier("Mismatches", mismatches + "");
            }
            // The key is marked only after an annotation is actually made. A rejected hit leaves
            // the position open for later motifs.
            motifsAtThisLocationCovered.add(motifKey);
            return annotation;
        }
        // No covering annotation passed appliesTo, so the hit is dropped.
        return null;
    }

    /**
     * Adds the hit to every applicable region that fully contains it, or to the null entry for
     * anyRegion rules. The lists it adds to must already exist in motifCounts, which buildMotifMap
     * built from the same annotations and pass.
     */
    private static void recordInterval(AnnotationList t, boolean includeAllRegions, Map<Motif, Map<AnnotationRecord, List<SequenceAnnotationInterval>>> motifCounts, Liability liability, Motif motif, SequenceAnnotationInterval interval) {
        // For anyRegion rules the null entry collects hits across the whole sequence.
        // appliesTo(null) checks that the rule belongs to this pass and has no region names.
        if(liability.anyRegion) {
            if (liability.appliesTo(null, includeAllRegions)) {
                motifCounts.get(motif).get(null).add(interval);
            }
        }
        else {
            // A hit inside two applicable regions, such as overlapping annotations, is counted in
            // each.
            for (AnnotationRecord sourceAnnotation : t.getAnnotations()) {
                if (liability.appliesTo(sourceAnnotation, includeAllRegions) && annotationContains(sourceAnnotation.getAnnotation(), interval)) {
                    motifCounts.get(motif).get(sourceAnnotation).add(interval);
                }
            }
        }
    }

    /**
     * Prepares, for each count motif of this alphabet and inFrame mode, an empty hit list for
     * every region it applies to, or a single null entry for anyRegion rules. Entries with no hits
     * must exist so that rules like C<1 can fire when nothing is found. LinkedHashMap keeps rule
     * and annotation order for the output.
     */
    private Map<Motif, Map<AnnotationRecord, List<SequenceAnnotationInterval>>> buildMotifMap(boolean nucleotide, AnnotationList t, boolean includeAllRegions, boolean inFrame) {
        Map<Motif, Map<AnnotationRecord, List<SequenceAnnotationInterval>>> motifsWithCounts = new LinkedHashMap<Motif, Map<AnnotationRecord, List<SequenceAnnotationInterval>>>();

        for(Liability liability : liabilities)
        {
            // Same inFrame filter as the scan, so only motifs that can be recorded get entries.
            if(liability.inFrame != inFrame) {
                continue;
            }
            for(Motif motif : liability.motifs)
            {
                if(motif.nucleotide != nucleotide) {
                    continue;
                }
                if(!motif.isConditional()) {
                    continue;
                }

                // One null-keyed list per anyRegion motif counts hits across the whole sequence.
                if(liability.anyRegion) {
                    motifsWithCounts.computeIfAbsent(motif, (lef) -> new LinkedHashMap<>()).put(null, new ArrayList<>());
                }
                else {
                    // Keys are the annotation records themselves, so recordInterval must look them
                    // up with the same AnnotationList instances.
                    for (AnnotationRecord sourceAnnotation : t.getAnnotations()) {
                        if (liability.appliesTo(sourceAnnotation, includeAllRegions)) {
                            motifsWithCounts.computeIfAbsent(motif, (lef) -> new LinkedHashMap<>()).put(sourceAnnotation, new ArrayList<SequenceAnnotationInterval>());
                        }
                    }
                }
            }
        }
        return motifsWithCounts;
    }

    /**
     * Tests each count motif's condition against the number of hits per region and makes one
     * annotation per region that passes. Example: Missing_Cysteine C<1 (FR1 FR3) with no C in FR1
     * gives 0 < 1 and an annotation 0 C over FR1. Extra_Cysteine C>1 with three hits gives 3 C
     * over the three hit intervals.
     */
    private List<SequenceAnnotation> createCountAnnotations(boolean nucleotide, boolean includeAllRegions, Map<Motif, Map<AnnotationRecord, List<SequenceAnnotationInterval>>> motifMap) {
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        for(Liability liability : liabilities)
        {
            for(Motif motif : liability.motifs)
            {
                if(motif.nucleotide != nucleotide) {
                    continue;
                }
                // Only count motifs appear in motifMap, and a motif from another alphabet or mode
                // has no entry and is skipped below.
                if(!motif.isConditional()) {
                    continue;
                }
                // Null when this call's mode or alphabet did not include the motif.
                Map<AnnotationRecord, List<SequenceAnnotationInterval>> motifCount = motifMap.get(motif);
                if(motifCount == null) {
                    continue;
                }
                for (Map.Entry<AnnotationRecord, List<SequenceAnnotationInterval>> value : motifCount.entrySet()) {
                    List<SequenceAnnotationInterval> intervals = value.getValue();
                    // The number of recorded hit intervals is the value tested against the
                    // condition.
                    int actualValue = intervals.size();
                    AnnotationRecord sourceAnnotation = value.getKey();
                    // The count is passed both as text and as a number, so every operator works,
                    // including = and !=, which compare the text.
                    if(!motif.condition.matches("" + actualValue, "" + motif.conditionValue, (double) motif.conditionValue)) {
                        continue;
                    }
                    if(sourceAnnotation != null) {
                        // A less-than rule does not fire on a region truncated at either end. Only
                        // less-than rules skip truncated regions; greater-than rules still fire.
                        if((motif.condition == Condition.Less || motif.condition == Condition.LessOrEqual) && (sourceAnnotation.getSingleInterval().isTruncatedAtMinimumIndex() || sourceAnnotation.getSingleInterval().isTruncatedAtMaximumIndex())) {
                            continue;
                        }
                    }
                    // With no hits, the annotation spans the region itself, so Missing_Cysteine
                    // marks the whole FR1.
                    if (intervals.isEmpty()) {
                        assert sourceAnnotation != null;
                        intervals = sourceAnnotation.getIntervals();
                    }
                    // Checks again that the rule belongs to this pass and applies to the region
                    // before annotating.
                    if(!motif.matchesLiability(liability, sourceAnnotation, includeAllRegions)) {
                        continue;
                    }
                    // Named by the count and the normalized motif, for example 3 C. rawText still
                    // goes into the Motif qualifier.
                    ret.add(motif.createAnnotation(liability, actualValue + " " + motif.motif, intervals, sourceAnnotation));
                }
            }
        }
        return ret;
    }

    /**
     * True when some interval of the outer annotation fully contains the given interval. A hit
     * spanning two intervals is not counted.
     */
    private static boolean annotationContains(SequenceAnnotation outerAnnotation, SequenceAnnotationInterval interval) {
        for (SequenceAnnotationInterval annotationInterval : outerAnnotation.getIntervals()) {
            if(annotationInterval.contains(interval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests each annotation's qualifiers against the qualifier rules of liabilities that apply to
     * it in the region-bound pass. A match creates a copy of its span, named by the qualifier
     * value, with Liability Source Annotation describing the source. Only the first match per
     * qualifier name per annotation is kept, in rule order. Example: Expected Sequencing Errors
     * 0.9 meets both > 0.75 in Error and > 0.2 in High, but only the Error annotation is made.
     */
    public List<SequenceAnnotation> createQualifierAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        // Unlike the motif scans, hidden annotations are not filtered out here.
        AnnotationList t = AnnotationList.fromSequenceAnnotations(annotations);
        for (AnnotationRecord sourceAnnotation : t.getAnnotations()) {
            // Reset for each source annotation, so the same qualifier can be reported once for
            // each annotation.
            Set<String> existingRules = new LinkedHashSet<String>();
            for (Liability liability : liabilities) {
                // Qualifier-rule liabilities are never region-limited (validate and the
                // constructor ensure this), so they apply only in this false pass.
                if(liability.appliesTo(sourceAnnotation, false)) {
                    for (QualifierRule rule : liability.qualifierRules) {
                        String actualValue = sourceAnnotation.getQualifierValue(rule.name);
                        if (rule.matches(actualValue)) {
                            // Earlier liabilities take priority, so a value meeting several
                            // thresholds of one qualifier is reported once, at the first severity
                            // listed.
                            if (!existingRules.add(rule.name)) {
                                continue;
                            }
                            // The value becomes the name, and the type is the rule's name, as with
                            // motif annotations.
                            SequenceAnnotation annotation = new SequenceAnnotation(actualValue, liability.region);
                            annotation.addQualifier(rule.name, actualValue);
                            annotation.addIntervals(sourceAnnotation.getIntervals());
                            liability.addQualifiers(annotation, null);
                            // The source is described here rather than in Region, and
                            // summarizeLiabilities treats this qualifier as the sign of a
                            // qualifier-based result.
                            annotation.addQualifier(LIABILITY_SOURCE_ANNOTATION, describeRegion(sourceAnnotation.getAnnotation()));
                            ret.add(annotation);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * For each between rule, pairs each start annotation with the nearest end annotation beyond
     * it, and each end with the nearest start before it. Only mutual pairs with at least one
     * position between them get an annotation filling the gap. Example: starts at 10..30 and
     * 35..40 and FR3 at 50..80 give one annotation, 41..49, from the second start, because FR3's
     * nearest start is 35..40.
     */
    public List<SequenceAnnotation> createBetweenAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        for (Liability liability : liabilities) {
            for (BetweenRule rule : liability.betweenRules) {
                // Offsets are applied first, so distances and the gap are measured on the widened
                // or shifted intervals.
                List<SequenceAnnotation> startAnnotations = rule.shiftAnnotations(annotations, true);
                List<SequenceAnnotation> endAnnotations = rule.shiftAnnotations(annotations, false);
                Map<SequenceAnnotation, SequenceAnnotation> startToEnd = new LinkedHashMap<SequenceAnnotation, SequenceAnnotation>();
                Map<SequenceAnnotation, SequenceAnnotation> endToStart = new LinkedHashMap<SequenceAnnotation, SequenceAnnotation>();
                // A start cut off at its end is skipped, since its true end is unknown.
                for (SequenceAnnotation startAnnotation : startAnnotations) {
                    if(startAnnotation.getInterval().isTruncatedAtMaximumIndex()) {
                        continue;
                    }
                    SequenceAnnotation closestEnd = null;
                    // The closest end is the one with the smallest minimum index past the start's
                    // end plus one.
                    for (SequenceAnnotation endAnnotation : endAnnotations) {
                        // Requires a gap of at least one position. Touching or overlapping
                        // annotations never pair.
                        if(startAnnotation.getInterval().getMaximumIndex() + 1 < endAnnotation.getInterval().getMinimumIndex()) {
                            if(closestEnd == null || endAnnotation.getInterval().getMinimumIndex() < closestEnd.getInterval().getMinimumIndex()) {
                                closestEnd = endAnnotation;
                            }
                        }
                    }
                    // An end truncated at its start cannot bound the gap, so the pair is dropped.
                    if(closestEnd != null && !closestEnd.getInterval().isTruncatedAtMinimumIndex()) {
                        startToEnd.put(startAnnotation, closestEnd);
                    }
                }
                // The same search from the end side, so only mutual nearest pairs survive the
                // check below.
                for (SequenceAnnotation endAnnotation : endAnnotations) {
                    if(endAnnotation.getInterval().isTruncatedAtMinimumIndex()) {
                        continue;
                    }
                    SequenceAnnotation closestStart = null;
                    // The closest start is the one with the largest maximum index ending before
                    // this end.
                    for (SequenceAnnotation startAnnotation : startAnnotations) {
                        if(startAnnotation.getInterval().getMaximumIndex() + 1 < endAnnotation.getInterval().getMinimumIndex()) {
                            if(closestStart == null || startAnnotation.getInterval().getMaximumIndex() > closestStart.getInterval().getMaximumIndex()) {
                                closestStart = startAnnotation;
                            }
                        }
                    }
                    // Pairs whose start is truncated at its end are dropped here as well.
                    if(closestStart != null && !closestStart.getInterval().isTruncatedAtMaximumIndex()) {
                        endToStart.put(endAnnotation, closestStart);
                    }
                }
                // Iterates in start order, since the map is a LinkedHashMap.
                for (Map.Entry<SequenceAnnotation, SequenceAnnotation> entry : startToEnd.entrySet()) {
                    SequenceAnnotation end = entry.getValue();
                    SequenceAnnotation start = entry.getKey();
                    // Reference comparison: the end's closest start must be this very start
                    // object.
                    if(endToStart.get(end) == start) {
                        // Example: start 10..32 (MyInsert+2) and FR3 at 50..80 give 33..49.
                        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start.getInterval().getMaximumIndex() + 1, end.getInterval().getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                        SequenceAnnotation annotation = new SequenceAnnotation(rule.annotationName, liability.region, new SequenceAnnotationInterval[]{interval});
                        annotation.addQualifier(BETWEEN_ANNOTATIONS, start.getName() + " and " + end.getName());
                        liability.addQualifiers(annotation, null);
                        ret.add(annotation);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Reports a frame shift when a region's length modulo 3 differs from the offset given by
     * getCodonStartOffset. Example: length 301 with offset 0 gives 1 != 0, so the whole region is
     * annotated as name Frame Shift. Nothing is reported without the keyword, for protein input,
     * for the full-sequence region, or for regions truncated at their start or, unless named
     * C-Region Truncation, at their end.
     */
    public List<SequenceAnnotation> createFrameShiftAnnotations(SequenceAnnotation region) {
        if(frameShiftLiability == null || proteinInput) {
            return Collections.emptyList();
        }
        else if (AntibodyAnnotations.isFullSequence(region)) {
            return Collections.emptyList();
        }

        // Any truncation at the start skips the check. Truncation at the end skips it too, except
        // for a region named C-Region Truncation, compared ignoring case.
        if(region.getInterval().isTruncatedAtMinimumIndex() || (region.getInterval().isTruncatedAtMaximumIndex() && !region.getName().equalsIgnoreCase("C-Region Truncation"))) {
            return Collections.emptyList();
        }
        // The expected remainder comes from the region itself, so regions need not start on a
        // codon boundary.
        int offset = NextgenBiologicsAnnotatorGeneBlast.getCodonStartOffset(region);
        // The type is the fixed text Frame Shift and not the keyword rule's name, and
        // summarizeLiabilities checks the type against this text.
        if(region.getInterval().getLength() % 3 != offset) {
            SequenceAnnotation annotation = new SequenceAnnotation(region.getName() + " " + FRAME_SHIFT, FRAME_SHIFT, new SequenceAnnotationInterval[]{region.getInterval()});
            frameShiftLiability.addQualifiers(annotation, region);
            return Collections.singletonList(annotation);
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns one annotation spanning 1..sequenceLength if the keyword was configured, otherwise
     * nothing. The caller decides when a sequence counts as not fully annotated.
     */
    public List<SequenceAnnotation> createNotFullyAnnotated(int sequenceLength) {
        if(notFullyAnnotatedLiability == null) {
            return Collections.emptyList();
        }
        // The Region qualifier is left out, since addQualifiers is given no source annotation.
        SequenceAnnotation annotation = new SequenceAnnotation(NOT_FULLY_ANNOTATED, NOT_FULLY_ANNOTATED, new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, sequenceLength)});
        notFullyAnnotatedLiability.addQualifiers(annotation, null);
        return Collections.singletonList(annotation);
    }

    /**
     * Returns the severity unchanged. Column building and summarizing both pass severities through
     * it, so their keys stay the same.
     */
    private static String normalizeSeverity(String severity) {
        return severity;
    }

    /**
     * Names only, in the same order and with the same de-duplication as getColumns.
     */
    public List<String> getColumnNames(boolean errorColumns, List<ChainInstance> chains) {
        return getColumns(errorColumns, chains).stream().map(c -> c.name).collect(Collectors.toList());
    }

    /**
     * With errorColumns, returns Score followed by the severity columns whose names contain error,
     * ignoring case. Without it, returns the other severity columns followed by every per-rule
     * column from buildColumns. A LinkedHashSet keeps first-seen order and drops entries
     * ColumnDefinition considers equal, such as two sections with the same name.
     */
    public List<ColumnDefinition> getColumns(boolean errorColumns, List<ChainInstance> chains) {
        Set<ColumnDefinition> names = new LinkedHashSet<ColumnDefinition>();
        // The total Score column leads the error group.
        if(errorColumns) {
            names.add(new ColumnDefinition(SCORE, new BiologicsTableMetaData.ColumnMetaData(BiologicsTableMetaData.DataType.LiabilityScore)));
        }
        // orderedLiabilities is used, so the keyword liabilities' sections also get columns.
        for (Liability liability : orderedLiabilities) {
            String severity = normalizeSeverity(liability.liabilityName);
            // A section goes to the error group exactly when its name contains error, ignoring
            // case, so the default Error section lands there.
            if(severity.toLowerCase().contains("error") == errorColumns) {
                names.add(new ColumnDefinition(severity, new BiologicsTableMetaData.ColumnMetaData(BiologicsTableMetaData.DataType.Liability)));
            }
        }
        // Per-rule columns come only with the non-error group.
        if(!errorColumns) {
            names.addAll(buildColumns(chains));
        }
        return new ArrayList<ColumnDefinition>(names);
    }

    /**
     * Per-rule columns only. summarizeLiabilities makes one MotifCount per name.
     */
    private List<String> getAllColumnNames(List<ChainInstance> chains) {
        return buildColumns(chains).stream().map(c -> c.name).collect(Collectors.toList());
    }

    /**
     * Names each per-rule column the way summarizeLiabilities builds its motif keys, mostly prefix
     * plus rule name, then a motif, Not Found or region in brackets. Changing one side without the
     * other makes summarizeLiabilities throw IllegalStateException. Duplicates, such as several
     * stop codon motifs under one name, collapse in the set.
     */
    private List<ColumnDefinition> buildColumns(List<ChainInstance> chains) {
        Set<ColumnDefinition> names = new LinkedHashSet<ColumnDefinition>();
        BiologicsTableMetaData.ColumnMetaData columnMetaData = new BiologicsTableMetaData.ColumnMetaData(BiologicsTableMetaData.DataType.Liability);
        // The frame shift column uses the keyword rule's name, Frame Shift, which matches the type
        // createFrameShiftAnnotations uses.
        if(frameShiftLiability != null) {
            names.add(new ColumnDefinition(annotationPrefix + frameShiftLiability.region, columnMetaData));
        }
        for (Liability liability : liabilities) {
            // A !found rule without motifs gets a plain column as well as the Not Found column
            // added below.
            if (liability.motifs.isEmpty() && (liability.positionFound || liability.regionFound)) {
                names.add(new ColumnDefinition(annotationPrefix + liability.region, columnMetaData));
            } else if (liability.maskedMotif) {
                if(liability.isStopCodon()) {
                    names.add(new ColumnDefinition(annotationPrefix + liability.region, columnMetaData));
                }
                else {
                    names.add(new ColumnDefinition(annotationPrefix + liability.region + " (" + liability.getMaskedMotif() + ")", columnMetaData));
                }
            } else {
                // One column per motif, such as Deamidation (NG). Stop codon and quality rules get
                // a single column without a motif.
                for (Motif motif : liability.motifs) {
                    // Quality motifs would otherwise show their rule name, such as Base Quality,
                    // in brackets, which no annotation carries as a Motif qualifier.
                    if(liability.isStopCodon() || motif.isQualityThreshold()) {
                        names.add(new ColumnDefinition(annotationPrefix + liability.region, columnMetaData));
                    }
                    else {
                        names.add(new ColumnDefinition(annotationPrefix + liability.region + " (" + motif.rawText + ")", columnMetaData));
                    }
                }
            }

            // Matches the key summarizeLiabilities builds for annotations named Not Found.
            if(liability.positionFound || liability.regionFound) {
                names.add(new ColumnDefinition(annotationPrefix + liability.region + NOT_FOUND_SUFFIX, columnMetaData));
            }

            // Qualifier rules get one column per region name, without annotationPrefix, matching
            // the source-described keys in summarizeLiabilities.
            if(liability.qualifierRules.size() > 0) {
                for (String name : liability.motifNames) {
                    // CDR and FR names get one column per chain, named through
                    // BiologicsConstants.qualifyWithChainSpec.
                    if (isRegionName(name))
                    {
                        for (ChainInstance chain : chains) {
                            String columnName = liability.region + " (" + BiologicsConstants.qualifyWithChainSpec(name, chain) + ")";
                            names.add(new ColumnDefinition(columnName, chain.getColumnMetaData(BiologicsTableMetaData.DataType.Liability)));
                        }
                    } else {
                        // A chain without a label gets a column named by the bare region name,
                        // with metadata from ChainInstance.parseLabelled.
                        if(chains.stream().anyMatch(chainInstance -> chainInstance.label == null)) {
                            String columnName = liability.region + " (" + name + ")";
                            BiologicsTableMetaData.ColumnMetaData metaData = ChainInstance.parseLabelled(BiologicsConstants.regionKeyToName(name)).getColumnMetaData(BiologicsTableMetaData.DataType.Liability);
                            names.add(new ColumnDefinition(columnName, metaData));
                        }

                        // Each labelled chain gets a label-prefixed column, such as X: name.
                        for (ChainInstance chain : chains) {
                            if (chain.label != null) {
                                String name2 = chain.label + ": " + name;
                                String columnName = liability.region + " (" + name2 + ")";
                                names.add(new ColumnDefinition(columnName, chain.getColumnMetaData(BiologicsTableMetaData.DataType.Liability)));
                            }
                        }
                    }
                }
            }
            // Between rules get one column each, named by BetweenRule.join.
            for (BetweenRule betweenRule : liability.betweenRules) {
                names.add(new ColumnDefinition(BetweenRule.join(liability.region, betweenRule.annotationName), columnMetaData));
            }
        }
        return new ArrayList<ColumnDefinition>(names);
    }

    /**
     * Gathers Not Found annotations for missing positions before the first present one (isAfter
     * true) or after the last present one (isAfter false). It keeps one annotation per rule name
     * and numbering prefix. isAfter decides which of several missing positions wins.
     */
    private static class NotFoundCollector {
        final Map<String, SequenceAnnotation> annotations = new LinkedHashMap<String, SequenceAnnotation>();
        final Map<String, IntervalMatch> intervals = new LinkedHashMap<String, IntervalMatch>();
        /**
         * Decides which candidate replaces the stored one in add.
         */
        final boolean isAfter;

        public NotFoundCollector(boolean isAfter) {
            this.isAfter = isAfter;
        }

        /**
         * Keys on the rule name plus the part of the position name before its last dash. Example:
         * Heavy-Type-11 for rule R gives key R-Heavy-Type. The start collector replaces its entry
         * unless the new position isBefore the stored one, and the end collector replaces it only
         * when the new one isBefore the stored one.
         */
        public void add(IntervalMatch match, Liability liability, String name) {
            // Names without a dash after position 0 have no numbering prefix and are ignored.
            int posDash = name.lastIndexOf('-');
            if(posDash <= 0) {
                return;
            }
            // The numbering prefix groups positions of the same chain and type.
            String namePrefix = name.substring(0, posDash);
            String key = liability.region + "-" + namePrefix;
            IntervalMatch existing = intervals.get(key);

            // The first candidate for a key is always stored.
            if(existing == null || match.rule.isBefore(existing.rule) != isAfter) {
                SequenceAnnotation annotation = new SequenceAnnotation(NOT_FOUND, liability.region);
                annotation.addInterval(match.interval);
                liability.addQualifiers(annotation, null);
                annotation.addQualifier(REGION, name);
                intervals.put(key, match);
                annotations.put(key, annotation);
            }
        }

        /**
         * Values in the order their keys were first added.
         */
        public Collection<SequenceAnnotation> getAnnotations() {
            return annotations.values();
        }
    }

    /**
     * A name without a chain prefix is tried for both chains. Example: Type-11 becomes
     * Heavy-Type-11 and Light-Type-11.
     */
    private static List<String> addChainPrefixes(List<String> names) {
        List<String> ret = new ArrayList<String>();
        for (String name : names) {
            if(name.startsWith("Heavy-") || name.startsWith("Light-")) {
                ret.add(name);
            }
            else {
                ret.add("Heavy-" + name);
                ret.add("Light-" + name);
            }
        }
        return ret;
    }

    /*
     * Finds where a missing numbering position would be: between the nearest numbered positions on either side,
     * or before the first one (start) or after the last one (end).
     */
    private IntervalMatch findIntervalMatch(String lowerRegion, List<SequenceAnnotation> annotations, boolean start, boolean end) {
        // Only one edge may be requested, and passing neither asks for a gap between present
        // positions.
        if(start && end) {
            throw new IllegalArgumentException();
        }
        // Splits at the last dash: the position follows it, and the chain-type prefix comes before
        // it.
        int posDash = lowerRegion.lastIndexOf('-');
        if(posDash <= 0) {
            return null;
        }
        // An unparsable position means no match, so the name produces no annotation.
        ImgtNumbering.Position rule = ImgtNumbering.Position.parse(lowerRegion.substring(posDash + 1));
        if(rule == null) {
            return null;
        }
        // Compared ignoring case with each annotation's Chain-Type.
        String namePrefix = lowerRegion.substring(0, posDash);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // Collects the highest end of positions before the missing one and the lowest start of
        // positions after it. Unchanged sentinels mean nothing on that side.
        for (SequenceAnnotation annotation : annotations) {
            if(namePrefix.equalsIgnoreCase(annotation.getQualifierValue("Chain") + "-" + annotation.getType())) {
                ImgtNumbering.Position otherRule = ImgtNumbering.Position.parse(annotation.getName());
                // Annotation names that are not positions are ignored.
                if(otherRule != null)
                {
                    if(otherRule.isBefore(rule)) {
                        max = Math.max(max, annotation.getInterval().getMaximumIndex());
                    }
                    if(rule.isBefore(otherRule)) {
                        min = Math.min(min, annotation.getInterval().getMinimumIndex());
                    }
                }
            }
        }
        SequenceAnnotationInterval interval;
        if(start)
        {
            // Start case: only when positions exist after but none before. The interval min..min-1
            // is empty and sits just before the first later position.
            if(min == Integer.MAX_VALUE || max != Integer.MIN_VALUE) {
                return null;
            }
            // The annotation marks the point just before the first later position, covering no
            // bases.
            interval = new SequenceAnnotationInterval(min, min - 1, SequenceAnnotationInterval.Direction.none);
        }
        else if(end)
        {
            // End case: only when positions exist before but none after. The interval sits just
            // after the last earlier position.
            if(max == Integer.MIN_VALUE || min != Integer.MAX_VALUE) {
                return null;
            }
            interval = new SequenceAnnotationInterval(max + 1, max, SequenceAnnotationInterval.Direction.none);
        }
        else {
            // Gap case: needs positions on both sides and free space between them. Overlap or no
            // gap gives null.
            if(min == Integer.MAX_VALUE || max == Integer.MIN_VALUE || max >= min) {
                return null;
            }

            // Example: max 99 and min 110 give 100..102 for nucleotides. With min 101 the interval
            // is clipped to 100..100.
            int s = max + 1;
            // One residue spans 3 bases for nucleotide input and 1 position for protein input.
            int width = (proteinInput ? 1 : 3);
            int e = Math.min(s + width -1, min - 1);//in case the gap is shorter than one residue width
            interval = new SequenceAnnotationInterval(s, e, SequenceAnnotationInterval.Direction.none);
        }
        return new IntervalMatch(interval, rule);
    }

    /**
     * A missing position's suggested interval together with its parsed position, which
     * NotFoundCollector compares.
     */
    private static class IntervalMatch {
        final SequenceAnnotationInterval interval;
        final ImgtNumbering.Position rule;

        public IntervalMatch(SequenceAnnotationInterval interval, ImgtNumbering.Position rule) {
            this.interval = interval;
            this.rule = rule;
        }
    }

    /**
     * Value key of rule name and motif length used by the per-position coverage set in
     * findMotifAnnotations. Motifs of equal length in one rule, or in rules with the same name,
     * block each other.
     */
    private static class MotifKey {
        String name;
        int length;

        public MotifKey(String name, int length) {
            this.name = name;
            this.length = length;
        }

        /**
         * Equal when both name and length match. Guava's Objects handles null names.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MotifKey motifKey = (MotifKey) o;
            return length == motifKey.length &&
                    Objects.equal(name, motifKey.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name, length);
        }
    }

    /**
     * Per-column tally for summarizeLiabilities: the number of annotations plus a count of each
     * description.
     */
    private static class MotifCount {
        /**
         * Set for qualifier-based annotations. Their column then lists values only, with no
         * leading count.
         */
        boolean fromQualifier;
        int count;
        /**
         * Counts each distinct description, such as a region name, for appendCounts.
         */
        StringCounter values = new StringCounter();
    }

    /**
     * Entries for one severity column, keyed by what the summary line shows.
     */
    private static class SeverityGroup {
        Map<String, SeverityEntry> entries = new LinkedHashMap<String, SeverityEntry>();

        /**
         * The first call for a key fixes its name and score, and later calls only add to the count
         * and the region tally.
         */
        public void add(String key, String name, String description, double score) {
            SeverityEntry entry = entries.computeIfAbsent(key, (n) -> new SeverityEntry(name, score));
            entry.count++;
            String regionName = description;
            // An empty description is counted as Unknown_Region so the occurrence still shows.
            if(regionName.isEmpty()) {
                regionName = UNKNOWN_REGION;
            }
            entry.regions.add(regionName);
        }
    }

    /**
     * One item of a severity column. Its score orders items in the summary text.
     */
    private static class SeverityEntry {
        String name;
        private final double score;
        int count;
        StringCounter regions = new StringCounter();

        public SeverityEntry(String name, double score) {
            this.name = name;
            this.score = score;
        }
    }

    /**
     * Condenses liability annotations into column text. Score is the sum of every Score qualifier,
     * each severity column lists its items with region counts, and each per-rule column gives a
     * count with descriptions. Annotations without Severity are ignored. A severity or rule key
     * with no column throws IllegalStateException, and an unparsable Score throws
     * DocumentOperationException.
     */
    public Map<String, String> summarizeLiabilities(List<SequenceAnnotation> annotations, List<ChainInstance> chains)
            throws DocumentOperationException {
        // Severity column to its entries, in column order.
        Map<String, SeverityGroup> map = new LinkedHashMap<String, SeverityGroup>();
        // Per-rule column to its MotifCount, keyed by the names buildColumns makes.
        Map<String, MotifCount> motifs = new LinkedHashMap<>();
        // Creates an entry for every severity column, so an unknown severity is caught below as an
        // error, not silently added.
        for (String name : getColumnNames(true, chains)) {
            map.put(name, new SeverityGroup());
        }
        // This list also holds the per-rule column names, so those get severity groups too.
        // Annotation severities never equal them, so they stay empty and produce no output.
        for (String name : getColumnNames(false, chains)) {
            map.put(name, new SeverityGroup());
        }

        // Pre-creating every counter turns an annotation whose key matches no column into an
        // error.
        for(String name : getAllColumnNames(chains)) {
            motifs.put(name, new MotifCount());
        }

        // Sums every scored annotation, including Not Fully Annotated ones, which the per-rule
        // loop below skips.
        double score = 0;
        for (SequenceAnnotation a : annotations) {
            // Only liability annotations carry Severity, so other annotations can be passed in
            // freely.
            String severity = a.getQualifierValue(SEVERITY);
            if(severity.isEmpty()) {
                continue;
            }
            // Section names are used unchanged, which matches how getColumns built the keys.
            SeverityGroup group = map.get(normalizeSeverity(severity));
            if(group == null) {
                throw new IllegalStateException("Unexpected liability severity: " + severity);
            }

            // The type is the rule's name. The name holds the motif, residues, count or value.
            String name = a.getType();
            String description = a.getQualifierValue(REGION);
            String motif = a.getQualifierValue(MOTIF);
            String ripple = a.getQualifierValue(LIABILITY_SOURCE_ANNOTATION);
            String between = a.getQualifierValue(BETWEEN_ANNOTATIONS);
            // Every counted annotation needs a parsable Score, or the whole summary fails.
            double annotationScore = getScore(a);
            // Between annotations are keyed by type and described by their own name.
            if(between.length() > 0) {
                group.add(a.getType(), "", a.getName(), annotationScore);
            }
            else if(ripple.length() > 0) {
                group.add(a.getType(), "", ripple + " " + a.getName(), annotationScore);
            }
            else {
                // Frame shifts, whose names include the region, share one Frame Shift key. Other
                // annotations are keyed by their name, such as NG.
                String key = name.equals(FRAME_SHIFT) ? FRAME_SHIFT : a.getName();
                // Stop codons are all named *, so the type is appended. Example: * Stop Codon
                // (Amber) stays apart from the other stop codon types.
                if(name.startsWith(STOP_CODON)) {
                    key = key + " " + name;
                }
                group.add(key, name, description, annotationScore);

            }
            // Added to the total whatever branch handled the annotation.
            score += annotationScore;

            // By default the per-rule key is the annotation type, which must match buildColumns,
            // including annotationPrefix.
            String motifKey = a.getType();
            // Between annotations are keyed by BetweenRule.join and described by their translation
            // qualifier.
            if(between.length() > 0) {
                motifKey = BetweenRule.join(a.getType(), a.getName());
                description = a.getQualifierValue("translation");
            }
            else if(ripple.length() > 0) {
                motifKey += " (" + ripple  + ")";
                description = a.getName();
            }
            // Not Fully Annotated has no per-rule column and only feeds the severity column and
            // the score.
            if(motifKey.equals(annotationPrefix + NOT_FULLY_ANNOTATED)) {
                continue;
            }
            // Matches the Not Found column name from buildColumns.
            if(a.getName().equals(NOT_FOUND)) {
                motifKey += NOT_FOUND_SUFFIX;
            }
            // Tries the bare key first, which is how stop codon, quality, qualifier and between
            // columns are named. It then tries adding the Motif qualifier in brackets, as in
            // Deamidation (NG).
            MotifCount motifCount = motifs.get(motifKey);
            if(motifCount == null) {
                motifCount = motifs.get(motifKey + " (" + motif + ")");
                if(motifCount == null) {
                    throw new IllegalStateException("Failed to find motif occurrence for '" + motifKey + "'. Source=" + motif);
                }
            }
            // One qualifier-based annotation is enough to switch the column to listing values
            // without a count.
            if(ripple.length() > 0) {
                motifCount.fromQualifier = true;
            }
            motifCount.count++;
            if(description.length() > 0) {
                motifCount.values.add(description);
            }
        }
        // Score comes first, then the severity columns, then the per-rule columns. Each column is
        // added only when something was counted.
        Map<String, String> ret = new LinkedHashMap<String, String>();
        // formatScore rounds to a whole number, for example -1100.
        ret.put(SCORE, formatScore(score));
        for (Map.Entry<String, SeverityGroup> entry : map.entrySet()) {
            SeverityGroup group = entry.getValue();
            // Empty severity columns get no value.
            if(!group.entries.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                List<String> keys = new ArrayList<String>(group.entries.keySet());
                // Sorts by score ascending, so the most negative items come first, then by name
                // and then by key, both ignoring case.
                Collections.sort(keys, (o1, o2) -> {
                    int ret3 = (int) Math.signum(group.entries.get(o1).score - group.entries.get(o2).score);
                    if (ret3 == 0) {
                        ret3 = group.entries.get(o1).name.compareToIgnoreCase(group.entries.get(o2).name);
                    }
                    if (ret3 == 0) {
                        ret3 = o1.compareToIgnoreCase(o2);
                    }
                    return ret3;
                });
                // Example: key NG with name Deamidation and two Heavy CDR3 hits gives NG
                // (Deamidation, 2 * Heavy CDR3). Items are separated by semicolons.
                for (String key : keys) {
                    SeverityEntry entry2 = group.entries.get(key);
                    if (builder.length() > 0) {
                        builder.append("; ");
                    }
                    // Not Fully Annotated appears as the bare text, with no brackets.
                    if (entry2.name.equals(NOT_FULLY_ANNOTATED)) {
                        builder.append(NOT_FULLY_ANNOTATED);
                        continue;
                    } else if (FRAME_SHIFT.equals(entry2.name)) {
                        builder.append(entry2.name).append(" (");
                    } else if (entry2.name.startsWith(STOP_CODON)) {
                        builder.append(entry2.name).append(" (");
                    } else {
                        // The name is shown only when it differs from the key, with a comma only
                        // when regions follow.
                        builder.append(key).append(" (");
                        if (!entry2.name.equalsIgnoreCase(key)) {
                            builder.append(entry2.name);
                            if (entry2.name.length() > 0 && entry2.regions.elements().size() > 0) {
                                builder.append(", ");
                            }
                        }
                    }
                    // omitFirst false: any region seen more than once shows its count.
                    appendCounts(builder, entry2.regions, false);
                    builder.append(")");
                }
                ret.put(entry.getKey(), builder.toString());
            }
        }
        // Example: three hits, two in Heavy CDR3 and one in Heavy FR1, give 3 (2 * Heavy CDR3,
        // Heavy FR1). A qualifier column lists only the values.
        for (Map.Entry<String, MotifCount> entry : motifs.entrySet()) {
            MotifCount motifCount = entry.getValue();

            // Columns with no hits get no value.
            if(motifCount.count > 0) {
                StringBuilder values = new StringBuilder();
                // The count leads unless the column came from qualifier annotations.
                if(!motifCount.fromQualifier) {
                    values.append(motifCount.count);
                }
                if(!motifCount.fromQualifier && !motifCount.values.elements().isEmpty()) {
                    values.append(" (");
                }
                // omitFirst true: a single repeated description shows no count, so two hits in one
                // region read 2 (Heavy CDR3).
                appendCounts(values, motifCount.values, true);
                if(!motifCount.fromQualifier && !motifCount.values.elements().isEmpty()) {
                    values.append(")");
                }
                ret.put(entry.getKey(), values.toString());
            }
          }
        return ret;
    }

    /**
     * True when the name starts with an annotation style's readable name and a dash, optionally
     * after Heavy- or Light-. isStopCodon calls it on region names.
     */
    private static boolean startsWithAnnotationStyle(String name) {
        for (AnnotationStyle style : AnnotationStyle.values()) {
            if(name.startsWith(style.getHumanReadableName() + "-") || name.startsWith("Heavy-" + style.getHumanReadableName() + "-") || name.startsWith("Light-" + style.getHumanReadableName() + "-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds to no decimal places, half up. For example, -1100.0 gives -1100 and 2.5 gives 3.
     */
    public String formatScore(double d) {
        return String.format("%1.0f", d);
    }

    /**
     * Reads the Score qualifier that addQualifiers wrote. A missing or non-numeric value throws
     * DocumentOperationException.
     */
    private double getScore(SequenceAnnotation a) throws DocumentOperationException {
        String scoreString = a.getQualifierValue(SCORE);
        try {
            return Double.parseDouble(scoreString);
        }
        catch(NumberFormatException ex) {
            throw new DocumentOperationException("Can't parse feature score: '" + scoreString + "'");
        }
    }

    /**
     * Lists descriptions in sorted order, separated by commas, with n * before any seen more than
     * once. With omitFirst, the count is left off when there is only one distinct description.
     * Example: {FR1:1, CDR3:2} gives 2 * CDR3, FR1.
     */
    private void appendCounts(StringBuilder builder, StringCounter regions, boolean omitFirst) {
        // Sorted as a copy, so the counter's own order is untouched.
        List<String> values = new ArrayList<String>(regions.elements());
        Collections.sort(values);
        boolean first = true;
        for (String description : values) {
            if(!first) {
                builder.append(", ");
            }
            first = false;
            int count = regions.count(description);
            // A single occurrence never shows a count.
            if(count > 1) {
                if(values.size() > 1 || !omitFirst) {
                    builder.append(count).append(" * ");
                }
            }
            builder.append(description);
        }
    }

    /**
     * Parses the keyword liability's section score, or gives 0 when the keyword is absent.
     */
    public double getNotFullyAnnotatedScore() {
        return notFullyAnnotatedLiability != null ? Double.parseDouble(notFullyAnnotatedLiability.score) : 0;
    }

    /**
     * The proteinInput value given to the constructor.
     */
    public boolean isProteinInput() {
        return proteinInput;
    }

    /**
     * For each !region_found rule, adds a Not Found annotation over sequenceInterval when none of
     * its region names is among the annotation names. Names are compared exactly, with case kept.
     */
    public List<SequenceAnnotation> createRegionNotFound(List<SequenceAnnotation> annotations, SequenceAnnotationInterval sequenceInterval) {
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        // The name forms come from collectNames.
        Set<String> names = collectNames(annotations);
        for (Liability liability : liabilities) {
            // Rules without !region_found are skipped.
            if(liability.regionFound && !containsAnyName(names, liability)) {
                SequenceAnnotation annotation = new SequenceAnnotation(NOT_FOUND, liability.region);
                annotation.addInterval(sequenceInterval);
                liability.addQualifiers(annotation, null);
                ret.add(annotation);
            }
        }
        return ret;
    }

    /**
     * For each !position_found rule whose names are all absent, looks for where each missing
     * position would be. Gap positions are annotated directly. Missing positions before the first
     * present one, or after the last, go through the collectors, so each numbering prefix gets at
     * most one of each. A name whose prefix has no positions at all produces nothing.
     */
    public List<SequenceAnnotation> createPositionNotFound(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        Set<String> names = collectNames(annotations);
        // The start collector keeps its candidates apart from the end collector's, since each
        // works in the opposite direction.
        NotFoundCollector startCollector = new NotFoundCollector(true), endCollector = new NotFoundCollector(false);
        for (Liability liability : liabilities) {
            // Any one name being present stops the whole rule, so partial numbering reports
            // nothing.
            if(liability.positionFound && !containsAnyName(names, liability)) {
                // Chain-neutral names are tried on both chains.
                for (String name : addChainPrefixes(liability.motifNames)) {
                    // A gap between two present positions is annotated for every missing name,
                    // without de-duplication.
                    IntervalMatch match = findIntervalMatch(name, annotations, false, false);
                    if(match != null) {
                        SequenceAnnotation annotation = new SequenceAnnotation(NOT_FOUND, liability.region);
                        annotation.addInterval(match.interval);
                        liability.addQualifiers(annotation, null);
                        annotation.addQualifier(REGION, name);
                        ret.add(annotation);
                    }
                    // Before the first present position: only the candidate the collector keeps
                    // per prefix survives.
                    match = findIntervalMatch(name, annotations, true, false);
                    if(match != null) {
                        startCollector.add(match, liability, name);
                    }
                    // After the last present position: handled the same way by the end collector.
                    match = findIntervalMatch(name, annotations, false, true);
                    if(match != null) {
                        endCollector.add(match, liability, name);
                    }
                }
            }
        }
        // Collector annotations come after the gap annotations, start ones first.
        ret.addAll(startCollector.getAnnotations());
        ret.addAll(endCollector.getAnnotations());
        return ret;
    }

    /**
     * Collects each annotation's type and type-name and, when a Chain qualifier is present,
     * chain-type and chain-type-name. !found rule names are matched against these forms.
     */
    private Set<String> collectNames(List<SequenceAnnotation> annotations) {
        Set<String> names = new LinkedHashSet<String>();
        for (SequenceAnnotation annotation : annotations) {
            names.add(annotation.getType());
            names.add(annotation.getType() + "-" + annotation.getName());
            String chain = annotation.getQualifierValue("Chain");
            if(!chain.isEmpty()) {
                names.add(chain + "-" + annotation.getType());
                names.add(chain + "-" + annotation.getType() + "-" + annotation.getName());
            }
        }
        return names;
    }

    /**
     * Exact, case-sensitive membership of any original-case region name of the liability.
     */
    private boolean containsAnyName(Set<String> names, Liability liability) {
        for (String name : liability.motifNames) {
            if(names.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists each condition symbol with its readable name, in enum order, such as = (Equals), <
     * (Less than). It is shown in the help text and in qualifier-rule errors.
     */
    public static final String CONDITION_LIST = StringUtilities.join(", ", Arrays.stream(Condition.values()).map(c -> c.getText() + " (" + c.niceName + ")").collect(Collectors.toList()));
}
