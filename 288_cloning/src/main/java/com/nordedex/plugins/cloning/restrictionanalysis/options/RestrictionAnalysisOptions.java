/*
 * Builds the option set for a restriction-enzyme search over one or more nucleotide sequences. It
 * covers the enzyme set to draw from, filters on recognition length, palindromes and hit count,
 * and a target region that enzymes must or must not cut. The constructor registers the options and
 * wires listeners, so that changes to the length or palindrome filters and to the chosen enzyme
 * set are pushed into the shared enzyme table option that holds the selection. Subclasses supply
 * the main panel, while the advanced panel lays the filter rows out above the table. Callers read
 * results through getEnzymeSet, getCutTarget, getHitsRange and getMinCutterLength, with circular
 * ranges unwrapped against the longest sequence length.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.virion.jam.util.SimpleListener;

/**
 * Runs in one of two modes, fixed at construction: finding enzymes that cut, or finding
 * non-cutters (findNonCutters). In non-cutter mode there are no hit-count options, and the region
 * combo offers only the two "don't cut" choices.
 */
abstract public class RestrictionAnalysisOptions extends Options {

    protected final BooleanOption restrictCutters;
    protected final BooleanOption restrictHitters;
    private final Options.IntegerOption minCutters;

    /**
     * Null when findNonCutters is true, as is restrictHitters.
     */
    private final RangeOption hitsRange;
    protected final ComboBoxOption<OptionValue> targetRegionType;

    /**
     * Bounds of the region used by the target combo, in 1-based positions. On a circular sequence,
     * start may exceed end to express a region that wraps past the origin.
     */
    private final RangeOption excludedRange;

    private final Option<Interval, JButton> excludeRangeGrabOption;

    protected final EnzymeSetDocumentOption enzymeSetDocument;

    private static final Options.OptionValue cutAnywhere = new Options.OptionValue("anywhere", "Cut Anywhere");
    private static final Options.OptionValue cutOnlyIn = new Options.OptionValue("onlyIn", "Must only cut between:");
    private static final Options.OptionValue cutOnlyOutside = new Options.OptionValue("onlyOutside", "Must" + " not cut between:");
    private static final Options.OptionValue mustCutBetween = new Options.OptionValue("shouldCutOnlyIn", "Must cut between", "(may also" + " cut outside)");
    /**
     * cutNowhere and dontCutBetween reuse the keys "anywhere" and "onlyIn" of cutAnywhere and
     * cutOnlyIn. Only one of the two pairs is offered per instance, and getTargetType compares
     * values by identity.
     */
    private static final Options.OptionValue cutNowhere = new Options.OptionValue("anywhere", "Don't cut anywhere");
    private static final Options.OptionValue dontCutBetween = new Options.OptionValue("onlyIn", "Don't cut between:");

    /**
     * Identifier of the enzyme set that the table selection was last reset for, kept as a string
     * option value so a later change of set can be detected.
     */
    private final Options.StringOption lastSelectedDocumentIdentifier;
    protected final EnzymeTableSelectionOption enzymeTableSelection;

    protected final BooleanOption restrictPalindromes;
    private static final Options.OptionValue palindromic = new Options.OptionValue("palindromic", "palindromic", "identical to reverse complement");
    private static final Options.OptionValue nonPalindromic = new Options.OptionValue("nonpalindromic", "non-palindromic", "different from reverse complement");
    protected final Options.ComboBoxOption palindromeTypeOption;

    /**
     * Longest length among the input sequences, or 0 when none are given. A value of 0 keeps the
     * region controls disabled.
     */
    private int maxSequenceLength = 0;
    private static final String minLengthLabel = "Minimum recognition sequence length";

    protected final boolean advancedMode;
    private final boolean findNonCutters;

    /**
     * Order matters here: the table option is created first because the palindrome, length and
     * enzyme-set listeners all write into it. It receives the single sequence only when exactly
     * one is given, and null otherwise.
     */
    RestrictionAnalysisOptions(List<AnnotatedPluginDocument> enzymeSets, List<NucleotideSequenceDocument> sequenceDocuments, Range initialRange, final boolean advancedMode, final boolean findNonCutters, String key) throws DocumentOperationException {
        super(RestrictionAnalysisOptions.class, key);
        this.enzymeTableSelection = new EnzymeTableSelectionOption(createEnzymeSelectionListener(), sequenceDocuments.size() == 1 ? sequenceDocuments.get(0) : null);
        enzymeTableSelection.setAdvanced(true);
        this.advancedMode = advancedMode;
        this.findNonCutters = findNonCutters;
        enzymeSetDocument = addCustomOption(EnzymeSetDocumentOption.create("enzymeSetDocument", "Candidate Enzymes:", toOptionValues(enzymeSets)));
        restrictCutters = addBooleanOption("doRestrictCutters", "Minimum recognition sequence length:", true);
        // The minimum length defaults to 4 and is bounded to 1–8. It is only enabled while
        // restrictCutters is checked, and reads as 0 through getMinCutterLength when unchecked.
        minCutters = addIntegerOption("minCutters", "bp.", 4, 1, 8);
        restrictCutters.addDependent(minCutters, true);
        restrictCutters.setDisabledValue(false);

        restrictPalindromes = addBooleanOption("doRestrictPalindromes", "Only consider enzymes with ", false);
        palindromeTypeOption = addComboBoxOption("restrictPalindromes", " with", Arrays.asList((OptionValue)palindromic, nonPalindromic), palindromic);
        restrictPalindromes.addDependent(palindromeTypeOption, true);
        // Pushes the tri-state filter from getPalindromeFilter into the table whenever either the
        // checkbox or the combo changes.
        SimpleListener palindromeListener = new SimpleListener() {
            public void objectChanged() {
                enzymeTableSelection.setPalindromeFilter(getPalindromeFilter());
            }
        };
        restrictPalindromes.addChangeListener(palindromeListener);
        palindromeTypeOption.addChangeListener(palindromeListener);

        for(NucleotideSequenceDocument sequenceDocument : sequenceDocuments) {
            maxSequenceLength = Math.max(maxSequenceLength, sequenceDocument.getSequenceLength());
        }

        if (!findNonCutters) {
            String mustHave = advancedMode ? "Enzymes must match:" : "Only include enzymes matching";
            restrictHitters = addBooleanOption("doRestrictHitters", mustHave, false);
            // Hit counts are bounded to 1–100 and default to 1–2.
            hitsRange = (RangeOption) addCustomOption(new RangeOption("hits", "", " to ", " times.", new Range(1, 100), new Range(1, 2), false, advancedMode));
            restrictHitters.addDependent(hitsRange, true);
            restrictHitters.setDisabledValue(false);            
        }
        else {
            restrictHitters = null;
            hitsRange = null;
        }

        boolean allLinear = allLinear(sequenceDocuments);

        OptionValue[] comboValues;
        OptionValue defaultValue;
        String comboLabel = "";
        // Non-cutter mode gets a labelled combo with the two "don't cut" values. The normal mode
        // offers four values, and either way the first value is the default.
        if(findNonCutters) {
            comboValues = new OptionValue[] { cutNowhere, dontCutBetween };
            defaultValue = cutNowhere;
            comboLabel = "Find enzyme that ";
        } else {
            comboValues = new Options.OptionValue[] {cutAnywhere, cutOnlyIn, mustCutBetween, cutOnlyOutside};
            defaultValue = cutAnywhere;
        }

        targetRegionType = addComboBoxOption("targetRegionType", comboLabel, comboValues, defaultValue);
        // When the combo is disabled it reads as the default, which getTargetType maps to NONE, so
        // no region is applied.
        targetRegionType.setDisabledValue(defaultValue);

        // Upper bound of at least 1 so the range option still has a valid span when there are no
        // sequences. The last argument passes whether any sequence is circular.
        int num = maxSequenceLength == 0 ? 1 : maxSequenceLength;
        excludedRange = (RangeOption) addCustomOption(new RangeOption("excluded", "", " and ", "", new Range(1, num), new Range(1, maxSequenceLength), !allLinear, advancedMode));

        if(initialRange != null) {
            // Brings a circular range whose end runs past the origin back into sequence
            // coordinates. For example, on a 1000 bp circle, 950–1050 becomes 950–50, with start
            // greater than end, which getCutTarget later unwraps.
            if(sequenceDocuments.get(0).isCircular() && initialRange.getEnd() > sequenceDocuments.get(0).getSequenceLength()) {
                initialRange = new Range(initialRange.getStart(),initialRange.getEnd() - sequenceDocuments.get(0).getSequenceLength());
            }
            this.excludedRange.setValue(initialRange);
        }
        // With several sequences where some are circular, the region choice is disabled and so
        // stays at its default.
        if (sequenceDocuments.size() != 1 && !allLinear) {
            this.targetRegionType.setEnabled(false);
        }

        excludeRangeGrabOption = addCustomOption(new SequenceAnnotationGenerator.SelectionGrabOption("grabExcludeRangeOption", new Interval(1, maxSequenceLength)));

        excludeRangeGrabOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // A grabbed selection sets the start of the region. The end is reset to the
                // longest sequence length.
                excludedRange.setValue(new Range(excludeRangeGrabOption.getValue(), maxSequenceLength));
            }
        });

        targetRegionType.addChangeListener(createEnablementListener());
        SimpleListener minCutterListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                enzymeTableSelection.setMinCutterLength(getMinCutterLength());
            }
        };
        addCutterChangeListener(minCutterListener);
        if (advancedMode) restrictCutters.setAdvanced(true);
        addCustomOption(enzymeTableSelection);

        // Initialised from the first default enzyme set, so the first updateEnzymeSetSelection
        // call resets the table only if a different set is chosen.
        lastSelectedDocumentIdentifier = addStringOption("lastSelectedDocumentIdentifer", "this should never get displayed", EnzymeSetDocumentOptionValue.generateDocumentIdentifier((DocumentOptionValue) EnzymeSetDocumentOptionValue.DEFAULT_VALUES.get(0)));

        SimpleListener enzymeSetListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateEnzymeSetSelection();
            }
        };
        // Run once by hand so the table reflects the initially chosen set before later changes are
        // observed.
        enzymeSetListener.objectChanged();
        enzymeSetDocument.addChangeListener(enzymeSetListener);

        // apply the current minimum length once the enzyme set has been set up
        minCutterListener.objectChanged();
    }

    /**
     * Wraps each document as an enzyme-set option value; the cast requires every document to hold
     * an EnzymeSetDocument.
     */
    private List<EnzymeSetDocumentOptionValue> toOptionValues(List<AnnotatedPluginDocument> documentList) throws DocumentOperationException {
        List<EnzymeSetDocumentOptionValue> values = new ArrayList<EnzymeSetDocumentOptionValue>();
        for(AnnotatedPluginDocument document : documentList) {
            values.add(EnzymeSetDocumentOptionValue.create(document, (EnzymeSetDocument)document.getDocument()));
        }
        return values;
    }

    /**
     * Enables the region bounds and the grab button only when a region type other than
     * "anywhere"/"nowhere" is chosen and sequence lengths are known. The listener is invoked once
     * before being returned so the initial state matches the combo's current value.
     */
    private SimpleListener createEnablementListener() {
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                boolean enableExclude = targetRegionType.getValue() != cutAnywhere && targetRegionType.getValue() != cutNowhere && maxSequenceLength > 0;
                excludedRange.setEnabled(enableExclude);
                excludeRangeGrabOption.setEnabled(enableExclude);
            }
        };
        listener.objectChanged();
        return listener;
    }
    
    /**
     * Prepares the table and fixes the region combo to the shared combo width before subclasses
     * build their layout in createOptionsPanel.
     */
    protected JPanel createPanel() {
        enzymeTableSelection.prepareTable();
        JComboBox comboBox = (JComboBox) targetRegionType.getComponent();
        comboBox.setPreferredSize(new Dimension(DocumentOption.COMBO_WIDTH, comboBox.getPreferredSize().height));
        JTable jTable = (JTable) enzymeTableSelection.getComponent();
        jTable.requestFocus();
        return createOptionsPanel();
    }

    abstract protected JPanel createOptionsPanel();

    /**
     * Lets the table option report selection actions back so a change of enzyme set is checked
     * against the stored identifier.
     */
    private ActionListener createEnzymeSelectionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnzymeSetSelection();
            }
        };
    }

    /**
     * Tri-state result: null means no palindrome filtering, true keeps palindromic enzymes only,
     * and false keeps non-palindromic enzymes only.
     */
    private Boolean getPalindromeFilter() {
        if((Boolean)restrictPalindromes.getValue()) {
            return palindromeTypeOption.getValue() == palindromic;
        }
        return null;
    }

    /**
     * True for an empty list as well, since no sequence is circular.
     */
    private boolean allLinear(List<? extends SequenceDocument> sequences) {
        for(SequenceDocument sequence : sequences) {
            if(sequence.isCircular()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the region type from the mode: exclude selects "must not cut between", otherwise
     * non-cutter mode selects "don't cut between" and the normal mode selects "must only cut
     * between". Exclusion has no counterpart in non-cutter mode, hence the exception.
     */
    public void setTarget(boolean exclude, int start, int end) {
        if(exclude && findNonCutters) {
            throw new IllegalArgumentException("There is no exclude option when finding non-cutters");
        }
        targetRegionType.setValue(exclude ? cutOnlyOutside : findNonCutters ? dontCutBetween : cutOnlyIn);
        this.excludedRange.setValue(new Range(start, end));
    }

    abstract boolean isFindingSites();

    /**
     * Resets the table to its default selection only when the chosen set's identifier differs from
     * the stored one. Re-selecting the same set therefore keeps the user's current table
     * selection, and a null identifier leaves everything unchanged.
     */
    protected void updateEnzymeSetSelection() {
        String identifier = getDocumentIdentifier();
        if(identifier == null) {
            return;
        }
        boolean updateSelection = !lastSelectedDocumentIdentifier.getValue().equals(identifier);
        if(updateSelection) {
            lastSelectedDocumentIdentifier.setValue(identifier);
            enzymeTableSelection.setValue(TableSelectionOption.Selection.DEFAULT);
        }
    }

    protected String getDocumentIdentifier() {
        return EnzymeSetDocumentOptionValue.generateDocumentIdentifier((DocumentOptionValue) enzymeSetDocument.getValue());
    }
    
    /**
     * Refreshes the set check and reapplies the stored selection to the table before laying out
     * rows top to bottom: minimum length, hits and region (each only when marked advanced),
     * palindromes (always), the table (given the extra vertical weight), then the source note and
     * summary.
     */
    protected synchronized JPanel createAdvancedPanel() {
        updateEnzymeSetSelection();
        JTable jTable = (JTable) enzymeTableSelection.getComponent();
        enzymeTableSelection.applySelection(jTable, (TableSelectionOption.Selection) enzymeTableSelection.getValue());

        String instructionText = "Restriction enzyme information was obtained from <a href=\"http://rebase.neb.com\">rebase</a>, a free database.";

        final JPanel jLabel = new JPanel();
        jLabel.add(enzymeTableSelection.getSummaryComponent());

        OptionsPanel optionsPanel = new OptionsPanel(false, true);
        final BoxLayout layout = new BoxLayout(optionsPanel, BoxLayout.Y_AXIS);
        optionsPanel.setLayout(layout);
        JPanel tablePanel = enzymeTableSelection.createTablePanel();

        if(this.restrictCutters.isAdvanced()) {
            final JPanel cutterPanel = createMinLengthPanel();
            optionsPanel.addSpanningComponent(cutterPanel, false, GridBagConstraints.WEST);
        }
        // In non-cutter mode restrictHitters is null and the hits row is skipped.
        if(restrictHitters != null) {
            if(this.restrictHitters.isAdvanced()) {
                final JPanel hitsPanel = createHitsPanel();
                optionsPanel.addSpanningComponent(hitsPanel, false, GridBagConstraints.WEST);
            }
        }
        if(this.targetRegionType.isAdvanced()) {
            final JPanel excludePanel = createExcludePanel();
            optionsPanel.addSpanningComponent(excludePanel, false, GridBagConstraints.WEST);
        }

        final JPanel palindromePanel = createPalindromePanel();
        optionsPanel.addSpanningComponent(palindromePanel, false, GridBagConstraints.WEST);

        optionsPanel.addSpanningComponent(tablePanel, true, GridBagConstraints.WEST, 1.0);
        optionsPanel.addSpanningComponent(GTextPane.createHtmlPane(instructionText));
        optionsPanel.addSpanningComponent(jLabel);
        return optionsPanel;
    }
    
    protected final synchronized void setEnzymesToShow(Set<Enzyme> enzymesToShow, EnzymeTableFormat.EnzymesToShow show) {
        enzymeTableSelection.setEnzymesToShow(enzymesToShow, show);
    }

    protected final synchronized void setEnzymeSet(EnzymeSet enzymes) {
        setEnzymesToShow(enzymes, EnzymeTableFormat.EnzymesToShow.Nothing);
    }

    /**
     * Returns 0 when the restriction is unchecked, so callers treat 0 as "no minimum". For
     * example, checked with 6 returns 6.
     */
    public final int getMinCutterLength() {
        return this.restrictCutters.getValue() ? this.minCutters.getValue() : 0;
    }
    
    /**
     * Requires an instance built without findNonCutters, since the hit options exist only in that
     * mode. Setting a range also switches the restriction on.
     */
    public void setHitsRange(Range range) {
        this.restrictHitters.setValue(true);
        this.hitsRange.setValue(range);
    }

    /**
     * When unchecked, returns 1 to Integer.MAX_VALUE so any hit count passes.
     */
    public final Range getHitsRange() {
        return this.restrictHitters.getValue() ? (Range) hitsRange.getValue() : new Range(1, Integer.MAX_VALUE);
    }
    
    /**
     * Subscribes to both the number and its checkbox, since either one changes the result of
     * getMinCutterLength.
     */
    protected void addCutterChangeListener(SimpleListener listener) {
        minCutters.addChangeListener(listener);
        this.restrictCutters.addChangeListener(listener);
    }

    protected JPanel createMinLengthPanel() {
        final JPanel cutterPanel = new JPanel(new FlowLayout());
        cutterPanel.add(minCutters.getComponent());
        JLabel plus = new JLabel("nucleotides.");
        cutterPanel.add(plus);

        String tooltip = "Consider only enzymes whose recognition sequence's effective length is at least N";
        this.restrictCutters.setDescription(tooltip);
        this.minCutters.setDescription(tooltip);
        plus.setToolTipText(tooltip);

        return createRowPanel(this.restrictCutters, cutterPanel, false);
    }

    private JPanel createPalindromePanel() {
        final JPanel palindromeOptionsPanel = new JPanel(new FlowLayout());

        palindromeOptionsPanel.add(palindromeTypeOption.getComponent());
        palindromeOptionsPanel.add(new JLabel(" recognition sequence."));

        return createRowPanel(restrictPalindromes, palindromeOptionsPanel, false);
    }
    
    protected JPanel createHitsPanel() {
        return createRowPanel(this.restrictHitters, hitsRange.getComponent(), advancedMode);
    }
    
    protected JPanel createExcludePanel() {
        JPanel excludeRangePanel = new GPanel(new BorderLayout(4,2));
        excludeRangePanel.add(excludedRange.getComponent(), BorderLayout.CENTER);
        excludeRangePanel.add(excludeRangeGrabOption.getComponent(), BorderLayout.EAST);
        return createRowPanel(targetRegionType, excludeRangePanel, advancedMode);
    }
    /**
     * Places the leading option's component and the secondary component either stacked, each on
     * its own grid row with a 4 px gap below, or side by side with an 8 px strut between them.
     */
    private JPanel createRowPanel(Option leadingOption, JComponent secondaryComponent, boolean vertical) {
        List<JComponent> row = Arrays.asList(leadingOption.getComponent(), secondaryComponent);
        JPanel panel = new OptionsPanel();
        if (vertical) {
            panel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(0, 0, 4, 0);
            for (JComponent aRow : row) panel.add(aRow, c);
        } else {
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            Iterator<JComponent> iterator = row.iterator();
            if (iterator.hasNext()) { panel.add(iterator.next()); }
            while (iterator.hasNext()) { panel.add(Box.createHorizontalStrut(8)); panel.add(iterator.next()); }
        }
        return panel;
    }

    /**
     * NONE means no region constraint. ONLY_IN and ONLY_OUT mean cutting only inside or only
     * outside the range. IN_OUT means the enzyme must cut inside and may also cut outside.
     */
    public enum TargetType {
        NONE,
        ONLY_IN,
        ONLY_OUT,
        IN_OUT
    }

    /**
     * Pairs a region type with its range. The range is null only when the no-argument constructor
     * builds the NONE case.
     */
    public static final class CutTarget {
        private TargetType targetType;
        private final Range range;

        public CutTarget(TargetType targetType, Range range) {
            this.targetType = targetType;
            this.range = range;
        }

        public CutTarget() {
            this.targetType = TargetType.NONE;
            this.range = null;
        }

        /**
         * Only meaningful for a real target; callers should check isNone first, as both queries
         * throw for NONE.
         */
        public boolean isExclude() {
            if(targetType == TargetType.NONE) {
                throw new IllegalStateException("Boohoo, isExclude() called when targetType == NONE");
            }
            return targetType == TargetType.ONLY_OUT;
        }

        public boolean isInOut() {
            if(targetType == TargetType.NONE) {
                throw new IllegalStateException("Boohoo, isInOut() called when targetType == NONE");
            }
            return targetType == TargetType.IN_OUT;
        }

        public void setTargetType(TargetType targetType) {
            this.targetType = targetType;
        }

        @Nullable
        public Range getRange() {
            return range;
        }

        public boolean isNone() {
            return targetType == TargetType.NONE;
        }
    }

    /**
     * Maps combo values to target types by identity: "don't cut between" shares ONLY_IN with "must
     * only cut between", and both "anywhere" values fall through to NONE.
     */
    private TargetType getTargetType() {
        Options.OptionValue val = targetRegionType.getValue();
        if (val == cutOnlyOutside) return TargetType.ONLY_OUT;
        if (val == cutOnlyIn || val == dontCutBetween) return TargetType.ONLY_IN;
        if (val == mustCutBetween) return TargetType.IN_OUT;
        return TargetType.NONE;
    }

    /**
     * Unwraps a range that crosses the origin by adding the longest sequence length to its end.
     * For example, on 1000 bp, 900–100 has 900 > 101 and becomes 900–1100. A range like 300–500 is
     * returned unchanged.
     */
    public final synchronized CutTarget getCutTarget() {
        if(getTargetType() == TargetType.NONE) {
            return new CutTarget();
        }
        Range temp = (Range) excludedRange.getValue();
        int start = temp.getStart();
        int end = temp.getEnd();
        if(start > end+1) {
            return new CutTarget(getTargetType(), new Range(start,end+maxSequenceLength));
        }
        else {
            return new CutTarget(getTargetType(), new Range(start,end));
        }
    }

    protected JLabel getEnzymeTableLabel() {
        return enzymeTableSelection.getTableLabel();
    }
    
   /**
    * Builds a set from the table's current selection, labelled with the source document's name
    * plus the minimum length when one is active. When the set document is not yet available, a
    * placeholder set named "Loading..." is returned instead. Under a running test it first pauses
    * for two seconds.
    */
   public synchronized EnzymeSet getEnzymeSet() {
       if (TestGeneious.isRunningTest()) ThreadUtilities.sleep(2000);
       List<Enzyme> filteredEnzymes = enzymeTableSelection.getSelectedEnzymes();
       EnzymeSetDocument document = (EnzymeSetDocument) ((EnzymeSetDocumentOptionValue)enzymeSetDocument.getValue()).document();

       if(document == null) {
           return new EnzymeSet("Loading...");
       }

       String prefix = document.getName();
       String suffix = (getMinCutterLength() == 0 ? "" : " with Minimum recognition sequence length of " + getMinCutterLength());
       String label = prefix + suffix;
       return new EnzymeSet(label, filteredEnzymes);
    }
    
    /**
     * Returns null for a missing selection or for anything other than exactly one interval.
     * Otherwise it adds 1 to the minimum residue only, so min 9 and max 20 give the range 10–20.
     */
    protected static Range rangeFromSelection(SequenceSelection selection) {
        if(selection == null) return null;

        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals();
        if(intervals.size() != 1) return null;

        return new Range(intervals.get(0).getMinResidue()+1, intervals.get(0).getMaxResidue());
    }
}
