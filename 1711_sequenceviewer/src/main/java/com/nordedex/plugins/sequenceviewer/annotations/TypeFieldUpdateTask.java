/*
 * Reads the type combo box's editor text, normalises its capitalisation and strips any nice name,
 * then passes the result with the current direction to the colour editor.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class TypeFieldUpdateTask implements Runnable {
    final TypeFieldKeyListener owner;

    TypeFieldUpdateTask(TypeFieldKeyListener owner) { 
        this.owner = owner;
    }

    public void run() {
       owner.editingPanel.colorEditor.setAnnotationTypeAndDirection(owner.editingPanel.correctCapitalisationOfAnnotationTypeAndStripNiceName(owner.editingPanel.typeField.getEditor().getItem().toString()), owner.editingPanel.getDirection());
    }
}
