/*
 * Builds an options panel for choosing, by name, one or more annotations on a sequence document
 * whose intervals become the ranges to cut. The constructor and setDocument fill intervalsByName
 * from the document's annotations, wrapped against sequenceLength, and push the sorted names into
 * the master AnnotationOption row; each row is a combo box naming one annotation.
 * getSelectedIntervals merges the intervals of every enabled row, and the same rows feed five
 * checks that drive areValuesGoodEnoughToContinue, getErrorMessage and the alert panel.
 * intervalsByName and sequenceLength are shared by every check, so they are always recomputed
 * together and before the rows are rebuilt.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningIntervalUtils;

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

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Serves both as a RangeOptions source of cut intervals and as a MultipleSelectionMode whose
 * single or multiple mode decides which rows count.
 */
@SuppressWarnings("unused")
public class CutByAnnotationOptions extends Options implements RangeOptions, MultipleSelectionMode {
    /**
     * Holds the same string as AnnotationOption.dummyName, the name of the "None" combo entry.
     */
    public static final String DUMMY_VALUE_NAME = "AnnotationOption_Dummy_OptionValue";
    /**
     * Compared by identity in setDocument, so passing the same instance again skips the rebuild.
     */
    private AnnotatedPluginDocument document;
    /**
     * Integer.MAX_VALUE when there is no document or it is not a sequence.
     */
    private int sequenceLength;
    private final MultipleOptions annotationOptions;
    private final AlertPanel alertPanel;
    private final SequenceSelection sequenceSelection;
    private final List<AnnotatedPluginDocument> documents;
    private boolean multipleAllowed;
    /**
     * Maps each annotation name to one list per annotation carrying that name, each list holding
     * that annotation's wrapped intervals.
     */
    private Map<String, List<List<Interval>>> intervalsByName;

    /**
     * Annotation types hidden from the combo box; types starting with "invisible_" are also
     * dropped by isExcludedAnnotation.
     */
    private final List<String> excludedTypes = List.of(
            "Coverage - High", "Coverage - Low", "CRISPR",
            "Editing History Deletion", "Editing History Insertion", "Editing History Replacement",
            "Expression Level", "Expression Difference", "Optimized Codon", "overhang", "Polymorphism", "trimmed",
            "primer_bind", "primer_bind_reverse", "restriction site");

    public CutByAnnotationOptions(AnnotatedPluginDocument annotatedDocument, SequenceSelection sequenceSelection, List<AnnotatedPluginDocument> documents) {
        super(CutByAnnotationOptions.class, "");
        this.sequenceSelection = sequenceSelection;
        this.documents = documents;
        // The length must be set before collectIntervals, which wraps intervals against it.
        sequenceLength = getSequenceLength2(annotatedDocument);
        intervalsByName = collectIntervals(annotatedDocument);
        annotationOptions = addMultipleOptions("multipleAnnotations",
                new AnnotationOption(intervalsByName), false);
        alertPanel = new AlertPanel();
        ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
        annotationOptions.addChangeListener(this::updateAlert);
        // this.document is still null here, so a non-null document rebuilds the map and rows once
        // more and may preselect annotations; a null document only refreshes the alert.
        setDocument(annotatedDocument);
    }

    /**
     * This collects the information about the annotations on the document.
     * Filters out excluded types and empty names.
     * If names are repeated, the first will be used.
     *
     * @param annotatedDocument the document to collect the annotations from
     * @return map of annotation names to a list of intervals. Each Interval within the List is an interval in the annotation, but each item in the list is a different annotation annotation attached to the annotation name.
     */
    private Map<String, List<List<Interval>>> collectIntervals(AnnotatedPluginDocument annotatedDocument) {
        // Stream.sorted is stable on an ordered stream, so annotations sharing a name keep their
        // document order and the first one in the document becomes the first list for that name.
        List<SequenceAnnotation> filteredAnnotations = CutByAnnotationOptions.getSequenceAnnotations2(annotatedDocument).stream()
                .filter(annotation -> !isExcludedAnnotation(annotation))
                .filter(annotation -> !annotation.getName().isEmpty())
                .sorted(Comparator.comparing(SequenceAnnotation::getName))
                .toList();
        Map<String, List<List<Interval>>> intervals = new HashMap<>();
        for (SequenceAnnotation annotation : filteredAnnotations) {
            // Each annotation adds its own list, so two annotations named "lac" give "lac" two
            // entries, which hasDuplicateNames later reports.
            intervals.putIfAbsent(annotation.getName(), new ArrayList<>());
            // Some annotations can span origin, so get a list of one or two split intervals.
            List<Interval> splitIntervals = annotation.getIntervals().stream()
                    .flatMap(interval -> CloningIntervalUtils.wrapInterval(interval, sequenceLength).stream())
                    .toList();
            intervals.get(annotation.getName()).add(splitIntervals);
        }
        return intervals;
    }

    @Override
    protected JPanel createPanel() {
        // Places the standard option rows at the top and the alert panel below them.
        JPanel parentPanel = super.createPanel();
        JPanel finalPanel = new JPanel();
        finalPanel.setLayout(new BorderLayout());
        finalPanel.add(parentPanel, BorderLayout.NORTH);
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
        // The 30-pixel vertical strut and 400-pixel horizontal strut give the alert area a minimum
        // height and width.
        infoPanel.add(Box.createVerticalStrut(30));
        JPanel panelForMinSize = new JPanel();
        panelForMinSize.setLayout(new BoxLayout(panelForMinSize, BoxLayout.Y_AXIS));
        panelForMinSize.add(Box.createHorizontalStrut(400));
        panelForMinSize.add(alertPanel);
        infoPanel.add(panelForMinSize);
        finalPanel.add(infoPanel, BorderLayout.PAGE_END);
        return finalPanel;
    }

    @Override
    public void setDocument(AnnotatedPluginDocument document) {
        if (this.document != document) {
            this.document = document;
            sequenceLength = getSequenceLength2(document);
            intervalsByName = collectIntervals(document);
            // Rows are removed before the master gets the new name list, so no row is left
            // pointing at the old document's names.
            clearValues();
            ((AnnotationOption) annotationOptions.getMasterOptions()).setIntervals(intervalsByName);
            // Preselects one row for each annotation selected on this document in the sequence
            // view; with no such selection a single empty row is added.
            Optional<List<String>> annotations = findAnnotationsOnDocument();
            if (annotations.isPresent()) {
                for (String name: annotations.get()) {
                    annotationOptions.addValue(false);
                    ((AnnotationOption) annotationOptions.getValues().getLast()).selectByName(name);
                }
            }
            else annotationOptions.addValue(false);
        }
        // Runs even when the document is unchanged, so the alert reflects any change in mode or
        // rows.
        updateAlert();
    }

    @Override
    public List<Interval> getSelectedIntervals() {
        // Get sorted list of merged intervals
        List<Interval> all = new ArrayList<>();
        // Each row is merged on its own first, then all rows are sorted by lower bound and merged
        // again so intervals from different rows that touch or overlap collapse together.
        for (Options options : getEnabledOptions()) all.addAll(Interval.merge(((AnnotationOption) options).getIntervals(intervalsByName), 1));
        all.sort(Comparator.comparingInt(Interval::getMin));
        List<Interval> result = new ArrayList<>(Interval.merge(all, 1));
        // Check that first and last are not overextended, and if so, merge them.
        CloningIntervalUtils.normalizeRange(result, sequenceLength);
        return result;
    }

    public Set<String> getAnnotationNames() {
        Set<String> result = new HashSet<>();
        AnnotationOption masterOptions = (AnnotationOption) annotationOptions.getMasterOptions();
        // Returns combo entry names rather than annotation names, so repeated names show up with
        // their numeric suffixes, such as "lac" and "lac1".
        for (OptionValue value : masterOptions.selectionOption.getPossibleOptionValues())
            if (!value.getName().equals(masterOptions.dummyName))
                result.add(value.getName());
        return result;
    }

    @Override
    public void setMultipleAllowed(boolean multipleAllowed) {
        this.multipleAllowed = multipleAllowed;
        // In single mode only the first row stays as it was; the rest are disabled, and
        // getEnabledOptions then leaves them out of every check and of the selected intervals.
        if (!multipleAllowed)
            for (int i = 1; i < annotationOptions.getValues().size(); i ++)
                annotationOptions.getValues().get(i).setEnabled(false);
        else annotationOptions.getValues().forEach(v -> v.setEnabled(true));
        annotationOptions.setButtonVisibility(multipleAllowed, multipleAllowed);
        updateAlert();
    }

    @Override
    public boolean isMultipleAllowed() {
        return multipleAllowed;
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // Continuing needs all five checks to pass; the order here does not matter since each is a
        // plain test.
        return !hasOverlappingAnnotations() && !coversWholeSequence() && !hasDuplicateNames() && !hasNoSelectedIntervals() && !hasMultipleIntervals();
    }

    public boolean containsAnnotation(String name) {
        return intervalsByName.containsKey(name);
    }

    public String getErrorMessage() {
        String result = "";
        // Reports only the first failing check in this order, and an empty string when every check
        // passes; updateAlert lists all of them instead.
        if (hasNoSelectedIntervals()) result = "No annotation with the specified name was found on the vector.";
        else if (hasMultipleIntervals()) result = "Selected annotation has multiple intervals and cannot be used in single insertion point mode.";
        else if (coversWholeSequence()) result = "Range selected must be less than the whole backbone.";
        else if (hasDuplicateNames()) result = "Name of annotation selected for linearization has duplicates, name must be unique.";
        else if (hasOverlappingAnnotations()) result = "Selected annotations overlap.";
        return result;
    }

    // Private methods

    private boolean hasNoSelectedIntervals() {
        // Also true when every row shows "None", since a dummy row yields no intervals.
        return getSelectedIntervals().isEmpty();
    }

    private boolean hasOverlappingAnnotations() {
        List<Interval> allIntervals = new ArrayList<>();
        for (Options options : getEnabledOptions()) {
            allIntervals.addAll(Interval.merge(((AnnotationOption) options).getIntervals(intervalsByName).stream()
                    .map(iv -> {
                        // Moves intervals that run past either end back into range: with length
                        // 100, an interval from -5 to 10 exclusive becomes 95 to 110, and one from
                        // 95 to 110 exclusive becomes 95 to 10.
                        if (iv.getFrom() < 1) return new Interval(iv.getFrom() + sequenceLength, iv.getToExclusive() + sequenceLength);
                        else if (iv.getToExclusive() > sequenceLength) return new Interval(iv.getFrom(), iv.getToExclusive() - sequenceLength);
                        return iv;
                    })
                    .toList(), 1));
        }
        // Intervals are merged within each row first, so only overlap between different rows is
        // tested.
        return CloningIntervalUtils.hasOverlap(allIntervals);
    }

    private boolean coversWholeSequence() {
        // The from <= toExclusive test skips inverted intervals; with length 100, any merged
        // interval of length 99 or more counts as covering the whole sequence.
        return Interval.merge(getSelectedIntervals(), 1).stream().anyMatch(iv -> iv.getFrom() <= iv.getToExclusive() && iv.getLength() >= sequenceLength - 1);
    }

    private boolean hasDuplicateNames() {
        // True when any enabled row picks a name held by more than one annotation, since
        // getIntervals would silently use only the first.
        return getEnabledOptions().stream().anyMatch(options -> ((AnnotationOption) options).hasDuplicates(intervalsByName));
    }

    private boolean hasMultipleIntervals() {
        // Applies only in single mode: a row fails if its annotation's intervals still form more
        // than one piece after normalizing, as with an annotation made of two separate segments.
        return !multipleAllowed && getEnabledOptions().stream().anyMatch(options -> normalizeIntervals(((AnnotationOption) options).getIntervals(intervalsByName)).size() > 1);
    }

    /**
     * Takes a list of intervals and merges adjacent intervals, sorts them by their lower bound, particularly at position zero, and shaves off any overlap past the sequenceLength if present.
     *
     * @param intervals intervals that can overextend past the sequenceLength of the document
     * @return merged intervals that are sorted and don't extend past
     */
    private List<Interval> normalizeIntervals(List<Interval> intervals) {
        // Same merge, sort, merge and normalizeRange pipeline as getSelectedIntervals, applied to
        // a single row's intervals.
        List<Interval> result = new ArrayList<>(Interval.merge(intervals, 1));
        result.sort(Comparator.comparingInt(Interval::getMin));
        result = new ArrayList<>(Interval.merge(result, 1));
        CloningIntervalUtils.normalizeRange(result, sequenceLength);
        return result;
    }

    private boolean isExcludedAnnotation(SequenceAnnotation annotation) {
        String type = annotation.getType();
        return type.startsWith("invisible_") || excludedTypes.contains(type);
    }

    private void clearValues() {
        for (Options options : annotationOptions.getValues()) {
            annotationOptions.removeValue(options);
        }
    }

    private void updateAlert() {
        StringBuilder content = new StringBuilder();
        int numErrors = 0;
        // Unlike getErrorMessage, every failing check is collected so the user sees all problems
        // at once.
        if (hasDuplicateNames()) {
            content.append("Selected annotations have duplicates. ");
            content.append("\n");
            numErrors += 1;
        }
        if (coversWholeSequence()) {
            content.append("Annotations must not cover entire sequence. ");
            content.append("\n");
            numErrors += 1;
        }
        if (hasOverlappingAnnotations()) {
            content.append("Annotations must not overlap. ");
            content.append("\n");
            numErrors += 1;
        }
        if (hasNoSelectedIntervals()) {
            content.append("Select an annotation. ");
            content.append("\n");
            numErrors += 1;
        }
        if (hasMultipleIntervals()) {
            content.append("Selected annotation has multiple intervals. ");
            content.append("\n");
            numErrors += 1;
        }
        String message = content.toString();
        if (numErrors > 0) {
            int finalNumErrors = numErrors;
            // With one error the message itself is the alert title; with more, the title gives the
            // count and the joined messages become the detail text.
            ThreadUtilities.invokeNowOrWait(() -> alertPanel
                    .showAlert(finalNumErrors == 1 ? message : finalNumErrors + " errors detected.",
                            finalNumErrors == 1 ? "" : message, AlertPanel.AlertLevel.ERROR));
        }
        else ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
    }

    // Whether any annotation selected on the current document is also available in these options
    public boolean hasMatchingAnnotation() {
        // False when nothing on the current document is selected in the sequence view.
        return findAnnotationsOnDocument()
                .map(annotationNames -> annotationNames.stream().anyMatch(this::containsAnnotation))
                .orElse(false);
    }

    private Optional<List<String>> findAnnotationsOnDocument() {
        // The document's position in documents is matched against each selected annotation's
        // sequence index, so the document must be in that list.
        if (documents != null && sequenceSelection != null && documents.contains(document)) {
            int index = documents.indexOf(document);
            var annotations = sequenceSelection.getAnnotations().stream()
                    .filter(sel -> sel.getSequenceIndex().getSequenceIndex() == index)
                    .toList();
            if (!annotations.isEmpty()) {
                // If two selected annotations share a name, the name appears twice and setDocument
                // builds two rows for it, which the overlap and duplicate checks then report.
                return Optional.of(annotations.stream().map(selected -> selected.getAnnotation().getName()).toList());
            }
        }
        return Optional.empty();
    }

    private List<Options> getEnabledOptions() {
        // Every check and the selected intervals read only enabled rows, so rows disabled in
        // single mode have no effect.
        return annotationOptions.getValues().stream().filter(Options::isEnabled).toList();
    }

    /**
     * One row of the options: a label and a combo box whose entries name annotations, with a
     * "None" entry used when nothing can be picked.
     */
    private static class AnnotationOption extends Options {

        private final ComboBoxOption<OptionValue> selectionOption;
        private final String dummyName = "AnnotationOption_Dummy_OptionValue";
        private final OptionValue dummyValue = new OptionValue(dummyName, "None");

        public AnnotationOption(Map<String, List<List<Interval>>> intervalsOfAnnotations) {
            super();
            beginAlignHorizontally();
            Option label = addLabel("Annotation to replace: ");
            List<OptionValue> optionValueList = new ArrayList<>();
            optionValueList.add(dummyValue);
            // Starts with only the "None" entry; setIntervals then replaces the list with the real
            // names.
            this.selectionOption = addComboBoxOption("selection", "", optionValueList, optionValueList.getFirst());
            setIntervals(intervalsOfAnnotations);
            label.addDependent(selectionOption, "Annotation to replace: ");
            endAlignHorizontally();
            createPanel();
        }

        public void setIntervals(Map<String, List<List<Interval>>> intervalsOfAnnotations) {
            List<OptionValue> optionValueList = new ArrayList<>();
            // "None" is offered only when the document has no usable annotations; otherwise the
            // first real name becomes the default.
            if (intervalsOfAnnotations.size() == 0) optionValueList.add(dummyValue);
            // Options Value names need to be unique, so we will append a number to the name if the name has repeats.
            Set<String> namesInUse = new HashSet<>();
            namesInUse.add(dummyName);
            for (String label : intervalsOfAnnotations.keySet().stream().sorted().toList()) {
                List<List<Interval>> lists = intervalsOfAnnotations.get(label);
                for (int j = 0; j < lists.size(); j++) {
                    // Repeated names get numeric suffixes so every entry name is unique: two
                    // annotations labelled "lac" give "lac" and "lac1", and a collision with an
                    // existing name keeps counting upward from j + 1.
                    String name = lists.size() > 1 ? label + (j == 0 ? "" : j) : label;
                    for (int i = j + 1; namesInUse.contains(name); i++) name = label + i;
                    namesInUse.add(name);
                    // The entry keeps the plain annotation name as its label, which getIntervals
                    // and hasDuplicates use as the map key, so every suffixed entry resolves to
                    // the same name.
                    optionValueList.add(new OptionValue(name, label));
                }
            }
            this.selectionOption.setPossibleValues(optionValueList);
            this.selectionOption.setDefaultValue(optionValueList.getFirst());
        }

        public void selectByName(String name) {
            // Looks the entry up by its unique name; an unsuffixed annotation name matches the
            // first entry for that label.
            selectionOption.setValue(selectionOption.getValueFromString(name));
        }

        public boolean hasDuplicates(Map<String, List<List<Interval>>> intervalsOfAnnotations) {
            // Looks up the label rather than the suffixed name, so "lac1" checks the same list as
            // "lac".
            return !selectionOption.getValue().getName().equals(dummyName) && intervalsOfAnnotations.get(selectionOption.getValue().getLabel()).size() > 1;
        }

        public List<Interval> getIntervals(Map<String, List<List<Interval>>> intervalsOfAnnotations) {
            // Returns the first annotation's intervals for the label even when "lac1" is chosen;
            // hasDuplicates flags such cases.
            return selectionOption.getValue().getName().equals(dummyName) ? Collections.emptyList() : intervalsOfAnnotations.get(selectionOption.getValue().getLabel()).getFirst();
        }


        /**
         * Restores a row from XML and finds its combo box again by the "selection" key used in the
         * main constructor.
         */
        AnnotationOption(Element e) throws XMLSerializationException {
            super(e);
            selectionOption = (ComboBoxOption<OptionValue>) getOption("selection");
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            // Adds nothing to the inherited XML handling; the combo box value is stored with the
            // other options.
            super.fromXML(element);
        }

        @Override
        public Element toXML() {
            // Writes only what the base Options class writes.
            return super.toXML();
        }
    }

    private static List<SequenceAnnotation> getSequenceAnnotations2(AnnotatedPluginDocument annotatedDocument) {
        // A null document or a document that is not a sequence yields no annotations, so the name
        // map ends up empty.
        if (annotatedDocument == null) return Collections.emptyList();
        // Passes IllegalStateException as the failure type to raise if the underlying document
        // cannot be obtained.
        PluginDocument document = annotatedDocument.getDocumentOrThrow(IllegalStateException.class);
        if (document instanceof SequenceDocument) {
            return ((SequenceDocument) document).getSequenceAnnotations();
        } else {
            return Collections.emptyList();
        }
    }

    private static int getSequenceLength2(AnnotatedPluginDocument annotatedDocument) {
        // Integer.MAX_VALUE keeps the length defined for documents without a sequence; the
        // interval map is then empty because no annotations are read.
        if (annotatedDocument == null) return Integer.MAX_VALUE;
        PluginDocument document = annotatedDocument.getDocumentOrThrow(IllegalStateException.class);
        if (document instanceof SequenceDocument) {
            return ((SequenceDocument) document).getSequenceLength();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public void setAnnotationNames(List<String> annotationNames) {
        // Rejects a list of more than one name in single mode before any rows are removed, so the
        // existing rows stay intact.
        if (annotationNames.size() > 1 && !multipleAllowed) throw new IllegalStateException("Attempting to set multiple annotations when only one allowed");
        clearValues();
        for (String nameToSelect : annotationNames) {
            // One row is added per name in the given order, and the alert is refreshed once after
            // all rows are set.
            annotationOptions.addValue(false);
            ((AnnotationOption) annotationOptions.getValues().getLast()).selectByName(nameToSelect);
        }
        updateAlert();
    }
}
