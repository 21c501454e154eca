/*
 * Wraps one supplied internal panel as a row of a TermTable, with remove and add buttons that ask
 * the owning table to delete this row or insert a new row right after it; update and getValue just
 * delegate to the internal panel.
 */
package com.nordedex.plugins.jmol.termTable;

import com.nordedex.components.AddButton;
import com.nordedex.components.GPanel;
import com.nordedex.components.RemoveButton;

import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class TermPanel extends GPanel {
    private final JButton btnAdd;
    private final JButton btnRemove;
    private final InternalTermPanelFactory.InternalTermPanel internalPanel;

    public TermPanel(InternalTermPanelFactory.InternalTermPanel internalPanel, TermTable table2) {
        this.internalPanel = internalPanel;

        btnAdd = new AddButton();
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                table2.addPanel(TermPanel.this);
            }
        });

        btnRemove = new RemoveButton();
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                table2.removePanel(TermPanel.this);
            }
        });

        // Right-to-left orientation makes GridBagLayout fill cells from the right, so the remove
        // button ends up rightmost, the add button beside it, and the internal panel on the left.
        setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.weightx = 0.0d;
        constraints.weighty = 1.0d;
        add(btnRemove, constraints);

        // -1 is GridBagConstraints.RELATIVE, making the add button the next-to-last cell before
        // the internal panel takes the REMAINDER.
        constraints.gridwidth = -1;
        add(btnAdd, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0d;
        add(internalPanel, constraints);
    }

    public void setRemoveEnabled(boolean enabled) {
        btnRemove.setEnabled(enabled);
    }

    public void update() {
        internalPanel.a();
    }

    public Object getValue() throws IllegalStateException {
        return internalPanel.a_2();
    }
}
