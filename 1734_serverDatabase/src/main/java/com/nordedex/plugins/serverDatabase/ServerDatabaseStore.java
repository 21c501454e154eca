package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An interface to interact with a particular database e.g. to fetch or store documents in the database.
 */
public interface ServerDatabaseStore {

    /**
     * Drops any locally cached data so that later reads go back to the database.
     */
    void flushCache();

    /**
     * Get a property from the meta-data
     *
     * @return a string for the property associated with the name
     */
    String getMetaData2(String name) throws DatabaseServiceException;

    /**
     * Put a property in the meta-data.
     *
     * @param key The key to use
     * @param value The value for the key.
     * @throws DatabaseServiceException if there was a problem communicating with the database.
     */
    void setMetaData(String key, String value) throws DatabaseServiceException;

    /**
     * Hands the given DocumentResolver to the store for the folder with the given id.
     */
    void applyOption(SearchIndexer.DocumentResolver loader, int folderId);

    /**
     * Gets the name of the database this store is connected to
     *
     * @return The name of the database this store is connected to
     */
    String getDatabaseName();

    void disconnect();

    /**
     * May throw SQLException directly as well as DatabaseServiceException, so callers must handle
     * both.
     */
    void upgradeSchema() throws DatabaseServiceException, SQLException;

    /**
     * Creates a folder.
     *
     * @param name        folder name
     * @return the newly created folder
     * @throws DatabaseServiceException if something went wrong.
     */
    FolderRecord createFolder(int portalId, String name, int userId,
                              boolean deleted, boolean dummy, int queryFolderId) throws DatabaseServiceException;

    void moveFolder(int folderId, int newParentId, int loggedInUser) throws DatabaseServiceException;

    /**
     * Fills urnsByFolderId with the visible URNs, grouped by folder. Throws IncorrectRoleException
     * when the caller's role does not allow the check.
     */
    DeletionSummary getVisibleDocuments(int folderId, int onlyCheckGroup, Map<Integer, Set<URN>> urnsByFolderId) throws IncorrectRoleException, DatabaseServiceException;

    
    void renameFolder(int folderId, String newName) throws DatabaseServiceException;

    List<FolderRecord> getFolders(int login) throws DatabaseServiceException;

    /**
     * Returns the modified timestamp of the updated record.
     */
    Timestamp updateDocument(int folderId, int xmlDocumentId, URN urn, ProgressListener progressListener) throws DatabaseServiceException;

    DeletionSummary getDocumentRecord(int folderId, URN urn) throws DatabaseServiceException;

    /**
     * allowDuplicates controls whether a document whose URN is already stored may be saved again.
     * login identifies the acting user.
     */
    SaveResult queryDocuments(int folderId, DocumentSaveData saveData, boolean allowDuplicates, ProgressListener progressListener, int login) throws DatabaseServiceException;

    List<RetrievedDocument> fetchDocuments(List<URN> urns, int login, Cancelable cancelable) throws DatabaseServiceException;

    /**
     * Saves a document into the given folder.
     *
     * @param urn             the urn of the document
     * @param xmlFilesToSave  the content of the xml files to save with this document
     * @param folderId        the folderId to put the document into
     * @param metadata        the metadata string
     * @param progressListener can be used to stop the save and also indicate progress
     * @return the modified date of the saved document
     * @throws DatabaseServiceException if the database had an exceptional condition
     */
    Timestamp saveDocument(URN urn, Map<String, ElementProvider> xmlFilesToSave, int folderId, String metadata, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Load the secondary XML elements for the given urn.
     *
     * @param urn The urn for which to fetch the elements
     * @param optionalElements The names of the elements to fetch.
     * @return an object containing the fetched element data by name
     */
    AdditionalXmlResult<String, FileData> fetchXmlElements(URN urn, List<String> optionalElements, ProgressListener listener, int login, String editSecondaryUrl) throws DatabaseServiceException;

    /**
     * Lists the ids of the XmlDocuments.
     *
     * @return list of Strings that identify a document.
     */
    List<String> listDocumentIds(ProgressListener pl, int login, String editSecondaryUrl) throws DatabaseServiceException;

    String getServerVersion() throws DatabaseServiceException;

    /**
     * Saves an xml document to the database.
     *
     * @param owningId The id of the folder to assign ownership to this element to.
     * @param element  The xml of the element.
     * @param title    A title for this element
     * @return The modified time on the database record for the xmldocument that was stored.
     * @throws DatabaseServiceException If an exception occurred whilst saving
     */
    Timestamp saveElement(int owningId, Element element, String title) throws DatabaseServiceException;

    Timestamp saveXmlElement(int folderId, String xmlString, Element additionalElement, ProgressListener progressListener) throws DatabaseServiceException;

    String[] getFieldNames(int login) throws DatabaseServiceException;

    /**
     * Opens the named file that belongs to fileId. The caller owns the returned stream and must
     * close it.
     */
    InputStream openDocumentStream(int fileId, String fileName) throws DatabaseServiceException;

    URN getUrn(int id) throws DatabaseServiceException;

    boolean hasMetaData(int key, String field) throws DatabaseServiceException;

    void deleteDocument(int folderId, URN urn, ProgressListener p) throws DatabaseServiceException;

    int getDocumentCount() throws DatabaseServiceException;

    /**
     * Overwrites the existing record documentId in place with saveData, rather than adding a new
     * record.
     */
    Timestamp replaceDocument(int folderId, int documentId, DocumentSaveData saveData, ProgressListener progressListener, int login) throws DatabaseServiceException;

    Map<Integer, List<URN>> groupUrnsByFolder(List<URN> deletedUrns) throws DatabaseServiceException;

    /**
     * Reloads meta-data backed settings and notifies serviceData when any of them changed.
     */
    void refreshService(ServerDatabaseService serviceData) throws DatabaseServiceException;

    boolean isAddRemoveGroupsEnabled() throws DatabaseServiceException;
    void setAddRemoveGroupsEnabled(boolean addRemoveGroupsEnabled) throws DatabaseServiceException;

    /**
     * Defines the (DSP) folder group that new folders should belong to
     * @see ServerDatabaseService.NewFolderGroupOption
     *
     * @return one of the valid options in ServerDatabaseService.
     */
    ServerDatabaseService.NewFolderGroupOption getNewFolderGroupOption() throws DatabaseServiceException;

    void setNewFolderGroupOption(ServerDatabaseService.NewFolderGroupOption value) throws DatabaseServiceException;

    boolean isStoreInRootEnabled();
    void setStoreInRootEnabled(boolean storeInRootEnabled) throws DatabaseServiceException;

    /**
     * Read-only state comes from the store's lock check. In AbstractServerDatabaseStore it stays
     * read-only once set.
     */
    boolean isReadOnly();

    boolean isConnected();

    /**
     * Returns the folder with the given name.
     *
     * @param rootFolderName The name of the folder to be located in the root
     * @param folderShouldBeHidden is the folder hidden?
     * @param login The login to assign the folder to
     * @return the FolderRecord of the folder
     * @throws DatabaseServiceException
     */
    public FolderRecord getRootFolder(String rootFolderName, boolean folderShouldBeHidden, int login) throws DatabaseServiceException;

    /**
     * lastChangeTime is a cut-off; only changes to folders in groupId after that time are
     * returned.
     */
    List<FolderDetails> getChangesSince(int groupId, long lastChangeTime) throws DatabaseServiceException;
    public List<AdditionalXmlRecord> listChildren(int folderId, int queryGroupId) throws DatabaseServiceException;

    public List<ServerUserRecord> getPermissions(int recordId) throws DatabaseServiceException;
    public List<ServerUserRecord> getAllPermissions() throws DatabaseServiceException;

    public FolderNode getFolderInfo(int folderId) throws DatabaseServiceException;

    /**
     * Results are keyed by the ids passed in, so an id may be absent when nothing is found for it.
     */
    Map<Integer, Integer> getDocumentCounts(Collection<Integer> ids) throws DatabaseServiceException;
    Map<Integer, Integer> getFolderCounts(Collection<Integer> ids,int groupId) throws DatabaseServiceException;

    /**
     * Returns null when no record matches. PluginDocumentXmlProvider turns a null into an
     * IOException.
     */
    public FileData getElementByDocumentId(Integer id) throws DatabaseServiceException;
    public FileData getElementByUrn(String urnStr) throws DatabaseServiceException;

    AdminDatabaseService getDatabaseConnection();

    /**
     * Returns the subset of the given idsToTest list that exists.
     *
     * @param idsToTest List of Ids that you want to test for existence
     * @return the ids from the given idsToTest list that do actually exist.
     */
    List<Integer> getExistingIds(List<Integer> idsToTest) throws DatabaseServiceException;

    FileData getElementRecord(int xmlId) throws DatabaseServiceException;

    String[] getGroupNames() throws DatabaseServiceException;

    int getRoleId(Integer login) throws DatabaseServiceException;

    List<URN> searchDocuments(List<Integer> docFolders, URN[] docURNs, Query generalQuery, Cancelable cancelable) throws DatabaseServiceException;

    Map<String, String> getProperties() throws DatabaseServiceException;
}
