/*
 * Background thread that applies a file data storage change through the web service accessor while
 * its progress frame shows indeterminate progress. A DatabaseServiceException is passed to
 * ExceptionReporter rather than thrown, and the frame is then marked complete.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ExceptionReporter;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceAccessor;

class FileDataStorageChangeThread extends Thread {
    final ProgressFrame progressFrame;
    final boolean onServerFileSystem;
    final boolean skipConversion;
    final ChangeFileDataStorageAction owner;

    FileDataStorageChangeThread(ChangeFileDataStorageAction owner, String name, ProgressFrame progressFrame, boolean onServerFileSystem, boolean skipConversion) {
        super(name);
        this.owner = owner;
        this.progressFrame = progressFrame;
        this.onServerFileSystem = onServerFileSystem;
        this.skipConversion = skipConversion;
    }

    @Override
    public void run() {
        progressFrame.setIndeterminateProgress();
        try {
            ((WebServiceAccessor)owner.accessor).setFileDataStorage(onServerFileSystem, skipConversion);
        } catch (DatabaseServiceException e1) {
            ExceptionReporter.reportError("An error has occurred: "+e1.getMessage(), e1);
        }
        // Reached both after success and after a caught DatabaseServiceException, so the progress
        // frame closes in either case.
        progressFrame.setComplete();
    }
}
