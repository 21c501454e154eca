/*
 * Deletes the custom annotation types selected in the list, then refreshes the editing panel's
 * type combo box, and disables the owner's delete button once no custom types remain.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

class DeleteTypesAction extends Dialogs.DialogAction {
    final DeleteTypesListener owner;
    final JList typeList;

    DeleteTypesAction(DeleteTypesListener owner, String title, JList typeList) {
        super(title);
        this.owner = owner;
        this.typeList = typeList;
    }

    public boolean performed(GDialog dialog) {
        Object[] selectedValues = typeList.getSelectedValues();
        List<String> temp = new ArrayList<String>();
        for(Object o : selectedValues) {
            // The cast holds because the list is filled from getCustomTypes, which returns
            // strings.
            temp.add((String)o);
        }
        owner.editingPanel.annotationTypesInEditingDialog.deleteTypes(temp);
        // A new combo box is built only to take its model, so the existing type field stays in
        // place while showing the reduced type list.
        owner.editingPanel.typeField.setModel(owner.editingPanel.annotationTypesInEditingDialog.createTypeComboBox(owner.title).getModel());
        if(owner.editingPanel.annotationTypesInEditingDialog.getCustomTypes().isEmpty()){
            owner.deleteButton.setEnabled(false);
        }
        return true;
    }
}
