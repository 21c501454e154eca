/*
 * Presents the folders of a local document repository as a tree of writable database services, one
 * LocalDatabaseService per folder record. The public constructor builds the root: it opens the
 * repository and creates a separate search-results service. Each child constructor copies the
 * root's repository, root and search-results references from its parent. After construction,
 * initialize must run before loadChildServices and folder removal, because those report through
 * the stored service listener. Initialisation loads child folders as new services and then marks
 * the service initialised, which createFolder waits on. Document, search, hidden-element and
 * folder operations delegate to the LocalRepositoryAccess node and rethrow RepositoryException as
 * DatabaseServiceException.
 */
package com.nordedex.plugins.local;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.CallSoon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

class LocalDatabaseService extends WritableDatabaseService {

  /**
   * The repository folder this service stands for; the constructor registers this service on it
   * with setService, so getDocumentLocation can map a folder back to its service.
   */
  private LocalRepositoryAccess localFolder = null;

  /**
   * False only for the root built by the public constructor; every child, hidden and
   * search-results service passes true. Only the root finishes repository initialisation in
   * initialize and closes the folder in _shutdown.
   */
  private final boolean ownsRepository;
  /**
   * Set by initialize; stays null until then, so loadChildServices, removeChildFolder and the
   * license listener cannot report through it before initialize has run.
   */
  private GeneiousServiceListener serviceListener;
  private LocalRepositoryAccess repository;
  /**
   * Points to itself on the root and to the root on every descendant; hidden folders and shutdown
   * are routed through it.
   */
  private LocalDatabaseService rootService;
  /**
   * While the root constructor builds this service, the root's field is still unset, so the
   * search-results service's own copy of this field stays null.
   */
  private LocalDatabaseService searchResultsService;

  /**
   * Any license type change makes the tree redraw icons, as long as initialize has already
   * supplied a listener.
   */
  private final SimpleListener licenseListener = new SimpleListener() {
    public void objectChanged() {
      if(serviceListener != null) {
          serviceListener.iconsChanged();
      }
    }
  };

  /**
   * Creates the root service of the local database using the given root folder name.
   */
  public LocalDatabaseService(String rootFolderName) {
    // A null parent selects the root branch; false marks this service as the root, and
    // "LocalDocuments" becomes the unique id shared by all its ordinary descendants.
    this(null, null, false, rootFolderName, "LocalDocuments");
  }

    public LocalDatabaseService getSearchResultsService() {
        return searchResultsService;
    }

    /**
     * Root when parent is null: opens the repository and takes its root node, ignoring the node
     * argument. Otherwise shares the parent's repository, root and search-results service and
     * wraps the given node.
     */
    private LocalDatabaseService(LocalDatabaseService parent, RepositoryNode node,
                                 boolean ownsRepository, String rootFolderName, String rootUniqueId) {
    this.rootUniqueId = rootUniqueId;
    if(parent == null) {
      try {
        rootService = this;
        repository = RepositoryManager.openRepository(rootFolderName);
        node = repository.getRootNode();
        // The search-results service is built with this root as parent, so it copies this root's
        // repository and rootService but gets its own unique id, "SearchResults".
        searchResultsService = new LocalDatabaseService(this, ((LocalRepositoryAccess)node).getSearchResultsFolder(), true, null, "SearchResults");
      }
      catch (RepositoryException e) {
        ErrorUtilities.displayExceptionMessage("Failed to initialise Local Documents", e);
        repository = null;
      }
    }
    else {
      rootService = parent.rootService;
      repository = parent.repository;
      searchResultsService = parent.searchResultsService;
    }
    this.ownsRepository = ownsRepository;
    localFolder = (LocalRepositoryAccess)node;
    localFolder.setService(this);
    License.addLicenseTypeChangeListener(licenseListener);
    // fieldsListener is a field initializer, and those run before the constructor body, so it is
    // already non-null here even though it is declared further down.
    node.addFieldsListener(fieldsListener);
  }

  public boolean isBrowsable() {
    return true;
  }

  /**
   * Synchronized so concurrent calls, from initialize, createFolder, moveTo or a CHILD_CREATED
   * event, cannot both see a folder as missing and create two services for it.
   */
  public synchronized void loadChildServices() throws RepositoryException {
    if( localFolder == null) {
        return;
    }
      for (String folderName : localFolder.getChildFolderNames()) {
        FolderRecord rec = localFolder.getChildFolder(folderName);
        boolean exists = false;
        // Existing services are matched by identity of their folder record, so this relies on
        // getChildFolder returning the same record object for an already loaded folder.
        for (GeneiousService s : getChildServices()) if (((LocalDatabaseService)s).getLocalFolder() == rec) {
            exists = true;
        }
        if (!exists){
          LocalDatabaseService newService = new LocalDatabaseService(this, rec, true, null, rootUniqueId);
          // The new service becomes visible only through the listener, so initialize must already
          // have set serviceListener.
          serviceListener.childServiceAdded(newService);
        }
      }
  }

  public LocalRepositoryAccess getLocalFolder() {
    return localFolder;
  }

  public QueryField[] getSearchFields() {
    return localFolder.getSearchFields();
  }

  /**
   * Any change to the node's searchable fields is passed on to every database service listener as
   * fieldsChanged.
   */
  SimpleListener fieldsListener = new SimpleListener() {

    public void objectChanged() {
      for (DatabaseServiceListener l : getDatabaseServiceListeners()) l.fieldsChanged();
    }
  };

  public void _retrieve(Query query, RetrieveCallback callback, URN[] matchingURNs) throws DatabaseServiceException {
    // Both hooks are empty, so retrieved documents keep their properties and property field list
    // unchanged.
    SearchResultPropertiesAdjuster adjuster = new SearchResultPropertiesAdjuster() {
      public void adjustProperties(AnnotatedPluginDocument doc, Map<String, Object> properties) {
      }

      public void adjustPropertyFields(List<DocumentField> searchResultPropertyFields) {
      }
    };
    // Columns and sort order are sent to the callback before any document is retrieved.
    callback.setPropertyFields(getResultPropertyFields(query), getDefaultSortField(query));

    localFolder.retrieve(query, callback, matchingURNs, adjuster);
  }

  /**
   * With ownLabel true the counts cover this folder only, because includeChildren is passed as
   * !ownLabel. For example, 12 documents with 3 unread gives "Name (12, <b>3 unread</b>)". With no
   * unread documents it is just "Name (12)", and the whole label is italic when folder properties
   * cannot be changed.
   */
  public String getServiceTreeLabel(boolean ownLabel, boolean includeCount) {
    String name = localFolder.getName();

    if(!includeCount) return name;
    
    int unread = localFolder.getUnreadCount(!ownLabel);
    int total = localFolder.getDocumentCount(!ownLabel);
    name += " (";
    name += total;
    if(unread > 0) {
      name += ", ";
      name += "<b>";
      name += unread;
      name += " unread";
      name += "</b>";
    }
    name += ")";
    if(!allowChangingFolderProperties()) {
      name = "<i>" + name + "</i>";
    }

    return name;
  }

  /**
   * @return true if the root of this database is the searches folder
   */
  private boolean isUnderSearches() {
    // Checks the folder of the database root, not this folder; the cast assumes the root is also a
    // LocalDatabaseService.
    return ((LocalDatabaseService) getDatabaseRoot()).localFolder.isSearchesFolder();
  }

  public String getName() {
    if (localFolder.isSearchesFolder()) {
        return "Searches";
    }
    // The searches root itself is "Searches", folders below it are "Search: name", and all other
    // folders are "Folder: name".
    return (isUnderSearches() ? "Search: " : "Folder: ") + getLocalFolder().getName();
  }

  public String getDescription() {
    String localFolderName = getLocalFolder().getName();
    if (localFolder.isSearchesFolder()) {
      return "New searches are saved here";
    }
    if (isUnderSearches()) {
        return "Search results from " + localFolderName;
    }
    return localFolderName + " folder for storing your documents." ;
  }

  public String _getHelp() {
    StringBuilder result = new StringBuilder();
    // The mouse gesture named in the help text changes on macOS.
    String searchFolderText = "Searches are not deleted automatically but it is recommended that you save any searches you wish to keep by moving or dragging the search folder to your local folders." +
            "<br><br>All the searches which have not been saved to the local folders can be deleted by " + (SystemUtilities.isMac() ? "holding ctrl and clicking " : "right-clicking ") + "on the \"Searches\" root folder and selecting \"Delete all searches\".";
    if(localFolder.isSearchesFolder()) {
      result.append("New searches are saved in a new folder below this one.<br><br>");
      result.append(searchFolderText);
    }
    else if(isUnderSearches()) {
      result.append("This folder contains the results from a search of a public database or sequence database.<br><br>");
      result.append(searchFolderText);
    }
    else {
      result.append("This folder is part of your ");
      result.append("Local Documents");
      result.append(" service. This service is used for the permanent local storage of documents that you have:<br><br>");
      result.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
      result.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
      result.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
      result.append("<br>You can copy documents from an external database to a local folder ");
      result.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
      result.append("You can also drag documents directly from the document table to the desired folder.");
      result.append("<br><br>");
      result.append("Local folders can be created, deleted, renamed and moved by ");
      result.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
      result.append(" on the appropriate folder in the Sources panel.");
      result.append("<br><br>");
      // The section on sharing folders is added only for the pro license.
      if (License.isProVersion()) {
          result.append(SystemUtilities.isMac() ? "Hold ctrl and click" : "Right-click").append(" on this folder and select 'Share Folder' to allow ");
          result.append("your contacts to search it over the Collaboration service.<br><br>");
          
          result.append("If you share a folder, its sub-folders are always also shared. Any ");
          result.append("folders you share can be searched by all your online contacts.");
          result.append("<br><br>");
      }
    }

    return result.toString();
  }


  /**
   * Uses a plain folder icon, with the search icon overlaid on the searches root or on a folder
   * that has a folder view document. The folder view is checked only after initialisation, and a
   * lookup failure just leaves that overlay out.
   */
  public Icons _getIcons() {

      Icons folderOverlayIcons = null;
      if (localFolder.isSearchesFolder()) {
          folderOverlayIcons = StandardIcons.search.getIcons();
      }
      try{
          if(initialised  && null != getFolderViewDocument()){
              folderOverlayIcons = StandardIcons.search.getIcons();
          }
      }catch(DatabaseServiceException e){
      }
      Icons parentIcons = StandardIcons.folder.getIcons();
      if (folderOverlayIcons != null) {
          parentIcons = new OverlayIcons(parentIcons, folderOverlayIcons);
      }
      return parentIcons;
  }

  public String getFolderName() {
    return localFolder.getName();
  }

  private String rootUniqueId;
  
  protected String getRootUniqueId() {
    return rootUniqueId;
  }

  public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
    ArrayList<GeneiousAction> result = new ArrayList<GeneiousAction>();
    // Only the searches root offers an action, "Delete all searches"; other folders return an
    // empty list.
    if (localFolder.isSearchesFolder()) {
      GeneiousAction deleteAllAction = new GeneiousAction("Delete all searches") {
        public void actionPerformed(ActionEvent e) {

          // The runnable cannot throw a checked exception, so the first failure is stored here and
          // reported once the DelayDialog constructor has returned.
          final AtomicReference<DatabaseServiceException> ex = new AtomicReference<DatabaseServiceException>();
          Runnable deleteAllSearchFolders = new Runnable() {
            public void run() {
              try {
                // Stops at the first child that fails to delete; children before it stay removed.
                for (GeneiousService child : getChildServices()) {
                  removeChildFolder(((LocalDatabaseService) child).getFolderName());
                }
              }
              catch (DatabaseServiceException e1) {
                e1.printStackTrace();
                ex.set(e1);
              }
            }
          };
          new DelayDialog(GuiUtilities.getMainFrame(), deleteAllSearchFolders, "Deleting all searches", true);
          if(ex.get() != null) {
            ErrorUtilities.displayExceptionMessage("Can't delete all search folders", ex.get());
          }
        }
      };
      deleteAllAction.setInPopupMenu(true);
      // The enabled state is fixed when the action list is built, using the child count at that
      // moment.
      deleteAllAction.setEnabled(getChildServices().size() > 0);
      result.add(deleteAllAction);
    }
    return result;
  }

  /**
   * Must be called once before this service creates or removes child services. Every path,
   * including failure to load children, ends in markInitialised, so callers of
   * waitUntilInitialised do not spin forever.
   */
  public void initialize(final GeneiousServiceListener listener) {
    this.serviceListener = listener;

    final Runnable refreshTreeLabel = new Runnable() {
      public void run() {
        listener.serviceTreeLabelChanged();
      }
    };
    localFolder.addRepositoryListener(new RepositoryListener() {
      public void onChange(RepositoryNode node, ChangeType type) {
        // Every repository change on this folder schedules a tree label refresh, so document
        // counts stay current; only CHILD_CREATED also loads new child services.
        CallSoon.add(refreshTreeLabel);
        try {
          if(type == ChangeType.CHILD_CREATED) {
            loadChildServices();
          }
        }
        catch (RepositoryException e) {
          ErrorUtilities.displayExceptionMessage("An error occurred while loading your local database. It is recommended" +
              "you restart " + Program.name(), e);
        }
      }
    });

    try {
      FolderViewDocument folderViewDocument = getFolderViewDocument();
      if(folderViewDocument != null ){
          // A folder with a folder view document needs the search overlay from _getIcons, so the
          // icons are refreshed once here.
          listener.iconsChanged();
      }

    }catch(DatabaseServiceException e){
    }
    try {
      loadChildServices();
    }
    catch (RepositoryException e) {
      ErrorUtilities.displayExceptionMessage("An error occurred while loading your local database. It is recommended" +
          "you restart " + Program.name(), e);
      // The service is reported as unavailable but still marked initialised, so threads waiting in
      // createFolder are released.
      listener.statusChanged(ServiceStatus.UNAVAILABLE);
      markInitialised();
      return;
    }

    // Only the root finishes initialising the repository, and only after its own children have
    // been loaded.
    if(!ownsRepository) {
      localFolder.finishInitialisation();
    }

    Logs.fine("service " + getName() + " has finished initialising");
    markInitialised();
  }

  public void _shutdown() {

    // Shutting down any service also shuts down the root and the search-results service, unless
    // they have already started shutting down.
    if(rootService != null && !rootService.hasShutdownOrStartedShuttingDown()) rootService.shutdown();
    if(searchResultsService != null && !searchResultsService.hasShutdownOrStartedShuttingDown()) searchResultsService.shutdown();

    // Only the root closes its folder and removes its license listener.
    if(!ownsRepository) {
      localFolder.close();
      License.removeLicenseTypeChangeListener(licenseListener);
    }
  }

  public void renameFolder(String newName) throws DatabaseServiceException {
      boolean success;
      try{
         success = localFolder.rename(newName);
      }catch(RepositoryException e){
          throw new DatabaseServiceException(e.getMessage(), false);
      }
      if(success){
          LocalDatabaseService parentService = (LocalDatabaseService)getParentService();
          // After a successful rename the parent's listener is told that this service was removed.
          parentService.serviceListener.childServiceRemoved(this);
      }  else{
          // A false result from rename is treated as a name clash.
          throw new DatabaseServiceException("Could not rename folder because the name already exists", false);
      }
  }

  /**
   * Returns true only when a new folder was created and its service finished initialising. It
   * returns false for a null or rejected name, an existing child, or a repository failure, and the
   * last two cases also show a dialog. It throws if this service is not yet initialised.
   */
  private boolean createFolder(String name) {
    if(!isInitialised()) throw new RuntimeException("Cannot create a new folder on uninitialized database :" + getUniqueID());

    if (name != null) {
      // Each later check overwrites this message, so the last failing rule wins: "  .zip" reports
      // the .zip rule, not the empty-name rule.
      String errorMessage = FileUtilities.isFileNameAllowed(name);

      if(name.trim().equals("")) errorMessage = "Folder name cannot be empty";

      if(name.toLowerCase().endsWith(".xml")) {
          errorMessage = "Folder name may not end with .xml";
      }
      if(name.toLowerCase().endsWith(".zip")) {
          errorMessage = "Folder name may not end with .zip";
      }
      if (errorMessage != null) {
        Dialogs.showMessageDialog(errorMessage, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
        return false;
      }
      LocalDatabaseService service = (LocalDatabaseService)getChildService(name);
      if (service != null) {
        // An existing child counts as failure, but the call still waits for that child to finish
        // initialising.
        service.waitUntilInitialised();
        return false;
      }
      try {
        localFolder.createChildFolder(name);
        // Loading child services builds the new child's service; its initialize is driven through
        // the listener, and waitUntilInitialised then polls until it completes.
        loadChildServices();
        LocalDatabaseService child = (LocalDatabaseService)getChildService(name);
        child.waitUntilInitialised();
        return true;
      }
      catch (RepositoryException e) {
        ErrorUtilities.displayExceptionMessage("Failed to create folder", e);
        return false;
      }
    }
    return false;
  }

  private synchronized void markInitialised(){
    initialised = true;
  }

  private synchronized boolean isInitialised(){
    return initialised;
  }

  /**
   * Polls every 50 ms with no timeout, so it returns only once initialize on this service has
   * called markInitialised.
   */
  private void waitUntilInitialised() {
    while(!isInitialised()) {
      ThreadUtilities.sleep(50);
    }
  }

  /**
   * Only a "searchType" option other than "Text Search" counts as a search; a missing option or
   * "Text Search" does not.
   */
  private boolean isSearchQuery(Query query) {
    return (query.getExtendedOptionValue("searchType") != null &&
            !query.getExtendedOptionValue("searchType").equals("Text Search"));
  }

  /**
   * A search query sorts by the search result field and a non-browse text query by the text search
   * field. A browse query uses the folder view's default sort field, or null when there is no
   * folder view.
   */
  public DocumentField getDefaultSortField(Query query) {
    if(isSearchQuery(query)) return LocalFields.SEARCH_RESULT_FIELD;
    if(!query.isBrowse()) return LocalFields.TEXT_SEARCH_RESULT_FIELD;
    FolderViewDocument folderViewDocument = localFolder.getFolderViewDocument();
    if(folderViewDocument != null ){
        return folderViewDocument.getFolderView().getDefaultSortingField();

    }
    return null;
  }

  /**
   * The list holds the query's result field first, then the inaccessible flag if the query needs
   * it, then the folder view's fields. For example, a browse that includes inaccessible documents
   * under a folder view of name and size yields inaccessible, name, size.
   */
  private List<DocumentField> getResultPropertyFields(Query query) {
    List<DocumentField> fields = new ArrayList<DocumentField>();
    if(isSearchQuery(query)) fields.add(LocalFields.SEARCH_RESULT_FIELD);
    else if(!query.isBrowse()) fields.add(LocalFields.TEXT_SEARCH_RESULT_FIELD);

    boolean includeInaccessible = false;
    if(localFolder.includesInaccessible(query)) {
      includeInaccessible = true;
    }

    if(includeInaccessible) fields.add(LocalRepositoryAccess.INACCESSIBLE_FIELD);
    FolderViewDocument folderViewDocument = localFolder.getFolderViewDocument();
    if(folderViewDocument != null) {
        Set<String> propertyFieldCodes = new HashSet<String>();
        // collect the codes of the fields already added so the folder view doesn't duplicate them
        for (DocumentField documentField : fields) {
            propertyFieldCodes.add(documentField.getCode());
        }
        for (DocumentField documentField : folderViewDocument.getFolderView().getPropertyFields()) {
            if (!propertyFieldCodes.contains(documentField.getCode())) {
                fields.add(documentField);
            }
        }
    }
    return fields;
  }

  /**
   * Repository failures are rethrown with their message and cause kept.
   */
  public AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
    try {
      return localFolder.addDocumentCopy(document, progress);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, e.getMessage(), false);
    }
  }

  public boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
    try {
      URN urn = document.getURN();
      // The URN is looked up through this folder's node; a null result means the document is not
      // in the local database and is an error.
      RepositoryNode node = localFolder.findFolderContaining(urn);
      if(node == null) {
        throw new DatabaseServiceException("document with URN '" + urn + "' is not in the local database", false);
      }
      // A document already in this folder is not moved, and false is returned.
      if(node == localFolder) {
        return false;
      }
      node.moveDocument(document, localFolder);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, e.getMessage(), false);
    }
    return true;
  }

  public void _removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
    // The test flag adds a one-second delay before removal.
    if(PrivateApiUtilities.testingDelayedShowingFolderViews) {
        ThreadUtilities.sleep(1000);
    }
    try {
      localFolder.removeDocument(document);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, e.getMessage(), false);
    }
  }

  /**
   * The result of createFolder is not checked. The returned child is whatever has that name
   * afterwards: a new folder, an existing one, or null if creation failed.
   */
  public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
    createFolder(name);
    return getChildService(name);
  }
  
  /**
   * A move is refused for folders with fixed properties, for targets that are not local services,
   * and for targets that already have a child with this folder's name. Otherwise the repository
   * node decides.
   */
  public boolean canMoveTo(WritableDatabaseService newParentService) {
    if(!allowChangingFolderProperties()) return false;
    
    if(!(newParentService instanceof LocalDatabaseService)) {
      return false;
    }

    // Don't allow move if we already have child with the same name in target
    if (newParentService.getChildService(getFolderName()) != null) return false;

    LocalDatabaseService lnewParentService = (LocalDatabaseService)newParentService;
    return getLocalFolder().canMoveTo(lnewParentService.getLocalFolder());
  }

  public void moveTo(WritableDatabaseService newParentService) throws DatabaseServiceException {
    // A target that is not a local service is ignored without error.
    if(!(newParentService instanceof LocalDatabaseService)) {
      return;
    }

    LocalDatabaseService lnewParentService = (LocalDatabaseService)newParentService;
    try {
      getLocalFolder().moveTo(lnewParentService.getLocalFolder());
      LocalDatabaseService parentService = (LocalDatabaseService)getParentService();
      // The old parent drops this service, and the new parent reloads its children; no service
      // there matches the moved record, so a new service is created for it.
      parentService.serviceListener.childServiceRemoved(this);
      lnewParentService.loadChildServices();
    }
    catch (RepositoryException e) {
      e.printStackTrace();
      throw new DatabaseServiceException(e.getMessage(), false);
    }
  }

  /**
   * Used only on the root, where it caches one service per hidden folder name so repeated lookups
   * return the same instance; access is synchronized on the map.
   */
  private final Map<String, LocalDatabaseService> hiddenFolders = new HashMap<String, LocalDatabaseService>();

  public WritableDatabaseService _getHiddenFolder(String name, boolean creatNewIfNecessary) throws DatabaseServiceException {
    if(this != rootService) {
      // Hidden folders always live under the root, so calls on any other service are passed to the
      // root.
      return rootService.getHiddenFolder(name, creatNewIfNecessary);
    }
    synchronized(hiddenFolders) {
      LocalDatabaseService hiddenFolder = hiddenFolders.get(name);
      if(hiddenFolder == null) {
        try {
          RepositoryNode folder = localFolder.getHiddenFolder(name);
          // Hidden folder services are built with the root as parent but are never reported to the
          // service listener, so they stay out of the visible tree.
          hiddenFolder = new LocalDatabaseService(this, folder, true, null, rootUniqueId);
          hiddenFolders.put(name, hiddenFolder);
        }
        catch (RepositoryException e) {
          throw new DatabaseServiceException(e, "", false);
        }
      }
      return hiddenFolder;
    }
  }

  public String[] getHiddenFolderNames() throws DatabaseServiceException {
    try {
      return localFolder.getHiddenFolderNames();
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }
  }

  /**
   * The element is checked for null before the repository is touched; the returned string comes
   * from the folder node's addHiddenElement.
   */
  public String addHiddenElement(Element newElement, ProgressListener progress) throws DatabaseServiceException {
    if(newElement == null) {
        throw new NullPointerException("addHiddenElement requires a non-null newElement");
    }
    try {
      return localFolder.addHiddenElement(newElement, progress);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }
  }

  public void addHiddenElement(String elementName, Element newElement, ProgressListener progress) throws DatabaseServiceException {
    if(elementName == null) {
        throw new NullPointerException("addHiddenElement requires a non-null name");
    }
    if(newElement == null) {
        throw new NullPointerException("addHiddenElement requires a non-null newElement");
    }
    try {
      localFolder.addHiddenElement(elementName, newElement, progress);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }

  }

  /**
   * Repository failures in this and the other hidden-element methods are rethrown with an empty
   * message, with the cause kept.
   */
  public Element getHiddenElement(String name, ProgressListener progress) throws DatabaseServiceException {
    if(name == null) {
        throw new NullPointerException("getHiddenElement requires a non-null elementName");
    }
    try {
      return localFolder.getHiddenElement(name, progress);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }
  }

  public String[] getHiddenElementNames() throws DatabaseServiceException {
    try {
      return localFolder.getHiddenElementNames();
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }
  }

  public void updateHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
    if(name == null) {
        throw new NullPointerException("updateHiddenElement requires a non-null name");
    }
    if(newElement == null) {
        throw new NullPointerException("updateHiddenElement requires a non-null newElement");
    }
    try {
      localFolder.updateHiddenElement(name, newElement, progress);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }
  }

  public void removeHiddenElement(String name) throws DatabaseServiceException {
    if(name == null) {
        throw new NullPointerException("removeHiddenElement requires a non-null name");
    }
    try {
      localFolder.removeHiddenElement(name);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }
  }

  public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
    try {
      return localFolder.containsDocument(urn);
    }
    catch (RepositoryException e) {
      throw new DatabaseServiceException(e, "", false);
    }
  }

  /**
   * Returns null when the URN is not found or when the containing folder has no service attached
   * to it.
   */
  public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
    LocalRepositoryAccess record = (LocalRepositoryAccess) localFolder.findFolderContaining(urn);
    if(record == null) return null;
    if(!record.hasService()) return null;
    return record.getService();
  }

  public void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
    // One empty map is passed as the properties for every document added.
    Map<String, Object> signal = new HashMap<String, Object>();
    for (URN urn : urns) {
      try {
        AnnotatedPluginDocument docRecord = localFolder.getDocument(urn);
        // URNs with no matching document are skipped; the first repository failure aborts the
        // rest.
        if(docRecord != null) callback.add(docRecord, signal);
      }
      catch (RepositoryException e) {
        throw new DatabaseServiceException(e, "", false);
      }
    }
  }

  /**
   * Written and read only through the synchronized markInitialised and isInitialised, except for a
   * direct read in _getIcons.
   */
  private boolean initialised = false;

  /**
   * Blocks until the indexing of all documents is complete.
   */
   public void waitForSearchIndexingToComplete() {
      long start = Logs.start();
      boolean unindexedWarningShown = false;
       long lastPrint = System.currentTimeMillis();
      // An invalid index is rebuilt at once only when running from a distribution; otherwise the
      // loop below keeps waiting on it.
      if (!localFolder.isSearchIndexValid()) {
          if (Program.isRunningFromADistribution()) {
              Logs.warning("Search index was invalid. Rebuilding search index now...");
              localFolder.rebuildSearchIndex();
          } else {
              Logs.warning("Running from dev - not rebuilding search index immediately (like would be done in a distribution) to avoid slowing down developers who regularly have Geneious crash and invalidate their search index.");
          }

      }
      do {
          int remaining = localFolder.getUnindexedDocumentCount();
          // Completion requires both no unindexed documents left and a valid index, so a count of
          // zero alone does not end the wait while the index is flagged invalid.
          if (remaining <= 0 && localFolder.isSearchIndexValid() /* Make sure we weren't signalled that the index was invalid*/) {
              Logs.duration(start, 1000, " index documents");
              return;
          }
          ThreadUtilities.sleep(100);
          if (localFolder.isSearchIndexValid()) {
              // Progress is logged at most once every 2 seconds while the index is valid.
              if (System.currentTimeMillis() > lastPrint + 2000) {
                  lastPrint = System.currentTimeMillis();
                  Logs.temp(1, "waiting for indexing to complete. " + localFolder.getUnindexedDocumentCount() + " left ...");
              }
          } else if (!unindexedWarningShown) {
              // Frame 1 is the caller of this method, which the one-time warning links to.
              StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
              Logs.warning("Search index is invalid. waitForSearchIndexingToComplete is likely to wait forever or until the user tries a manual search " + Logs.formatAsClickableLinkInIntelliJ(stackTraceElement));
              unindexedWarningShown = true;
          }
      } while (!hasShutdownOrStartedShuttingDown());
  }

  /**
   * @param includeChildren - if true documents in descendant folders are included in the return value
   * @return the current number of documents being stored in the folder indicated by this.
   */
  public int getDocumentCount(boolean includeChildren) {
    return localFolder.getDocumentCount(includeChildren);
  }

  public void removeChildFolder(String localFolderName) throws DatabaseServiceException {

    LocalDatabaseService doomedService = (LocalDatabaseService)getChildService(localFolderName);

    // The name is looked up before it is checked for "/", but nothing changes until all three
    // checks have passed.
    if(localFolderName.contains("/")) {
        throw new DatabaseServiceException("Bad folder name: " + localFolderName, false);
    }
    if(doomedService == null){
        throw new DatabaseServiceException("There is no folder called: " + localFolderName, false);
    }

    if(!doomedService.allowChangingFolderProperties()) {
      throw new DatabaseServiceException("That folder may not be deleted: " + localFolderName, false);    
    }
    try{
        // The folder is deleted by its record id, and only after that succeeds is the child
        // service reported removed.
        localFolder.deleteChildFolder(doomedService.getLocalFolder().getId());
        serviceListener.childServiceRemoved(doomedService);                
    }catch (RepositoryException e){
         throw new DatabaseServiceException("Failed to delete folder: " + localFolderName + " ("+e.getMessage()+")", false);    
    }

  }

  @Override
  public boolean saveDocument(AnnotatedPluginDocument document, boolean saveAsNewDocument, ProgressListener progress)
          throws DatabaseServiceException {
      try {
          // The flag is inverted, so saveAsNewDocument false tells the repository to overwrite the
          // existing document. The change event then triggers this folder's repository listener,
          // which refreshes the tree label.
          localFolder.saveDocument(document, !saveAsNewDocument, progress);
          localFolder.fireChange(localFolder, RepositoryListener.ChangeType.CONTENT_CHANGED);
          return true;
      } catch (RepositoryException e) {
        throw new DatabaseServiceException(e, "", false);
      }
  }

  public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument source, ElementProvider properties, AtomicReference<Element> documentProperties)
                                   throws DatabaseServiceException {
    return duplicateDocumentAndDealWithReferencedDocuments(source, properties, documentProperties);
  }

    @Override
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument toCopy, ProgressListener progress) throws DatabaseServiceException {
        return localFolder.addReferencedOnlyDocumentCopy(toCopy, progress);
    }

    public boolean isReadOnly(){
        LocalRepositoryAccess localFolder = getLocalFolder();
        // A folder counts as read-only only when its name is exactly "ReadOnlyFolder"; the local
        // variable shadows the field.
        if(localFolder.getName().equals("ReadOnlyFolder")){
            return true;
        }
        return false;
    }

   public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        // An existing folder is an error here, unlike in createChildFolder.
        if(getChildService(folderName) != null){
            throw new DatabaseServiceException("Folder "+folderName+ " already exists", false);
        }
        createFolder(folderName);
        LocalDatabaseService child = (LocalDatabaseService)getChildService(folderName);
        // createFolder reports invalid names and repository failures only through its boolean and
        // dialogs, so the child is looked up again to detect failure.
        if(child == null){
            throw new DatabaseServiceException("Failed to create folder named "+folderName, false);
        }
        // Progress for storing the folder view document is not reported.
        child.setFolderViewDocument(folderViewDocument, ProgressListener.EMPTY);
        return child;
    }

  public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument, ProgressListener progress) throws DatabaseServiceException {
      try{
          localFolder.setFolderViewDocument(folderViewDocument, progress);
      }catch(RepositoryException e){
         throw new DatabaseServiceException(e, "", false);
      }
      final GeneiousServiceListener listener = getGeneiousServiceListener();
      // The icons are refreshed so the search overlay from _getIcons shows on a folder that now
      // has a folder view document.
      if(null != listener) listener.iconsChanged();
  }



    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException{
        return localFolder.getFolderViewAnnotatedDocument();
    }

    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument toCopy, ProgressListener progress, Map<String, Object> properties) throws DatabaseServiceException {
        // The same test delay as _removeDocument applies before adding the copy.
        if(PrivateApiUtilities.testingDelayedShowingFolderViews) {
            ThreadUtilities.sleep(1000);
        }
         try {
          // The caller's progress listener is not forwarded to the repository;
          // ProgressListener.EMPTY is passed instead.
          return localFolder.addDocumentCopyWithProperties(toCopy, properties, ProgressListener.EMPTY);
        }
        catch (RepositoryException e) {
          throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public Object getLock() {
        // Returns the lock object of the underlying repository folder.
        return localFolder.getLock();
    }
}
