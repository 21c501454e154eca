/*
 * Turns a writable folder into a smart folder with a child reject folder, and sorts incoming
 * documents between the two with a two-category classifier trained on what the folders already
 * hold. initialise creates the reject folder, listens for licence changes and schedules
 * applyLicenseState on the UI thread. applyLicenseState adds or removes the relevance column,
 * overlay icons, update action and help on both folders whenever the pro state flips, and then
 * starts a relevance run. recalculateRelevance trains a fresh model on a background thread and
 * stores it in the model field, which folderFor and addDocument read to route and score new
 * copies. stop removes the listener and triggers the same refresh, which takes these extras off
 * the folders.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.privateapi.FolderHandle;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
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
import com.nordedex.utilities.UiThreads;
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

import unnamed.DebugLog;

public class SmartFolder implements FolderHandle {

    /**
     * The destination folder wrapped by this handle, set once in the constructor; getFolder
     * returns it so the plugin factory can find its map entry on release.
     */
    private WritableDatabaseService folder;
    /**
     * Child folder named reject, set in initialise; applyLicenseState uses it only once started is
     * true, and started is set only after this field is assigned.
     */
    private WritableDatabaseService rejectFolder;
    /**
     * True while a background relevance run is in progress; getAndSet in updateRelevance lets only
     * one run start at a time.
     */
    private AtomicBoolean relevanceRunning = new AtomicBoolean(false);
    private static final Logger logger = Logger.getLogger(SmartFolder.class.getName());
    /**
     * Latest trained classifier, null until the first recalculateRelevance completes; each run
     * builds a new model and replaces this reference only after training and scoring.
     */
    private EvalModel model;
    /**
     * True between a successful initialise and stop; combined with the licence check to decide
     * whether the smart features are shown.
     */
    private boolean started = false;
    /**
     * The state applyLicenseState last applied, so the adds and removes happen once per transition
     * rather than on every refresh.
     */
    private boolean proEnabled = false;
    /**
     * Makes a second initialise call throw; stop also requires it to be set.
     */
    private boolean initialised = false;

    private static Icons overlayIcon = StandardIcons.smartOverlay.getIcons();
    /**
     * Built once in the constructor; the same instance is passed when adding and when removing
     * help.
     */
    private final String helpText;

    SmartFolder(WritableDatabaseService folder) {
        StringBuilder sb = new StringBuilder();

        sb.append("<b>Smart Folders</b><br>");
        sb.append("Agents can choose to make their destination folders smart folders. ");
        sb.append("Every smart folder has a sub-folder named <i>reject</i>. When an agent ");
        sb.append("delivers new documents to the folder they are compared with the ");
        sb.append("existing contents of the destination and reject folders. If they ");
        sb.append("appear to relate to same subject, they are kept in the smart folder. ");
        sb.append("Otherwise they are moved to the reject folder.<br>");
        sb.append("Don't remove the contents of the reject folder: Smart folders need ");
        sb.append("negative examples as well as positive ones.<br><br>");
        sb.append("The first time an agent runs with a smart folder, all documents are ");
        sb.append("delivered to the reject folder as there are no positive examples. ");
        sb.append("You can define the positive examples simply by moving the documents ");
        sb.append("you want into the smart folder.<br><br>");
        sb.append("Documents in Smart folders also have relevance scores, showing how ");
        sb.append("well they relate to the other contents of the smart folder. The ");
        sb.append("'Update Relevance' action (right-click (Ctrl+click on MacOS) on a smart folder) will reset ");
        sb.append("these scores. Documents in the smart folder will typically have scores ");
        sb.append("of 100%, as they define the subject. Documents in the reject folder ");
        sb.append("may vary greatly.<br>");
        sb.append("The scores are also reset each time the agent runs or ");
        sb.append(Geneious.getName());
        sb.append(" is restarted.");
        helpText = sb.toString();

        this.folder = folder;
    }

    /**
     * Any licence type change reschedules applyLicenseState, which switches the smart features on
     * or off.
     */
    private SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            scheduleRefresh();
        }
    };

    /**
     * Succeeds at most once per instance: a second call throws even if the first returned false.
     * Returns false, with started left false, when the reject folder can't be created or a
     * database error occurs; the factory then discards the handle.
     */
    synchronized boolean initialise()
    {
        if (initialised)
            throw new IllegalStateException(" already initialised");
        initialised = true;
        try {
            rejectFolder = folder.createChildFolder("reject");
            if (rejectFolder == null)
                return false;

            License.addLicenseTypeChangeListener(licenseListener);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            return false;
        }
        // Set before scheduling, so the first refresh sees it and, under a pro licence, turns the
        // features on.
        started = true;
        scheduleRefresh();
        return true;
    }

    /**
     * Runs applyLicenseState on the UI thread, which that method asserts.
     */
    private void scheduleRefresh() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applyLicenseState();
            }
        });
    }

    /**
     * Compares the wanted state with proEnabled and does nothing if they match. Example: with
     * started true and a pro licence, the first call flips false to true, adds everything to both
     * folders and starts a non-waiting relevance run. After stop clears started, the next call
     * removes the same items and lets the reject folder's properties be edited again.
     */
    private synchronized void applyLicenseState() {
        UiThreads.assertUiThread();
        boolean pro = started && License.isProVersion();
        if (pro == proEnabled)
            return;
        proEnabled = pro;
        if (pro) {
            folder.addSearchResultPropertiesAdjuster(propertiesAdjuster);
            rejectFolder.addSearchResultPropertiesAdjuster(propertiesAdjuster);
            folder.addOverlayIcons(overlayIcon);
            rejectFolder.addOverlayIcons(overlayIcon);
            folder.addAdditionalAction(updateAction);
            rejectFolder.addAdditionalAction(updateAction);
            folder.addAdditionalHelp(helpText);
            rejectFolder.addAdditionalHelp(helpText);
            rejectFolder.setAllowChangingFolderProperties(false);
            // Not waiting keeps the UI thread free while scoring runs in the background.
            updateRelevance(false);
        } else {
            folder.removeSearchResultPropertiesAdjuster(propertiesAdjuster);
            rejectFolder.removeSearchResultPropertiesAdjuster(propertiesAdjuster);
            folder.removeOverlayIcons(overlayIcon);
            rejectFolder.removeOverlayIcons(overlayIcon);
            folder.removeAdditionalAction(updateAction);
            rejectFolder.removeAdditionalAction(updateAction);
            folder.removeAdditionalHelp(helpText);
            rejectFolder.removeAdditionalHelp(helpText);
            rejectFolder.setAllowChangingFolderProperties(true);
        }
    }

    public boolean isUpdating() {
        return relevanceRunning.get();
    }

    /**
     * Starts at most one background run: if one is already running, no thread is created, and with
     * wait true the caller just waits for the current run. The wait loop polls every 100 ms and
     * logs a message each time five seconds pass without completion.
     */
    public void updateRelevance(boolean wait) {
        if (!relevanceRunning.getAndSet(true)) {
            new Thread("Update Relevance")
            {
                {
                    // Daemon status means the run doesn't keep the JVM alive, and minimum priority
                    // lets it yield to other work.
                    setDaemon(true);
                    setPriority(Thread.MIN_PRIORITY);
                }

                public void run() {
                    recalculateRelevance();
                    // Cleared after recalculateRelevance returns; that method catches its checked
                    // exceptions and the listed runtime ones itself.
                    relevanceRunning.set(false);
                }
            }.start();
        }
        if (wait) {
            long t = System.currentTimeMillis();
            while (isUpdating()) {
                if (t < System.currentTimeMillis() - 5000) {
                    DebugLog.log(" waiting for relevance calculations to complete ...");
                    t = System.currentTimeMillis();
                }
                ThreadUtilities.sleep(100);
            }
        }
    }

    /**
     * One SmartDocument per document, shared by the scoring run, the column adjuster and
     * addDocument, so a score set in one place is the one displayed.
     */
    private Map<AnnotatedPluginDocument,SmartDocument> documentMap = new HashMap<AnnotatedPluginDocument,SmartDocument>();

    /**
     * Synchronized because the background run and the result adjuster both call it; it returns the
     * cached wrapper or creates and stores a new one.
     */
    private synchronized SmartDocument smartDocumentFor(AnnotatedPluginDocument document)
    {
        if (documentMap.get(document) != null)
            return documentMap.get(document);
        SmartDocument sd = new SmartDocument(document);
        documentMap.put(document, sd);
        return sd;
    }

    /**
     * Runs in four stages: blank every score to NaN and repaint, train on documents from both
     * folders, call update, then score every document and repaint again. Any of the caught
     * exceptions abandons the run and leaves the model field unchanged.
     */
    private void recalculateRelevance() {
        try {
            // A new model on every run, so documents moved between folders since the last run
            // count under their current folder.
            EvalModel model = ModelFactory.createEvalModel("Locked Model");
            model.addCategory("smart");
            model.addCategory("reject");
            List<AnnotatedPluginDocument> available = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
            List<AnnotatedPluginDocument> rejected = rejectFolder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
            for (AnnotatedPluginDocument apd : available) {
                SmartDocument smartDoc = smartDocumentFor(apd);
                smartDoc.setRelevance(Double.NaN);
            }
            for (AnnotatedPluginDocument apd : rejected) {
                SmartDocument smartDoc = smartDocumentFor(apd);
                smartDoc.setRelevance(Double.NaN);
            }
            // Repaint so the blanked scores show while training runs.
            AbstractFrame frame = GuiUtilities.getMainFrame();
            if (frame != null)
                frame.repaint();
            
            // Unread documents in the smart folder are left out of training; every reject document
            // is used.
            for (AnnotatedPluginDocument apd : available) {
                if (apd.isUnread())
                    continue;
                SmartDocument smartDoc = smartDocumentFor(apd);
                // A document that fails is logged and skipped, and training continues with the
                // rest.
                try {
                    model.setNegative(smartDoc);
                    model.setPositive(smartDoc, "smart");
                } catch (DocumentException e) {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }
            for (AnnotatedPluginDocument apd : rejected) {
                SmartDocument smartDoc = smartDocumentFor(apd);
                try {
                    model.setNegative(smartDoc);
                    model.setPositive(smartDoc, "reject");
                } catch (DocumentException e) {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }
            model.update();
            for (AnnotatedPluginDocument apd : available) {
                SmartDocument smartDoc = smartDocumentFor(apd);
                // Documents in both folders are scored against the smart category and scaled to a
                // percentage; for example, a classification of 0.37 is stored as 37.
                smartDoc.setRelevance(model.getClassification(smartDoc, "smart")*100);
            }
            for (AnnotatedPluginDocument apd : rejected) {
                SmartDocument smartDoc = smartDocumentFor(apd);
                smartDoc.setRelevance(model.getClassification(smartDoc, "smart")*100);
            }
            // Assigned only after update and scoring, so folderFor's wait ends on a model this run
            // has already trained.
            this.model = model;
            if (frame != null)
                frame.repaint();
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
     * Polls every 100 ms for up to 60 seconds until a model exists whose state value is 4. It then
     * returns the reject folder when the document's smart classification is below the model's
     * smart threshold, and the main folder otherwise. On timeout, or on any other
     * DocumentException, it also returns the main folder.
     */
    private WritableDatabaseService folderFor(AnnotatedPluginDocument apd) {
        try {
            long t = System.currentTimeMillis() + 60000;
            while (true) {
                // wait until a model exists and has reached state 4
                if (model == null || model.getState().getState() != 4) {
                    if (System.currentTimeMillis() > t)
                        throw new DocumentException("model state timeout");
                    ThreadUtilities.sleep(100);
                } else {
                    SmartDocument doc = new SmartDocument(apd);
                    if (model.getClassification(doc, "smart") < model.getThreshold("smart"))
                        return rejectFolder;
                    break;
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        }
        return folder;
    }

    /**
     * Adds the relevance column to each folder's result listing and fills each row from the cached
     * SmartDocument, so new scores appear as soon as a run sets them.
     */
    private WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster = new WritableDatabaseService.SearchResultPropertiesAdjuster() {
        public void adjustProperties(AnnotatedPluginDocument doc, Map<String, Object> properties) {
            SmartDocument sd = smartDocumentFor(doc);
            properties.put(RELEVANCE_FIELD.getCode(), sd.getRelevance());
        }

        public void adjustPropertyFields(List<DocumentField> fields) {
            // Checked first so the column is not added twice.
            if (!fields.contains(FolderHandle.RELEVANCE_FIELD))
                fields.add(FolderHandle.RELEVANCE_FIELD);
        }
    };

    /**
     * Action attached to both folders while the features are on; it starts a relevance run without
     * blocking.
     */
    private GeneiousAction updateAction = new NordedexAction(new NordedexActionOptions(
            "Update Relevance", "Update relevance values for all documents", null, null,
            GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.425)) {
        @Override
        public void actionDone(ActionEvent e) {
            updateRelevance(false);
        }
    };

    /**
     * Without the pro state, the document is copied into the main folder and no score is set.
     * Otherwise folderFor picks the target, which may block for up to a minute, and the stored
     * copy gets an immediate score from the current model. If scoring throws, the copy is still
     * returned.
     */
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument apd, ProgressListener progress) throws DatabaseServiceException {
        if (!proEnabled)
            return folder.addDocumentCopy(apd, progress);
        WritableDatabaseService theFolder = folderFor(apd);
        AnnotatedPluginDocument newApd = theFolder.addDocumentCopy(apd, progress);
        SmartDocument newDoc = smartDocumentFor(newApd);
        if (model != null) {
            try {
                newDoc.setRelevance(model.getClassification(newDoc, "smart")*100);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
        return newApd;
    }

    WritableDatabaseService getFolder() {
        return folder;
    }

    /**
     * Makes a second stop call throw.
     */
    private boolean stopped;

    /**
     * Needs a prior initialise and may run only once; it removes the licence listener, clears
     * started and schedules a refresh that takes the smart features off both folders if they were
     * on.
     */
    void stop()
    {
        if (!initialised)
            throw new IllegalStateException("not initialised");
        if (stopped)
            throw new IllegalStateException("already stopped");
        stopped = true;

        License.removeLicenseTypeChangeListener(licenseListener);
        started = false;
        scheduleRefresh();
    }

}
