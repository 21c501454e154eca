/*
 * Carries out the server database operations straight over JDBC: folders, documents and their
 * reference counts, per-user additional XML, special elements, folder views, search, counts,
 * metadata and the file-data storage mode. Each public write takes a connection from the shared
 * pool, begins a transaction, locks the rows of the folders it touches through lockFolders in
 * ascending id order, does its work through private helpers and commits; SQL failures are turned
 * into DatabaseServiceException by the exception handler. The helpers take connections from the
 * same pool and expect to be inside the caller's transaction, as the assertions in tryLockFolder,
 * removeDocuments and addDocumentInTransaction show. A document that leaves its folder while
 * others still reference it is moved into the folder named documentsOnlyReferenced, and when its
 * reference count there reaches zero it is deleted, which in turn lowers the counts of what it
 * referenced.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.privateapi.DialogSettings;
import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.ReferencedDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.plugins.serverDatabase.admin.AdminPermissions;
import com.nordedex.utilities.Utils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.input.ReaderInputStream;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

/**
 * A class that implements the Geneious database API directly.
 */
public class DirectAccessor extends ServerDatabaseBase {    
    /**
     * Pool that every method takes a connection from and hands back in its finally block; it also
     * issues ids through nextId and reserveIds and reports the vendor, which selects the
     * vendor-specific statement forms used below.
     */
    private final ConnectionPool connectionManager;
    /**
     * Built in the constructor over the same pool and handler; saveDocument and insertDocument use
     * it to store a document's additional flag from the save request's indexed setting.
     */
    private final FolderStore folderAccessor;
    /**
     * Shares the pool; saves and inserts schedule documents for indexing through it inside their
     * transaction, rebuildIndex rebuilds through it, and setIndexingStatus and resetIndexing start
     * and stop its indexing thread.
     */
    private final DocumentIndexer searchIndexer;
    /**
     * Hands out the pool only while a test is running and throws UnsupportedOperationException
     * otherwise, so production code cannot reach the pool through this accessor.
     */
    ConnectionPool getConnectionManager() {
        if(!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("This method should only be used from tests");
        }
        return connectionManager;
    }
    /**
     * Held here until setIndexingStatus passes it to the indexer, so setSimpleListener must be
     * called before indexing starts; a later call only changes this field.
     */
    private SimpleListener listener = null;
    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Turns SQLException and IOException into DatabaseServiceException at each public method's
     * boundary; the constructor also hands it to the folder store.
     */
    private final ConnectionSettings exceptionHandler;
    /**
     * Maximum number of element keys placed in one IN list when additional XML elements are
     * fetched or deleted in batches.
     */
    private static final int BATCH_SIZE = 300;


    /**
     * Builds the folder store and the document indexer over the given pool, so all three work on
     * one set of connections.
     */
    public DirectAccessor(ConnectionPool connectionManager, ConnectionSettings exceptionHandler) {
        this.connectionManager = connectionManager;
        this.folderAccessor = new ConnectionSecurity(connectionManager, exceptionHandler);
        searchIndexer = new DocumentIndexer(connectionManager);
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public FolderStore getFolderAccessor() {
        return folderAccessor;
    }

    @Override
    public String getDatabaseDescription() {
        // Returns the description produced by the setup code's connection test on this pool.
        return DatabaseSetup.testConnection(connectionManager);
    }

    /**
     * Rebuilds the search index and only then records the running application version under the
     * metadata key versionWhenIndexRebuilt; setMetadata uses its own transaction, so if the
     * rebuild throws, the stored version stays as it was.
     */
    @Override
    public void rebuildIndex() throws DatabaseServiceException, SQLException {
        searchIndexer.rebuildIndex(connectionManager);
        setMetadata("versionWhenIndexRebuilt", Geneious.getVersion());
    }

    /**
     * Creates a folder or returns an existing match, all in one transaction. The parent row is
     * locked first so that concurrent creations under the same parent run one after another and
     * the duplicate check and the insert act as one step. A hidden folder is also linked to userId
     * in hidden_folder_to_user. Early returns of an existing folder or of null leave without
     * reaching the commit; the connection is still released in the finally block.
     */
    @Override
    public FolderInfo createFolder(final int parentFolderId, final String name, int groupId, final boolean visible, final boolean hidden, final int userId) throws DatabaseServiceException {

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();

            wrapper.beginTransaction();
            // With true, lockFolders throws when the parent no longer exists, so nothing is
            // created under a missing parent.
            lockFolders(Collections.<Integer>singletonList(parentFolderId), true);
            if(!visible) {
                // For an invisible folder the name is matched anywhere in the tree, not only under
                // parentFolderId; with hidden set, only folders recorded for userId in
                // hidden_folder_to_user match, and any match is returned as it stands.
                FolderInfo existing = findFolder(name, hidden, userId);
                if(existing != null) {
                    return existing;
                }
            }
            else {
                // A visible folder is reused when the parent already has a child with this name,
                // so two calls with the same arguments give the same folder id instead of two
                // siblings sharing one name.
                PreparedStatementWrapper select = wrapper.prepareStatement("SELECT * FROM folder WHERE name = ? AND parent_folder_id = ?");
                select.setParameter(1, name);
                select.setParameter(2, parentFolderId);
                ResultSet resultSet = select.executeQuery();
                if(resultSet.next()) {
                    return new FolderInfo(resultSet.getInt("id"),
                            name,
                            resultSet.getInt("g_group_id"),
                            resultSet.getInt("parent_folder_id"), resultSet.getTimestamp("modified"), null);
                }
            }

            PreparedStatementWrapper insert = wrapper.prepareStatement("INSERT INTO folder(id, g_group_id, parent_folder_id, visible, modified, name) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?)");
            // The id is drawn from the pool's sequence for the folder table before the insert, so
            // it never has to be read back.
            final int folderId = connectionManager.nextId("folder");
            insert.setParameter(1, folderId);
            insert.setParameter(2, groupId);
            insert.setParameter(3, parentFolderId);
            insert.setParameter(4, visible);
            insert.setParameter(5, name);
            // Any update count other than one returns null with nothing committed.
            if(insert.executeUpdate() != 1) {
                return null;
            }

            // modified was filled by the database's CURRENT_TIMESTAMP, so it is read back to hand
            // the caller the server's time rather than a client clock.
            PreparedStatementWrapper selectModifiedTime = wrapper.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            selectModifiedTime.setParameter(1, folderId);
            ResultSet resultSet = selectModifiedTime.executeQuery();
            resultSet.next();
            Timestamp timestamp = resultSet.getTimestamp("modified");
            resultSet.close();

            // A hidden folder is recorded against userId so findFolder and getFoldersVisibleToUser
            // can tell whose it is; the assertion expects every hidden folder to be invisible.
            if(hidden) {
                assert !visible;
                PreparedStatementWrapper insertHidden = wrapper.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
                insertHidden.setParameter(1, folderId);
                insertHidden.setParameter(2, userId);
                insertHidden.executeUpdate();
            }

            wrapper.commit();

            return new FolderInfo(folderId, name, groupId, parentFolderId, timestamp, null);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Moves a folder under a new parent in one transaction. The folder, its old parent and its new
     * parent are locked in ascending id order, and lockFolders throws if any of them no longer
     * exists. A sibling with the same name under the new parent aborts with an exception before
     * anything is changed; otherwise the parent link and the modified time are updated together.
     */
    @Override
    public void moveFolder(int folderId, int currentParentFolder, int newParentFolder) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;

        try {
            wrapper = connectionManager.getConnection();

            wrapper.beginTransaction();
            lockFolders(Arrays.asList(folderId, currentParentFolder, newParentFolder), true);

            // before moving, make sure we are not replacing another folder with the same name
            PreparedStatementWrapper getFolderStmt = wrapper.prepareStatement("SELECT id FROM folder WHERE name = ? AND parent_folder_id = ?");

            // Read while the locks are held, so the name checked against the destination is the
            // one actually being moved.
            String folderName = getFolderName(folderId);
            getFolderStmt.setParameter(1, folderName);
            getFolderStmt.setParameter(2, newParentFolder);
            if (getFolderStmt.executeQuery().next()) {
                throw new DatabaseServiceException("Cannot move folder because destination already contains another folder with the same name: " + folderName, false);
            }

            PreparedStatementWrapper moveStatement = wrapper.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, parent_folder_id = ? WHERE id = ?");
            moveStatement.setParameter(1, newParentFolder);
            moveStatement.setParameter(2, folderId);
            // Zero rows means the folder row vanished between the lock and the update; throwing
            // here keeps the transaction from being committed.
            if(moveStatement.executeUpdate() == 0) {
                throw new DatabaseServiceException("Folder was deleted before move", false);
            }            
            wrapper.commit();
        } catch (SQLException e) {
           throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Deletes a folder tree and decides which documents go away and which survive. Every document
     * in the folders of documentsByFolderId, subfolders included, is sorted by reference count:
     * ones still referenced are moved into the documentsOnlyReferenced folder, the rest are
     * reported for removal. Folder rows are then deleted children first, unused file data is
     * trimmed, and the result carries the removed URNs and the new modified times of the moved
     * documents. A folder that no longer exists gives an empty result.
     */
    @Override
    public DeleteResult deleteFolder(final int parentFolderId, int folderId, final Map<Integer, Set<URN>> documentsByFolderId) throws DatabaseServiceException {

        // Looked up before the transaction begins; it throws when the documentsOnlyReferenced
        // folder is missing, so nothing is touched in that case.
        final int documentsOnlyReferencedFolderId = getDocumentsOnlyReferencedFolderId();

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();

            // Returning here skips the commit, but nothing has been changed yet at this point.
            FolderInfo folderInfo = FolderInfo.load(wrapper, folderId);
            if(folderInfo == null) {
                // if the folder does not exist no need to continue
                return new DeleteResult();
            }

            // Loads the folder together with its children, which deleteFolderRecord walks
            // recursively.
            FolderInfoProvider folder = FolderInfoProvider.load(connectionManager, folderId);

            // Every folder whose documents are listed, the parent and the documentsOnlyReferenced
            // folder are locked; with false, folders that have already vanished are skipped
            // instead of aborting the delete.
            List<Integer> foldersToLock = new ArrayList<Integer>(documentsByFolderId.keySet());
            foldersToLock.add(parentFolderId);
            foldersToLock.add(documentsOnlyReferencedFolderId);

            lockFolders(foldersToLock, false);

            // An empty search text with includeSubfolders set matches every document below the
            // given folders, which is how the full list of documents to classify is gathered.
            BasicSearchQuery searchQuery = Query.Factory.createExtendedQuery("", Collections.<String, Object>singletonMap("includeSubfolders", true));
            List<URN> urnsToDelete = searchDocuments(new ArrayList<Integer>(documentsByFolderId.keySet()), new URN[0], searchQuery, ProgressListener.EMPTY);
            // Example: document A with reference_count 2 lands in referencedUrns and is moved to
            // documentsOnlyReferenced, while document B with count 0 lands in unreferencedUrns and
            // is added to the removal list below.
            DocumentClassification classification = classifyDocuments(wrapper, urnsToDelete);
            // Null when no document is still referenced; the null check before the commit handles
            // that case.
            Map<URN, Timestamp> movedTimestamps = moveDocuments(documentsOnlyReferencedFolderId, classification.referencedUrns);
            // Runs after the move, so the surviving documents already sit outside the folders
            // whose rows are about to be deleted.
            DeleteResult result = deleteFolderRecord(folder, documentsByFolderId, documentsOnlyReferencedFolderId);
            result.urnsToRemove.addAll(classification.unreferencedUrns);

            // Removes file data that no document refers to any more, inside the same transaction
            // as the deletes.
            DatabaseFileData.trimUnusedFileData(connectionManager); // trim any left over file data

            if(movedTimestamps != null) {
                result.movedTimestamps.putAll(movedTimestamps);
            }
           
            wrapper.commit();
            return result;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Deletes one folder row after recursing into its children, so child rows are removed before
     * their parent. For this folder's own URNs in documentsByFolderId, reference counts are
     * lowered by one and any that reach zero inside the documentsOnlyReferenced folder are
     * deleted. A folder view document is deleted along with whatever its deletion releases, and
     * the returned result lists the URNs removed for this folder.
     */
    private DeleteResult deleteFolderRecord(FolderInfoProvider folder, Map<Integer, Set<URN>> documentsByFolderId, int documentsOnlyReferencedFolderId) throws DatabaseServiceException {
        DeleteResult result = new DeleteResult();
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();

            long start = Logs.start();
            for(FolderInfoProvider child : folder.getChildren()) {
                deleteFolderRecord(child, documentsByFolderId, documentsOnlyReferencedFolderId);
            }
            int folderId = folder.getFolderInfo().folderId;
            // A null map skips all reference handling; a folder absent from the map yields a null
            // set, which decrementReferenceCounts treats as empty.
            if(documentsByFolderId != null) {
                Set<URN> urns = documentsByFolderId.get(folderId);
                List<URN> deletedUrns = decrementReferenceCounts(documentsOnlyReferencedFolderId, urns);
                result.urnsToRemove.addAll(deletedUrns);
            }
            Logs.duration(start, 50, "decrementing reference counts took for documents in " + getFolderName(folderId));
            // The view document is deleted outright through deleteDocuments, which also lowers the
            // counts of what it referenced; the view URN itself is added separately because
            // deleteDocuments only returns the URNs removed as a consequence.
            URN viewUrn = folder.getFolderInfo().viewUrn;
            if (viewUrn != null) {
                long start2 = Logs.start();
                List<URN> urnsToDelete = deleteDocuments(getDocumentsOnlyReferencedFolderId(), Collections.singletonList(viewUrn));
                result.urnsToRemove.addAll(urnsToDelete);
                result.urnsToRemove.add(viewUrn);
                Logs.duration(start2, 10, "removing folder view document for " + folderId);
            }
            // The id is an int, so it is concatenated into the SQL instead of being bound as a
            // parameter.
            wrapper.executeUpdate("DELETE FROM folder WHERE id = " + folderId);
            Logs.duration(start, 50, "deleting folder " + folder.getFolderInfo().name);
            return result;

        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Returns the distinct names of invisible folders whose parent is folder id 1, so one name
     * shared by several such folders appears once.
     */
    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        List<String> names = new ArrayList<String>();
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper select = wrapper.prepareStatement("SELECT DISTINCT(name) FROM folder WHERE parent_folder_id = ? AND visible = ?");
            select.setParameter(1, 1);
            select.setParameter(2, false);
            ResultSet resultSet = select.executeQuery();
            while(resultSet.next()) {
                names.add(resultSet.getString("name"));
            }
            resultSet.close();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
        return names.toArray(new String[names.size()]);


    }

    /**
     * Selects folders whose visible flag is false and drops any listed in hidden_folder_to_user
     * for a different user. Example: folder 7 hidden for user 3 is returned when userId is 3 but
     * not when it is 5, while an invisible folder with no hidden entry is returned for every user.
     * Group and parent come from the row; viewUrn is null.
     */
    @Override
    public List<FolderInfo> getFoldersVisibleToUser(int userId) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();

            List<FolderInfo> folders = new ArrayList<FolderInfo>();
            PreparedStatementWrapper select = wrapper.prepareStatement("SELECT id, name, g_group_id, parent_folder_id, modified FROM folder WHERE visible = ? AND id NOT IN (SELECT hidden_folder_id FROM hidden_folder_to_user WHERE user_id != ?)");
            select.setParameter(1, false);
            select.setParameter(2, userId);
            ResultSet resultSet = select.executeQuery();
            while(resultSet.next()) {
                folders.add(new FolderInfo(resultSet.getInt("id"),
                        resultSet.getString("name"),
                        resultSet.getInt("g_group_id"),
                        resultSet.getInt("parent_folder_id"), resultSet.getTimestamp("modified"), null));
            }
            resultSet.close();
            return folders;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }


    /**
     * Finds the first folder with the given name, anywhere in the tree. With hidden set, it joins
     * hidden_folder_to_user and matches only folders recorded for userId; otherwise userId plays
     * no part and visibility is not checked. The returned FolderInfo carries group id 2 rather
     * than a value read from the row, and a null viewUrn. Null is returned when nothing matches or
     * when the connection reports it was cancelled after the query ran.
     */
    @Override
    public FolderInfo findFolder(String name, boolean hidden, int userId) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper select;
            if(hidden) {
                select = wrapper.prepareStatement("SELECT F.id, F.parent_folder_id, F.modified FROM folder F INNER JOIN hidden_folder_to_user HFU ON F.id = HFU.hidden_folder_id WHERE name = ? AND user_id = ?");
                select.setParameter(1, name);
                select.setParameter(2, userId);
            }
            else {
                select = wrapper.prepareStatement("SELECT id, parent_folder_id, modified FROM folder WHERE name = ?");
                select.setParameter(1, name);
            }

            ResultSet resultSet = select.executeQuery();
            if(wrapper.isCancelled()) {
                return null;
            }
            if(resultSet.next()) {
                return new FolderInfo(resultSet.getInt("id"),
                        name,
                        2,
                        resultSet.getInt("parent_folder_id"), resultSet.getTimestamp("modified"), null);
            }
            else {
                return null;
            }
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }


    }

    /**
     * Renames a folder and touches its modified time in one transaction; zero updated rows means
     * no folder has that id, which throws before the commit.
     */
    @Override
    public void renameFolder(int folderId, String newName) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();


            PreparedStatementWrapper rename = wrapper.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, name = ? WHERE id = ?");
            rename.setParameter(1, newName);
            rename.setParameter(2, folderId);
            if(rename.executeUpdate() == 0) {
                throw new DatabaseServiceException("Failed to rename folder", false);
            }
            wrapper.commit();

        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }


    }

    /**
     * Moves one document between folders in a transaction, locking both folders in ascending id
     * order first, and returns the document's new modified time. moveDocuments throws when no row
     * was updated, so a missing document fails the call instead of returning null.
     */
    @Override
    public Timestamp moveDocument(int currentFolderId, final int newFolderId, URN urn, ProgressListener progress) throws DatabaseServiceException {

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();
            lockFolders(Arrays.asList(currentFolderId, newFolderId), true);
            Map<URN,Timestamp> movedTimestamps = moveDocuments(newFolderId, Collections.singletonList(urn));
            wrapper.commit();
            // The null check covers moveDocuments' empty-list result; with one URN that was moved,
            // the map holds its timestamp.
            return movedTimestamps == null ? null : movedTimestamps.get(urn);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Removes one document from its folder in a transaction. The document's folder and the
     * documentsOnlyReferenced folder are both locked first because removeDocuments may move the
     * document into the latter or delete documents there; unused file data is trimmed before the
     * commit.
     */
    @Override
    public DeleteResult removeDocument(int folderId, URN urn) throws DatabaseServiceException {

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();
            lockFolders(Arrays.asList(folderId, getDocumentsOnlyReferencedFolderId()), true);
            DeleteResult deleteResult = removeDocuments(Collections.singletonList(urn));
            DatabaseFileData.trimUnusedFileData(connectionManager);
            wrapper.commit();
            return deleteResult;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    //returns null if there are no urns to move, otherwise the new modified time of each moved document
    private Map<URN, Timestamp> moveDocuments(int newFolderId, List<URN> urns) throws DatabaseServiceException {
        // batchSize is both the number of IN placeholders and the upper bound on rows the update
        // may touch; an empty list returns before any connection is taken.
        final int batchSize = urns.size();
        if(batchSize == 0) {
            return null;
        }
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            String whereClause = buildInClause("urn", batchSize);
            // The UPDATE and the timestamp SELECT share one IN clause and are bound in the same
            // loop, so parameter i names the same URN in both. newFolderId is an int and is
            // concatenated into the SQL.
            PreparedStatementWrapper move = wrapper.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, folder_id = " + newFolderId + whereClause);
            // On the Oracle vendor the timestamp query is prepared with the MULTIPLE_STATEMENTS
            // option for long lists, on every other vendor with SINGLE_STATEMENT_IF_POSSIBLE.
            PreparedStatementWrapper timestampQuery = wrapper.prepareStatement("SELECT urn, modified FROM annotated_document" + whereClause, connectionManager.getVendor() == DatabaseVendor.ORACLE ? ConnectionWrapper.MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS : ConnectionWrapper.MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE);

            int index = 1;
            for(URN urn : urns) {
                String toString = urn.toString();                
                move.setParameter(index, toString);
                timestampQuery.setParameter(index, toString);
                index++;
            }

            int updateCount = move.executeUpdate();
            // Zero rows means none of the URNs exist; more rows than URNs means some URN matched
            // several rows, for example three URNs updating four rows. Both cases throw, so the
            // caller never reaches its commit.
            if(updateCount == 0) {
                throw new DatabaseServiceException("No documents were moved", false);
            }
            if(updateCount > batchSize) {
                throw new DatabaseServiceException(updateCount + "documents were moved", false);
            }
            Map<URN,Timestamp> toReturn = new HashMap<URN, Timestamp>();
            // Timestamps are read after the update so each moved document's new modified time is
            // returned; URNs without a row get no entry.
            ResultSet resultSet = timestampQuery.executeQuery();
            while(resultSet.next()) {
                try {
                    toReturn.put(new URN(resultSet.getString("urn")), resultSet.getTimestamp("modified"));
                } catch (MalformedURNException e) {
                    throw new DatabaseServiceException("Cannot create URN from urn string that we queried for", false);
                }
            }
            resultSet.close();
            return toReturn;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Deletes the annotated_document rows for the given URNs and then lowers the reference counts
     * of every URN those documents referenced. References are read through getReferencedUrns
     * before the DELETE, because that method reads the stored XML and throws once the row is gone.
     * The returned list holds only documents removed as a consequence through
     * decrementReferenceCounts, not the URNs passed in, so callers add those themselves. URNs with
     * no row are logged and skipped.
     */
    private List<URN> deleteDocuments(int ownerFolderId, List<URN> urnsToDelete) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();

            // An empty list returns before any query; the connection taken just above is still
            // released in the finally block.
            int batchSize = urnsToDelete.size();
            if(batchSize == 0) {
                return Collections.emptyList();
            }

            long start = System.currentTimeMillis();
            PreparedStatementWrapper queryIds = wrapper.prepareStatement("SELECT id FROM annotated_document" + buildInClause("urn", batchSize));
            int index = 1;
            for(URN urnToDelete : urnsToDelete) {
                queryIds.setParameter(index++, urnToDelete.toString());
            }

            int numRemoved = 0;
            Set<URN> referencedUrns = new HashSet<URN>();
            ResultSet resultSet = queryIds.executeQuery();
            List<Integer> ids = new ArrayList<Integer>();
            while (resultSet.next()) {
                ids.add(resultSet.getInt("id"));
            }
            resultSet.close();

            // When none of the URNs exist nothing is deleted and referencedUrns stays empty, so no
            // reference counts change.
            if (ids.isEmpty()) {
                logger.info("None of these referenced document can be found in the database: " + urnsToDelete.stream()
                        .map(urn -> urn.toString())
                        .collect(Collectors.joining(" , ", "[", "]")));
            } else {
                // Rows are deleted by the ids just found using an OR chain, so a URN stored in
                // several rows has every one of them removed.
                StringBuilder deleteSql = new StringBuilder();
                deleteSql.append("DELETE FROM ").append("annotated_document").append(" WHERE id = ").append(ids.get(0));
                for (int i = 0; i < ids.size(); i++) {
                    deleteSql.append(" OR id = ").append(ids.get(i));
                }
                for (URN urnToDelete : urnsToDelete) {
                    referencedUrns.addAll(getReferencedUrns(urnToDelete.toString()));
                }
                numRemoved = wrapper.executeUpdate(deleteSql.toString());
            }

            // A difference between rows deleted and URNs asked for is only logged, never treated
            // as an error.
            if (numRemoved < batchSize) {
                logger.fine("Some documents were not deleted");
            } else if (numRemoved > batchSize) {
                logger.warning("Deleted " + numRemoved + " documents");
            }

            logger.finer("Took " + (System.currentTimeMillis() - start) + " to remove document from table");

            start = System.currentTimeMillis();
            // referencedUrns is a set, so a URN referenced by several deleted documents is
            // decremented only once; for example, if B and C both referenced A and both are
            // deleted here, A's count drops by one.
            List<URN> urnsToRemove = decrementReferenceCounts(ownerFolderId, referencedUrns);
            logger.finer("Took " + (System.currentTimeMillis() - start) + " decrementing reference count");

            return urnsToRemove;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Decrements reference count of documents given
     * @return a list of URNs that are no longer referenced
     */
    private List<URN> decrementReferenceCounts(int ownerFolderId, Set<URN> urnsToDecrementReferenceCountFor) throws DatabaseServiceException {

        // Null or empty input returns an empty list without touching the database. The UPDATE
        // lowers every listed URN's count by one; then only documents that sit in ownerFolderId
        // with a count of exactly zero are selected and removed through deleteDocuments, which
        // decrements their own references and can recurse back here. Example: A sits in
        // documentsOnlyReferenced with count 1 and only B references it; deleting B brings A to 0,
        // so A is selected, deleted and returned together with whatever A's deletion removed.
        if(urnsToDecrementReferenceCountFor == null || urnsToDecrementReferenceCountFor.isEmpty()) {
            return Collections.emptyList();
        }

        // Built once and reused by both statements, so each carries one placeholder per URN; the
        // SELECT adds two leading parameters, which is why its URN parameters start at 3.
        final String whereClause = buildInClause("urn", urnsToDecrementReferenceCountFor.size());

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper statement = wrapper.prepareStatement("UPDATE annotated_document SET reference_count = reference_count - 1" + whereClause);
            int index = 1;
            for(URN urn : urnsToDecrementReferenceCountFor) {
                statement.setParameter(index++, urn.toString());
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }

        // Documents whose count reaches zero outside ownerFolderId are not selected by the query
        // below, so they stay where they are.
        List<URN> urnsToDelete = new ArrayList<URN>();
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper query = wrapper.prepareStatement("SELECT urn, reference_count FROM annotated_document WHERE folder_id = ? AND reference_count = ? AND id IN (SELECT id FROM annotated_document" +  whereClause + ")");
            query.setParameter(1, ownerFolderId); //documents only referenced folder
            query.setParameter(2, 0);
            int n = 3;
            for(URN urnToDecrementReferenceCountFor : urnsToDecrementReferenceCountFor) {
                query.setParameter(n++, urnToDecrementReferenceCountFor.toString());
            }
            ResultSet resultSet = query.executeQuery();
            StringBuilder bad = new StringBuilder();
            while(resultSet.next()) {
                String urnString = resultSet.getString("urn");
                try {
                    urnsToDelete.add(new URN(urnString));
                } catch (MalformedURNException e) {
                    bad.append(urnString).append("\n");
                }
            }
            resultSet.close();
            // URNs that cannot be parsed are reported in a warning dialog and are neither deleted
            // nor returned.
            if(bad.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + bad, "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }

        // The zero-count documents come first in the result, followed by everything their deletion
        // removed in turn.
        ArrayList<URN> result = new ArrayList<URN>(urnsToDelete);
        result.addAll(deleteDocuments(ownerFolderId, urnsToDelete));
        return result;
    }

    /**
     * Removes documents from their folders while keeping any that other documents still reference.
     * Still-referenced URNs are moved to the documentsOnlyReferenced folder with their new
     * modified times recorded; unreferenced ones are deleted, and the result lists both those URNs
     * and everything their deletion removed. URNs with no row fall into neither group and are
     * ignored. It must run inside the caller's transaction, as the assertion checks.
     */
    private DeleteResult removeDocuments(List<URN> urns) throws DatabaseServiceException {
        DeleteResult result = new DeleteResult();

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            assert wrapper.isInTransaction();

            int documentsOnlyReferencedFolderId = getDocumentsOnlyReferencedFolderId();

            DocumentClassification classification = classifyDocuments(wrapper, urns);

            Map<URN, Timestamp> map = moveDocuments(documentsOnlyReferencedFolderId, classification.referencedUrns);
            if(map != null) {
                result.movedTimestamps.putAll(map);
            }

            result.urnsToRemove.addAll(deleteDocuments(documentsOnlyReferencedFolderId, classification.unreferencedUrns));

            result.urnsToRemove.addAll(classification.unreferencedUrns);

            return result;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Sorts URNs by their stored reference_count with one query per URN on a single reused
     * prepared statement. A count above zero means some other document still refers to the URN;
     * zero or less means none does. URNs without a row are left out of both lists.
     */
    private static DocumentClassification classifyDocuments(ConnectionWrapper wrapper, List<URN> urns) throws SQLException {
        DocumentClassification toReturn = new DocumentClassification();

        long start = Logs.start();
        PreparedStatementWrapper getReferenceCount = wrapper.prepareStatement("SELECT reference_count FROM annotated_document WHERE urn = ?");

        for (URN urn : urns) {
            getReferenceCount.setParameter(1, urn.toString());
            ResultSet resultSet = getReferenceCount.executeQuery();
            if (resultSet.next()) {
                int referenceCount = resultSet.getInt("reference_count");
                resultSet.close();
                if (referenceCount > 0) {
                    toReturn.referencedUrns.add(urn);
                } else {
                    toReturn.unreferencedUrns.add(urn);
                }
            }
        }
        Logs.duration(start, 200, "calculating what to delete and move");
        return toReturn;
    }

   /**
    * Found by its fixed name with hidden false, so the -1 user id has no effect; each call costs
    * one query, and a missing folder throws so no caller proceeds without it.
    */
   private int getDocumentsOnlyReferencedFolderId() throws DatabaseServiceException {
       FolderInfo documentsOnlyReferencedFolder = findFolder("documentsOnlyReferenced", false, -1);
       if(documentsOnlyReferencedFolder == null) {
           throw new DatabaseServiceException("documentsOnlyReferenced folder does not exist", false);
       }
       return documentsOnlyReferencedFolder.folderId;
    }

    /**
     * Loads documents by URN with their XML and sets each one's unread flag for userId. On SQL
     * Server, URNs are deduplicated, split into groups that fit the parameter limit, and joined
     * against a derived table of values from buildUnionSelect; other vendors put every URN in one
     * IN list. A left join to document_read marks a document read when this user has a row there.
     * Rows whose XML cannot be parsed are skipped and listed in a dialog unless dialogs are
     * suppressed or a test is running.
     */
    @Override
    public List<DocumentRow> getDocuments(List<URN> urns, int userId, Cancelable cancelable) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            // Returns before taking a connection; this also keeps partitionUrns from being asked
            // for a partition size of zero.
            if (urns.size() == 0) return new ArrayList<DocumentRow>();
            wrapper = connectionManager.getConnection();

            List<DocumentRow> toReturn = new ArrayList<DocumentRow>();

            boolean isMicrosoftSqlServer = DatabaseVendor.isMicrosoftSqlServer(connectionManager.getVendor());
            // fieldsPerRow 1 reserves one parameter slot in each SQL Server group for userId.
            for (List<URN> group : partitionUrns(urns, 1)) {
                final String whereClause = isMicrosoftSqlServer
                    ? "SELECT AD.id, AD.urn, AD.document_xml, AD.modified, DR.g_user_id FROM annotated_document AD INNER JOIN " + buildUnionSelect("urn", group.size()) + " JT ON AD.urn = JT.urn LEFT OUTER JOIN document_read DR ON g_user_id = ? AND AD.id = DR.annotated_document_id" :
                    "SELECT id, urn, document_xml, modified, g_user_id FROM annotated_document AD LEFT OUTER JOIN document_read DR ON g_user_id = ? AND AD.id = DR.annotated_document_id" + buildInClause("urn", group.size());

                PreparedStatementWrapper statement = wrapper.prepareStatement(whereClause, ConnectionWrapper.MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS);

                // Parameter order differs by dialect: on SQL Server the URNs come first and userId
                // last, because the document_read join follows the derived table; otherwise userId
                // comes first. Example with three URNs: SQL Server binds URNs at 1 to 3 and userId
                // at 4, other vendors userId at 1 and URNs at 2 to 4.
                int n = 1;
                if(!isMicrosoftSqlServer) {
                    statement.setParameter(n++, userId);
                }
                for (URN urn : group) {
                    statement.setParameter(n++, urn.toString());
                }
                if(isMicrosoftSqlServer) {
                    statement.setParameter(n, userId);
                }
                ResultSet resultSet = statement.executeQuery(cancelable);
                StringBuilder bad = new StringBuilder();
                // Both the caller's cancelable and the connection's own cancelled state are
                // checked before every row, so a cancel returns only the documents read so far.
                while (!cancelable.isCanceled() && !wrapper.isCancelled() && resultSet.next()) {
                    Timestamp timestamp = resultSet.getTimestamp("modified");
                    // JDBC getInt gives 0 for the NULL that the left join produces when no read
                    // row exists, which is what the comparison relies on.
                    boolean isRead = resultSet.getInt("g_user_id") != 0; // not zero means a row was returned, meaning the entry was found in the document_read table
                    String thisUrn = resultSet.getString("urn");
                    try {
                        // The XML is parsed from the current row's character stream while that row
                        // is current, before next() moves on.
                        Element element = new DocumentXmlBuilder().build(resultSet.getCharacterStream("document_xml")).getRootElement();
                        setUnreadFlag(element, isRead);
                        toReturn.add(new DocumentRow(thisUrn, element, timestamp));
                    } catch (JDOMException e) {
                        e.printStackTrace();
                        bad.append(thisUrn).append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        bad.append(thisUrn).append("\n");
                    }
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (bad.length() > 0 && !DialogSettings.isSuppressingDialogs() && !TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + bad);
                }
            }
            return toReturn;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Splits URNs into query-sized groups. For SQL Server, duplicates are removed through a
     * HashSet, so order is lost, and each group holds at most the vendor's parameter limit minus
     * fieldsPerRow URNs; a limit of 100 with fieldsPerRow 1 would give groups of 99. Other vendors
     * get one group with every URN, duplicates and order kept. ListUtils.partition rejects a size
     * of zero, so callers must pass a non-empty list, as both callers check first.
     */
    private List<List<URN>> partitionUrns(List<URN> urns, int fieldsPerRow) {
        List<List<URN>> partitions;
        DatabaseVendor vendor = connectionManager.getVendor();
        if (DatabaseVendor.isMicrosoftSqlServer(vendor)) {
            partitions = ListUtils.partition(new ArrayList<URN>(new HashSet<URN>(urns)), vendor.maximumNumberOfParametersPerQuery - fieldsPerRow);
        } else {
            partitions = ListUtils.partition(urns, urns.size());
        }
        return partitions;
    }


    /**
     * Writes the unread marker into the document's hiddenFields element, creating the unread child
     * when absent: isRead true stores the text false and isRead false stores true. A document
     * without hiddenFields is left unchanged.
     */
    static void setUnreadFlag(Element document, boolean isRead) {
        Element hiddenFields = document.getChild("hiddenFields");
        if (hiddenFields != null) {
            Element unreadField = hiddenFields.getChild("unread");
            if (unreadField == null) {
                unreadField = new Element("unread");
                hiddenFields.addContent(unreadField);
            }
            unreadField.setText(isRead ? "false" : "true");
        }
    }

    /**
     * Overwrites an existing document's XML, optionally with its plugin XML and file data, in one
     * transaction, and keeps reference counts in step with the references the new version
     * declares. Documents no longer referenced lose one count, which can delete them from
     * documentsOnlyReferenced, and newly referenced ones gain one. The new modified time is read
     * back, the document is scheduled for indexing, and the result carries that time and the URNs
     * removed along the way. Zero or several updated rows, or a document gone when its time is
     * read, throw before the commit.
     */
    @Override
    public SaveResult saveDocument(int userId, SaveRequest saveRequest, boolean excludeAuxiliaryData, ProgressListener progress, int parentFolderId) throws DatabaseServiceException {
        progress.setMessage("Saving");
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();

            // Read from the stored version before anything is written, because after the UPDATE
            // the old references can no longer be read.
            Set<URN> existingReferencedUrns = getReferencedUrns(saveRequest.urn.toString());

            Set<URN> requestReferenceUrns = new HashSet<URN>(saveRequest.referencedUrns);
            // Example: stored references {A, B} and requested {B, C} give unreferencedUrns {A} and
            // newReferencedUrns {C}, while B keeps its count.
            Set<URN> unreferencedUrns = new HashSet<URN>(existingReferencedUrns);
            unreferencedUrns.removeAll(requestReferenceUrns);

            Set<URN> newReferencedUrns = new LinkedHashSet<URN>(requestReferenceUrns);
            newReferencedUrns.removeAll(existingReferencedUrns);
            // userId starts the lock list; the documentsOnlyReferenced folder is added only when
            // the reference sets differ, since only then can documents there be counted down or
            // deleted.
            List<Integer> folderIdsToLock = new ArrayList<Integer>();
            folderIdsToLock.add(userId);
            int documentsOnlyReferencedFolderId = getDocumentsOnlyReferencedFolderId();
            if(!(newReferencedUrns.isEmpty() && unreferencedUrns.isEmpty())) {
                folderIdsToLock.add(documentsOnlyReferencedFolderId);
            }
            lockFolders(folderIdsToLock, true);

            // Stores the request's indexed setting as the document's additional flag under
            // parentFolderId.
            getFolderAccessor().setAdditionalFlag(parentFolderId, saveRequest.urn, saveRequest.indexed);

            // With excludeAuxiliaryData the plugin XML column is left as it is and only the
            // document XML is replaced, so only one stream parameter is bound.
            String whereClause = excludeAuxiliaryData ? "" : ", plugin_document_xml = ?";
            PreparedStatementWrapper saveStatement = wrapper.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, document_xml = ?" + whereClause + " WHERE urn = ?");

            XmlInputStream xmlStream = new XmlInputStream(saveRequest.documentXml);
            int nextParam = 1;
            // The size is measured up front so progress can be reported while the driver reads the
            // stream.
            int documentXmlBlobSize = (int) xmlStream.getSize(ProgressListener.EMPTY);
            ElementInputStream fileDataStream = null;
            if(!excludeAuxiliaryData) {
                // Insertion-ordered so reserved ids, file records and progress listeners all line
                // up in the same order.
                Map<Integer, DocumentRecord> localFileDataMapping = new LinkedHashMap<>();
                // Reserves one file-data id per file and fills localFileDataMapping; the returned
                // key-to-id map then rewrites references inside the plugin XML stream.
                Map<String, String> fileDataIds = allocateFileDataIds(saveRequest, localFileDataMapping);
                fileDataStream = new ElementInputStream(saveRequest.pluginDocumentXml, DatabaseFileData.createFileDataMapping(fileDataIds));

                // Progress is split by size: slot 0 for the document XML, slot 1 for the plugin
                // XML and slots 2 onward for each file in mapping order. Example: sizes 1000, 500,
                // 2000 and 3000 give four listeners, the third and fourth going to the two files.
                List<Double> sizes = new ArrayList<>();
                sizes.add((double)documentXmlBlobSize);
                sizes.add((double)fileDataStream.getSize(ProgressListener.EMPTY));
                for (DocumentRecord record : localFileDataMapping.values()) {
                    sizes.add((double)record.size);
                }
                double[] sizes2 = new double[sizes.size()];
                for (int i = 0; i < sizes2.length; i++) {
                    sizes2[i] = sizes.get(i);
                }
                List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(progress, sizes2);
                saveStatement.setCharacterStream(nextParam++, new ProgressInputStream(progressListeners.get(0), xmlStream, documentXmlBlobSize), xmlStream.getCharacterCount(ProgressListener.EMPTY));
                int i = 2;
                for (DocumentRecord q : localFileDataMapping.values()) {
                    q.setProgressListener(progressListeners.get(i++));
                }
                // File data is written before the UPDATE runs, after the document XML stream has
                // been bound; an empty set is passed when the request has no metadata.
                DatabaseFileData.writeFileData(connectionManager, saveRequest.urn, localFileDataMapping, saveRequest.metadata == null ? Collections.EMPTY_SET : saveRequest.metadata.values());
                int fileDataSize = (int) sizes2[1];
                saveStatement.setCharacterStream(nextParam++, new ProgressInputStream(progressListeners.get(1), fileDataStream, fileDataSize), fileDataStream.getCharacterCount(ProgressListener.EMPTY));
            } else {
                // Without auxiliary data the whole progress listener follows the document XML
                // stream alone.
                saveStatement.setCharacterStream(nextParam++, new ProgressInputStream(progress, xmlStream, documentXmlBlobSize), xmlStream.getCharacterCount(ProgressListener.EMPTY));
            }
            saveStatement.setParameter(nextParam++, saveRequest.urn.toString());
            int updated = saveStatement.executeUpdate();
            // The streams are closed only after executeUpdate, because the driver reads them while
            // the statement executes.
            xmlStream.close();
            if (fileDataStream != null) {
                fileDataStream.close();
            }
            if (updated == 0) {
                throw new DatabaseServiceException("No documents were saved", false);
            }
            if (updated > 1) {
                throw new DatabaseServiceException("More than one document was saved", false);
            }

            // Runs after the document update in the same transaction; URNs deleted because their
            // count reached zero are returned to the caller.
            List<URN> urnsToRemove = decrementReferenceCounts(documentsOnlyReferencedFolderId, unreferencedUrns);
            incrementReferenceCounts(newReferencedUrns);

            // Read after every update so the returned time is the document's final modified value
            // in this transaction.
            Timestamp modified = getDocumentTimestamp(wrapper, saveRequest.urn);
            if (modified == null) {
                throw new DatabaseServiceException("Document " + saveRequest.urn + " was deleted from the database.", false);
            }

            // Scheduled through the transaction's connection before the commit, so the indexing
            // entry is committed together with the save.
            searchIndexer.scheduleDocument(wrapper, saveRequest.urn, parentFolderId);

            wrapper.commit();
            return new SaveResult(modified, urnsToRemove);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Reads the stored plugin document XML for a URN string and returns the URNs it references. A
     * missing document, reported either as a null element or as an IOException whose message
     * carries the not-found condition for this URN, becomes a message saying the document was
     * deleted; other IO failures keep their own message. Referenced strings that are not valid
     * URNs are dropped silently.
     */
    private Set<URN> getReferencedUrns(String urn) throws DatabaseServiceException {
        Element existing;

        try {
            existing = PluginDocumentXmlProvider.forUrnString(this, urn).buildElement(ProgressListener.EMPTY, false);
            if(existing == null) {
                throw new DatabaseServiceException("The document you are trying to save has been deleted from the database", false);

            }
        } catch (IOException e) {
            if(e.getMessage().contains("Element was not found in database; condition was: URN_STRING=" + urn)) {
                throw new DatabaseServiceException(e, "The document you are trying to save has been deleted from the database", false);
            }
            else {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }
        List<String> uriRefs = ReferencedDocumentUtilities.getReferencedDocuments(urn, existing, false);
        Set<URN> existingReferencedUrns = new HashSet<URN>(uriRefs.size());
        for(String uriRef : uriRefs) {
            try {
                existingReferencedUrns.add(new URN(uriRef));
            } catch (MalformedURNException ignored) {

            }
        }
        return existingReferencedUrns;    
    }

    /**
     * Runs on the caller's connection and returns null when the document row is gone.
     */
    private Timestamp getDocumentTimestamp(ConnectionWrapper wrapper, URN urn) throws SQLException {
        PreparedStatementWrapper statement = wrapper.prepareStatement("SELECT modified FROM annotated_document WHERE urn = ?");
        statement.setParameter(1, urn.toString());
        ResultSet resultSet = statement.executeQuery();
        return resultSet.next() ? resultSet.getTimestamp("modified") : null;
    }

    /**
     * Adds one to each URN's reference_count with one UPDATE per URN on a reused statement; a URN
     * without a row is left alone because the update count is not checked. SQLExceptions pass to
     * the caller for conversion.
     */
    private void incrementReferenceCounts(Set<URN> urns) throws SQLException {
        if (urns.isEmpty()) {
            return;
        }
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            long start = System.currentTimeMillis();
            PreparedStatementWrapper incrementStatement = wrapper.prepareStatement("UPDATE annotated_document SET reference_count = reference_count + 1 WHERE urn = ?");
            for (URN newReferencedUrn : urns) {
                incrementStatement.setParameter(1, newReferencedUrn.toString());
                incrementStatement.executeUpdate();
            }
            logger.finer("Took " + (System.currentTimeMillis() - start) + " ms to increment reference counts");
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Writes one user's additional XML entries for one document and version in a transaction. A
     * key with a null provider is deleted across every stored version up to the current one; a key
     * with a row at exactly this version is updated, and any other key gets a new row at this
     * version, leaving older rows in place. The document's folder is locked, and its modified
     * time, just set by that lock, is returned and used when a new timestamp row has to be
     * inserted.
     */
    @Override
    public Timestamp saveAdditionalXml(URN urn, Map<String, ElementProvider> newEntries, int userId, String geneiousVersion, ProgressListener progress) throws DatabaseServiceException {
        // Parsed into major and minor numbers; unparsable or null strings fall back to 0.0 as
        // MajorMinorVersion shows.
        MajorMinorVersion geneious = MajorMinorVersion.parseVersion(geneiousVersion);
        long start = System.currentTimeMillis();
        ConnectionWrapper wrapper = null;
        try {
            // A tenth of the progress covers the lookups and classification, nine tenths the
            // writes.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, new double[]{0.1, 0.9});
            compositeProgressListener.beginSubtask();
            String urnString = urn.toString();
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();
            // Finds the folder holding the document; an empty result means the document has
            // already gone.
            List<Integer> folderIds = new ArrayList<Integer>(getFolderIdsForDocuments(Collections.singletonList(urn)).keySet());
            if(folderIds.isEmpty()) {
                throw new DatabaseServiceException("Document for urn=" + urn + " no longer exists in the database", false);
            }
            lockFolders(folderIds, true);
            ResultSet resultSet;
            assert folderIds.size() == 1;
            // Read after lockFolders, whose update set this folder's modified to the current time,
            // so the value is the lock time.
            resultSet = wrapper.executeQuery("SELECT modified FROM folder WHERE id = " + folderIds.get(0));
            if(!resultSet.next()) {
                throw new DatabaseServiceException("Folder for id=" + folderIds.get(0) + " has gone missing while saving changes to additional xml", false);
            }
            Timestamp modified = resultSet.getTimestamp("modified");

            // Checked again under the lock, since the document may have been deleted after the
            // folder lookup.
            if(!documentExists(connectionManager, urn)) {
                throw new DatabaseServiceException("Cannot save additional XML because document does not exist in the database", false);
            }
            
            // Keys stored for this user and document at any version up to the current one, each
            // with the versions it exists at.
            Map<String, Collection<MajorMinorVersion>> oldElements = getAdditionalXmlVersions(urn, userId, geneious);

            Set<String> toDelete = new HashSet<String>();
            Map<String, ElementProvider> toAdd = new HashMap<String, ElementProvider>();
            Map<String, ElementProvider> toUpdate = new HashMap<String, ElementProvider>();
            // Example at version 10.2: key x stored at 10.1 and 10.2 with a new provider goes to
            // toUpdate; key y stored only at 10.1 goes to toAdd; key z with a null provider and a
            // stored row goes to toDelete; a null for a key with no stored rows is ignored.
            for(Map.Entry<String, ElementProvider> entry : newEntries.entrySet()) {
                if(entry.getValue() == null) {
                    if(oldElements.containsKey(entry.getKey())) {
                        toDelete.add(entry.getKey());
                    }
                }
                else {
                    boolean exists = false;
                    if(oldElements.containsKey(entry.getKey())) {
                        for(MajorMinorVersion version : oldElements.get(entry.getKey())) {
                            if(version.equals(geneious)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if(exists) {
                        toUpdate.put(entry.getKey(), entry.getValue());
                    }
                    else {
                        toAdd.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            compositeProgressListener.beginSubtask();
            // The remaining progress is shared evenly among whichever of the delete, add and
            // update steps have work.
            int tasks = 0;
            if(!toDelete.isEmpty()) {
                tasks++;
            }
            if(!toAdd.isEmpty()) {
                tasks++;
            }
            if(!toUpdate.isEmpty()) {
                tasks++;
            }
            compositeProgressListener = new CompositeProgressListener(compositeProgressListener, tasks);

            if(!toDelete.isEmpty()) {
                compositeProgressListener.beginSubtask();
                deleteAdditionalXmlElements(toDelete, urnString, userId, compositeProgressListener, geneious);
            }
            if(!toAdd.isEmpty()) {
                compositeProgressListener.beginSubtask();
                writeAdditionalXml(true, toAdd, urnString, userId, geneious, compositeProgressListener);
            }
            if(!toUpdate.isEmpty()) {
                compositeProgressListener.beginSubtask();
                writeAdditionalXml(false, toUpdate, urnString, userId, geneious, compositeProgressListener);
            }

            // Sets this user's timestamp row to the current time; when no row exists, one is
            // inserted with the folder time read above.
            PreparedStatementWrapper statement = wrapper.prepareStatement("UPDATE additional_xml_timestamp SET modified = CURRENT_TIMESTAMP WHERE document_urn = ? AND g_user_id = ?");
            statement.setParameter(1, urn);
            statement.setParameter(2, userId);
            if(statement.executeUpdate() == 0) {
                statement = wrapper.prepareStatement("INSERT INTO additional_xml_timestamp(document_urn,g_user_id,modified)  VALUES(?,?,?)");
                statement.setParameter(1, urn.toString());
                statement.setParameter(2, userId);
                statement.setParameter(3, modified);
                statement.executeUpdate();
            }
            wrapper.commit();

            logger.finer("Took " + (System.currentTimeMillis() - start) + " ms to add " + newEntries.size() + " additional XML entries for " + urn);

            return modified;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * True when at least one annotated_document row holds the URN; uses the pool passed in rather
     * than the field.
     */
    private boolean documentExists(ConnectionPool connections, URN urn) throws SQLException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connections.getConnection();
            PreparedStatementWrapper statement = wrapper.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
            statement.setParameter(1, urn.toString());
            return statement.executeQuery().next();
        }
        finally {
            connections.releaseWrapper(wrapper);
        }
    }

    /**
     * SQL for adding or updating one additional XML row. Both strings place the same six values at
     * the same positions, the XML first and the two version numbers last, so writeAdditionalXml
     * binds them through the shared index fields whichever query it uses; in UPDATE the XML is the
     * new value and the other five pick the row.
     */
    private enum AdditionalXmlModificationQuery {
        ADD("INSERT INTO additional_document_xml(xml_element, document_urn, element_key, g_user_id, geneious_major_version_1, geneious_major_version_2) VALUES(?, ?, ?, ?, ?, ?)"),
        UPDATE("UPDATE additional_document_xml SET xml_element = ? WHERE document_urn = ? AND element_key = ? AND g_user_id = ? AND geneious_major_version_1 = ? AND geneious_major_version_2 = ?");
        private final String queryString;
        private final int elementIndex = 1;
        private final int urnStringIndex = 2;
        private final int elementKeyIndex = 3;
        private final int userIdIndex = 4;
        private final int version1Index = 5;
        private final int version2Index = 6;

        AdditionalXmlModificationQuery(String queryString) {
            this.queryString = queryString;
        }

    }

    /**
     * true selects the ADD insert and false the UPDATE statement.
     */
    private static AdditionalXmlModificationQuery getModificationQuery(boolean add) {
        final AdditionalXmlModificationQuery modificationQuery = add ? AdditionalXmlModificationQuery.ADD : AdditionalXmlModificationQuery.UPDATE;
        return modificationQuery;
    }

    /**
     * Adds or updates rows for a set of entries as one JDBC batch. The URN, user and version
     * parameters are bound once, and only the key and the XML stream change per entry before
     * addBatch. Half the progress covers building the elements and half running the batch. Streams
     * are closed in finally, after the batch has run, since the driver reads them during
     * executeBatch.
     */
    private void writeAdditionalXml(boolean add, Map<String, ElementProvider> entries, String urnString, int userId, MajorMinorVersion geneiousVersion, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        AdditionalXmlModificationQuery query = getModificationQuery(add);

        List<ElementInputStream> streams = new ArrayList<ElementInputStream>();
        ConnectionWrapper wrapper = null;
        try {
            CompositeProgressListener progress2 = new CompositeProgressListener(progress, 2);
            progress2.beginSubtask();
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper statement = wrapper.prepareStatement(query.queryString);
            statement.setParameter(query.urnStringIndex, urnString);
            statement.setParameter(query.userIdIndex, userId);
            statement.setParameter(query.version1Index, geneiousVersion.getMajor());
            statement.setParameter(query.version2Index, geneiousVersion.getMinor());

            CompositeProgressListener progress3 = new CompositeProgressListener(progress2, entries.size());
            for(Map.Entry<String, ElementProvider> entry : entries.entrySet()) {
                progress3.beginSubtask();

                statement.setParameter(query.elementKeyIndex, entry.getKey());

                // getElement reports through the per-entry progress, and the stream is kept in the
                // list so it can be closed after the batch.
                ElementInputStream stream = new XmlInputStream(entry.getValue().getElement(progress3));
                streams.add(stream);
                statement.setCharacterStream(query.elementIndex, stream, stream.getCharacterCount(ProgressListener.EMPTY));

                statement.addBatch();
            }

            progress2.beginSubtask();
            int[] rows = statement.executeBatch();

            // Each count must be 1, equal to the entry count, or SUCCESS_NO_INFO for drivers that
            // give no count; anything else throws with the whole result. Example: three entries
            // returning [1, 1, 1] or [3] pass, while [1, 0, 1] throws on the 0.
            for(int row : rows) {
                if(row == Statement.SUCCESS_NO_INFO) {
                    continue;
                }                    
                if(row != 1 && row != entries.size())  {
                    List<Integer> rowsList = new ArrayList<Integer>();
                    for(int rowIncrement : rows) {
                        rowsList.add(rowIncrement);
                    }
                    throw new DatabaseServiceException((add ? "Inserted " : "Updated ") + row + " rows, expected 1, batch: " + entries.size() + ", result: [" + StringUtilities.join(",", rowsList) + "]", false);
                }
            }

        } finally {
            connectionManager.releaseWrapper(wrapper);
            for(Closeable closeable : streams) {
                GeneralUtilities.attemptClose(closeable);
            }
        }

    }

    /**
     * Deletes one user's rows for the given keys at every stored version up to the current one,
     * one statement per batch of at most BATCH_SIZE keys. Each batch must delete at least one row
     * per key; more is accepted because a key can exist at several versions. Example: two keys
     * each stored at 10.1 and 10.2 delete four rows, which passes the check of at least two.
     */
    private void deleteAdditionalXmlElements(Set<String> keys, String urnString, int userId, ProgressListener progress, MajorMinorVersion geneiousVersion) throws SQLException, DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();

            // The keys are split into lists of at most BATCH_SIZE, and progress gets one subtask
            // per batch.
            BatchIterator<String> batches = new BatchIterator<String>(new ArrayList<String>(keys), BATCH_SIZE);
            CompositeProgressListener progress2 = new CompositeProgressListener(progress, batches.getBatchCount());
            while(batches.hasNext()) {
                progress2.beginSubtask();
                List<String> batch = batches.nextBatch();
                PreparedStatementWrapper statement = wrapper.prepareStatement("DELETE FROM additional_document_xml WHERE document_urn = ? AND g_user_id = ? AND " + getVersionRangeCondition() + " AND element_key IN (" + StringUtilities.join(",", Utils.repeat("?", batch.size())) + ")");

                statement.setParameter(1, urnString);
                statement.setParameter(2, userId);
                // Parameters 3 to 5 fill the version range condition in its order: major, major
                // again, then minor.
                statement.setParameter(3, geneiousVersion.getMajor());
                statement.setParameter(4, geneiousVersion.getMajor());
                statement.setParameter(5, geneiousVersion.getMinor());
                int n = 6;
                for(String key : batch) {
                    statement.setParameter(n++, key);
                }
                int deleteCount = statement.executeUpdate();
                //Not all jdbc drivers will return the count so allow this to return SUCCESS_NO_INFO
                if (deleteCount != Statement.SUCCESS_NO_INFO && deleteCount < batch.size()) {
                    throw new DatabaseServiceException("Deleted " + deleteCount + " rows, expected at least " + batch.size(), false);
                }
            }

        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Maps each key to the versions, up to the given one, at which this user has it stored for the
     * document; keys with no such rows are absent.
     */
    private Map<String, Collection<MajorMinorVersion>> getAdditionalXmlVersions(URN urn, int userId, MajorMinorVersion geneiousVersion) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;

        try {
            String urnString = urn.toString();
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper statement = wrapper.prepareStatement("SELECT element_key, geneious_major_version_1, geneious_major_version_2 FROM additional_document_xml WHERE document_urn = ? AND g_user_id = ? AND " + getVersionRangeCondition());
            statement.setParameter(1, urnString);
            statement.setParameter(2, userId);
            statement.setParameter(3, geneiousVersion.getMajor());
            statement.setParameter(4, geneiousVersion.getMajor());
            statement.setParameter(5, geneiousVersion.getMinor());

            ResultSet resultSet = statement.executeQuery();
            ArrayListMultimap<String, MajorMinorVersion> map = ArrayListMultimap.create();
            while(resultSet.next()) {
                map.put(resultSet.getString("element_key"), new MajorMinorVersion(resultSet.getInt("geneious_major_version_1"), resultSet.getInt("geneious_major_version_2")));
            }
            return map.asMap();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Matches rows whose stored version is not newer than the given one, taking major, major and
     * minor as its three parameters. Example for 11.1: 10.5 matches because 10 is below 11, 11.0
     * and 11.1 match on the second branch, and 11.2 does not.
     */
    private static String getVersionRangeCondition() {
        return "(geneious_major_version_1 < ? OR (geneious_major_version_1 = ? AND geneious_major_version_2 <= ?))";
    }

    /**
     * Fetches, for each requested key, the newest stored version not newer than the given one for
     * this user and document, plus the user's additional XML timestamp. Rows come back newest
     * first, so the first row per key wins and later rows are skipped. A key whose newest row is
     * empty gets no entry and its older rows are not used either; keys with nothing stored are
     * absent.
     */
    @Override
    public AdditionalXmlData<String, DocumentRecord> getAdditionalXml(URN urn, List<String> elementKeys, ProgressListener progress, int userId, String geneiousVersion) throws DatabaseServiceException {
        MajorMinorVersion version = MajorMinorVersion.parseVersion(geneiousVersion);
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();

            Map<String, DocumentRecord> toReturn = new HashMap<String, DocumentRecord>();

            BatchIterator<String> batches = new BatchIterator<String>(elementKeys, BATCH_SIZE);
            CompositeProgressListener progress2 = new CompositeProgressListener(progress, batches.getBatchCount());

            String lengthFunction = connectionManager.getVendor().getLengthFunction();

            // One statement serves every batch: its IN list always has getBatchSize()
            // placeholders, and the length in column 1 becomes each record's size.
            PreparedStatementWrapper statement = wrapper.prepareStatement("SELECT " + lengthFunction + "(xml_element), xml_element, element_key FROM additional_document_xml WHERE document_urn = ? AND g_user_id = ? AND " + getVersionRangeCondition() + " AND  element_key IN (" + StringUtilities.join(", ", Utils.repeat("?", batches.getBatchSize())) + ") ORDER BY geneious_major_version_1 DESC, geneious_major_version_2 DESC");
            while(batches.hasNext()) {
                progress2.beginSubtask();
                List<String> batch = batches.nextBatch();

                statement.setParameter(1, urn.toString());
                statement.setParameter(2, userId);
                statement.setParameter(3, version.getMajor());
                statement.setParameter(4, version.getMajor());
                statement.setParameter(5, version.getMinor());
                int n = 6;
                for(String key : batch) {
                    statement.setParameter(n++, key);
                }

                //pad the IN clause to the full batch size by repeating the last key
                int remainingPlaces = batches.getBatchSize() - batch.size();
                // Example: if getBatchSize() is 300 and the final batch holds 5 keys, the
                // remaining 295 placeholders all receive the fifth key, which adds no rows to the
                // result.
                String lastElement = batch.get(batch.size() - 1);
                for(int i = 0; i < remainingPlaces; i++) {
                    statement.setParameter(n++, lastElement);
                }

                Set<String> keysSet = new HashSet<String>();
                ResultSet resultSet = statement.executeQuery();
                while(resultSet.next()) {
                    String key = resultSet.getString("element_key");
                    // A key already seen came with a newer version, because rows are ordered
                    // newest first.
                    if(keysSet.contains(key)) {
                        continue;
                    }
                    keysSet.add(key);
                    long size = resultSet.getLong(1);
                    // The key is recorded in keysSet before this check, so an empty newest row
                    // also hides older versions of that key.
                    if(size == 0) {
                        continue;
                    }
                    // When not running from a distribution, the reported size is raised by 100.
                    if(!PrivateApiUtilities.isRunningFromADistribution()) {
                        size += 100;
                    }                    
                    DocumentRecord record = new DocumentRecord(size, new ReaderInputStream(resultSet.getCharacterStream("xml_element"), "UTF-8"));
                    // With the driver that isMicrosoftDriver detects, each record is copied out by
                    // bufferElement while its row is still current.
                    if (connectionManager.isMicrosoftDriver()) {
                        record = bufferElement(record);
                    }
                    toReturn.put(key, record);
                }
                resultSet.close();
            }


            // Stays null when this user has no timestamp row for the document.
            PreparedStatementWrapper getMetadataStatement = wrapper.prepareStatement("SELECT modified FROM additional_xml_timestamp WHERE document_urn = ? AND g_user_id = ?");
            getMetadataStatement.setParameter(1, urn.toString());
            getMetadataStatement.setParameter(2, userId);
            ResultSet metadataResultSet = getMetadataStatement.executeQuery();

            Timestamp timestamp = null;
            if(metadataResultSet.next()) {
                timestamp = metadataResultSet.getTimestamp("modified");
            }

            return new AdditionalXmlData<String, DocumentRecord>(timestamp, toReturn);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Copies a record off its result-set stream: records over 100 KiB go to a temporary file whose
     * length becomes the new size, smaller ones into a byte array keeping the old size. The source
     * record is closed either way. Example: a 150 KiB element becomes a file-backed record, a 50
     * KiB one a memory-backed record.
     */
    private DocumentRecord bufferElement(DocumentRecord element) throws DatabaseServiceException {
        try {

            if(element.size > 100<<10) { // 100 KiB
                File elementAsFile = DatabaseFileData.writeToTemporaryFile(element);
                return new DocumentRecord(elementAsFile.length(), new FileInputStream(elementAsFile));
            }
            byte[] bytes = ByteStreams.toByteArray(element);
            DocumentRecord newElement = new DocumentRecord(element.size, new ByteArrayInputStream(bytes));
            return newElement;
        } catch (IOException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(element);
        }
    }

    /**
     * Returns the distinct keys this user has stored at any version up to the given one, across
     * all documents.
     */
    @Override
    public List<String> getAdditionalXmlKeys(ProgressListener progress, int userId, String geneiousVersion) throws DatabaseServiceException {
        MajorMinorVersion version = MajorMinorVersion.parseVersion(geneiousVersion);
        List<String> elementKeys = new ArrayList<String>();
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();

            PreparedStatementWrapper statement = wrapper.prepareStatement("SELECT DISTINCT(element_key) FROM additional_document_xml WHERE g_user_id = ? AND " + getVersionRangeCondition());
            statement.setParameter(1, userId);
            statement.setParameter(2, version.getMajor());
            statement.setParameter(3, version.getMajor());
            statement.setParameter(4, version.getMinor());
           

            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                elementKeys.add(resultSet.getString(1));
            }
            
            return elementKeys;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            if(wrapper != null) {
                connectionManager.releaseWrapper(wrapper);
            }
        }
    }

    /**
     * Deletes every version of one key for a user and document without a transaction of its own; a
     * missing row is not reported.
     */
    public void deleteAdditionalXmlElement(URN documentURN, String elementKey, int userId) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;

        try {
            String urnString = documentURN.toString();
            wrapper = connectionManager.getConnection();

            PreparedStatementWrapper statement = wrapper.prepareStatement("DELETE FROM additional_document_xml WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
            statement.setParameter(1, urnString);
            statement.setParameter(2, elementKey);
            statement.setParameter(3, userId);
            statement.executeUpdate();

        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            if(wrapper != null) {
                connectionManager.releaseWrapper(wrapper);
            }
        }
    }

    /**
     * Each call consumes a fresh id from the special_element sequence and returns it as text.
     */
    @Override
    public String getSpecialElementCount() throws DatabaseServiceException {
        try {
            return connectionManager.nextId("special_element") + "";
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Replaces the XML of a named special element in a folder under the folder's lock and returns
     * its new modified time, read before the commit. No match throws; several matches are all
     * updated and a warning is logged.
     */
    @Override
    public Timestamp updateSpecialElement(int folderId, Element element, String key) throws DatabaseServiceException {

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();

            lockFolders(Collections.singletonList(folderId), true);

            PreparedStatementWrapper update = wrapper.prepareStatement("UPDATE special_element SET modified = CURRENT_TIMESTAMP, xml = ? WHERE name = ? AND folder_id = ?");

            XmlInputStream xmlInputStream = new XmlInputStream(element);
            update.setCharacterStream(1, xmlInputStream, xmlInputStream.getCharacterCount(ProgressListener.EMPTY));
            update.setParameter(2, key);
            update.setParameter(3, folderId);
            int updated = update.executeUpdate();
            xmlInputStream.close();

            if (updated == 0) {
                throw new DatabaseServiceException("Tried to update element " + key + ", but it did not exist", false);
            } else if (updated > 1) {
                logger.warning("There were " + updated + " special elements with the name " + key + " in folder " + folderId + ", they were all updated");
            }
            Timestamp timestamp = getSpecialElementTimestamp(folderId, key, wrapper);
            wrapper.commit();
            return timestamp;

        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
              connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Reads the modified time of the first special element with this folder and name and throws
     * when there is none; used after both inserts and updates.
     */
    private Timestamp getSpecialElementTimestamp(int folderId, String key, ConnectionWrapper wrapper) throws SQLException, DatabaseServiceException {
        PreparedStatementWrapper getModified = wrapper.prepareStatement("SELECT modified FROM special_element WHERE folder_id = ? AND name = ?");
        getModified.setParameter(1, folderId);
        getModified.setParameter(2, key);
        ResultSet modifiedResultset = getModified.executeQuery();
        if(modifiedResultset.next()) {
            return modifiedResultset.getTimestamp("modified");
        }
        throw new DatabaseServiceException("Could not retrieve hidden element from database after adding it", false);
    }

    /**
     * Inserts a special element under the folder's lock without looking for an existing name, then
     * returns the modified time of the first element with that name.
     */
    @Override
    public Timestamp addSpecialElement(int folderId, String id, Element element, ProgressListener progress) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();

            lockFolders(Collections.singletonList(folderId), true);

            PreparedStatementWrapper insertStatement = wrapper.prepareStatement("INSERT INTO special_element(folder_id, modified, xml, name) VALUES(?, CURRENT_TIMESTAMP, ?,?)");
            insertStatement.setParameter(1, folderId);

            XmlInputStream xmlInputStream = new XmlInputStream(element);
            insertStatement.setCharacterStream(2, xmlInputStream, xmlInputStream.getCharacterCount(ProgressListener.EMPTY));

            insertStatement.setParameter(3, id);
            insertStatement.executeUpdate();
            xmlInputStream.close();

            Timestamp timestamp = getSpecialElementTimestamp(folderId, id, wrapper);
            wrapper.commit();
            return timestamp;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Takes its connection through acquireWrapper(false) rather than getConnection and returns the
     * names in result order.
     */
    @Override
    public String[] getSpecialElementNames(int folderId) throws DatabaseServiceException {
        List<String> ids = new ArrayList<String>();
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.acquireWrapper(false);
            PreparedStatementWrapper preparedStatement = wrapper.prepareStatement("SELECT name FROM special_element WHERE folder_id = ?");
            preparedStatement.setParameter(1, folderId);
            ResultSet resultSet = preparedStatement.executeQuery();

            while(resultSet.next()) {
                ids.add(resultSet.getString("name"));
            }
            resultSet.close();
            return ids.toArray(new String[ids.size()]);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Returns the XML of a named special element as a UTF-8 byte stream. On success the connection
     * is not released here; it is passed, with the pool, to DatabaseInputStream, and the result
     * set stays open for the returned stream to read. When no row matches, or on an SQL failure,
     * the connection is released before returning null or throwing.
     */
    @Override
    public InputStream getSpecialElementStream(int parentFolderId, final String name) throws DatabaseServiceException {

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper preparedStatement = wrapper.prepareStatement("SELECT xml FROM special_element WHERE name = ? AND folder_id = ?");

            preparedStatement.setParameter(1, name);
            preparedStatement.setParameter(2, parentFolderId);

            final ResultSet resultSet = preparedStatement.executeQuery();
            if(!resultSet.next()) {
                connectionManager.releaseWrapper(wrapper);
                return null;
            }
            return new DatabaseInputStream(connectionManager, wrapper, new ReaderInputStream(resultSet.getCharacterStream("xml"), "UTF-8"));
        } catch (SQLException e) {
            // During tests the failure is printed unless its message mentions something closed.
            if(TestGeneious.isRunningTest() && !e.getMessage().contains(" closed")) {
                e.printStackTrace();
            }
            connectionManager.releaseWrapper(wrapper);
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Deletes the named special elements in a folder under its lock and commits before looking at
     * the count; returns false when none existed and true otherwise, logging a warning when
     * several were removed.
     */
    @Override
    public boolean deleteSpecialElement(int folderId, String key) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();

            lockFolders(Collections.singletonList(folderId), true);

            PreparedStatementWrapper deleteStatement = wrapper.prepareStatement("DELETE FROM special_element WHERE name = ? AND folder_id = ?");
            deleteStatement.setParameter(1, key);
            deleteStatement.setParameter(2, folderId);
            int deleted = deleteStatement.executeUpdate();
            wrapper.commit();
            if (deleted == 0) {
                logger.warning("Tried to delete element " + key + ", but it did not exist");
                return false;
            } else if (deleted > 1) {
                logger.warning("There were " + deleted + " special elements with the name " + key + " in folder " + folderId + ", all were deleted");
            }
            return true;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Returns the URN of the folder's view document, or null when it has none; a stored string
     * that is not a valid URN throws.
     */
    @Override
    public URN getFolderViewDocument(final int folderId) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {

            wrapper = connectionManager.getConnection();

            PreparedStatementWrapper viewQuery = wrapper.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");

            viewQuery.setParameter(1, folderId);

            ResultSet resultSet = viewQuery.executeQuery();
            if(!resultSet.next()) {
                return null;
            }
            String urnString = resultSet.getString("document_urn");

            try {
                return new URN(urnString);
            } catch (MalformedURNException e) {
                throw new DatabaseServiceException(e, "Invalid urn stored in database;" + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, false);
            }
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Replaces a folder's view document under the folder's lock. An existing view's
     * annotated_document row and its folder_view entry are deleted directly by URN and folder id;
     * a non-null viewDocument then gets a new folder_view row, while null just clears the view.
     * Progress is split into removing the old view and adding the new one.
     */
    @Override
    public void setFolderViewDocument(final int folderId, URN viewDocument, ProgressListener progressListener) throws DatabaseServiceException {

        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();

            lockFolders(Collections.singletonList(folderId), true);

            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
            compositeProgressListener.beginSubtask();

            PreparedStatementWrapper selectFolderViewStatement = wrapper.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            selectFolderViewStatement.setParameter(1, folderId);
            ResultSet resultSet = selectFolderViewStatement.executeQuery();


            if(resultSet.next()) {
                //delete the old one
                PreparedStatementWrapper deleteOldFolderViewQuery = wrapper.prepareStatement("DELETE FROM annotated_document WHERE urn = ?");

                deleteOldFolderViewQuery.setParameter(1, resultSet.getString("document_urn"));
                deleteOldFolderViewQuery.executeUpdate();

                PreparedStatementWrapper deleteFolderViewEntry = wrapper.prepareStatement("DELETE FROM folder_view WHERE folder_id = ?");
                deleteFolderViewEntry.setParameter(1, folderId);
                deleteFolderViewEntry.executeUpdate();
            }
            resultSet.close();
            compositeProgressListener.beginSubtask();

            if(viewDocument != null) {
                PreparedStatementWrapper addNewFolderViewQuery = wrapper.prepareStatement("INSERT INTO folder_view VALUES(?,?, CURRENT_TIMESTAMP)");
                addNewFolderViewQuery.setParameter(1, folderId);
                addNewFolderViewQuery.setParameter(2, viewDocument);

                int updated = addNewFolderViewQuery.executeUpdate();
                // Exactly one inserted row is required; anything else throws before the commit.
                if(updated != 1) {
                    throw new DatabaseServiceException("Tried to set the folder view document for a folder, but updated " + updated + " entries", false);
                }
            }
            wrapper.commit();

        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Returns the next id from the annotated_document sequence, consuming it.
     */
    @Override
    public int getAnnotatedDocumentCount() throws DatabaseServiceException {
        try {
            return connectionManager.nextId("annotated_document");
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Inserts a new document, adds one to the count of every URN it references and schedules it
     * for indexing, all on the caller's transaction as the assertion checks. The lock list holds
     * userId and, when there are references, the documentsOnlyReferenced folder. When
     * progress.setComplete() returns true, before or after scheduling, null is returned in place
     * of the timestamp.
     */
    private Timestamp addDocumentInTransaction(final int toFolderId, int userId, SaveRequest saveRequest, ProgressListener progressListener, int userFolderId) throws DatabaseServiceException, SQLException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            assert wrapper.isInTransaction();

            List<Integer> folderIdsToLock = new ArrayList<Integer>();
            folderIdsToLock.add(userId);
            if(saveRequest.referencedUrns.size() > 0) {
               folderIdsToLock.add(getDocumentsOnlyReferencedFolderId());
            }
            lockFolders(folderIdsToLock, true);

            // Progress is split evenly in two, and the insert reports under the first half.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{0.5, 0.5});
            progress.beginSubtask("Adding document");

            Timestamp timestamp = insertDocument(toFolderId, userId, saveRequest, userFolderId, progress);

            incrementReferenceCounts(saveRequest.referencedUrns);

            if(progress.setComplete()) {
                return null;
            }

            searchIndexer.scheduleDocument(wrapper, saveRequest.urn, userFolderId);

            return progress.setComplete() ? null : timestamp;
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Inserts the annotated_document row and then its file data. The INSERT is positional, so it
     * depends on the table's column order: the folder id, the user id, the database's current
     * time, the URN, the document XML, the plugin XML and a reference count of 0. File-data ids
     * are reserved first so the plugin XML is streamed with its references rewritten to those ids,
     * and progress is split by size across the two XML streams and each file.
     */
    private Timestamp insertDocument(final int toFolderId, int userId, SaveRequest saveRequest, int userFolderId, ProgressListener progressListener) throws DatabaseServiceException, SQLException {
        ConnectionWrapper wrapper = null;
        try {
            try {
                wrapper = connectionManager.getConnection();
                long start = System.currentTimeMillis();

                PreparedStatementWrapper insert = wrapper.prepareStatement("INSERT INTO annotated_document VALUES (?,?, CURRENT_TIMESTAMP, ?,?,?,0)");
                insert.setParameter(1, toFolderId);
                insert.setParameter(2, userId);
                insert.setParameter(3, saveRequest.urn.toString());

                ElementInputStream xmlInputStream = new XmlInputStream(saveRequest.documentXml);

                Map<Integer, DocumentRecord> localFileDataMapping = new LinkedHashMap<>();
                Map<String, String> fileDataIds = allocateFileDataIds(saveRequest, localFileDataMapping);
                ElementInputStream fileDataInputStream = new ElementInputStream(saveRequest.pluginDocumentXml, DatabaseFileData.createFileDataMapping(fileDataIds));

                double[] split = new double[2 + localFileDataMapping.size()];
                split[0] = xmlInputStream.getSize(ProgressListener.EMPTY);
                split[1] = fileDataInputStream.getSize(ProgressListener.EMPTY);
                int i = 2;
                for (Map.Entry<Integer, DocumentRecord> entry : localFileDataMapping.entrySet()) {
                    split[i++] = entry.getValue().size;
                }
                List<ProgressListener> progresses = ProgressListener.createSplitProgress(progressListener, split);

                insert.setCharacterStream(4, new ProgressInputStream(progresses.get(0), xmlInputStream, (long) split[0]), xmlInputStream.getCharacterCount(ProgressListener.EMPTY));
                insert.setCharacterStream(5, new ProgressInputStream(progresses.get(1), fileDataInputStream, (long) split[1]), fileDataInputStream.getCharacterCount(ProgressListener.EMPTY));
                // Both streams are read by the driver during executeUpdate and are closed only
                // afterwards.
                insert.executeUpdate();

                xmlInputStream.close();
                fileDataInputStream.close();

                logger.finer("Took " + (System.currentTimeMillis() - start) + " ms to insert document (" + saveRequest.urn + ") into annotated_document table");

                // Listeners from index 2 go to the file records in the same insertion order that
                // built the split.
                i = 2;
                for (Map.Entry<Integer, DocumentRecord> entry : localFileDataMapping.entrySet()) {
                    entry.getValue().setProgressListener(progresses.get(i++));
                }
                start = System.currentTimeMillis();
                DatabaseFileData.writeFileData(connectionManager, saveRequest.urn, localFileDataMapping,
                        saveRequest.metadata == null ? Collections.EMPTY_SET : saveRequest.metadata.values());
                logger.finer("Took " + (System.currentTimeMillis() - start) + " ms to write file data BLOB for document (" + saveRequest.urn + ") to database");

                PreparedStatementWrapper selectModifiedStatement = wrapper.prepareStatement("SELECT modified FROM annotated_document WHERE id = ?");
                selectModifiedStatement.setParameter(1, toFolderId);
                ResultSet resultSet = selectModifiedStatement.executeQuery();
                resultSet.next();
                Timestamp timestamp = resultSet.getTimestamp("modified");

                // Documents saved as not indexed get the additional flag set to false under
                // userFolderId; indexed ones get no flag write here.
                if(!saveRequest.indexed) {
                    getFolderAccessor().setAdditionalFlag(userFolderId, saveRequest.urn, false);
                }
                return timestamp;
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Reserves one document_file_data id per file in the request, records id to file in
     * localFileDataMapping and key to id text in the returned map, then adds each metadata key
     * with its value as text. Example: files a and b with reserved ids 41 and 42 give a to 41 and
     * b to 42, with 41 and 42 mapped to their records; metadata m with value 7 adds m to 7. A
     * metadata key equal to a file key replaces the id text.
     */
    private Map<String, String> allocateFileDataIds(SaveRequest saveRequest, Map<Integer, DocumentRecord> localFileDataMapping) throws SQLException {
        Iterator<Integer> fileDataIds = connectionManager.reserveIds("document_file_data", saveRequest.fileData == null ? 0 : saveRequest.fileData.size()).iterator();
        Map<String,String> temporaryFileDataMapping = new HashMap<>();
        if (saveRequest.fileData != null) {
            for (Map.Entry<String, DocumentRecord> entry : saveRequest.fileData.entrySet()) {
                int id = fileDataIds.next();
                temporaryFileDataMapping.put(entry.getKey(), id + "");
                localFileDataMapping.put(id, entry.getValue());
            }
        }
        if (saveRequest.metadata != null) {
            for (Map.Entry<String, ?> entry : saveRequest.metadata.entrySet()) {
                temporaryFileDataMapping.put(entry.getKey(), "" + entry.getValue());
            }
        }
        return temporaryFileDataMapping;
    }

    /**
     * Adds a document in its own transaction, trying up to three times. A transient SQL failure
     * retries on the same connection and transaction; a recoverable one releases the connection,
     * reconnects it, and, if attempts remain, takes a connection and begins a new transaction.
     * When every attempt fails, the last exception is converted and thrown; any other SQL failure
     * is converted at once.
     */
    @Override
    public Timestamp addDocumentWithRetries(final int toFolderId, int userId, SaveRequest saveRequest, ProgressListener progressListener, int userFolderId) throws DatabaseServiceException {

        ConnectionWrapper wrapper = null;
        try {

            SQLException latestException = null;
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();

            // remainingAttempts runs 2, 1, 0, so the body runs at most three times.
            for(int remainingAttempts = 2; remainingAttempts >= 0; remainingAttempts--) {
                try {
                    Timestamp timestamp = addDocumentInTransaction(toFolderId, userId, saveRequest, progressListener, userFolderId);
                    long start = System.currentTimeMillis();
                    wrapper.commit();
                    logger.finer("Took " + (System.currentTimeMillis() - start) + " ms to commit transaction");
                    return timestamp;
                } catch (SQLTransientException e) {
                    latestException = e;
                } catch(SQLRecoverableException e) {
                    latestException = e;
                    connectionManager.releaseWrapper(wrapper);
                    try {
                        wrapper.reconnect();
                    } catch (SQLException e2) {
                        logger.finer("Exception recovering connection: Initial exception=" + e.getMessage() + "exception in close=" + e2.getMessage());
                    }
                    // After the last attempt no new transaction is begun, because the loop ends
                    // and the last exception is thrown.
                    if(remainingAttempts > 0) {
                        wrapper = connectionManager.getConnection();
                        wrapper.beginTransaction();
                    }
                }
            }            
            throw exceptionHandler.getDatabaseServiceException(latestException);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Groups the given URNs by the folder holding them. Queries are partitioned as in getDocuments
     * with no extra parameter slot; URNs without a row are absent, and a URN stored in several
     * rows is listed once per row. A malformed stored URN aborts with an SQLException that is then
     * converted.
     */
    @Override
    public Map<Integer, List<URN>> getFolderIdsForDocuments(List<URN> urns) throws DatabaseServiceException {
       if (urns.isEmpty()) {
           return Collections.emptyMap();
       }
       Map<Integer, List<URN>> results = new HashMap<Integer, List<URN>>();
       ConnectionWrapper wrapper = null;
       try {
           wrapper = connectionManager.getConnection();

           for (List<URN> partition : partitionUrns(urns, 0)) {

               final String whereClause = DatabaseVendor.isMicrosoftSqlServer(connectionManager.getVendor())
                       ? "SELECT AD.folder_id, AD.urn FROM annotated_document AD INNER JOIN " + buildUnionSelect("urn", partition.size()) + " JT ON AD.urn = JT.urn" :
                       "SELECT folder_id, urn FROM annotated_document" + buildInClause("urn", partition.size());

               PreparedStatementWrapper statement = wrapper.prepareStatement(whereClause);

               int n = 1;
               for (URN urn : partition) {
                   statement.setParameter(n++, urn.toString());
               }
               ResultSet resultSet = statement.executeQuery();
               while (resultSet.next()) {
                   String urnStr = resultSet.getString("urn");
                   try {
                       URN thisUrn = new URN(urnStr);
                       List<URN> urnsInFolder = results.computeIfAbsent(resultSet.getInt("folder_id"), k -> new ArrayList<URN>());
                       urnsInFolder.add(thisUrn);
                   } catch (MalformedURNException e) {
                       throw new SQLException("Bad urn: " + urnStr);
                   }
               }
               resultSet.close();
           }
       } catch (SQLException e) {
           throw exceptionHandler.getDatabaseServiceException(e);
       } finally {
           connectionManager.releaseWrapper(wrapper);
       }
       return results;
    }

    /**
     * Runs a search over folders in batches of 300 ids, collecting URNs and unparsable
     * identifiers. The do-while runs at least once, so an empty folder list still runs one search
     * with no folder ids. Example: 650 folders give batches 0 to 300, 300 to 600 and 600 to 650;
     * with more than ten folders and a document-type query, one search covers every folder and its
     * results are filtered to the requested ids. Unparsable identifiers appear in a single warning
     * dialog at the end.
     */
    @Override
    public List<URN> searchDocuments(List<Integer> folderIds, URN[] filtered, Query searchString, Cancelable cancelable) throws DatabaseServiceException {
        final int batchSize = 300;

        try {
            List<URN> results = new ArrayList<URN>();
            List<String> unparsable = new ArrayList<String>();

            // For a document type query over many folders, query all folders at once and filter out
            // urns whose parent folder isn't in folderIds.
            boolean allFolders = folderIds.size() > 10 && isDocumentTypeQuery(searchString);

            int index = 0;
            long start = Logs.start();
            int end;
            do {
                end = allFolders ? folderIds.size() : Math.min(folderIds.size(), index + batchSize);

                SearchResults partitionResults = runSearch(connectionManager, folderIds.subList(index, end), allFolders, filtered, searchString, cancelable);

                results.addAll(partitionResults.urns);
                unparsable.addAll(partitionResults.badUrns);

                index += batchSize;
            } while (end < folderIds.size());

            Logs.duration(start, 1000,
                          "to execute query \"" + searchString + "\" with " + folderIds.size() + " folders, " +
                                  "querying " + (allFolders? "all" : "selected") + " folders on " + connectionManager.getVendor().shortName +
                                  ", getting " + results.size() + " results");

            if (!unparsable.isEmpty()) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + StringUtilities.join("\n", unparsable), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }

            return results;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * True only for an AdvancedSearchQueryTerm on the document-type field whose first value is the
     * alias document type's readable name; any other query gives false.
     */
    private boolean isDocumentTypeQuery(Query query) {
        if (!(query instanceof AdvancedSearchQueryTerm)) {
            return false;
        }

        AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
        return DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(term.getField().getCode()) &&
                DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName.equals(term.getValues()[0]);
    }

    /**
     * Runs one search over a group of folder ids. The search term renders its SQL while appending
     * its parameters to params in order, and those are bound from 1 in that order. With allFolders
     * the SQL gets no folder ids and rows are kept only when their folder_id is in folderIds. A
     * cancel after the query returns empty lists; malformed URNs go into the second list.
     */
    private static SearchResults runSearch(ConnectionPool db, List<Integer> folderIds, boolean allFolders, URN[] filtered, Query searchString, Cancelable cancelable) throws SQLException, DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = db.getConnection();

            final LinkedList<Object> params = new LinkedList<Object>();
            int n = 1;
            boolean emptySearch = SearchQueryUtilities.isEmptySearch(searchString);
            PreparedStatementWrapper statement;

            statement = wrapper.prepareStatement(SearchTermFactory.createSearchTerm(searchString).toSql(params, emptySearch, allFolders ? Collections.<Integer>emptyList() : folderIds, filtered));
            for(Object param : params) {
                statement.setParameter(n++, param);
            }

            ResultSet resultSet = statement.executeQuery(cancelable);
            if(cancelable.isCanceled()) {
                return new SearchResults(Collections.<URN>emptyList(), Collections.<String>emptyList());
            }
            List<URN> partitionUrns = new ArrayList<URN>();
            List<String> partitionUnparsable = new ArrayList<String>();
            while (!wrapper.isCancelled() && resultSet.next()) {
                if (allFolders && !folderIds.contains(resultSet.getInt("folder_id"))) {
                    continue;
                }
                String urn = resultSet.getString("urn");
                try {
                    partitionUrns.add(new URN(urn));
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    partitionUnparsable.add(urn);
                }

            }
            resultSet.close();
            return new SearchResults(partitionUrns, partitionUnparsable);
        } finally {
            db.releaseWrapper(wrapper);
        }
    }

    /**
     * Holds one search batch's parsed URNs together with the strings that failed to parse.
     */
    private static class SearchResults {
        List<URN> urns;
        List<String> badUrns;

        private SearchResults(List<URN> urns, List<String> badUrns) {
            this.urns = urns;
            this.badUrns = badUrns;
        }
    }

    /**
     * Maps each search field code to its stored field XML text.
     */
    @Override
    public Map<String, String> getSearchFields() throws DatabaseServiceException {
        Map<String, String> toReturn = new HashMap<String, String>();
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper q = wrapper.prepareStatement("SELECT code, field_xml FROM search_field");
            ResultSet resultSet = q.executeQuery();

            while(resultSet.next()) {
                toReturn.put(resultSet.getString("code"), resultSet.getString("field_xml"));
            }
            resultSet.close();
            return toReturn;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Counts, per folder, the documents this user has read. The IN clause is appended with AND and
     * no WHERE, giving WHERE g_user_id = ? AND folder_id IN (?, ...), so userId is parameter 1 and
     * the folder ids follow. Folders with nothing read are filled in with 0. Example: folders 5
     * and 6 where the user read two documents in 5 give 5 to 2 and 6 to 0.
     */
    @Override
    public Map<Integer, Integer> getReadCounts(Collection<Integer> folderIds, int userId) throws DatabaseServiceException {
        if (folderIds.isEmpty()) {
            return Collections.emptyMap();
        }
        ConnectionWrapper cm = null;
        try {
            cm = connectionManager.getConnection();
            String query = "SELECT folder_id, COUNT(*) FROM annotated_document AD INNER JOIN document_read DR ON AD.id = DR.annotated_document_id WHERE g_user_id = ?" + buildInClauseWithOptions("folder_id", folderIds.size(), true, false);

            PreparedStatementWrapper ps = cm.prepareStatement(query + " GROUP BY folder_id");
            ps.setParameter(1, userId);

            int n = 2;
            for (Integer folderId : folderIds) {
                ps.setParameter(n++, folderId);
            }
            ResultSet resultSet = ps.executeQuery();

            Map<Integer, Integer> countsByFolder = new HashMap<Integer, Integer>();
            while (resultSet.next()) {
                countsByFolder.put(resultSet.getInt(1), resultSet.getInt(2));
            }

            resultSet.close();

            for (Integer folderId : folderIds) {
                countsByFolder.putIfAbsent(folderId, 0);
            }

            return countsByFolder;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(cm);
        }
    }

    /**
     * Counts documents per folder, only for folders marked visible. Processed ids are removed from
     * the caller's collection, so it must be modifiable and is empty on return. On SQL Server the
     * ids go in batches of up to 1500, on other vendors in one batch. Requested folders with no
     * documents, or not visible, get 0. Example: 4000 ids on SQL Server run as 1500, 1500 and
     * 1000.
     */
    @Override
    public Map<Integer, Integer> getDocumentCounts(Collection<Integer> folderIds) throws DatabaseServiceException {
        if (folderIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, Integer> countsByFolder = new HashMap<Integer, Integer>();
        ConnectionWrapper cm = null;
        while (folderIds.size() > 0) {
            Set<Integer> batch = new HashSet<Integer>();
            Iterator<Integer> iter = folderIds.iterator();
            if (DatabaseVendor.isMicrosoftSqlServer(connectionManager.getVendor())) {
                int i = 0;
                while (iter.hasNext() && i++ < 1500) {
                    batch.add(iter.next());
                }
            } else {
                batch.addAll(folderIds);
            }
            folderIds.removeAll(batch);
            try {
                cm = connectionManager.getConnection();
                String query = "SELECT folder_id, COUNT(*) FROM annotated_document A INNER JOIN folder B ON A.folder_id = B.id " +
                               buildInClause("folder_id", batch.size());

                PreparedStatementWrapper ps = cm.prepareStatement(query + " AND visible = ? GROUP BY folder_id");

                int n = 1;
                for (Integer folderId : batch) {
                    ps.setParameter(n++, folderId);
                }
                // The visible flag comes after the folder ids in the SQL, so it is bound last.
                ps.setParameter(n, true);
                Set<Integer> emptyFolders = new HashSet<Integer>(batch);
                ResultSet resultSet = ps.executeQuery();
                while (resultSet.next()) {
                    int folderId = resultSet.getInt(1);
                    countsByFolder.put(folderId, resultSet.getInt(2));
                    emptyFolders.remove(folderId);
                }
                resultSet.close();
                for (Integer folderId : emptyFolders) {
                    countsByFolder.put(folderId, 0);
                }
            } catch (SQLException e) {
                throw exceptionHandler.getDatabaseServiceException(e);
            } finally {
                connectionManager.releaseWrapper(cm);
            }
        }

        return countsByFolder;
    }

    /**
     * This and the next three methods only delegate to the row classes' fetch methods and convert
     * SQL failures.
     */
    @Override
    public List<QueuedItem> getQueuedItems(int userId, long timeslice) throws DatabaseServiceException {
        try {
            return QueuedItem.fetch(connectionManager, userId, timeslice);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<FolderEntry> getEntries(int parentFolderId, int userId) throws DatabaseServiceException {
        try {
            return FolderEntry.fetch(connectionManager, parentFolderId, userId);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<UserEntry> getUserEntries(int userId) throws DatabaseServiceException {
        try {
            return UserEntry.fetchForFolder(connectionManager, userId);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<UserEntry> getAllEntries() throws DatabaseServiceException {
        try {
            return UserEntry.fetchAll(connectionManager);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Example: buildInClause with urn and 3 gives " WHERE urn IN (?, ?, ?)", with a leading space
     * so it can follow a table name directly.
     */
    static String buildInClause(String name, int size) {
        return buildInClauseWithOptions(name, size, true, true);
    }

    /**
     * Starts with WHERE when useWhere is set, otherwise with AND, or AND NOT when useAnd is false,
     * followed by the IN list of size placeholders. Example: useWhere false, useAnd false and size
     * 2 give " AND NOT name IN (?, ?)" for the column passed as name.
     */
    private static String buildInClauseWithOptions(String name, int size, boolean useAnd, boolean useWhere) {
        String toReturn = "";
        if(useWhere) {
            toReturn += " WHERE";
        }
        else {
            toReturn += getConjunction(useAnd);
        }
        toReturn += " " + name + " IN (" + StringUtilities.join(", ", Utils.repeat("?", size)) + ")";
        return toReturn;
    }

    private static String getConjunction(boolean useAnd) {
        String conjunction;
        if(useAnd) {
            conjunction = " AND";
        }
        else {
            conjunction = " AND NOT";
        }
        return conjunction;
    }

    private static String buildNotInClause(String name, int size) {
        return buildInClauseWithOptions(name, size, false, false);
    }

    /**
     * Builds a parenthesised derived table with one parameter per row: the first SELECT names the
     * column, and each of the remaining count minus one rows adds UNION ALL SELECT ?. Example: a
     * count of 3 gives the naming SELECT plus two UNION ALL rows, three placeholders in all; a
     * count of 1 gets the plain single SELECT.
     */
    private static String buildUnionSelect(String parameterName, int uniqueUrnCount) throws IllegalArgumentException {
        if(uniqueUrnCount == 1) {
            return "(SELECT ? AS \"" + parameterName + "\")";
        }
        String unionStartString = "(SELECT ? AS \"" + parameterName + "\"";
        String unionSelectNextRow = "UNION ALL SELECT ?";
        String partString = unionStartString + StringUtilities.join(" ", Utils.repeat(unionSelectNextRow, uniqueUrnCount - 1)) + ")";
        return partString;
    }

    /**
     * Locks each folder row through tryLockFolder in ascending id order, whatever order the caller
     * gave, so two transactions needing the same folders take them in the same order and cannot
     * each wait on the other. A folder that no longer exists throws when abortIfAnyFolderVanished
     * is set and is skipped otherwise. Duplicate ids are locked twice, and every lock also sets
     * the folder's modified time.
     */
    private void lockFolders(List<Integer> folderIds, boolean abortIfAnyFolderVanished) throws SQLException, DatabaseServiceException {
        //Lock folders in ascending id order
        List<Integer> orderedLock = new ArrayList<Integer>(folderIds.size());
        orderedLock.addAll(folderIds);
        Collections.sort(orderedLock);

        for(Integer id : orderedLock) {
            if(!tryLockFolder(id) && abortIfAnyFolderVanished) {
                throw new DatabaseServiceException("Could not obtain a database lock for the folder: " + getFolderName(id) + "(" + id + ") because it does not exist", false);
            }
        }
    }

    //returns false if the folder doesn't exist
    //it is up to the caller to take appropriate action when false is returned
    boolean tryLockFolder(int folderIdToLock) throws SQLException {
        // Must run inside the caller's transaction, as asserted, so the row lock lasts until the
        // commit. One updated row means locked and none means the folder does not exist; more than
        // one throws IllegalStateException, which is not converted into DatabaseServiceException.
        ConnectionWrapper wrapper = null;
        long start = SystemUtilities.milliTime();
        try {
            wrapper = connectionManager.getConnection();
            assert wrapper.isInTransaction();

            // updating the folder's modified time locks its row for the rest of the transaction
            int linesModified = wrapper.executeUpdate("UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE id = " + folderIdToLock);
            if(linesModified == 1) {
                return true;
            }
            if(linesModified > 1) {
                throw new IllegalStateException("Database contains two folders with id: " + folderIdToLock);
            }
            return false;
            
        } finally {
            logger.finest("Took " + (SystemUtilities.milliTime() - start) + "ms to obtain database lock");
            connectionManager.releaseWrapper(wrapper);
        }

    }

    /**
     * Returns null when no folder has this id.
     */
    private String getFolderName(int folderId) throws SQLException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper select = wrapper.prepareStatement("SELECT name FROM folder WHERE id = ?");
            select.setParameter(1, folderId);
            ResultSet resultSet = select.executeQuery();
            if(!resultSet.next()) {
                return null;
            }
            return resultSet.getString("name");
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Loads the folder and its children through FolderInfoProvider, converting SQL failures.
     */
    @Override
    public FolderInfoProvider getFolder(final int id) throws DatabaseServiceException {
        try {
           return FolderInfoProvider.load(connectionManager, id);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

  
    /**
     * Returns null when no file-data row has this id; otherwise the record is wrapped together
     * with its size.
     */
    @Override
    public DocumentRecord getFileDataById(Integer id) throws DatabaseServiceException {
        try {
            final FileDataRecord record = FileDataRecord.findById(connectionManager, id);
            if(record == null) {
                return null;
            }
            return new DocumentRecord(record.getSize(),record);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public DocumentRecord getFileDataByName(String filename) throws DatabaseServiceException {
        try {
            final FileDataRecord record = FileDataRecord.findByName(connectionManager, filename);
            if (record == null) {
                return null;
            }
            return new DocumentRecord(record.getSize(), record);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Sets last_needed to the current time for each id and returns, in input order, the ids that
     * matched exactly one row; missing ids are dropped. Example: ids 3 and 9 where only 3 exists
     * return just 3.
     */
    @Override
    public List<Integer> markFileDataNeeded(List<Integer> ids) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            List<Integer> needed = new ArrayList<>();
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper statement = wrapper.prepareStatement("UPDATE document_file_data SET last_needed = CURRENT_TIMESTAMP WHERE id = ?");
            for(Integer id : ids) {
                statement.setParameter(1, id);
                if(statement.executeUpdate() == 1) {
                    needed.add(id);
                }
            }
            return needed;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    @Override
    public DocumentRecord getFileData(int id) throws DatabaseServiceException {
        try {
            return DatabaseFileData.getFileData(connectionManager, id);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Shuts the pool down; an SQLException is logged with its state and error code only on a
     * server or a client with a display, and file-data cleanup runs in every case.
     */
    @Override
    public void shutdown() {
       try {
            connectionManager.shutdown();
       } catch (SQLException e) {
            if(Geneious.isServer() || !Geneious.isHeadless()) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("SQLException during shutdown: ");
                errorMessage.append(e.getMessage());
                if(e.getSQLState() != null) {
                    errorMessage.append(" SQL state: ").append(e.getSQLState());
                }
                errorMessage.append(" SQL error: ").append(e.getErrorCode());
                Logs.infoButNotToStandardOut(errorMessage.toString());
            }
       }
       DatabaseFileData.cleanUp();
    }

    /**
     * Returns null when no metadata row has this key.
     */
    @Override
    public String getMetadata(String key) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            PreparedStatementWrapper statement = wrapper.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.setParameter(1, key);
            ResultSet resultSet = statement.executeQuery();
            if(!resultSet.next()) {
                return null;
            }
            return resultSet.getString("value");
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Upserts a metadata value in a transaction of its own.
     */
    @Override
    public void setMetadata(String key, String value) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();
            setMetadataValue(wrapper, key, value);
            wrapper.commit();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }

    }

    /**
     * Updates the row for key and inserts it when no row was updated, on the caller's connection
     * and transaction; a first call for a new key inserts and later calls update. An insert that
     * does not add exactly one row throws.
     */
    static void setMetadataValue(ConnectionWrapper wrapper, String key, String value) throws SQLException, DatabaseServiceException {
        PreparedStatementWrapper statement = wrapper.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
        statement.setParameter(1, value);
        statement.setParameter(2, key);
        if(statement.executeUpdate() == 0) {
            statement = wrapper.prepareStatement("INSERT INTO metadata VALUES(?,?)");
            statement.setParameter(1, key);
            statement.setParameter(2, value);
            if(statement.executeUpdate() != 1) {
                throw new DatabaseServiceException("Failed to update metadata setting", false);
            }
        }
    }

    public void setSimpleListener(SimpleListener listener) {
        this.listener = listener; 
    }

    /**
     * Starts the indexing thread, then passes it the listener stored by setSimpleListener, which
     * is null if none was set.
     */
    @Override
    public void setIndexingStatus(DocumentIndexer.DocumentResolver documentResolver, int indexingQueueId){        
        searchIndexer.startIndexingThread(documentResolver, indexingQueueId);
        searchIndexer.setListener(listener);
    }

    @Override
    public void resetIndexing() {
        searchIndexer.stopIndexing();
    }

    /**
     * Counts queued indexing entries for every user when userId is null, or for one user
     * otherwise; the id is concatenated into the SQL, and a missing row gives 0.
     */
    @Override
    public int countIndexingQueue(Integer userId) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            String query = "SELECT count(document_id) FROM indexing_queue";
            if (userId != null) {
                query += " WHERE g_user_id = " + userId;
            }
            ResultSet resultSet = wrapper.executeQuery(query);
            if(!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Switches file data between database storage and the file system. Enabling with a changed
     * directory only sets the flag and moves nothing; enabling otherwise, or disabling, returns
     * early when already in that mode, and else sets the flag and moves the data. Disabling is
     * refused while any locally stored file is larger than 2 GB on MySQL and MariaDB or 4 GB on
     * other vendors.
     */
    public void setStorageMode(boolean enableStorageOnFileSystem, boolean isStorageDirectoryChanged) throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            wrapper.beginTransaction();
            if ((!enableStorageOnFileSystem || !isStorageDirectoryChanged) && enableStorageOnFileSystem == DatabaseFileData.isStoringOnFileSystem(connectionManager)) {
                return; // Already in that mode
            }
            if (!enableStorageOnFileSystem) {
                // Example: 2 GB becomes 2 * 1024 * 1024 * 1024 = 2147483648 bytes; the first
                // factor is a long, so the product is computed without int overflow.
                long bigFileThresholdGB = (connectionManager.getVendor() == DatabaseVendor.MYSQL || connectionManager.getVendor() == DatabaseVendor.MARIADB) ? 2 : 4;
                long bigFileThresholdBytes = bigFileThresholdGB * 1024 * 1024 * 1024;

                PreparedStatementWrapper pStmt = wrapper.prepareStatement("SELECT COUNT(id) FROM document_file_data WHERE local_file_size > ?");
                pStmt.setParameter(1, bigFileThresholdBytes);
                ResultSet resultSet = pStmt.executeQuery();
                if (resultSet.next()) {
                    int numberOfBigLocallyStoredFiles = resultSet.getInt(1);
                    resultSet.close();
                    if (numberOfBigLocallyStoredFiles > 0) {
                        throw new DatabaseServiceException("Cannot convert back to storing file data in database because " +
                                numberOfBigLocallyStoredFiles + " files are greater than " + bigFileThresholdGB + " GB", false);

                    }
                }
            }

            DatabaseFileData.setStoringOnFileSystem(connectionManager, enableStorageOnFileSystem);
            if (!enableStorageOnFileSystem || !isStorageDirectoryChanged) {
                moveFileData(connectionManager, enableStorageOnFileSystem);
            }
            wrapper.commit();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Transfers each file-data row that is not yet where the new mode wants it: rows without a
     * local path when moving to the file system, rows with one when moving back. Each row is
     * loaded with getFileData and transferred on its own; setStorageMode calls this after it has
     * set the mode flag.
     */
    private void moveFileData(ConnectionPool connectionManager, boolean isMovingToFileSystem) throws SQLException, DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            ResultSet resultSet = wrapper.prepareStatement("SELECT * FROM document_file_data WHERE local_file_path IS " +
                    (isMovingToFileSystem ? "" : "NOT") +
                    " NULL").executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt("id");
                DocumentRecord fileData = getFileData(id);
                DatabaseFileData.transferFileData(connectionManager, Collections.singletonMap(id, fileData));
            }
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    public String getDatabaseUserName() throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            String username = wrapper.getConnection().getMetaData().getUserName();
            if(DatabaseVendor.isMicrosoftSqlServer(connectionManager.getVendor()) && username.contains("\\")) {
                username = username.substring(username.lastIndexOf("\\")+1);
            }
            return username;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    /**
     * Major and minor version numbers compared by value, used to match stored additional XML rows
     * against the running version.
     */
    private static class MajorMinorVersion {
        int major;
        int minor;

        /**
         * Null, fewer than two dot-separated parts, or non-numeric parts give 0.0; with more parts
         * only the first two are used, although the assertion, when enabled, demands exactly two.
         * Example: 11.1 gives 11 and 1, 11.1.2 gives 11 and 1 without assertions, and 11 gives
         * 0.0.
         */
        static MajorMinorVersion parseVersion(String version) {
            if(version == null) {
                return new MajorMinorVersion(0, 0);
            }
            String[] parts = version.split("\\.");
            assert parts.length == 2;
            if(parts.length >= 2) {
                int major;
                int minor;
                try {
                    major = Integer.parseInt(parts[0]);
                    minor = Integer.parseInt(parts[1]);
                }
                catch(NumberFormatException e) {
                    return new MajorMinorVersion(0, 0);
                }
                return new MajorMinorVersion(major, minor);
            }
            return new MajorMinorVersion(0, 0);
        }

        private MajorMinorVersion(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        /**
         * Equal when both numbers match; saveAdditionalXml relies on this to find a row at exactly
         * the running version.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            MajorMinorVersion that = (MajorMinorVersion) o;

            if(major != that.major) return false;
            if(minor != that.minor) return false;

            return true;
        }

        /**
         * Consistent with equals: 31 times major plus minor, so 11.1 hashes to 342.
         */
        @Override
        public int hashCode() {
            int result = major;
            result = 31 * result + minor;
            return result;
        }
    }

    /**
     * Does nothing for this accessor.
     */
    @Override
    public void setLazyLoading(boolean retrieveOnly) {
    }

    /**
     * Always USER; setNewFolderGroupOption below ignores its argument, so this never changes.
     */
    @Override
    public ServerDatabaseService.NewFolderGroupOption getNewFolderGroupOption() {
        return ServerDatabaseService.NewFolderGroupOption.USER;
    }

    @Override
    public void setNewFolderGroupOption(ServerDatabaseService.NewFolderGroupOption option) {
    }

    /**
     * True when any user with a positive id holds the admin role in the admin group; the query is
     * not limited to the connected user.
     */
    @Override
    protected Boolean isAdminUser() throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            ResultSet resultSet = wrapper.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE g_user_id > 0  AND g_group_id = " + AdminPermissions.ADMIN_GROUP.id + " AND g_role_id = " + Role.ADMIN.id);
            return resultSet.next();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseWrapper(wrapper);
        }
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

}
