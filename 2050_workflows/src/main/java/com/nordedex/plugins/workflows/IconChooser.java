/*
 * Builds a panel with a combo box of icons and a button for picking a custom image, and
 * getSelectedIcons reports the choice. The constructor gathers the combo box list once: the
 * bundled standard icons, then the icons of non-workflow document operations, sequence annotation
 * generators and document types, sorted by name. An optional custom entry sits past the end of
 * that sorted list, so any index at or beyond availableIcons.size() means the custom icon. The
 * custom model, the selection listener and the custom-icon dialog share one listener list, which
 * is how changes to customIcon reach the combo box.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class IconChooser extends JPanel {

    JComboBox list;

    private JButton chooserButton;

    /**
     * Extra entry shown after availableIcons, with an empty name. While it is null the model has
     * one row fewer.
     */
    IconEntry customIcon;

    List<IconEntry> availableIcons;

    /**
     *
     * @param icon the icon image to find a name for
     * @return  the name of the bundled icon if icon is one of the bundled icons, or null if not
     */
    public static String getBundledIconName(Icon icon) {
        if(icon == null) {
            return null;
        }
        // Walks the standard icons in declaration order and returns the name of the first whose
        // original icon equals the argument.
        for(StandardIcons bundledIcon : StandardIcons.values()) {
            if(icon.equals(bundledIcon.getIcons().getOriginalIcon())) {
                return bundledIcon.name();
            }
        }
        return null;
    }

    /**
     *
     * @param name the name of a bundled icon
     * @return  the bundled icon, if the name is recognized as a bundled icon, or null if not
     */
    public static Icon getBundledIcons(String name) {
        // Matching is exact and case-sensitive against the enum constant names. name must be
        // non-null, since equals is called on it.
        for(StandardIcons bundledIcon : StandardIcons.values()) {
            if(name.equals(bundledIcon.name())) {
                return bundledIcon.getIcons().getOriginalIcon();
            }
        }
        return null;
    }

    public IconChooser(Icons icon) {
        // A supplied icon becomes the custom entry, and further down it also becomes the initial
        // selection.
        if(icon != null) {
            customIcon = new IconEntry(icon, "");
        } else {
            customIcon = null;
        }
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        availableIcons = new ArrayList<IconEntry>();
        // Bundled icons are not recorded in usedIcons, so the de-duplication below only compares
        // operation, generator and document-type icons with each other.
        for(StandardIcons bundledIcon : StandardIcons.values()) {
            availableIcons.add(new IconEntry(bundledIcon.getIcons(), bundledIcon.name()));
        }

        // Holds the Base64 text of each added image. Set.add returning false marks a repeat, so
        // only the first source of a given picture gets an entry.
        Set<String> usedIcons = new HashSet<String>();

        for(DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if(operation instanceof WorkflowDocumentOperation) {
                continue;
            }
            Icons icons = operation.getActionOptions().getIcons();
            if(icons == null || icons.getOriginalIcon() == null) {
                continue;
            }
            if(usedIcons.add(WorkflowIcons.iconToBase64(icons.getOriginalIcon()))) {
                availableIcons.add(new IconEntry(operation.getActionOptions().getIcons(), operation.getActionOptions().getName()));
            }
        }

        for(SequenceAnnotationGenerator generator : PluginUtilities.getSequenceAnnotationGenerators()) {
            Icons icons = generator.getActionOptions().getIcons();
            if(icons != null && icons.getOriginalIcon() != null && usedIcons.add(WorkflowIcons.iconToBase64(icons.getOriginalIcon()))) {
                availableIcons.add(new IconEntry(generator.getActionOptions().getIcons(), generator.getActionOptions().getName()));
            }
        }

        for(DocumentType type : c.c()) {
            // Document type icons follow the same rule and are labelled with the type's
            // human-readable name.
            if(type.documentIcon != null && type.documentIcon.getOriginalIcon() != null && usedIcons.add(WorkflowIcons.iconToBase64(type.documentIcon.getOriginalIcon()))) {
                availableIcons.add(new IconEntry(type.documentIcon, type.humanReadableName));
            }
        }

        Collections.sort(availableIcons);


        // Shared by the model, the combo box action listener and the chooser dialog, so any of
        // them can tell the combo box that the contents changed.
        final List<ListDataListener> listeners = new ArrayList<ListDataListener>();
        list = new JComboBox(new ComboBoxModel() {

            IconEntry selectedItem = null;

            public int getSize() {
                // With 40 available icons and a custom icon, the size is 41 and row 40 is the
                // custom entry.
                return customIcon == null ? availableIcons.size() : availableIcons.size() + 1;
            }

            public Object getElementAt(int index) {
                if(index < availableIcons.size()) {
                    return availableIcons.get(index);
                } else {
                    return customIcon;
                }
            }

            public void addListDataListener(ListDataListener l) {
                listeners.add(l);
            }

            public void removeListDataListener(ListDataListener l) {
                listeners.remove(l);
            }

            public void setSelectedItem(Object anItem) {
                // Notifies when a current selection is replaced by a different item, or when
                // nothing was selected and an IconEntry arrives. Listeners are iterated over a
                // copy so one can unregister during notification. The -1,-1 range signals a
                // selection change rather than a row change.
                if(selectedItem != null && !selectedItem.equals(anItem) || selectedItem == null && anItem != null && anItem instanceof IconEntry) {
                    selectedItem = (IconEntry)anItem;
                    for(ListDataListener listener : new ArrayList<ListDataListener>(listeners)) {
                        listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
                    }                                
                }
            }

            public Object getSelectedItem() {
                return selectedItem;
            }
        });

        list.setRenderer(new IconListRenderer<IconEntry>(16, 1)  {
            @Override
            public Icons getIcons(IconEntry t, int row) {
                return t != null ? t.getIcons() : null;
            }

            @Override
            public String getString(IconEntry t) {
                return t != null ? t.getName() : null;
            }
        });

        // The default is the last entry named plugin, ignoring case, or row 0 if there is none. A
        // custom icon overrides this by selecting its own row.
        int selectedRow = 0;

        for(int i = 0; i < availableIcons.size(); i++) {
            if(availableIcons.get(i).getName().equalsIgnoreCase("plugin")) {
                selectedRow = i;
            }
        }

        list.setSelectedIndex(customIcon != null ? availableIcons.size() :  selectedRow);

        list.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Picking any non-custom row discards the custom icon and notifies listeners, so
                // the extra row disappears.
                if (list.getSelectedIndex() < availableIcons.size() && customIcon != null) {
                    customIcon = null;
                    for (ListDataListener listener : listeners) {
                        listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
                    }
                }
            }
        });

        chooserButton = new GButton("Choose Custom Icon...");
        add(list);
        add(chooserButton);

        chooserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // The dialog gets the shared listeners so it can refresh the combo box. If the
                // first showing is cancelled while a custom icon exists, the dialog is shown once
                // more and a second cancel is ignored.
                IconChooserDialog chooser = new IconChooserDialog(Dialogs.DialogIcon.NO_ICON);
                chooser.setListeners(listeners);
                try {
                    Dialogs.showDialog(chooser, chooserButton);
                } catch (DialogListener.DialogCancelledException e) {
                    if (customIcon != null) {
                        try {
                            Dialogs.showDialog(chooser, chooserButton);
                        } catch (DialogListener.DialogCancelledException e1) {//Ignore
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // JPanel.setEnabled does not reach child components, so both are set explicitly.
        super.setEnabled(enabled);
        this.chooserButton.setEnabled(enabled);
        this.list.setEnabled(enabled);
    }

    public Icons getSelectedIcons() {
        IconEntry selected;
        // Rows at or past availableIcons.size() map to the custom entry.
        if(list.getSelectedIndex() < availableIcons.size()) {
            selected = availableIcons.get(list.getSelectedIndex());
        } else {
            selected = customIcon;
        }
        return selected.getIcons();
    }

    /**
     * Pairs an icon set with its display name. Ordering is by name, ignoring case.
     */
    public static class IconEntry implements Comparable {
        private String name;
        private Icons icons;
        IconEntry(Icons icons, String name) {
            this.icons = icons;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Icons getIcons() {
            return icons;
        }

        public int compareByName(IconEntry other) {
            return this.name.compareToIgnoreCase(other.name);
        }

        public int compareTo(Object o) {
            return compareByName((IconEntry)o);
        }
    }
}
