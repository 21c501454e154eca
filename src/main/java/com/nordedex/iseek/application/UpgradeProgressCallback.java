/*
 * Tracks document upgrades reported through a retrieve callback, updating a progress frame and the
 * application log as each annotated document arrives. Each call also holds the calling thread
 * while free memory is low, which delays whatever code delivers the next document.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Map;

class UpgradeProgressCallback extends RetrieveCallback {
    /**
     * Counts only annotated documents; plain documents passed to the other _add are ignored.
     */
    int documentsUpgraded = 0;
    final int totalDocuments;
    final String statusPrefix;
    final ProgressFrame progressFrame;

    UpgradeProgressCallback(int totalDocuments, String statusPrefix, ProgressFrame progressFrame) {
        this.totalDocuments = totalDocuments;
        this.statusPrefix = statusPrefix;
        this.progressFrame = progressFrame;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // Plain documents are not counted as upgraded
    }

    protected void _add(final AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        documentsUpgraded++;
        // Logs at the 1st, 101st, 201st document and so on.
        if(documentsUpgraded % 100 == 1) {
            ApplicationLog.info("Upgraded " + documentsUpgraded + " of " + totalDocuments + " documents");
        }
        double progress = documentsUpgraded/(double)totalDocuments;
        // Capped so this callback never shows the frame as complete; for example, 400 of 400 gives
        // 1.0, which is shown as 0.999.
        if(progress >= 0.999) {
            progress = 0.999;
        }
        int MINIMUM_FREE_MEMORY_TO_WAIT_MB = 300;
        String message = statusPrefix + "<br>Status: Upgraded " + documentsUpgraded + " of " + totalDocuments + " documents.";
        // Sleeps five seconds at a time until at least 300 MB are free, showing a pause notice in
        // the meantime.
        while(SystemUtilities.isAvailableMemoryLessThan(MINIMUM_FREE_MEMORY_TO_WAIT_MB)) {
            ApplicationLog.warn("Waiting for at least " + MINIMUM_FREE_MEMORY_TO_WAIT_MB + "MB free memory to continue document upgrading...");
            progressFrame.setMessage(message + "<br>Running low on memory, so pausing upgrade until more memory is available...");
            ThreadUtilities.sleep(5000L);
        }
        progressFrame.setMessage(message);
        progressFrame.setProgress(progress);
    }
}
