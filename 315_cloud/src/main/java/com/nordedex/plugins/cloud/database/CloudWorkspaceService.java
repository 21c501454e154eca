/*
 * Presents one folder of a cloud workspace as a writable database service in the application's
 * service tree. The instance whose ID equals the workspace root ID stands for the whole workspace
 * and lazily owns the shared note-type and workflow services. Nearly every operation builds a
 * request object and hands it to the shared CloudWorkspace through execute: adding, moving,
 * restoring, deleting and saving documents, creating folders, searching and browsing. This class
 * mostly validates input, splits it into groups and wraps progress listeners so that requests
 * count as cancelled once the folder is marked deleted. Child folders are tracked through an
 * EarlyServiceAdder, and the deleted flag is set across whole subtrees so that failures on
 * vanished folders can be ignored. Query results pass through a filtering callback and are kept
 * current by activity-stream subscriptions or by polling driven by a DocumentChangeHandler.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdditionalXmlForDocument;
import com.nordedex.geneious.publicapi.databaseservice.ColorableService;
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
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.WorkflowSharingManager;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.nucleus.rest.model.ApiPermissions;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.Ids;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedSearchException;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityStreamClient;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.BackgroundRequest;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.DocumentRecord2;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderName;
import com.nordedex.plugins.cloud.primitives.OrganizationDetails;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.Listener;
import com.nordedex.plugins.cloud.ui.sharing.CloudWorkflowSharingManager;
import com.nordedex.plugins.cloud.ui.sharing.FolderSharingOptions;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.EarlyServiceAdder;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.events.FolderAddEvent;
import com.nordedex.plugins.cloud.workspace.events.ServiceChangedEvent;
import com.nordedex.plugins.cloud.workspace.requests.AddDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.AdditionalXmlSaveRequest;
import com.nordedex.plugins.cloud.workspace.requests.ApplyDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.CacheDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.DeleteDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.DeleteRequest;
import com.nordedex.plugins.cloud.workspace.requests.DocumentSyncRequest;
import com.nordedex.plugins.cloud.workspace.requests.FetchDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.FetchElementsRequest;
import com.nordedex.plugins.cloud.workspace.requests.FetchItemRequest;
import com.nordedex.plugins.cloud.workspace.requests.FolderColorRequest;
import com.nordedex.plugins.cloud.workspace.requests.FolderTreeRequest;
import com.nordedex.plugins.cloud.workspace.requests.FolderViewNotifier;
import com.nordedex.plugins.cloud.workspace.requests.FolderViewRequest;
import com.nordedex.plugins.cloud.workspace.requests.FolderViewSaveRequest;
import com.nordedex.plugins.cloud.workspace.requests.HiddenFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.ItemFlagRequest;
import com.nordedex.plugins.cloud.workspace.requests.LoadItemsRequest;
import com.nordedex.plugins.cloud.workspace.requests.MoveDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.ProcessDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.RestoreDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.RestoreFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.SaveItemRequest;
import com.nordedex.plugins.cloud.workspace.requests.SearchDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.ServiceTransferRequest;
import com.nordedex.plugins.cloud.workspace.requests.SoftDeleteCheckRequest;
import com.nordedex.plugins.cloud.primitives.SystemInfo;
import com.nordedex.plugins.cloud.workspace.requests.UuidSetRequest;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;
import com.nordedex.plugins.cloud.workspace.search.DocumentTypeFilter;
import com.nordedex.plugins.cloud.workspace.search.SearchValidator;
import com.nordedex.plugins.cloud.workspace.sync.PollItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import jakarta.ws.rs.NotSupportedException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class CloudWorkspaceService extends WritableDatabaseService {

    /**
     * Name of the hidden folder that receives documents added with no destination, and
     * referenced-only copies; it is looked up through getReferencedOnlyFolder.
     */
    private static final String REFERENCED_ONLY_FOLDER_NAME = "referencedOnlyDocuments";
    /**
     * _getHiddenFolder answers these two hidden folder names with root-owned services instead of
     * looking them up on the server.
     */
    private static final String ANNOTATION_DEFINITIONS_FOLDER_NAME = "annotationDefinitions";
    private static final String WORKFLOW_STORAGE_FOLDER_NAME = "workflowStorage";
    /**
     * Action word used in restore confirmation dialogs, lower-cased inside the message body and
     * used unchanged in the button title.
     */
    private static final String RESTORE_ACTION_LABEL = SystemUtilities.isMac() ? "Put Back" : "Restore";

    /**
     * Shared per-workspace state and request executor; every folder service of one workspace holds
     * the same instance, and the constructor rejects null.
     */
    private final CloudWorkspace workspace;
    /**
     * Created lazily only on the root folder under double-checked locking, hence volatile;
     * non-root folders always delegate to the root's instance.
     */
    private volatile NoteTypeCloudService noteTypeService;
    private volatile WorkflowsCloudService workflowsService;

    private final SignpostingSetup settings;
    /**
     * Tracks open queries on this folder so that saves and property changes reach their result
     * callbacks; runQuery also asks it whether a polling fallback is needed.
     */
    private final DocumentChangeHandler documentChangeHandler;

    /**
     * Cloud ID of this folder; isRootFolder compares it with the workspace root ID, and it keys
     * activity-stream subscriptions and the favourites set.
     */
    private final UUID folderId;
    /**
     * Null only for the workspace root made by createWorkspace; getDocumentPath stops its upward
     * walk there, and moveTo compares it to detect a restore.
     */
    @Nullable
    private final UUID parentFolderId;

    private Instant discoveryTime;
    private FolderName folderName;
    private AccessRights permissions;

    private CloudWorkflowSharingManager sharingManager;
    private Icons icons;
    /**
     * Built on the first call to getSearchFields and reused afterwards; volatile together with
     * searchFieldsLock gives double-checked initialisation.
     */
    private volatile QueryField[] searchFields = null;
    private final Object searchFieldsLock = new Object();

    /**
     * Holds this folder's child services; getCloudChildServices, addChild and removeChild all go
     * through it, and waitForChildren waits on its readiness.
     */
    private final EarlyServiceAdder earlyServiceAdder;
    /**
     * Set by markDeleted (from subtree marking or shutdown) and cleared by markRestored.
     * isDeleted, wrapped progress listeners and query cancellation read it from other threads,
     * hence the atomic.
     */
    private final AtomicBoolean deleted = new AtomicBoolean(false);
    @Nullable
    private URN folderViewUrn;
    protected FolderColor color;
    private boolean shared;
    /**
     * In-memory map from element key to XML root, usable only on the annotation-definitions
     * folder; every access except the emptiness check synchronises on the map itself.
     */
    private final Map<String, Element> hiddenElements = new HashMap<>();
    /**
     * Serialises read-modify-save of the folder view document in updateFolderViewDocument.
     */
    private final Object folderViewLock = new Object();

    /**
     * Static, so one assigner string is shared by every instance; it is filled once from a freshly
     * created cloud URN.
     */
    private volatile static String assignerCache = null;

    /**
     * Stores the given metadata and registers an EarlyServiceAdder as a service listener before
     * any child can arrive. initializeFavoritedStatus is called last, once workspace and folderId
     * are assigned; getFavoritedFromStorage reads both of them.
     */
    protected CloudWorkspaceService(UUID folderUuid, @Nullable UUID parentFolderId, CloudWorkspace workspace, Instant discoveryTime, FolderName folderName,
                                    AccessRights aclPermissions, @Nullable URN folderViewDocumentUrn, FolderColor color, boolean shared) {
        Preconditions.checkNotNull(workspace);
        this.folderId = folderUuid;
        this.parentFolderId = parentFolderId;
        this.workspace = workspace;
        this.discoveryTime = discoveryTime;
        settings = workspace.getSignposting();
        this.folderName = folderName;
        this.permissions = aclPermissions;
        this.folderViewUrn = folderViewDocumentUrn;
        this.color = color;
        this.shared = shared;
        // The adder wraps the listener obtained from the base class, so child-service
        // notifications pass through it first.
        earlyServiceAdder = new EarlyServiceAdder(this, getGeneiousServiceListener());
        addGeneiousServiceListener(earlyServiceAdder);
        documentChangeHandler = new DocumentChangeHandler();

        initializeFavoritedStatus();
    }

    /**
     * Only the root folder does extra work here: it creates and announces the deleted-items root
     * service, then starts the workspace if it is online. Other folders just run the base
     * initialisation.
     */
    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        if (isRootFolder()) {
            CloudDeletedItemsRootService deletedItemsRootService = new CloudDeletedItemsRootService(this);
            setDeletedItemsRootService(deletedItemsRootService);
            listener.childServiceAdded(deletedItemsRootService);
            // When offline, the startup sync, the background tasks and the sharing manager are all
            // skipped, so getSharingManager stays null.
            if (workspace.isOnline()) {
                startWorkspace(workspace);
            }
        }
    }

    /**
     * Reports CustomHandling; deleted items in this tree are served by the
     * CloudDeletedItemsRootService that initialize attaches to the root.
     */
    public DeletedItemsType getDeletedItemsType() {
        return DeletedItemsType.CustomHandling;
    }

    /**
     * Runs a full sync when allowed, starts background tasks and builds the sharing manager, in
     * that order. If a request fails and shutdown has already begun, only a warning is logged.
     * Otherwise the stack trace is logged, this service shuts down, the workspace logs out and an
     * error dialog is shown.
     */
    private void startWorkspace(CloudWorkspace workspace) {
        try {
            // isRestrictedMode is true while the workspace is already syncing, so this avoids
            // starting a second full sync; accounts without folder-create permission skip the sync
            // too.
            if (!isRestrictedMode() && hasPermission(ApiPermissions.CREATE_FOLDER)) {
                workspace.fullSync(ProgressListener.EMPTY);
            }
            refreshWorkspace(workspace);
            createSharingManager(workspace);
        } catch (RequestExecutionException e) {
            if (hasShutdownOrStartedShuttingDown()) {
                Logs.warning("Logout of cloud workspace triggered before workspace had finished starting up!");
            } else {
                Logs.severe(StringUtilities.formatStackTrace(e));
                shutdown();
                workspace.logout();
                Dialogs.showMessageDialog("<html>" +
                                "<strong>Your cloud workspace ran into an error while starting up.</strong>" +
                                "<br/><br/>The error was: " + e.getMessage() + ".<br/><br/>" +
                                "If this issue persists please contact support via the Contact Support button in the Help menu.</html>",
                        "Failed to start " + CloudPlugin.getProductName());
            }
        }
    }

    private void refreshWorkspace(CloudWorkspace workspace) {
        workspace.startBackgroundTasks();
    }

    /**
     * Returns a web link only when every document comes from a single database, the folderFileView
     * feature is on and a web URL is configured; otherwise it returns null. An empty list has a
     * distinct count of 0 and so also gives null. Example: base URL B, this folder F and documents
     * with IDs a and b give B/folders/F/files?selectRowID=a,b.
     */
    @Override
    public String getOpenInWebUrlForDocuments(List<AnnotatedPluginDocument> documents) {
        boolean allInThisFolder = documents.stream()
                .map(AnnotatedPluginDocument::getDatabase)
                .distinct().count() == 1;
        if (!allInThisFolder) {
            return null;
        }

        if(!workspace.getClient().isFeatureEnabled("folderFileView")) {
            return null;
        }

        String baseUrl = workspace.getClient().getWebUrl();
        if(baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);

        // The folder part always uses this service's folderId; the document IDs come from
        // Ids.toIdString and are joined with commas.
        sb.append("/folders/").append(folderId).append("/files?selectRowID=");
        String idList = documents.stream()
                .map(AnnotatedPluginDocument::getURN)
                .map(Ids::toIdString)
                .collect(Collectors.joining(","));
        sb.append(idList);
        return sb.toString();
    }

    /**
     * Runs only from startWorkspace; until then getSharingManager and getWorkflowSharingManager
     * return null.
     */
    private void createSharingManager(CloudWorkspace workspace) {
        this.sharingManager = new CloudWorkflowSharingManager(workspace);
    }

    /**
     * Waits until the service has had chance to retrieve all its children, or until it shuts down.
     */
    public void waitForChildren() {
        // Online workspaces first wait for the initial load. The loop then polls the adder for up
        // to one second per round, logging through Logs.duration with a 5000 ms threshold, until
        // children are ready or shutdown starts.
        long startTime = Logs.start();
        if (workspace.isOnline()) {
            waitForInitialization(startTime);
        }
        while (!earlyServiceAdder.awaitReady(1, TimeUnit.SECONDS) && !hasShutdownOrStartedShuttingDown()) {
            Logs.duration(startTime, 5_000L, "Waiting for " + describe() + " to process children...");
        }
    }

    /**
     * Returns as soon as workspace.hasPendingOperation(30) yields true or shutdown begins; if it
     * yields false, two warnings are logged and the method returns anyway. Only an
     * InterruptedException loops round, so an interrupted wait tries again until shutdown.
     */
    private void waitForInitialization(long startTime) {
        while (!hasShutdownOrStartedShuttingDown()) {
            Logs.duration(startTime, 5_000L, "Waiting for " + describe() + " to initialize...");
            try {
                int seconds = 30;
                if (workspace.hasPendingOperation(seconds) || hasShutdownOrStartedShuttingDown()) {
                    return;
                }
                Logs.warning("Cloud workspace took over " + seconds + " seconds to load initial folders and subscribe to all their changes. Either this is a huge workspace, connection is very slow or something else happened...");
                Logs.warning("Cloud workspace took too long to load folders, moving on without having subscribed to all folder changes in workspace.");
                return;
            } catch (InterruptedException e) {
                Logs.info("Interrupted");
            }
        }
    }

    /**
     * The prefixes steer tree order: the root sorts as '  2-Workspace', deleted items under
     * 'ZZZZZ' and other folders under 'AAAAA', with names upper-cased so case doesn't matter.
     * Example: a folder named Data sorts as 'AAAAA-(cloud) DATA'.
     */
    @Override
    public String getNameForSorting() {
        if (isRootFolder()) {
            return "  2-Workspace";
        }
        String upper = getFolderName().toUpperCase();
        if (isDeletedItemsRootFolder()) {
            return "ZZZZZ-(cloud) " + upper; // Try keep deleted items at the bottom
        }
        return "AAAAA-(cloud) " + upper;
    }

    /**
     * Declares batch support; _moveDocument throws, so moves must always arrive through
     * _moveDocuments.
     */
    @Override
    public boolean implementsEfficientBatchMethods() {
        return true;
    }

    /**
     * Keeps only the standard document fields whose value type the client's search validator
     * supports with at least one condition. Each QueryField gets exactly the validator's
     * conditions for that type, and the array is built once and then cached.
     */
    @Override
    public QueryField[] getSearchFields() {
        if (searchFields == null) {
            synchronized (searchFieldsLock) {
                if (searchFields == null) {
                    List<DocumentField> allFields = DocumentField.ALL_STANDARD_FIELDS;
                    SearchValidator searchValidator = workspace.getClient().getSearchValidator();
                    List<QueryField> supportedFields = new ArrayList<>();
                    for (DocumentField field : allFields) {
                        if (searchValidator.supports(field.getValueType())) {
                            Condition[] conditions = searchValidator.conditionsFor(field.getValueType())
                                    .toArray(Condition[]::new);
                            if (conditions.length == 0) continue; // Fields without any supported condition are left out
                            supportedFields.add(new QueryField(field, conditions));
                        }
                    }
                    searchFields = supportedFields.toArray(new QueryField[0]);
                }
            }
        }
        return searchFields;
    }

    @Override
    protected URN createUrnForThisDatabase() {
        return Ids.createUrn();
    }

    private Optional<UUID> getCloudIdFromUrn(URN urn) {
        return Ids.getCloudId(urn);
    }

    /**
     * Throws IllegalArgumentException when the URN has no cloud ID, so callers stop before any
     * request is sent for that document.
     */
    private UUID getCloudDocumentId(AnnotatedPluginDocument document) {
        Optional<UUID> idOption = getCloudIdFromUrn(document.getURN());
        if (idOption.isEmpty()) {
            URN urn = document.getURN();
            String docName = document.getName();
            String msg = "Cannot resolve Cloud document ID from URN for '" + docName +
                    "' (urn=" + urn + "), not saving additional per-document XML";
            throw new IllegalArgumentException(msg);
        }
        return idOption.get();
    }

    /**
     * Each document goes to its own destination or, when it has none, to the hidden
     * referenced-only folder; all items travel in one AddDocumentsRequest. The hidden folder is
     * resolved once before the loop, even if every document has a destination. A URN without a
     * cloud ID aborts the whole batch.
     */
    @Override
    protected void addDocumentsImplementation(List<DocumentToAdd> documents, ProgressListener progress)
            throws DatabaseServiceException {
        List<AddDocumentsRequest.Item> items = new ArrayList<>();
        CloudWorkspaceService referencedOnlyFolder = toCloudWorkspace(getReferencedOnlyFolder());
        List<CloudWorkspaceService> destinationFolders = new ArrayList<>();
        for (DocumentToAdd toAdd : documents) {
            CloudWorkspaceService destinationFolder = (toAdd.getDestination() == null ?
                    referencedOnlyFolder :
                    toCloudWorkspace(toAdd.getDestination()));
            AnnotatedPluginDocument doc = toAdd.getDocument();
            UUID docId = getCloudDocumentId(doc);
            items.add(new AddDocumentsRequest.Item(destinationFolder, docId, doc, Map.of()));
            destinationFolders.add(destinationFolder);
        }

        // Cancellation is also reported once this folder or any destination folder is marked
        // deleted.
        ProgressListener wrappedProgress = wrapProgress(progress, destinationFolders);

        AddDocumentsRequest addDocumentsRequest = new AddDocumentsRequest(items, wrappedProgress);

        workspace.execute(addDocumentsRequest);
    }

    /**
     * Resolved through the base getHiddenFolder as a non-per-user folder; the assert checks the
     * cast only when assertions are enabled.
     */
    CloudWorkspaceService getReferencedOnlyFolder() throws DatabaseServiceException {
        WritableDatabaseService _service = getHiddenFolder(REFERENCED_ONLY_FOLDER_NAME, false);
        assert _service instanceof CloudWorkspaceService;
        return (CloudWorkspaceService) _service;
    }

    /**
     * uses is the feature name that starts the message, for example 'Child folder is not supported
     * for hidden folders'.
     */
    private static void checkNotHidden(String uses, CloudWorkspaceService service) throws DatabaseServiceException {
        if (service.isHidden()) {
            throw new DatabaseServiceException(uses + " is not supported for hidden folders", false);
        }
    }

    private static DatabaseServiceException cannotAddToDeletedItemsError() {
        return new DatabaseServiceException("Can't add documents to cloud deleted items", false);
    }

    /**
     * Delegates with no extra properties and no fixed URN for the copy.
     */
    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument adoc, ProgressListener progress) throws DatabaseServiceException {
        return _addDocumentCopyWithProperties(adoc, progress, Map.of(), null);
    }

    /**
     * Copies the document under a new cloud URN, or the given one, then copies both sets of
     * additional XML onto the copy and uploads it to this folder. Progress weights are 0.1 and
     * 0.05 for each read/write pair and 0.7 for the upload. The copy is refused inside deleted
     * items.
     */
    @Override
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(
            AnnotatedPluginDocument adoc, ProgressListener progress, Map<String, Object> properties,
            @Nullable URN urnToUseForAddedDocument
    ) throws DatabaseServiceException {
        if (isDeletedItemsRootOrChildFolder()) throw cannotAddToDeletedItemsError();
        AtomicReference<URN> storedUrn = new AtomicReference<>();
        AnnotatedPluginDocument newAdoc = duplicateDocumentAndDealWithReferencedDocuments(
                adoc,
                adoc::getPluginDocumentXml,
                storedUrn,
                urnToUseForAddedDocument
        );
        UUID docId = getCloudDocumentId(newAdoc);

        ProgressListener parent = wrapProgressListener(progress);
        CompositeProgressListener composite = new CompositeProgressListener(parent, 0.1, 0.05, 0.1, 0.05, 0.7);
        try {
            composite.beginSubtask();
            // The true and false flags copy the two separate sets of additional XML in turn, each
            // read from the source and written to the new document.
            Map<String, ElementProvider> additionalXML = adoc.getAdditionalXml(true, composite);
            composite.beginSubtask();
            newAdoc.setAdditionalXml(additionalXML, true, composite);
            composite.beginSubtask();
            Map<String, ElementProvider> additionalXmlPerUser = adoc.getAdditionalXml(false, composite);
            composite.beginSubtask();
            newAdoc.setAdditionalXml(additionalXmlPerUser, false, composite);
        } catch (IOException e) {
            throw new DatabaseServiceException("Failed to retrieve additional XML from source document", false);
        }
        composite.beginSubtask();
        // The upload targets this folder and carries the caller's properties, which batch adds
        // never set.
        AddDocumentsRequest addDocumentsRequest = new AddDocumentsRequest(this, docId, newAdoc, properties, composite);
        workspace.execute(addDocumentsRequest);
        return newAdoc;
    }

    /**
     * Referenced-only copies go to the hidden referenced-only folder rather than this one, and the
     * copy returned is that folder's.
     */
    @Override
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument adoc, ProgressListener progress) throws DatabaseServiceException {
        if (isDeletedItemsRootOrChildFolder()) throw cannotAddToDeletedItemsError();

        return getReferencedOnlyFolder().addDocumentCopy(adoc, progress);
    }

    @Override
    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // A single removal reuses the batch path, so both go through one DeleteDocumentsRequest.
        _removeDocuments(List.of(document), progressListener);
    }

    @Override
    protected void _removeDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        // The wrapped listener counts as cancelled once this folder is deleted.
        progressListener = wrapProgressListener(progressListener);
        workspace.execute(new DeleteDocumentsRequest(documents, progressListener));
    }

    @Override
    protected boolean _moveDocument(AnnotatedPluginDocument doc, ProgressListener progress) throws DatabaseServiceException {
        // Always throws NotSupportedException; this service declares batch support, so moves
        // arrive through _moveDocuments.
        throw new NotSupportedException("Cloud Workspaces should be calling _moveDocuments always");
    }

    /**
     * Sorts documents into three groups: plain moves, restores from deleted items into this normal
     * folder, and moves into deleted items that need a soft-delete check. Documents already in
     * this service are skipped. A document from a non-writable database or another writable root
     * fails the whole call before any request runs. Each non-empty group gets one progress subtask
     * and its own request, run in the order restores, soft-delete checks, moves.
     */
    @Override
    protected void _moveDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progress)
            throws DatabaseServiceException {
        List<AnnotatedPluginDocument> cloudMoves = new ArrayList<>();
        List<AnnotatedPluginDocument> cloudRestores = new ArrayList<>();
        List<AnnotatedPluginDocument> nonCloudMoves = new ArrayList<>();
        boolean allDocsAreFromCloudWorkspaces = true;
        for (AnnotatedPluginDocument doc : documents) {
            DatabaseService db = doc.getDatabase();
            if (db == this) {
                continue;
            }
            allDocsAreFromCloudWorkspaces &= db instanceof CloudWorkspaceService;
            if (!(db instanceof WritableDatabaseService)) {
                throw new DatabaseServiceException("Can't move document not already in this database", false);
            }
            WritableDatabaseService writableDatabase = (WritableDatabaseService) db;
            if (writableDatabase.getDatabaseRoot() != getDatabaseRoot()) {
                throw new DatabaseServiceException("Can't move document not already in this database", false);
            }
            // When the target is in deleted items, a move between deleted sub-folders stays a
            // plain move, unless the target is the deleted-items root. Everything else that
            // arrives in deleted items goes through SoftDeleteCheckRequest, including moves from
            // deleted sub-folders into the deleted-items root.
            if (isDeletedItemsRootOrChildFolder()) {
                if (writableDatabase.isDeletedItemsRootOrChildFolder() && !isDeletedItemsRootFolder()) {
                    cloudMoves.add(doc);
                } else {
                    nonCloudMoves.add(doc);
                }
            } else if (writableDatabase.isDeletedItemsRootOrChildFolder()) {
                cloudRestores.add(doc);
            } else {
                cloudMoves.add(doc);
            }
        }
        int totalSubTasks = 0;
        if (!cloudRestores.isEmpty()) totalSubTasks++;
        if (!nonCloudMoves.isEmpty()) totalSubTasks++;
        if (!cloudMoves.isEmpty()) totalSubTasks++;
        if (totalSubTasks == 0) return; // i.e. A selection containing only objects already in this folder
        // Example: documents needing a restore plus others needing a plain move make totalSubTasks
        // 2, one subtask per group.
        CompositeProgressListener multiTaskProgress = new CompositeProgressListener(progress, totalSubTasks);
        if (!cloudRestores.isEmpty()) {
            multiTaskProgress.beginSubtask();
            // The confirmation flag is true, so restoring here may show the deleted-parents
            // dialog.
            restoreDocuments(cloudRestores, progress, true);
        }
        if (!nonCloudMoves.isEmpty()) {
            multiTaskProgress.beginSubtask();
            workspace.execute(new SoftDeleteCheckRequest(nonCloudMoves, progress));
        }
        if (!cloudMoves.isEmpty()) {
            multiTaskProgress.beginSubtask();
            workspace.execute(new MoveDocumentsRequest(progress, cloudMoves, this));
        }
    }

    /**
     * Restores the documents, asking for confirmation if deleted parent folders would be restored too.
     * @param documents the documents to restore
     */
    public void restoreDocumentsWithDialog(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        restoreDocuments(documents, ProgressListener.EMPTY, true);
    }

    /**
     * Restores deleted documents. Two separate requests are used if some of the provided documents
     * are known locally to be in a different folder than this one, in which case they are moved here.
     *
     * @param showConfirmationDialogWhenRestoringParentFolders This flag sets whether a confirmation dialog should
     *                                                          be shown if any parent folder (but not the document given)
     *                                                          are within deleted items folders and all of them should be restored.
     */
    public void restoreDocuments(
            List<AnnotatedPluginDocument> documents,
            ProgressListener progress,
            boolean showConfirmationDialogWhenRestoringParentFolders
    ) throws DatabaseServiceException {
        // confirmed starts true when no dialog is wanted, so the dialog appears at most once per
        // call, at the first document that sits in a deleted sub-folder.
        boolean confirmed = !showConfirmationDialogWhenRestoringParentFolders;
        List<AnnotatedPluginDocument> docsToRestore = new ArrayList<>();
        List<AnnotatedPluginDocument> docsToMove = new ArrayList<>();

        for (AnnotatedPluginDocument doc : documents) {
            DocumentRecord2 documentRecord = workspace.getLocalDocument(doc.getURN());
            // A document with no local record, or recorded locally in this folder, is restored in
            // place; one recorded in another folder is moved here instead.
            if (documentRecord == null || folderId.equals(documentRecord.folderId)) {
                // restore to location
                WritableDatabaseService parent = (WritableDatabaseService) doc.getDatabase();
                if (parent.isDeletedItemsRootOrChildFolder() && !parent.isDeletedItemsRootFolder() && !confirmed) {
                    if (!confirmRestoreParents(true)) {
                        // Declining cancels the whole call before any request is sent, even for
                        // documents already checked.
                        throw new DatabaseServiceException(new DocumentOperationException.Canceled(), "Canceled", false);
                    }
                    confirmed = true;
                }
                docsToRestore.add(doc);
            } else {
                docsToMove.add(doc);
            }
        }

        boolean addRestoreRequest = !docsToRestore.isEmpty();
        boolean addMoveRequest = !docsToMove.isEmpty();
        if (!addRestoreRequest && !addMoveRequest) {
            return;
        }

        // Progress is split in two only when both a restore request and a move request run.
        CompositeProgressListener composite = new CompositeProgressListener(progress, addRestoreRequest && addMoveRequest ? 2 : 1);
        if (addRestoreRequest) {
            composite.beginSubtask();
            workspace.execute(new RestoreDocumentsRequest(docsToRestore, composite));
        }
        if (addMoveRequest) {
            composite.beginSubtask();
            workspace.execute(new MoveDocumentsRequest(composite, docsToMove, this));
        }
    }

    /**
     * Builds a continue/cancel question worded for a document or for a folder and returns the
     * dialog's answer.
     */
    private boolean confirmRestoreParents(boolean document) {
        String type = document ? "Document" : "Folder";
        return Dialogs.showContinueCancelDialog("<html><b>" + type + " has deleted parent folders.</b>" +
                "<br/><br/>This will also " +
                RESTORE_ACTION_LABEL.toLowerCase() + " any deleted parent folders, but not their documents or sibling folders.</html>", RESTORE_ACTION_LABEL + " " + type, null, Dialogs.DialogIcon.QUESTION);
    }

    @Override
    public boolean saveDocument(
            AnnotatedPluginDocument adoc,
            boolean onlyAnnotatedDocumentHasChanged,
            ProgressListener progress
    ) throws DatabaseServiceException {
        // Even one document goes through the base within-database save, so the batch
        // implementation below handles it.
        return saveDocumentsAnywhereWithinDatabase(List.of(adoc), onlyAnnotatedDocumentHasChanged, progress);
    }

    /**
     * Sends one SaveItemRequest with the workspace's locally known infos for the documents. A
     * RequestCancelledException becomes false only when the listener really was cancelled.
     * Otherwise it is rethrown, after failing an assert when assertions are on.
     */
    @Override
    protected boolean _saveDocumentsAnywhereWithinDatabase(List<AnnotatedPluginDocument> adocs, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener = wrapProgressListener(progressListener);
        List itemInfos = workspace.getDocumentInfos(adocs);
        SaveItemRequest saveItemRequest = new SaveItemRequest(adocs, itemInfos, onlyAnnotatedDocumentHasChanged, progressListener);
        try {
            return workspace.execute(saveItemRequest);
        } catch (RequestCancelledException e) {
            if (progressListener.isCanceled()) {
                return false;
            } else {
                assert false : "RequestCancelledException was thrown, but the progress listener is not cancelled";
                throw e;
            }
        }
    }

    /**
     * Labels use the display name; includeTypeDescription doesn't change the result.
     */
    @Override
    public String getServiceTreeLabel(boolean includeTypeDescription, boolean showAdditionalInformation) {
        String label = getFolderName();
        if (showAdditionalInformation && !isRootFolder()) {
            // Folders whose properties can't be changed are shown in italics
            if (!allowChangingFolderProperties()) {
                label = "<i>" + label + "</i>";
            }
        }
        return label;
    }

    /**
     * Creates one child folder and attaches a copy of the given folder view document. If a folder
     * with that name already existed, the call fails rather than reusing that folder.
     */
    @Override
    public WritableDatabaseService createFolderViewFolder(String name,
                                                          AnnotatedPluginDocument folderViewContentsDocument)
            throws DatabaseServiceException {
        List<FolderAddEvent> createdFolders = createFolders(List.of(name), ProgressListener.EMPTY);
        assert createdFolders.size() == 1 : "Only requested a single folder to be created";
        FolderAddEvent addEvent = createdFolders.get(0);
        if(addEvent.alreadyExists) {
            throw new DatabaseServiceException("Unable to create a folder view folder with the same name as another",
                    false);
        }
        CloudWorkspaceService newFolder = addEvent.service;
        newFolder.setFolderViewDocument(folderViewContentsDocument, ProgressListener.EMPTY);
        return newFolder;
    }

    /**
     * A non-null document is copied under a new cloud URN and named 'Results' if its name is
     * blank; null clears the view. The request receives the copy, its cloud ID and the current
     * view document, with 0.95 of the progress given to it.
     */
    @Override
    public void setFolderViewDocument(
            @Nullable AnnotatedPluginDocument folderViewDocument,
            ProgressListener parentProgress
    ) throws DatabaseServiceException {
        parentProgress = wrapProgressListener(parentProgress);
        CompositeProgressListener composite = new CompositeProgressListener(parentProgress, 0.95, 0.05);
        AnnotatedPluginDocument newFolderView = null;
        UUID folderViewCloudId = null;
        if (folderViewDocument != null) {
            AtomicReference<URN> storedUrn = new AtomicReference<>();
            newFolderView = duplicateDocumentAndDealWithReferencedDocuments(
                    folderViewDocument, folderViewDocument::getPluginDocumentXml, storedUrn, null);
            if (newFolderView.getName().isBlank()) {
                newFolderView.setName("Results");
            }
            folderViewCloudId = getCloudDocumentId(newFolderView);
        }
        FolderViewSaveRequest folderViewSaveRequest = new FolderViewSaveRequest(this, folderViewCloudId, newFolderView, getFolderViewDocument(), composite);
        workspace.execute(folderViewSaveRequest);
    }

    /**
     * Looked up from folderViewUrn on every call; null when no view is set.
     */
    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() {
        if(folderViewUrn == null) {
            return null;
        }
        return DocumentUtilities.getDocumentByURN(folderViewUrn);
    }

    @Override
    public void setFolderViewDocuments(
            Map<WritableDatabaseService, AnnotatedPluginDocument> folderToViewNewResults,
            ProgressListener progressListener
    ) throws DatabaseServiceException {
        super.setFolderViewDocuments(folderToViewNewResults, progressListener);
    }

    /**
     * Refused inside deleted items. Otherwise checks depth, creates one child through
     * createFolders and returns the service carried by the single add event. A failure while this
     * folder is deleted gets a clearer message; other failures propagate unchanged.
     */
    public CloudWorkspaceService createFolder(String name) throws DatabaseServiceException {
        if (isDeletedItemsRootOrChildFolder()) throw new DatabaseServiceException("Can't add folders to cloud deleted items", false);
        try {
            checkFolderDepth(name, false);
            List<FolderAddEvent> createdFolders = createFolders(List.of(name), ProgressListener.EMPTY);
            assert createdFolders.size() == 1;
            CloudWorkspaceService folderService = createdFolders.get(0).service;
            assert folderService != null;
            return folderService;
        } catch (DatabaseServiceException strange) {
            if(isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            }
            throw strange;
        }
    }

    /**
     * namesWithPath may hold slash-separated paths; each name's depth is checked, and the flag is
     * true when more than one name is given. Any DatabaseServiceException is rewrapped: with the
     * deleted-folder message if this folder is gone, otherwise as a depth-exceeded message that
     * names this folder's full path.
     */
    @Override
    public List<WritableDatabaseService> createChildFolders(List<String> namesWithPath, ProgressListener progressListener)
            throws DatabaseServiceException {
        try {
            for (String name : namesWithPath) {
                checkFolderDepth(name, namesWithPath.size() > 1);
            }
            List<FolderAddEvent> addEvents = createFolders(namesWithPath, progressListener);
            return addEvents.stream()
                    .map(event -> event.service)
                    .collect(Collectors.toList());
        } catch (DatabaseServiceException strange) {
            if(isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            }
            throw new DatabaseServiceException(strange, "<strong>Folder depth exceed for folder: " + getFullPath() +
                    "</strong>" + "<br/><br/>"+strange.getMessage()+"</html>", false);
        }
    }

    /**
     * Rejects hidden folders and waits until child services are known, so that existing names can
     * be matched. Then it sends one FolderTreeRequest for all names and returns its add events.
     */
    private List<FolderAddEvent> createFolders(List<String> namesWithPath, ProgressListener listener)
            throws DatabaseServiceException {
        checkNotHidden("Child folder", this);
        waitForChildren();
        listener = wrapProgressListener(listener);
        FolderTreeRequest ftr = new FolderTreeRequest(this, namesWithPath, listener);
        return workspace.execute(ftr);
    }

    /**
     * Does nothing when canMoveTo refuses, and checks child depths before any branch. A move into
     * the deleted-items root becomes a delete request. Moving a deleted folder to the folder
     * recorded as its parent becomes a restore. Other cloud destinations are a transfer, and any
     * other destination throws.
     */
    @Override
    public void moveTo(WritableDatabaseService newParent) throws DatabaseServiceException {
        if (!canMoveTo(newParent)) {
            return;
        }
        checkChildDepths(newParent);
        if (newParent.isDeletedItemsRootFolder()) {
            moveToDeletedItems();
        } else if (newParent instanceof CloudWorkspaceService) {
            CloudWorkspaceService cloudNewParent = toCloudWorkspace(newParent);
            if (isDeletedItemsRootOrChildFolder() && Objects.equals(getParentFolderId(), cloudNewParent.getCloudFolderId())) { // Moving a folder out of deleted items is restore
                restoreFolder();
            } else {
                moveToFolder(cloudNewParent);
            }
        } else {
            moveOutsideWorkspace(newParent);
        }
    }

    /**
     * Only cloud folders of the same workspace, with the same root folder ID, qualify, and then
     * only when getReasonCantMoveTo finds no reason.
     */
    @Override
    public boolean canMoveTo(WritableDatabaseService destination) {
        if (!(destination instanceof CloudWorkspaceService)) {
            return false;
        }
        CloudWorkspaceService destinationCloudService = (CloudWorkspaceService)destination;
        if (!getWorkspace().getRootFolderId().equals(destinationCloudService.getWorkspace().getRootFolderId())) {
            return false;
        }
        String reasonCantMoveTo = getReasonCantMoveTo(destination);
        return reasonCantMoveTo == null;
    }

    /**
     * Starts from the base reason but drops the name-clash message when the destination is the
     * deleted-items root, so a folder can be deleted even when deleted items already holds one
     * with that name. It then refuses hidden destinations, deleted sub-folders, and moves from
     * deleted items into the deleted-items root. Null means allowed.
     */
    @Override
    protected String getReasonCantMoveTo(WritableDatabaseService destination) {
        String superMessage = super.getReasonCantMoveTo(destination);
        // Must match the base class message text exactly, or the comparison below never drops it.
        String notAllowedMessage = "A folder named " + getFolderName() + " already exists in the destination";
        if (Objects.equals(notAllowedMessage, superMessage) && destination.isDeletedItemsRootFolder()) {
            superMessage = null;
        }
        if (superMessage != null) {
            return superMessage;
        }
        if (destination.isHidden()) {
            return "Hidden folders do not support sub-folders";
        } else if (!destination.isDeletedItemsRootFolder() && destination.isDeletedItemsRootOrChildFolder()) {
            return "Can't move folders to a sub-folder of deleted items";
        } else if (destination.isDeletedItemsRootFolder() && isDeletedItemsRootOrChildFolder()) {
            return "Can't move folders within deleted items";
        }
        return null;
    }

    /**
     * Finds the folder the workspace records for this document URN and returns its unique ID, or
     * null when that folder isn't known locally.
     */
    public String getOriginalLocationOfDocumentInDeletedItems(AnnotatedPluginDocument document) {
        return workspace.findService(workspace.getDocumentId(document.getURN()))
                .map(WritableDatabaseService::getUniqueID)
                .orElse(null);
    }

    /**
     * Builds a slash path by walking parent folder IDs from the document's recorded folder up to
     * the root, where parentFolderId is null, and prepending each name. The root is written as
     * 'Cloud/Workspace'. Example: a document in B, whose parent A sits under the root, gives
     * 'Cloud/Workspace/A/B'. Documents outside cloud folders, or with no known folder, give an
     * empty string.
     */
    private String getDocumentPath(AnnotatedPluginDocument document) {
        CloudWorkspaceService parentService = (document.getDatabase() instanceof CloudWorkspaceService? (CloudWorkspaceService)document.getDatabase() : null);
        if (parentService == null) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        UUID parentId = workspace.getDocumentId(document.getURN());
        while (parentId != null) {
            parentService = workspace.findService(parentId).orElse(null);
            if (parentService == null) {
                break;
            }
            String name;
            if (parentService.isRootFolder()) {
                name = "Cloud/Workspace";
            } else {
                name = parentService.getFolderName();
            }
            // Each step prepends '/name', so the final string starts with a slash that the return
            // drops.
            path.insert(0, name);
            path.insert(0, '/');
            parentId = parentService.getParentFolderId();
        }

        if (path.length() == 0) {
            assert false : "Document had no parent folder path. ID was " + document.getURN();
            return "";
        }
        return path.substring(1); // Remove leading '/'
    }

    /**
     * When this deleted folder sits inside another deleted folder instead of directly in the
     * deleted-items root, the user must confirm first; declining throws Canceled and nothing is
     * sent.
     */
    @Override
    public void restore() throws DatabaseServiceException {
        if (isDeletedItemsRootOrChildFolder() && !((CloudWorkspaceService)getParentService()).isDeletedItemsRootFolder()) {
            // Parent is not the deleted items root folder; ask to restore parents
            if (!confirmRestoreParents(false)) {
                throw new DatabaseServiceException.Canceled();
            }
        }
        restoreFolder();
    }

    /**
     * A RefreshNeededException means local state is stale; it is swallowed and a full sync is
     * requested instead, so the caller sees no error.
     */
    public void restoreFolder() throws DatabaseServiceException {
        try {
            workspace.execute(new RestoreFolderRequest(folderId));
        } catch (RefreshNeededException refreshException) {
            workspace.requestFullSync();
        }
    }

    private void moveToFolder(CloudWorkspaceService newParent) throws DatabaseServiceException {
        checkSameWorkspace(newParent);
        ServiceTransferRequest serviceTransferRequest = new ServiceTransferRequest(this, newParent);
        workspace.execute(serviceTransferRequest);
    }

    private void checkSameWorkspace(CloudWorkspaceService newParent) throws DatabaseServiceException {
        // Root unique IDs embed the workspace root folder ID, so differing IDs mean different
        // workspaces.
        boolean movingToDifferentCloudWorkspace = !newParent.getRootUniqueId().equals(getRootUniqueId());
        if (movingToDifferentCloudWorkspace) {
            throw new DatabaseServiceException("Moving folder(s) into another cloud workspace is not supported", false);
        }
    }

    /**
     * A move into deleted items is a DeleteRequest with the flag false, whereas removeChildFolder
     * passes true.
     */
    private void moveToDeletedItems() throws RequestExecutionException {
        final DeleteRequest deleteFolderRequest = new DeleteRequest(this, false, ProgressListener.EMPTY);
        workspace.execute(deleteFolderRequest);
    }

    private void moveOutsideWorkspace(WritableDatabaseService outsideWorkspaceFolder) throws DatabaseServiceException {
        throw new DatabaseServiceException("Moving folders outside of cloud workspace is not yet implemented", false);
    }

    /**
     * Only URNs that carry a cloud ID are sent; the others are dropped, and if none remain the
     * result is an empty list without a request. Otherwise it returns the URNs produced by one
     * FetchDocumentsRequest.
     */
    @Override
    public List<URN> getDocumentURNsOfDocumentsContainedAnywhereWithinDatabase(
            Collection<URN> urns,
            ProgressListener progressListener
    ) throws DatabaseServiceException {
        List<URN> idsToFetch = new ArrayList<>();
        for (URN urn : urns) {
            if (getCloudIdFromUrn(urn).isPresent()) {
                idsToFetch.add(urn);
            }
        }
        if (idsToFetch.isEmpty()) {
            return List.of();
        }
        progressListener = wrapProgressListener(progressListener);
        FetchDocumentsRequest fetchDocumentsRequest = new FetchDocumentsRequest(progressListener, idsToFetch);
        return workspace.execute(fetchDocumentsRequest);
    }

    /**
     * True only when exactly one URN comes back; a URN without a cloud ID gives false without any
     * request.
     */
    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN documentURN) throws DatabaseServiceException {
        List<URN> documentUrns = getDocumentURNsOfDocumentsContainedAnywhereWithinDatabase(
                List.of(documentURN), ProgressListener.EMPTY
        );
        return documentUrns.size() == 1;
    }

    /**
     * Refused on the root service. Otherwise it fetches the document's record and compares its
     * folder ID with this folder's; a missing record gives false.
     */
    @Override
    public boolean containsDocumentInThisFolder(URN documentURN) throws DatabaseServiceException {
        if(this == workspace.getRootService()) {
            throw new DatabaseServiceException("Not supported", false);
        }
        ProcessDocumentsRequest pdr = new ProcessDocumentsRequest(ProgressListener.EMPTY, new URN[]{documentURN});
        List<DocumentRecord> records = workspace.execute(pdr);
        if (records.isEmpty()) return false;
        assert records.size() == 1 : "Requested 1 document but got " + records.size() + " results back";
        DocumentRecord record = records.get(0);
        return Objects.equals(record.location.folderId, folderId);
    }

    /**
     * Fast path: when the workspace knows the document's folder locally, the folder isn't hidden
     * and the local record isn't marked deleted, that folder is returned without a request.
     * Otherwise the record is fetched and the parsed document's database is used. Null is returned
     * for hidden locations, unknown documents and databases whose parent service isn't a cloud
     * folder.
     */
    @Override
    public WritableDatabaseService getDocumentLocation(URN documentURN) throws DatabaseServiceException {
        UUID parentId = this.workspace.getDocumentId(documentURN);
        if (parentId != null) {
            Optional<CloudWorkspaceService> parent = workspace.findService(parentId);
            if (parent.isPresent()) {
                CloudWorkspaceService cloudWorkspaceService = parent.get();
                if (cloudWorkspaceService.isHidden()) {
                    // A hidden local folder ends the lookup at once with null; it doesn't fall
                    // through to the fetch.
                    return null;
                }
                DocumentRecord2 localDocument = workspace.getLocalDocument(documentURN);
                if (localDocument != null && !localDocument.deleted) {
                    return cloudWorkspaceService;
                }
            }
        }
        ProcessDocumentsRequest pdr = new ProcessDocumentsRequest(wrapProgressListener(ProgressListener.EMPTY), new URN[]{documentURN});
        List<DocumentRecord> records = workspace.execute(pdr);
        if (records.isEmpty()) return null;
        assert records.size() == 1;
        AnnotatedPluginDocument parsedDocument = records.get(0).getDocument();
        DatabaseService parentDatabase = parsedDocument.getDatabase();
        if (parentDatabase == null) {
            assert false : "Document in store had no parent";
            return null;
        }
        if (!(parentDatabase instanceof WritableDatabaseService)) {
            assert false : "Document in store was not parented to a Writable Database Service";
            return null;
        }
        if (!(parentDatabase.getParentService() instanceof CloudWorkspaceService)) return null;
        CloudWorkspaceService parentService = (CloudWorkspaceService)parentDatabase.getParentService();
        if (parentService.isHidden()) {
            return null;
        }
        return (WritableDatabaseService) parentDatabase;
    }

    @Override
    public String getFolderName() {
        return getName();
    }

    /**
     * Returns the stored name even when a display name takes its place in getName and
     * getFolderName.
     */
    public String getRawFolderName() {
        return folderName.getName();
    }

    /**
     * Example: root ID R gives 'CloudWorkspace R'; runQuery removes this text from browse
     * descriptions.
     */
    protected String getRootUniqueId() {
        // A unique identifier that identifies the cloud workspace that this service belongs to
        return "CloudWorkspace " + workspace.getRootFolderId().toString();
    }

    /**
     * Only cloud child folders with write access can be removed; the deleted-items root never can,
     * and unknown or non-cloud children give false.
     */
    @Override
    protected boolean _canRemoveChildFolder(String folderName) {
        GeneiousService childService = getChildService(folderName);
        if (childService instanceof CloudWorkspaceService) {
            CloudWorkspaceService cloudService = toCloudWorkspace(childService);
            if (cloudService.isDeletedItemsRootFolder()) {
                return false;
            }
            return cloudService.getPermissions().canWrite();
        }
        return false;
    }

    /**
     * The root is always read-only. Other folders need write access, no sync in progress and all
     * three document permissions: create, update and delete.
     */
    @Override
    public boolean isReadOnly() {
        return isRootFolder() || !permissions.canWrite() || isRestrictedMode() ||
                !hasPermissions(ApiPermissions.CREATE_DOCUMENT, ApiPermissions.UPDATE_DOCUMENT,
                        ApiPermissions.DELETE_DOCUMENT);
    }

    /**
     * Sub-folders may change under the root or a writable folder, but only when the client grants
     * all three folder permissions; sync state isn't checked here.
     */
    @Override
    public boolean canModifySubFolders() {
        return (isRootFolder() || getPermissions().canWrite()) &&
                hasPermissions(ApiPermissions.CREATE_FOLDER, ApiPermissions.DELETE_FOLDER,
                        ApiPermissions.UPDATE_FOLDER);
    }

    @Override
    public void removeChildFolder(String name) throws DatabaseServiceException {
        removeChildFolder(name, ProgressListener.EMPTY);
    }


    /**
     * Blocked while syncing or without folder update permission; setColor checks write access
     * separately.
     */
    @Override
    public boolean canChangeFolderColor() {
        return !this.isRestrictedMode() && this.hasPermission(ApiPermissions.UPDATE_FOLDER);
    }

    /**
     * An unknown child name is a no-op. The child subtree is marked deleted before the request, so
     * in-flight work on it sees cancellation. If the request fails while this folder still exists,
     * the marks are cleared and the error rethrown; if this folder is gone, the failure is
     * swallowed.
     */
    @Override
    public void removeChildFolder(String child, ProgressListener progress) throws DatabaseServiceException {
        // name may be a slash path, matched case-insensitively by findFolderByPath.
        Optional<CloudWorkspaceService> possibleFolder = getChildFolder(child);
        if (possibleFolder.isEmpty()) {
            return;
        }
        CloudWorkspaceService cloudWorkspaceService = possibleFolder.get();
        cloudWorkspaceService.checkModifyPermission();
        cloudWorkspaceService.markSubtreeDeleted();
        DeleteRequest requestForServer = new DeleteRequest(cloudWorkspaceService, true, progress);
        try {
            workspace.execute(requestForServer);
        } catch (RequestExecutionException e) {
            // Failures are ignored once this folder itself has been deleted
            if (!isDeleted()) {
                cloudWorkspaceService.markSubtreeRestored(); // It's not actually gone.
                throw e;
            }
        }
    }

    // 'rename' folder to newName in Cloud
    public void renameFolder(String newName) throws DatabaseServiceException {
        // The rename travels as a FetchItemRequest carrying the new name. It is refused inside
        // deleted items and without write access on this folder.
        if (isDeletedItemsRootOrChildFolder()) {
            throw new DatabaseServiceException("Can't rename folders in cloud deleted items", false);
        }
        checkModifyPermission();
        FetchItemRequest itemRequest = new FetchItemRequest(this, newName);
        try {
            workspace.execute(itemRequest);
        } catch (RequestExecutionException e) {
            if (isDeleted()) {
                // Folder already deleted, which is not an error from the user's perspective.
            } else {
                throw e;
            }
        }
    }

    /**
     * Order of choice: icons set through setIcons, then the cloud icons for the root, then the
     * search-folder icon when a folder view is set, then a padlock folder when writes are blocked,
     * otherwise a plain folder.
     */
    @Override
    protected Icons _getIcons() {
        if (icons != null) {
            return icons;
        }
        if (isRootFolder()) {
            return NucleusCloudService.cloudIcons;
        }

        Icons icons = StandardIcons.folder.getIcons();
        if (!getPermissions().canWrite() || isRestrictedMode() || !hasPermission(ApiPermissions.UPDATE_FOLDER)) {
            icons = StandardIcons.folderPadlock.getIcons();
        }
        if(folderViewUrn != null) {
            return StandardIcons.folderSearch.getIcons();
        }
        return icons;
    }

    /**
     * The root gets a longer description with a help link; other folders get a one-line note about
     * uploading.
     */
    @Override
    protected String _getHelp() {
        if (isRootFolder()) {
            return "A folder in " + CloudPlugin.getProductName() + " stores your documents securely on " +
                    "a server hosted by " + Geneious.getName() + ".<br><br>" + "For more information on " +
                    CloudPlugin.getProductName() + ", please refer to the " +
                    "<a href=\"https://help.geneious.com/hc/en-us/articles/10894316694676-" +
                    "How-to-start-using-Geneious-Cloud\">online help</a>.";
        } else {
            return "Documents stored in this folder are uploaded to " + CloudPlugin.getProductName();
        }
    }

    /**
     * Subscribes this folder to server pushes while a browse is open and arranges to unsubscribe
     * when the callback stops accepting changes. Nothing happens when the activity stream is
     * disconnected or the callback declines changes after retrieval.
     */
    private void subscribeFolderChanges(RetrieveCallback callback) {
        ActivityStreamClient client = workspace.getClient().getActivityStreamClient();
        if (!client.isConnected()) {
            return;
        }
        Listener unsubscriber = new Listener() {
            // Traced: the flag starts true; a 'Connected' event while it is true re-subscribes and
            // clears it, and a 'Close' event while it is false sets it again, so each reconnect
            // after a close re-subscribes once.
            private boolean connected = client.isConnected();

            // Resubscribes to this folder when the activity stream reconnects
            public void onLogEvent(ActivityStreamClient.LogEvent event) {
                if (connected && "Connected".equals(event.direction)) {
                    connected = false;
                    client.subscribeFoldersWithOptions(Collections.singletonList(folderId), Optional.of(true));
                } else if (!connected && "Close".equals(event.direction)) {
                    connected = true;
                }
            }

            @Override
            public void onEvent(Object event) {
                onLogEvent((ActivityStreamClient.LogEvent) event);
            }
        };
        // The cleanup removes the log listener and calls subscribeFoldersWithOptions with false.
        // It is handed to the callback first; if the callback declines, neither the listener nor
        // the subscription is registered with the client.
        if (!callback.acceptsChangesAfterRetrieveCompletes(() -> {
            client.removeLogListener(unsubscriber);
            client.subscribeFoldersWithOptions(Collections.singletonList(folderId), Optional.of(false));
        })) {
            return;
        }
        client.addLogListener(unsubscriber);
        client.subscribeFoldersWithOptions(Collections.singletonList(folderId), Optional.of(true));
    }

    @Override
    protected void _retrieve(URN[] searchUrns, RetrieveCallback callback) throws DatabaseServiceException {
        // The callback doubles as the progress listener; records from one request are each added
        // with no extra properties.
        ProgressListener wrappedCallback = wrapProgressListener(callback);
        ProcessDocumentsRequest request = new ProcessDocumentsRequest(wrappedCallback, searchUrns);
        List<DocumentRecord> records = workspace.execute(request);
        for (DocumentRecord record : records) {
            callback.add(record.document, Map.of());
        }
    }

    @Override
    protected void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        runQuery(query, callback, urnsToExclude, folderId);
    }

    /**
     * Runs a browse or search and delivers results through a filtering callback. Browsing the
     * deleted-items root is restore mode, which searches every subfolder for deleted items whose
     * parents aren't deleted. Other browses use FolderViewRequest; searches use
     * SearchDocumentsRequest with a deletion status based on whether this folder is in deleted
     * items. When the change handler needs a fallback, a PollItem runs after the main request.
     * Deleted folders return at once.
     */
    protected void runQuery(Query query, RetrieveCallback originalCallback, URN[] urnsToExclude, UUID cloudUuid) throws DatabaseServiceException {
        if (isDeleted()) {
            return;
        }

        boolean restoreMode = query.isBrowse() && isDeletedItemsRootFolder();
        RetrieveCallback callback = originalCallback;

        // Browses of normal folders also get push updates; the deleted-items root doesn't.
        if (query.isBrowse() && !isDeletedItemsRootFolder()) {
            subscribeFolderChanges(callback);
        }

        // Wraps the caller's callback: only annotated documents are accepted, each must pass
        // shouldAdd, results in deleted items get an original-location property, and remove is
        // forwarded only for documents this wrapper added.
        final RetrieveCallback filterCallback = new RetrieveCallback(callback) {
            private final Set<URN> excludedUrns = Sets.newHashSet(urnsToExclude);
            private final Set<URN> addedUrns = new HashSet<>();
            // Snapshot taken when the query starts; shouldAdd compares it with the live field on
            // every result.
            private final URN folderViewUrn = CloudWorkspaceService.this.folderViewUrn == null ? null : new URN(CloudWorkspaceService.this.folderViewUrn);

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // Plain plugin documents aren't expected here; adding one throws.
                throw new UnsupportedOperationException();
            }

            // Skips excluded documents, documents from other folders when browsing, and results
            // arriving after the folder view document of this folder changed.
            private boolean shouldAdd(AnnotatedPluginDocument document) {
                boolean sameSearch = true;
                if (!Objects.equals(this.folderViewUrn, CloudWorkspaceService.this.folderViewUrn))  {
                    sameSearch = false;
                }
                // Searches accept any database, but a browse accepts only documents whose database
                // is this very service.
                boolean hasFolderViewUrnMatch = !query.isBrowse() || Objects.equals(CloudWorkspaceService.this, document.getDatabase());
                return hasFolderViewUrnMatch &&
                        !excludedUrns.contains(document.getURN()) &&
                        sameSearch;
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                if (!shouldAdd(document)) {
                    return;
                }
                if (isDeletedItemsRootOrChildFolder()) {
                    // Copied so the caller's map stays unchanged while the path under the
                    // original-location field code is added.
                    searchResultProperties = new LinkedHashMap<>(searchResultProperties);
                    searchResultProperties.put(CloudSearchFields.originalLocationField.getCode(), getDocumentPath(document));
                }
                // Recorded so that remove forwards only documents this query actually delivered.
                addedUrns.add(new URN(document.getURN()));
                callback.add(document, searchResultProperties);
            }

            @Override
            public void remove(AnnotatedPluginDocument document) {
                if (addedUrns.contains(document.getURN())) {
                    super.remove(document);
                }
            }
        };

        // Searches are also filtered by document type through DocumentTypeFilter; browses are not.
        RetrieveCallback callbackWithRelevantTypes = query.isBrowse() ? filterCallback : DocumentTypeFilter.filterCallback(query, filterCallback);
        FolderViewDocument folderViewDocument = null;
        FolderView fv = null;
        final AnnotatedPluginDocument folderViewDoc = _getFolderViewDocument();
        // A folder view document that really holds a FolderViewDocument switches the caller's
        // callback to folder-view mode and collects its stored per-document properties; no
        // property fields are set then. Without one, property fields are chosen for this query.
        if(folderViewDoc != null && folderViewDoc.getDocumentOrNull() instanceof FolderViewDocument) {
            folderViewDocument = (FolderViewDocument) folderViewDoc.getDocumentOrNull();
            fv = folderViewDocument.getFolderView();
        }
        final List<DocumentField> cachedSearchFields;
        final DocumentField similarityField;
        Map<URN, Map<String, Object>> searchResultProperties = new HashMap<>();
        if(fv != null) {
            originalCallback.setFolderViewDocument(folderViewDoc);
            for(URN docURN : fv.getDocumentUrns()) {
                Map<String, Object> properties = fv.getPropertiesForDocument(docURN);
                if(properties != null) {
                    searchResultProperties.put(docURN, properties);
                }
            }
        }else {
            // Traced: hasSearch starts true unless includeSubfolders is explicitly FALSE, then
            // requires restore mode or a search, then requires a search. A search without the
            // option gives true; any browse, including restore mode, gives false.
            boolean hasSearch = !Objects.equals(Boolean.FALSE, query.getExtendedOptionValue("includeSubfolders"));
            hasSearch &= restoreMode || (!query.isBrowse() && hasSearch);
            hasSearch &= !query.isBrowse();
            cachedSearchFields = CloudSearchFields.getSearchFields(this, query, hasSearch);
            similarityField = CloudSearchFields.getSimilarityField(query);
            originalCallback.setPropertyFields(cachedSearchFields, similarityField);
        }

        // The poll item counts as cancelled once the change handler's completion callback sets
        // this flag, or once the folder is deleted.
        final AtomicBoolean successfulQuery = new AtomicBoolean(false);
        Cancelable cancelable = new Cancelable() {
            @Override
            public boolean isCanceled() {
                return successfulQuery.get() || isDeleted();
            }
        };

        try {
            String queryDescription;
            if (query.isBrowse()) {
                String uniqueId = getUniqueID();
                // Removes the first occurrence of the root unique ID text, leaving the folder part
                // for the description.
                uniqueId = uniqueId.replaceFirst(getRootUniqueId(), "");
                queryDescription = "Browse " + uniqueId;
            } else {
                queryDescription = "Search for: '" + query + "'";
            }
            PollItem pollItem = new PollItem(cancelable, queryDescription);
            // canSkip covers plain searches not filtered by document type; they are tracked
            // without a description, and their polling requests reuse the notifier.
            boolean canSkip = !query.isBrowse() && !DocumentTypeFilter.isDocumentTypeQuery(query);
            // Either overload returns whether a polling fallback is needed and registers the
            // completion callback.
            boolean needsFallback = canSkip ? documentChangeHandler.trackQuery(callbackWithRelevantTypes, () -> successfulQuery.set(true)) : documentChangeHandler.trackQuery(callbackWithRelevantTypes, queryDescription, () -> successfulQuery.set(true));
            FolderViewNotifier notifier = new FolderViewNotifier(callbackWithRelevantTypes, query.isBrowse() ? "Browse Query" : ("Filter for query: '" + query + "'"), this.folderViewUrn);
            WorkspaceRequest searchDocuments;
            if (query.isBrowse() && !restoreMode) {
                searchDocuments = new FolderViewRequest(
                        this, wrapProgressListener(callbackWithRelevantTypes),
                        notifier);
                // Browses fall back to DocumentSyncRequest polling only when the client lacks push
                // updates; searches fall back whenever the handler asks.
                boolean supportsPushUpdates = workspace.getClient().supportsPushUpdates();
                if (needsFallback && !supportsPushUpdates) {
                    pollItem.requestFactory = progressListener -> new DocumentSyncRequest(CloudWorkspaceService.this, progressListener);
                }
            } else {
                Query withQuery;
                DeletionStatusType activeStatus;
                if(restoreMode) {
                    // Restore mode ignores the query text and searches all subfolders with an
                    // empty extended query.
                    withQuery = Query.Factory.createExtendedQuery("", Collections.singletonMap("includeSubfolders", true));
                    activeStatus = DeletionStatusType.DELETED_ITEMS_IN_NON_DELETED_PARENTS;
                }else {
                    withQuery = query;
                    activeStatus = isDeletedItemsRootOrChildFolder() ? DeletionStatusType.DELETED_ITEMS : DeletionStatusType.NON_DELETED_ITEMS;
                }
                searchDocuments = new SearchDocumentsRequest(withQuery, cloudUuid, notifier, activeStatus);
                if (needsFallback) {
                    pollItem.requestFactory = pli -> {
                        FolderViewNotifier pollingNotifier = null;
                        if (canSkip) {
                            pollingNotifier = notifier;
                        }
                        return new SearchDocumentsRequest(withQuery, cloudUuid, pollingNotifier, activeStatus);
                    };
                }
            }
            // Skipped if the folder was deleted during setup; the poll step below checks again.
            if (!isDeleted()) {
                workspace.execute(searchDocuments);
            }
            // queryFinished follows the main request, before any polling starts.
            if (needsFallback) {
                documentChangeHandler.queryFinished(callbackWithRelevantTypes);
            }
            if (pollItem.requestFactory != null && !isDeleted()) {
                workspace.execute(pollItem);
            }
            // Reached only on success; failures go to the catch without setting progress.
            originalCallback.setProgress(1.0);
        } catch (RequestExecutionException e) {
            // Unsupported searches show an explanatory dialog and are logged rather than thrown;
            // other failures are rethrown unless the folder is deleted.
            if (e.getCause() instanceof UnsupportedSearchException) {
                showUnsupportedSearchDialog((UnsupportedSearchException)e.getCause());
                Logs.warning("Unsupported search detected: " + e.getMessage());
                e.printStackTrace();
            } else if (!isDeleted()) {
                // Failures are ignored once this folder has been deleted
                throw e;
            }
        }
    }

    /**
     * The message depends on the type: an unsupported field, an unsupported condition on a field,
     * basic matching on something other than Name, or a generic fallback. Every variant ends with
     * a pointer to the support button.
     */
    private void showUnsupportedSearchDialog(UnsupportedSearchException e) {
        String text = "<b>" + CloudPlugin.getProductName() + " does not support this search query</b><br/><br/>";
        switch (e.getType()) {
            case FIELD_TYPE:
                text += (CloudPlugin.getProductName() + " does not currently support searching on the '" +
                        e.getFieldName() + "' field. Please revise your search.");
                break;
            case OPERATOR_TYPE:
                text += CloudPlugin.getProductName() + " currently does not support searching with the '" +
                        e.getConditionType() + "' condition on the field " +
                        " '" + e.getFieldName() + "'. Please use a different condition for this field.";
                break;
            case BASIC_SEARCH_TYPE:
                text += CloudPlugin.getProductName() + " does not currently support matching by '" +
                        e.getFieldName() + "'. " +
                        "Only matching by 'Name' is supported in this version. To search on other document fields, please use 'More Options'.";
                break;
            default:
                text += "The search query you provided is unsupported in this version. Please revise your search.";
                break;
        }
        text += "<br/><br/>We're working to improve the search capabilities in Geneious Cloud. Please use "
                + PrivateApiUtilities.SUPPORT_BUTTON + " to let us know about the search functionalities most useful to you!";
        Dialogs.showDialog(
                new Dialogs.DialogOptions(new String[]{"OK"}, "Search", null, Dialogs.DialogIcon.INFORMATION), text);
    }

    /**
     * Caches plugin XML and additional XML locally in one request, cancellable once this folder is
     * deleted.
     */
    public void cachePluginDocumentXmlAndAdditionalXmlLocally(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener = wrapProgressListener(progressListener);
        workspace.execute(new CacheDocumentsRequest(progressListener, documents));
    }

    /**
     * Sends an ApplyDocumentsRequest with no progress; a failure is swallowed, apart from failing
     * an assert when assertions are enabled.
     */
    public void uncachePluginDocumentXmlAndAdditionalXmlLocally(List<AnnotatedPluginDocument> documents) {
        CloudWorkspace theWorkspace = getWorkspace();
        if (theWorkspace == null) {
            return;
        }
        try {
            theWorkspace.execute(new ApplyDocumentsRequest(ProgressListener.EMPTY, documents));
        } catch (RequestExecutionException e) {
            assert false : e;
        }
    }

    /**
     * Returns the number of documents in this folder.
     *
     * @param includeSubFolders whether this count should include all documents in all sub-folders
     * @return the count, or null if there is no workspace.
     */
    protected Integer fetchDocumentCount(boolean includeSubFolders) {
        if (workspace == null) return null;
        try {
            // ItemFlagRequest is expected to answer without network use; a request failure becomes
            // an unchecked exception.
            return workspace.execute(new ItemFlagRequest(getCloudFolderId(), includeSubFolders));
        } catch (RequestExecutionException e) {
            assert false : "No network traffic allowed from this call";
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getDocumentCount(boolean includeSubFolders) {
        // A null count from fetchDocumentCount is reported as 0.
        return Objects.requireNonNullElse(fetchDocumentCount(includeSubFolders), 0);
    }

    /**
     * Only the root owns the instance and other folders ask the root, so every folder of one
     * workspace returns the same object.
     */
    private NoteTypeCloudService getNoteTypeService() {
        if (!isRootFolder()) {
            return getWorkspace().getRootService().getNoteTypeService();
        } else {
            if (noteTypeService == null) {
                synchronized (this) {
                    if (noteTypeService == null) {
                        noteTypeService = new NoteTypeCloudService(workspace);
                    }
                }
            }
            return noteTypeService;
        }
    }

    /**
     * Same root-owned lazy creation as getNoteTypeService, applied to workflow storage.
     */
    private WorkflowsCloudService getWorkflowsService() {
        if (!isRootFolder()) {
            return getWorkspace().getRootService().getWorkflowsService();
        } else {
            if (workflowsService == null) {
                synchronized (this) {
                    if (workflowsService == null) {
                        workflowsService = new WorkflowsCloudService(workspace);
                    }
                }
            }
            return workflowsService;
        }
    }

    /**
     * The annotation-definitions and workflow-storage names map to root-owned services. Any other
     * name triggers a full sync and a lookup by per-user name. If that misses, hidden folders are
     * reloaded and looked up a second time, and a second miss throws.
     */
    @Override
    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        if (folderName.equals(ANNOTATION_DEFINITIONS_FOLDER_NAME)) {
            return getNoteTypeService();
        }
        if (folderName.equals(WORKFLOW_STORAGE_FOLDER_NAME)) {
            return getWorkflowsService();
        }

        workspace.fullSync(ProgressListener.EMPTY);
        PerUserName perUserName = new PerUserName(folderName, isPerUserFolder);
        HiddenFolderRequest findRequest = new HiddenFolderRequest(perUserName, ProgressListener.EMPTY);
        ServiceChangedEvent element = workspace.execute(findRequest);
        if (element.service != null) {
            return element.service;
        }

        // Reload the hidden folders and look again
        LoadItemsRequest req = new LoadItemsRequest(true, ProgressListener.EMPTY);
        workspace.execute(req);

        HiddenFolderRequest findRequest2 = new HiddenFolderRequest(perUserName, ProgressListener.EMPTY);
        ServiceChangedEvent element2 = workspace.execute(findRequest2);
        if (element2.service != null) {
            return element2.service;
        }

        throw new DatabaseServiceException("Cannot get or create hidden folder " + perUserName, false);
    }

    // Attaches this folder to the root service as a hidden folder by setting private superclass fields
    private void initializeHiddenFields(boolean shared) {
        // Reflection sets GeneiousService's parentService to the workspace root service, then sets
        // two private WritableDatabaseService fields to true and to the shared argument. A missing
        // field or access error becomes a RuntimeException.
        try {
            {
                Field parentService = GeneiousService.class.getDeclaredField("parentService");
                parentService.setAccessible(true);
                parentService.set(this, workspace.getRootService());
            }
            {
                Field hidden = WritableDatabaseService.class.getDeclaredField("m");
                hidden.setAccessible(true);
                hidden.set(this, true);
            }
            {
                Field shared1 = WritableDatabaseService.class.getDeclaredField("n");
                shared1.setAccessible(true);
                shared1.set(this, shared);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        // Loads the hidden folders from the workspace and returns each one's stored name, not its
        // display name.
        ProgressListener progressListener = wrapProgressListener(ProgressListener.EMPTY);
        LoadItemsRequest request = new LoadItemsRequest(true, progressListener);
        return workspace.execute(request).folders.stream()
                .map(entry -> entry.folder.getFolderName().getName())
                .toArray(String[]::new);
    }

    @Override
    public String addHiddenElement(Element rootElement, ProgressListener progressListener) throws DatabaseServiceException {
        // A random UUID serves as the key; the element is stored under it and the key returned.
        String fileKey = UUID.randomUUID().toString();
        addHiddenElement(fileKey, rootElement, progressListener);
        return fileKey;
    }

    /**
     * Hidden elements work only on the annotation-definitions folder; any other folder throws.
     */
    private void requireHiddenElementsFolder() throws DatabaseServiceException {
        if (!getFolderName().equals(ANNOTATION_DEFINITIONS_FOLDER_NAME)) {
            throw new DatabaseServiceException("This feature is not yet supported. " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, false);
        }
    }

    /**
     * Elements are kept in memory on this service only; an existing key is overwritten.
     */
    @Override
    public void addHiddenElement(String elementKey, Element rootElement, ProgressListener progressListener) throws DatabaseServiceException {
        requireHiddenElementsFolder();
        synchronized (hiddenElements) {
            hiddenElements.put(elementKey, rootElement);
        }
    }

    /**
     * A missing key throws rather than returning null.
     */
    @Override
    public Element getHiddenElement(String elementKey, ProgressListener progressListener) throws DatabaseServiceException {
        requireHiddenElementsFolder();
        synchronized (hiddenElements) {
            if (hiddenElements.containsKey(elementKey)) {
                return hiddenElements.get(elementKey);
            }
        }
        throw new DatabaseServiceException("Hidden element cannot be found: " + elementKey, false);
    }

    @Override
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        // An empty map yields an empty array; otherwise the keys are copied while the map lock is
        // held.
        if (hiddenElements.isEmpty()) {
            return new String[0];
        }
        synchronized (hiddenElements) {
            return hiddenElements.keySet().toArray(String[]::new);
        }
    }

    /**
     * Replaces only an existing key; an unknown key is silently ignored.
     */
    @Override
    public void updateHiddenElement(String elementToOverwrite, Element rootElement, ProgressListener progressListener) throws DatabaseServiceException {
        requireHiddenElementsFolder();
        synchronized (hiddenElements) {
            if (hiddenElements.containsKey(elementToOverwrite)) {
                hiddenElements.put(elementToOverwrite, rootElement);
            }
        }
    }

    /**
     * Besides dropping the element here, unregisters the key from the workspace root folder's
     * local data while holding its state lock.
     */
    @Override
    public void removeHiddenElement(String oldElementName) throws DatabaseServiceException {
        requireHiddenElementsFolder();
        synchronized (hiddenElements) {
            hiddenElements.remove(oldElementName);
        }
        synchronized (workspace.getRootFolder().getStateLock()) {
            workspace.getRootFolder().unregisterItem(oldElementName);
        }
    }

    @Override
    public void saveAdditionalPerDocumentXml(
            AnnotatedPluginDocument document,
            boolean isPerUser,
            Map<String, ElementProvider> keyAndRoots,
            ProgressListener progressListener
    ) throws DatabaseServiceException {
        // A single document is wrapped into a one-element list for the batch method.
        saveAdditionalPerDocumentXml(Collections.singletonList(new AdditionalXmlForDocument(document, isPerUser, keyAndRoots)), progressListener);
    }

    /**
     * Splits the list into batches of at most 100, each sent as one AdditionalXmlSaveRequest with
     * its own progress subtask. Example: 250 entries give ceil(2.5) = 3 batches of 100, 100 and
     * 50. An empty list makes zero batches and sends nothing.
     */
    @Override
    public void saveAdditionalPerDocumentXml(List<AdditionalXmlForDocument> additionalXml, ProgressListener progressListener) throws DatabaseServiceException {
        int maxPutsPerBatch = 100;

        progressListener = wrapProgressListener(progressListener);
        // The divisor is the literal 100.0, so it has to change together with maxPutsPerBatch.
        int numberOfBatches = (int)Math.ceil(additionalXml.size() / 100.0);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numberOfBatches);

        for (int i = 0; i < additionalXml.size(); i += maxPutsPerBatch) {
            List<AdditionalXmlForDocument> sublist = additionalXml.subList(i, Math.min(i + maxPutsPerBatch, additionalXml.size()));
            compositeProgressListener.beginSubtask();
            AdditionalXmlSaveRequest request = new AdditionalXmlSaveRequest(sublist, compositeProgressListener);
            workspace.execute(request);
        }
    }

    @Override
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        // The cast to List<String> selects the key-list overload and passes null for the keys.
        return getAdditionalPerDocumentXml(document, (List<String>)null, isPerUser, progressListener);
    }

    @Override
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, List<String> keys, boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        // A missing entry for the document becomes an empty map, never null.
        return Optional.ofNullable(getAdditionalPerDocumentXml(List.of(document), keys, isPerUser, progressListener).get(document))
                .orElse(Map.of());
    }

    /**
     * One FetchElementsRequest covers all documents, and the results are re-keyed from URN to
     * document in input order. A document with no entry maps to null here.
     */
    @Override
    public Map<AnnotatedPluginDocument, Map<String, ElementProvider>> getAdditionalPerDocumentXml(
            List<AnnotatedPluginDocument> documents, List<String> keysToGoFor, boolean isPerUser, ProgressListener progressListener
    ) throws DatabaseServiceException {
        progressListener = wrapProgressListener(progressListener);
        List<URN> urns = documents.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList());
        FetchElementsRequest fetchElementsRequest = new FetchElementsRequest(urns, keysToGoFor, isPerUser, progressListener);
        Map<URN, Map<String, ElementProvider>> urnToXml = workspace.execute(fetchElementsRequest);
        Map<AnnotatedPluginDocument, Map<String, ElementProvider>> result =
                new LinkedHashMap<>(); // Keep order of the documents list
        for (AnnotatedPluginDocument document : documents) {
            result.put(document, (urnToXml.get(document.getURN())));
        }
        return result;
    }

    @Override
    public List<String> getAdditionalPerDocumentXmlKeys(boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        // Always throws; key listing isn't offered by this service.
        throw new DatabaseServiceException("Not supported", false);
    }

    @Override
    public String getName() {
        // A display name, when present, wins over the stored name.
        if (this.folderName.getDisplayName() != null) {
            return this.folderName.getDisplayName();
        }
        return this.folderName.getName();
    }

    public void setFolderName(FolderName newName) {
        // Example: current ('x', display 'X') and new ('x', none) keeps 'X'; new ('y', none)
        // replaces the whole name.
        if (this.folderName.getDisplayName() != null && newName.getDisplayName() == null && folderName.getName().equals(newName.getName())) {
            // Same name without a display name: keep the current display name
            return;
        }
        folderName = newName;
    }

    public void setColorValue(FolderColor color) {
        this.color = color;
    }

    public void setPermissions(AccessRights permissions) {
        this.permissions = permissions;
    }

    /**
     * Checks account-level API permissions held by the client, not this folder's access rights,
     * which getPermissions returns.
     */
    public boolean hasPermission(ApiPermissions permission) {
        return workspace.getClient().hasPermission(permission);
    }

    /**
     * True only when every listed permission is granted; an empty argument list gives true.
     */
    public boolean hasPermissions(ApiPermissions... permission) {
        return Arrays.stream(permission).allMatch(this::hasPermission);
    }

    /**
     * When set, these icons take priority over everything computed in _getIcons.
     */
    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    @Override
    public String getDescription() {
        if (isDeletedItemsRootOrChildFolder()) {
            return "Deleted items";
        }
        if (isRootFolder()) {
            return "Manage documents in " + CloudPlugin.getProductName();
        } else {
            return getName() + " folder for storing documents in " + CloudPlugin.getProductName();
        }
    }

    /**
     * Returns nothing unless the service is available, and nothing on the root. The sharing action
     * is offered only for folders whose parent is the database root, and it is enabled only with
     * share rights on the folder plus folder update permission.
     */
    @Override
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        if (getStatus(false) != ServiceStatus.AVAILABLE) {
            return Collections.emptyList();
        }
        WritableDatabaseService dbRoot = getDatabaseRoot();
        if (isRootFolder()) {
            assert this == dbRoot;
            return List.of();
        }
        List<GeneiousAction> actions = new ArrayList<>();

        if (getParentWorkspace().orElse(null) == dbRoot) {
            GeneiousAction sharingAction = new GeneiousAction("Manage Sharing...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Loads organisation details in the background behind a loading dialog. A
                    // teams licence opens the sharing options dialog; otherwise an explanatory
                    // message is shown, and a request error shows a failure dialog.
                    BackgroundRequest systemInfoRequest = workspace.executeInBackground(new SystemInfo(ProgressListener.EMPTY));
                    systemInfoRequest.onSuccess((Consumer<OrganizationDetails>) organizationDetails -> {

                            if (!organizationDetails.teamsLicense) {
                                Dialogs.showMessageDialog("<b>Sharing is currently only available if you have a teams license.</b><p>If you would like to create folders that are shared with your colleagues, consider upgrading your organisation to a teams license. Alternatively, exporting in Geneious format is recommended for sharing with other Geneious users.",
                                        "Sharing is only available to teams license holders",
                                        null, Dialogs.DialogIcon.INFORMATION);
                            } else {
                                String name = CloudWorkspaceService.this.getName();
                                FolderSharingOptions folderSharingOptions = new FolderSharingOptions(workspace, CloudWorkspaceService.this, name);
                                Dialogs.DialogOptions dialogOptions = folderSharingOptions.getDialogOptions();
                                Dialogs.showDialog(dialogOptions, folderSharingOptions.c());
                            }
                    });
                    systemInfoRequest.onError((Consumer<ClientException>) err -> {
                        Dialogs.showMessageDialog("Something went wrong loading sharing options: " + err.getMessage(), "Failed to show sharing dialog");
                    });
                    DelayDialog.executeTask(null, systemInfoRequest, "Loading", true);
                }
            };
            sharingAction.setSearchable(false);
            sharingAction.setEnabled(getPermissions().canShare() && hasPermission(ApiPermissions.UPDATE_FOLDER));
            // Popup positions 0.4491 and 0.4492 place the divider just after the sharing action.
            actions.add(sharingAction.setInPopupMenu(true, 0.4491));
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.4492));
        }
        return actions;
    }

    /**
     * Renaming needs a non-root folder, no sync in progress, write access and folder update
     * permission.
     */
    @Override
    public boolean canBeRenamed() {
        return !isRootFolder() && !isRestrictedMode() && getPermissions().canWrite() && hasPermission(ApiPermissions.UPDATE_FOLDER);
    }

    @Override
    public boolean canEditDocuments() {
        // Mirrors canBeRenamed but requires document update permission instead.
        return !isRootFolder() && !isRestrictedMode() && getPermissions().canWrite() && hasPermission(ApiPermissions.UPDATE_DOCUMENT);
    }

    @Override
    public boolean isBrowsable() {
        // Browsing needs read access and VIEW_FOLDER_CONTENTS; the root is never browsable, and
        // sync state isn't checked.
        return !isRootFolder() && getPermissions().canRead() && hasPermission(ApiPermissions.VIEW_FOLDER_CONTENTS);
    }


    @Override
    public boolean isLocal() {
        return false;
    }

    public boolean isCloud() {
        return true;
    }

    /**
     * Restricted mode is the workspace syncing; several checks in this class treat it as
     * read-only.
     */
    public boolean isRestrictedMode() {
        return workspace.isSyncing();
    }

    public UUID getCloudFolderId() {
        return Objects.requireNonNull(folderId);
    }

    /**
     * @return the id of the parent of this service or NULL if it has none
     */
    @Nullable
    public UUID getParentFolderId() {
        return parentFolderId;
    }

    public void addChild(CloudWorkspaceService service) {
        // Children go through the adder rather than straight to the base class; see the
        // constructor.
        earlyServiceAdder.addChildService(service);
    }

    public void removeChild(CloudWorkspaceService service) {
        // The child's whole subtree is marked deleted before it leaves the tree, so pending
        // requests on it see cancellation.
        service.markSubtreeDeleted();
        earlyServiceAdder.removeChildService(service);
    }

    /**
     * Iterative walk over this folder and every descendant through getCloudChildServices, setting
     * each deleted flag.
     */
    public void markSubtreeDeleted() {
        ArrayDeque<CloudWorkspaceService> pending = new ArrayDeque<>();
        pending.push(this);
        while (!pending.isEmpty()) {
            CloudWorkspaceService removed = toCloudWorkspace(pending.pop());
            removed.markDeleted();
            pending.addAll(removed.getCloudChildServices());
        }
    }

    /**
     * Counterpart of markSubtreeDeleted that walks getChildServices and clears each flag;
     * toCloudWorkspace throws IllegalStateException for a child that isn't a cloud folder.
     */
    public void markSubtreeRestored() {
        ArrayDeque<GeneiousService> pending = new ArrayDeque<>();
        pending.push(this);
        while (!pending.isEmpty()) {
            CloudWorkspaceService removed = toCloudWorkspace(pending.pop());
            removed.markRestored();
            pending.addAll(removed.getChildServices());
        }
    }

    private void markDeleted() {
        deleted.set(true);
    }

    private void markRestored() {
        deleted.set(false);
    }

    /**
     * Tells open queries about the save; when the document is now stored in the folder view, its
     * separate folder view properties are removed.
     */
    public void onDocumentSaved(AnnotatedPluginDocument adoc, boolean documentPersistedInFolderView) {
        documentChangeHandler.documentSaved(adoc);
        if (documentPersistedInFolderView) {
            removeFolderViewProperties(adoc);
        }
    }

    /**
     * Failures are only logged, so a save never fails because of the folder view.
     */
    private void removeFolderViewProperties(AnnotatedPluginDocument adoc) {
        try {
            updateFolderViewDocument(fv -> {
                fv.removeDocumentProperties(adoc.getURN());
                return true;
            });
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to update folder view document");
        }
    }

    /**
     * Notifies this folder's queries, then every ancestor through updateFolderViewProperties,
     * which recurses up the parent chain.
     */
    public void onDocumentPropertiesChanged(AnnotatedPluginDocument adoc, Map<String, Object> searchResultProperties) {
        documentChangeHandler.documentPropertiesChanged(adoc, searchResultProperties);
        getParentWorkspace().ifPresent(p -> p.updateFolderViewProperties(adoc, searchResultProperties));
    }

    /**
     * Adds properties only for documents not yet listed in the folder view; returning false skips
     * the save.
     */
    public void addFolderViewProperties(AnnotatedPluginDocument adoc, Map<String, Object> searchResultProperties) {
        try {
            updateFolderViewDocument(fv -> {
                if(!fv.getDocumentUrns().contains(adoc.getURN())) {
                    fv.addDocumentProperties(adoc.getURN(), searchResultProperties);
                    return true;
                }
                return false;
            });
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to update folder view document");
        }
    }

    /**
     * Does nothing without a folder view document, when its class isn't a FolderViewDocument, or
     * when it isn't loaded. The updater runs under folderViewLock, and the document is saved only
     * when the updater returns true.
     */
    private void updateFolderViewDocument(Function<FolderView, Boolean> folderViewUpdater) throws DatabaseServiceException {
        AnnotatedPluginDocument annotatedFolderViewDocument = getFolderViewDocument();
        if(annotatedFolderViewDocument == null) {
            return;
        }
        if(!FolderViewDocument.class.isAssignableFrom(annotatedFolderViewDocument.getDocumentClass())) {
            return;
        }
        FolderViewDocument folderViewDocument = (FolderViewDocument) annotatedFolderViewDocument.getDocumentOrNull();
        if(folderViewDocument == null) {
            return;
        }
        synchronized (folderViewLock) {
            FolderView folderView = folderViewDocument.getFolderView();
            if(folderViewUpdater.apply(folderView)) {
                annotatedFolderViewDocument.saveDocument();
            }
            Logs.fine("Possibly mutated folder view document: " + String.valueOf(folderViewDocument));
        }
    }

    private void updateFolderViewProperties(AnnotatedPluginDocument adoc, Map<String, Object> searchResultProperties) {
        documentChangeHandler.documentPropertiesChanged(adoc, searchResultProperties);
        getParentWorkspace().ifPresent(p -> p.updateFolderViewProperties(adoc, searchResultProperties));
    }

    @Override
    public boolean isDeleted() {
        // True when marked deleted, detached from any database root, or deleted according to the
        // base class.
        return deleted.get() || getDatabaseRoot() == null || super.isDeleted();
    }

    /**
     * @param directOrIndirectParentService the service whose containing folder is searched for, starting from the root service
     * @return the {@link CloudWorkspaceService workspace} folder that directly contains the specified service,
     * or NULL if no result could be found.
     */
    @Nullable
    public CloudWorkspaceService findContainingFolder(CloudWorkspaceService directOrIndirectParentService) {
        // Always searches from the workspace root, so the result is the same whichever folder it's
        // called on.
        CloudWorkspaceService rootService = workspace.getRootService();
        return this == rootService ? findDirectChild(directOrIndirectParentService) : rootService.findDirectChild(directOrIndirectParentService);
    }

    /**
     * @param directOrIndirectParentService the service whose parent we want to find. Can be a direct or indirect descendant of this service
     * @return the {@link CloudWorkspaceService workspace} service within this tree whose children include
     * the specified service, or NULL if no result could be found.
     */
    @Nullable
    public CloudWorkspaceService findDirectChild(CloudWorkspaceService directOrIndirectParentService) {
        // Depth-first search of this subtree for the folder whose cloud children contain the given
        // service.
        return findFirstMatch(directOrIndirectParentService, (parent, service) -> parent.getCloudChildServices().contains(service));
    }

    /**
     * Finds, in this subtree, the folder whose cloud ID equals the given folder's parent ID,
     * skipping the deleted-items root.
     */
    @Nullable
    public CloudWorkspaceService findSiblingFolder(CloudWorkspaceService anotherSibling) {
        return findFirstMatch(anotherSibling, (parent, service) -> {
            return !parent.isDeletedItemsRootFolder()
                    && parent.getCloudFolderId() != null
                    && Objects.equals(parent.getCloudFolderId(), service.getParentFolderId());
        });
    }

    /**
     * @param directOrIndirectParentService the descendant whose path in its tree we want to find.
     *                                      Can be a direct or indirect descendant of this service.
     * @return a list of {@link CloudWorkspaceService workspace services} that form the path to a target service that can
     * be a direct or indirect descendant of this service, or NULL if it isn't found.
     */
    @Nullable
    public List<CloudWorkspaceService> getPathTo(CloudWorkspaceService directOrIndirectParentService) {
        // Traced for this = R with the chain R, A, B, T: it finds B as T's parent and adds it,
        // then finds A and puts it first, then finds R and stops, giving [A, B]. The target itself
        // is never included, and a direct child of this gives an empty list.
        LinkedList<CloudWorkspaceService> path = new LinkedList<>();
        CloudWorkspaceService nextDirectChild = directOrIndirectParentService;
        while ((nextDirectChild = this.findDirectChild(nextDirectChild)) != this) {
            if (nextDirectChild == null) {
                return null;
            }
            path.addFirst(nextDirectChild);
        }
        return path;
    }

    /**
     * @return the first {@link CloudWorkspaceService workspace} service in this tree for which the validator accepts
     * the given service, or NULL if no result could be found.
     */
    @Nullable
    private CloudWorkspaceService findFirstMatch(CloudWorkspaceService potentialParentService, BiFunction<CloudWorkspaceService, CloudWorkspaceService, Boolean> validator) {
        // Depth-first with a stack, testing each folder before its children; asking about this
        // folder itself returns null at once.
        Stack<CloudWorkspaceService> lookup = new Stack<>();

        if (potentialParentService == this) {
            return null;
        }
        lookup.add(this);
        while (!lookup.isEmpty()) {
            CloudWorkspaceService popped = lookup.pop();
            if (validator.apply(popped, potentialParentService)) {
                return popped;
            }
            for (CloudWorkspaceService child : popped.getCloudChildServices()) {
                lookup.push(child);
            }
        }
        return null;
    }

    /**
     * Get the current child services of this service.
     *
     * @return A new List of child services.
     */
    public List<CloudWorkspaceService> getCloudChildServices() {
        // Each child from the adder is cast; a non-cloud child would throw ClassCastException
        // here.
        return earlyServiceAdder.getChildServices().stream()
                .map(service -> (CloudWorkspaceService) service)
                .collect(Collectors.toList());
    }

    @Override
    public Object getLock() {
        // Every folder of a tree hands out the database root's lock, so locking on any folder
        // serialises the whole tree.
        if (this != getDatabaseRoot()) {
            return getDatabaseRoot().getLock();
        } else {
            return this;
        }
    }

    /**
     * Checks only this folder's write right, not the client's API permissions.
     */
    private void checkModifyPermission() throws DatabaseServiceException {
        if (!getPermissions().canWrite()) {
            throw new DatabaseServiceException("You do not have permissions to modify this folder", false);
        }
    }

    public AccessRights getPermissions() {
        return permissions;
    }

    public List<CloudWorkspaceService> getVisibleChildren() {
        return getChildren(true);
    }

    /**
     * With includeDeleted false the deleted-items root child is left out; true returns every cloud
     * child.
     */
    public List<CloudWorkspaceService> getChildren(boolean includeDeleted) {
        List<CloudWorkspaceService> result = new ArrayList<>();
        for (CloudWorkspaceService child : getCloudChildServices()) {
            if (child.isDeletedItemsRootFolder() && !includeDeleted) continue;
            result.add(child);
        }
        return result;
    }

    public Optional<CloudWorkspaceService> getChildFolder(String name) {
        WritableDatabaseService subFolder = findFolderByPath(name, getCloudChildServices());
        if (subFolder == null) {
            return Optional.empty();
        }
        return Optional.of(toCloudWorkspace(subFolder));
    }

    /**
     * Matches the first path segment case-insensitively among the given children and hands the
     * rest of the path to that folder's getChildService. Example: 'a/b' splits into 'a' and 'b'. A
     * slash at position 0 isn't treated as a separator, so the whole name is matched.
     */
    @Nullable
    private static WritableDatabaseService findFolderByPath(String name, List<? extends GeneiousService> children) {
        String subName = null;
        int slashPos = name.indexOf('/');
        if (slashPos > 0) {
            subName = name.substring(slashPos + 1);
            name = name.substring(0, slashPos);
        }
        for (GeneiousService child : children) {
            if (child instanceof WritableDatabaseService) {
                WritableDatabaseService nextFolder = (WritableDatabaseService) child;
                if (name.equalsIgnoreCase(nextFolder.getFolderName())) {
                    if (subName == null) {
                        return nextFolder;
                    } else {
                        return nextFolder.getChildService(subName);
                    }
                }
            }
        }

        return null;
    }

    public Optional<CloudWorkspaceService> getParentWorkspace() {
        GeneiousService parent = getParentService();
        if (parent instanceof CloudWorkspaceService) {
            return Optional.of((CloudWorkspaceService) parent);
        }
        return Optional.empty();
    }

    @Override
    public boolean canShutdown() {
        return super.canShutdown();
    }

    @Override
    protected void _shutdown() {
        // Marks only this folder deleted, before the base shutdown, so its pending requests see
        // cancellation.
        markDeleted();
        super._shutdown();
    }

    /**
     * The wrapped listener reports cancelled when the original does, when this folder is deleted,
     * or when any listed folder is deleted; other calls go to the original through
     * ProgressListener.Wrapper.
     */
    private ProgressListener wrapProgress(ProgressListener originalListener, List<CloudWorkspaceService> alsoListenTo) {
        return new ProgressListener.Wrapper(originalListener) {
            @Override
            public boolean isCanceled() {
                return isDeleted() ||
                        originalListener.isCanceled() ||
                        alsoListenTo.stream().anyMatch(CloudWorkspaceService::isDeleted);
            }
        };
    }

    private ProgressListener wrapProgressListener(ProgressListener listener) {
        return wrapProgress(listener, List.of());
    }

    @Override
    public boolean isDocumentUnreadStatusEnabled() {
        return false;
    }

    /**
     * No-op when the colour is unchanged. Otherwise it needs write access and folder update
     * permission, and a failed request after deletion is ignored. Other errors show a dialog
     * unless shutdown has begun. The tree is told the name changed in every case except the no-op,
     * even after a failure.
     */
    @Override
    public void setColor(Color color) {
        if (Objects.equals(this.color == null ? null : this.color.toColor(), color)) {
            return;
        }
        try {
            checkModifyPermission();
            if (!hasPermission(ApiPermissions.UPDATE_FOLDER)) {
                throw new DatabaseServiceException("You do not have permission to change this folder's color", false);
            }
            FolderColorRequest request = new FolderColorRequest(this, color);
            try {
                workspace.execute(request);
            } catch (RequestExecutionException e) {
                // Failures are ignored once this folder has been deleted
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

    @Override
    public java.awt.Color getColor(boolean autoColoring) {
        // With no colour of its own, this folder takes its parent's colour with auto-colouring
        // off. A folder with no parent service uses the containing folder found from the root.
        java.awt.Color color = this.color == null ? null : this.color.toColor();
        GeneiousService parentService = getParentService();
        if (parentService == null) {
            parentService = findContainingFolder(this);
        }
        if (color == null && parentService instanceof ColorableService) {
            return ((ColorableService)parentService).getColor(false);
        }
        return color;
    }

    /**
     * Throws IllegalStateException for any non-cloud service, so callers needn't check the type
     * themselves.
     */
    private CloudWorkspaceService toCloudWorkspace(GeneiousService genService) {
        if (genService instanceof CloudWorkspaceService) {
            return (CloudWorkspaceService) genService;
        } else {
            throw new IllegalStateException("Unexpected child service type: " + genService.getClass());
        }
    }

    public String describe() {
        return String.format("CloudWorkspaceService[name=\"%s\", uniqueId=\"%s\", cloudFolderId=\"%s\"]", getName(), getUniqueID(), getCloudFolderId());
    }

    public CloudWorkspace getWorkspace() {
        return workspace;
    }

    public boolean isRootFolder() {
        return getCloudFolderId().equals(workspace.getRootFolderId());
    }

    /**
     * @param folderViewUrn the cloud ID of a {@link com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument}, or null for none.
     * @return True if the {@link #folderViewUrn} changed
     */
    public boolean setFolderViewUrn(@Nullable UUID folderViewUrn) {
        URN oldFolderViewUrn = this.folderViewUrn;
        if (folderViewUrn == null) {
            this.folderViewUrn = null;
        } else {
            this.folderViewUrn = Ids.toUrn(folderViewUrn);
        }
        boolean urnChanged = !Objects.equals(this.folderViewUrn, oldFolderViewUrn);
        return urnChanged;
    }

    /**
     * @return The Assigner string for workspace services.
     */
    @Override
    protected String getAssignerForCreatingUrn() {
        // Filled once and then shared by all instances through the static field.
        if (assignerCache == null) {
            synchronized (this) {
                if (assignerCache == null) {
                    assignerCache = Ids.createUrn().assigner;
                }
            }
        }
        return assignerCache;
    }

    /**
     * @return the ID of the Folder View Document for this folder, if one exists, NULL otherwise.
     */
    @Nullable
    public UUID getFolderViewId() {
        // Read once into a local so that a concurrent change can't split the null check from the
        // conversion. A URN without a cloud ID throws IllegalStateException.
        URN folderViewUrn = this.folderViewUrn;
        if (folderViewUrn == null) {
            return null;
        }
        Optional<UUID> idOptional = getCloudIdFromUrn(folderViewUrn);
        if(idOptional.isEmpty()) {
            throw new IllegalStateException("A folder view URN is present on this folder but cannot extract " +
                    "cloud ID from it: " + this.folderViewUrn);
        }
        return idOptional.get();
    }

    /**
     * Fires an event indicating that the contents of the folder have changed. These events
     * are delivered to {@link DatabaseServiceListener} registered with this folder
     * .
     */
    public void fireBrowsableContentsChanged() {
        getDatabaseServiceListeners().forEach(DatabaseServiceListener::browsableContentsChanged);
    }

    /**
     * Fires an event indicating that the icons for this folder have been changed. These events
     * are delivered to {@link GeneiousServiceListener} registered with this folder.
     */
    public void fireIconsChanged() {
        getGeneiousServiceListener().iconsChanged();
    }

    /**
     * Fires an event indicating that the tree label for this folder has changed.
     */
    public void fireTreeLabelChanged() {
        getGeneiousServiceListener().serviceTreeLabelChanged();
    }

    /**
     * @return TRUE if the folder is shared
     * @see #setShared(boolean)
     */
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shareStatus) {
        shared = shareStatus;
    }

    public Instant getDiscoveryTime() {
        return discoveryTime;
    }

    public void setDiscoveryTime(Instant discoveryTime) {
        this.discoveryTime = discoveryTime;
    }

    public static CloudWorkspaceService createWorkspace(CloudWorkspace workspace, UUID rootFolderUuid) {
        // Root service: no parent, named 'Workspace', with AccessRights(true, true, true, false),
        // no folder view or colour, and not shared.
        return new CloudWorkspaceService(rootFolderUuid, null, workspace,
                Instant.now(), new FolderName("Workspace"),
                new AccessRights(true, true, true, false),
                null,
                null, false);
    }

    public static CloudWorkspaceService create(UUID folderUuid, UUID parentFolderUuid, CloudWorkspace workspace,
                                               Instant discoveryTime, FolderName folderName,
                                               AccessRights permissions, @Nullable UUID folderViewUrn,
                                               FolderColor color, boolean shared) {
        CloudWorkspaceService folder = new CloudWorkspaceService(folderUuid, parentFolderUuid, workspace,
                discoveryTime, folderName,
                permissions,
                null,
                color, shared);
        // The folder view ID is set after construction, converting the UUID to a URN.
        folder.setFolderViewUrn(folderViewUrn);
        return folder;
    }

    public static CloudWorkspaceService copyWith(CloudWorkspaceService other, @Nullable String name, @Nullable UUID parentUuid) {
        // Keeps other's folder ID and state, with an optional new name (a plain FolderName, so any
        // display name is dropped) and an optional new parent. Its EarlyServiceAdder is new, so it
        // starts with no child services of its own.
        return new CloudWorkspaceService(other.folderId, parentUuid != null ? parentUuid : other.parentFolderId,
                other.workspace, other.discoveryTime, name != null ? new FolderName(name) : other.folderName, other.permissions,
                other.folderViewUrn,
                other.color, other.shared);
    }

    public static CloudWorkspaceService createHidden(UUID id, UUID parentUuid, CloudWorkspace workspace, FolderName folderName,
                                                     AccessRights permissions, boolean shared) {
        // Built by create with shared false; initializeHiddenFields then applies the real shared
        // flag.
        CloudWorkspaceService newService = create(id, parentUuid, workspace, Instant.now(), folderName, permissions,
                null, null, false);
        newService.initializeHiddenFields(shared);
        return newService;
    }

    public CloudWorkflowSharingManager getSharingManager() {
        return sharingManager;
    }

    @Override
    public boolean supportsFolderFavoriting() {
        return true;
    }

    @Override
    public boolean isFolderFavoritingEnabled() {
        // Favouriting is usable only while the connection state is CONNECTED.
        return workspace.getRetryState() == ConnectionRetryState.CONNECTED;
    }

    @Override
    protected boolean getFavoritedFromStorage() {
        // Favourites are the known IDs on the workspace root folder's local data, read under its
        // state lock; false when there is no root folder yet.
        WorkspaceLocalDataManager rootFolder = workspace.getRootFolder();
        if (rootFolder != null) {
            synchronized (rootFolder.getStateLock()) {
                return rootFolder.getKnownIds().contains(folderId);
            }
        }
        return false;
    }

    @Override
    protected void setFavoritedInStorage(boolean favorite) throws DatabaseServiceException {
        WorkspaceLocalDataManager rootFolder = workspace.getRootFolder();
        Set<UUID> rootFolderFavourites;
        // Copies the set under the lock and edits the copy. The whole set is sent in a
        // UuidSetRequest only when it changed, so favouriting a folder twice sends nothing.
        synchronized (rootFolder.getStateLock()) {
            rootFolderFavourites = new HashSet<>(rootFolder.getKnownIds());
        }
        boolean changed;
        if(favorite) {
            changed = rootFolderFavourites.add(folderId);
        }else {
            changed = rootFolderFavourites.remove(folderId);
        }
        if(changed) {
            workspace.execute(new UuidSetRequest(rootFolderFavourites));
        }
    }

    @Override
    public WorkflowSharingManager getWorkflowSharingManager() {
        return getSharingManager();
    }

    @Override
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        // Delegates to createFolder, so its deleted-items and depth checks apply.
        return createFolder(name);
    }
}
