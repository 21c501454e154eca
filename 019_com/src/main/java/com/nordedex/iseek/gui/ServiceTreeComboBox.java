/*
 * Flattens a tree of services into an indented JComboBox list. init walks the root services,
 * sorted by name when requested, and recurses depth-first through each service's child services.
 * It adds one ComboBoxService per visible service, carrying its depth and an enabled flag, and
 * selects the first enabled one. A hidden service hides its whole subtree. The renderer indents
 * each row by depth and records the widest cell; outside macOS a popup listener then widens the
 * drop-down to that width. ComboListener puts the previous selection back whenever a disabled row
 * is picked, and refresh rebuilds the items.
 */
package com.nordedex.iseek.gui;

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

/**
 * A combo box that contains services in a tree structure
 *
 */
public class ServiceTreeComboBox extends JComboBox {

    /**
     * Callback used both to hide services and to decide which ones can be selected.
     */
    public interface BooleanGetter {
        public boolean isTrue(GeneiousService service);
    }

    private GeneiousService[] rootServices;
    private final BooleanGetter visibilityDeterminator;
    private boolean sortChildrenAlphabetically = true;
    /**
     * Found lazily by the renderer while it paints list rows; the popup listener uses it to resize
     * the drop-down.
     */
    private BasicComboPopup popup;
    /**
     * The widest preferred label width seen so far, in pixels; it only ever grows.
     */
    private int largestCell;
    private BooleanGetter enablenator;
    /**
     * Stays true after the first init, so refresh does not pick a new initial selection.
     */
    private boolean initialSelected = false;
    /**
     * Limits only the closed combo's own display; Integer.MAX_VALUE means no limit.
     */
    private int maxWidth = Integer.MAX_VALUE;
    
    /**
     * A combo box that has services in a tree structure representation
     * @param services the top level services in the tree
     * @param enablenator A BooleanGetter that determines which services can be selected
     * @param visibilityDeterminator A BooleanGetter that can fire off an upcall to determine which services to show in the combo
     * @param sortChildrenAlphabetically If true, the top level services are sorted alphabetically
     */
    public ServiceTreeComboBox(List<? extends GeneiousService> services, BooleanGetter enablenator, BooleanGetter visibilityDeterminator, boolean sortChildrenAlphabetically) {
        // Copies the list to an array; init may then sort that array.
        this(services.toArray(new GeneiousService[services.size()]), enablenator, visibilityDeterminator, sortChildrenAlphabetically);
    }

    /**
     * A combo box that has services in a tree structure representation
     * @param rootServices the top level services in the tree
     * @param enablenator A BooleanGetter that determines which services can be selected
     * @param visibilityDeterminator A BooleanGetter that can fire off an upcall to determine which services to show in the combo
     * @param sortChildrenAlphabetically If true, the top level services are sorted alphabetically
     */
    public ServiceTreeComboBox(GeneiousService[] rootServices, BooleanGetter enablenator, BooleanGetter visibilityDeterminator, boolean sortChildrenAlphabetically) {
        this.sortChildrenAlphabetically = sortChildrenAlphabetically;
        // A null enablenator or visibilityDeterminator is replaced by one that returns true for
        // every service.
        if(enablenator == null) {
            enablenator = new ServiceTreeComboBox.BooleanGetter() {
                public boolean isTrue(GeneiousService df) {
                    return true;
                }
            };
        }
        if (visibilityDeterminator == null) {
            visibilityDeterminator = new ServiceTreeComboBox.BooleanGetter() {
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
                GeneiousService service = ((ComboBoxService) value).getService();
                int level = ((ComboBoxService)value).getLevel();
                label.setOpaque(true);
                // Falls back to the service name when there is no tree label; the label is always
                // wrapped in html tags so markup inside it renders.
                String name = service.getServiceTreeLabel(true, true);
                if (name == null) {
                    name = service.getName();
                }

                label.setText("<html>" + name + "</html>");
                Icons icons = service.getIcons();
                    // Services without a 16-pixel icon get the standard folder icon.
                    if (icons == null || icons.getIcon16() == null) {
                        icons = StandardIcons.folder.getIcons();
                    }
                label.setIcon(icons.getIcon16());
                // Indents by 12 pixels per depth level plus 2, so a level-2 child starts 26 pixels
                // in.
                label.setBorder(new EmptyBorder(0, (level * 12) + 2, 0, 0));
                if(isSelected) {

                    label.setBackground(list.getSelectionBackground());
                    label.setForeground(list.getSelectionForeground());
                }
                else {
                    label.setBackground(list.getBackground());
                    label.setForeground(list.getForeground());
                }
                // Disabled rows keep the normal background and disabled text colour even when
                // highlighted, so they never look selectable.
                if(!((ComboBoxService) value).isEnabled()) {
                    label.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                    label.setBackground(list.getBackground());
                }


                // Once the list is inside the popup's scroll pane, its great-grandparent is the
                // BasicComboPopup, which is stored for the popup listener.
                if(popup == null) {
                    Container gg = getGreatGrandparent(list);
                    if(gg instanceof BasicComboPopup) {
                        popup = (BasicComboPopup) gg;
                    }

                }


                Dimension dim = label.getPreferredSize();
                if(dim.getWidth() > largestCell) {
                    largestCell = (int) label.getPreferredSize().getWidth();
                }

                // Index -1 is the closed combo's display cell; only that cell is clipped to
                // maxWidth, so popup rows keep their full width.
                if(index == -1 && dim.getWidth() > maxWidth) {
                    label.setPreferredSize(new Dimension(maxWidth, (int) dim.getHeight()));
                }

                return label;
            }
        });

        if(!SystemUtilities.isMac()) {
            addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // The width is the widest cell seen so far plus 3 pixels plus a scrollbar's
                    // width, and the popup keeps its own height; a single-cell GridLayout lets the
                    // list fill the new size.
                    Dimension dim = new Dimension(largestCell + 3 + (int) new JScrollBar().getPreferredSize().getWidth(), (int) popup.getPreferredSize().getHeight());
                    popup.setLayout(new GridLayout(1, 1));
                    popup.setPreferredSize(dim);
                    popup.pack();
                    popup.revalidate();
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }

                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        }

        init();
        addActionListener(new ComboListener(this));
    }


    private Container getGreatGrandparent(JList list) {
        Container parent = list.getParent();
        if(parent == null) {
            return null;
        }
        Container grandParent = parent.getParent();
        if(grandParent == null) {
            return null;
        }
        Container greatGrand = grandParent.getParent();
        if(greatGrand == null) {
            return null;
        }
        return greatGrand;
    }
    private void init() {
        // The flag only orders the roots, case-insensitively by name; children are always sorted
        // in addChildren.
        if(sortChildrenAlphabetically) {
            Comparator<GeneiousService> comp = new Comparator<GeneiousService>() {

                    public int compare(GeneiousService document, GeneiousService document1) {
                        return ((GeneiousService)document).getName().compareToIgnoreCase(((GeneiousService)document1).getName());
                    }
                };
            Arrays.sort(rootServices, comp);
        }
        for (GeneiousService service : rootServices) {
            if (!visibilityDeterminator.isTrue(service)) {
                continue;
            }
            // Roots are level 0; the first enabled visible service in depth-first order becomes
            // the initial selection.
            addItem(new ComboBoxService(service, 0, enablenator.isTrue(service)));

            if(!initialSelected && enablenator.isTrue(service)) {
                setSelectedService(service);
                initialSelected = true;
            }
            addChildren(service, 0);
        }
        // At most 15 rows are shown before the popup scrolls.
        setMaximumRowCount(15);
    }

    private void addChildren(GeneiousService parent, int level) {
        // Sorts the returned child list in place by lowercased name, then recurses depth-first, so
        // each child's subtree follows it directly.
        List<GeneiousService> children = parent.getChildServices();
        Collections.sort(children, new Comparator<GeneiousService>() {
            public int compare(GeneiousService d1, GeneiousService d2) {
                return d1.getName().toLowerCase().compareTo(d2.getName().toLowerCase());
            }
        });
        for (GeneiousService child : children) {
            if (!visibilityDeterminator.isTrue(child)) {
                continue;
            }
            addItem(new ComboBoxService(child, level + 1, enablenator.isTrue(child)));
            if(!initialSelected && enablenator.isTrue(child)) {
                setSelectedService(child);
                initialSelected = true;
            }
            addChildren(child, level + 1);
        }
    }

    /**
     * Empties the combo and refreshes it with the current tree of services
     */
    public void refresh() {
        // removeAllItems clears the list before init adds every item again, so nothing is
        // duplicated.
        removeAllItems();
        init();
        revalidate();
    }

    /**
     * Gets the service that is currently selected
     * @return the selected service
     */
    public GeneiousService getSelectedService() {
        // Requires a selected item; it casts the item to ComboBoxService.
        return ((ComboBoxService) getSelectedItem()).getService();
    }

    /**
     * Tries to set the value of the combo box to the service requested
     * @param service the service to select
     */
    public void setSelectedService(GeneiousService service) {
        // Selects the first item whose service equals the argument, scanning the list in order;
        // leaves the selection unchanged when none matches.
        for (int i=0; i<getItemCount(); i++) {
            ComboBoxService combService = (ComboBoxService) getItemAt(i);
            if (combService.getService().equals(service)) {
                setSelectedItem(combService);
                return;
            }
        }
    }


    /**
     * Sets the maximum width that the drop down should display.
     * @param maxWidth the maximum width in pixels
     */
    public void setMaximumWidth(int maxWidth) {
        // Takes effect the next time the display cell is rendered.
        this.maxWidth = maxWidth;
    }

    /**
     * One row of the flattened tree: the service, its depth for indentation, and whether it may be
     * selected.
     */
    private static class ComboBoxService {

        private int level;
        private GeneiousService service;
        private boolean enabled;

        public ComboBoxService(GeneiousService service, int level, boolean enabled) {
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
     * Starts from the selection made during init. Picking a disabled row restores the last enabled
     * one; picking an enabled row records it.
     */
    static class ComboListener implements ActionListener {

        JComboBox comboBox;
        Object lastSelected;

        ComboListener(JComboBox eventSource) {
            comboBox = eventSource;
            lastSelected = eventSource.getSelectedItem();
        }
        public void actionPerformed(ActionEvent e) {
            Object selected = comboBox.getSelectedItem();
            if(selected == null) {
                return;
            }
            if(! ((ComboBoxService) selected).isEnabled()) {
                comboBox.setSelectedItem(lastSelected);
            }
            else {
                lastSelected = selected;
            }
        }

    }
}
