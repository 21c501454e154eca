/*
 * Shows a combo box as a small square that paints only the selected item's large icon, while its
 * drop-down list shows text and regular icons. The renderer records the widest cell and captures
 * the popup holding the list, and the popup listener reads both to widen the popup, so rendering
 * must run before the first opening.
 */
package com.nordedex.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class BigIconComboBox extends JComboBox {
    private BasicComboPopup popup;
    private int largestCell;

    public BigIconComboBox(BigIconComboItem[] icons) {
        super(icons);
        setUI(new javax.swing.plaf.basic.BasicComboBoxUI());
        setFocusable(false);
        // Drops the child components the basic UI installed, such as its arrow button.
        removeAll();
        setLayout(new GridLayout(1,1));
        setOpaque(false);
        setBorder(null);
        setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = new JLabel();
                if (!(value instanceof BigIconComboItem)){
                    label.setText(value.toString());
                }
                else if (index != -1){
                    label.setText(((BigIconComboItem)value).getText());
                    label.setIcon(((BigIconComboItem)value).getIcon());
                }
                else{
                    label.setText(null);
                    label.setOpaque(false);
                    label.setBackground(null);
                    label.setForeground(null);
                    label.setBorder(null);
                    label.setIcon(((BigIconComboItem)value).getLargeIcon());
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    label.setPreferredSize(new Dimension(24,24));
                }

                label.setOpaque(true);

                if (isSelected && index != -1){
                    label.setBackground(list.getSelectionBackground());
                    label.setForeground(list.getSelectionForeground());
                }
                else if (index != -1){
                    label.setBackground(list.getBackground());
                    label.setForeground(list.getForeground());
                }

                // The list sits in a viewport inside a scroll pane inside the popup, so three
                // parents up reaches it; the first match is kept.
                if (popup == null && list.getParent().getParent().getParent() instanceof BasicComboPopup){
                    popup = (BasicComboPopup)list.getParent().getParent().getParent();
                }

                // Keeps the widest preferred width seen so far; it only grows.
                if (label.getPreferredSize().getWidth() > largestCell){
                    largestCell = (int)label.getPreferredSize().getWidth();
                }
                return label;
            }
        });
        addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Width is widest cell plus 3 plus a scrollbar's width, e.g. 120 + 3 + 17 = 140;
                // height stays the popup's current preferred height.
                Dimension popupSize = new Dimension(largestCell + 3 + (int)(new JScrollBar().getPreferredSize().getWidth()),(int)popup.getPreferredSize().getHeight());
                popup.setLayout(new GridLayout(1,1));
                popup.setPreferredSize(popupSize);
                popup.pack();
                popup.revalidate();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

            }

            public void popupMenuCanceled(PopupMenuEvent e) {

            }
        });
        setPreferredSize(new Dimension(26,26));

    }



    /**
     * Skips super, so the UI never paints the box; the selected item must be a BigIconComboItem.
     */
    public void paintComponent(Graphics g) {
        ((BigIconComboItem)getSelectedItem()).getLargeIcon().paintIcon(this,g,1,1);
    }



}
