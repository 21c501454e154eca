/*
 * Defines the menu action that opens the new-sequence dialog: its options put it under the
 * Sequence main menu with a menu-mask plus N shortcut, and running it builds and shows the dialog
 * on the Swing event thread.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

class NewSequenceAction extends DocumentAction {
    /**
     * Needed to create the dialog, which is an inner class of the plugin.
     */
    final NewSequencePlugin plugin;

    NewSequenceAction(NewSequencePlugin plugin) {
        this.plugin = plugin;
    }

    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions("New Sequence...",
                "Create a new sequence by pasting or typing the residues in",
                StandardIcons.nucleotide.getIcons(),
                null,
                GeneiousActionOptions.MainMenu.Sequence,
                false,
                false,
                null,
                true,
                0.05).
                setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_N, GuiUtilities.MENU_MASK));
    }

    public String getHelp() {
        return null;
    }

    public void actionPerformed(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        // Dialog creation is deferred to the event dispatch thread whatever thread calls this; the
        // passed documents are not used.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The main frame owns the dialog, which centres itself on it.
                plugin.new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true);
            }
        });
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No selection signatures, so the action is offered without depending on any document
        // selection.
        return new DocumentSelectionSignature[0];
    }
}
