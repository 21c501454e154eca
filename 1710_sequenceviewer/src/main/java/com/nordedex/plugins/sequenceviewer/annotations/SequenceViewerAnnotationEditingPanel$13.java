/*
 * Opens a dialog for deleting custom annotation types when the button's action fires. The dialog
 * puts three explanatory labels above a multi-selection list of the enclosing panel's custom
 * types. It wires a delete action to that list through a selection listener, then shows the action
 * alongside Cancel.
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
import javax.swing.event.ListSelectionListener;

class SequenceViewerAnnotationEditingPanel$13 implements ActionListener {
   final String val$text;
   final JButton val$button;
   final SequenceViewerAnnotationEditingPanel this$0;

   SequenceViewerAnnotationEditingPanel$13(SequenceViewerAnnotationEditingPanel panel, String text, JButton button) {
      this.this$0 = panel;
      this.val$text = text;
      this.val$button = button;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      OptionsPanel optionsPanel = new OptionsPanel();
      optionsPanel.addComponent(new JLabel("Select custom annotation types to delete from dropdown."), true);
      optionsPanel.addComponent(new JLabel("Standard annotation types can't be deleted."), true);
      optionsPanel.addComponent(new JLabel("No existing annotations will be changed or removed."), true);
      List customTypes = this.this$0.annotationTypesInEditingDialog.getCustomTypes();
      // The list is built from an array copy, so it shows the custom types as they were when the
      // button was pressed.
      JList typeList = new JList(customTypes.toArray(new Object[customTypes.size()]));
      // Mode 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, so several types can be chosen
      // and deleted at once.
      typeList.setSelectionMode(2);
      JScrollPane scrollPane = new JScrollPane(typeList);
      // The width follows the labels panel so the list lines up with it, and the height is fixed
      // at 200 pixels.
      scrollPane.setPreferredSize(new Dimension(optionsPanel.getPreferredSize().width, 200));
      JPanel contentPanel = new JPanel(new BorderLayout());
      contentPanel.add(optionsPanel, "North");
      contentPanel.add(scrollPane, "Center");
      DeleteTypesAction deleteAction = new DeleteTypesAction(this, "Delete Types", typeList);
      ListSelectionListener selectionListener = new DeleteTypesSelectionListener(this, deleteAction, typeList);
      // Calling the listener once with a null event brings the delete action in line with the
      // empty selection before the dialog appears, so the listener must accept a null event.
      selectionListener.valueChanged(null);
      typeList.addListSelectionListener(selectionListener);
      Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{deleteAction, Dialogs.CANCEL}, "Delete Annotation Types"), contentPanel);
   }
}
