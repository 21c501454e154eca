/*
 * Runs on its own thread: it downloads the URL into a temporary file, passes the file to
 * onDownloaded, and then reports success or failure to the drop event. A download error shows a
 * dialog and reports the drop as failed. The temporary directory is logged at the end whether the
 * download worked or not.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class UrlImportThread extends Thread {

    private final DropTargetDropEvent dropEvent;
    private final URL url;

    /**
     * dropEvent may be null, in which case no drop status is reported; the thread's name includes
     * the URL.
     */
    public UrlImportThread(DropTargetDropEvent dropEvent, URL url) {
        super("Download and import from URL: " + url);
        this.dropEvent = dropEvent;
        this.url = url;
    }

    @Override
    public void run() {
        //download the url to a file, import it
        File file = null;

        TempFileDownloader tmpDownloader = null;
        try {
            tmpDownloader = new TempFileDownloader();
            file = tmpDownloader.download(url);
        } catch (IOException e) {
            Dialogs.showMessageDialog("<html><b>Failed to import file from URL.</b><br><br>" +
                    "Reason: " + e.getMessage() + "<br><br>" +
                    "Make sure you copy/drag a URL which points to a file. URL: " + url, "Download Failed");
        }
        if(file != null) {
            onDownloaded(file);
            // The drop is reported as successful only after onDownloaded returns.
            if(dropEvent != null) {
                dropEvent.dropComplete(true);
            }
        }
        else if(dropEvent != null) {
            dropEvent.dropComplete(false);
        }
        // Logs "-" when the downloader could not be created.
        ActivityLog.log("Download and import complete for "+(tmpDownloader != null ? tmpDownloader.getTempDir() : "-"));
    }

    /**
     * Called on this download thread, not the Swing event thread, with the downloaded file.
     */
    protected abstract void onDownloaded(File file);
}
