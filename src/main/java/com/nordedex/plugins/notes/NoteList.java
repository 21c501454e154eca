/*
 * A single-selection Swing list shows the name of each given note type and greys out every type
 * whose code matches a code from the used note panels. The renderer and getSelectedNoteType both
 * read the same enabledness flags, so disabled rows look unselectable and never come back as a
 * selection.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * For displaying and managing the notes that can be added to a document.
 *
 */
class NoteList extends JList {
    private final List<DocumentNoteType> allNoteTypes;
    /**
     * One flag per note type, at the same index as allNoteTypes and the list rows; true means no
     * used panel has that code.
     */
    private boolean[] enabledness;

    NoteList(List<DocumentNoteType> allNoteTypes, List<NotePanel> usedNotePanels) {
        this.allNoteTypes = allNoteTypes;
        enabledness = new boolean[allNoteTypes.size()];
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new DisabledItemListCellRenderer());

        // A set collapses duplicate codes across panels and makes each check below a hash lookup.
        Set<String> usedNoteTypeCodes = new HashSet<String>();
        for(NotePanel panel : usedNotePanels) {
            usedNoteTypeCodes.add(panel.getCode());
        }

        AbstractListModel model = new AbstractListModel() {
            public int getSize() {
                return allNoteTypes.size();
            }
            public Object getElementAt(int i) {
                return allNoteTypes.get(i).getName();
            }
        };
        setModel(model);

        //set the enabledness of the items
        for(int i = 0; i < model.getSize(); i++) {
            // Example: with types A, B and C and one used panel with code B, the flags become
            // true, false, true.
            enabledness[i] = !usedNoteTypeCodes.contains(allNoteTypes.get(i).getCode());
        }
    }

    DocumentNoteType getSelectedNoteType() {
        int index = getSelectedIndex();
        if(index == -1) {
            return null;
        }
        //even though the item can be selected if it is disabled, then
        //it will not fire a list selection event, so just null it.
        if(!enabledness[index]) {
            return null;
        }
        return allNoteTypes.get(index);
    }

    private class DisabledItemListCellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {

            boolean enabled = enabledness[index];
            // ANDing isSelected and cellHasFocus with enabled means a disabled row never paints a
            // highlight or focus border, even when it holds the selected index.
            Component c = super.getListCellRendererComponent(list, value, index, isSelected && enabled, cellHasFocus && enabled);
            c.setEnabled(enabled);
            return c;
        }
    }
}
