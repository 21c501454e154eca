package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.Icon;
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

/**
 * A compact combo box that shows only the large icon of the selected item (26x26 pixels); its popup
 * lists the items with their text and small icons.
 */
public class BigIconComboBox extends JComboBox<BigIconComboBox.BigIconComboItem> {

    private BasicComboPopup popup;
    private int largestCell;

    public BigIconComboBox(BigIconComboItem[] items) {
        super(items);
        setUI(new BasicComboBoxUI());
        setFocusable(false);
        removeAll();
        setLayout(new GridLayout(1, 1));
        setOpaque(false);
        setBorder(null);
        setRenderer(new ListCellRenderer<BigIconComboItem>() {
            public Component getListCellRendererComponent(JList<? extends BigIconComboItem> list, BigIconComboItem value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = new JLabel();
                label.setOpaque(true);
                if (index == -1) {
                    // the closed box itself: just the large icon
                    label.setOpaque(false);
                    label.setIcon(value.getLargeIcon());
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    label.setPreferredSize(new Dimension(24, 24));
                } else {
                    label.setText(value.getText());
                    label.setIcon(value.getIcon());
                    label.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                    label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                    if (popup == null && list.getParent().getParent().getParent() instanceof BasicComboPopup) {
                        popup = (BasicComboPopup) list.getParent().getParent().getParent();
                    }
                }
                largestCell = Math.max(largestCell, label.getPreferredSize().width);
                return label;
            }
        });
        addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // wide enough for the widest row and a scroll bar, as the box itself is only an icon wide
                Dimension popupSize = new Dimension(largestCell + 3 + new JScrollBar().getPreferredSize().width, popup.getPreferredSize().height);
                popup.setLayout(new GridLayout(1, 1));
                popup.setPreferredSize(popupSize);
                popup.pack();
                popup.revalidate();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        setPreferredSize(new Dimension(26, 26));
    }

    @Override
    public void paintComponent(Graphics g) {
        ((BigIconComboItem) getSelectedItem()).getLargeIcon().paintIcon(this, g, 1, 1);
    }

    /**
     * An item of a {@link BigIconComboBox}: a text with a large icon (shown when selected) and a small
     * icon (shown in the list).
     */
    public static class BigIconComboItem {
        private final Icons largeIcons;
        private final Icons icons;
        private final String text;

        /**
         * @param largeIcons shown at 24 pixels in the closed box when the item is selected
         * @param icons shown at 16 pixels beside the text in the list
         * @param text the item's text
         */
        public BigIconComboItem(Icons largeIcons, Icons icons, String text) {
            this.largeIcons = largeIcons;
            this.icons = icons;
            this.text = text;
        }

        public Icon getLargeIcon() {
            return largeIcons.getIcon24();
        }

        public Icon getIcon() {
            return icons.getIcon16();
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
