/*
 * A JTextArea gets GuiUtils edit-menu, popup and undo support from every constructor. setEditable
 * also turns the cut, paste, delete, Undo and Redo actions on or off, so those commands follow the
 * editable state. Actions missing from the map are skipped.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import javax.swing.JTextArea;
import javax.swing.text.DefaultEditorKit;

public class GTextArea extends JTextArea {
    public GTextArea() {
        this.addEditSupport();
    }

    public GTextArea(String text) {
        super(text);
        this.addEditSupport();
    }

    public GTextArea(int rows, int columns) {
        super(rows, columns);
        this.addEditSupport();
    }

    /**
     * Runs after super's constructor so the support attaches to the finished component.
     */
    private void addEditSupport() {
        GuiUtils.addEditMenuSupport(this);
        GuiUtils.addPopupSupport(this);
        GuiUtils.addUndoSupport(this);
    }

    public void setEditable(boolean enable) {
        super.setEditable(enable);
        // Each lookup is null-checked because these keys may be absent from the action map, and a
        // missing one is skipped rather than failing.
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
