/*
 * Extends the text area so that each instance gets edit menu support, a popup edit menu and undo
 * support from GuiUtilities. Whenever the editable flag changes, the named editing actions are
 * switched on or off to match.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A text area that has an edit menu and a popup edit menu by default
 * and adds the Undo support.
 *
 */
@SuppressWarnings("serial")
public class GTextArea extends JTextArea {
    /**
     * Shared by every constructor and run after the superclass constructor has set up the
     * document.
     */
    private void init() {
        GuiUtilities.addEditMenuSupport(this);
        GuiUtilities.addPopupEditMenu(this);
        GuiUtilities.addUndoSupport(this);
    }

    public GTextArea() {
        super();
        init();
    }

    public GTextArea(String text) {
        super(text);
        init();
    }

    public GTextArea(int rows, int columns) {
        super(rows, columns);
        init();
    }

    public GTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
        init();
    }

    public GTextArea(Document doc) {
        super(doc);
        init();
    }

    public GTextArea(Document doc, String text, int rows, int columns) {
        super(doc, text, rows, columns);
        init();
    }

    /**
     * Cut, Undo, Redo, paste and delete are disabled when read-only and enabled again when
     * editable; copy is not touched, so text can still be copied. Each name is checked for null
     * because the action may not be registered in the action map.
     */
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if(getActionMap().get("cut-to-clipboard") != null) {
            getActionMap().get("cut-to-clipboard").setEnabled(editable);
        }
        if(getActionMap().get("Undo") != null) {
            getActionMap().get("Undo").setEnabled(editable);
        }
        if(getActionMap().get("Redo") != null) {
            getActionMap().get("Redo").setEnabled(editable);
        }
        if(getActionMap().get("paste-from-clipboard") != null) {
            getActionMap().get("paste-from-clipboard").setEnabled(editable);
        }
        if(getActionMap().get("delete") != null) {
            getActionMap().get("delete").setEnabled(editable);
        }
    }

}
