/*
 * Opens a dialog that lists the custom annotation types for multiple selection, with a
 * DeleteTypesAction that performs the deletion and a Cancel option. The delete action is enabled
 * only while at least one type is selected.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DeleteTypesListener implements ActionListener {
    final SequenceViewerAnnotationEditingPanel editingPanel;
    final String title;
    final JButton deleteButton;

    DeleteTypesListener(SequenceViewerAnnotationEditingPanel editingPanel, String title, JButton deleteButton) { 
        this.editingPanel = editingPanel;
        this.title = title;
        this.deleteButton = deleteButton;
    }

    public void actionPerformed(ActionEvent e) {
        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addComponent(new JLabel("Select custom annotation " +
                "types to delete from dropdown."), true);
        optionsPanel.addComponent(new JLabel("Standard annotation types can't be deleted."), true);
        optionsPanel.addComponent(new JLabel("No existing annotations will be changed or removed."), true);

        List<String> items = editingPanel.annotationTypesInEditingDialog.getCustomTypes();
        // toArray copies the types, so the list holds its own array, separate from the type store
        // that the delete action changes.
        final JList typeList = new JList(items.toArray(new Object[items.size()]));
        typeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane typeListScrollPane = new JScrollPane(typeList);
        // The list width follows the preferred width of the explanatory labels, and its height is
        // fixed at 200 pixels.
        typeListScrollPane.setPreferredSize(new Dimension(optionsPanel.getPreferredSize().width, 200));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(optionsPanel, BorderLayout.NORTH);
        mainPanel.add(typeListScrollPane, BorderLayout.CENTER);


        final DeleteTypesAction deleteTypesAction = new DeleteTypesAction(this, "Delete Types", typeList);

        ListSelectionListener valueChangedListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This disables the action whenever the selection becomes empty, for example after
                // the last chosen type is deselected.
                deleteTypesAction.setEnabled(typeList.getSelectedValues().length != 0);
            }
        };

        // This is called once by hand with a null event, which the listener ignores, so the action
        // starts disabled because nothing is selected yet.
        valueChangedListener.valueChanged(null);
        typeList.addListSelectionListener(valueChangedListener);

        Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{deleteTypesAction,
                Dialogs.CANCEL}, "Delete Annotation Types"), mainPanel);
    }

}
