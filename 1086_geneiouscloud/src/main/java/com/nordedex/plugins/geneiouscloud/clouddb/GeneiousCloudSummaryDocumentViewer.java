/*
 * Shows the viewer for cloud summary documents and runs the download that replaces them with full
 * local copies. getComponent checks every selected document's version, then builds either an
 * incompatibility message or an explanation with a Download button. The button opens a
 * ProgressFrame and starts a background thread running downloadDocuments. A login-state listener
 * cancels that frame on logout. downloadDocuments logs in and picks a destination, starts one
 * asynchronous download per summary document, waits for them all, then selects the documents that
 * were added locally.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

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
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.utils.AggregatingProgressListener;
import com.nordedex.plugins.geneiouscloud.utils.CloudDownloader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the logic which creates the Geneious Cloud Summary Document view. This view informs the user that
 * this document is a GeneiousCloudSummaryDocument, and allows the user to download an exact local copy of the document.
 */
public class GeneiousCloudSummaryDocumentViewer extends DocumentViewer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudSummaryDocumentViewer.class);

    private GeneiousCloudService cloudService;

    private CloudDownloader downloader;

    protected AnnotatedPluginDocument[] documents;

    /**
     * The documents array is kept as given; getComponent and downloadDocuments both read it when
     * they run, not when the viewer is built.
     */
    public GeneiousCloudSummaryDocumentViewer(AnnotatedPluginDocument[] documents, GeneiousCloudService cloudService) {
        this.documents = documents;
        this.cloudService = cloudService;
        downloader = new CloudDownloader();
    }

    @Override
    public JComponent getComponent() {
        DatabaseService database = null;
        boolean isCompitable = true;
        String version = "";
        for (AnnotatedPluginDocument document : documents) {
            try {
                // The version left in this variable is the last one read successfully, and that is
                // what the incompatibility message shows. A DocumentOperationException is ignored,
                // so a document that fails to load still counts as compatible.
                version = ((GeneiousCloudSummaryDocument)document.getDocument()).getVersion();
                // One incompatible document marks the whole selection incompatible, which removes
                // the Download button for every document.
                if (!GeneiousCloudSummaryDocument.isCompatibleWithVersion(version)) {
                    isCompitable = false;
                }
            } catch (DocumentOperationException ignored) {}
            if(database == null) {
                database = document.getDatabase();
            }
            else if(database != document.getDatabase()) {
                database = null;
                break;
            }
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(Color.white);

        final GPanel buttonPanel;
        final GTextPane preamble;
        if(!isCompitable) {
            preamble = GTextPane.createHtmlPane("<p style=\"text-align:center\">" +
                    "This Document could not be loaded because its version (" +
                    version + ") is incompatible.</p>");
            buttonPanel = null;
        }
        else {
            // The wording depends on the count: exactly one document gets the singular text and
            // "Download", any other count gets the plural text and "Download All".
            preamble = (documents.length == 1) ?
                    GTextPane.createHtmlPane("<p style=\"text-align:center\">This is a summary document. Click \"Download\" to save a full copy of the document to desktop Geneious</p>") :
                    GTextPane.createHtmlPane("<p style=\"text-align:center\">These are summary documents. Click \"Download All\" to save a full copy of the documents to desktop Geneious</p>");

            String downloadButtonLabel = (documents.length == 1) ? "Download" : "Download All";
            GButton connectToServer = new GButton(new GeneiousAction(downloadButtonLabel) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String msg;
                    // Builds the frame's title from the count, for example 3 documents gives
                    // "Downloading 3 files" and 1 gives "Downloading 1 file".
                    if (documents.length != 1) {
                        msg = "Downloading " + documents.length + " files";
                    } else {
                        msg = "Downloading " + documents.length + " file";
                    }
                    final ProgressFrame progressFrame = new ProgressFrame(msg, msg);
                    // The download runs off the event thread, with the ProgressFrame acting as its
                    // ProgressListener, so cancelling the frame is what downloadDocuments sees
                    // through isCanceled.
                    Thread downloadThread = new Thread(() -> downloadDocuments(progressFrame));
                    // A new listener is registered on every click. When the state becomes
                    // LOGGED_OUT it cancels this click's frame, which stops further downloads from
                    // being queued.
                    GeneiousCloudServiceStateManager.registerListener(new GeneiousCloudServiceStateManager.LoginLogoutListener() {
                        @Override
                        public void onStateChanged(GeneiousCloudServiceStateManager.LoginState oldState, GeneiousCloudServiceStateManager.LoginState newState) {
                            if(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT.equals(newState)) {
                                progressFrame.cancel();
                            }
                        }

                        @Override
                        public boolean shouldClearOnLogout() {
                            return true;
                        }
                    });
                    // The thread starts only after the listener is registered, so a logout at any
                    // point during the download reaches the frame.
                    downloadThread.start();
                }
            });
            buttonPanel = new GPanel();
            buttonPanel.add(connectToServer);
        }

        // The panel's font size is the unit for the vertical gaps around the button, so the
        // spacing scales with the font.
        int fontSize = panel.getFont().getSize();

        GPanel contentContainer = new GPanel();
        contentContainer.setBackground(Color.white);
        contentContainer.setLayout(new BoxLayout(contentContainer, BoxLayout.Y_AXIS));
        GPanel preambleContainer = new GPanel(new BorderLayout());
        preambleContainer.add(preamble, BorderLayout.SOUTH);

        contentContainer.add(preambleContainer);
        contentContainer.add(Box.createVerticalStrut(fontSize));
        // buttonPanel is null only in the incompatible branch, where just the message and spacers
        // are shown.
        if(buttonPanel != null) {
            contentContainer.add(buttonPanel);
        }
        contentContainer.add(Box.createVerticalStrut(fontSize));
        contentContainer.add(GTextPane.createHtmlPane("<p></p>"));
        panel.setMaximumSize(panel.getPreferredSize());
        panel.add(contentContainer, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Runs on the download thread started from the button. A failed login or a null destination
     * returns before any progress is reported, so the final setProgress(1.0) is reached only once
     * downloading has begun.
     */
    private void downloadDocuments(ProgressListener progressListener) {

        if(!cloudService.tryLogIn()) {
            return;
        }

        WritableDatabaseService destination = ServiceUtilities.getResultsDestination();

        if(destination == null) {
            return;
        }

        // Starts empty, so the final selection holds only the newly added local documents and not
        // what was selected before.
        List<URN> existingSelection = new ArrayList<>();

        // Three subtasks weighted 4, 91 and 5 of a total of 100: collecting the summary documents,
        // downloading, and selecting the results. Each beginSubtask call below moves to the next
        // one in that order.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 4.0, 91.0, 5.0);

        // Collect the summary documents
        composite.beginSubtask(); //collection of summary documents

        // Keyed by the summary document, so each task looks up its AnnotatedPluginDocument to pass
        // that document's URN to the downloader.
        Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> apdsForSummaryDocument = CloudDownloader.getSummaryDocuments(Arrays.asList(documents));

        List<CompletableFuture<List<AnnotatedPluginDocument>>> futures = new ArrayList<>(apdsForSummaryDocument.size());

        // Perform the downloads
        composite.beginSubtask("Downloading " + ((documents.length == 1) ? documents[0].getName() : documents.length + " documents"));

        // One child listener is registered per summary document. They are handed out by index i in
        // the map's iteration order, so each task reports to its own share of the download
        // subtask.
        AggregatingProgressListener overallProgress = AggregatingProgressListener.create(apdsForSummaryDocument.size(), composite);
        List<ProgressListener> listeners = overallProgress.getRegisteredListeners();
        int i = 0;
        for (Map.Entry<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> entry : apdsForSummaryDocument.entrySet()) {
            // Cancellation is only checked before each task is started. Tasks that have already
            // started keep running, and their results are still collected below.
            if(progressListener.isCanceled()) {
                break;
            }

            ProgressListener listener = listeners.get(i);
            i++;
            // supplyAsync with no executor runs each download on the common ForkJoinPool. Each
            // task downloads and adds its document to the destination, then returns whatever the
            // downloader reported as added.
            futures.add(CompletableFuture.supplyAsync(() -> {
                List<AnnotatedPluginDocument> documentsAdded = new ArrayList<>();
                List<AnnotatedPluginDocument> downloadResults;
                GeneiousCloudSummaryDocument summaryDocument = entry.getKey();
                downloadResults = downloader.downloadAndAdd(cloudService, summaryDocument,
                        apdsForSummaryDocument.get(summaryDocument).getURN(), destination, listener);
                if(!downloadResults.isEmpty()) {
                    documentsAdded.addAll(downloadResults);
                }

                return documentsAdded;
            }));
        }

        try {
            List<AnnotatedPluginDocument> documentsAdded = new ArrayList<>();
            // The futures are waited on in submission order. Each get blocks until that download
            // finishes, so the selection step starts only after every started task is done.
            for (CompletableFuture<List<AnnotatedPluginDocument>> future : futures) {
                try {
                    List<AnnotatedPluginDocument> futureResults = future.get();
                    documentsAdded.addAll(futureResults);
                } catch (InterruptedException | CancellationException ignored) {

                } catch (ExecutionException e) {
                    LOGGER.debug("An exception occurred when downloading summary documents", e);
                }
            }

            // Select downloaded files in main tree
            composite.beginSubtask();
            DocumentUtilities.selectDocuments(updateSelection(existingSelection, documentsAdded));
        } finally {
            // Ensure that progress is set to 1.0
            progressListener.setProgress(1.0);
        }

    }

    /**
     * Returns a new list: a copy of existingSelection followed by the URNs of the added documents
     * that are in the local repository. For example, no prior selection and 3 added documents of
     * which 2 are local gives 2 URNs. Duplicates are not removed.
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
