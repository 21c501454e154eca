/*
 * Keeps a static registry of document operations and document actions, each shown as an action
 * whose enabled state follows the current document selection. Registration puts an operation
 * either into a category operation, which alone gets an action, or into an action of its own, and
 * adds per-server variants for each Geneious Server service. Selection changes arrive through
 * setSelectedDocumentsAsync and setSelectionAsync, are stored under selectionLock, and re-evaluate
 * every action. performCallback runs an operation with a progress frame and selects its results.
 * On shutdown, resumable callbacks are saved to hidden folders, and resumeOperations later runs
 * them again.
 */
package com.nordedex.iseek.plugin.operations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.log.ActivityLog;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationManager;
import com.nordedex.geneious.common.talkback.geneious.startup.TalkbackStartup;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.DocumentSelectionListener;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.ListenerRegistry;
import com.nordedex.iseek.gui.DocumentLabels;
import com.nordedex.iseek.gui.ViewerSelectionSynchronizer;
import com.nordedex.iseek.plugin.OperationCategories;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.utilities.ObjcProxySupport;
import com.nordedex.utilities.Utils;
import com.google.common.base.Throwables;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public class OperationRegistry {

    public static final String alignWholeGenomesLabel = "Align Whole Genomes...";

    /**
     * Usage-tracking logger; it receives the callback records from logCallback and the name-free
     * selection XML from applySelectedDocuments.
     */
    private static final Logger logger = UsageTrackingConstants.getUsageLogger();

    /**
     * Id to operation, in registration order. Besides each registered operation, it holds the
     * unwrapped original of a tree-building operation under its own id and one Geneious Server
     * variant per server under GeneiousServerDocumentOperation.buildUniqueId. Writes lock the map
     * itself.
     */
    private final static Map<String, DocumentOperation> operationsById = new LinkedHashMap<String, DocumentOperation>();
    /**
     * Operation to its menu action. Only uncategorized operations and category operations get
     * entries; members of a category are reached through their category's action. A wrapped
     * tree-building operation and its original both map to the one action.
     */
    private final static Map<DocumentOperation, NordedexAction> operationActions = new LinkedHashMap<DocumentOperation, NordedexAction>();
    /**
     * Each registered DocumentAction to the DocumentActionWrapper that represents it; read on each
     * selection change to semi-disable actions that do not match.
     */
    private final static Map<DocumentAction, NordedexAction> documentActionActions = new LinkedHashMap<DocumentAction, NordedexAction>();

    /**
     * Last applied document selection, guarded by selectionLock and replaced as a whole rather
     * than changed in place, so copies taken under the lock stay consistent.
     */
    static List<AnnotatedPluginDocument> selectedDocuments = Collections.emptyList();

    /**
     * Held weakly so the registry does not keep the action alive; getCurrentAction returns null
     * once it has been collected.
     */
    private static WeakReference<GeneiousAction> lastSelectedAction = new WeakReference<GeneiousAction>(null);

    /**
     * Sequence selection within selectedDocuments. It is reset to empty whenever the document set
     * changes, and applySelection accepts one only for the current documents.
     */
    private static SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);

    /**
     * Guards selectedDocuments and selection together, so readers such as the operation actions
     * and DocumentActionWrapper see a matching pair.
     */
    static final Object selectionLock = new Object();

    /**
     * Set by resumeOperations while holding the pendingServices lock; ServiceAddedListener reads
     * it under that same lock to choose between queuing a service and handling it at once.
     */
    static boolean operationsResumed = false;

    /**
     * Placeholder shown while no genome alignment operation is registered. addOperation removes it
     * when OperationCategories.addOperation returns true for a GenomeVsGenomeAlignment operation,
     * and removeOperation adds it back when removing from that category returns true.
     */
    private static GeneiousAction noGenomeAlignmentAction = new GeneiousAction(OperationCategories.createGenomeAlignmentOptions()) {
        public void actionPerformed(ActionEvent e) {
            Dialogs.showMessageDialog("<html><b>There are no Genome Alignment Plugins installed</b>" + "<br><br>" +
                    "To install plugins go to Plugins in the Tools menu.</html>", "No Genome Alignment Plugins Installed");
        }
    };

    /**
     * Writable database services reported before resumeOperations runs, drained by
     * resumeOperations; also the monitor for operationsResumed.
     */
    static final List<WritableDatabaseService> pendingServices;

    static {
        // Published during class initialization, when no operation can have been registered yet,
        // because registering requires this class to be initialized first.
        ListenerRegistry.fireActionAdded(noGenomeAlignmentAction);
        ISeekServices.addWritableDatabaseServicesListener(new ServiceAddedListener());

        ViewerSelectionSynchronizer.registerOperationListener();

        // Server variants are built on a background thread, which sets servicesReady when done;
        // code that needs them calls waitForServicesReady.
        initServerOperations();

        pendingServices = new ArrayList<WritableDatabaseService>();
    }

    /**
     * Tree-building operations are registered through a TreeDocumentOperationWrapper, so the
     * wrapper, looked up by its prefixed id, must be removed as well as the plain operation.
     */
    public static void unregisterOperation(DocumentOperation documentOperation, boolean removeFromCorrectCategory) {
        removeOperation(documentOperation, removeFromCorrectCategory);
        if(documentOperation.getActionOptions().getCategory().equals(GeneiousActionOptions.Category.TreeBuilding)) {
            documentOperation = PluginUtilities.getDocumentOperation("TreeDocumentOperationWrapper_" + documentOperation.getUniqueId());
            if(documentOperation != null) {
                removeOperation(documentOperation, removeFromCorrectCategory);
            }
        }
    }

    private static void removeOperation(@Nonnull DocumentOperation documentOperation, boolean removeFromCorrectCategory) {
        // Uses != rather than equals, so an equal but distinct instance, such as one rejected as a
        // duplicate by addOperation, leaves the registered entry in place.
        if(documentOperation != operationsById.get(documentOperation.getUniqueId())) { // Check that this is the operation we have registered
            // A different operation (or none) is registered under this id, so leave it alone.
            ActivityLog.info("Not removing operation " + documentOperation.getUniqueId());
            return;
        }
        synchronized (operationsById) {
            operationsById.remove(documentOperation.getUniqueId());
        }
        // Drops the variants built from this operation for each current server service.
        removeServerOperationsFor(documentOperation);

        GeneiousActionOptions.Category category = documentOperation.getActionOptions().getCategory();
        // Categorized operations have no action of their own. When the category reports true from
        // removeOperation, the category operation itself is unregistered with false, which sends
        // it down the else branch and removes its action. An operation that was added to its
        // category finds no action to remove in the else branch, so nothing is announced.
        if (category != GeneiousActionOptions.Category.None && removeFromCorrectCategory) {
            OperationCategories.CategoryOperation catOp = OperationCategories.getCategoryOperation(category);
            if (catOp.removeOperation(documentOperation)) {
                unregisterOperation(catOp, false);
                if (category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ListenerRegistry.fireActionAdded(noGenomeAlignmentAction);
                }
            }
        }
        else {
            GeneiousAction action;
            synchronized (operationActions) {
                action = operationActions.get(documentOperation);
                operationActions.remove(documentOperation);
            }
            if (action != null) {
                ListenerRegistry.fireActionRemoved(action);
            }
        }
    }

    /**
     * Registers an operation and, unless it goes into a category, creates its action. Example:
     * registerOperation on an Alignment operation calls this with true; if
     * OperationCategories.addOperation returns true, the Alignment category operation is
     * registered through a recursive call with false, and only that category operation gets an
     * OperationAction.
     */
    private static void addOperation(DocumentOperation documentOperation, boolean addToCategory) {
        final GeneiousActionOptions.Category category = documentOperation.getActionOptions().getCategory();

        // Tree-building operations are wrapped, except category operations themselves. From here
        // on toUse is what gets registered and shown, while the original is also indexed under its
        // own id.
        final DocumentOperation toUse = category == GeneiousActionOptions.Category.TreeBuilding && !(documentOperation instanceof OperationCategories.CategoryOperation) ?
                new TreeDocumentOperationWrapper(documentOperation) : documentOperation;

        GeneiousActionOptions options = toUse.getActionOptions();

        // Check that this operation has a unique ID
        String id = toUse.getUniqueId();
        // Both the id in use and the original's id are checked. A clash shows a dialog, logs an
        // error and drops the new operation entirely.
        if (isDuplicateId(id)) {
            // Don't add this plugin as one with the same id has already been added
            return;
        }

        if (isDuplicateId(documentOperation.getUniqueId())) {
            return;
        }

        if(TestGeneious.isRunningTest() && id != null && id.startsWith("PluginManagerTest")) {
            ActivityLog.info("Add operation " + id);
        }

        synchronized (operationsById) {
            operationsById.put(id, toUse);
            if (!documentOperation.equals(toUse)) {
                operationsById.put(documentOperation.getUniqueId(), documentOperation);
            }
        }
        // Builds variants for servers already known; servers that appear later are covered by
        // addServerOperations.
        addServerOperationsFor(toUse);


        if (options == null) {
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for operation " + toUse.getUniqueId());
        } else if (addToCategory && category != GeneiousActionOptions.Category.None) {

            if (OperationCategories.addOperation(toUse)) {
                if (category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ListenerRegistry.fireActionRemoved(noGenomeAlignmentAction);
                }
                addOperation(OperationCategories.getCategoryOperation(category), false);
            }
        } else {
            // The action reads a copy of the selected documents and the sequence selection under
            // selectionLock, and saves through whichever action was last passed to
            // setSelectedDocumentsAsync.
            OperationAction action = new OperationAction(toUse, null) {
                public Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection() {
                    synchronized (selectionLock) {
                        return new Pair<List<AnnotatedPluginDocument>, SequenceSelection>(new ArrayList<AnnotatedPluginDocument>(selectedDocuments),
                                selection);
                    }
                }

                @Override
                public GeneiousAction getSaveAction() {
                    return getCurrentAction();
                }
            };
            synchronized (operationActions) {
                operationActions.put(toUse, action);
                if (!documentOperation.equals(toUse)) {
                    operationActions.put(documentOperation, action);
                }
            }
            // Sets the new action's name and semi-disabled state from the current selection before
            // announcing it, so listeners receive an action that already matches instead of
            // waiting for the next selection change.
            synchronized (selectionLock) {
                updateActionState(selectedDocuments, toUse, action);
            }
            ListenerRegistry.fireActionAdded(action);
        }
    }

    public static void runOperationById(String operationId) {
        DocumentOperation documentOperation = operationsById.get(operationId);
        if (documentOperation == null) {
            Dialogs.showMessageDialog("Can't find operation: " + operationId);
        } else {
            // Invokes the operation's action with a null event.
            operationActions.get(documentOperation).actionPerformed(null);
        }
    }

    /**
     * On a match, the clash is written to the activity log and shown in a message dialog before
     * true is returned.
     */
    private static boolean isDuplicateId(String id){
        if (operationsById.containsKey(id)) {
            String errorMessage = "There are multiple document operations with ID=" + id;
            ActivityLog.error(errorMessage);
            Dialogs.showMessageDialog(errorMessage);
            return true;
        }
        return false;
    }

    /**
     * Records only the operation id and the callback's hashCode, so the started, resumed and
     * finished entries of one callback can be matched up.
     */
    static void logCallback(String label, OperationManagerCallbackImplementation callback) {
        Element result = new Element("OperationManagerCallbackXml");
        result.setAttribute("operationUniqueId", callback.getDocumentOperation().getUniqueId());
        result.setAttribute("callbackHashCode", "" + callback.hashCode());
        logger.info(label + StringUtilities.formatElement(result));
    }

    /**
     * Summarizes a selection for logging. Null gives count 0, fewer than 10 documents get one
     * element each via addDocumentXml, and 10 or more are grouped by document class with a count
     * per class, plus at most the first 10 names per class when addPrivateInfo is set. Example: 12
     * documents, 9 of one class and 3 of another, give two documentClass elements with counts 9
     * and 3. Counts use the default locale's grouping, so 1234 prints as 1,234 in English.
     */
    private static Element buildSelectedDocumentsXml(List<AnnotatedPluginDocument> selectedDocuments, boolean addPrivateInfo) {
        Element selectedDocumentsXml = new Element("selectedDocumentsXml");
        if (selectedDocuments == null) {
            selectedDocumentsXml.setAttribute("count", "0");
        } else {
            selectedDocumentsXml.setAttribute("count", String.format("%,d", selectedDocuments.size()));
            if (selectedDocuments.size() < 10) {
                for (AnnotatedPluginDocument document : selectedDocuments) {
                    addDocumentXml(document, selectedDocumentsXml, addPrivateInfo);
                }
            } else {
                //with many selected documents, group them by class and log a count per class
                Map<String,List<String>> documentsByClass = new HashMap<String,List<String>>();
                for (AnnotatedPluginDocument doc : selectedDocuments) {

                    String className = doc.getDocumentClass().getName();
                    List<String> namesForClass;
                    if(documentsByClass.containsKey(className)) {
                        namesForClass = documentsByClass.get(className);
                    }
                    else {
                        namesForClass = new ArrayList<String>();
                    }
                    namesForClass.add(doc.getName());
                    documentsByClass.put(className, namesForClass);
                }


                // Iteration follows HashMap order, so the order of the documentClass elements is
                // unspecified.
                for(Map.Entry<String, List<String>> documentEntry : documentsByClass.entrySet()) {
                    Element documentClassXml = new Element("documentClass");
                    documentClassXml.setAttribute("class", documentEntry.getKey());
                    List<String> namesForClass = documentEntry.getValue();
                    documentClassXml.addContent(new Element("count").setText(String.format("%,d", namesForClass.size())));
                    if(addPrivateInfo) {
                        for(int i = 0; i  < Math.min(10, namesForClass.size()); i++) {
                            documentClassXml.addContent(new Element("name").setText(namesForClass.get(i)));
                        }
                    }
                    selectedDocumentsXml.addContent(documentClassXml);
                }
            }
        }
        return selectedDocumentsXml;
    }

    /**
     * Always records the document class, and the name only when addAllInfo is set. Each field code
     * in UsageTrackingConstants.LOGGED_FIELD_CODES with a non-null value becomes an element named
     * after that code, with Integer values formatted with grouping separators and all others
     * through toString.
     */
    private static void addDocumentXml(AnnotatedPluginDocument apd, Element selectedDocumentsXml, boolean addAllInfo) {
        Element documentXml = new Element("document");
        documentXml.setAttribute("class", apd.getDocumentClass().getName());
        if(addAllInfo) {
            documentXml.addContent(new Element("documentName").setText(apd.getName()));
        }
        for (String fieldCode : UsageTrackingConstants.LOGGED_FIELD_CODES) {
            Object fieldValue = apd.getFieldValue(fieldCode);
            if (fieldValue != null) {
                String contentText = fieldValue.toString();
                if (fieldValue instanceof Integer) {
                    contentText = String.format("%,d", (Integer) fieldValue);
                }
                Element field = new Element(fieldCode);
                field.setText(contentText);
                documentXml.addContent(field);
            }
        }
        selectedDocumentsXml.addContent(documentXml);
    }

    /**
     * Collects the options for running an operation on the given documents. When the operation
     * offers no location options and cannot run locally it throws, with a message that depends on
     * whether it could run on Geneious Server and whether any server service exists. Otherwise the
     * options come from operation.getOptions inside an OperationManager task. When location
     * options are present, they are wrapped in RemoteServiceOperationOptions, which
     * getRemoteLocation, unwrapRemoteOptions and resolveOperationForLocation later recognize.
     */
    static Options getOperationOptions(DocumentOperation operation, AnnotatedPluginDocument[] selectedDocuments, SequenceSelection selection,
                                       WritableDatabaseService resultsFolder) throws DocumentOperationException {
        OperationLocationOptions locationOptions = operation.getLocationOptions(selectedDocuments);
        if (locationOptions == null && !operation.canRunOnLocalGeneious()) {
            String msg;
            if (operation.canRunOnGeneiousServer()) {
                msg = "<b>Geneious Server\u2122 is required to run " + operation.getActionOptions().getName() + ".</b><br><br>";

                if (GeneiousServerService.getGeneiousServerServices().isEmpty()) {
                    msg += "The Geneious Server plugin is not installed, contact your system administrator to install it.";
                } else {
                    msg += "However you are not logged into any Geneious Servers that support running it.  <br><br>" +
                            "If you have recently installed or updated the server then you may need to log in to Geneious Server from the Sources panel to the left.";
                }
            } else {
                msg = "You have no computing service installed that are capable of running " + operation.getActionOptions().getName();
            }
            throw new DocumentOperationException(msg);
        }
        final DocumentOperationInput operationInput = new DocumentOperationInput(selectedDocuments).setLocationOptions(locationOptions).setSequenceSelection(selection).setResultsLocation(resultsFolder);
        Options operationOptions = new OperationManager.ResultTask<Options>() {

            protected Options compute() throws DocumentOperationException {
                return operation.getOptions(operationInput);
            }

            @Override
            protected Object perform() throws DocumentOperationException {
                return compute();
            }
        }.execute();
        if (locationOptions != null) {
            operationOptions = new RemoteServiceOperationOptions(locationOptions, operationOptions, resultsFolder);
        }
        return operationOptions;
    }

    /**
     * Chooses the operation that will actually run. Without a RemoteServiceOperationOptions
     * wrapper, or with a location that is not a Geneious Server, the given operation is returned.
     * For a server location, the operation must support the server, the call blocks until
     * servicesReady, and the variant is looked up by the id built from the service and operation.
     * A missing variant throws instead of falling back to a local run.
     */
    static DocumentOperation resolveOperationForLocation(Options operationOptions, DocumentOperation documentOperation) throws DocumentOperationException {
        OperationLocationOptions locationOptions;
        if (operationOptions == null || (locationOptions = getRemoteLocation(operationOptions)) == null) {
            return documentOperation;//No remote location selected
        }
        GeneiousService remoteService = locationOptions.getSelectedLocation();
        if (remoteService instanceof GeneiousServerService) {
            if (!documentOperation.canRunOnGeneiousServer()) {
                GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(documentOperation);
                throw new DocumentOperationException("This version of the " + plugin.getName() + " does not support being run on " +
                        "Geneious Server.  Please use the version available for download from your "
                        + "Geneious Server.");
            }

            waitForServicesReady();
            DocumentOperation serverDocumentOperation = operationsById.get(GeneiousServerDocumentOperation.buildUniqueId((GeneiousServerService) remoteService, documentOperation));
            if (serverDocumentOperation == null) {
                throw new DocumentOperationException("Operation not yet initialized for " + remoteService.getName() + ", please try again shortly.");
            }
            return serverDocumentOperation;
        } else {
            return documentOperation;
        }
    }

    /**
     * Gives the options to pass to the resolved operation: the inner options for locations that
     * are not a server, and any options that are not a RemoteServiceOperationOptions unchanged.
     */
    static Options unwrapRemoteOptions(Options operationOptions) {
        if (operationOptions instanceof RemoteServiceOperationOptions) {
            OperationLocationOptions locationOptions = ((RemoteServiceOperationOptions) operationOptions).getLocation();
            if (locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService) {
                //Server locations keep the wrapped options
                return operationOptions;
            }
            return ((RemoteServiceOperationOptions) operationOptions).getWrappedOptions();
        }
        return operationOptions;
    }

    /**
     * Null both for null options and for options that getOperationOptions did not wrap.
     */
    static OperationLocationOptions getRemoteLocation(Options optionsToSearchIn) {
        if (optionsToSearchIn == null) {
            return null;
        }
        if (optionsToSearchIn instanceof RemoteServiceOperationOptions) {
            return ((RemoteServiceOperationOptions) optionsToSearchIn).getLocation();
        }
        return null;
    }

    /**
     * Runs one operation end to end. It registers the callback with OperationManager, performs the
     * operation, logs the outcome, cleans up the operation record, selects the results and marks
     * the frame complete. The finally block then removes empty child folders, unregisters the
     * callback and drops the reference document, whether or not the run succeeded.
     */
    static void performCallback(final OperationManagerCallbackImplementation callback) {
        ProgressFrame progressFrame = null;

        final DocumentOperation operation = callback.getDocumentOperation();
        final List<AnnotatedPluginDocument> documents = callback.getSelectedDocuments();

        try {

            // Snapshot of focusCount. If it changes during the run, the user has switched windows
            // or selected other documents, and the results are then not selected automatically.
            final int focusCountAtStartOfPerformCallback = getFocusCount();

            GeneiousActionOptions actionOptions;
            // For a category operation, the options decide which member operation runs, so the
            // frame is titled with that member's name rather than the category's.
            if (operation instanceof OperationCategories.CategoryOperation) {
                actionOptions = ((OperationCategories.CategoryOperation) operation).getOperation(callback.getOptions()).getActionOptions();
            } else {
                actionOptions = operation.getActionOptions();
            }

            progressFrame = new ProgressFrame(actionOptions.getName(), "Performing " + actionOptions.getName());
            // progressFrame is reassigned, so the anonymous listener cannot capture it directly;
            // the reference carries it. Hide only makes the window invisible and does not cancel
            // the run.
            final AtomicReference<ProgressFrame> ref = new AtomicReference<ProgressFrame>(progressFrame);

            progressFrame.addFeedbackAction("Hide", new SimpleListener() {
                public void objectChanged() {
                    ProgressFrame progressFrame = ref.get();
                    if (progressFrame != null) {
                        progressFrame.getWindow().setVisible(false);
                    }
                }
            });
            callback.setProgressFrame(progressFrame);

            double fractionOfTimeToSaveResults = operation.getFractionOfTimeToSaveResults();
            // Splits progress between running and saving by the operation's own fraction: with
            // 0.2, the first 80% of the bar covers performOperation and the last 20% covers saving
            // the results.
            final CompositeProgressListener listener = new CompositeProgressListener(progressFrame, new double[]{1 - fractionOfTimeToSaveResults, fractionOfTimeToSaveResults});

            boolean maybeMoreThenOneCallbackExecuted = false;
            try {

                OperationManager.addCallback(callback);

                new OperationManager.VoidTask() {
                    protected void perform() throws DocumentOperationException {
                        Proxy proxy = null;
                        try {
                            // The proxy is released in finally, so an exception from
                            // performOperation still returns it.
                            proxy = ObjcProxySupport.acquire();

                            operation.performOperation(documents.toArray(
                                    new AnnotatedPluginDocument[documents.size()]), listener, callback.getOptions(), callback.getSequenceSelection(), callback);
                        } finally {
                            ObjcProxySupport.release(proxy);
                        }
                    }
                }.execute();

                if (progressFrame.isCanceled()) {
                    logCallback("operationFinishedCanceled=", callback);
                } else {
                    logCallback("operationFinishedNormally=", callback);
                }
                // Set before the record cleanup so the finally block does not clean up a second
                // time as cancelled.
                maybeMoreThenOneCallbackExecuted = true;
                callback.cleanUpOperationRecord(progressFrame.isCanceled());
                final boolean focusChangedDuringOperation = getFocusCount() != focusCountAtStartOfPerformCallback;
                // Results are selected only if focus and selection did not change in the meantime,
                // and not when the result URNs equal the input URNs in the same order, because
                // selecting the inputs again would change nothing.
                if (!focusChangedDuringOperation) {
                    List<AnnotatedPluginDocument> selectedResultDocuments = callback.getSelectedResultDocuments();
                    if (selectedResultDocuments.size() > 0) {
                        List<URN> resultUrns = new ArrayList<URN>();
                        for (AnnotatedPluginDocument apd : selectedResultDocuments) {
                            resultUrns.add(apd.getURN());
                        }
                        if (!resultUrns.equals(Lists.transform(documents, new Function<AnnotatedPluginDocument, URN>() {
                            @Override
                            public URN apply(AnnotatedPluginDocument doc) {
                                return doc.getURN();
                            }
                        }))) {
                            DocumentUtilities.selectDocuments(resultUrns);
                        }
                    }
                }
                progressFrame.setComplete();
            } finally {
                if (!maybeMoreThenOneCallbackExecuted) {
                    //the operation did not finish, so clean up its record as cancelled
                    callback.cleanUpOperationRecord(true);
                }
                callback.removeEmptyChildFolders();
                if (!callback.getDocumentOperation().getUniqueId().equals("sequenceSearch")) { // sequence search callbacks stay registered
                    OperationManager.removeCallback(callback);
                }
                callback.removeReferenceDocument();
            }
        } catch (DocumentOperationException e) {
            // A DocumentOperationException is reported here instead of propagating. If it is
            // thrown before the frame exists, for instance while resolving a category member,
            // nothing is shown, and a frame the user cancelled also suppresses the dialog.
            if (e.isCanceled()) {
                logCallback("operationFinishedCanceled=", callback);
            } else {
                logCallback("operationFinishedWithDocumentOperationException=", callback);
            }
            if (progressFrame != null) {
                progressFrame.setComplete();
                if (!progressFrame.isCanceled()) {
                    if (e.getCause() instanceof ProOnlyException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Exporter Not Available", progressFrame.getWindow(), Dialogs.DialogIcon.INFORMATION);
                    } else {
                        ErrorUtilities.showError(e);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // Errors such as OutOfMemoryError, and other exceptions, are logged, the frame is
            // completed, and the throwable is rethrown to the caller.
            handleOperationFailure(callback, progressFrame, e);
        } catch (Exception e) {
            handleOperationFailure(callback, progressFrame, e);
        }
    }

    /**
     * Rethrows RuntimeExceptions and Errors unchanged and wraps any other Throwable in a
     * RuntimeException, so this method never returns normally.
     */
    private static void handleOperationFailure(OperationManagerCallbackImplementation callback, ProgressFrame progressFrame, Throwable e) {
        logCallback("operationFinishedWithRuntimeExceptionOrError=", callback);
        if (progressFrame != null) {
            progressFrame.setComplete();
        }
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
    }

    /**
     * Public entry point; it always offers the operation to its category.
     */
    public static void registerOperation(DocumentOperation operation) {
        addOperation(operation, true);
    }

    /**
     * Rejects an action with null options or signatures before anything is registered. Unlike
     * operations, the wrapper's semi-disabled state is not computed here; applySelectedDocuments
     * sets it on the next selection change.
     */
    public static void registerAction(DocumentAction action) {
        if (action.getActionOptions() == null) {
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }
        if (action.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        DocumentActionWrapper actionWrapper = new DocumentActionWrapper(action.getActionOptions(), action);
        synchronized (documentActionActions) {
            documentActionActions.put(action, actionWrapper);
        }
        ListenerRegistry.fireActionAdded(actionWrapper);
    }

    public static void unregisterAction(DocumentAction action) {
        GeneiousAction nordedexAction = documentActionActions.get(action);
        synchronized (documentActionActions) {
            documentActionActions.remove(action);
        }
        // A null lookup means the action was never registered, and then no removal is announced.
        if (nordedexAction != null) {
            ListenerRegistry.fireActionRemoved(nordedexAction);
        }
    }

    /**
     * Lists the operations that have actions, in registration order; server variants and the
     * unwrapped originals of tree-building operations are not included. With the flag set, each
     * category operation is preceded by its member operations, so a category holding two
     * operations contributes three entries.
     */
    public static List<DocumentOperation> getOperations(boolean includeOperationsInCategoryOperation) {
        List<DocumentOperation> allOperations = new ArrayList<DocumentOperation>();
        for (DocumentOperation documentOperation : getOperationsSnapshot()) {
            if(includeOperationsInCategoryOperation && documentOperation instanceof OperationCategories.CategoryOperation) {
                allOperations.addAll(((OperationCategories.CategoryOperation)documentOperation).getOperations());
            }
            allOperations.add(documentOperation);
        }
        return allOperations;
    }

    private static Set<DocumentOperation> getOperationsSnapshot() {
        // for safety in iterating through actions;
        LinkedHashSet<DocumentOperation> operations;
        synchronized (operationActions) {
            operations = new LinkedHashSet<DocumentOperation>(operationActions.keySet());
        }
        return operations;
    }

    /**
     * Must be called on the event dispatch thread, which is checked only when assertions are
     * enabled; the update itself is handed to ThreadUtilities.invokeNowOrLater.
     */
    public static void setSelectedDocumentsAsync(final List<AnnotatedPluginDocument> documents, final GeneiousAction saveAction) {
        assert SwingUtilities.isEventDispatchThread();

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySelectedDocuments(documents, saveAction);
            }
        });
    }

    /**
     * Applies a document selection and refreshes everything that depends on it. The selection is
     * logged twice: without names to the usage logger, and with names to TalkbackStartup. The
     * sequence selection is cleared only when the document set really changed, so applying the
     * same documents again, as refreshSelection does, keeps it.
     */
    private static void applySelectedDocuments(List<AnnotatedPluginDocument> documents, GeneiousAction saveAction) {

        if (documents == null) {
            documents = Collections.emptyList();
        }

        logger.info("documentsSelectedXml=" + StringUtilities.formatElement(buildSelectedDocumentsXml(documents, false)));
        TalkbackStartup.log(StringUtilities.formatElement(buildSelectedDocumentsXml(documents, true)));

        synchronized (selectionLock) {
            if (!DocumentLabels.sameDocuments(documents, selectedDocuments)) {
                selectedDocuments = documents;
                selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
        }

        lastSelectedAction = new WeakReference<GeneiousAction>(saveAction);

        // Each map is copied under its own lock and iterated outside it, so state updates and
        // listener calls do not hold registry locks.
        Set<Map.Entry<DocumentOperation, NordedexAction>> operationEntries;
        synchronized (operationActions) {
            operationEntries = new LinkedHashSet<Map.Entry<DocumentOperation, NordedexAction>>(operationActions.entrySet());
        }
        for (Map.Entry<DocumentOperation, NordedexAction> entry : operationEntries) {
            updateActionState(documents, entry.getKey(), entry.getValue());
        }

        Set<Map.Entry<DocumentAction, NordedexAction>> documentActionEntries;
        synchronized (documentActionActions) {
            documentActionEntries = new LinkedHashSet<Map.Entry<DocumentAction, NordedexAction>>(documentActionActions.entrySet());
        }
        for (Map.Entry<DocumentAction, NordedexAction> entry : documentActionEntries) {
            // Document actions are semi-disabled, not removed, when the selection does not match
            // their signatures; their message combines the action name with the DocumentAction's
            // help.
            boolean disable = !DocumentSelectionSignature.matches(entry.getKey().getSelectionSignatures(), documents);
            NordedexAction action = entry.getValue();
            action.setSemiDisabledMessage(OperationManager.getSemiDisabledMessage(action.getName(), entry.getKey().getHelp()));
            action.setSemiDisabled(disable);
        }

        // Listeners are notified last, after every action reflects the new selection, and from a
        // copy, so a listener may add or remove listeners during the call.
        List<DocumentSelectionListener> selectionListenersSnapshot = new ArrayList<DocumentSelectionListener>();
        synchronized (selectionListeners) {
            selectionListenersSnapshot.addAll(selectionListeners);
        }
        for (DocumentSelectionListener listener : selectionListenersSnapshot) {
            listener.selectionChanged();
        }
    }

    /**
     * The name is updated before the semi-disabled message is built, because the message embeds
     * action.getName().
     */
    private static void updateActionState(List<AnnotatedPluginDocument> documents, DocumentOperation operation, NordedexAction action) {
        boolean enable = DocumentSelectionSignature.matches(operation.getSelectionSignatures(), documents);
        updateActionName(operation, action, enable, documents);
        action.setSemiDisabledMessage(OperationManager.getSemiDisabledMessage(action.getName(), operation.getHelp()));
        action.setSemiDisabled(!enable);
    }

    /**
     * Renames only the Alignment category's action. When enabled with one document holding exactly
     * two nucleotide or two protein sequences, or with exactly two sequence documents, it reads
     * Pairwise Align...; any other matching selection, such as three sequence documents or one
     * document of five sequences, gives Multiple Align....
     */
    private static void updateActionName(DocumentOperation operation, NordedexAction action, boolean enable, List<AnnotatedPluginDocument> documents) {
        OperationCategories.CategoryOperation categoryOperation = OperationCategories.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        if (categoryOperation != null && operation.getUniqueId().equals(categoryOperation.getUniqueId())) {
            //changing pairwise/multiple align name if they only selected two sequences.
            if(!enable) {
                //keep the generic name when the selection doesn't match the operation
                action.setName("Pairwise/Multiple Align...");
            }
            else {
                boolean twoSequencesSelected = false;
                if(documents.size() == 1) {
                    Integer nucleotideSequenceCount = (Integer) documents.get(0).getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                    Integer proteinSequenceCount = (Integer) documents.get(0).getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                    twoSequencesSelected = (nucleotideSequenceCount != null && nucleotideSequenceCount == 2) || (proteinSequenceCount != null && proteinSequenceCount == 2);
                }
                else if(documents.size() == 2) {
                    twoSequencesSelected = DocumentType.isSequence(documents.get(0)) && DocumentType.isSequence(documents.get(1));
                }

                String newAlignName = "Align...";
                if(twoSequencesSelected) {
                    newAlignName = "Pairwise" + " " + newAlignName;
                }
                else {
                    newAlignName = "Multiple" + " " + newAlignName;
                }
                action.setName(newAlignName);
            }
        }
    }

    /**
     * Notified by applySelectedDocuments after every selection change; guarded by its own monitor.
     */
    private final static List<DocumentSelectionListener> selectionListeners = new ArrayList<DocumentSelectionListener>();

    public static void addSelectionListener(DocumentSelectionListener listener) {
        synchronized (selectionListeners) {
            selectionListeners.add(listener);
        }
    }

    public static void removeSelectionListener(DocumentSelectionListener listener) {
        synchronized (selectionListeners) {
            selectionListeners.remove(listener);
        }
    }

    /**
     * Counts focus moves into the main frame and selections that arrive for documents other than
     * the current ones; performCallback compares its value before and after a run.
     */
    private static AtomicInteger focusCount = new AtomicInteger(0);

    public static int getFocusCount() {
        return focusCount.get();
    }

    static {
        WindowFocusListener focusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                Window frame = e.getOppositeWindow();
                // getOppositeWindow is the window that lost focus, so only a move from another
                // visible JFrame counts; focus arriving from a dialog or a hidden frame does not.
                if (frame instanceof JFrame && frame.isVisible()) { // Ignore focus changed if the old frame is not visible
                    // Count the focus change
                    focusCount.incrementAndGet();
                }
            }

            public void windowLostFocus(WindowEvent e) {

            }
        };
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();

        // Without a main frame at class initialization, the listener is never attached, and only
        // applySelection changes the count.
        if(mainFrame != null) {
            mainFrame.addWindowFocusListener(focusListener);
        }
    }

    /**
     * Same threading contract as setSelectedDocumentsAsync; applySelection runs through
     * invokeNowOrLater.
     */
    public static void setSelectionAsync(final List<AnnotatedPluginDocument> documents, final SequenceSelection sequenceSelection) {
        assert SwingUtilities.isEventDispatchThread();

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySelection(documents, sequenceSelection);
            }
        });
    }

    /**
     * A sequence selection is kept only when it belongs to the current documents, and an empty
     * document list always gives an empty selection.
     */
    private static void applySelection(List<AnnotatedPluginDocument> documents, SequenceSelection sequenceSelection) {
        synchronized (selectionLock) {
            if (DocumentLabels.sameDocuments(documents, selectedDocuments)) {
                if (documents.isEmpty()) {
                    selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                } else {
                    selection = sequenceSelection;
                }
            } else {
                // the selection belongs to other documents, so it is ignored
                selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                // Counts as a focus change, so a performCallback that is running will not select
                // its results over this newer selection.
                focusCount.incrementAndGet();
            }
        }
    }

    /**
     * Applies the current documents and action again, re-evaluating every action and notifying
     * listeners; the sequence selection survives because the documents are the same.
     */
    public static void refreshSelection() {
        setSelectedDocumentsAsync(selectedDocuments, getCurrentAction());
    }

    /**
     * Aligns sequences with the Alignment category operation, asking the user for options on the
     * event thread. It fails with fewer than two sequences or with a mix of protein and
     * non-protein documents, judged against the first: three nucleotide sequences pass, while two
     * nucleotide sequences followed by one protein throw at the protein. It returns null when the
     * options dialog is cancelled or fails, or when the task yields null; otherwise exactly one
     * alignment document must come back.
     */
    public static SequenceAlignmentDocument alignSequences(List<SequenceDocument> sequencesToAlign, ProgressListener progressListener) throws DocumentOperationException {

        Utils.ensureReady();

        final OperationCategories.CategoryOperation alignOp = OperationCategories.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        AnnotatedPluginDocument sequences[] = new AnnotatedPluginDocument[sequencesToAlign.size()];
        boolean isProteins = false;

        if (sequencesToAlign.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }
        isProteins = (sequencesToAlign.get(0) instanceof AminoAcidSequenceDocument);

        for (int i = 0; i < sequencesToAlign.size(); i++) {
            if ((sequencesToAlign.get(i) instanceof AminoAcidSequenceDocument) != isProteins) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            sequences[i] = DocumentUtilities.createAnnotatedPluginDocument(sequencesToAlign.get(i));
        }

        final AtomicReference<Options> optionsHolder = new AtomicReference<Options>(null);
        final AnnotatedPluginDocument[] fSequences = sequences;
        final AtomicBoolean complete = new AtomicBoolean(false);

        // invokeNowOrWait returns only after the runnable finishes, so complete and optionsHolder
        // are read after the dialog has closed.
        ThreadUtilities.invokeNowOrWait(new AlignmentOptionsRunnable(optionsHolder, alignOp, fSequences, complete));
        if (!complete.get()) {
            return null;
        }

        // Without a listener, a new ProgressFrame shows progress; a listener that is passed in
        // only has its message changed.
        if (progressListener == null) {
            progressListener = new ProgressFrame("Alignment", "Performing Alignment");
        } else {
            progressListener.setMessage("Performing Alignment");
        }

        final ProgressListener fProgressListener = progressListener;

        List<AnnotatedPluginDocument> alignments = new OperationManager.ResultTask<List<AnnotatedPluginDocument>>() {
            protected List<AnnotatedPluginDocument> compute() throws DocumentOperationException {
                Proxy proxy = null;
                try {
                    proxy = ObjcProxySupport.acquire();
                    return alignOp.performOperation(fSequences, fProgressListener, optionsHolder.get());
                } finally {
                    ObjcProxySupport.release(proxy);
                }
            }

            @Override
            protected Object perform() throws DocumentOperationException {
                return compute();
            }
        }.execute();

        if (alignments == null) {
            return null;
        }
        // Anything other than one document, or a document that is not an alignment, is an error
        // rather than a partial result.
        if (alignments.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found " + alignments.size() + ", expected 1)");
        }
        PluginDocument alignment = alignments.get(0).getDocumentOrThrow(DocumentOperationException.class);
        if (!DocumentType.isAlignment(alignment)) {
            throw new DocumentOperationException("Incorrect Document type returned.");
        }
        return (SequenceAlignmentDocument) alignment;
    }

    /**
     * Joins the callback operation names, then the pending names, with a comma and a space; two
     * callbacks and one pending name give three comma-separated names.
     */
    private static String describeOperations(List<OperationManagerCallback> callbacks, List<String> pendingServices) {
        StringBuilder buffer = new StringBuilder();
        for (OperationManagerCallback callback : callbacks) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(callback.getDocumentOperation().getActionOptions().getName());
        }
        for (String pendingService : pendingServices) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(pendingService);
        }
        return buffer.toString();
    }

    /**
     * Reads the operations that cancelOperationsOnShutdown saved in this service's hidden
     * resumableOperations folder. The element is removed only after every child has been
     * deserialized, so a serialization failure leaves it for the next attempt, while success stops
     * the same operations from running again on a later start. An absent element yields an empty
     * list.
     */
    static List<OperationManagerCallbackImplementation> loadResumableOperations(WritableDatabaseService writableService) throws DatabaseServiceException, XMLSerializationException {
        WritableDatabaseService resumeOperationsFolder = writableService.getHiddenFolder("resumableOperations", true);
        if (Arrays.asList(resumeOperationsFolder.getHiddenElementNames()).contains("resumableOperations")) {
            Element resumableOperations = resumeOperationsFolder.getHiddenElement("resumableOperations", ProgressListener.EMPTY);
            List<OperationManagerCallbackImplementation> results = new ArrayList<OperationManagerCallbackImplementation>();
            for (Element resumptionXml : (List<Element>) resumableOperations.getChildren()) {
                OperationManagerCallbackImplementation result = (OperationManagerCallbackImplementation) XMLSerializer.classFromXML(resumptionXml, OperationManagerCallbackImplementation.class);
                results.add(result);
            }
            resumeOperationsFolder.removeHiddenElement("resumableOperations");
            return results;
        }
        return Collections.emptyList();
    }

    public static void resumeOperations() {

        // Waits for service initialization and for servicesReady, so resumed server runs can find
        // their variants in resolveOperationForLocation.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        waitForServicesReady();
        List<WritableDatabaseService> pendingServicesSnapshot;

        // Setting the flag and draining the queue under one lock pairs with ServiceAddedListener:
        // a service added before this point is in the snapshot, and one added after it is handled
        // by that listener.
        synchronized (pendingServices) {
            operationsResumed = true;
            pendingServicesSnapshot = new ArrayList<WritableDatabaseService>(pendingServices);
            pendingServices.clear();
        }

        // Resumed outside the lock, so service additions are not blocked while saved operations
        // load.
        for (WritableDatabaseService writableService : pendingServicesSnapshot) {
            resumeOperationsFrom(writableService);
        }
    }

    /**
     * Each callback runs on its own priority-3 thread, so resumed operations proceed in parallel
     * and the caller is not blocked. Load errors are shown only while the service is still
     * running; during shutdown they are dropped.
     */
    static void resumeOperationsFrom(final WritableDatabaseService writableService) {
        try {
            List<OperationManagerCallbackImplementation> callbacks = loadResumableOperations(writableService);
            for (final OperationManagerCallbackImplementation callback : callbacks) {
                Runnable doResume = new Runnable() {
                    public void run() {
                        logCallback("operationResumed=", callback);
                        performCallback(callback);
                    }
                };
                Thread doResumeThread = new Thread(doResume, ".perform an operation on selected documents: " + callback.getDocumentOperation().getActionOptions().getName());
                doResumeThread.setPriority(3);
                doResumeThread.start();
            }
        } catch (DatabaseServiceException e) {
            if (!writableService.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (XMLSerializationException e) {
            if (!writableService.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    private static void initServerOperations() {
        if(Utils.shouldSkipBackgroundServices()) {
            return;
        }
        Thread thread = new ServerOperationsInitThread("initializing Geneious Server Document Operations");
        // Daemon thread, so it does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Set by ServerOperationsInitThread after the initial server variants exist; polled by
     * waitForServicesReady.
     */
    static AtomicBoolean servicesReady = new AtomicBoolean(false);

    static {
        // Installed during class initialization. OperationManager launches operations through this
        // hook, which for document generators first resolves a results folder and does nothing if
        // none is resolved, then hands off to OperationRunner with the component held weakly.
        OperationManager.setOperationLauncher(new OperationManager.OperationLauncher() {
            public void launch(DocumentOperation operation, List<AnnotatedPluginDocument> documents, SequenceSelection sequenceSelection,
                               String label, JComponent component) {
                WritableDatabaseService resultsFolder = null;
                if (operation.isDocumentGenerator()) {
                    resultsFolder = ResultsManager.resolveDestination(false, null, null, null, null, null);
                    if (resultsFolder == null) {
                        return;
                    }
                }
                new OperationRunner(operation, documents, sequenceSelection, resultsFolder, label, new WeakReference<JComponent>(component)).showOptionsAndRun();
            }
        });
    }

    /**
     * Polls once a second with no timeout, so callers block until the init thread has finished.
     */
    private static void waitForServicesReady() {
        while (!servicesReady.get()) {
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Adds this server's variant to each server-capable base operation, iterating a copy because
     * the loop inserts into the map. The instanceof test skips existing variants, so variants are
     * never built from variants.
     */
    static void addServerOperations(GeneiousServerService service) {
        synchronized (operationsById) {
            for (DocumentOperation operation : new ArrayList<DocumentOperation>(operationsById.values())) {
                if (operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
                    GeneiousServerDocumentOperation serverDocumentOperation = new GeneiousServerDocumentOperation(service, operation);
                    operationsById.put(serverDocumentOperation.getUniqueId(), serverDocumentOperation);
                }
            }
        }
    }

    /**
     * Counterpart of addServerOperations; it removes this server's variant of each server-capable
     * base operation by its built id.
     */
    static void removeServerOperations(GeneiousServerService service) {
        synchronized (operationsById) {
            for (DocumentOperation operation : new ArrayList<DocumentOperation>(operationsById.values())) {
                if (operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
                    operationsById.remove(GeneiousServerDocumentOperation.buildUniqueId(service, operation));
                }
            }
        }
    }


    /**
     * Covers the opposite order to addServerOperations: an operation registered after servers are
     * known gets a variant for each current server.
     */
    private static void addServerOperationsFor(DocumentOperation operation) {
        if (operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for (GeneiousServerService service : GeneiousServerService.getGeneiousServerServices()) {
                    GeneiousServerDocumentOperation serverDocumentOperation = new GeneiousServerDocumentOperation(service, operation);
                    operationsById.put(serverDocumentOperation.getUniqueId(), serverDocumentOperation);
                }
            }
        }
    }

    private static void removeServerOperationsFor(DocumentOperation operation) {
        if (operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for (GeneiousServerService service : GeneiousServerService.getGeneiousServerServices()) {
                    String uniqueId = GeneiousServerDocumentOperation.buildUniqueId(service, operation);
                    operationsById.remove(uniqueId);
                }
            }
        }
    }

    /**
     * Displays a confirmation dialog to the user to confirm that closing this frame may affect operations which are in progress.
     *
     * @return true if it is ok to shutdown, false if the user clicked no
     */
    public static boolean confirmShutdown() {
        List<OperationManagerCallback> callbacksInProgress = OperationManager.getCallbacks(false, false);
        List<String> pendingServices = OperationManager.getPendingOperationNames();
        // Asks only when something is running or pending; with nothing in progress it returns true
        // without a dialog.
        if (callbacksInProgress.size() > 0 || pendingServices.size() > 0) {
            if (!Dialogs.showYesNoDialog("The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?" +
                    "\n\nOperations in progress: " + describeOperations(callbacksInProgress, pendingServices),
                    "Operations in progress", null, Dialogs.DialogIcon.INFORMATION)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the callbacks that OperationManager reports as resumable, cancels what is running,
     * then waits up to 5 seconds for the cancellations. Saved callbacks are grouped by the resume
     * folder of their results database, so each folder gets one resumableOperations element
     * listing all its callbacks, which loadResumableOperations reads back on the next start.
     */
    public static void cancelOperationsOnShutdown() {
        List<OperationManagerCallback> callbacksToCancel = OperationManager.getCallbacks(true, true);
        List<OperationManagerCallback> callbacksInProgress = OperationManager.getCallbacks(false, false);
        List<String> pendingServices = OperationManager.getPendingOperationNames();
        if (callbacksToCancel.size() > 0) {
            try {
                Map<WritableDatabaseService, Element> folderToResumeOperationLists = new HashMap<WritableDatabaseService, Element>();

                for (OperationManagerCallback callback : callbacksToCancel) {
                    OperationManagerCallbackImplementation callbackImplementation = (OperationManagerCallbackImplementation) callback;
                    WritableDatabaseService resultsService = callbackImplementation.getWritableDatabase();
                    WritableDatabaseService resumeOperationsFolder = resultsService.getHiddenFolder("resumableOperations", true);
                    Element resumeOperationsList = folderToResumeOperationLists.get(resumeOperationsFolder);
                    if (resumeOperationsList == null) {
                        resumeOperationsList = new Element("resumableOperations");
                        folderToResumeOperationLists.put(resumeOperationsFolder, resumeOperationsList);
                    }
                    Element callbackXml = XMLSerializer.classToXML("resumableOperation", callback);
                    resumeOperationsList.addContent(callbackXml);
                }

                for (Map.Entry<WritableDatabaseService, Element> mapEntry : folderToResumeOperationLists.entrySet()) {
                    mapEntry.getKey().addHiddenElement("resumableOperations", mapEntry.getValue(), ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                e.printStackTrace();

                // If saving fails, the callbacks meant for resumption are cancelled along with the
                // others.
                callbacksInProgress.addAll(callbacksToCancel);

                Dialogs.showMessageDialog("Geneious could not save your resumable document operations.  They may not resume when you next start Genieous",
                        "Could not save resumable operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        for (OperationManagerCallback callback : callbacksInProgress) {
            callback.getProgressFrame().cancel();
        }
        // Deadline of now plus 5000 ms, polled every 100 ms; anything still running afterwards is
        // only logged, and shutdown continues.
        long forceExitMilliTime = SystemUtilities.milliTime() + 5000;
        while (forceExitMilliTime > SystemUtilities.milliTime() && OperationManager.getCallbacks(false, true).size() > 0) {
            // there is something still running wait a bit
            ActivityLog.info("waiting for operations to finish cancelling: " + OperationManager.getCallbacks(false, true).size());
            ThreadUtilities.sleep(100);
        }
        if (OperationManager.getCallbacks(false, true).size() > 0) {
            ActivityLog.error("some operations did not cancel on shutdown " + describeOperations(OperationManager.getCallbacks(false, true), pendingServices));
        }
    }

    public static GeneiousAction getCurrentAction() {
        return lastSelectedAction.get();
    }

    /**
     * Also finds server variants by their built id and the unwrapped originals of tree-building
     * operations, not only registered operations.
     */
    public static DocumentOperation getOperation(String id) {
        return operationsById.get(id);
    }

    /**
     * @return The last known selected documents
     */
    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        // The current list is read under selectionLock because applySelectedDocuments may replace
        // it concurrently.
        synchronized (selectionLock) {
            return new NullIgnoringList(selectedDocuments);
        }
    }
}
