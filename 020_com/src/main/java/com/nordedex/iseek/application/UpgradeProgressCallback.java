/*
 * Tracks progress of a document upgrade run as retrieval results arrive. Each annotated document
 * raises a counter and updates the progress frame's message and fraction. The callback pauses
 * while free memory is low. Plain PluginDocument results are ignored and are not counted.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Map;

import unnamed.DebugLog;

class UpgradeProgressCallback extends RetrieveCallback {
    int upgradedCount = 0;
    final int totalCount;
    final String baseMessage;
    final ProgressFrame progressFrame;
    UpgradeProgressCallback(ISeekServices.DocumentUpgrader whose, int totalCount, String baseMessage,
                                   ProgressFrame progressFrame) {

        super();
        owner = whose;
        this.totalCount = totalCount;
        this.baseMessage = baseMessage;
        this.progressFrame = progressFrame;
    }
    final ISeekServices.DocumentUpgrader owner;

    protected void _add(PluginDocument document, Map<String, Object> searchCriteria) {
    }
    

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchCriteria) {
        upgradedCount++;
        // Logs on the 1st, 101st, 201st document and so on, rather than for every document.
        if (upgradedCount % 100 == 1) {
            DebugLog.info("Upgraded " + upgradedCount + " of " + totalCount + " documents");
        }
        double progress = ((double) upgradedCount)/totalCount;
        // Capped just below 1, so these updates never show the frame as finished; for example, 500
        // of 500 gives 1.0, which is shown as 0.999.
        progress = progress >= 0.999 ? 0.999 : progress;
        final int LOW_MEMORY_MIN = 300;
        String message = baseMessage + "<br>Status: Upgraded " + upgradedCount + " of " + totalCount + " documents.";
        // Blocks the retrieval thread in 5-second sleeps until at least 300 MB is free, and shows
        // a pause note in the frame meanwhile.
        while (SystemUtilities.isAvailableMemoryLessThan(LOW_MEMORY_MIN)) {
            DebugLog.warning("Waiting for at least " + LOW_MEMORY_MIN + "MB free memory to continue document upgrading...");
            progressFrame.setMessage(message + "<br>Running low on memory, so pausing upgrade until more memory is available...");
            ThreadUtilities.sleep(5000);
        }
        progressFrame.setMessage(message);
        progressFrame.setProgress(progress);
    }
}
