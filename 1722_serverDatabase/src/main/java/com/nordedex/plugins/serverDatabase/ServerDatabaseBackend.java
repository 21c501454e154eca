/*
 * Declares the operations a database backend offers: creating, moving, renaming and reading
 * folders, storing and reading documents and their elements, searching, access checks, metadata
 * properties and service options. Folder data comes back as Folder, FolderTree and FolderUpdate
 * values. Document and folder content comes back as ProgressiveInputStream, which callers can wrap
 * for progress tracking before reading. AbstractServerDatabase implements the option methods by
 * caching values it reads through getMetaDataProperty and writes through setMetaDataProperty, so
 * those two methods are the storage behind the options.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.jdom.Element;

public interface ServerDatabaseBackend {
    public BackendConnectionPool getConnectionPool();

    public String getSchemaName();

    public Folder createFolder(int parentId, String name, int groupId, boolean visible, boolean inSchema, int userId) throws DatabaseServiceException;

    public void moveFolder(int folderId, int destinationFolderId, int userId) throws DatabaseServiceException;

    /**
     * IncorrectRoleException is declared apart from DatabaseServiceException, so callers can
     * handle a role problem on its own. The caller supplies accessMap, keyed by Integer with sets
     * of URNs.
     */
    public AccessInfo getFolderAccess(int folderId, int userId, Map<Integer, Set<URN>> accessMap) throws IncorrectRoleException, DatabaseServiceException;

    public String[] getRoleNames() throws DatabaseServiceException;

    /**
     * @param folderId the id of the folder that you want the children for
     * @return the folders with a parent id of folderId
     * @throws DatabaseServiceException if something goes wrong
     */
    public List<Folder> getChildFolders(int folderId) throws DatabaseServiceException;

    public Folder createRootFolder(String string, boolean useGroups, int userId) throws DatabaseServiceException;

    void renameFolder(int folderId, String newName) throws DatabaseServiceException;

    public Timestamp uploadDocument(int folderId, int i, URN newUrn, ProgressListener progressListener) throws DatabaseServiceException;

    public AccessInfo getDocumentAccess(int folderId, URN urn) throws DatabaseServiceException;

    /**
     * Takes a Cancelable so the caller can stop a long lookup over many URNs.
     */
    public List<SpecialElementData> getSpecialElementData(List<URN> urns, int folderId, Cancelable c) throws DatabaseServiceException;

    public UrnTimestamp fetchDocumentData(int r, DocumentSnapshot d, boolean group,  ProgressListener progressListener, int userId) throws DatabaseServiceException;

    public Timestamp saveDocumentVersion(URN oldUrn, Map<String, ElementProvider> map, int userId, String folderName, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Returns one ProgressiveInputStream per String key in a TimestampedMap; each stream can be
     * given a progress tracker before it is read.
     */
    public TimestampedMap<String, ProgressiveInputStream> queryDocumentMetadata(URN myUrn, List<String> elementNames, ProgressListener progressListener, int userId, String networkName) throws DatabaseServiceException;

    public List<String> listDocumentUrns(ProgressListener progressListener, int userId, String keyword) throws DatabaseServiceException;

    public String getServerVersion() throws DatabaseServiceException;

    public Timestamp saveElement(int folderId, Element element, String elementName) throws DatabaseServiceException;

    public Timestamp saveElementWithProgress(int docId, String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException;

    public String[] getElementNames(int docId) throws DatabaseServiceException;

    /**
     * Returns a plain InputStream, unlike the document and folder stream methods, so no
     * trackProgress hook is available here.
     */
    public InputStream openElementStream(int docId, String elementName) throws DatabaseServiceException;

    public boolean hasElement(int docId, String elementName) throws DatabaseServiceException;

    public URN getFolderUrn(int folderId) throws DatabaseServiceException;

    public void setFolderUrn(int folderId, URN newUrn, ProgressListener progressListener) throws DatabaseServiceException;

    public int getFolderCount() throws DatabaseServiceException;

    /**
     * Saves documents.
     *
     * @param userId id of user saving documents
     * @param progressListener used to report progress and determine if task has been canceled
     */
    public Timestamp saveDocuments(int folderId, int userId, DocumentSnapshot d, ProgressListener progressListener, int priority) throws DatabaseServiceException;

    public Map<Integer, List<URN>> getDocumentFolderIds(List<URN> urns) throws DatabaseServiceException;

    /**
     * The Cancelable lets the caller stop a search that is already running.
     */
    public List<URN> searchDocuments(List<Integer> folderIds, URN[] urns, Query query, Cancelable c) throws DatabaseServiceException;

    public Map<String, String> getMetaDataProperties() throws DatabaseServiceException;

    public Map<Integer, Integer> getParentIdMap(Collection<Integer> documentIds, int userId) throws DatabaseServiceException;

    public Map<Integer, Integer> getParentIds(Collection<Integer> folders) throws DatabaseServiceException;

    /**
     * Results are FolderUpdate values, so callers must handle the hidden flag and a urn that may
     * be null.
     */
    public List<FolderUpdate> listFoldersModifiedSince(final int userId, final long since) throws DatabaseServiceException;

    public List<DocumentTimestamps> getFolderEntries(int folderId, int userId) throws DatabaseServiceException;

    public List<SpecialElement> getHiddenFolders(int userId) throws DatabaseServiceException;

    public List<SpecialElement> getUserGroups() throws DatabaseServiceException;

    /**
     * Returns a FolderTree whose child lists are unmodifiable; walk it through getChildren.
     */
    public FolderTree getFolderTree(int top) throws DatabaseServiceException;

    /**
     * Like the other ProgressiveInputStream methods, the result can be wrapped with trackProgress
     * before the first read, and closing it more than once does nothing after the first close.
     */
    public ProgressiveInputStream getDocumentStream(Integer documentId) throws DatabaseServiceException;

    public ProgressiveInputStream getDocumentStreamByUrn(String urn) throws DatabaseServiceException;

    public List<Integer> filterVisibleFolderIds(List<Integer> folderIds) throws DatabaseServiceException;

    public ProgressiveInputStream getFolderStream(int folderId) throws DatabaseServiceException;

    public void refreshCache();

    /**
     * AbstractServerDatabase reads its options through this method under the names
     * enableAddRemoveGroups, groupForNewFolders and enableStoreInRoot, and treats a null result as
     * each option's default.
     */
    public String getMetaDataProperty(String name) throws DatabaseServiceException;

    /**
     * AbstractServerDatabase calls this on a background thread for two options and directly for
     * the store-in-root option.
     */
    public void setMetaDataProperty(String name, String value) throws DatabaseServiceException;

    public void setPermission(Permissions.Permission permission, int userId);

    void clearCache();
    
    int getUserId(Integer networkId) throws DatabaseServiceException;

    /**
     * In AbstractServerDatabase this returns the cached value without querying, and gives false
     * until the cache is loaded.
     */
    boolean isAddRemoveGroupsEnabled() throws DatabaseServiceException;

    /**
     * The AbstractServerDatabase version returns before the property is written, having already
     * updated its cached value.
     */
    void setAddRemoveGroupsEnabled(boolean enabled) throws DatabaseServiceException;

    /**
     * AbstractServerDatabase gives ONLYME for any stored value other than USER's name.
     */
    ServerDatabaseService.NewFolderGroupOption getNewFolderGroupOption() throws DatabaseServiceException;

    /**
     * In AbstractServerDatabase, as with setAddRemoveGroupsEnabled, the write is asynchronous
     * while the cache changes at once.
     */
    void setNewFolderGroupOption(ServerDatabaseService.NewFolderGroupOption newFolderGroupsOption) throws DatabaseServiceException;

    /**
     * @return true if the database requires migrating
     */
    boolean isMigrationRequired();

    /**
     * Notifies the backend that the given {@link ServerDatabaseService} may have been modified.
     * The backend will refresh any cached properties for the service.
     * @param service service which may have changed. Could be null.
     */
    void notifyServiceChanged(ServerDatabaseService service) throws DatabaseServiceException;

    /**
     * @return false if documents cannot be imported directly to the root of the server
     */
    boolean isStoreInRootEnabled();

    /**
     * AbstractServerDatabase writes "on" or "off" synchronously before updating its cache, so a
     * failed write leaves the cached value unchanged.
     */
    void setStoreInRootEnabled(boolean enabled) throws DatabaseServiceException;

    boolean isReadOnly();
}
