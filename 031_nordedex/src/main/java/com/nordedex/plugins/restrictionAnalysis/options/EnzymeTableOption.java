/*
 * Stores a JTable's row selection as an option value. A selection listener writes each user change
 * into the value, and selectRows pushes a stored value back onto the table. While selectRows runs,
 * updatingSelection makes the listener ignore events, so applying a value does not overwrite it
 * with an intermediate selection.
 */
package com.nordedex.plugins.restrictionAnalysis.options;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EnzymeTableOption extends Options.Option {
    private final JTable table;
    // Set while rows are selected programmatically, so the selection listener does not write the value back.
    private volatile boolean updatingSelection = false;
    
    public EnzymeTableOption(JTable table) {
        super("selectedEnzymes", "selectedEnzymes", EnzymeTableOption$SelectedRows.ALL);
        this.table = table;
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if(updatingSelection)return;
                EnzymeTableOption.this.setValue(new EnzymeTableOption$SelectedRows(EnzymeTableOption.this.table.getSelectedRows()));
            }
        });
    }

    public EnzymeTableOption$SelectedRows parseSelectedRows(String s) {
        return new EnzymeTableOption$SelectedRows(s);
    }
    public void selectRows(JTable t, EnzymeTableOption$SelectedRows selectedRows) {
        // Returns at once when the table already shows exactly these rows, leaving the flag
        // untouched.
        if(Arrays.equals(selectedRows.getRows(), t.getSelectedRows())) return;
        updatingSelection = true;
        // The ALL marker selects every current row instead of a row numbered -1.
        if(Arrays.equals(selectedRows.getRows(), EnzymeTableOption$SelectedRows.ALL.getRows())) {
            t.selectAll();
            updatingSelection = false;
            return;
        }
        
        // Marks the per-row changes as one adjusting sequence for selection listeners.
        t.getSelectionModel().setValueIsAdjusting(true);
        t.clearSelection();
        // A stored row beyond the table's end means the whole table gets selected.
        boolean selectAllRows = false;

        // After the clear, each row is toggled on; an index at or past the table's end switches to
        // select-all, e.g. "0 2 7" on a five-row table ends with all five rows selected.
        for(int row : selectedRows.getRows()) {
            if(row >= t.getRowCount()){
                selectAllRows = true;
            }
            else
                t.changeSelection(row, 0, true, false);
        }
        if(selectAllRows)
            t.selectAll();
        t.getSelectionModel().setValueIsAdjusting(false);
        updatingSelection = false;
    }
    

    /**
     * Applies the stored value to the shared table and returns that table, which createComponent
     * hands out as the option's component.
     */
    public JTable refreshTable(){

        selectRows(this.table, (EnzymeTableOption$SelectedRows) this.getValue());
        return this.table;
    }
    @Override
    public JComponent createComponent() {
        return refreshTable();
    }

    @Override
    public void setValueOnComponent(JComponent jComponent, Object o) {
        selectRows((JTable) jComponent, (EnzymeTableOption$SelectedRows) o);
    }

    @Override
    public Object getValueFromString(String s) {
        return parseSelectedRows(s);
    }

    
}
