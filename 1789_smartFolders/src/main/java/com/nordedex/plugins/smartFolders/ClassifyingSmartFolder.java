/*
 * Wraps a destination folder and a child reject folder, trains a two-category text classifier from
 * their contents, and routes newly added documents to one folder or the other by the classifier's
 * score. initialise creates the reject folder and subscribes to license changes. applyLicenseState
 * then attaches or detaches the relevance column, overlay icons, update action and help on the
 * event thread, and it starts a recalculation when switching on. recalculateRelevance runs on a
 * background thread, builds a fresh model and publishes it in the model field, which folderFor
 * polls before classifying. Relevance values live in a shared map of SmartDocument wrappers, and
 * stop withdraws the license subscription and switches the decorations off.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.SmartFolder;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;
import com.reeltwo.cs.model.DocumentException;
import com.reeltwo.cs.model.EvalModel;
import com.reeltwo.cs.model.ModelFactory;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public class ClassifyingSmartFolder implements SmartFolder {
    private WritableDatabaseService destination;
    /**
     * Child folder named reject, created in initialise. applyLicenseState only touches it once
     * active is set, and active is set only after this field is assigned.
     */
    private WritableDatabaseService rejectFolder;
    /**
     * Set while a background recalculation runs; getAndSet in updateRelevance starts a new thread
     * only when no run is marked as running.
     */
    private AtomicBoolean updatingRelevance = new AtomicBoolean(false);

    private static final Logger logger = Logger.getLogger(ClassifyingSmartFolder.class.getName());

    /**
     * Last trained model. It stays null until the first recalculation completes and is assigned
     * only after training and scoring finish.
     */
    private EvalModel model;
    /**
     * active is true between a successful initialise and stop. proActive records whether the
     * decorations are attached, and applyLicenseState keeps it equal to active combined with a pro
     * license.
     */
    private boolean active = false;
    private boolean proActive = false;
    private boolean initialised = false;

    private static Icons smartIcons = StandardIcons.smartOverlay.getIcons();

    private static Icons folderIcons =
            new OverlayIcons(StandardIcons.folder.getIcons(), new Icons[]{StandardIcons.smartOverlay.getIcons()});

    private final String helpText;

    /**
     * Re-evaluates the decorations whenever the license type changes; it is registered in
     * initialise and removed in stop.
     */
    private SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            applyLicenseLater();
        }
    };
    private boolean stopped;

    /**
     * Adds a relevance column to search results of both folders. The value is read from the cached
     * SmartDocument, which holds NaN until a recalculation scores it.
     */
    private WritableDatabaseService.SearchResultPropertiesAdjuster relevanceAdjuster =
            new WritableDatabaseService.SearchResultPropertiesAdjuster() {
                public void adjustProperties(AnnotatedPluginDocument pluginDocument, Map<String, Object> props) {
                    props.put(SmartFolder.RELEVANCE.getCode(), smartDocumentFor(pluginDocument).getRelevance());
                }

                public void adjustPropertyFields(List<DocumentField> fields) {
                    // Guards against adding the column twice when the field list already contains
                    // it.
                    if (!fields.contains(SmartFolder.RELEVANCE)) {
                        fields.add(SmartFolder.RELEVANCE);
                    }
                }
            };

    /**
     * Menu action offered on both folders; it starts a recalculation without waiting for it to
     * finish.
     */
    private GeneiousAction updateRelevanceAction = new NordedexAction(

            new NordedexActionOptions(
                    "Update Relevance",
                    "Update relevance values for all documents",
                    folderIcons,
                    null,
                    GeneiousActionOptions.MainMenu.File,
                    true,
                    false,
                    null,
                    false,
                    0.425
            )
    ) {
        public void actionDone(ActionEvent e) {
            updateRelevance(false);
        }
    };


    /**
     * Cache of wrappers keyed by document, so the column and the recalculation read and write the
     * same Percentage object. Entries are only added, never removed.
     */
    private Map<AnnotatedPluginDocument, SmartDocument> smartDocuments = new HashMap<AnnotatedPluginDocument, SmartDocument>();

    /**
     * Only builds the help text and stores the destination; nothing is attached to either folder
     * until initialise.
     */
    ClassifyingSmartFolder(WritableDatabaseService destination) {
        final StringBuilder builder = new StringBuilder();

        builder.append("<b>Smart Folders</b><br>");
        builder.append("Agents can choose to make their destination folders smart folders. ");
        builder.append("Every smart folder has a sub-folder named <i>reject</i>. When an agent ");
        builder.append("delivers new documents to the folder they are compared with the ");
        builder.append("existing contents of the destination and reject folders. If they ");
        builder.append("appear to relate to same subject, they are kept in the smart folder. ");
        builder.append("Otherwise they are moved to the reject folder.<br>");
        builder.append("Don't remove the contents of the reject folder: Smart folders need ");
        builder.append("negative examples as well as positive ones.<br><br>");
        builder.append("The first time an agent runs with a smart folder, all documents are ");
        builder.append("delivered to the reject folder as there are no positive examples. ");
        builder.append("You can define the positive examples simply by moving the documents ");
        builder.append("you want into the smart folder.<br><br>");
        builder.append("Documents in Smart folders also have relevance scores, showing how ");
        builder.append("well they relate to the other contents of the smart folder. The ");
        builder.append("'Update Relevance' action (right-click (Ctrl+click on MacOS) on a smart folder) will reset ");
        builder.append("these scores. Documents in the smart folder will typically have scores ");
        builder.append("of 100%, as they define the subject. Documents in the reject folder ");
        builder.append("may vary greatly.<br>");
        builder.append("The scores are also reset each time the agent runs or ");
        builder.append(Geneious.getName());
        builder.append(" is restarted.");
        helpText = builder.toString();

        this.destination = destination;
    }

    /**
     * One-shot: a second call throws. If the reject folder can't be created it returns false with
     * active still false, so no decorations are ever attached, and because initialised stays true
     * this instance can't be retried.
     */
    synchronized boolean initialise() {
        if (initialised) {
            throw new IllegalStateException(" already initialised");
        }
        initialised = true;

        try {
            rejectFolder = destination.createChildFolder("reject");
            if (rejectFolder == null) {
                return false;
            }
            License.addLicenseTypeChangeListener(licenseListener);

        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            return false;
        }

        active = true;

        // Called without any license change, to attach the decorations that match the current
        // license state.
        applyLicenseLater();
        return true;
    }

    /**
     * invokeNowOrLater runs applyLicenseState on the event thread, which it asserts, so callers on
     * any thread can use this method.
     */
    private void applyLicenseLater() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applyLicenseState();
            }
        });
    }

    private synchronized void applyLicenseState() {
        Utils.assertIsDispatchThread();

        // Example: active is true but the license is not pro, so the result is false and nothing
        // is attached; a later change to pro fires the listener, and the result becomes true.
        boolean newState = active && License.isProVersion();

        // Returning on an unchanged state keeps the add and remove calls paired, so a repeated
        // event doesn't add the icons or the action twice.
        if (newState == proActive) {
            return;
        }

        proActive = newState;

        if (newState) {
            destination.addSearchResultPropertiesAdjuster(relevanceAdjuster);
            rejectFolder.addSearchResultPropertiesAdjuster(relevanceAdjuster);

            destination.addOverlayIcons(smartIcons);
            rejectFolder.addOverlayIcons(smartIcons);

            destination.addAdditionalAction(updateRelevanceAction);
            rejectFolder.addAdditionalAction(updateRelevanceAction);

            destination.addAdditionalHelp(helpText);
            rejectFolder.addAdditionalHelp(helpText);

            // Folder properties of the reject folder are locked while the folder is smart and
            // unlocked again on switch-off.
            rejectFolder.setAllowChangingFolderProperties(false);

            // Non-blocking, because a blocking call would hold the event thread while the
            // background run repaints the main frame.
            updateRelevance(false);
        } else {
            destination.removeSearchResultPropertiesAdjuster(relevanceAdjuster);
            rejectFolder.removeSearchResultPropertiesAdjuster(relevanceAdjuster);

            destination.removeOverlayIcons(smartIcons);
            rejectFolder.removeOverlayIcons(smartIcons);

            destination.removeAdditionalAction(updateRelevanceAction);
            rejectFolder.removeAdditionalAction(updateRelevanceAction);

            destination.removeAdditionalHelp(helpText);
            rejectFolder.removeAdditionalHelp(helpText);

            rejectFolder.setAllowChangingFolderProperties(true);
        }
    }

    public boolean isUpdatingRelevance() {
        return updatingRelevance.get();
    }

    /**
     * Starts a background recalculation unless one is already running. With block true the caller
     * then polls every 100 ms until the flag clears, logging about every 5 seconds; if a run is
     * already under way, the caller waits for that run instead of starting another.
     */
    public void updateRelevance(boolean block) {
        if (!updatingRelevance.getAndSet(true)) {
            new Thread("Update Relevance") {
                {
                    setDaemon(true);
                    // A daemon thread doesn't keep the JVM alive, and the minimum priority keeps
                    // it from competing with other work.
                    setPriority(MIN_PRIORITY);
                }

                public void run() {
                    recalculateRelevance();
                    updatingRelevance.set(false);
                }
            }.start();
        }
        if (block) {
            long lastReport = System.currentTimeMillis();
            while (isUpdatingRelevance()) {
                // True once at least 5000 ms have passed since the last log line.
                if (lastReport < System.currentTimeMillis() - 5000) {
                    Logs.temp(" waiting for relevance calculations to complete ...");
                    lastReport = System.currentTimeMillis();
                }
                ThreadUtilities.sleep(100);
            }
        }
    }

    /**
     * Returns the cached wrapper, or creates and caches one on first request. It is synchronized
     * because both the recalculation thread and the search-result adjuster call it, and the lookup
     * depends on the document's equals and hashCode.
     */
    private synchronized SmartDocument smartDocumentFor(AnnotatedPluginDocument doc) {
        if (smartDocuments.get(doc) != null) {
            return smartDocuments.get(doc);
        }
        SmartDocument smartDoc = new SmartDocument(doc);
        smartDocuments.put(doc, smartDoc);
        return smartDoc;
    }

    /**
     * Fetches both folders, blanks their scores to NaN and repaints, then trains a new model with
     * the categories smart and reject. It calls update, scores every document in both folders
     * against smart as a percentage, publishes the model and repaints again. Any caught exception
     * ends the run after logging and leaves the previous model in place.
     */
    private void recalculateRelevance() {
        try {
            EvalModel myModel = ModelFactory.createEvalModel("Locked Model");

            myModel.addCategory("smart");
            myModel.addCategory("reject");

            List<AnnotatedPluginDocument> smart = destination.retrieve(
                    Query.Factory.createBrowseQuery(),
                    ProgressListener.EMPTY
            );

            List<AnnotatedPluginDocument> reject = rejectFolder.retrieve(
                    Query.Factory.createBrowseQuery(),
                    ProgressListener.EMPTY
            );

            // clear existing relevance values

            for (AnnotatedPluginDocument doc : smart) {
                // NaN marks each score as not yet computed while training runs.
                smartDocumentFor(doc).setRelevance(Double.NaN);
            }
            for (AnnotatedPluginDocument doc : reject) {
                smartDocumentFor(doc).setRelevance(Double.NaN);
            }

            // force redraw

            AbstractFrame mainFrame = GuiUtilities.getMainFrame();
            if (mainFrame != null) {
                mainFrame.repaint();
            }

            // train the model

            for (AnnotatedPluginDocument doc : smart) {
                // Unread documents in the smart folder are left out of training but are still
                // scored below. Documents in the reject folder are trained on whether read or not.
                if (doc.isUnread()) {
                    continue;
                }
                SmartDocument smartDoc = smartDocumentFor(doc);
                try {
                    myModel.setNegative(smartDoc);
                    myModel.setPositive(smartDoc, "smart");
                } catch (DocumentException e) {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            for (AnnotatedPluginDocument doc : reject) {
                SmartDocument smartDoc = smartDocumentFor(doc);
                try {
                    myModel.setNegative(smartDoc);
                    myModel.setPositive(smartDoc, "reject");
                } catch (DocumentException e) {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            // recalculate the relevance values

            myModel.update();

            for (AnnotatedPluginDocument doc : smart) {
                SmartDocument smartDoc = smartDocumentFor(doc);
                // The classification is scaled by 100 to a percentage, so 0.73 becomes 73.
                smartDoc.setRelevance(myModel.getClassification(smartDoc, "smart") * 100);
            }

            for (AnnotatedPluginDocument doc : reject) {
                SmartDocument smartDoc = smartDocumentFor(doc);
                // Reject documents are also scored against smart, so their value shows how closely
                // they match the smart folder's contents.
                smartDoc.setRelevance(myModel.getClassification(smartDoc, "smart") * 100);
            }

            // folderFor sees a model only after it has been trained and its documents scored.
            model = myModel;

            if (mainFrame != null) {
                mainFrame.repaint();
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (ClassCastException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        }
    }

    /**
     * Polls every 100 ms for up to 60 seconds until a model exists and reports state 4. It then
     * returns the reject folder if the document's smart score is below the model's smart
     * threshold. A timeout or classification error is logged and sends the document to the
     * destination, which is also the result when the score meets the threshold.
     */
    private WritableDatabaseService folderFor(AnnotatedPluginDocument doc) {
        try {
            final long timeOutTime = System.currentTimeMillis() + 60000;

            // wait until a model exists and has reached state 4
            while (model == null || model.getState().getState() != 4) {
                if (System.currentTimeMillis() > timeOutTime) {
                    throw new DocumentException("model state timeout");
                }
                ThreadUtilities.sleep(100);
            }

            // A new wrapper rather than the cached one, so classifying doesn't add a cache entry
            // for a document that hasn't been stored yet.
            SmartDocument smartDoc = new SmartDocument(doc);

            if (model.getClassification(smartDoc, "smart") < model.getThreshold("smart")) {
                return rejectFolder;
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        }
        return destination;
    }

    /**
     * Without pro features the copy goes straight to the destination. Otherwise folderFor chooses
     * the folder, which can block for up to a minute, and the stored copy gets its relevance from
     * the current model; a classification error or a null model leaves it at NaN.
     */
    public AnnotatedPluginDocument smartAddDocumentCopy(AnnotatedPluginDocument doc, ProgressListener progress)
            throws DatabaseServiceException {
        if (!proActive) {
            return destination.addDocumentCopy(doc, progress);
        }

        AnnotatedPluginDocument result = folderFor(doc).addDocumentCopy(doc, progress);
        SmartDocument smartDoc = smartDocumentFor(result);

        if (model != null) {
            try {
                smartDoc.setRelevance(model.getClassification(smartDoc, "smart") * 100);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    WritableDatabaseService getDestination() {
        return destination;
    }

    /**
     * Requires a prior initialise and may run only once. Clearing active before applyLicenseLater
     * makes applyLicenseState compute false and detach whatever is attached.
     */
    void stop() {
        if (!initialised) {
            throw new IllegalStateException("not initialised");
        }
        if (stopped) {
            throw new IllegalStateException("already stopped");
        }
        stopped = true;
        License.removeLicenseTypeChangeListener(licenseListener);
        active = false;
        applyLicenseLater();
    }
}
