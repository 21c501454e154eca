/*
 * Option panel for choosing a region of a nucleotide sequence, as one base range, a matching
 * annotation's intervals, or the whole sequence. The constructor finds the matching annotations
 * and adds a label, an annotation combo box and a range option. It then adds a radio group that
 * enables only the option whose button is selected. getRegions reads whichever option is enabled
 * and returns it as 1-based ranges, splitting annotation intervals that wrap past the sequence
 * end. createPanel lays out the label and then the annotation, range and entire-sequence rows.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.options.Range;
import com.nordedex.options.RangeOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OptionPanels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Represents a range in a sequence.  This can be defined by selecting an
 * annotation (if the sequence has any annotations of a user defined type) or
 * by specifying a range.
 */
public class RegionOptions extends Options {


    /**
     * Null when there is no combo box to choose between annotations.
     */
    private final ComboBoxOption<AnnotationOptionFactory.AnnotationOptionValue> annotation;
    protected final RangeOption range;
    private final NucleotideSequenceDocument document;
    protected final AnnotationFinder finder;
    private final boolean allowEntire;
    private final boolean narrow;
    private final List<SequenceAnnotation> matchingAnnotations;
    private final Option label;
    private final AnnoRangeRadioGroup annoOrRangeOptionAdder;

    public RegionOptions(
            Class classForSettings,
            SequenceSelection sequenceSelection,
            NucleotideSequenceDocument doc,
            AnnotationFinder anoFinder,
            String fieldLabel,
            boolean allowEntireSequence,
            boolean narrow) {
        super(classForSettings);
        this.document = doc;
        this.finder = anoFinder;
        this.allowEntire = allowEntireSequence;
        this.narrow = narrow;

        this.matchingAnnotations = anoFinder.getAnnotations(doc.getSequenceAnnotations());

        label = addLabel(fieldLabel);
        annotation = AnnotationOptionFactory.createAnnotationOption(this, matchingAnnotations);
        // The text label is blank when a radio group will exist, because its "Bases:" button then
        // labels the range field.
        String label = allowEntireSequence || matchingAnnotations.size()>0 ? "" : "Bases: ";
        range = RangeOptionFactory.createRangeOption(this, sequenceSelection, matchingAnnotations, doc, label);

        annoOrRangeOptionAdder = new AnnoRangeRadioGroup(matchingAnnotations, allowEntire);
        // The radio must exist before dependents are added. Adding dependents makes each option
        // enabled only while its button is selected.
        annoOrRangeOptionAdder.addRadioOption(this);

        if(annotation != null) {
            annoOrRangeOptionAdder.addAnnotationDependent(annotation);
        }
        annoOrRangeOptionAdder.addRangeDependent(range);
    }

    public List<Range> getRegions() {
        // The range is enabled when its button is selected, or always when there is no radio
        // group.
        if(range.isEnabled()) {
            return Collections.singletonList(range.getValue());
        }
        if(shouldUseEntire()) {
            // annotation option is disabled
            return Collections.singletonList(new Range(1, document.getSequenceLength()));
        }

        // Used when the annotation choice is selected, and reads the annotation from the combo box
        // or from the only match.
        return getRangesFromAnnotation(getAnnotation(), document.getSequenceLength());

    }

    public SequenceAnnotation getAnnotation() {
        if(annotation == null) {
            // if there is no choice between annotations then the first
            // matching annotation, if any, is used.
            return matchingAnnotations.isEmpty() ? null : matchingAnnotations.get(0);
        }
        return annotation.getValue().getAnnotation();
    }


    private boolean shouldUseEntire() {
        return allowEntire && annoOrRangeOptionAdder.getEntireButton().isSelected();
    }

    public int getAnnotationCount() {
        return matchingAnnotations.size();
    }

    /**
     * Merges the annotation's intervals, then splits any interval that wraps past the sequence end
     * into two ranges. For example, with length 100 the interval 90..110 gives (1,10) and then
     * (90,100). Intervals that do not wrap become one range each.
     */
    public static List<Range> getRangesFromAnnotation(
            SequenceAnnotation anno, int sequenceLength) {
        List<Range> ranges = new ArrayList<Range>();
        List<SequenceAnnotationInterval> intervals = anno.getIntervals();
        intervals = SequenceAnnotationInterval.merge(intervals, true);
        for (SequenceAnnotationInterval interval : intervals) {
            int max = interval.getMaximumIndex();
            int min = interval.getMinimumIndex();
            if(max > sequenceLength){
                ranges.add(new Range(1, max - sequenceLength));
                ranges.add(new Range(min, sequenceLength));
            }else {
                ranges.add(new Range(min, max));
            }
        }
        return ranges;
    }

    protected JPanel createPanel() {
        // With no matching annotations there is no annotation row, only the range row and the
        // optional entire-sequence row.
        boolean isWholeDocument = matchingAnnotations.isEmpty();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        JPanel topPanel = OptionPanels.createPanel(Arrays.asList(label.getComponent()));
        panel.add(topPanel);
        if (! isWholeDocument) {
            panel.add(getAnnotationPanel());
        }
        panel.add(getRangePanel());

        if(allowEntire) {
            panel.add(getEntirePanel());
        }

        return panel;
    }

    private JPanel getRangePanel() {
        JComponent[] components = {
                annoOrRangeOptionAdder.getRangeButton(),
                range.getComponent(),
        };
        // The range button is null when there is no radio group, and the null entry is dropped
        // from the components.
        return getPanel(new NullIgnoringList(components));
    }


    private JPanel getAnnotationPanel() {
        List<JComponent> annoOptions = new ArrayList<JComponent>();
        AbstractButton annoButton = annoOrRangeOptionAdder.getAnnotationButton();
        annoOptions.add(annoButton);
        if (annotation != null) {
            annoOptions.add(annotation.getComponent());
        }
        return getPanel(annoOptions);
    }

    @SuppressWarnings({"unchecked"})
    JPanel getPanel(List<JComponent> annoOptions) {
        JPanel panel = OptionPanels.createPanel(annoOptions);
        // Wide layouts are wrapped by OptionPanels. Narrow ones only get a thin top and bottom
        // border.
        if(!narrow) {
            return OptionPanels.wrapPanel(panel);
        }
        panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        return panel;
    }

    private JPanel getEntirePanel() {
        return getPanel(Collections.singletonList(annoOrRangeOptionAdder.getEntireButton()));
    }

    /**
     * Turns a wrapped range back into one interval that runs past the sequence end. For example,
     * with length 100 the range 90..10 becomes 90..110. A range whose end is exactly one below its
     * start is left unchanged.
     */
    public static List<SequenceAnnotationInterval> getIntervalFromRange(Range range, int sequenceLength) {

        if(range.getEnd() < (range.getStart() - 1)) {
            range = new Range(range.getStart(), range.getEnd() + sequenceLength);
        }
        return Collections.singletonList(new SequenceAnnotationInterval(range.getStart(), range.getEnd()));
    }
}
