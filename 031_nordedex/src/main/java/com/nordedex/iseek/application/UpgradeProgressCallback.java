/*
 * Receives each upgraded document from a retrieval and turns the running count into a log line, a
 * progress-frame message and a progress fraction. It holds the calling thread inside _add while
 * available memory stays low, which blocks whatever thread delivers the documents.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Map;

import unnamed.Log;

/**
     * Callback that reports document upgrade progress, pausing while memory is low
     */
    class UpgradeProgressCallback extends RetrieveCallback {
        /**
         * Counts annotated documents only; the plain PluginDocument overload leaves the count
         * untouched.
         */
        int count = 0;
        final int total;
        final String baseMessage;
        final ProgressFrame progressFrame;

        final ISeekServices$2 owner;

        UpgradeProgressCallback(ISeekServices$2 owner, int total, String baseMessage, ProgressFrame progressFrame) {
            this.owner = owner;
            this.total = total;
            this.baseMessage = baseMessage;
            this.progressFrame = progressFrame;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchCriteria) {
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchCriteria) {
            count++;
            // Logs the 1st, 101st, 201st document and so on, giving one line per hundred.
            if(count % 100 == 1) {
                Log.info("Upgraded " + count + " of " + total + " documents");
            }

            // Keep the progress just below complete.
            double progression = count / (double) total;
            // Capped just below one so the bar never shows completion from here. With a total of
            // 500, the 500th document gives 1.0, which is shown as 0.999. A total of zero gives
            // infinity, which is capped the same way.
            if(progression >= 0.999) {
                progression = 0.999;
            }
            // Pause while less than 300MB of memory is available.
            int lowerBound = 300;
            String fullMessage = baseMessage + "<br>Status: Upgraded " + count + " of " + total + " documents.";
            // Rechecks every 5000 ms until at least 300 MB are free, showing the pause in the
            // frame meanwhile. The normal message replaces it once memory recovers.
            while(SystemUtilities.isAvailableMemoryLessThan(lowerBound)) {
                Log.warning("Waiting for at least " + lowerBound + "MB free memory to continue document upgrading...");
                progressFrame.setMessage(fullMessage + "<br>Running low on memory, so pausing upgrade until more memory is available...");
                ThreadUtilities.sleep(5000);
            }
            progressFrame.setMessage(fullMessage);
            progressFrame.setProgress(progression);
        }
    }
