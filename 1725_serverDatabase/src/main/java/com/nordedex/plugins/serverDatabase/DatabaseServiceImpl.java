/*
 * Stores and retrieves documents, folders, per-user additional XML, folder special elements, file
 * data and metadata in a relational database reached through a shared ConnectionPool. Public
 * methods typically take a pooled connection, open a transaction, and lock every folder they touch
 * through checkFoldersExist, which updates folder rows in ascending id order. They then run their
 * SQL, commit, and release the connection in a finally block, translating SQLException through the
 * ExceptionTranslator. Private helpers request their own pooled connection; those that assert
 * isInTransaction expect the pool to hand back the connection already carrying the caller's
 * transaction. Removal relies on a reference_count column: documents still referenced move into
 * the folder named documentsOnlyReferenced, unreferenced ones are deleted, and each deletion
 * decrements whatever the deleted document referenced, cascading further.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.ReferencedDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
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

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import unnamed.ReaderBackedInputStream;
import unnamed.SlowOperationLog;

public class DatabaseServiceImpl implements ServerDatabaseApi {

    /**
     * Every DatabaseConnection comes from this pool, and each method gives its connection back in
     * a finally block, including the helpers that fetch a second connection while a caller still
     * holds one.
     */
    private ConnectionPool connectionPool;
    /**
     * Built once in the constructor over the same pool and error translator; getConfig returns
     * this instance, and the save paths use it to record per-user read status.
     */
    private DatabaseService2 folderStore;
    /**
     * Saved and newly added documents are queued here on the current transaction's connection, so
     * the queue entry commits or fails together with the document; it also carries the indexing
     * listener.
     */
    private DocumentIndexer indexingQueue;

    /**
     * Guarded by the test harness check, so callers outside a test get
     * UnsupportedOperationException instead of direct access to the pool.
     */
    ConnectionPool getConnectionPoolForTests() {
        if(!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("This method should only be used from tests");
        }
        return connectionPool;
    }

    /**
     * Logged under the plugin class's name rather than this class, so its fine and warning
     * messages share the plugin's logger category.
     */
    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Used in nearly every catch block to turn SQLException or IOException into the
     * DatabaseServiceException the interface declares.
     */
    private ExceptionTranslator errorHandler;
    /**
     * Page size for three loops: searchUrns splits folder ids, while deleteAdditionalXml and
     * fetchFields split element keys. For example, 650 folder ids give three queries of 300, 300
     * and 50 ids.
     */
    private static final int BATCH_SIZE = 300;
    
    /**
     * The pool is shared with the folder service and the indexer built here, so all three work
     * against the same connections and transactions.
     */
    public DatabaseServiceImpl(ConnectionPool connectionPool, ExceptionTranslator errorHandler) {
        this.connectionPool = connectionPool;
        this.folderStore = new DirectUserGroupService(connectionPool, errorHandler);
        this.indexingQueue = new DocumentIndexer(connectionPool);
        this.errorHandler = errorHandler;
    }

    @Override
    public DatabaseService2 getConfig() {
        // Always the same DirectUserGroupService instance created in the constructor.
        return folderStore;
    }

    @Override
    public String getServerName() {
        // The name is derived from the pool by DatabaseDescriber rather than queried from the
        // database.
        return DatabaseDescriber.describe(connectionPool);
    }

    /*
     * Returns an existing folder with the specified name (looked up within the parent folder when hidden is true),
     * otherwise creates a folder record with the specified information and returns that.
     */
    @Override
    public FolderRecord queryRecords(int parent, String foldername, int groupId, boolean hidden, boolean importing, int currentUserId) throws DatabaseServiceException {
        // The whole lookup-or-create runs in one transaction; the parent folder is locked first,
        // and a missing parent makes checkFoldersExist throw before any lookup.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            checkFoldersExist(Collections.singletonList(parent), true);

            if (!hidden) {
                // With importing true this only matches a folder of that name hidden for
                // currentUserId; with importing false it matches the first folder with that name
                // anywhere, whatever its parent.
                FolderRecord hiddenFolder = findRecordByName(foldername, importing, currentUserId);
                if (hiddenFolder != null) {
                    return hiddenFolder;
                }
            } else {
                // Hidden folders are looked up only among the parent's direct children, so the
                // same hidden name may exist under different parents.
                StatementBatch statement = c.prepareStatement("SELECT * FROM folder WHERE name = ? AND parent_folder_id = ?");
                statement.setParameter(1, foldername);
                statement.setParameter(2, parent);

                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    return new FolderRecord(result.getInt("id"), foldername, result.getInt("g_group_id"), result.getTimestamp("modified"), null);
                }
            }


            StatementBatch statement = c.prepareStatement("INSERT INTO folder(id, g_group_id, parent_folder_id, visible, modified, name) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?)");
            // The id is allocated from the pool's sequence for folder before the insert, so it is
            // known for the hidden_folder_to_user row and the timestamp read-back without relying
            // on generated keys.
            int id = connectionPool.nextId("folder");
            statement.setParameter(1, id);
            statement.setParameter(2, groupId);
            statement.setParameter(3, parent);
            statement.setParameter(4, hidden);
            statement.setParameter(5, foldername);
            int numUpdated = statement.executeUpdate();
            // Anything other than one inserted row returns null and skips commit.
            if (numUpdated != 1) {
                return null;
            }

            // The modified value was set by CURRENT_TIMESTAMP on the server, so it is read back to
            // give the caller the database clock's value rather than a local time.
            StatementBatch modifiedStatement = c.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            modifiedStatement.setParameter(1, id);
            ResultSet query = modifiedStatement.executeQuery();
            query.next();
            Timestamp timestamp = query.getTimestamp("modified");
            query.close();

            // An imported folder is linked to currentUserId in hidden_folder_to_user, which
            // findRecordByName with hidden true and getRecordList use to decide who sees it; the
            // assert states that importing is only used with hidden false.
            if (importing) {
                assert !hidden;
                StatementBatch insertHiddenFolder = c.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
                insertHiddenFolder.setParameter(1, id);
                insertHiddenFolder.setParameter(2, currentUserId);
                insertHiddenFolder.executeUpdate();
            }
            c.commit();
            return new FolderRecord(id, foldername, groupId, timestamp, null);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /*
     * Moves a folder into a new parent folder.
     */
    @Override
    public void updateLinks(int folder, int viewDocumentFolder, int parent) throws DatabaseServiceException {
        // The moved folder, viewDocumentFolder and the destination are all locked and each must
        // exist; sorting inside checkFoldersExist means two moves sharing folders take their row
        // locks in the same order.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            checkFoldersExist(Arrays.asList(folder, viewDocumentFolder, parent), true);

            // A name clash at the destination aborts before anything is written. Example: moving
            // folder "Data" into a parent that already holds a child "Data" throws a non-fatal
            // DatabaseServiceException and the transaction is never committed.
            StatementBatch statement = c.prepareStatement("SELECT id FROM folder WHERE name = ? AND parent_folder_id = ?");
            String name = getFolderName(folder);
            statement.setParameter(1, name);
            statement.setParameter(2, parent);
            ResultSet result = statement.executeQuery();
            if(result.next()) {
                throw new DatabaseServiceException("Cannot move folder because destination already contains another folder with the same name: " + name, false);
            }

            // Update the parent folder
            StatementBatch st = c.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, parent_folder_id = ? WHERE id = ?");
            st.setParameter(1, parent);
            st.setParameter(2, folder);
            // Zero updated rows means the folder row is gone; the exception leaves the update
            // uncommitted.
            if(st.executeUpdate() == 0) {
                throw new DatabaseServiceException("Folder was deleted before move", false);
            }
            c.commit();
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }


    @Override
    public DeletionResult fetchUrnGroups(int deleteDocumentsFolder, int deleteViewDocument,
                  Map<Integer, Set<URN>> mapFolderIdsToUriFolders) throws DatabaseServiceException {
        // Resolved before any connection is taken; if the documentsOnlyReferenced folder is
        // missing the call throws without locking anything.
        int unreferencedFolder = getOnlyReferencedFolderId();
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();

            c.beginTransaction();
            // The root is loaded on this transaction's connection; a missing root yields an empty
            // DeletionResult and nothing is locked or changed.
            FolderRecord parentRecord = FolderRecord.load(c, deleteViewDocument);
            if(parentRecord == null) {
                return new DeletionResult();
            }
            // The EntryRecord tree rooted at this folder drives the depth-first deletion below.
            EntryRecord entry = EntryRecord.forDocumentId(connectionPool, deleteViewDocument);

            // Lock the folders involved
            List<Integer> parents = new ArrayList<Integer>(mapFolderIdsToUriFolders.keySet());
            // The lock list is every folder whose documents are removed, plus
            // deleteDocumentsFolder and the referenced-only folder; mustExist is false, so folders
            // already gone are skipped instead of failing.
            parents.add(deleteDocumentsFolder);
            parents.add(unreferencedFolder);
            checkFoldersExist(parents, false);

            // An empty query with includeSubfolders set selects every document in the listed
            // folders. classifyUrns then splits them by reference_count, positive counts into
            // removedUrns and zero counts into addedUrns, and drops URNs with no row.
            BasicSearchQuery query = Query.Factory.createExtendedQuery("", Collections.singletonMap("includeSubfolders", Boolean.TRUE));
            UrnLists urnSets = classifyUrns(c, searchUrns(new ArrayList<Integer>(mapFolderIdsToUriFolders.keySet()), new URN[0], query, ProgressListener.EMPTY));

            // Documents that another document still references are moved into the referenced-only
            // folder so they outlive the folder; the returned map holds their new modified times,
            // or null when none were moved.
            Map<URN,Timestamp> modifiedMap = moveDocumentsToFolder(unreferencedFolder, urnSets.removedUrns);
            DeletionResult result = deleteFolderRecursively(entry, mapFolderIdsToUriFolders, unreferencedFolder);
            // Unreferenced documents from the search are reported as deleted alongside what the
            // tree deletion reported.
            result.deletedUrns.addAll(urnSets.addedUrns);

            // File data no longer used by any document is purged before commit, after all document
            // rows have been removed.
            FileDataStore2.deleteUnusedFileData(connectionPool);

            if(modifiedMap != null) {
                result.modifiedTimes.putAll(modifiedMap);
            }

            c.commit();
            return result;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    private DeletionResult deleteFolderRecursively(EntryRecord rootEntry,
                                                   Map<Integer, Set<URN>> mapFolderIdsToUriFolders,
                                                   int unreferencedFolder) throws DatabaseServiceException {
        // Children are handled before their parent, so every descendant folder row is removed
        // before the parent's row.
        DeletionResult result = new DeletionResult();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();

            // Elapsed times are logged through SlowOperationLog only when they exceed the
            // thresholds passed to logIfSlow, 50 for a folder and 10 for its view document.
            long startTime = SlowOperationLog.start();
            for(EntryRecord entry : rootEntry.getChildren()) {
                deleteFolderRecursively(entry, mapFolderIdsToUriFolders, unreferencedFolder);
            }
            int id = rootEntry.getFolder().id;

            // The map entry for this folder id may be absent; decrementReferenceCounts returns an
            // empty list for a null set, so such folders add nothing.
            if(mapFolderIdsToUriFolders != null) {
                result.deletedUrns.addAll(decrementReferenceCounts(unreferencedFolder, mapFolderIdsToUriFolders.get(id)));
            }
            SlowOperationLog.logIfSlow(startTime, 50, "decrementing reference counts took for documents in "+getFolderName(id));

            // getUrn reads the folder_view row; a folder without a view document returns null and
            // skips this block.
            URN urn = getUrn(id);
            if(urn != null) {
                long viewStartTime = SlowOperationLog.start();
                // deleteDocuments returns only the documents deleted in cascade, so the view
                // document's own URN is added explicitly; cascades are limited to documents
                // sitting in the referenced-only folder.
                result.deletedUrns.addAll(deleteDocuments(getOnlyReferencedFolderId(), Collections.singletonList(urn)));
                result.deletedUrns.add(urn);
                SlowOperationLog.logIfSlow(viewStartTime, 10, "removing folder view document for "+id);
            }

            // The folder row is deleted last, after its documents' counts and its view document
            // have been dealt with; the integer id is concatenated into the SQL.
            connection.executeUpdate("DELETE FROM folder WHERE id = " + id);
            SlowOperationLog.logIfSlow(startTime, 50, "deleting folder "+rootEntry.getFolder().name);

            return result;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    @Override
    public String[] listDatabaseNames() throws DatabaseServiceException {
        // Collects the distinct names of folders whose parent id is 1 and whose visible column is
        // false, returned as an array; equal names under that parent collapse to one entry.
        List<String> result = new ArrayList<String>();
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("SELECT DISTINCT(name) FROM folder WHERE parent_folder_id = ? AND visible = ?");
            statement.setParameter(1, 1);
            statement.setParameter(2, false);
            ResultSet res = statement.executeQuery();
            while(res.next()) {
                result.add(res.getString("name"));
            }
            res.close();
        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public List<FolderRecord> getRecordList(int currentUserId) throws DatabaseServiceException {
        // Lists folders whose visible column is false, minus any folder linked in
        // hidden_folder_to_user to a user other than currentUserId. Example: a folder linked only
        // to user 5 is listed for user 5 but not for user 7; a folder linked to both 5 and 7 is
        // listed for neither.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            List<FolderRecord> records = new ArrayList<FolderRecord>();
            StatementBatch statement = c.prepareStatement("SELECT id, name, g_group_id, modified FROM folder WHERE visible = ? AND id NOT IN (SELECT hidden_folder_id FROM hidden_folder_to_user WHERE user_id != ?)");
            statement.setParameter(1, false);
            statement.setParameter(2, currentUserId);
            ResultSet res = statement.executeQuery();
            while(res.next()) {
                records.add(new FolderRecord(res.getInt("id"), res.getString("name"), res.getInt("g_group_id"), res.getTimestamp("modified"), null));
            }
            res.close();
            return records;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }


    @Override
    public FolderRecord findRecordByName(String recordName, boolean hidden, int currentUserId) throws DatabaseServiceException {
        // With hidden true the name must match a folder linked to currentUserId in
        // hidden_folder_to_user; with hidden false the user id is ignored and any folder of that
        // name matches. Only the first row is used, so with duplicate names the result depends on
        // row order.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement ;
            if(hidden) {
                statement = c.prepareStatement("SELECT F.id, F.modified FROM folder F INNER JOIN hidden_folder_to_user HFU ON F.id = HFU.hidden_folder_id WHERE name = ? AND user_id = ?");
                statement.setParameter(1, recordName);
                statement.setParameter(2, currentUserId);
            } else {
                statement = c.prepareStatement("SELECT id, modified FROM folder WHERE name = ?");
                statement.setParameter(1, recordName);
            }

            ResultSet result = statement.executeQuery();
            // A canceled connection yields null, the same as no match, so callers such as
            // getOnlyReferencedFolderId treat cancellation as a missing folder.
            if(c.isCanceled() || !result.next()) {
                return null;
            }
            //visible doesn't matter here.
            return new FolderRecord(result.getInt("id"), recordName, 2, result.getTimestamp("modified"), null);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public void setRecordName(int currentId, String newName) throws DatabaseServiceException {
        // Renames by id inside a transaction; no folder lock or name clash check is made here,
        // unlike updateLinks.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();

            StatementBatch statement = c.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, name = ? WHERE id = ?");
            statement.setParameter(1, newName);
            statement.setParameter(2, currentId);
            // Zero rows means no folder has that id; the throw leaves the transaction uncommitted.
            if(statement.executeUpdate() == 0) {
                throw new DatabaseServiceException("Failed to rename folder", false);
            }
            c.commit();
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public Timestamp getLastModified(int oldParent, int oldViewDocParent, URN viewDocUrn, ProgressListener progress) throws DatabaseServiceException {
        // Moves the single view document into oldViewDocParent after locking both folders, and
        // returns the modified time the move stamped on it.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            checkFoldersExist(Arrays.asList(oldParent, oldViewDocParent), true);
            Map<URN, Timestamp> modifiedMap = moveDocumentsToFolder(oldViewDocParent, Collections.singletonList(viewDocUrn));
            c.commit();
            // moveDocumentsToFolder returns null only for an empty list, so with one URN the value
            // comes from the map, which lacks the key only if the row was not read back.
            return modifiedMap == null ? null : modifiedMap.get(viewDocUrn);
        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public DeletionResult fetchByUrn(int documentId, URN viewDocument) throws DatabaseServiceException {

        // Removes one view document: the documentId folder and the referenced-only folder must
        // both exist and are locked before the URN is classified.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            checkFoldersExist(Arrays.asList(documentId, getOnlyReferencedFolderId()), true);
            // A still-referenced document is moved to the referenced-only folder, and an
            // unreferenced one is deleted with its references decremented; URNs with no row are
            // ignored.
            DeletionResult result = incrementOrDeleteUrns(Collections.singletonList(viewDocument));

            // Unused file data is purged before commit, so blobs of deleted documents are cleared
            // by the same call.
            FileDataStore2.deleteUnusedFileData(connectionPool);

            c.commit();
            return result;
        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }


    private Map<URN, Timestamp> moveDocumentsToFolder(int folder, List<URN> documents) throws DatabaseServiceException {
        // The size doubles as the parameter count for both statements; an empty list returns null,
        // which every caller checks.
        int numFolders = documents.size();
        if (numFolders == 0) {
            return null;
        }

        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            // One IN clause of numFolders placeholders serves both the UPDATE and the read-back
            // SELECT, so their parameter indexes line up.
            String inClause = buildInClause("urn", numFolders);
            // The target folder id is an int concatenated into the SQL; only the URNs are bound.
            StatementBatch statement = connection.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, folder_id = " + folder + inClause);
            // With DatabaseVendor.ORACLE the read-back list statement is split into multiple
            // statements; other vendors get a single statement when possible. The UPDATE above is
            // prepared normally, without splitting.
            StatementBatch query = connection.prepareListStatement("SELECT urn, modified FROM annotated_document" + inClause, connectionPool.getVendor() == DatabaseVendor.ORACLE ? DatabaseConnection.MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS : DatabaseConnection.MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE);
            int i = 1;
            // Each URN is bound at the same index in both statements.
            for (URN urn : documents) {
                String urnString = urn.toString();
                statement.setParameter(i, urnString);
                query.setParameter(i++, urnString);
            }
            int updateCount = statement.executeUpdate();
            // Zero updated rows and more rows than URNs both abort; fewer rows than URNs, for
            // example 2 of 3 because one URN has no row, is accepted.
            if (updateCount == 0) {
                throw new DatabaseServiceException("No documents were moved", false);
            }
            if (updateCount > numFolders) {
                throw new DatabaseServiceException(updateCount + "documents were moved", false);
            }

            // The read-back map gives callers the server's modified time for every moved document,
            // keyed by URN.
            Map<URN, Timestamp> documentModified = new HashMap<>();
            ResultSet res = query.executeQuery();
            while (res.next()) {
                try {
                    final String s = res.getString("urn");
                    final Timestamp modified = res.getTimestamp("modified");
                    documentModified.put(new URN(s), modified);
                } catch (MalformedURNException e) {
                    // A stored URN that no longer parses aborts the whole call.
                    throw new DatabaseServiceException("Cannot create URN from urn string that we queried for", false);
                }
            }
            res.close();
            return documentModified;
        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /*
     * Removes documents from the database and returns the documents deleted because they are no longer referenced.
     */
    private List<URN> deleteDocuments(int parent, List<URN> deletes) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            // An empty request returns an immutable empty list without querying.
            int numDeletes = deletes.size();

            if(numDeletes == 0) {
                return Collections.emptyList();
            }
            long start = System.currentTimeMillis();

            // Document ids are resolved from URNs first, so the DELETE below works on integer ids.
            List<Integer> idsToDelete = new ArrayList<Integer>();
            StatementBatch statement = connection.prepareStatement("SELECT id FROM annotated_document"+buildInClause("urn", numDeletes));
            int i = 1;
            for (URN urn : deletes){
                statement.setParameter(i++, urn.toString());
            }
            ResultSet res = statement.executeQuery();
            while(res.next()) {
                idsToDelete.add(res.getInt("id"));
            }
            res.close();

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append("annotated_document").append(" WHERE id = ").append(idsToDelete.get(0));
            for(i = 0; i < idsToDelete.size(); i++) {
                sql.append(" OR id = ").append(idsToDelete.get(i));
            }
            // Referenced URNs are gathered before the delete because getReferencedUrns loads the
            // stored document XML, which is unavailable once its row is gone; it throws if a
            // document is already missing.
            Set<URN> urnsPreviouslyReferencedByDeletedDocs = new HashSet<URN>();
            for (URN deleteUrn : deletes) {
                urnsPreviouslyReferencedByDeletedDocs.addAll(getReferencedUrns(deleteUrn.toString()));
            }
            int rowsDeleted = connection.executeUpdate(sql.toString());
            // Row counts that differ from the request are only logged, never thrown.
            if(rowsDeleted < numDeletes) {
                logger.fine("Some documents were not deleted");
            } else if(rowsDeleted > numDeletes) {
                logger.warning("Deleted "+rowsDeleted+" documents");
            }
            logger.finer("Took "+(System.currentTimeMillis()-start)+" to remove document from table");
            start = System.currentTimeMillis();

            // Decrementing what the deleted documents referenced may in turn delete those
            // documents when they reach zero in parent.
            List<URN> documentsReallyDeleted = decrementReferenceCounts(parent, urnsPreviouslyReferencedByDeletedDocs);
            logger.finer("Took "+(System.currentTimeMillis()-start)+" decrementing reference count");

            return documentsReallyDeleted;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private List<URN> decrementReferenceCounts(int folderIdToMoveDeletedDocumentsInto, Set<URN> documentsPossiblyDeleted) throws DatabaseServiceException {
        // A null or empty set, as when a folder has no entry in the map, returns an immutable
        // empty list without touching the database.
        if(documentsPossiblyDeleted == null || documentsPossiblyDeleted.isEmpty()) {
            return Collections.emptyList();
        }
        // The same IN clause is reused by the UPDATE and by the subquery of the SELECT.
        String inClause = buildInClause("urn", documentsPossiblyDeleted.size());

        {
            // Each step gets its own pooled connection and releases it before the next step
            // starts.
            DatabaseConnection connection = null;
            try {
                connection = connectionPool.getConnection();
                // Every URN in the set loses exactly one reference in a single statement; being a
                // set, each URN is decremented once per call.
                StatementBatch update = connection.prepareStatement("UPDATE annotated_document SET reference_count = reference_count - 1" + inClause);
                int i = 1;
                for (URN urn : documentsPossiblyDeleted) {
                    update.setParameter(i++, urn.toString());
                }
                update.executeUpdate();
            } catch (SQLException ex) {
                throw errorHandler.getDatabaseServiceException(ex);
            } finally {
                connectionPool.releaseConnection(connection);
            }
        }
        List<URN> moveableUrns = new ArrayList<URN>();
        {
            DatabaseConnection connection = null;
            try {
                connection = connectionPool.getConnection();
                // Only documents sitting in folderIdToMoveDeletedDocumentsInto with a count of
                // exactly zero are selected; zero-count documents in other folders stay. The two
                // filter parameters come first, so URN parameters start at index 3.
                StatementBatch query = connection.prepareStatement("SELECT urn, reference_count FROM annotated_document WHERE folder_id = ? AND reference_count = ? AND id IN (SELECT id FROM annotated_document" + inClause + ")");
                query.setParameter(1, folderIdToMoveDeletedDocumentsInto);
                query.setParameter(2, 0);

                int i = 3;
                for (URN urn : documentsPossiblyDeleted) {
                    query.setParameter(i++, urn.toString());
                }
                ResultSet res = query.executeQuery();
                StringBuilder dodgyUrns = new StringBuilder();
                while (res.next()) {
                    final String s = res.getString("urn");
                    try {
                        moveableUrns.add(new URN(s));
                    } catch (MalformedURNException e) {
                        // An unparseable URN is collected for a warning dialog instead of
                        // aborting, and that row is left in place.
                        dodgyUrns.append(s).append("\n");
                    }
                }
                res.close();
                if (dodgyUrns.length() > 0) {
                    Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + dodgyUrns.toString(), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
                }
            } catch (SQLException ex) {
                throw errorHandler.getDatabaseServiceException(ex);
            } finally {
                connectionPool.releaseConnection(connection);
            }
        }
        // Cascade example: A referenced B and C, both in the referenced-only folder with count 1.
        // Decrementing leaves both at 0, both are selected, deleteDocuments removes them and
        // decrements whatever they referenced, and the result lists B, C and anything removed
        // further down.
        List<URN> documentsReallyDeleted = new ArrayList<URN>(moveableUrns);
        documentsReallyDeleted.addAll(deleteDocuments(folderIdToMoveDeletedDocumentsInto, moveableUrns));
        return documentsReallyDeleted;
    }

    /**
     * Moves documents that are still referenced into the referenced-only folder and deletes the rest.
     *
     * @param urns the documents to remove
     * @return the deleted documents and the modified times of the moved documents
     * @throws DatabaseServiceException if an error occured
     */
    private DeletionResult incrementOrDeleteUrns(List<URN> urns) throws DatabaseServiceException {
        // Unlike fetchUrnGroups, the given URNs themselves are deleted here when unreferenced, not
        // only the documents they reference.
        DeletionResult result = new DeletionResult();

        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            // The assert expects getConnection to return the connection already carrying the
            // caller's transaction.
            assert c.isInTransaction();

            int unreferencedFolder = getOnlyReferencedFolderId();

            UrnLists urnLists = classifyUrns(c, urns);

            // Positive-count documents are moved into the referenced-only folder and their new
            // modified times returned.
            Map<URN, Timestamp> modifiedMap = moveDocumentsToFolder(unreferencedFolder, urnLists.removedUrns);
            if(modifiedMap != null) {
                result.modifiedTimes.putAll(modifiedMap);
            }

            // Zero-count documents are deleted, cascading through what they referenced; the URNs
            // themselves are added because deleteDocuments reports only the cascade.
            result.deletedUrns.addAll(deleteDocuments(unreferencedFolder, urnLists.addedUrns));
            result.deletedUrns.addAll(urnLists.addedUrns);
            return result;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * Runs on the caller's connection and throws SQLException raw for the caller to translate.
     */
    private static UrnLists classifyUrns(DatabaseConnection c, List<URN> urns) throws SQLException {
        UrnLists urnLists = new UrnLists();
        long start = SlowOperationLog.start();
        // One prepared statement is re-executed per URN, so n URNs cost n queries.
        StatementBatch reference_count_query = c.prepareStatement("SELECT reference_count FROM annotated_document WHERE urn = ?");

        for(URN urn : urns) {
            //check if document already in the database
            reference_count_query.setParameter(1, urn.toString());
            ResultSet res = reference_count_query.executeQuery();
            // URNs with no row land in neither list. Example: counts A=2, B=0 and C absent give
            // removedUrns [A] and addedUrns [B].
            if(res.next()) {
                // Document in database already get the references number
                int refCount = res.getInt("reference_count");
                res.close();
                if(refCount > 0) {
                    urnLists.removedUrns.add(urn);
                } else {
                    urnLists.addedUrns.add(urn);
                }
            }
         }
        SlowOperationLog.logIfSlow(start, 200, "calculating what to delete and move");
        return urnLists;
    }

    private int getOnlyReferencedFolderId() throws DatabaseServiceException {
        // Looked up by name on every call, with no caching; the -1 user id is ignored because
        // hidden is false.
        FolderRecord unreferenced = findRecordByName("documentsOnlyReferenced", false, -1);
        if(unreferenced == null) {
            throw new DatabaseServiceException("documentsOnlyReferenced folder does not exist", false);
        }
        return unreferenced.id;
    }

    /*
     * Retrieves the documents with the given urns, marking each as read or unread for the user.
     */
    @Override
    public List<ServerDocumentInfo> fetchItems(List<URN> urns, int currentUserId, Cancelable cancelable) throws DatabaseServiceException {
        // Reads documents for the given URNs, joined to this user's document_read rows to decide
        // the unread flag.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            List<ServerDocumentInfo> results = new ArrayList<ServerDocumentInfo>();

            // An empty list returns an empty mutable list without querying; the connection is
            // still taken and released.
            if (urns.size() == 0) {
                return results;
            }

            StringBuilder sqlBuilder = new StringBuilder();
            // The LEFT OUTER JOIN keeps documents with no read row; the subquery limits read rows
            // to the given user, bound at index 1 before the URN list.
            sqlBuilder.append("SELECT id, urn, document_xml, modified, g_user_id FROM ")
                    .append("annotated_document").append(" AD LEFT OUTER JOIN ")
                    .append("(SELECT * FROM ").append("document_read").append(" WHERE g_user_id = ?)")
                    .append(" DR ")
                    .append("ON AD.id = DR.annotated_document_id");

            sqlBuilder.append(buildInClause("urn", urns.size()));
            // The URN list may be split into multiple statements, so long lists are queried in
            // pieces.
            StatementBatch statement = c.prepareListStatement(sqlBuilder.toString(), DatabaseConnection.MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS);
            int i = 1;
            statement.setParameter(i++, currentUserId);
            for (URN urn : urns) {
                statement.setParameter(i++, urn.toString());
            }
            ResultSet resultSet = statement.executeCancelableQuery(cancelable);

            StringBuilder corruptedFiles = new StringBuilder();
            // Either cancellation stops the loop, and the documents read so far are returned.
            while (!cancelable.isCanceled() && !c.isCanceled() && resultSet.next()) {
                resultSet.getInt("id");
                Timestamp mod = resultSet.getTimestamp("modified");
                // getInt returns 0 for SQL NULL, so read is true exactly when a document_read row
                // for this user joined.
                final boolean read = resultSet.getInt("g_user_id") != 0;
                String urnString = resultSet.getString("urn");
                try {
                    // A fresh builder parses each row's XML from its character stream.
                    SAXBuilder builder = new Utf8SaxBuilder();
                    Element element = builder.build(resultSet.getCharacterStream("document_xml")).getRootElement();
                    setUnreadFlag(element, read);
                    results.add(new ServerDocumentInfo(urnString, element, mod));

                } catch (JDOMException e) {
                    e.printStackTrace();
                    corruptedFiles.append(urnString).append("\n");
                } catch (IOException e) {
                    e.printStackTrace();
                    corruptedFiles.append(urnString).append("\n");
                }
            }
            if(resultSet != null) {
                resultSet.close();
            }


            // The corruption dialog appears only when not headless and outside tests; otherwise
            // failures are only printed.
            if(corruptedFiles.length() > 0 && !com.nordedex.geneious.common.privateapi.RuntimeMode.isHeadless() && !TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n"+corruptedFiles.toString());
            }
            return results;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * Writes the inverse of read into hiddenFields/unread, creating the unread child if needed, so
     * read true gives "false". An element without hiddenFields is left unchanged.
     */
    static void setUnreadFlag(Element element, boolean read) {
        Element hidden = element.getChild("hiddenFields");
        if(hidden != null) {
            Element unreadElement = hidden.getChild("unread");
            if(unreadElement == null) {
                unreadElement = new Element("unread");
                hidden.addContent(unreadElement);
            }
            unreadElement.setText(read ? "false" : "true");
        }
    }


// <editor-fold defaultstate="collapsed" desc=" Folder Regions ">
    /*
     * Saves changes to an existing document and updates the reference counts of the documents it references.
     */
    @Override
    public SaveResult fetchSequences(int id, PluginDocumentData data, boolean update, ProgressListener progressListener, int currentUserId) throws DatabaseServiceException {
        // Overwrites an existing document's XML and, unless update is true, its plugin XML and
        // file data, all in one transaction that also adjusts reference counts and queues
        // indexing.
        progressListener.setMessage("Saving");

        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();

            // Locks the folder given by id, which must exist.
            checkFoldersExist(Collections.singletonList(id), true);
            // Read status is written through the folder service first, inside the same
            // transaction.
            getConfig().setReadStatus(currentUserId, data.urn, data.unread);

            // The old references are taken from the stored XML before the UPDATE overwrites it;
            // read afterwards, the diff below would compare the new document with itself.
            Set<URN> oldReferencedUrns = getReferencedUrns(data.urn.toString());

            // Parameter order: document_xml at 1, plugin_document_xml at 2 only when update is
            // false, and the URN last at index i.
            String sql = "UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, document_xml = ?" + (update ? "" : ", plugin_document_xml = ?") + " WHERE urn = ?";
            StatementBatch statement = connection.prepareStatement(sql);
            ElementInputStream xmlDocInputStream = new ElementStream(data.xmlExcludingInternal);
            int i = 1;

            // Sizes computed with an empty listener serve only as progress weights.
            int primaryFilesSize = xmlDocInputStream.getSize(ProgressListener.EMPTY);
            ElementInputStream pluginXmlDocInputstream = null;
            if (!update) {
                // New file data is stored only when update is false; update true leaves plugin XML
                // and files as they are.
                Map<Integer, TrackedInputStream> fileStreams = new LinkedHashMap<Integer, TrackedInputStream>();
                // Assigns new ids to the document's new files and maps every file key, new or
                // existing, to its id string for building the plugin XML stream.
                Map<String, String> newFileBlobs = storeFileDataBlobs(data, fileStreams);

                pluginXmlDocInputstream = new ElementInputStream(data.xml, FileDataStore2.mapFileIds(newFileBlobs));

                // Weights are the two XML sizes followed by each file's length. Example with three
                // files: five weights, listener 0 for document_xml, 1 for plugin XML, and 2 to 4
                // for the files in map order.
                double[] fileStreamLengths = new double[2 + data.files.size()];
                int fileLenIndex = 0;
                fileStreamLengths[fileLenIndex++] = primaryFilesSize;
                fileStreamLengths[fileLenIndex++] = pluginXmlDocInputstream.getSize(ProgressListener.EMPTY);
                for (TrackedInputStream stream : fileStreams.values()) {//need to do it in the same order as the order in which they are written to the database
                    fileStreamLengths[fileLenIndex++] = stream.length;
                }


                List<ProgressListener> splitProgress = ProgressListener.createSplitProgress(progressListener, fileStreamLengths);

                statement.setCharacterStream2(i++, new ProgressInputStream(splitProgress.get(0), xmlDocInputStream, primaryFilesSize), xmlDocInputStream.getCharacterCount(ProgressListener.EMPTY));
                int streamNumber = 2;
                for(TrackedInputStream fileStream : fileStreams.values()) {
                    fileStream.setProgressListener(splitProgress.get(streamNumber++));
                }
                // File data is written through FileDataStore2 before the UPDATE runs, using the
                // new streams and the document's existing file ids.
                FileDataStore2.storeFiles(connectionPool, data.urn, fileStreams, data.fileIds.values());

                // The plugin XML size weight is narrowed back to int for the progress stream.
                int plugXmlLen = (int) fileStreamLengths[1];
                statement.setCharacterStream2(i++, new ProgressInputStream(splitProgress.get(1), pluginXmlDocInputstream, plugXmlLen), pluginXmlDocInputstream.getCharacterCount(ProgressListener.EMPTY));

            } else {
                // With update true there is one stream, so the whole listener goes to it.
                statement.setCharacterStream2(i++, new ProgressInputStream(progressListener, xmlDocInputStream, primaryFilesSize), xmlDocInputStream.getCharacterCount(ProgressListener.EMPTY));
            }
            statement.setParameter(i, data.urn.toString());

            int numUpdated = statement.executeUpdate();
            // The streams are read by the driver during executeUpdate, so they are closed only
            // after it.
            xmlDocInputStream.close();

            if(pluginXmlDocInputstream != null) {
                pluginXmlDocInputstream.close();
            }

            // Exactly one row must match the URN; zero means the document is gone, more means
            // duplicate URN rows, and both abort before reference counts change.
            if(numUpdated == 0) {
                throw new DatabaseServiceException("No documents were saved", false);
            } else if (numUpdated > 1) {
                throw new DatabaseServiceException("More than one document was saved", false);
            }

            // Only the difference is applied. Example: old {A, B} and new {B, C} decrement A and
            // increment C, leaving B's count alone.
            Set<URN> newReferencedUrns = new HashSet<>(data.stronglyReferencedDocuments);
            Set<URN> oldReferencedUrnsNotReferencedByNewDoc = new HashSet<>(oldReferencedUrns);
            oldReferencedUrnsNotReferencedByNewDoc.removeAll(newReferencedUrns);
            Set<URN> newReferencedUrnsThatNeedToBeIncremented = new LinkedHashSet<>(newReferencedUrns);
            newReferencedUrnsThatNeedToBeIncremented.removeAll(oldReferencedUrns);

            // Decrementing may delete A and, in cascade, whatever it referenced, if they sit in
            // the referenced-only folder at zero; those URNs go into the SaveResult.
            List<URN> deletedDocuments = decrementReferenceCounts(getOnlyReferencedFolderId(), oldReferencedUrnsNotReferencedByNewDoc);
            incrementReferenceCounts(newReferencedUrnsThatNeedToBeIncremented);

            // The timestamp is read after the update so it reflects the server's
            // CURRENT_TIMESTAMP; a missing row aborts before commit.
            Timestamp timestamp = getDocumentModified(connection, data.urn);
            if(timestamp == null) {
                throw new DatabaseServiceException("Document "+data.urn.toString()+" was deleted from the database.", false);
            }

            // Queued on this connection, so the indexing entry commits with the save.
            indexingQueue.queueDocument(connection, data.urn, currentUserId);

            connection.commit();
            return new SaveResult(timestamp, deletedDocuments);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } catch (IOException ex) {
            // An IOException from the XML or file streams carries its message into a non-fatal
            // DatabaseServiceException.
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private Set<URN> getReferencedUrns(String documentUrnString) throws DatabaseServiceException {
        try {
            // Loads the stored element through this service rather than using the document being
            // saved.
            Element element = DatabaseElementProvider.forUrnString(this, documentUrnString).loadElement(ProgressListener.EMPTY, false);
            if(element==null) {
                throw new DatabaseServiceException("The document you are trying to save has been deleted from the database", false);
            }
            // The element is scanned for referenced document URN strings; the last argument false
            // is passed through as given.
            List<String> urnStrings = ReferencedDocumentUtilities.getReferencedDocuments(documentUrnString, element, false);
            // Collecting into a set collapses duplicate references, so each referenced document is
            // counted once per referencing document.
            Set<URN> oldReferencedUrns = new HashSet<URN>(urnStrings.size());
            for (String urnString : urnStrings) {
                try {
                oldReferencedUrns.add(new URN(urnString));
                } catch(MalformedURNException ex) {
                    // invalid urns are skipped
                    continue;
                }
            }
            return oldReferencedUrns;
        } catch (IOException e) {
            // Only the IOException's message is kept.
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    private Timestamp getDocumentModified(DatabaseConnection c, URN urn) throws SQLException {
        // Runs on the caller's connection and returns null when no row has the URN.
        StatementBatch either = c.prepareStatement("SELECT modified FROM annotated_document WHERE urn = ?");
        either.setParameter(1, urn.toString());
        ResultSet res = either.executeQuery();
        if (res.next()) {
            return res.getTimestamp("modified");
        } else {
            return null;
        }
    }

    /**
     * Adds one reference per URN with one UPDATE each; URNs with no row stay unchanged without
     * error, and an empty set runs no statements.
     */
    private void incrementReferenceCounts(Set<URN> newReferencedUrns) throws SQLException {
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            long start = System.currentTimeMillis();
            StatementBatch statement = c.prepareStatement("UPDATE annotated_document SET reference_count = reference_count + 1 WHERE urn = ?");
            for (URN urn : newReferencedUrns) {
                statement.setParameter(1, urn.toString());
                statement.executeUpdate();
            }

            // SQLException propagates untranslated; callers convert it.
            logger.finer("Took " + (System.currentTimeMillis() - start) + " ms to increment reference counts");
        } finally {
            connectionPool.releaseConnection(c);
        }
    }
    // </editor-fold>

    /**
     * Writes the specified additional XML (i.e. xml stored in specific keys) to the underlying database. Keys mapped to null are removed.
     * @param urn the urn of the document that the xml should be attached to
     * @param additionalElements a map of element keys->element providers
     * @param currentUserId the user the xml belongs to
     * @param geneiousVersion the version the xml is stored for
     * @param progressListener a progress monitor to attach to the method
     * @return the modified time of the document's folder
     * @throws DatabaseServiceException
     */
    @Override
    public Timestamp saveDocument(URN urn, Map<String, ElementProvider> additionalElements, int currentUserId, String geneiousVersion, ProgressListener progressListener) throws DatabaseServiceException {
        // A null version string becomes 0.0, and the version selects which stored rows count as
        // existing.
        DocumentVersion version = DocumentVersion.parse(geneiousVersion);
        long start = System.currentTimeMillis();
        DatabaseConnection connection = null;
        try {
            // Progress: the first tenth covers classification, the remaining nine tenths the
            // writes.
            CompositeProgressListener compositeProgressListener1 = new CompositeProgressListener(progressListener, new double[]{0.1, 0.9});
            compositeProgressListener1.beginSubtask();

            String urnString = urn.toString();
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            // The document's folder id comes from mapUrnsToIds; a URN with no row gives an empty
            // list and the call aborts.
            List<Integer> folderIds = new ArrayList<Integer>(mapUrnsToIds(Collections.singletonList(urn)).keySet());

            if(folderIds.isEmpty()) {
                throw new DatabaseServiceException("Document for urn="+urn.toString()+" no longer exists in the database", false);
            }
            checkFoldersExist(folderIds, true);

            assert folderIds.size() == 1;
            // The folder was just locked, and lockFolder sets its modified to CURRENT_TIMESTAMP,
            // so this read returns the lock time, which becomes the return value.
            String sql = "SELECT modified FROM folder WHERE id = " + folderIds.get(0);
            ResultSet folderRes  = connection.executeQuery(sql);
            if(!folderRes.next()) {
                throw new DatabaseServiceException("Folder for id=" + folderIds.get(0) + " has gone missing while saving changes to additional xml", false);
            }
            Timestamp folderModified = folderRes.getTimestamp("modified");

            // Checked on a separate pooled connection after locking.
            if(!documentExists(connectionPool, urn)) {
                throw new DatabaseServiceException("Cannot save additional XML because document does not exist in the database", false);
            }
            // Only versions up to the requested version are considered, per
            // getVersionFilterClause.
            Map<String, Collection<DocumentVersion>> existingVersions = getAdditionalXmlVersions(urn, currentUserId, version);

            Set<String> elementsToDelete = new HashSet<String>();
            Map<String,ElementProvider> toUpdate  = new HashMap<String, ElementProvider>();
            Map<String,ElementProvider> toAdd = new HashMap<String, ElementProvider>();

            // Each key goes to one bucket. A null provider deletes the key only if some row exists
            // at or below the version. A non-null provider updates when a row exists at exactly
            // this version, otherwise adds a new row, leaving older version rows untouched.
            // Example at version 3.2: a key present only at 3.1 is added at 3.2; one present at
            // 3.2 is updated.
            for (Map.Entry<String, ElementProvider> entry : additionalElements.entrySet()) {
                if(entry.getValue() == null) { //if we are setting the xml to null we must remove the element
                    if(existingVersions.containsKey(entry.getKey())) {
                        elementsToDelete.add(entry.getKey());
                    }
                } else {
                    boolean exists = false;
                    if(existingVersions.containsKey(entry.getKey())) {
                        for (DocumentVersion existingVersion : existingVersions.get(entry.getKey())) {
                            if(existingVersion.equals(version)) {
                                exists = true;
                            }
                        }
                    }
                    if(exists) {
                        toUpdate.put(entry.getKey(), entry.getValue());
                    } else {
                        toAdd.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            compositeProgressListener1.beginSubtask();
            // Counts the non-empty buckets so the write progress is split evenly among the steps
            // actually run; with all buckets empty no subtask starts.
            int numTasks = 0;
            if(!elementsToDelete.isEmpty()) {
                numTasks++;
            }
            if(!toAdd.isEmpty()) {
                numTasks++;
            }
            if(!toUpdate.isEmpty()) {
                numTasks++;
            }

            CompositeProgressListener accumulatingListener = new CompositeProgressListener(compositeProgressListener1, numTasks);
            // Deletes run before adds, and adds before updates.
            if (!elementsToDelete.isEmpty()) {
                accumulatingListener.beginSubtask();
                deleteAdditionalXml(elementsToDelete, urnString, currentUserId, accumulatingListener, version);
            }

            if (!toAdd.isEmpty()) {
                accumulatingListener.beginSubtask();
                writeAdditionalXml(true, toAdd, urnString, currentUserId, version, accumulatingListener);
            }
            if (!toUpdate.isEmpty()) {
                accumulatingListener.beginSubtask();
                writeAdditionalXml(false, toUpdate, urnString, currentUserId, version, accumulatingListener);
            }

            // Upsert of the per-user timestamp: update first, insert when no row matched.
            StatementBatch update = connection.prepareStatement("UPDATE additional_xml_timestamp SET modified = CURRENT_TIMESTAMP WHERE document_urn = ? AND g_user_id = ?");
            update.setParameter(1, urn);
            update.setParameter(2, currentUserId);
            int updateCount = update.executeUpdate();
            if(updateCount==0) {
                update = connection.prepareStatement("INSERT INTO additional_xml_timestamp(document_urn,g_user_id,modified)  VALUES(?,?,?)");
                update.setParameter(1, urn.toString());
                update.setParameter(2, currentUserId);
                // A new timestamp row takes the folder's modified time read above rather than
                // CURRENT_TIMESTAMP.
                update.setParameter(3, folderModified);
                update.executeUpdate();
            }

            connection.commit();
            logger.finer("Took "+(System.currentTimeMillis()-start)+" ms to add "+additionalElements.size()+ " additional XML entries for "+urn);

            // Callers get the folder's lock time, not a time stored on the additional XML rows.
            return folderModified;
        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } catch (IOException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Uses its own pooled connection; true when at least one row has the URN.
     */
    private boolean documentExists(ConnectionPool pool, URN urn) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            StatementBatch st = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
            st.setParameter(1, urn.toString());
            return st.executeQuery().next();
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /**
     * Both SQL strings bind the same columns at the same indexes, so writeAdditionalXml binds
     * either one with the index fields below; reordering columns in one string means changing
     * these indexes for both.
     */
    private enum AdditionalXmlModificationQuery {
        ADD("INSERT INTO additional_document_xml(xml_element, document_urn, element_key, g_user_id, geneious_major_version_1, geneious_major_version_2) VALUES(?, ?, ?, ?, ?, ?)"),
        UPDATE("UPDATE additional_document_xml SET xml_element = ? WHERE document_urn = ? AND element_key = ? AND g_user_id = ? AND geneious_major_version_1 = ? AND geneious_major_version_2 = ?");

        private String queryString;

        private int elementIndex = 1;
        private int urnStringIndex = 2;
        private int elementKeyIndex = 3;
        private int userIdIndex = 4;
        private int version1Index = 5;
        private int version2Index = 6;


        /**
         * Each constant stores only its SQL; the indexes are the same for both.
         */
        AdditionalXmlModificationQuery(String queryString) {
            this.queryString = queryString;
        }
    }


    private static AdditionalXmlModificationQuery getAdditionalXmlQuery(boolean addMode) {
        AdditionalXmlModificationQuery query = addMode? AdditionalXmlModificationQuery.ADD : AdditionalXmlModificationQuery.UPDATE;
        return query;
    }

    /**
     * Binds the URN, user and version once, then per entry the key and an XML character stream,
     * adding one batch row per key before executing the whole batch.
     */
    private void writeAdditionalXml(boolean addMode, Map<String, ElementProvider> additionalXml, String urnString, int currentUserId, DocumentVersion version, ProgressListener progressListener) throws SQLException, IOException, DatabaseServiceException {
        AdditionalXmlModificationQuery query = getAdditionalXmlQuery(addMode);

        List<ElementInputStream> inputStreams = new ArrayList<ElementInputStream>();
        DatabaseConnection connection = null;
        try {
            // Progress halves: building the element streams, then the batch execution.
            CompositeProgressListener progressListener1 = new CompositeProgressListener(progressListener, 2);//get the element and hit the database

            progressListener1.beginSubtask();//get the element
            connection = connectionPool.getConnection();
            StatementBatch statement = connection.prepareStatement(query.queryString);
            statement.setParameter(query.urnStringIndex, urnString);
            statement.setParameter(query.userIdIndex, currentUserId);
            statement.setParameter(query.version1Index, version.getMajor());
            statement.setParameter(query.version2Index, version.getMinor());
            CompositeProgressListener elementListener = new CompositeProgressListener(progressListener1, additionalXml.size());
            for (Map.Entry<String, ElementProvider> entry : additionalXml.entrySet()) {
                elementListener.beginSubtask();
                String key = entry.getKey();

                statement.setParameter(query.elementKeyIndex, key);

                // Each provider builds its element under its own progress subtask; the stream
                // stays open until the batch executes and is closed in finally.
                ElementInputStream inputStream = new ElementStream((entry.getValue().getElement(elementListener)));
                inputStreams.add(inputStream);//make sure we close them in the final block
                statement.setCharacterStream2(query.elementIndex, inputStream, inputStream.getCharacterCount(ProgressListener.EMPTY));
                statement.addBatch();
            }

            progressListener1.beginSubtask();
            // Any result other than 1, the batch size, or the accepted no-info value aborts,
            // listing every result in the message.
            int[] results = statement.executeBatch();
            for (int result : results) {
                // Drivers may report SUCCESS_NO_INFO for batch statements, so that result is accepted
                if (result != Statement.SUCCESS_NO_INFO && result != 1 && result != additionalXml.size()) {
                    List<Integer> validationResults = new ArrayList<Integer>();
                    for (int x : results) {
                        validationResults.add(x);
                    }
                    throw new DatabaseServiceException((addMode ? "Inserted " : "Updated ") + result + " rows, expected " + 1 + ", batch: " + additionalXml.size() + ", result: [" + StringUtilities.join(",", validationResults) + "]", false);
                }
            }
        } finally {
            // Streams are closed even when the batch fails, after the connection is released.
            connectionPool.releaseConnection(connection);
            for (Closeable stream : inputStreams) {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }


    /**
     * Deletes the keys' rows for this document and user at every version at or below the given
     * one, in pages of BATCH_SIZE keys. Example: 450 keys give two statements, of 300 and 150
     * keys.
     */
    private void deleteAdditionalXml(Set<String> toDelete, String urnString, int currentUserId, ProgressListener progressMonitor, DocumentVersion version) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            PagedIterator<String> pageIterator = new PagedIterator<String>(new ArrayList<String>(toDelete), BATCH_SIZE);
            CompositeProgressListener progressListener = new CompositeProgressListener(progressMonitor, pageIterator.getPageCount());
            while (pageIterator.hasNext()) {
                progressListener.beginSubtask();
                List<String> elements = pageIterator.nextPage();
                // The version filter takes three parameters, major, major and minor, bound before
                // the keys.
                StatementBatch deleteBatch = connection.prepareStatement("DELETE FROM additional_document_xml WHERE document_urn = ? AND g_user_id = ? AND " +  getVersionFilterClause() + " AND element_key IN (" + StringUtilities.join(",", com.nordedex.utilities.Repeater.repeat("?", elements.size())) + ")");
                int i = 1;
                deleteBatch.setParameter(i++, urnString);
                deleteBatch.setParameter(i++, currentUserId);
                deleteBatch.setParameter(i++, version.getMajor());
                deleteBatch.setParameter(i++, version.getMajor());
                deleteBatch.setParameter(i++, version.getMinor());
                for (String element : elements) {
                    deleteBatch.setParameter(i++, element);
                }
                int deletedRecords = deleteBatch.executeUpdate();
                // -2 is the value of Statement.SUCCESS_NO_INFO and is accepted; otherwise fewer
                // deleted rows than keys aborts. Since every version at or below counts, the row
                // count can exceed the key count.
                if (deletedRecords != -2 && deletedRecords < elements.size()) {
                    throw new DatabaseServiceException("Deleted " + deletedRecords + " rows, expected at least " + elements.size(), false);
                }
            }
        }  finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Returns key to versions for this document and user, limited to versions at or below the
     * given one; the multimap's asMap view groups several versions of one key.
     */
    private Map<String, Collection<DocumentVersion>> getAdditionalXmlVersions(URN urn, int currentUserId, DocumentVersion version) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            String urnString = urn.toString();
            connection = connectionPool.getConnection();
            StatementBatch batch = connection.prepareStatement("SELECT element_key, geneious_major_version_1, geneious_major_version_2 FROM additional_document_xml WHERE document_urn = ? AND g_user_id = ? AND " + getVersionFilterClause());
            batch.setParameter(1, urnString);
            batch.setParameter(2, currentUserId);
            batch.setParameter(3, version.getMajor());
            batch.setParameter(4, version.getMajor());
            batch.setParameter(5, version.getMinor());
            ResultSet resultSet = batch.executeQuery();
            ArrayListMultimap<String, DocumentVersion> map = ArrayListMultimap.create();
            while(resultSet.next()) {
                map.put(resultSet.getString("element_key"), new DocumentVersion(resultSet.getInt("geneious_major_version_1"), resultSet.getInt("geneious_major_version_2")));
            }
            return map.asMap();

        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Matches versions at or below major.minor and takes major, major, minor in that order.
     * Example for 3.2: rows 2.9, 3.0 and 3.2 match; 3.3 and 4.0 do not.
     */
    private static String getVersionFilterClause() {
        return "(geneious_major_version_1 < ? OR (geneious_major_version_1 = ? AND geneious_major_version_2 <= ?))";
    }

    @Override
    public TimestampedEntries<String, TrackedInputStream> fetchFields(URN urn, List<String> dataNeeded, ProgressListener progressListener, int currentUserId, String geneiousVersionString) throws DatabaseServiceException {
        // Reads, for each key, the newest stored version at or below the requested one, paging
        // keys by BATCH_SIZE, plus the per-user additional XML timestamp.
        DocumentVersion version = DocumentVersion.parse(geneiousVersionString);
        DatabaseConnection connection = null;
        try {
           connection = connectionPool.getConnection();
            Map<String,TrackedInputStream> extraInfoMap = new HashMap<String, TrackedInputStream>();
            final PagedIterator<String> keysPager = new PagedIterator<String>(dataNeeded, BATCH_SIZE);
            final CompositeProgressListener accumulatingProgress = new CompositeProgressListener(progressListener, keysPager.getPageCount());

            // The SQL is built once with a full page of key placeholders and reused for every
            // page; column 1 is the vendor's length function applied to the XML.
            String sql = "SELECT " + connectionPool.getVendor().getLengthFunction() + "(xml_element), xml_element, element_key " +
                    "FROM "+"additional_document_xml"+" WHERE document_urn = ? AND g_user_id = ? AND " + getVersionFilterClause() +
                    " AND " +
                    " element_key IN (" + StringUtilities.join(", ", com.nordedex.utilities.Repeater.repeat("?", keysPager.getPageSize())) + ")" +
                    " ORDER BY geneious_major_version_1 DESC, geneious_major_version_2 DESC";
            StatementBatch statement = connection.prepareStatement(sql);
            while(keysPager.hasNext()) {
                accumulatingProgress.beginSubtask();
                List<String> currentKeys = keysPager.nextPage();

                // Document, user and version filter fill indexes 1 to 5; keys start at 6.
                statement.setParameter(1, urn.toString());
                statement.setParameter(2, currentUserId);
                statement.setParameter(3, version.getMajor());
                statement.setParameter(4, version.getMajor());
                statement.setParameter(5, version.getMinor());
                int index = 6;
                for (String key : currentKeys) {
                    statement.setParameter(index++, key);
                }
                // The statement always has a full page of parameters, so repeat the last key to fill it
                int numExtraParameters = keysPager.getPageSize() - currentKeys.size();
                String lastKey = currentKeys.get(currentKeys.size() - 1);
                for (int i = 0; i < numExtraParameters; i++) {
                    statement.setParameter(index++, lastKey);
                }

                // Only the first row for each key is kept; rows are ordered newest version first
                Set<String> keysSoFar = new HashSet<String>();

                final ResultSet additionalQuery = statement.executeQuery();
                while(additionalQuery.next()) {
                    String key = additionalQuery.getString("element_key");
                    if (keysSoFar.contains(key)) {
                        continue;
                    }
                    keysSoFar.add(key);
                    // A zero length skips the key, so keys with empty XML are absent from the
                    // returned map just like keys with no row.
                    long length = additionalQuery.getLong(1);

                    if (length == 0) {
                        continue;
                    }
                    // The character stream is exposed as UTF-8 bytes, tagged with the
                    // database-reported length.
                    TrackedInputStream additionalXmlStream = new TrackedInputStream(length, new ReaderBackedInputStream(
                            additionalQuery.getCharacterStream("xml_element"), "UTF-8"));
                    // When the pool asks for buffering, the content is copied out before the
                    // result set closes at the end of the page.
                    if (connectionPool.shouldBufferStreams()) {
                        additionalXmlStream = bufferStream(additionalXmlStream);
                    }
                    extraInfoMap.put(key, additionalXmlStream);
                }
                additionalQuery.close();
            }
            String timestampQuery = "SELECT modified FROM additional_xml_timestamp WHERE document_urn = ? AND g_user_id = ?";
            StatementBatch timestampSt = connection.prepareStatement(timestampQuery);
            timestampSt.setParameter(1, urn.toString());
            timestampSt.setParameter(2, currentUserId);
            ResultSet timestamp = timestampSt.executeQuery();
            Timestamp time = null;
            // The timestamp is null when no additional_xml_timestamp row exists for this document
            // and user.
            if(timestamp.next()) {
                time = timestamp.getTimestamp("modified");
            }
            return new TimestampedEntries<String, TrackedInputStream>(time, extraInfoMap);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private TrackedInputStream bufferStream(TrackedInputStream c) throws DatabaseServiceException {
        try {
            // The limit is 102400 bytes. A 150000-byte stream is spilled to a temp file and
            // reopened; a 50000-byte one is read into memory.
            long limit = 1024 * 100;
            if(c.length > limit) {
                File tempFile = FileDataStore2.writeToTempFile(c);
                return new TrackedInputStream(tempFile.length(), new FileInputStream(tempFile));
            } else {
                return new TrackedInputStream(c.length, new ByteArrayInputStream(ByteStreams.toByteArray(c)));
            }
        } catch (IOException ex1) {
            throw errorHandler.getDatabaseServiceException(ex1);
        } finally {
                // The source stream is closed in every case, including after an IOException.
                GeneralUtilities.attemptClose(c);
        }
    }

    @Override
    public List<String> listNames(ProgressListener progressListener, int currentUserId, String version) throws DatabaseServiceException {
        // Lists distinct keys this user stored at any version at or below the given one, across
        // all documents.
        DocumentVersion v = DocumentVersion.parse(version);
        List<String> result = new ArrayList<String>();
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("SELECT DISTINCT(element_key) FROM additional_document_xml WHERE g_user_id = ? AND " + getVersionFilterClause());
            statement.setParameter(1, currentUserId);
            statement.setParameter(2, v.getMajor());
            statement.setParameter(3, v.getMajor());
            statement.setParameter(4, v.getMinor());
            ResultSet res = statement.executeQuery();
            while(res.next()) {
                // The key is read by column position since the DISTINCT expression has no plain
                // column name.
                result.add(res.getString(1));
            }
        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            if (c != null) {
                connectionPool.releaseConnection(c);
            }
        }
        return result;
    }


    /**
     * Removes the key's rows at every version, without the version filter and outside any explicit
     * transaction.
     */
    public void deleteAdditionalXmlElement(URN urn, String key, int currentUserId) throws DatabaseServiceException {
        DatabaseConnection c = null;
        try {
            String urnString = urn.toString();
            c = connectionPool.getConnection();
            StatementBatch st = c.prepareStatement("DELETE FROM additional_document_xml WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
            st.setParameter(1, urnString);
            st.setParameter(2, key);
            st.setParameter(3, currentUserId);
            st.executeUpdate();
        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            if (c != null) {
                connectionPool.releaseConnection(c);
            }
        }
    }

    @Override
    public String getServerVersion() throws DatabaseServiceException {
        try {
            int version  = connectionPool.nextId("special_element");
            return version + "";
        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    /*
     * Updates the xml of an existing special element in the folder. If the element does not exist in the database
     * an exception is thrown.
     */
    @Override
    public Timestamp saveXml(int idOfFolder, Element namedElement, String nameOfFolder) throws DatabaseServiceException {
        // Updates the XML of the special element matched by name nameOfFolder in folder
        // idOfFolder, after locking that folder.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();

            checkFoldersExist(Collections.singletonList(idOfFolder), true);
            StatementBatch statement = c.prepareStatement("UPDATE special_element SET modified = CURRENT_TIMESTAMP, xml = ? WHERE name = ? AND folder_id = ?");
            ElementInputStream inputStream = new ElementStream(namedElement);
            statement.setCharacterStream2(1, inputStream, inputStream.getCharacterCount(ProgressListener.EMPTY));
            statement.setParameter(2, nameOfFolder);
            statement.setParameter(3, idOfFolder);
            // Zero rows aborts before commit; more than one row is only logged, because duplicates
            // can exist, and all of them are updated.
            int entiesUpdated = statement.executeUpdate();
            inputStream.close();
            if(entiesUpdated == 0) {
                throw new DatabaseServiceException("Tried to update element " + nameOfFolder + ", but it did not exist", false);
            }
            if(entiesUpdated > 1) {
                logger.warning("There were "+entiesUpdated+" special elements with the name " + nameOfFolder + " in folder " + idOfFolder+", they were all updated");
            }

            // The modified time is read on the same connection before commit, so it is the value
            // just written.
            Timestamp timestamp = getSpecialElementModified(idOfFolder, nameOfFolder, c);
            c.commit();
            return timestamp;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } catch(IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * Returns the first matching row's time; no row throws.
     */
    private Timestamp getSpecialElementModified(int idOfFolder, String nameOfFolder, DatabaseConnection c) throws SQLException, DatabaseServiceException {
        StatementBatch statement = c.prepareStatement("SELECT modified FROM special_element WHERE folder_id = ? AND name = ?");
        statement.setParameter(1, idOfFolder);
        statement.setParameter(2, nameOfFolder);
        ResultSet resultSet = statement.executeQuery();
        if(resultSet.next()) {
            return resultSet.getTimestamp("modified");
        }
        throw new DatabaseServiceException("Could not retrieve hidden element from database after adding it", false);
    }

    /*
     * Inserts a new special element into the folder.
     */
    @Override
    public Timestamp saveXmlWithName(int idOfFolder, String nameOfElements, Element defaultFields, ProgressListener progressListener) throws DatabaseServiceException {
        // No existing row is checked, so a second call with the same name and folder adds another
        // row; saveXml and hasData log that case.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            checkFoldersExist(Collections.singletonList(idOfFolder), true);
            StatementBatch statement = c.prepareStatement("INSERT INTO special_element(folder_id, modified, xml, name) VALUES(?, CURRENT_TIMESTAMP, ?,?)");
            statement.setParameter(1, idOfFolder);
            ElementInputStream xmlStream = new ElementStream(defaultFields);
            statement.setCharacterStream2(2, xmlStream, xmlStream.getCharacterCount(ProgressListener.EMPTY));
            statement.setParameter(3, nameOfElements);
            statement.executeUpdate();
            xmlStream.close();

            // The timestamp comes from the newly inserted row through the same connection.
            Timestamp timestamp = getSpecialElementModified(idOfFolder, nameOfElements, c);
            c.commit();
            return timestamp;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } catch(IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public String[] listFieldsOf(int idOfFolder) throws DatabaseServiceException {
        // Returns the names of the folder's special elements; duplicate names appear once per row.
        List<String> result = new ArrayList<String>();
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("SELECT name FROM special_element WHERE folder_id = ?");
            statement.setParameter(1, idOfFolder);
            ResultSet res = statement.executeQuery();
            while(res.next()) {
                result.add(res.getString("name"));
            }
            res.close();
        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
        return result.toArray(new String[result.size()]);
    }

    /*
     * Returns null if no element with the name exists in the folder.
     */
    @Override
    public InputStream openDataStream(int idOfFolder, String nameOfElement) throws DatabaseServiceException {
        // On success the connection is not released here; it is handed with the pool to
        // ReleasingInputStream along with the row's XML stream. The no-row and error paths release
        // it directly.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("SELECT xml FROM special_element WHERE name = ? AND folder_id = ?");
            statement.setParameter(1, nameOfElement);
            statement.setParameter(2, idOfFolder);
            ResultSet res = statement.executeQuery();
            if(!res.next()) {
                connectionPool.releaseConnection(c);
                return null;
            }
            // The XML character stream is exposed as UTF-8 bytes.
            return new ReleasingInputStream(connectionPool, c, new ReaderBackedInputStream(res.getCharacterStream("xml"), "UTF-8"));
        } catch(SQLException ex) {
            if(TestGeneious.isRunningTest()) {
                ex.printStackTrace();
            }
            connectionPool.releaseConnection(c);
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    /*
     * Deletes the named special element from the folder. Returns false if it did not exist.
     */
    @Override
    public boolean hasData(int idOfFolder, String nameOfElement) throws DatabaseServiceException {
        // Deletes by name inside a locked folder and reports whether anything was deleted.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            checkFoldersExist(Collections.singletonList(idOfFolder), true);

            StatementBatch statement = c.prepareStatement("DELETE FROM special_element WHERE name = ? AND folder_id = ?");
            statement.setParameter(1, nameOfElement);
            statement.setParameter(2, idOfFolder);
            int numDeletedEntries = statement.executeUpdate();
            // Commit happens before the counts are checked, so the delete stands in all three
            // branches.
            c.commit();
            if(numDeletedEntries == 0) {
                logger.warning("Tried to delete element " + nameOfElement +", but it did not exist");
                return false;
            } else if(numDeletedEntries > 1) {
                logger.warning("There were "+numDeletedEntries+" special elements with the name " + nameOfElement + " in folder " + idOfFolder+", all were deleted");
            } 

            return true;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public URN getUrn(int viewDocumentFolder) throws DatabaseServiceException {
        // Maps a folder id to its view document URN from folder_view; null when none is set.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            statement.setParameter(1, viewDocumentFolder);
            ResultSet res = statement.executeQuery();
            if(!res.next()) {
                return null;
            } else {
                String viewUrnString =  res.getString("document_urn");
                try {
                    return new URN(viewUrnString);
                } catch(MalformedURNException ex) {
                    // A stored value that does not parse aborts rather than returning null.
                    throw new DatabaseServiceException(ex, "Invalid urn stored in database;please use the Support button in the Geneious toolbar to contact us", false);
                }
            }
        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public void refreshUrn(int id, URN urn, ProgressListener progressListener) throws DatabaseServiceException {
        // Replaces a folder's view document: the old view's annotated_document row and folder_view
        // row are deleted, then a new folder_view row is inserted.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            checkFoldersExist(Collections.singletonList(id), true);
            CompositeProgressListener accumulatingProgress = new CompositeProgressListener(progressListener, 2);

            // Delete the old record
            accumulatingProgress.beginSubtask();
            StatementBatch oldFolderViewQuery = c.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            oldFolderViewQuery.setParameter(1,  id);
            ResultSet oldFolderViewResultSet = oldFolderViewQuery.executeQuery();
            if(oldFolderViewResultSet.next()) {
                // The old view document row is deleted directly, without reference-count handling.
                StatementBatch deleteOldFolderView = c.prepareStatement("DELETE FROM annotated_document WHERE urn = ?");
                deleteOldFolderView.setParameter(1, oldFolderViewResultSet.getString("document_urn"));
                deleteOldFolderView.executeUpdate();

                StatementBatch deleteOldView = c.prepareStatement("DELETE FROM folder_view WHERE folder_id = ?");
                deleteOldView.setParameter(1, id);
                deleteOldView.executeUpdate();
            }
            oldFolderViewResultSet.close();

            accumulatingProgress.beginSubtask();
            // Positional insert: folder id, URN, then the server's current time.
            StatementBatch insertNewView = c.prepareStatement("INSERT INTO folder_view VALUES(?,?, CURRENT_TIMESTAMP)");
            insertNewView.setParameter(1, id);
            insertNewView.setParameter(2, urn);
            int numberOfInserts = insertNewView.executeUpdate();
            // Exactly one inserted row is required before commit.
            if(numberOfInserts != 1) {
                throw new DatabaseServiceException("Tried to set the folder view document for a folder, but updated "+numberOfInserts+" entries", false);
            }
            c.commit();
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public int getCount() throws DatabaseServiceException {
        try {
            return connectionPool.nextId("annotated_document");
        } catch (SQLException e) {
            throw errorHandler.getDatabaseServiceException(e);
        }
    }

    /*
     * Returns null if the progress listener reports that the operation was canceled.
     */
    private Timestamp addDocumentInTransaction(int idOfParentFolder, int referencedInFolder, PluginDocumentData document, ProgressListener p, int currentUserId) throws DatabaseServiceException, SQLException {
        // Runs inside the caller's transaction, as the assert demands, and locks the folders it
        // needs before inserting.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            assert (c.isInTransaction());
            // referencedInFolder is always locked; the referenced-only folder is locked too, but
            // only when the document has strong references, whose counts are incremented below.
            List<Integer> folders = new ArrayList<Integer>();
            folders.add(referencedInFolder);
            if(document.stronglyReferencedDocuments.size() > 0) {
                folders.add(getOnlyReferencedFolderId());
            }
            checkFoldersExist(folders, true);

            // Progress halves: insertion first, then indexing.
            CompositeProgressListener progressListener = new CompositeProgressListener(p, new double[]{0.5, 0.5});
            progressListener.beginSubtask("Adding document");
            // Insert first, then increment each strongly referenced document's count by one.
            Timestamp timestamp = insertDocument(idOfParentFolder, referencedInFolder, document, currentUserId, progressListener);

            incrementReferenceCounts(document.stronglyReferencedDocuments);

            // setComplete is checked twice, after insertion and after queueing; either one
            // reporting true gives null.
            if (progressListener.setComplete()) {
                return null;
            }
            indexingQueue.queueDocument(c, document.urn, currentUserId);
            if (!progressListener.setComplete()) {
                return timestamp;
            } else {
                return null;
            }
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * Inserts the document row with both XML streams, then writes its file data and records read
     * status, each step on a pooled connection.
     */
    private Timestamp insertDocument(int idOfParentFolder, int referencedInFolder, PluginDocumentData document, int currentUserId, ProgressListener p) throws DatabaseServiceException, SQLException {
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();

            // Insert the document
            long start = System.currentTimeMillis();

            // Positional insert: the two folder ids, the server time, the URN, the document XML
            // and the plugin XML, with a literal 0 in the last column.
            StatementBatch log = c.prepareStatement("INSERT INTO annotated_document VALUES (?,?, CURRENT_TIMESTAMP, ?,?,?,0)");
            log.setParameter(1, idOfParentFolder);
            log.setParameter(2, referencedInFolder);
            log.setParameter(3, document.urn.toString());

            // The stored document XML excludes internal parts; the plugin XML stream below is
            // built with the key-to-id map from storeFileDataBlobs.
            ElementInputStream xmlInputStream = new ElementStream(document.xmlExcludingInternal);

            Map<Integer, TrackedInputStream> fileStreams = new LinkedHashMap<Integer, TrackedInputStream>();
            Map<String, String> newFileBlobs = storeFileDataBlobs(document, fileStreams);

            ElementInputStream pluginXmlDocInputstream = new ElementInputStream(document.xml, FileDataStore2.mapFileIds(newFileBlobs));

            // Weights: document XML size, plugin XML size, then each new file's length in map
            // order; the listeners from index 2 onward go to the file streams.
            double[] streamLengths = new double[2 + fileStreams.size()];
            streamLengths[0] = xmlInputStream.getSize(ProgressListener.EMPTY);
            streamLengths[1] = pluginXmlDocInputstream.getSize(ProgressListener.EMPTY);
            int index = 2;
            for(TrackedInputStream fileStream : fileStreams.values()) {
                streamLengths[index++] = fileStream.length;
            }
            List<ProgressListener> splitProgress = ProgressListener.createSplitProgress(p, streamLengths);


            log.setCharacterStream2(4, new ProgressInputStream(splitProgress.get(0), xmlInputStream, (long)streamLengths[0]), xmlInputStream.getCharacterCount(ProgressListener.EMPTY));
            log.setCharacterStream2(5, new ProgressInputStream(splitProgress.get(1), pluginXmlDocInputstream, (long)streamLengths[1]),
                    pluginXmlDocInputstream.getCharacterCount(ProgressListener.EMPTY));

            // The document row is written before any file data, unlike fetchSequences, which
            // stores files before its UPDATE.
            log.executeUpdate();
            xmlInputStream.close();
            pluginXmlDocInputstream.close();

            logger.finer("Took "+(System.currentTimeMillis() - start)+" ms to insert document ("+document.urn.toString()+") into annotated_document table");

            // File listeners are attached after the row insert and before storeFiles reads the
            // streams.
            index = 2;
            for(TrackedInputStream fileStream : fileStreams.values()) {
                fileStream.setProgressListener(splitProgress.get(index++));
            }

            start = System.currentTimeMillis();

            FileDataStore2.storeFiles(connectionPool, document.urn, fileStreams, document.fileIds.values());
            
            logger.finer("Took " +(System.currentTimeMillis() - start) + " ms to write file data BLOB for document ("+document.urn.toString()+") to database");

            StatementBatch timestampQuery = c.prepareStatement("SELECT modified FROM annotated_document WHERE id = ?");
            timestampQuery.setParameter(1, idOfParentFolder);

            ResultSet rst = timestampQuery.executeQuery();
            rst.next();
            Timestamp timestamp = rst.getTimestamp("modified");

            // Only a read document gets an explicit status row; an unread one gets none, which
            // fetchItems also reads as unread.
            if(!document.unread) {
               getConfig().setReadStatus(currentUserId, document.urn, document.unread);
            }
            return timestamp;
        } catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * Reserves one new document_file_data id per new file in a single call, maps each new file key
     * to its id, and fills fileStreamsToInsert with id to stream.
     */
    private Map<String, String> storeFileDataBlobs(PluginDocumentData document, Map<Integer, TrackedInputStream> fileStreamsToInsert) throws SQLException {
        //Store new user file data blobs

        Iterator<Integer> newFileIds =  connectionPool.nextIds("document_file_data", document.files.size()).iterator();
        Map<String, String> newFileBlobs = new HashMap<String, String>();
        // The raw Map cast lets each value of the file map, whose type is not declared here, be
        // stored as the stream for its new id.
        for(Map.Entry<String, ?> entry : document.files.entrySet()) {
            Integer id = newFileIds.next();
            newFileBlobs.put(entry.getKey(), id+"");
            ((Map) fileStreamsToInsert).put(id, entry.getValue());
        }
        // Existing file ids are added afterwards, so a key present in both maps ends up with the
        // existing id. Example: files {a, b} with new ids 41 and 42 and fileIds {c=7} give {a=41,
        // b=42, c=7} as strings.
        for(Map.Entry<String, Integer> entry : document.fileIds.entrySet()) {
            newFileBlobs.put(entry.getKey(), entry.getValue() + "");
        }
        return newFileBlobs;
    }

    @Override
    public Timestamp saveSequence(int idOfParentFolder, int referencedInFolder, PluginDocumentData document, ProgressListener p, int currentUserId) throws DatabaseServiceException {
        // Opens the transaction that addDocumentInTransaction asserts and commits it, logging how
        // long the commit took.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();

            Timestamp timestamp = addDocumentInTransaction(idOfParentFolder, referencedInFolder, document, p, currentUserId);

            long start = System.currentTimeMillis();
            c.commit();
            logger.finer("Took "+(System.currentTimeMillis() - start)+" ms to commit transaction");
            return timestamp;
        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public Map<Integer,List<URN>> mapUrnsToIds(List<URN> urns) throws DatabaseServiceException {
        // Groups URNs by the folder their document is in; URNs with no row are absent, and an
        // empty input returns an immutable empty map without a query.
        if(urns.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer,List<URN>> result = new HashMap<Integer, List<URN>>();
        int numUrns = urns.size();
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT folder_id, urn FROM ").append("annotated_document").append(buildInClause("urn", numUrns));

            StatementBatch statement = c.prepareStatement(sqlBuilder.toString());
            int i = 1;
            for(URN urn : urns){
                statement.setParameter(i++, urn.toString());
            }

            ResultSet resultSet = statement.executeQuery();

            while(resultSet.next()) {
                final String s = resultSet.getString("urn");
                try {
                    int parent = resultSet.getInt("folder_id");
                    List<URN> urnList = result.get(parent);
                    if(urnList == null) {
                        urnList = new ArrayList<URN>();
                        result.put(parent, urnList);
                    }
                    urnList.add(new URN(s));
                } catch (MalformedURNException e) {
                    // An unparseable stored URN becomes an SQLException, so the translator turns
                    // it into the same kind of error as a query failure.
                    SQLException sE = new SQLException("Bad urn: " + s);
                    throw sE;
                }
            }
            resultSet.close();

            return result;
        } catch (SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /*
     * Queries the folders in batches of 300.
     */
    @Override
    public List<URN> searchUrns(List<Integer> entryIds, URN[] urnsToExclude, Query query, Cancelable cancelable) throws DatabaseServiceException {
        // Queries BATCH_SIZE folder ids at a time and concatenates the URNs without removing
        // duplicates. Example: 650 ids query ranges 0-300, 300-600 and 600-650, and the loop ends
        // when lastIndex reaches 650.
        try {
            List<URN> results = new ArrayList<URN>();
            List<String> badUrns = new ArrayList<String>();
            int offset = 0;
            int lastIndex = 0;
            // The do-while runs the query at least once, even for an empty id list.
            do {
                lastIndex = Math.min(entryIds.size(), offset+BATCH_SIZE);
                UrnQueryResult queryResult = queryDocuments(connectionPool, entryIds.subList(offset, lastIndex), urnsToExclude, query, cancelable);
                results.addAll(queryResult.urns);
                badUrns.addAll(queryResult.badUrnStrings);
                offset += BATCH_SIZE;
            } while (lastIndex < entryIds.size());
            // Bad URN strings from all batches are shown in one warning dialog after the loop.
            if (!badUrns.isEmpty()) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + StringUtilities.join("\n", badUrns), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }
            return results;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    private static UrnQueryResult queryDocuments(ConnectionPool connectionPool,
                                                 List<Integer> folders,
                                                 URN[] exclude,
                                                 Query query,
                                                 Cancelable cancelable) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();

            // params is filled in the order the placeholders appear: folder ids, then anything
            // SearchSqlBuilder appends while building its subquery, then excluded URNs.
            LinkedList<Object> params = new LinkedList<Object>();
            StringBuilder queryString = new StringBuilder("SELECT urn FROM annotated_document");
            queryString.append(buildInClause("folder_id", folders.size()));
            params.addAll(folders);

            // A query matching everything adds no filter; otherwise matches are restricted by id
            // through the built subquery.
            if (!QueryUtils.matchesAll(query)) {
                String s = SearchSqlBuilder.buildQuerySql(query, params);
                queryString.append(" AND id IN (").append(s).append(")");
            }
            if(exclude.length > 0) {
                queryString.append(buildNotInClause("urn", exclude.length));
                for (URN urn : exclude) {
                    params.add(urn.toString());
                }
            }
            int i = 1;
            StatementBatch batch = connection.prepareStatement(queryString.toString());
            for (Object value : params) {
                batch.setParameter(i++, value);
            }
            ResultSet resultSet = batch.executeCancelableQuery(cancelable);
            // Cancellation during execution returns empty lists rather than partial rows.
            if (cancelable.isCanceled()) {
                return new UrnQueryResult(Collections.<URN>emptyList(), Collections.<String>emptyList());
            }

            List<URN> urnResults = new ArrayList<URN>();
            List<String> badUrns = new ArrayList<String>();
            while (!connection.isCanceled() && resultSet.next()) {
                String urnString = resultSet.getString("urn");
                try {
                    URN urn = new URN(urnString);
                    urnResults.add(urn);
                } catch (MalformedURNException e) {
                    // Unparseable URNs are set aside for the caller's dialog instead of aborting.
                    e.printStackTrace();
                    badUrns.add(urnString);
                }
            }
            resultSet.close();
            return new UrnQueryResult(urnResults, badUrns);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Pairs parsed URNs with the raw strings that failed to parse, so searchUrns can merge both
     * across batches.
     */
    private static class UrnQueryResult {
        List<URN> urns;
        List<String> badUrnStrings;

        private UrnQueryResult(List<URN> urns, List<String> badUrnStrings) {
            this.urns = urns;
            this.badUrnStrings = badUrnStrings;
        }
    }

    @Override
    public Map<String, String> getProperties() throws DatabaseServiceException {
        // Maps each search_field code to its field XML string; a repeated code keeps the last row
        // read.
        Map<String,String> result = new HashMap<String, String>();
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();

            StatementBatch statement = c.prepareStatement("SELECT code, field_xml FROM search_field");
            ResultSet res = statement.executeQuery();
            while(res.next()) {
                result.put(res.getString("code"), res.getString("field_xml"));
            }
            res.close();
        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
        return result;
    }


    /**
     * Returns a map from folder id to the number of documents in that folder read by the user.
     */
    @Override
    public Map<Integer, Integer> countByIds(Collection<Integer> folders, int currentUserId) throws DatabaseServiceException {
        // Folders with no read documents are filled with 0. Example: folders [4, 9] with three
        // read documents in 4 give {4=3, 9=0}. An empty input returns an immutable empty map.
        if(folders.isEmpty()) {
            return Collections.emptyMap();
        }
        connectionPool.getVendor();


        DatabaseConnection c = null;
        try {
           c = connectionPool.getConnection();
           // buildWhereInClause with startWhere false appends " AND folder_id IN (...)" after the
           // user filter, so the user id is bound first at index 1.
           String sql = "SELECT folder_id, COUNT(*) FROM annotated_document AD INNER JOIN document_read DR ON AD.id = DR.annotated_document_id WHERE g_user_id = ?" +
                   buildWhereInClause("folder_id", folders.size(), true, false);

           StatementBatch statement = c.prepareStatement(sql + " GROUP BY folder_id");
           int i = 1;
           statement.setParameter(i++, currentUserId);
           for (Integer folderId : folders) {
                statement.setParameter(i++, folderId);
            }

            ResultSet res = statement.executeQuery();
            Map<Integer, Integer> result = new HashMap<Integer, Integer>();
            while(res.next())  {
                result.put(res.getInt(1), res.getInt(2));
            }
            res.close();
            for (Integer folderId : folders) {
                Integer count = result.get(folderId);
                if(count == null) {
                    result.put(folderId, 0);
                }
            }


            return result;
        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /*
     * Returns a map from folder id to the number of documents in that folder, counting only visible folders.
     */
    @Override
    public Map<Integer, Integer> mapIds(Collection<Integer> folders) throws DatabaseServiceException {
        // Ids with no counted rows, including folders whose visible column is not true, map to 0.
        if(folders.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, Integer> toReturn = new HashMap<Integer, Integer>();
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            String sql = "SELECT folder_id, COUNT(*) FROM annotated_document A INNER JOIN folder B ON A.folder_id = B.id " + buildInClause("folder_id", folders.size());

            // The visible flag is bound after the folder ids, at index folders.size() + 1.
            StatementBatch statement = c.prepareStatement(sql + " AND visible = ? GROUP BY folder_id");
            int i = 1;
            for (Integer folderId : folders) {
                statement.setParameter(i++, folderId);
            }
            statement.setParameter(i, true);

            // Starts with every requested id and removes each one seen, leaving those that need an
            // explicit zero.
            Set<Integer> idsForZeroCount = new HashSet<Integer>(folders);
            ResultSet res = statement.executeQuery();
            while(res.next())  {
                int id = res.getInt(1);
                toReturn.put(id, res.getInt(2));
                idsForZeroCount.remove(id);
            }
            res.close();
            for (Integer id : idsForZeroCount) {
                toReturn.put(id, 0);
            }

        }  catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
        return toReturn;
    }

    /**
     * Delegates to IndexedDocumentRow and translates SQLException.
     */
    @Override
    public List<IndexedDocumentRow> listByTime(int folderId, long timestamp) throws DatabaseServiceException {
        try {
            return IndexedDocumentRow.listModifiedSince(connectionPool, folderId, timestamp);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    /**
     * Delegates to DocumentRecord.findByFolder with the range bounds as given.
     */
    @Override
    public List<DocumentRecord> listRange(int start, int end) throws DatabaseServiceException {
        try {
            return DocumentRecord.findByFolder(connectionPool, start, end);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    /**
     * Delegates to SpecialElement.findByFolder for one folder.
     */
    @Override
    public List<SpecialElement> listChildren(int folderId) throws DatabaseServiceException {
        try {
            return SpecialElement.findByFolder(connectionPool, folderId);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    /**
     * Same as listChildren but across all folders.
     */
    @Override
    public List<SpecialElement> listAll() throws DatabaseServiceException {
        try {
            return SpecialElement.findAll(connectionPool);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    /**
     * Example: ("urn", 3) gives " WHERE urn IN (?, ?, ?)", with a leading space so it can follow a
     * table name directly.
     */
    static String buildInClause(String column, int count) {
        return buildWhereInClause(column, count, true, true);
    }

    /**
     * startWhere picks " WHERE"; otherwise getConjunction gives " AND" or " AND NOT". Example:
     * ("urn", 2, false, false) gives " AND NOT urn IN (?, ?)".
     */
    private static String buildWhereInClause(String column, int count, boolean include, boolean startWhere) {
        StringBuilder builder = new StringBuilder(startWhere ? " WHERE" : getConjunction(include));
        builder.append(" ").append(column).append(" IN (")
                .append(StringUtilities.join(", ", com.nordedex.utilities.Repeater.repeat("?", count))).append(")");
        return builder.toString();
    }

    private static String getConjunction(boolean include) {
        String conjunction;
        if (include) {
            conjunction = " AND";
        } else {
            conjunction = " AND NOT";
        }
        return conjunction;
    }

    /**
     * Appends " AND NOT column IN (...)" to a clause that already has a WHERE.
     */
    private static String buildNotInClause(String column, int count) {
        return buildWhereInClause(column, count, false, false);
    }

    /*
     * Locks the folders in order of id. Throws if a folder does not exist and mustExist is set.
     */
    private void checkFoldersExist(List<Integer> folderIds, boolean mustExist) throws SQLException, DatabaseServiceException {
        // Works on a sorted copy, so the caller's list keeps its order. Example: [12, 3, 7] locks
        // 3, then 7, then 12. With mustExist false missing folders are skipped; with true the
        // first missing one aborts, and its name is looked up for the message.
        List<Integer> sortedIds = new ArrayList<Integer>(folderIds.size());
        sortedIds.addAll(folderIds);
        Collections.sort(sortedIds);
        for (Integer folderId : sortedIds) {
            if (!lockFolder(folderId) && mustExist) {
                throw new DatabaseServiceException("Could not obtain a database lock for the folder: "
                        + getFolderName(folderId.intValue()) + "(" + folderId + ") because it does not exist", false);
            }
        }
    }

    // Touching the folder row takes a lock on it for the rest of the transaction
    boolean lockFolder(int folderId) throws SQLException {
        // Returns true for exactly one updated row and false for none; more than one row means
        // duplicate ids and throws IllegalStateException. The assert expects the pool to return
        // the caller's in-transaction connection.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            assert c.isInTransaction();
            int numUpdated = c.executeUpdate("UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE id = " + folderId + "");
            if (numUpdated == 1) {
                return true;
            }
            if (numUpdated > 1) {
                throw new IllegalStateException("Database contains two folders with id: " + folderId);
            }
            return false;
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * Returns null for an unknown id, which then appears as "null" in checkFoldersExist's message.
     */
    private String getFolderName(int folderId) throws SQLException {
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("SELECT name FROM folder WHERE id = ?");
            statement.setParameter(1, folderId);
            ResultSet res = statement.executeQuery();
            if (!res.next()) {
                return null;
            }
            return res.getString("name");
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public EntryRecord getFolderTree(int folderId) throws DatabaseServiceException {
        // Builds the EntryRecord tree from the given folder id and translates SQLException.
        try {
            return EntryRecord.forDocumentId(connectionPool, folderId);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    @Override
    public TrackedInputStream getFileDataById(Integer fileId) throws DatabaseServiceException {
        // Looks the blob up by id; none gives null, otherwise the blob is wrapped as a stream
        // tagged with its length.
        try {
            FileDataBlob blob = FileDataBlob.findById(connectionPool, fileId);
            if (blob == null) {
                return null;
            }
            return new TrackedInputStream(blob.getLength(), blob);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    @Override
    public TrackedInputStream getFileDataByKey(String key) throws DatabaseServiceException {
        // Same as getFileDataById but looked up by key.
        try {
            FileDataBlob blob = FileDataBlob.findByKey(connectionPool, key);
            if (blob == null) {
                return null;
            }
            return new TrackedInputStream(blob.getLength(), blob);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    @Override
    public List<Integer> markFileDataNeeded(List<Integer> fileIds) throws DatabaseServiceException {
        // Stamps last_needed on each id, one UPDATE each without a transaction, and returns only
        // ids that matched exactly one row, so missing ids are left out.
        DatabaseConnection c = null;
        try {
            List<Integer> updatedIds = new ArrayList<Integer>();
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("UPDATE document_file_data SET last_needed = CURRENT_TIMESTAMP WHERE id = ?");
            for (Integer fileId : fileIds) {
                statement.setParameter(1, fileId);
                if (statement.executeUpdate() == 1) {
                    updatedIds.add(fileId);
                }
            }
            return updatedIds;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public TrackedInputStream readFileData(int fileId) throws DatabaseServiceException {
        // Reads one file's data through FileDataStore2.
        try {
            return FileDataStore2.readFileData(connectionPool, fileId);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        }
    }

    @Override
    public void shutdown() {
        // Closes all pooled connections; a failure is printed and temp files are still deleted.
        try {
            connectionPool.closeAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        FileDataStore2.deleteTempFiles();
    }

    @Override
    public String getMetadata(String identifier) throws DatabaseServiceException {
        // Returns null when the identifier has no row.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            StatementBatch statement = c.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.setParameter(1, identifier);
            ResultSet res = statement.executeQuery();
            if (!res.next()) {
                return null;
            }
            return res.getString("value");
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public void setMetadata(String identifier, String value) throws DatabaseServiceException {
        // Update-then-insert within a transaction: a matching row is overwritten, otherwise a new
        // one is inserted and must add exactly one row.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            StatementBatch update = c.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
            update.setParameter(1, value);
            update.setParameter(2, identifier);
            if (update.executeUpdate() == 0) {
                // Positional insert: identifier first, then value.
                StatementBatch insert = c.prepareStatement("INSERT INTO metadata VALUES(?,?)");
                insert.setParameter(1, identifier);
                insert.setParameter(2, value);
                if (insert.executeUpdate() != 1) {
                    throw new DatabaseServiceException("Failed to update metadata setting", false);
                }
            }
            c.commit();
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    @Override
    public void setIndexingListener(DocumentIndexer.Listener listener, int currentUserId) {
        // Hands the listener and user id to the indexer; clearIndexingListener removes it.
        indexingQueue.setListener(listener, currentUserId);
    }

    @Override
    public void clearIndexingListener() {
        indexingQueue.clearListener();
    }

    @Override
    public int countIndexingQueue(Integer userId) throws DatabaseServiceException {
        // Counts queued documents, for one user when userId is non-null, otherwise for all users;
        // the id is concatenated into the SQL, and a missing row gives 0.
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            String sql = "SELECT count(document_id) FROM indexing_queue";
            if (userId != null) {
                sql = sql + " WHERE g_user_id = " + userId;
            }
            ResultSet res = c.executeQuery(sql);
            if (!res.next()) {
                return 0;
            }
            return res.getInt(1);
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * Switches whether file data lives outside the database; asking for the current mode returns
     * immediately.
     */
    public void setStoreFileDataOutsideDatabase(boolean storeOutside, boolean leaveExistingFiles) throws DatabaseServiceException {
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            c.beginTransaction();
            if (storeOutside == FileDataStore2.isFileDataStoredExternally(connectionPool)) {
                return;
            }
            // Moving back into the database is refused when any external file exceeds the limit: 2
            // GB with DatabaseVendor.MYSQL, 4 GB otherwise. Example for MYSQL: 2 × 1024³ =
            // 2147483648 bytes.
            if (!storeOutside) {
                long maxSizeGb = connectionPool.getVendor() == DatabaseVendor.MYSQL ? 2L : 4L;
                long maxSizeBytes = maxSizeGb * 1024L * 1024L * 1024L;
                StatementBatch statement = c.prepareStatement("SELECT COUNT(id) FROM document_file_data WHERE local_file_size > ?");
                statement.setParameter(1, maxSizeBytes);
                ResultSet res = statement.executeQuery();
                if (res.next()) {
                    int tooLarge = res.getInt(1);
                    res.close();
                    if (tooLarge > 0) {
                        throw new DatabaseServiceException("Cannot convert back to storing file data in database because "
                                + tooLarge + " files are greater than " + maxSizeGb + " GB", false);
                    }
                }
            }
            // The mode flag is written before any data moves; moveFileData then rewrites the
            // affected files.
            FileDataStore2.setFileDataStoredExternally(connectionPool, storeOutside);
            // Existing files are always moved when coming back into the database, and when going
            // outside unless leaveExistingFiles is true.
            if (!storeOutside || !leaveExistingFiles) {
                moveFileData(connectionPool, storeOutside);
            }
            c.commit();
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }

    /**
     * When going outside it selects rows with no local_file_path; when coming back, rows that have
     * one. Each file is read and written back through FileDataStore2.writeFileData.
     */
    private void moveFileData(ConnectionPool pool, boolean storeOutside) throws SQLException, DatabaseServiceException {
        DatabaseConnection c = null;
        try {
            c = pool.getConnection();
            ResultSet res = c.prepareStatement("SELECT * FROM document_file_data WHERE local_file_path IS " + (storeOutside ? "" : "NOT")
                    + " NULL").executeQuery();
            while (res.next()) {
                int id = res.getInt("id");
                FileDataStore2.writeFileData(pool, Collections.singletonMap(Integer.valueOf(id), readFileData(id)));
            }
        } finally {
            pool.releaseConnection(c);
        }
    }

    public String getDatabaseUserName() throws DatabaseServiceException {
        DatabaseConnection c = null;
        try {
            c = connectionPool.getConnection();
            String userName = c.getSqlConnection().getMetaData().getUserName();
            if (connectionPool.getVendor() == DatabaseVendor.SQL_SERVER && userName.contains("\\")) {
                userName = userName.substring(userName.lastIndexOf("\\") + 1);
            }
            return userName;
        } catch(SQLException ex) {
            throw errorHandler.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(c);
        }
    }


    /**
     * A major.minor pair compared field by field; used to bind the version columns and to match
     * stored versions exactly in saveDocument.
     */
    private static class DocumentVersion {
        int major, minor;

        /**
         * null gives 0.0; a string with at least two dot-separated parts uses the first two, so
         * "5.1.3" gives 5.1 when assertions are off; a single part such as "7", or non-numeric
         * parts, give 0.0.
         */
        static DocumentVersion parse(String geneiousVersion) {
            if(geneiousVersion == null) {
                return new DocumentVersion(0, 0);
            }
            String[] parts = geneiousVersion.split("\\.");
            assert parts.length == 2;
            if(parts.length >= 2) {
                try {
                    int major = Integer.parseInt(parts[0]);
                    int minor = Integer.parseInt(parts[1]);
                    return new DocumentVersion(major, minor);
                }  catch(NumberFormatException ex) {
                    //pass
                }
            }
            return new DocumentVersion(0, 0);
        }

        private DocumentVersion(int major, int minor) {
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
         * Requires the exact same class and equal major and minor.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DocumentVersion that = (DocumentVersion) o;

            if (major != that.major) return false;
            if (minor != that.minor) return false;

            return true;
        }

        /**
         * Combines as 31 × major + minor, so 3.2 gives 95, consistent with equals.
         */
        @Override
        public int hashCode() {
            int result = major;
            result = 31 * result + minor;
            return result;
        }
    }

}
