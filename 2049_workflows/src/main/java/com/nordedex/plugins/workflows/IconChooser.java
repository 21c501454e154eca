/*
 * A Swing panel with a combo box of icons and a button that loads a PNG file as a custom icon. The
 * list is filled once in the constructor. It takes the standard icons, then icons from document
 * operations other than workflow operations, from sequence annotation generators and from the
 * document types returned by c.c(), and sorts them case-insensitively by name. A hand-written
 * combo model places the custom icon, when one exists, in one extra slot after every list entry,
 * so index availableIcons.size() means "custom". Choosing a list entry drops the custom icon.
 * getSelectedIcons maps the selected index back to an entry.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.publicapi.components.Filterable;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class IconChooser extends JPanel {

    private JComboBox list;
    private JButton chooserButton;

    /**
     * At most one custom icon exists at a time; null means the combo box shows only the list
     * entries.
     */
    private IconEntry customIcon;
    /**
     * Filled and sorted in the constructor and not changed afterwards; the indexes below its size
     * are the list entries.
     */
    private List<IconEntry> availableIcons;

    /**
     * Returns the enum name of the standard icon whose original icon equals the given one. Returns
     * null for null input or when nothing matches.
     */
    public static String getBundledIconName(Icon originalIcon) {
        if(originalIcon == null) return null;
        for(StandardIcons icon : StandardIcons.values()) {
            if(originalIcon.equals(icon.getIcons().getOriginalIcon())) {
                return icon.name();
            }
        }
        return null;
    }

    /**
     * The reverse lookup uses exact, case-sensitive name matching and returns null when no
     * standard icon has that name.
     */
    public static Icons getBundledIcons(String name) {
        for(StandardIcons icon : StandardIcons.values()) {
            if(name.equals(icon.name())) return icon.getIcons();
        }
        return null;
    }

    /**
     * Pairs a set of icons with a display name; sorting and filtering both use only the name.
     * compareTo casts its argument, so it compares only with other IconEntry objects.
     */
    public static class IconEntry implements Filterable, Comparable{
        private String name;
        private Icons icons;

        private IconEntry(Icons icons, String name) {
            this.icons = icons;
            this.name = name;
        }

        public String getName2() {
            return name;
        }

        public Icons getIcons2() {
            return icons;
        }

        /**
         * Case-insensitive, so "plugin" and "Plugin" compare as equal.
         */
        public int compareByName(IconEntry anotherIcon) {
            return name.compareToIgnoreCase(anotherIcon.name);
        }

        public String getFilterableText() {
            return name;
        }

        public int compareTo(Object o) {
            return compareByName((IconEntry)o);
        }
    }
    
    public IconChooser(Icons initialCustomIcon) {
        // A custom icon passed in starts with an empty display name.
        this.customIcon = initialCustomIcon != null ? new IconEntry(initialCustomIcon, "") : null;
        setLayout(new BorderLayout(5, 0));
        this.availableIcons = new ArrayList<IconEntry>();
        // Standard icons go in first without recording their keys, so the duplicate check below
        // covers only operation, generator and document-type icons.
        for(StandardIcons icons : StandardIcons.values()) {
            availableIcons.add(new IconEntry(icons.getIcons(), icons.name()));
        }

        // The key is the base64 encoding of the original icon. Set.add returns false for a repeat,
        // so the first name seen for an image is kept.
        Set<String> seenIconKeys = new HashSet<String>();
        for(DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            // Icons belonging to workflow operations are left out.
            if(operation instanceof WorkflowDocumentOperation) continue;
            if(operation.getActionOptions().getIcons() != null && operation.getActionOptions().getIcons().getOriginalIcon() != null) {
                String iconString = WorkflowIcons.encodeIconAsBase64(operation.getActionOptions().getIcons().getOriginalIcon());
                if(seenIconKeys.add(iconString)) {
                    availableIcons.add(new IconEntry(operation.getActionOptions().getIcons(), operation.getActionOptions().getName()));
                }
            }
        }
        for(SequenceAnnotationGenerator generator : PluginUtilities.getSequenceAnnotationGenerators()) {
            if(generator.getActionOptions().getIcons() != null && generator.getActionOptions().getIcons().getOriginalIcon() != null) {
                String iconString = WorkflowIcons.encodeIconAsBase64(generator.getActionOptions().getIcons().getOriginalIcon());
                if(seenIconKeys.add(iconString)) {
                    availableIcons.add(new IconEntry(generator.getActionOptions().getIcons(), generator.getActionOptions().getName()));
                }
            }
        }
        // Document types from c.c() are added under their human-readable names, using the same
        // duplicate check.
        for(DocumentType documentType : c.c()) {
            if(documentType.documentIcon != null && documentType.documentIcon.getOriginalIcon() != null) {
                String iconString = WorkflowIcons.encodeIconAsBase64(documentType.documentIcon.getOriginalIcon());
                if(seenIconKeys.add(iconString)) {
                    availableIcons.add(new IconEntry(documentType.documentIcon, documentType.humanReadableName));
                }
            }
        }

        // Sorted through IconEntry.compareTo, so by name ignoring case; entries with equal names
        // keep the order they were added in.
        Collections.sort(availableIcons);

        // Shared by the model and both action listeners so that any of them can announce changes
        // to the list's contents.
        final List<ListDataListener> listeners = new ArrayList<ListDataListener>();

        list = new JComboBox(new ComboBoxModel() {
            IconEntry selectedItem = null;
            public int getSize() {
                // The size includes one extra slot while a custom icon exists, for example 41 for
                // 40 list entries.
                return customIcon == null ? availableIcons.size() : availableIcons.size()+1;
            }

            public Object getElementAt(int index) {
                // Any index past the list entries returns customIcon.
                if(index < availableIcons.size()) return availableIcons.get(index);
                return customIcon;
            }

            public void addListDataListener(ListDataListener l) {
                listeners.add(l);
            }

            public void removeListDataListener(ListDataListener l) {
                listeners.remove(l);
            }

            public void setSelectedItem(Object anItem) {
                // Changes the selection only when the new item differs from the current one, or
                // when moving from nothing to an IconEntry. Listeners are notified through a copy
                // of the list, so a listener may remove itself during the loop.
                if((selectedItem != null && !selectedItem.equals(anItem)) || (selectedItem == null && anItem != null && anItem instanceof IconEntry)) {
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
        list.setRenderer(new IconListRenderer<IconEntry>(16, 1) {
            @Override
            public Icons getIcons(IconEntry value, int iconIndex) {
                return value != null ? value.getIcons2() : null;
            }

            @Override
            public String getString(IconEntry value) {
                return value != null ? value.getName2() : null;
            }
        });
        // Set the icon to a useful Geneious default
        int pluginIndex = 0;
        // Keeps the last entry named "plugin", ignoring case; if there is none, index 0 is the
        // default.
        for(int i=0; i < availableIcons.size(); i++) {
            if(availableIcons.get(i).getName2().equalsIgnoreCase("plugin")) pluginIndex = i;
        }
        // An initial custom icon takes precedence and selects the extra slot at the end.
        list.setSelectedIndex(customIcon != null ? availableIcons.size() : pluginIndex);
        list.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Choosing any list entry while a custom icon exists discards that icon and tells
                // listeners the model shrank by one, for example from 41 to 40 items.
                if(list.getSelectedIndex() < availableIcons.size() && customIcon != null) {
                    customIcon = null;
                    for(ListDataListener listener : listeners) {
                        listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
                    }
                }
            }
        });
        chooserButton = new GButton("Choose Custom Icon...");
        add(list, BorderLayout.CENTER);
        add(chooserButton, BorderLayout.EAST);

        chooserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The file filter accepts only names ending in ".png", ignoring case.
                File selectedFile = FileUtilities.getUserSelectedFile("Choose an icon",  new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".png");
                    }
                },  0);
                if(selectedFile != null) {
                    Icons icons = new Icons(new ImageIcon(selectedFile.getAbsolutePath()));
                    // The new icon replaces any earlier custom icon and is named after the file.
                    customIcon = new IconEntry(icons, selectedFile.getName());
                    for(ListDataListener listener : listeners) {
                        listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
                    }
                    // Listeners were told of the extra slot first, so the combo box shows it
                    // before it is selected.
                    list.setSelectedIndex(availableIcons.size());
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling the panel does the same for its button and combo box.
        chooserButton.setEnabled(enabled);
        list.setEnabled(enabled);
    }

    public Icons getSelectedIcons() {
        IconEntry entry;
        // An index below the list size picks a list entry; the one slot beyond it is the custom
        // icon.
        if(list.getSelectedIndex() < availableIcons.size()) {
            entry = availableIcons.get(list.getSelectedIndex());
        } else {
            entry = customIcon;
        }
        return entry.getIcons2();
    }
}
