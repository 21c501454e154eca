/*
 * Provides a plugin option whose value is a BitSet marking which items of a fixed list are
 * selected, shown as a multi-select list that starts with every item selected. The list's
 * selection listener turns the selected indices into a new BitSet and stores it with setValue,
 * while setValueOnComponent pushes a BitSet back into the list. setComponentSelection finds the
 * list by child position, so it depends on the panel layout built in createPanel.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BitSetOption extends Options.Option {
    /**
     * Bit i of the option value refers to items.get(i).
     */
    private List items;

    public BitSetOption(String name, List items) {
        super(name, "", new BitSetEverythingStartsSelected(items.size()));
        this.items = items;
    }

    public BitSet createDefaultValue(String s) {
        return new BitSetEverythingStartsSelected(items.size());
    }

    /**
     * Set bits become ascending indices; BitSet.size() is the allocated bit count and may exceed
     * the item count, but bits past the last set one read false, and the array sized by
     * cardinality has one slot per set bit.
     */
    public void setComponentSelection(JPanel p, BitSet items) {
        int[] indices = new int[items.cardinality()];
        int i=0;
        for(int j=0; j<items.size(); j++) {
            if(items.get(j)) {
                indices[i++] = j;
            }
        }
        // Index 1 is the scroll pane because createPanel adds the spacer label first.
        JList list = (JList)((JScrollPane)p.getComponent(1)).getViewport().getComponent(0);
        // An identical selection is not reapplied, so the listener does not fire and call setValue
        // again for no change.
        if(!Arrays.equals(list.getSelectedIndices(), indices)) {
            list.setSelectedIndices(indices);
        }
    }

    public JPanel createPanel() {

        
        final JList list = new JList(items.toArray(new Object[0]));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new NiceListCellRenderer());
        // All rows start selected to agree with the all-true default value.
        int[] indices = new int[items.size()];
        for(int i=0; i<indices.length; i++) {
            indices[i] = i;
        }

        list.setSelectedIndices(indices);

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // A fresh BitSet is built on every selection event, so the stored value never
                // shares state with the list.
                BitSet newSelection = new BitSet(items.size());
                int[] indices = list.getSelectedIndices();
                for(int i : indices) {
                    newSelection.set(i, true);
                }
                setValue(newSelection);
            }
        });
        
        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        JPanel p = new JPanel(new BorderLayout());
        JLabel westComponent = new JLabel();

        // A 35-pixel-wide empty label reserves space to the right of the list.
        westComponent.setPreferredSize(new Dimension(35, 1));
        p.add(westComponent, BorderLayout.EAST);
        p.add(sp, BorderLayout.CENTER);
        return p;
    }

    public String getItem(int i) {
        return (String)items.get(i);
    }

    public JComponent createComponent() {
        return createPanel();
    }

    public void setValueOnComponent(JComponent component, Object o) {
        setComponentSelection((JPanel)component, (BitSet)o);
    }

    public Object getValueFromString(String s) {
        return createDefaultValue(s);
    }

    /**
     * Sets bits 0 through nbits-1 so every item counts as selected by default; nbits 0 gives an
     * empty set.
     */
    public static class BitSetEverythingStartsSelected extends BitSet {
        public BitSetEverythingStartsSelected(int nbits) {
            super(nbits);
            set(0, nbits, true);
        }
    }

    // Unselected rows get alternating background colours
    public static class NiceListCellRenderer implements ListCellRenderer {
        public static final Color stripeColor = new Color(237, 243, 254);

        public static final Color plainColor = Color.WHITE; 
        
        /**
         * One label is reused for every row, so each call must reset its text, background and
         * foreground.
         */
        private final JLabel label = new JLabel();
        private final Color defaultForeground;
        {
            label.setOpaque(true);
            // The initial foreground is kept to restore unselected rows after a selected row
            // changed it.
            defaultForeground = label.getForeground();
        }

        public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            label.setText(value.toString());
            if(isSelected) {
                label.setBackground(jList.getSelectionBackground());
                label.setForeground(jList.getSelectionForeground());
            } else {
                // Even rows (0, 2, ...) get the stripe colour, odd rows plain white.
                if(index % 2 == 0) {
                    label.setBackground(stripeColor);
                } else {
                    label.setBackground(plainColor);    
                }
                label.setForeground(defaultForeground);
            }
            return label;
        }
    }

}
