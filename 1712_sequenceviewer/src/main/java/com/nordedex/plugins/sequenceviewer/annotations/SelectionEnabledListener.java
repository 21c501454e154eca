/*
 * Keeps a dialog action enabled only while typeList has at least one selected entry, re-checking
 * on every selection event.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {
    final Dialogs.DialogAction action;
    final JList typeList;
    final SequenceViewerAnnotationEditingPanel$13 owner;

    SelectionEnabledListener(SequenceViewerAnnotationEditingPanel$13 owner, Dialogs.DialogAction action, JList typeList) {
        this.owner = owner;
        this.action = action;
        this.typeList = typeList;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // getValueIsAdjusting is not checked, so the state also updates during drag selections.
        action.setEnabled(typeList.getSelectedValues().length != 0);
    }
}
