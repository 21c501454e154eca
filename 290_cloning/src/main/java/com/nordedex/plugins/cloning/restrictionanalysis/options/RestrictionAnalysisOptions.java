/*
 * Builds the shared options for restriction-enzyme searches: the enzyme set to draw from, filters
 * on recognition-sequence length, palindromy and hit count, and a region of the sequence that
 * enzymes must or must not cut. Change listeners wired in the constructor pass the current filters
 * to the enzyme table, and the table's action listener rebuilds the table model and its count
 * label. In inverse mode the hit-count options are absent and the region choices become "don't
 * cut" variants. Subclasses supply the main panel and the kind of search, and read the settings
 * back through getTarget, getMinLength, getHitsRange and createEnzymeSet.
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
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.RangeOption;
import com.nordedex.options.d;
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
 * Relies on the inherited fields documentCount, sequenceDocument, maxLength and excludeOptional
 * being set by the superclass constructor, because the field initializers and the constructor body
 * both read them.
 */
abstract public class RestrictionAnalysisOptions extends RestrictionAnalysisPreparingOptions {
    protected final BooleanOption minLengthEnabledOption;
    /**
     * Null, together with hitsRangeOption, when inverseOptions is true, so any use must check for
     * null first.
     */
    protected final BooleanOption hitsEnabledOption;
    private final IntegerOption minLengthOption;
    private final RangeOption hitsRangeOption;
    protected final ComboBoxOption<OptionValue> targetRegionTypeOption;
    private final RangeOption excludeRangeOption;
    /**
     * A button option whose value, when it changes, is copied into excludeRangeOption.
     */
    private final Option<Interval, JButton> grabExcludeRangeOption;
    protected final EnzymeSetDocumentOption enzymeSetDocumentOption;

    /**
     * These values are compared by identity (==) throughout, so DONT_CUT_ANYWHERE_VALUE stays
     * distinct from ANYWHERE_VALUE although both are named "anywhere", and DONT_CUT_BETWEEN_VALUE
     * stays distinct from ONLY_IN_VALUE although both are named "onlyIn".
     */
    private static final OptionValue ANYWHERE_VALUE = new OptionValue("anywhere", "Cut Anywhere");
    private static final OptionValue ONLY_IN_VALUE = new OptionValue("onlyIn", "Must only cut between:");
    private static final OptionValue ONLY_OUTSIDE_VALUE = new OptionValue("onlyOutside", "Must not cut between:");
    private static final OptionValue SHOULD_CUT_ONLY_IN_VALUE = new OptionValue("shouldCutOnlyIn", "Must cut between", "(may also cut outside)");

    private static final OptionValue DONT_CUT_ANYWHERE_VALUE = new OptionValue("anywhere", "Don't cut anywhere");
    private static final OptionValue DONT_CUT_BETWEEN_VALUE = new OptionValue("onlyIn", "Don't cut between:");
    private final StringOption lastSelectedDocumentIdentifierOption;
    /**
     * Field initializers run after the super constructor returns, so documentCount and
     * sequenceDocument are already set here; the sequence is passed only when exactly one document
     * is selected.
     */
    protected final EnzymeTableSelectionOption enzymeTableSelectionOption = new EnzymeTableSelectionOption(createEnzymeTableListener(), documentCount == 1 ? sequenceDocument : null);
    protected final BooleanOption restrictPalindromesEnabledOption;
    private static final OptionValue PALINDROMIC_VALUE = new OptionValue("palindromic", "palindromic", "identical to reverse complement");
    private static final OptionValue NON_PALINDROMIC_VALUE = new OptionValue("nonpalindromic", "non-palindromic", "different from reverse complement");
    protected final ComboBoxOption palindromeTypeOption;
    private static final String MIN_LENGTH_LABEL = "Minimum recognition sequence length";
    protected final boolean compactOptions;
    private final boolean inverseOptions;

    /**
     * Options are added in display order, and each listener is attached only after every option it
     * reads has been created.
     */
    RestrictionAnalysisOptions(List<AnnotatedPluginDocument> enzymeSetDocuments, List<AnnotatedPluginDocument> documents, d selectionRange, boolean compactOptions, boolean inverseOptions, String preferenceNameSuffix) throws DocumentOperationException
    {
        super(documents, preferenceNameSuffix);
        enzymeTableSelectionOption.setAdvanced(true);
        this.compactOptions = compactOptions;
        this.inverseOptions = inverseOptions;
        enzymeSetDocumentOption = addCustomOption(EnzymeSetDocumentOption.a("enzymeSetDocument", "Candidate Enzymes:", toOptionValues(enzymeSetDocuments)));

        minLengthEnabledOption = addBooleanOption("doRestrictCutters", MIN_LENGTH_LABEL+":", true);
        // 4 is the default value, with 1 and 8 passed as its bounds.
        minLengthOption = addIntegerOption("minCutters", "bp.", 4, 1, 8);
        minLengthEnabledOption.addDependent(minLengthOption, true);
        // While disabled the checkbox reads as false, so getMinLength then returns 0.
        minLengthEnabledOption.setDisabledValue(false);

        restrictPalindromesEnabledOption = addBooleanOption("doRestrictPalindromes", "Only consider enzymes with ", false);
        palindromeTypeOption = addComboBoxOption("restrictPalindromes", " with", Arrays.asList(PALINDROMIC_VALUE, NON_PALINDROMIC_VALUE), PALINDROMIC_VALUE);
        restrictPalindromesEnabledOption.addDependent(palindromeTypeOption, true);
        // One listener serves both the checkbox and the combo, sending the tri-state value from
        // getPalindromeFilter to the table.
        SimpleListener palindromeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                enzymeTableSelectionOption.a(getPalindromeFilter());
            }
        };
        restrictPalindromesEnabledOption.addChangeListener(palindromeListener);
        palindromeTypeOption.addChangeListener(palindromeListener);

        // Hit counts make no sense when searching for enzymes that do not cut, so inverse mode
        // leaves both hit fields null.
        if(!inverseOptions) {
            hitsEnabledOption = addBooleanOption("doRestrictHitters", compactOptions ? "Enzymes must match:" : "Only include enzymes matching", false); 
            // Allowed range 1 to 100 hits, with a default of 1 to 2.
            hitsRangeOption = addCustomOption(new RangeOption("hits", "", " to ", " times.", new d(1, 100), new d(1, 2), false, compactOptions));
            hitsEnabledOption.addDependent(hitsRangeOption, true);
            hitsEnabledOption.setDisabledValue(false);
        } else {
            hitsEnabledOption = null;
            hitsRangeOption = null;
        }

        OptionValue[] targetValues;
        OptionValue targetDefault;
        String prefix = "";
        // In inverse mode only "don't cut anywhere" and "don't cut between" are offered, and a
        // "Find enzyme that" prefix is put in front of them.
        if(inverseOptions) {
            targetValues = new OptionValue[]{DONT_CUT_ANYWHERE_VALUE, DONT_CUT_BETWEEN_VALUE};
            targetDefault = DONT_CUT_ANYWHERE_VALUE;
            prefix = "Find enzyme that ";
        } else {
            targetValues = new OptionValue[]{ANYWHERE_VALUE, ONLY_IN_VALUE, SHOULD_CUT_ONLY_IN_VALUE, ONLY_OUTSIDE_VALUE};
            targetDefault = ANYWHERE_VALUE;
        }
        targetRegionTypeOption = addComboBoxOption("targetRegionType", prefix, targetValues, targetDefault);
        targetRegionTypeOption.setDisabledValue(targetDefault);

        // Keeps the range upper bound at least 1 when maxLength is 0; the default value still uses
        // maxLength itself.
        int excludeMax = maxLength == 0 ? 1 : maxLength;
        excludeRangeOption = addCustomOption(new RangeOption("excluded", "", " and ", "", new d(1, excludeMax), new d(1, maxLength), !excludeOptional, compactOptions));
        if(selectionRange != null) {
            // a selection crossing the origin of a circular sequence is stored with its end wrapped back
            if (sequenceDocument.isCircular() && selectionRange.b() > sequenceDocument.getSequenceLength()) {
                selectionRange = new d(selectionRange.a(), selectionRange.b() - sequenceDocument.getSequenceLength());
            }
            excludeRangeOption.setValue(selectionRange);
        }
        // The range comes from the current selection, so a saved preference must not overwrite it.
        excludeRangeOption.setRestorePreferenceApplies(false);
        // With no single sequence, and with an exclude range that is not optional, the region type
        // is locked to its default.
        if(documentCount != 1 && !excludeOptional) {
            targetRegionTypeOption.setEnabled(false);
        }
        grabExcludeRangeOption = addCustomOption(new SequenceAnnotationGenerator.SelectionGrabOption("grabExcludeRangeOption", new Interval(1, maxLength)));
        grabExcludeRangeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                excludeRangeOption.setValue(new d(grabExcludeRangeOption.getValue(), maxLength));
            }
        });
        targetRegionTypeOption.addChangeListener(createTargetRegionListener());

        // Pushes the current minimum length to the table whenever a setting registered by
        // addSettingChangeListener changes.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                enzymeTableSelectionOption.a(getMinLength());
            }
        };
        addSettingChangeListener(listener);

        // In compact mode the minimum-length row is drawn only in the advanced panel.
        if(compactOptions) {
            minLengthEnabledOption.setAdvanced(true);
        }
        
        addCustomOption(enzymeTableSelectionOption);
        // Stored as a string option so the last enzyme-set identifier persists; it is not meant to
        // be displayed.
        lastSelectedDocumentIdentifierOption = addStringOption("lastSelectedDocumentIdentifer", "this should never get displayed", EnzymeSetDocumentOptionValue.generateDocumentIdentifier((DocumentOptionValue) EnzymeSetDocumentOptionValue.a.get(0)));
        SimpleListener selectedOptionListener = new SimpleListener() {
            public void objectChanged() {
                // A null identifier means no enzyme set is resolved yet, so the table is left as
                // it is.
                if (getSelectedDocumentIdentifier() == null) {
                    return;
                }
                updateLastSelectedDocument();
                listener.objectChanged();
            }
        };
        // Run once before the listener is attached, so the stored identifier and the table filter
        // match the initial selection.
        selectedOptionListener.objectChanged();
        enzymeSetDocumentOption.addChangeListener(selectedOptionListener);
        listener.objectChanged();
    }

    /**
     * Each document's content is cast to EnzymeSetDocument, so any other document type fails here
     * with a ClassCastException.
     */
    private List<EnzymeSetDocumentOptionValue> toOptionValues(List<AnnotatedPluginDocument> list) throws DocumentOperationException {
        List<EnzymeSetDocumentOptionValue> values = new ArrayList<EnzymeSetDocumentOptionValue>();
        for (AnnotatedPluginDocument document : list) {
            values.add(EnzymeSetDocumentOptionValue.a(document, (EnzymeSetDocument)document.getDocument()));
        }
        return values;
    }

    private SimpleListener createTargetRegionListener() {
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                // The range and grab button are enabled only for a region-based choice and only
                // when the sequence has a length.
                boolean enabled = (targetRegionTypeOption.getValue() != ANYWHERE_VALUE && targetRegionTypeOption.getValue() != DONT_CUT_ANYWHERE_VALUE) && (maxLength > 0);
                excludeRangeOption.setEnabled(enabled);
                grabExcludeRangeOption.setEnabled(enabled);
            }
        };
        // Called once at creation so the enabled state is right before any change happens.
        listener.objectChanged();
        return listener;
    }

    @Override
    protected JPanel createPanel() {
        enzymeTableSelectionOption.a_6();
        JComboBox component = (JComboBox) targetRegionTypeOption.getComponent();
        // Only the width is fixed; the combo keeps its own preferred height.
        component.setPreferredSize(new Dimension(DocumentOption.COMBO_WIDTH, component.getPreferredSize().height));
        ((JTable)enzymeTableSelectionOption.getComponent()).requestFocus();

        return createSpecificPanel();
    }

    protected abstract JPanel createSpecificPanel();

    /**
     * Rebuilds the table model for the selected enzyme set, applying the length filter, then the
     * palindrome filter, then, for "must cut between", the partial-cutter filter over the target
     * range.
     */
    private ActionListener createEnzymeTableListener() {
        return new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                GroupedTableModel<RestrictionEnzyme> model = new EnzymeTableModel(getSelectedDocumentIdentifier());

                int[] enzymesExcludedByMinCutters = model.setFilter(new EnzymeFilter.LengthFilter(getMinLength()));
                Boolean palindromeFilter = getPalindromeFilter();
                int[] enzymesExcludedByPalindromeFilter = model.setFilter(new EnzymePalindromeFilter(palindromeFilter));
                int alreadyExcluded = enzymesExcludedByMinCutters.length + enzymesExcludedByPalindromeFilter.length;
                int includeOutSideTarget = 0;
                if (targetRegionTypeOption.getValue() == SHOULD_CUT_ONLY_IN_VALUE) {
                    Target target = getTarget();
                    includeOutSideTarget = model.setFilter(new EnzymeFilter.PartialCutterFilter(target.range, model));
                    alreadyExcluded += includeOutSideTarget;

                }
                EnzymeTableModel originalModel = (EnzymeTableModel) model;
                // Enzymes the model ignores are taken out of the total before the count is shown.
                int originalAmount = originalModel.getOriginalAmount() - originalModel.getIgnoredRestrictionEnzymeCount();
                boolean hasIncFilter = minLengthEnabledOption.getValue()
                        || restrictPalindromesEnabledOption.getValue()
                        || targetRegionTypeOption.getValue() == SHOULD_CUT_ONLY_IN_VALUE;
                // Example: with 500 enzymes and 120 filtered out, amountLeft is 380 and the label
                // reads "380 out of 500 enzymes were excluded." If a filter is on and removes all
                // 500, nothing is subtracted, giving "500 enzymes were excluded."; with no filter
                // active and none removed it reads "500."
                int amountLeft = originalAmount -  (originalAmount == alreadyExcluded && hasIncFilter ? 0 : alreadyExcluded);

                String labelText = originalAmount == amountLeft ? ""+amountLeft : (amountLeft+" out of "+originalAmount);
                if(hasIncFilter) {
                    labelText += " enzymes were excluded";
                }
                labelText += ".";

                ((JTable)enzymeTableSelectionOption.getComponent()).setModel(model);
                getEnzymeTableLabel().setText(labelText);
            }
        };
    }

    /**
     * Returns null when the palindrome filter is off, true for palindromic only and false for
     * non-palindromic only.
     */
    private Boolean getPalindromeFilter() {
        if((Boolean)restrictPalindromesEnabledOption.getValue()) {
            return palindromeTypeOption.getValue() == PALINDROMIC_VALUE;
        }
        return null;
    }

    /**
     * in=true selects "Must not cut between"; in=false selects "Must only cut between", or "Don't
     * cut between" in inverse mode. Inverse mode rejects in=true.
     */
    public void setTargetRegion(boolean in, int start, int end) {
        if(in && inverseOptions) {
            throw new IllegalArgumentException("There is no exclude option when finding non-cutters");
        }
        targetRegionTypeOption.setValue(in ? ONLY_OUTSIDE_VALUE : inverseOptions ? DONT_CUT_BETWEEN_VALUE : ONLY_IN_VALUE);
        excludeRangeOption.setValue(new d(start, end));
    }

    abstract boolean isCutSiteSearch();

    /**
     * When the chosen enzyme set differs from the stored one, the identifier is saved and the
     * table selection is reset, so a selection from the old set is not carried over.
     */
    protected void updateLastSelectedDocument() {
        String selectedDocumentIdentifier = getSelectedDocumentIdentifier();
        if(selectedDocumentIdentifier == null) {
            return;
        }
        boolean changed = !((String)lastSelectedDocumentIdentifierOption.getValue()).equals(selectedDocumentIdentifier);
        if (changed) {
            lastSelectedDocumentIdentifierOption.setValue(selectedDocumentIdentifier);
            enzymeTableSelectionOption.setValue(TableSelectionOption.a.a);
        }
    }

    protected String getSelectedDocumentIdentifier() {
        return EnzymeSetDocumentOptionValue.generateDocumentIdentifier((DocumentOptionValue) enzymeSetDocumentOption.getValue());
    }

    /**
     * Synchronized with getTarget, createEnzymeSet and showEnzymes so the table is not read while
     * it is being rebuilt.
     */
    protected synchronized JPanel createAdvancedPanel() {
        updateLastSelectedDocument();
        enzymeTableSelectionOption.a((JTable)enzymeTableSelectionOption.getComponent(), (TableSelectionOption.a)enzymeTableSelectionOption.getValue());

        JPanel advancedRhsPanel = new JPanel();
        JPanel main = enzymeTableSelectionOption.a_10();
        advancedRhsPanel.add(main);

        OptionsPanel panel = new OptionsPanel(false, true);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel table = enzymeTableSelectionOption.a_5();

        // Rows already shown in the main panel are skipped here; only options marked advanced get
        // a row. The palindrome row is always added.
        if(minLengthEnabledOption.isAdvanced()) {
            panel.addSpanningComponent(createMinLengthPanel(), false, GridBagConstraints.WEST);
        }
        if(hitsEnabledOption != null && hitsEnabledOption.isAdvanced()) {
            panel.addSpanningComponent(createHitsPanel(), false, GridBagConstraints.WEST);
        }
        if(targetRegionTypeOption.isAdvanced()) {
            panel.addSpanningComponent(createExcludePanel(), false, GridBagConstraints.WEST);
        }
        panel.addSpanningComponent(createPalindromePanel(), false, GridBagConstraints.WEST);
        // The table is the only row given a weight of 1.0, so it takes up any extra space.
        panel.addSpanningComponent(table, true, GridBagConstraints.WEST, 1.0);
        panel.addSpanningComponent(GTextPane.createHtmlPane("Restriction enzyme information was obtained from <a href=\"http://rebase.neb.com\">rebase</a>, a free database."));
        panel.addSpanningComponent(advancedRhsPanel);

        return panel;
    }

    protected synchronized final void showEnzymes(Set<RestrictionEnzyme> enzymes, EnzymeTableFormat.EnzymesToShow showWhich) {
        enzymeTableSelectionOption.a(enzymes, showWhich);
    }

    protected synchronized final void showEnzymes(EnzymeSet enzymes) {
        showEnzymes(enzymes, EnzymeTableFormat.EnzymesToShow.Nothing);
    }

    /**
     * Returns 0 when the filter is off, which callers treat as no minimum.
     */
    public final int getMinLength() {
        return minLengthEnabledOption.getValue() ? minLengthOption.getValue() : 0;
    }

    /**
     * Also turns the hit filter on. Usable only outside inverse mode, where the hit options exist.
     */
    public void setHitsRange(d range) {
        hitsEnabledOption.setValue(true);
        hitsRangeOption.setValue(range);
    }

    public final d getHitsRange() {
        // When the filter is off the range is 1 to Integer.MAX_VALUE, so any enzyme that cuts at
        // least once passes.
        return hitsEnabledOption.getValue() ?  (d) hitsRangeOption.getValue() : new d(1, Integer.MAX_VALUE);
    }

    /**
     * Protected so that subclasses can hook further options into the same refresh.
     */
    protected void addSettingChangeListener(SimpleListener listener) {
        minLengthOption.addChangeListener(listener);
        minLengthEnabledOption.addChangeListener(listener);
    }

    protected JPanel createMinLengthPanel() {
        JPanel minLengthPanel = new JPanel(new FlowLayout());
        minLengthPanel.add(minLengthOption.getComponent());
        JLabel component = new JLabel("nucleotides.");
        minLengthPanel.add(component);
        String description = "Consider only enzymes whose recognition sequence's effective length is at least N";
        minLengthEnabledOption.setDescription(description);
        minLengthOption.setDescription(description);
        component.setToolTipText(description);
        return createOptionRow(minLengthEnabledOption, minLengthPanel, false);
    }

    private JPanel createPalindromePanel() {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(palindromeTypeOption.getComponent());
        JLabel component = new JLabel(" recognition sequence.");
        panel.add(component);
        return createOptionRow(restrictPalindromesEnabledOption, panel, false);
    }

    protected JPanel createHitsPanel() {
        return createOptionRow(hitsEnabledOption, hitsRangeOption.getComponent(), compactOptions);
    }

    protected JPanel createExcludePanel() {
        GPanel panel = new GPanel(new BorderLayout(4, 2));
        panel.add(excludeRangeOption.getComponent(), BorderLayout.CENTER);
        panel.add(grabExcludeRangeOption.getComponent(), BorderLayout.EAST);
        return createOptionRow(targetRegionTypeOption, panel, compactOptions);
    }

    /**
     * The wide layout puts each component on its own row with a 4 px bottom gap; otherwise they
     * sit side by side with 8 px struts between them.
     */
    private JPanel createOptionRow(Option option, JComponent secondComponent, boolean wideLayout) {
        List<JComponent> toAdd = Arrays.asList(option.getComponent(), secondComponent);
        JPanel panel = new OptionsPanel();
        if(wideLayout) {
            panel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(0, 0, 4, 0);
            for (JComponent jComponent : toAdd) {
                panel.add(jComponent, gbc);
            }
        } else {
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            Iterator<JComponent> iterator = toAdd.iterator();
            if (iterator.hasNext()) {
                panel.add(iterator.next());
            }
            while (iterator.hasNext()) {
                panel.add(Box.createHorizontalStrut(8));
                panel.add(iterator.next());
            }
        }
        return panel;
    }

    /**
     * getTargetType maps the combo values: "Must only cut between" and "Don't cut between" give
     * ONLY_IN, "Must not cut between" gives ONLY_OUT, "Must cut between" gives IN_OUT, and either
     * "anywhere" value gives NONE.
     */
    public static enum TargetType {
        NONE, ONLY_IN, ONLY_OUT, IN_OUT
    }

    /**
     * A target of type NONE has a null range, and isExclude and isInOut throw for it, so callers
     * check isNone first.
     */
    public final static class Target {

        private TargetType targetType;
        private final d range;

        public Target(TargetType targetType, d range) {
            this.targetType = targetType;
            this.range = range;
        }

        public Target() {
            this.targetType = TargetType.NONE;
            this.range = null;
        }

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
        public d getRange() {
            return range;
        }

        public boolean isNone() {
            return targetType == TargetType.NONE;
        }

    }

    private TargetType getTargetType() {
        OptionValue value = targetRegionTypeOption.getValue();
        if (value == ONLY_OUTSIDE_VALUE) {
            return TargetType.ONLY_OUT;
        }
        else if (value == ONLY_IN_VALUE || value == DONT_CUT_BETWEEN_VALUE) {
            return TargetType.ONLY_IN;
        }
        else if (value == SHOULD_CUT_ONLY_IN_VALUE) {
            return TargetType.IN_OUT;
        }
        return TargetType.NONE;
    }

    /**
     * Synchronized like the other readers of option state.
     */
    public synchronized final Target getTarget() {
        if(getTargetType() == TargetType.NONE) {
            return new Target();
        }
        d ip = (d) excludeRangeOption.getValue();
        int start = ip.a();
        int end = ip.b();
        // A start greater than end plus one marks a range across the origin. Example: 900 to 100
        // with maxLength 1000 becomes 900 to 1100, while 101 to 100 is kept as it is.
        if(start > end + 1) {
            // range wraps around the origin, so extend the end past the sequence length
            return new Target(getTargetType(), new d(start, end + maxLength));
        } else {
            return new Target(getTargetType(), new d(start, end));
        }
    }

    protected JLabel getEnzymeTableLabel() {
        return enzymeTableSelectionOption.a_11();
    }
    
    public EnzymeSet createEnzymeSet() {
        // An empty task run on the event thread, which waits for queued events first, so a combo
        // change still in flight is applied before the value is read.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                //flush event queue to update the value of enzymeSetDocumentOption if it is changing
            }
        });
        synchronized (this) {
            List<RestrictionEnzyme> enzymes = enzymeTableSelectionOption.c_2();
            EnzymeSetDocument enzymeSetDocument = (EnzymeSetDocument)((EnzymeSetDocumentOptionValue)enzymeSetDocumentOption.getValue()).document();
            // The document may still be loading, in which case a placeholder set named
            // "Loading..." is returned instead of failing.
            if(enzymeSetDocument == null) {
                return new EnzymeSet("Loading...");
            }
            String enzymeSetName = enzymeSetDocument.getName();
            // Example: a set named "Common" with minimum length 6 becomes "Common with Minimum
            // recognition sequence length of 6"; with the filter off the name is unchanged.
            String minLengthText = getMinLength() == 0 ? "" : " with "+MIN_LENGTH_LABEL+" of "+getMinLength();

            String name = enzymeSetName+minLengthText;

            return new EnzymeSet(name, enzymes);
        }
    }

    public String getEnzymeSetName() {
        synchronized (this) {
            EnzymeSetDocument enzymeSetDocument = (EnzymeSetDocument) ((EnzymeSetDocumentOptionValue) enzymeSetDocumentOption.getValue()).document();
            // Returns an empty string while the document is not loaded.
            return enzymeSetDocument == null ? "" : enzymeSetDocument.getName();
        }
    }

    /**
     * Returns null for no selection or for a selection made of several intervals. Example: min
     * residue 9 and max residue 20 give a range of 10 to 20, with only the start shifted by one.
     */
    protected static d rangeFromSelection(SequenceSelection selection) {
        if(selection == null) {
            return null;
        }
        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals();
        if(intervals.size() != 1) {
            return null;
        } else {
            return new d(intervals.get(0).getMinResidue()+1, intervals.get(0).getMaxResidue());
        }
    }
}
