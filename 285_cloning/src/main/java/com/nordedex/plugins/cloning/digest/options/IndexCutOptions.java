/*
 * Collects where to cut a backbone sequence, either as single insertion positions or as ranges to
 * replace, and turns the user's rows into cut intervals. Each row is a RangeOption held in a
 * MultipleOptions list, and a combo box switches between the two modes. setDocument resets the
 * rows, caps them at the sequence length and seeds them from any selection on that document.
 * getIntervals splits wrap-around rows, sorts and merges them. Every change to the mode or the
 * rows reruns the three validation checks and shows their result in the alert panel under the
 * rows.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningIntervalUtils;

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
 * Options for selecting cut locations based on an index.
 */
public class IndexCutOptions extends Options implements RangeOptions, MultipleSelectionMode {

    private AnnotatedPluginDocument currentDocument;
    /**
     * Integer.MAX_VALUE stands for "no known length" (no document, or not a sequence), so the
     * maxima and the outside-sequence check impose no bound.
     */
    private int sequenceLength = Integer.MAX_VALUE;
    private final MultipleOptions rangeOptions;
    private final ComboBoxOption<OptionValue> modeOption;
    private final AlertPanel alertPanel;

    private final SequenceSelection selection;
    private final List<AnnotatedPluginDocument> documents;
    private boolean multipleAllowed;

    /**
     * The two combo values compared throughout to pick the mode; only in range mode is each row's
     * "to" field enabled.
     */
    OptionValue rangeValue = new OptionValue("rangeToReplace","Range to replace", "Remove the supplied range");
    OptionValue positionValue = new OptionValue("positionToInsert","Position to insert", "Cut the backbone at the supplied position");

    /**
     * Constructor.
     * @param document Backbone plugin document this applies to; can be null.
     * @param initialSelection Selected annotations in sequence view. A selection of annotations is not immediately usable, but
     *                  is used if present to immediately suggest locations to cut.
     *                  Note - only selected intervals from the same document should be included.
     * @param initialDocuments Full list of selected documents. This lets you know if the selection applies to the document in this page.
     */
    public IndexCutOptions(AnnotatedPluginDocument document, SequenceSelection initialSelection, List<AnnotatedPluginDocument> initialDocuments) {
        super(IndexCutOptions.class, "");
        this.selection = initialSelection;
        this.documents = initialDocuments;
        // Starts in position mode; setDocument may switch to range mode when the selection holds a
        // multi-base interval.
        modeOption = this.addComboBoxOption("mode", "Specify: ", Arrays.asList(positionValue, rangeValue), positionValue);
        // The RangeOption given here is the master template; setDocument adjusts the master's
        // from/to before each addValue so the new row takes those values.
        rangeOptions = this.addMultipleOptions("multipleLocations", new RangeOption(document), false);
        alertPanel = new AlertPanel();

        // AlertPanel is a Swing component, so it is updated through invokeNowOrWait, here and in
        // updateValidation.
        ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);

        // Any edit to a row or to the mode reruns validation, which also enables or disables every
        // row's "to" field.
        rangeOptions.addChangeListener(this::updateValidation);
        modeOption.addChangeListener(this::updateValidation);

        // Runs last because it needs rangeOptions and modeOption; with a null document
        // currentDocument already equals it, so only validation runs.
        setDocument(document);
    }

    @Override
    protected JPanel createPanel() {

        final JPanel modeAndRangesPanel = new JPanel();
        modeAndRangesPanel.setLayout(new GridBagLayout());

        // Row 0 holds the mode label and combo box; row 1 holds the list of range rows.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.insets = new Insets(5,16,0,0);
        c.anchor = GridBagConstraints.WEST;
        c.ipadx = 0;
        modeAndRangesPanel.add(new JLabel(this.modeOption.getLabel()), c);

        c.insets = new Insets(5,60,0,0);
        modeAndRangesPanel.add(this.modeOption.getComponent(), c);

        c.insets = new Insets(5,8,0,0);
        c.gridy = 1;
        modeAndRangesPanel.add(rangeOptions.getComponent(), c);


        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(modeAndRangesPanel, BorderLayout.NORTH);

        // The vertical strut keeps the alert area 30 pixels tall and the horizontal strut keeps it
        // 400 pixels wide even while no alert is shown.
        JPanel alertPanelContainer = new JPanel();
        alertPanelContainer.setLayout(new BoxLayout(alertPanelContainer, BoxLayout.X_AXIS));
        alertPanelContainer.add(Box.createVerticalStrut(30));
        JPanel tmp = new JPanel();
        tmp.setLayout(new BoxLayout(tmp, BoxLayout.Y_AXIS));
        tmp.add(Box.createHorizontalStrut(400));
        tmp.add(alertPanel);
        alertPanelContainer.add(tmp);

        panel.add(alertPanelContainer, BorderLayout.PAGE_END);
        return panel;
    }

    /**
     * Update this with a new plugin document. The document may be null.
     */
    @Override
    public void setDocument(AnnotatedPluginDocument document) {
        // Identity check: calling again with the same document keeps the user's rows and only
        // revalidates.
        if(document != currentDocument) {
            currentDocument = document;
            sequenceLength = getSequenceLength2(document);
            clearRangeOptions();
            // Maxima go on the master options so every row added below, and later by the user, is
            // capped at the new length.
            final IntegerOption endOption = (IntegerOption)rangeOptions.getMasterOptions().getOption("to");
            final IntegerOption startOption = (IntegerOption)rangeOptions.getMasterOptions().getOption("from");
            endOption.setMaximum(sequenceLength);
            startOption.setMaximum(sequenceLength);
            Optional<List<Interval>> selectedIntervals = getSelectedIntervals();
            if(selectedIntervals.isPresent()) {
                List<Interval> intervals = selectedIntervals.get();
                // If any selected interval spans more than one base, range mode is chosen and
                // single-base intervals are dropped; otherwise every interval is taken as an
                // insertion position.
                if(intervals.stream().anyMatch(i -> i.getLength() > 1)) {
                    modeOption.setValue(rangeValue);
                    intervals = intervals.stream().filter(i -> i.getLength() > 1).toList();
                } else {
                    modeOption.setValue(positionValue);
                }
                for (Interval interval : intervals) {
                    // Selected intervals are zero-based, so toExclusive is the 1-based inclusive
                    // end and from needs +1; residues 0..9 give a row from 1 to 10.
                    int end = interval.getToExclusive();
                    if(end > sequenceLength) {
                        // A selection running past the origin is wrapped back; on a 100-base
                        // sequence an end of 120 becomes 20.
                        end -= sequenceLength;
                    }
                    endOption.setValue(end);
                    startOption.setValue(interval.getFrom() + 1);
                    rangeOptions.addValue(false);
                }
            } else {
                // Without a selection on this document there is still one default row to edit.
                rangeOptions.addValue(false);
            }
        }
        updateValidation();
    }

    @Override
    public List<Interval> getIntervals() {
        List<Interval> unmergedIntervals = new ArrayList<>();
        for (Options option : getEnabledRangeOptions()) {
            unmergedIntervals.add(((RangeOption)option).getInterval());
        }

        // Intervals which wrap around the origin count as two intervals as far as the cutting code is concerned.
        // e.g. if you have a vector of length 100 and select a range 90-20, this is one interval for the user's purposes
        // but is a range of 90-100 and a range of 1-20 as far as cutting the vector goes.
        // Here we split these intervals into 2 so that we have a list of actual cut locations.
        unmergedIntervals = unmergedIntervals.stream().flatMap(interval -> {
            // Only true wrap-around rows are split: from must exceed toExclusive by more than one,
            // so a position row Interval(5, 4) is left whole, while on a 100-base sequence 90..20
            // becomes 90..100 and 1..20.
            if (interval.getFrom() > interval.getToExclusive() + 1 && interval.getToExclusive() >= 1 && interval.getFrom() <= sequenceLength) {
                return Stream.of(new Interval(interval.getFrom(), sequenceLength), new Interval(1, interval.getToExclusive()));
            } else {
                return Stream.of(interval);
            }
        }).collect(Collectors.toList());

        // Sorted by start so that merge sees neighbouring intervals in order.
        unmergedIntervals.sort(Comparator.comparingInt(Interval::getMin));

        // The merge argument depends on the mode: -1 for insertion positions, 1 for ranges to
        // replace.
        final List<Interval> mergeIntervals = new ArrayList<>(Interval.merge(unmergedIntervals, modeOption.getValue().equals(positionValue) ? -1 : 1));
        CloningIntervalUtils.adjustToSequenceLength(mergeIntervals, sequenceLength);
        return mergeIntervals;
    }

    @Override
    public void setMultipleAllowed(boolean multipleAllowed) {
        this.multipleAllowed = multipleAllowed;
        rangeOptions.setButtonVisibility(multipleAllowed, multipleAllowed);
        if(!multipleAllowed) {
            // Extra rows are disabled rather than removed, so they come back if multiple rows are
            // allowed again; disabled rows are skipped by getIntervals and by all checks.
            for (int i = 1; i < rangeOptions.getValues().size(); i++) {
                rangeOptions.getValues().get(i).setEnabled(false);
            }
        } else {
            rangeOptions.getValues().forEach(o -> o.setEnabled(true));
        }
        updateValidation();
    }

    @Override
    public boolean isMultipleAllowed() {
        return multipleAllowed;
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
       // Runs the same three checks that updateValidation shows.
       return !isInsertionOutsideSequence() && !hasRangeCoveringSequence() && !hasOverlappingRanges();
    }

    /**
     * Reports only the first failing check, in the fixed order outside-sequence, whole-backbone,
     * overlap; returns "" when all pass.
     */
    public String getErrorMessage() {
        if(isInsertionOutsideSequence()) {
            return "Insertion point is outside the length of the sequence.";
        } else if(hasRangeCoveringSequence()) {
            return "Range selected must be less than the whole backbone.";
        } else if(hasOverlappingRanges()) {
            return "Ranges to replace must not overlap.";
        } else {
            return "";
        }
    }

    private void updateValidation() {
        // Runs before the checks, because the checks rely on whether "to" is enabled and, in
        // position mode, on "to" mirroring "from".
        rangeOptions.getValues().forEach(o -> ((RangeOption) o).setEndEnabled(modeOption.getValue().equals(rangeValue)));
        StringBuilder errors = new StringBuilder();
        int errorCount = 0;
        if (isInsertionOutsideSequence()) {
            errors.append("Insertion point outside of sequence. ");
            errors.append("\n");
            errorCount++;
        }
        if(hasRangeCoveringSequence()) {
            errors.append("Range to Replace must not be entire sequence. ");
            errors.append("\n");
            errorCount++;
        }
        if(hasOverlappingRanges()) {
            errors.append("Ranges to replace must not overlap. ");
            errors.append("\n");
            errorCount++;

        }
        String message = errors.toString();
        // One error shows its text as the headline; two or more show "2 errors detected." with the
        // joined messages as details.
        if(errorCount > 0) {
            // The counter is copied into a final local so the lambda can use it.
            int finalErrorCount = errorCount;
            ThreadUtilities.invokeNowOrWait(() -> alertPanel.showAlert(finalErrorCount == 1 ? message : finalErrorCount + " errors detected.", finalErrorCount == 1 ? "" : message, AlertPanel.AlertLevel.ERROR));
        } else {
            ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
        }

    }

    private boolean hasRangeCoveringSequence() {
        if(modeOption.getValue().equals(rangeValue)) {
            if(getEnabledRangeOptions().stream().anyMatch(o -> { RangeOption rangeOption = (RangeOption) o;
                // from equal to to + 1 means the row wraps around the origin and covers the whole
                // circle, for example 51 to 50.
                return rangeOption.fromOption.getValue() == rangeOption.toOption.getValue() + 1;
            })) {
                return true;
            }
        }
        // Any non-wrapping merged interval at least sequenceLength - 1 long counts as the whole
        // backbone (99 or more on a 100-base sequence).
        return Interval.merge(getIntervals(), 1).stream().anyMatch(interval ->
                interval.getFrom() <= interval.getToExclusive() && interval.getLength() >= sequenceLength - 1);
    }

    private boolean isInsertionOutsideSequence() {
        return getEnabledRangeOptions().stream().anyMatch(o -> {
            RangeOption rangeOption = (RangeOption) o;
            // Applies only to position rows (disabled "to"), whose "to" carries the "from" value
            // set in setEndEnabled.
            return !rangeOption.toOption.isEnabled() && rangeOption.toOption.getValue() > sequenceLength;
        });
    }

    private boolean hasOverlappingRanges() {
        List<Interval> intervals = getEnabledRangeOptions().stream().map(o -> {
            RangeOption rangeOption = (RangeOption) o;
            return rangeOption.getInterval();
        }).toList();
        if(modeOption.getValue().equals(positionValue)) {
            // In position mode a collision shows up as merging reducing the count, so two cuts at
            // the same or adjacent spots fail.
            return intervals.size() > 1 && Interval.merge(intervals, -1).size() < intervals.size();
        } else {
            return CloningIntervalUtils.hasOverlaps(intervals);
        }
    }

    public boolean shouldUseSelection() {
        // True only when there is a selection, it contains no annotations, and it has intervals on
        // the current document; the Builder uses it to open the range page.
        return selection != null && selection.getAnnotations().isEmpty() && getSelectedIntervals().isPresent();
    }

    /**
     * Gets intervals selected on the current document.
     * Note - the intervals are inclusive of the last base.
     */
    private Optional<List<Interval>> getSelectedIntervals() {
        // The current document's index in the documents list is what identifies its intervals
        // within the selection.
        if(documents != null && selection != null && documents.contains(currentDocument)) {
            int documentIndex = documents.indexOf(currentDocument);
            List<SequenceSelection.SelectionInterval> selectedIntervalsForCurrentDocument = selection.getIntervals(false).stream().filter(si -> si.getSequenceIndex().getSequenceIndex() == documentIndex).toList();
            if(!selectedIntervalsForCurrentDocument.isEmpty()) {
                // Left-directed intervals are reversed so every returned interval runs rightward.
                return Optional.of(selectedIntervalsForCurrentDocument.stream().map(SequenceSelection.SelectionInterval::getResidueInterval).map(interval -> interval.isDirectedLeft() ? interval.reverse() : interval).toList());
            }
        }
        return Optional.empty();
    }

    private List<Options> getEnabledRangeOptions() {
        return rangeOptions.getValues().stream().filter(Options::isEnabled).toList();
    }

    private void clearRangeOptions() {
        for (Options option : rangeOptions.getValues()) {
            rangeOptions.removeValue(option);
        }
    }

    private static class RangeOption extends Options {
        private IntegerOption toOption;
        private IntegerOption fromOption;

        /**
         * Used when restoring from XML; the fields are re-bound to the restored child options by
         * name.
         */
        RangeOption(Element element) throws XMLSerializationException {
            super(element);
            toOption = (IntegerOption) getOption("to");
            fromOption = (IntegerOption) getOption("from");
        }

        @Override
        public void fromXML(Element e) throws XMLSerializationException{
            super.fromXML(e);
        }

        @Override
        public Element toXML() {
            return super.toXML();
        }

        RangeOption(AnnotatedPluginDocument document) {
            // With no document the fields allow 1..2; otherwise the maximum is at least 1, even
            // for an empty sequence.
            final int sequenceLength = document == null ? 2 : Math.max(1, getSequenceLength2(document));
            beginAlignHorizontally();
            Option label1 = addLabel("Range:");
            fromOption = addIntegerOption("from", "", 1, 1, sequenceLength);
            Option label2 = addLabel(" to ");
            // Default "to" is 2, lowered to 1 on a one-base sequence so it stays within the
            // maximum.
            toOption = addIntegerOption("to", "", Math.min(sequenceLength, 2), 1, sequenceLength);
            label1.addDependent(fromOption, "Range:");
            label1.addDependent(label2, "Range:");
            label1.addDependent(toOption, "Range:");
            endAlignHorizontally();
        }

        void setEndEnabled(boolean end) {
            toOption.setEnabled(end);
            if(!end) {
                // A disabled "to" mirrors "from", which isInsertionOutsideSequence relies on.
                toOption.setDisabledValue(fromOption.getValue());
            }
        }

        Interval getInterval() {
            if (!toOption.isEnabled()) {
                // A position row becomes Interval(from, from - 1), one less than from, which
                // getIntervals' wrap-around test deliberately excludes.
                return new Interval(fromOption.getValue(), fromOption.getValue() - 1);
            }
            return new Interval(fromOption.getValue(), toOption.getValue());
        }
    }

    /**
     * Replace the current set of intervals with the supplied intervals. The intervals are inclusive of the last base.
     */
    public void setIntervals(List<Interval> intervals) {
        // The check uses the current multipleAllowed flag, so setMultipleAllowed must be called
        // first when several intervals are passed.
        if(intervals.size() > 1 && !multipleAllowed) {
            throw new IllegalStateException("Attempting to set multiple intervals when only one allowed");
        }
        clearRangeOptions();
        for (Interval interval : intervals) {
            // Each new row is then overwritten as-is: getFrom becomes "from" and getToExclusive
            // becomes "to".
            rangeOptions.addValue(false);
            ((RangeOption) rangeOptions.getValues().getLast()).fromOption.setValue(interval.getFrom());
            ((RangeOption) rangeOptions.getValues().getLast()).toOption.setValue(interval.getToExclusive());
        }
        updateValidation();
    }

    private static int getSequenceLength2(AnnotatedPluginDocument document) {
        if (document == null) {
            return Integer.MAX_VALUE;
        }
        // If the document cannot be loaded, getDocumentOrThrow raises an IllegalStateException.
        PluginDocument pluginDocument = document.getDocumentOrThrow(IllegalStateException.class);
        return pluginDocument instanceof SequenceDocument ?
                ((SequenceDocument)pluginDocument).getSequenceLength() : Integer.MAX_VALUE;
    }


}
