/*
 * Builds one row of a TermTable from a remove button, an add button and the internal panel
 * supplied by the factory. The buttons call back into the owning table, which performs the insert
 * or removal. Value reads and focus requests pass straight through to the internal panel.
 */
package com.nordedex.plugins.jmol.termTable;

import com.nordedex.components.AddButton;
import com.nordedex.components.RemoveButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A row of buttons and content in a Term table.
 */
class TermPanel<T> extends GPanel {
    private final InternalTermPanelFactory.InternalTermPanel<T> internalPanel;
    private final JButton btnAdd;
    private final JButton btnRemove;

    TermPanel(InternalTermPanelFactory.InternalTermPanel<T> internalPanel, final TermTable<T> table) {
        this.internalPanel = internalPanel;

        btnAdd = new AddButton();
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                table.addNewTermAfter(TermPanel.this);
            }
        });
        btnRemove = new RemoveButton();
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                table.removeTerm(TermPanel.this);
            }
        });

        // Right-to-left orientation makes GridBagLayout place cells from the right edge. The
        // remove button therefore sits rightmost with the add button to its left, and the internal
        // panel, the only cell with horizontal weight and fill, takes the remaining width.
        setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 0.0;
        c.weighty = 1.0;
        add(btnRemove, c);
        c.gridwidth = GridBagConstraints.RELATIVE;
        add(btnAdd, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        add(internalPanel, c);
    }

    void enableRemoveButton(boolean enable) {
        btnRemove.setEnabled(enable);
    }

    void focusDefault() {
        internalPanel.focusDefault();
    }

    public T getValue() throws IllegalStateException{
        return internalPanel.getValue();
    }
}
