/*
 * Provides the per-document text field where Jmol script commands are typed and run. Pressing
 * Enter, or firing the action returned by getEnterAction, reads the text and creates a
 * CommandRunner, which clears the field and listens for the result. It then attaches a progress
 * waiter and sends the text to the script runner. The dropdown lists the general select entries,
 * then up to 20 recent history entries between separators, then the other select entries. Select
 * commands are listed in human-readable form, are turned back into script text when chosen, and
 * are kept out of saved history.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.components.HistorySearchField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.ScriptCompletionWaiter;
import com.nordedex.plugins.jmol.controlpanel.SelectCommands;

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
    
    CommandLineField(final AnnotatedPluginDocument document, final Runnable toRunOnSuccessfulCommand, final JmolScriptRunner writer) {

        // The history key is "jmol_" plus the document URN, so each document keeps its own command
        // history.
        super("jmol_" + document.getURN(), WATERMARK);

        enterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent arg0) {
                // The text must be read here because the CommandRunner constructor empties the
                // field.
                final String command = getText();
                // The runner registers its listener before executeScript is called, so it is
                // already listening when the STARTED and COMPLETED notifications for this command
                // arrive.
                new CommandRunner(CommandLineField.this, toRunOnSuccessfulCommand, writer, command);
                ScriptCompletionWaiter.attach("Executing command \"" + command + "\"...", command, writer);
                writer.executeScript(command);
            }
        };

        //Make enter executes the action
        registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Exposed so that CommandLinePanel can attach the same action to its Go button that Enter
     * triggers.
     */
    Action getEnterAction() {
        return enterAction;
    }

    public void setText(String t) {
               
    	/*
    	 *  this means that the user has selected the command from the history, so we 
    	 *  replace the text appropriately - we need to do this because the stored history
    	 *  is the human-readable version
    	 */
    	if (humanReadableSelects.isHumanReadable(t)) {
    		t = humanReadableSelects.getCommand(t);
    	}    		          
        System.out.println(t);
        
    	super.setText(t);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        // The width is fixed at 180 pixels whatever the content; only the height comes from the
        // superclass.
        return new Dimension(180, prefSize.height);
    }

    @Override
    protected Vector<?> getHistoryContents(String enteredValue) {
        // The order built here is the order shown in the dropdown: general selects, recent
        // history, other selects.
        Vector<Object> contents = new Vector<Object>();
        contents.addAll(generalSelects.getDictionaryEntries());
        contents.addAll(getRecentHistoryContents(enteredValue));
        contents.addAll(otherSelects.getDictionaryEntries());

        return contents;
    }

	private Vector<?> getRecentHistoryContents(String value) {
		Vector<?> history = super.getHistoryContents(value);
        Vector<Object> recentHistory = new Vector<Object>();
        // When there is no history, nothing is added, not even the separators.
        if(!history.isEmpty()) {
            recentHistory.add(new JSeparator());            
            // For example, 35 stored entries give the first 20 with a separator before and after
            // them, 22 items in all.
            recentHistory.addAll(history.subList(0, Math.min(history.size(), 20)));
            recentHistory.add(new JSeparator());
        }
		return recentHistory;
	}
    
    //we override the save method so that we don't save the select commands (which we have listed in popular queries menu)
    protected boolean shouldSave(String word) {
    	// A word is saved only if it passes the superclass length check and is not one of the
    	// known select commands.
    	return super.shouldSave(word.length()) && !humanReadableSelects.isSelectCommand(word);
    }
    
    
    private static final SelectCommandList generalSelects = new SelectCommandList(SelectCommands.GENERAL_SELECTS);
    private static final SelectCommandList otherSelects = new SelectCommandList(SelectCommands.OTHER_SELECTS);

    /**
     * Combines both lists so that one lookup can recognise and translate any select command,
     * general or other.
     */
    private static final SelectCommandList humanReadableSelects = new SelectCommandList(generalSelects, otherSelects);
    
    static HistorySearchField.DictionaryEntry createDictionaryEntry(String term) {
        return new HistorySearchField.DictionaryEntry(term, Long.MAX_VALUE);
    }
}
