/*
 * Carries out the storage switch on its own thread while a progress frame shows activity. It sets
 * the frame to indeterminate progress and asks the web service client to change storage using the
 * chosen location and the skip flag. Afterwards it marks the frame complete.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.q;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceClient;

class FileDataStorageChangeThread extends Thread {
    final ProgressFrame progressFrame;
    final boolean onServerFileSystem;
    final Options.BooleanOption skipConversionOption;
    /**
     * The action is kept only to reach its accessor.
     */
    final FileDataStorageAction action;

    FileDataStorageChangeThread(FileDataStorageAction action, String name, ProgressFrame progressFrame, boolean onServerFileSystem, Options.BooleanOption skipConversionOption) {
        super(name);
        this.action = action;
        this.progressFrame = progressFrame;
        this.onServerFileSystem = onServerFileSystem;
        this.skipConversionOption = skipConversionOption;
    }

    @Override
    public void run() {
        this.progressFrame.setIndeterminateProgress();
        // The skip flag is read from the option at this point, not when the thread is built.
        try {
            ((WebServiceClient)action.accessor).changeFileDataStorage(onServerFileSystem, skipConversionOption.getValue().booleanValue());
        } catch (DatabaseServiceException e1) {
            // The exception goes to q.a with its message and is not rethrown, so run carries on to
            // the next step.
            q.a("An error has occurred: " + e1.getMessage(), e1);
        }
        // This is reached after a successful change and after a caught DatabaseServiceException,
        // so the frame is completed in both of those cases.
        this.progressFrame.setComplete();
    }
}
