package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import javax.swing.JTextField;

/**
 * A text field with the standard edit support: cut/copy/paste/select-all actions, a popup edit menu
 * and undo/redo.
 */
public class GTextField extends JTextField {

    public GTextField() {
        this(null, 0);
    }

    public GTextField(int columns) {
        this(null, columns);
    }

    public GTextField(String text) {
        this(text, 0);
    }

    public GTextField(String text, int columns) {
        super(text, columns);
        GuiUtilities.addEditMenuSupport(this);
        GuiUtilities.addPopupEditMenu(this);
        GuiUtilities.addUndoSupport(this);
    }
}
