/*
 * Opens an editable list of the merged qualifiers of all tracks that share one name, and on OK
 * submits them as a SetTrackFieldsAction. The add, edit and delete handlers change one working
 * list in place, and the panel shows that same list. panelRef is filled in after the handlers are
 * created because the panel's constructor needs them. The handlers use panelRef to place their
 * prompts over the panel.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

final class EditFieldsMenuAction extends GeneiousAction {
    final SequenceViewerManager manager;
    final String trackId;

    @Override
    public void actionPerformed(ActionEvent e) {
        System.out.println("editing fields " + trackId);
        // collectQualifiers returns a new ArrayList, so this list can be changed without touching
        // the tracks until the edit is submitted.
        final List<SequenceAnnotationQualifier> qualifiers = AnnotationTrackMenus.collectQualifiers(AnnotationTrackMenus.findTracksByName(trackId, manager));
        final AtomicReference<Component> panelRef = new AtomicReference<Component>();

        EditableObjectOrderingPanel.AddHandler onAdd = new EditableObjectOrderingPanel.AddHandler() {
            // Returns the new field's index at the end of the list, or -1 when the prompt is
            // cancelled or the name is refused.
            public int addObject(int position) {
                SequenceAnnotationQualifier newQualifier = SequenceAnnotationEditor.promptForQualifier("", "", "Add Field", panelRef.get());
                if (newQualifier != null) {
                    // Names starting with ".hidden_" are refused here. QualifierNameCollector also
                    // skips those names.
                    if (newQualifier.getName().startsWith(".hidden_")) {
                        Dialogs.showMessageDialog("Property was not created.  Property names beginning with <strong>"
                                + ".hidden_" + "</strong> are reserved by Geneious", "Property name reserved");
                        return -1;
                    } else {
                        qualifiers.add(newQualifier);
                        return qualifiers.size() - 1;
                    }
                }
                return -1;
            }
        };
        EditableObjectOrderingPanel.DeleteHandler onDelete = new EditableObjectOrderingPanel.DeleteHandler() {
            public boolean deleteObject(int index) {
                qualifiers.remove(index);
                return true;
            }
        };
        EditableObjectOrderingPanel.EditHandler onEdit = new EditableObjectOrderingPanel.EditHandler() {
            // A cancelled prompt returns false and leaves the field unchanged.
            public boolean editObject(int index, ActionEvent buttonPressAction) {
                SequenceAnnotationQualifier oldQualifier = qualifiers.get(index);
                SequenceAnnotationQualifier newQualifier = SequenceAnnotationEditor.promptForQualifier(oldQualifier.getName(), oldQualifier.getValue(), "Edit Field", panelRef.get());
                if (newQualifier != null) {
                    qualifiers.set(index, newQualifier);
                    return true;
                } else {
                    return false;
                }
            }
        };
        panelRef.set(new EditableObjectOrderingPanel(qualifiers, 5, onAdd, onEdit, onDelete, true));

        boolean ok = Dialogs.showOkCancelDialog(panelRef.get(), "Edit Fields", manager.getViewComponent(), Dialogs.DialogIcon.NO_ICON);
        // On OK, the track's rows are selected before the edited list is submitted; a failed
        // selection discards the edits.
        if (ok) {
            SetTrackFieldsAction editFieldsAction = new SetTrackFieldsAction(trackId, qualifiers);
            if(!AnnotationTrackMenus.selectTrackRange(trackId, manager)) {
                return;
            }
            manager.editing.submit(editFieldsAction);
        }
    }

    EditFieldsMenuAction(String name, String trackId, SequenceViewerManager manager) {
        super(name);
        this.trackId = trackId;
        this.manager = manager;
    }
}
