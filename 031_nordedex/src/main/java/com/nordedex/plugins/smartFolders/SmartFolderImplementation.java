/*
 * Turns a database folder into a smart folder by pairing it with a "reject" child folder and
 * sorting incoming documents between the two with a two-category classifier trained on their
 * contents. initialise creates the child, listens for licence changes and calls refreshState.
 * applyState runs on the dispatch thread and adds or removes the relevance column, icons, action
 * and help on both folders, depending on whether the folder is active and the licence is pro.
 * Enabling also starts a background retraining, which scores every document and publishes the new
 * model. selectDatabase and smartAddDocumentCopy use that model to route and score new copies.
 * initialise must run once before stop, and stop may run once.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.components.OverlayIcons;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService;
import com.nordedex.geneious.common.privateapi.SmartFolder;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;
import com.reeltwo.cs.model.DocumentException;
import com.reeltwo.cs.model.EvalModel;
import com.reeltwo.cs.model.ModelFactory;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

@SuppressWarnings({"JavaDoc"})
public class SmartFolderImplementation implements SmartFolder {
    // A Percentage column that the adjuster below adds to search results in both folders.
    public static final DocumentField relevanceField = DocumentField.createCustomField("Relevance", "Relevance relative to existing documents", "RELEVANCE", Percentage.class);

    private ExtendedDatabaseService database;
    private ExtendedDatabaseService rejectDatabase;
    // Guards against parallel retraining: getAndSet lets only the caller that flips it from false
    // start a thread, and the thread clears it when done.
    private AtomicBoolean updating = new AtomicBoolean(false);
    private static final Logger LOGGER = Logger.getLogger(SmartFolderImplementation.class.getName());
    private EvalModel model;
    // True from a successful initialise until stop; together with the licence it decides whether
    // the smart features are shown.
    private boolean active = false;
    // The state last applied, so applyState registers or unregisters features only when the wanted
    // state changes, and never twice in a row.
    private boolean relevanceEnabled = false;
    // Set before any work is done, so a second initialise throws even if the first one returned
    // false.
    private boolean initialised = false;
    private static Icons smartIcon = GuiUtils.getIcons("smart");
    private static Icons smartFolderIcon = new OverlayIcons(GuiUtils.getIcons("folder"), new Icons[] {GuiUtils.getIcons("smart")});
    private final String helpText;
    // Re-evaluates the enabled state whenever the licence type changes, for example after an
    // upgrade to pro.
    private SimpleListener licenceListener = new SimpleListener() {
        public void objectChanged() {
            refreshState();
        }
    };
    private boolean stopped;


    public SmartFolderImplementation(ExtendedDatabaseService database) {
        StringBuilder message = new StringBuilder();
        message.append("<b>Smart Folders</b><br>");
        message.append("Agents can choose to make their destination folders smart folders. ");
        message.append("Every smart folder has a sub-folder named <i>reject</i>. When an agent ");
        message.append("delivers new documents to the folder they are compared with the ");
        message.append("existing contents of the destination and reject folders. If they ");
        message.append("appear to relate to same subject, they are kept in the smart folder. ");
        message.append("Otherwise they are moved to the reject folder.<br>");
        message.append("Don't remove the contents of the reject folder: Smart folders need ");
        message.append("negative examples as well as positive ones.<br><br>");
        message.append("The first time an agent runs with a smart folder, all documents are ");
        message.append("delivered to the reject folder as there are no positive examples. ");
        message.append("You can define the positive examples simply by moving the documents ");
        message.append("you want into the smart folder.<br><br>");
        message.append("Documents in Smart folders also have relevance scores, showing how ");
        message.append("well they relate to the other contents of the smart folder. The ");
        message.append("'Update Relevance' action (right-click (Ctrl+click on MacOS) on a smart folder) will reset ");
        message.append("these scores. Documents in the smart folder will typically have scores ");
        message.append("of 100%, as they define the subject. Documents in the reject folder ");
        message.append("may vary greatly.<br>");
        message.append("The scores are also reset each time the agent runs or ");
        message.append(Geneious.getName());
        message.append(" is restarted.");
        helpText = message.toString();
        this.database = database;
    }

    // Returns false when the reject child can't be created. In that case active stays false and
    // the licence listener is never added, so nothing is shown.
    public synchronized boolean initialise() {
        if (initialised) {
            throw new IllegalStateException(" already initialised");
        }
        initialised = true;
        try {
            rejectDatabase = (ExtendedDatabaseService)database.createChildDatabaseService("reject");
            if (rejectDatabase == null) {
                return false;
            }
            License.addLicenseTypeChangeListener(licenceListener);
        } catch (DocumentRetrieverException e) {
            e.printStackTrace();
            return false;
        }
        active = true;
        // Applying the state is handed off rather than done inline, because applyState asserts
        // that it runs on the dispatch thread while initialise may be called from elsewhere.
        refreshState();
        return true;
    }

    private void refreshState() {
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                applyState();
            }
        });
    }

    private synchronized void applyState() {
        Utils.assertIsDispatchThread();

        // For example, an active folder without a pro licence gives false; if relevanceEnabled is
        // already false, the method returns without touching either folder.
        boolean enabled = active && License.isProVersion();
        if (enabled == relevanceEnabled) {
            return;
        }
        relevanceEnabled = enabled;
        if (relevanceEnabled) {
            database.addSearchResultPropertiesAdjuster(propertiesAdjuster);
            rejectDatabase.addSearchResultPropertiesAdjuster(propertiesAdjuster);
            database.addOverlayIcons(smartIcon);
            rejectDatabase.addOverlayIcons(smartIcon);
            database.addAdditionalAction(updateRelevanceAction);
            rejectDatabase.addAdditionalAction(updateRelevanceAction);
            database.addAdditionalHelp(helpText);
            rejectDatabase.addAdditionalHelp(helpText);
            // While the folder is smart, the reject folder's properties are locked; they are
            // unlocked again when the features are removed.
            rejectDatabase.setAllowChangingFolderProperties(false);
            // Starts retraining without waiting, so the dispatch thread is not blocked.
            updateRelevance(false);
        }
        else {
            database.removeSearchResultPropertiesAdjuster(propertiesAdjuster);
            rejectDatabase.removeSearchResultPropertiesAdjuster(propertiesAdjuster);
            database.removeOverlayIcons(smartIcon);
            rejectDatabase.removeOverlayIcons(smartIcon);
            database.removeAdditionalAction(updateRelevanceAction);
            rejectDatabase.removeAdditionalAction(updateRelevanceAction);
            database.removeAdditionalHelp(helpText);
            rejectDatabase.removeAdditionalHelp(helpText);
            rejectDatabase.setAllowChangingFolderProperties(true);
        }
    }

    // When a recalculation is already running, no second thread is started, and a caller with
    // wait=true simply waits for the running one. Waiting polls every 100 ms and logs a progress
    // line roughly every 5 seconds.
    public void updateRelevance(boolean wait) {
        if (!updating.getAndSet(true)) {
            new Thread("Update Relevance") {
                {
                    // A daemon thread does not keep the JVM alive at shutdown, and the lowest
                    // priority keeps training from slowing the user interface.
                    setDaemon(true);
                    setPriority(Thread.MIN_PRIORITY);
                }

                public void run() {
                    calculateRelevance();
                    updating.set(false);
                }
            }.start();
        }
        if (wait) {
            long timer = System.currentTimeMillis();
            while (updating.get()) {
                if (timer < System.currentTimeMillis() - 5000) {
                    Logs.a(" waiting for relevance calculations to complete ...");
                    timer = System.currentTimeMillis();
                }
                Utils.sleep(100);
            }
        }
    }

    // Adds the wrapper's live Percentage object to each search result, so later changes to the
    // score show up on the next repaint; the column is added to the field list only once.
    private ExtendedDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster = new ExtendedDatabaseService.SearchResultPropertiesAdjuster() {
        public void adjustProperties(AnnotatedPluginDocument annotatedPluginDocument, Map m) {
            m.put(relevanceField.getCode(), getSmartDocument(annotatedPluginDocument).getRelevance());
        }

        public void adjustPropertyFields(List fields) {
            if (!fields.contains(relevanceField)) {
                fields.add(relevanceField);
            }
        }
    };

    // A menu action on both folders that starts a background recalculation and returns at once.
    public GeneiousAction updateRelevanceAction = new NordedexAction(new NordedexActionOptions("Update Relevance", "Update relevance values for all documents", smartFolderIcon, null, GeneiousActionOptions.MenuLocation.File, true, false, null, false, 0.425)) {
        public void actionDone(ActionEvent ae) {
            updateRelevance(false);
        }
    };

    // Cache that maps each document to one SmartDocument, so a score set during training is the
    // same one later seen by the search results and by smartAddDocumentCopy.
    private Map smartDocuments = new HashMap();

    // Synchronized because the retraining thread, the search adjuster and smartAddDocumentCopy all
    // reach this cache. A cache miss also registers the new wrapper in SmartDocument's static URN
    // map.
    private synchronized SmartDocument getSmartDocument(AnnotatedPluginDocument document) {
        if (smartDocuments.get(document) != null) {
            return (SmartDocument)smartDocuments.get(document);
        }
        SmartDocument doc = new SmartDocument(document);
        smartDocuments.put(document, doc);
        return doc;
    }

    // A new model is built each time, and the old one stays in use by selectDatabase until the new
    // one is assigned after training.
    private void calculateRelevance() {
        try {
            EvalModel model = ModelFactory.createEvalModel("Locked Model");
            model.addCategory("smart");
            model.addCategory("reject");
            // get all existing docs
            List docs = database.retrieve("");
            List rejects = rejectDatabase.retrieve("");
            // clear happy state for all documents
            for (Iterator iterator = docs.iterator(); iterator.hasNext(); ) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument)iterator.next();
                SmartDocument result = getSmartDocument(doc);
                // Clearing all scores to NaN first, then repainting, shows the user that the
                // scores are being recalculated.
                result.setRelevance(Double.NaN);
            }
            for (Iterator iterator = rejects.iterator(); iterator.hasNext(); ) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument)iterator.next();
                SmartDocument result = getSmartDocument(doc);
                result.setRelevance(Double.NaN);
            }
            AbstractFrame frame = GuiUtils.getMainFrame();
            if (frame != null) {
                frame.repaint();
            }
            // add happy results to model
            for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument)iterator.next();
                // Unread documents in the smart folder are left out of training, so new deliveries
                // don't count as positive examples; they still get a score below. Reject documents
                // are used whether read or not.
                if (doc.isUnread()) {
                    continue;
                }
                SmartDocument result = getSmartDocument(doc);
                // Failures are caught per document, so one bad document is logged and skipped
                // without stopping training on the rest.
                try {
                    model.setNegative(result);
                    model.setPositive(result, "smart");
                } catch (DocumentException e) {
                    e.printStackTrace();
                    LOGGER.severe(e.toString());
                }
            }
            // add unhappy results
            for (Iterator iterator = rejects.iterator(); iterator.hasNext();) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument)iterator.next();
                SmartDocument result = getSmartDocument(doc);
                try {
                    model.setNegative(result);
                    model.setPositive(result, "reject");
                } catch (DocumentException e) {
                    e.printStackTrace();
                    LOGGER.severe(e.toString());
                }
            }

            // Trains the model on all the examples given above; the classifications read below
            // depend on it.
            model.update();
            // calculate new relevance for all results
            for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument)iterator.next();
                SmartDocument result = getSmartDocument(doc);
                // Every document in both folders is scored against the "smart" category: a
                // classification of 0.73 becomes 73%.
                result.setRelevance(model.getClassification(result, "smart") * 100.0);
            }
            for (Iterator iterator = rejects.iterator(); iterator.hasNext();) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument)iterator.next();
                SmartDocument result = getSmartDocument(doc);
                result.setRelevance(model.getClassification(result, "smart") * 100.0);
            }
        
            // Publishing only after scoring keeps selectDatabase on the previous model, or
            // waiting, until this one is complete.
            this.model = model;    
            if (frame != null) {
                frame.repaint();
            }
            LOGGER.fine("model updated, threshold = " + model.getThreshold("smart"));
        } catch (DocumentException e) {
            e.printStackTrace();
            LOGGER.severe(e.toString());
        } catch (ClassCastException e) {
            e.printStackTrace();
            LOGGER.severe(e.toString());
        }
    }

    // Polls every 100 ms, for up to 60 seconds, until a model exists and reports state 4. The new
    // document goes to the reject folder when its "smart" classification is below the model's
    // threshold: with a threshold of 0.5, a score of 0.4 is rejected. Any DocumentException,
    // including the timeout, sends the document to the main folder.
    private ExtendedDatabaseService selectDatabase(AnnotatedPluginDocument document) {
        try {
            long timeout = System.currentTimeMillis() + 60000;
            while (model == null || model.getState().getState() != 4) {
                if (System.currentTimeMillis() > timeout) {
                    throw new DocumentException("model state timeout");
                }
                Utils.sleep(100);
            }
            // A fresh wrapper is used for classifying; it also replaces any registry entry for
            // this URN.
            SmartDocument smartDocument = new SmartDocument(document);
            float p = model.getClassification(smartDocument, "smart");
            LOGGER.fine(Float.toString(p - model.getThreshold("smart")));
            if (p < model.getThreshold("smart")) {        
                return rejectDatabase;
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            LOGGER.severe(e.toString());
        }
        return database;
    }

    // With smart features off, copies always go straight to the main folder and get no score.
    public AnnotatedPluginDocument smartAddDocumentCopy(AnnotatedPluginDocument document, ProgressListener pl) throws DocumentRetrieverException {
        if (!relevanceEnabled) {
            return database.addDocumentCopy(document, pl);
        }
        AnnotatedPluginDocument copy = selectDatabase(document).addDocumentCopy(document, pl);
        SmartDocument smartDocument = getSmartDocument(copy);
        try {
            // The copy is scored with the current model and the score is stored in the cache. If
            // scoring fails, the copy keeps its NaN score until the next retraining.
            smartDocument.setRelevance(model.getClassification(smartDocument, "smart") * (float)100);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return copy;
    }

    public ExtendedDatabaseService getDatabase() {
        return database;
    }

    // Must follow initialise and may be called once. Clearing active and then refreshing the state
    // removes every feature that applyState added, if any were added.
    public void stop() {
        if (!initialised) {
            throw new IllegalStateException("not initialised");
        }
        if (stopped) {
            throw new IllegalStateException("already stopped");
        }
        stopped = true;
        License.removeLicenseTypeChangeListener(licenceListener);
        active = false;
        refreshState();        
    }



}
