package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.evolution.align.scores.Scores;

/**
 * A generic class for alignment options
 */
public class GeneiousAlignmentOptions extends Options {
    public final SequenceDocument.Alphabet alphabet;
    private CostMatrixOption costMatrixOption;
    private DoubleOption gapOpenPenaltyOption, gapExtensionPenaltyOption;
    private Scores customScores = null;
    private ComboBoxOption<AlignmentType> alignmentTypeOption;
    private BooleanOption determineDirectionOption;
    private IntegerOption refinementIterationsOption;
    private BooleanOption refineOnlyOption;
    private BooleanOption fastGuideTreeOption;
    private final boolean isMultiple;
    private final boolean isRebuild;
    private final boolean allowsDontAlign;
    private boolean buildGuideTree;
    private final String alignmentLabel;
    private BooleanOption dontAlignOption;

    public static class AlignmentType extends OptionValue {
        private boolean local;
        private boolean freeEndGaps;

        public AlignmentType(String name, String label, boolean local, boolean freeEndGaps, boolean proOnly) {
            // A pro-only type is marked in its label and is available only in the pro version.
            super(name, proOnly ? License.proOnlyName(label) : label, "", !proOnly || License.isProVersion());
            this.local = local;
            this.freeEndGaps = freeEndGaps;
        }

        public boolean isLocal() {
            return local;
        }

        public boolean hasFreeEndGaps() {
            return freeEndGaps;
        }
    }

    private boolean guideTreeBuilt = false;

    /**
     * Creates options for performing an alignment.
     *
     * @param alphabet
     *      the alphabet of the sequences that will be aligned
     * @param isMultiple
     *      {@code true} of a multiple alignment is to be performed
     * @param alignmentLabel
     *      a label describing the alignment
     * @param isRebuild
     *      {@code true} if the alignment has been built before (adds the refine-only option)
     * @param buildGuideTree
     *      {@code true} to add the guide tree and refinement options (not used if {@code !isMultiple})
     * @param allowsDontAlign
     *      {@code false} to add an advanced option that creates the alignment without aligning.
     *      In that case, make sure you call {@link #isDontAlign()} before actually performing the alignment
     */
    public GeneiousAlignmentOptions(Alphabet alphabet, boolean isMultiple, String alignmentLabel, boolean isRebuild, boolean buildGuideTree, boolean allowsDontAlign) {
        // The key combines alphabet, isMultiple and isRebuild, so each combination keeps its own
        // saved settings.
        super(GeneiousAlignmentOptions.class, optionsKey(alphabet, isMultiple, isRebuild));
        this.alphabet = alphabet;
        this.isMultiple = isMultiple;
        this.alignmentLabel = alignmentLabel;
        this.isRebuild = isRebuild;
        this.buildGuideTree = buildGuideTree;
        this.allowsDontAlign = allowsDontAlign;
        initOptions();
    }

    /**
     * Creates options for performing an alignment.
     *
     * @param alphabet
     *      the alphabet of the sequences that will be aligned
     * @param isMultiple
     *      {@code true} of a multiple alignment is to be performed
     * @param isRebuild
     *      {@code true} if the alignment has been built before (used for the label and the refine-only option)
     * @param buildGuideTree
     *      {@code true} to add the guide tree and refinement options (not used if {@code !isMultiple})
     * @param allowsDontAlign
     *      {@code false} to add an advanced option that creates the alignment without aligning.
     *      In that case, make sure you call {@link #isDontAlign()} before actually performing the alignment
     */
    public GeneiousAlignmentOptions(Alphabet alphabet, boolean isMultiple, boolean isRebuild, boolean buildGuideTree, boolean allowsDontAlign) {
        super(GeneiousAlignmentOptions.class, optionsKey(alphabet, isMultiple, isRebuild));
        this.alphabet = alphabet;
        this.isMultiple = isMultiple;
        this.isRebuild = isRebuild;
        this.buildGuideTree = buildGuideTree;
        this.allowsDontAlign = allowsDontAlign;
        this.alignmentLabel = defaultAlignmentLabel();
        initOptions();
    }

    private String defaultAlignmentLabel() {
        String alignmentDescription;
        if (isMultiple) {
            alignmentDescription = "multiple alignment";
            if (isRebuild) {
                alignmentDescription = "Rebuild or refine " + alignmentDescription;
            }
        } else {
            alignmentDescription = "Pairwise alignment";
            if(isRebuild) {
                alignmentDescription = "Rebuild " + alignmentDescription;
            }
        }
        return alignmentDescription;
    }

    private static String optionsKey(Alphabet alphabet, boolean isMultiple, boolean isRebuild) {
        // For example, a nucleotide multiple rebuild gives the alphabet's text followed by
        // "truetrue".
        return alphabet.toString() + isMultiple + isRebuild;
    }

    public boolean isRefineOnly() {
        // Don't-align overrides refining; without the refine-only option the result is false.
        if(isDontAlign()) {
            return false;
        }
        return refineOnlyOption == null ? false : (Boolean)refineOnlyOption.getValue();
    }

    private void initOptions()  {
        boolean nucleotides = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;

        // Without pro, every option is disabled and falls back to its disabled value, which is
        // usually the default.
        boolean proVersion = License.isProVersion();
        if(!proVersion) {
            addLabel("Alignment options are only available in " + License.proVersionName());
            addLabel("Default settings will be used");
        }
        costMatrixOption = addCustomOption(new CostMatrixOption("costMatrix", "Cost Matrix:", nucleotides));
        costMatrixOption.setEnabled(proVersion);
        costMatrixOption.setDisabledValue(costMatrixOption.getDefaultValue());

        gapOpenPenaltyOption = addDoubleOption("gapOpenPenalty", "Gap open penalty:", 12.0, 0d, 99999d);
        gapExtensionPenaltyOption = addDoubleOption("gapExtensionPenalty", "Gap extension penalty:", 3.0, 0d, 99999d);
        gapOpenPenaltyOption.setEnabled(proVersion);
        gapOpenPenaltyOption.setDisabledValue(gapOpenPenaltyOption.getDefaultValue());
        gapExtensionPenaltyOption.setEnabled(proVersion);
        gapExtensionPenaltyOption.setDisabledValue(gapExtensionPenaltyOption.getDefaultValue());

        AlignmentType global = new AlignmentType("global", "Global alignment", false, false, false);
        // Shares the name "global" with the plain global type, so a saved choice maps to whichever
        // exists in the current mode.
        AlignmentType globalNW = new AlignmentType("global", "Global alignment (Needleman-Wunsch)", false, false, false);
        AlignmentType globalFreeEndGap = new AlignmentType("globalFreeEndGaps", "Global alignment with free end gaps", false, true, false);
        AlignmentType local = new AlignmentType("local", "Local alignment (Smith-Waterman)", true, false, true);

        AlignmentType[] options;
        if(isMultiple) {
            // Multiple alignment offers no local type, and the first entry, free end gaps, is the
            // default.
            options = new AlignmentType[] {globalFreeEndGap, global};
        }
        else  {
            options = new AlignmentType[] {globalFreeEndGap, globalNW, local};
        }

        alignmentTypeOption = addComboBoxOption("alignmentType", "Alignment type:", options, options[0]);
        alignmentTypeOption.setEnabled(proVersion);
        alignmentTypeOption.setDisabledValue(alignmentTypeOption.getDefaultValue());

        if(nucleotides) {
            determineDirectionOption = addBooleanOption("determineDirection", "Automatically determine sequences' direction",true);
            determineDirectionOption.setEnabled(proVersion);
            // In the non-pro version, direction detection reads as off even though its default is
            // on.
            determineDirectionOption.setDisabledValue(false);

        }
        else {
            determineDirectionOption = null;
        }
        // Reset to null so the getters below return their fallback values when the option is not
        // added.
        refineOnlyOption = null;
        refinementIterationsOption = null;
        fastGuideTreeOption = null;

        if(isMultiple) {
            // Guide tree and refinement options exist only for multiple alignments with
            // buildGuideTree set.
            if(buildGuideTree) {
                fastGuideTreeOption = addBooleanOption("fastGuideTree", "Build guide tree via alignment (faster)", false);
                fastGuideTreeOption.setEnabled(proVersion);
                fastGuideTreeOption.setDisabledValue(false);

                addDivider("Refinement Options");

                if(isRebuild) {
                    refineOnlyOption = addBooleanOption("refineOnly", "Refine alignment only", false);
                    refineOnlyOption.setEnabled(proVersion);
                    refineOnlyOption.setDisabledValue(false);

                }

                refinementIterationsOption = addIntegerOption("refinementIterations", "Refinement iterations:", 2, 0, 99);
                refinementIterationsOption.setEnabled(proVersion);
                // Matches the fallback of 2 in getRefinementIterations, so the non-pro and absent
                // cases agree.
                refinementIterationsOption.setDisabledValue(2);
            }
        }
        // The don't-align option is added only when allowsDontAlign is false.
        if (!allowsDontAlign) {
            dontAlignOption = addBooleanOption("dontAlign", "Create an alignment without actually aligning the sequences", false);
            dontAlignOption.setAdvanced(true);
            dontAlignOption.setDescription("<html>Adds gaps to the end of sequences so that they are all the same length rather than doing any alignment.<br>" +
                    "Useful if you want to manually align the sequences</html>");
            if(determineDirectionOption != null) {
                // Every alignment setting is disabled while don't-align is checked, because none
                // of them apply.
                dontAlignOption.addDependent(determineDirectionOption, false);
            }
            if(fastGuideTreeOption != null) {
                dontAlignOption.addDependent(fastGuideTreeOption, false);
            }
            dontAlignOption.addDependent(alignmentTypeOption, false);
            dontAlignOption.addDependent(gapOpenPenaltyOption, false);
            dontAlignOption.addDependent(gapExtensionPenaltyOption, false);
            dontAlignOption.addDependent(costMatrixOption, false);
            if(refineOnlyOption != null) {
                dontAlignOption.addDependent(refineOnlyOption, false);
            }
            if(refinementIterationsOption != null) {
                dontAlignOption.addDependent(refinementIterationsOption, false);
            }
            dontAlignOption.setDisabledValue(false);
            dontAlignOption.setEnabled(proVersion);
        }

    }


    /**
     * @param scores scores to use instead of the chosen cost matrix, or null to use the cost matrix again
     */
    public void setOverrideScores(Scores scores) {
        customScores = scores;
    }

    public Scores getScores() {
        // Scores set in code take priority over the cost matrix option.
        if(customScores != null) {
            return customScores;
        }
        return ((CostMatrixOption.CostMatrixValue)costMatrixOption.getValue()).getScores();
    }

    public double getGapOpenPenalty() {
        return (Double)gapOpenPenaltyOption.getValue();
    }

    public double getGapExtensionPenalty() {
        return (Double)gapExtensionPenaltyOption.getValue();
    }

    public boolean usesFreeEndGaps() {
        return getAlignmentType().hasFreeEndGaps();
    }

    /** Same as {@link #usesFreeEndGaps()}. */
    public boolean isFreeEndGaps() {
        return usesFreeEndGaps();
    }

    /** Same as {@link #isRefineOnly()}: whether an existing alignment is only refined. */
    public boolean isRefine() {
        return isRefineOnly();
    }

    /**
     * @param alphabet the alphabet of the sequences to score; these options hold the scores for their own
     *                 {@link #alphabet}, which callers pass
     */
    public Scores getScores(SequenceDocument.Alphabet alphabet) {
        return getScores();
    }

    public boolean isGuideTreeBuilt() {
        return this.guideTreeBuilt;
    }

    public boolean isLocalAlignment() {
        return getAlignmentType().isLocal();
    }

    private AlignmentType getAlignmentType() {
        return (AlignmentType)alignmentTypeOption.getValue();
    }

    public int getRefinementIterations() {
        // Falls back to 2 when the option is absent, the same value as its default.
        return refinementIterationsOption == null ? 2 : (Integer)refinementIterationsOption.getValue();
    }

    public boolean isFastGuideTree() {
        return fastGuideTreeOption == null ? false : (Boolean)fastGuideTreeOption.getValue();
    }

    public boolean shouldDetermineDirection() {
        return determineDirectionOption == null ? false : (Boolean)determineDirectionOption.getValue();
    }

    /**
     * A null argument means the scores currently configured are used.
     */
    public String describe(Scores scores) {
        if(scores == null) {
            scores = getScores();
        }
        String alignmentDescription = getAlignmentType().getLabel();
        String description = alignmentDescription + " " + scores.getName() + " Gap costs: " + getGapOpenPenalty() + "," + getGapExtensionPenalty();
        if(usesFreeEndGaps()) {
            description += " with free end gaps";
        }
        return description;
    }

    @Override
    public String toString() {
        return describe(getScores());
    }

    public boolean isDontAlign() {
        // False whenever the option was not added, that is, when allowsDontAlign is true.
        return dontAlignOption != null && (Boolean)dontAlignOption.getValue();
    }
}
