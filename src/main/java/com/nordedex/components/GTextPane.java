/*
 * A JTextPane gets the same GuiUtils edit-menu, popup and undo support as the text area.
 * setEditable switches the cut, paste, delete, Undo and Redo actions with the editable flag,
 * skipping any that are not registered.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import javax.swing.JTextPane;
import javax.swing.text.DefaultEditorKit;

public class GTextPane extends JTextPane {
    public GTextPane() {
        this.addEditSupport();
    }

    private void addEditSupport() {
        GuiUtils.addEditMenuSupport(this);
        GuiUtils.addPopupSupport(this);
        GuiUtils.addUndoSupport(this);
    }

    public void setEditable(boolean enable) {
        super.setEditable(enable);
        // Copy is not in this list, so it stays enabled when the pane is read-only.
        if(getActionMap().get(DefaultEditorKit.cutAction)!= null) {
            getActionMap().get(DefaultEditorKit.cutAction).setEnabled(enable);
        }
        if(getActionMap().get("Undo")!= null) {
            getActionMap().get("Undo").setEnabled(enable);
        }
        if(getActionMap().get("Redo")!= null) {
            getActionMap().get("Redo").setEnabled(enable);
        }
        if(getActionMap().get(DefaultEditorKit.pasteAction)!= null) {
            getActionMap().get(DefaultEditorKit.pasteAction).setEnabled(enable);
        }
        if(getActionMap().get("delete")!= null) {
            getActionMap().get("delete").setEnabled(enable);
        }
    }
}
