/*
 * Builds the shared option set for picking restriction enzymes: a candidate enzyme set, a minimum
 * effective recognition length, a palindrome filter, a match-count range (left out in inverse
 * mode), a region where cuts are excluded, and a table of individual enzymes. The constructor
 * wires change listeners so that each filter setting is pushed into the table option and choosing
 * a different candidate set reloads the table's enzymes. Subclasses supply the main layout through
 * _createPanel and decide through enzymeSetIsFromEnzymeDocument whether the candidate set drives
 * the table; createPanel refreshes state and then delegates to _createPanel. Callers read the
 * results through minimumLength, numberOfHits, getExcludedRegions and enzymes. The table-touching
 * methods and the enzyme-loading runnable all lock the options object itself, so table updates do
 * not interleave.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.IntegerRange;
import com.nordedex.options.RangeOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;

import org.virion.jam.util.SimpleListener;

abstract class RestrictionAnalysisOptions extends Options {

    /**
     * Checkbox that decides whether minimumMatchLengthOption is applied; minimumLength() reports 0
     * when it is unticked.
     */
    protected final BooleanOption observeMinimumLengthOption;
    protected final BooleanOption observeMatchCountOption;
    protected final BooleanOption observeExcludedRangeOption;
    private final IntegerOption minimumMatchLengthOption;
    private final RangeOption matchCountOption;
    private final RangeOption excludedRangeOption;
    /**
     * Button option that captures the current sequence selection; its change listener rewrites
     * excludedRangeOption and ticks the exclusion checkbox.
     */
    private final Option<Interval, JButton> excludedRangeGrabber;
    protected final EnzymeSetDocumentOption enzymeSetDocumentOption;
    /**
     * Holds the identifier of the candidate set the table was last reset for, so the table
     * selection is reset to ALL only when that identifier changes.
     */
    private final StringOption lastDocumentSelectedOption;
    protected final EnzymeTableSelectionOption tableSelectionOption;

    protected final BooleanOption doRestrictPalindromesOption;
    private static final OptionValue PALINDROMIC_CHOICE = new OptionValue("palindromic", "palindromic", "identical to reverse complement");
    private static final OptionValue NONPALINDROMIC_CHOICE = new OptionValue("nonpalindromic", "non-palindromic", "different from reverse complement");
    protected final ComboBoxOption restrictPalindromesOption;

    /**
     * Length of the longest input sequence, filled in by the constructor loop; it stays 0 when no
     * sequences are given, and the exclusion fields are then kept disabled.
     */
    private int maxSequenceLength = 0;
    private static final String MIN_LENGTH_LABEL = "Minimum effective recognition sequence length";
    protected final boolean compactOptions;
    private final boolean inverseOptions;
    /**
     * Keeps the range exactly as passed in; the circular adjustment in the constructor changes
     * only the parameter. Only the null check in createPanel reads this field.
     */
    private final IntegerRange selectionRange;

    /**
     * When selectionRange is non-null, sequenceDocuments must hold at least one document, because
     * the first one is read to adjust the range. Each enzyme set document is loaded eagerly
     * through getDocumentMap.
     */
    RestrictionAnalysisOptions(List<AnnotatedPluginDocument> enzymeSetDocuments,
                               List<NucleotideSequenceDocument> sequenceDocuments,
                               IntegerRange selectionRange,
                               boolean compactOptions, boolean inverseOptions) throws DocumentOperationException {
        super(RestrictionAnalysisOptions.class);
        this.selectionRange = selectionRange;
        tableSelectionOption = new EnzymeTableSelectionOption(getSaveAsActionListener());
        this.compactOptions = compactOptions;
        this.inverseOptions = inverseOptions;

        enzymeSetDocumentOption = (EnzymeSetDocumentOption)addCustomOption(EnzymeSetDocumentOption.getInstance("enzymeSetDocument", "Candidate Enzymes:", getDocumentMap(
                enzymeSetDocuments)));

        observeMinimumLengthOption = addBooleanOption("doRestrictCutters",
                MIN_LENGTH_LABEL + ":",
                true);
        // Defaults to 4, limited to 1 through 8; the label text is shown after the field.
        minimumMatchLengthOption = addIntegerOption("minCutters", "nucleotides.", 4, 1, 8);
        observeMinimumLengthOption.addDependent(minimumMatchLengthOption, true);
        // When the checkbox itself is disabled it reads as false, so the length filter is then
        // off.
        observeMinimumLengthOption.setDisabledValue(false);

        // The checkbox and the combo box together give a three-state filter, read back by
        // isPalindromes.
        this.doRestrictPalindromesOption = addBooleanOption("doRestrictPalindromes", "Only consider enzymes with ", false);
        this.restrictPalindromesOption = addComboBoxOption("restrictPalindromes", " with", Arrays.asList(PALINDROMIC_CHOICE, NONPALINDROMIC_CHOICE), PALINDROMIC_CHOICE);
        doRestrictPalindromesOption.addDependent(restrictPalindromesOption, true);
        // One listener serves both the checkbox and the combo box, so changing either one
        // recomputes the three-state value and pushes it into the table option.
        SimpleListener palindromeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                tableSelectionOption.setPalindromes(isPalindromes());
            }
        };
        doRestrictPalindromesOption.addChangeListener(palindromeListener);
        restrictPalindromesOption.addChangeListener(palindromeListener);

        for(NucleotideSequenceDocument sequenceDocument : sequenceDocuments) {
            maxSequenceLength = Math.max(maxSequenceLength, sequenceDocument.getSequenceLength());
        }

        // In inverse mode both match-count fields stay null; createAdvancedPanel checks for null
        // before adding the match-count row.
        if(!inverseOptions) {
             observeMatchCountOption = addBooleanOption("doRestrictHitters", compactOptions ? "Enzymes must match:" : "Only include enzymes matching", false);
             matchCountOption = (RangeOption) addCustomOption(
                    new RangeOption("hits", "", " to ", " times.", new IntegerRange(1, 100), new IntegerRange(1, 2), false, compactOptions));
            observeMatchCountOption.addDependent(matchCountOption, true);
            observeMatchCountOption.setDisabledValue(false);
        }
        else {
            observeMatchCountOption = null;
            matchCountOption = null;
        }
        // A single circular sequence makes this false. That value is passed inverted to the
        // excluded range option and also decides, below, whether the checkbox is disabled.
        boolean allLinear = allLinear(sequenceDocuments);
        observeExcludedRangeOption = addBooleanOption("doExcludeRange", getMaxSequenceLengthText(), false);
        observeExcludedRangeOption.setDisabledValue(false);
        // A zero upper bound would give a range of 1 to 0 when there are no sequences, so the
        // bound is raised to 1; the default value still uses the raw length.
        int maxValue = maxSequenceLength == 0 ? 1 : maxSequenceLength;
        excludedRangeOption = (RangeOption) addCustomOption(
                new RangeOption("excluded", "", " and ", "", new IntegerRange(1, maxValue),
                        new IntegerRange(1, maxSequenceLength), !allLinear, compactOptions));

        if(selectionRange != null) {
            // A selection on a circular sequence may run past its end. Example: on a 5000 bp
            // circle, 4800 to 5200 becomes 4800 to 200, a wrapped range that getExcludedRegions
            // later splits into two parts.
            if (sequenceDocuments.get(0).isCircular() && selectionRange.getTo() > sequenceDocuments.get(0).getSequenceLength()) {
                selectionRange = new IntegerRange(selectionRange.getFrom(), selectionRange.getTo() - sequenceDocuments.get(0).getSequenceLength());
            }

            excludedRangeOption.setValue(selectionRange);
        }
        // With several sequences, at least one of them circular, a single range in bases cannot
        // apply to all of them, so the exclusion checkbox is disabled.
        if(sequenceDocuments.size() != 1 && !allLinear) {
            observeExcludedRangeOption.setEnabled(false);
        }

        excludedRangeGrabber = addCustomOption(new SequenceAnnotationGenerator.SelectionGrabOption("grabExcludeRangeOption", new Interval(1, maxSequenceLength)));
        excludedRangeGrabber.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Replaces the excluded range with one built from the grabbed value and the
                // longest sequence length. It then ticks the checkbox, and the enablement listener
                // turns the range fields on.
                excludedRangeOption.setValue(new IntegerRange(excludedRangeGrabber.getValue(), maxSequenceLength));
                observeExcludedRangeOption.setValue(true);
            }
        });
        // excludeRangeEnablednessListener also runs once when created, so the fields start out
        // matching the checkbox.
        observeExcludedRangeOption.addChangeListener(excludeRangeEnablednessListener());
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                tableSelectionOption.setMinimumLength(minimumLength());
            }
        };
        addCuttersOptionChangeListener(listener);
        // The enzyme table is marked advanced and is therefore laid out by createAdvancedPanel; in
        // compact mode the minimum length row moves there too.
        tableSelectionOption.setAdvanced(true);
        if(compactOptions) {
            observeMinimumLengthOption.setAdvanced(true);
        }
        addCustomOption(tableSelectionOption);

        // Its default identifies the "all enzymes" value, so the first time a specific set is
        // chosen the table selection is reset.
        this.lastDocumentSelectedOption = addStringOption(
                "lastSelectedDocumentIdentifer",
                "this should never get displayed",
                EnzymeSetDocumentOptionValue.generateDocumentIdentifier(EnzymeSetDocumentOptionValue.ALL_VALUE)
        );

        SimpleListener enzymeSetListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(enzymeSetIsFromEnzymeDocument()) {
                    updateTableSelectionOptionIfCandidateSetChanged();
                    // The chosen option value may not have its document loaded yet; the listener
                    // then does nothing.
                    EnzymeSetDocument enzymeSetDocument = enzymeSetDocumentOption.getValue().document();
                    if(enzymeSetDocument == null) return;
                    final EnzymeSet selected = enzymeSetDocument.enzymes();
                    // The table update is handed to ThreadUtilities.invokeNowOrLater and locks the
                    // options object, the same monitor used by setEnzymes, enzymes and
                    // createAdvancedPanel.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            synchronized (RestrictionAnalysisOptions.this) {
                                setEnzymes(selected);
                            }
                        }
                    });
                }
            }
        };
        // Runs once before it is registered, so the table is filled from the initially chosen set;
        // the call on the last line of the constructor likewise pushes the initial minimum length
        // into the table.
        enzymeSetListener.objectChanged();
        enzymeSetDocumentOption.addChangeListener(enzymeSetListener);
        listener.objectChanged();
    }

    /**
     * Loads each document's content through getDocument and casts it. A failed load throws
     * DocumentOperationException to the constructor, and a document of any other type fails the
     * cast.
     */
    private static Map<AnnotatedPluginDocument, EnzymeSetDocument> getDocumentMap(List<AnnotatedPluginDocument> list) throws DocumentOperationException {
        Map<AnnotatedPluginDocument, EnzymeSetDocument> map = new HashMap<AnnotatedPluginDocument, EnzymeSetDocument>();
        for (AnnotatedPluginDocument annotatedPluginDocument : list) {
            map.put(annotatedPluginDocument, (EnzymeSetDocument) annotatedPluginDocument.getDocument());
        }
        return map;
    }

    private SimpleListener excludeRangeEnablednessListener() {
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The range fields stay disabled, even when the box is ticked, if there is no
                // sequence length to bound them.
                boolean enabled = observeExcludedRangeOption.getValue() && maxSequenceLength > 0;
                excludedRangeOption.setEnabled(enabled);
                excludedRangeGrabber.setEnabled(enabled);
            }
        };
        listener.objectChanged();
        return listener;
    }

    protected JPanel createPanel() {
        enzymeSetDocumentOption.addEnzymesUpdatedListener();
        // A selection range given at construction ticks the exclusion checkbox; otherwise its
        // current value is kept.
        observeExcludedRangeOption.setValue(selectionRange != null || observeExcludedRangeOption.getValue());
        return _createPanel();
    }

    protected abstract JPanel _createPanel();

    private String getMaxSequenceLengthText() {
        if(compactOptions) {
            return "Must not cut between bases:";
        }
        // In compact mode a single wording is used. Otherwise inverse mode reads "Allow enzymes
        // cutting between bases" and normal mode reads "Exclude enzymes cutting between bases".
        return (inverseOptions ? "Allow" : "Exclude") + " enzymes cutting between bases";
    }

    private ActionListener getSaveAsActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Saves the enzymes() result as a new enzyme set document. A non-null result is
                // added as a new choice in the candidate set option; the current choice is left as
                // it is.
                Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> saved = RestrictionSites.addEnzymeSetDocument(enzymes(), false);
                if(saved != null) {
                    EnzymeSetDocumentOptionValue newValue = EnzymeSetDocumentOptionValue.getInstance(saved.getKey(), saved.getValue());
                    enzymeSetDocumentOption.addPossibleValue(newValue);
                }

            }
        };
    }

    /**
     * Returns null when the filter is off, true for palindromic and false for non-palindromic; the
     * table option receives this value unchanged.
     */
    private Boolean isPalindromes() {
        if(doRestrictPalindromesOption.getValue()) {
            return restrictPalindromesOption.getValue() == PALINDROMIC_CHOICE;
        }
        return null;
    }

    private boolean allLinear(List<? extends SequenceDocument> sequenceDocuments) {
        boolean allLinear = true;
        for(SequenceDocument document : sequenceDocuments) {
            if(document.isCircular()) {
                allLinear = false;
                break;
            }
        }
        return allLinear;
    }

    /**
     * Ticks the checkbox before setting the range, so the enablement listener has already turned
     * the range field on.
     */
    public void setExcludedRegion(int from, int to) {
        observeExcludedRangeOption.setValue(true);
        excludedRangeOption.setValue(new IntegerRange(from, to));
    }

    abstract boolean enzymeSetIsFromEnzymeDocument();

    /**
     * Returns early when no identifier can be produced. Otherwise, when the current identifier
     * differs from the stored one, it stores the new one and resets the table selection to ALL.
     */
    protected void updateTableSelectionOptionIfCandidateSetChanged() {
        String lastDocumentName = getCurrentCandidateSetIdentifier();
        if(lastDocumentName == null) return;
        boolean differentDocumentSelected = !lastDocumentSelectedOption.getValue().equals(lastDocumentName);
        if(differentDocumentSelected) {
            lastDocumentSelectedOption.setValue(lastDocumentName);
            tableSelectionOption.setValue(TableSelectionOption.EnzymeSelection.ALL);
        }
    }

    protected String getCurrentCandidateSetIdentifier() {
        return EnzymeSetDocumentOptionValue.generateDocumentIdentifier((EnzymeSetDocumentOptionValue) enzymeSetDocumentOption.getValue());
    }

    /**
     * Rows are added only for checkbox options marked advanced. The palindrome row is always
     * added, and the enzyme table gets weight 1.0 so that it takes the spare vertical space. The
     * candidate set check runs first, so the table shows a selection that matches the current set.
     */
    protected synchronized JPanel createAdvancedPanel() {
        updateTableSelectionOptionIfCandidateSetChanged();
        // Copies the option's stored value onto its JTable component before the panel is shown.
        tableSelectionOption.setValueOnComponent((JTable) tableSelectionOption.getComponent(), tableSelectionOption.getValue());
        JPanel saveAsNewDocumentButtonPanel = new JPanel();
        saveAsNewDocumentButtonPanel.add(tableSelectionOption.getSaveAsNewDocumentButton());
        OptionsPanel panel = new OptionsPanel(false, true);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JScrollPane enzymeScroll = tableSelectionOption.getScrollPane();
        if(observeMinimumLengthOption.isAdvanced()) {
            panel.addSpanningComponent(getMinimumLengthPanel(), false, GridBagConstraints.WEST);
        }
        if(observeMatchCountOption != null && observeMatchCountOption.isAdvanced()) {
            panel.addSpanningComponent(getMatchCountPanel(), false, GridBagConstraints.WEST);
        }
        if(observeExcludedRangeOption.isAdvanced()) {
            panel.addSpanningComponent(getExcludedRangePanel(), false, GridBagConstraints.WEST);
        }
        panel.addSpanningComponent(getPalindromesPanel(), false, GridBagConstraints.WEST);
        panel.addSpanningComponent(enzymeScroll, true, GridBagConstraints.WEST, 1.0);
        JTextPane attributionText = new JTextPane();
        attributionText.setContentType("text/html");
        attributionText.setText("<html>" + GuiUtilities.getHtmlHead() +
                "Restriction enzyme information was obtained from " +
                "<a href=\"http://rebase.neb.com\">rebase</a>, a free database." +
                "</center></html>");
        attributionText.setEditable(false);
        attributionText.setOpaque(false);
        attributionText.addHyperlinkListener(new DefaultHyperlinkListener());
        panel.addSpanningComponent(attributionText);
        panel.addSpanningComponent(saveAsNewDocumentButtonPanel);

        return panel;
    }

    protected final synchronized void setEnzymes(Set<RestrictionEnzyme> enzymes, Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeAnnotationRetentionMap) {
        tableSelectionOption.setEnzymes(enzymes, enzymeAnnotationRetentionMap);
    }

    protected final synchronized void setEnzymes(EnzymeSet enzymeSet) {
        // Passes an empty retention map, so no enzyme carries over any annotations.
        setEnzymes(enzymeSet, Collections.<RestrictionEnzyme, List<SequenceAnnotation>>emptyMap());
    }

    public final int minimumLength() {
        // Example: box ticked with 6 gives 6; box unticked gives 0 whatever the field holds.
        return observeMinimumLengthOption.getValue() ? minimumMatchLengthOption.getValue() : 0;
    }

    public void setNumberOfHits(IntegerRange hits) {
        observeMatchCountOption.setValue(true);
        matchCountOption.setValue(hits);
    }

    public final IntegerRange numberOfHits() {
        // When the count filter is off, the range runs from 1 to Integer.MAX_VALUE, so any enzyme
        // with at least one match passes.
        return observeMatchCountOption.getValue() ?
                matchCountOption.getValue() :
                new IntegerRange(1, Integer.MAX_VALUE);
    }

    public final boolean isObservingMinimumMatchCount() {
        return observeMatchCountOption.getValue();
    }

    /**
     * Both the field and its checkbox fire the listener, since minimumLength() depends on both.
     */
    protected void addCuttersOptionChangeListener(SimpleListener listener) {
        minimumMatchLengthOption.addChangeListener(listener);
        observeMinimumLengthOption.addChangeListener(listener);
    }

    protected JPanel getMinimumLengthPanel() {
        JPanel subPanel1 = new JPanel(new FlowLayout());
        subPanel1.add(minimumMatchLengthOption.getComponent());
        JLabel nucleotidesLabel = new JLabel("nucleotides.");
        subPanel1.add(nucleotidesLabel);

        // The same tooltip goes on the checkbox, the field and the trailing label.
        String tooltip = "Consider only enzymes whose recognition sequence's effective length is at least N";
        this.observeMinimumLengthOption.setDescription(tooltip);
        this.minimumMatchLengthOption.setDescription(tooltip);
        nucleotidesLabel.setToolTipText(tooltip);

        return getCheckboxAndOtherPanel(observeMinimumLengthOption, subPanel1, false);
    }

    private JPanel getPalindromesPanel() {
        JPanel subPanel = new JPanel(new FlowLayout());
        subPanel.add(restrictPalindromesOption.getComponent());
        subPanel.add(new JLabel(" recognition sequence."));

        return getCheckboxAndOtherPanel(this.doRestrictPalindromesOption, subPanel, false);
    }

    protected JPanel getMatchCountPanel() {
        return getCheckboxAndOtherPanel(observeMatchCountOption, matchCountOption.getComponent(), this.compactOptions);
    }

    protected JPanel getExcludedRangePanel() {
        GPanel subPanel2 = new GPanel(new BorderLayout(4, 2));
        subPanel2.add(excludedRangeOption.getComponent(), BorderLayout.CENTER);
        subPanel2.add(excludedRangeGrabber.getComponent(), BorderLayout.EAST);
        return getCheckboxAndOtherPanel(observeExcludedRangeOption, subPanel2, this.compactOptions);
    }

    /**
     * With the flag set, GridBagConstraints.REMAINDER puts each component on its own left-aligned
     * row, checkbox above component. Without it, a BoxLayout on the X axis places them side by
     * side.
     */
    private JPanel getCheckboxAndOtherPanel(BooleanOption checkbox, JComponent component, boolean horizontal) {
        List<JComponent> components = Arrays.asList(checkbox.getComponent(), component);
        JPanel panel = new OptionsPanel();

        if(horizontal) {
            panel.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            for(JComponent comp : components) {
                panel.add(comp, constraints);
            }
        }
        else {
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            for(JComponent comp : components) {
                panel.add(comp);
            }
        }
        return panel;
    }

    public final synchronized List<IntegerRange> getExcludedRegions() {
        // Reads the range field's enabled state rather than the checkbox, so an unticked box, a
        // disabled checkbox or a zero sequence length all give an empty list.
        if(!excludedRangeOption.isEnabled()) {
            return Collections.emptyList();
        }
        IntegerRange excludedRange = excludedRangeOption.getValue();
        int from = excludedRange.getFrom();
        int to = excludedRange.getTo();
        // a range whose start lies after its end wraps around the origin of a circular sequence
        if(from > to + 1) {
            IntegerRange region1 = new IntegerRange(1, to);
            IntegerRange region2 = new IntegerRange(from, maxSequenceLength);
            return Arrays.asList(region2, region1);
        }
        return Collections.singletonList(new IntegerRange(from, to));

    }

    protected JLabel getEnzymeTableLabel() {
        return tableSelectionOption.getSelectedLabel();
    }

    /**
     * When a test is running the call pauses for two seconds. The result takes its enzymes from
     * the table option and its name from the chosen set.
     */
    public synchronized EnzymeSet enzymes() {
        if(TestGeneious.isRunningTest()) {
            ThreadUtilities.sleep(2000L);
        }
        List<RestrictionEnzyme> enzymes = tableSelectionOption.getEnzymes();
        EnzymeSetDocument originalEnzymeSet = enzymeSetDocumentOption.getValue().document();
        if(originalEnzymeSet == null) {
            // A placeholder named "Loading..." is returned while the candidate set document is not
            // available.
            return new EnzymeSet("Loading...");
        }
        String enzymesSetName = originalEnzymeSet.getName();
        // Example: a set named "Common" with minimum length 6 becomes "Common with Minimum
        // effective recognition sequence length of 6"; with length 0 the name is unchanged.
        String minimumLengthCaption = minimumLength() == 0 ? "" : " with "+MIN_LENGTH_LABEL+" of "+minimumLength();
        enzymesSetName += minimumLengthCaption;
        return new EnzymeSet(enzymesSetName, enzymes);
    }

    /**
     * Returns null for a null selection or for any number of intervals other than one, so only a
     * single contiguous selection pre-fills the excluded range.
     */
    protected static IntegerRange getSelectionRange(SequenceSelection selection) {
        if(selection == null) return null;

        List<SequenceSelection.SelectionInterval> selectionIntervals = selection.getIntervals();
        if(selectionIntervals.size() != 1) {
            return null;
        }
        // Adds one to the minimum residue but not to the maximum. Example: min 9 and max 20 give
        // 10 to 20.
        return new IntegerRange(selectionIntervals.get(0).getMinResidue() + 1, selectionIntervals.get(0).getMaxResidue());
    }

}
