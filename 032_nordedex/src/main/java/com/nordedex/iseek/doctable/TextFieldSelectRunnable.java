/*
 * Focuses a cell editor's text field and registers a listener that ends the edit on permanent
 * focus loss. It then selects the text so typing replaces it.
 */
package com.nordedex.iseek.doctable;

@SuppressWarnings("CanBeFinal")
class TextFieldSelectRunnable implements Runnable {
    final TextCellEditorRunner textEditor;

    TextFieldSelectRunnable(TextCellEditorRunner textEditor) {
        this.textEditor = textEditor;
    }

    public void run() {
        textEditor.textField.requestFocusInWindow();
        textEditor.textField.addFocusListener(new TextFieldFocusLostListener(this));

        textEditor.textField.setSelectionStart(0);
        String s = textEditor.textField.getText();
        int selectionEnd = s.length();
        // In the name column a trailing " (reversed)" suffix is left unselected, so "abc
        // (reversed)" selects only "abc" and typing keeps the suffix.
        if (textEditor.isTheNameColumn) {
            if (s.endsWith(" (reversed)")) {
                selectionEnd -= " (reversed)".length();
            }
        }
        textEditor.textField.setSelectionEnd(selectionEnd);
        textEditor.textField.repaint();
    }
}
