/*
 * Toolbar or menu action whose handler starts an ExtractDomainsThread; that thread reads document
 * and selectedEntries back from this action, and treats an empty selectedEntries list as meaning
 * every domain entry of the document.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.KeyStroke;

class ExtractDomainsAction extends GeneiousAction {

    final List selectedEntries;
    final PfamSequenceDocument document;
    ExtractDomainsAction(PfamSequenceDocument document, String label, String description, Icons icon, GeneiousActionOptions.Category category, GeneiousActionOptions.MainMenu parentMenu, boolean toolBar, boolean active, KeyStroke keyStroke, List selectedEntries) {
        super(label, description, icon, category, parentMenu, toolBar, active, keyStroke);
        this.document = document;
        this.selectedEntries = selectedEntries;
    }

    /**
     * Swing calls this on the event dispatch thread, so the database search is handed to a new
     * thread instead of blocking the interface.
     */
    public void actionPerformed(ActionEvent e) {
        ExtractDomainsThread thread = new ExtractDomainsThread(this, "Extract pfam domains");
        thread.start();
    }

}
