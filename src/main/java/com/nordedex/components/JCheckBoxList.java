/*
 * Shows the given check boxes as list rows and toggles a box on a click inside its row or on the
 * space key. The list holds the caller's own check box objects, so toggling changes their state
 * directly.
 */
package com.nordedex.components;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * A list of check boxes; clicking a row (or pressing space) toggles its box.
 */
public class JCheckBoxList extends JList<JCheckBox> {

    public JCheckBoxList(List<JCheckBox> checkBoxes) {
        super(checkBoxes.toArray(new JCheckBox[0]));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer returns the box itself, painted opaque in the list's selection or normal
        // colours, so each row looks like a list cell.
        setCellRenderer(new ListCellRenderer<JCheckBox>() {
            public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox checkBox, int index, boolean isSelected, boolean cellHasFocus) {
                checkBox.setOpaque(true);
                checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                checkBox.setFont(list.getFont());
                return checkBox;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even for a click below the last one, so
                // the bounds check stops such clicks toggling the last box.
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
                    toggle(index);
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Selection is single, so space toggles exactly the one selected row.
                if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() >= 0) {
                    toggle(getSelectedIndex());
                }
            }
        });
    }

    private void toggle(int index) {
        JCheckBox checkBox = getModel().getElementAt(index);
        // Disabled boxes ignore toggling, so a caller can lock a box by disabling it.
        if (checkBox.isEnabled()) {
            checkBox.setSelected(!checkBox.isSelected());
            // The box is only a renderer, not a child component, so the list must repaint its cell
            // to show the new state.
            repaint(getCellBounds(index, index));
        }
    }
}
