/*
 * Shows a tree of services as a flat combo box list, each entry indented by its depth and greyed
 * out when disabled. init walks the root services and their children depth-first, adding each
 * visible service with its level and enabled flag, and it selects the first enabled one it meets.
 * refresh repeats that walk. A custom renderer draws the indentation and icons and records the
 * widest cell, which a popup listener uses to widen the popup outside macOS. SelectionGuard undoes
 * picks of disabled entries by restoring the last enabled selection.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class ServiceTreeComboBox extends GComboBox {
    private GeneiousService[] rootServices;
    private final ServiceFilter visibilityDeterminator;
    private boolean sortChildrenAlphabetically = true;
    private BasicComboPopup popup;
    /**
     * Widest rendered cell width seen so far; it only grows and sets the popup width.
     */
    private int largestCell;
    private ServiceTreeComboBox.ServiceFilter enablenator;
    /**
     * Set once the first enabled service is selected, so later ones in the walk do not replace it.
     */
    private boolean initialSelected = false;
    /**
     * Applies only to the label of the displayed selection, not to popup rows.
     */
    private int maxWidth = Integer.MAX_VALUE;

    public ServiceTreeComboBox(List<? extends GeneiousService> rootServices, ServiceTreeComboBox.ServiceFilter enablenator, ServiceTreeComboBox.ServiceFilter visibilityDeterminator, boolean sortChildrenAlphabetically) {
        this(rootServices.toArray(new GeneiousService[rootServices.size()]), enablenator,  visibilityDeterminator, sortChildrenAlphabetically);
    }

    /**
     * A null filter is replaced by one that accepts every service, making every service visible or
     * enabled.
     */
    public ServiceTreeComboBox(final GeneiousService[] rootServices, ServiceTreeComboBox.ServiceFilter enablenator, ServiceTreeComboBox.ServiceFilter visibilityDeterminator, boolean sortChildrenAlphabetically) {
        this.sortChildrenAlphabetically = sortChildrenAlphabetically;

        if(enablenator == null) {
            enablenator = new ServiceTreeComboBox.ServiceFilter() {
                public boolean isTrue(GeneiousService service) {
                    return true;
                }
            };
        }

        if(visibilityDeterminator == null) {
            visibilityDeterminator = new ServiceTreeComboBox.ServiceFilter() {
                public boolean isTrue(GeneiousService service) {
                    return true;
                }
            };
        }

        this.visibilityDeterminator = visibilityDeterminator;

        this.enablenator = enablenator;
        this.rootServices = rootServices;
        setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = new JLabel();
                label.setMinimumSize(new Dimension(10,10));
                Icons icons;
                int indent = 0;
                boolean enabled;
                // A null value draws a blank, disabled row with a folder icon.
                if(value == null) {
                    label.setText("");
                    icons = StandardIcons.folder.getIcons();
                    enabled = false;
                } else {
                    GeneiousService service = ((ServiceItem)value).getService();
                    indent = ((ServiceItem) value).getLevel();
                    label.setOpaque(true);
                    // Falls back to the service name when the tree label is null; the text is
                    // wrapped in html tags so Swing renders it as HTML.
                    String label1 = service.getServiceTreeLabel(true, true);
                    if (label1 == null) {
                        label1 = service.getName();
                    }
                    label.setText("<html>" + label1 + "</html>");
                    icons = service.getIcons();
                    if (icons == null || icons.getIcon16() == null) {
                        icons = StandardIcons.folder.getIcons();
                    }
                    enabled = ((ServiceItem) value).isEnabled();
                }
                label.setIcon(icons.getIcon16());
                // Indents 12 pixels per level after a 2 pixel margin, so a level 2 child starts at
                // 2 + 2 × 12 = 26 pixels.
                label.setBorder(new EmptyBorder(0, 2 + indent * 12, 0, 0));

                if(isSelected) {
                    label.setBackground(list.getSelectionBackground());
                    label.setForeground(list.getSelectionForeground());
                }
                else {
                    label.setBackground(list.getBackground());
                    label.setForeground(list.getForeground());
                }

                //disabled services are drawn greyed out and never highlighted
                if(!enabled) {
                    label.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                    label.setBackground(list.getBackground());
                }

                // The popup is found from the renderer's list, three containers up, on first
                // render and kept once found.
                if(popup == null) {
                    Container grandpa = getGreatGrandparent(list);
                    if(grandpa instanceof BasicComboPopup) {
                        popup = (BasicComboPopup)grandpa;
                    }
                }
                Dimension d = label.getPreferredSize();
                if (d.getWidth() > largestCell) {
                    largestCell = (int)(label.getPreferredSize().getWidth());
                }
                //limit the width of the label shown for the selected item
                if(index == -1 && d.getWidth() > maxWidth) {
                    label.setPreferredSize(new Dimension(maxWidth, (int)d.getHeight()));
                }

                return label;
            }
        });
        // Uses the popup captured by the renderer, and keeps its height.
        if(!SystemUtilities.isMac()) {
            this.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    //widen the popup to fit the widest cell plus a scroll bar
                    Dimension d = new Dimension(largestCell + 3 + (int)(new JScrollBar().getPreferredSize().getWidth()), (int)popup.getPreferredSize().getHeight());
                    popup.setLayout(new GridLayout(1,1));
                    popup.setPreferredSize(d);
                    popup.pack();
                    popup.revalidate();
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

                public void popupMenuCanceled(PopupMenuEvent e) {}
            });
        }
        // Items are added before the guard is attached, so the guard's remembered selection is the
        // one init chose.
        init();

        addActionListener(new SelectionGuard(this));
    }

    /**
     * Returns null if the parent chain ends early.
     */
    private Container getGreatGrandparent(JList list) {
        Container parent = list.getParent();
        if(parent == null) {
            return null;
        }
        parent = parent.getParent();
        if(parent == null) {
            return null;
        }
        parent = parent.getParent();
        if(parent == null) {
            return null;
        }
        return parent;
    }

    /**
     * Sorts the rootServices array in place when sortChildrenAlphabetically is set; children are
     * sorted in every case, in addChildren. A hidden root is skipped together with its whole
     * subtree.
     */
    private void init() {
        if(sortChildrenAlphabetically) {
            final Comparator<GeneiousService> comparator = new Comparator<GeneiousService>() {
                public int compare(GeneiousService o1, GeneiousService o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            };
            Arrays.sort(rootServices, comparator);
        }
        for(GeneiousService service : rootServices) {
            if(visibilityDeterminator.isTrue(service)) {
                addItem(new ServiceItem(service, 0, enablenator.isTrue(service)));
                if (!initialSelected && enablenator.isTrue(service)) {
                    setSelectedService(service);
                    initialSelected = true;
                }
                addChildren(service, 0);
            }
        }
        setMaximumRowCount(15);
    }

    /**
     * Depth-first: each visible child is added right after its parent, then its own children one
     * level deeper, and a hidden child's descendants are not visited. For example, root A with
     * children B and c gives A (0), then B (1) and its descendants, then c (1).
     */
    private void addChildren(GeneiousService service, int level) {
        List<? extends GeneiousService> children = service.getChildServices();
        // Sorts the list returned by getChildServices in place, by lowercased name.
        Collections.sort(children, new Comparator<GeneiousService>() {
            public int compare(GeneiousService o1, GeneiousService o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        for (GeneiousService child : children) {
            if (!visibilityDeterminator.isTrue(child)) {
                continue;
            }
            addItem(new ServiceItem(child, level + 1, enablenator.isTrue(child)));
            if (!initialSelected && enablenator.isTrue(child)) {
                setSelectedService(child);
                initialSelected = true;
            }
            addChildren(child, level + 1);
        }
    }

    /**
     * Clears every item and rebuilds the list from rootServices.
     */
    public void refresh() {
        removeAllItems();
        init();
        revalidate();
    }

    /**
     * Throws NullPointerException when nothing is selected.
     */
    public GeneiousService getSelectedService() {
        return ((ServiceItem)super.getSelectedItem()).getService();
    }

    /**
     * Selects the first item whose service equals the argument and does nothing if none does.
     */
    public void setSelectedService(GeneiousService service) {
        for (int i = 0; i < getItemCount(); i++) {
            ServiceItem servicei = (ServiceItem) getItemAt(i);
            if((servicei).getService().equals(service)) {
                setSelectedItem(servicei);
                break;
            }
        }
    }

    /**
     * Sets the maximum width of the label shown for the selected item.
     *
     * @param maxWidth The maximum width of the selected item's label
     */
    public void setMaximumWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public static interface ServiceFilter {
        public boolean isTrue(GeneiousService service);
    }

    private static class ServiceItem {
        private GeneiousService service;
        private int level;
        private boolean enabled;

        public ServiceItem(GeneiousService service, int level, boolean enabled) {
            this.service = service;
            this.level = level;
            this.enabled = enabled;
        }
        public GeneiousService getService() {
            return service;
        }
        public int getLevel() {
            return level;
        }
        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Remembers the last enabled selection. Reverting calls setSelectedItem, which sends another
     * action event; that event sees the enabled item and records it again.
     */
    static class SelectionGuard implements ActionListener {
        JComboBox comboBox;
        Object lastSelected;
        SelectionGuard(JComboBox comboBox) {
            this.comboBox = comboBox;
            lastSelected = comboBox.getSelectedItem();
        }
        public void actionPerformed(ActionEvent e) {
            Object newSelected = comboBox.getSelectedItem();
            //ignore events without a selection
            if(newSelected == null) {
                return;
            }
            //revert to the previous selection when a disabled service is picked
            if(!((ServiceItem)newSelected).isEnabled()) {
                comboBox.setSelectedItem(lastSelected);
            } else {
                lastSelected = newSelected;
            }
        }
    }
}
