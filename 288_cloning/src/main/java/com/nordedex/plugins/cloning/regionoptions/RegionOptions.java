/*
 * Lets the user choose a region of a nucleotide sequence by one of its annotations, by a base
 * range, or as the whole sequence. The constructor finds annotations with the given
 * AnnotationFinder and builds the annotation combo box, the range option and the radio buttons in
 * that order. It then binds the combo box and range option to their radio choices.
 * getSelectedRange reads the range if that option is enabled, else the whole sequence if chosen,
 * else the selected annotation's single interval. createPanel lays out only the rows that apply.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.RangeOption;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.LayoutUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Options for selecting a region of a sequence, either by annotation, by base range or as the entire sequence.
 */
public class RegionOptions extends Options {

    /**
     * Null when there are fewer than two annotations; in that case getSelectedAnnotation falls
     * back to the list itself.
     */
    private final Options.ComboBoxOption<AnnotationOptionAdder.AnnotationOptionValue> annotationOption;
    protected final RangeOption rangeOption;
    private final NucleotideSequenceDocument document;

    protected final AnnotationFinder finder;

    private final boolean allowEntire;
    private final boolean narrow;
    private List<SequenceAnnotation> annotations;
    private final Option label;
    private final RegionSelectionHelper selector;

    public RegionOptions(
            Class cl, SequenceSelection selection, NucleotideSequenceDocument document,
            AnnotationFinder finder,
            String helpText, boolean canSelectEntireSequence,
            boolean narrow
    ) {
        super(cl);

        this.document = document;
        this.finder = finder;
        this.allowEntire = canSelectEntireSequence;
        this.narrow = narrow;

        // Annotations are searched in both the sequence and its track annotations.
        annotations = finder.find(SequenceUtilities.getSequenceAndTrackAnnotations(document));

        label = addLabel(helpText);
        annotationOption = AnnotationOptionAdder.addAnnotationOption(
                this, annotations
        );

        // "Bases: " is only needed when there is no entire-sequence choice and no annotation.
        // There is then a single choice and no radio button to carry the "Bases:" label, so the
        // range field labels itself.
        String prefix = (canSelectEntireSequence || annotations.size() > 0) ? "" : "Bases: ";
        rangeOption = RangeOptionFactory.createRangeOption(
                this, selection, annotations, document, prefix
        );
        // setupRadioOption must run before the bind calls, which attach the dependents to the
        // radio option it creates. A non-null annotation combo implies at least two annotations
        // and so at least two radio choices.
        selector = new RegionSelectionHelper(annotations, canSelectEntireSequence);
        selector.setupRadioOption(this);
        if (annotationOption != null) {
            selector.bindAnnotationOption(annotationOption);
        }
        selector.bindRangeOption(rangeOption);
    }

    public IntRange getSelectedRange() throws DocumentOperationException {
        // The range option's enabled state follows the radio choice through bindRangeOption, so it
        // is checked first.
        if (rangeOption.isEnabled()) {
            return rangeOption.getValue();
        }
        if (isEntireSequenceSelected()) {
            return new IntRange(1, document.getSequenceLength());
        }
        // Reached when the annotation choice applies; getAnnotationRange throws unless the
        // annotation has exactly one interval.
        SequenceAnnotation selectedAnnotation = getSelectedAnnotation();
        return getAnnotationRange(selectedAnnotation);
    }

    public SequenceAnnotation getSelectedAnnotation() {
        if (annotationOption == null) {
            // With no combo box there is at most one annotation: it is returned, or null if there
            // are none.
            return annotations.isEmpty() ? null : annotations.get(0);
        }
        return annotationOption.getValue().getAnnotation();
    }

    /**
     * Copies the interval's bounds as they are, with no wrap-around adjustment.
     */
    public void setRangeFromInterval(SequenceAnnotationInterval interval) {
        rangeOption.setValue(new IntRange(interval.getMinimumIndex(), interval.getMaximumIndex()));
    }

    private boolean isEntireSequenceSelected() {
        // Checks allowEntire first because the entire-sequence button is null when that choice is
        // not offered.
        return allowEntire && selector.getEntireButton().isSelected();
    }

    public int getAnnotationCount() {
        return annotations.size();
    }

    /**
     * Turns a one-interval annotation into a range; an interval 10..250 gives IntRange(10, 250).
     * Any other interval count raises DocumentOperationException naming the annotation.
     */
    public static IntRange getAnnotationRange(
            SequenceAnnotation selectedAnnotation
    ) throws DocumentOperationException {
        int intervals = selectedAnnotation.getIntervals().size();
        if (intervals != 1) {
            throw new DocumentOperationException("Polylinker annotation \""
                    + selectedAnnotation.getName() + "\" had " + intervals + " intervals. "
                    + "This operation can only be run on an annotation with 1 interval.");
        }
        return new IntRange(
                selectedAnnotation.getInterval().getMinimumIndex(),
                selectedAnnotation.getInterval().getMaximumIndex()
        );
    }

    @Override
    protected JPanel createPanel() {
        boolean hasAnnotations = !annotations.isEmpty();

        JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.PAGE_AXIS));
        result.add(LayoutUtils.stackPanels(
                Arrays.asList(
                        label.getComponent()
                )
        ));

        if (hasAnnotations) {
            result.add(createAnnotationPanel());
        }

        result.add(createRangePanel());

        if (allowEntire) {
            result.add(createEntirePanel());
        }

        return result;
    }

    private JPanel createRangePanel() {
        // The range button is null when there is no radio option, and the wrapper list receives it
        // as such.
        return layoutRow(
                new NullIgnoringList(new JComponent[]{selector.getRangeButton(), rangeOption.getComponent()})
        );
    }

    private JPanel createAnnotationPanel() {
        // The annotation combo box is left out when there is only one annotation, so the row is
        // just the radio button labelled with that annotation's name.
        List<JComponent> list = new ArrayList<JComponent>();

        list.add(selector.getAnnotationButton());
        if (annotationOption != null) {
            list.add(annotationOption.getComponent());
        }
        return layoutRow(list);
    }

    JPanel layoutRow(List<JComponent> list) {
        JPanel panel = LayoutUtils.stackPanels(list);
        // Wide layouts get a left spacer, while narrow ones get only a thin vertical border.
        if (!narrow) {
            return LayoutUtils.withLeftSpacer(panel);
        }
        panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        return panel;
    }

    private JPanel createEntirePanel() {
        return layoutRow(Collections.singletonList(selector.getEntireButton()));
    }

    /**
     * A range whose end lies before its start has its end extended by {@code extension}.
     */
    public static List<SequenceAnnotationInterval> getExtendedIntervals(IntRange range, final int extension) {
        IntRange extendedRange = range;
        // Only an end strictly below start − 1 is extended. Range 95..5 with extension 100 becomes
        // 95..105, while 10..9 stays unchanged.
        if (extendedRange.getMaximum() < extendedRange.getMinimum() - 1) {
            extendedRange = new IntRange(extendedRange.getMinimum(), extendedRange.getMaximum() + extension);
        }
        return Collections.singletonList(new SequenceAnnotationInterval(extendedRange.getMinimum(), extendedRange.getMaximum()));
    }
}
