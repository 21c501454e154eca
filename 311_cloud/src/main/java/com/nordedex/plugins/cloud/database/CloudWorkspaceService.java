/*
 * Presents one folder of a cloud workspace as a writable database folder in the host's service
 * tree, with the root and ordinary folders both as instances of one class that differ only in
 * whether their folder id equals the workspace's root folder id. Almost every operation builds a
 * request object and passes it to the shared CloudWorkspace's execute, first wrapping the caller's
 * progress listener so that a deleted folder cancels its own work. A deleted flag, set down the
 * whole child subtree, gates retrieval, polling and error reporting, and a latch lets callers wait
 * until the root has loaded the folder hierarchy. Three hidden folder names are answered by
 * services created lazily on the root, and other hidden folders are looked up by request. Query
 * retrieval filters results through a wrapping callback, registers it with a document event hub,
 * and may leave a poll item behind to refresh the results later.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.ConnectionLoginListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedSearchException;
import com.nordedex.plugins.cloud.primitives.AccessPermissions;
import com.nordedex.plugins.cloud.primitives.CallbackSwingWorker;
import com.nordedex.plugins.cloud.primitives.CloudAwareDocument;
import com.nordedex.plugins.cloud.primitives.CloudName;
import com.nordedex.plugins.cloud.primitives.HexColor;
import com.nordedex.plugins.cloud.primitives.NamedFlags;
import com.nordedex.plugins.cloud.telemetry.CloudContext;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.sharing.SharingOptionsPanel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.EarlyServiceAdder;
import com.nordedex.plugins.cloud.workspace.events.ServiceHolder;
import com.nordedex.plugins.cloud.workspace.events.WorkspaceFolder;
import com.nordedex.plugins.cloud.workspace.polling.PollItem;
import com.nordedex.plugins.cloud.workspace.requests.AddDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.AdditionalXmlRequest;
import com.nordedex.plugins.cloud.workspace.requests.BrowseFilteredRequest;
import com.nordedex.plugins.cloud.workspace.requests.BrowseFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.CacheDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.CloudRequest;
import com.nordedex.plugins.cloud.workspace.requests.ContainedDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.CreateChildFoldersRequest;
import com.nordedex.plugins.cloud.workspace.requests.DocumentCountRequest;
import com.nordedex.plugins.cloud.workspace.requests.DocumentUpdateRequest;
import com.nordedex.plugins.cloud.workspace.requests.FilterRequest;
import com.nordedex.plugins.cloud.workspace.requests.FolderPollRequest;
import com.nordedex.plugins.cloud.workspace.requests.GetHiddenFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.GetHiddenFoldersRequest;
import com.nordedex.plugins.cloud.workspace.requests.GetOrganisationRequest;
import com.nordedex.plugins.cloud.workspace.requests.LoadDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.MoveDocumentRequest;
import com.nordedex.plugins.cloud.workspace.requests.MoveFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.RemoveDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.RemoveFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.RenameFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.RetrieveDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.SaveAdditionalXmlRequest;
import com.nordedex.plugins.cloud.workspace.requests.SearchRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetColorRequest;
import com.nordedex.plugins.cloud.workspace.requests.UncacheDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.search.DocumentTypeFilter;
import com.nordedex.plugins.cloud.workspace.search.SearchValidator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The constructor is private, so instances come only from the static factories at the end
 * (forRoot, create, copyOf, createChild).
 */
public final class CloudWorkspaceService extends WritableDatabaseService {

    /**
     * Name of the hidden folder that receives documents added without a destination and
     * referenced-only document copies.
     */
    public static final String REFERENCED_ONLY_DOCUMENTS_FOLDER = "referencedOnlyDocuments";

    /**
     * These three hidden folder names are answered by _getHiddenFolder from services held on the
     * root, with no server lookup; the annotation definitions name is also the only folder name
     * for which hidden elements are accepted.
     */
    private static final String ANNOTATION_DEFINITIONS_FOLDER = "annotationDefinitions";
    private static final String WORKFLOW_STORAGE_FOLDER = "workflowStorage";
    private static final String SHARED_WORKFLOW_STORAGE_FOLDER = "workflowStorage_shared";

    /**
     * Shared connection for the whole folder tree; each request built below is run through its
     * execute method.
     */
    private final CloudWorkspace workspace;
    /**
     * Created on first use, and only on the root instance; volatile so that the double-checked
     * read in getNoteTypeService sees a fully built service.
     */
    @Nullable
    private volatile NoteTypeCloudService noteTypeService;
    /**
     * Holds the caller's own workflows, created lazily on the root like noteTypeService.
     */
    @Nullable
    private volatile WorkflowsCloudService workflowsService;
    /**
     * Holds the shared workflows, created lazily on the root by getWorkflowsService(false).
     */
    @Nullable
    private volatile WorkflowsCloudService sharedWorkflowsService;

    private final CloudContext cloudContext;

    /**
     * Receives document change and property events for this folder and forwards them to the
     * retrieve callbacks registered during _retrieve.
     */
    private final DocumentEventHub documentEvents;

    /**
     * Cloud id of this folder; isRoot compares it with the workspace's root folder id.
     */
    private final UUID folderUuid;
    private Instant discoveryTime;
    private CloudName folderName;
    private AccessPermissions permissions;
    private Icons icons;
    /**
     * Built once by getSearchFields; volatile so that the unsynchronized first check never sees a
     * partly built array.
     */
    private volatile QueryField[] searchFields = null;
    private Object searchFieldsLock = new Object();
    /**
     * Registered as a service listener in the constructor; child folders are added and removed
     * through it, and awaitInitialization waits until it reports available.
     */
    private final EarlyServiceAdder childAdder;
    /**
     * Set by markDeleted and _shutdown, cleared by unmarkDeleted; read by isDeleted and therefore
     * by every progress listener made by wrapProgress.
     */
    private final AtomicBoolean deleted = new AtomicBoolean(false);
    /**
     * Counted down exactly once, at the end of initialize, whether or not the workspace started
     * successfully.
     */
    private final CountDownLatch initializedLatch = new CountDownLatch(1);
    /**
     * Null when this folder has no folder view document; replaced through setFolderViewUuid, and
     * it decides the icon and how _retrieve collects results.
     */
    @Nullable
    private URN folderViewDocumentUrn;
    private HexColor color;
    private boolean shared;
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Hidden elements live only in this map on this instance; every access synchronizes on the map
     * itself.
     */
    private final Map<String, Element> hiddenElements = new HashMap<>();

    /**
     * Serializes the read, mutate and save steps of updateFolderView between threads.
     */
    private final Object folderViewLock = new Object();

    private CloudWorkspaceService(
            UUID folderUuid, CloudWorkspace workspace, Instant discoveryTime, CloudName folderName, AccessPermissions permissions,
            @Nullable URN folderViewDocumentUrn, HexColor color, boolean shared
    ) {
        // Checked before any field is set, because the telemetry context is read from the
        // workspace a few lines below.
        Preconditions.checkNotNull(workspace);
        this.folderUuid = folderUuid;
        this.workspace = workspace;

        this.discoveryTime = discoveryTime;
        this.cloudContext = workspace.getCloudContext();
        this.folderName = folderName;
        this.permissions = permissions;
        this.folderViewDocumentUrn = folderViewDocumentUrn;
        this.color = color;
        this.shared = shared;

        // The adder captures the listener the base class returns at this point and is then itself
        // registered, so child service events pass through it.
        this.childAdder = new EarlyServiceAdder(this, getGeneiousServiceListener());
        addGeneiousServiceListener(childAdder);
        this.documentEvents = new DocumentEventHub();
    }

    /**
     * Only the root with a logged-in workspace loads the folder hierarchy; every other folder just
     * releases the latch.
     */
    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        // Trips if initialize runs a second time, because the latch is already at zero.
        assert initializedLatch.getCount() != 0 : "Service already initialised: " + describe();
        try {
            if(isRoot() && workspace.isLoggedIn()) {
                startWorkspace(workspace);
            }
        } finally {
            // Counting down in finally keeps awaitInitialization from waiting forever when
            // startWorkspace throws an unchecked exception.
            initializedLatch.countDown();
        }
    }

    /**
     * Loads the folder tree for the root; the login listener flips loggingOut when a logout
     * begins, and the progress listener built from it lets the folder poll stop part way.
     */
    private void startWorkspace(CloudWorkspace workspace) {
        var loggingOut = new AtomicBoolean(false);
        workspace.getClient().addLoginStateListener(new ConnectionLoginListener() {
            @Override
            public void onLoginStateChanged(ConnectionLoginState newState) {
                if (newState == ConnectionLoginState.LOGGING_OUT) {
                    loggingOut.set(true);
                }
            }
        });
        try {
            workspace.ensureConnected(ProgressListener.EMPTY);
            loadFolderHierarchy(workspace, ProgressListener.forCancelable(() -> loggingOut.get()));
        } catch (RequestExecutionException e) {
            // On failure the service shuts down and the connection is dropped before the dialog,
            // so no half-loaded tree stays connected.
            Logs.severe(StringUtilities.formatStackTrace(e));
            shutdown();
            workspace.disconnect();
            String message;
            // A backend-down error carries its own user-facing message; every other request
            // failure gets a generic support hint.
            if (e instanceof BackendServerDownException) {
                message = e.getMessage();
            } else {
                message = "If this issue persists please contact support";
            }
            Dialogs.showMessageDialog(message, "Failed to start " + CloudPlugin.getProductName());
        }
    }

    /**
     * Always polls from the workspace's root service, whichever folder triggered the load.
     */
    private static void loadFolderHierarchy(CloudWorkspace workspace, ProgressListener checkCancelable) throws RequestExecutionException {
        if (CloudPreferences.isDebugLogging()) {
            Logs.info("Cloud: Initializing workspace folder hierarchy...");
        }
        workspace.execute(new FolderPollRequest(workspace.getRootService(), checkCancelable));
    }

    /**
     * Waits in three stages, each in one-second slices that log after five seconds: the initialize
     * latch, then the child adder, then each child folder recursively. The first two stop early
     * once shutdown begins. An interrupt is logged and the wait goes on.
     */
    public void awaitInitialization() {
        long startTime = Logs.start();
        while(!hasShutdownOrStartedShuttingDown()) {
            Logs.duration(startTime, 5_000, "Waiting for " + describe() + " to initialize...");
            try {
                if(initializedLatch.await(1, TimeUnit.SECONDS)) {
                    break;
                }
            } catch (InterruptedException e) {
                Logs.info("Interrupted");
            }
        }
        while(!childAdder.awaitAvailable(1, TimeUnit.SECONDS) && !hasShutdownOrStartedShuttingDown()) {
            Logs.duration(startTime, 5_000, "Waiting for " + describe() + " to process children...");
        }
        for (CloudWorkspaceService child : getChildCloudFolders()) {
            child.awaitInitialization();
        }
    }

    /**
     * The root returns a fixed sort key instead of its display name; other folders sort by name.
     */
    @Override
    public String getNameForSorting() {
        if(isRoot()) {
            return "  2-Workspace";
        } else {
            return getName();
        }
    }

    @Override
    public boolean implementsEfficientBatchMethods() {
        return true;
    }

    /**
     * Builds the search fields once, with double-checked locking on searchFieldsLock. A standard
     * field is kept only if the client's validator supports its value type and lists at least one
     * condition for it. A supported type with zero conditions is dropped.
     */
    @Override
    public QueryField[] getSearchFields() {
        if (searchFields == null) {
            synchronized (searchFieldsLock) {
                if (searchFields == null) {
                    List<DocumentField> allFields = DocumentField.ALL_STANDARD_FIELDS;

                    SearchValidator searchValidator = workspace.getClient().getSearchValidator();

                    List<QueryField> queryFields = new ArrayList<>();
                    for (DocumentField field : allFields) {
                        if(searchValidator.isSupportedType(field.getValueType())) {
                            Condition[] validConditions = searchValidator.getSupportedConditions(field.getValueType()).toArray(Condition[]::new);
                            if(validConditions.length != 0) {
                                queryFields.add(new QueryField(field, validConditions));
                            }
                        }
                    }
                    searchFields = queryFields.toArray(new QueryField[0]);
                }
            }
        }
        return searchFields;
    }

    @Override
    protected URN createUrnForThisDatabase() {
        // URNs for this database come from the workspace's URN mapper, the same mapper that later
        // turns them back into cloud ids.
        return workspace.getUrnMapper().newUrn();
    }

    /**
     * Empty when the mapper cannot turn the URN into a cloud id, for example a URN that the mapper
     * did not create.
     */
    private Optional<UUID> folderIdFromUrn(URN documentUrn) {
        return workspace.getUrnMapper().toCloudId(documentUrn);
    }

    /**
     * Returns the cloud id mapped from the document's URN, throwing IllegalArgumentException, not
     * DatabaseServiceException, when there is none.
     */
    private UUID folderIdOf(AnnotatedPluginDocument annotatedDocument) {
        Optional<UUID> idCandidate = folderIdFromUrn(annotatedDocument.getURN());
        if (idCandidate.isEmpty()) {
            URN urn = annotatedDocument.getURN();
            var message = "Cannot resolve Cloud document ID from URN for '" + annotatedDocument.getName() + "' (urn=" + urn + "), not saving additional per-document XML";
            throw new IllegalArgumentException(message);
        }
        return idCandidate.get();
    }

    /**
     * Sends the whole batch as one AddDocumentsRequest. An entry with no destination goes to the
     * referenced-only hidden folder, which is looked up before the loop even when every entry has
     * a destination. Each entry carries empty properties, and the listed destinations feed the
     * wrapped listener, so deleting any one of them cancels the whole batch.
     */
    @Override
    protected void addDocumentsImplementation(
            List<DocumentToAdd> documentsToAdd, ProgressListener progressListener
    ) throws DatabaseServiceException
    {
        List<AddDocumentsRequest.Entry> list = new ArrayList<>();
        CloudWorkspaceService defaultTarget = asCloudService(getReferencedOnlyFolder());
        List<CloudWorkspaceService> destinations = new ArrayList<>();
        for (DocumentToAdd keyValuePair : documentsToAdd) {
            final CloudWorkspaceService destination;
            if (keyValuePair.getDestination() == null) {
                destination = defaultTarget;
            } else {
                destination = asCloudService(keyValuePair.getDestination());
            }
            AnnotatedPluginDocument doc = keyValuePair.getDocument();
            UUID folderId = folderIdOf(doc);
            list.add(new AddDocumentsRequest.Entry(destination, folderId, doc, Map.of()));
            destinations.add(destination);
        }
        ProgressListener wrapped = wrapProgress(progressListener, destinations);
        AddDocumentsRequest request = new AddDocumentsRequest(list, wrapped);
        workspace.execute(request);
    }

    /**
     * Looks up the non-per-user referenced-only hidden folder through the base class's
     * getHiddenFolder.
     */
    CloudWorkspaceService getReferencedOnlyFolder() throws DatabaseServiceException {
        WritableDatabaseService child = getHiddenFolder(REFERENCED_ONLY_DOCUMENTS_FOLDER, false);
        assert child instanceof CloudWorkspaceService;
        return (CloudWorkspaceService) child;
    }

    /**
     * Used to refuse creating child folders inside hidden folders.
     */
    private static void checkNotHidden(String action, CloudWorkspaceService folder) throws DatabaseServiceException {
        if (folder.isHidden()) {
            throw new DatabaseServiceException(action + " is not supported for hidden folders", false);
        }
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Same as the properties variant, with no extra properties and no preset URN.
        return _addDocumentCopyWithProperties(document, progressListener, Map.of(), null);
    }

    /**
     * Duplicates the document, copies its per-user and then its global additional XML onto the
     * copy, then uploads the copy in one request and returns it. Progress is split 10%, 5%, 10%,
     * 5% and 70%, so reading per-user XML, writing it, reading global XML and writing that take
     * 30% together before the upload's 70%.
     */
    @Override
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> documentProperties, URN urnToUseForAddedDocument) throws DatabaseServiceException {
        AtomicReference<AnnotatedPluginDocument> linkedDocument = new AtomicReference<>();
        AnnotatedPluginDocument doc = duplicateDocumentAndDealWithReferencedDocuments(document, document::getPluginDocumentXml, linkedDocument, urnToUseForAddedDocument);
        UUID folderId = folderIdOf(doc);
        ProgressListener requestProgressListener = wrapProgress(progressListener);
        var splitProgressListener = new CompositeProgressListener(requestProgressListener, new double[] {0.1, 0.05, 0.1, 0.05, 0.7});
        try {
            splitProgressListener.beginSubtask();
            Map<String, ElementProvider> perUserXml = document.getAdditionalXml(true, splitProgressListener);
            splitProgressListener.beginSubtask();
            doc.setAdditionalXml(perUserXml, true, splitProgressListener);
            splitProgressListener.beginSubtask();
            Map<String, ElementProvider> globalXml = document.getAdditionalXml(false, splitProgressListener);
            splitProgressListener.beginSubtask();
            doc.setAdditionalXml(globalXml, false, splitProgressListener);
        } catch (IOException e) {
            // An IOException while reading the source's additional XML aborts before anything is
            // sent.
            throw new DatabaseServiceException("Failed to retrieve additional XML from source document", false);
        }
        splitProgressListener.beginSubtask();
        AddDocumentsRequest request = new AddDocumentsRequest(this, folderId, doc, documentProperties, requestProgressListener);
        workspace.execute(request);
        return doc;
    }

    @Override
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Runs through the hidden folder's public addDocumentCopy, so the base class handles it as
        // an ordinary add to that folder.
        return getReferencedOnlyFolder().addDocumentCopy(document, progressListener);
    }

    @Override
    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // A single removal goes through the batch path so that both share one request type.
        _removeDocuments(List.of(document), progressListener);
    }

    @Override
    protected void _removeDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(progressListener);
        RemoveDocumentsRequest request = new RemoveDocumentsRequest(documents, wrapped);
        workspace.execute(request);
    }

    /**
     * Moves by sending the document's URN and this folder's id; the boolean result comes straight
     * from the request.
     */
    @Override
    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        DatabaseService cloudDoc = document.getDatabase();
        assert (cloudDoc instanceof CloudWorkspaceService);
        MoveDocumentRequest request = new MoveDocumentRequest(document.getURN(), folderUuid);
        return workspace.execute(request);
    }

    @Override
    public boolean saveDocument(AnnotatedPluginDocument annotatedDocument, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progressListener) throws DatabaseServiceException {
        // A single save goes through the base class's whole-database save with a one-element list.
        return saveDocumentsAnywhereWithinDatabase(List.of(annotatedDocument), onlyAnnotatedDocumentHasChanged, progressListener);
    }

    /**
     * Looks up each document's current folder from the workspace and sends one load request for
     * all of them.
     */
    @Override
    protected boolean _saveDocumentsAnywhereWithinDatabase(List<AnnotatedPluginDocument> annotatedDocuments, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progressListener) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(progressListener);
        List<CloudWorkspaceService> destinations = workspace.getFoldersOf(annotatedDocuments);
        LoadDocumentsRequest request = new LoadDocumentsRequest(annotatedDocuments, destinations, onlyAnnotatedDocumentHasChanged, wrapped);
        try {
            return workspace.execute(request);
        } catch (RequestCancelledException ex) {
            // A cancellation caused by the caller or by deletion reports false; any other
            // cancellation is unexpected and is rethrown.
            if (wrapped.isCanceled()) {
                return false;
            }
            assert false : "RequestCancelledException was thrown, but the progress listener is not cancelled";
            throw ex;
        }
    }

    @Override
    public String getServiceTreeLabel(boolean showPaths, boolean showQuantities) {
        // Path and quantity flags are ignored; the label is always the folder name.
        return getFolderName();
    }

    /**
     * Creates exactly one child folder and attaches the folder view document to it. A result
     * marked local is refused with a same-name error before any folder view is set.
     */
    @Override
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument folderView) throws DatabaseServiceException {
        List<WorkspaceFolder> createdFolders = createFolders(List.of(name), ProgressListener.EMPTY);
        assert createdFolders.size() == 1 : "Only requested a single folder to be created";
        WorkspaceFolder createdFolder = createdFolders.get(0);
        if (createdFolder.local) {
            throw new DatabaseServiceException("Unable to create a folder view folder with the same name as another", false);
        }
        CloudWorkspaceService asCloudWorkspace = createdFolder.service;
        asCloudWorkspace.setFolderViewDocument(folderView, ProgressListener.EMPTY);
        return asCloudWorkspace;
    }

    /**
     * A null document clears the folder view: the request then gets a null id and null document
     * together with the current folder view document. A non-null document is duplicated first, and
     * the update request receives the 95%/5% composite listener.
     */
    @Override
    public void setFolderViewDocument(@Nullable AnnotatedPluginDocument folderViewDocument, ProgressListener progressListener) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(progressListener);
        var splitListener = new CompositeProgressListener(wrapped, new double[] {0.95, 0.05});
        AnnotatedPluginDocument toUpdate = null;
        UUID folderId = null;
        if (folderViewDocument != null) {
            AtomicReference<AnnotatedPluginDocument> sink = new AtomicReference<>();
            toUpdate = duplicateDocumentAndDealWithReferencedDocuments(folderViewDocument, folderViewDocument::getPluginDocumentXml, sink, null);
            if (toUpdate.getName().isBlank()) {
                // Give an unnamed folder view document a default name
                toUpdate.setName("Results");
            }
            folderId = folderIdOf(toUpdate);
        }
        DocumentUpdateRequest request = new DocumentUpdateRequest(this, folderId, toUpdate, getFolderViewDocument(), splitListener);
        workspace.execute(request);
    }

    @Nullable
    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() {
        // Null when no folder view is set; otherwise the document is found by URN through
        // DocumentUtilities.
        if (folderViewDocumentUrn == null) {
            return null;
        }
        return DocumentUtilities.getDocumentByURN(folderViewDocumentUrn);
    }

    @Override
    public void setFolderViewDocuments(Map<WritableDatabaseService, AnnotatedPluginDocument> entries, ProgressListener parentProgress) throws DatabaseServiceException {
        super.setFolderViewDocuments(entries, parentProgress);
    }

    /**
     * Depth is checked for the single name, and one folder is created. Any failure is replaced by
     * a clearer message when this folder has been deleted or moved in the meantime.
     */
    public CloudWorkspaceService getOrCreateChildFolder(String name) throws DatabaseServiceException {
        try {
            checkFolderDepth(name, false);
            List<WorkspaceFolder> createdFolders = createFolders(List.of(name), ProgressListener.EMPTY);
            assert createdFolders.size() == 1;
            CloudWorkspaceService s = createdFolders.get(0).service;
            assert s != null;
            return s;
        } catch (DatabaseServiceException e) {
            if (isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            } else {
                throw e;
            }
        }
    }

    /**
     * Each path is depth-checked, with the second flag true only when more than one path is
     * requested. Errors are rewritten the same way as in getOrCreateChildFolder when this folder
     * has been deleted.
     */
    @Override
    public List<WritableDatabaseService> createChildFolders(List<String> pathsToCreate, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            for (String pathToCreate : pathsToCreate) {
                checkFolderDepth(pathToCreate, pathsToCreate.size() > 1);
            }
            return createFolders(pathsToCreate, progressListener).stream()
                    .map(e -> (WritableDatabaseService)e.service)
                    .collect(Collectors.toList());
        } catch (DatabaseServiceException e) {
            if (isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            } else {
                throw e;
            }
        }
    }

    /**
     * Hidden folders cannot have children. The method waits for initialization so that the folder
     * tree is loaded before the create request runs.
     */
    private List<WorkspaceFolder> createFolders(List<String> pathsToCreate, ProgressListener progressListener) throws DatabaseServiceException {
        checkNotHidden("Child folder", this);
        awaitInitialization();
        ProgressListener p = wrapProgress(progressListener);
        CreateChildFoldersRequest request = new CreateChildFoldersRequest(this, pathsToCreate, p);
        return workspace.execute(request);
    }

    /**
     * canMoveTo already rejects non-cloud parents and parents in another workspace, so a refused
     * move returns without any error.
     */
    @Override
    public void moveTo(WritableDatabaseService newParent) throws DatabaseServiceException {
        if (!canMoveTo(newParent)) {
            return;
        }
        // The base class checks that the moved subtree will not exceed the allowed folder depth
        // under the new parent.
        checkChildDepths(newParent);
        if (newParent instanceof CloudWorkspaceService) {
            moveFolderInto(asCloudService(newParent));
        } else {
            moveOutside(newParent);
        }
    }

    /**
     * Allows a move only between folders whose workspaces share the same root folder id, and only
     * when no reason to refuse is found.
     */
    public boolean canMoveTo(WritableDatabaseService newParent) {
        if (!(newParent instanceof CloudWorkspaceService)) return false;
        CloudWorkspaceService cloudParent = (CloudWorkspaceService) newParent;
        if (!getCloudWorkspace().getRootFolderId().equals(cloudParent.getCloudWorkspace().getRootFolderId())) {
            return false;
        }
        return getReasonCantMoveTo(newParent) == null;
    }

    /**
     * Adds one rule to the base class's reasons: the target parent must not be hidden.
     */
    @Override
    protected String getReasonCantMoveTo(WritableDatabaseService newParent) {
        String reason = super.getReasonCantMoveTo(newParent);
        if (reason != null) {
            return reason;
        } else if (newParent.isHidden()) {
            return "Hidden folders do not support sub-folders";
        } else {
            return null;
        }
    }

    /**
     * Sends a single move request after checking that the new parent is in this workspace.
     */
    private void moveFolderInto(CloudWorkspaceService newParent) throws DatabaseServiceException {
        checkSameWorkspace(newParent);
        MoveFolderRequest request = new MoveFolderRequest(this, newParent);
        workspace.execute(request);
    }

    /**
     * Compares root unique ids, which are built from the root folder id, so folders from two
     * different workspaces never match.
     */
    private void checkSameWorkspace(CloudWorkspaceService svc) throws DatabaseServiceException {
        if (!svc.getRootUniqueId().equals(getRootUniqueId())) {
            throw new DatabaseServiceException("Moving folder(s) into another cloud workspace is not supported", false);
        }
    }

    private void moveOutside(WritableDatabaseService outsideWorkspaceParent) throws DatabaseServiceException {
        throw new DatabaseServiceException("Moving folders outside of cloud workspace is not yet implemented", false);
    }

    /**
     * Only URNs that the mapper can turn into cloud ids are sent. If none are left, an empty list
     * returns with no request.
     */
    @Override
    public List<URN> getDocumentURNsOfDocumentsContainedAnywhereWithinDatabase(Collection<URN> documentURNs, ProgressListener progressListener) throws DatabaseServiceException {
        List<URN> cloudDocUrns = new ArrayList<>();
        for (URN urn : documentURNs) {
            if (folderIdFromUrn(urn).isPresent()) {
                cloudDocUrns.add(urn);
            }
        }
        if (cloudDocUrns.isEmpty()) {
            return List.of();
        }
        ProgressListener wrapped = wrapProgress(progressListener);
        ContainedDocumentsRequest request = new ContainedDocumentsRequest(wrapped, cloudDocUrns);
        return workspace.execute(request);
    }

    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN documentURN) throws DatabaseServiceException {
        // True only when exactly one URN comes back for the single URN asked about.
        return getDocumentURNsOfDocumentsContainedAnywhereWithinDatabase(List.of(documentURN), ProgressListener.EMPTY).size() == 1;
    }

    /**
     * The root refuses this check. Other folders fetch the document and compare the id in its
     * returned info with this folder's id.
     */
    @Override
    public boolean containsDocumentInThisFolder(URN documentURN) throws DatabaseServiceException {
        if (this == workspace.getRootService()) {
            throw new DatabaseServiceException("Not supported", false);
        }
        RetrieveDocumentsRequest request = new RetrieveDocumentsRequest(
                ProgressListener.EMPTY, new URN[]{documentURN}
        );
        List<CloudAwareDocument> found = workspace.execute(request);
        if(found.isEmpty()) return false;
        assert found.size() == 1 : "Requested 1 document but got " + found.size() + " results back";
        CloudAwareDocument onlyFound = found.get(0);
        return Objects.equals(onlyFound.info.id, folderUuid);
    }

    /**
     * Returns the folder that holds the document, but only when that folder's parent is a cloud
     * folder that is not hidden; otherwise null. A missing document also gives null.
     */
    @Override
    public WritableDatabaseService getDocumentLocation(URN documentURN) throws DatabaseServiceException {
        RetrieveDocumentsRequest request = new RetrieveDocumentsRequest(wrapProgress(ProgressListener.EMPTY), new URN[]{documentURN});
        List<CloudAwareDocument> found = workspace.execute(request);
        if(found.isEmpty()) return null;
        assert found.size() == 1;
        CloudAwareDocument onlyFound = found.get(0);
        AnnotatedPluginDocument doc = onlyFound.getDocument();
        final DatabaseService database = doc.getDatabase();
        if(database == null) {
            assert false : "Document in store had no parent";
            return null;
        }
        if(!(database instanceof WritableDatabaseService)) {
            assert false : "Document in store was not parented to a Writable Database Service";
            return null;
        }
        GeneiousService folderWeThinkItIsIn = database.getParentService();
        if(folderWeThinkItIsIn instanceof CloudWorkspaceService && !((CloudWorkspaceService)folderWeThinkItIsIn).isHidden()) {
            return (WritableDatabaseService) database;
        }
        return null;
    }

    @Override
    public String getFolderName() {
        return getName();
    }

    @Override
    protected String getRootUniqueId() {
        // Every folder of one workspace returns the same value, because it is built from the
        // workspace root id and not from this folder's id.
        return "CloudWorkspace " + workspace.getRootFolderId().toString();
    }

    /**
     * A child can be removed only if it is a cloud folder on which the user has edit permission.
     */
    @Override
    protected boolean _canRemoveChildFolder(String child) {
        final WritableDatabaseService childFolder = getChildService(child);
        if (childFolder instanceof CloudWorkspaceService) {
            return asCloudService(childFolder).getPermissions().canEdit();
        } else {
            return false;
        }
    }

    @Override
    public boolean isReadOnly() {
        // The root never accepts documents directly. Other folders are read-only without edit
        // permission or when the whole workspace is read-only.
        return isRoot() || !permissions.canEdit() || workspace.isReadOnly();
    }

    @Override
    public boolean canModifySubFolders() {
        // The root may always change its sub-folders; other folders need edit permission.
        return isRoot() || getPermissions().canEdit();
    }

    @Override
    public void removeChildFolder(String name) throws DatabaseServiceException {
        removeChildFolder(name, ProgressListener.EMPTY);
    }

    /**
     * An unknown name is a no-op. The child's subtree is marked deleted before the request so that
     * work already running in it cancels. If the request fails while this folder is still alive,
     * the mark is undone and the error rethrown. If this folder was deleted meanwhile, the error
     * is dropped.
     */
    @Override
    public void removeChildFolder(String name, ProgressListener progressListener) throws DatabaseServiceException {
        Optional<CloudWorkspaceService> childFolderOptional = findChildFolder(name);
        if (childFolderOptional.isPresent()) {
            CloudWorkspaceService child = childFolderOptional.get();
            child.checkCanModify();
            child.markDeleted();
            RemoveFolderRequest request = new RemoveFolderRequest(child, progressListener);
            try {
                workspace.execute(request);
            } catch (RequestExecutionException e) {
                if (!isDeleted()) {
                    child.unmarkDeleted();
                    throw e;
                }
            }
        }
    }

    /**
     * A failure is dropped when this folder was deleted while the rename was running.
     */
    @Override
    public void renameFolder(String newFolderName) throws DatabaseServiceException {
        checkCanModify();
        RenameFolderRequest request = new RenameFolderRequest(this, new CloudName(newFolderName));
        try {
            workspace.execute(request);
        } catch (RequestExecutionException e) {
            if (!isDeleted()) {
                throw e;
            }
        }
    }

    /**
     * Icons set through setIcons win over everything, and the root uses the product icons. A
     * folder with a folder view document shows the search icon whatever its permissions; otherwise
     * a padlock appears when the folder cannot be edited or the workspace is read-only.
     */
    @Override
    protected Icons _getIcons() {
        if (icons != null) {
            return icons;
        }
        if (isRoot()) {
            return NucleusCloudService.ICONS;
        }
        Icons icons = StandardIcons.folder.getIcons();
        if (!getPermissions().canEdit() || workspace.isReadOnly()) {
            icons = StandardIcons.folderPadlock.getIcons();
        }
        if (folderViewDocumentUrn != null) {
            return StandardIcons.folderSearch.getIcons();
        }
        return icons;
    }

    /**
     * The root gets a longer product description; every other folder gets one fixed sentence.
     */
    @Override
    protected String _getHelp() {
        if (isRoot()) {
            return "A folder in " + CloudPlugin.getProductName()
                    + " stores your documents securely on a server hosted by " + Geneious.getName()
                    + ".<br><br>For more information on " + CloudPlugin.getProductName() + ", please refer to the "
                    + "<a href=\"https://help.example/getting-started\">online help</a>.";
        }
        return "Documents stored in this folder are uploaded to " + CloudPlugin.getProductName();
    }

    /**
     * Fetches all requested URNs in one request and hands each found document to the callback with
     * empty properties.
     */
    @Override
    protected void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(callback);
        RetrieveDocumentsRequest request = new RetrieveDocumentsRequest(wrapped, urns);
        List<CloudAwareDocument> cloudDocuments = workspace.execute(request);
        for (CloudAwareDocument cloudDocument : cloudDocuments) {
            callback.add(cloudDocument.document, Map.of());
        }
    }

    /**
     * Runs a browse or search for this folder. Results pass through a filtering callback, the
     * callback is registered with the event hub while the first request runs, and a poll item may
     * be left behind to refresh the results later.
     */
    @Override
    protected void _retrieve(
            Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve
    ) throws DatabaseServiceException {

        // A deleted folder returns no results and raises no error.
        if (isDeleted()) return;

        // Wraps the caller's callback to drop excluded URNs, to drop documents from other folders
        // during a browse, and to drop everything once the folder view changes. The URNs it
        // accepted are recorded so that removals are forwarded only for those documents.
        final RetrieveCallback retrieveCallbackWithUrnsExcluded = new RetrieveCallback(callback) {
            private final Set<URN> excludedUrns = Sets.newHashSet(urnsToNotRetrieve);
            private final Set<URN> addedUrns = new HashSet<>();
            // Snapshot taken when the callback is built; matchesQuery compares it with the live
            // field.
            private final URN folderViewUrn = folderViewDocumentUrn == null ? null : new URN(folderViewDocumentUrn);

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // Only annotated documents are expected here; the plain plugin document form is
                // refused.
                throw new UnsupportedOperationException();
            }

            private boolean matchesQuery(AnnotatedPluginDocument document) {
                // Becomes false after setFolderViewUuid replaces the URN, so results from the old
                // folder view arriving late are ignored.
                boolean folderViewMatches = Objects.equals(folderViewUrn, folderViewDocumentUrn);
                boolean notBrowseOfOtherFolder = !query.isBrowse() || Objects.equals(CloudWorkspaceService.this, document.getDatabase());
                boolean notExcluded = !excludedUrns.contains(document.getURN());
                return (notBrowseOfOtherFolder && notExcluded && folderViewMatches);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                if (matchesQuery(document)) {
                    addedUrns.add(new URN(document.getURN()));
                    callback.add(document, searchResultProperties);
                }
            }

            @Override
            public void remove(AnnotatedPluginDocument document) {
                // Removal is forwarded only for documents this wrapper passed on, so callers never
                // see removals of documents they were never given.
                if (addedUrns.contains(document.getURN())) {
                    super.remove(document);
                }
            }
        };

        final RetrieveCallback retrieveCallback;
        // Searches are also filtered by document type; browses only get the wrapper above.
        if (query.isBrowse()) {
            retrieveCallback = retrieveCallbackWithUrnsExcluded;
        } else {
            retrieveCallback = DocumentTypeFilter.filterCallback(query, retrieveCallbackWithUrnsExcluded);
        }

        // A folder view is used only when its document is loaded and really is a
        // FolderViewDocument.
        FolderView folderView = null;
        AnnotatedPluginDocument folderViewDocument = _getFolderViewDocument();
        if (folderViewDocument != null) {
            PluginDocument document = folderViewDocument.getDocumentOrNull();
            if (document instanceof FolderViewDocument) {
                FolderViewDocument folderViewDoc = (FolderViewDocument) document;
                folderView = folderViewDoc.getFolderView();
            }
        }

        Map<URN, Map<String, Object>> docsToFolderViewProps = new HashMap<>();
        if (folderView != null) {
            // With a folder view, the caller's callback receives the folder view document, and
            // each listed URN that has properties gets an entry in the map.
            callback.setFolderViewDocument(folderViewDocument);
            List<URN> urnList = folderView.getDocumentUrns();
            for (URN urn : urnList) {
                Map<String, Object> properties = folderView.getPropertiesForDocument(urn);
                if (properties != null) {
                    docsToFolderViewProps.put(urn, properties);
                }
            }
        } else {
            // Subfolders are included unless the includeSubfolders option is explicitly FALSE. The
            // property fields are therefore recursive only for a search: a browse gives false, a
            // search with the option missing gives true, and a search with the option FALSE gives
            // false.
            boolean isRecursiveSearch = !Boolean.FALSE.equals(query.getExtendedOptionValue("includeSubfolders"));
            boolean isRecursiveBrowse = !query.isBrowse() && isRecursiveSearch;
            List<DocumentField> propertyFields = SearchPropertyFields.getPropertyFields(this, query, isRecursiveBrowse && !query.isBrowse());

            Map<String, Object> defaultProperties = SearchPropertyFields.getDefaultProperties(query);
            callback.setPropertyFields(propertyFields, defaultProperties);
        }


        // The poll item stops once the event hub's cancel hook runs or this folder is deleted.
        var cancelable = new Cancelable() {
            boolean canceled = false;

            @Override
            public boolean isCanceled() {
                return canceled || isDeleted();
            }
        };
        RetrieveCallback pollingRetrieveCallback = retrieveCallback;
        try {
            String pollDescription;
            if (query.isBrowse()) {
                // A browse is described by this folder's unique id with the shared root prefix
                // removed; a search is described by its query.
                pollDescription = "Browse " + getUniqueID().replaceFirst(getRootUniqueId(), "");
            } else {
                pollDescription = "Search for: '" + query + "'";
            }
            PollItem pollItem = new PollItem(cancelable, pollDescription);

            // Searches that are not document-type queries are registered as listening callbacks;
            // browses and document-type queries are registered as polling callbacks. Either call
            // reports whether the callback was registered, and its hook cancels the poll item.
            boolean shouldFilterByObjectType = !query.isBrowse() && !DocumentTypeFilter.isDocumentTypeQuery(query);
            boolean isPolled;
            if (shouldFilterByObjectType) {
                isPolled = documentEvents.addListeningCallback(retrieveCallback, () -> {
                    cancelable.canceled = true;
                });
            } else {
                isPolled = documentEvents.addPollingCallback(retrieveCallback, pollDescription, () -> {
                    cancelable.canceled = true;
                });
            }

            // The filter carries the folder view URN so results can be checked against the folder
            // view.
            FilterRequest filterRequest = new FilterRequest(
                    pollingRetrieveCallback, query.isBrowse() ? "Browse Query" : "Filter for query: '" + query + "'",
                    folderViewDocumentUrn
            );
            final CloudRequest request;
            if (query.isBrowse()) {
                // The first browse filters results; a later poll rebuilds a plain browse request
                // from the factory.
                request = new BrowseFilteredRequest(this, wrapProgress(pollingRetrieveCallback), filterRequest);
                if (isPolled) {
                    pollItem.requestFactory = (progressListener) -> new BrowseFolderRequest(this, progressListener);
                }
            } else {
                // A later poll search passes the filter request only when results are filtered by
                // object type; otherwise it passes null.
                request = new SearchRequest(query, getCloudFolderId(), filterRequest);
                if (isPolled) {
                    pollItem.requestFactory = (progressListener) -> {
                        FilterRequest filterRequest1 = null;
                        if (shouldFilterByObjectType) {
                            filterRequest1 = filterRequest;
                        }
                        return new SearchRequest(query, getCloudFolderId(), filterRequest1);
                    };
                }
            }

            // The request is skipped when the folder was deleted while the callbacks were being
            // set up.
            if (!isDeleted()) {
                workspace.execute(request);
            }
            // The callback is removed from the hub once the first request finishes; any later
            // refresh comes from the poll item.
            if (isPolled) {
                documentEvents.removeCallback(pollingRetrieveCallback);
            }

            // The poll item is added only when registration succeeded and the folder is still
            // alive.
            if (pollItem.requestFactory != null && !isDeleted()) {
                workspace.addPollItem(pollItem);
            }
            callback.setProgress(1.0);
        } catch (RequestExecutionException e) {
            // An unsupported search shows an explanation dialog and is logged, not rethrown; other
            // errors are dropped only when the folder has been deleted.
            if (e.getCause() instanceof UnsupportedSearchException) {
                showUnsupportedSearch((UnsupportedSearchException) e.getCause());
                Logs.warning("Unsupported search detected: " + e.getMessage());
                e.printStackTrace();
            } else if (!isDeleted()) {
                throw e;
            }
        }
    }

    /**
     * Builds a dialog message that depends on the kind of unsupported search. The body starts with
     * the heading and a closing bold tag, and the opening tag is added in the dialog call, so only
     * the heading is bold.
     */
    private void showUnsupportedSearch(UnsupportedSearchException ex) {
        String heading = CloudPlugin.getProductName() + " does not support this search query";
        String instructions;
        switch (ex.getType()) {
            case BASIC_SEARCH_TYPE:
                instructions = CloudPlugin.getProductName() + " does not currently support matching by "
                        + "'" + ex.getFieldName() + "'. "
                        + "Only matching by 'Name' is supported in this version. "
                        + "To search on other document fields, please use 'More Options'.";
                break;
            case FIELD_TYPE:
                instructions = CloudPlugin.getProductName() + " does not currently support searching on the "
                        + "'" + ex.getFieldName() + "' "
                        + "field. Please revise your search.";
                break;
            case OPERATOR_TYPE:
                instructions = CloudPlugin.getProductName() + " currently does not support searching with the "
                        + "'" + ex.getConditionType() + "' "
                        + "condition on the field " + " '" + ex.getFieldName() + "'"
                        + ". Please use a different condition for this field.";
                break;
            default:
                instructions = "The search query you provided is unsupported in this version. Please revise your search.";
                break;
        }
        String body = heading + "</b><br/><br/>" + instructions
                + "<br/><br/>We're working to improve the search capabilities in Geneious Cloud. Please use "
                + PrivateApiUtilities.SUPPORT_BUTTON + " to let us know about the search functionalities most useful to you!";
        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"OK"}, "Search", null, Dialogs.DialogIcon.INFORMATION), "<b>" + body);
    }

    /**
     * Sends the given documents to be cached locally in one request; deleting this folder cancels
     * it.
     */
    public void cachePluginDocumentXmlAndAdditionalXmlLocally(
            List<AnnotatedPluginDocument> documents, ProgressListener progress
    ) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(progress);
        CacheDocumentsRequest request = new CacheDocumentsRequest(wrapped, documents);
        workspace.execute(request);
    }

    /**
     * Does nothing without a workspace. A failed uncache trips an assertion and is otherwise
     * ignored.
     */
    public void uncachePluginDocumentXmlAndAdditionalXmlLocally(List<AnnotatedPluginDocument> documents) {
        CloudWorkspace cloudWorkspace = getCloudWorkspace();
        if (cloudWorkspace == null) {
            return;
        }
        try {
            cloudWorkspace.execute(new UncacheDocumentsRequest(ProgressListener.EMPTY, documents));
        } catch (RequestExecutionException e) {
            assert false : e;
        }
    }

    /**
     * The count request is expected to be answered without network traffic; a failure trips an
     * assertion and is rethrown unchecked.
     */
    @Nullable
    private Integer fetchDocumentCount(boolean recursive) {
        if (workspace == null) {
            return null;
        }
        try {
            return workspace.execute(new DocumentCountRequest(getCloudFolderId(), recursive));
        } catch (RequestExecutionException e) {
            assert false : "No network traffic allowed from this call";
            throw new RuntimeException(e);
        }
    }

    public int getDocumentCount(boolean includeSubFolders) {
        // A missing count is reported as zero.
        return Objects.requireNonNullElse(fetchDocumentCount(includeSubFolders), 0);
    }

    /**
     * Non-root folders delegate to the root. The root creates the service at most once, under a
     * lock on itself, and reuses it afterwards.
     */
    private NoteTypeCloudService getNoteTypeService() {
        final NoteTypeCloudService svc;
        if (!isRoot()) {
            // Only the root folder holds this service
            svc = getCloudWorkspace().getRootService().getNoteTypeService();
        } else if (noteTypeService != null) {
            svc = noteTypeService;
        } else {
            synchronized (this) {
                if (noteTypeService == null) {
                    noteTypeService = new NoteTypeCloudService(workspace);
                }
                svc = noteTypeService;
            }
        }
        return svc;
    }

    /**
     * Same lazy pattern as getNoteTypeService, with one service for the user's own workflows and
     * another for shared workflows, both held on the root.
     */
    private WorkflowsCloudService getWorkflowsService(boolean isMyWorkflows) {
        final WorkflowsCloudService svc;
        if (!isRoot()) {
            // Only the root folder holds these services
            svc = getCloudWorkspace().getRootService().getWorkflowsService(isMyWorkflows);
        } else if (isMyWorkflows) {
            if (workflowsService == null) {
                synchronized (this) {
                    if (workflowsService == null) {
                        workflowsService = new WorkflowsCloudService(workspace, true);
                    }
                }
            }
            svc = workflowsService;
        } else {
            if (sharedWorkflowsService == null) {
                synchronized (this) {
                    if (sharedWorkflowsService == null) {
                        sharedWorkflowsService = new WorkflowsCloudService(workspace, false);
                    }
                }
            }
            svc = sharedWorkflowsService;
        }
        return svc;
    }

    /**
     * The three special names ignore the per-user flag and return root-held services. Any other
     * name needs a connection and is looked up by name and per-user flag. If that lookup misses,
     * the full hidden folder list is refreshed and the lookup retried once before failing.
     */
    @Override
    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean perUser) throws DatabaseServiceException {
        if (folderName.equals(ANNOTATION_DEFINITIONS_FOLDER)) {
            return getNoteTypeService();
        } else if(folderName.equals(WORKFLOW_STORAGE_FOLDER)) {
            return getWorkflowsService(true);
        } else if(folderName.equals(SHARED_WORKFLOW_STORAGE_FOLDER)) {
            return getWorkflowsService(false);
        }
        workspace.ensureConnected(ProgressListener.EMPTY);
        ServiceKey key = new ServiceKey(folderName, perUser);
        ServiceHolder holder = workspace.execute(new GetHiddenFolderRequest(key, ProgressListener.EMPTY));
        if (holder.service != null) {
            return holder.service;
        }
        // Refresh all hidden folders, then look again
        workspace.execute(new GetHiddenFoldersRequest(true, ProgressListener.EMPTY));
        holder = workspace.execute(new GetHiddenFolderRequest(key, ProgressListener.EMPTY));
        if (holder.service != null) {
            return holder.service;
        }
        throw new DatabaseServiceException("Cannot get or create hidden folder " + key, false);
    }

    /**
     * Sets private fields of the base classes by reflection: GeneiousService's parentService
     * becomes the workspace root, and WritableDatabaseService's fields "l" and "m" become true and
     * perUser. A missing or inaccessible field throws unchecked. createChild calls this right
     * after construction.
     */
    private void configureAsHidden(boolean perUser) {
        try {
            Field parentServiceField = GeneiousService.class.getDeclaredField("parentService");
            parentServiceField.setAccessible(true);
            parentServiceField.set(this, workspace.getRootService());

            Field hiddenField = WritableDatabaseService.class.getDeclaredField("l");
            hiddenField.setAccessible(true);
            hiddenField.set(this, true);

            Field perUserField = WritableDatabaseService.class.getDeclaredField("m");
            perUserField.setAccessible(true);
            perUserField.set(this, perUser);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Refreshes the hidden folder list on every call and returns each folder's name value.
     */
    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(ProgressListener.EMPTY);
        GetHiddenFoldersRequest request = new GetHiddenFoldersRequest(true, wrapped);
        return workspace.execute(request).folders.stream().map(dto -> dto.details.getName().getValue()).toArray(String[]::new);
    }

    @Override
    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        // A random UUID becomes the element's name and is returned so the caller can find the
        // element again.
        final String s = UUID.randomUUID().toString();
        addHiddenElement(s, element, progressListener);
        return s;
    }

    /**
     * Hidden elements are accepted only on a folder whose name is the annotation definitions
     * folder name.
     */
    private void checkHiddenElementsSupported() throws DatabaseServiceException {
        if (!getFolderName().equals(ANNOTATION_DEFINITIONS_FOLDER)) {
            throw new DatabaseServiceException("This feature is not yet " +
                    "supported. " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, false
            );
        }
    }

    /**
     * The element is stored in memory under its name, replacing any element of the same name; no
     * request is made.
     */
    @Override
    public void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        checkHiddenElementsSupported();
        synchronized (hiddenElements) {
            hiddenElements.put(name, element);
        }
    }

    /**
     * An unknown name throws instead of returning null.
     */
    @Override
    public Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException {
        checkHiddenElementsSupported();
        synchronized (hiddenElements) {
            if (!hiddenElements.containsKey(name)) {
                throw new DatabaseServiceException("Hidden element cannot be found: " + name, false);
            }

            return hiddenElements.get(name);
        }
    }

    /**
     * This is the one hidden element method without the folder name check; it returns an empty
     * array when nothing is stored.
     */
    @Override
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        if (hiddenElements.isEmpty()) return new String[0];

        synchronized (hiddenElements) {
            return hiddenElements.keySet().toArray(new String[0]);
        }
    }

    /**
     * Only an existing name is replaced; an unknown name is silently ignored.
     */
    @Override
    public void updateHiddenElement(String name, Element element, ProgressListener p) throws DatabaseServiceException {
        checkHiddenElementsSupported();
        synchronized (hiddenElements) {
            if (!hiddenElements.containsKey(name)) {
                return;
            }
            hiddenElements.put(name, element);
        }
    }

    /**
     * Removing an unknown name has no effect.
     */
    @Override
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        checkHiddenElementsSupported();
        synchronized (hiddenElements) {
            hiddenElements.remove(name);
        }
    }

    /**
     * Saves the given per-user or global additional XML for the document in one request.
     */
    @Override
    public void saveAdditionalPerDocumentXml(
            AnnotatedPluginDocument document, boolean perUser, Map<String, ElementProvider> additionalXml, ProgressListener progressListener
    ) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(progressListener);
        SaveAdditionalXmlRequest request = new SaveAdditionalXmlRequest(document, additionalXml, perUser, wrapped);
        workspace.execute(request);
    }

    /**
     * Passes null for the key list, where the overload below passes the caller's keys.
     */
    @Override
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(
            AnnotatedPluginDocument document, boolean perUser, ProgressListener progressListener
    ) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(progressListener);
        AdditionalXmlRequest request = new AdditionalXmlRequest(document.getURN(), null, perUser, wrapped);
        return workspace.execute(request);
    }

    @Override
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(
            AnnotatedPluginDocument document, List<String> keys, boolean perUser, ProgressListener progressListener
    ) throws DatabaseServiceException {
        ProgressListener wrapped = wrapProgress(progressListener);
        AdditionalXmlRequest request = new AdditionalXmlRequest(document.getURN(), keys, perUser, wrapped);
        return workspace.execute(request);
    }

    @Override
    public List<String> getAdditionalPerDocumentXmlKeys(boolean perUser, ProgressListener progressListener) throws DatabaseServiceException {
        // Listing additional XML keys is not offered by this service.
        throw new DatabaseServiceException("Not supported", false);
    }

    @Override
    public String getName() {
        // The display name is the CloudName's string form; every label and description method is
        // built on it.
        return folderName.toString();
    }

    /**
     * These setters only update fields; listeners are notified separately through the fire methods
     * further down.
     */
    public void setFolderName(CloudName folderName) {
        this.folderName = folderName;
    }

    public void setHexColor(HexColor color) {
        this.color = color;
    }

    public void setPermissions(AccessPermissions permissions) {
        this.permissions = permissions;
    }

    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    @Override
    public String getDescription() {
        if (isRoot()) {
            return "Manage documents in " + CloudPlugin.getProductName();
        }
        return folderName + " folder for storing documents in " + CloudPlugin.getProductName();
    }

    /**
     * The root offers no actions. A folder directly under the root gets a sharing action that
     * loads the organisation details in the background, behind a delay dialog.
     */
    @Override
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        WritableDatabaseService rootFolder = getDatabaseRoot();
        if (isRoot()) {
            assert this == rootFolder;
            return List.of();
        }
        List<GeneiousAction> actions = new ArrayList<>();

        // Sharing is only offered on folders directly below the root
        Optional<CloudWorkspaceService> parentFolder = getParentCloudFolder();
        if (parentFolder.orElse(null) == rootFolder) {
            GeneiousAction action = new GeneiousAction("Manage Sharing...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CallbackSwingWorker<NamedFlags, ClientException> callbackSwingWorker = workspace.executeInBackground(new GetOrganisationRequest(ProgressListener.EMPTY));
                    callbackSwingWorker.addSuccessListener(organisationDetails -> {
                        // When the organisation details report no team licence, a licence message
                        // is shown instead of the sharing panel.
                        if (!organisationDetails.required) {
                            Dialogs.showMessageDialog("<b>Sharing is currently only available if you have a teams license.</b><p>If you would like to create folders that are shared with your colleagues, consider upgrading your organisation to a teams license. Alternatively, exporting in Geneious format is recommended for sharing with other Geneious users.", "Sharing is only available to teams license holders", null, Dialogs.DialogIcon.INFORMATION);
                        } else {
                            String shortFolderName = CloudWorkspaceService.this.getName();
                            SharingOptionsPanel panel = new SharingOptionsPanel(workspace, CloudWorkspaceService.this, shortFolderName);
                            Dialogs.showDialog(panel.createDialogOptions(), panel.createPanel());
                        }
                    });
                    callbackSwingWorker.addErrorListener(err -> Dialogs.showMessageDialog("Something went wrong loading sharing options: " + err.getMessage(), "Failed to show sharing dialog"));
                    DelayDialog.executeTask(null, callbackSwingWorker, "Loading", true);
                }
            };
            action.setSearchable(false);
            // The action stays listed but is disabled when the user lacks share permission.
            action.setEnabled(getPermissions().canShare());
            actions.add(action.setInPopupMenu(true, 0.4491));
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.4492));
        }
        return actions;
    }

    @Override
    public boolean canBeRenamed() {
        // Renaming and editing documents need a non-root folder, a workspace that is not
        // read-only, and edit permission.
        return !isRoot() && !workspace.isReadOnly() && getPermissions().canEdit();
    }

    @Override
    public boolean canEditDocuments() {
        return !isRoot() && !workspace.isReadOnly() && getPermissions().canEdit();
    }

    @Override
    public boolean isBrowsable() {
        // The root itself is never browsable; other folders need view permission.
        return !isRoot() && getPermissions().canView();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public UUID getCloudFolderId() {
        // Fails fast if the folder was built with a null id; isRoot and describe depend on this.
        return Objects.requireNonNull(folderUuid);
    }

    public void addChildService(CloudWorkspaceService service) {
        childAdder.addChildService(service);
    }

    /**
     * The child subtree is marked deleted before it is detached, so its in-flight requests see
     * cancellation.
     */
    public void removeChildService(CloudWorkspaceService child) {
        child.markDeleted();
        childAdder.removeChildService(child);
    }

    /**
     * Walks the subtree iteratively with a stack, so deep trees do not grow the call stack. A
     * child that is not a cloud folder throws IllegalStateException.
     */
    public void markDeleted() {
        ArrayDeque<GeneiousService> toVisit = new ArrayDeque<>();
        toVisit.push(this);
        while(!toVisit.isEmpty()) {
            CloudWorkspaceService next = asCloudService(toVisit.pop());
            next.setDeletedFlag();
            toVisit.addAll(next.getChildServices());
        }
    }

    /**
     * Reverses markDeleted over the same subtree; removeChildFolder uses it when a removal fails.
     */
    public void unmarkDeleted() {
        ArrayDeque<GeneiousService> toVisit = new ArrayDeque<>();
        toVisit.push(this);
        while(!toVisit.isEmpty()) {
            CloudWorkspaceService next = asCloudService(toVisit.pop());
            next.clearDeletedFlag();
            toVisit.addAll(next.getChildServices());
        }
    }

    private void setDeletedFlag() {
        deleted.set(true);
    }

    private void clearDeletedFlag() {
        deleted.set(false);
    }

    /**
     * Notifies this folder's listeners first, then optionally drops the document from the folder
     * view.
     */
    public void onDocumentChanged(AnnotatedPluginDocument document, boolean removeFromFolderViewDocument) {
        documentEvents.fireDocumentChanged(document);
        if (removeFromFolderViewDocument) {
            removeFromFolderView(document);
        }
    }

    /**
     * The update always reports a change, so the folder view document is saved whenever one
     * exists; a save failure is only logged.
     */
    private void removeFromFolderView(AnnotatedPluginDocument document) {
        try {
            updateFolderView(fv -> {
                fv.removeDocumentProperties(document.getURN());
                return true;
            });
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to update folder view document");
        }
    }

    /**
     * Fires the event here and then on each cloud ancestor in turn, so listeners on every
     * enclosing folder receive it.
     */
    public void onDocumentPropertiesChanged(AnnotatedPluginDocument document, Map<String, Object> newPropertyValues) {
        documentEvents.fireDocumentPropertiesChanged(document, newPropertyValues);

        Optional<CloudWorkspaceService> parent = getParentCloudFolder();
        parent.ifPresent(cloudWorkspaceService -> cloudWorkspaceService.propagateProperties(document, newPropertyValues));
    }

    /**
     * Adds properties only for a URN the folder view does not list yet; existing entries are left
     * alone, and the document is saved only when something was added.
     */
    public void addDocumentPropertiesToFolderView(AnnotatedPluginDocument document, Map<String, Object> newPropertyValues) {
        try {
            updateFolderView(fv -> {
                if (!fv.getDocumentUrns().contains(document.getURN())) {
                    fv.addDocumentProperties(document.getURN(), newPropertyValues);
                    return true;
                }
                return false;
            });
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to update folder view document");
        }
    }

    /**
     * Silently does nothing without a folder view document, when its class is not a
     * FolderViewDocument, or when its content is not loaded. The function reports whether it
     * changed the view, and the document is saved only when it did.
     */
    private void updateFolderView(Function<FolderView, Boolean> update) throws DatabaseServiceException {
        AnnotatedPluginDocument fv = getFolderViewDocument();
        if (fv == null) {
            return;
        }
        if (!FolderViewDocument.class.isAssignableFrom(fv.getDocumentClass())) {
            return;
        }
        FolderViewDocument fvd = (FolderViewDocument)fv.getDocumentOrNull();
        if (fvd == null) {
            return;
        }
        synchronized (folderViewLock) {
            FolderView folderView = fvd.getFolderView();
            boolean modified = update.apply(folderView);
            if (modified) {
                fv.saveDocument();
            }
            Logs.fine("Possibly mutated folder view document: " + fvd);
        }
    }

    /**
     * Same as onDocumentPropertiesChanged, applied at each level while walking up to the root.
     */
    private void propagateProperties(AnnotatedPluginDocument document, Map<String, Object> newPropertyValues) {
        documentEvents.fireDocumentPropertiesChanged(document, newPropertyValues);

        Optional<CloudWorkspaceService> parent = getParentCloudFolder();
        parent.ifPresent(cloudWorkspaceService -> cloudWorkspaceService.propagateProperties(document, newPropertyValues));
    }

    @Override
    public boolean isDeleted() {
        // A folder also counts as deleted once it is detached from any database root or the base
        // class reports it deleted.
        return deleted.get() || getDatabaseRoot() == null || super.isDeleted();
    }

    @Override
    public Object getLock() {
        // Every folder in a tree locks on the root, so all of them share one lock object.
        if(this != getDatabaseRoot()) {
            return getDatabaseRoot().getLock();
        }
        return this;
    }

    private void checkCanModify() throws DatabaseServiceException {
        // Guards rename, colour changes and child removal with a permission error.
        if (!getPermissions().canEdit()) {
            throw new DatabaseServiceException("You do not have permissions to modify this folder", false);
        }
    }

    public AccessPermissions getPermissions() {
        return permissions;
    }

    /**
     * Returns a new list each call; child services that are not cloud folders are skipped.
     */
    public List<CloudWorkspaceService> getChildCloudFolders() {
        List<CloudWorkspaceService> childFolders = new ArrayList<>();
        for (GeneiousService childService : getChildServices()) {
            if (childService instanceof CloudWorkspaceService) {
                childFolders.add((CloudWorkspaceService) childService);
            }
        }
        return childFolders;
    }

    /**
     * Empty when no child has that name; a child that is not a cloud folder throws
     * IllegalStateException.
     */
    public Optional<CloudWorkspaceService> findChildFolder(String name) {
        final WritableDatabaseService child = getChildService(name);
        if (child == null) {
            return Optional.empty();
        } else {
            return Optional.of(asCloudService(child));
        }
    }

    public Optional<CloudWorkspaceService> getParentCloudFolder() {
        GeneiousService parentService = getParentService();
        if (parentService instanceof CloudWorkspaceService) {
            return Optional.of((CloudWorkspaceService) parentService);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public boolean canShutdown() {
        return super.canShutdown();
    }

    /**
     * Flags only this folder as deleted, not its children, so its own wrapped progress listeners
     * cancel during shutdown.
     */
    @Override
    protected void _shutdown() {
        setDeletedFlag();
        super._shutdown();
    }

    /**
     * Cancellation is re-evaluated on every isCanceled call, so deleting the folder mid-request
     * cancels the request from its next check onward.
     */
    private ProgressListener wrapProgress(ProgressListener p) {
        return new ProgressListener.Wrapper(p) {
            @Override
            public boolean isCanceled() {
                boolean cancel = isDeleted() || p.isCanceled();
                if (CloudPreferences.isDebugLogging() && cancel) {
                    Logs.info("Cloud: Cancelled action. CWS.isDeleted()=" + isDeleted() + ", progress.isCancelled()=" + p.isCanceled());
                }
                return cancel;
            }
        };
    }

    /**
     * Also cancels when any destination folder is deleted; in a batch adding to folders A and B,
     * deleting B cancels the whole batch.
     */
    private ProgressListener wrapProgress(ProgressListener p, List<CloudWorkspaceService> involvedDestinations) {
        return new ProgressListener.Wrapper(p) {
            @Override
            public boolean isCanceled() {
                boolean cancel = isDeleted() || p.isCanceled() || involvedDestinations.stream().anyMatch(CloudWorkspaceService::isDeleted);
                if (CloudPreferences.isDebugLogging() && cancel) {
                    Logs.info("Cloud: Cancelled action. CWS.isDeleted()=" + isDeleted() + ", progress.isCanceled()=" + p.isCanceled());
                }
                return cancel;
            }
        };
    }

    @Override
    public boolean isDocumentUnreadStatusEnabled() {
        return false;
    }

    /**
     * Permission and request failures are shown in a dialog unless the service is shutting down,
     * and a failure is dropped when the folder was deleted meanwhile. The name-changed event fires
     * in every case.
     */
    @Override
    public void setColor(java.awt.Color color) {
        try {
            checkCanModify();
            SetColorRequest request = new SetColorRequest(this, color);
            try {
                workspace.execute(request);
            } catch (RequestExecutionException e) {
                if (!isDeleted()) {
                    throw e;
                }
            }
        } catch (Exception e) {
            if (!hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Failed to save color: " + e.getMessage());
            }
        }
        getGeneiousServiceListener().nameChanged();
    }

    /**
     * With no colour of its own, a folder asks its parent with getColor(false). A cloud parent
     * repeats the same lookup, so the colour of the nearest coloured cloud ancestor is returned.
     */
    @Override
    public java.awt.Color getColor(boolean includeParentColor) {
        java.awt.Color ownColor = color == null ? null : color.getColor();
        if (ownColor == null && getParentService() instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) getParentService()).getColor(false);
        }
        return ownColor;
    }

    /**
     * Throws IllegalStateException instead of ClassCastException, naming the unexpected service
     * class.
     */
    private CloudWorkspaceService asCloudService(GeneiousService service) {
        if (!(service instanceof CloudWorkspaceService)) {
            throw new IllegalStateException("Unexpected child service type: " + service.getClass());
        }
        return (CloudWorkspaceService) service;
    }

    /**
     * Used in log lines and assertion messages to name a folder by name, unique id and cloud id.
     */
    public String describe() {
        return String.format(
                "CloudWorkspaceService[name=\"%s\", uniqueId=\"%s\", cloudFolderId=\"%s\"]",
                getName(), getUniqueID(), getCloudFolderId()
        );
    }

    public CloudWorkspace getCloudWorkspace() {
        return workspace;
    }

    public boolean isRoot() {
        // True only for the folder whose id equals the workspace root folder id; forRoot must
        // therefore be given that id.
        return getCloudFolderId().equals(workspace.getRootFolderId());
    }

    /**
     * Returns whether the URN changed: null to null gives false, and a uuid replacing null gives
     * true. A change also makes running retrieve callbacks ignore later results.
     */
    public boolean setFolderViewUuid(@Nullable UUID uuid) {
        URN currentFolderViewUrn = this.folderViewDocumentUrn;
        if (uuid == null) {
            this.folderViewDocumentUrn = null;
        } else {
            this.folderViewDocumentUrn = workspace.getUrnMapper().toUrn(uuid);
        }
        return !Objects.equals(folderViewDocumentUrn, currentFolderViewUrn);
    }

    /**
     * Static, so one assigner is shared by every instance in the process once the first URN has
     * been created.
     */
    @Nullable
    private static volatile String cachedAssigner = null;
    @Override
    protected String getAssignerForCreatingUrn() {
        if (cachedAssigner == null) {
            synchronized (this) {
                if (cachedAssigner == null) {
                    cachedAssigner = workspace.getUrnMapper().newUrn().assigner;
                }
            }
        }
        return cachedAssigner;
    }

    /**
     * Returns the cloud id mapped from the folder view URN, or null when there is none, and throws
     * when a URN is set but cannot be mapped.
     */
    @Nullable
    public UUID getFolderViewFolderId() {
        URN urn = folderViewDocumentUrn;
        if (urn == null) {
            return null;
        }
        Optional<UUID> uuid = folderIdFromUrn(urn);
        if (uuid.isEmpty()) {
            throw new IllegalStateException("A folder view URN is present on this folder but cannot extract cloud ID from it: " + folderViewDocumentUrn);
        }
        return uuid.get();
    }

    public void fireBrowsableContentsChanged() {
        // Tells every database listener that the browsable contents changed.
        getDatabaseServiceListeners().forEach(DatabaseServiceListener::browsableContentsChanged);
    }

    public void fireIconsChanged() {
        getGeneiousServiceListener().iconsChanged();
    }

    public void fireServiceTreeLabelChanged() {
        getGeneiousServiceListener().serviceTreeLabelChanged();
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isShared() {
        return shared;
    }

    /**
     * @return the time this folder was discovered
     */
    public Instant getDiscoveryTime() {
        return discoveryTime;
    }

    public void setDiscoveryTime(Instant discoveryTime) {
        this.discoveryTime = discoveryTime;
    }

    /**
     * Builds the root with the given id as its folder id, the fixed name "Workspace", discovery
     * time now, no folder view, no colour and not shared.
     */
    public static CloudWorkspaceService forRoot(CloudWorkspace workspace, UUID connectionUuid) {
        return new CloudWorkspaceService(
                connectionUuid,
                workspace,
                Instant.now(),
                new CloudName("Workspace"),
                new AccessPermissions(true, true, true, false),
                null, null, false
        );
    }

    /**
     * The constructor takes a URN, so the folder view uuid is converted afterwards through
     * setFolderViewUuid.
     */
    public static CloudWorkspaceService create(
            UUID folderUuid, CloudWorkspace workspace, Instant discoveryTime, CloudName folderName,
            AccessPermissions permissions, @Nullable UUID folderViewUuid, HexColor color, boolean shared
    ) {
        CloudWorkspaceService createdService = new CloudWorkspaceService(
                folderUuid, workspace, discoveryTime, folderName, permissions, null, color, shared
        );
        createdService.setFolderViewUuid(folderViewUuid);
        return createdService;
    }

    /**
     * Copies the folder data into a fresh instance; the copy has a new latch, a cleared deleted
     * flag, no children, no hidden elements and no icons set through setIcons.
     */
    public static CloudWorkspaceService copyOf(CloudWorkspaceService src) {
        return new CloudWorkspaceService(
                src.folderUuid,
                src.workspace,
                src.discoveryTime,
                src.folderName,
                src.permissions,
                src.folderViewDocumentUrn,
                src.color,
                src.shared
        );
    }

    /**
     * Builds a hidden folder with discovery time now, no folder view and no colour, then attaches
     * it to the root through configureAsHidden before returning it.
     */
    public static CloudWorkspaceService createChild(UUID folderUuid, CloudWorkspace cloudClientService, CloudName name, AccessPermissions permissions, boolean perUser) {
        CloudWorkspaceService service = CloudWorkspaceService.create(
                folderUuid, cloudClientService, Instant.now(), name, permissions, null, null, false
        );

        service.configureAsHidden(perUser);
        return service;
    }

    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        // Same as getOrCreateChildFolder, typed as a writable database service.
        return getOrCreateChildFolder(name);
    }

}
