/*
 * Provides the options panel for cutting a sequence at user-chosen positions, either as single
 * insertion points or as ranges to replace. A combo box picks the mode and a repeatable list of
 * from/to rows holds the positions; each row is a RangeOption whose to-field is switched off in
 * insert mode. setDocument fills the rows from the current sequence selection, getRanges turns the
 * enabled rows into sorted, merged intervals, and refreshAlert re-runs the same three checks that
 * areValuesGoodEnoughToContinue uses, so the alert always matches what blocks continuing.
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
import com.nordedex.plugins.cloning.sharedCloning.IntervalUtils;

import java.awt.BorderLayout;
import java.awt.Component;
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
 * Acts as the RangeSource for the cut: the rows are the input state, and every mode or row change
 * goes through refreshAlert to keep the to-field state and the alert up to date.
 */
public class IndexCutOptions extends Options implements RangeSource, ValidationListener {
    /**
     * Stays at Integer.MAX_VALUE when there is no document or it is not a SequenceDocument, which
     * leaves the position checks effectively unbounded.
     */
    private int sequenceLength = Integer.MAX_VALUE;
    private final MultipleOptions rangeOptions;
    private final ComboBoxOption<OptionValue> modeOption;
    private final AlertPanel alertPanel;
    private final SequenceSelection selection;
    private final List<AnnotatedPluginDocument> documents;
    private AnnotatedPluginDocument document;
    private boolean editable;
    
    OptionValue insertPositionValue = new OptionValue("positionToInsert", "Position to insert", "Cut the backbone at the supplied position");
    OptionValue replaceRangeValue = new OptionValue("rangeToReplace", "Range to replace", "Remove the supplied range");
    
    public IndexCutOptions(final AnnotatedPluginDocument document, SequenceSelection selection, List<AnnotatedPluginDocument> documents) {
        super(IndexCutOptions.class, "");
        this.selection = selection;
        this.documents = documents;

        modeOption = addComboBoxOption("mode", "Specify: ",
                Arrays.asList(insertPositionValue, replaceRangeValue),
                insertPositionValue);
        
        // The RangeOption built here acts as the template row; setDocument later sets its from/to
        // maximums and values.
        rangeOptions = addMultipleOptions("multipleLocations", new RangeOption(document), false);

        alertPanel = new AlertPanel();
        // invokeNowOrWait runs the Swing call on the UI thread, as every later alertPanel update
        // also does.
        ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
        rangeOptions.addChangeListener(this::refreshAlert);
        modeOption.addChangeListener(this::refreshAlert);
        
        // Runs last because it needs modeOption, rangeOptions and alertPanel to exist already.
        setDocument(document);
    }
    @Override
    protected JPanel createPanel() {
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.gridy = 0;
        cons.gridx = 0;
        cons.insets = new Insets(5, 16, 0, 0);
        cons.anchor = GridBagConstraints.WEST;
        cons.ipadx = 0;

        optionsPanel.add(new JLabel(modeOption.getLabel()), cons);
        // The wider left inset shifts the combo box right of its label within the same grid row.
        cons.insets = new Insets(5, 60, 0, 0);
        optionsPanel.add(modeOption.getComponent(), cons);
        cons.insets = new Insets(5, 8, 0, 0);
        cons.gridy = 1;
        optionsPanel.add(rangeOptions.getComponent(), cons);

        JPanel totalPanel = new JPanel();
        totalPanel.setLayout(new BorderLayout());
        totalPanel.add(optionsPanel, BorderLayout.NORTH);

        JPanel alertAndHelpPanel = new JPanel();
        alertAndHelpPanel.setLayout(new BoxLayout(alertAndHelpPanel, BoxLayout.X_AXIS));
        // The 30-pixel vertical strut keeps space for the alert even when it shows nothing, so the
        // panel does not jump in height.
        Component topAlertHelpBox = Box.createVerticalStrut(30);
        alertAndHelpPanel.add(topAlertHelpBox);
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        
        // The 400-pixel horizontal strut gives the alert text a minimum width to lay out in.
        Component widthBox = Box.createHorizontalStrut(400);
        textPanel.add(widthBox);
        textPanel.add(alertPanel);
        
        alertAndHelpPanel.add(textPanel);
        
        totalPanel.add(alertAndHelpPanel, BorderLayout.PAGE_END);

        return totalPanel;
    }

    @Override
    public void setDocument(AnnotatedPluginDocument document) {
        // Compared by reference, so passing the same document again keeps the user's rows; the
        // alert is still refreshed below.
        if (document != this.document) {
            this.document = document;
            sequenceLength = getSequenceLength(document);
            clearRangeOptions();
            // The maximums go on the master rows so the rows added below are bounded by the new
            // sequence length.
            IntegerOption toOption = ((IntegerOption)rangeOptions.getMasterOptions().getOption("to"));
            IntegerOption fromOption = ((IntegerOption)rangeOptions.getMasterOptions().getOption("from"));
            toOption.setMaximum(sequenceLength);
            fromOption.setMaximum(sequenceLength);
            Optional<List<Interval>> intervalsOptional = getSelectedIntervals();
            if(intervalsOptional.isPresent()) {
                List<Interval> selectedIntervals = intervalsOptional.get();
                // Any selection longer than one residue switches to replace mode and the
                // single-residue picks are dropped; only point selections give insert mode.
                if(selectedIntervals.stream().anyMatch(interval -> interval.getLength() > 1)) {
                    modeOption.setValue(replaceRangeValue);
                    // filter out length 1 intervals
                    selectedIntervals = selectedIntervals.stream().filter(interval -> interval.getLength() > 1).toList();
                } else {
                    modeOption.setValue(insertPositionValue);
                }
                for (Interval interval  : selectedIntervals) {
                    int to = interval.getToExclusive();
                    if(to > sequenceLength) {
                        // Wraps an end past the sequence back to the start, e.g. with length 100 a
                        // toExclusive of 105 becomes 5.
                        to -= sequenceLength;
                    }
                    toOption.setValue(to);
                    // The master's from/to are set before each addValue(false), so an interval
                    // with from 4 and toExclusive 9 yields a row reading 5 to 9.
                    fromOption.setValue(interval.getFrom() + 1);
                    rangeOptions.addValue(false);
                }
            } else {
                // Without a selection one default row is added so the panel is never empty.
                rangeOptions.addValue(false);
            }
        }
        refreshAlert();
    }
    @Override
    public List<Interval> getRanges() {
        List<Interval> ranges = new ArrayList<>();
        for (Options rangeOption : getEnabledRangeOptions()) {
            ranges.add(((RangeOption)rangeOption).getInterval());
        }
        // Expand any intervals that wrap around
        ranges = ranges.stream().flatMap(interval -> {
            // Splits a wrapping range in two, e.g. with length 100 a row of 90 to 10 becomes 90 to
            // 100 and 1 to 10. Insertion points come in as (from, from - 1) and fail from > to +
            // 1, so they are never split.
            if(interval.getFrom() > interval.getToExclusive() + 1 && interval.getToExclusive() >= 1 && interval.getFrom() <= sequenceLength) {
                return Stream.of(new Interval(interval.getFrom(), sequenceLength), new Interval(1, interval.getToExclusive()));
            }
            return Stream.of(interval);
        }).collect(Collectors.toList());
        ranges.sort(Comparator.comparingInt(Interval::getMin));
        // Insert mode merges with -1 and replace mode with 1, so the two modes join neighbouring
        // intervals differently.
        ranges = new ArrayList<>(Interval.merge(ranges, modeOption.getValue().equals(insertPositionValue) ? -1 : 1));
        IntervalUtils.adjustForSequenceLength(ranges, sequenceLength);
        return ranges;
    }
    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        rangeOptions.setButtonVisibility(editable, editable);
        if(!editable) {
            // Starts at 1 so the first row stays enabled; with editing off only that row feeds
            // getRanges and the checks.
            for (int i=1; i < rangeOptions.getValues().size(); i++) {
                rangeOptions.getValues().get(i).setEnabled(false);
            }
        } else {
            rangeOptions.getValues().forEach(v -> v.setEnabled(true));
        }
        refreshAlert();
    }
    
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        return !insertionOutsideSequence() && !replacesWholeSequence() && !rangesOverlap();
    }
    
    private void refreshAlert() {
        // Must come before the checks: insertionOutsideSequence relies on the to-field being
        // disabled in insert mode, and disabling it copies from into to.
        rangeOptions.getValues().forEach(o -> ((RangeOption)o).setToEnabled(modeOption.getValue().equals(replaceRangeValue)));
        StringBuilder topLine = new StringBuilder();
        int errorCount = 0;
        if(insertionOutsideSequence()) {
            topLine.append("Insertion point outside of sequence. ");
            topLine.append("\n");
            errorCount++;
        }
        if(replacesWholeSequence()) {
            topLine.append("Range to Replace must not be entire sequence. ");
            topLine.append("\n");
            errorCount++;
        }
        if(rangesOverlap()) {
            topLine.append("Ranges to replace must not overlap. ");
            topLine.append("\n");
            errorCount++;
        }
        String topText = topLine.toString();
        if(errorCount > 0){
            // Copied into an effectively final local so the lambda can capture it.
            int finalErrorCount = errorCount;
            // One error is shown directly as the headline; with several, the headline is the count
            // and the detail holds all the messages.
            ThreadUtilities.invokeNowOrWait(() -> 
                    alertPanel.showAlert(finalErrorCount == 1 ? topText : (finalErrorCount + " errors detected."),
                            finalErrorCount == 1 ? "" : topText, AlertPanel.AlertLevel.ERROR)
            );
        } else {
            ThreadUtilities.invokeNowOrWait(alertPanel::showNothing);
        }
    }
    
    private boolean replacesWholeSequence() {
        boolean replacesAll = modeOption.getValue().equals(replaceRangeValue) &&
                getEnabledRangeOptions().stream().anyMatch(option -> ((RangeOption)option).fromOption.getValue() == ((RangeOption) option).toOption.getValue() + 1);
        if(replacesAll) {
            return true;
        }
        // Otherwise it merges the computed ranges and flags any non-wrapping interval that covers
        // at least sequenceLength - 1 positions.
        return Interval.merge(this.getRanges(), 1).stream().anyMatch(interval -> interval.getFrom() <= interval.getToExclusive() && interval.getLength() >= sequenceLength -1);
    }
    private boolean insertionOutsideSequence() {
        return getEnabledRangeOptions().stream().anyMatch(o -> {
            RangeOption option = (RangeOption)o;
            // A disabled to-field marks an insertion row, and its to value equals from, so this
            // flags an insertion point beyond the sequence end.
            return !option.toOption.isEnabled() && option.toOption.getValue() > sequenceLength;
        });
    }
    private boolean rangesOverlap() {
        List<Interval> ranges = getEnabledRangeOptions().stream().map(o -> ((RangeOption)o).getInterval()).toList();
        if(modeOption.getValue().equals(insertPositionValue)) {
            // In insert mode it compares the merged count with the point count: a drop means some
            // points were joined by the merge.
            return ranges.size() > 1 && Interval.merge(ranges, -1).size() < ranges.size();
        }
        return IntervalUtils.hasOverlap(ranges);
    }

    private Optional<List<Interval>> getSelectedIntervals(){
        // Returns empty when the selection cannot be tied to this document, so the caller falls
        // back to one default row.
        if (documents == null || selection == null || !documents.contains(document)) {
            return Optional.empty();
        }
        int index = documents.indexOf(document);
        // Keeps only the selection intervals whose sequence index is this document's position in
        // the documents list.
        List<SequenceSelection.SelectionInterval> selectionIntervals = selection.getIntervals(false).stream().filter(interval ->
                interval.getSequenceIndex().getSequenceIndex() == index).toList();

        if (!selectionIntervals.isEmpty()) {
            return Optional.of(selectionIntervals.stream()
                    .map(SequenceSelection.SelectionInterval::getResidueInterval)
                    .map(interval -> interval.isDirectedLeft() ? interval.reverse() : interval)
                    .toList());
        }
        return Optional.empty();
    }
    private List<Options> getEnabledRangeOptions() {
        return rangeOptions.getValues().stream().filter(Options::isEnabled).toList();
    }
    private void clearRangeOptions() {
        for (Options value : rangeOptions.getValues()) {
            rangeOptions.removeValue(value);
        }
    }
    private static int getSequenceLength(AnnotatedPluginDocument document) {
        if(document == null) {
            return Integer.MAX_VALUE;
        }
        // Throws IllegalStateException if the document content cannot be loaded.
        PluginDocument pluginDoc = document.getDocumentOrThrow(IllegalStateException.class);
        if (pluginDoc instanceof SequenceDocument) {
            return ((SequenceDocument) pluginDoc).getSequenceLength();
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * For testing only
     */
    public void setIntervals(List<Interval> ranges) {
        if(!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("Only available in testing");
        }
        // A non-editable panel allows just one row, matching setEditable, which disables every row
        // after the first.
        if (ranges.size() > 1 && !editable) {
            throw new IllegalStateException("Attempting to set multiple intervals when only one allowed");
        }
        clearRangeOptions();
        for (Interval interval : ranges) {
            // Unlike setDocument, the interval's from and toExclusive are copied into the new row
            // unchanged.
            rangeOptions.addValue(false);
            ((RangeOption) rangeOptions.getValues().getLast()).fromOption.setValue(interval.getFrom());
            ((RangeOption) rangeOptions.getValues().getLast()).toOption.setValue(interval.getToExclusive());
        }
        refreshAlert();
    }

    private static class RangeOption extends Options {
        private IntegerOption fromOption;
        private IntegerOption toOption;
        /**
         * Rebuilds a row from XML and looks up its fields by the names "to" and "from" given in
         * the other constructor, so those names must stay in step.
         */
        RangeOption(Element e) throws XMLSerializationException {
            super(e);
            this.toOption = (IntegerOption) getOption("to");
            this.fromOption = (IntegerOption) getOption("from");
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            super.fromXML(element);
        }

        @Override
        public Element toXML() {
            return super.toXML();
        }

        RangeOption(AnnotatedPluginDocument document) {
            // Uses 2 as the maximum when there is no document and at least 1 otherwise, so the
            // bounds stay valid for empty sequences.
            int maxLength = document == null  ? 2 : Math.max(1, getSequenceLength(document));
            beginAlignHorizontally();
            Option rangeLabel = addLabel("Range:");
            fromOption = addIntegerOption("from", "", 1, 1, maxLength);
            Option toLabel = addLabel(" to ");
            // Defaults to 1 to 2, or 1 to 1 on a one-residue sequence, where min caps the default
            // at maxLength.
            toOption = addIntegerOption("to", "", Math.min(maxLength, 2), 1, maxLength);
            // Each field is registered as a dependent of the "Range:" label.
            rangeLabel.addDependent(fromOption, "Range:");
            rangeLabel.addDependent(toLabel, "Range:");
            rangeLabel.addDependent(toOption, "Range:");
            endAlignHorizontally();
        }

        void setToEnabled(boolean enabled) {
            toOption.setEnabled(enabled);
            if(!enabled) {
                // Keeps to equal to from while the field is off, so a disabled row always
                // describes a single point.
                toOption.setValue(fromOption.getValue());
            }
        }

        Interval getInterval() {
            if(!toOption.isEnabled()){
                // An insertion point is encoded as (from, from - 1), e.g. from 7 gives (7, 6).
                return new Interval(fromOption.getValue(), fromOption.getValue() - 1);
            }
            return new Interval(fromOption.getValue(), toOption.getValue());
        }
    }
}
