package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.privateapi.RuntimeEnvironment;
import com.nordedex.geneious.common.timing.Stopwatch;
import com.nordedex.geneious.privateApi.ElementInputStream;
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
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.serverDatabase.admin.AdminConstants;
import com.nordedex.plugins.serverDatabase.admin.Role;
import com.nordedex.utilities.Utils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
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

import org.apache.commons.io.input.ReaderInputStream;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Accesses content on the database directly through database connections.
 */
public class DirectAccessor extends AbstractServerDatabaseStore {
    /**
     * Pool that every method draws connections from. Helpers take a fresh connection from it even
     * while a caller's transaction is open, and rely on getting back the connection that holds
     * that transaction.
     */
    private ConnectionPool connectionManager;
    /**
     * Admin-facing service built over the same pool and exception handler. It is returned by
     * getDatabaseConnection and is used here to record read status.
     */
    private AdminDatabaseService xmlStore;
    /**
     * Search indexer over the same pool. upgradeSchema rebuilds it, saves queue documents on it,
     * and applyOption and disconnect start and stop it.
     */
    private SearchIndexer indexingManager;

    /**
     * Exposes the pool only while TestGeneious reports a running test; any other caller gets
     * UnsupportedOperationException.
     */
    ConnectionPool getConnectionManagerForTests() {
        if (!TestGeneious.isRunningTest()) {
            throw new UnsupportedOperationException("This method should only be used from tests");
        }
        return connectionManager;
    }

    /**
     * Logs under the plugin class's logger name: timings at FINER, and unexpected row counts at
     * FINE or WARNING.
     */
    private final Logger logger2 = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Converts caught SQLExceptions, and IOExceptions in a few methods, into the
     * DatabaseServiceException that callers see.
     */
    private DatabaseExceptionHandler exceptionHandler;
    /**
     * Page size shared by searchDocuments for folder-id batches and by the additional XML methods
     * for element-key pages; for example, 650 folders are queried as 300, 300 and 50.
     */
    private static final int batchSize = 300;

    /**
     * Builds the admin service and the indexer over the given pool, so all three objects draw on
     * one set of connections and report errors through one handler.
     */
    public DirectAccessor(ConnectionPool connectionManager, DatabaseExceptionHandler exceptionHandler) {
        this.connectionManager = connectionManager;
        xmlStore = new DirectDatabaseService(connectionManager, exceptionHandler);
        indexingManager = new SearchIndexer(connectionManager);
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public AdminDatabaseService getDatabaseConnection() {
        return xmlStore;
    }

    @Override
    public String getDatabaseName() {
        // Returns whatever DatabaseSetup.validateAccount reports for the pool.
        return DatabaseSetup.validateAccount(connectionManager);
    }

    @Override
    public void upgradeSchema() throws DatabaseServiceException, SQLException {
        // The index is rebuilt first, and the Geneious version is written to metadata only after
        // the rebuild returns, so a failed rebuild leaves the recorded version unchanged.
        indexingManager.rebuildIndex(connectionManager);
        setMetaData("versionWhenIndexRebuilt", Geneious.getVersion());
    }

    /**
     * If visible return an old folder with the same name and parent or create one if is does not exist.
     * If hidden return a folder with the same name, parent and hidden by userId,
     * but create one if you need to even if one exists and is hidden by other users.
     *
     * @param parentId       - The parent folder's id
     * @param name           - Name of the folder to return
     * @param groupId        - The groupId of the folder to create if one needs to be created
     * @param visible        - The visibility of the folder to create if one needs to be created
     * @param hidden         - Whether the folder is hidden by the user
     * @param userId         - The id of the user hiding the folder, if it is hidden
     * @return null or a FolderRecord
     * @throws DatabaseServiceException if an unexpected error occurs
     */
    @Override
    public FolderRecord createFolder(int parentId, String name, int groupId, boolean visible, boolean hidden, int userId) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Everything below runs in one transaction. Locking the parent first makes concurrent
            // creators that also lock it wait here, instead of both missing the lookup and both
            // inserting.
            connectionWrapper.beginTransaction();
            lockFolders(Collections.singletonList(parentId), true);
            // Non-visible path: reuse a folder found by getOrCreateFolder, which matches by name
            // alone, or by name and this user when hidden, and never creates anything. If nothing
            // matches, control falls through to the insert.
            if (!visible) {
                FolderRecord existingHiddenFolder = getOrCreateFolder(name, hidden, userId);
                if (existingHiddenFolder != null) {
                    return existingHiddenFolder;
                }
            } else {
                // Visible path: reuse an existing folder with the same name under the same parent,
                // whatever its visibility, and return it with the group and parent read from the
                // row.
                PreparedStatementWrapper st = connectionWrapper.prepareStatement("SELECT * FROM folder WHERE name = ? AND parent_folder_id = ?");
                st.setParameter(1, name);
                st.setParameter(2, parentId);
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    return new FolderRecord(rs.getInt("id"), name, rs.getInt("g_group_id"), rs.getInt("parent_folder_id"), rs.getTimestamp("modified"), null);
                }
            }

            // The id comes from the pool's sequence and the timestamp from the database clock. The
            // row is therefore read back below to return the time that was actually stored.
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("INSERT INTO folder(id, g_group_id, parent_folder_id, visible, modified, name) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?)");
            int newFolderId = connectionManager.nextId("folder");
            preparedStatement.setParameter(1, newFolderId);
            preparedStatement.setParameter(2, groupId);
            preparedStatement.setParameter(3, parentId);
            preparedStatement.setParameter(4, visible);
            preparedStatement.setParameter(5, name);
            // Any insert count other than one returns null without committing; the finally block
            // still releases the connection.
            if (preparedStatement.executeUpdate() != 1) {
                return null;
            }

            // Reads back the CURRENT_TIMESTAMP the database assigned, so the returned record
            // carries the same modified time other clients will see.
            preparedStatement = connectionWrapper.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            preparedStatement.setParameter(1, newFolderId);
            ResultSet rs = preparedStatement.executeQuery();
            rs.next();
            Timestamp modified = rs.getTimestamp("modified");
            rs.close();

            // Only a hidden folder gets a hidden_folder_to_user row tying it to userId. getFolders
            // and getOrCreateFolder filter on this table later.
            if (hidden) {
                assert !visible;
                PreparedStatementWrapper statement = connectionWrapper.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
                statement.setParameter(1, newFolderId);
                statement.setParameter(2, userId);
                statement.executeUpdate();
            }

            // The commit makes the new folder, its hidden mapping and the parent's lock update
            // visible together.
            connectionWrapper.commit();
            return new FolderRecord(newFolderId, name, groupId, parentId, modified, null);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public void moveFolder(int parentId, int folderGroupId, int newParentId) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            // parentId is the folder being moved, since it is the row updated below. folderGroupId
            // and newParentId are locked with it in ascending id order.
            lockFolders(Arrays.asList(parentId, folderGroupId, newParentId), true);

            // Refuses the move when newParentId already holds a child with the moved folder's
            // name. The check runs after locking, so a createFolder under the same destination has
            // to wait for this transaction.
            PreparedStatementWrapper st = connectionWrapper.prepareStatement("SELECT id FROM folder WHERE name = ? AND parent_folder_id = ?");
            String folderName = getFolderName(parentId);
            st.setParameter(1, folderName);
            st.setParameter(2, newParentId);
            if (st.executeQuery().next()) {
                throw new DatabaseServiceException("Cannot move folder because destination already contains another folder with the same name: " + folderName, false);
            }

            PreparedStatementWrapper statementWrapper = connectionWrapper.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, parent_folder_id = ? WHERE id = ?");
            statementWrapper.setParameter(1, newParentId);
            statementWrapper.setParameter(2, parentId);
            // Zero updated rows means the moved folder no longer exists. Throwing here skips the
            // commit.
            if (statementWrapper.executeUpdate() == 0) {
                throw new DatabaseServiceException("Folder was deleted before move", false);
            }
            connectionWrapper.commit();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     *  Deletes a folder tree and returns the removed urns and the timestamps of documents that were moved
     */
    @Override
    public DeletionSummary getVisibleDocuments(int folderGroupId, int folderToDelete, Map<Integer, Set<URN>> deletedChildFolders) throws DatabaseServiceException {
        // Looked up before the transaction begins; this throws at once if the
        // documentsOnlyReferenced folder is absent.
        int onlyReferencedFolder = getOnlyReferencedFolderId();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();

            // A folder that is already gone yields an empty summary rather than an error.
            if (FolderRecord.findById(connectionWrapper, folderToDelete) == null) {
                return new DeletionSummary();
            }

            // Loads the whole subtree now, before any rows are removed, so deleteFolderTree can
            // walk it afterwards.
            FolderNode currentFolder = FolderNode.load(connectionManager, folderToDelete);
            // Locks every folder named in deletedChildFolders plus the group folder and the
            // referenced-only folder. folderExpected is false, so ids that vanished are skipped
            // instead of failing the deletion.
            List<Integer> folderIds = new ArrayList<Integer>(deletedChildFolders.keySet());
            folderIds.add(folderGroupId);
            folderIds.add(onlyReferencedFolder);
            lockFolders(folderIds, false);

            // An empty query with includeSubfolders set matches every document in the given
            // folders.
            BasicSearchQuery searchAllDocuments = Query.Factory.createExtendedQuery("", Collections.singletonMap("includeSubfolders", (Object) true));
            // Documents still referenced elsewhere are separated from the rest. For example, if A
            // has reference_count 2 and B has 0, A is moved into the referenced-only folder below
            // and B is reported as removed.
            ReferenceSplit split = splitByReferenceCount(connectionWrapper, searchDocuments(new ArrayList<Integer>(deletedChildFolders.keySet()), new URN[0], searchAllDocuments, ProgressListener.EMPTY));
            Map<URN, Timestamp> referenceMoved = getDocumentTimestamps(onlyReferencedFolder, split.referenced);
            // Folder rows and folder-view documents are deleted only after the referenced
            // documents have been moved out of the tree.
            DeletionSummary summary = deleteFolderTree(currentFolder, deletedChildFolders, onlyReferencedFolder);
            summary.removedUrns.addAll(split.unreferenced);
            // Clears file data left without an owner once the documents are gone, before the
            // commit.
            ElementTreeLoader.removeUnusedFiles(connectionManager);
            // getDocumentTimestamps returns null when nothing was referenced, which is why the
            // result is checked.
            if (referenceMoved != null) {
                summary.timestamps.putAll(referenceMoved);
            }
            connectionWrapper.commit();
            return summary;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    private DeletionSummary deleteFolderTree(FolderNode currentFolder, Map<Integer, Set<URN>> deletedChildFolders, int onlyReferencedFolder) throws DatabaseServiceException {
        DeletionSummary summary = new DeletionSummary();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            long start = Stopwatch.start();
            // Children are handled first, so a folder row is deleted only after the rows that name
            // it as parent.
            for (FolderNode child : currentFolder.getChildren()) {
                deleteFolderTree(child, deletedChildFolders, onlyReferencedFolder);
            }

            int id = currentFolder.getRecord().id;
            // A folder with no entry in the map yields a null set, which decrementReferenceCounts
            // treats as nothing to do.
            if (deletedChildFolders != null) {
                Set<URN> childUrns = deletedChildFolders.get(id);

                summary.removedUrns.addAll(decrementReferenceCounts(onlyReferencedFolder, childUrns));
            }
            Stopwatch.logIfSlow(start, 50, "decrementing reference counts took for documents in " + getFolderName(id));
            // A folder with a view document has that document deleted like any other. Both the
            // view URN and any documents its removal cascaded to are reported as removed.
            URN folderView = currentFolder.getRecord().urn;
            if (folderView != null) {
                long viewStart = Stopwatch.start();
                List<URN> referencedDocuments = deleteDocuments(getOnlyReferencedFolderId(), Collections.singletonList(folderView));
                summary.removedUrns.addAll(referencedDocuments);
                summary.removedUrns.add(folderView);
                Stopwatch.logIfSlow(viewStart, 10, "removing folder view document for " + id);
            }

            // The folder row itself is removed last, after its references and its view document
            // have been handled.
            connectionWrapper.executeUpdate("DELETE FROM folder WHERE id = " + id);
            Stopwatch.logIfSlow(start, 50, "deleting folder " + currentFolder.getRecord().name);
            return summary;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    @Override
    public String[] getGroupNames() throws DatabaseServiceException {
        ArrayList<String> groups = new ArrayList<String>();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Group names are the distinct names of the non-visible folders directly under folder
            // 1.
            PreparedStatementWrapper fetchGroupNamesStatement = connectionWrapper.prepareStatement("SELECT DISTINCT(name) FROM folder WHERE parent_folder_id = ? AND visible = ?");
            fetchGroupNamesStatement.setParameter(1, 1);  //this symbolizes the root folder
            fetchGroupNamesStatement.setParameter(2, false);
            ResultSet rs = fetchGroupNamesStatement.executeQuery();
            while (rs.next()) {
                groups.add(rs.getString("name"));
            }
            rs.close();
            return groups.toArray(new String[groups.size()]);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    @Override
    public List<FolderRecord> getFolders(int userId) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            List<FolderRecord> children = new ArrayList<FolderRecord>();
            // Returns every non-visible folder except those hidden for a user other than userId. A
            // folder hidden only for user 5 appears for user 5 but not for user 7; a folder hidden
            // for both 5 and 7 appears for neither.
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("SELECT id, name, g_group_id, parent_folder_id, modified FROM folder WHERE visible = ? AND id NOT IN (SELECT hidden_folder_id FROM hidden_folder_to_user WHERE user_id != ?)");
            preparedStatement.setParameter(1, false);
            preparedStatement.setParameter(2, userId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                children.add(new FolderRecord(
                        resultSet.getInt("id"),
                        resultSet.getString("name"),
                        resultSet.getInt("g_group_id"),
                        resultSet.getInt("parent_folder_id"),
                        resultSet.getTimestamp("modified"),
                        null));
            }
            resultSet.close();
            return children;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }



    @Override
    public FolderRecord getOrCreateFolder(String name, boolean onlyIfHidden, int userId) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            PreparedStatementWrapper statement;
            // With onlyIfHidden set, only folders of that name hidden for this user match.
            // Otherwise any folder with the name, under any parent, matches, and the first row
            // returned wins.
            if (onlyIfHidden) {
                statement = connectionWrapper.prepareStatement("SELECT F.id, F.parent_folder_id, F.modified FROM folder F INNER JOIN hidden_folder_to_user HFU ON F.id = HFU.hidden_folder_id WHERE name = ? AND user_id = ?");
                statement.setParameter(1, name);
                statement.setParameter(2, userId);
            } else {
                statement = connectionWrapper.prepareStatement("SELECT id, parent_folder_id, modified FROM folder WHERE name = ?");
                statement.setParameter(1, name);
            }
            ResultSet resultSet = statement.executeQuery();
            // A cancelled connection returns null, the same result as no match, so callers cannot
            // tell the two apart.
            if (connectionWrapper.isCancelled()) {
                return null;
            }
            if (resultSet.next()) {
                // The group id is not read from the row; every record built here carries the
                // literal 2.
                return new FolderRecord(
                        resultSet.getInt("id"),
                        name,
                        2,
                        resultSet.getInt("parent_folder_id"),
                        resultSet.getTimestamp("modified"),
                        null);
            }

            // No row means null; this method looks folders up and inserts nothing.
            return null;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public void renameFolder(int folderId, String newName) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();

            // No lockFolders call here: the UPDATE itself takes the row lock and bumps modified.
            // Zero rows means the folder is gone.
            PreparedStatementWrapper statementWrapper = connectionWrapper.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, name = ? WHERE id = ?");
            statementWrapper.setParameter(1, newName);
            statementWrapper.setParameter(2, folderId);
            if (statementWrapper.executeUpdate() == 0) {
                throw new DatabaseServiceException("Failed to rename folder", false);
            }

            connectionWrapper.commit();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    @Override
    public Timestamp updateDocument(int previousFolder, int currentFolder, URN urn, ProgressListener progressListener) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            // Locks the source and destination folders, then moves the single document through
            // getDocumentTimestamps, which throws if nothing was moved.
            lockFolders(Arrays.asList(previousFolder, currentFolder), true);

            Map<URN, Timestamp> map = getDocumentTimestamps(currentFolder, Collections.singletonList(urn));
            connectionWrapper.commit();
            // Returns the document's new modified time, or null if its row was not returned by the
            // select that follows the update.
            return map == null ? null : map.get(urn);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    /**
     * Removes a document; documents that are still referenced are moved to the referenced-only folder instead
     */
    @Override
    public DeletionSummary getDocumentRecord(int currentFolder, URN urn) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            // Locks the document's folder and the referenced-only folder, because removeDocuments
            // may move the document there instead of deleting it.
            lockFolders(Arrays.asList(currentFolder, getOnlyReferencedFolderId()), true);
            DeletionSummary summary = removeDocuments(Collections.singletonList(urn));
            // Runs after the removal and before the commit, so file data orphaned by the deletion
            // is cleared with it.
            ElementTreeLoader.removeUnusedFiles(connectionManager);
            connectionWrapper.commit();
            return summary;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Moves the given documents into folderId and returns their new modified times keyed by URN.
     * An empty list returns null without touching the database, and each caller in this class
     * checks for that null.
     */
    private Map<URN, Timestamp> getDocumentTimestamps(int folderId, List<URN> urns) throws DatabaseServiceException {
        int numberOfUrns = urns.size();
        if (numberOfUrns == 0) {
            return null;
        }

        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // One placeholder per URN, shared by the UPDATE and the SELECT; three URNs give "
            // WHERE urn IN (?, ?, ?)".
            String urnWhereInClause = buildWhereInClause("urn", numberOfUrns);
            PreparedStatementWrapper updateStatement = connectionWrapper.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, folder_id = " + folderId + urnWhereInClause);
            DatabaseVendor vendor = connectionManager.getVendor();
            // On Oracle, long IN lists are split across several statements for the select; other
            // vendors keep a single statement when possible.
            ConnectionWrapper.MethodForDealingWithListsTooLarge method = vendor == DatabaseVendor.ORACLE ? ConnectionWrapper.MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS : ConnectionWrapper.MethodForDealingWithListsTooLarge.SINGLE_STATEMENT_IF_POSSIBLE;
            PreparedStatementWrapper selectTimestampsStatement = connectionWrapper.prepareStatement("SELECT urn, modified FROM annotated_document" + urnWhereInClause, method);
            int idx = 1;
            // Both statements receive the same URN at the same position, so they cover identical
            // rows.
            for (URN urn : urns) {
                String urnString = urn.toString();
                updateStatement.setParameter(idx, urnString);
                selectTimestampsStatement.setParameter(idx++, urnString);
            }

            // Zero rows, or more rows than URNs, aborts the move before commit. Fewer rows than
            // URNs, when some documents are missing, is accepted.
            int affected = updateStatement.executeUpdate();
            if (affected == 0) {
                throw new DatabaseServiceException("No documents were moved", false);
            } else if (affected > numberOfUrns) {
                throw new DatabaseServiceException(affected + "documents were moved", false);
            }

            Map<URN, Timestamp> returnMap = new HashMap<URN, Timestamp>();
            // The SELECT runs after the UPDATE so it sees the timestamps just written.
            ResultSet resultSet = selectTimestampsStatement.executeQuery();
            while (resultSet.next()) {
                try {
                    String urnString = resultSet.getString("urn");
                    Timestamp modified = resultSet.getTimestamp("modified");
                    returnMap.put(new URN(urnString), modified);
                } catch (MalformedURNException mue) {
                    throw new DatabaseServiceException("Cannot create URN from urn string that we queried for", false);
                }
            }
            resultSet.close();
            return returnMap;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    /**
     * @param deletedFolderId folder whose documents are removed once they are no longer referenced
     * @param urns of documents which are being removed
     * @return urns of referenced documents that were removed because they are no longer referenced
     * @throws DatabaseServiceException if a problem occurs deleting
     */
    private List<URN> deleteDocuments(int deletedFolderId, List<URN> urns) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            int numberOfUrns = urns.size();
            // An empty list returns before any statement is prepared.
            if (numberOfUrns == 0) {
                return Collections.emptyList();
            }

            long start = System.currentTimeMillis();
            // URNs are first resolved to row ids; a URN with no row contributes no id.
            List<Integer> documentIds = new ArrayList<Integer>();
            final String where = buildWhereInClause("urn", numberOfUrns);
            PreparedStatementWrapper st1 = connectionWrapper.prepareStatement("SELECT id FROM annotated_document" + where);
            int idx = 1;
            for (URN urn : urns) {
                st1.setParameter(idx++, urn.toString());
            }
            ResultSet resultSet = st1.executeQuery();
            while (resultSet.next()) {
                documentIds.add(resultSet.getInt("id"));
            }
            resultSet.close();

            // Builds a single DELETE whose WHERE clause ORs together the ids found above.
            StringBuilder deleteStatementString = new StringBuilder();
            deleteStatementString.append("DELETE FROM ").append("annotated_document").append(" WHERE id = ").append(documentIds.get(0));
            for (int i = 0; i < numberOfUrns; i++) {
                deleteStatementString.append(" OR id = ").append(documentIds.get(i));
            }

            // References are collected before the DELETE runs, because getReferencedUrns loads
            // each document's stored XML and throws once the document is gone.
            Set<URN> allReferences = new HashSet<URN>();
            for (URN urn : urns) {
                allReferences.addAll(getReferencedUrns(urn.toString()));
            }

            int total = connectionWrapper.executeUpdate(deleteStatementString.toString());
            // Row-count mismatches are only logged; the deletion is not undone here.
            if (total < numberOfUrns) {
                logger2.fine("Some documents were not deleted");
            } else if (total > numberOfUrns) {
                logger2.warning("Deleted " + total + " documents");
            }

            logger2.finer("Took " + (System.currentTimeMillis() - start) + " to remove document from table");

            start = System.currentTimeMillis();
            // Each document referenced by the deleted ones loses one reference, which can cascade
            // into further deletions inside deletedFolderId.
            List<URN> removedReferences = decrementReferenceCounts(deletedFolderId, allReferences);
            logger2.finer("Took " + (System.currentTimeMillis() - start) + " decrementing reference count");

            return removedReferences;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    /**
     * Lowers the reference count of each URN by one, then deletes those that now sit at zero
     * inside referencesReplacedFolder. It recurses through deleteDocuments so their own references
     * are released too, and returns every URN deleted along the way. Example: B references A, and
     * A lives only in the referenced-only folder with count 1. Releasing B's references drops A to
     * 0, so A is selected and deleted, and A's own references are decremented next.
     */
    private List<URN> decrementReferenceCounts(int referencesReplacedFolder, Set<URN> oldReferences) throws DatabaseServiceException {

        // Null or empty input ends the recursion.
        if (oldReferences == null || oldReferences.isEmpty()) {
            return Collections.emptyList();
        }

        String urnClause = buildWhereInClause("urn", oldReferences.size());

        ConnectionWrapper toolkitWrapper = null;
        try {
            toolkitWrapper = connectionManager.getConnection();
            // One UPDATE covers all URNs in the set; since it is a set, no URN is decremented
            // twice in one call.
            PreparedStatementWrapper delete = toolkitWrapper.prepareStatement("UPDATE annotated_document SET reference_count = reference_count - 1" + urnClause);
            int c = 1;
            for (URN oldReference : oldReferences) {
                delete.setParameter(c++, oldReference.toString());
            }

            delete.executeUpdate();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(toolkitWrapper);
        }

        List<URN> noLongerReferencedAndMoved = new ArrayList<URN>();
        try {
            toolkitWrapper = connectionManager.getConnection();
            // Only documents in referencesReplacedFolder with a count of exactly 0 are picked.
            // Documents stored in ordinary folders stay even when nothing references them any
            // more.
            PreparedStatementWrapper select = toolkitWrapper.prepareStatement("SELECT urn, reference_count FROM annotated_document WHERE folder_id = ? AND reference_count = ? AND id IN (SELECT id FROM annotated_document" + urnClause + ")");
            int c = 1;
            select.setParameter(c++, referencesReplacedFolder);
            select.setParameter(c++, 0);
            for (URN oldReference : oldReferences) {
                select.setParameter(c++, oldReference.toString());
            }

            ResultSet rs = select.executeQuery();
            // Malformed URNs are collected for a warning dialog rather than failing the whole
            // deletion.
            StringBuilder badUrns = new StringBuilder();
            while (rs.next()) {
                String urnString = rs.getString("urn");
                try {
                    noLongerReferencedAndMoved.add(new URN(urnString));
                } catch (MalformedURNException e) {
                    badUrns.append(urnString).append("\n");
                }
            }
            rs.close();

            if (badUrns.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + badUrns.toString(), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }

        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(toolkitWrapper);
        }
        List<URN> allRemovedUrns = new ArrayList<URN>(noLongerReferencedAndMoved);
        // Recursion step: deleting the newly unreferenced documents decrements whatever they
        // referenced, and the result lists the URNs from both levels.
        allRemovedUrns.addAll(deleteDocuments(referencesReplacedFolder, noLongerReferencedAndMoved));
        return allRemovedUrns;
    }

    /**
     * Removes the given documents. Those with reference_count above 0 are moved into the
     * referenced-only folder and reported through timestamps. The rest are deleted and reported as
     * removed, together with anything their deletion cascaded to. URNs with no row appear in
     * neither part.
     */
    private DeletionSummary removeDocuments(List<URN> urns) throws DatabaseServiceException {
        DeletionSummary summary = new DeletionSummary();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Must run inside the caller's transaction, which has already locked the
            // referenced-only folder.
            assert connectionWrapper.isInTransaction();
            int onlyReferencedFolder = getOnlyReferencedFolderId();

            final ReferenceSplit split = splitByReferenceCount(connectionWrapper, urns);

            Map<URN, Timestamp> referencesMoved = getDocumentTimestamps(onlyReferencedFolder, split.referenced);
            if (referencesMoved != null) {
                summary.timestamps.putAll(referencesMoved);
            }

            final List<URN> deletedReferences = deleteDocuments(onlyReferencedFolder, split.unreferenced);
            summary.removedUrns.addAll(deletedReferences);
            summary.removedUrns.addAll(split.unreferenced);

            return summary;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Sorts documents by their stored reference_count, with one query per URN: a count above 0
     * counts as referenced, 0 or below as unreferenced, and URNs without a row are dropped.
     */
    private static ReferenceSplit splitByReferenceCount(ConnectionWrapper connectionWrapper, List<URN> allDocuments) throws SQLException {
        ReferenceSplit referenceSplit = new ReferenceSplit();
        final long startTime = Stopwatch.start();
        PreparedStatementWrapper select = connectionWrapper.prepareStatement("SELECT reference_count FROM annotated_document WHERE urn = ?");
        for (URN urn : allDocuments) {
            select.setParameter(1, urn.toString());
            ResultSet rs = select.executeQuery();
            if (rs.next()) {
                int referenceCount = rs.getInt("reference_count");
                rs.close();
                if (referenceCount > 0) {
                    referenceSplit.referenced.add(urn);
                } else {
                    referenceSplit.unreferenced.add(urn);
                }
            }
        }
        Stopwatch.logIfSlow(startTime, 200, "calculating what to delete and move");
        return referenceSplit;
    }

    /**
     * Finds the folder named documentsOnlyReferenced by name alone, under any parent, and throws
     * when it does not exist; nothing here creates it.
     */
    private int getOnlyReferencedFolderId() throws DatabaseServiceException {
        FolderRecord rec = getOrCreateFolder("documentsOnlyReferenced", false, -1);
        if (rec == null) {
            throw new DatabaseServiceException("documentsOnlyReferenced folder does not exist", false);
        }
        return rec.id;
    }


    /**
     * Fetch the documents which match the given list of urns.
     * Documents that can't be parsed are skipped and reported to the user.
     *
     * @param urns urns of documents to fetch
     * @return the documents that were found
     */
    @Override
    public List<RetrievedDocument> fetchDocuments(List<URN> urns, int userId, Cancelable cancelable) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            try {
                connectionWrapper = connectionManager.getConnection();
                ArrayList<RetrievedDocument> docList = new ArrayList<RetrievedDocument>();
                // An empty URN list returns an empty list.
                if (urns.size() == 0) {
                    return docList;
                }

                // The outer join keeps every matching document, whether read or not. g_user_id is
                // filled only when this user has a document_read row, which is how read status is
                // detected. The URN list may be split into several statements.
                PreparedStatementWrapper psw = connectionWrapper.prepareStatement("SELECT id, urn, document_xml, modified, g_user_id FROM annotated_document AD LEFT OUTER JOIN document_read DR ON g_user_id = ? AND AD.id = DR.annotated_document_id" +
                        buildWhereInClause("urn", urns.size()), ConnectionWrapper.MethodForDealingWithListsTooLarge.MULTIPLE_STATEMENTS);

                // Parameter 1 is the user id for the join condition; the URNs follow from position
                // 2.
                int c = 1;
                psw.setParameter(c++, userId);
                for (URN u : urns) {
                    psw.setParameter(c++, u.toString());
                }

                ResultSet rs = psw.executeQuery(cancelable);
                StringBuilder badUrns = new StringBuilder();
                // Stops early on either kind of cancellation and returns the documents parsed so
                // far.
                while (!cancelable.isCanceled() && !connectionWrapper.isCancelled() && rs.next()) {
                    Timestamp ts = rs.getTimestamp("modified");
                    // JDBC getInt returns 0 for SQL NULL, so a missing document_read row reads as
                    // unread.
                    boolean isRead = rs.getInt("g_user_id") != 0;
                    String urnString = rs.getString("urn");
                    try {
                        final SAXBuilder sb = new SafeSaxBuilder();

                        Element el = sb.build(rs.getCharacterStream("document_xml")).getRootElement();
                        setUnreadFlag(el, isRead);

                        docList.add(new RetrievedDocument(urnString, el, ts));
                    } catch (JDOMException e) {
                        e.printStackTrace();
                        badUrns.append(urnString).append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        badUrns.append(urnString).append("\n");
                    }
                }
                if (rs != null) {
                    rs.close();
                }

                // The corruption dialog is shown only with a GUI and outside tests. Otherwise the
                // bad URNs are dropped after their stack traces are printed.
                if (badUrns.length() > 0 && (!RuntimeEnvironment.isHeadless() && !TestGeneious.isRunningTest())) {
                    Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + badUrns.toString());
                }

                return docList;
            } catch (SQLException e) {
                throw exceptionHandler.getDatabaseServiceException(e);
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Writes the read state as text, creating the unread child when it is missing: isRead true
     * stores "false", and isRead false stores "true". A root element without hiddenFields is left
     * unchanged.
     */
    static void setUnreadFlag(Element el, boolean isRead) {
        // store the read status as an unread element under hiddenFields
        Element hiddenFields = el.getChild("hiddenFields");
        if (hiddenFields != null) {
            Element unread = hiddenFields.getChild("unread");
            if (unread == null) {
                unread = new Element("unread");
                hiddenFields.addContent(unread);
            }
            unread.setText(isRead ? "false" : "true");
        }
    }

    @Override
    public SaveResult queryDocuments(int parentId, DocumentSaveData data, boolean xmlOnly, ProgressListener progressListener, int folderId) throws DatabaseServiceException {
        progressListener.setMessage("Saving");
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();

            // Reference diff between the stored and new versions of the document. For example,
            // previous {A, B} and current {B, C} give decrements {A} and increments {C}, while B
            // is untouched.
            Set<URN> previousReferences = getReferencedUrns(data.urn.toString());
            Set<URN> currentReferences = new HashSet<URN>(data.referencedUrns);
            Set<URN> decrements = new HashSet<URN>(previousReferences);
            decrements.removeAll(currentReferences);
            Set<URN> increments = new LinkedHashSet<URN>(currentReferences);
            increments.removeAll(previousReferences);

            // The referenced-only folder is locked only when counts will change, since only then
            // can documents be deleted from it.
            List<Integer> foldersToLock = new ArrayList<Integer>();
            foldersToLock.add(parentId);
            int onlyReferencedFolderId = getOnlyReferencedFolderId();
            if (!increments.isEmpty() || !decrements.isEmpty()) {
                // reference counts will change
                foldersToLock.add(onlyReferencedFolderId);
            }
            lockFolders(foldersToLock, true);

            // Read status is written for folderId before the document row is updated.
            getDatabaseConnection().setDocumentRead(folderId, data.urn, data.isRead);

            // With xmlOnly, the plugin XML column is left untouched and the URN becomes parameter
            // 2 instead of 3.
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, document_xml = ?" + (xmlOnly ? "" : ", plugin_document_xml = ?") + " WHERE urn = ?");

            ElementInputStream geneiousDocXmlInputStream;
            ElementInputStream pluginXmlInputStream = null;

            geneiousDocXmlInputStream = new ElementStream(data.documentXml);

            int n = 1;
            // Sizes are measured up front so they can weight the split progress.
            int geneiousDocXmlLength = geneiousDocXmlInputStream.getSize(ProgressListener.EMPTY);
            if (!xmlOnly) {

                Map<Integer, FileData> fileData = new LinkedHashMap<Integer, FileData>();
                // Reserves new ids for the file blobs and builds the key-to-id map that is written
                // into the plugin XML's file list.
                final Map<String, String> fileListReferences = storeDocumentFileData(data, fileData);
                pluginXmlInputStream = new ElementInputStream(data.pluginDocumentXml, ElementTreeLoader.buildFileListXml(fileListReferences));

                // One progress weight for the document XML, one for the plugin XML and one per
                // file blob. With XML sizes 5 and 5 and blobs of 10 and 30, the split is
                // 5:5:10:30.
                final double[] lengths = new double[2 + (data.fileData == null ? 0 : data.fileData.size())];
                int position = 0;
                lengths[position++] = geneiousDocXmlLength;
                lengths[position++] = pluginXmlInputStream.getSize(ProgressListener.EMPTY);

                for (FileData fd : fileData.values()) {
                    lengths[position++] = fd.size;
                }

                List<ProgressListener> progresses = ProgressListener.createSplitProgress(progressListener, lengths);

                // Slot 0 reports document XML progress and slot 1 plugin XML progress; the blobs
                // start at slot 2.
                preparedStatement.setCharacterStream(n++, new ProgressInputStream(progresses.get(0), geneiousDocXmlInputStream, geneiousDocXmlLength), geneiousDocXmlInputStream.getCharacterCount(ProgressListener.EMPTY));

                // Set the file data progress listeners
                int c = 2;
                for (FileData fd : fileData.values()) {
                    fd.setListener(progresses.get(c++));
                }

                // store the file data for the document
                ElementTreeLoader.storeFileData(connectionManager, data.urn, fileData, data.fileReferences == null ? Collections.<String>emptySet() : data.fileReferences.values());

                // lengths[1] was filled from the plugin XML size, so the cast recovers that size
                // for the progress stream.
                int sizeOfPluginXml = (int) lengths[1];
                preparedStatement.setCharacterStream(n++, new ProgressInputStream(progresses.get(1), pluginXmlInputStream, sizeOfPluginXml), pluginXmlInputStream.getCharacterCount(ProgressListener.EMPTY));
            } else {
                preparedStatement.setCharacterStream(n++, new ProgressInputStream(progressListener, geneiousDocXmlInputStream, geneiousDocXmlLength), geneiousDocXmlInputStream.getCharacterCount(ProgressListener.EMPTY));
            }

            preparedStatement.setParameter(n, data.urn.toString());
            // Exactly one row must match the URN. Zero means the document is gone, and more than
            // one aborts before commit.
            int updated = preparedStatement.executeUpdate();
            // The streams are closed only after executeUpdate, because the driver reads them while
            // the statement executes.
            geneiousDocXmlInputStream.close();
            if (pluginXmlInputStream != null) {
                pluginXmlInputStream.close();
            }

            if (updated == 0) {
                throw new DatabaseServiceException("No documents were saved", false);
            } else if (updated > 1) {
                throw new DatabaseServiceException("More than one document was saved", false);
            }

            // Counts change only after the XML update succeeded. Decrements may delete documents
            // from the referenced-only folder, and those URNs are returned in the SaveResult.
            List<URN> noLongerReferencedAndMoved = decrementReferenceCounts(onlyReferencedFolderId, decrements);
            incrementReferenceCounts(increments);
            // Re-reads the time CURRENT_TIMESTAMP set above; null means the row disappeared.
            Timestamp modified = getModifiedTime(connectionWrapper, data.urn);
            if (modified == null) {
                throw new DatabaseServiceException("Document " + data.urn.toString() + " was deleted from the database.", false);
            }
            // Indexing is queued inside the transaction, so the queue entry commits together with
            // the save.
            indexingManager.scheduleIndexing(connectionWrapper, data.urn, folderId);
            connectionWrapper.commit();
            return new SaveResult(modified, noLongerReferencedAndMoved);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Reads the references recorded in the document's currently stored plugin XML. It throws when
     * the document no longer has stored XML, and skips references that do not parse as URNs.
     */
    private Set<URN> getReferencedUrns(String urn) throws DatabaseServiceException {
        try {
            PluginDocumentXmlProvider provider = PluginDocumentXmlProvider.create(this, urn);
            Element existingDocXml = provider.loadElement(ProgressListener.EMPTY, false);
            if (existingDocXml == null) {
                throw new DatabaseServiceException("The document you are trying to save has been deleted from the database", false);
            }
            List<String> referencedDocuments = ReferencedDocumentUtilities.getReferencedDocuments(urn, existingDocXml, false);

            Set<URN> referencedUrns = new HashSet<URN>(referencedDocuments.size());
            for (String r : referencedDocuments) {
                try {
                    referencedUrns.add(new URN(r));
                } catch (MalformedURNException e) {
                    // ignore
                }
            }
            return referencedUrns;
        } catch (IOException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * Returns the stored modified time for the URN, or null when no row exists.
     */
    private Timestamp getModifiedTime(ConnectionWrapper connectionWrapper, URN urn) throws SQLException {
        PreparedStatementWrapper getModifiedTime = connectionWrapper.prepareStatement("SELECT modified FROM annotated_document WHERE urn = ?");
        getModifiedTime.setParameter(1, urn.toString());
        ResultSet rs = getModifiedTime.executeQuery();
        if (rs.next()) {
            Timestamp modified = rs.getTimestamp("modified");
            return modified;
        } else {
            return null;
        }
    }

    /**
     * Adds one to reference_count with one UPDATE per URN. URNs with no row update nothing and
     * raise no error, and SQLException propagates to the caller's handler.
     */
    private void incrementReferenceCounts(Set<URN> toIncrement) throws SQLException {
        if (toIncrement.isEmpty()) {
            return;
        }
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            long start = System.currentTimeMillis();
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("UPDATE annotated_document SET reference_count = reference_count + 1 WHERE urn = ?");
            for (URN urn : toIncrement) {
                preparedStatement.setParameter(1, urn.toString());
                preparedStatement.executeUpdate();
            }
            logger2.finer("Took " + (System.currentTimeMillis() - start) + " ms to increment reference counts");
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Adds, updates or removes additional XML elements of the given document.
     *
     * @param urn       the database urn for the document
     * @param versions  additional XML elements by key; a null value removes the element
     * @param groupId   the id the elements are stored for
     * @param version   the version of the elements, as major.minor
     * @param progress  listener for the progress of the save
     * @return the modified timestamp of the document's folder
     * @throws DatabaseServiceException if the database can't store the elements.
     */
    @Override
    public Timestamp saveDocument(URN urn, Map<String, ElementProvider> versions, int groupId, String version, ProgressListener progress) throws DatabaseServiceException {
        // A null or unparseable version becomes 0.0.
        DocumentSchemaVersion schemaVersion = DocumentSchemaVersion.parse(version);
        long startTime = System.currentTimeMillis();
        ConnectionWrapper connectionWrapper = null;
        try {
            // The first tenth of the progress covers lookup and classification; the remaining nine
            // tenths cover the writes.
            CompositeProgressListener progressListener = new CompositeProgressListener(progress, new double[]{0.1, 0.9});
            progressListener.beginSubtask();

            String urnString = urn.toString();
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();

            // groupUrnsByFolder finds the folder holding the document; an empty result means the
            // document row is gone.
            List<Integer> folderIds = new ArrayList<Integer>(groupUrnsByFolder(Collections.singletonList(urn)).keySet());
            if (folderIds.isEmpty()) {
                throw new DatabaseServiceException("Document for urn=" + urn.toString() + " no longer exists in the database", false);
            }
            lockFolders(folderIds, true);

            // A URN names a single document row, so only one folder is expected.
            assert folderIds.size() == 1;
            // The folder's modified time is read after lockFolders bumped it, so it holds this
            // transaction's lock time. That value is returned and also seeds a new
            // additional_xml_timestamp row.
            ResultSet rs = connectionWrapper.executeQuery("SELECT modified FROM folder WHERE id = " + folderIds.get(0));
            Timestamp folderTimestamp;
            if (rs.next()) {
                folderTimestamp = rs.getTimestamp("modified");
            } else {
                throw new DatabaseServiceException("Folder for id=" + folderIds.get(0) + " has gone missing while saving changes to additional xml", false);
            }

            if (!documentExists(connectionManager, urn)) {
                throw new DatabaseServiceException("Cannot save additional XML because document does not exist in the database", false);
            }

            // Keys already stored for this document and group at the requested version or an older
            // one, each with all of its stored versions.
            final Map<String, Collection<DocumentSchemaVersion>> existingElementsWithVersion = getAdditionalXmlVersions(urn, groupId, schemaVersion);

            //elements that already exist with the same version are updated, the others are inserted
            Set<String> deletedElements = new HashSet<String>();
            Map<String, ElementProvider> elementsSavedAsAddNew = new HashMap<String, ElementProvider>();
            Map<String, ElementProvider> elementWithDifferentVersions2 = new HashMap<String, ElementProvider>();
            // Classification example at version 3.2. Key k stored at 3.2 goes to
            // elementsSavedAsAddNew and is updated. k stored only at 3.1, or not at all, goes to
            // elementWithDifferentVersions2 and gets a new 3.2 row. A null value for k stored at
            // any version up to 3.2 deletes those rows, and a null value for an absent key does
            // nothing.
            for (Map.Entry<String, ElementProvider> element : versions.entrySet()) {
                if (element.getValue() != null) { //if the value is not null then added or replaced
                    boolean usingAddNew = false;
                    if (existingElementsWithVersion.containsKey(element.getKey())) { //if it exists compare version
                        for (DocumentSchemaVersion version1 : existingElementsWithVersion.get(element.getKey())) {
                            if (version1.equals(schemaVersion)) {
                                usingAddNew = true;
                            }
                        }
                    }
                    if (usingAddNew) { //element with this version exists => update
                        elementsSavedAsAddNew.put(element.getKey(), element.getValue());
                    } else { //no element with this version => add
                        elementWithDifferentVersions2.put(element.getKey(), element.getValue());
                    }
                } else { //the element should be removed from the database
                    if (existingElementsWithVersion.containsKey(element.getKey())) {
                        //remove elements with the requested version or older
                        deletedElements.add(element.getKey());
                    }
                }
            }

            progressListener.beginSubtask();
            // One progress part per non-empty group, so the composite listener splits its share
            // only among the steps that actually run.
            int parts = 0;
            if (!deletedElements.isEmpty()) {
                parts++;
            }
            if (!elementWithDifferentVersions2.isEmpty()) {
                parts++;
            }
            if (!elementsSavedAsAddNew.isEmpty()) {
                parts++;
            }
            CompositeProgressListener progress2 = new CompositeProgressListener(progressListener, parts);

            // The writes run in the order delete, insert, update, each in its own progress part.
            if (!deletedElements.isEmpty()) {
                progress2.beginSubtask();
                deleteStaleAdditionalXml(deletedElements, urnString, groupId, progress2, schemaVersion);
            }
            if (!elementWithDifferentVersions2.isEmpty()) {
                progress2.beginSubtask();
                insertOrUpdateAdditionalXml(true, elementWithDifferentVersions2, urnString, groupId, schemaVersion, progress2); //insert child elements of document
            }
            if (!elementsSavedAsAddNew.isEmpty()) {
                progress2.beginSubtask();
                insertOrUpdateAdditionalXml(false, elementsSavedAsAddNew, urnString, groupId, schemaVersion, progress2); //update child elements of document
            }

            // Upsert of the per-document, per-group timestamp: the row is updated to now, and a
            // new row with the folder time is inserted only when no row existed.
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("UPDATE additional_xml_timestamp SET modified = CURRENT_TIMESTAMP WHERE document_urn = ? AND g_user_id = ?");
            preparedStatement.setParameter(1, urn);
            preparedStatement.setParameter(2, groupId);
            if (preparedStatement.executeUpdate() == 0) {
                preparedStatement = connectionWrapper.prepareStatement("INSERT INTO additional_xml_timestamp(document_urn,g_user_id,modified)  VALUES(?,?,?)");
                preparedStatement.setParameter(1, urn.toString());
                preparedStatement.setParameter(2, groupId);
                preparedStatement.setParameter(3, folderTimestamp);
                preparedStatement.executeUpdate();
            }
            connectionWrapper.commit();
            logger2.finer("Took " + (System.currentTimeMillis() - startTime) + " ms to add " + versions.size() + " additional XML entries for " + urn);
            return folderTimestamp;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * True when any annotated_document row has this URN; it uses its own pooled connection.
     */
    private boolean documentExists(ConnectionPool connectionManager, URN urn) throws SQLException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            final PreparedStatementWrapper statement = connectionWrapper.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
            statement.setParameter(1, urn.toString());
            return statement.executeQuery().next();
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Both statements put the XML, URN, key, group id and the two version parts at the same
     * placeholder positions 1 to 6. This is what lets insertOrUpdateAdditionalXml bind either
     * statement with the index fields below.
     */
    private enum AdditionalXmlModificationQuery {
        ADD("INSERT INTO additional_document_xml(xml_element, document_urn, element_key, g_user_id, geneious_major_version_1, geneious_major_version_2) VALUES(?, ?, ?, ?, ?, ?)"),
        UPDATE("UPDATE additional_document_xml SET xml_element = ? WHERE document_urn = ? AND element_key = ? AND g_user_id = ? AND geneious_major_version_1 = ? AND geneious_major_version_2 = ?");

        private String queryString;
        /**
         * Positions shared by ADD and UPDATE; if either SQL string changes, these must still match
         * it.
         */
        private int elementIndex = 1;
        private int urnStringIndex = 2;
        private int elementKeyIndex = 3;
        private int userIdIndex = 4;
        private int version1Index = 5;
        private int version2Index = 6;

        AdditionalXmlModificationQuery(String queryString) {
            this.queryString = queryString;
        }
    }

    private static AdditionalXmlModificationQuery getAdditionalXmlQuery(boolean add) {
        return add ? AdditionalXmlModificationQuery.ADD : AdditionalXmlModificationQuery.UPDATE;
    }

    /**
     * Inserts or updates additional XML elements of a document in one batch.
     *
     * @param adding     true if adding false for update
     * @param versions   map of additional XML name to additional xml contents
     * @param urnString  the urn for this document
     * @param groupId    the id the elements are stored for
     * @param version    the version of the elements
     * @param progress   listener for the progress
     * @throws java.sql.SQLException if a problem occurs
     * @throws DatabaseServiceException if insert fails
     */
    private void insertOrUpdateAdditionalXml(boolean adding, Map<String, ElementProvider> versions, String urnString, int groupId,
                                             DocumentSchemaVersion version, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
        AdditionalXmlModificationQuery modificationQuery = getAdditionalXmlQuery(adding);
        List<ElementInputStream> streamsForElements = new ArrayList<ElementInputStream>();
        ConnectionWrapper connectionWrapper = null;
        try {
            // Half the progress covers building the batch and half covers executing it.
            CompositeProgressListener progressListener = new CompositeProgressListener(progress, 2);

            progressListener.beginSubtask();
            connectionWrapper = connectionManager.getConnection();
            final PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement(modificationQuery.queryString);
            // URN, group and version are bound once, and JDBC keeps them for every batched row;
            // only the key and the XML are set per entry.
            preparedStatement.setParameter(modificationQuery.urnStringIndex, urnString);
            preparedStatement.setParameter(modificationQuery.userIdIndex, groupId);
            preparedStatement.setParameter(modificationQuery.version1Index, version.getMajor());
            preparedStatement.setParameter(modificationQuery.version2Index, version.getMinor());

            CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener, versions.size());
            for (Map.Entry<String, ElementProvider> entry : versions.entrySet()) {
                progressListener2.beginSubtask();
                final String key = entry.getKey();
                preparedStatement.setParameter(modificationQuery.elementKeyIndex, key);
                final ElementInputStream stream;
                // Element content is produced per entry, each reporting to its own share of the
                // first half.
                stream = new ElementStream(entry.getValue().getElement(progressListener2));
                // Streams stay open until after executeBatch, because the driver reads them then;
                // the finally block closes them.
                streamsForElements.add(stream);
                preparedStatement.setCharacterStream(modificationQuery.elementIndex, stream, stream.getCharacterCount(ProgressListener.EMPTY));
                preparedStatement.addBatch();
            }
            progressListener.beginSubtask();
            int[] result = preparedStatement.executeBatch();
            for (int amount : result) {
                // Accepted per-entry counts are SUCCESS_NO_INFO, 1, or the whole batch size.
                // Anything else, such as 0 for an update whose row vanished, aborts with the full
                // result array in the message.
                if (amount != Statement.SUCCESS_NO_INFO && amount != 1 && amount != versions.size()) {
                    List<Integer> batch = new ArrayList<Integer>();
                    for (int i : result) {
                        batch.add(i);
                    }
                    throw new DatabaseServiceException((adding ? "Inserted " : "Updated ") + amount + " rows, expected " + 1 + ", batch: " + versions.size() + ", result: [" + StringUtilities.join(",", batch) + "]", false);
                }
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
            for (ElementInputStream stream : streamsForElements) {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }

    /**
     * Deletes, page by page, every row for the given keys at the requested version or older, for
     * this document and group. Each page must remove at least one row per key unless the driver
     * returns SUCCESS_NO_INFO.
     */
    private void deleteStaleAdditionalXml(Set<String> deleteAll, String urnString, int groupId, ProgressListener progress, DocumentSchemaVersion version) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            List<String> keysList = new ArrayList<String>(deleteAll);
            // Pages hold up to batchSize keys; 700 keys run as 300, 300 and 100, each page being
            // one progress part.
            Paginator<String> paginator = new Paginator<String>(keysList, batchSize);
            CompositeProgressListener progressListener = new CompositeProgressListener(progress, paginator.getPageCount());

            while (paginator.hasNext()) {
                progressListener.beginSubtask();
                List<String> namesList = paginator.nextPage();
                // The statement is prepared per page because the last page can be shorter, which
                // changes the placeholder count.
                PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("DELETE FROM additional_document_xml WHERE document_urn = ? AND g_user_id = ? AND " + getVersionCondition() + " AND element_key IN (" + StringUtilities.join(",", Utils.repeat("?", namesList.size())) + ")");
                preparedStatement.setParameter(1, urnString);
                preparedStatement.setParameter(2, groupId);
                // Parameters 3 to 5 feed getVersionCondition: major, then major again, then minor.
                // The keys start at 6.
                preparedStatement.setParameter(3, version.getMajor());
                preparedStatement.setParameter(4, version.getMajor());
                preparedStatement.setParameter(5, version.getMinor());

                int c = 6;
                for (String name : namesList) {
                    preparedStatement.setParameter(c++, name);
                }
                int affectedRecords = preparedStatement.executeUpdate();
                if (affectedRecords != Statement.SUCCESS_NO_INFO && affectedRecords < namesList.size()) {
                    throw new DatabaseServiceException("Deleted " + affectedRecords + " rows, expected at least " + namesList.size(), false);
                }
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Maps each key stored for this document and group to all of its versions that are no newer
     * than the requested one.
     */
    private Map<String, Collection<DocumentSchemaVersion>> getAdditionalXmlVersions(URN urn, int groupId, DocumentSchemaVersion version) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            String urnString = urn.toString();
            connectionWrapper = connectionManager.getConnection();
            PreparedStatementWrapper psw = connectionWrapper.prepareStatement("SELECT element_key, geneious_major_version_1, geneious_major_version_2 FROM additional_document_xml WHERE document_urn = ? AND g_user_id = ? AND " + getVersionCondition());
            psw.setParameter(1, urnString);
            psw.setParameter(2, groupId);
            psw.setParameter(3, version.getMajor());
            psw.setParameter(4, version.getMajor());
            psw.setParameter(5, version.getMinor());
            ResultSet rs = psw.executeQuery();
            ArrayListMultimap<String, DocumentSchemaVersion> multimap = ArrayListMultimap.create();
            while (rs.next()) {
                multimap.put(rs.getString("element_key"), new DocumentSchemaVersion(rs.getInt("geneious_major_version_1"), rs.getInt("geneious_major_version_2")));
            }
            return multimap.asMap();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    // matches stored rows whose version is not newer than the given one
    private static String getVersionCondition() {
        // Bound as (major, major, minor). For 3.2, stored versions 2.9, 3.0 and 3.2 match, while
        // 3.3 and 4.0 do not.
        return "(geneious_major_version_1 < ? OR (geneious_major_version_1 = ? AND geneious_major_version_2 <= ?))";
    }

    @Override
    public AdditionalXmlResult<String, FileData> fetchXmlElements(URN urn, List<String> names, ProgressListener progressListener, int groupId, String version) throws DatabaseServiceException {

        // A null or malformed version falls back to 0.0, which matches only rows stored at major 0
        // with minor 0 or less, or at a negative major.
        DocumentSchemaVersion clientVersion = DocumentSchemaVersion.parse(version);
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            Map<String, FileData> results = new HashMap<String, FileData>();
            Paginator<String> paginator = new Paginator<String>(names, batchSize);
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, paginator.getPageCount());

            // Prepared once with a full page of key placeholders. The first column is the vendor's
            // length function over the XML, read by index below.
            PreparedStatementWrapper statementWrapper = connectionWrapper.prepareStatement("SELECT " + connectionManager.getVendor().getLengthFunction()
                    + "(xml_element), xml_element, element_key FROM " + "additional_document_xml" + " WHERE document_urn = ? AND g_user_id = ? AND " + getVersionCondition() +
                    " AND  element_key IN (" + StringUtilities.join(", ", Utils.repeat("?", paginator.getPageSize())) + ") " +
                    "ORDER BY geneious_major_version_1 DESC, geneious_major_version_2 DESC"); //latest additional xml stored in the document, not necessarily latest version of geneious
            while (paginator.hasNext()) {
                progress.beginSubtask();
                List<String> subNames = paginator.nextPage();
                int idx = 1;
                statementWrapper.setParameter(idx++, urn.toString());
                statementWrapper.setParameter(idx++, groupId);
                statementWrapper.setParameter(idx++, clientVersion.getMajor());
                statementWrapper.setParameter(idx++, clientVersion.getMajor());
                statementWrapper.setParameter(idx++, clientVersion.getMinor());
                for (String subName : subNames) {
                    statementWrapper.setParameter(idx++, subName);
                }
                // For example, with a page size of 300 and 5 names on the last page, the remaining
                // 295 slots repeat the fifth name, which leaves the IN set unchanged.
                if (subNames.size() < paginator.getPageSize()) { //the statement always has a full page of parameters
                    final int toFill = paginator.getPageSize() - subNames.size();
                    String lastValue = subNames.get(subNames.size() - 1);
                    for (int i = 0; i < toFill; i++) { //the last (or only) page of the resultset, fill all with the last element
                        statementWrapper.setParameter(idx++, lastValue);
                    }
                }

                //this set guarantees that we will take only latest version of each element as sorted in the additional_xml query above
                final Set<String> keysFound = new HashSet<String>();
                // Rows arrive newest version first, so the first row seen for a key is its newest
                // version that is no newer than the client's.
                final ResultSet rs = statementWrapper.executeQuery();
                while (rs.next()) {
                    final String resultKey = rs.getString("element_key");
                    if (keysFound.contains(resultKey)) {
                        continue; //only take one record of any key
                    }
                    keysFound.add(resultKey);
                    // The length comes from column 1. A key whose newest row is empty is marked as
                    // found yet left out, so older versions of that key are not used either.
                    final long resultLength = rs.getLong(1);
                    if( resultLength == 0)
                        continue; //additional_xml could be null, which we want to ignore
                    FileData data = new FileData(resultLength, new ReaderInputStream(rs.getCharacterStream("xml_element"), "UTF-8"));
                    // With buffered streams, the XML is copied out of the ResultSet before the
                    // result set is closed at the end of the page.
                    if (connectionManager.isBufferedStreams()) {
                        data = readElementData(data);
                    }
                    results.put(resultKey, data);
                }
                rs.close();
            }
            // Timestamp of the document's additional XML for this group; null when none was ever
            // saved.
            final PreparedStatementWrapper updateStatementWrapper = connectionWrapper.prepareStatement("SELECT modified FROM additional_xml_timestamp WHERE document_urn = ? AND g_user_id = ?");
            updateStatementWrapper.setParameter(1, urn.toString());
            updateStatementWrapper.setParameter(2, groupId);
            final ResultSet resultSet = updateStatementWrapper.executeQuery();
            Timestamp timestamp = null;
            if (resultSet.next()) {
                timestamp = resultSet.getTimestamp("modified");
            }

            return new AdditionalXmlResult<String, FileData>(timestamp, results);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Copies the stream so it outlives the ResultSet: above 100 KiB (102,400 bytes) it goes into a
     * temp file, otherwise into memory. A 150,000-byte element goes to disk, and a 50,000-byte one
     * stays in a byte array. The original stream is closed either way.
     */
    private FileData readElementData(FileData unbuffered) throws DatabaseServiceException {
        try {
            if (unbuffered.size > 100 * 1024) {
                final File file = ElementTreeLoader.writeToTempFile(unbuffered);
                return new FileData(file.length(), new FileInputStream(file));
            }
            return new FileData(unbuffered.size, new ByteArrayInputStream(ByteStreams.toByteArray(unbuffered)));
        } catch (IOException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(unbuffered);
        }
    }

    /**
     * Lists the distinct additional xml element keys stored for the group with a version matching the request
     *
     * @param groupId the id the elements are stored for
     * @param version the requested version, as major.minor
     * @return list of element keys
     */
    @Override
    public List<String> listDocumentIds(ProgressListener progressListener, int groupId, String version) throws DatabaseServiceException {
        DocumentSchemaVersion clientVersion = DocumentSchemaVersion.parse(version);
        List<String> documentIds = new ArrayList<String>();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Keys are made distinct across all documents of the group and are filtered by the
            // same (major, major, minor) version triple.
            PreparedStatementWrapper statementWrapper = connectionWrapper.prepareStatement("SELECT DISTINCT(element_key) FROM additional_document_xml WHERE g_user_id = ? AND " + getVersionCondition());
            statementWrapper.setParameter(1, groupId);
            statementWrapper.setParameter(2, clientVersion.getMajor());
            statementWrapper.setParameter(3, clientVersion.getMajor());
            statementWrapper.setParameter(4, clientVersion.getMinor());
            ResultSet results = statementWrapper.executeQuery();
            while (results.next()) {
                documentIds.add(results.getString(1));
            }
            return documentIds;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            if (connectionWrapper != null) {
                connectionManager.releaseConnection(connectionWrapper);
            }
        }
    }

    public void deleteAdditionalXmlElement(URN urn, String key, int groupId) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            String urnString = urn.toString();
            connectionWrapper = connectionManager.getConnection();
            // Removes the key at every stored version for this document and group, outside any
            // transaction and without folder locks; zero matching rows is not an error.
            PreparedStatementWrapper psw = connectionWrapper.prepareStatement("DELETE FROM additional_document_xml WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
            psw.setParameter(1, urnString);
            psw.setParameter(2, key);
            psw.setParameter(3, groupId);
            psw.executeUpdate();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            if (connectionWrapper != null) {
                connectionManager.releaseConnection(connectionWrapper);
            }
        }
    }


    /**
     * returns the next special element id, used as the version of the database
     *
     * @throws DatabaseServiceException if an unexpected error occurs
     */
    @Override
    public String getServerVersion() throws DatabaseServiceException {
        try {
            // Returns the decimal text of the pool's next id for special_element.
            return "" + connectionManager.nextId("special_element");
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Replaces the given data in the special elements table
     * @param folderId ServerDatabase folder id to save the element in
     * @param element Data to save
     * @param name of the data
     */
    @Override
    public Timestamp saveElement(int folderId, Element element, String name) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            // Locking the folder bumps its modified time in the same transaction as the element
            // update.
            lockFolders(Collections.singletonList(folderId), true);
            PreparedStatementWrapper statement = connectionWrapper.prepareStatement("UPDATE special_element SET modified = CURRENT_TIMESTAMP, xml = ? WHERE name = ? AND folder_id = ?");
            ElementInputStream xmlStream = new ElementStream(element);
            statement.setCharacterStream(1, xmlStream, xmlStream.getCharacterCount(ProgressListener.EMPTY));
            statement.setParameter(2, name);
            statement.setParameter(3, folderId);
            int result = statement.executeUpdate();
            xmlStream.close();
            // No row means the element must first be created with saveXmlElement. When the name
            // repeats, every copy is updated and the count is only logged.
            if (result == 0) {
                throw new DatabaseServiceException("Tried to update element " + name + ", but it did not exist", false);
            } else if (result > 1) {
                logger2.warning("There were " + result + " special elements with the name " + name + " in folder " + folderId + ", they were all updated");
            }
            // The stored time is read back before the commit; when names repeat, the first
            // matching row is used.
            Timestamp timestamp = getSpecialElementTimestamp(folderId, name, connectionWrapper);
            connectionWrapper.commit();
            return timestamp;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Returns the special element's modified time and throws when none exists. It uses the
     * caller's connection, so it sees rows written in the still-open transaction.
     */
    private Timestamp getSpecialElementTimestamp(int folderId, String name, ConnectionWrapper connectionWrapper) throws SQLException, DatabaseServiceException {
        PreparedStatementWrapper psw = connectionWrapper.prepareStatement("SELECT modified FROM special_element WHERE folder_id = ? AND name = ?");
        psw.setParameter(1, folderId);
        psw.setParameter(2, name);
        ResultSet rs = psw.executeQuery();
        if(!rs.next()) {
            throw new DatabaseServiceException("Could not retrieve hidden element from database after adding it", false);
        }
        return rs.getTimestamp("modified");
    }

    @Override
    public Timestamp saveXmlElement(int folderId, String name, Element element, ProgressListener progress) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            // Inserts unconditionally; no check is made here for an existing element with the same
            // name in the folder.
            PreparedStatementWrapper statement = connectionWrapper.prepareStatement("INSERT INTO special_element(folder_id, modified, xml, name) VALUES(?, CURRENT_TIMESTAMP, ?,?)");
            statement.setParameter(1, folderId);
            ElementInputStream elementStream = new ElementStream(element);
            statement.setCharacterStream(2, elementStream, elementStream.getCharacterCount(ProgressListener.EMPTY));
            statement.setParameter(3, name);
            statement.executeUpdate();
            elementStream.close();
            Timestamp timestamp = getSpecialElementTimestamp(folderId, name, connectionWrapper);
            connectionWrapper.commit();
            return timestamp;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public String[] getFieldNames(int folderId) throws DatabaseServiceException {
        ArrayList<String> groups = new ArrayList<String>();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Lists the special element names in the folder, including repeated names.
            PreparedStatementWrapper fetchGroupNamesStatement = connectionWrapper.prepareStatement("SELECT name FROM special_element WHERE folder_id = ?");
            fetchGroupNamesStatement.setParameter(1, folderId);
            ResultSet rs = fetchGroupNamesStatement.executeQuery();
            while (rs.next()) {
                groups.add(rs.getString("name"));
            }
            rs.close();
            return groups.toArray(new String[groups.size()]);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    @Override
    public InputStream openDocumentStream(int folderId, String name) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            PreparedStatementWrapper psw = connectionWrapper.prepareStatement("SELECT xml FROM special_element WHERE name = ? AND folder_id = ?");
            psw.setParameter(1, name);
            psw.setParameter(2, folderId);
            ResultSet rs = psw.executeQuery();
            // No element: the connection is released here and null is returned.
            if (!rs.next()) {
                connectionManager.releaseConnection(connectionWrapper);
                return null;
            }

            // On success the connection is not released here. It is handed to DatabaseBlobStream
            // together with the pool, so the caller should close the returned stream to end its
            // use.
            return new DatabaseBlobStream(connectionManager, connectionWrapper, new ReaderInputStream(rs.getCharacterStream("xml"), "UTF-8"));
        } catch (SQLException e) {
            // On failure the connection is released before the exception is converted.
            if (TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            connectionManager.releaseConnection(connectionWrapper);
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public boolean hasMetaData(int folderId, String name) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            try {
                connectionWrapper = connectionManager.getConnection();
                connectionWrapper.beginTransaction();
                lockFolders(Collections.singletonList(folderId), true);
                // Deletes the named special element in a locked transaction and reports whether
                // anything was deleted. Repeated names are all removed, and the count is logged.
                PreparedStatementWrapper statement = connectionWrapper.prepareStatement("DELETE FROM special_element WHERE name = ? AND folder_id = ?");
                statement.setParameter(1, name);
                statement.setParameter(2, folderId);
                int result = statement.executeUpdate();
                connectionWrapper.commit();
                if (result == 0) {
                    logger2.warning("Tried to delete element " + name + ", but it did not exist");
                    return false;
                } else if (result > 1) {
                    logger2.warning("There were " + result + " special elements with the name " + name + " in folder " + folderId + ", all were deleted");
                }
                return true;
            } catch (SQLException e) {
                throw exceptionHandler.getDatabaseServiceException(e);
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public URN getUrn(int folderId) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Returns the folder's view document URN, or null when the folder has none.
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            preparedStatement.setParameter(1, folderId);
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                String urnString = rs.getString("document_urn");
                try {
                    return new URN(urnString);
                } catch (MalformedURNException e) {
                    throw new DatabaseServiceException(e, "Invalid urn stored in database;please use the Support button in the Geneious toolbar to contact us", false);
                }
            } else {
                return null;
            }
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public void deleteDocument(int folderId, URN newUrn, ProgressListener progressListener) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            // The first half of the progress removes the current view, and the second half
            // installs newUrn.
            CompositeProgressListener deleteListener = new CompositeProgressListener(progressListener, 2);
            deleteListener.beginSubtask();
            PreparedStatementWrapper m1 = connectionWrapper.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            m1.setParameter(1, folderId);
            ResultSet rs = m1.executeQuery();
            // An existing view loses both its annotated_document row and its folder_view mapping.
            if (rs.next()) {
                PreparedStatementWrapper psw = connectionWrapper.prepareStatement("DELETE FROM annotated_document WHERE urn = ?");
                psw.setParameter(1, rs.getString("document_urn"));
                psw.executeUpdate();

                PreparedStatementWrapper psw2 = connectionWrapper.prepareStatement("DELETE FROM folder_view WHERE folder_id = ?");
                psw2.setParameter(1, folderId);
                psw2.executeUpdate();
            }
            rs.close();

            deleteListener.beginSubtask();
            // A null newUrn leaves the folder without a view; any other value must insert exactly
            // one mapping row.
            if (newUrn != null) {
                PreparedStatementWrapper m3 = connectionWrapper.prepareStatement("INSERT INTO folder_view VALUES(?,?, CURRENT_TIMESTAMP)");
                m3.setParameter(1, folderId);
                m3.setParameter(2, newUrn);
                int affected = m3.executeUpdate();
                if (affected != 1) {
                    throw new DatabaseServiceException("Tried to set the folder view document for a folder, but updated " + affected + " entries", false);
                }
            }
            connectionWrapper.commit();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public int getDocumentCount() throws DatabaseServiceException {
        try {
            // Returns the pool's next id for annotated_document.
            return connectionManager.nextId("annotated_document");
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Adds the document to the database within the current transaction
     *
     * @param folderId     the id of the new document row
     * @param userId       the id of the folder the document is added to
     * @param data         the DocumentSaveData to be saved to the database
     * @param progress     listener for the progress of the save
     * @param rootFolderId folder used for the read status and indexing of the document
     * @return the timestamp, or null if canceled
     * @throws DatabaseServiceException if a database error occurs
     */
    private Timestamp addDocumentInTransaction(int folderId, int userId, DocumentSaveData data, ProgressListener progress, int rootFolderId) throws DatabaseServiceException, SQLException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Runs only inside a transaction begun by the caller, such as saveDocumentChanges.
            assert connectionWrapper.isInTransaction();
            // if any changes to lock folders be sure to make corresponding change in queryDocuments method
            List<Integer> folders = new ArrayList<Integer>();
            // userId is the folder that gets locked here; insertDocument also writes it into the
            // new row's folder column.
            folders.add(userId);
            if (data.referencedUrns.size() > 0) {
                folders.add(getOnlyReferencedFolderId());
            }

            lockFolders(folders, true);
            // Half the progress goes to the insert and half to indexing.
            CompositeProgressListener progressListener = new CompositeProgressListener(progress, new double[]{.5, .5});

            progressListener.beginSubtask("Adding document");
            Timestamp modified = insertDocument(folderId, userId, data, rootFolderId, progressListener);
            // Counts are raised only after the row is in place; a referenced URN with no row is
            // skipped without error.
            incrementReferenceCounts(data.referencedUrns);
            // setComplete reports cancellation, and in that case the method returns null before or
            // after queuing indexing.
            if (progressListener.setComplete()) {
                return null;
            }

            indexingManager.scheduleIndexing(connectionWrapper, data.urn, rootFolderId);
            if (progressListener.setComplete()) {
                return null;
            }
            return modified;
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }

    }

    private Timestamp insertDocument(int folderId, int userId, DocumentSaveData data, int rootFolderId, ProgressListener listener) throws DatabaseServiceException, SQLException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();

            long start = System.currentTimeMillis();

            // Positional insert: id, folder, timestamp, URN, document XML, plugin XML and a
            // trailing 0.
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("INSERT INTO annotated_document VALUES (?,?, CURRENT_TIMESTAMP, ?,?,?,0)");
            preparedStatement.setParameter(1, folderId);
            preparedStatement.setParameter(2, userId);
            preparedStatement.setParameter(3, data.urn.toString());

            ElementInputStream geneiousDocXmlInputStream;
            ElementInputStream pluginXmlInputStream;

            geneiousDocXmlInputStream = new ElementStream(data.documentXml);


            Map<Integer, FileData> fileData = new LinkedHashMap<Integer, FileData>();
            // New blob ids are reserved, and the id map is embedded in the plugin XML's file list
            // before the row is written.
            final Map<String, String> fileListReferences = storeDocumentFileData(data, fileData);
            pluginXmlInputStream = new ElementInputStream(data.pluginDocumentXml, ElementTreeLoader.buildFileListXml(fileListReferences));

            // Progress weights: document XML, plugin XML, then each blob in the LinkedHashMap's
            // insertion order.
            final double[] lengths = new double[2 + fileData.size()];
            lengths[0] = geneiousDocXmlInputStream.getSize(ProgressListener.EMPTY);
            lengths[1] = pluginXmlInputStream.getSize(ProgressListener.EMPTY);
            int position = 2;
            for (Map.Entry<Integer, FileData> d : fileData.entrySet()) {
                lengths[position++] = d.getValue().size;
            }

            List<ProgressListener> progresses = ProgressListener.createSplitProgress(listener, lengths);

            preparedStatement.setCharacterStream(4, new ProgressInputStream(progresses.get(0), geneiousDocXmlInputStream, (long) lengths[0]), geneiousDocXmlInputStream.getCharacterCount(ProgressListener.EMPTY));


            preparedStatement.setCharacterStream(5, new ProgressInputStream(progresses.get(1), pluginXmlInputStream, (long) lengths[1]), pluginXmlInputStream.getCharacterCount(ProgressListener.EMPTY));

            preparedStatement.executeUpdate();
            geneiousDocXmlInputStream.close();
            pluginXmlInputStream.close();

            logger2.finer("Took " + (System.currentTimeMillis() - start) + " ms to insert document (" + data.urn.toString() + ") into annotated_document table");

            // Listeners from slot 2 onward go to the blobs in the same insertion order that filled
            // lengths, so each blob reports against its own size.
            Iterator<FileData> it = fileData.values().iterator();
            for (int i = 2; i < lengths.length; i++) {
                it.next().setListener(progresses.get(i));
            }

            start = System.currentTimeMillis();
            // Blobs are stored after the document row, keyed by the document URN; existing
            // fileReferences values are passed along with them.
            ElementTreeLoader.storeFileData(connectionManager, data.urn, fileData, data.fileReferences == null ? Collections.<String>emptySet() : data.fileReferences.values());
            logger2.finer("Took " + (System.currentTimeMillis() - start) + " ms to write file data BLOB for document (" + data.urn.toString() + ") to database");
            // The new row is read back by its id, folderId, to return the time the database
            // stored.
            preparedStatement = connectionWrapper.prepareStatement("SELECT modified FROM annotated_document WHERE id = ?");
            preparedStatement.setParameter(1, folderId);
            ResultSet resultSet = preparedStatement.executeQuery();
            resultSet.next();
            Timestamp timestamp = resultSet.getTimestamp("modified");
            // A document saved as read gets no read-state write here; an unread one is marked
            // unread for rootFolderId.
            if(!data.isRead) {
                getDatabaseConnection().setDocumentRead(rootFolderId, data.urn, false);
            }
            return timestamp;
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Reserves one new id per blob in data.fileData, maps each file key to that id's text, and
     * fills fileData with id to blob. Keys from data.fileReferences map to their existing values
     * and, being put afterwards, win on a clash. Example: fileData {seq: blob}, reserved id 101
     * and fileReferences {qual: 88} give {seq: "101", qual: "88"} and fileData {101: blob}.
     */
    private Map<String, String> storeDocumentFileData(DocumentSaveData data, Map<Integer, FileData> fileData) throws SQLException {
        Iterator<Integer> newIds = connectionManager.reserveIds("document_file_data", data.fileData == null ? 0 : data.fileData.size()).iterator();
        final Map<String, String> fileListReferences = new HashMap<String, String>();
        if (data.fileData != null) {
            for (Map.Entry<String, FileData> entry : data.fileData.entrySet()) {
                Integer newId = newIds.next();
                fileListReferences.put(entry.getKey(), "" + newId);
                fileData.put(newId, entry.getValue());
            }
        }
        if (data.fileReferences != null) {
            for (Map.Entry<String, String> fileReference : data.fileReferences.entrySet()) {
                fileListReferences.put(fileReference.getKey(), "" + fileReference.getValue());
            }
        }
        return fileListReferences;
    }

    /**
     * Adds the given record to the database in its own transaction. The records should be fully populated
     *
     * @param folderId    the id of the new document row
     * @param userId      the id of the folder the document is added to
     * @param data        the DocumentSaveData to be saved to the database
     * @param progress    listener for the progress of the save
     * @param interFolder folder used for the read status and indexing of the document
     * @return the modified timestamp of the document, or null if canceled
     * @throws DatabaseServiceException if a database error occurs
     */
    @Override
    public Timestamp saveDocumentChanges(int folderId, int userId, DocumentSaveData data, ProgressListener progress, int interFolder) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Opens the transaction that addDocumentInTransaction asserts, then commits and
            // returns whatever that method returned, null included.
            connectionWrapper.beginTransaction();
            Timestamp timestamp = addDocumentInTransaction(folderId, userId, data, progress, interFolder);
            // Commit time is measured and logged separately at FINER.
            long time = System.currentTimeMillis();
            connectionWrapper.commit();
            logger2.finer("Took " + (System.currentTimeMillis() - time) + " ms to commit transaction");
            return timestamp;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public Map<Integer, List<URN>> groupUrnsByFolder(List<URN> urns) throws DatabaseServiceException {
        // An empty list returns an immutable empty map without running a query.
        if (urns.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, List<URN>> results = new HashMap<Integer, List<URN>>();
        int numberOfUrns = urns.size();
        String whereInClause = buildWhereInClause("urn", numberOfUrns);
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            PreparedStatementWrapper selectTimestampsStatement = connectionWrapper.prepareStatement("SELECT folder_id, urn FROM annotated_document" + whereInClause);
            int idx = 1;
            for (URN urn : urns) {
                selectTimestampsStatement.setParameter(idx++, urn.toString());
            }

            ResultSet resultSet = selectTimestampsStatement.executeQuery();
            while (resultSet.next()) {
                String urnString = resultSet.getString("urn");
                try {
                    // Groups the URNs by folder id. URNs without a row are absent from the result,
                    // and a malformed stored URN fails the call as an SQLException.
                    results.computeIfAbsent(resultSet.getInt("folder_id"), k -> new ArrayList<URN>()).add(new URN(urnString));
                } catch (MalformedURNException e) {
                    throw new SQLException("Bad urn: " + urnString);
                }
            }

            resultSet.close();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
        return results;
    }

    @Override
    public List<URN> searchDocuments(List<Integer> folderIds, URN[] urns, Query c, Cancelable cancelable) throws DatabaseServiceException {
        try {
            List<URN> results = new ArrayList<URN>();
            List<String> badUrns = new ArrayList<String>();
            int offset = 0;
            // All-groups mode applies only to a document-type query over more than 10 folders. In
            // that mode the SQL ignores the folder list, runs as a single batch, and rows are
            // filtered by folder afterwards.
            final boolean isAllGroupsQuery = folderIds.size() > 10 && isDocumentTypeQuery(c);
            final long start = Stopwatch.start();
            int upTo;
            do {
                // Otherwise folders go in batches of batchSize: 650 folders query [0,300),
                // [300,600) and [600,650), and the loop stops once upTo reaches the list size. An
                // empty list still runs one query with no folder ids.
                upTo = isAllGroupsQuery ? folderIds.size() : Math.min(folderIds.size(), offset + batchSize);
                UrnQueryResult queryResult = executeQueryBatch(connectionManager, folderIds.subList(offset, upTo), isAllGroupsQuery, urns, c, cancelable);
                results.addAll(queryResult.urns);
                badUrns.addAll(queryResult.badUrns);
                offset += batchSize;
            } while (upTo < folderIds.size());
            Stopwatch.logIfSlow(start, 1000,
                    "to execute query \"" + c + "\" with " + folderIds.size() + " folders, querying " + (isAllGroupsQuery ? "all" : "selected") + " folders on " + connectionManager.getVendor().shortName
                            + ", getting " + results.size() + " results");
            // Bad URNs from all batches are shown together in one warning dialog.
            if (!badUrns.isEmpty()) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + StringUtilities.join("\n", badUrns), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }
            return results;
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * True only for a single AdvancedSearchQueryTerm on the document-type field whose first value
     * is the alias document type's readable name.
     */
    private boolean isDocumentTypeQuery(Query c) {
        if (!(c instanceof AdvancedSearchQueryTerm)) {
            return false;
        }
        AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) c;
        return DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(term.getField().getCode()) &&
                DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName.equals(term.getValues()[0]);
    }

    /**
     * Runs one SQL query built by QuerySqlBuilder, binds the parameters the builder collected in
     * placeholder order, and parses the urn column of each row.
     */
    private static UrnQueryResult executeQueryBatch(ConnectionPool connectionPool, List<Integer> folderIds, boolean allGroups, URN[] urns, Query query, Cancelable cancelable) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionPool.getConnection();
            final LinkedList<Object> params = new LinkedList<Object>();
            int idx = 1;
            // Extended queries turn on favorites in the generated SQL.
            final boolean favoritesEnabled = QueryUtilities.isExtended(query);
            PreparedStatementWrapper selectStatement = connectionWrapper.prepareStatement(QuerySqlBuilder.forQuery(query).build(params, favoritesEnabled, allGroups ? Collections.<Integer>emptyList() : folderIds, urns));
            for (Object param : params) {
                selectStatement.setParameter(idx++, param);
            }
            ResultSet resultSet = selectStatement.executeQuery(cancelable);
            // Cancellation before any rows are read returns an empty result rather than partial
            // data.
            if (cancelable.isCanceled()) {
                return new UrnQueryResult(Collections.<URN>emptyList(), Collections.<String>emptyList());
            }
            List<URN> urnList = new ArrayList<URN>();
            List<String> badUrns = new ArrayList<String>();
            while (!connectionWrapper.isCancelled() && resultSet.next()) {
                // In all-groups mode the SQL covered every folder, so rows outside this batch's
                // folders are dropped here.
                if (allGroups && !folderIds.contains(resultSet.getInt("folder_id"))) {
                    continue;
                }
                String urnString = resultSet.getString("urn");
                try {
                    URN urn = new URN(urnString);
                    urnList.add(urn);
                } catch (MalformedURNException e2) {
                    e2.printStackTrace();
                    badUrns.add(urnString);
                }
            }
            resultSet.close();
            return new UrnQueryResult(urnList, badUrns);
        } finally {
            connectionPool.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Pairs parsed URNs with the strings that failed to parse, so batches can be merged before a
     * single dialog is shown.
     */
    private static class UrnQueryResult {
        List<URN> urns;
        List<String> badUrns;

        private UrnQueryResult(List<URN> urns, List<String> badUrns) {
            this.urns = urns;
            this.badUrns = badUrns;
        }
    }


    /**
     * @return a map from code to field xml
     */
    @Override
    public Map<String, String> getProperties() throws DatabaseServiceException {
        Map<String, String> properties = new HashMap<String, String>();
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Maps each search field code to its stored field XML; a repeated code keeps the last
            // row.
            ResultSet resultSet = connectionWrapper.prepareStatement("SELECT code, field_xml FROM search_field").executeQuery();
            while (resultSet.next()) {
                properties.put(resultSet.getString("code"), resultSet.getString("field_xml"));
            }
            resultSet.close();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
        return properties;
    }


    /**
     * @param folderIds folders to count
     * @param userId the user whose read documents are counted
     * @return a map from each folder id to the number of its documents read by the user, 0 for folders without any
     * @throws DatabaseServiceException if a database error occurs
     */
    @Override
    public Map<Integer, Integer> getFolderCounts(Collection<Integer> folderIds, int userId) throws DatabaseServiceException {
        if(folderIds.isEmpty()) {
            return Collections.emptyMap();
        }
        ConnectionWrapper connectionWrapper = null;
        try {
            try {
                connectionWrapper = connectionManager.getConnection();
                // Joining document_read limits the count to documents this user has read. Folders
                // {4, 9} append " AND folder_id IN (?, ?)" after the user placeholder.
                String query = "SELECT folder_id, COUNT(*) FROM annotated_document AD INNER JOIN document_read DR ON AD.id = DR.annotated_document_id WHERE g_user_id = ?" + buildInClause("folder_id", folderIds.size(), true, false);
                PreparedStatementWrapper statement = connectionWrapper.prepareStatement(query + " GROUP BY folder_id");
                statement.setParameter(1, userId);
                int c = 2;
                for (Integer i : folderIds) {
                    statement.setParameter(c++, i);
                }
                ResultSet resultSet = statement.executeQuery();
                Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
                while (resultSet.next()) {
                    counts.put(resultSet.getInt(1), resultSet.getInt(2));
                }
                resultSet.close();
                // Folders with no read documents are filled in with 0.
                for (Integer folderId : folderIds) {
                    counts.putIfAbsent(folderId, 0);
                }
                return counts;
            } catch (SQLException e) {
                throw exceptionHandler.getDatabaseServiceException(e);
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }


    /**
     * @param folderIds folders to count; the collection is emptied
     * @return a map from each folder id to the number of documents in it when visible, 0 for the others
     * @throws DatabaseServiceException if a database error occurs
     */
    @Override
    public Map<Integer, Integer> getDocumentCounts(Collection<Integer> folderIds) throws DatabaseServiceException {
        if(folderIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, Integer> finalCounts = new HashMap<Integer, Integer>();
        ConnectionWrapper connectionWrapper = null;
        while(folderIds.size() > 0) {
            Set<Integer> thisBatch = new HashSet<Integer>();
            Iterator<Integer> iterator = folderIds.iterator();
            // For example, 3,200 folders on SQL Server run as 1,500, 1,500 and 200; other vendors
            // send every id in one batch.
            if(DatabaseVendor.SQL_SERVER.equals(connectionManager.getVendor())) {
                // SQL Server is queried in batches of 1500 folders
                int i = 0;
                while(iterator.hasNext() && i++ < 1500) {
                    thisBatch.add(iterator.next());
                }
            } else {
                thisBatch.addAll(folderIds);
            }
            // Batched ids are removed from the caller's collection, which is what advances the
            // loop.
            folderIds.removeAll(thisBatch);

            try {
                connectionWrapper = connectionManager.getConnection();
                String query = "SELECT folder_id, COUNT(*) FROM annotated_document A INNER JOIN folder B ON A.folder_id = B.id " + buildWhereInClause("folder_id", thisBatch.size());
                // Only folders with visible set are counted; the visible flag is bound as the last
                // parameter, after the ids.
                PreparedStatementWrapper statement = connectionWrapper.prepareStatement(query + " AND visible = ? GROUP BY folder_id");
                int c = 1;
                for(Integer i : thisBatch) {
                    statement.setParameter(c++, i);
                }
                statement.setParameter(c, true);
                Set<Integer> folderIds2 = new HashSet<Integer>(thisBatch);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    int id = resultSet.getInt(1);
                    finalCounts.put(id, resultSet.getInt(2));
                    folderIds2.remove(id);
                }
                resultSet.close();

                // Ids with no counted rows, invisible folders included, get 0.
                for(int id : folderIds2) {
                    finalCounts.put(id, 0);
                }

            } catch (SQLException e) {
                throw exceptionHandler.getDatabaseServiceException(e);
            } finally {
                connectionManager.releaseConnection(connectionWrapper);
            }

        }
        return finalCounts;

    }


    /**
     * @return a list of the changes
     * @throws DatabaseServiceException if an unexpected error occurs
     */
    @Override
    public List<FolderDetails> getChangesSince(int groupId, long changeId) throws DatabaseServiceException {
        try {
            // Delegates to FolderDetails and converts SQLException the same way as the other
            // methods.
            return FolderDetails.listChangesSince(connectionManager, groupId, changeId);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<AdditionalXmlRecord> listChildren(int childId, int groupId) throws DatabaseServiceException {
        try {
            // Delegates to AdditionalXmlRecord.list with the given child id and group id.
            return AdditionalXmlRecord.list(connectionManager, childId, groupId);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<ServerUserRecord> getPermissions(int folderId) throws DatabaseServiceException {
        try {
            // Delegates to ServerUserRecord.listForUser, passing the folder id.
            return ServerUserRecord.listForUser(connectionManager, folderId);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<ServerUserRecord> getAllPermissions() throws DatabaseServiceException {
        try {
            return ServerUserRecord.listAll(connectionManager);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }


    /**
     * Starts a clause with WHERE; ("urn", 2) gives " WHERE urn IN (?, ?)".
     */
    static String buildWhereInClause(String columnName, int numberOfParameters) {
        return buildInClause(columnName, numberOfParameters, true, true);
    }

    /**
     * first selects a leading WHERE; otherwise inArgument picks the conjunction. ("folder_id", 2,
     * true, false) gives " AND folder_id IN (?, ?)", and inArgument false gives " AND NOT
     * folder_id IN (?, ?)".
     */
    private static String buildInClause(String columnName, int numberOfParameters, boolean inArgument, boolean first) {
        return (first ? " WHERE" : getConjunction(inArgument)) + " " + columnName +
                " IN (" + StringUtilities.join(", ", Utils.repeat("?", numberOfParameters))
                + ")";
    }

    private static String getConjunction(boolean in) {
        String conjunction;
        if (in) {
            conjunction = " AND";
        } else {
            conjunction = " AND NOT";
        }
        return conjunction;
    }

    /**
     * Builds the AND NOT form, for appending to a statement that already has a WHERE.
     */
    private static String buildNotInClause(String columnName, int numberOfParameters) {
        return buildInClause(columnName, numberOfParameters, false, false);
    }

    /**
     * Sorting gives concurrent transactions the same lock order, so two of them locking
     * overlapping folders queue behind each other rather than deadlock. The copy leaves the
     * caller's list, which may be immutable, in its original order.
     */
    private void lockFolders(List<Integer> folders, boolean folderExpected) throws SQLException, DatabaseServiceException {
        // lock folders in ascending id order
        List<Integer> emptyList = new ArrayList<Integer>(folders.size());
        emptyList.addAll(folders);
        Collections.sort(emptyList);
        for (Integer folder : emptyList) {
            // With folderExpected, a missing folder fails the whole call; without it, missing
            // folders are skipped.
            if (!touchFolder(folder) && folderExpected) {
                throw new DatabaseServiceException("Could not obtain a database lock for the folder: " + getFolderName(folder) + "(" + folder + ") because it does not exist", false);
            }
        }
    }

    /**
     * @param folderId the id of the folder to touch
     * @return true if this folder is locked to the current transaction
     * @throws IllegalStateException if the folder is contained in the database multiple times (multiple folders can't have the same id)
     */
    boolean touchFolder(int folderId) throws SQLException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            assert connectionWrapper.isInTransaction();
            // Updating modified takes the row's write lock until the transaction ends, and the
            // update count doubles as an existence test.
            int updatedRows = connectionWrapper.executeUpdate("UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE id = " + folderId + "");
            if (updatedRows == 1) {
                return true;
            } else if (updatedRows > 1) {
                throw new IllegalStateException("Database contains two folders with id: " + folderId);
            } else {
                return false;
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    private String getFolderName(int folder) throws SQLException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Returns the folder's name, or null when no row exists.
            PreparedStatementWrapper st = connectionWrapper.prepareStatement("SELECT name FROM folder WHERE id = ?");
            st.setParameter(1, folder);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                return rs.getString("name");
            } else {
                return null;
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public FolderNode getFolderInfo(int folderId) throws DatabaseServiceException {
        try {
            return FolderNode.load(connectionManager, folderId);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public FileData getElementByDocumentId(Integer id) throws DatabaseServiceException {
        try {
            // The DocumentFileData record itself is wrapped as the content stream along with its
            // size; null when there is no such id.
            DocumentFileData data = DocumentFileData.findById(connectionManager, id);
            if (data == null) {
                return null;
            }
            return new FileData(data.getSize(), data);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    @Override
    public FileData getElementByUrn(String urn) throws DatabaseServiceException {
        try {
            DocumentFileData data = DocumentFileData.findByUrn(connectionManager, urn);
            if (data == null) {
                return null;
            }
            return new FileData(data.getSize(), data);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }


    /**
     * @param ids list of file data ids to test
     * @return list of ids which exist
     * @throws DatabaseServiceException if a database error occurs
     */
    @Override
    public List<Integer> getExistingIds(List<Integer> ids) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            try {
                List<Integer> existingIds = new ArrayList<Integer>();
                connectionWrapper = connectionManager.getConnection();
                // A single UPDATE both tests existence and refreshes last_needed. Ids whose update
                // hits exactly one row are returned, in input order.
                PreparedStatementWrapper psw = connectionWrapper.prepareStatement("UPDATE document_file_data SET last_needed = CURRENT_TIMESTAMP WHERE id = ?");
                for (Integer id : ids) {
                    psw.setParameter(1, id);
                    if (psw.executeUpdate() == 1) {
                        existingIds.add(id);
                    }
                }
                return existingIds;
            } catch (SQLException e) {
                throw exceptionHandler.getDatabaseServiceException(e);
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public FileData getElementRecord(int id) throws DatabaseServiceException {
        try {
            return ElementTreeLoader.loadFileData(connectionManager, id);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Flushes the connection pool and clears the cached file data
     */
    @Override
    public void flushCache() {
        try {
            // A failed pool flush is only printed; the file data cache is cleared regardless.
            connectionManager.flush();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ElementTreeLoader.clearCache();
    }

    @Override
    public String getMetaData2(String identifier) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            preparedStatement.setParameter(1, identifier);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Null when the identifier has no row.
            if (!resultSet.next()) {
                return null;
            }
            return resultSet.getString("value");
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public void setMetaData(String identifier, String value) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            writeMetadata(connectionWrapper, identifier, value);
            connectionWrapper.commit();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Upsert: updates the value, and inserts a new row only when no row matched. It takes the
     * caller's connection so it can join an open transaction.
     */
    static void writeMetadata(ConnectionWrapper connectionWrapper, String identifier, String value) throws SQLException, DatabaseServiceException {
        PreparedStatementWrapper preparedStatement = connectionWrapper.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
        preparedStatement.setParameter(1, value);
        preparedStatement.setParameter(2, identifier);
        if (preparedStatement.executeUpdate() == 0) {
            preparedStatement = connectionWrapper.prepareStatement("INSERT INTO metadata VALUES(?,?)");
            preparedStatement.setParameter(1, identifier);
            preparedStatement.setParameter(2, value);
            // An insert that touches no row ends in an exception.
            if (preparedStatement.executeUpdate() != 1) {
                throw new DatabaseServiceException("Failed to update metadata setting", false);
            }
        }
    }

    @Override
    public void applyOption(SearchIndexer.DocumentResolver documentResolver, int optionalRowLimit) {
        // Starts background indexing with the given resolver and row limit; disconnect stops it
        // again.
        indexingManager.start(documentResolver, optionalRowLimit);
    }

    @Override
    public void disconnect() {
        indexingManager.stop();
    }

    @Override
    public int getRoleId(Integer userId) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            // Counts queued indexing entries: for one user when userId is given, and across all
            // users when it is null.
            String query = "SELECT count(document_id) FROM indexing_queue";
            if (userId != null) {
                query = query + " WHERE g_user_id = " + userId;
            }
            ResultSet resultSet = connectionWrapper.executeQuery(query);
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    /**
     * Switches between storing file data in the database and storing it outside the database.
     *
     * @param storeExternally true to store file data outside the database
     * @param skipMigration   true to leave existing file data where it is when switching to external storage
     * @throws DatabaseServiceException if a database error occurs or files are too large to store in the database
     */
    public void setFileDataStoredExternally(boolean storeExternally, boolean skipMigration) throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionManager.getConnection();
            connectionWrapper.beginTransaction();
            // Early exits: switching to internal storage when already internal, or to external
            // with skipMigration when already external. Switching to external without
            // skipMigration always proceeds, even when already external, so its migration runs
            // again.
            if ((!storeExternally || skipMigration) && storeExternally == ElementTreeLoader.isFileDataStoredExternally(connectionManager)) {
                return;
            }
            if (!storeExternally) {
                // largest file size in GB that can be moved back into the database
                long maxSizeGb = connectionManager.getVendor() != DatabaseVendor.MYSQL && connectionManager.getVendor() != DatabaseVendor.MARIADB ? 4L : 2L;
                // For example, 4 GB is 4,294,967,296 bytes; MySQL and MariaDB use 2 GB, which is
                // 2,147,483,648 bytes.
                long maxSizeBytes = maxSizeGb * 1024L * 1024L * 1024L;
                PreparedStatementWrapper statement = connectionWrapper.prepareStatement("SELECT COUNT(id) FROM document_file_data WHERE local_file_size > ?");
                statement.setParameter(1, maxSizeBytes);
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    int tooLarge = resultSet.getInt(1);
                    resultSet.close();
                    // Any file above the limit blocks the switch before the setting is changed.
                    if (tooLarge > 0) {
                        throw new DatabaseServiceException("Cannot convert back to storing file data in database because "
                                + tooLarge + " files are greater than " + maxSizeGb + " GB", false);
                    }
                }
            }
            // The setting is changed before any data is moved, and moving is skipped only for
            // external storage with skipMigration.
            ElementTreeLoader.setFileDataStoredExternally(connectionManager, storeExternally);
            if (!storeExternally || !skipMigration) {
                moveFileData(connectionManager, storeExternally);
            }
            connectionWrapper.commit();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    private void moveFileData(ConnectionPool connectionPool, boolean storeExternally) throws SQLException, DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            connectionWrapper = connectionPool.getConnection();
            // Picks rows still held in the database (null local path) when moving out, and rows
            // with a local path when moving in. Each one is loaded with getElementRecord and
            // written back through ElementTreeLoader.writeFileData.
            ResultSet resultSet = connectionWrapper.prepareStatement("SELECT * FROM document_file_data WHERE local_file_path IS " + (storeExternally ? "" : "NOT")
                    + " NULL").executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt("id");
                ElementTreeLoader.writeFileData(connectionPool, Collections.singletonMap(id, getElementRecord(id)));
            }
        } finally {
            connectionPool.releaseConnection(connectionWrapper);
        }
    }

    public String getDatabaseUserName() throws DatabaseServiceException {
        ConnectionWrapper connectionWrapper = null;
        try {
            try {
                connectionWrapper = connectionManager.getConnection();
                String userName = connectionWrapper.getJdbcConnection().getMetaData().getUserName();
                // SQL Server user names may include a domain prefix
                if (connectionManager.getVendor() == DatabaseVendor.SQL_SERVER && userName.contains("\\")) {
                    userName = userName.substring(userName.lastIndexOf("\\") + 1);
                }
                return userName;
            } catch (SQLException e) {
                throw exceptionHandler.getDatabaseServiceException(e);
            }
        } finally {
            connectionManager.releaseConnection(connectionWrapper);
        }
    }

    @Override
    public boolean isRemoteAccessEnabled() {
        return true;
    }

    @Override
    public void setAddRemoveGroupsEnabled(boolean addRemoveGroupsEnabled) {
        // Do nothing
    }

    @Override
    public ServerDatabaseService.NewFolderGroupOption getNewFolderGroupOption() {
        // Fixed at USER; setNewFolderGroupOption ignores its argument.
        return ServerDatabaseService.NewFolderGroupOption.USER;
    }

    @Override
    public void setNewFolderGroupOption(ServerDatabaseService.NewFolderGroupOption newFolderGroupOption) {
        // Do nothing
    }

    @Override
    protected Boolean computeDatabaseLocked() throws DatabaseServiceException {
        ConnectionWrapper wrapper = null;
        try {
            wrapper = connectionManager.getConnection();
            // True when at least one user with a positive id holds the admin role in the admin
            // group.
            return wrapper.executeQuery("SELECT g_user_id FROM g_user_group_role WHERE g_user_id > 0 " +
                                            " AND g_group_id = " + AdminConstants.AdminGroupIds.ADMIN_GROUP_ID +
                                            " AND g_role_id = " + Role.ADMIN.id).next();
        } catch (SQLException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } finally {
            connectionManager.releaseConnection(wrapper);
        }
    }

    /**
     * Major.minor version of stored additional XML. Equality on both parts lets saveDocument match
     * stored versions, and hashCode follows the same pair; 3.2 hashes to 31*3+2 = 95.
     */
    private static class DocumentSchemaVersion{
        int major;
        int minor;

        /**
         * "11.1" parses to 11.1, while null, non-numeric parts or a single part give 0.0. Extra
         * parts, as in "1.2.3", keep only the first two. When assertions are enabled, the assert
         * fires for anything other than exactly two parts, before any fallback applies.
         */
        static DocumentSchemaVersion parse(String version) {
            if(version == null) {
                return new DocumentSchemaVersion(0, 0);
            }
            String[] s = version.split("\\.");
            assert s.length == 2;
            if(s.length >= 2) {
                try {
                    int major = Integer.parseInt(s[0]);
                    int minor = Integer.parseInt(s[1]);
                    return new DocumentSchemaVersion(major, minor);
                } catch(NumberFormatException e) {
                    // return default
                }
            }
            return new DocumentSchemaVersion(0, 0);
        }

        private DocumentSchemaVersion(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DocumentSchemaVersion version = (DocumentSchemaVersion) o;

            if (major != version.major) return false;
            if (minor != version.minor) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = major;
            result = 31 * result + minor;
            return result;
        }
    }

}
