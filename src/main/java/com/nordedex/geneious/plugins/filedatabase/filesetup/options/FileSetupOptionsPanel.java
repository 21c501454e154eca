/*
 * Setup panel used inside the options page, which stays on an empty placeholder until setup is
 * started. startPerformingSetup sets the flag that lets setInternalPanel defer to the normal
 * FileSetupPanel behaviour, and downloads start at once.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup.options;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupInternalPanel;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupOwner;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupPanel;

import org.virion.jam.util.SimpleListener;

public class FileSetupOptionsPanel extends FileSetupPanel {

    private FileSetupInternalPanel emptyPanel;

    public FileSetupOptionsPanel(FileSetupOwner owner, FileDatabase fileDatabase) {
        // Passes a listener that ignores display changes.
        super(owner, fileDatabase, new SimpleListener(){
            public void objectChanged() {
            }
        }, false);
        // Blank placeholder shown while no setup is running.
        emptyPanel = new FileSetupInternalPanel(this, fileDatabase.getPath()){};
    }

    private boolean performingSetup = false;
    
    void startPerformingSetup() {
        performingSetup = true;
        // The flag must be set before geneiousDoes, so any setInternalPanel call it triggers shows
        // the real setup panels instead of the placeholder.
        geneiousDoes();
    }

    @Override
    public boolean shouldStartDownloadingImmediately() {
        return true;
    }

    @Override
    public void setInternalPanel() {
        if(performingSetup) {
            super.setInternalPanel();
        }
        else {
            // Show an empty placeholder panel until setup starts
            FileSetupInternalPanel internalPanel = getInternalPanel();
            // Swaps in the placeholder only when it is not already showing.
            if(internalPanel != emptyPanel) {
                changeInternalPanel(internalPanel, emptyPanel);
            }
        }
    }
}
