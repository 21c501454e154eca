/*
 * Collects one or more backbone positions or ranges and turns them into sorted, merged intervals.
 * A mode combo switches between inserting at a position, where each field's 'to' box is disabled
 * and mirrors 'from', and replacing ranges. setDocument stores the document and its length and
 * refills the fields from any selection on it; every field or mode change reruns updateAlerts,
 * which checks out-of-range insertion points, whole-sequence replacement and overlaps and shows
 * them in an alert panel. getIntervals splits ranges that wrap past the sequence end, merges them,
 * and rejoins a pair touching both ends into one wrapping interval.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningUtilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Options that allows specifying an interval or set of DISCONTIGUOUS intervals.  The length of each interval can be of length 0.
 * Overlapping intervals will merged together before returning intervals
 */
public class IndexCutOptions extends Options implements CutOptions, BackboneDocumentSettable {
    private AnnotatedPluginDocument document;
    /**
     * Integer.MAX_VALUE when there is no document or it is not a sequence, which keeps the length
     * checks from firing.
     */
    private int documentLength = Integer.MAX_VALUE;
    private final MultipleOptions locationFields;
    private final ComboBoxOption<OptionValue> modeCombo;
    private final AlertPanel alertPanel;
    private final SequenceSelection selection;
    private final List<AnnotatedPluginDocument> documents;
    /**
     * When false, only the first field stays enabled, and setIntervals refuses more than one
     * interval.
     */
    private boolean editable;

    OptionValue rangeToReplaceOption = new OptionValue("rangeToReplace", "Range to replace", "Remove the supplied range");
    OptionValue positionToInsertOption = new OptionValue("positionToInsert", "Position to insert", "Cut the backbone at the supplied position");
    public IndexCutOptions(AnnotatedPluginDocument document, SequenceSelection initialSelection, List<AnnotatedPluginDocument> initialDocuments) {
        super(IndexCutOptions.class, "");

        // selection and documents must be set before setDocument below, which reads them to
        // prefill the fields.
        this.selection = initialSelection;
        this.documents = initialDocuments;
        List<OptionValue> modes = Arrays.asList(positionToInsertOption, rangeToReplaceOption);
        this.modeCombo = addComboBoxOption("mode", "Specify: ", modes, positionToInsertOption);
        // The template's default 'to' depends on the constructor's document, not on later
        // documents passed to setDocument.
        RangeOption templateOptions = new RangeOption(document);
        locationFields = addMultipleOptions("multipleLocations", templateOptions, false);

        // Created before setDocument because updateAlerts writes to it.
        alertPanel = new AlertPanel();
        ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);

        // Any change to the fields or the mode reruns validation and the enabling of each 'to'
        // box.
        locationFields.addChangeListener(this::updateAlerts);
        this.modeCombo.addChangeListener(this::updateAlerts);

        setDocument(document);

    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        // Label and combo share cell (0,0); the combo's 60-pixel left inset places it beside the
        // label.
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.insets = new Insets(5, 16, 0, 0);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.ipadx = 0;

        panel.add(new JLabel(modeCombo.getLabel()), constraints);
        constraints.insets = new Insets(5, 60, 0, 0);

        panel.add(modeCombo.getComponent(), constraints);

        constraints.insets = new Insets(5, 8, 0, 0);

        constraints.gridy = 1;

        panel.add(locationFields.getComponent(), constraints);


        JPanel fullPanel = new JPanel();
        fullPanel.setLayout(new BorderLayout());
        fullPanel.add(panel, BorderLayout.NORTH);


        // The 30-pixel vertical strut in a horizontal box and the 400-pixel horizontal strut in a
        // vertical box give the alert area a minimum height and width even when it shows nothing.
        JPanel alertTopPanel = new JPanel();
        alertTopPanel.setLayout(new BoxLayout(alertTopPanel, BoxLayout.X_AXIS));
        alertTopPanel.add(Box.createVerticalStrut(30));

        JPanel alertSubPanel = new JPanel();
        alertSubPanel.setLayout(new BoxLayout(alertSubPanel, BoxLayout.Y_AXIS));
        alertSubPanel.add(Box.createHorizontalStrut(400));
        alertSubPanel.add(alertPanel);
        alertTopPanel.add(alertSubPanel);

        fullPanel.add(alertTopPanel, BorderLayout.PAGE_END);
        return fullPanel;
    }

    @Override
    public void setDocument(AnnotatedPluginDocument document) {
        // Compared by reference; passing the same document again only reruns updateAlerts and
        // keeps the user's fields.
        if (document != this.document) {
            this.document = document;
            this.documentLength = getDocumentLength(document);
            // Fields are cleared before the selection is copied in, so no range survives a
            // document change.
            clearRanges();

            Options rangeOptions = locationFields.getMasterOptions();
            IntegerOption endOption = (IntegerOption) rangeOptions.getOption("to");
            IntegerOption startOption = (IntegerOption) rangeOptions.getOption("from");

            // Each selection is written into the master options' from and to before a field is
            // added; getFrom 4 and getToExclusive 10 give from 5, to 10. If any selection is
            // longer than 1, replace mode is chosen and shorter ones are dropped; otherwise insert
            // mode keeps them all.
            Optional<List<Interval>> intervals = getSelectedIntervals();
            if (intervals.isPresent()) {
                List<Interval> selections = intervals.get();
                if (selections.stream().anyMatch(i -> i.getLength() > 1)) {
                    modeCombo.setValue(rangeToReplaceOption);
                    selections = selections.stream().filter(i -> i.getLength() > 1).toList();
                }
                else {
                    modeCombo.setValue(positionToInsertOption);
                }
                for (Interval selection : selections) {
                    endOption.setValue(selection.getToExclusive());
                    startOption.setValue(selection.getFrom() + 1);
                    locationFields.addValue(false);
                }
            }
            else {
                // No usable selection: one field is added with the master options' current values.
                locationFields.addValue(false);
            }
        }

        updateAlerts();
    }

    @Override
    public List<Interval> getIntervals() {
        List<Interval> intervals = new ArrayList<>();
        // Disabled fields are ignored, so in non-editable mode only the first field counts.
        for (Options child : getEnabledRanges()) {
            RangeOption rangeOption = (RangeOption) child;
            intervals.add(rangeOption.getInterval());
        }
        //if the user has specified an interval ranging from the end to the start of the sequence then the produced
        //interval should be converted to separate intervals at the 3' and 5' end.
        intervals = intervals.stream().flatMap(
                interval -> {
                    // A range running from the end round to the start is split: with
                    // documentLength 100, getFrom 90 and getToExclusive 10 become (90, 100) and
                    // (1, 10).
                    if ((interval.getFrom() > interval.getToExclusive() + 1) && interval.getToExclusive() >= 1 && interval.getFrom() <= documentLength) {
                        return Stream.of(new Interval(interval.getFrom(), documentLength), new Interval(1, interval.getToExclusive()));
                    }
                    return Stream.of(interval);
                }).collect(Collectors.toList());

        // Sorted by start before merging; merge receives gap -1 in insert mode and 1 in replace
        // mode.
        intervals.sort(Comparator.comparingInt(Interval::getMin));
        List<Interval> merged = new ArrayList<>(Interval.merge(intervals, modeCombo.getValue().equals(positionToInsertOption) ? -1 : 1));
        //if the first interval starts at the sequence start and the last ends at the sequence end, join them into one wrapping interval.
        if (merged.size() >= 2) {
            // Continuing the example, sorted (1, 10) and (90, 100) touch both ends and are
            // rejoined into one wrapping interval (90, 10) at the front of the list.
            Interval first = merged.get(0);
            Interval last = merged.get(merged.size() - 1);
            if (first.getFrom() == 1 && last.getToExclusive() == documentLength) {
                Interval joined = new Interval(last.getFrom(), first.getToExclusive());
                merged.remove(merged.size() - 1);
                merged.remove(0);
                merged.add(0, joined);
            }
        }
        return merged;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        this.locationFields.setButtonVisibility(editable, editable);
        if (!editable) {
            // Index starts at 1, so the first field keeps its state while the rest are disabled.
            for (int i = 1; i < locationFields.getValues().size(); i++) {
                locationFields.getValues().get(i).setEnabled(false);
            }
        }
        else {
            locationFields.getValues().forEach(v -> v.setEnabled(true));
        }

        updateAlerts();
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // The same three checks that updateAlerts reports; any one of them blocks continuing.
        return !hasOutOfRangeInsertion() && !replacesEntireSequence() && !hasOverlappingRanges();
    }

    private void updateAlerts() {
        // In insert mode each 'to' box is disabled and, through setToEnabled, copied from 'from',
        // which hasOutOfRangeInsertion and getInterval rely on.
        locationFields.getValues().forEach(v -> ((RangeOption)v).setToEnabled(modeCombo.getValue().equals(rangeToReplaceOption)));
        StringBuilder builder = new StringBuilder();
        int errors = 0;
        if (hasOutOfRangeInsertion()) {
            builder.append("Insertion point outside of sequence. ");
            builder.append("\n");
            errors++;
        }
        if(replacesEntireSequence()) {
            builder.append("Range to Replace must not be entire sequence. ");
            builder.append("\n");
            errors++;
        }
        if(hasOverlappingRanges()) {
            builder.append("Ranges to replace must not overlap. ");
            builder.append("\n");
            errors++;
        }
        String fullMessage = builder.toString();
        final String summaryMessage;
        final String detailMessage;
        final AlertPanel.AlertLevel level;
        // One error is shown as the summary with no detail; two or more show a count such as "2
        // errors detected." with all messages as the detail.
        if (errors > 0) {
            summaryMessage = errors > 1 ? errors + " errors detected." : fullMessage;
            detailMessage = errors > 1 ? fullMessage : "";
            level = AlertPanel.AlertLevel.ERROR;
            ThreadUtilities.invokeNowOrWait(() -> alertPanel.showAlert(
                    summaryMessage,
                    detailMessage,
                    level));
        }
        else {
            ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
        }
    }


    private boolean replacesEntireSequence() {
        List<Interval> allIntervals = getIntervals();
        // Merges again with gap 1; any merged interval of length at least documentLength - 1
        // counts, so with length 100 a length of 99 already fails.
        List<Interval> mergedIntervals = Interval.merge(allIntervals, 1);
        return mergedIntervals.stream().anyMatch(interval -> interval.getLength() >= (documentLength - 1));
    }

    private boolean hasOutOfRangeInsertion() {
        return getEnabledRanges().stream().anyMatch(range -> {
            RangeOption rangeOption = (RangeOption)range;
            // Only insertion fields, whose 'to' is disabled, are checked; with length 100 a
            // position of 101 fails and 100 passes.
            return !rangeOption.toOption.isEnabled() && rangeOption.toOption.getValue() > documentLength;
        });
    }

    private boolean hasOverlappingRanges() {
        List<Interval> ranges = getEnabledRanges().stream().map(o -> ((RangeOption) o).getInterval()).toList();
        if (modeCombo.getValue().equals(positionToInsertOption)) {
            // Insert mode: positions overlap when merging with gap -1 leaves fewer intervals than
            // fields; a single position never overlaps.
            return ranges.size() > 1 && Interval.merge(ranges, -1).size() < ranges.size();
        }
        return CloningUtilities.hasOverlappingIntervals(ranges);
    }

    private Optional<List<Interval>> getSelectedIntervals() {
        // No document list, no selection, or a document outside that list means no prefill.
        if (documents == null || selection == null || !documents.contains(document)) {
            return Optional.empty();
        }
        int documentIndex = documents.indexOf(document);

        // The document's index in the list picks which selection intervals belong to it.
        List<SequenceSelection.SelectionInterval> selectionInterval = selection.getIntervals(false).stream().filter(i -> i.getSequenceIndex().getSequenceIndex() == documentIndex).toList();

        if (selectionInterval.isEmpty()) {
            return Optional.empty();
        }
        // Left-directed intervals are reversed so each comes out in forward order.
        return Optional.of(selectionInterval.stream().map(SequenceSelection.SelectionInterval::getResidueInterval).map(i -> i.isDirectedLeft() ? i.reverse() : i).toList());
    }

    private List<Options> getEnabledRanges() {
        return locationFields.getValues().stream().filter(Options::isEnabled).toList();
    }

    private void clearRanges() {
        for(Options child : locationFields.getValues()) {
            locationFields.removeValue(child);
        }
    }

    /**
     * Null or non-sequence documents give Integer.MAX_VALUE; getDocumentOrThrow is asked to throw
     * IllegalStateException on failure.
     */
    private static int getDocumentLength(AnnotatedPluginDocument document) {
        if (document == null) {
            return Integer.MAX_VALUE;
        }
        PluginDocument doc = document.getDocumentOrThrow(IllegalStateException.class);
        if (doc instanceof SequenceDocument) {
            return (((SequenceDocument)doc).getSequenceLength());
        }
        return Integer.MAX_VALUE;
    }

    /**
     * One row of 'from' and 'to' integer boxes, both at least 1, describing a single position or
     * range.
     */
    private static class RangeOption extends Options {
        private IntegerOption toOption;
        private IntegerOption fromOption;

        /**
         * Restoring from XML builds the options through the superclass, so the two fields are
         * looked up again by name.
         */
        RangeOption(Element rootElement) throws XMLSerializationException {
            super(rootElement);
            toOption = (IntegerOption) getOption("to");
            fromOption = (IntegerOption) getOption("from");
        }

        @Override
        public void fromXML(Element rootElement) throws XMLSerializationException {
            super.fromXML(rootElement);
        }

        @Override
        public Element toXML() {
            return super.toXML();
        }

        RangeOption(AnnotatedPluginDocument document) {
            // Default 'to' is min(maxPosition, 2): 2 with no document, a non-sequence or a
            // sequence of length 2 or more, and 1 for length 0 or 1.
            int maxPosition = document == null ? 2 : Math.max(1, getDocumentLength(document));

            beginAlignHorizontally();
            Option rangeLabelOption = addLabel("Range:");
            fromOption = addIntegerOption("from", "", 1, 1, Integer.MAX_VALUE);
            Option toLabel = addLabel(" to ");
            toOption = addIntegerOption("to", "", Math.min(maxPosition, 2), 1, Integer.MAX_VALUE);

            rangeLabelOption.addDependent(fromOption, "Range:");
            rangeLabelOption.addDependent(toLabel, "Range:");
            rangeLabelOption.addDependent(toOption, "Range:");
            endAlignHorizontally();
        }

        /**
         * Disabling 'to' also copies 'from' into it, so an insertion field holds equal 'from' and
         * 'to'.
         */
        void setToEnabled(boolean value) {
            toOption.setEnabled(value);
            if (!value) {
                toOption.setValue(fromOption.getValue());
            }
        }

        /**
         * the 'to' term in the interval that the user enters does not include all of the residue at that position.
         * "From" can be equal to "To" to signal selecting no residues (inserting before a certain position).
         */
        Interval getInterval() {
            if (!toOption.isEnabled()) {
                //a position for insertion
                return new Interval(fromOption.getValue(), fromOption.getValue() - 1);
            }
            return new Interval(fromOption.getValue(), toOption.getValue());
        }
    }

    /**
     * Test-only setter: outside tests it throws, and when not editable it rejects more than one
     * interval.
     */
    public void setIntervals(List<Interval> intervals) {
        if (!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("Only available in testing");
        }
        if (intervals.size() > 1 && !editable) {
            throw new IllegalStateException("Attempting to set multiple intervals when only one allowed");
        }
        // Existing fields are removed, then one field per interval gets getFrom as 'from' and
        // getToExclusive as 'to'.
        clearRanges();

        for (Interval interval : intervals) {
            locationFields.addValue(false);
            ((RangeOption) locationFields.getValues().getLast()).fromOption.setValue(interval.getFrom());
            ((RangeOption) locationFields.getValues().getLast()).toOption.setValue(interval.getToExclusive());
        }

        // Validation runs once after all fields are set.
        updateAlerts();
    }


}
