/*
 * Shared options behind enzyme selection. Candidate enzymes flow through a ThresholdList that
 * hides enzymes whose effective recognition length is below the minimum, then through a
 * SortedList, into the model of enzymeTable, whose column headers choose the sort. Listeners tie
 * the options to this chain: a new enzyme-set document reloads the list and selects every row, the
 * length filter moves the threshold, and the hit spinners keep the minimum no greater than the
 * maximum. The constructor's order matters, because the selection model is replaced and the table
 * filled before the option recording the selection is attached.
 */
package com.nordedex.plugins.restrictionAnalysis.options;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.ThresholdList;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.restrictionAnalysis.EnzymeSet;
import com.nordedex.plugins.restrictionAnalysis.RestrictionEnzyme;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.virion.jam.util.SimpleListener;

/**
 * Options shared by the digest and the restriction site finder, holding the table of candidate enzymes.
 */
public abstract class RestrictionAnalysisOptions extends Options {

    /**
     * Checkbox enabling the length filter; with it off, getMinimumCutterLength reports 0.
     */
    public final Options.BooleanOption restrictCuttersOption;
    private final Options.IntegerOption minCuttersOption;

    // just a label
    public final JLabel nucleotidesLabel = new JLabel("nucleotides.");

    /**
     * Checkbox enabling the hit-count range read by getMinimumHits and getMaximumHits.
     */
    public final BooleanOption restrictHittersOption;
    private final Options.IntegerOption minimumHitsOption;
    private final Options.IntegerOption maximumHitsOption;

    public final EnzymeSetDocumentOption candidateEnzymesOption;
    // the "effective" length of an enzyme's recognition sequence.  This is used to filter out candidate enzymes.
    private  ca.odell.glazedlists.ThresholdList.Evaluator effectiveLengthEvaluator = new ca.odell.glazedlists.ThresholdList.Evaluator() {

        // Value used by thresholdList: an enzyme stays visible only while this length lies between
        // the lower threshold and the upper threshold of Integer.MAX_VALUE.
        public int lengthOf(RestrictionEnzyme re) {
            return (int)re.getRecognitionPattern().getEffectiveLength();
        }

        public int evaluate(Object o1){
            return this.lengthOf((RestrictionEnzyme)o1);
        }
    };
    /**
     * A list created either from enzymes associated with a known set, or from enzymes
     * found in a sequence.
     */
     public final EventList enzymes = new BasicEventList();
    /**
     * The enzymes filtered by the effective length of their recognition sequence.
     */
    private final ThresholdList thresholdList = new ThresholdList(enzymes, effectiveLengthEvaluator);
    /**
     * Sorted view of the filtered enzymes, shown in the enzyme table.
     */
    private final SortedList sortedEnzymes = new SortedList(thresholdList);
    private final SimpleEnzymeTableFormat tableFormat = new SimpleEnzymeTableFormat(SimpleEnzymeTableFormat$CutsDisplayMode.autodetect);

    /**
     * Model over sortedEnzymes, so table row numbers index the filtered, sorted view, not the
     * enzymes list.
     */
    private final EventTableModel tableModel = new EventTableModel(sortedEnzymes, tableFormat);

    public final JTable enzymeTable = new JTable(tableModel);
    /**
     * Lets clicks on column headers reorder sortedEnzymes.
     */
    private final TableComparatorChooser comparatorChooser = new TableComparatorChooser(
            enzymeTable, sortedEnzymes, false);

    public RestrictionAnalysisOptions(List candidateEnzymesDocuments){
        super(RestrictionAnalysisOptions.class);
        // Enzyme-set document chooser; its value supplies the EnzymeSet loaded into enzymes and
        // the name used by getSelectedEnzymeSet.
        candidateEnzymesOption = (EnzymeSetDocumentOption)this.addCustomOption(EnzymeSetDocumentOption.create("enzymeSetDocument", "Candidate Enzymes:", candidateEnzymesDocuments));

        // Set up the cutters options.
        restrictCuttersOption = this.addBooleanOption("doRestrictCutters", "Minimum effective recognition sequence length:", true);
        // The minimum length defaults to 4 and is limited to 1 through 8.
        minCuttersOption = this.addIntegerOption("minCutters", "nucleotides.", 4, 1, 8);
        restrictCuttersOption.addDependent(minCuttersOption, true);
        restrictCuttersOption.setDisabledValue(Boolean.FALSE);

        // Setup the hitters options.
        restrictHittersOption = this.addBooleanOption("doRestrictHitters", "Only include enzymes that match ", true);
        // The hit bounds start at 1 and 2 and may go up to Integer.MAX_VALUE.
        minimumHitsOption =  this.addIntegerOption("minimumHits", "Minimum # cuts", 1, 1, Integer.MAX_VALUE);
        maximumHitsOption = this.addIntegerOption("maximumHits", "Maximum # cuts", 2, 1, Integer.MAX_VALUE);
        restrictHittersOption.addDependent(minimumHitsOption, true);
        restrictHittersOption.addDependent(maximumHitsOption, true);
        restrictHittersOption.setDisabledValue(Boolean.FALSE);

        // Raising the minimum above the maximum pulls the maximum up, e.g. min 3 with max 2 sets
        // max to 3; the next listener does the reverse, so the pair never stays inverted.
        minimumHitsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int min = (Integer) getMinimumHitsOption(RestrictionAnalysisOptions.this).getValue();
                int max = (Integer) getMaximumHitsOption(RestrictionAnalysisOptions.this).getValue();
                if (min > max) {
                    getMaximumHitsOption(RestrictionAnalysisOptions.this).setValue(min);
                }
            }
        });

        maximumHitsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int max = (Integer) getMaximumHitsOption(RestrictionAnalysisOptions.this).getValue();
                int min = (Integer) getMinimumHitsOption(RestrictionAnalysisOptions.this).getValue();
                if (max < min) {
                    getMinimumHitsOption(RestrictionAnalysisOptions.this).setValue(max);
                }
            }
        });
        // we use MAX_VALUE as our upper threshold.
        // the lower threshold is based on the user's selected minimum cut length.
        thresholdList.setUpperThreshold(Integer.MAX_VALUE);
        // Recomputes the lower threshold whenever the length settings change; if every row was
        // selected before, the whole new row range is selected again so newly shown enzymes are
        // included.
        final SimpleListener minimumCutterLengthListener = new SimpleListener(){
            public void objectChanged() {
                final int minimumCutterLength = getMinimumCutterLength();
                synchronized (RestrictionAnalysisOptions.this) {
                    // if all were selected, we'll reselect all afterwards.
                    boolean oldSelectedWasAll = enzymeTable.getRowCount() == enzymeTable.getSelectedRowCount();
                    getEffectiveLengthThresholdList(RestrictionAnalysisOptions.this).setLowerThreshold(minimumCutterLength);
                    if (oldSelectedWasAll) {
                        enzymeTable.getSelectionModel().setSelectionInterval(0, enzymeTable.getModel().getRowCount() - 1);
                    }
                }
            }
        };
        this.addOptionChangeListener(minimumCutterLengthListener);
        // when we change the candidate enzymes, we'll do the select all.
        final EventSelectionModel esm = new EventSelectionModel(sortedEnzymes);
        enzymeTable.setSelectionModel(esm);
        // register with the "set of candidate enzymes" changed listener to refresh the enzymes.

        final SimpleListener candidateEnzymesChangedListener = new SimpleListener() {
            public void objectChanged() {
                EnzymeSet enzymeSet = ((EnzymeSetDocumentOption$Value) candidateEnzymesOption.getValue()).getDocument().getEnzymeSet();
                synchronized(RestrictionAnalysisOptions.this) {
                    setEnzymeSet(enzymeSet);
                }
                enzymeTable.selectAll();
            }
        };
        candidateEnzymesOption.addChangeListener(candidateEnzymesChangedListener);

        // call each of the above routines in turn to initialize.
        candidateEnzymesChangedListener.objectChanged();
        minimumCutterLengthListener.objectChanged();
        // as last activity, add the option holding the table selection.
        EnzymeTableOption selectedEnzymeSetOption = new EnzymeTableOption(this.enzymeTable);
        this.addCustomOption(selectedEnzymeSetOption);
        selectedEnzymeSetOption.getComponent();
    }

    /**
     * Replaces the whole list, hands the annotation map to the table format and selects every
     * visible row; an empty set leaves an empty table.
     */
    public final synchronized void setEnzymes(Set enzymes, Map enzymeSequenceAnnotationMap) {
        this.enzymes.clear();
        this.enzymes.addAll(enzymes);
        this.tableFormat.setAnnotations(enzymeSequenceAnnotationMap);
        // select all enzymes
        enzymeTable.getSelectionModel().setSelectionInterval(0, enzymeTable.getModel().getRowCount() - 1);
    }

     /**
      * An enzyme set carries no annotations, so an empty map is passed.
      */
     public final synchronized void setEnzymeSet(EnzymeSet set) {
        setEnzymes(set, Collections.emptyMap());
    }

    /**
     * Reports 0 when the checkbox is off, lowering the threshold so that no enzyme with a positive
     * length is hidden as too short.
     */
    public final int getMinimumCutterLength() {
        return (Boolean)(this.restrictCuttersOption.getValue()) ? (Integer)this.minCuttersOption.getValue() : 0;
    }

    /**
     * With the range disabled, the bounds widen to 1 and Integer.MAX_VALUE.
     */
    public final int getMinimumHits() {
        return (Boolean)(this.restrictHittersOption.getValue()) ? (Integer)this.minimumHitsOption.getValue() : 1;
    }

    public final int getMaximumHits() {
        return (Boolean)(this.restrictHittersOption.getValue()) ? (Integer)this.maximumHitsOption.getValue() : Integer.MAX_VALUE;
    }

    public final boolean isHitterRestricted() {
        return (Boolean)(this.restrictHittersOption.getValue());
    }

    /**
     * Registers the same listener on the length spinner and on its checkbox, so changing either
     * one refilters the table.
     */
    public void addOptionChangeListener(SimpleListener minimumCutterLengthListener) {
        minCuttersOption.addChangeListener(minimumCutterLengthListener);
        restrictCuttersOption.addChangeListener(minimumCutterLengthListener);
    }

    /**
     * Lays out the checkbox, spinner and trailing label on one row, all sharing one description.
     */
    public JPanel createCutterPanel() {
        // Setup the cut site stuff.
        JPanel cutterPanel = new JPanel(new BorderLayout(5, 0));
        cutterPanel.add(this.restrictCuttersOption.getComponent(), BorderLayout.WEST);
        cutterPanel.add(this.minCuttersOption.getComponent(), BorderLayout.CENTER);
        cutterPanel.add(this.nucleotidesLabel, BorderLayout.EAST);

        final String description = "Consider only enzymes whose recognition sequence's effective length is at least N";
        this.restrictCuttersOption.setDescription(description);
        this.minCuttersOption.setDescription(description);
        this.nucleotidesLabel.setToolTipText(description);
        return cutterPanel;
    }

    /**
     * Reads left to right as "Only include enzymes that match min to max times."
     */
    public JPanel createHitterPanel() {
        // Setup the hitter stuff.
        JPanel hitterPanel = new JPanel();
        hitterPanel.setLayout(new BoxLayout(hitterPanel, BoxLayout.X_AXIS));
        hitterPanel.add( this.restrictHittersOption.getComponent());
        hitterPanel.add( this.minimumHitsOption.getComponent());
        hitterPanel.add( new JLabel(" to "));
        hitterPanel.add( this.maximumHitsOption.getComponent());
        hitterPanel.add( new JLabel(" times."));
        return hitterPanel;
    }

    public final synchronized int getEnzymeCount() {
        return enzymes.size();
    }

    public final synchronized int getSelectedCount() {
        return this.enzymeTable.getSelectedRowCount();
    }

    public final synchronized boolean noneSelected() {
        return getSelectedCount() == 0;
    }

    /**
     * Compares with the size of the unfiltered list, so while the length filter hides enzymes this
     * is false even when every visible row is selected.
     */
    public final synchronized boolean allSelected() {
        return getSelectedCount() == getEnzymeCount();
    }

    /**
     * Selected rows are view indices, so they are resolved through tableModel to the filtered,
     * sorted enzymes; the new set is named after the chosen document.
     */
    public synchronized EnzymeSet getSelectedEnzymeSet() {
        final int[] selectedRows = this.enzymeTable.getSelectedRows();
        final java.util.List<RestrictionEnzyme> enzymeList = new LinkedList<RestrictionEnzyme>();
        for (final int selectedRow : selectedRows) {
            enzymeList.add((RestrictionEnzyme)tableModel.getElementAt(selectedRow));
        }
        return new EnzymeSet("Subset of " + ((EnzymeSetDocumentOption$Value) candidateEnzymesOption.getValue()).getDocument().getName(), enzymeList);
    }

    /**
     * Static accessors that let the anonymous listeners reach private fields.
     */
    public static Options.IntegerOption getMinimumHitsOption(final RestrictionAnalysisOptions restrictionAnalysisOption) {
        return restrictionAnalysisOption.minimumHitsOption;
    }

    public static Options.IntegerOption getMaximumHitsOption(final RestrictionAnalysisOptions options) {
        return options.maximumHitsOption;
    }

    public static ThresholdList getEffectiveLengthThresholdList(final RestrictionAnalysisOptions options) {
        return options.thresholdList;
    }
}
