/*
 * Lets a user pick one or more named annotations on a sequence document and turns the picks into
 * intervals to cut at. Annotations are first reduced to a map from name to one interval list per
 * annotation, each interval moved into 1..sequence length and split when it crosses the origin.
 * Each dropdown resolves its pick through that map; getMergedIntervals merges the picks from the
 * enabled dropdowns and rejoins a piece starting at 1 with a piece ending at the sequence end.
 * Every dropdown change re-runs five checks and shows the result in the alert panel, while
 * areValuesGoodEnoughToContinue runs the same checks without touching the panel. setDocument
 * rebuilds the length, the map and the dropdowns together, so those three always describe the same
 * document.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningUtilities;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * <p>
 * A {@link CutOptions} for cutting a sequence at one or more selected annotations. Each dropdown selects one annotation by name.
 * Additional dropdowns can be added and removed when {@link CutOptions#setMultipleAllowed(boolean)} allows multiple selections.
 * </p>
 * <p>
 * The annotations are preprocessed into their intervals, grouped by annotation name. Intervals that wrap around the origin of the sequence are split in two.
 * If the passed in {@link SequenceSelection} contains selected annotations on the document, those annotations are selected initially.
 * </p>
 */
public class CutByAnnotationOptions extends Options implements CutOptions, BackboneDocumentSettable {

    private AnnotatedPluginDocument document;
    /**
     * Integer.MAX_VALUE when there is no sequence document; it must be set before intervalsByName
     * is built, since the interval shifting reads it.
     */
    private int sequenceLength;
    private final Options.MultipleOptions annotationOptions;
    private final AlertPanel alertPanel;
    private final SequenceSelection initialSelection;
    private final List<AnnotatedPluginDocument> documents;
    /**
     * Starts false, so hasMultipleIntervals is enforced until setMultipleAllowed(true) is called.
     */
    private boolean multipleAllowed;
    /**
     * Read by every check and by each dropdown lookup; replaced whenever the document changes.
     */
    private Map<String, List<List<Interval>>> intervalsByName;

    /**
     * Specifies which annotation types should not be included in the list of possible selections.
     */
    private final List<String> ignoredTypes = List.of(
            "Coverage - High",
            "Coverage - Low",
            "CRISPR",
            "Editing History Deletion",
            "Editing History Insertion",
            "Editing History Replacement",
            "Expression Level",
            "Expression Difference",
            "Optimized Codon",
            "overhang",
            "Polymorphism",
            "trimmed",
            "primer_bind",
            "primer_bind_reverse",
            "restriction site"
            );

    /**
     * Prepares a set of options with multiple choices for a user to select which named annotations to be replaced.
     * @param document the document to cut
     * @param initialSelection the initial selection in the sequences viewer
     * @param initialDocuments the documents the initial selection refers to
     */
    public CutByAnnotationOptions(AnnotatedPluginDocument document, SequenceSelection initialSelection, List<AnnotatedPluginDocument> initialDocuments) {
        super(CutByAnnotationOptions.class, "");
        this.initialSelection = initialSelection;
        this.documents = initialDocuments;
        this.sequenceLength = sequenceLengthOf(document);
        // The map is needed here because the master dropdown passed to addMultipleOptions is built
        // from it.
        this.intervalsByName = intervalsByName(document);
        annotationOptions = addMultipleOptions("multipleAnnotations", new AnnotationOption(intervalsByName), false);
        // The alert panel has to exist before the listener and setDocument, because both lead to
        // showValidationErrors, which writes to it.
        this.alertPanel = new AlertPanel();
        ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
        annotationOptions.addChangeListener(this::showValidationErrors);
        // this.document is still null here, so a non-null document always triggers the full
        // rebuild and the initial dropdowns.
        setDocument(document);
    }

    /**
     * Extracts the intervals of each annotation on the sequence into a Map keyed by the name of the annotation. Each annotation adds one list of its intervals
     * under its name. Intervals are shifted into the range of the sequence, and intervals that wrap around the origin are split in two.
     * Annotations of the types in {@link #ignoredTypes} and annotations without a name are ignored.
     * @param document possible vector to target
     * @return map of annotation names to lists of intervals.  Each list's intervals represent all the annotations of the same name.
     */
    private Map<String, List<List<Interval>>> intervalsByName(AnnotatedPluginDocument document) {
        // Sorting is stable, so annotations sharing a name keep their document order, and that
        // order decides which list comes first under the name.
        List<SequenceAnnotation> validAnnotations = annotationsOf(document).stream()
                .filter(annotation -> !isIgnoredType(annotation)).filter(sequenceAnnotation -> !sequenceAnnotation.getName().isEmpty())
                .sorted(Comparator.comparing(SequenceAnnotation::getName))
                .toList();
        Map<String, List<List<Interval>>> annotations = new HashMap<>();
        for (SequenceAnnotation annotation : validAnnotations) {
            annotations.putIfAbsent(annotation.getName(), new ArrayList<>());
            annotations.get(annotation.getName()).add(
                    annotation.getIntervals().stream().flatMap(interval -> {
                        int min = interval.getMinimumIndex();
                        int max = interval.getMaximumIndex();
                        // shift the interval into the range of the sequence
                        while (min >= sequenceLength) {
                            min -= sequenceLength;
                            max -= sequenceLength;
                        }
                        // Example with length 100: -5..10 becomes 95..110, which the max >
                        // sequenceLength branch then splits into 95..100 and 1..10.
                        if (min < 1) {
                            min += sequenceLength;
                            max += sequenceLength;
                        }
                        // a long right-to-left interval is treated as wrapping around the origin
                        if (interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft && (max - min) * 2 > sequenceLength) {
                            // Example with length 100: a right-to-left 10..80 spans 70, and 70*2 =
                            // 140 > 100, so it yields a piece from 80 to 100 and a piece from 1 to
                            // 10 instead of 10..80.
                            return Stream.of(
                                    new Interval(max, sequenceLength),
                                    new Interval(1, min));
                        } else if (max > sequenceLength) {
                            return Stream.of(
                                    new Interval(min, sequenceLength),
                                    new Interval(1, max-sequenceLength));
                        }
                        else {
                            return Stream.of(new Interval(min, max));
                        }
                    }).toList());
        }
        return annotations;
    }


    @Override
    protected JPanel createPanel() {
        // Wraps the default option panel so the alert panel sits below it; the 30 px vertical
        // strut and the 400 px horizontal strut reserve space for the alert.
        JPanel oldPanel = super.createPanel();
        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.add(oldPanel, BorderLayout.NORTH);
        JPanel padder = new JPanel();
        padder.setLayout(new BoxLayout(padder, BoxLayout.X_AXIS));
        padder.add(Box.createVerticalStrut(30));
        JPanel alertPadder = new JPanel();
        alertPadder.setLayout(new BoxLayout(alertPadder, BoxLayout.Y_AXIS));
        alertPadder.add(Box.createHorizontalStrut(400));
        alertPadder.add(alertPanel);
        padder.add(alertPadder);
        outerPanel.add(padder, BorderLayout.PAGE_END);

        return outerPanel;
    }

    @Override
    public void setDocument(AnnotatedPluginDocument document) {
        // Compared by reference; passing the current document again keeps the user's dropdown
        // choices and only re-validates.
        if (this.document != document) {
            this.document = document;
            this.sequenceLength = sequenceLengthOf(document);
            this.intervalsByName = intervalsByName(document);
            // The master dropdown's choices are replaced too, so dropdowns added later offer the
            // new document's names.
            clearOptions();
            ((AnnotationOption)annotationOptions.getMasterOptions()).setAnnotations(intervalsByName);
            Optional<List<String>> selectedAnnotationNames = findSelectedAnnotationNames();
            // One dropdown per annotation that was selected in the viewer for this document;
            // otherwise a single dropdown with its default choice.
            if (selectedAnnotationNames.isPresent()) {
                for (String annotationName : selectedAnnotationNames.get()) {
                    annotationOptions.addValue(false);
                    ((AnnotationOption) annotationOptions.getValues().getLast()).setSelectedName(annotationName);
                }
            } else {
                annotationOptions.addValue(false);
            }
        }
        showValidationErrors();
    }

    @Override
    public List<Interval> getMergedIntervals() {
        List<Interval> allIntervals = new ArrayList<>();
        // Disabled dropdowns, those after the first while only one selection is allowed,
        // contribute nothing.
        for (Options values : getEnabledOptions()) {
            allIntervals.addAll(Interval.merge(((AnnotationOption) values).getSelectedIntervals(intervalsByName), 1));
        }
        // Each dropdown's intervals are merged on their own first, then all are sorted by start
        // and merged again across dropdowns.
        allIntervals.sort(Comparator.comparingInt(Interval::getMin));
        List<Interval> mergedIntervals = new ArrayList<>(Interval.merge(allIntervals, 1));
        // deal with an overlapping start or end (shift the start)
        if (mergedIntervals.size() >= 2) {
            Interval first = mergedIntervals.get(0);
            Interval last = mergedIntervals.get(mergedIntervals.size() - 1);
            // A piece starting at 1 and a piece ending at the sequence length are the two halves
            // of an origin-crossing region; they are replaced at the front by one Interval from
            // the last piece's start to the first piece's end, so its start lies after its end.
            if (first.getFrom() == 1 && last.getToExclusive() == sequenceLength) {
                Interval singleInterval = new Interval(last.getFrom(), first.getToExclusive());
                mergedIntervals.remove(mergedIntervals.size()-1);
                mergedIntervals.remove(0);
                mergedIntervals.add(0, singleInterval);
            }
        }
        return mergedIntervals;
    }

    @Override
    public void setMultipleAllowed(boolean multipleAllowed) {
        this.multipleAllowed = multipleAllowed;
        // Extra dropdowns are only disabled, not removed, so their choices survive if multiple
        // selections are allowed again.
        if (!multipleAllowed) {
            // disable all but the first
            for (int i = 1; i < annotationOptions.getValues().size(); i++) {
                annotationOptions.getValues().get(i).setEnabled(false);
            }
        } else {
            annotationOptions.getValues().forEach(v -> v.setEnabled(true));
        }
        annotationOptions.setButtonVisibility(multipleAllowed, multipleAllowed);
        showValidationErrors();
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // quiet validation
        return !(hasOverlaps() || coversWholeSequence() || hasDuplicates() || isSelectionEmpty() || hasMultipleIntervals());
    }

    private boolean isSelectionEmpty() {
        return getMergedIntervals().isEmpty();
    }

    /**
     * Determines if the intervals of the selected annotations overlap each other.
     * @return true if known to be overlapping.
     */
    private boolean hasOverlaps() {
        // Each dropdown's intervals are moved into range and merged per dropdown; overlaps between
        // different dropdowns are then judged by CloningUtilities.hasOverlappingIntervals.
        List<Interval> selectedIntervals = new ArrayList<>();
        for (Options values : getEnabledOptions()) {
            selectedIntervals.addAll(Interval.merge(((AnnotationOption) values).getSelectedIntervals(intervalsByName).stream().map(interval -> {
                if (interval.getFrom() < 1) {
                    return new Interval(interval.getFrom()+sequenceLength,interval.getToExclusive()+sequenceLength);
                } else if (interval.getToExclusive() > sequenceLength) {
                    return new Interval(interval.getFrom(), interval.getToExclusive()-sequenceLength);
                }
                return interval;
            }).toList(),1));
        }
        return CloningUtilities.hasOverlappingIntervals(selectedIntervals);
    }

    private boolean coversWholeSequence() {
        // Example with length 100: a merged interval of length 99 or more counts as covering the
        // whole sequence.
        return Interval.merge(getMergedIntervals(), 1).stream().anyMatch(interval -> interval.getLength() >= sequenceLength - 1);
    }

    private boolean hasDuplicates() {
        // Checks all dropdowns, enabled or not, and is true when a chosen name belongs to more
        // than one annotation; such a choice would otherwise resolve to the first annotation of
        // that name.
        return annotationOptions.getValues().stream().anyMatch(values -> ((AnnotationOption)values).hasMultipleIntervals(intervalsByName));
    }

    private boolean hasMultipleIntervals() {
        // Only applies when a single selection is allowed; an annotation split at the origin still
        // counts as one interval because normalizeIntervals rejoins its halves.
        return !multipleAllowed && annotationOptions.getValues().stream().anyMatch(values -> normalizeIntervals(((AnnotationOption)values).getSelectedIntervals(intervalsByName)).size() > 1);
    }

    private List<Interval> normalizeIntervals(List<Interval> selectedIntervals) {
        // Same merge, sort and origin rejoin as getMergedIntervals, limited to one dropdown's
        // intervals.
        List<Interval> normalizedIntervals = new ArrayList<>(Interval.merge(selectedIntervals, 1));
        normalizedIntervals.sort(Comparator.comparingInt(Interval::getMin));
        normalizedIntervals = new ArrayList<>(Interval.merge(normalizedIntervals, 1));
        // deal with an overlapping start or end (shift the start)
        if (normalizedIntervals.size() >= 2) {
            Interval first = normalizedIntervals.get(0);
            Interval last = normalizedIntervals.get(normalizedIntervals.size() - 1);
            if (first.getFrom() == 1 && last.getToExclusive() == sequenceLength) {
                normalizedIntervals.remove(normalizedIntervals.size()-1);
                normalizedIntervals.remove(0);
                normalizedIntervals.add(0, new Interval(last.getFrom(), first.getToExclusive()));
            }
        }
        return normalizedIntervals;
    }

    private boolean isIgnoredType(SequenceAnnotation annotation) {
        String type = annotation.getType();
        return ignoredTypes.contains(type);
    }

    private static List<SequenceAnnotation> annotationsOf(AnnotatedPluginDocument document) {
        if(document == null) {
            return Collections.emptyList();
        }
        // A document that cannot be loaded fails with IllegalStateException; a non-sequence
        // document simply offers no annotations.
        PluginDocument underlyingDocument = document.getDocumentOrThrow(IllegalStateException.class);
        if (underlyingDocument instanceof SequenceDocument) {
            return ((SequenceDocument) underlyingDocument).getSequenceAnnotations();
        }
        return Collections.emptyList();
    }

    private static int sequenceLengthOf(AnnotatedPluginDocument document) {
        if(document == null) {
            return Integer.MAX_VALUE;
        }
        PluginDocument underlyingDocument = document.getDocumentOrThrow(IllegalStateException.class);
        if (underlyingDocument instanceof SequenceDocument) {
            return ((SequenceDocument) underlyingDocument).getSequenceLength();
        }
        return Integer.MAX_VALUE;
    }

    private void clearOptions() {
        for (Options options : annotationOptions.getValues()) {
            annotationOptions.removeValue(options);
        }
    }

    private void showValidationErrors() {
        StringBuilder messageBuilder = new StringBuilder();
        // One error shows its own message as the alert title with no detail; two or more show the
        // count as title and all messages as detail.
        int errors = 0;
        if (hasDuplicates()) {
            messageBuilder.append("Selected annotations have duplicates. ");
            messageBuilder.append("\n");
            errors++;
        }
        if (coversWholeSequence()) {
            messageBuilder.append("Annotations must not cover entire sequence. ");
            messageBuilder.append("\n");
            errors++;
        }
        if (hasOverlaps()) {
            messageBuilder.append("Annotations must not overlap. ");
            messageBuilder.append("\n");
            errors++;
        }
        if (isSelectionEmpty()) {
            messageBuilder.append("Select an annotation. ");
            messageBuilder.append("\n");
            errors++;
        }
        if (hasMultipleIntervals()) {
            messageBuilder.append("Selected annotation has multiple intervals. ");
            messageBuilder.append("\n");
            errors++;
        }
        final String message = messageBuilder.toString();
        if (errors > 0) {
            final int finalErrors = errors;
            ThreadUtilities.invokeNowOrWait(() -> alertPanel.showAlert(finalErrors == 1 ? message : finalErrors + " errors detected.", finalErrors == 1 ? "" : message,
                    AlertPanel.AlertLevel.ERROR));
        } else {
            ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
        }
    }

    /**
     * search for selected annotations in the initial selection that match the position of the target document in document list.
     * If a match is found, return a list with the selected annotation's names
     * @return an optional list of annotation names or nothing
     */
    private Optional<List<String>> findSelectedAnnotationNames() {
        if (documents != null && initialSelection != null && documents.contains(document)) {
            // The document's position in the initial document list is matched against each
            // selected annotation's sequence index.
            int documentIndex = documents.indexOf(document);
            var selectedAnnotationAtIndex = initialSelection.getAnnotations().stream().filter(selectedAnnotation -> selectedAnnotation.getSequenceIndex().getSequenceIndex() == documentIndex).toList();
            if (!selectedAnnotationAtIndex.isEmpty()) {
                return Optional.of(selectedAnnotationAtIndex.stream().map(selectedAnnotationAndIndex -> selectedAnnotationAndIndex.getAnnotation().getName()).toList());
            }
        }
        return Optional.empty();
    }

    private List<Options> getEnabledOptions() {
        // Enabled state is set by setMultipleAllowed.
        return annotationOptions.getValues().stream().filter(choice -> choice.isEnabled()).toList();
    }

    private static class AnnotationOption extends Options {

        private final ComboBoxOption<OptionValue> annotationSelector;
        /**
         * Name of the placeholder "None" entry; a dropdown holding it reports no intervals and no
         * duplicates.
         */
        private final String dummyValueName = "AnnotationOption_Dummy_OptionValue";
        private final OptionValue dummyValue = new OptionValue(dummyValueName, "None");

        /**
         * A dropdown for selecting one of the named annotations.
         * @param intervalsOfAnnotations intervals of the annotations, keyed by annotation name
         */
        public AnnotationOption(Map<String, List<List<Interval>>> intervalsOfAnnotations) {

            beginAlignHorizontally();

            Option<String, JLabel> label = addLabel("Annotation to replace: ");
            List<OptionValue> options = new ArrayList<>();
            options.add(dummyValue);

            // The combo box starts with only the placeholder, and setAnnotations replaces its
            // choices right away.
            annotationSelector = addComboBoxOption("selection", "", options, options.getFirst());
            setAnnotations(intervalsOfAnnotations);
            label.addDependent(annotationSelector, "Annotation to replace: ");
            endAlignHorizontally();
            createPanel();
        }

        public void setAnnotations(Map<String, List<List<Interval>>> intervalsOfAnnotations) {
            List<OptionValue> options = new ArrayList<>();
            // The placeholder is offered only when there are no annotations; otherwise the first
            // name in sorted order is selected.
            if (intervalsOfAnnotations.keySet().size() == 0) {
                options.add(dummyValue);
            }
            Set<String> names = new HashSet<>();
            names.add(dummyValueName);
            for (String annotation : intervalsOfAnnotations.keySet().stream().sorted().toList()) {
                List<List<Interval>> intervals = intervalsOfAnnotations.get(annotation);
                for (int i = 0; i < intervals.size(); i++) {
                    // A single annotation keeps its name; repeats get the name, then name1, name2
                    // and so on. The loop adds to the suffix when the text is already used: names
                    // lacZ twice and lacZ1 once give lacZ, lacZ1 and lacZ11.
                    String intervalString = intervals.size() > 1 ? annotation + (i == 0 ? "" : i) : annotation;
                    int count = i;
                    while (names.contains(intervalString)) {
                        intervalString = annotation + ++count;
                    }
                    names.add(intervalString);
                    // The label keeps the real annotation name, which is the key used for the
                    // interval lookups.
                    options.add(new OptionValue(intervalString, annotation));
                }
            }

            annotationSelector.setPossibleValues(options);
            annotationSelector.setValue(options.getFirst());
        }

        public void setSelectedName(String annotationName) {
            annotationSelector.setValue(annotationSelector.getValueFromString(annotationName));
        }

        public boolean hasMultipleIntervals(Map<String, List<List<Interval>>> intervalsOfAnnotations) {
            if (annotationSelector.getValue().getName().equals(dummyValueName)) {
                return false;
            }
            // Looks up by label, so every entry of a repeated name counts as having multiple
            // intervals.
            return intervalsOfAnnotations.get(annotationSelector.getValue().getLabel()).size() > 1;
        }

        public List<Interval> getSelectedIntervals(Map<String, List<List<Interval>>> intervalsOfAnnotations) {
            if (annotationSelector.getValue().getName().equals(dummyValueName)) {
                return Collections.emptyList();
            } else {
                // Always the first annotation's intervals for the name, whichever numbered entry
                // was chosen.
                return intervalsOfAnnotations.get(annotationSelector.getValue().getLabel()).getFirst();
            }
        }

        AnnotationOption(Element element) throws XMLSerializationException {
            super(element);
            // Rebuilds the reference to the combo box from the restored options by its key
            // "selection".
            this.annotationSelector = (ComboBoxOption<OptionValue>) getOption("selection");
        }


        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            super.fromXML(element);
        }

        @Override
        public Element toXML() {
            return super.toXML();
        }
    }

    public void setAnnotationNames(List<String> names) {
        // Test-only; any other call throws before changing anything.
        if (!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("Only available in testing");
        }
        // Checked before clearing, so a rejected call leaves the current dropdowns untouched.
        if (names.size() > 1 && !multipleAllowed) {
            throw new IllegalStateException("Attempting to set multiple annotations when only one allowed");
        }
        clearOptions();
        for (String name : names) {
            annotationOptions.addValue(false);
            ((AnnotationOption) annotationOptions.getValues().getLast()).setSelectedName(name);
        }
        showValidationErrors();
    }
}
