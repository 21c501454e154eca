/*
 * Defines the option panels for evaluating CRISPR editing results and gives typed access to the
 * chosen values. The constructor builds four child panels (reference sequence, variants of
 * interest, variant analysis, sequencing error handling) and one advanced top-level maximum gap
 * size. Listeners keep related controls consistent: the chosen reference document decides whether
 * the selected-region choice is enabled, and the region choice decides which Sanger warning labels
 * are visible. resolveFrame turns the chosen translation frame into a codon offset and a reference
 * interval, reading a single forward CDS annotation in "By CDS" mode. The help text is assembled
 * from static string builders that share HTML wrapping helpers.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class EvaluateCrisprResultsOptions extends Options {
    /**
     * Defaults to on; collapseReadsConfidence is set to depend on this checkbox.
     */
    private final BooleanOption collapseReads;
    private final IntegerOption collapseReadsConfidence;
    private final RadioOption<OptionValue> variantsRegion;
    private final DoubleOption minVariantFrequency;
    private final ComboBoxOption<OptionValue> translationFrame;
    /**
     * Null when the options are built as general options, so every use must allow for a missing
     * reference selector.
     */
    private final DocumentSelectionOption referenceSequence;
    /**
     * Null unless the debugging preference is set; read only through
     * isFlagReadsInsteadOfCollapsing.
     */
    private final BooleanOption flagReadsInsteadOfCollapsing;
    private final StringOption annotationName;
    private final IntegerOption maxGapSizeOption;

    /**
     * The text is concatenated as given; none of these helpers escape HTML characters.
     */
    private static String wrapInItalics(String text) {
        return "<i>" + text + "</i>";
    }

    private static String wrapInBold(String text) {
        return "<b>" + text + "</b>";
    }

    private static String wrapInHtml(String text) {
        return "<html>" + text + "</html>";
    }

    /**
     * Returns null when the options are valid, or an error message otherwise. With no document
     * chosen, the option's own help text is used as the error message. General options have no
     * reference selector and always pass.
     */
    @Override
    public String verifyOptionsAreValid() {
        if(referenceSequence != null && referenceSequence.getDocuments().isEmpty()) {
            return referenceSequence.getHelp();
        }
        return null;
    }

    /**
     * Precondition: built with isGeneralOptions false, because referenceSequence is otherwise
     * null. Iterables.getOnlyElement throws if the selection is empty or holds more than one
     * document.
     */
    public AnnotatedPluginDocument getReferenceDocument() {
        return Iterables.getOnlyElement(referenceSequence.getDocuments());
    }

    /**
     * Pairs a codon offset from the start of the reference (0, 1 or 2) with the reference range
     * that the translation applies to.
     */
    public static class FrameInterval {
        int frameOffset;
        Interval interval;
        public FrameInterval(int frameOffset, Interval interval) {
            this.frameOffset = frameOffset;
            this.interval = interval;
        }

        /**
         * Uses the whole reference, from 0 to its length, as the range.
         */
        public FrameInterval(int frameOffset, NucleotideSequenceDocument sequence) {
            this(frameOffset, new Interval(0, sequence.getSequenceLength()));
        }
    }

    /**
     * Frame 1, 2 and 3 map to offsets 0, 1 and 2 over the whole reference. "By CDS" derives the
     * offset and range from the only CDS that has intervals. It throws DocumentOperationException
     * if the CDS is multi-interval or reverse directed, or if more than one CDS is present.
     */
    public FrameInterval resolveFrame(NucleotideSequenceDocument referenceSequence) throws DocumentOperationException {
        OptionValue value = translationFrame.getValue();
        if(value.equals(frame1)) {
            return new FrameInterval(0, referenceSequence);
        }
        else if(value.equals(frame2)) {
            return new FrameInterval(1, referenceSequence);
        }
        else if(value.equals(frame3)) {
            return new FrameInterval(2, referenceSequence);
        } else if(value.equals(frameByCds)) {
            List<SequenceAnnotation> cds = SequenceUtilities.getAnnotationsOfType(referenceSequence, "CDS", true);
            FrameInterval frame = null;
            for (SequenceAnnotation annotation : cds) {
                // Checked before the interval is read, so a split CDS is rejected rather than
                // having only its first interval used.
                if(annotation.getNumberOfIntervals() > 1) {
                    throw new DocumentOperationException("Multi-interval CDS annotations are not supported for determining the frame. Please select a specific frame in the options");
                }
                // CDS annotations without intervals are skipped and do not count toward the
                // single-CDS check.
                if(annotation.getIntervals().size() > 0) {
                    SequenceAnnotationInterval interval = annotation.getInterval();
                    if(interval.getDirection().isDirectedLeft()) {
                        throw new DocumentOperationException("Reverse directed CDS annotations are not supported for determining the frame. Please reverse complement your reference sequence first");
                    }
                    int start = interval.getMinimumIndex() - 1; // the minimum index is 1 based
                    int codonStart = annotation.getCodonStart();
                    // A positive codon start shifts the reading start. For example, a minimum
                    // index of 11 gives start 10, a codon start of 2 makes it 11, and floorMod(11,
                    // 3) gives frame offset 2.
                    if(codonStart > 0) {
                        start += codonStart - 1;
                    }
                    // The check runs only when a second CDS with an interval is reached, so the
                    // first one is always accepted.
                    if(frame != null) {
                        throw new DocumentOperationException("Multiple CDS annotations are present on reference sequence. Please limit the reference sequence to a single gene.");
                    }
                    // floorMod keeps the offset in 0..2 even for a negative start (for example, -1
                    // gives 2). The CDS range is clipped to the bounds of the reference.
                    frame = new FrameInterval(Math.floorMod(start, 3), interval.asInterval().clipToRange(0, referenceSequence.getSequenceLength()));
                }
            }
            // With no usable CDS, falls back to frame 1 over the whole reference, as the "By CDS"
            // description states.
            return frame != null ? frame : new FrameInterval(0, referenceSequence);
        } else {
            // Reached only if the combo box holds a value other than the four frame constants.
            throw new IllegalStateException("value="+value);
        }
    }

    /**
     * These are instance fields because withinSelectedRegionOption's enabled state is set per
     * options object. Field initializers run before the constructor body, so the values exist when
     * the constructor uses them.
     */
    private final OptionValue withinCutSiteOption = new OptionValue("cutSiteWindow", "Within");
    private final OptionValue withinEntireRefSeqOption = new OptionValue("entireRefSeq", "Within entire range covered by reads");
    private final OptionValue withinSelectedRegionOption = new OptionValue("selectedRegion", "Within selected region");
    private final OptionValue withinAnnotatedRegionOption = new OptionValue("annotatedRegion", "Within annotation named:");

    /**
     * Minimum 3, default 50. It counts bp around the probable cut site and is used only with the
     * cut-site choice.
     */
    private IntegerOption regionOfInterestSize;

    /**
     * Shared, stateless values. The combo box stores one of them, and resolveFrame identifies the
     * choice with equals.
     */
    private static final OptionValue frameByCds = new OptionValue("0", "By CDS Annotation", "In frame with a CDS annotation, or in frame 1 if no CDS is present");
    private static final OptionValue frame1 = new OptionValue("1", "Frame 1");
    private static final OptionValue frame2 = new OptionValue("2", "Frame 2");
    private static final OptionValue frame3 = new OptionValue("3", "Frame 3");


    /**
     * selectedNucleotideSequence may be null and, if given, becomes the preselected reference.
     * isGeneralOptions leaves out the reference selector entirely. allowSelectedRegion gates the
     * selected-region choice. hasSangerSequences adds the Sanger-specific notes and warnings.
     */
    public EvaluateCrisprResultsOptions(boolean allowSelectedRegion, final AnnotatedPluginDocument selectedNucleotideSequence, boolean isGeneralOptions, boolean hasSangerSequences) {
        Options referenceSequenceOptions = new Options(this.getClass());
        // Preselects the document chosen with the reads, or an empty selection when there is none.
        DocumentSelectionOption.FolderOrDocuments options = selectedNucleotideSequence != null ? new DocumentSelectionOption.FolderOrDocuments(selectedNucleotideSequence) : DocumentSelectionOption.FolderOrDocuments.EMPTY;
        referenceSequence = isGeneralOptions ? null : referenceSequenceOptions.addDocumentSelectionOption("referenceSequence", "Reference Sequence:", options,
                DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, Collections.<DocumentType>emptyList(), false, Collections.emptyList());
        if(referenceSequence != null) {
            if (selectedNucleotideSequence != null) {
                // Runs before the change listener is added, so it does not fire that listener. The
                // initial enabled state is set later in the constructor.
                referenceSequence.setValue(options);
            }
            referenceSequence.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // "Within selected region" is offered only if it is allowed and the reference
                    // is exactly the preselected document. The selection must equal a one-element
                    // list holding that document, so choosing another document, or several,
                    // disables it.
                    withinSelectedRegionOption.setEnabled(allowSelectedRegion && referenceSequence.getDocuments().equals(Collections.singletonList(selectedNucleotideSequence)));
                }
            });
            referenceSequence.setHelp(wrapInHtml(getReferenceSequenceHelp()));
        }
        this.addChildOptions("referenceSequenceOptions", "Reference Sequence", "", referenceSequenceOptions);
        // An anonymous subclass, so this panel's help shows the read trimming explanation instead
        // of the generic help.
        Options variantOptions = new Options(this.getClass()) {
            @Override
            public String getOptionsHelp() {
                return EvaluateCrisprResultsOptions.wrapInHtml(EvaluateCrisprResultsOptions.getReadsTrimmingHelp(true));
            }
        };
        if (hasSangerSequences) {
            variantOptions.addLabelWithIcon("Note: Sanger sequences with heterozygous indels are not supported", StandardIcons.info.getIcons());
        }

        // Sets the starting state directly, because the listener above runs only on later changes
        // to the reference.
        withinSelectedRegionOption.setEnabled(allowSelectedRegion);

        List<OptionValue> allOptionValues = Arrays.asList(withinCutSiteOption, withinAnnotatedRegionOption, withinEntireRefSeqOption, withinSelectedRegionOption);
        // There are four choices and "Within" (cut-site window) is the default. The options placed
        // to its right complete each choice's label.
        variantsRegion = variantOptions.addRadioOption("variantsRegion", "Identify variants", allOptionValues, withinCutSiteOption, Alignment.VERTICAL_ALIGN);
        variantsRegion.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        regionOfInterestSize = variantOptions.addIntegerOption("regionOfInterestSize", "", 50, 3, Integer.MAX_VALUE);
        regionOfInterestSize.setIncrement(5);
        regionOfInterestSize.setPreferredWidthForNumberOfDigits(4);
        // Ties the size field to the cut-site choice, so it reads "Within [50] bp of probable cut
        // site" together with the label below.
        variantsRegion.addDependent(withinCutSiteOption, regionOfInterestSize, true);

        variantsRegion.addLayoutDependent(withinCutSiteOption, variantOptions.addLabel("bp of probable cut site"));

        annotationName = variantOptions.addStringOption("annotationName", "", "Target");
        annotationName.setNumberOfColumns(10);
        annotationName.setDescription("The name of an annotation which occurs exactly once on the reference sequence.");
        // Ties the annotation name field, default "Target", to the "Within annotation named:"
        // choice.
        variantsRegion.addDependent(withinAnnotatedRegionOption, annotationName, true);

        LabelOption abiHeteroIndelCutSiteWarning;
        LabelOption abiHeteroIndelWholeSequenceWarning;
        LabelOption spacer;
        // The warning labels and spacer exist only with Sanger input. Otherwise they stay null,
        // and the listener below checks for that.
        if(hasSangerSequences) {
            abiHeteroIndelCutSiteWarning = variantOptions.addLabelWithIcon("Probable cut site detection may not work well with Sanger sequences", StandardIcons.info.getIcons());
            abiHeteroIndelWholeSequenceWarning = variantOptions.addLabelWithIcon("Finding variants in the full region covered may not work well with Sanger sequences", StandardIcons.info.getIcons());
            spacer = variantOptions.addLabel(" ");
        } else {
            abiHeteroIndelCutSiteWarning = null;
            abiHeteroIndelWholeSequenceWarning = null;
            spacer = null;
        }
        // Final copies captured by the anonymous listener.
        final LabelOption abiHeteroIndelCutSiteWarningFinal = abiHeteroIndelCutSiteWarning;
        final LabelOption abiHeteroIndelWholeSequenceWarningFinal = abiHeteroIndelWholeSequenceWarning;
        final LabelOption spacerFinal = spacer;
        // Shows the cut-site warning only for the cut-site choice and the whole-range warning only
        // for the entire-range choice. Otherwise it shows a blank spacer, so the panel keeps one
        // line in that place.
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(abiHeteroIndelCutSiteWarningFinal != null) {
                    abiHeteroIndelCutSiteWarningFinal.setVisible(isWithinCutSiteWindow());
                }
                if(abiHeteroIndelWholeSequenceWarningFinal != null) {
                    abiHeteroIndelWholeSequenceWarningFinal.setVisible(isWithinEntireRefSeq());
                }
                if(spacerFinal != null) {
                    spacerFinal.setVisible(!isWithinEntireRefSeq() && !isWithinCutSiteWindow());
                }
            }
        };
        variantsRegion.addChangeListener(listener);
        // Applied once by hand so visibility matches the default region choice before any user
        // change.
        listener.objectChanged();
        variantOptions.addLabel(" ");
        variantOptions.beginAlignHorizontally();
        BooleanOption minimumVariantFrequencyCheckbox = variantOptions.addBooleanOption("useMinVariantFrequency", "Minimum variant frequency:", true);
        // A percentage from 0 to 100, default 0.5, stepping by 0.5.
        minVariantFrequency = variantOptions.addDoubleOption("minVariantFrequency", "", 0.5, 0, 100);
        minVariantFrequency.setHelp(getMinVariantFrequencyHelp());
        minVariantFrequency.setIncrement(0.5);
        minVariantFrequency.setUnits("%");
        minVariantFrequency.setPreferredWidth(80);
        minimumVariantFrequencyCheckbox.addDependent(minVariantFrequency, true);
        // While the checkbox is cleared, the field is set to report 0.0, i.e. a 0% minimum.
        minVariantFrequency.setDisabledValue(0.0);
        variantOptions.endAlignHorizontally();

        this.addChildOptions("variantsOfInterest", "Variants of Interest", "", variantOptions);


        Options variantAnalysisOptions = new Options(this.getClass());
        // Defaults to "By CDS", so resolveFrame reads the CDS unless the user picks a fixed frame.
        translationFrame = variantAnalysisOptions.addComboBoxOption("translationFrame", "Translation Frame:", Arrays.asList(frameByCds, frame1, frame2, frame3), frameByCds);
        translationFrame.setHelp(wrapInHtml(getTranslationFrameHelp()));
        this.addChildOptions("variantAnalysis", "Variant Analysis", "", variantAnalysisOptions);

        Options errorOptions = new Options(this.getClass());
        collapseReads = errorOptions.addBooleanOption("collapseReads", "Collapse sequencing errors with confidence", true);
        // A log-scale confidence from -1000 to 1000. 0 collapses at a greater than 50% chance of a
        // sequencing error. Positive values collapse less and negative values collapse more, with
        // ±10 meaning 90% confidence and ±20 meaning 99%.
        collapseReadsConfidence = errorOptions.addIntegerOption("collapseReadsConfidence", "", 0, -1000, 1000);
        collapseReadsConfidence.setIncrement(5);
        collapseReadsConfidence.setPreferredWidthForNumberOfDigits(4);
        collapseReadsConfidence.setHelp(wrapInHtml(getCollapseReadsHelp()));
        collapseReads.addDependent(collapseReadsConfidence, true, true);
        // Shown only when the debugging preference is true, and off by default otherwise.
        if(UserEditablePreferences.getBooleanSettingIfNotPresent("AnalyzeCrisprEditingResults.showDebuggingOptions", false)) {
            flagReadsInsteadOfCollapsing = errorOptions.addBooleanOption("flagReadsInsteadOfCollapsing", "Flag reads instead of collapsing (debugging option)", false);
            flagReadsInsteadOfCollapsing.setSpanningComponent(true);
        } else {
            flagReadsInsteadOfCollapsing = null;
        }
        this.addChildOptions("errorHandling", "Sequencing Error Handling", "", errorOptions);

        // An advanced top-level option, default 100 and no upper bound besides Integer.MAX_VALUE.
        // Its help says larger values detect larger deletions at a performance cost.
        maxGapSizeOption = addIntegerOption("maxGapSizeOption", "Maximum gap size", 100, 0, Integer.MAX_VALUE);
        maxGapSizeOption.setAdvanced(true);
        maxGapSizeOption.setHelp("Increasing the maximum gap size will allow detection of larger deletions, but will impact the performance of this operation");

    }

    /**
     * Returns the value as a percentage (0 to 100), not as a fraction.
     */
    public double getMinVariantFrequency() {
        return minVariantFrequency.getValue();
    }

    public boolean getCollapseReads() {
        return collapseReads.getValue();
    }

    public int getCollapseReadsConfidence() {
        return collapseReadsConfidence.getValue();
    }

    public void setCollapseReadsConfidence(int newValue) {
        collapseReadsConfidence.setValue(newValue);
    }

    /**
     * The four region predicates compare against this object's own option values, so exactly one
     * of them is true at a time.
     */
    public boolean isWithinSelectedRegion() {
        return variantsRegion.getValue().equals(withinSelectedRegionOption);
    }

    public boolean isWithinEntireRefSeq() {
        return variantsRegion.getValue().equals(withinEntireRefSeqOption);
    }

    public boolean isWithinCutSiteWindow() {
        return variantsRegion.getValue().equals(withinCutSiteOption);
    }

    public boolean isWithinAnnotatedRegion() {
        return variantsRegion.getValue().equals(withinAnnotatedRegionOption);
    }

    /**
     * Throws IllegalStateException unless the annotated-region choice is selected, so callers
     * check isWithinAnnotatedRegion first.
     */
    public String getAnnotationName() {
        if(!isWithinAnnotatedRegion()) {
            throw new IllegalStateException();
        }
        return annotationName.getValue();
    }

    /**
     * Sets both the region choice and the name, so a later getAnnotationName call will not throw.
     */
    public void selectAnnotatedRegion(String regionName) {
        variantsRegion.setValue(withinAnnotatedRegionOption);
        annotationName.setValue(regionName);
    }

    public int getRegionOfInterestSize() {
        return (Integer)regionOfInterestSize.getValue();
    }

    public void setRegionOfInterestSize(int value) {
        regionOfInterestSize.setValue(value);
    }

    public int getMaxGapSize() {
        return (Integer)maxGapSizeOption.getValue();
    }

    /**
     * The sections are concatenated unwrapped and the whole text gets a single html wrapper. The
     * trimming help is requested in its HTML form so its line breaks are <br> tags.
     */
    private static String buildOptionsHelp() {
        return wrapInHtml(getIdentifyVariantsHelp() + "<br><br>"
                + wrapInBold("Reference Sequence") + "<br><br>" + getReferenceSequenceHelp() +
                "<br><br>" + wrapInBold("Variants Region") + "<br><br>" + getReadsTrimmingHelp(true) +
                "<br><br>" + wrapInBold("Minimum Variant Frequency") + "<br><br>" + getMinVariantFrequencyHelp() +
                "<br><br>" + wrapInBold("Translation Frame") + "<br><br>" + getTranslationFrameHelp() +
                "<br><br>" + wrapInBold("Collapsing Reads") + "<br><br>" + getCollapseReadsHelp() +
                "<br><br>The alignment produced will contain statistics in its description as well as in the info tab." +
                "<br><br>" + getAlgorithmOverview()
        );
    }

    @Override
    public String getOptionsHelp() {
        return buildOptionsHelp();
    }

    private static String getReferenceSequenceHelp() {
        return "Select the reference sequence to align the reads to and call variants against. " +
                "You can either select it from the options, or select it together with the reads " +
                "prior to showing the options." +
                "<br><br>The reference sequence should consist of a short region of similar length to the reads." +
                "<br><br>Workflows: The reference sequence option is not available from workflows. " +
                "If this operation is included in a workflow, the reference sequence must be provided as input to the workflow. " +
                "Or you can insert it into the workflow using the 'Add document chosen when running workflow' option.";
    }

    private static String getMinVariantFrequencyHelp() {
        return "The minimum variant frequency setting is used to exclude low frequency variants from the results produced. Reported frequencies of variants retained will be unchanged. i.e. the frequencies will be a percentage of both filtered and unfiltered variants.";
    }

    private static String getTranslationFrameHelp() {
        return "The translation frame is used for calculating variant effects on the protein. " +
                "Each sequence in the alignment is classified as either " + wrapInItalics("No nucleotide variant") + ", " +
                wrapInItalics("Frame shift") + ", " + wrapInItalics("In frame stop codon") + ", " +
                wrapInItalics("In frame protein variant") + ", " + wrapInItalics("In frame silent variant") +
                ". The genetic code is obtained from the reference sequence properties which can be set " +
                "in the " + wrapInItalics("Info") + " tab or " + wrapInItalics("Sequence View") + ".";
    }

    private static String getCollapseReadsHelp() {
        return "Most of the time we can have reasonable confidence whether or not a rare variant is likely due " +
                "to sequencing error and either correctly collapse it into the cluster it belongs to or correctly keep " +
                "it separate.<p/>This setting controls what to do in borderline cases.<ul>" +
                "<li>If this value is 0, then reads will be collapsed (combined into a single cluster) if there is greater than a 50% chance " +
                "the variant is due to a sequencing error.</li>" +
                "<li>A positive value for this setting will err on the side of not collapsing reads so that true rare variants " +
                "are unlikely to be excluded from the final results.</li>" +
                "<li>A negative value for this setting will err on the side of collapsing reads " +
                "so that variants which are not real are unlikely to appear in the final results.</li>" +
                "</ul><p/>" +
                "The value is log scale, so a value of +10 (or -10) means reads are collapsed (or not collapsed) with 90% confidence it is correct to do so, " +
                "\u00b120 means 99% confidence, \u00b130 means 99.9% confidence." +
                "<p/>" +
                "Confidence scores for collapsing sequencing errors are calculated in context of the cluster for which it is to be merged. " +
                "For example, if a read has a single site which differs with a quality score of Q20 (1% chance of being an incorrect base call) and that read is 100bp long, then it\u2019s reasonable to assume this variant is a sequencing error variant because we\u2019d expect there to be one such error over a 100bp sequence (1&#47;(10*100)). If this variant position had a Q30 score (0.1% chance of being wrong), then there is only a 10% chance of an error in a 100bp sequence (1&#47;(1000*100bp)). Therefore, taken as is, it\u2019s not likely to be a sequencing error. However, if the main cluster has 10 identical sequences, then in this context it becomes reasonable to assume it is a sequencing error because we\u2019d expect one out of ten 100bp sequences to have a Q30 error (1&#47;(1000*100bp*10sequences)). That said, if there were just two such reads (two reads with an identical difference from the main cluster at Q30) the Q-score for this variant position would jump to 60 (1 in 1,000,000 chance of error). Thus, it would take at least 10,000 identical reads in the main cluster before this would be considered an error." +
                "<p/>" +
                "Turning off this setting is " +
                "equivalent to using a large positive value. For sequencing reads without Phred quality scores, each base is assumed to have quality score of 20 (99% confidence)";
    }

    /**
     * wantHtml picks <br><br> or a blank line between the two paragraphs. The percentage comes
     * from EvaluateCrisprResults.readsCoveringRangePercent, so the text follows that value.
     */
    public static String getReadsTrimmingHelp(boolean wantHtml) {
        return "Only the portion of each read which spans the specified region of interest will be used for variant calling." + (wantHtml ? "<br><br>" : "\n\n") +
                "Reads will be entirely excluded from variant calling if they match poorly on the ends of the reference sequence range matched by "
                + EvaluateCrisprResults.readsCoveringRangePercent + "% of reads. See the algorithm overview for details.";
    }

    public static String getIdentifyVariantsHelp() {
        return "Identifies frequencies of common variants resulting from using CRISPR by mapping reads to the target sequence.";
    }

    /**
     * Returns an HTML fragment without an html wrapper; buildOptionsHelp adds the wrapper.
     */
    public static String getAlgorithmOverview() {
        return wrapInBold("Algorithm Overview") +
                "<ol>" +
                "<li>Each read is aligned to the reference sequence and trimmed such at no more than 2 out of 10 bp at either end mismatch. " +
                "They are then further trimmed to ensure that no more than 50% of bases of shorter lengths mismatch. " +
                "This is to filter out primers on the ends of sequences and reads which have poor quality on either end " +
                "so that they don't interfere with variant calling.</li>" +
                "<li>A range within the reference sequence is identified which is covered by "
                + EvaluateCrisprResults.readsCoveringRangePercent + "% of the trimmed reads which map. Only the region of reads which map within " +
                "this region are considered for the remaining steps.</li>" +
                "<li>If the variants region of interest in the options specifies to use a region within a " +
                "specified number of bp of the cut site, the region of interest is calculated as follows" +
                "<ol type=a>" +
                "<li>Reads are sampled randomly, taking the intersection of the range of variants within " +
                "those reads until it converges to a small range.</li>" +
                "<li>Repeat the above step 100 times.</li>" +
                "<li>The ranges converged on are sorted by decreasing frequency.</li>" +
                "<li>Take the union of the " +
                "most frequent ranges until that covers 1/6 of the region of interest size, but also " +
                "include ranges with frequency over 1/5 of the highest frequency as long as the " +
                "combined range does not exceed 3/4 of the region of interest size.</li>" +
                "<li>The full region of interest is centered on this range.</li>" +
                "</ol></li>" +
                "<li>Read alignments are trimmed to the region of interest, and collapsed into identical clusters. " +
                "This means that reads which only differ from each other outside of the region of interest will be " +
                "considered identical.</li>" +
                "<li>Clusters are sorted by decreasing frequency, and lower frequency clusters are merged into " +
                "higher frequency clusters if it is likely the lower frequency cluster came from the higher " +
                "frequency cluster due to sequencing error. Only substitution errors are considered during " +
                "this merging process. Indel sequencing errors are never collapsed.</li>" +
                "</ol>";
    }

    /**
     * False when the debugging option was not created, so callers need not check for null.
     */
    public boolean isFlagReadsInsteadOfCollapsing() {
        return flagReadsInsteadOfCollapsing != null && flagReadsInsteadOfCollapsing.getValue();
    }
}
