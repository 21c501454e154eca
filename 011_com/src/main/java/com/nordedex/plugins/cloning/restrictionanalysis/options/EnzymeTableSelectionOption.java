/*
 * Presents restriction enzymes as a sortable, selectable table option whose value is an
 * EnzymeSelection, with a count label and a save button beside it. The enzyme data lives in an
 * EnzymeTableData, and its sorted list drives both the table's column sorting and its selection
 * model. setEnzymes replaces the data on the event dispatch thread and resets the selection. The
 * length and palindrome filters re-select every row when the selection covered every row before
 * the filter changed. getSelectedEnzymes reads the selected model rows, while getEnzymes maps the
 * stored names back to enzymes.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeKeyNavigator;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class EnzymeTableSelectionOption extends TableSelectionOption{

    /**
     * Built in the field initializer, so its change listener is registered before the constructor
     * body runs.
     */
    private final JLabel label = createLabel();
    private final JButton saveAsNewDocumentButton;
    private final EnzymeTableData enzymeTableData;

    public EnzymeTableSelectionOption(ActionListener saveAsNewDocumentButtonActionListener) {
        super("selectedEnzymes", "selectedEnzymes");
        saveAsNewDocumentButton = createSaveAsNewDocumentButton(saveAsNewDocumentButtonActionListener);
        enzymeTableData = new EnzymeTableData();
    }

    @Override
    public void restoreDefault() {
        super.restoreDefault();
        setAllRowsSelected();
    }

    @Override
    protected JTable _createComponent() {
        // When the table is disabled, a translucent grey layer is painted over it so the rows no
        // longer look active.
        JTable table = new JTable(enzymeTableData.getTableModel()){
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if(!isEnabled()) {
                    g.setColor(new Color(180,180,180,180));
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        };
        // Header clicks sort the shared sorted list, and the selection model below tracks rows in
        // that same list, so each selection stays with its enzyme when the rows are re-sorted.
        new TableComparatorChooser(table, getSortedEnzymesList(), false);
        table.setSelectionModel(new EventSelectionModel<RestrictionEnzyme>(getSortedEnzymesList()));
        // Removes every mouse motion listener attached so far, so dragging across the table
        // triggers no motion handling.
        removeAllMouseMotionListeners(table);
        table.addKeyListener(new EnzymeKeyNavigator(table){
            @Override
            protected RestrictionEnzyme getEnzyme(int viewRow) {
                return enzymeTableData.getEnzymeAt(viewRow);
            }
        });
        // Sets no upper bound on length; only the lower limit changes later, through
        // setMinimumLength.
        enzymeTableData.setUpperLengthLimit(Integer.MAX_VALUE);
        return table;
    }

    private JLabel createLabel() {
        JLabel label = new JLabel();
        label.setBorder(new EmptyBorder(5, 0, 0, 0));
        addChangeListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                updateLabel();
            }
        });
        return label;
    }

    private void updateLabel() {
        // The change listener can fire while the field initializer is still running, before label
        // has been assigned.
        if(label == null) return;
        int selectionSize = getSelectionSize();
        // Example: 1 gives "1 enzyme selected", while 0 and 3 give "0 enzymes selected" and "3
        // enzymes selected".
        String pluralisedEnzyme = " enzyme" + (selectionSize == 1 ? "" : "s") + " selected";
        label.setText(selectionSize + pluralisedEnzyme);
    }

    private JButton createSaveAsNewDocumentButton(ActionListener listener) {
        JButton button = new JButton("Save Selected Enzymes", CloningPlugin.enzymeSetIcons.getIcon16());
        button.addActionListener(listener);
        return button;
    }

    JButton getSaveAsNewDocumentButton() {
        return saveAsNewDocumentButton;
    }

    JLabel getSelectedLabel() {
        return label;
    }

    public synchronized final void setEnzymes(Set<RestrictionEnzyme> enzymes, Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeToAnnotationMap) {
        // Must run on the event dispatch thread; new data always starts fully selected, and the
        // label is refreshed to match.
        Utils.assertIsDispatchThread();
        enzymeTableData.setEnzymes(enzymes, enzymeToAnnotationMap);
        setAllRowsSelected();
        updateLabel();
    }

    synchronized List<RestrictionEnzyme> getSelectedEnzymes() {
        List<RestrictionEnzyme> selectedEnzymes = new LinkedList<RestrictionEnzyme>();
        // getSelectedRows returns model indexes, so they index the table model directly rather
        // than the sorted view.
        for(int modelRow : getSelectedRows(getValue())) {
            selectedEnzymes.add(enzymeTableData.getTableModel().getElementAt(modelRow));
        }
        return selectedEnzymes;
    }

    public List<RestrictionEnzyme> getEnzymes() {
        // The ALL value returns the whole sorted list at once, without looking up any names.
        if(getValue().equals(EnzymeSelection.ALL)) {
            return enzymeTableData.getSortedEnzymes();
        }
        List<String> selectedEnzymes = getValue().getEnzymeNames();
        if(selectedEnzymes.size() == 0 || enzymeTableData.getEnzymeCount() == 0) {
            return Collections.emptyList();
        }
        List<RestrictionEnzyme> enzymes = new ArrayList<RestrictionEnzyme>();
        // Names with no matching enzyme in the current data are skipped, so the result can be
        // shorter than the stored selection; the order follows the stored names.
        for(String enzymeName : selectedEnzymes) {
            RestrictionEnzyme enzyme = enzymeTableData.getEnzymeByName(enzymeName);
            if(enzyme != null) {
                enzymes.add(enzyme);
            }
        }
        return enzymes;
    }

    synchronized void setMinimumLength(int minimumLength) {
        int initialEnzymeCount = enzymeTableData.getEnzymeCount();
        enzymeTableData.setLowerLengthLimit(minimumLength);
        // Example: with 40 rows and all 40 selected, a higher minimum that leaves 25 rows still
        // sees matching counts, so the whole selection is reset; with 10 selected, it is left
        // alone.
        selectAllRowsIfAllRowsWereSelected(initialEnzymeCount);
    }

    void setPalindromes(Boolean palindromes) {
        // The matcher is built outside the lock. null keeps every enzyme, true keeps only
        // palindromic patterns, and false keeps only non-palindromic ones.
        Matcher<RestrictionEnzyme> matcher = getPalindromesMatcher(palindromes);
        synchronized (this) {
            int initialEnzymeCount = enzymeTableData.getEnzymeCount();
            enzymeTableData.setFilter(matcher);
            selectAllRowsIfAllRowsWereSelected(initialEnzymeCount);
        }
    }

    private Matcher<RestrictionEnzyme> getPalindromesMatcher(final Boolean palindromes) {
        return new Matcher<RestrictionEnzyme>() {
            @Override
            public boolean matches(RestrictionEnzyme item) {
                return palindromes == null || palindromes == item.restrictionPattern().isPalindromic();
            }
        };
    }

    private synchronized void selectAllRowsIfAllRowsWereSelected(int initialEnzymeCount) {
        // Compares the row count from before the filter change with the current selection size;
        // when they match, the value and the visible table rows from 0 to the last are selected
        // again.
        if(initialEnzymeCount == getSelectionSize()) {
            setAllRowsSelected();
            if(table != null) {
                table.getSelectionModel().setSelectionInterval(0, table.getRowCount() - 1);
            }
        }
    }


    private boolean isSubsetSelected() {
        int size = getSelectionSize();
        // False both when nothing is selected and when every enzyme is selected.
        return size != 0 && size != enzymeTableData.getEnzymeCount();
    }

    private int getSelectionSize() {
        // A null name list counts as every enzyme being selected.
        return getValue().getEnzymeNames() == null ? enzymeTableData.getEnzymeCount() : getValue().getEnzymeNames().size();
    }

    private SortedList<RestrictionEnzyme> getSortedEnzymesList() {
        return enzymeTableData.getSortedEnzymes();
    }


    private void removeAllMouseMotionListeners(JTable table) {
        MouseMotionListener[] mouseMotionListeners = table.getMouseMotionListeners();
        for(MouseMotionListener listener : mouseMotionListeners) {
            table.removeMouseMotionListener(listener);
        }
    }
    
    private void setAllRowsSelected() {
        setValue(new EnzymeSelection());
    }
}
