/*
 * Background thread that writes the "groupForNewFolders" server setting while its progress frame
 * shows indeterminate progress. A DatabaseServiceException is passed to ExceptionReporter, and the
 * frame is then marked complete.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ExceptionReporter;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

class FolderGroupChangeThread extends Thread {
    final ProgressFrame progressFrame;
    final ServerDatabaseService.NewFolderGroupOption folderGroupOption;
    final ChangeNewFolderGroupAction owner;

    FolderGroupChangeThread(ChangeNewFolderGroupAction owner, String name, ProgressFrame progressFrame, ServerDatabaseService.NewFolderGroupOption folderGroupOption) {
        super(name);
        this.owner = owner;
        this.progressFrame = progressFrame;
        this.folderGroupOption = folderGroupOption;
    }

    @Override
    public void run() {
        progressFrame.setIndeterminateProgress();
        try {
            // Stores the enum constant's name(), the string that ChangeNewFolderGroupAction reads
            // back through getFromName.
            owner.accessor.setSetting("groupForNewFolders", folderGroupOption.name());
        } catch (DatabaseServiceException e1) {
            ExceptionReporter.reportError("An error has occurred: "+e1.getMessage(), e1);
        }
        progressFrame.setComplete();
    }
}
