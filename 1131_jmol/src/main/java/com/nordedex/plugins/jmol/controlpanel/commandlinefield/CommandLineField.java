/*
 * A Swing search field for typing script commands, with its saved history keyed by the document's
 * URN. Enter, or the panel's Go button through getEnterAction, reads the text and creates a
 * CommandRunner that clears the field and waits for the outcome. It then attaches a status
 * listener and sends the command to the writer. The drop-down shows fixed select entries around up
 * to 20 recent history items.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.components.HistorySearchField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.StatusScriptListener;
import com.nordedex.plugins.jmol.controlpanel.SelectDictionary;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

class CommandLineField extends HistorySearchField {
    private static final String WATERMARK = "Enter command";

    private final Action enterAction;

    CommandLineField(AnnotatedPluginDocument doc, final Runnable toRunOnSuccessfulCommand, final ScriptWriter writer) {
        super("jmol_" + doc.getURN(), WATERMARK);

        enterAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The text is read here, before CommandRunner clears the field, so the command
                // itself is kept.
                String command = getText();

                // The runner is created before sendCommand, so its notification listener is
                // already registered when the command goes out.
                new CommandRunner(CommandLineField.this, toRunOnSuccessfulCommand, writer, command);

                StatusScriptListener.attachStatusListener("Executing command \"" + command + "\"...", command, writer);

                writer.sendCommand(command);
            }
        };
        // The key binding fires while the field or any of its descendants has focus. It uses the
        // same action that the Go button triggers.
        registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    Action getEnterAction() {
        return enterAction;
    }

    public void setText(String text) {
        // A human-readable select entry chosen from the list is replaced by its translation from
        // the combined select lists before it is shown.
        if (humanReadableSelects.isHumanReadable(text)) {
            text = humanReadableSelects.translate(text);
        }
        System.out.println(text);
        super.setText(text);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(180, super.getPreferredSize().height);
    }

    /**
     * The order is general selects first, then recent history framed by separators, then the other
     * selects.
     */
    protected Vector<?> getHistoryContents(String searchText) {
        Vector<Object> contents = new Vector<Object>();
        contents.addAll(generalSelects.getEntries());
        contents.addAll(getRecentHistoryContents(searchText));
        contents.addAll(otherSelects.getEntries());
        return contents;
    }

    private Vector<?> getRecentHistoryContents(String searchText) {
        final Vector historyContents = super.getHistoryContents(searchText);
        Vector<Object> contents = new Vector<Object>();
        if (!historyContents.isEmpty()) {
            contents.add(new JSeparator());
            // At most 20 history items are shown. An empty history adds nothing, not even the
            // separators.
            contents.addAll(historyContents.subList(0, Math.min(historyContents.size(), 20)));
            contents.add(new JSeparator());
        }
        return contents;
    }

    protected boolean shouldSave(String str) {
        // Text that matches a human-readable select entry is not saved, so the fixed lists are not
        // repeated in the history.
        return super.shouldSave(str.length()) && !humanReadableSelects.contains(str);
    }

    private static final SelectList generalSelects = new SelectList(SelectDictionary.GENERAL_SELECTS);
    private static final SelectList otherSelects = new SelectList(SelectDictionary.OTHER_SELECTS);
    /**
     * This merges both lists' dictionaries for lookup and translation. All three lists are static,
     * so every field shares them.
     */
    private static final SelectList humanReadableSelects = new SelectList(generalSelects, otherSelects);

    static HistorySearchField.DictionaryEntry createDictionaryEntry(String line) {
        return new HistorySearchField.DictionaryEntry(line, Long.MAX_VALUE);
    }
}
