/*
 * Applies the type choice made in a list dialog. When performed, it copies the selected list
 * values into annotationTypesInEditingDialog and gives typeField the model of
 * getTypeListFor(owner.val$a). It disables owner.val$a$ if the stored selection ends up empty, and
 * it always returns true.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

class AnnotationTypeSelectionAction extends Dialogs.DialogAction {
    final JList typeList;
    final SequenceViewerAnnotationEditingPanel$13 owner;

    AnnotationTypeSelectionAction(SequenceViewerAnnotationEditingPanel$13 owner, String actionLabel, JList typeList) {
        super(actionLabel);
        this.owner = owner;
        this.typeList = typeList;
    }

    public boolean performed(GDialog dialog) {
        Object[] values = typeList.getSelectedValues();
        List<String> newNames = new ArrayList<String>();
        Object[] os = values;
        int i = 0;
        for(int length = os.length; i < length; i++) {
            Object o = os[i];
            // Every selected value is cast to String, so the list must contain only strings.
            String value = (String)o;
            newNames.add(value);
        }
        owner.this$0.annotationTypesInEditingDialog.setSelectedTypes(newNames);
        owner.this$0.typeField.setModel(owner.this$0.annotationTypesInEditingDialog.getTypeListFor(owner.val$a).getModel());
        // The emptiness check reads the selection back from annotationTypesInEditingDialog rather
        // than using newNames.
        if(owner.this$0.annotationTypesInEditingDialog.getSelectedTypes().isEmpty()) {
            owner.val$a$.setEnabled(false);
        }
        return true;
    }
}
