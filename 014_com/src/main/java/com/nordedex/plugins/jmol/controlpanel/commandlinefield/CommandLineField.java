/*
 * Provides a search-style command box for one structure document, whose history key is built from
 * the document URN. Enter, or the Go button through getEnterAction, starts a CommandExecutor,
 * posts a status message and writes the text to the script writer. Its popup lists the general
 * selects, then up to 20 recent commands between separators, then the other selects. Readable
 * select names typed or picked are replaced by their script, and those scripts are never saved to
 * history. Editing is allowed only under a pro licence.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.components.HistorySearchField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.jmol.ExecutionCompletedListener;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.controlpanel.HumanReadableSelects;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.virion.jam.util.SimpleListener;

class CommandLineField extends HistorySearchField {

    private final Action enterAction;
    private static final String WATERMARK = "Enter command";

    CommandLineField(AnnotatedPluginDocument doc, final ScriptWriter scriptWriter) {
        super("jmol_" + doc.getURN(), WATERMARK);
        enterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The executor registers its listener before the write, so notices produced by
                // this write are not missed.
                String command = getText();
                new CommandExecutor(CommandLineField.this, scriptWriter, command);
                ExecutionCompletedListener.addStatusListener("Executing command \"" + command + "\"...", command, scriptWriter);
                scriptWriter.write(command);
            }
        };
        // Bound for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Enter fires while focus is on this
        // field or any component inside it.
        registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        addLicenseListener();
    }

    Action getEnterAction() {
        return enterAction;
    }

    private void addLicenseListener() {
        SimpleListener l = new SimpleListener() {
            public void objectChanged() {
                setEnabled(License.isProVersion());
                setWatermark(License.proOnlyName(WATERMARK));
            }
        };
        License.addLicenseTypeChangeListener(l);
        // Called once straight away so the enabled state and watermark match the current licence
        // before any change notice arrives.
        l.objectChanged();
    }

    @Override
    public void setText(String text) {
        // A readable select name is swapped for its script; any other text passes through
        // unchanged.
        if (humanReadableSelects.hasKey(text)) {
            text = humanReadableSelects.getScript(text);
        }
        System.out.println(text);
        super.setText(text);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width is fixed at 180 pixels; only the height follows the parent's preferred size.
        return new Dimension(180, super.getPreferredSize().height);
    }

    @Override
    protected Vector getHistoryContents(String filter) {
        Vector<Object> allHistory = new Vector<Object>();
        allHistory.addAll(generalSelects.getEntries());
        allHistory.addAll(getRecentHistoryContents(filter));
        allHistory.addAll(otherSelects.getEntries());
        return allHistory;
    }

    private Vector getRecentHistoryContents(String filter) {
        Vector allHistory = super.getHistoryContents(filter);
        Vector<Object> combined = new Vector<Object>();
        if (!allHistory.isEmpty()) {
            // With 35 stored matches the result is a separator, the first 20 matches and a
            // separator, 22 items in all; with none it is empty and no separators are added.
            int maxRecentSearches = 20;
            combined.add(new JSeparator());
            combined.addAll(allHistory.subList(0, Math.min(allHistory.size(), maxRecentSearches)));
            combined.add(new JSeparator());
        }
        return combined;
    }

    @Override
    protected boolean shouldSave(String textInField) {
        // Texts that are scripts of a readable select are not kept as recent history, since the
        // dictionaries already list them.
        return super.shouldSave(textInField) && !humanReadableSelects.hasValue(textInField);
    }

    /**
     * Static initialisers run in textual order, so humanReadableSelects must stay below the two
     * dictionaries it merges or it would receive nulls.
     */
    private static final CommandDictionary generalSelects = new CommandDictionary(HumanReadableSelects.GENERAL_SELECTS);
    private static final CommandDictionary otherSelects = new CommandDictionary(HumanReadableSelects.OTHER_SELECTS);
    private static final CommandDictionary humanReadableSelects = new CommandDictionary(generalSelects, otherSelects);

    static DictionaryEntry createDictionaryEntry(String key) {
        return new DictionaryEntry(key, Long.MAX_VALUE);
    }
}
