/*
 * Builds the settings for a search for restriction sites that synonymous substitutions could add
 * to a coding sequence. The settings are the region to use, a candidate enzyme set, a genetic
 * code, and an optional cap on how many substitutions are needed. The input documents and the
 * selection range are kept for later checks. A change listener on the region choice keeps two
 * things in step with that choice: the multiple-of-three warning label and the resolved genetic
 * code. Before running interactively on a selection, areValuesGoodEnoughToContinue may ask for
 * confirmation when the selection touches coding annotations without selecting them.
 */
package com.nordedex.plugins.cloning.silentmutationanalysis;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.GeneticCodeResolver;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SilentMutationOptions extends Options {

    private final EnzymeSetDocumentOption enzymeSetOption;
    private final RadioOption<OptionValue> applyToOption;
    private final ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    private final IntegerOption maxSubstitutionsOption;
    /**
     * isWholeSequence compares the radio value against this instance, so it must stay the same
     * object for the life of the options.
     */
    private final OptionValue wholeSequenceValue = new OptionValue("Anywhere in sequence", "Full Sequence", "", true);
    /**
     * Its label carries a direction suffix taken from the selection. It is disabled when there is
     * no selection.
     */
    private final OptionValue selectedRegionValue;
    
    /**
     * Read by the listener and the validation checks. Their index order gives the nucleotide
     * sequence numbers that are passed to selectionRange.
     */
    private AnnotatedPluginDocument[] documents;
    /**
     * Can be null, which leaves only the whole-sequence choice usable. Ranges are chained through
     * getNext.
     */
    private SequenceAnnotationGenerator.SelectionRange selectionRange;

    /**
     * Annotation types that make a selection count as touching coding sequence in
     * hasCodingAnnotationsToUse.
     */
    private static final Set<String> CODING_ANNOTATION_TYPES = Stream.of("CDS", "mRNA", "ORF", "gene").collect(Collectors.toSet());
    static final String OPTIONS_HELP =
            "<html>Finds restriction sites that can be introduced by one or more synonymous substitutions to a coding sequence, given a genetic code and a set of candidate enzymes.<br/><br/>" +
            "A potential restriction site annotation can be used to apply the corresponding substitution to the sequence.<br/><br/>" +
            "To remove existing restriction sites from a sequence using synonymous substitutions, use <b>Cloning > Optimize Codons</b>.</html>";

    public SilentMutationOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        this.documents = documents;
        this.selectionRange = selectionRange;

        selectedRegionValue = createSelectedRegionValue(selectionRange);
        selectedRegionValue.setEnabled(selectionRange != null);

        List<OptionValue> sequenceOptionValues = Arrays.asList(selectedRegionValue, wholeSequenceValue);
        // The default is the selected region when a selection exists and the whole sequence
        // otherwise. The values list is built so that index 0 is the selection and index 1 is the
        // whole sequence.
        applyToOption = addRadioOption("selectionOrWholeSequence", "Apply to:", sequenceOptionValues, selectionRange != null ? sequenceOptionValues.get(0) : sequenceOptionValues.get(1), Alignment.HORIZONTAL_ALIGN);
        // When the radio option is disabled it falls back to the whole sequence, which needs no
        // selection range.
        applyToOption.setDisabledValue(sequenceOptionValues.get(1));

        // Starts with an empty list of enzyme set documents.
        enzymeSetOption = (EnzymeSetDocumentOption)addCustomOption(EnzymeSetDocumentOption.create("enzymeSetDocument", "Candidate Enzymes:", Collections.emptyList()));
        enzymeSetOption.setDescription("Select the set of candidate restriction sites to introduce");
        enzymeSetOption.setPreferredWidth(250);

        geneticCodeOption = GeneticCodeOption.addGeneticCodeOption(this, "geneticCode", "Genetic Code:");
        geneticCodeOption.setPreferredWidth(250);
        geneticCodeOption.setDescription("Select the genetic code to identify silent mutations");

        String maxSubstitutionsHelp = "Limits the number of substitutions required to generate a given restriction site to this number or fewer.";
        final BooleanOption limitOption = addBooleanOption("limitMutations", "Limit maximum substitutions to:", false);
        limitOption.setDescription(maxSubstitutionsHelp);

        // Defaults to 2, allowed range 1 to 99. It is disabled unless the limit checkbox is
        // ticked, and 99, the range maximum, is set as its disabled value.
        maxSubstitutionsOption = addIntegerOption("maxSubstitutions", "", 2, 1, 99);
        maxSubstitutionsOption.setDescription(maxSubstitutionsHelp);
        maxSubstitutionsOption.setDisabledValue(99);

        // Ticking the limit checkbox enables the integer field.
        limitOption.addDependent(maxSubstitutionsOption, true, true);

        final String wholeLengthMessage = "Sequence length is not a multiple of three, some bases will be ignored";
        // The wording depends on how many residue intervals the selection has. With no selection
        // it stays empty, since only the whole-sequence message can apply then.
        final String selectionLengthMessage = selectionRange == null ? "" :
                "Length of " +
                        (selectionRange.getResidueIntervals().size() > 1 ? "at least one selected interval" : "selection") +
                        " is not a multiple of three, some bases will be ignored";

        final LabelOption lengthLabel = (LabelOption) addLabel(warningHtml(wholeLengthMessage), true, true);
        lengthLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());
        // The listener must be created after geneticCodeOption and lengthLabel, because it reads
        // and writes both.
        SimpleListener listener = () -> {
            lengthLabel.setValue(warningHtml(applyToOption.getValue().equals(wholeSequenceValue) ? wholeLengthMessage : selectionLengthMessage));
            lengthLabel.setVisible(!lengthsAreMultiplesOfThree());

            // The genetic code is re-resolved on every region change, because in selection mode
            // the selected annotations can decide it.
            updateGeneticCode();
        };
        this.applyToOption.addChangeListener(listener);
        // Runs once immediately, so the label and the genetic code match the default region before
        // any user change.
        listener.objectChanged();
    }

    /**
     * Walks every chained range. It returns " (Reversed)" when no range is leftToRight, " (Mixed
     * Directions)" when some are rightToLeft and some leftToRight, and "" otherwise. For example,
     * two rightToLeft ranges give " (Reversed)", while one rightToLeft and one leftToRight give "
     * (Mixed Directions)".
     */
    private String directionSuffix(SequenceAnnotationGenerator.SelectionRange ranges) {
        if(ranges == null) {
            return "";
        }

        boolean hasRevesed = false;
        boolean allReversed = true;

        for (SequenceAnnotationGenerator.SelectionRange range = ranges; range != null; range = range.getNext()) {
            if(range.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                hasRevesed = true;
            }
            // Only a leftToRight range clears allReversed, so ranges with any other direction
            // leave it set.
            if(allReversed && range.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                allReversed = false;
            }
        }

        if(allReversed) {
            return " (Reversed)";
        }
        else if(hasRevesed) {
            return " (Mixed Directions)";
        }
        return "";

    }

    /**
     * The explanatory tooltip is attached only when directionSuffix reports reversed or mixed
     * ranges.
     */
    private Options.OptionValue createSelectedRegionValue(SequenceAnnotationGenerator.SelectionRange selectionRange) {
        String suffix = directionSuffix(selectionRange);
        String tooltip = "";
        if(!suffix.isEmpty()) {
            tooltip = "" +
                    "<html>" +
                    "<p>Some of the regions selected in the sequence have been selected in right-to-left direction.</p>" +
                    "<p>Regions selected from right-to-left will be analyzed in reverse.</p>" +
                    "</html>";
        }
        return new Options.OptionValue("Selected region", "Selected Region" + suffix, tooltip);
    }

    /**
     * Chooses the genetic code for this option set.
     * <ul>
     *     <li>when applying to the selected region, use the genetic code shared by the selected annotations</li>
     *     <li>otherwise, resolve the appropriate genetic code for the document/documents</li>
     * </ul>
     */
    private void updateGeneticCode() {
        // Null means "not decided yet". Both the annotation scan and the resolver may leave it
        // null.
        GeneticCode overallGeneticCode = null;
        // The placeholder code used when annotations disagree or when several sequences cannot be
        // resolved. It depends on whether the plugin runs from a script.
        GeneticCode unknownGeneticCode = GeneticCodeResolver.getUnknownGeneticCode(PluginUtilities.isRunningFromScript());

        // first check to see if all the annotations in the selected range have the same
        // genetic code
        if (!this.isWholeSequence()) {
            // The label lets the first disagreement leave both loops at once. For example, two
            // selected annotations that both use the same code keep that code, while a second
            // annotation with a different code switches to the unknown code and stops the scan.
            SEQUENCES:
            for (int docNum = 0; docNum < SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE); docNum++) {
                // Nucleotide sequences are numbered across all documents, and that number is used
                // as the index into the selection range.
                for (SequenceAnnotation annotation : selectionRange.getSelectedAnnotations(docNum)) {
                    GeneticCode geneticCodeForAnnotation = SequenceExtractionUtilities.getGeneticCode(annotation);
                    if (overallGeneticCode == null) {
                        overallGeneticCode = geneticCodeForAnnotation;
                    } else if (!overallGeneticCode.equals(geneticCodeForAnnotation)) {
                        overallGeneticCode = unknownGeneticCode;
                        break SEQUENCES;
                    }
                }
            }
        }

        // if not found just resolve the genetic code
        if (overallGeneticCode == null) {
            // A resolver exception is handled the same way as an unresolved result.
            try {
                overallGeneticCode = GeneticCodeResolver.resolveGeneticCode(documents);
            }
            catch (DocumentOperationException ignore) {
                overallGeneticCode = null;
            }

            // if we can't accurately work out what genetic code to use, we need to let the user
            // select the genetic code, or at least tell them Geneious couldn't work it out.
            if (overallGeneticCode == null) {
                // With exactly one nucleotide sequence a proxy code is used instead of the unknown
                // placeholder.
                if(SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE) == 1) {
                    // only one sequence, so can use a proxy
                    overallGeneticCode = GeneticCodeOption.getProxyGeneticCode();
                } else {
                    // Make sure that the possible values include the "unknown" option
                    overallGeneticCode = unknownGeneticCode;
                    // Scanning for a value named "bySequence" keeps repeated listener runs from
                    // adding the placeholder to the combo box more than once.
                    if (geneticCodeOption.getPossibleOptionValues().stream().map(OptionValue::toString).noneMatch(s -> s.equals("bySequence"))) {
                        geneticCodeOption.addPossibleValue(new GeneticCodeOption(unknownGeneticCode));
                    }
                }
            }
        }
        // The resolved code becomes both the value and the default.
        geneticCodeOption.setValue(new GeneticCodeOption(overallGeneticCode));
        geneticCodeOption.setDefaultValue(new GeneticCodeOption(overallGeneticCode));
        // Turning off preference restore and restore-defaults keeps saved settings from replacing
        // the code resolved here.
        geneticCodeOption.setRestorePreferenceApplies(false);
        geneticCodeOption.setRestoreDefaultApplies(false);
    }

    private String warningHtml(String message) {
        return "<html><font color=#b20000>" + message + "</font></html>";
    }

    /**
     * Reads the GeneticCode wrapped in the selected combo value.
     */
    GeneticCode getGeneticCode() {
        return geneticCodeOption.getValue().getGeneticCode();
    }

    /**
     * Selects the combo entry by the code's name, through a raw cast to reach setValueFromString.
     */
    void setGeneticCode(GeneticCode geneticCode) {
        //noinspection unchecked
        ((ComboBoxOption)geneticCodeOption).setValueFromString(geneticCode.getName());
    }

    /**
     * Unwraps the selected option value to its enzyme set document and then to the set. This needs
     * a document to be selected.
     */
    public EnzymeSet getEnzymeSet() {
        return ((EnzymeSetDocument) ((EnzymeSetDocumentOptionValue) enzymeSetOption.getValue()).document()).getEnzymeSet();
    }

    /**
     * Selects the enzyme set by document name.
     */
    void setEnzymeSet(EnzymeSetDocument enzymeSetDocument) {
        enzymeSetOption.setValueFromString(enzymeSetDocument.getName());
    }

    boolean isWholeSequence() {
        return applyToOption.getValue().equals(wholeSequenceValue);
    }

    /**
     * true picks the whole sequence and false picks the selected region.
     */
    void setWholeSequence(boolean b) {
        applyToOption.setValue(b ? wholeSequenceValue : selectedRegionValue);
    }

    /**
     * While the limit checkbox is unticked this returns whatever value the disabled field holds.
     */
    int getMaxSubstitutions() {
        return maxSubstitutionsOption.getValue();
    }

    void setMaxSubstitutions(int max) {
        // The limit checkbox is ticked first so the field is enabled and the value set next takes
        // effect.
        if(!maxSubstitutionsOption.isEnabled()) {
            //noinspection unchecked
            getOption("limitMutations").setValue(Boolean.TRUE);
        }
        maxSubstitutionsOption.setValue(max);
    }

    public String getOptionsHelp() {
        return OPTIONS_HELP;
    }

    /**
     * The check runs only interactively and in selection mode. It returns false when the user
     * cancels the frame dialog or when the input sequences cannot be read, and true in every other
     * case.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!PluginUtilities.isRunningFromScript() && !isWholeSequence()) {
            // check we have coding sequences that match the selection
            try {
                if(hasCodingAnnotationsToUse() && !Dialogs.showContinueCancelDialog("<html><b>Translation frame of annotations will not be taken into account in your selection.</b><br><br>" +
                        "If you want Geneious to use the translation frame from an annotation, you need to either ensure your selection is in-frame, or select the annotation by clicking on it.  " +
                        "Reverse frames will only be considered when a reverse annotation is selected.</html>", "Selection Doesn't Correspond To Annotations", null, Dialogs.DialogIcon.INFORMATION)) {
                    return false;
                }
            } catch (DocumentOperationException e) {
                ErrorUtilities.showErrorDialog(e, "Error reading input sequences", Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }
        return true;
    }

    /**
     * Always true when running from a script. Documents that cannot be loaded, or that are neither
     * a sequence nor a sequence list, are skipped.
     */
    private boolean lengthsAreMultiplesOfThree() {
        if(!PluginUtilities.isRunningFromScript()) {
            if(isWholeSequence()) {
                // check that every sequence length is a multiple of 3
                for (AnnotatedPluginDocument doc : documents) {
                    PluginDocument pluginDocument = doc.getDocumentOrNull();

                    if (pluginDocument != null) {
                        if (pluginDocument instanceof SequenceDocument) {
                            SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
                            if ((sequenceDocument.getSequenceLength() % 3) != 0) {
                                return false;
                            }
                        } else if (pluginDocument instanceof SequenceListDocument) {
                            SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
                            List<NucleotideSequenceDocument> sequences = sequenceListDocument.getNucleotideSequences();
                            // When the list provides a summary, the distinct gap-free lengths are
                            // checked there instead of looping over every sequence.
                            if (sequences instanceof SequenceListSummary.Provider) {
                                SequenceListSummary summary = ((SequenceListSummary.Provider) sequences).getSummary();
                                ValueAndFrequencyDistribution<Long> lengths = summary.getSequenceLengthsExcludingGaps();
                                for (ValueAndFrequencyDistribution.ValueAndFrequency<Long> length : lengths.getValues()) {
                                    if ((length.getValue() % 3) != 0) {
                                        return false;
                                    }
                                }
                            } else {
                                for (NucleotideSequenceDocument sequence : sequences) {
                                    if ((sequence.getSequenceLength() % 3) != 0) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                List<SequenceAnnotation> codingAnnotations = getSelectedCodingAnnotations();
                if(codingAnnotations.isEmpty()) {
                    // no selected annotations, just need to check the residue count of every selected span is a multiple of 3
                    for(SequenceAnnotationGenerator.SelectionRange range = selectionRange; range != null; range = range.getNext()) {
                        // The residue bounds are inclusive. For example, first 10 and last 21 give
                        // 12 residues, which passes.
                        int length = range.getLastSelectedResidue() - range.getFirstSelectedResidue() + 1;
                        if ((length % 3) != 0) {
                            return false;
                        }
                    }
                }
                else {
                    // Check that the size of each selected annotation interval is a multiple of three,
                    // taking into account their codon start.
                    for (SequenceAnnotation annotation : codingAnnotations) {
                        for (int i=0; i<annotation.getNumberOfIntervals(); i++) {
                            // The codon start trims leading partial-codon bases from the first
                            // interval only. For example, length 101 with codon start 3 becomes
                            // 99, which passes. A codon start of 0 or 1 trims nothing.
                            final int codonStart = annotation.getCodonStart();

                            int length = annotation.getInterval(i).getLength();
                            if (i==0 && codonStart>0) length -= (codonStart-1);
                            // assume other intervals have no partial codons. Also assume no codon spans an intron.

                            if ((length % 3) != 0) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Collects every selected annotation of each nucleotide sequence, whatever its type. An empty
     * result means the selection is plain residue ranges.
     */
    private List<SequenceAnnotation> getSelectedCodingAnnotations() {
        List<SequenceAnnotation> codingAnnotations = new LinkedList<>();
        int numDocs = SequenceUtilities.getNumberOfSequences(Stream.of(documents).collect(Collectors.toList()), SequenceDocument.Alphabet.NUCLEOTIDE);
        for(int docNum = 0; docNum < numDocs; docNum++) {
            codingAnnotations.addAll(selectionRange.getSelectedAnnotations(docNum));
        }
        return codingAnnotations;
    }

    /**
     * First pass: record which coding types occur anywhere in the inputs. Second pass, for each
     * sequence: stop with false if any annotation is selected; skip sequences with no selected
     * intervals; otherwise return true when the selection matches annotation intervals exactly or
     * touches a coding-type annotation.
     */
    private boolean hasCodingAnnotationsToUse() throws DocumentOperationException {

        java.util.Set<String> annotationTypes = new HashSet<>();
        for(AnnotatedPluginDocument doc : documents) {
            PluginDocument pluginDocument = doc.getDocumentOrNull();

            if(pluginDocument != null) {
                if(pluginDocument instanceof SequenceDocument) {
                    SequenceDocument sequenceDocument = (SequenceDocument)pluginDocument;
                    CODING_ANNOTATION_TYPES
                            .stream()
                            .filter(annoType -> !SequenceUtilities.getAnnotationsOfType(sequenceDocument, annoType, true).isEmpty())
                            .forEach(annotationTypes::add);
                } else if (pluginDocument instanceof SequenceListDocument) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
                    List<NucleotideSequenceDocument> sequences = sequenceListDocument.getNucleotideSequences();
                    if (sequences instanceof SequenceListSummary.Provider) {
                        SequenceListSummary summary = ((SequenceListSummary.Provider) sequences).getSummary();
                        java.util.Set<String> codingAnnotationTypes = new HashSet<>(CODING_ANNOTATION_TYPES);
                        // Intersecting with the summary's type list finds the coding types present
                        // without loading each sequence.
                        codingAnnotationTypes.retainAll(summary.getAnnotationTypes());
                        annotationTypes.addAll(codingAnnotationTypes);
                    } else {
                        for (NucleotideSequenceDocument sequence : sequences) {
                            CODING_ANNOTATION_TYPES
                                    .stream()
                                    .filter(annoType -> !SequenceUtilities.getAnnotationsOfType(sequence, annoType, true).isEmpty())
                                    .forEach(annotationTypes::add);
                        }
                    }
                }
            }
        }

        if(annotationTypes.isEmpty()) {
            // no coding annotations, so doesn't matter
            return false;
        }

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        for(int seqNum = 0; seqNum < sequences.size(); seqNum++) {
            if(!selectionRange.getSelectedAnnotations(seqNum).isEmpty()) {
                // an annotation selection, so can use the translation table of whole annotation
                return false;
            }

            // Held as a set so that each annotation interval is checked by equality lookup.
            Set<Interval> intervals = new HashSet<>(selectionRange.getResidueIntervals(seqNum));
            if(intervals.isEmpty()) {
                continue;
            }
            // Iterated twice below, once for the exact match check and once for the overlap check.
            Iterable<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAndTrackAnnotations(sequences.get(seqNum));

            // warn if every annotation interval is exactly one of the selected intervals
            boolean exactMatch = true;
            // Annotations of any type are checked here. exactMatch stays true when every
            // annotation interval appears among the selected intervals, including when the
            // sequence has no annotations.
            for(SequenceAnnotation annotation : annotations) {
                for(SequenceAnnotationInterval annotInterval : annotation.getIntervals()) {
                    if(!intervals.contains(annotInterval.asInterval())) {
                        exactMatch = false;
                    }
                }
            }

            if(exactMatch) {
                return true;
            }

            // Only annotations of the coding types found in the first pass can trigger the warning
            // here.
            for(Interval intBounds : intervals) {
                for(SequenceAnnotation annotation : annotations) {
                    if(!annotationTypes.contains(annotation.getType())) {
                        // the annotation type is not one we care about, so don't need to display warning
                        continue;
                    }
                    for(SequenceAnnotationInterval annotationInterval : annotation.getIntervals()) {
                        if(intervalsOverlapOrAdjacent(intBounds, annotationInterval.asInterval())) {
                            // the selection touches a coding annotation, so display the warning
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Touching counts as well as overlapping. For example, a with exclusive end 20 and b starting
     * at 20 gives true, even though the two do not intersect.
     */
    private boolean intervalsOverlapOrAdjacent(Interval a, Interval b) {
        if(a.intersects(b)) {
            return true;
        }
        return a.getMaxExclusive() == b.getMin() || a.getMin() == b.getMaxExclusive();
    }
}
