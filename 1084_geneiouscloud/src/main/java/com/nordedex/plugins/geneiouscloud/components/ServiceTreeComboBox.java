/*
 * Shows a tree of services as a flat Swing combo box: each root service and, recursively, each of
 * its children becomes a ComboBoxService entry that carries its depth and enabled flag, and the
 * renderer turns depth into a left indent. The two BooleanGetter callbacks decide, per service,
 * whether it is listed at all and whether it may be chosen, and the first enabled entry becomes
 * the initial selection. ComboListener puts the selection back whenever a disabled entry is
 * picked. The renderer also records the widest cell and locates the popup, which the popup
 * listener then uses to widen the dropdown on non-Mac systems.
 */
package com.nordedex.plugins.geneiouscloud.components;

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

/**
 * A custom component designed to represent the UI components of a tree of Geneious services
 */
public class ServiceTreeComboBox extends GComboBox {
    /**
     * Copied from the constructor's list into this class's own array, so sorting it in init
     * reorders only this array.
     */
    private GeneiousService[] rootServices;
    private final BooleanGetter visibilityDeterminator;
    /**
     * Only governs the root services; addChildren sorts children by name regardless of this flag.
     */
    private boolean sortChildrenAlphabetically = true;
    /**
     * Found lazily by the renderer through the list's ancestors, and stays null until a list cell
     * has been rendered inside a BasicComboPopup.
     */
    private BasicComboPopup popup;
    /**
     * Widest preferred cell width in pixels seen so far; it only ever grows, even across refresh,
     * and it sets the popup width.
     */
    private int largestCell;
    private BooleanGetter enablenator;
    /**
     * Set once the first visible, enabled service has been selected, so later enabled services do
     * not replace that choice.
     */
    private boolean initialSelected = false;
    /**
     * Integer.MAX_VALUE means the displayed value is never narrowed; see setMaximumWidth.
     */
    private int maxWidth = Integer.MAX_VALUE;

    public ServiceTreeComboBox(List<? extends GeneiousService> rootServices, BooleanGetter enablenator, BooleanGetter visibilityDeterminator, boolean sortRootServices) {
        this.sortChildrenAlphabetically = sortRootServices;
        // A null getter is replaced by one that answers true for every service, so passing null
        // lists and enables everything.
        if(enablenator == null) {
            enablenator = new BooleanGetter() {
                @Override
                public boolean isTrue(GeneiousService service) {
                    return true;
                }
            };
        }
        if(visibilityDeterminator == null) {
            visibilityDeterminator = new BooleanGetter() {
                @Override
                public boolean isTrue(GeneiousService service) {
                    return true;
                }
            };
        }
        this.visibilityDeterminator = visibilityDeterminator;
        this.enablenator = enablenator;
        this.rootServices = rootServices.toArray(new GeneiousService[rootServices.size()]);
        // Builds a new JLabel on every call; value is a ComboBoxService entry, or null when
        // nothing is selected.
        setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel component = new JLabel();
                component.setMinimumSize(new Dimension(10, 10));
                GeneiousService service;
                int indent = 0;
                Icons icons;
                boolean isEnabled;

                // With no value, shows a blank label with the folder icon, treated as disabled, so
                // the closed box still has a sensible size.
                if (value==null){
                    component.setText("");
                    icons = StandardIcons.folder.getIcons();
                    isEnabled = false;
                }else{
                    service = ((ComboBoxService)value).getService();
                    indent = ((ComboBoxService)value).getIndentation();
                    component.setOpaque(true);
                    // Falls back to the plain service name when there is no tree label; wrapping
                    // the text in html tags lets the label render any markup in it.
                    String text = service.getServiceTreeLabel(true, true);
                    if(text == null) {
                        text = service.getName();
                    }
                    component.setText("<html>" + text + "</html>");
                    icons = service.getIcons();
                    // A service with no icons or no 16-pixel icon gets the standard folder icon,
                    // so the setIcon call below never dereferences a null Icons object.
                    if(icons == null || icons.getIcon16() == null) {
                        icons = StandardIcons.folder.getIcons();
                    }
                    isEnabled = ((ComboBoxService)value).isEnabled();
                }

                component.setIcon(icons.getIcon16());

                // Each depth level adds 12 pixels of left inset on top of a base of 2, so a
                // service at depth 2 starts 26 pixels in.
                component.setBorder(
                    new EmptyBorder(
                        0,indent * 12 + 2, 0, 0
                    )
                );

                if (isSelected) {
                    component.setBackground(list.getSelectionBackground());
                    component.setForeground(list.getSelectionForeground());
                } else {
                    component.setBackground(list.getBackground());
                    component.setForeground(list.getForeground());
                }

                // Disabled entries keep the plain list background even when highlighted, so they
                // never look selected.
                if (!isEnabled) {
                    component.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                    component.setBackground(list.getBackground());
                }

                // In a BasicComboPopup the list sits in a viewport inside a scroll pane inside the
                // popup, so the list's great-grandparent is the popup itself.
                if(popup == null) {
                    Container greatGrandparent = getGreatGrandparent(list);
                    if(greatGrandparent instanceof BasicComboPopup) {
                        popup = (BasicComboPopup) greatGrandparent;
                    }
                }
                Dimension preferredSize = component.getPreferredSize();
                // Measured before the width cap below is applied, so largestCell reflects the full
                // text width.
                if (preferredSize.getWidth() > largestCell) {
                    largestCell = (int)component.getPreferredSize().getWidth();
                }
                // Index -1 is the value painted in the closed combo box; only that one is capped
                // to maxWidth, while popup rows keep their full width.
                if(index == -1 && preferredSize.getWidth() > maxWidth) {
                    component.setPreferredSize(new Dimension(maxWidth, (int)preferredSize.getHeight()));
                }
                return component;
            }
        });
        // On Mac the popup keeps its default size.
        if(!SystemUtilities.isMac()) {
            // Widens the dropdown popup so that its contents are not covered by the scrollbar.
            addPopupMenuListener(new PopupMenuListener() {
                // The new width is the widest cell plus 3 pixels plus the width of a default
                // scrollbar, so a 200-pixel cell with a 15-pixel scrollbar gives 218; the height
                // is left as it was, and the popup field must already have been set by the
                // renderer.
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // the '3' is the small bit (in pixels) we add on to make sure there is enough room.
                    Dimension size = new Dimension(largestCell + 3 + (int)new JScrollBar().getPreferredSize().getWidth(), (int) (popup.getPreferredSize().getHeight()));
                    // A one-by-one grid makes the popup's single child, the scroll pane, fill the
                    // new preferred size; pack and revalidate then apply that size before the
                    // popup appears.
                    popup.setLayout(new GridLayout(1, 1));
                    popup.setPreferredSize(size);
                    popup.pack();
                    popup.revalidate();
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {

                }
            });
        }
        // init runs before ComboListener is attached, so making the initial selection fires no
        // listener, and the listener then starts from that selection.
        init();
        addActionListener(new ComboListener(this));
    }

    /**
     * Returns null when the list is not yet nested three containers deep, such as before it has
     * been placed in a popup.
     */
    private Container getGreatGrandparent(JList list) {
        Container parent = list.getParent();
        if(parent == null) {
            return null;
        }
        Container grandparent = parent.getParent();
        if(grandparent == null) {
            return null;
        }
        return grandparent.getParent();
    }


    /**
     * Adds the visible roots in order, sorted case-insensitively by name when requested, each
     * followed depth-first by its visible descendants, so the flat list reads like an outline.
     */
    private void init(){
        if(sortChildrenAlphabetically) {
            Comparator<GeneiousService> comparator = new Comparator<GeneiousService>() {
                public int compare(GeneiousService o1, GeneiousService o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            };
            Arrays.sort(rootServices, comparator);
        }
        for (GeneiousService rootService : rootServices) {
            // A hidden root is skipped together with its whole subtree, because addChildren is
            // only reached for visible services.
            if (!visibilityDeterminator.isTrue(rootService)) {
                continue;
            }
            addItem(new ComboBoxService(rootService, 0, enablenator.isTrue(rootService)));
            // The first visible service that is enabled becomes the selection; if none is enabled,
            // init selects nothing itself.
            if (!initialSelected && enablenator.isTrue(rootService)) {
                setSelectedService(rootService);
                initialSelected = true;
            }
            addChildren(rootService, 0);
        }
        // The popup shows at most 15 rows before it scrolls.
        setMaximumRowCount(15);
    }

    /**
     * Sorts the list returned by getChildServices by lower-cased name, then adds each visible
     * child one level deeper than its parent and recurses into it.
     */
    private void addChildren(GeneiousService service, int parentIndent) {
        List<GeneiousService> childServices = service.getChildServices();
        Collections.sort(childServices, new Comparator<GeneiousService>() {
            public int compare(GeneiousService o1, GeneiousService o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });

        for (GeneiousService childService : childServices) {
            if (!visibilityDeterminator.isTrue(childService)) {
                continue;
            }
            addItem(new ComboBoxService(childService, parentIndent + 1, enablenator.isTrue(childService)));
            if (!initialSelected && enablenator.isTrue(childService)) {
                setSelectedService(childService);
                initialSelected = true;
            }
            addChildren(childService, parentIndent + 1);
        }
    }

    /**
     * Clears and rebuilds every entry from the stored root services, asking both getters again so
     * that changes in visibility or enabled state appear.
     */
    public void refresh(){
        removeAllItems();
        init();
        revalidate();
    }

    /**
     * returns the currently selected item
     * @return The currently selected item or null if there is none selected
     */
    public GeneiousService getSelectedService(){
        // Every entry in the model is a ComboBoxService, so the cast unwraps the service.
        Object selectedItem = getSelectedItem();
        if (selectedItem == null) {
            return null;
        }
        return ((ComboBoxService)selectedItem).getService();
    }

    /**
     * Attempts to set the selected item in the combo box to be some given service
     * @param service The service to set the combo box to
     */
    public void setSelectedService(GeneiousService service){
        // Linear search using equals; if no entry matches, the selection stays as it was, and once
        // ComboListener is attached, selecting a disabled entry is reverted.
        for (int i = 0; i < getItemCount(); i++) {
            ComboBoxService s = (ComboBoxService) getItemAt(i);
            if (s.getService().equals(service)){
                setSelectedItem(s);
                return;
            }
        }
    }

    /**
     * Set the maximum width of this combo box. If the combo box contents would require more space than this to render,
     * the text will be elided.
     * @param maxWidth the maximum allowed width of this combo box in pixels.
     */
    public void setMaximumWidth(int maxWidth) {
        // Read by the renderer each time it paints the closed box.
        this.maxWidth = maxWidth;
    }


    /**
     * A simple nested POJO for placing in the combo box Model in place of actual services.
     */
    private static class ComboBoxService {
        private GeneiousService service;
        private int indentation;
        private boolean enabled;

        public ComboBoxService(GeneiousService service, int indentation, boolean enabled) {
            this.service = service;
            this.indentation = indentation;
            this.enabled = enabled;
        }

        public GeneiousService getService() {
            return service;
        }

        public int getIndentation() {
            return indentation;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Remembers the last enabled selection. When a disabled entry is picked, it sets the selection
     * back, which fires this listener again with the restored item.
     */
    static class ComboListener implements ActionListener {
        JComboBox combo;
        Object currentItem;

        ComboListener(JComboBox combo) {
            this.combo = combo;
            // Captured at construction, so it holds whatever selection init left behind.
            currentItem = combo.getSelectedItem();
        }

        public void actionPerformed(ActionEvent e) {
            Object tempItem = combo.getSelectedItem();
            // A null selection, as in an empty box, is ignored and leaves the remembered item
            // unchanged.
            if(tempItem == null) return;

            if (!((ComboBoxService)tempItem).isEnabled()) {
                combo.setSelectedItem(currentItem);
            }
            else {
                currentItem = tempItem;
            }
        }
    }


    /**
     * Yes/no test on a single service, used both for visibility and for enabled state.
     */
    public interface BooleanGetter {
        public boolean isTrue(GeneiousService service);
    }
}
