/*
 * Implements a DatabaseAccessor over a shared SQL schema. The schema holds folders, annotated
 * documents with reference counts, per-user read flags and additional XML, special elements,
 * folder views, file data and metadata. Most public methods follow the same steps: take a
 * connection from the ConnectionProvider, often begin a transaction, lock the affected folder rows
 * through lockFolders, run their statements, commit, and release the connection in a finally
 * block. Private helpers fetch their own connection from the same provider, and several assert
 * that it is already in a transaction, so a caller must begin one first. Deletion is driven by
 * reference counts. Documents still referenced are moved to the folder named
 * documentsOnlyReferenced, and decrementReferenceCounts and deleteDocuments call each other to
 * remove documents there whose count reaches zero. Lists of URNs or folder ids are bound into IN
 * clauses from buildInClause, split into chunks of a vendor-dependent maximum size.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.documents.DocumentReferences;
import com.nordedex.geneious.common.privateapi.RuntimeEnvironment;
import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.ListUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import unnamed.Timing;
import unnamed.CharsetReader;

public class ServerFolderDatabase implements DatabaseAccessor {
    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    private DocumentStore documentStore;
    private DocumentIndexer indexer;
    /**
     * One static builder is shared by every instance, so any use of it has to hold its monitor, as
     * getDocuments does around each parse.
     */
    private static final SAXBuilder xmlBuilder = new FastSaxBuilder();

    private DatabaseExceptionFactory exceptionFactory;
    private ConnectionProvider connectionProvider;

    /**
     * Builds the document store and the indexer over the same provider, and the store also uses
     * the same exception factory; nothing is read from the database until a method is called.
     */
    public ServerFolderDatabase(ConnectionProvider connectionProvider, DatabaseExceptionFactory exceptionFactory) {
        this.connectionProvider = connectionProvider;
        this.documentStore = new DocumentStoreImpl(connectionProvider, exceptionFactory);
        this.indexer = new DocumentIndexer(connectionProvider);
        this.exceptionFactory = exceptionFactory;
    }

    @Override
    public DocumentStore getDocumentStore() {
        return documentStore;
    }

    /**
     * Returns whatever DatabaseSetupValidator reports for this provider's connection rather than
     * reading anything from the schema tables itself.
     */
    public String getDatabaseDescription() {
        return DatabaseSetupValidator.validateConnection(connectionProvider);
    }

    /**
     * Get, or create a folder.  If a matching folder already exists it is returned.
     *
     * @param parentFolderId The id of the parent folder of the folder to return
     * @param name The name of the folder to fetch or create
     * @param group the id of the group with access to the folder
     * @param visible whether this folder is visible or not
     * @param add whether a hidden folder belongs to the given user
     * @param userId the id of the user a hidden folder belongs to
     * @return The folder created or fetched, or null if it could not be created
     * @throws DatabaseServiceException if there was an error accessing the database
     */
    @Override
    public FolderInfo getOrCreateFolder(int parentFolderId, String name, int group, boolean visible, boolean add, int userId) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            // Locking the parent row first, inside this transaction, makes concurrent
            // get-or-create calls under the same parent wait for each other before the lookup
            // below. The parent must exist, or lockFolders throws.
            lockFolders(Collections.singletonList(parentFolderId), true);

            // Hidden folders are looked up through findFolder by name alone, or by name and owning
            // user when add is true, so the parent id plays no part in finding an existing hidden
            // folder.
            if(!visible) {
                FolderInfo info = findFolder(name, add, userId);
                if(info != null) {
                    return info;
                }
            }
            else {
                // A visible folder is matched by name within this parent; a match is returned with
                // its stored group and timestamp, and the group argument is then ignored.
                PreparedQuery query = con.prepareStatement("SELECT * FROM folder WHERE name = ? AND parent_folder_id = ?");
                query.set(1, name);
                query.set(2, parentFolderId);

                ResultSet resultSet = query.executeQuery();
                if(resultSet.next()) {
                    return new FolderInfo(resultSet.getInt("id"), name, resultSet.getInt("g_group_id"), resultSet.getTimestamp("modified"));
                }
            }

            // The id comes from connectionProvider.nextId rather than from the insert itself, so
            // it is known in advance and reused for the read-back and the hidden-folder mapping
            // below.
            PreparedQuery query = con.prepareStatement("INSERT INTO folder(id, g_group_id, parent_folder_id, visible, modified, name) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?)");
            int id = connectionProvider.nextId("folder");
            query.set(1, id);
            query.set(2, group);
            query.set(3, parentFolderId);
            query.set(4, visible);
            query.set(5, name);
            // Any row count other than one yields null rather than an exception, which matches the
            // documented could-not-be-created result.
            if(query.executeUpdate() != 1) {
                return null;
            }

            // The modified value is set by the database through CURRENT_TIMESTAMP, so it is read
            // back to return exactly what was stored.
            query = con.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            query.set(1, id);
            ResultSet resultSet = query.executeQuery();
            resultSet.next();
            Timestamp modified = resultSet.getTimestamp("modified");

            resultSet.close();

            // The assert states that add is only passed together with visible false. Without this
            // mapping row, a later findFolder call with add true and the same user would not find
            // the new folder.
            if(add) {
                assert !visible;
                query = con.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
                query.set(1, id);
                query.set(2, userId);
                query.executeUpdate();
            }
            con.commit();
            return new FolderInfo(id, name, group, modified);

        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Moves a folder under a new parent in one transaction, rejecting the move when the
     * destination already holds a folder with the same name.
     */
    @Override
    public void moveFolder(int folderId, int parentFolderId, int destinationFolder) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            // All three ids must exist. lockFolders sorts them, so this call takes the row locks
            // in the same order as any other caller.
            lockFolders(Arrays.asList(folderId, parentFolderId, destinationFolder), true);


            // The clash check compares names only. Moving a folder to its current parent therefore
            // fails here, because the folder itself matches its own name under that parent.
            PreparedQuery statement = con.prepareStatement("SELECT id FROM folder WHERE name = ? AND parent_folder_id = ?");
            String name = getFolderName(folderId);
            statement.set(1, name);
            statement.set(2, destinationFolder);

            if(statement.executeQuery().next()) {
                throw new DatabaseServiceException("Cannot move folder because destination already contains another folder with the same name: "+ name, false);
            }
            statement = con.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, parent_folder_id = ? WHERE id = ?");
            statement.set(1, destinationFolder);
            statement.set(2, folderId);
            // Zero rows updated means the folder row is gone even though it was locked above; the
            // move is then refused rather than silently ignored.
            if(statement.executeUpdate() == 0) {
                throw new DatabaseServiceException("Folder was deleted before move", false);
            }

            con.commit();
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Deletes a folder subtree and its documents in one transaction and returns which documents
     * were deleted and which only had their reference count decremented. The children argument
     * maps each folder id in the subtree to the URNs it holds, and its keys drive both the locking
     * and the document search.
     */
    @Override
    public DocumentDeletionPlan deleteFolder(int parentFolderId, int folderId, Map<Integer, Set<URN>> children) throws DatabaseServiceException {
        // Resolved before the transaction begins, because the only-referenced folder is both
        // locked below and used as the destination for documents that are still referenced
        // elsewhere.
        int onlyReferencedId = getOnlyReferencedFolderId();
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            FolderInfo folderInfo = FolderInfo.findById(con, folderId);
            // A folder that is already gone counts as nothing to delete: an empty plan is returned
            // and nothing is changed.
            if(folderInfo == null) {
                return new DocumentDeletionPlan();
            }
            FolderHierarchy hierarchy = FolderHierarchy.load(connectionProvider, folderId);

            //lock all affected folders up front, before anything is deleted
            List<Integer> foldersToLock = new ArrayList<Integer>(children.keySet());
            foldersToLock.add(parentFolderId);
            foldersToLock.add(onlyReferencedId);
            // mustExist is false here, so ids from children that no longer exist are skipped
            // instead of aborting the whole deletion.
            lockFolders(foldersToLock, false);

            // An empty-text query with includeSubfolders set, used to list the documents in every
            // folder named in children.
            BasicSearchQuery query = Query.Factory.createExtendedQuery("", Collections.singletonMap("includeSubfolders", Boolean.TRUE));
            List<URN> documentsInFolder = searchDocuments(new ArrayList<Integer>(children.keySet()), new URN[0], query);


            // Documents with a positive reference count are moved to the only-referenced folder,
            // so removing the folder rows does not take them along. The rest are only reported
            // through the plan.
            DocumentDeletionPlan docsDeleted = classifyDocumentsForDeletion(con, documentsInFolder);
            moveDocuments(onlyReferencedId, docsDeleted.toDecrement);

            // deleteFolderTree removes the folder rows bottom-up and decrements counts for the
            // URNs listed in children. Its plan is then merged with the classification, so the
            // caller sees both sets.
            DocumentDeletionPlan plan = deleteFolderTree(hierarchy, children, onlyReferencedId);
            plan.toDelete.addAll(docsDeleted.toDelete);
            plan.toDecrement.addAll(docsDeleted.toDecrement);
            // Called only after every document and folder row for the subtree has been handled,
            // and before the single commit.
            FileDataUtilities.deleteUnusedFileData(connectionProvider);
            con.commit();
            return plan;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Recursively removes a folder and the folders below it, children first, so no folder row is
     * deleted while a subfolder row still names it as parent. For each folder, this decrements the
     * counts of the URNs listed for it in urns, deletes its folder view document and then its row.
     */
    private DocumentDeletionPlan deleteFolderTree(FolderHierarchy hierarchy, Map<Integer, Set<URN>> urns, int orphansFolder) throws DatabaseServiceException {
        DocumentDeletionPlan plan = new DocumentDeletionPlan();

        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            long time = Timing.start();
            for (FolderHierarchy child : hierarchy.getChildren()) {
                deleteFolderTree(child, urns, orphansFolder);
            }

            int folderId = hierarchy.getFolder().folderId;
            if(urns != null) {
                // urns.get returns null for folders with no entry, and decrementReferenceCounts
                // treats null as empty; any documents orphaned in orphansFolder are deleted there
                // and added to the plan.
                List<URN> orphaned = decrementReferenceCounts(orphansFolder, urns.get(folderId));
                plan.toDelete.addAll(orphaned);
            }

            Timing.logElapsed(time, 50, "decrementing reference counts took for documents in "+getFolderName(folderId));

            // The view document is removed through deleteDocuments, so documents it referenced are
            // decremented and may be deleted in turn. Its own URN is added to the plan after
            // whatever that cascade removed.
            URN urn = getFolderViewDocumentUrn(folderId);
            if(urn != null) {
                List<URN> deleted = deleteDocuments(getOnlyReferencedFolderId(), Collections.singletonList(urn));
                plan.toDelete.addAll(deleted);
                plan.toDelete.add(urn);
            }
            // Runs last for this folder, after its subfolders and its view document are gone; the
            // id is an int, so it is concatenated into the statement.
            con.executeUpdate("DELETE FROM folder WHERE id = "+folderId);
            Timing.logElapsed(time, 50, "deleting folder " + getFolderName(folderId));
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }

        return plan;
    }

    /**
     * Lists the distinct names of non-visible folders whose parent id is 1; folders that share a
     * name appear once.
     */
    @Override
    public String[] getHiddenTopLevelFolderNames() throws DatabaseServiceException {
        ArrayList<String> list = new ArrayList<String>();
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("SELECT DISTINCT(name) FROM folder WHERE parent_folder_id = ? AND visible = ?");
            query.set(1, 1);
            query.set(2, false);
            ResultSet resultSet = query.executeQuery();
            while (resultSet.next()) {
                list.add(resultSet.getString("name"));
            }
            resultSet.close();
            return list.toArray(new String[list.size()]);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Returns folders whose visible column is false, leaving out any folder mapped in
     * hidden_folder_to_user to a user other than user. Folders mapped to user, or not mapped at
     * all, are kept.
     */
    @Override
    public List<FolderInfo> getVisibleFolders(int user) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            List<FolderInfo> folders = new ArrayList<FolderInfo>();
            PreparedQuery query = con.prepareStatement("SELECT id, name, g_group_id, modified FROM folder WHERE visible = ? " +
                    "AND id NOT IN (SELECT hidden_folder_id FROM hidden_folder_to_user WHERE user_id != ?)");
            query.set(1, false);
            query.set(2, user);
            ResultSet resultSet = query.executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt("id");
                int group = resultSet.getInt("g_group_id");
                Timestamp modified = resultSet.getTimestamp("modified");
                String name = resultSet.getString("name");
                folders.add(new FolderInfo(id, name, group, modified));
            }
            resultSet.close();
            return folders;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * With add true, only a folder mapped to user in hidden_folder_to_user matches. With add
     * false, any folder with that name matches and user is ignored. Only the first row is used,
     * and the group in the result is the constant 2, not a value read from the row.
     */
    @Override
    public FolderInfo findFolder(String name, boolean add, int user) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();

            PreparedQuery query;
            if(add) {
                query = con.prepareStatement("SELECT F.id, F.modified FROM folder F INNER JOIN hidden_folder_to_user HFU ON F.id = HFU.hidden_folder_id WHERE name = ? AND user_id = ?");
                query.set(1, name);
                query.set(2, user);
            }
            else {
                query = con.prepareStatement("SELECT id, modified FROM folder WHERE name = ?");
                query.set(1, name);
            }
            ResultSet resultSet = query.executeQuery();
            if(!resultSet.next()) {
                return null;
            }
            int id = resultSet.getInt("id");
            Timestamp modified = resultSet.getTimestamp("modified");
            return new FolderInfo(id, name, 2, modified);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Updates name and modified in one statement. Zero rows updated means no folder has that id,
     * which throws before the commit.
     */
    @Override
    public void renameFolder(int folderId, String newName) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            PreparedQuery query = con.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, name = ? WHERE id = ?");
            query.set(1, newName);
            query.set(2, folderId);
            if(query.executeUpdate() == 0) {
                throw new DatabaseServiceException("Failed to rename folder", false);
            }
            con.commit();
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Moves one document between folders with both folders locked, and returns its new modified
     * timestamp from the map built by moveDocuments; progress is not used.
     */
    @Override
    public Timestamp moveDocument(int oldFolderId, int newFolderId, URN urn, ProgressListener progress) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            lockFolders(Arrays.asList(oldFolderId, newFolderId), true);
            Map<URN,Timestamp> map = moveDocuments(newFolderId, Collections.singletonList(urn));
            con.commit();
            return map == null ? null : map.get(urn);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Handles a single document. If its reference count is positive, it is moved to the
     * only-referenced folder; otherwise it is deleted together with anything orphaned by its
     * removal. Both the parent folder and the only-referenced folder are locked and must exist.
     */
    @Override
    public DocumentDeletionPlan deleteDocument(int parentFolderId, URN urn) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            lockFolders(Arrays.asList(parentFolderId, getOnlyReferencedFolderId()), true);
            DocumentDeletionPlan plan = prepareDocumentDeletion(Collections.singletonList(urn));
            FileDataUtilities.deleteUnusedFileData(connectionProvider);
            con.commit();
            return plan;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }
    /**
     * Moves the given documents to destinationFolder with one UPDATE and returns each document's
     * new modified timestamp keyed by URN. An empty list returns null, not an empty map. No
     * transaction is begun here; callers begin one before calling.
     */
    private Map<URN,Timestamp> moveDocuments(int destinationFolder, List<URN> urns) throws DatabaseServiceException {
        int urnCount = urns.size();
        if(urnCount == 0) {
            return null;
        }
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            int max = getMaxInClauseSize(connectionProvider.getVendor());
            String inClause = buildInClause("urn", urnCount, max);
            // destinationFolder is concatenated as an int. Only the URNs are bound, starting at
            // parameter 1, in the iteration order of urns.
            PreparedQuery query = con.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, folder_id = " + destinationFolder + inClause);
            PreparedQuery resultQuery = con.prepareStatement("SELECT urn, modified FROM annotated_document" + inClause);

            int i = 1;
            for (URN urn : urns) {
                String urnString = urn.toString();
                query.set(i, urnString);
                // Both statements use the same IN clause, so each URN is bound at the same index
                // in both.
                resultQuery.set(i, urnString);
                i++;
            }

            int moved = query.executeUpdate();
            // Zero rows means none of the URNs exist. More rows than URNs means several rows share
            // a urn. Either case aborts before any timestamps are read.
            if(moved == 0) {
                throw new DatabaseServiceException("No documents were moved", false);
            }
            else if(moved > urnCount) {
                throw new DatabaseServiceException(moved+"documents were moved", false);
            }

            Map<URN,Timestamp> modified = new HashMap<URN, Timestamp>();
            // Runs after the update, so it reads the CURRENT_TIMESTAMP values just written; URNs
            // with no row are simply absent from the map.
            ResultSet resultSet = resultQuery.executeQuery();
            while (resultSet.next()) {
                try {
                    String urn = resultSet.getString("urn");
                    Timestamp timestamp = resultSet.getTimestamp("modified");
                    modified.put(new URN(urn), timestamp);

                }
                catch (MalformedURNException e) {
                    throw new DatabaseServiceException("Cannot create URN from urn string that we queried for", false);
                }
            }
            resultSet.close();
            return modified;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Delete documents, and then delete any other documents in the given orphans folder
     * that are no longer referenced once these are gone.
     *
     * @param orphansFolderId The folder whose unreferenced documents are deleted
     * @param urns The identifiers of the documents to delete
     * @return The other documents that were orphaned and deleted as a result
     * @throws DatabaseServiceException if an error occurs
     */
    private List<URN> deleteDocuments(int orphansFolderId, List<URN> urns) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            // An empty list returns before any query is built, so the clause builder is never
            // asked for zero placeholders here.
            int urnCount = urns.size();
            if(urnCount == 0) {
                return Collections.emptyList();
            }
            List<Integer> docIds = new ArrayList<Integer>();

            // URNs are first resolved to row ids; the DELETE statement below is then built from
            // those ids.
            String inClause = buildInClause("urn", urnCount, getMaxInClauseSize(connectionProvider.getVendor()));
            PreparedQuery query = con.prepareStatement("SELECT id FROM annotated_document" + inClause);
            int i = 1;
            for (URN urn : urns) {
                query.set(i++, urn.toString());
            }
            ResultSet set = query.executeQuery();
            while (set.next()) {
                docIds.add(set.getInt("id"));
            }
            set.close();

            StringBuilder deleteQueryBuilder = new StringBuilder()
                    .append("DELETE FROM ").append("annotated_document")
                    .append(" WHERE id = ").append(docIds.get(0));
            for (int j = 0; j < urnCount; j++) {
               deleteQueryBuilder.append(" OR id = ").append(docIds.get(j));
            }

            // Outgoing references are collected before the rows are deleted, because
            // getReferencedUrns loads each document and throws once it no longer exists.
            Set<URN> allReferences = new HashSet<URN>();
            for (URN urn : urns) {
                Set<URN> referencedUrns = getReferencedUrns(urn.toString());
                allReferences.addAll(referencedUrns);
            }

            long multipleDeleteTime = Timing.start();
            int updated = con.executeUpdate(deleteQueryBuilder.toString());
            // Fewer deleted rows than URNs is only logged, so URNs that were already gone do not
            // abort the deletion.
            if(updated < urnCount) {
                logger.fine("Some documents were not deleted");
            }
            else if(updated > urnCount) {
                logger.warning("Deleted "+updated+" documents");
            }

            Timing.logElapsed(multipleDeleteTime, 200, "removing documents");

            long refCount = Timing.start();
            // Decrementing the references of the deleted documents can orphan more documents in
            // orphansFolderId. decrementReferenceCounts deletes those and returns them, and that
            // list becomes this method's result.
            List<URN> documentsReplaced = decrementReferenceCounts(orphansFolderId, allReferences);
            Timing.logElapsed(refCount, 200, "decrementing reference count");

            return documentsReplaced;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Decrement the reference counts for all the given document urns, then delete
     * any documents in the orphan folder whose counts have reached 0.
     *
     * @param orphanFolder The folder whose unreferenced documents are deleted
     * @param urns The documents to decrement the reference counts for
     * @return The orphaned documents, followed by all other documents deleted as a result
     * @throws DatabaseServiceException if a database error occurs
     */
    private List<URN> decrementReferenceCounts(int orphanFolder, Set<URN> urns) throws DatabaseServiceException {
        // Null or empty input is what ends the mutual recursion between this method and
        // deleteDocuments.
        if(urns == null || urns.isEmpty()) {
            return Collections.<URN>emptyList();
        }
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            int urnCount = urns.size();
            int max = getMaxInClauseSize();
            String inClause = buildInClause("urn", urnCount, max);

            // Every URN in the set is decremented once, wherever its document lives; the folder
            // restriction only applies when choosing which documents to delete.
            PreparedQuery decrementQuery = con.prepareStatement("UPDATE annotated_document SET reference_count = reference_count - 1"+
                                                                inClause);
            // Runs after the decrement, so it picks documents in orphanFolder whose count has just
            // reached 0. Documents with count 0 in other folders are left in place.
            PreparedQuery orphansQuery = con.prepareStatement("SELECT urn, reference_count FROM annotated_document " +
                                                              "WHERE id IN (SELECT id FROM annotated_document"+inClause+") AND "+
                                                              "folder_id = ? AND reference_count = ?");
            int j = 1;
            for (URN reference : urns) {
                decrementQuery.set(j, reference.toString());
                orphansQuery.set(j++, reference.toString());
            }
            // The folder id and the literal 0 come after the URN parameters. With three URNs, the
            // URNs are bound at 1 to 3, the folder at 4 and the 0 at 5.
            orphansQuery.set(j++, orphanFolder);
            orphansQuery.set(j, 0);

            decrementQuery.executeUpdate();

            ResultSet resultSet = orphansQuery.executeQuery();
            StringBuilder corruptUrns = new StringBuilder();
            List<URN> orphanedDocuments = new ArrayList<URN>();
            while (resultSet.next()) {
                String urnString = resultSet.getString("urn");
                try {
                    orphanedDocuments.add(new URN(urnString));
                }
                catch (MalformedURNException e) {
                    corruptUrns.append(urnString).append("\n");
                }
            }
            resultSet.close();

            // Malformed URNs are listed in a warning dialog and skipped, so they are neither
            // returned nor deleted.
            if(corruptUrns.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n"+corruptUrns.toString(), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }

            List<URN> allReplaced = new ArrayList<URN>(orphanedDocuments);
            // Deleting the orphans decrements their own references, which can orphan more
            // documents. Each level returns what it removed, so the result lists direct orphans
            // first and cascaded ones after. If A drops B to 0, and B alone references C, the
            // result is [B, C].
            List<URN> additionalDeletions = deleteDocuments(orphanFolder, orphanedDocuments);
            allReplaced.addAll(additionalDeletions);
            return allReplaced;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Splits urnsFromDeletion by reference count. Documents with a count of zero are deleted along
     * with whatever that orphans, and the rest are moved to the only-referenced folder. The plan
     * is filled through local aliases of its two lists. The assert requires a transaction to be
     * open already.
     */
    private DocumentDeletionPlan prepareDocumentDeletion(List<URN> urnsFromDeletion) throws DatabaseServiceException {
        DocumentDeletionPlan plan = new DocumentDeletionPlan();
        List<URN> deleted = plan.toDelete;
        List<URN> decremented = plan.toDecrement;

        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            assert con.isInTransaction();

            int orphansFolderId = getOnlyReferencedFolderId();
            DocumentDeletionPlan plan1 = classifyDocumentsForDeletion(con, urnsFromDeletion);

            deleted.addAll(plan1.toDelete);
            decremented.addAll(plan1.toDecrement);

            // The deleted list ends up holding the directly classified URNs first, followed by the
            // cascaded deletions returned by deleteDocuments.
            deleted.addAll(deleteDocuments(orphansFolderId, plan1.toDelete));
            moveDocuments(orphansFolderId, plan1.toDecrement);
            return plan;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Reads each document's reference_count with one query per URN. Positive counts go to
     * toDecrement, zero or negative counts go to toDelete, and URNs with no row go to neither.
     * Counts A=2 and B=0 plus a missing C give toDecrement [A] and toDelete [B].
     */
    private static DocumentDeletionPlan classifyDocumentsForDeletion(DatabaseConnection con, List<URN> urns) throws SQLException {
        long startTime = Timing.start();
        DocumentDeletionPlan plan = new DocumentDeletionPlan();

        PreparedQuery query = con.prepareStatement("SELECT reference_count FROM annotated_document WHERE urn = ?");
        for (URN urn : urns) {
            query.set(1, urn.toString());
            ResultSet set = query.executeQuery();
            if(set.next()) {
                int referenceCount = set.getInt("reference_count");
                set.close();
                if(referenceCount > 0) {
                    plan.toDecrement.add(urn);
                }
                else {
                    plan.toDelete.add(urn);
                }
            }
        }
        Timing.logElapsed(startTime, 200, "calculating what to delete and move");
        return plan;
    }

    /**
     * Finds the folder by its fixed name with add false, so any folder called
     * documentsOnlyReferenced matches and the user id -1 takes no part in the query.
     */
    private int getOnlyReferencedFolderId() throws DatabaseServiceException {
        FolderInfo info = findFolder("documentsOnlyReferenced", false, -1);
        return info.folderId;
    }

    /**
     * Get a list of documents based on the given urns
     *
     * @param urns The urns to get documents for
     * @param userId The user whose read state is applied to the documents
     * @return those documents that match the given urns.  May be less than
     * the size of <tt>urns</tt> (for example if they have been deleted, or are corrupted)
     * @throws DatabaseServiceException if any error occurs reading the documents
     */
    @Override
    public List<StoredDocument> getDocuments(List<URN> urns, int userId) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            ArrayList<StoredDocument> list = new ArrayList<StoredDocument>();
            // Empty input returns an empty list before building the query, which would otherwise
            // carry an IN clause with no placeholders.
            if(urns.size() == 0) {
                return list;
            }

            // The left join keeps documents the user has not read. For those, the joined g_user_id
            // is SQL NULL, which getInt reports as 0.
            StringBuilder selectQuery = new StringBuilder()
                    .append("SELECT id, urn, document_xml, modified, g_user_id FROM ").append("annotated_document")
                    .append(" AD LEFT OUTER JOIN ")
                    .append("(SELECT * FROM ").append("document_read").append(" WHERE g_user_id = ?)")
                    .append(" DR ")
                    .append("ON AD.id = DR.annotated_document_id");
            selectQuery.append(buildInClause("urn", urns.size(), getMaxInClauseSize()));

            PreparedQuery query = con.prepareStatement(selectQuery.toString());
            // The user id is parameter 1 because the subquery comes before the IN clause; the URNs
            // follow from parameter 2 in list order.
            query.set(1, userId);
            int j = 2;
            for (URN urn : urns) {
                query.set(j++, urn.toString());
            }
            ResultSet resultSet = query.executeQuery();
            StringBuilder corruptUrns = new StringBuilder();
            while (resultSet.next()) {
                resultSet.getInt("id");
                Timestamp timeModified = resultSet.getTimestamp("modified");
                // A non-zero g_user_id means a document_read row exists for this user, so the
                // document is treated as read.
                boolean read = resultSet.getInt("g_user_id") != 0;
                String urn = resultSet.getString("urn");

                //the shared builder is not thread safe
                synchronized(xmlBuilder) {
                    try {
                        // Parsing reads the document_xml character stream directly. A document
                        // that fails to parse is added to corruptUrns and left out of the list.
                        Element xmlElement = xmlBuilder.build(resultSet.getCharacterStream("document_xml")).getRootElement();
                        setUnreadFlag(xmlElement, read);
                        list.add(new StoredDocument(urn, xmlElement, timeModified));
                    }
                    catch (JDOMException e) {
                        e.printStackTrace();
                        corruptUrns.append(urn).append("\n");
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        corruptUrns.append(urn).append("\n");
                    }
                }
            }
            resultSet.close();

            // The dialog is suppressed in non-interactive runs and under tests, so corrupt
            // documents then show up only through the printed stack traces.
            if(corruptUrns.length() > 0 && !RuntimeEnvironment.isNonInteractive() && !TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + corruptUrns.toString());
            }
            return list;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Writes the per-user read state into the document XML as hiddenFields/unread: read true gives
     * the text false, and read false gives true. An unread child is created when missing, but
     * nothing changes when hiddenFields is absent.
     */
    static void setUnreadFlag(Element xmlElement, boolean read) {
        Element hiddenFields = xmlElement.getChild("hiddenFields");
        if(hiddenFields != null) {
            Element unread = hiddenFields.getChild("unread");
            if(unread == null) {
                unread = new Element("unread");
                hiddenFields.addContent(unread);
            }
            unread.setText(read ? "false" : "true");
        }
    }

    /**
     * Saves the given document data to the database.
     *
     * @param folderId The folder the document is in; it is locked while saving
     * @param data The data representing the document
     * @param noIndex    if true the index will not be updated
     * @param progress   reports progress
     * @param userId The user who is saving this file
     * @return The modified value for the document
     * @throws DatabaseServiceException if the document does not exist in the database
     * or a database error occurs
     */
    @Override
    public Timestamp saveDocument(int folderId, DocumentData data, boolean noIndex, ProgressListener progress, int userId) throws DatabaseServiceException {
        // Two subtasks when indexing (saving, then updating the index), and one when noIndex is
        // true.
        CompositeProgressListener composite = new CompositeProgressListener(progress, noIndex ? 1 : 2);

        composite.beginSubtask("Saving");
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            // The folder must exist, and its row stays locked until the commit at the end.
            lockFolders(Collections.singletonList(folderId), true);

            getDocumentStore().saveDocumentFileData(userId, data.urn, data.isPrivate);
            
            // References are read from the stored version before it is overwritten, so they can be
            // compared with data.referencedUrns afterwards.
            Set<URN> originalUrns = getReferencedUrns(data.urn.toString());

            // The plugin XML column is rewritten only when indexing, so the URN parameter is
            // number 3 when indexing and number 2 when noIndex is true.
            PreparedQuery query = con.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, document_xml = ?" +
                                                       (noIndex ? "" : ", plugin_document_xml = ?") + " WHERE urn = ?");

            ElementInputStream vDocumentStream = new DocumentElementStream(data.xml);

            int i = 1;
            int documentXmlSize = vDocumentStream.getSize(ProgressListener.EMPTY);
            ElementInputStream pluginDataStream = null;
            if(!noIndex) {
                // A LinkedHashMap keeps file data in allocation order, which the weight array and
                // the split listeners below rely on.
                Map<Integer, FileData> fileData = new LinkedHashMap<Integer, FileData>();
                // New file data get fresh ids here. The returned map tells the XML outputter which
                // id to write for each file key.
                Map<String,String> saveMap = writeDocumentFileData(data, fileData);

                pluginDataStream = new ElementInputStream(data.pluginElement, FileDataUtilities.createXmlOutputter(saveMap));

                // Weights are sizes: document XML, plugin XML, then one per new file. With 1000
                // and 200 for the XML and one file of 8800, the three parts get 10%, 2% and 88% of
                // the saving subtask.
                double[] weights = new double[2 + data.newFileData.size()];
                int k = 0;
                weights[k++] = documentXmlSize;
                weights[k++] = pluginDataStream.getSize(ProgressListener.EMPTY);
                for (FileData fileDatum : fileData.values()) {
                    weights[k++] = fileDatum.size;
                }
                List<ProgressListener> split = ProgressListener.createSplitProgress(composite, weights);

                // The document stream reports to split 0. JDBC is given the character count as the
                // length, while progress is measured against the size.
                query.setStream(i++, new ProgressInputStream(split.get(0), vDocumentStream, documentXmlSize), vDocumentStream.getCharacterCount(ProgressListener.EMPTY));
                int k1 = 2;
                for (FileData fileDatum : fileData.values()) {
                    // Listeners from index 2 onward are handed to the file data in the same order
                    // their weights were added.
                    fileDatum.setProgress(split.get(k1++));
                }
                FileDataUtilities.updateFileData(connectionProvider, data.urn, fileData, data.existingFileIds.values());

                // The plugin stream's size was stored as weight 1, so it is cast back from there
                // rather than measured a second time.
                int pluginDataStreamSize = (int)weights[1];
                query.setStream(i++, new ProgressInputStream(split.get(1), pluginDataStream, pluginDataStreamSize), pluginDataStream.getCharacterCount(ProgressListener.EMPTY));
            }
            else {
                query.setStream(i++, new ProgressInputStream(composite, vDocumentStream, documentXmlSize), vDocumentStream.getCharacterCount(ProgressListener.EMPTY));
            }

            query.set(i, data.urn.toString());

            int updated = query.executeUpdate();
            vDocumentStream.close();

            if(pluginDataStream != null) {
                pluginDataStream.close();
            }

            // The urn must identify exactly one row. Zero rows means the document is not in the
            // database, and more than one is rejected as well, both before any reference counts
            // change.
            if(updated == 0) {
                throw new DatabaseServiceException("No documents were saved", false);
            }
            else if(updated > 1) {
                throw new DatabaseServiceException("More than one document was saved", false);
            }

            // Only changed references are adjusted. With stored references {A, B} and new ones {B,
            // C}, A is decremented (and deleted if that orphans it in the only-referenced folder),
            // C is incremented and B is left alone.
            Set<URN> newReferences = new HashSet<URN>(data.referencedUrns);
            Set<URN> toDecrement = new HashSet<URN>(originalUrns);
            toDecrement.removeAll(newReferences);

            Set<URN> toIncrement = new LinkedHashSet<URN>(newReferences);
            toIncrement.removeAll(originalUrns);

            int onlyReferencedId = getOnlyReferencedFolderId();
            decrementReferenceCounts(onlyReferencedId, toDecrement);
            incrementReferenceCounts(toIncrement);


            // Read after the reference updates; null means the document row disappeared after the
            // update above.
            Timestamp resultTimestamp = getDocumentModified(con, data.urn);
            if(resultTimestamp == null) {
                throw new DatabaseServiceException("Document "+data.urn.toString()+" was deleted from the database.", false);
            }
            if(!noIndex) {
                composite.beginSubtask("Updating index");
                // The index update runs on this transaction's connection, after everything else
                // and before the single commit.
                indexer.updateIndex(con, data.urn, data.indexElement, data.indexFields, composite);
            }
            con.commit();
            return resultTimestamp;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        catch (IOException e) {
            // IO failures from the XML streams are wrapped directly rather than through the
            // exception factory.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Loads the stored document through DocumentLoader and returns the URNs it references as a
     * set, so duplicates collapse. Throws when the stored document no longer exists.
     */
    private Set<URN> getReferencedUrns(String urn) throws DatabaseServiceException {
        try {
            Element element = DocumentLoader.open(this, urn).fetchElement(ProgressListener.EMPTY, false);
            if(element == null) {
                throw new DatabaseServiceException("The document you are trying to save has been deleted from the database", false);
            }
            List<String> references = DocumentReferences.getReferencedUrns(urn, element);
            Set<URN> originalUrns = new HashSet<URN>(references.size());
            for (String s : references) {
                try {
                    originalUrns.add(new URN(s));
                }
                catch (MalformedURNException e) {
                    //malformed references are skipped
                }
            }
            return originalUrns;
        }
        catch(IOException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * Returns null when no row has that urn; saveDocument treats that as the document having been
     * deleted.
     */
    private Timestamp getDocumentModified(DatabaseConnection con, URN urn) throws SQLException {
        PreparedQuery query = con.prepareStatement("SELECT modified FROM annotated_document WHERE urn = ?");
        query.set(1, urn.toString());
        ResultSet resultSet = query.executeQuery();
        if(resultSet.next()) {
            return resultSet.getTimestamp("modified");
        }
        else {
            return null;
        }
    }

    /**
     * Runs one UPDATE per URN. URNs with no document row change nothing and are not reported, and
     * SQL errors are left for callers to wrap.
     */
    private void incrementReferenceCounts(Set<URN> urns) throws SQLException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("UPDATE annotated_document SET reference_count = reference_count + 1 WHERE urn = ?");
            for (URN urn : urns) {
                query.set(1, urn.toString());
                query.executeUpdate();
            }
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Keeps one XML element per document, key and user: an existing row is updated, and otherwise
     * a new row is inserted.
     */
    @Override
    public void saveAdditionalXml(URN associatedDocumentUrn, String key, Element xml, int userId) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            String urnString = associatedDocumentUrn.toString();
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("SELECT element_key FROM additional_document_xml" +
                                                       " WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
            query.set(1, urnString);
            query.set(2, key);
            query.set(3, userId);
            ResultSet resultSet = query.executeQuery();
            if(resultSet.next()) {
                query = con.prepareStatement("UPDATE additional_document_xml SET xml_element = ? WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
                ElementInputStream stream = new DocumentElementStream(xml);
                query.setStream(1, stream, stream.getCharacterCount(ProgressListener.EMPTY));
                query.set(2, urnString);
                query.set(3, key);
                query.set(4, userId);

                int updated = query.executeUpdate();
                stream.close();

                if(updated != 1) {
                    throw new DatabaseServiceException("Could not update additional xml element in database", false);
                }
            }
            else {
                // Values are bound positionally in the table's column order: document urn, key,
                // user id, then the XML stream.
                query = con.prepareStatement("INSERT INTO additional_document_xml VALUES(?, ?, ?, ?)");
                query.set(1, urnString);
                query.set(2, key);
                query.set(3, userId);
                ElementInputStream stream = new DocumentElementStream(xml);
                query.setStream(4, stream, stream.getCharacterCount(ProgressListener.EMPTY));

                boolean insertFailed = query.executeUpdate() != 1;

                stream.close();

                if(insertFailed) {
                    throw new DatabaseServiceException("Could not insert additional xml element into database", false);
                }
            }
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Returns the stored element as FileData, sized by the vendor's length function over the
     * column and read as UTF-8. When a row is found, the connection is not released here; it is
     * handed with the provider to the returned DatabaseBlobStream. It is released here only when
     * no row matches or the query fails.
     */
    @Override
    public FileData getAdditionalXml(URN associatedDocumentUrn, String key, ProgressListener progress, int userId) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement(new StringBuilder()
                .append("SELECT ").append(connectionProvider.getVendor().getLengthFunction()).append("(xml_element), xml_element FROM ").append("additional_document_xml")
                .append(" WHERE document_urn = ? AND element_key = ? AND g_user_id = ?")
                .toString());

            query.set(1, associatedDocumentUrn.toString());
            query.set(2, key);
            query.set(3, userId);

            ResultSet set = query.executeQuery();
            if(set.next()) {
                return new FileData(set.getInt(1), new DatabaseBlobStream(connectionProvider, con, new CharsetReader(set.getCharacterStream("xml_element"), "UTF-8")));
            }
            else {
                connectionProvider.release(con);
                return null;
            }
        }
        catch (SQLException e) {
            connectionProvider.release(con);
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the distinct keys across all documents for one user; progress is not reported.
     */
    @Override
    public List<String> getAdditionalXmlKeys(ProgressListener progress, int userId) throws DatabaseServiceException {
        List<String> keys = new ArrayList<String>();
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("SELECT DISTINCT(element_key) FROM additional_document_xml WHERE g_user_id = ?");
            query.set(1, userId);
            ResultSet set = query.executeQuery();
            while (set.next()) {
                keys.add(set.getString(1));
            }
            return keys;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            if(con != null) {
                connectionProvider.release(con);
            }
        }
    }

    /**
     * Deleting an element that does not exist is not an error, because the update count is
     * ignored.
     */
    @Override
    public void deleteAdditionalXml(URN associatedDocumentUrn, String xmlKey, int userId) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            String urnString = associatedDocumentUrn.toString();
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("DELETE FROM additional_document_xml WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
            query.set(1, urnString);
            query.set(2, xmlKey);
            query.set(3, userId);

            query.executeUpdate();
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            if(con != null) {
                connectionProvider.release(con);
            }
        }
    }

    /**
     * Returns the provider's next special_element id as a decimal string.
     */
    @Override
    public String getNextSpecialElementId() throws DatabaseServiceException {
        try {
            return ""+connectionProvider.nextId("special_element");
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Replaces the XML of a named special element in a locked folder and returns its new modified
     * time. A missing element throws, and several matches are all updated and only logged.
     */
    @Override
    public Timestamp updateSpecialElement(int folderId, Element element, String name) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            PreparedQuery query = con.prepareStatement("UPDATE special_element SET modified = CURRENT_TIMESTAMP, xml = ? WHERE name = ? AND folder_id = ?");
            ElementInputStream stream = new DocumentElementStream(element);
            query.setStream(1, stream, stream.getCharacterCount(ProgressListener.EMPTY));
            query.set(2, name);
            query.set(3, folderId);
            int updated = query.executeUpdate();

            stream.close();

            if(updated == 0) {
                throw new DatabaseServiceException("Tried to update element "+name+", but it did not exist", false);
            }
            else if(updated > 1) {
                logger.warning("There were "+updated+" special elements with the name "+name+" in folder "+folderId+", they were all updated");
            }

            // Read back on the same connection before the commit, so it sees the timestamp just
            // written.
            Timestamp timestamp = getSpecialElementModified(folderId, name, con);
            con.commit();
            return timestamp;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Reads the modified time for the folder and name; when several rows match, the first one is
     * used. No row throws, since both callers have just written the element.
     */
    private Timestamp getSpecialElementModified(int folderId, String name, DatabaseConnection con) throws SQLException, DatabaseServiceException {
        PreparedQuery query;
        query = con.prepareStatement("SELECT modified FROM special_element WHERE folder_id = ? AND name = ?");
        query.set(1, folderId);
        query.set(2, name);
        ResultSet set = query.executeQuery();
        if(!set.next()) {
            throw new DatabaseServiceException("Could not retrieve hidden element from database after adding it", false);
        }
        Timestamp timeModified = set.getTimestamp("modified");
        return timeModified;
    }

    /**
     * Inserts a new named element into a locked folder and returns the modified time the database
     * assigned to it.
     */
    @Override
    public Timestamp addSpecialElement(int folderId, String name, Element element, ProgressListener progress) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            PreparedQuery query;
            query = con.prepareStatement("INSERT INTO special_element(folder_id, modified, xml, name) VALUES(?, CURRENT_TIMESTAMP, ?,?)");
            query.set(1, folderId);
            ElementInputStream stream = new DocumentElementStream(element);
            query.setStream(2, stream, stream.getCharacterCount(ProgressListener.EMPTY));
            query.set(3, name);
            query.executeUpdate();

            stream.close();

            Timestamp timestamp = getSpecialElementModified(folderId, name, con);
            con.commit();
            return timestamp;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Names of the special elements in the folder, in the order the database returns them; an
     * empty array when there are none.
     */
    @Override
    public String[] getSpecialElementNames(int folderId) throws DatabaseServiceException {
        ArrayList<String> elements = new ArrayList<String>();
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("SELECT name FROM special_element WHERE folder_id = ?");
            query.set(1, folderId);
            ResultSet set = query.executeQuery();
            while(set.next()) {
                elements.add(set.getString("name"));
            }
            set.close();
            return elements.toArray(new String[elements.size()]);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Same ownership rule as getAdditionalXml: on success the connection passes to the returned
     * DatabaseBlobStream, and when no element matches it is released before null is returned.
     */
    @Override
    public InputStream getSpecialElementStream(int folderId, String name) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("SELECT xml FROM special_element WHERE name = ? AND folder_id = ?");
            query.set(1, name);
            query.set(2, folderId);
            ResultSet set = query.executeQuery();
            if(!set.next()) {
                connectionProvider.release(con);
                return null;
            }
            return new DatabaseBlobStream(connectionProvider, con, new CharsetReader(set.getCharacterStream("xml"), "UTF-8"));
        }
        catch(SQLException e) {
            connectionProvider.release(con);
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Delete the element with the name <tt>name</tt> in shared folder <tt>folderId</tt>
     *
     * @param folderId The folder containing the element
     * @param name The name of the element to delete
     * @return <tt>true</tt> if an element was deleted, <tt>false</tt> otherwise
     * @throws DatabaseServiceException if an error occurs
     */
    @Override
    public boolean deleteSpecialElement(int folderId, String name) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            PreparedQuery query = con.prepareStatement("DELETE FROM special_element WHERE name = ? AND folder_id = ?");
            query.set(1, name);
            query.set(2, folderId);
            int deleted = query.executeUpdate();
            // The commit happens before the count is checked, so deleting a missing element still
            // ends the transaction normally and returns false.
            con.commit();
            if(deleted == 0) {
                logger.warning("Tried to delete element "+name+", but it did not exist");
                return false;
            }
            else if(deleted > 1) {
                logger.warning("There were "+deleted+" special elements with the name "+name+" in folder "+folderId+", all were deleted");
            }
            return true;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Returns null when the folder has no view document. A malformed stored URN becomes a
     * DatabaseServiceException rather than being skipped.
     */
    @Override
    public URN getFolderViewDocumentUrn(int folderId) throws DatabaseServiceException {
        URN urn;
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PreparedQuery query = connection.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            query.set(1, folderId);
            ResultSet set = query.executeQuery();
            if(!set.next()) {
                return null;
            }

            String urnString = set.getString("document_urn");
            try {
                urn = new URN(urnString);
            }
            catch (MalformedURNException e) {
                throw new DatabaseServiceException(e, "Invalid urn stored in database, please contact support@company.example", false);
            }
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(connection);
        }
        return urn;
    }

    /**
     * Replaces the folder's view document under one folder lock: the previous document row and its
     * folder_view row are deleted, then a new folder_view row is inserted. The previous document
     * is removed directly, not through deleteDocuments, so the counts of documents it referenced
     * are not changed here.
     */
    @Override
    public void setFolderViewDocument(int folderId, URN documentUrn, ProgressListener progress) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            connection.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            CompositeProgressListener composite = new CompositeProgressListener(progress, 2);

            PreparedQuery query;
            // Progress is split into two subtasks, one around removing the previous view and one
            // around the insert.
            composite.beginSubtask();
            query = connection.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            query.set(1, folderId);


            ResultSet set = query.executeQuery();
            if(set.next()) {
                //delete the existing view document
                String urnString = set.getString("document_urn");
                query = connection.prepareStatement("DELETE FROM annotated_document WHERE urn = ?");
                query.set(1, urnString);
                query.executeUpdate();

                query = connection.prepareStatement("DELETE FROM folder_view WHERE folder_id = ?");
                query.set(1, folderId);
                query.executeUpdate();
            }

            set.close();
            composite.beginSubtask();
            query = connection.prepareStatement("INSERT INTO folder_view VALUES(?,?, CURRENT_TIMESTAMP)");
            query.set(1, folderId);
            query.set(2, documentUrn);
            int updated = query.executeUpdate();
            if(updated != 1) {
                throw new DatabaseServiceException("Tried to set the folder view document for a folder, but updated "+updated+" entries", false);
            }

            connection.commit();
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(connection);
        }
    }

    /**
     * Returns the next id that can be used to save an annotated document
     *
     * @return the next id that can be used to save an annotated document
     * @throws DatabaseServiceException if a database error occurs
     */
    @Override
    public int getAnnotatedDocumentCount() throws DatabaseServiceException {
        try {
            // Each call takes a new value from the provider's annotated_document ids rather than
            // counting rows.
            return connectionProvider.nextId("annotated_document");
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Runs inside the caller's transaction. It locks the target folder, inserts the document,
     * increments the counts of what it references, then indexes it. Progress is split half for
     * adding and half for indexing.
     */
    private Timestamp addDocumentAndIndex(int documentId, int folderId, DocumentData document, ProgressListener progress, int userId) throws DatabaseServiceException, SQLException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            assert con.isInTransaction();

            List<Integer> toLock = new ArrayList<Integer>();
            toLock.add(folderId);
            // The only-referenced folder is also locked when there are references, because
            // referenced documents there have their counts changed below.
            if(document.referencedUrns.size() > 0) {
                toLock.add(getOnlyReferencedFolderId());
            }
            lockFolders(toLock, true);

            double[] weights = { .5, .5 };
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, weights);

            compositeProgress.beginSubtask("Adding document");
            long t;
            t = System.currentTimeMillis();

            Timestamp updateTime = insertDocument(documentId, folderId, document, userId, compositeProgress);
            logger.fine("Took "+(System.currentTimeMillis() - t) + " ms to add document to database");

            t = System.currentTimeMillis();

            incrementReferenceCounts(document.referencedUrns);
            logger.fine("Took "+(System.currentTimeMillis() - t) + " ms to increment reference counts");

            // When the add half reports cancellation through setComplete, indexing is skipped and
            // null is returned instead of a timestamp.
            if(compositeProgress.setComplete()) return null;
            compositeProgress.beginSubtask("Indexing document");

            t = System.currentTimeMillis();
            indexer.addToIndex(con, document.urn, document.indexElement, document.indexFields, compositeProgress);
            logger.fine("Took "+(System.currentTimeMillis() - t) + " ms to index document");
            
            return compositeProgress.setComplete() ? null : updateTime;
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Inserts the annotated_document row with both XML streams, writes the new file data, and
     * returns the modified time the database assigned.
     */
    private Timestamp insertDocument(int documentId, int folderId, DocumentData document, int userId, ProgressListener progress) throws DatabaseServiceException, SQLException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            long t;
            t = System.currentTimeMillis();
            PreparedQuery query = con.prepareStatement("INSERT INTO annotated_document VALUES (?,?, CURRENT_TIMESTAMP, ?,?,?,0)");

            query.set(1, documentId);
            query.set(2, folderId);
            query.set(3, document.urn.toString());

            ElementInputStream vDocumentStream = new DocumentElementStream(document.xml);
            Map<Integer, FileData> fileData = new LinkedHashMap<Integer, FileData>();
            // File data ids are allocated before the plugin XML stream is built, since its
            // outputter writes ids taken from saveMap.
            Map<String,String> saveMap = writeDocumentFileData(document, fileData);

            ElementInputStream pluginDataStream = new ElementInputStream(document.pluginElement, FileDataUtilities.createXmlOutputter(saveMap));

            // Same weight layout as in saveDocument: document XML, plugin XML, then one entry per
            // file in allocation order.
            double[] progressWeights = new double[2 + fileData.size()];
            progressWeights[0] = vDocumentStream.getSize(ProgressListener.EMPTY);
            progressWeights[1] = pluginDataStream.getSize(ProgressListener.EMPTY);
            int i = 2;
            for (Map.Entry<Integer, FileData> fileDataEntry : fileData.entrySet()) {
                double size = fileDataEntry.getValue().size;
                progressWeights[i++] = size;
            }
            
            List<ProgressListener> listeners = ProgressListener.createSplitProgress(progress, progressWeights);
            query.setStream(4, new ProgressInputStream(listeners.get(0), vDocumentStream, (long)progressWeights[0] ), vDocumentStream.getCharacterCount(ProgressListener.EMPTY));
            query.setStream(5, new ProgressInputStream(listeners.get(1), pluginDataStream, (long)progressWeights[1]), pluginDataStream.getCharacterCount(ProgressListener.EMPTY));
            query.executeUpdate();

            vDocumentStream.close();
            pluginDataStream.close();
            logger.finer("Took " + (System.currentTimeMillis() - t) + " ms to add document (" + document.urn.toString() + ") to annotated_document table");

            // File data is written after the row insert, with each piece reporting to its own
            // listener from index 2 onward.
            i = 2;
            for (FileData fileDatum : fileData.values()) {
                fileDatum.setProgress(listeners.get(i++));
            }
            t = System.currentTimeMillis();
            FileDataUtilities.updateFileData(connectionProvider, document.urn, fileData, document.existingFileIds.values());
            logger.finer("Took "+(System.currentTimeMillis() - t)+" ms to write file data BLOB for document ("+document.urn.toString()+") to database");

            query = con.prepareStatement("SELECT modified FROM annotated_document WHERE id = ?");
            query.set(1, documentId);
            ResultSet resultSet = query.executeQuery();
            resultSet.next();
            Timestamp timestamp = resultSet.getTimestamp("modified");

            // Only non-private documents are passed to saveDocumentFileData here, whereas
            // saveDocument calls it regardless of isPrivate.
            if(!document.isPrivate) {
                getDocumentStore().saveDocumentFileData(userId, document.urn, document.isPrivate);
            }
            return timestamp;
        }
        catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Allocates one id per new file datum, records it in fileData, and builds a key-to-id map
     * covering both new and existing file data. New keys x and y with ids 41 and 42, plus an
     * existing key z with id 7, give {x=41, y=42, z=7}. An existing key equal to a new key
     * replaces the new id in the map.
     */
    private Map<String, String> writeDocumentFileData(DocumentData document, Map<Integer, FileData> fileData) throws SQLException {
        Iterator<Integer> ids = connectionProvider.nextIds("document_file_data", document.newFileData.size()).iterator();
        Map<String, String> saveMap = new HashMap<String, String>();
        for (Map.Entry<String, FileData> stringFileDataEntry : document.newFileData.entrySet()) {
            Integer fileId = ids.next();
            saveMap.put(stringFileDataEntry.getKey(), ""+fileId);
            fileData.put(fileId, stringFileDataEntry.getValue());
        }
        for (Map.Entry<String, ?> entry : document.existingFileIds.entrySet()) {
            saveMap.put(entry.getKey(), ""+entry.getValue());
        }
        return saveMap;
    }

    /**
     * Add the given document to the database.  The document should not already exist in the database.
     *
     * @param documentId The id to associate with the document.  This id should
     *                   have been obtained by calling {@link #getAnnotatedDocumentCount()}
     * @param folderId   The id of the folder the document should be in
     * @param document   The document to add
     * @param progress   Reports progress
     * @param userId The id of the user
     * @return The modified value for the document
     * @throws DatabaseServiceException if an error occurs
     */
    @Override
    public Timestamp addDocument(int documentId, int folderId, DocumentData document, ProgressListener progress, int userId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            // Begins the transaction that addDocumentAndIndex and lockFolder assert is open on the
            // connections they fetch.
            connection.beginTransaction();
            Timestamp time = addDocumentAndIndex(documentId, folderId, document, progress, userId);
            connection.commit();
            return time;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(connection);
        }
    }

    /**
     * Groups the given URNs by the folder their document is in. URNs with no document are absent,
     * and an empty input returns an immutable empty map. A malformed stored URN aborts the whole
     * call.
     */
    @Override
    public Map<Integer, List<URN>> getFolderIdsForUrns(List<URN> urns) throws DatabaseServiceException {
        if(urns.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, List<URN>> folderContents = new HashMap<Integer, List<URN>>();

        int size = urns.size();

        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            StringBuilder query = new StringBuilder();
            query.append("SELECT folder_id, urn FROM ").append("annotated_document").append(buildInClause("urn", size, getMaxInClauseSize()));
            PreparedQuery statement = con.prepareStatement(query.toString());

            int i = 1;
            for (URN u : urns) {
                statement.set(i++, u.toString());
            }

            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                String urnString = resultSet.getString("urn");
                try {
                    int folderId = resultSet.getInt("folder_id");
                    List<URN> list = folderContents.get(folderId);
                    if(list == null) {
                        list = new ArrayList<URN>();
                        folderContents.put(folderId, list);
                    }
                    list.add(new URN(urnString));
                }
                catch (MalformedURNException e) {
                    throw new SQLException("Bad urn: " + urnString);
                }
            }
            resultSet.close();
            return folderContents;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Queries in batches of at most 300 folder ids and concatenates the results. With 650 folders,
     * the batches cover indexes 0 to 300, 300 to 600 and 600 to 650. Malformed URNs from all
     * batches are collected and shown together in one warning dialog.
     */
    @Override
    public List<URN> searchDocuments(List<Integer> folderIds, URN[] exclusions, Query searchQuery) throws DatabaseServiceException {
        try {
            List<URN> urns = new ArrayList<URN>();
            List<String> badUrns = new ArrayList<String>();
            int i = 0;
            int toIndex;
            do {
                toIndex = Math.min(folderIds.size(), i + 300);
                List<Integer> subFolderIds = folderIds.subList(i, toIndex);
                UrnQueryResult result = queryDocumentUrns(connectionProvider, subFolderIds, exclusions, searchQuery);
                urns.addAll(result.urns);
                badUrns.addAll(result.badUrns);
                i += 300;
            } while(toIndex < folderIds.size());

            if (!badUrns.isEmpty()) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n"+ StringUtilities.join("\n", badUrns), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }
            return urns;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Builds one SELECT from an IN clause on folder ids, an optional NOT IN chain for the
     * exclusions, and an optional subquery on document ids translated from the search query.
     * Parameters are queued in the same order as their clauses, and QueryTranslator receives the
     * same list, so its placeholders come after the earlier ones.
     */
    private static UrnQueryResult queryDocumentUrns(ConnectionProvider connectionProvider, List<Integer> folderIds, URN[] exclusions, Query searchQuery) throws SQLException, DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            LinkedList<Object> params = new LinkedList<Object>();
            StringBuilder queryBuilder = new StringBuilder("SELECT urn FROM annotated_document");
            int maxSize = getMaxInClauseSize(connectionProvider.getVendor());
            queryBuilder.append(buildInClause("folder_id", folderIds.size(), maxSize));
            params.addAll(folderIds);

            if(exclusions.length > 0) {
                queryBuilder.append(buildNotInClause("urn", exclusions.length, maxSize));
                for(URN urn : exclusions) {
                    params.add(urn.toString());
                }
            }
            // When QueryUtilities.isUnrestricted is true, no condition is added, so every document
            // in the given folders except the exclusions is returned.
            if(!QueryUtilities.isUnrestricted(searchQuery)) {
                String where = QueryTranslator.translate(searchQuery, params);
                queryBuilder.append(" AND id IN (").append(where).append(")");
            }

            int j = 1;
            PreparedQuery query = connection.prepareStatement(queryBuilder.toString());
            for(Object o : params) {
                query.set(j++, o);
            }
            ResultSet resultSet = query.executeQuery();
            List<URN> list = new ArrayList<URN>();
            List<String> badUrns = new ArrayList<String>();
            while (resultSet.next()) {
                String urnString = resultSet.getString("urn");
                try {
                    list.add(new URN(urnString));
                }
                catch (MalformedURNException e) {
                    e.printStackTrace();
                    badUrns.add(urnString);
                }
            }
            resultSet.close();
            return new UrnQueryResult(list, badUrns);
        }
        finally {
            connectionProvider.release(connection);
        }
    }

    /**
     * Holds one batch's parsed URNs together with the raw strings that failed to parse.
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
     * Maps each search field code to its stored XML; if two rows share a code, the later one wins.
     */
    @Override
    public Map<String, String> getSearchFields() throws DatabaseServiceException {
        Map<String, String> fields = new HashMap<String, String>();
        DatabaseConnection connection = null;
        try {
            connection = connectionProvider.getConnection();
            PreparedQuery query = connection.prepareStatement("SELECT code, field_xml FROM search_field");
            ResultSet set = query.executeQuery();
            while (set.next()) {
                fields.put(set.getString("code"), set.getString("field_xml"));
            }
            set.close();
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(connection);
        }
        return fields;
    }

    /**
     * Counts, per folder, the documents that userId has a document_read row for. Folders with none
     * are filled in as 0, so every requested id appears in the result.
     */
    @Override
    public Map<Integer, Integer> getReadCountsByFolder(Collection<Integer> folderId, int userId) throws DatabaseServiceException {
        if (folderId.isEmpty()) {
            return Collections.emptyMap();
        }

        DatabaseVendor vendor = connectionProvider.getVendor();
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            
            StringBuilder sql= new StringBuilder();
            sql.append("SELECT folder_id, COUNT(*) FROM annotated_document AD INNER JOIN document_read DR ON AD.id = DR.annotated_document_id");
            sql.append(buildInClause("folder_id", folderId.size(), getMaxInClauseSize(vendor)));
            sql.append(" AND g_user_id = ? GROUP BY folder_id");

            PreparedQuery statement = con.prepareStatement(sql.toString());
            int i = 1;
            for (Integer id : folderId) {
                statement.set(i++, id);
            }
            // The user id is bound after all the folder ids because the g_user_id condition comes
            // after the IN clause.
            statement.set(i, userId);

            ResultSet values = statement.executeQuery();
            Map<Integer, Integer> returnValue = new HashMap<Integer, Integer>();
            while (values.next()) {
                returnValue.put(values.getInt(1), values.getInt(2));
            }
            values.close();

            for (Integer integer : folderId) {
                if(returnValue.get(integer) == null) {
                    returnValue.put(integer, 0);
                }
            }
            return returnValue;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Counts documents per folder, joining folder so that only rows with visible = '1' are
     * counted. Requested ids with nothing counted, including non-visible folders, get 0.
     */
    @Override
    public Map<Integer, Integer> getDocumentCountsByFolder(Collection<Integer> folderIds) throws DatabaseServiceException {
        if (folderIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, Integer> values = new HashMap<Integer, Integer>();
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT folder_id, COUNT(*) FROM annotated_document A INNER JOIN folder B ON A.folder_id = B.id ");
            builder.append(buildInClause("folder_id", folderIds.size(), getMaxInClauseSize(connectionProvider.getVendor())));
            builder.append(" AND visible = '1' GROUP BY folder_id");
            PreparedQuery query = con.prepareStatement(builder.toString());
            int i = 1;
            for (Integer id : folderIds) {
                query.set(i++, id);
            }
            Set<Integer> folderIdsWithoutDocumentCounts = new HashSet<Integer>(folderIds);
            ResultSet set = query.executeQuery();
            while (set.next()) {
                int id = set.getInt(1);
                values.put(id, set.getInt(2));
                folderIdsWithoutDocumentCounts.remove(id);
            }
            set.close();
            for (Integer folderId : folderIdsWithoutDocumentCounts) {
                values.put(folderId, 0);
            }
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
        return values;
    }

    /**
     * Folder links, access entries and shares are loaded by their own classes; these four methods
     * only wrap SQL failures.
     */
    @Override
    public List<FolderLink> getFolderLinks(int folderId) throws DatabaseServiceException {
        try {
            return FolderLink.forFolder(connectionProvider, folderId);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<FolderAccessEntry> getFolderAccessEntries(int folderId) throws DatabaseServiceException {
        try {
            return FolderAccessEntry.forFolder(connectionProvider, folderId);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<FolderShare> getFolderShares(int folderId) throws DatabaseServiceException {
        try {
            return FolderShare.forFolder(connectionProvider, folderId);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<FolderShare> getAllFolderShares() throws DatabaseServiceException {
        try {
            return FolderShare.all(connectionProvider);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Builds " WHERE col IN (?, ...)" chunks of at most maxClause placeholders, joined by OR. With
     * size 7 and maxClause 5 the result is " WHERE urn IN (?, ?, ?, ?, ?) OR urn IN (?, ?)", and
     * callers bind one parameter per placeholder in order.
     */
    static String buildInClause(String column, int size, int maxClause) {
        return buildInClauseWithConnector(column, size, maxClause, true, true);
    }

    /**
     * equal chooses OR or AND NOT between chunks, and addWhere chooses whether the string opens
     * with WHERE or with that connector. A size of 0 produces only the opening keyword.
     */
    private static String buildInClauseWithConnector(String column, int size, int maxClause, boolean equal, boolean addWhere) {
        StringBuilder builder = new StringBuilder(addWhere ? " WHERE" : getConnectorKeyword(equal));
        int offset = 0;
        while (offset < size) {
            int thisSize = Math.min(size - offset, maxClause);
            if(offset != 0) {
                builder.append(getConnectorKeyword(equal));
            }
            builder.append(" ").append(column).append(" IN (");
            builder.append(StringUtilities.join(", ", ListUtilities.repeat("?", thisSize)));
            builder.append(")");
            offset += thisSize;
        }
        return builder.toString();
    }

    private static String getConnectorKeyword(boolean equal) {
        return equal ?  " OR" : " AND NOT";
    }

    /**
     * Opens with " AND NOT" so it can follow an existing WHERE. Size 3 gives " AND NOT urn IN (?,
     * ?, ?)", and each further chunk adds another " AND NOT urn IN (...)".
     */
    private static String buildNotInClause(String column, int size, int maxClause) {
        return buildInClauseWithConnector(column, size, maxClause, false, false);
    }

    /**
     * Oracle gets chunks of 1000 placeholders, and every other vendor gets 5000.
     */
    static int getMaxInClauseSize(DatabaseVendor vendor) {
        return vendor == DatabaseVendor.ORACLE ? 1000 : 5000;
    }
    
    private int getMaxInClauseSize() {
        return getMaxInClauseSize(connectionProvider.getVendor());
    }
    
    /**
     * Locks folders in ascending id order, so transactions locking overlapping sets take their row
     * locks in the same order. The ids are copied before sorting so the caller's list is not
     * reordered. With mustExist true, the first missing folder aborts the lock; otherwise missing
     * folders are skipped.
     */
    private void lockFolders(List<Integer> folders, boolean mustExist) throws SQLException, DatabaseServiceException {
        List<Integer> sorted = new ArrayList<Integer>(folders.size());
        sorted.addAll(folders);
        Collections.sort(sorted);

        for (Integer folder : sorted) {
            boolean exists = lockFolder(folder);
            if(!exists) {
                if(mustExist) {
                    throw new DatabaseServiceException("Could not obtain a database lock for the folder: " + getFolderName(folder) +" because it does not exist", false);
                }
            }
        }
    }

    /**
     * Locks a folder by touching its modified time within the current transaction.
     *
     * @param folder The folder to lock
     * @return Returns true if a folder was locked
     * @throws SQLException if some unexpected database error occurs
     */
    private boolean lockFolder(int folder) throws SQLException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            assert con.isInTransaction();
            // An UPDATE that touches only modified takes the row's write lock, which is held until
            // the transaction ends.
            String string = "UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE id = " + folder+"";
            int updated = con.executeUpdate(string);

            if(updated == 1) {
                return true;
            }
            else {
                // More than one row means the id is not unique, which is treated as a broken
                // invariant rather than as a missing folder.
                if(updated > 1) {
                    throw new IllegalStateException("Database contains two folders with id: " + folder);
                }
                return false;
            }
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Returns null for a missing folder; its callers use the name in messages and log text.
     */
    private String getFolderName(int i) throws SQLException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("SELECT name FROM folder WHERE id = ?");
            query.set(1, i);
            ResultSet set = query.executeQuery();
            if(!set.next()) {
                return null;
            }
            return set.getString("name");
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Loads the hierarchy rooted at folderId and wraps any SQL failure.
     */
    public FolderHierarchy getFolderHierarchy(int folderId) throws DatabaseServiceException {
        try {
            return FolderHierarchy.load(connectionProvider, folderId);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Looks up the annotated document record for urn. Returns null when there is none, otherwise
     * FileData built from the record's document id and the record itself.
     */
    public FileData getNamedDocument(String urn) throws DatabaseServiceException {
        try {
            AnnotatedDocumentRecord record = AnnotatedDocumentRecord.findWhere(connectionProvider, urn);
            if(record == null) {
                return null;
            }
            else {
                return new FileData(record.getDocumentId(), record);
            }
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Touches last_needed for each id and returns, in input order, only the ids whose row existed.
     */
    @Override
    public List<Integer> markFileDataNeeded(List<Integer> fileDataIds) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            List<Integer> updated = new ArrayList<Integer>();
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("UPDATE document_file_data SET last_needed = CURRENT_TIMESTAMP WHERE id = ?");

            for (Integer id : fileDataIds) {
                query.set(1, id);
                if(query.executeUpdate() == 1) {
                    updated.add(id);
                }
            }
            return updated;
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    @Override
    public FileData getDocumentFileData(int id) throws DatabaseServiceException {
        try {
            return FileDataUtilities.getFileData(connectionProvider, id);
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Storage is released even when closing the provider fails; that failure is only printed.
     */
    @Override
    public void shutdown() {
        try {
            connectionProvider.shutdown();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        FileDataUtilities.releaseStorage();
    }

    /**
     * Returns null when no metadata row has the identifier.
     */
    @Override
    public String getMetadataValue(String identifier) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            PreparedQuery query = con.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            query.set(1, identifier);
            ResultSet resultSet = query.executeQuery();

            if(!resultSet.next()) {
                return null;
            }
            return resultSet.getString("value");
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Switches where document file data is stored, recorded in the metadata row
     * store_document_file_data_on_server_file_system_rather_than_database, and moves existing file
     * data when needed. Asking for the current setting returns at once.
     */
    @Override
    public void setStoreFileDataOnServer(boolean storeOnFileSystem, boolean keepFiles) throws DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
            con.beginTransaction();
            
            boolean isCurrentlyOnFileSystem = FileDataUtilities.isStoringFilesOnFileSystem(connectionProvider);

            if(storeOnFileSystem == isCurrentlyOnFileSystem) {
                return;
            }
            if(!storeOnFileSystem) {
                // The size limit depends on the vendor. MySQL gets 2*1024*1024*1024 = 2147483648
                // bytes, and others get twice that, 4294967296 bytes. The message divides by
                // 1024*1024*1024, so it reports 2 or 4 GB.
                long twoGb = 2;
                if(connectionProvider.getVendor() == DatabaseVendor.MYSQL) {
                    twoGb *= 1024;
                    twoGb *= 1024;
                    twoGb *= 1024;
                }
                else {
                    twoGb *= 1024;
                    twoGb *= 1024;
                    twoGb *= 1024*2;
                }
                PreparedQuery query = con.prepareStatement("SELECT COUNT(id) FROM document_file_data WHERE local_file_size > ?");
                query.set(1, twoGb);

                ResultSet resultSet = query.executeQuery();
                // Any file over the limit blocks the switch back to database storage, before the
                // setting is changed.
                if(resultSet.next()) {
                    int count = resultSet.getInt(1);
                    resultSet.close();
                    if(count > 0) {
                        throw new DatabaseServiceException("Cannot convert back to storing file data in database because "+count+" files are greater than "+(twoGb/(1024L*1024L*1024L))+" GB", false);
                    }
                }
            }
            
            PreparedQuery query = con.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");
            query.set(1, Boolean.valueOf(storeOnFileSystem).toString());
            query.set(2, "store_document_file_data_on_server_file_system_rather_than_database");

            int updated = query.executeUpdate();
            if(updated != 1) {
                throw new DatabaseServiceException("Failed to update setting", storeOnFileSystem);
            }
            // Files are moved when switching back to database storage, or when switching to the
            // file system without keepFiles. Switching to the file system with keepFiles leaves
            // them where they are.
            if(!storeOnFileSystem || !keepFiles) {
                moveFileData(connectionProvider, storeOnFileSystem);
            }
            con.commit();
        }
        catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
        finally {
            connectionProvider.release(con);
        }
    }

    /**
     * Selects file data whose local_file_path IS NULL when moving to the file system, and IS NOT
     * NULL when moving back. Each row is then read through getDocumentFileData and written again
     * with insertFileData.
     */
    private void moveFileData(ConnectionProvider connectionProvider, boolean storeOnFileSystem) throws SQLException, DatabaseServiceException {
        DatabaseConnection con = null;
        try {
            con = connectionProvider.getConnection();
        
            ResultSet set = con.prepareStatement("SELECT * FROM document_file_data WHERE local_file_path IS "+(storeOnFileSystem ? "" : "NOT")+" NULL").executeQuery();
            while (set.next()) {
                int id = set.getInt("id");
                FileData data = getDocumentFileData(id);
                FileDataUtilities.insertFileData(connectionProvider, Collections.singletonMap(id, data));
            }
        }
        finally {
            connectionProvider.release(con);
        }
    }
}
