/*
 * Builds the viewer panel for cloud summary documents and lets the user download full copies of
 * them. getComponent checks each document's version, then shows either an incompatibility message
 * or a help text with a Download button. A click on the button opens a progress frame, registers a
 * logout listener that cancels it, and runs downloadDocuments on a new thread. downloadDocuments
 * logs in, picks a destination, starts one asynchronous download per summary document, waits for
 * all of them, and then selects the added documents that are in the local repository.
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
 * Shows information about the GeneiousCloudSummaryDocument giving a help message and a download button
 */
public class GeneiousCloudSummaryDocumentViewer extends DocumentViewer {

    private final static Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudSummaryDocumentViewer.class);

    protected AnnotatedPluginDocument[] documents;
    private GeneiousCloudService cloudService;
    private CloudDownloader downloader;

    /**
     * The documents array is kept by reference and read again when the button is clicked, so its
     * length and contents at click time decide the label text, the progress message and what gets
     * downloaded.
     */
    public GeneiousCloudSummaryDocumentViewer(AnnotatedPluginDocument[] documents, GeneiousCloudService cloudService) {
        this.documents = documents;
        this.cloudService = cloudService;
        downloader = new CloudDownloader();
    }

    @Override
    public JComponent getComponent() {
        // Every document must wrap a GeneiousCloudSummaryDocument, because the cast below throws
        // otherwise. Incompatibility in any one document hides the button for the whole selection.
        DatabaseService database = null;
        boolean isCompitable = true;
        String version = "";
        for (AnnotatedPluginDocument document : documents) {
            try {
                // version keeps the value from the last document read, and that value is what the
                // incompatibility message shows. A DocumentOperationException is swallowed, so
                // that document counts as compatible.
                version = ((GeneiousCloudSummaryDocument) document.getDocument()).getVersion();
                if(!GeneiousCloudSummaryDocument.isCompatibleWithVersion(version)) {
                    isCompitable = false;
                }
            } catch (DocumentOperationException e) {}

            // Ends as the shared database when every document reports the same instance, compared
            // by identity. It becomes null and stops the loop at the first document that differs.
            if (database == null) {
                database = document.getDatabase();
            } else if (database != document.getDatabase()) {
                database = null;
                break;
            }
        }
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(Color.white);

        GPanel buttonPanel = null;
        GTextPane preamble;
        if(!isCompitable) {
            preamble = GTextPane.createHtmlPane("<p style=\"text-align:center\">This Document could not be loaded because its version ("+version+") is incompatible.</p>");
        }
        else {
            preamble = documents.length == 1 ?
                    GTextPane.createHtmlPane("<p style=\"text-align:center\">This is a summary document. Click \"Download\" to save a full copy of the document to desktop Geneious</p>") :
                    GTextPane.createHtmlPane("<p style=\"text-align:center\">These are summary documents. Click \"Download All\" to save a full copy of the documents to desktop Geneious</p>") ;
            // Label and help text follow the count: one document gives "Download", and two or more
            // give "Download All".
            String downloadButtonLabel = documents.length == 1 ? "Download" : "Download All";

            GButton connectToServer = new GButton(new GeneiousAction(downloadButtonLabel)  {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The message is singular only for exactly one document. For example, 3
                    // documents give "Downloading 3 files".
                    String msg = documents.length != 1 ? "Downloading " + documents.length + " files" :
                            "Downloading " + documents.length + " file";
                    ProgressFrame progressFrame = new ProgressFrame(msg, msg);
                    // The download makes web requests, so it runs on its own thread and leaves the
                    // Swing event thread free to repaint the progress frame.
                    Thread downloadThread = new Thread(() -> downloadDocuments(progressFrame));
                    // Each click registers a fresh listener. A logout cancels this click's
                    // progress frame, and downloadDocuments sees that through isCanceled and stops
                    // starting further downloads.
                    cloudService.addLoginLogoutListener(new GeneiousCloudService.LoginLogoutListener() {
                        @Override
                        public void onLogin() {
                        }

                        @Override
                        public void onLogout() {
                            progressFrame.cancel();
                        }

                        @Override
                        public boolean shouldClearOnLogout() {
                            // Reports that this listener should be cleared on logout, because it
                            // only makes sense for the one download it was created for.
                            return true;
                        }
                    });
                    // The thread starts only after the listener is registered, so a logout at any
                    // point during the download reaches the progress frame.
                    downloadThread.start();
                }
            });

            buttonPanel = new GPanel();
            buttonPanel.add(connectToServer);
        }

        // Font size is used as the height of the vertical gaps, so the spacing scales with the
        // user's font.
        int fontSize = panel.getFont().getSize();


        GPanel contentContainer = new GPanel();
        contentContainer.setBackground(Color.white);
        contentContainer.setLayout(new BoxLayout(contentContainer, BoxLayout.Y_AXIS));
        GPanel preambleContainer = new GPanel(new BorderLayout());
        preambleContainer.add(preamble, BorderLayout.SOUTH);

        contentContainer.add(preambleContainer);
        contentContainer.add(Box.createVerticalStrut(fontSize));

        if (buttonPanel != null) {
            contentContainer.add(buttonPanel);
        }

        contentContainer.add(Box.createVerticalStrut(fontSize));
        contentContainer.add(GTextPane.createHtmlPane("<p></p>"));



        panel.setMaximumSize(panel.getPreferredSize());
        panel.add(contentContainer, BorderLayout.CENTER);
        return panel;
    }


    /**
     * Returns quietly, leaving the progress frame as it is, when the login attempt fails or no
     * writable destination is chosen. Otherwise the finally block always drives progress to
     * completion.
     */
    private void downloadDocuments(ProgressListener progressListener) {
        if (!cloudService.tryLogIn()) {
            return;
        }

        WritableDatabaseService destination = ServiceUtilities.getResultsDestination();
        if (destination == null) {
            return;
        }

        // Starts empty, so the final selection consists of the URNs of the added local documents
        // only.
        List<URN> existingSelection = new ArrayList<>();


        /* Progress for each task is approximate */
        CompositeProgressListener composite = new CompositeProgressListener(progressListener,
                new double[]{4, 91, 5});

        // Task 1: Get and validate summary documents and their equivalent documents
        composite.beginSubtask();
        // Pairs each summary document with the annotated document that holds it. The pairing's URN
        // is passed to the downloader below.
        Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> apdsForSummaryDocument =
                CloudDownloader.getSummaryDocuments(Arrays.asList(documents));
        List<CompletableFuture<List<AnnotatedPluginDocument>>> futures = new ArrayList<>(apdsForSummaryDocument.size());

        // Task 2: Fetch the data away from this UI thread as we're making web requests and create Documents from them.
        // We don't add them to the UI thread until they're all created.
        composite.beginSubtask("Downloading " + (documents.length == 1 ? documents[0].getName() : documents.length + " documents"));
        // Creates one child listener per summary document inside the 91% download subtask.
        // Children are taken by index in the map's iteration order, so the i-th entry uses the
        // i-th listener.
        AggregatingProgressListener overallProgress = AggregatingProgressListener.create(apdsForSummaryDocument.size(), composite);
        List<ProgressListener> listeners = overallProgress.getRegisteredListeners();
        int i = 0;
        for (Map.Entry<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> entry : apdsForSummaryDocument.entrySet()) {
            // Cancelling only stops new downloads from being queued. Downloads already submitted
            // keep running, and they are still awaited below.
            if (progressListener.isCanceled()) {
                break;
            }
            ProgressListener listener = listeners.get(i);
            ++i;

            // supplyAsync without an executor runs each download on the common fork-join pool, so
            // several documents download at once.
            futures.add(CompletableFuture.supplyAsync(() -> {
                List<AnnotatedPluginDocument> addedDocuments = new ArrayList<>();
                GeneiousCloudSummaryDocument summaryDocument = entry.getKey();
                List<AnnotatedPluginDocument> downloadResults = downloader.downloadAndAdd(cloudService, summaryDocument,
                        apdsForSummaryDocument.get(summaryDocument).getURN(), destination, listener);
                if(!downloadResults.isEmpty()) {
                    addedDocuments.addAll(downloadResults);
                }
                return addedDocuments;

            }));
        }

        try {
            // Task 3: wait for them all to be fetched and created
            List<AnnotatedPluginDocument> documentsAdded = new ArrayList<>();

            // Waits for the futures in submission order. A failed download is logged at debug
            // level and skipped, so the other downloads still add their documents to the
            // selection.
            for (CompletableFuture<List<AnnotatedPluginDocument>> future : futures) {
                try {
                    List<AnnotatedPluginDocument> futureResults = future.get();
                    documentsAdded.addAll(futureResults);
                } catch (InterruptedException | CancellationException ignore) {
                    // The user has hit "cancel"
                } catch (ExecutionException e) {

                    LOGGER.debug("An exception occurred when downloading summary documents", e);
                }
            }

            // Final 5% subtask. Selection happens only after every future has finished, so the
            // user sees one selection change rather than several.
            composite.beginSubtask();
            DocumentUtilities.selectDocuments(updateSelection(existingSelection, documentsAdded));
        } finally {
            // Runs even when waiting or selecting throws, so the progress frame never stays open
            // at an unfinished value.
            progressListener.setProgress(1.0);
        }
    }

    /**
     * Copies the existing selection and appends the URNs of added documents that are in the local
     * repository. For example, an empty selection plus three added documents, two of them local,
     * gives two URNs.
     */
    private static List<URN> updateSelection(List<URN> existingSelection, List<AnnotatedPluginDocument> addedDocuments) {
        List<URN> newSelection = new ArrayList<URN>(existingSelection);
        List<URN> addedURNs = new ArrayList<URN>(addedDocuments.size());
        for (AnnotatedPluginDocument addedDocument : addedDocuments) {
            if (addedDocument.isInLocalRepository()) {
                addedURNs.add(addedDocument.getURN());
            }
        }
        newSelection.addAll(addedURNs);
        return newSelection;
    }
}
