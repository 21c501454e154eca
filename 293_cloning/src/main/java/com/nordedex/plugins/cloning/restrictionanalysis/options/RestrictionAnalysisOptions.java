/*
 * Abstract options model for restriction analysis: it builds options for the enzyme set, a minimum
 * recognition length, palindrome filtering, a hit-count range and a target region, and keeps an
 * EnzymeTableSelectionOption in step with them. The constructor wires change listeners so
 * palindrome and minimum-length settings reach the enzyme table, the selection grab button fills
 * the region range, and switching enzyme set resets the table's selection. The findNonCutters flag
 * changes the target-region choices and leaves the hit-count options null. Subclasses supply the
 * detail panel and needsEnzymeSet; callers read results through getMinCutterLength, getHitsRange,
 * getTargetRegion and getEnzymeSet.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.DocumentOption;
import com.nordedex.geneious.privateApi.DocumentOptionValue;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.Range;
import com.nordedex.options.RangeOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.virion.jam.util.SimpleListener;

/**
 * Options for Restriction Analysis
 */
public abstract class RestrictionAnalysisOptions extends Options {

    protected final BooleanOption minCutterEnabledOption;
    protected final BooleanOption hitsEnabledOption;
    /**
     * Allows 1 to 8 with default 4; getMinCutterLength reads it only while minCutterEnabledOption
     * is on.
     */
    private final IntegerOption minCutterLengthOption;
    /**
     * Null when finding non-cutters, together with hitsEnabledOption.
     */
    private final RangeOption hitsRangeOption;
    protected final ComboBoxOption<OptionValue> targetRegionTypeOption;
    /**
     * Holds the region for every target type other than "anywhere", so it serves both the
     * inside-only and the must-not-cut choices.
     */
    private final RangeOption excludedRangeOption;
    private final Option<Interval, JButton> grabExcludeRangeOption;
    protected final EnzymeSetDocumentOption enzymeSetDocumentOption;

    /**
     * getTargetType and the target-region listener compare by identity, so these shared instances
     * must be the ones placed in the combo box. cutAnywhereValue and dontCutAnywhereValue share
     * the key "anywhere", and onlyInValue and dontCutBetweenValue share "onlyIn".
     */
    private static final OptionValue cutAnywhereValue = new OptionValue("anywhere", "Cut Anywhere");
    private static final OptionValue onlyInValue = new OptionValue("onlyIn", "Must only cut between:");
    private static final OptionValue onlyOutsideValue = new OptionValue("onlyOutside", "Must not cut between:");
    private static final OptionValue dontCutAnywhereValue = new OptionValue("anywhere", "Don't cut anywhere");
    private static final OptionValue dontCutBetweenValue = new OptionValue("onlyIn", "Don't cut between:");

    /**
     * Hidden option holding the identifier of the enzyme set last shown, so
     * updateEnzymeTableForDocument can tell when the set has changed.
     */
    private final StringOption lastSelectedDocumentIdOption;
    
    protected final EnzymeTableSelectionOption enzymeTableSelectionOption;
    protected final BooleanOption palindromesEnabledOption;
    private static final OptionValue palindromicValue = new OptionValue("palindromic", "palindromic", "identical to reverse complement");
    private static final OptionValue nonPalindromicValue = new OptionValue("nonpalindromic", "non-palindromic",
            "different from reverse complement");
    protected final ComboBoxOption palindromeTypeOption;
    /**
     * Stays 0 when no sequences are given, which keeps the region controls disabled in the
     * target-region listener.
     */
    private int maxSequenceLength = 0; // longest of the sequences
    private static final String minLengthLabel = "Minimum recognition sequence length";
    protected final boolean advancedMode;
    /**
     * Fixed at construction; it decides whether the hit-count options exist and which
     * target-region choices are offered.
     */
    private final boolean findNonCutters;

    RestrictionAnalysisOptions(List<AnnotatedPluginDocument> enzymeSetDocuments,
                               List<NucleotideSequenceDocument> sequenceDocuments,
                               Range initialRange,
                               boolean advancedMode, final boolean findNonCutters) throws DocumentOperationException {
        super(RestrictionAnalysisOptions.class);

        // The table receives the sequence only when there is exactly one, otherwise null.
        enzymeTableSelectionOption = new EnzymeTableSelectionOption(createSelectionListener(), sequenceDocuments.size() == 1 ? sequenceDocuments.get(0) : null);
        this.advancedMode = advancedMode;
        this.findNonCutters = findNonCutters;

        enzymeSetDocumentOption = addCustomOption(EnzymeSetDocumentOption.create("enzymeSetDocument", "Candidate Enzymes:", createEnzymeSetValues(enzymeSetDocuments)));

        minCutterEnabledOption = addBooleanOption("doRestrictCutters", "Minimum recognition sequence length:", true);
        minCutterLengthOption = addIntegerOption("minCutters", "bp.", 4, 1, 8);
        minCutterEnabledOption.addDependent(minCutterLengthOption, true);
        minCutterEnabledOption.setDisabledValue(false);

        palindromesEnabledOption = addBooleanOption("doRestrictPalindromes", "Only consider enzymes with ", false);
        palindromeTypeOption = addComboBoxOption("restrictPalindromes", " with",
                Arrays.asList(palindromicValue, nonPalindromicValue),
                palindromicValue);
        palindromesEnabledOption.addDependent(palindromeTypeOption, true);
        // One listener serves both palindrome options and recomputes the three-state filter (null,
        // true or false) on a change to either.
        SimpleListener palindromeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                enzymeTableSelectionOption.setPalindromeFilter(getPalindromeFilter());
            }
        };
        palindromesEnabledOption.addChangeListener(palindromeListener);
        palindromeTypeOption.addChangeListener(palindromeListener);

        for (NucleotideSequenceDocument document : sequenceDocuments) {
            // Tracks the longest sequence; the region range and the grab button are bounded by it.
            this.maxSequenceLength = Math.max(this.maxSequenceLength, document.getSequenceLength());
        }
        // Hit-count options exist only when finding cutters; the range allows 1 to 100 and
        // defaults to 1 to 2.
        if (!findNonCutters) {
            hitsEnabledOption = addBooleanOption("doRestrictHitters", advancedMode ? "Enzymes must match:" : "Only include enzymes matching", false);
            hitsRangeOption = addCustomOption(new RangeOption("hits", "", " to ", " times.",
                    new Range(1, 100), new Range(1, 2),
                    false, advancedMode));
            hitsEnabledOption.addDependent(hitsRangeOption, true);
            hitsEnabledOption.setDisabledValue(false);
        } else {
            hitsEnabledOption = null;
            hitsRangeOption = null;
        }
        
        boolean allLinear = areAllLinear(sequenceDocuments);
        String label = "";
        OptionValue[] options;
        OptionValue defaultOption;
        // Non-cutter mode offers only "anywhere" and "between", defaulting to "anywhere"; cutter
        // mode adds the must-not-cut choice.
        if (findNonCutters) {
            //findNonCutters
            options = new OptionValue[]{dontCutAnywhereValue, dontCutBetweenValue};
            defaultOption = dontCutAnywhereValue;
            label = "Find enzyme that ";
        } else {
            //find cutters
            options = new OptionValue[]{cutAnywhereValue, onlyInValue, onlyOutsideValue};
            defaultOption = cutAnywhereValue;
        }
        targetRegionTypeOption = addComboBoxOption("targetRegionType", label, options, defaultOption);
        targetRegionTypeOption.setDisabledValue(defaultOption);
        // The upper bound falls back to 1 when there are no sequences, e.g. maxSequenceLength 0
        // gives bounds 1 to 1.
        int maxLength = maxSequenceLength == 0 ? 1 : maxSequenceLength;
        excludedRangeOption = addCustomOption(new RangeOption("excluded",
                "", " and ", "",
                new Range(1, maxLength), new Range(1, maxSequenceLength),
                !allLinear, advancedMode));
        if (initialRange != null) {
            // On a circular first sequence an end past its length is wrapped back, e.g. length
            // 5000 with 4800 to 5200 becomes 4800 to 200, which getTargetRegion later splits in
            // two.
            if (sequenceDocuments.get(0).isCircular() && initialRange.getMax() > sequenceDocuments.get(0).getSequenceLength()) {
                initialRange = new Range(initialRange.getMin(), initialRange.getMax() - sequenceDocuments.get(0).getSequenceLength());
            }
            excludedRangeOption.setValue(initialRange);
        }

        if (sequenceDocuments.size() != 1 && !allLinear) {
            //disable selection of only within or outside if there are multiple sequences and some of them are circular
            targetRegionTypeOption.setEnabled(false);
        }

        // The grab button is bounded to 1 to maxSequenceLength; its listener replaces the region
        // with a range built from the grabbed interval and maxSequenceLength.
        grabExcludeRangeOption = addCustomOption(new SequenceAnnotationGenerator.SelectionGrabOption("grabExcludeRangeOption", new Interval(1, maxSequenceLength)));
        grabExcludeRangeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                excludedRangeOption.setValue(new Range(grabExcludeRangeOption.getValue(), maxSequenceLength));
            }
        });
        /* listen for enablement of the exclude range option, and update both the exclude range option and the grab button */
        targetRegionTypeOption.addChangeListener(createTargetRegionListener());

        // Pushes the effective minimum length to the table whenever either the length or its
        // checkbox changes.
        SimpleListener minCutterListener = new SimpleListener() {
            public void objectChanged() {
                enzymeTableSelectionOption.setMinCutterLength(getMinCutterLength());
            }
        };
        addMinCutterListener(minCutterListener);
        // The table is always marked advanced, the minimum-length option only in advanced mode;
        // createAdvancedPanel shows that row only when it is advanced.
        enzymeTableSelectionOption.setAdvanced(true);
        if (advancedMode) {
            minCutterEnabledOption.setAdvanced(true);
        }
        addCustomOption(enzymeTableSelectionOption);

        // Starts as the identifier of the first default enzyme set, so any other initial selection
        // counts as a change.
        lastSelectedDocumentIdOption = addStringOption("lastSelectedDocumentIdentifer", "this should never get displayed", EnzymeSetDocumentOptionValue.generateDocumentIdentifier(EnzymeSetDocumentOptionValue.DEFAULT_VALUES.get(0)));

        SimpleListener updateEnzymeListenerListener = new SimpleListener() {

            @Override
            public void objectChanged() {
                updateEnzymeTableForDocument();
            }
        };
        // Runs once now so the table matches the initial enzyme set before any change event, then
        // again on every change of set.
        updateEnzymeListenerListener.objectChanged();
        enzymeSetDocumentOption.addChangeListener(updateEnzymeListenerListener);

        // Likewise pushes the initial minimum length to the table, since no change event has fired
        // yet.
        minCutterListener.objectChanged();
    }

    /**
     * The cast requires every document to hold an EnzymeSetDocument; any other document type
     * throws ClassCastException.
     */
    private List<EnzymeSetDocumentOptionValue> createEnzymeSetValues(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        List<EnzymeSetDocumentOptionValue> values = new ArrayList<EnzymeSetDocumentOptionValue>();
        for (AnnotatedPluginDocument doc : docs) {
            values.add(EnzymeSetDocumentOptionValue.create(doc, (EnzymeSetDocument) doc.getDocument()));
        }
        return values;
    }

    /**
     * The region range and the grab button are enabled only for a "between" choice and only when
     * some sequence has nonzero length; the listener runs once immediately so the initial
     * enablement matches the default choice.
     */
    private SimpleListener createTargetRegionListener() {
        SimpleListener targetRegionListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean enabled = targetRegionTypeOption.getValue() != cutAnywhereValue &&
                        targetRegionTypeOption.getValue() != dontCutAnywhereValue && maxSequenceLength > 0;
                excludedRangeOption.setEnabled(enabled);
                grabExcludeRangeOption.setEnabled(enabled);
            }
        };
        targetRegionListener.objectChanged();
        return targetRegionListener;
    }

    /**
     * Fixes the combo box width before delegating to the subclass's detail panel.
     */
    protected JPanel createPanel() {
        // set the width of the target region combo box.
        final JComboBox comboBox = (JComboBox) targetRegionTypeOption.getComponent();
        comboBox.setPreferredSize(new Dimension(DocumentOption.COMBO_WIDTH, comboBox.getPreferredSize().height));
        return createDetailPanel();
    }

    protected abstract JPanel createDetailPanel();

    private ActionListener createSelectionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

    /**
     * Returns null when palindrome filtering is off, true to keep palindromic enzymes and false to
     * keep non-palindromic ones.
     */
    private Boolean getPalindromeFilter() {
        if ((Boolean) this.palindromesEnabledOption.getValue()) {
            return palindromeTypeOption.getValue() == palindromicValue;
        }
        return null;
    }

    /**
     * An empty list counts as all linear.
     */
    private boolean areAllLinear(List<? extends SequenceDocument> sequences) {
        for (SequenceDocument sequence : sequences) {
            if (sequence.isCircular()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set a region
     *
     * @param onlyOutside if true we are finding enzymes that don't cut between {@param start} and {@param end}, else finding enzymes that only cut between {@param start}
     *                    and {@param end}
     * @param start       the start of the region to find enzymes that do or don't cut inside
     * @param end         the end of the region to find enzymes that do or don't cut inside
     */
    public void setTargetRegion(boolean onlyOutside, int start, int end) {
        // The must-not-cut choice exists only in cutter mode, so an exclusion request is refused
        // when finding non-cutters; otherwise "between" maps to the option value of the current
        // mode.
        if (onlyOutside && findNonCutters) {
            throw new IllegalArgumentException("There is no exclude option when finding non-cutters");
        }
        targetRegionTypeOption.setValue(onlyOutside ? onlyOutsideValue : (findNonCutters ? dontCutBetweenValue : onlyInValue));
        excludedRangeOption.setValue(new Range(start, end));
    }

    abstract boolean needsEnzymeSet();

    /**
     * if the document has changed, reset the enzyme selection
     */
    protected void updateEnzymeTableForDocument() {
        // A null identifier leaves both the stored identifier and the table selection untouched.
        String selectedDocumentID = getSelectedDocumentIdentifier();
        if(selectedDocumentID == null) {
            return;
        }
        // The selection is reset to the default only on a real change, so reselecting the same set
        // keeps the user's picks.
        boolean documentHasChanged = !((String)lastSelectedDocumentIdOption.getValue()).equals(selectedDocumentID);
        if (documentHasChanged) {
            lastSelectedDocumentIdOption.setValue(selectedDocumentID);
            enzymeTableSelectionOption.setValue(TableSelectionOption.Selection.DEFAULT);
        }
    }

    protected String getSelectedDocumentIdentifier() {
        return EnzymeSetDocumentOptionValue.generateDocumentIdentifier((DocumentOptionValue) enzymeSetDocumentOption.getValue());
    }

    /**
     * create the advanced panel
     * resets the enzyme table selection if the selected enzyme set has changed
     *
     * @return a panel containing an enzyme set table
     */
    protected synchronized JPanel createAdvancedPanel() {
        // Checks for a changed enzyme set first, so the selection applied to the table below has
        // already been reset if needed.
        updateEnzymeTableForDocument();
        enzymeTableSelectionOption.applySelection((JTable) enzymeTableSelectionOption.getComponent(), (TableSelectionOption.Selection) enzymeTableSelectionOption.getValue());
        JPanel messagePanel = new JPanel();
        messagePanel.add(enzymeTableSelectionOption.getMessageComponent());
        OptionsPanel panel = new OptionsPanel(false, true);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        final JScrollPane table = enzymeTableSelectionOption.getScrollPane();
        // The minimum-length, hits and target-region rows are added only when their options are
        // advanced, and the hits row is skipped when its option is null in non-cutter mode. The
        // palindrome row and the table are always added, and only the table takes the spare
        // weight.
        if (minCutterEnabledOption.isAdvanced()) panel.addSpanningComponent(createMinCutterPanel(), false, GridBagConstraints.WEST);
        if (hitsEnabledOption != null && hitsEnabledOption.isAdvanced()) panel.addSpanningComponent(createHitsPanel(), false, GridBagConstraints.WEST);
        if (targetRegionTypeOption.isAdvanced()) panel.addSpanningComponent(createTargetRegionPanel(), false, GridBagConstraints.WEST);
        panel.addSpanningComponent(createPalindromePanel(), false, GridBagConstraints.WEST);
        panel.addSpanningComponent(table, true, GridBagConstraints.WEST, 1.0);
        panel.addSpanningComponent(GTextPane.createHtmlPane("Restriction enzyme information was obtained from <a href=\"http://rebase.neb.com\">rebase</a>, a free database."));
        panel.addSpanningComponent(messagePanel);
        return panel;
    }

    protected final synchronized void setEnzymes(Set<RestrictionEnzyme> filtered, EnzymeTableFormat.EnzymesToShow enzymesToShow) {
        enzymeTableSelectionOption.setEnzymes(filtered, enzymesToShow);
    }

    protected final synchronized void setEnzymes(EnzymeSet enzymeSet) {
        // Passes the set itself as the enzyme collection, with EnzymesToShow.Nothing.
        setEnzymes(enzymeSet, EnzymeTableFormat.EnzymesToShow.Nothing);
    }

    /**
     * Get the user specified minimum cutter size.
     *
     * @return the size of the minimum cutters to include, or 0 if it is switched off
     */
    public final int getMinCutterLength() {
        // E.g. enabled with length 6 returns 6, and disabled returns 0 whatever the length.
        return ((Boolean) minCutterEnabledOption.getValue()) ? (Integer) minCutterLengthOption.getValue() : 0;
    }

    /**
     * sets the range of validity
     *
     * @param highlightRange a range instance
     */
    public void setHitsRange(Range highlightRange) {
        // Valid only in cutter mode, where the hit options exist; it also switches the hits filter
        // on.
        hitsEnabledOption.setValue(true);
        hitsRangeOption.setValue(highlightRange);
    }

    /**
     * gets the range of validity. If the hits option is disabled it will return an 'unlimited' range i.e. 1-Integer.MAX_VALUE
     *
     * @return range of validity
     */
    public final Range getHitsRange() {
        // Same precondition as setHitsRange; with the filter off the result is 1 to
        // Integer.MAX_VALUE.
        return ((Boolean) hitsEnabledOption.getValue()) ? (Range) hitsRangeOption.getValue() : new Range(1, Integer.MAX_VALUE);
    }

    /**
     * Registers on both the length and its checkbox so the listener sees either change.
     */
    protected void addMinCutterListener(SimpleListener listener) {
        minCutterLengthOption.addChangeListener(listener);
        minCutterEnabledOption.addChangeListener(listener);
    }

    protected JPanel createMinCutterPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(minCutterLengthOption.getComponent());
        JLabel label = new JLabel("nucleotides.");
        panel.add(label);
        String description = "Consider only enzymes whose recognition sequence's effective length is at least N";
        minCutterEnabledOption.setDescription(description);
        minCutterLengthOption.setDescription(description);
        label.setToolTipText(description);
        return createRow(minCutterEnabledOption, panel, false);
    }

    private JPanel createPalindromePanel() {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(palindromeTypeOption.getComponent());
        panel.add(new JLabel(" recognition sequence."));
        return createRow(palindromesEnabledOption, panel, false);
    }

    protected JPanel createHitsPanel() {
        // In advanced mode the checkbox and range are stacked, otherwise placed side by side.
        return createRow(hitsEnabledOption, hitsRangeOption.getComponent(), advancedMode);
    }

    protected JPanel createTargetRegionPanel() {
        GPanel panel = new GPanel(new BorderLayout(4, 2));
        panel.add(excludedRangeOption.getComponent(), BorderLayout.CENTER);
        panel.add(grabExcludeRangeOption.getComponent(), BorderLayout.EAST);
        return createRow(targetRegionTypeOption, panel, advancedMode);
    }

    /**
     * Vertical mode puts each component on its own row with a 4-pixel bottom gap; horizontal mode
     * lays them in one row with 8-pixel struts between them.
     */
    private JPanel createRow(Option option, JComponent component, boolean vertical) {
        List<JComponent> components = Arrays.asList(option.getComponent(), component);
        JPanel panel = new OptionsPanel();
        if (vertical) {
            panel.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.insets = new Insets(0, 0, 4, 0);
            for (JComponent component2 : components) {
                panel.add(component2, constraints);
            }
        } else {
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            Iterator<JComponent> it = components.iterator();
            if (it.hasNext()) {
                panel.add(it.next());
            }
            while (it.hasNext()) {
                panel.add(Box.createHorizontalStrut(8));
                panel.add(it.next());
            }
        }
        return panel;
    }

    /**
     * getTargetType maps the must-not-cut choice to EXCLUDE, both "between" choices to ONLY_IN,
     * and anything else to NONE.
     */
    public static enum TargetType {
        /**
         * No target region action - cutting anywhere.
         */
        NONE,
        /**
         * We want to find enzymes that match ONLY in the target region.
         */
        ONLY_IN,
        /**
         * We want to find enzymes that do not match in the target region.
         */
        EXCLUDE
    }

    /**
     * This class describes a region we want enzymes to cut in. It is used by getTargetRegion().
     */
    public static final class TargetRegion {
        private final TargetType type;
        private final List<Range> ranges;

        public TargetRegion(TargetType type, List<Range> ranges) {
            this.type = type;
            this.ranges = ranges;
        }

        /**
         * A NONE region carries an empty range list.
         */
        public TargetRegion() {
            this.type = TargetType.NONE;
            ranges = Collections.emptyList();
        }

        /**
         * @return true if we are excluding enzymes that cut between {@link #getRanges()}.
         */
        public boolean isExclude() {
            // Callers must check isNone first, since isExclude has no answer for NONE.
            if (type == TargetType.NONE) {
                throw new IllegalStateException("Boohoo, isExclude() called when targetType == NONE");
            }
            return type == TargetType.EXCLUDE;
        }

        /**
         * @return the range(s) specified by the options. A region wrapping around the end of a circular sequence gives two.
         */
        public List<Range> getRanges() {
            return ranges;
        }

        /**
         * @return true if the type is NONE.
         */
        public boolean isNone() {
            return type == TargetType.NONE;
        }
    }

    private TargetType getTargetType() {
        OptionValue selectedValue = (OptionValue) targetRegionTypeOption.getValue();
        // Compares by identity against the shared constants; dontCutBetweenValue counts as
        // ONLY_IN, so non-cutter mode never yields EXCLUDE.
        if (selectedValue == onlyOutsideValue) {
            return TargetType.EXCLUDE;
        } else if (selectedValue == onlyInValue || selectedValue == dontCutBetweenValue) {
            return TargetType.ONLY_IN;
        }
        return TargetType.NONE;
    }

    /**
     * @return an object describing the type of target region we should be using.
     */
    public final synchronized TargetRegion getTargetRegion() {
        if (getTargetType() == TargetType.NONE) {
            return new TargetRegion();
        } else {
            Range range = (Range) excludedRangeOption.getValue();
            int start = range.getMin(), end = range.getMax();
            // A start beyond end + 1 means the region wraps the origin, e.g. 4800 to 200 on a 5000
            // bp sequence gives 4800 to 5000 and then 1 to 200, in that order. A start equal to
            // end + 1 stays a single range.
            if (start > end + 1) {
                Range first = new Range(1, end);
                Range second = new Range(start, maxSequenceLength);
                return new TargetRegion(getTargetType(), Arrays.asList(second, first));
            } else {
                return new TargetRegion(getTargetType(), Collections.singletonList(new Range(start, end)));
            }
        }
    }

    protected JLabel getCountLabel() {
        return enzymeTableSelectionOption.getCountLabel();
    }

    /**
     * @return the currently selected enzyme set
     */
    public synchronized EnzymeSet getEnzymeSet() {
        // While tests run, a 2-second pause comes before the selection is read.
        if (TestGeneious.isRunningTest()) {
            ThreadUtilities.sleep(2000);
        }
        List<RestrictionEnzyme> list = enzymeTableSelectionOption.getSelectedEnzymes();
        EnzymeSetDocument document = (EnzymeSetDocument) ((EnzymeSetDocumentOptionValue)enzymeSetDocumentOption.getValue()).document();
        // Until the set document is available, a placeholder set named "Loading..." is returned.
        if (document == null) {
            return new EnzymeSet("Loading...");
        }
        String cutterName = document.getName();
        int cutterSize = getMinCutterLength();
        // The name gains the minimum-length clause only when a length is active, e.g. a set named
        // X with length 6 becomes "X with Minimum recognition sequence length of 6".
        if (cutterSize == 0) {
            cutterName += "";
        } else {
            cutterName += " with " + minLengthLabel + " of " + cutterSize;
        }
        return new EnzymeSet(cutterName, list);
    }

    /**
     * Returns null for a null selection or for anything other than exactly one interval.
     */
    protected static Range selectionToRange(SequenceSelection selection) {
        //selecting multiple regions is not currently supported.
        if (selection == null) {
            return null;
        }
        List<SequenceSelection.SelectionInterval> selectionIntervals = selection.getIntervals();
        if (selectionIntervals.size() != 1) {
            return null;
        }
        // Only the start is shifted by one, e.g. min residue 9 and max residue 20 give the range
        // 10 to 20.
        return new Range(selectionIntervals.get(0).getMinResidue() + 1, selectionIntervals.get(0).getMaxResidue());
    }
}
