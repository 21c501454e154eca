/*
 * Base thread for launch pipe messages: subclasses implement listen, which run calls, and pass
 * each message to handleMessage. Only messages starting with "OpenFile:" are acted on.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;

import java.io.File;

public abstract class PipeMessageThread extends Thread {
    protected void handleMessage(String incoming) {
        if(incoming.startsWith("OpenFile:")) {
            // Example: "OpenFile:/tmp/reads.fa" gives the path "/tmp/reads.fa".
            String filePath = incoming.substring("OpenFile:".length());
            // Links with this scheme go to the URL handler. Any other path must exist, or an error
            // dialog is shown.
            if(filePath.startsWith("geneious://")) {
                GeneiousUrlHandler.open(filePath);
            } else {
                File theFile = new File(filePath);
                if(theFile.exists()) {
                    FileImporterManager.handleOpenedFile(theFile);
                } else {
                    Dialogs.showMessageDialog("Could not open file because it could not be found:\n" + filePath, "Failed To Open", null, Dialogs.DialogIcon.ERROR);
                }
            }
        }
    }

    protected abstract void listen();

    @Override
    public void run() {
        listen();
    }
}
