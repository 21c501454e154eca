/*
 * Shows a panel for one or more selected summary documents. It offers a download button when all
 * the documents it checked have a compatible version, or an error message when one does not. The
 * button starts a background thread that logs in if needed and asks for a destination. It then
 * downloads each summary document through CloudSummaryDocumentDownloader as a separate
 * CompletableFuture and selects the documents that arrived. A login-state listener ties the
 * progress frame to the session, so logging out cancels it.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.utils.AggregatingProgressListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Viewer for summary documents. The download logic runs off the event thread, while the panel
 * itself is built on request.
 */
public class GeneiousCloudSummaryDocumentViewer extends DocumentViewer {
    protected AnnotatedPluginDocument[] documents;

    private GeneiousCloudService cloudService;

    /**
     * The document array is kept by reference. The button action and downloadDocuments read it
     * later.
     */
    public GeneiousCloudSummaryDocumentViewer(AnnotatedPluginDocument[] documents, GeneiousCloudService cloudService) {
        this.documents = documents;
        this.cloudService = cloudService;
    }

    @Override
    public JComponent getComponent() {
        DatabaseService database = null;
        boolean isCompitable = true;
        String version = "";

        // Each document is cast to the summary type. A document whose content cannot be loaded is
        // skipped for the version check, so it cannot mark the set incompatible.
        for(AnnotatedPluginDocument document : documents) {

            try {
                // version keeps the last value read, and the incompatibility message shows that
                // value.
                version = ((GeneiousCloudSummaryDocument)document.getDocument()).getVersion();
                if(!GeneiousCloudSummaryDocument.isCompatibleWithVersion(version)) {
                    isCompitable = false;
                }
            } catch (DocumentOperationException e) {
                // Do nothing
            }

            // Loading stops as soon as two documents come from different databases, leaving
            // database null.
            if(database == null) {
                database = document.getDatabase();
            } else if (database != document.getDatabase()) {
                // multiple documents for different databases selected
                database = null;
                break;
            }
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(Color.white);

        GTextPane preamble;
        GPanel buttonPanel = null;

        // An incompatible set gets only the message and no button, since downloading content it
        // cannot read has no use.
        if(!isCompitable) {
            preamble = GTextPane.createHtmlPane("<p style=\"text-align:center\">This Document could not be loaded because its version ("+version+") is incompatible.</p>");
        } else {
            preamble = (documents.length == 1) ?
                    GTextPane.createHtmlPane("<p style=\"text-align:center\">This is a summary document. Click \"Download\" to save a full copy of the document to Geneious Prime</p>") :
                    GTextPane.createHtmlPane("<p style=\"text-align:center\">These are summary documents. Click \"Download All\" to save a full copy of the documents to Geneious Prime</p>");
            // The label and preamble are plural when more than one document is selected, matching
            // the wording in the progress message.
            String downloadButtonLabel = documents.length == 1 ? "Download" : "Download All";
            GButton connectToServer = new GButton(new GeneiousAction(downloadButtonLabel) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String msg;
                    if(documents.length != 1) {
                        msg = "Downloading " + documents.length + " files";
                    } else {
                        msg = "Downloading " + documents.length + " file";
                    }
                    final ProgressFrame progressFrame = new ProgressFrame(msg, msg);
                    // Downloading blocks on futures and dialogs, so it runs on its own thread
                    // rather than the Swing event thread.
                    Thread downloadThread = new Thread(() -> {
                        downloadDocuments(progressFrame);
                    });
                    // The listener is registered before the thread starts, so a logout at any
                    // point after the click cancels this download's progress frame.
                    GeneiousCloudServiceStateManager.registerListener(new GeneiousCloudServiceStateManager.LoginLogoutListener() {
                        @Override
                        public void onStateChanged(GeneiousCloudServiceStateManager.LoginState oldState, GeneiousCloudServiceStateManager.LoginState newState) {
                            if(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT.equals(newState)) {
                                progressFrame.cancel();
                            }
                        }

                        @Override
                        public boolean shouldClearOnLogout() {
                            //We've set a progress bar, once the user logs out, we will want that progress bar to be cancelled.
                            return true;
                        }
                    });
                    downloadThread.start();
                }
            });
            buttonPanel = new GPanel();
            buttonPanel.add(connectToServer);
        }

        // The vertical gaps around the button are one line of the panel's font tall.
        int fontSize = panel.getFont().getSize();
        GPanel contentContainer = new GPanel();
        contentContainer.setBackground(Color.white);
        contentContainer.setLayout(new BoxLayout(contentContainer, BoxLayout.Y_AXIS));

        GPanel preambleContainer = new GPanel(new BorderLayout());
        preambleContainer.add(preamble, BorderLayout.SOUTH);
        contentContainer.add(preambleContainer);

        contentContainer.add(Box.createVerticalStrut(fontSize));
        if(buttonPanel != null)
            contentContainer.add(buttonPanel);
        contentContainer.add(Box.createVerticalStrut(fontSize));

        // Trailing empty HTML pane below the button
        contentContainer.add(GTextPane.createHtmlPane("<p></p>"));

        panel.setMaximumSize(panel.getPreferredSize());
        panel.add(contentContainer, BorderLayout.CENTER);

        return panel;
    }

    /**
     * The listener is the progress frame from the button. Cancelling it stops new downloads from
     * being submitted, and it is always driven to 1.0 at the end.
     */
    private void downloadDocuments(ProgressListener progressListener) {
        // Returns quietly if the user is not logged in and the login attempt does not succeed.
        if(!cloudService.isLoggedIn()) {
            if(!cloudService.tryLogIn()) {
                return;
            }
        }
        // Find out where to import
        WritableDatabaseService destination = ServiceUtilities.getResultsDestination();
        if (destination == null) {
            return;  // User cancelled.
        }

        // Always empty here, so after a download the selection becomes just the added local
        // documents.
        List<URN> existingSelection = new ArrayList<>();

        // Splits progress into three weighted stages: 4 for gathering summary documents, 91 for
        // downloading and 5 for updating the selection. Each beginSubtask call below moves to the
        // next stage.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 4.0, 91.0, 5.0);
        composite.beginSubtask();
        Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> apdsForSummaryDocument = CloudSummaryDocumentDownloader.getSummaryDocuments(Arrays.asList(documents));

        Map<AnnotatedPluginDocument, CompletableFuture<List<AnnotatedPluginDocument>>> futures = new LinkedHashMap<>(apdsForSummaryDocument.size());
        composite.beginSubtask("Downloading " + (documents.length == 1 ? documents[0].getName() : (documents.length+" documents")));

        // One child listener is created per summary document. The loop takes them in order by
        // index i, so the count must match the map size.
        AggregatingProgressListener overallProgress = AggregatingProgressListener.create(apdsForSummaryDocument.size(), composite);
        List<ProgressListener> listeners = overallProgress.getRegisteredListeners();
        int i = 0;
        for(Map.Entry<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> entry : apdsForSummaryDocument.entrySet()) {
            // Cancelling only stops submitting further futures. Futures already started keep
            // running and are still awaited below.
            if(progressListener.isCanceled()) {
                break;
            }
            ProgressListener listener = listeners.get(i);
            i++;
            // Without an executor, supplyAsync runs on the common fork-join pool. Futures are
            // keyed by document in a LinkedHashMap, so results and failures keep the order in
            // which they were submitted.
            futures.put(entry.getValue(), CompletableFuture.supplyAsync(() -> {
                List<AnnotatedPluginDocument> documentsAdded = new ArrayList<>();
                GeneiousCloudSummaryDocument summaryDocument = entry.getKey();
                List<AnnotatedPluginDocument> downloadResults = CloudSummaryDocumentDownloader.downloadAndAdd(summaryDocument, apdsForSummaryDocument.get(summaryDocument), destination, listener);
                if(!downloadResults.isEmpty()) {
                    documentsAdded.addAll(downloadResults);
                }
                return documentsAdded;
            }));
        }
        try {
            Map<AnnotatedPluginDocument, ExecutionException> failedToDownload = new LinkedHashMap<>();
            List<AnnotatedPluginDocument> documentsAdded = new ArrayList<>();
            for(Map.Entry<AnnotatedPluginDocument, CompletableFuture<List<AnnotatedPluginDocument>>> entry : futures.entrySet()) {
                try {
                    // Blocks until each future finishes. Cancelled or interrupted waits are
                    // dropped, and a thrown task is recorded against its document.
                    List<AnnotatedPluginDocument> futureResults = entry.getValue().get();
                    documentsAdded.addAll(futureResults);
                }
                catch(InterruptedException | CancellationException e) {
                    //ignore
                }
                catch(ExecutionException e) {
                    failedToDownload.put(entry.getKey(), e);
                }
            }

            composite.beginSubtask();
            // The selection changes only when at least one download succeeded. If every download
            // failed, the user's current selection is left alone.
            if (failedToDownload.size() != apdsForSummaryDocument.size()) {
                // Clearing the selection is done on the event thread and waited for, so the new
                // selection is not overwritten afterwards.
                ThreadUtilities.invokeAndWait(DocumentUtilities::unselectDocuments);
                DocumentUtilities.selectDocuments(updateSelection(existingSelection, documentsAdded));
            }

            if(!failedToDownload.isEmpty()) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Download Failed", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Show Details", "Hide Details");
                // ExecutionException wraps what the task threw. The first runtime cause in
                // submission order is rethrown, and it reaches the dialog below only if it is a
                // CompletionException.
                Optional<Throwable> firstRuntimeException = failedToDownload.values().stream().map(Throwable::getCause).filter(e -> e instanceof RuntimeException).findFirst();

                if(firstRuntimeException.isPresent()) {
                    throw (RuntimeException)firstRuntimeException.get();
                }
                //for some reason we had a non-RuntimeException thrown from the CompletableFuture
                assert false : "non-RuntimeException thrown from CompletableFuture";
            }

        }
        catch (CompletionException | InterruptedException | InvocationTargetException e) {
            // The message reads "document" or "documents" depending on how many were selected.
            String thing = "document"+(documents.length > 1 ? "s" : "");
            Dialogs.showMessageDialog("Unable to download selected " + thing + ": " + e.getMessage());
        }
        finally {
            // Runs on every path, including early returns out of the try, so the progress frame
            // always completes.
            progressListener.setProgress(1.0);
        }
    }

    /**
     * Returns a new list: the existing URNs followed by the URNs of added documents that are in
     * the local repository. Others are left out.
     */
    private static List<URN> updateSelection(List<URN> existingSelection, List<AnnotatedPluginDocument> addedDocuments) {
        List<URN> newSelection = new ArrayList<>(existingSelection);
        List<URN> addedURNs = new ArrayList<>(addedDocuments.size());
        for (AnnotatedPluginDocument addedDocument : addedDocuments) {
            if(addedDocument.isInLocalRepository()) {
                addedURNs.add(addedDocument.getURN());
            }
        }
        newSelection.addAll(addedURNs);
        return newSelection;
    }
}
