/*
 * Reads the option's current text and caret position, builds the new text with the entry key
 * spliced in, and stores it back through the option. It then compares the field's preferred width
 * with its current width and enlarges the window by the difference, so the window only grows and
 * never shrinks.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JTextField;

/**
 * Inserts the key of the given entry into the option's text field at the caret, and widens the
 * enclosing window if the new text no longer fits.
 */
class InsertEntryListener implements ActionListener {
    final AssemblyOptions$12 owner;

    InsertEntryListener(final AssemblyOptions$12 owner, final Map.Entry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    public void actionPerformed(ActionEvent e) {
        String value = (String)owner.val$a.getValue();
        String insertMe = (String)entry.getKey();
        int caretPos = ((JTextField)owner.val$a.getComponent()).getCaretPosition();
        // Clamps the caret into the range 0 to the text length, so that the substring calls below
        // cannot go out of bounds.
        if(caretPos < 0) {
            caretPos = 0;
        }
        if(caretPos > value.length()) {
            caretPos = value.length();
        }
        // Adds a space on each side where a name character touches the key, so the key does not
        // merge with neighbouring text; for example, with text "ab", caret 2 and key "X", the
        // result is "ab X".
        if(caretPos > 0 && AssemblyOptions.isNameCharacter(value.charAt(caretPos - 1))) {
            insertMe = ' ' + insertMe;
        }
        if(caretPos < value.length() && AssemblyOptions.isNameCharacter(value.charAt(caretPos))) {
            insertMe += ' ';
        }
        String beginning = value.substring(0, caretPos);
        String ending = value.substring(caretPos);
        String newvalue = beginning + insertMe + ending;
        owner.val$a.setValue(newvalue);
        // Adds a 15-pixel margin to the preferred width of the new text; a positive difference
        // from the field's current width is the amount the window grows.
        int newPreferredWidth = AssemblyOptions.getPreferredWidth((String)owner.val$a.getValue()) + 15;
        int fromCurrent = newPreferredWidth - ((JTextField)owner.val$a.getComponent()).getSize().width;
        if(fromCurrent > 0) {
            // Takes the root pane's parent as the enclosing window and keeps it on screen after
            // resizing it.
            Container wizFrame = ((JTextField)owner.val$a.getComponent()).getRootPane().getParent();
            wizFrame.setSize(wizFrame.getWidth() + fromCurrent, wizFrame.getHeight());
            GuiUtilities.ensureWindowIsOnScreen((Window)wizFrame);
        }
    }

    private final Map.Entry entry;
}
