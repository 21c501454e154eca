/*
 * Builds the settings form for evaluating CRISPR editing results and reads its values back for the
 * analysis. The constructor adds four child groups in a fixed order: reference sequence, variants
 * of interest, variant analysis and sequencing error handling. It attaches listeners that enable
 * the selected-region choice and show or hide Sanger warning labels as choices change. Accessors
 * return the current option values, and computeReadingFrame turns the translation-frame choice, or
 * the reference's CDS annotations, into a 0-based frame. The same static help-text builders feed
 * both the tooltips on single options and the full help page returned by getOptionsHelp.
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

public class EvaluateCrisprResultsOptions extends Options {
    /**
     * Every option field below is created by the constructor. referenceSequenceOption and
     * flagReadsOption may be left null, and the accessors that read them must cope with that.
     */
    private final BooleanOption collapseReadsOption;
    private final IntegerOption collapseReadsConfidenceOption;
    private final RadioOption<OptionValue> variantsRegionOption;
    private Options.IntegerOption regionOfInterestSizeOption;
    private final Options.DoubleOption minVariantFrequencyOption;
    private final ComboBoxOption<OptionValue> translationFrameOption;
    private final DocumentSelectionOption referenceSequenceOption;
    private final BooleanOption flagReadsOption;
    private final Options.StringOption annotationNameOption;

    /**
     * These are instance fields because the listener changes selectedRegionValue's enabled state;
     * a static value would share that state across every form built from this class.
     */
    private final OptionValue withinCutSiteValue = new OptionValue("cutSiteWindow", "Within");
    private final OptionValue entireRefSeqValue = new OptionValue("entireRefSeq", "Within entire range covered by reads");
    private final OptionValue selectedRegionValue = new OptionValue("selectedRegion", "Within selected region");
    private final OptionValue annotatedRegionValue = new OptionValue("annotatedRegion", "Within annotation named:");

    /**
     * The keys "0" to "3" are not read as numbers anywhere here. computeReadingFrame matches these
     * values by equality, so renaming a key does not change the frame it maps to.
     */
    private static final OptionValue byCdsAnnotationValue = new OptionValue("0", "By CDS Annotation", "In frame with a CDS annotation, or in frame 1 if no CDS is present");
    private static final OptionValue frame1Value = new OptionValue("1", "Frame 1");
    private static final OptionValue frame2Value = new OptionValue("2", "Frame 2");
    private static final OptionValue frame3Value = new OptionValue("3", "Frame 3");

    /**
     * When isGeneralOptions is true the form has no reference sequence option.
     * selectedNucleotideSequence, when non-null, becomes the initial reference and is the only
     * document for which the selected-region choice can be enabled.
     */
    public EvaluateCrisprResultsOptions(boolean allowSelectedRegion, final AnnotatedPluginDocument selectedNucleotideSequence, final boolean isGeneralOptions, boolean hasSangerSequences) {
        Options resultsOptions = new Options(this.getClass());

        // With no preselected sequence the selection starts as EMPTY, so verifyOptionsAreValid
        // rejects the form until the user picks a reference.
        DocumentSelectionOption.FolderOrDocuments currentSelection = selectedNucleotideSequence != null ? new DocumentSelectionOption.FolderOrDocuments(selectedNucleotideSequence) :
                DocumentSelectionOption.FolderOrDocuments.EMPTY;
        if(isGeneralOptions) {
            referenceSequenceOption = null;
        } else {
            referenceSequenceOption = resultsOptions.addDocumentSelectionOption("referenceSequence",
                    "Reference Sequence:", currentSelection, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, Collections.emptyList(),
                    false, Collections.emptyList()
            );
            if (selectedNucleotideSequence != null) {
                referenceSequenceOption.setValue(currentSelection);
            }
            // Re-evaluated whenever the chosen reference changes. The selected region only makes
            // sense on the sequence that was selected beforehand, so choosing any other document
            // disables that radio value.
            referenceSequenceOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // The list must equal exactly the single preselected document. An empty list,
                    // a different document or several documents all disable it, as does
                    // allowSelectedRegion being false.
                    selectedRegionValue.setEnabled(allowSelectedRegion && referenceSequenceOption.getDocuments().equals(Collections.singletonList(selectedNucleotideSequence)));
                }
            });
            referenceSequenceOption.setHelp(html(getReferenceSequenceHelp()));
        }
        // The group is added even in general options, where it then holds no reference option.
        addChildOptions("referenceSequenceOptions", "Reference Sequence", "", resultsOptions);

        // An anonymous subclass, so that the help button of this group shows the trimming
        // explanation instead of the default options help.
        Options variantsOfInterestOptions = new Options(this.getClass()) {
            @Override
            public String getOptionsHelp() {
                return html(getTrimmingHelp(true));
            }
        };
        if(hasSangerSequences) {
            variantsOfInterestOptions.addLabelWithIcon("Note: Sanger sequences with heterozygous indels are not supported", StandardIcons.info.getIcons());
        }
        // Sets the initial state before any reference change. The listener above only runs on
        // later changes, so without this line the value would start enabled even when
        // allowSelectedRegion is false.
        selectedRegionValue.setEnabled(allowSelectedRegion);
        // The cut-site window is the default choice. The radio values are laid out vertically,
        // with each value's dependent option placed to its right.
        variantsRegionOption = variantsOfInterestOptions.addRadioOption("variantsRegion", "Identify variants", Arrays.asList(withinCutSiteValue, annotatedRegionValue, entireRefSeqValue, selectedRegionValue), withinCutSiteValue, Options.Alignment.VERTICAL_ALIGN);
        variantsRegionOption.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);
        // Window size in bp around the probable cut site: default 50, minimum 3, no practical
        // upper limit. It is only active while the cut-site value is chosen.
        regionOfInterestSizeOption = variantsOfInterestOptions.addIntegerOption("regionOfInterestSize", "", 50, 3, Integer.MAX_VALUE);
        regionOfInterestSizeOption.setIncrement(5);
        regionOfInterestSizeOption.setPreferredWidthForNumberOfDigits(4);
        variantsRegionOption.addDependent(withinCutSiteValue, regionOfInterestSizeOption, true);
        variantsRegionOption.addLayoutDependent(withinCutSiteValue, variantsOfInterestOptions.addLabel("bp of probable cut site"));

        // Defaults to "Target". The description tells the user the annotation must occur exactly
        // once, but this class does not check it.
        annotationNameOption = variantsOfInterestOptions.addStringOption("annotationName", "", "Target");
        annotationNameOption.setNumberOfColumns(10);
        annotationNameOption.setDescription("The name of an annotation which occurs exactly once on the reference sequence.");
        variantsRegionOption.addDependent(annotatedRegionValue, annotationNameOption, true);
        // These three stay null unless Sanger sequences are present. The listener below tests each
        // one for null before using it.
        LabelOption sangerProbableCutSiteLabel = null;
        LabelOption sangerWholeReferenceLabel = null;
        Option sangerLabelSpacer = null;
        if(hasSangerSequences) {
            sangerProbableCutSiteLabel = variantsOfInterestOptions.addLabelWithIcon("Probable cut site detection may not work well with Sanger sequences", StandardIcons.info.getIcons());
            sangerWholeReferenceLabel = variantsOfInterestOptions.addLabelWithIcon("Finding variants in the full region covered may not work well with Sanger sequences", StandardIcons.info.getIcons());
            sangerLabelSpacer = variantsOfInterestOptions.addLabel(" ");
        }

        // Copied into final locals so the anonymous listener can capture them; the originals are
        // reassigned in the if block above.
        final LabelOption sangerProbableCutSiteLabelFinal = sangerProbableCutSiteLabel;
        final LabelOption sangerWholeReferenceLabelFinal = sangerWholeReferenceLabel;
        final Option spacerLabel = sangerLabelSpacer;
        // Shows each Sanger warning only next to the region choice it concerns. The blank spacer
        // takes the place of the warnings when neither applies. For example, choosing the
        // annotated region hides both labels and shows the spacer.
        SimpleListener variantsRegionListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(sangerProbableCutSiteLabelFinal != null) {
                    sangerProbableCutSiteLabelFinal.setVisible(isCutSiteWindow());
                }
                if(sangerWholeReferenceLabelFinal != null) {
                    sangerWholeReferenceLabelFinal.setVisible(isEntireRefSeq());
                }
                if(spacerLabel != null) {
                    spacerLabel.setVisible(!isEntireRefSeq() && !isCutSiteWindow());
                }
            }
        };
        variantsRegionOption.addChangeListener(variantsRegionListener);
        // Called once by hand so label visibility matches the default choice, since change
        // listeners fire only on later changes.
        variantsRegionListener.objectChanged();

        variantsOfInterestOptions.addLabel(" ");

        variantsOfInterestOptions.beginAlignHorizontally();
        // The checkbox starts ticked and controls whether the frequency field beside it is
        // enabled.
        BooleanOption minVariantFrequencyCheckOption = variantsOfInterestOptions.addBooleanOption("useMinVariantFrequency", "Minimum variant frequency:", true);
        // Percentage from 0 to 100, default 0.5 and stepped by 0.5. It filters variants from the
        // results without rescaling the frequencies of the variants that remain.
        minVariantFrequencyOption = variantsOfInterestOptions.addDoubleOption("minVariantFrequency", "", 0.5, 0.0, 100.0);
        minVariantFrequencyOption.setHelp(getMinVariantFrequencyHelp());
        minVariantFrequencyOption.setIncrement(0.5);
        minVariantFrequencyOption.setUnits("%");
        minVariantFrequencyOption.setPreferredWidth(80);
        minVariantFrequencyCheckOption.addDependent(minVariantFrequencyOption, true);
        // When the checkbox disables the field, 0.0 is used as its value, so
        // getMinVariantFrequency then filters nothing out.
        minVariantFrequencyOption.setDisabledValue(0.0);

        variantsOfInterestOptions.endAlignHorizontally();

        addChildOptions("variantsOfInterest", "Variants of Interest", "", variantsOfInterestOptions);

        Options variantAnalysisOptions = new Options(this.getClass());
        // By default the frame comes from CDS annotations; see computeReadingFrame for how each
        // choice maps to a 0-based frame.
        translationFrameOption = variantAnalysisOptions.addComboBoxOption("translationFrame", "Translation Frame:", Arrays.asList(byCdsAnnotationValue, frame1Value, frame2Value, frame3Value), byCdsAnnotationValue);
        translationFrameOption.setHelp(html(getTranslationFrameHelp()));

        addChildOptions("variantAnalysis", "Variant Analysis", "", variantAnalysisOptions);

        Options errorHandlingOptions = new Options(this.getClass());
        // Collapsing is on by default. Clearing it disables the confidence field, which the help
        // text treats as equal to a large positive confidence.
        collapseReadsOption = errorHandlingOptions.addBooleanOption("collapseReads", "Collapse sequencing errors with confidence", true);
        // A log-scale confidence from -1000 to 1000, default 0. Per the help text, ±10 means 90%,
        // ±20 means 99% and ±30 means 99.9%; positive values err toward keeping reads separate.
        collapseReadsConfidenceOption = errorHandlingOptions.addIntegerOption("collapseReadsConfidence", "", 0, -1000, 1000);
        collapseReadsConfidenceOption.setIncrement(5);
        collapseReadsConfidenceOption.setPreferredWidthForNumberOfDigits(4);
        collapseReadsConfidenceOption.setHelp(html(getCollapseReadsHelp()));
        collapseReadsOption.addDependent(collapseReadsConfidenceOption, true, true);

        // The debugging option exists only when this user preference is true, and it defaults to
        // false when the setting is absent. Otherwise the field is null and
        // isFlagReadsInsteadOfCollapsing reports false.
        if(UserEditablePreferences.getBooleanSettingIfNotPresent("AnalyzeCrisprEditingResults.showDebuggingOptions", false)) {
            flagReadsOption = errorHandlingOptions.addBooleanOption("flagReadsInsteadOfCollapsing", "Flag reads instead of collapsing (debugging option)", false);
            flagReadsOption.setSpanningComponent(true);
        } else {
            flagReadsOption = null;
        }


        addChildOptions("errorHandling", "Sequencing Error Handling", "", errorHandlingOptions);
    }

    /**
     * The markup helpers wrap text without escaping it, so callers must pass text that is already
     * valid HTML.
     */
    private static String italic(String str) {
        return "<i>" + str + "</i>";
    }

    private static String bold(String str) {
        return "<b>" + str + "</b>";
    }

    private static String html(String str) {
        return "<html>" + str + "</html>";
    }

    /**
     * Returns a 0-based reading frame (0, 1 or 2). A fixed frame choice maps directly; for
     * example, Frame 2 returns 1. With the CDS choice, every forward single-interval CDS on refSeq
     * must agree on one frame. The method throws DocumentOperationException for multi-interval,
     * reverse or disagreeing CDS annotations, and returns frame 0 when none qualify.
     */
    public int computeReadingFrame(NucleotideSequenceDocument refSeq) throws DocumentOperationException {
        OptionValue translationFrame = translationFrameOption.getValue();
        if(translationFrame.equals(frame1Value)) {
            return 0;
        }
        if(translationFrame.equals(frame2Value)) {
            return 1;
        }
        if(translationFrame.equals(frame3Value)) {
            return 2;
        }
        if(translationFrame.equals(byCdsAnnotationValue)) {
            List<SequenceAnnotation> cdsAnnotations = SequenceUtilities.getAnnotationsOfType(refSeq, "CDS", true);
            Set<Integer> frames = new LinkedHashSet<Integer>();
            for(SequenceAnnotation annotation : cdsAnnotations) {
                // Checked before the empty case below, so one multi-interval CDS aborts the whole
                // computation even if other CDS annotations are usable.
                if(annotation.getNumberOfIntervals() > 1) {
                    throw new DocumentOperationException("Multi-interval CDS annotations are not supported for determining the frame. " +
                            "Please select a specific frame in the options");
                }
                // A CDS with no intervals is skipped and adds no frame.
                if(annotation.getIntervals().size() > 0) {
                    SequenceAnnotationInterval interval = annotation.getInterval();
                    // Only forward annotations can be handled, because the frame is measured from
                    // the minimum index.
                    if(interval.getDirection().isDirectedLeft()) {
                        throw new DocumentOperationException("Reverse directed CDS annotations are not supported for determining the frame. " +
                                "Please reverse complement your reference sequence first");
                    }
                    // 0-based start of the CDS, shifted by its codon start, reduced to a frame 0..2
                    int base1Frame = interval.getMinimumIndex();
                    // Worked example: a minimum index of 5 gives frame 4, a codon start of 2 adds
                    // 1 to make 5, and floorMod(5, 3) gives 2. floorMod keeps the result in 0..2
                    // even if the sum is negative, where % would not.
                    int frame = base1Frame - 1;

                    int codonStart = annotation.getCodonStart();
                    // A codon start of 0 or less adds no shift; a codon start of 1 adds 0.
                    if(codonStart > 0) {
                        frame += codonStart - 1;
                    }
                    // Reducing mod 3 lets CDS annotations at different positions count as one
                    // frame when they lie in the same frame.
                    frame = Math.floorMod(frame, 3);

                    // The set removes duplicates, so several CDS annotations in the same frame are
                    // accepted; only different frames cause an error.
                    frames.add(frame);
                }
            }
            // This covers both no CDS annotations at all and CDS annotations that all had zero
            // intervals; frame 1 (index 0) is used, as the combo box description says.
            if(frames.isEmpty()) {
                return 0;
            }
            if(frames.size() > 1) {
                throw new DocumentOperationException("CDS annotations in different frames are present on reference sequence. Please limit the reference sequence to a single gene");
            }
            return frames.iterator().next();

        }

        // Reached only if the combo box holds a value other than the four declared here.
        throw new IllegalStateException("value=" + translationFrame);
    }

    private static String getReferenceSequenceHelp() {
        return "Select the reference sequence to align the reads to and call variants against. " +
                "You can either select it from the options, or select it together with the reads prior to showing the options." +
                "<br><br>The reference sequence should consist of a short region of similar length to the reads." +
                "<br><br>Workflows: The reference sequence option is not available from workflows. If this operation is included in a workflow, the " +
                "reference sequence must be provided as input to the workflow. " +
                "Or you can insert it into the workflow using the 'Add document chosen when running workflow' option.";
    }

    private static String getMinVariantFrequencyHelp() {
        return "The minimum variant frequency setting is used to exclude low frequency variants from the results produced. " +
                "Reported frequencies of variants retained will be unchanged. i.e. the frequencies will be a percentage of both filtered and unfiltered variants.";
    }

    private static String getTranslationFrameHelp() {
        return "The translation frame is used for calculating variant effects on the protein. " +
                "Each sequence in the alignment is classified as either " + italic("No nucleotide variant") + ", " +
                italic("Frame shift") + ", " +
                italic("In frame stop codon") + ", " +
                italic("In frame protein variant") + ", " +
                italic("In frame silent variant") + ". " +
                "The genetic code is obtained from the reference sequence properties which can be set in the " + italic("Info") + " tab or " + italic("Sequence View") + ".";
    }

    private static String getCollapseReadsHelp() {
        return "Most of the time we can have reasonable confidence whether or not a rare variant is likely due to sequencing error and either correctly collapse it into the cluster it belongs to or correctly keep it separate." +
                "<p/>" +
                "This setting controls what to do in borderline cases.<ul>" +
                "<li>If this value is 0, then reads will be collapsed (combined into a single cluster) if there is greater than a 50% chance the variant is due to a sequencing error.</li>" +
                "<li>A positive value for this setting will err on the side of not collapsing reads so that true rare variants are unlikely to be excluded from the final results.</li>" +
                "<li>A negative value for this setting will err on the side of collapsing reads so that variants which are not real are unlikely to appear in the final results.</li>" +
                "</ul>" +
                "<p/>" +
                "The value is log scale, so a value of +10 (or -10) means reads are collapsed (or not collapsed) " +
                "with 90% confidence it is correct to do so, \u00b120 means 99% confidence, \u00b130 means 99.9% confidence." +
                "<p/>Turning off this setting is equivalent to using a large positive value." +
                " " +
                "For sequencing reads without Phred quality scores, each base is assumed to have quality score of 20 (99% confidence)";
    }

    /**
     * The html flag chooses the paragraph break: <br><br> for HTML views and blank lines for plain
     * text. The wording is otherwise identical in both forms.
     */
    public static String getTrimmingHelp(boolean html) {
        return "Only the portion of each read which spans the specified region of interest will be used for variant calling." +
                (html ? "<br><br>" : "\n\n") + "Reads will be entirely excluded from variant calling if they match poorly on the ends of the reference sequence range matched by "
                + 99 + "% of reads. See the algorithm overview for details.";
    }

    public static String getToolDescription() {
        return "Identifies frequencies of common variants resulting from using CRISPR by mapping reads to the target sequence.";
    }

    public double getMinVariantFrequency() {
        return minVariantFrequencyOption.getValue();
    }

    public boolean isCollapseReads() {
        return collapseReadsOption.getValue();
    }

    public int getCollapseReadsConfidence() {
        return collapseReadsConfidenceOption.getValue();
    }

    public void setCollapseReadsConfidence(int confidence) {
        collapseReadsConfidenceOption.setValue(confidence);
    }

    public boolean isSelectedRegion() {
        return variantsRegionOption.getValue().equals(selectedRegionValue);
    }

    public boolean isEntireRefSeq() {
        return variantsRegionOption.getValue().equals(entireRefSeqValue);
    }

    public boolean isCutSiteWindow() {
        return variantsRegionOption.getValue().equals(withinCutSiteValue);
    }

    public boolean isAnnotatedRegion() {
        return variantsRegionOption.getValue().equals(annotatedRegionValue);
    }

    /**
     * Valid only while the annotated region is chosen, otherwise it throws IllegalStateException.
     * Callers should check isAnnotatedRegion first, or use setAnnotationName.
     */
    public String getAnnotationName() {
        if(!isAnnotatedRegion()){
            throw new IllegalStateException();
        }
        return annotationNameOption.getValue();
    }

    public void setAnnotationName(String annotationName) {
        // The region choice is switched first, so a following getAnnotationName call succeeds
        // instead of throwing.
        variantsRegionOption.setValue(annotatedRegionValue);
        annotationNameOption.setValue(annotationName);
    }

    public int getRegionOfInterestSize() {
        return regionOfInterestSizeOption.getValue();
    }

    public void setRegionOfInterestSize(final int size) {
        regionOfInterestSizeOption.setValue(size);
    }

    /**
     * Joins the tool description and every section's help into one HTML page. The order of the
     * sections matches the order of the option groups built by the constructor.
     */
    private static String buildOptionsHelp() {
        return html(getToolDescription() + "<br><br>" +
                bold("Reference Sequence") + "<br><br>" + getReferenceSequenceHelp() + "<br><br>" +
                bold("Variants Region") + "<br><br>" + getTrimmingHelp(true) + "<br><br>" +
                bold("Minimum Variant Frequency") + "<br><br>" + getMinVariantFrequencyHelp() + "<br><br>" +
                bold("Translation Frame") + "<br><br>" + getTranslationFrameHelp() + "<br><br>" +
                bold("Collapsing Reads") + "<br><br>" + getCollapseReadsHelp() + "<br><br>"
                + "The alignment produced will contain statistics in its description as well as in the info tab.<br><br>"
                + getAlgorithmOverviewHelp()
        );
    }

    @Override
    public String getOptionsHelp() {
        return buildOptionsHelp();
    }

    /**
     * The numeric thresholds are spliced into the text as literals; nothing here reads them from
     * the algorithm, so the text must be edited by hand if the algorithm changes. The result has
     * no <html> wrapper, so it can be embedded in buildOptionsHelp.
     */
    public static String getAlgorithmOverviewHelp() {
        return bold("Algorithm Overview") +
                "<ol>" +
                "<li>Each read is aligned to the reference sequence and trimmed such at no more than " +
                2 + " out of " + 10 +
                " bp at either end mismatch. They are then further trimmed to ensure that no more than 50% of bases of shorter lengths mismatch. This is to filter out primers on the ends of sequences and reads which have poor quality on either end so that they don't interfere with variant calling.</li>" +

                "<li>A range within the reference sequence is identified which is covered by " +
                99 +
                "% of the trimmed reads which map. Only the region of " +
                "reads which map within this region are considered for the remaining steps.</li>" +

                "<li>If the variants region of interest in the options specifies to use a region within a specified number of bp " +
                "of the cut site, the region of interest is calculated as follows" +
                "<ol type=a>" +
                "<li>Reads are sampled randomly, taking the intersection of the range of variants within those reads until it converges to a small range.</li>" +
                "<li>Repeat the above step " + 100 + " times.</li>" +
                "<li>The ranges converged on are sorted by decreasing frequency.</li>" +
                "<li>Take the union of the most frequent ranges until that covers 1/" +
                6 + " of the region of interest size, but also include ranges with frequency over 1/" +
                5 + " of the highest frequency as long as the combined range does not exceed " +
                3 + "/" + 4 +
                " of the region of interest size.</li>" +
                "<li>The full region of interest is centered on this range.</li>" +
                "</ol>" +
                "</li>" +

                "<li>Read alignments are trimmed to the region of interest, and collapsed into identical clusters. " +
                "This means that reads which only differ from each other outside of the region of interest will be considered identical.</li>" +

                "<li>Clusters are sorted by decreasing frequency, and lower frequency clusters are merged into higher frequency clusters if it is likely " +
                "the lower frequency cluster came from the higher frequency cluster due to sequencing error. Only substitution errors are considered " +
                "during this merging process. Indel sequencing errors are never collapsed.</li>" +
                "</ol>";
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returns the reference help text as the error message when no reference is chosen, and
        // null when valid. General options have no reference option and always pass this check.
        if (referenceSequenceOption != null && referenceSequenceOption.getDocuments().isEmpty()) {
            return referenceSequenceOption.getHelp();
        }
        return null;
    }

    public AnnotatedPluginDocument getReferenceSequence() {
        // Guava's getOnlyElement throws unless exactly one document is selected, so callers should
        // run verifyOptionsAreValid first.
        return Iterables.getOnlyElement(referenceSequenceOption.getDocuments());
    }

    public boolean isFlagReadsInsteadOfCollapsing() {
        // False when the debugging option was never created, so callers need not know whether the
        // preference was set.
        return flagReadsOption != null && flagReadsOption.getValue();
    }

}
