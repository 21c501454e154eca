package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.privateApi.DocumentOption;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.GeneticCodeUtilities;
import com.nordedex.plugins.codonUsage.CodonUsageTables;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class CodonOptimizationOptions extends Options {
    public static final String INPUT_DOCUMENT_NAME = "{INPUT_DOCUMENT_NAME}";
    static final int WIDE_SPACER_WIDTH = 44;
    static final OptionValue RARE_ONLY = new OptionValue("rareOnly", "Rare Codons Only");
    static final OptionValue SAVE_NEW_SEQUENCE = new OptionValue("saveNewOptimizedSequence", "Save Result As:");
    private static final OptionValue AMBIGUOUS_SEQUENCE = new OptionValue("ambiguousSequence",
            "Use ambiguous nucleotide codes");
    private static final OptionValue ANNOTATE_RESULTS = new OptionValue("annotateResults",
            "Annotate sequence without changing nucleotides");
    private static final OptionValue RELATIVE_ADAPTIVENESS = new OptionValue("relativeAdaptivenessValue",
            "Relative Adaptiveness");
    private static final int NOT_CIRCULAR = -1;

    private static final int SPACER_WIDTH = 10;

    private final SequenceDocument sequenceDocument;
    private final List<Integer> circularLengths;
    private final RadioOption<OptionValue> regionOrSequenceOption;
    private final BooleanOption customMotifsOption;
    private final BooleanOption enzymeSetOption;
    private final GeneticCode defaultGeneticCode;
    private final boolean isProtein;
    private final SelectionRange selectionRange;

    private final List<AnnotatedPluginDocument> documents;
    private final ComboBoxOption<GeneticCodeOption> sourceGeneticCodeOption;

    private OptionValue selectedRegionValue;
    private RadioOption<OptionValue> targetUsageOption;
    private RadioOption<OptionValue> outputTypeOption;
    private BooleanOption overrideGeneticCodeOption;
    private ComboBoxOption<GeneticCodeOption> targetGeneticCodeOption;
    private DocumentOption codonUsageTableOption;
    private BooleanOption eliminateRareOption;
    private DoubleOption rareThresholdOption;
    private ComboBoxOption<OptionValue> thresholdModeOption;
    private OptionValue targetUsageValue;
    private StringOption saveAsNameOption;

    private CodonEnzymeOptions enzymeOptions;
    private IntegerOption seedOption;
    private Integer fixedSeed = null;
    private MultipleOptions otherMotifsOption;
    private BooleanOption maximizeDistanceOption;
    private BooleanOption createCopiesOption;
    private IntegerOption numCopiesOption;
    private IntegerOption restrictATOption;
    private IntegerOption restrictGCOption;
    private BooleanOption restrictHomopolymersOption;
    private Option<String, ? extends JComponent> coOptimizedLabel;
    private int sequenceCount;

    public CodonOptimizationOptions(SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this(alphabet, null, null);
    }

    /**
     * Returns an empty string when no warning is needed. A null range means full-sequence mode, so
     * the whole sequence length is checked instead. Annotations, when any are selected, take
     * priority over plain residue intervals.
     */
    String getFrameWarning(SelectionRange selectionRange){
        if (sequenceDocument == null || sequenceDocument instanceof AminoAcidSequenceDocument) {
            return "";
        }

        // Warn if any selected annotation or region is not a multiple of three in length
        List<Interval> residueIntervals;
        String extra;
        if(selectionRange != null) {
            List<SequenceAnnotation> selectedAnnotations = getSelectedAnnotations(selectionRange);
            if (!selectedAnnotations.isEmpty()) {
                extra = "";

                for (SequenceAnnotation annotation : selectedAnnotations) {
                    // The codon start offset (extra leading bases before the first full codon) is
                    // subtracted from the annotation length before the modulo-3 check. For
                    // example, intervals summing to 301 with one extra base give 300, so no
                    // warning.
                    int extraCodonBases = OptimizationTargets.OptimizationTarget.getCodonStart(annotation);
                    int totalLength = annotation.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getLength).sum() - extraCodonBases;
                    if (totalLength % 3 != 0) {
                        extra = selectedAnnotations.size() > 1 ? "At least one selected annotation" : "Selected annotation";
                        break;
                    }
                }

                // Reaching this with an empty message means every selected annotation is a whole
                // number of codons, so there is nothing to warn about.
                if (extra.isEmpty()) {
                    return extra;
                }
            } else {
                residueIntervals = selectionRange.getResidueIntervals();
                // A single region gets a singular message. With several regions, any one of them
                // being off-frame triggers the plural message.
                if (residueIntervals.size() == 1 && residueIntervals.get(0).getLength() % 3 != 0) {
                    extra = "Selected region";
                } else if (residueIntervals.stream().anyMatch(i -> (i.getLength() % 3) != 0)) {
                    extra = "At least one selected region";
                } else {
                    return "";
                }
            }
        } else {
            if(sequenceDocument.getSequenceLength() % 3 == 0) {
                return "";
            }
            extra = "Sequence length";
        }


        return extra + " is not a multiple of three, not optimizing last one or two bases";
    }

    /**
     * Reports true if any selected annotation has intervals on both strands. Each annotation is
     * compared only against its own first interval's direction.
     */
    private boolean hasMixedStrandAnnotations(SelectionRange selectionRange, int sequenceCount) {
        if (selectionRange == null || sequenceDocument instanceof AminoAcidSequenceDocument) {
            return false;
        }

        for (int i = 0; i < sequenceCount; i++) {
            List<? extends SequenceAnnotation> selectedAnnotations = selectionRange.getSelectedAnnotations(i);
            for (SequenceAnnotation annotation : selectedAnnotations) {
                SequenceAnnotationInterval.Direction currentDirection = null;
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {

                    if (currentDirection == null) {
                        currentDirection = interval.getDirection();
                    } else if (!currentDirection.equals(interval.getDirection())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Protein input never builds circularLengths, so it must short-circuit here to avoid a null
     * list.
     */
    private int getCircularLength(int i) {
        if (isProtein) {
            return NOT_CIRCULAR;
        }
        return circularLengths.get(i);
    }

    /**
     * Each interval is compared with all earlier intervals of the same sequence. Circular
     * sequences use the wrap-around intersection test, so regions spanning the origin are caught
     * too. Intervals in different sequences never count as overlapping.
     */
    private boolean hasOverlappingIntervals(SelectionRange selectionRange, int sequenceCount) {
        if (selectionRange == null) {
            return false;
        }

        for (int i = 0; i < sequenceCount; i++) {
            int circularLength = getCircularLength(i);
            List<SequenceAnnotationInterval> checkedIntervals = new ArrayList<>();
            List<Interval> residueIntervals = selectionRange.getResidueIntervals(i);
            for (Interval interval : residueIntervals) {
                SequenceAnnotationInterval intervalToCheck = new SequenceAnnotationInterval(interval);
                for (SequenceAnnotationInterval checked: checkedIntervals) {
                    if (circularLength != NOT_CIRCULAR && intervalToCheck.intersectsWithInCircularSequence(checked, circularLength)) {
                        return true;
                    }
                    if (circularLength == NOT_CIRCULAR && intervalToCheck.intersectsWith(checked)) {
                        return true;
                    }
                }
                checkedIntervals.add(intervalToCheck);
            }

        }
        return false;
    }

    private List<SequenceAnnotation> getSelectedAnnotations(final SelectionRange selectionRange) {
        List<SequenceAnnotation> selectedAnnotations = new ArrayList<>();
        for (int i = 0 ; i < sequenceCount ; i++) {
            selectedAnnotations.addAll(selectionRange.getSelectedAnnotations(i));
        }
        return selectedAnnotations;
    }

    public CodonOptimizationOptions(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {

        long totalNumberOfSequences;
        if (documents != null) {
            this.documents = Arrays.asList(documents);
            totalNumberOfSequences = SequenceUtilities.getNumberOfSequences(this.documents, alphabet);
        }
        else {
            totalNumberOfSequences = 0;
            this.documents = null;
        }
        this.selectionRange = selectionRange;
        // Sequence counts are stored as int elsewhere, so lists above Integer.MAX_VALUE are
        // rejected before the cast below.
        if (totalNumberOfSequences > Integer.MAX_VALUE) {
            throw new DocumentOperationException("<html><b>Too many sequences to <i>Optimize Codons</i>.</b>" +
                    "<br/><br/>You are attempting to perform <i>Optimize Codons</i> on a very large sequence list. " +
                    "You must extract the sequences you'd like to perform this operation on to a smaller list first." +
                    "</html>");
        }

        sequenceCount = (int)totalNumberOfSequences;

        isProtein = alphabet.equals(SequenceDocument.Alphabet.PROTEIN);

        AnnotatedPluginDocument firstDocument = documents == null || documents.length == 0 ? null : documents[0];

        boolean noSequences = firstDocument == null;

        if (noSequences) {
            sequenceDocument = null;
        }
        else {
            if (firstDocument.getDocument() instanceof SequenceListDocument) {
                SequenceListDocument listDocument = (SequenceListDocument)firstDocument.getDocument();
                final List<NucleotideSequenceDocument> nucSeqList = listDocument.getNucleotideSequences();
                // For a sequence list, the first nucleotide sequence represents the input. The
                // list falls back to the first amino acid sequence only when it holds no
                // nucleotides.
                sequenceDocument = nucSeqList.isEmpty() ? listDocument.getAminoAcidSequences().get(0)
                        : nucSeqList.get(0);
            }else{
                sequenceDocument = (SequenceDocument)firstDocument.getDocument();
          }
        }
        // Circular lengths are only gathered for nucleotide input with a selection, since only the
        // overlap check on selected intervals uses them. The list is indexed in the same order as
        // the sequences returned by getSequences.
        if(selectionRange != null && documents != null && (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE)) ) {
            this.circularLengths = new ArrayList<Integer>((int)totalNumberOfSequences);  // circular length of each sequence, or NOT_CIRCULAR
            List<? extends SequenceDocument> allSequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            for(SequenceDocument seq : allSequences) {
                if(seq.isCircular()) {
                    circularLengths.add(seq.getSequenceLength());
                }
                else {
                    circularLengths.add(NOT_CIRCULAR);
                }
            }
        }
        else {
            this.circularLengths = null;
        }

        Options advancedOptions = addChildOptions("advancedOptions", "Advanced", "");
        final OptionValue fullSequenceOption = new OptionValue("fullSequenceValue", "Full Sequence", "");
        // Without a selection the region choice is disabled, and the radio option falls back to
        // "Full Sequence" through its disabled value.
        selectedRegionValue = createRegionOptionValue(selectionRange);
        selectedRegionValue.setEnabled(selectionRange != null);
        regionOrSequenceOption = addRadioOption("regionOrSequence",
                isProtein ? "Back translate:" : "Optimize:", new OptionValue[]{
                        selectedRegionValue, fullSequenceOption}, selectionRange != null ? selectedRegionValue : fullSequenceOption, Alignment.HORIZONTAL_ALIGN);
        regionOrSequenceOption.setDisabledValue(fullSequenceOption);
        defaultGeneticCode = GeneticCodeUtilities.getDefaultGeneticCode(noSequences);
        // Protein input has no source genetic code, so this stays null and getSourceGeneticCode
        // returns null.
        sourceGeneticCodeOption = isProtein ? null
                : createSourceGeneticCodeOption(documents, totalNumberOfSequences, defaultGeneticCode, this);

        Options rareCodonOptions = createOptimizationOptions();
        addRareCodonOptions(advancedOptions, rareCodonOptions);

        Options forbiddenMotifOptions = addChildOptions("forbiddenOptions", "Forbidden Motifs", "");
        enzymeSetOption = addEnzymeOptions(forbiddenMotifOptions);
        customMotifsOption = addMotifOptions(forbiddenMotifOptions);
        addForbiddenMotifOptions(advancedOptions);

        // Ambiguous back translation produces degenerate bases, so a codon usage table and
        // forbidden motifs do not apply and are disabled while it is chosen.
        if(isProtein) {
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    boolean ambiguous = targetUsageOption.getValue().equals(AMBIGUOUS_SEQUENCE);
                    codonUsageTableOption.setEnabled(!ambiguous);
                    enzymeSetOption.setEnabled(!ambiguous);
                    customMotifsOption.setEnabled(!ambiguous);
                }
            };
            targetUsageOption.addChangeListener(listener);
            // Each listener is run once after registration so the initial enabled and visible
            // state matches the default values.
            listener.objectChanged();
        }

        // Output section
        String defaultSaveAsName = (totalNumberOfSequences > 1 ? (documents.length == 1 ? documents[0].getName() : "Sequences") :
                (sequenceDocument == null ? INPUT_DOCUMENT_NAME : sequenceDocument.getName()))
                + (isProtein ? " (back translated)" : " (optimized)");

        addOutputSection(defaultSaveAsName);

        addOutputOptions(advancedOptions);
        final LabelOption extraLengthWarning = addLabelWithIcon("", StandardIcons.warning.getIcons());
        final SimpleListener extraLengthListener = () -> {
            final boolean regionMode = regionOrSequenceOption.getValue().equals(selectedRegionValue);
            // The frame warning is recomputed whenever the region or full-sequence choice changes,
            // because the checked length differs between the two modes.
            final String warning = getFrameWarning(regionMode ? selectionRange : null);
            extraLengthWarning.setValue(warning.isEmpty() ? "" : wrapInRedHtml(warning));
            extraLengthWarning.setVisible(!warning.isEmpty());
        };
        extraLengthListener.objectChanged();
        regionOrSequenceOption.addChangeListener(extraLengthListener);
    }

    /**
     * Walks the whole linked chain of selection ranges. "(Reversed)" means every range is
     * right-to-left, while "(Mixed Directions)" means some but not all are.
     */
    private String getDirectionSuffix(SelectionRange selectionRange) {
        if (selectionRange == null) {
            return "";
        }
        boolean anyRightToLeft = false;
        boolean allRightToLeft = true;
        while (selectionRange != null) {
            if (selectionRange.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                anyRightToLeft = true;
            }
            if (allRightToLeft && selectionRange.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                allRightToLeft = false;
            }
            selectionRange = selectionRange.getNext();
        }
        if (allRightToLeft) {
            return " (Reversed)";
        }
        if (anyRightToLeft) {
            return " (Mixed Directions)";
        }
        return "";
    }

    private OptionValue createRegionOptionValue(SelectionRange selectionRange) {
        String directionSuffix = getDirectionSuffix(selectionRange);
        String description = "";
        if (!directionSuffix.isEmpty()) {
            description = "<html><p>Some of the regions selected in the sequence have been selected in right-to-left direction.</p>" +
                    "<p>Regions selected from right-to-left will be optimised in reverse.</p></html>";
        }
        return new OptionValue("regionValue", "Selected Region" + directionSuffix, description);
    }

    private static String wrapInRedHtml(String message) {
        return "<html><font color=#b20000>" + message + "</font></html>";
    }

    private void addOutputOptions(Options advancedOptions) {
        addHeadingLabel(advancedOptions, "Output:", true);

        addSpacer(advancedOptions, SPACER_WIDTH, true);
        maximizeDistanceOption = advancedOptions.addBooleanOption("maxDistanceBetweenCopies", "Maximize distance between co-optimized copies", false);
        maximizeDistanceOption.setAdvanced(true);
        //noinspection ConstantConditions
        maximizeDistanceOption.setEnabled(sequenceCount <= 1);
        addFillerLabel(advancedOptions, true);

        addSpacer(advancedOptions, SPACER_WIDTH, true);
        BooleanOption useFixedSeed = advancedOptions.addBooleanOption("useFixedSeed", "Specify random number seed for reproducible results:", false);
        useFixedSeed.setAdvanced(true);
        seedOption = advancedOptions.addIntegerOption("seedValue", "", 1);
        // The field is sized to the digit count of Integer.MIN_VALUE ("-2147483648", 11
        // characters), so any int the user types fits.
        seedOption.setPreferredWidthForNumberOfDigits(String.valueOf(Integer.MIN_VALUE).length());
        // The disabled value is a random non-negative int chosen once per dialog, so runs without
        // a fixed seed differ from each other but stay consistent within this options instance.
        seedOption.setDisabledValue(new Random().nextInt(Integer.MAX_VALUE));
        seedOption.setAdvanced(true);
        useFixedSeed.addDependent(seedOption, true, false);
        addFillerLabel(advancedOptions, true);
    }

    private void addForbiddenMotifOptions(Options advancedOptions) {
        addHeadingLabel(advancedOptions, "Forbidden Motifs:", true);

        addSpacer(advancedOptions, SPACER_WIDTH, true);
        restrictHomopolymersOption = advancedOptions.addBooleanOption("restrictHomopolymers", "Restrict maximum length of homopolymer repeats to:", true);
        restrictHomopolymersOption.setAdvanced(true);

        addFillerLabel(advancedOptions, true);
        addSpacer(advancedOptions, WIDE_SPACER_WIDTH, true);
        restrictATOption = advancedOptions.addIntegerOption("restrictAT", "A/T:", 10, 2, 20);
        restrictATOption.setAdvanced(true);
        restrictHomopolymersOption.addDependent(restrictATOption, true, false);
        addFillerLabel(advancedOptions, true);

        addSpacer(advancedOptions, WIDE_SPACER_WIDTH, true);
        restrictGCOption = advancedOptions.addIntegerOption("restrictGC", "G/C:", 6, 2, 20);
        restrictGCOption.setAdvanced(true);
        restrictHomopolymersOption.addDependent(restrictGCOption, true, false);
        addFillerLabel(advancedOptions, true);
    }

    private void addSpacer(Options options, int width, boolean isAdvanced) {
        options.beginAlignHorizontally();
        Option<String, ? extends JComponent> spaceLabel = options.addLabel("");
        spaceLabel.setPreferredWidth(width);
        spaceLabel.setAdvanced(isAdvanced);
    }

    private void addFillerLabel(Options advancedOptions, boolean isAdvanced) {
        Option<String, ? extends JComponent> labelOption = advancedOptions.addLabel("");
        labelOption.setFillHorizontalSpace(true);
        labelOption.setAdvanced(isAdvanced);
        advancedOptions.endAlignHorizontally();
    }

    private void addRareCodonOptions(final Options advancedOptions, final Options rareCodonOptions) {
        final LabelOption rareParameterLabel = (LabelOption)rareCodonOptions.getOption("rareParameterLabel");
        addHeadingLabel(advancedOptions, "Optimization:", false);

        addSpacer(advancedOptions, SPACER_WIDTH, true);
        overrideGeneticCodeOption = advancedOptions.addBooleanOption("overrideGC", "Override Genetic Code:", false);
        overrideGeneticCodeOption.setAdvanced(true);
        targetGeneticCodeOption = GeneticCodeOption.addGeneticCodeOption(advancedOptions, "targetGeneticCode", "");
        targetGeneticCodeOption.setDefaultValue(new GeneticCodeOption(GeneticCode.BACTERIAL));
        targetGeneticCodeOption.setDescription("<html>Select the genetic code of the target sequence.<br/>It must match the selected target organism.</html>");
        targetGeneticCodeOption.setAdvanced(true);
        overrideGeneticCodeOption.addDependent(targetGeneticCodeOption, true, false);
        addFillerLabel(advancedOptions, true);
        // Rare codon options
        final OptionValue fractionThresholdMode = new OptionValue("fractionValue", "Fraction");
        final String thresholdDesc = "<html>A number between 0 and 1. Codons with fraction or relative adaptiveness less than this threshold<br/>" +
                "are candidates to be replaced by higher-value codons that translate to the same<br/>" +
                "amino acid. If a <i>fraction</i> threshold is specified and no codons with high enough<br/>values translate to the correct amino acid, the highest <i>fraction</i> synonymous codon will<br/>" +
                "be used even though it falls below the threshold.</html>";
        addSpacer(advancedOptions, SPACER_WIDTH, true);
        thresholdModeOption = advancedOptions.addComboBoxOption("fractionOrRelativeAdaptiveness", "Rare Codon Threshold:",
                new OptionValue[] {fractionThresholdMode, RELATIVE_ADAPTIVENESS}, fractionThresholdMode);
        thresholdModeOption.setDescription(thresholdDesc);
        thresholdModeOption.setAdvanced(true);
        thresholdModeOption.setPreferredWidth(GuiUtilities.getScaledValue(177));
        // Default threshold 0.07, allowed range 0 to 1, which matches the initial "(Fraction <
        // 0.07)" label text in createOptimizationOptions.
        rareThresholdOption = advancedOptions.addDoubleOption("thresholdToBeRare", "below", 0.07, 0.0, 1.0);
        rareThresholdOption.setDescription(thresholdDesc);
        rareThresholdOption.setPreferredWidth(GuiUtilities.getScaledValue(75));
        rareThresholdOption.setAdvanced(true);

        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                rareParameterLabel.setValue("<html><span style=\"color:gray\"><i>(" + thresholdModeOption.getValue().getLabel()
                        + " &lt; "+rareThresholdOption.getValue()+")</i></span>&nbsp;</html>");
            }
        };
        thresholdModeOption.addChangeListener(listener);
        rareThresholdOption.addChangeListener(listener);
        listener.objectChanged();

        advancedOptions.addHelpButtonOption("Rare Codon Threshold", thresholdDesc.replace("<br/>", " ")).setAdvanced(true);
        addFillerLabel(advancedOptions, true);

        SimpleListener optionsListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The rare threshold applies in "rare only" mode, or in full target-usage mode
                // when eliminate-rare is ticked. getRareThreshold depends on this enabled state.
                boolean eliminateRareCodons = targetUsageOption.getValue().equals(RARE_ONLY) ||
                        (targetUsageOption.getValue().equals(targetUsageValue) && eliminateRareOption.getValue());
                rareThresholdOption.setEnabled(eliminateRareCodons);
                thresholdModeOption.setEnabled(eliminateRareCodons);
            }
        };
        targetUsageOption.addChangeListener(optionsListener);
        eliminateRareOption.addChangeListener(optionsListener);
        optionsListener.objectChanged();
    }

    private void addOutputSection(String defaultSaveAsName) {
        final Options outputOptions = new Options(CodonOptimizationOptions.class);
        // The output section is added before the advanced sections but after the optimization
        // options, which fixes its place in the dialog.
        addChildOptions("outputOptions", "Output", "", outputOptions, true);

        if (!isProtein) {
            outputTypeOption = outputOptions.addRadioOption("outputType", "", new OptionValue[] {
                    SAVE_NEW_SEQUENCE, ANNOTATE_RESULTS}, SAVE_NEW_SEQUENCE, Alignment.VERTICAL_ALIGN);
        }else{
            addSpacer(outputOptions, SPACER_WIDTH, false);
            outputTypeOption = null;
        }
        saveAsNameOption = outputOptions.addStringOption("saveAsDocName", isProtein ? "Save Result As:" : "", defaultSaveAsName);
        saveAsNameOption.setDescription("<html>Name of new document in current folder in which to save " +
                (isProtein ? "back translated nucleotide" : "optimized") + " sequence. This may contain " + INPUT_DOCUMENT_NAME +
                " which will be replaced with the name of the input sequence.</html>");
        saveAsNameOption.setFillHorizontalSpace(false);
        saveAsNameOption.setNumberOfColumns(30);
        saveAsNameOption.setRestorePreferenceApplies(false);
        saveAsNameOption.setRestoreDefaultApplies(false);
        if (isProtein) {
            addFillerLabel(outputOptions, false);
        } else {
            // The save-as name only matters when saving a new sequence, so it is tied to that
            // radio value.
            outputTypeOption.addDependent(SAVE_NEW_SEQUENCE, saveAsNameOption, true);
        }


        Options radioGroup = outputOptions.addChildOptions("multipleCopiesOptions", "", "");
        radioGroup.beginAlignHorizontally();
        radioGroup.addLabel("").setPreferredWidth(isProtein ? WIDE_SPACER_WIDTH: SPACER_WIDTH);
        String createCopiesDescription = "Use this option if you need to generate more than one optimized sequence with " +
                "different codons where possible";
        createCopiesOption = radioGroup.addBooleanOption("createCopies", "Create", false);
        createCopiesOption.setDescription(createCopiesDescription);
        numCopiesOption = radioGroup.addIntegerOption("numCopies", "", 2, 2,10);
        numCopiesOption.setPreferredWidthForNumberOfDigits(2);
        numCopiesOption.setDescription(createCopiesDescription);
        createCopiesOption.addDependent(numCopiesOption, true, false);
        coOptimizedLabel = radioGroup.addLabel("co-optimized copies of sequence");
        coOptimizedLabel.setDescription(createCopiesDescription);
        //noinspection ConstantConditions
        coOptimizedLabel.setEnabled(sequenceCount <= 1);
        radioGroup.addHelpButtonOption("Create Multiple Co-Optimized Copies",
                "<html><b>Generate a sequence list containing multiple optimized sequences with different codons where possible.</b>" +
                "<br/><br/>If you choose to generate multiple co-optimized sequences, your result will be saved as a sequence list " +
                "containing two or more optimized sequences that encode the same protein, but which often contain different codons at " +
                "degenerate positions.<br/><br/>Note that codon usages in the results may differ from the target codon usage table somewhat " +
                "more than with a single optimized sequence. If matching codon usage frequencies is less important than generating different " +
                "sequences, you can increase the number of positions where codons differ between result sequences by selecting " +
                "<i>Maximize distance between co-optimized copies</i> in the Advanced Options.</html>");
        radioGroup.addLabel("").setFillHorizontalSpace(true);
        radioGroup.endAlignHorizontally();
        // Disabled copy creation reads as false, so getCopyCount yields 1 for multi-sequence
        // input.
        createCopiesOption.setDisabledValue(false);
        //noinspection ConstantConditions
        createCopiesOption.setEnabled(sequenceCount <= 1);
        if (!isProtein) {
            outputTypeOption.setDependentPosition(RadioOption.DependentPosition.BELOW);
            outputTypeOption.setSpanningComponent(true);
            outputTypeOption.addDependent(SAVE_NEW_SEQUENCE, radioGroup, true);
        }
    }

    private Options createOptimizationOptions() {
        Options optimizationOptions = new Options(CodonOptimizationOptions.class){
            @Override
            public String getOptionsHelp() {
                return "<html><b>Codon Usage Table:</b> Specify the codon usage table that will be used to select codons " +
                        "in the result sequence. This should be the appropriate codon usage table for the organism you wish to " +
                        "express your protein in. This is used to calculate the relative adaptiveness and <i>fraction</i> (usage probability " +
                        "among synonymous codons) for each codon.<br/>" +
                        (isProtein ? "<b>" + AMBIGUOUS_SEQUENCE.getLabel() + ":</b> Select this option to generate a nucleotide sequence " +
                                "containing ambiguous bases in degenerate codon positions.<br/><br/>" : "") +
                        "<b>" + targetUsageValue.getLabel() + ":</b> Select this option to generate a new sequence by randomly " +
                                "choosing among synonymous codons according to the specified codon usage table. If you choose to " +
                                "<i>" + eliminateRareOption.getLabel() + "</i>, codons with relative adaptiveness or <i>fraction</i> values above " +
                                "the specified threshold will be randomly sampled according to their relative usage <i>fraction</i>." +
                        (isProtein ? "" : ("<br/><br/><b>" + RARE_ONLY.getLabel() + ":</b> Select this option to optimize only rare " +
                                "codons with relative adaptiveness or <i>fraction</i> values below the specified threshold by randomly sampling among " +
                                "synonymous codons with values above the threshold according to their relative usage <i>fraction</i>.")) +
                        "</html>";
            }
        };
        addChildOptions("optimizationOptions", "Optimization", "", optimizationOptions);
        codonUsageTableOption = (DocumentOption)optimizationOptions
                .addCustomOption(CodonUsageTables.createTableOption("targetOrganismCut", "Codon Usage Table:"));
        codonUsageTableOption.setFillHorizontalSpace(true);
        codonUsageTableOption.setDescription("<html>Specifies the 'codon usage table' which is used to calculate how " +
                "favorable each codon is in the target organism (relative adaptiveness).<br>These are usually based on how " +
                "frequently each codon is observed in genes of the target organism.</html>");
        codonUsageTableOption.setHelp(CodonUsageTables.getTableHelp());

        targetUsageValue = new OptionValue("targetUsage", isProtein ? "Select codons randomly (weighted by codon usage table)" : "All codons in sequence/selected region");
        targetUsageOption = optimizationOptions.addRadioOption("targetUsageOrOptimizeRare",
                isProtein ? "" : "Optimize:", isProtein ?
                new OptionValue[] {
                        AMBIGUOUS_SEQUENCE,
                        targetUsageValue
                } : new OptionValue[] {
                targetUsageValue,
                RARE_ONLY
        }, targetUsageValue, Alignment.VERTICAL_ALIGN);
        eliminateRareOption = optimizationOptions.addBooleanOption("eliminateRare", (isProtein ? "Don't Use" : "Eliminate") +" Rare Codons", true);
        LabelOption rareParameterLabel = new LabelOption(
                "rareParameterLabel", "<html><span style=\"color:gray\"><i>(Fraction &lt; 0.07)</i></span>&nbsp;</html>");
        optimizationOptions.addCustomOption(rareParameterLabel);
        eliminateRareOption.addLayoutDependent(rareParameterLabel);
        // Eliminate-rare is only shown under the target usage choice, since "rare only" always
        // eliminates rare codons.
        targetUsageOption.addDependent(targetUsageValue, eliminateRareOption, true);

        if(isProtein) {
            targetUsageOption.addChangeListener(() -> {
                // Copies require a single sequence and an exact (non-ambiguous) result.
                boolean enabled = !targetUsageOption.getValue().equals(AMBIGUOUS_SEQUENCE) && sequenceCount <= 1 ;
                createCopiesOption.setEnabled(enabled);
                coOptimizedLabel.setEnabled(enabled);
            });
        }
        return optimizationOptions;
    }

    private void addHeadingLabel(Options options, String message, boolean advanced) {
        if (advanced) {
            Option<String, ? extends JComponent> spacerOption = options.addLabel("");
            spacerOption.setPreferredHeight(SPACER_WIDTH);
            spacerOption.setAdvanced(true);
        }
        Option<String, ? extends JComponent> advancedOptionsLabel = options.addLabel(message);
        advancedOptionsLabel.setSpanningComponent(true);
        advancedOptionsLabel.setAdvanced(true);
    }

    void setFixedSeed(int seed) {
        this.fixedSeed = seed;
    }

    private BooleanOption addEnzymeOptions(Options options) throws DocumentOperationException {

        addSpacer(options, SPACER_WIDTH, false);
        BooleanOption enzymeOptionsButton = options.addBooleanOption("useEnzymeSet", "Forbid Restriction Sites:", false);
        enzymeOptionsButton.setDescription("<html>Select this to prevent the optimized sequence from containing<br/>any sites that match an enzyme from the specified set</html>");
        enzymeOptionsButton.setDisabledValue(false);

        ButtonOption moreEnzymeButton = options.addButtonOption("moreEnzymeButton", "", "Select Enzymes");
        enzymeOptions = new CodonEnzymeOptions();
        options.addChildOptions("moreEnzymeOptions", "", "", enzymeOptions);
        moreEnzymeButton.addDependentChildOptions(enzymeOptions, "Select Enzymes");
        enzymeOptionsButton.addDependent(moreEnzymeButton, true, false);
        addFillerLabel(options, false);

        options.beginAlignHorizontally();
        options.addLabel("").setFillHorizontalSpace(true);
        Option<String, ? extends JComponent> enzymeSummaryLabel = options.addLabel(" ");
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        SimpleListener l = () -> enzymeSummaryLabel.setValue("<html><i><span style=\"color:gray\">" +
                enzymeOptions.getSummary() + "</span></i>&nbsp;</html>");
        enzymeOptions.addSummaryListener(l);
        l.objectChanged();

        return enzymeOptionsButton;
    }

    private BooleanOption addMotifOptions(Options options) {
        addSpacer(options, SPACER_WIDTH, false);
        BooleanOption motifCheckBox = options.addBooleanOption("excludeOtherMotifs", "Forbid Custom Sequence Motifs:", false);
        motifCheckBox.setDescription("Select this to avoid other sequence motifs in the result");
        motifCheckBox.setDisabledValue(false);

        addFillerLabel(options, false);
        otherMotifsOption = options.addMultipleOptions("otherMotifs", new SpecifyMotifsOptions(), false);

        SimpleListener l = new SimpleListener() {
            public void objectChanged() {
                otherMotifsOption.setEnabled(motifCheckBox.getValue());
            }
        };
        motifCheckBox.addChangeListener(l);
        l.objectChanged();

        return motifCheckBox;
    }

    private static ComboBoxOption<GeneticCodeOption> createSourceGeneticCodeOption(AnnotatedPluginDocument[] documents,
                                                                                   long totalSequenceCount,
                                                                                   GeneticCode defaultGeneticCode,
                                                                                   Options options) throws DocumentOperationException {

        ComboBoxOption<GeneticCodeOption> sourceGcOption = GeneticCodeOption.addGeneticCodeOption(options, "sourceGeneticCode", "Source Genetic Code:");
        sourceGcOption.setFillHorizontalSpace(true);
        sourceGcOption.setDescription("<html>Select the genetic code of the source sequence.<br/>It does not have to be the same as the target organism</html>");
        GeneticCode detectedGc = GeneticCodeUtilities.getGeneticCode(documents);
        // A single sequence with no detectable code uses the user's preferred code. Otherwise the
        // default code is used and added to the combo's choices in case it is not already listed.
        if(totalSequenceCount == 1 && detectedGc == null){
            detectedGc = GeneticCodeOption.getPreferredGeneticCode();
        }
        if(detectedGc == null) {
            detectedGc = defaultGeneticCode;
            sourceGcOption.addPossibleValue(new GeneticCodeOption(defaultGeneticCode));
        }
        sourceGcOption.setValue(new GeneticCodeOption(detectedGc));
        sourceGcOption.setDefaultValue(new GeneticCodeOption(detectedGc));
        // The detected code is specific to this input, so stored preferences and restore-default
        // must not overwrite it.
        sourceGcOption.setRestorePreferenceApplies(false);
        sourceGcOption.setRestoreDefaultApplies(false);
        
        return sourceGcOption;
    }

    public String getOptionsHelp() {
        if(isProtein) {
            return "<html>Back translation allows you to generate a nucleotide sequence that encodes the input protein sequence. You can " +
                    "either generate a sequence by sampling codons in proportion to their <i>fraction</i> value from a specified codon usage " +
                    "table, or a sequence that includes ambiguous bases for degenerate codon positions. You also have the option to avoid " +
                    "restriction sites if you are generating an exact sequence (i.e., with no ambiguous bases).</html>";
        }else{
            return "<html>Codon optimization allows you to generate a new coding sequence that, when translated using the specified <i>Genetic Code</i>, " +
                    "yields the same amino acid sequence. This allows you to optimize a sequence for synthesis and heterologous expression " +
                    "in a target organism. You can use this tool to either replace only rare codons (which the target organism may express poorly) " +
                    "or to match the usage of synonymous codons to the distribution from the specified target codon usage table. You can also specify " +
                    "a set of restriction enzymes to exclude from your result sequence.</html>";
        }
    }

    /**
     * Returns false when there are no CDS or ORF annotations at all, so the unselected-CDS warning
     * only appears when such annotations exist but none spans the whole sequence.
     */
    static boolean hasNoFullLengthAnnotation(SequenceDocument seq) {
        List<SequenceAnnotation> cdsAnnos = new ArrayList<>(SequenceUtilities.getAnnotationsOfType(seq, "CDS", true));
        cdsAnnos.addAll(SequenceUtilities.getAnnotationsOfType(seq, "ORF", true));
        if(cdsAnnos.isEmpty()) {
            return false;
        }
        for (SequenceAnnotation annotation : cdsAnnos) {
            if(isFullLengthAnnotation(annotation, seq)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Multi-interval annotations count as full length only if each interval is adjacent to the
     * previous one and the merged span runs from 0 to the sequence length. For example, [0,50) and
     * [50,120) on a 120-base sequence qualify.
     */
    private static boolean isFullLengthAnnotation(SequenceAnnotation annotation, SequenceDocument document) {
        if(annotation.getNumberOfIntervals() == 0) {
            return false;
        }
        Interval outer = null;
        if(annotation.getNumberOfIntervals() == 1) {
            outer = annotation.getInterval().asInterval();
        }else {
            Interval prev = null;
            for (SequenceAnnotationInterval i : annotation.getIntervals()) {
                Interval curr = i.asInterval();
                if(outer == null) {
                    outer = curr;
                    prev = outer;
                }else {
                    if(prev.isAdjacent(curr)) {
                        outer = new Interval(Math.min(outer.getMin(), curr.getMin()), Math.max(outer.getMaxExclusive(), curr.getMaxExclusive()));
                        prev = curr;
                    } else{
                        return false;
                    }
                }
            }
        }
        assert outer != null;
        return outer.getMin() == 0 && outer.getMaxExclusive() == document.getSequenceLength();
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }
        // Every custom motif is validated, and all errors are shown together in one dialog rather
        // than stopping at the first.
        if(customMotifsOption.getValue()) {
            List<String> errors = new ArrayList<>();
            for (Options options : otherMotifsOption.getValues()) {
                SpecifyMotifsOptions motifOptions = (SpecifyMotifsOptions)options;
                String error = motifOptions.validate();
                if(error != null) {
                    errors.add(motifOptions.getSequence() + ": " + error);
                }
            }
            if(!errors.isEmpty()) {
                String text =
                        "<html><b>" + (errors.size() > 1 ? "Some forbidden sequence motifs" : "One forbidden sequence motif") + " could not be used.</b><br/><br/>" +
                                String.join("<br/>", errors) +
                                "</html>";
                Dialogs.showMessageDialog(text, "Can't Optimize Codons", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }

        if(sequenceDocument != null) {

            // Warning if we are trying to optimize an unselected CDS annotation...
            if(selectionRange == null && sequenceDocument instanceof NucleotideSequenceDocument) {

                // More than ten whole sequences gets only the bulk warning, which skips the
                // per-sequence annotation scan.
                if(sequenceCount > 10){
                    return Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>A large number of entire sequences will be optimized.</b><br><br>" +
                                    "If you proceed, the entire length of each sequence will be optimized. If you intended to optimize regions of " +
                                    "one or more sequences, you should go back and select the regions you wish to optimize in the Sequence View, " +
                                    "then <i>Optimize Codons</i>.</html>",
                            "Optimizing Multiple Sequences", null, Dialogs.DialogIcon.INFORMATION, "CodonOptimization.ManyEntireSequences");
                }

                try {
                    if(SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY).stream()
                            .anyMatch(CodonOptimizationOptions::hasNoFullLengthAnnotation)) {
                        String sequences, number, prefix;
                        if(sequenceCount > 1) {
                            sequences = "sequences";
                            number = "contain";
                            prefix = "Multiple entire";
                        }else {
                            sequences = "sequence";
                            number = "contains";
                            prefix = "Entire";
                        }
                        String message = "<html><b>%s %s will be optimized without consideration of annotated " +
                                        "CDSs or ORFs.</b><br><br>" +
                                        "The %s you are optimizing %s CDS or ORF annotations, but they are not " +
                                        "selected. If you proceed the entire %s will be optimized.<br><br>" +
                                        "To optimize an annotation, click on the annotation in the Sequence View " +
                                        "to select it, then <i>Optimize Codons</i>.</html>";
                        return Dialogs.showContinueCancelDialogWithDontShowAgain(String.format(message,
                                prefix, sequences,
                                sequences, number, sequences),
                                "CDS Annotations Will Not Be Optimized",
                                null, Dialogs.DialogIcon.INFORMATION, "CodonOptimization.UnselectedCDSAnnos");
                    }else{
                        return true;
                    }
                } catch (DocumentOperationException e) {
                    // The validation callback cannot throw checked exceptions, so the failure is
                    // rethrown unchecked.
                    throw new RuntimeDocumentOperationException(e);
                }
            }

            // Checks for the selected regions or annotations
            if(isSelectedRegionMode()) {
                String counts = "";
                String methodVerb = this.isProtein ? "back translate" : "optimize";
                // Overlap and mixed-strand problems are collected into one message so the user
                // sees all reasons together.
                if (hasOverlappingIntervals(selectionRange, sequenceCount)) {
                    counts += "Selected intervals overlap and cannot be " + methodVerb + "d at the same time.<br><br>";
                }
                String nouns, they;
                List<SequenceAnnotation> selectedAnnotations = getSelectedAnnotations(selectionRange);
                if(selectedAnnotations.isEmpty()) {
                    nouns = "regions";
                    they = "these regions";
                }else {
                    if (sequenceDocument instanceof NucleotideSequenceDocument && hasMixedStrandAnnotations(selectionRange, sequenceCount)) {
                        counts += (selectedAnnotations.size() > 1 ? "At least one" : "The") +
                                " selected annotation contains intervals facing in opposite directions.<br><br>";
                    }
                    nouns = "annotation"+(selectedAnnotations.size()>1 ? "s" : "");
                    they = selectedAnnotations.size()>1?"these annotations":"this annotation";
                }
                if(!counts.equals("")){
                    String message = "<html><b>The currently selected %s can't be %sd.</b>" +
                            "<br/><br/>" +
                            "%s You can %s %s by first extracting the selection to a new document.</html>";
                    Dialogs.showMessageDialog(String.format(message, nouns, methodVerb, counts, methodVerb, they), "Can't Optimize Codons",
                            null, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
                if(!selectedAnnotations.isEmpty() && sequenceDocument instanceof NucleotideSequenceDocument) {
                    boolean hasTranslExcept = false;
                    boolean multiInterval = false;
                    for (SequenceAnnotation annotation : selectedAnnotations) {
                        multiInterval |= annotation.getNumberOfIntervals() > 1;
                        // An empty qualifier value means there is no translation exception.
                        hasTranslExcept |= annotation.getQualifierValue("transl_except").length() > 0;
                    }
                    boolean proceed = true;
                    if(hasTranslExcept) {
                        proceed = Dialogs.showContinueCancelDialogWithDontShowAgain(
                                "<b>Optimized sequence will ignore annotated translation exceptions.</b><br><br>Translation exceptions, specified with the <i>transl_except</i> property, will not be taken into account &ndash; " +
                                        "the inferred amino acid sequence will " +
                                        "be based solely on the selected genetic code. You may want to create a custom genetic code for your sequence.",
                                "Translation Exceptions Will Be Ignored", null, Dialogs.DialogIcon.INFORMATION, "CodonOptimization.TranslationExcept");
                    }
                    if(multiInterval) {
                        // Both dialogs can be shown, and continuing requires agreement to every
                        // one that appears.
                        proceed &= Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Motifs such as those indicating splice sites may not be preserved.</b><br><br>" +
                                "The selected annotation includes multiple intervals, which will be optimized as " +
                                "a contiguous sequence. If your sequence includes splice sites or other motifs that " +
                                "you wish to retain, you should check your sequence after optimization and manually edit " +
                                "if necessary, as the optimization algorithm does not consider these." +
                                "</html>", "Annotation With Multiple Intervals", null, Dialogs.DialogIcon.INFORMATION, "CodonOptimization.MultiIntervalAnnotation");
                    }
                    return proceed;
                }
            }
        }
        return true;
    }

    public String getSaveAsName() {
        return saveAsNameOption.getValue();
    }

    public boolean isSaveAsNewSequence() {
        // Outputs count as a new sequence when there is no output type choice (protein input,
        // where the option is null) or when the choice is disabled; only an enabled "annotate"
        // selection returns false.
        return outputTypeOption == null || !outputTypeOption.isEnabled() || outputTypeOption.getValue() == SAVE_NEW_SEQUENCE;
    }

    public GeneticCode getSourceGeneticCode() {
        return sourceGeneticCodeOption == null ? null : sourceGeneticCodeOption.getValue().getGeneticCode();
    }
    
    public GeneticCode getOverrideGeneticCode() {
        if(overrideGeneticCodeOption.getValue()){
            return targetGeneticCodeOption.getValue().getGeneticCode();
        }
        return null;
    }    
    
    public String getCodonUsageTablePath() {
        return codonUsageTableOption.getValueAsString();
    }

    public double getRareThreshold() {
        if (rareThresholdOption.isEnabled()) {
            return rareThresholdOption.getValue();
        }
        // With the threshold disabled, -Double.MAX_VALUE is returned so that no codon value can
        // fall below it and no codon is treated as rare.
        return -Double.MAX_VALUE;
    }

    public boolean isAdaptivenessThreshold() {
        return thresholdModeOption.getValue().equals(RELATIVE_ADAPTIVENESS);
    }

    public boolean isRareOnly() {
        return targetUsageOption.getValue().equals(RARE_ONLY);
    }
    
    void selectRareOnly() {
        targetUsageOption.setValue(RARE_ONLY);
    }    
    
    int getCopyCount() {
        if(createCopiesOption.getValue()){
            return numCopiesOption.getValue();
        }
        else {
            return 1;
        }
    }

    void setCopyCount(int copyCount) {
        // A copy count of 1 or less just turns copies off and leaves the previous number
        // unchanged.
        createCopiesOption.setValue(copyCount > 1);
        if (copyCount > 1) {
            numCopiesOption.setValue(copyCount);
        }
    }

    boolean isMaximizeDistanceEnabled() {
        // Maximize distance only applies to co-optimized copies, so it reads as false whenever
        // copy creation is off, whatever the checkbox holds.
        return createCopiesOption.getValue() ? maximizeDistanceOption.getValue() : false;
    }

    void setMaximizeDistance(boolean value) {
        maximizeDistanceOption.setValue(value);
    }

    void setEliminateRare(boolean eliminateRareCodons) {
        eliminateRareOption.setValue(eliminateRareCodons);
    }

    public boolean isAmbiguousSequence() {
        return targetUsageOption.getValue().equals(AMBIGUOUS_SEQUENCE);
    }
    
    public EnzymeSet getEnzymeSet(){
       return enzymeSetOption.getValue() ? enzymeOptions.getEnzymeSet() : null;
    }
    
    public Set<SequenceCharSequence> getForbiddenMotifs() throws DocumentOperationException {
        if(!customMotifsOption.getValue() && !restrictHomopolymersOption.getValue()) {
            return Collections.emptySet();
        }

        // A LinkedHashSet keeps the insertion order and drops duplicates, for example when a motif
        // equals its own reverse complement.
        Set<SequenceCharSequence> motifs = new LinkedHashSet<>();
        if(customMotifsOption.getValue()) {
            for (Options options : otherMotifsOption.getValues()) {
                SpecifyMotifsOptions motifOptions = (SpecifyMotifsOptions)options;
                motifs.addAll(motifOptions.getMotifs(false));
                if(motifOptions.isAlsoRc()) {
                    motifs.addAll(motifOptions.getMotifs(true));
                }
            }
        }
        if(restrictHomopolymersOption.getValue()) {
            // Each homopolymer limit becomes a forbidden run of that many identical bases. For
            // example, an A/T limit of 10 forbids "AAAAAAAAAA" and "TTTTTTTTTT".
            motifs.add(repeatBase("A", restrictATOption.getValue()));
            motifs.add(repeatBase("T", restrictATOption.getValue()));
            motifs.add(repeatBase("G", restrictGCOption.getValue()));
            motifs.add(repeatBase("C", restrictGCOption.getValue()));
        }
        return motifs;
    }

    private static SequenceCharSequence repeatBase(String base, int number) {
        return SequenceCharSequence.valueOf(Stream.generate(() -> base).limit(number).collect(Collectors.joining()));
    }

    void setSourceGeneticCode(GeneticCode gc) {
        sourceGeneticCodeOption.setValue(new GeneticCodeOption(gc == null ? defaultGeneticCode: gc));
    }

    void setTargetGeneticCode(GeneticCode gc) {
        overrideGeneticCodeOption.setValue(true);
        targetGeneticCodeOption.setValue(new GeneticCodeOption(gc));
    }

    boolean isSelectedRegionMode() {
        return regionOrSequenceOption.getValue().equals(selectedRegionValue);
    }

    int getRandomSeed() {
        // A fixed seed set by tests wins only while running under TestGeneious. Otherwise the
        // user's seed option is used, which falls back to its random disabled value when the seed
        // checkbox is off.
        if(TestGeneious.isRunningTest() && fixedSeed != null) {
            return fixedSeed;
        }
        if(seedOption == null) {
            return new Random().nextInt(Integer.MAX_VALUE);
        }
        return seedOption.getValue();
    }

    void selectRegionMode() {
        regionOrSequenceOption.setValue(selectedRegionValue);
    }

    void setCodonUsageTable(String name) {
        // Table names are stored with a ".cut" extension, which is appended if missing. For
        // example, "Ecoli" becomes "Ecoli.cut".
        if(!name.endsWith(".cut")) {
            name += ".cut";
        }
        codonUsageTableOption.getParentOptions().setStringValueOrCrash(codonUsageTableOption.getName(), name);
    }

    void setRareThreshold(double threshold) {
        rareThresholdOption.setValue(threshold);
    }

    void selectAdaptivenessThreshold() {
        thresholdModeOption.setValue(RELATIVE_ADAPTIVENESS);
    }

    void selectAnnotateOnly() {
        if (outputTypeOption != null) {
            // Annotate-only and save-as both need the nucleotide output choice. For protein input
            // the option is null and these setters leave the output type alone.
            assert (outputTypeOption.isEnabled());
            outputTypeOption.setValue(ANNOTATE_RESULTS);
        }
    }

    void setSaveAsName(String name) {
        if (outputTypeOption != null) {
            assert (outputTypeOption.isEnabled());
            outputTypeOption.setValue(SAVE_NEW_SEQUENCE);
        }
        saveAsNameOption.setValue(name);
    }

    void setRestrictHomopolymers(boolean restrict) {
        restrictHomopolymersOption.setValue(restrict);
    }

    void setOtherMotifs(List<String> motifs) {
        for (String motifString : motifs) {
            SpecifyMotifsOptions motifOptions;
            if(customMotifsOption.getValue()) {
                motifOptions = (SpecifyMotifsOptions)otherMotifsOption.addValue(true);
            }else {
                customMotifsOption.setValue(true);
                // When custom motifs are first switched on, the first existing motif entry is
                // filled instead of adding a new one, so the first string goes into that entry.
                // Later strings are added as new entries because the flag is then true.
                motifOptions = (SpecifyMotifsOptions)otherMotifsOption.getValues().iterator().next();
            }
            motifOptions.setSequence(motifString);
        }
    }

    void setEnzymeSet(EnzymeSet enzymeSet) {
        if(enzymeSet == null || enzymeSet.isEmpty()){
            enzymeSetOption.setValue(false);
        }else{
            enzymeSetOption.setValue(true);
            // The enzyme set is applied through ThreadUtilities, which runs it now or later
            // depending on the calling thread. Callers should not rely on getEnzymeSet reflecting
            // it straight away.
            ThreadUtilities.invokeNowOrLater(() -> enzymeOptions.setEnzymeSet(enzymeSet));
        }
    }
}
