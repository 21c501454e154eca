/*
 * Replaces a cloud summary document with the full document downloaded from the cloud, and picks
 * the summary documents out of a set of documents. downloadAndAdd splits its progress into two
 * equal halves: the download, then finalizeDownloadFromSummary. That second step works differently
 * for a cloud folder destination than for any other. Failures are shown as dialogs where the code
 * provides one, and the result is then an empty list.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DialogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudSummaryDocumentDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudSummaryDocumentDownloader.class);

    private CloudSummaryDocumentDownloader() {} // Prevent instantiation

    public static List<AnnotatedPluginDocument> downloadAndAdd(GeneiousCloudSummaryDocument summaryDocument, AnnotatedPluginDocument summaryApd, WritableDatabaseService destination, ProgressListener progressListener) {
        try {
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
            compositeProgress.beginSubtask("Downloading document");
            AnnotatedPluginDocument newDoc;
            try {
                // A DocumentOperationException shows a dialog and returns an empty list. A null
                // download returns an empty list with no dialog.
                newDoc = CloudApiUtilities.getDocument(summaryDocument.getId(), true, compositeProgress);
            }
            catch(DocumentOperationException e) {
                DialogUtils.showFailedToDownloadDialog(e.getMessage());
                return Collections.emptyList();
            }
            if(newDoc == null) {
                return Collections.emptyList();
            }
            newDoc.setDatabase(destination);
            CloudApiUtilities.stripReferences(newDoc);
            compositeProgress.beginSubtask("Finalizing document");
            newDoc = finalizeDownloadFromSummary(summaryApd, newDoc, destination, compositeProgress);
            return Collections.singletonList(newDoc);
        } catch (ApiException e) {
            // An ApiException shows the offline warning only when the plugin is offline; otherwise
            // it returns an empty list silently.
            if (GeneiousCloudServiceStateManager.isOffline()) {
                DialogUtils.showOfflineModeWarningDialog();
            }
        } catch (DatabaseServiceException e) {
            DialogUtils.showFailedToDownloadDialog(e.getMessage());
        }
        return Collections.emptyList();
    }


    /**
     * In a cloud folder the download is saved in place, taking 95% of the progress, and live views
     * are then told the summary was replaced. In any other destination a copy is added, taking
     * 80%, and the summary is removed, taking 20%.
     */
    private static AnnotatedPluginDocument finalizeDownloadFromSummary(AnnotatedPluginDocument summaryDocument, AnnotatedPluginDocument downloadedDocument, WritableDatabaseService destination, ProgressListener progressListener) throws DatabaseServiceException {
        if(destination instanceof CloudDatabaseService) {
            CompositeProgressListener compositeForReplacing = new CompositeProgressListener(progressListener, new double[]{0.95, 0.05});
            compositeForReplacing.beginSubtask();
            downloadedDocument.saveDocument();
            compositeForReplacing.beginSubtask();
            CloudDatabaseService cloudFolder = (CloudDatabaseService)destination;
            // The removal and the addition go out as two separate changes because documentsChanged
            // delivers additions before removals. Splitting them lets callbacks drop the summary
            // before they receive the full document.
            FolderDocumentsChange remove = new FolderDocumentsChange(Collections.singletonList(summaryDocument), Collections.emptyList(), Collections.emptyList());
            FolderDocumentsChange add = new FolderDocumentsChange(Collections.emptyList(), Collections.singletonList(downloadedDocument), Collections.emptyList());
            cloudFolder.documentsChanged(remove);
            cloudFolder.documentsChanged(add);
        }
        else {
            CompositeProgressListener compositeForAddingNewCopy = new CompositeProgressListener(progressListener, new double[]{0.8, 0.2});
            compositeForAddingNewCopy.beginSubtask();
            // The copy returned by the destination replaces the downloaded document, so the caller
            // gets the instance that now lives in the destination.
            downloadedDocument = destination.addDocumentCopy(downloadedDocument, compositeForAddingNewCopy);
            compositeForAddingNewCopy.beginSubtask();
            destination.removeDocument(summaryDocument, compositeForAddingNewCopy);
        }
        return downloadedDocument;
    }

    /**
     * Maps each summary document to its annotated document, skipping any other class. An annotated
     * document whose class cannot be read is logged and skipped. If a later summary is equal to an
     * earlier one, its entry replaces the earlier one.
     */
    public static Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument>getSummaryDocuments(Collection<AnnotatedPluginDocument> documents) {
        Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> apdAssociatedWith = new HashMap<>(documents.size());
        documents.forEach(apd -> {
            try {
                if(GeneiousCloudSummaryDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                    apdAssociatedWith.put((GeneiousCloudSummaryDocument)apd.getDocument(), apd);
                }
            } catch (DocumentOperationException e) {
                LOGGER.debug("An exception occurred when trying to get the document class in this apd: " + apd.getName() + ". This document will be ignored. Stacktrace:", e);
            }
        });

        return apdAssociatedWith;
    }
}
