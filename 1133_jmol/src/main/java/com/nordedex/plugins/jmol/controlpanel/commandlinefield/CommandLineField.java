/*
 * Provides a history-backed text field that acts as a Jmol command line. Pressing Enter reads the
 * text, creates a CommandSubmission that clears the field and waits on the writer for this
 * command's outcome, reports the command's status, then passes the command to the ScriptWriter.
 * The completion popup shows the basic select entries first, then up to twenty recent history
 * entries between separators, then the full select list. Text that matches a human-readable key is
 * swapped for its mapped expression, and words that are mapped values are never saved to history.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.components.HistorySearchField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.jmol.ScriptStatus;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.controlpanel.SelectExpressions;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * An autocompletion text field for Jmol's command language
 */
class CommandLineField extends HistorySearchField {

    private static final String WATERMARK = "Enter command";
    private final Action enterAction;

    CommandLineField(final AnnotatedPluginDocument doc, final Runnable toRunOnSuccessfulCommand, final ScriptWriter writer) {
        super("jmol_" + doc.getURN(), WATERMARK);
        enterAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String command = getText();
                // The text is read into command before this line because the submission clears the
                // field; the submission also registers its listener before runCommand, so it can
                // see this command's STARTED and COMPLETED notifications.
                new CommandSubmission(CommandLineField.this, toRunOnSuccessfulCommand, writer, command);
                ScriptStatus.report("Executing command \"" + command + "\"...", command, writer);
                writer.runCommand(command);
            }
        };
        // The binding fires while focus is in this field or any component inside it.
        registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Exposes the same action the Enter key runs, so a command can be submitted without the
     * keystroke.
     */
    Action getEnterAction() {
        return enterAction;
    }

    /**
     * Replace human readable pseudo-code with the corresponding Jmol expression, if it exists
     * @param s human readable text, possibly with a corresponding Jmol expression. See {@link SelectExpressions}
     */
    @Override
    public void setText(String s) {
        // Only an exact key match is replaced; any other text, including partial matches, passes
        // through unchanged.
        if(humanReadableSelects.hasKey(s)){
            s = humanReadableSelects.lookup(s);
        }
        System.out.println(s);
        super.setText(s);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width is fixed at 180 pixels whatever the content, while the height still comes from the
        // superclass.
        return new Dimension(180, super.getPreferredSize().height);
    }

    @Override
    protected Vector<?> getHistoryContents(String text) {
        Vector dict = new Vector();
        dict.addAll(generalSelects.getDictionaryEntries());
        dict.addAll(getRecentHistoryContents(text));
        dict.addAll(otherSelects.getDictionaryEntries());
        return dict;
    }

    private Vector<?> getRecentHistoryContents(String text) {
        Vector historyContents = super.getHistoryContents(text);
        Vector result = new Vector();
        if(!historyContents.isEmpty()) {
            result.add(new JSeparator());
            // Separators are added only when there is history, so an empty history leaves no stray
            // separators; with 35 matches only the first 20 are kept.
            result.addAll(historyContents.subList(0, Math.min(historyContents.size(), 20)));
            result.add(new JSeparator());
        }
        return result;
    }

    protected boolean shouldSave(String w){
        // In addition to the superclass length check, any word that is a value in the merged
        // dictionary is rejected, so expanded select expressions stay out of the recent history.
        return super.shouldSave(w.length()) && !humanReadableSelects.hasValue(w);
    }

    /**
     * These dictionaries are static, so every field instance shares them.
     */
    private static final SelectDictionary generalSelects = new SelectDictionary(SelectExpressions.BASIC_SELECTS);
    private static final SelectDictionary otherSelects = new SelectDictionary(SelectExpressions.ALL_SELECTS);

    /**
     * Declared after the two dictionaries it merges because static fields initialise in textual
     * order.
     */
    private static final SelectDictionary humanReadableSelects = new SelectDictionary(generalSelects, otherSelects);

    static HistorySearchField.DictionaryEntry createDictionaryEntry(String key) {
        return new HistorySearchField.DictionaryEntry(key, Long.MAX_VALUE);
    }
}
