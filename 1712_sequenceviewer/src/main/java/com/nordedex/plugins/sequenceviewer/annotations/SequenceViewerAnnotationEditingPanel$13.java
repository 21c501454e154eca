/*
 * Opens a dialog for deleting custom annotation types when its action fires. Explanatory labels
 * sit above a scrollable, multi-select list of the types currently held by the outer panel's
 * annotationTypesInEditingDialog. A Delete Types action and Cancel are offered. A
 * SelectionEnabledListener ties the delete action's enabled state to the list selection.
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
import javax.swing.event.ListSelectionListener;

class SequenceViewerAnnotationEditingPanel$13 implements ActionListener {
    final String title;
    final JButton button;
    final SequenceViewerAnnotationEditingPanel this$0;

    SequenceViewerAnnotationEditingPanel$13(SequenceViewerAnnotationEditingPanel patchedOuterThis, String title, JButton button) {
        this.this$0 = patchedOuterThis;
        this.title = title;
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent event)
	{
		final OptionsPanel optionsPanel = new OptionsPanel();
		optionsPanel.addComponent(new JLabel("Select custom annotation types to delete from dropdown."), true);
		optionsPanel.addComponent(new JLabel("Standard annotation types can't be deleted."), true);
		optionsPanel.addComponent(new JLabel("No existing annotations will be changed or removed."), true);

		java.util.List<String> items = this$0.annotationTypesInEditingDialog.getItems();
		// The list is filled from an array snapshot of the items, so it does not follow later
		// changes to the dropdown.
		final JList list = new JList(items.toArray(new Object[items.size()]));
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		final JScrollPane scrollPane = new JScrollPane(list);
		// The width follows the label panel's preferred width, and the height is fixed at 200
		// pixels.
		scrollPane.setPreferredSize(new Dimension(optionsPanel.getPreferredSize().width, 200));
		JPanel panelToDisplay = new JPanel(new BorderLayout());
		panelToDisplay.add(optionsPanel, BorderLayout.NORTH);
		panelToDisplay.add(scrollPane, BorderLayout.CENTER);

		final AnnotationTypeSelectionAction deleteTypesAction = new AnnotationTypeSelectionAction(this, "Delete Types", list);
		final ListSelectionListener enabledListener = new SelectionEnabledListener(this, deleteTypesAction, list);
		// Calling the listener once with a null event sets the action's initial enabled state
		// before any selection happens, so valueChanged must accept null.
		enabledListener.valueChanged(null);
		list.addListSelectionListener(enabledListener);

		// The dialog offers exactly two buttons, the delete action and Cancel.
		Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{deleteTypesAction, Dialogs.CANCEL}, "Delete Annotation Types"), panelToDisplay);
	}
}
