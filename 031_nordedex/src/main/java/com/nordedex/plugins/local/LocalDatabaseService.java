/*
 * Exposes one on-disk folder of local documents as a database service, with each sub-folder
 * wrapped in its own child service so the service tree mirrors the folder tree. The root instance
 * opens the repository from a directory path and takes its projects repository; children are
 * created by refreshChildServices around existing child repositories. Searches, document copies,
 * moves and removals are passed to the wrapped DirectoryRepository, and search results get a
 * location column added. Folder actions (new, delete, rename, move, export, share) run from the
 * service panel, and shared state, icons and labels are pushed to the GeneiousServiceListener that
 * initialize stores.
 */
package com.nordedex.plugins.local;

import com.nordedex.components.Dialogs;
import com.nordedex.components.OverlayIcons;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.repository.DefaultRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.repository.RepositoryListener;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskListener;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService;
import com.nordedex.geneious.common.privateapi.SharedDatabase;
import com.nordedex.geneious.common.privateapi.WritableDatabaseService;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * The DatabaseService implementation of a Local Documents folder, backed by a {@link DirectoryRepository}.
 * Sub-folders are represented as child LocalDatabaseServices.
 */
public class LocalDatabaseService extends SharedDatabase implements DocumentImporter {
    private static final Logger logger = Logger.getLogger(LocalDatabaseService.class.getName());
    /**
     * The DirectoryRepository for this folder. Every search, document operation and name lookup in
     * this class is delegated to it.
     */
    private DirectoryRepository repository = null;
    /**
     * False for the root built from a directory path and true for every child built by
     * refreshChildServices. Only non-editable services delegate shutdown to the repository, and
     * only editable ones can be deleted, renamed or moved.
     */
    private final boolean editable;
    /**
     * Set by initialize. Until then, icon and label notifications are skipped where the code
     * checks for null.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Set only on the root instance, from the repository opened at the given path. It stays null
     * on children and is reset to null if opening fails.
     */
    private DirectoryRepository rootRepository;
    /**
     * Cached result of getIcons. It is cleared whenever the shared state or the overlay list
     * changes, so the next call rebuilds the icon.
     */
    private Icons cachedIcons = null;
    /**
     * Registered with License in the constructor so that a licence-type change makes the service
     * panel fetch the icons again.
     */
    private final SimpleListener iconsListener = new SimpleListener() {
        public void objectChanged() {
            if (serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };
    /**
     * Extra icons drawn over the folder icon, in insertion order, ahead of the share icon.
     */
    private List<Icons> overlayIcons = new ArrayList<Icons>();
    /**
     * When false, the folder is locked: the tree label is shown in italics, delete, rename and
     * move are disabled, and deleteFolder and canMoveTo refuse.
     */
    private boolean allowChangingFolderProperties = true;
    /**
     * Added to the repository in the constructor so that a change in the repository's fields
     * reaches every DatabaseServiceListener registered on this service.
     */
    public SimpleListener fieldsListener = new SimpleListener() {
        public void objectChanged() {
            for (DatabaseServiceListener listener : (List<DatabaseServiceListener>) getDatabaseServiceListenersOf(LocalDatabaseService.this)) {
                listener.fieldsChanged();
            }
        }
    };

    /**
     * Uses the "local" directory in the user data directory as the root of Local Documents.
     */
    public LocalDatabaseService() {
        this(Utils.getFileInUserDataDirectory("local").getAbsolutePath());
    }

    /**
     * Create a new LocalDatabaseService object based on the Projects Repository directory at the specified path.
     *
     * @param repositoryPath The absolute path of the directory that will be used to store files on disk.
     */
    public LocalDatabaseService(String repositoryPath) {
        // A null parent makes the private constructor open the root repository itself from the
        // path.
        this(null, null, false, repositoryPath);
    }

    /**
     * Create a new LocalDatabaseService object based on the specified Repository.
     *
     * @param parentService - If this service has a parent, since all LocalDatabaseService's are stored in a list hierarchy
     *                      for service panel, this parameter can be used to add it into the hierarchy.
     * @param repository    The repository that the service is based around.
     * @param editable      - If the corresponding folder can be edited in the service panels.
     * @param repositoryPath - The file path to open the root repository from if {@code parentService} is null.
     */
    private LocalDatabaseService(LocalDatabaseService parentService, Repository repository, boolean editable, String repositoryPath) {

        // For the root, the repository parameter is replaced with the projects repository of the
        // repository opened from the path. Children pass their own repository in and skip the
        // opening.
        if (parentService == null) {
            try {
                rootRepository = FileSystemDirectoryRepository.openRepository(repositoryPath);
                repository = rootRepository.getProjectsRepository();
            } catch (RepositoryException e) {
                ErrorUtilities.showError("Failed to initialise Local Documents", e);
                rootRepository = null;
            }
        }
        this.editable = editable;
        this.repository = (DirectoryRepository) repository;
        this.parent = parentService;
        // Registers this service with its repository, and registers the licence and fields
        // listeners, for every instance, root or child.
        this.repository.setDatabaseService(this);
        License.addLicenseTypeChangeListener(iconsListener);
        this.repository.addFieldsChangedListener(fieldsListener);
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    /**
     * Brings the child services in line with the repository's child folders. It only adds services
     * and never removes them. Each child repository is matched against existing child services by
     * object identity, and a new editable LocalDatabaseService is made for any repository without
     * one. The listener set by initialize is then told about each new service. The method is
     * synchronized because it runs both from the repository listener and from createFolder and
     * moveTo.
     */
    public synchronized void refreshChildServices() throws RepositoryException {
        if (repository != null) {
            for (String child : repository.listChildRepositories()) {
                DefaultRepository childRepo = repository.getChildRepository(child);
                boolean found = false;
                // Casts every child service to LocalDatabaseService, so all children of this
                // service are expected to be local folders.
                for (SharedDatabase childService : (List<SharedDatabase>) getChildServices()) {
                    if (((LocalDatabaseService) childService).getRepository() == childRepo) {
                        found = true;
                    }
                }
                if (!found) {
                    LocalDatabaseService rs = new LocalDatabaseService(this, childRepo, true, null);
                    addChild((SharedDatabase) rs);
                    serviceListener.childServiceAdded(rs);
                }
            }
        }
    }

    public Repository getRepository() {
        return repository;
    }

    @Override
    public QueryField[] getSearchFields() {
        return repository.getSearchFields();
    }

    @Override
    public DatabaseService.RetrieveStatus retrieve(Query searchQuery, RetrieveCallback callback,
            URN[] previousResults) throws DocumentRetrieverException {
        // Used both to build the result columns and in the repository's own retrieval, so the
        // columns and the per-document properties come from the same adjuster.
        final ExtendedDatabaseService.SearchResultPropertiesAdjuster adjuster = getSearchResultPropertiesAdjuster();
        callback.setPropertyFields(getResultPropertyFields(searchQuery, false, adjuster), getSearchResultField(searchQuery));

        return repository.retrieve(searchQuery, callback, previousResults, adjuster);
    }

    /**
     * Search entry point used when a group is required. A folder outside the requested group, for
     * example a non-shared folder asked for the SHARED group, returns FAILED without searching.
     */
    @Override
    public DatabaseService.RetrieveStatus retrieve(final Object requiredGroup, Query searchQuery,
                                                   RetrieveCallback callback, URN[] previousResults) throws DocumentRetrieverException {

        if (!isInGroup(requiredGroup)) {
            return DatabaseService.RetrieveStatus.FAILED;
        }

        // Only whether the "includeSubfolders" option is absent matters here. Its value is never
        // read.
        Object isCurrentFolderOnly = searchQuery.getExtendedOptionValue("includeSubfolders");

        // Both flags are true only when the option is absent and the query is not a browse. In
        // that case each result's location starts with this folder's name, and the location column
        // is always added.
        final boolean addFolderName = (isCurrentFolderOnly == null && !searchQuery.isBrowse());
        final boolean includeChildren = (isCurrentFolderOnly == null && !searchQuery.isBrowse());

        final ExtendedDatabaseService.SearchResultPropertiesAdjuster adjuster = getSearchResultPropertiesAdjuster();
        callback.setPropertyFields(getResultPropertyFields(searchQuery, includeChildren, adjuster), getSearchResultField(searchQuery));

        // Wraps the caller-visible adjuster. The original adjuster runs first, then this folder's
        // location is applied to each document's property map.
        DatabaseService.RetrieveStatus status = repository.retrieve(searchQuery, callback, previousResults,
                new ExtendedDatabaseService.SearchResultPropertiesAdjuster() {
                    public void adjustProperties(AnnotatedPluginDocument doc, Map properties) {
                        adjuster.adjustProperties(doc, properties);
                        applyLocationToMap(LocalDatabaseService.this, properties,
                                addFolderName ? getFolderRepository(LocalDatabaseService.this).getDisplayableName() : null,
                                includeChildren);
                    }

                    public void adjustPropertyFields(List fields) {
                        adjuster.adjustPropertyFields(fields);
                    }
                });
        // Only a successful retrieval sets a final status message. Any other status is returned
        // unchanged.
        if (status.equals(DatabaseService.RetrieveStatus.SUCCESS)) {
            callback.setFinalStatus("Search finished", false);
        }
        return status;
    }

    /**
     * Rewrites the location entry of a result's property map. With name "Projects" and an existing
     * location "Sub/Deeper", the entry becomes "Projects/Sub/Deeper". If no location entry exists
     * and includeChildren is true, the location is set to the name alone, which may be null.
     */
    private void addLocationToMap(Map properties, String name, boolean includeChildren) {
        boolean updated = false;
        final DocumentField locationField = DirectoryRepository.LOCATION_FIELD;
        for (Object o : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            String thisLocation = (String) entry.getKey();
            if (thisLocation.equals(locationField.getCode())) {
                if (name != null) {
                    value = name + "/" + value;
                }
                updated = true;
                // Replaces the value of a key that already exists, so the map's key set stays the
                // same while it is being iterated.
                properties.put(thisLocation, value);

            }
        }

        if (!updated && (includeChildren)) {
            properties.put(locationField.getCode(), name);
        }
    }

    /**
     * The special element is stored in the repository under the object's string form only if the
     * superclass accepted it as new. A repository failure is only logged, and the shared state is
     * refreshed anyway.
     */
    @Override
    public boolean addSpecialElement(Object object) {
        if (super.addSpecialElement(object)) {
            try {
                repository.addSpecialRepositoryElement(object.toString(), new Element(object.toString()));
            } catch (RepositoryException e) {
                logger.severe(e.toString());
            }
            updateSharedState();
            return true;
        }
        return false;
    }

    /**
     * Removes the stored element first, then the in-memory one. A repository failure is logged and
     * does not stop the in-memory removal or the refresh.
     */
    @Override
    public void removeSpecialElement(Object object) {
        try {
            repository.removeSpecialRepositoryElement(object.toString());
        } catch (RepositoryException e) {
            logger.severe(e.toString());
        }
        super.removeSpecialElement(object);
        updateSharedState();
    }

    /**
     * Called whenever a possible change is made to the shared status of the repository
     */
    private void updateSharedState() {
        cachedIcons = null;
        boolean nowShared = isInGroup(SHARED);
        boolean ancestorShared = parent != null && parent.isInGroup(SHARED);
        shareAction.setSelected(nowShared);
        shareAction.setEnabled(!ancestorShared); //if an ancestor is shared, you cannot unshare this repo, so grey out the action
        if (serviceListener != null) {
            serviceListener.iconsChanged();
        }
        for (SharedDatabase child : (List<SharedDatabase>) getChildServices()) {
            if (child instanceof LocalDatabaseService) {
                ((LocalDatabaseService) child).updateSharedState();
            }
        }
    }

    /**
     * Builds the tree label. With a total of 50 and 3 unread documents, the label is "Name (50,
     * <b>3 unread</b>)", and with no unread documents it is "Name (50)". The counts are passed the
     * inverse of showEmptyLabelsInParentheses. If showUnreadLabels is false, only the plain name
     * is returned, and locked folders are not italicised in that case.
     */
    public String getServiceTreeLabel(boolean showEmptyLabelsInParentheses, boolean showUnreadLabels) {
        String label = repository.getDisplayableName();
        if (!showUnreadLabels) {
            return label;
        }
        int unread = repository.getUnreadDocumentCount(!showEmptyLabelsInParentheses);
        int total = repository.getDocumentCount(!showEmptyLabelsInParentheses);
        label += " (";
        label += total;
        if (unread > 0) {
            label += ", <b>" + unread + " unread" + "</b>)";
        } else {
            label += ")";
        }
        // Italics mark a folder whose properties cannot be changed. This wraps the whole label,
        // counts included.
        if (!allowChangingFolderProperties) {
            label = "<i>" + label + "</i>";
        }
        return label;
    }

    public String getName() {
        return "Folder: " + getRepository().getDisplayableName();
    }

    public String getDescription() {
        String repositoryName = getRepository().getDisplayableName();
        return repositoryName + " folder for storing your documents.";
    }

    /**
     * Returns HTML help text. The wording follows the platform (ctrl-click on Mac, right-click
     * elsewhere), and the paragraph about sharing appears only for the pro licence.
     */
    public String getHelp() {
        StringBuilder buf = new StringBuilder();
        buf.append("This folder is part of your ");
        buf.append("Local Documents");
        buf.append(" service. This service is used for the permanent local storage of documents that you have:<br><br>");

        buf.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's ");
        buf.append("shared folder<br>");

        buf.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
        buf.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
        buf.append("<br>You can copy documents from an external database to a local folder ");
        buf.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
        buf.append("You can also drag documents directly from the document table to the desired folder.");

        buf.append("<br><br>");
        buf.append("Local folders can be created, deleted, renamed and moved by ");
        buf.append(Utils.IS_MAC ? "holding ctrl and clicking" : "right-clicking");
        buf.append(" on the appropriate folder in the service panel.");

        buf.append("<br><br>");
        if (License.isProVersion()) {
            buf.append(Utils.IS_MAC ? "Hold ctrl and click" : "Right-click");
            buf.append(" on this folder and select 'Share Folder' to allow ");
            buf.append("your contacts to search it over the Collaboration service.<br><br>");
            buf.append("If you share a folder, its sub-folders are always also shared. Any ");
            buf.append("folders you share can be searched by all your online contacts.");
            buf.append("<br><br>");
        }

        // Help text supplied outside this class is appended last.
        buf.append(getAdditionalHelp());
        return buf.toString();
    }

    /**
     * Builds an OverlayIcons from the base folder icon, the overlay list and, for a shared folder,
     * the share icon last. The result is cached until a share or overlay change clears it.
     */
    public Icons getIcons() {
        if (cachedIcons != null) {
            return cachedIcons;
        }

        List<Icons> iconList = new ArrayList<Icons>(overlayIcons);
        if (isInGroup(SharedDatabase.SHARED)) {
            iconList.add(GuiUtils.getIcons("share"));
        }
        cachedIcons = new OverlayIcons(GuiUtils.getIcons("folder"), iconList.toArray(new Icons[0]));
        return cachedIcons;
    }

    /**
     * Identifies the service by its path from the root. The projects repository is
     * "LocalDocuments", and a child folder "Sub" of it is "LocalDocuments/Sub", each level adding
     * its repository name.
     */
    public String getUniqueID() {
        if (repository.isProjectsRepository()) {
            return "LocalDocuments";
        }
        // A non-projects repository is expected to have a parent service. The ID is built by
        // recursing up through the parents.
        return getParentService().getUniqueID() + "/" + repository.getName();
    }

    /**
     * Returns the same action objects on each call. Delete, rename and move are disabled when the
     * folder is not editable (the root) or is locked. Service-specific extra actions go after the
     * six folder actions.
     */
    public List getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(newFolderAction);
        actions.add(deleteAction);
        actions.add(renameAction);
        actions.add(moveAction);
        actions.add(exportAction);
        actions.add(shareAction);
        if (!editable) {
            deleteAction.setEnabled(false);
            renameAction.setEnabled(false);
            moveAction.setEnabled(false);
        }

        if (!allowChangingFolderProperties) {
            deleteAction.setEnabled(false);
            renameAction.setEnabled(false);
            moveAction.setEnabled(false);
        }
        actions.addAll(getAdditionalActions());
        return actions;
    }

    /**
     * Must run before anything that notifies the service panel. It stores the listener, hooks
     * repository changes, restores the persisted shared flag, builds the child services and
     * finally pushes the shared state down the tree.
     */
    public void initialize(final GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;

        final Runnable labelChanger = new Runnable() {
            public void run() {
                serviceListener.serviceTreeLabelChanged(); //updates the label, eg "Local Documents (50)"
            }
        };
        // Every repository change schedules a label refresh through CallSoon. A new child folder
        // also rebuilds the child services. Any other change to this folder, except a child
        // deletion, reloads the service's contents.
        repository.addRepositoryListener(new RepositoryListener() {
            public void repositoryChanged(Repository rep, ChangeType changeType) {
                CallSoon.schedule(labelChanger);
                try {
                    if (changeType == ChangeType.CHILD_CREATED) {
                        refreshChildServices();
                    }
                } catch (RepositoryException e) {
                    ErrorUtilities.showError("An error occurred while loading your local database. It is recommended" +
                            "you restart " + Program.getName(), e);
                }

                if (rep == getFolderRepository(LocalDatabaseService.this) && changeType != ChangeType.CHILD_CREATED && changeType != ChangeType.CHILD_DELETED) {
                    reloadService(LocalDatabaseService.this);
                }
            }
        });

        // The shared flag is restored only if the repository can load a stored SHARED element. If
        // it cannot, the folder stays unshared and the exception is logged only at fine level.
        try {
            repository.loadSpecialRepositoryElement(SHARED.toString());
            addSpecialElement(SharedDatabase.SHARED);
            shareAction.setSelected(true);
        } catch (RepositoryException e) {
            logger.fine(e.toString());
        }

        // If the child folders cannot be loaded, the service is marked UNAVAILABLE and returns
        // before the shared state is propagated.
        try {
            refreshChildServices();
        } catch (RepositoryException e) {
            ErrorUtilities.showError("An error occurred while loading your local database. It is recommended" +
                    "you restart " + Program.getName(), e);
            serviceListener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
            return;
        }
        updateSharedState();
    
        Logs.logFine("service "+getName()+" has finished initialising");
    }

    /**
     * Only the non-editable root holds the repository open, so only it asks the repository. Child
     * folders can always shut down.
     */
    public boolean canShutdown() {
        if (!editable) {
            return repository.canShutDown();
        }
        return true;
    }

    /**
     * Only the root shuts the repository down and removes the licence listener it registered.
     * Children leave both in place.
     */
    public void shutdown() {
        if (!editable) {
            repository.shutdown();
            License.removeLicenseTypeChangeListener(iconsListener);
        }
    }

    /**
     * Transfers the selected documents into this folder
     */
    public Task importDocuments(DocumentListSelection selection) {
        // The selection carries out the transfer into this service. The returned task is handed
        // back for the caller to run or track.
        Task task = selection.transferDocuments(this);
        task.addTaskListener(new TaskListener() {
            public void taskStarted() {
            }

            public void taskMessage(String s) {
            }

            public void taskCompleted() {
            }

            public void taskFailed(String s) {
            }

            public void taskCancelled(String s) {
            }
        });
        return task;
    }


    /**
     * The service panel is told about the removal before the child is detached in the superclass.
     */
    public void removeChild(SharedDatabase rs) {
        serviceListener.childServiceRemoved(rs);
        super.removeChild(rs);
    }

    /**
     * A checkbox-style action. Selecting it persists the SHARED element and unselecting it removes
     * the element. Either way the change is pushed to all local descendants through
     * updateSharedState.
     */
    public NordedexAction shareAction = new NordedexAction(new NordedexActionOptions("Share Folder",
            "Share this folder with your contacts", GuiUtils.getIcons("person32.png"), null,
            GeneiousActionOptions.MenuLocation.File, true, false, null, true, 0.42, true)) {
        public void actionDone(ActionEvent e) {
            if (isSelected()) {
                addSpecialElement(SHARED);
            } else {
                removeSpecialElement(SHARED);
            }
        }
    };

    public GeneiousAction newFolderAction = new NordedexAction(new NordedexActionOptions("New Folder...",
            "Create a new local folder", GuiUtils.getIcons("folder"), null,
            GeneiousActionOptions.MenuLocation.File, true, false, null, false, 0.41)) {
        // Suggests a name not used by any child. If creation fails because a child of that name
        // already exists, the user is warned and that existing folder is selected instead.
        public void actionDone(ActionEvent e) {
            String newFolderName = promptNewFolderName(null);
            if (!createFolder(newFolderName)) {
                SharedDatabase repo = getChildService(newFolderName);
                //if there is a duplicate folder, instead of creating create a new folder, go to already existing folder
                if (repo != null) {
                    Dialogs.showDontShowAgainMessage(null, "warn_folder_exists_on_create", "Folder " + newFolderName + " already exists",
                            "Folder already exists");
                    ServicesManager.getInstance().selectService(ServicesManager.getServiceWrapper(repo.getUniqueID()));
                }
            }
        }
    };

    public GeneiousAction deleteAction = new NordedexAction(new NordedexActionOptions("Delete Folder",
            "Delete this local folder", null, null,
            GeneiousActionOptions.MenuLocation.File, true, false, null, false, 0.43)) {
        public void actionDone(ActionEvent e) {
            deleteFolder();
        }
    };

    public GeneiousAction moveAction = new NordedexAction(new NordedexActionOptions("Move Folder...",
            "Move this folder to another folder", null, null,
            GeneiousActionOptions.MenuLocation.File, true, false, null, false, 0.45)) {
        // Lets the user choose a destination from the whole service tree. Only writable services
        // that pass canMoveTo can be chosen, and the destination is checked for a folder with the
        // same name before moving.
        public void actionDone(ActionEvent e) {
            // Show a combo box select dialog in which only the folders this folder can be moved to are enabled
            ServiceWrapper[] rootNodes = new ServiceWrapper[]{
                    ServiceInitialiser.getRootServiceWrapper(),
            };
            ServiceTreeComboBox.EnabledDeterminator enabledDeterminer = new ServiceTreeComboBox.EnabledDeterminator() {
                public boolean isEnabled(ServiceWrapper nodeToEnable) {
                    GeneiousService databaseService = nodeToEnable.getService();
                    if (!(databaseService instanceof WritableDatabaseService)) {
                        return false;
                    }
                    return canMoveTo((WritableDatabaseService) databaseService);
                }
            };
            ServiceTreeComboBox tree = new ServiceTreeComboBox(rootNodes, enabledDeterminer);

            if (Dialogs.showOkCancelDialog(null, "Select folder to move to:", tree, "Move Folder")) {
                GeneiousService selectedFolder = tree.getSelectedWrapper().getService();

                try {
                    LocalDatabaseService destination = (LocalDatabaseService) selectedFolder;
                    Repository destRep = destination.getRepository();
                    // Moving is refused when the destination already has a child repository with
                    // this folder's display name.
                    if (destRep.getChildRepository(getRepository().getDisplayableName()) != null) {
                        Dialogs.showMessage("Cannot move to folder " + destRep.getDisplayableName() + "because it already contains a folder " +
                                "named " + getRepository().getDisplayableName());
                        return;
                    }
                    moveTo((WritableDatabaseService) destination);
                } catch (RepositoryException ex) {
                    ErrorUtilities.handleError(ex);
                } catch (DocumentRetrieverException documentRetrieverException) {
                    ErrorUtilities.handleError(documentRetrieverException);
                }
            }
        }
    };

    /**
     * Does nothing for the root or for a locked folder. After confirmation, the parent repository
     * deletes this folder's child repository by name and path, and this service is then detached
     * from its parent. A repository failure leaves the service attached.
     */
    public void deleteFolder() {
        if (!allowChangingFolderProperties) {
            return;
        }
        if (!editable) {
            return;
        }
        if (Dialogs.showQuestionDialog("Are you sure you want to delete this folder?\n\nThe " +
                "contents of this folder will be lost and cannot be recovered.", "Confirm delete?", null, 2)) {
            try {
                repository.getParentRepository().deleteChildRepository(repository.getNameAndPath());
                parent.removeChild(this);
            } catch (RepositoryException e) {
                e.printStackTrace();
            }
        }
    }

    public Repository getRootRepository() {
        return rootRepository;
    }


    public GeneiousAction renameAction = new NordedexAction(new NordedexActionOptions("Rename Folder...",
            "Rename this local folder", null, null,
            GeneiousActionOptions.MenuLocation.File, true, false, null, false, 0.44)) {
        // Asks for a new name, with the current display name pre-filled. A cancelled dialog
        // returns null and does nothing.
        public void actionDone(ActionEvent e) {
            final String newName = (String) JOptionPane.showInputDialog(
                    null,
                    "New folder name:",
                    "Rename Folder",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    getFolderRepository(LocalDatabaseService.this).getDisplayableName()
            );
            if (newName != null) {
                // An empty name overrides any error from the file-name check. Either error aborts
                // before anything is renamed.
                String errorMessage = FileUtils.getFileNameError(newName);
                if (newName.equals("")) errorMessage = "Folder name cannot be empty";
                if (errorMessage != null) {
                    Dialogs.showMessageDialog(null, errorMessage, "Invalid Name", 1);
                    return;
                }
                // A sibling service with the requested name blocks the rename.
                if (getParentService().getChildService(newName) != null) {
                    Dialogs.showMessageDialog(null, "Could not rename folder because the name already exists", "Rename Failed", 1);
                    return;
                }
                try {
                    // The repository is renamed with the trimmed name. On success this service is
                    // detached from its parent, so the folder is expected to come back as a new
                    // child service under the new name.
                    if (!getFolderRepository(LocalDatabaseService.this).rename(newName.trim())) {
                        Dialogs.showMessageDialog(null, "Could not rename folder because the name already exists", "Rename Failed", 1);
                    } else {
                        parentOf(LocalDatabaseService.this).removeChild(LocalDatabaseService.this);
                    }

                    // Runs later on the event thread, after the parent's child services have been
                    // updated. It selects the sibling found under the trimmed name.
                    Utils.invokeLaterReal(new Runnable() {
                        public void run() {
                            SharedDatabase rs = getParentDatabase(LocalDatabaseService.this).getChildService(newName.trim());
                            ServicesManager.getInstance().selectService(ServicesManager.getServiceWrapper(rs.getUniqueID()));
                        }
                    });


                } catch (RepositoryException e1) {
                    ErrorUtilities.showError("Failed to create folder", e1);
                }
            }
        }
    };


    public GeneiousAction exportAction = new NordedexAction(new NordedexActionOptions("Export Folder...",
            "Export local folder and subfolders", null, null,
            GeneiousActionOptions.MenuLocation.Export, true, false, null, false, 0.47)) {
        // The export runs on its own thread so the dialog is not blocked while the folder and its
        // sub-folders are written. Export errors are shown in a message dialog.
        public void actionDone(ActionEvent e) {

            final File folder = LocalDatabaseExporterImporter.chooseExportLocation("Export Folder...");
            if (folder != null) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            LocalDatabaseExporterImporter.exportFolder(folder, getFolderRepository(LocalDatabaseService.this));
                        } catch (DocumentRetrieverException e) {
                            Dialogs.showMessageDialog(null, e.getUserMessage(), "Failed to Export Documents", 0);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Creates a child folder with the given name if the name is valid and no such child folder exists yet.
     *
     * @return true if a folder was successfully created.
     */
    public boolean createFolder(String name) {
        // Validation steps run in order and a later one replaces an earlier message. For
        // "data.zip", the error is "Folder name may not end with .zip". Only an invalid name shows
        // a dialog; a duplicate just returns false so that callers can handle it.
        if (name != null) {//user didn't click cancel
            String errorMessage = FileUtils.getFileNameError(name);
            if (name.trim().equals("")) errorMessage = "Folder name cannot be empty";
            if (name.toLowerCase().endsWith(".xml")) errorMessage = "Folder name may not end with .xml";
            if (name.toLowerCase().endsWith(".zip")) errorMessage = "Folder name may not end with .zip";
            if (errorMessage != null) {
                Dialogs.showMessageDialog(null, errorMessage, "Invalid Name", 1);
                return false;
            }
            if (getChildService(name) != null) {
                return false;
            }
            try {
                // The repository creates the folder, then refreshChildServices builds the matching
                // child service and tells the service panel.
                repository.createChildRepository(name);
                refreshChildServices();
            } catch (RepositoryException e) {
                ErrorUtilities.showError("Failed to create folder", e);
                return false;
            }
            return true;
        }
        return false;
    }

    public String getDisplayableName() {
        return repository.getDisplayableName();
    }

    // returns null if the operation was cancelled
    public String promptNewFolderName(Dialog parent){
        String name = "New Folder";
        List<SharedDatabase> childServices = getChildServices();
        if(childServices!=null){
            List<String> names = new ArrayList<String>();
            for (SharedDatabase childService : childServices) {
                names.add(childService.getName());
            }
            int add = 1;
            while(names.contains("Folder: "+name)){
                name = name.substring(0,10)+" "+(add++);
            }
        }
        return Dialogs.showInputDialog(parent, "New Folder Name:",
            name, "Create New Folder" );
    }


    public ExtendedSearchOption[] getExtendedSearchOptions(boolean showDefaultOptions) {
        return getDefaultExtendedSearchOptions(showDefaultOptions);
    }


    /**
     * A query has a search type when its "searchType" option is set to anything other than "Text
     * Search". Those searches get an extra score column.
     */
    private boolean hasSearchType(Query query){
        return query.getExtendedOptionValue("searchType")!=null && !query.getExtendedOptionValue("searchType").equals("Text Search");
    }

    public DocumentField getSearchResultField(Query query) {
        if(hasSearchType(query)){
            return DirectoryRepositoryRetriever.eValueField;
        }else{
            return null;
        }
    }

    /**
     * The column list starts with the score field for typed searches. The location field is added
     * when the repository asks for it or when sorf is true. The adjuster may then change the list
     * in place.
     */
    private List getResultPropertyFields(Query q, boolean sorf, ExtendedDatabaseService.SearchResultPropertiesAdjuster adjuster){
        List l = new ArrayList();
        if(hasSearchType(q)){
            l.add(DirectoryRepositoryRetriever.eValueField);
        }

        boolean showLocation = false;
        if (repository.showLocation(q)) {
            showLocation = true;
        }
        if(sorf){
            showLocation = true;
        }
        if(showLocation){
            l.add(DirectoryRepository.LOCATION_FIELD);
        }

        adjuster.adjustPropertyFields(l);

        return l;
    }

    /**
     * Depth-first search for the service wrapping exactly this repository, compared by identity.
     * It starts at root and returns null if no descendant matches. Every child is cast to
     * LocalDatabaseService.
     */
    public static LocalDatabaseService findServiceForRepository(Repository repository, LocalDatabaseService root) {
        if (root.getRepository() == repository) {
            return root;
        }

        List<SharedDatabase> children = root.getChildServices();
        for (SharedDatabase child : children) {
            LocalDatabaseService toReturn = findServiceForRepository(repository, (LocalDatabaseService) child);
            if (toReturn != null) {
                return toReturn;
            }
        }
        return null;
    }

    /**
     * Stores the document in this folder and returns the document the repository gives back.
     * Repository failures become DocumentRetrieverException with the same message.
     */
    public AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument newDocument, ProgressListener progress) throws DocumentRetrieverException {
        try {
            return repository.addDocument(newDocument);
        } catch (RepositoryException e) {
            throw new DocumentRetrieverException(e, e.getMessage(), false);
        }
    }

    /**
     * Moves a document from the folder that currently holds it. An unknown URN throws, and a
     * document already in this folder returns false without moving.
     */
    public boolean moveDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentRetrieverException {
        try {
            URN urn = document.getURN();
            Repository sourceRepository = repository.getDocumentLocation(urn);
            if (sourceRepository == null) {
                throw new DocumentRetrieverException("document with URN '" + urn + "' is not in the local database", false);
            }
            if(sourceRepository == repository) return false; //The document is already in the given repository
            
            sourceRepository.moveDocument(document, repository);
            return true;
        } catch (RepositoryException e) {
            throw new DocumentRetrieverException(e, e.getMessage(), false);
        }
    }

    public void removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentRetrieverException {
        try {
            repository.removeDocument(document);
        } catch (RepositoryException e) {
            throw new DocumentRetrieverException(e, e.getMessage(), false);
        }
    }

    /**
     * The result of createFolder is ignored. The returned value is whatever child has that name,
     * so an existing folder of the same name is returned as well.
     */
    public WritableDatabaseService createChildDatabaseService(String newServiceName) throws DocumentRetrieverException {
        createFolder(newServiceName);
        return getChildService(newServiceName);
    }

    public String getIndexData(AnnotatedPluginDocument document) {
        return repository.getIndexData((AnnotatedDocument)document);
    }

    /**
     * Clears the cached icon so the next getIcons call includes the new overlay, then tells the
     * panel if initialize has run.
     */
    public void addOverlayIcons(Icons overlayIcon) {
        cachedIcons = null;
        overlayIcons.add(overlayIcon);
        if(serviceListener != null) {
            serviceListener.iconsChanged();
        }
    }

    /**
     * Removes one matching overlay and clears the cache in the same way as addOverlayIcons.
     */
    public void removeOverlayIcons(Icons overlayIcon) {
        cachedIcons = null;
        overlayIcons.remove(overlayIcon);
        if(serviceListener != null) {
            serviceListener.iconsChanged();
        }
    }

    /**
     * Only stores the flag. Labels and action states pick it up the next time they are built.
     */
    public void setAllowChangingFolderProperties(boolean allowChangingFolderProperties) {
        this.allowChangingFolderProperties = allowChangingFolderProperties;
    }

    /**
     * Only an unlocked folder can move, and only to another local folder that its repository
     * accepts as a destination.
     */
    public boolean canMoveTo(WritableDatabaseService other) {
        if (!allowChangingFolderProperties) {
            return false;
        }
        if (!(other instanceof LocalDatabaseService)) {
            return false;
        }
        LocalDatabaseService destination = (LocalDatabaseService) other;
        return getRepository().canMoveRepository(destination.getRepository());
    }

    /**
     * Moves the repository, then detaches this service from its old parent. Rebuilding the
     * destination's children creates a new service for the moved folder. Non-local destinations
     * are ignored silently.
     */
    public void moveTo(WritableDatabaseService other) throws DocumentRetrieverException {
        if (!(other instanceof LocalDatabaseService)) {
            return;
        }
        LocalDatabaseService destination = (LocalDatabaseService) other;
        try {
            getRepository().moveRepository(destination.getRepository());
            parent.removeChild(this);
            destination.refreshChildServices();
        } catch (RepositoryException ex) {
            // The repository failure is printed and then rethrown as a DocumentRetrieverException
            // that keeps only its message.
            ex.printStackTrace();
            throw new DocumentRetrieverException(ex.getMessage(), false);
        }
    }

    // Static accessors used by the anonymous inner classes


    public static GeneiousServiceListener getServiceListener(LocalDatabaseService instance) {
        return instance.serviceListener;
    }

    public static List getDatabaseServiceListenersOf(LocalDatabaseService instance) {
        return instance.getDatabaseServiceListeners();
    }

    /**
     * Exposes the folder's DirectoryRepository to the anonymous action and listener classes.
     */
    public static DirectoryRepository getFolderRepository(LocalDatabaseService instance) {
        return instance.repository;
    }

    public static void applyLocationToMap(LocalDatabaseService instance, Map m, String name, boolean includeChildren) {
        instance.addLocationToMap(m, name, includeChildren);
    }

    /**
     * Delegates to the refresh method inherited from SharedDatabase.
     */
    public static void reloadService(LocalDatabaseService instance) {
        instance.refresh();
    }

    /**
     * Returns the parent service, which is null for the root.
     */
    public static SharedDatabase parentOf(LocalDatabaseService instance) {
        return instance.parent;
    }


    public static SharedDatabase getParentDatabase(LocalDatabaseService instance) {
        return instance.parent;
    }
}
