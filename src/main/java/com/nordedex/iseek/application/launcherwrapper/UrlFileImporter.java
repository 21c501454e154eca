/*
 * Downloads a URL through UrlImportThread and hands the downloaded temporary file to
 * FileImporterManager for import.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.fileimport.UrlImportThread;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;

class UrlFileImporter extends UrlImportThread {
    final UrlOpenListener listener;

    /**
     * UrlOpenListener passes a null drop event when the URL comes from a link.
     */
    UrlFileImporter(UrlOpenListener listener, DropTargetDropEvent dropEvent, URL url) {
        super(dropEvent, url);
        this.listener = listener;
    }

    @Override
    protected void onDownloaded(File tempFile) {
        FileImporterManager.handleOpenedFile(tempFile);
    }
}
