/*
 * Represents one folder row of a relational store and runs the SQL behind folder and document
 * operations: creating, renaming, moving and deleting folders, storing per-folder special XML
 * elements, and adding, saving, moving and removing rows of annotated_document. Nearly every
 * method borrows a ManagedConnection from the shared ConnectionPool and releases it in a finally
 * block. Most write paths begin a transaction, touch the affected folder rows in ascending id
 * order through FolderComparator, do their work and then commit. A reference_count column tracks
 * how many documents point at each document. A document removed while still referenced moves to a
 * hidden folder named documentsOnlyReferenced and is purged from there once its count reaches
 * zero; static helpers build vendor-sized IN clauses and turn stored XML back into ChangedDocument
 * and DocumentRecord values.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.saxbuilder.FastSaxBuilder;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A folder in the database. Can do things that involve interactions with the database like create and delete child folders,
 * create and delete sub documents and query folder properties.
 */
final class DatabaseFolder {

    /**
     * Names reserved by the schema: the fixed tables listed here plus the search field key of
     * every SearchFieldType. An anonymous ArrayList subclass fills itself in its instance
     * initializer, and the result is wrapped so callers cannot modify it. The list therefore
     * reflects SearchFieldType.getAll() as it stood when this class was initialised.
     */
    static final List<String> reservedTableNames = Collections.unmodifiableList(new ArrayList<String>() {{
        addAll(Arrays.asList(
                "metadata",
                "next_table_id",
                "annotated_document",
                "document_read",
                "folder",
                "hidden_folder_to_user",
                "g_group",
                "g_role",
                "g_user",
                "g_user_group_role",
                "special_element",
                "search_field"
            ));
            // Each search field type has its own key, added after the fixed names, so the reserved
            // set grows with the set of types.
            for(SearchFieldType type : SearchFieldType.getAll()) {
                add(type.getSearchFieldKey());
            }
    }});

    /**
     * Shared stateless comparator. Sorting folders with it before touching them gives every
     * transaction the same ascending-id order of folder row updates.
     */
    private static FolderComparator folderComparator = new FolderComparator();

    /**
     * Pool through which every query gets and returns its connection; it also supplies the vendor,
     * the configuration (default group, user id) and new row ids.
     */
    private ConnectionPool database;
    /**
     * Receives each newly added document for search indexing, on the same connection as the
     * insert.
     */
    private SearchIndexer documentIndexer;
    /**
     * In-memory name only; setName changes this field, while renameFolder writes the name column
     * of the row.
     */
    private String name;
    private int groupId;
    /**
     * Primary key of this folder's row. It is used as parent_folder_id for children, as folder_id
     * for documents and special elements, and as the sort key in FolderComparator.
     */
    private final int id;
    /**
     * One parser shared by every instance and every static method. Each use wraps build in
     * synchronized(xmlBuilder), so only one thread parses with it at a time.
     */
    private static final SAXBuilder xmlBuilder = new FastSaxBuilder();

    /**
     * Per-instance logger named after the class, used for warnings about special elements, search
     * fields and deletions.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Stores the values as given and runs no query, so whether the row for id still exists only
     * shows up when a touch or update runs.
     */
    public DatabaseFolder(ConnectionPool database, SearchIndexer documentIndexer, String name, int groupId, int id) {
        this.database = database;
        this.documentIndexer = documentIndexer;
        this.name = name;
        this.groupId = groupId;
        this.id = id;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    int getId() {
        return id;
    }

    int getGroupId() {
        return groupId;
    }

    /**
     * Creates a new child folder to this database folder
     * @param folderName name of the new child folder
     * @throws SQLException on database connection error
     * @throws DatabaseServiceException if the folder is deleted before add is completed
     */
    FolderRecord createChildFolder(String folderName) throws SQLException, DatabaseServiceException {
        // Delegates with the configured default group, visible and not hidden. The user id -1 is
        // only passed along, because the hidden branch that would use it is not taken.
        return addChildFolder(folderName, database.getConfig().getDefaultGroupId(), true, false, -1);
    }

    /**
     * Creates or finds a child folder named folderName under this folder, in one transaction. It
     * returns the existing child's record when this parent already has a child of that name, a new
     * record after the insert, or null when the insert reports a count other than one. With
     * isHidden the new folder is also mapped to userId in hidden_folder_to_user, and that case
     * requires isVisible to be false.
     */
    FolderRecord addChildFolder(String folderName, int groupId, boolean isVisible, boolean isHidden, int userId) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            // touch checks that this parent row still exists and bumps its modified time inside
            // the transaction; without it a child could be inserted under a parent that was just
            // deleted.
            if (!touch()) {
                throw new DatabaseServiceException("The folder " + getName() + " was deleted, could not create child" +
                        " folder", false);
            }
            // The same-name check is limited to this parent, so equal names under different
            // parents are allowed.
            StatementWrapper existingFolderCheckStatement = mc.prepareStatement("SELECT * FROM folder WHERE name = ? AND parent_folder_id = ?");
            existingFolderCheckStatement.setParameter(1, folderName);
            existingFolderCheckStatement.setParameter(2, id);
            ResultSet existingFolderCheckRs = existingFolderCheckStatement.executeQuery();
            // A child of the same name already exists, so its id, group and time are returned
            // instead of inserting a duplicate. This path returns before commitTransaction.
            if (existingFolderCheckRs.next()) {
                return new FolderRecord(existingFolderCheckRs.getInt("id"), folderName,
                        existingFolderCheckRs.getInt("g_group_id"),
                        existingFolderCheckRs.getTimestamp("modified"));
            }

            StatementWrapper st = mc.prepareStatement("INSERT INTO folder(id, g_group_id, parent_folder_id, " +
                    "visible, modified, name) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?)");
            // The id comes from the pool's folder counter before the insert, because the INSERT
            // supplies the id column explicitly.
            int nextId = database.getNextId("folder");
            st.setParameter(1, nextId);
            st.setParameter(2, groupId);
            st.setParameter(3, id);
            st.setParameter(4, isVisible);
            st.setParameter(5, folderName);
            // executeUpdate returns the row count, and only exactly one inserted row continues to
            // the timestamp read.
            int newFolderAdded = st.executeUpdate();
            if (newFolderAdded == 1) {

                // modified is set by the database's CURRENT_TIMESTAMP, so it is read back to
                // return the stored value rather than a client clock.
                StatementWrapper selectModifiedTimeStatement = mc.prepareStatement("SELECT modified FROM " +
                        "folder WHERE id = ?");
                selectModifiedTimeStatement.setParameter(1, nextId);
                ResultSet selectModifiedTimeRs = selectModifiedTimeStatement.executeQuery();
                selectModifiedTimeRs.next();
                java.sql.Timestamp timestamp = selectModifiedTimeRs.getTimestamp("modified");
                selectModifiedTimeRs.close();

                // A hidden folder gets a row tying the new folder id to the one user it belongs
                // to; getFolder and getVisibleFolders read this table.
                if (isHidden) {
                    assert !isVisible;
                    StatementWrapper fillInHiddenFolderTableStatement = mc.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
                    fillInHiddenFolderTableStatement.setParameter(1, nextId);
                    fillInHiddenFolderTableStatement.setParameter(2, userId);
                    fillInHiddenFolderTableStatement.executeUpdate();
                }
                // The commit comes after both inserts, so the folder and its hidden mapping appear
                // together.
                mc.commitTransaction();
                return new FolderRecord(nextId, folderName, groupId, timestamp);
            } else {
                return null;
            }
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Writes the new name and a fresh modified time to this folder's row in one transaction. A
     * zero update count means the row no longer exists and raises DatabaseServiceException before
     * the commit. The in-memory name field is left unchanged.
     */
    void renameFolder(String folderName) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            StatementWrapper renameFolderStatement = mc.prepareStatement("UPDATE folder SET modified " +
                    "= CURRENT_TIMESTAMP, name = ? WHERE id = ?");
            renameFolderStatement.setParameter(1, folderName);
            renameFolderStatement.setParameter(2, id);
            int numFoldersRenamed = renameFolderStatement.executeUpdate();
            if(numFoldersRenamed == 0) {
                throw new DatabaseServiceException("Failed to rename folder", false);
            }
            mc.commitTransaction();
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Deletes this folder and every descendant reachable through the child services of
     * serverDatabaseService, in one transaction. Folders whose rows have already vanished are
     * skipped. Documents in the deleted folders release their references, so documents kept only
     * by reference can be purged. A NoAccessServerDatabaseService anywhere below stops the
     * deletion with IncorrectRoleException.
     */
    void deleteFolder(ServerDatabaseService serverDatabaseService) throws SQLException, IncorrectRoleException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            List<Integer> foldersModified = new ArrayList<Integer>();

            // All known folders, this one and the hidden referenced-documents folder are touched
            // together, so the transaction bumps every folder's timestamp and learns which rows
            // are already gone.
            List<DatabaseFolder> folders = serverDatabaseService.getAllFolderData();
            folders.add(this);
            // The hidden documentsOnlyReferenced folder receives documents that are still
            // referenced, so its row is touched along with the others.
            folders.add(((ServerDatabaseService)serverDatabaseService.getHiddenFolder("documentsOnlyReferenced", false)).folderData);

            // collect the documents before we start deleting/moving, we need to move things from referenced documents folder
            Map<ServerDatabaseService, List<AnnotatedPluginDocument>> documentsInSubFolders = collectDocuments(serverDatabaseService);
            // The transaction starts only after the documents are read, so the browse queries of
            // collectDocuments run before it.
            mc.beginTransaction();

            // Sort this list into a canonical order (by folder id).
            Collections.sort(folders, folderComparator);

            // A failed touch means that folder was already deleted. Its id goes into
            // foldersModified, which deleteRecursively treats as ids not to delete again. Losing
            // the referenced-documents folder is fatal, because references could then not be
            // released into it.
            for (DatabaseFolder df : folders) {
                if (!df.touch()) {
                    if (df.getName().equals("documentsOnlyReferenced")) {
                        throw new DatabaseServiceException("A problem occurred while trying to remove " +
                                serverDatabaseService.getFolderName() + ", please try again", false);
                    }
                    foldersModified.add(df.getId());
                }
            }

            // Example: while folder 5 is being deleted, its child 8 is removed concurrently. The
            // touch of 8 fails, so 8 joins the list, and deleteRecursively skips 8's row while
            // still processing 5 and 8's other descendants.
            deleteRecursively(mc, serverDatabaseService, foldersModified, documentsInSubFolders);
            mc.commitTransaction();

        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Builds a map from each service in the subtree rooted at serviceNode to the documents a
     * browse query returns for it.
     */
    private Map<ServerDatabaseService, List<AnnotatedPluginDocument>> collectDocuments(ServerDatabaseService serviceNode) throws DatabaseServiceException {
        Map<ServerDatabaseService, List<AnnotatedPluginDocument>> documentsByService;
        documentsByService = new HashMap<ServerDatabaseService, List<AnnotatedPluginDocument>>();
        addDocumentsRecursively(serviceNode, documentsByService);

        return documentsByService;
    }

    /**
     * Post-order walk: children are visited before the service itself. Each service's documents
     * come from retrieve with an unrestricted browse query and no progress reporting.
     */
    private void addDocumentsRecursively(ServerDatabaseService service, Map<ServerDatabaseService, List<AnnotatedPluginDocument>> map) throws DatabaseServiceException {
        List<? extends GeneiousService> childServices = service.getChildServices();
        for(GeneiousService child : childServices) {
            addDocumentsRecursively((ServerDatabaseService)child, map);
        }
        // Retrieving for the service itself after its children means every service of the subtree
        // appears in the map once.
        map.put(service, service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY));
    }

    /**
     * Depth-first deletion: each child service is processed first, so descendants' rows are
     * deleted before their parent's. For a folder whose id is not in folderIdsToNotDelete, each of
     * its documents decrements the counts of the documents it references. Then the folder row is
     * deleted by the value getDisplayOrder returns for the service.
     */
    private void deleteRecursively(final ManagedConnection mc, ServerDatabaseService serverDatabaseService,
                                   List<Integer> folderIdsToNotDelete, Map<ServerDatabaseService, List<AnnotatedPluginDocument>> docsInSubFolders
    ) throws SQLException, IncorrectRoleException, DatabaseServiceException {
        final long start = Logs.start();
        List<? extends GeneiousService> childNodes = serverDatabaseService.getChildServices();

        for (GeneiousService child : childNodes) {
            // A child the user cannot access makes the whole deletion fail with
            // IncorrectRoleException, and the caller's transaction is left uncommitted.
            if (child instanceof NoAccessServerDatabaseService) {
                throw new IncorrectRoleException("Cannot delete folder " + serverDatabaseService.getName() +
                        ", you do not have the correct role in this folders group");
            } else {
                ServerDatabaseService serviceNode = (ServerDatabaseService) child;
                DatabaseFolder subData = serviceNode.folderData;
                subData.deleteRecursively(mc, serviceNode, folderIdsToNotDelete, docsInSubFolders);
            }
        }
        // Folders that deleteFolder found already deleted are skipped here, but their children
        // were still visited above.
        if (!folderIdsToNotDelete.contains(getId())) {
            ServerDatabaseService referencedFolder = (ServerDatabaseService)serverDatabaseService.getHiddenFolder("documentsOnlyReferenced", false);
            // docsInSubFolders holds a list for every service in the subtree, because
            // collectDocuments walked the same child services.
            for(AnnotatedPluginDocument doc : docsInSubFolders.get(serverDatabaseService)) {
                decrementReferenceCounts(referencedFolder, doc.getReferencedDocuments());
            }
            Logs.duration(start, 50L, "decrementing reference counts took for documents in " + serverDatabaseService.getFolderName());
            // The folder id is concatenated into the SQL text rather than bound as a parameter.
            mc.executeUpdate("DELETE FROM folder WHERE id = " + serverDatabaseService.getDisplayOrder());
            Logs.duration(start, 50L, "deleting folder " + serverDatabaseService.getFolderName());
        }
    }


    /**
     * Re-parents this folder under serviceMovingTo in one transaction. The source parent, the
     * destination and this folder are all touched in ascending id order first. If any of them has
     * been deleted, the move fails before the parent is updated.
     */
    void moveFolder(ServerDatabaseService serviceMovingFrom, ServerDatabaseService serviceMovingTo) throws SQLException, DatabaseServiceException {

        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            // Arrays.asList gives a fixed-size list, which Collections.sort can still reorder in
            // place.
            List<DatabaseFolder> foldersToUpdate = Arrays.asList(serviceMovingFrom.folderData, serviceMovingTo.folderData, this);
            Collections.sort(foldersToUpdate, folderComparator);
            for (DatabaseFolder df : foldersToUpdate) {
                if (!df.touch()) {
                    throw new DatabaseServiceException("Could not move Folder:" + getName() + " from " + serviceMovingFrom.getName()
                            + " to " + serviceMovingTo.getName() + " because one of these folders was deleted.", false);
                }
            }
            StatementWrapper statementWrapper = mc.prepareStatement("UPDATE folder SET modified " +
                    "= CURRENT_TIMESTAMP, parent_folder_id = ? WHERE id = ?");

            // The destination's display order is written as parent_folder_id; FolderComparator
            // uses the same value as a ServiceNode's sort key.
            int moveToId = serviceMovingTo.getDisplayOrder();
            statementWrapper.setParameter(1, moveToId);
            statementWrapper.setParameter(2, id);

            int numFoldersUpdated = statementWrapper.executeUpdate();
            // Zero rows updated means this folder's row vanished after the touch loop. The
            // exception leaves the transaction uncommitted.
            if (numFoldersUpdated == 0) {
                throw new DatabaseServiceException("Folder " + getName() + " was deleted before move", false);
            }
            mc.commitTransaction();
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Updates the modified time stamp for this folder to the current time
     * @return false if the folder no longer exists
     * @throws SQLException on database connection error
     */
    private boolean touch() throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            // Assertions run only when enabled, and the connection obtained here must already be
            // in a transaction.
            assert mc.isInTransaction();

            // modified is the only column changed; the row count alone tells whether the folder
            // exists.
            final String updateFolderTimestampQuery = "UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE id = " + id + "";
            int rowsUpdated = mc.executeUpdate(updateFolderTimestampQuery);
            if (rowsUpdated == 1) {
                return true;
            } else if (rowsUpdated > 1) {
                throw new DatabaseServiceException("While updating timestamp, updated" +
                        " more than one folder for id " + id + ".  Transaction rolled back.",
                        false);
            } else {
                return false;
            }
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Gets the folders that are not marked visible, leaving out those hidden for other users, as FolderRecords
     */
    @SuppressWarnings({"JDBCResourceOpenedButNotSafelyClosed"})
    List<FolderRecord> getVisibleFolders(int userId) throws SQLException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            List<FolderRecord> result = new ArrayList<FolderRecord>();

            StatementWrapper st;
            st = mc.prepareStatement("SELECT id, name, g_group_id, modified " +
                    "FROM folder WHERE visible = ? AND id NOT IN " +
                    "(SELECT hidden_folder_id FROM hidden_folder_to_user WHERE user_id != ?)");
            st.setParameter(1, false);
            st.setParameter(2, userId);

            ResultSet rs = st.executeQuery();
            while(rs.next()) {
                int folderId = rs.getInt("id");
                String folderName = rs.getString("name");
                int groupId = rs.getInt("g_group_id");
                java.sql.Timestamp timestamp = rs.getTimestamp("modified");
                result.add(new FolderRecord(folderId, folderName, groupId, timestamp));
            }
            rs.close();
            return result;
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Looks up a folder by name alone. With getHidden only folders mapped to userId in
     * hidden_folder_to_user match; otherwise any folder of that name does. The first row is used
     * when several match and null comes back when none do. The group id in the returned record is
     * the literal 2 rather than a column value.
     */
    FolderRecord getFolder(String name, boolean getHidden, int userId) throws SQLException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            StatementWrapper st;

            // The hidden lookup joins the mapping table so that a same-named folder hidden for
            // another user is not returned.
            if (getHidden) {
                st = mc.prepareStatement("SELECT F.id, F.modified FROM folder F INNER JOIN hidden_folder_to_user HFU ON F.id = HFU.hidden_folder_id WHERE name = ? AND user_id = ?");
                st.setParameter(1, name);
                st.setParameter(2, userId);
            } else {
                st = mc.prepareStatement("SELECT id, modified FROM folder WHERE name = ?");
                st.setParameter(1, name);
            }
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return new FolderRecord(rs.getInt("id"), name, 2,
                    rs.getTimestamp("modified"));
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Collects the distinct names of folders whose parent_folder_id is 1 and whose visible flag is
     * false. The literal 1 is bound below instead of this instance's id, so every instance sharing
     * the pool gets the same result.
     */
    String[] getChildFolderNames() throws SQLException {
        List<String> result = new ArrayList<String>();
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();

            StatementWrapper st;
            st = mc.prepareStatement("SELECT DISTINCT(name) FROM folder WHERE parent_folder_id = ? AND visible = ?");
            st.setParameter(1, 1);
            st.setParameter(2, false);

            ResultSet rs = st.executeQuery();
            while(rs.next()) {
                result.add(rs.getString("name"));
            }
            rs.close();
            return result.toArray(new String[0]);
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Counts documents per folder for the given folder ids, joining folder to test its visible
     * column. Every requested id appears in the result, and ids with no matching rows get 0.
     * Example: folders [4, 7], where only folder 4 has three documents, give {4=3, 7=0}. An empty
     * collection returns an immutable empty map without a query.
     */
    static Map<Integer, Integer> countVisibleDocuments(final ConnectionPool database, Collection<Integer> folders) throws SQLException {
        if (folders.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();

            // The IN list is split into groups no larger than the vendor limit, each with its own
            // placeholders. The ids are then bound in iteration order starting at parameter 1.
            String query = "SELECT folder_id, COUNT(*) " +
                           "FROM annotated_document A INNER JOIN folder B ON A.folder_id = B.id " +
                           buildInClause("folder_id", folders.size(), DatabaseFolder.getMaxInClauseSize(database.getVendor()));

            // The visible filter is appended after the IN groups, and rows are grouped so each
            // folder yields one count.
            query += " AND visible = '1' GROUP BY folder_id";
            StatementWrapper st = mc.prepareStatement(query);
            int i = 1;
            for (Integer id : folders) {
                st.setParameter(i, id);
                i++;
            }
            // Tracks ids that get no row, since GROUP BY produces no row for a folder with nothing
            // to count.
            Set<Integer> unprocessedFolders = new HashSet<Integer>(folders);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                int currentId = rs.getInt(1);
                result.put(currentId, rs.getInt(2));
                unprocessedFolders.remove(currentId);
            }
            rs.close();

            for(Integer id : unprocessedFolders) {
                result.put(id, 0);
            }
        }
        finally{
            database.releaseConnection(mc);
        }

        return result;
    }


    /**
     * Largest number of placeholders in one IN list: 1000 for Oracle, which rejects longer lists,
     * and 5000 for every other vendor.
     */
    static int getMaxInClauseSize(final DatabaseVendor vendor) {
        return vendor == DatabaseVendor.ORACLE ? 1000 : 5000;
    }

    /**
     * Counts, per folder, the documents that have a document_read row for the configured user id,
     * and fills 0 for folders with no such rows. Parameters follow the order of the placeholders:
     * with three folder ids, the ids fill positions 1 to 3 and the user id fills 4. An empty
     * collection returns an immutable empty map.
     */
    static Map<Integer, Integer> countUnreadDocuments(ConnectionPool database, Collection<Integer> folderIds) throws SQLException {
        if (folderIds.isEmpty()) {
            return Collections.emptyMap();
        }

        final DatabaseVendor vendor = database.getVendor();
        final int userId = database.getConfig().getUserId();
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT folder_id, COUNT(*) ").append("FROM ").append("annotated_document").append(" AD ")
                    .append("INNER JOIN ").append("document_read").append(" DR ").append("ON AD.id = DR.annotated_document_id")
                    .append(buildInClause("folder_id", folderIds.size(), getMaxInClauseSize(vendor)));

            // The user id placeholder comes after every folder id placeholder, so it is bound last
            // at index i.
            StatementWrapper st = mc.prepareStatement(queryBuilder.toString() + " AND g_user_id = ? GROUP BY folder_id");
            int i = 1;
            for (Integer folderId : folderIds) {
                st.setParameter(i, folderId);
                i++;
            }
            st.setParameter(i, userId);

            ResultSet rs = st.executeQuery();
            Map<Integer, Integer> results = new HashMap<Integer, Integer>();
            while (rs.next()) {
                results.put(rs.getInt(1), rs.getInt(2));
            }
            rs.close();

            for (Integer folderId : folderIds) {
                if (results.get(folderId) == null) {
                    results.put(folderId, 0);
                }
            }
            return results;
        } finally {
            database.releaseConnection(mc);
        }
    }
    
    /**
     * Saves the given element as a special element in the database
     * @param elementName the name of the element to save.
     * @param element the contents of special element
     */
    public void saveSpecialElement(String elementName, Element element, ProgressListener pl) throws SQLException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            StatementWrapper st = mc.prepareStatement("INSERT INTO special_element" +
                    "(folder_id, modified, xml, name) " +
                    "VALUES(?, CURRENT_TIMESTAMP, ?,?)");
            XMLOutputter xmlOutputter = createXmlOutputter();
            st.setParameter(1, id);
            st.setParameter(2, xmlOutputter.outputString(element));
            st.setParameter(3, elementName);

            st.executeUpdate();
            mc.commitTransaction();
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Loads the stored XML text of the named element in this folder and parses it back into its
     * root Element. When several rows share the name, the first row the query returns is used.
     */
    Element getSpecialElement(String name) throws SQLException, IOException, JDOMException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            StatementWrapper st = mc.prepareStatement("SELECT xml FROM special_element WHERE name = ? AND folder_id = ?");
            st.setParameter(1, name);
            st.setParameter(2, id);
            ResultSet queryResult = st.executeQuery();
            queryResult.next();
            String xml = queryResult.getString("xml");
            queryResult.close();
            // The static builder is shared across threads, so parsing happens while holding its
            // monitor.
            synchronized (xmlBuilder) {
                return xmlBuilder.build(new StringReader(xml)).getRootElement();
            }
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Returns the names of all special elements stored for this folder, in result order. A name
     * appears once for each row that has it.
     */
    String[] getSpecialElementNames() throws SQLException {
        List<String> elementNames = new ArrayList<String>();
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            StatementWrapper st;
            st = mc.prepareStatement("SELECT name FROM special_element WHERE folder_id = ?");
            st.setParameter(1, id);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                elementNames.add(rs.getString("name"));
            }
            rs.close();
        } finally {
            database.releaseConnection(mc);
        }
        return elementNames.toArray(new String[0]);
    }

    /**
     * Replaces the XML of every special element with this name in this folder and bumps its
     * modified time. The commit happens before the row count is checked. A missing element
     * therefore raises DatabaseServiceException after a transaction that changed nothing, and
     * several matches are all updated with only a warning logged.
     */
    void updateSpecialElement(Element element, String name) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            StatementWrapper st = mc.prepareStatement("UPDATE special_element SET modified = CURRENT_TIMESTAMP, xml = ? WHERE name = ? AND folder_id = ?");
            st.setParameter(1, createXmlOutputter().outputString(element));
            st.setParameter(2, name);
            st.setParameter(3, id);
            int numRowsUpdated = st.executeUpdate();
            mc.commitTransaction();
            if (numRowsUpdated == 0) {
                throw new DatabaseServiceException("Tried to update element " +
                        name + ", but it did not exist", false);
            } else if (numRowsUpdated > 1) {
                logger.warning("There were "+numRowsUpdated+" special elements " +
                        "with the name " + name + " in folder " + getName() +
                        ", they were all updated");
            }
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Deletes every special element with this name in this folder. Finding none or several is only
     * logged, never thrown.
     */
    void deleteSpecialElement(String name) throws SQLException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            StatementWrapper st = mc.prepareStatement("DELETE FROM special_element WHERE name = ? AND folder_id = ?");
            st.setParameter(1, name);
            st.setParameter(2, id);
            int numDeleted = st.executeUpdate();
            mc.commitTransaction();
            if (numDeleted == 0) {
                logger.warning("Tried to delete element " + name + ", but it did not exist");
            } else if (numDeleted > 1) {
                logger.warning("There were "+numDeleted+" special elements " +
                        "with the name " + name + " in folder " + getName() +
                        ", all were deleted");
            }
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Builds one QueryField per row of search_field; the query has no folder filter, so the result
     * is the same for every folder. Each row's field_xml is parsed and converted by
     * addSearchField. A row with unreadable, malformed or unconvertible XML is logged by its code
     * column and skipped, so one bad row does not hide the others.
     */
    QueryField[] getSearchFields() throws SQLException {
        List<QueryField> fields = new ArrayList<QueryField>();
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            StatementWrapper readFields = mc.prepareStatement("SELECT * FROM search_field");
            ResultSet rs = readFields.executeQuery();
            while (rs.next()) {
                try {
                    Element fieldElement;
                    synchronized (xmlBuilder) {
                        fieldElement = xmlBuilder.build(new StringReader(rs.getString("field_xml"))).getRootElement();
                    }
                    addSearchField(fieldElement, fields);
                } catch (IOException e) {
                    logger.warning("Could not read search field xml for " + rs.getString("code"));
                } catch (JDOMException e) {
                    logger.warning("Xml not well formed for seach field " + rs.getString("code"));
                } catch (XMLSerializationException e) {
                    logger.warning("Xml for " + rs.getString("code") + "was not valid for a document field");
                }
            }
            rs.close();
        } finally {
            database.releaseConnection(mc);
        }
        return fields.toArray(new QueryField[0]);
    }

    /**
     * Turns a DocumentField XML element into a QueryField with the conditions allowed for its
     * value type. Enumerated strings get equal and not equal, other strings contains and not
     * contains, and dates equal, range and on-or-before or on-or-after. Integers and longs get the
     * ordering comparisons plus range, doubles and floats the same plus approximately equal,
     * booleans only equal, and any other type only contains. A null element adds nothing.
     */
    private void addSearchField(Element e, List<QueryField> fields) throws XMLSerializationException {
        if (e != null) {
            DocumentField df = new DocumentField();
            df.fromXML(e);
            // When the code matches the document type field, the shared
            // DocumentType.DOCUMENT_TYPE_FIELD instance replaces the parsed copy, so the
            // QueryField carries that instance.
            if (df.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())){
                df = DocumentType.DOCUMENT_TYPE_FIELD;
            }
            // The value class picks the SearchFieldType, and the branches below test it against
            // each known type in turn.
            SearchFieldType typeForField = SearchFieldType.forJavaClass(df.getValueType());
            Condition[] conditions;
            if (typeForField == SearchFieldType.STRING) {
                if ( df.isEnumeratedField()) {
                    conditions = new Condition[] {
                            Condition.EQUAL, Condition.NOT_EQUAL
                    };
                } else {
                    conditions = new Condition[] {
                            Condition.CONTAINS, Condition.NOT_CONTAINS
                    };
                }
            } else {
                if (typeForField == SearchFieldType.DATE) {
                    conditions = new Condition[] {
                            Condition.EQUAL, Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON
                    };
                } else if (typeForField == SearchFieldType.INTEGER || typeForField == SearchFieldType.LONG) {
                    conditions = new Condition[] {
                            Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO,
                            Condition.GREATER_THAN, Condition.IN_RANGE
                    };
                } else if (typeForField == SearchFieldType.DOUBLE || typeForField == SearchFieldType.FLOAT) {
                    conditions = new Condition[] {
                            Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.APPROXIMATELY_EQUAL,
                            Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN,
                            Condition.IN_RANGE
                    };
                } else if (typeForField == SearchFieldType.BOOLEAN) {
                    conditions = new Condition[] {
                            Condition.EQUAL
                    };
                } else {
                    conditions = new Condition[] {
                            Condition.CONTAINS
                    };
                }
            }
            fields.add(new QueryField(df, conditions));
        }
    }

    /**
     * Get the id for the folder containing a document with the specified urn.
     * @param urn the urn
     * @return the database id of the folder containing that document. null unless exactly one folder contains a document with that urn
     */
    Integer getFolderId(URN urn) throws SQLException {
        Set<Integer> s = getFolderIdsByUrn(Collections.singletonList(urn)).keySet();
        return s.size() == 1 ? s.iterator().next() : null;
    }

    /**
     * Get the ids for the folders containing the documents with the given urns
     * @param urns the urns of documents to retrieve folder id for
     * @return a map where the folder id is the key and the values are the all the urns for that folder that were given
     */
    Map<Integer, List<URN>> getFolderIdsByUrn(List<URN> urns) throws SQLException {
        if(urns.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, List<URN>> results = new HashMap<Integer, List<URN>>();

        int numRequests = urns.size();
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT folder_id, urn FROM ").append("annotated_document")
                    .append(buildInClause("urn", numRequests, getInClauseLimit()));

            StatementWrapper st = mc.prepareStatement(queryBuilder.toString());

            int i = 1;
            for (URN urn : urns) {
                st.setParameter(i, urn.toString());
                i++;
            }
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                String urnString = rs.getString("urn");
                try {
                    int folderId = rs.getInt("folder_id");
                    List<URN> folderResults = results.get(folderId);
                    if(folderResults == null) {
                        folderResults = new ArrayList<URN>();
                        results.put(folderId, folderResults);
                    }
                    folderResults.add(new URN(urnString));
                } catch (MalformedURNException e) {
                    throw new SQLException("Bad urn: " + urnString);
                }
            }

            rs.close();
        } finally {
            database.releaseConnection(mc);
        }

        return results;
    }

    /**
     * Runs addDocumentInTransaction in its own transaction and commits only when it returns a
     * record. When it returns null because a progress setComplete reported true, this method
     * returns null without committing.
     */
    DocumentRecord addDocument(ServerDatabaseService serverDatabaseService, AnnotatedPluginDocument apd, ProgressListener progress) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            DocumentRecord record = addDocumentInTransaction(serverDatabaseService, mc, apd, progress);
            if(record == null) {
                return null;
            }

            mc.commitTransaction();
            return record;
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Adds a copy of apd to this folder within the caller's open transaction, which the assertion
     * requires. It touches this folder, plus the documentsOnlyReferenced folder when apd
     * references other documents, in ascending id order; a deleted target and a deleted referenced
     * folder give different messages. Null is returned whenever a subtask's setComplete reports
     * true, so the caller can skip the commit.
     */
    DocumentRecord addDocumentInTransaction(final ServerDatabaseService serverDatabaseService, ManagedConnection mc, AnnotatedPluginDocument apd, ProgressListener progress) throws DatabaseServiceException, SQLException {
        assert mc.isInTransaction();
        List<DatabaseFolder> foldersToUpdate = new ArrayList<DatabaseFolder>();
        foldersToUpdate.add(this);
        if(apd.getReferencedDocuments().size() > 0) {
            foldersToUpdate.add(((ServerDatabaseService)serverDatabaseService.getHiddenFolder("documentsOnlyReferenced", false)).folderData);
        }
        Collections.sort(foldersToUpdate, folderComparator);
        for (DatabaseFolder df : foldersToUpdate) {
            if (!df.touch()) {
                if (df.equals(this)) {
                    throw new DatabaseServiceException("Cannot add document to folder: " + getName() + " because it has been deleted", false);
                } else {
                    throw new DatabaseServiceException("A problem occurred while trying to copy " + apd.getName() +
                            " to folder " + getName() + ", please try again", false);
                }
            }
        }
        // Two equal weights: half of the progress for inserting and reference counting, half for
        // indexing.
        CompositeProgressListener documentAdditionProgress = new CompositeProgressListener(progress, new double[]{0.5, 0.5});
        documentAdditionProgress.beginSubtask("Adding document");
        DocumentRecord record = insertDocument(serverDatabaseService, apd);
        // References are read from the stored copy in the record, and every document it points to
        // gains one in reference_count.
        incrementReferenceCounts(record.document.getReferencedDocuments());
        if (documentAdditionProgress.setComplete()) {
            return null;
        }
        documentAdditionProgress.beginSubtask("Indexing document");
        // Indexing runs on the caller's connection mc, so the index writes belong to the same
        // transaction as the insert.
        documentIndexer.indexDocument(apd, record.document.getURN(), mc, documentAdditionProgress);
        if (documentAdditionProgress.setComplete()) {
            return null;
        }
        return record;

    }

    /**
     * Inserts one annotated_document row for a duplicate of apd and returns its id, the stored
     * modified time and the duplicate. The id is reserved first because duplicateDocument receives
     * an element provider bound to that id. duplicateDocument also fills portionsXml, which
     * becomes the fifth bound value. The VALUES list is positional, so it must follow the table's
     * column order.
     */
    private DocumentRecord insertDocument(ServerDatabaseService serverDatabaseService, AnnotatedPluginDocument apd) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            int id = database.getNextId("annotated_document");
            // Holder that duplicateDocument fills with the portions element, read back below to
            // produce the large XML text.
            AtomicReference<Element> portionsXml = new AtomicReference<Element>(null);
            apd = serverDatabaseService.duplicateDocument(apd, portionsXml, AnnotatedDocumentElementProvider.byId(database, id));
            StatementWrapper st = mc.prepareStatement("INSERT INTO annotated_document VALUES (?," +
                    "?, CURRENT_TIMESTAMP, ?,?,?,0)");
            XMLOutputter outputter = createXmlOutputter();
            st.setParameter(1, id);
            st.setParameter(2, this.id);
            st.setParameter(3, apd.getURN().toString());
            st.setParameter(4, outputter.outputString(apd.toXMLExcludingInternalPluginDocument()));
            String bigXmlString = outputter.outputString(portionsXml.get());
            // For vendors that ask for it, text over 7,000,000 characters is written in
            // 7,000,000-character pieces. The first piece goes in with the INSERT, and the rest
            // are appended by UPDATE using the dialect's concatenation. Example: 16,000,000
            // characters insert 7,000,000, append 7,000,000 in the loop, then append the last
            // 2,000,000 after it. Text of exactly 7,000,000 takes the single-insert branch,
            // because the test is strictly greater.
            if(database.getVendor().requiresLargeInsertsToBeSplitToReduceMemoryUsage() && bigXmlString.length() > 7000000) {
                int maxLength = 7000000;
                boolean firstChunk = true;
                // Parameter 2, the row id, is bound once and reused for every append; only
                // parameter 1, the piece, changes.
                StatementWrapper appendPortionsXmlSt = mc.prepareStatement("UPDATE annotated_document SET plugin_document_xml = " + serverDatabaseService.context.getSqlDialect().concatenateExpression("plugin_document_xml", "?") + " WHERE id = ?");
                appendPortionsXmlSt.setParameter(2, id);
                while(bigXmlString.length() > maxLength) {
                    String part = bigXmlString.substring(0, maxLength);
                    bigXmlString = bigXmlString.substring(maxLength);
                    if(firstChunk) {
                        st.setParameter(5, part);
                        st.executeUpdate();
                        firstChunk = false;
                    } else {
                        appendPortionsXmlSt.setParameter(1, part);
                        appendPortionsXmlSt.executeUpdate();
                    }
                }
                // The remainder after the loop holds between one and 7,000,000 characters, and it
                // is always appended.
                appendPortionsXmlSt.setParameter(1, bigXmlString);
                appendPortionsXmlSt.executeUpdate();

            } else {
                st.setParameter(5, bigXmlString);
                st.executeUpdate();
            }

            // The stored modified time is read back because CURRENT_TIMESTAMP was assigned by the
            // database.
            java.sql.Timestamp timestamp = null;
            StatementWrapper modTimeSt = mc.prepareStatement("SELECT modified FROM annotated_document WHERE id = ?");
            modTimeSt.setParameter(1, id);
            ResultSet rs = modTimeSt.executeQuery();
            rs.next();
            timestamp = rs.getTimestamp("modified");

            return new DocumentRecord(id, timestamp, apd);
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Adds one to reference_count for each URN with its own UPDATE. A URN with no row changes
     * nothing and raises no error.
     */
    private void incrementReferenceCounts(Set<URN> refs) throws SQLException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            StatementWrapper st = mc.prepareStatement("UPDATE annotated_document SET reference_count = reference_count + 1 WHERE urn = ?");
            for (URN ref : refs) {
                st.setParameter(1, ref.toString());
                st.executeUpdate();
            }
        } finally {
            database.releaseConnection(mc);
        }
    }


    /**
     * Removes apd from this folder in one transaction, or moves it to documentsOnlyReferenced when
     * other documents still reference it. This folder and the referenced folder are touched in id
     * order. If this folder is already gone, the method returns without committing; a missing
     * referenced folder raises DatabaseServiceException.
     */
    void removeDocument(ServerDatabaseService serverDatabaseService, AnnotatedPluginDocument apd) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            ServerDatabaseService referencedDocs = (ServerDatabaseService)serverDatabaseService.getHiddenFolder("documentsOnlyReferenced", false);
            List<DatabaseFolder> foldersInvolved = Arrays.asList(this, referencedDocs.folderData);
            // Sorting by id keeps these two touches in the same order as every other operation
            // that touches both folders.
            Collections.sort(foldersInvolved, folderComparator);
            for (DatabaseFolder df : foldersInvolved) {
                if (!df.touch()) {
                    if (df.equals(this)) {
                        return;//the folder was deleted by someone else
                    } else {
                        throw new DatabaseServiceException("A problem occurred while trying to remove " + apd.getName() +
                                " to folder " + getName() + ", please try again", false);
                    }
                }
            }

            List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
            list.add(apd);
            deleteOrMoveUnreferenced(serverDatabaseService, list);
            mc.commitTransaction();
        } finally {
            database.releaseConnection(mc);
        }

    }

    /**
     * Splits the documents by their current reference_count. A count above zero means some
     * document still refers to it, so it is moved into the documentsOnlyReferenced folder. A count
     * of zero means it is deleted outright, which in turn releases its own references. The
     * referenced folder's service is then told about each moved document through onDocumentSaved
     * with the new modified time.
     */
    private void deleteOrMoveUnreferenced(ServerDatabaseService serverDatabaseService, List<AnnotatedPluginDocument> deleted) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            List<AnnotatedPluginDocument> reallyDeleted = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> moveToFolderOfReferenced = new ArrayList<AnnotatedPluginDocument>();
            ServerDatabaseService referenced = (ServerDatabaseService)serverDatabaseService.getHiddenFolder("documentsOnlyReferenced", false);
            long start = Logs.start();
            // One prepared lookup is reused for every document, rebinding only the URN.
            StatementWrapper lookUpCountStatement = mc.prepareStatement("SELECT reference_count FROM annotated_document WHERE urn = ?");
            for (AnnotatedPluginDocument apd : deleted) {
                lookUpCountStatement.setParameter(1, apd.getURN().toString());
                ResultSet rs = lookUpCountStatement.executeQuery();
                // A document whose URN has no row is skipped here, so it is neither moved nor
                // deleted.
                if (rs.next()) {
                    int refCount = rs.getInt("reference_count");
                    rs.close();
                    if (refCount > 0) {
                        moveToFolderOfReferenced.add(apd);
                    } else {
                        reallyDeleted.add(apd);
                    }
                }
            }
            Logs.duration(start, 200L, "calculating what to delete and move in " + serverDatabaseService.getName());
            // Passing the referenced folder's service lets deleteDocuments purge documents from
            // that folder when their counts drop to zero.
            deleteDocuments(referenced, reallyDeleted);
            // moveDocuments runs on the referenced folder's data, so that folder's id becomes the
            // moved rows' folder_id. It returns null for an empty list, hence the check below.
            List<DocumentRecord> moved = referenced.folderData.moveDocuments(serverDatabaseService, moveToFolderOfReferenced, ProgressListener.EMPTY);
            if(moved != null) {
                for(DocumentRecord record : moved) {
                    referenced.onDocumentSaved(record.document, record.timestamp);
                }
            }
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Deletes the rows of the given documents by URN. Then, through decrementReferenceCounts, it
     * decrements once for each distinct document they reference, which can cascade. URNs are first
     * resolved to row ids with a chunked IN query, and only the ids found are deleted. Documents
     * that are already gone are tolerated and only logged at fine level.
     */
    private void deleteDocuments(ServerDatabaseService serverDatabaseService, List<AnnotatedPluginDocument> deleted) throws SQLException, DatabaseServiceException {

        ManagedConnection mc = null;
        try {
            mc = this.database.getConnection();
            
            int numRequests = deleted.size();
            if(numRequests == 0) {
                return;
            }
            List<Integer> ids = new ArrayList<Integer>();
            StringBuilder queryBuilder = new StringBuilder();
            // The id lookup uses the same chunked IN clause as other URN queries, so large batches
            // stay within the vendor limit.
            queryBuilder.append("SELECT id FROM ").append("annotated_document")
                    .append(buildInClause("urn", numRequests, getInClauseLimit()));

            StatementWrapper idToDeleteStatement = mc.prepareStatement(queryBuilder.toString());

            int i = 1;
            for (AnnotatedPluginDocument apd : deleted) {
                idToDeleteStatement.setParameter(i, apd.getURN().toString());
                i++;
            }
            ResultSet rs = idToDeleteStatement.executeQuery();
            while(rs.next()) {
                ids.add(rs.getInt("id"));
            }
            rs.close();

            long start = Logs.start();

            int affectedRows = 0;
            // documents may already have been removed, so only the ids that were found are deleted
            if (!ids.isEmpty()) {
                // The ids are concatenated into the SQL as an OR chain of equality tests instead
                // of bound placeholders.
                StringBuilder deleteQueryBuilder = new StringBuilder();
                deleteQueryBuilder.append("DELETE FROM ").append("annotated_document")
                        .append(" WHERE id = ").append(ids.get(0));

                for(i = 0; i < ids.size(); i++) {
                    deleteQueryBuilder.append(" OR id = ").append(ids.get(i));
                }
                affectedRows = mc.executeUpdate(deleteQueryBuilder.toString());
            }
            // Fewer deleted rows than requested documents is expected when some were already
            // removed, while more than one deleted row is logged as a warning.
            if(affectedRows < numRequests) {
                logger.fine("Some documents were not deleted");
            } else if(affectedRows > 1) {
                logger.warning("Deleted " + affectedRows + " documents");
            }
            
            Logs.duration(start, 200L, "removing documents");
            long decrementRefsStart = Logs.start();

            // The references of all deleted documents are merged into one set before a single
            // decrement pass.
            Set<URN> refedDocs = new HashSet<URN>();
            for(AnnotatedPluginDocument apd : deleted) {
                refedDocs.addAll(apd.getReferencedDocuments());
            }
            decrementReferenceCounts(serverDatabaseService, refedDocs);
            Logs.duration(decrementRefsStart, 200L, "decrementing reference count");
        } finally {
            this.database.releaseConnection(mc);
        }
    }

    /**
     * Lowers reference_count by one for each URN in refedDocs with one chunked UPDATE. It then
     * rereads the rows to find documents in serviceNode's folder whose count is now zero, matched
     * by the service's display order. Those documents are loaded, deleted through deleteDocuments
     * and reported with onDocumentRemoved. Because deleteDocuments calls back here for their own
     * references, removal cascades: if A references B and B references C, with B and C in the
     * referenced folder at count 1, deleting A removes both.
     */
    private void decrementReferenceCounts(ServerDatabaseService serviceNode, Set<URN> refedDocs) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            int numRequests = refedDocs.size();
            if(numRequests == 0) {
                return;
            }

            // The same IN clause text serves both statements, so each URN is bound at the same
            // index in both.
            String inClause = buildInClause("urn", numRequests, getInClauseLimit());
            StatementWrapper decrementReferenceCountSt = mc.prepareStatement("UPDATE annotated_document SET reference_count = reference_count - 1" + inClause);

            StatementWrapper selectReferenceCountSt = mc.prepareStatement("SELECT urn, folder_id, reference_count FROM annotated_document" + inClause);

            int i = 1;
            for(URN ref : refedDocs) {
                decrementReferenceCountSt.setParameter(i, ref.toString());
                selectReferenceCountSt.setParameter(i, ref.toString());
                i++;
            }

            // The referenced folder's display order is compared with folder_id to decide which
            // zero-count rows to purge.
            int referencedDocsFolderId = serviceNode.getDisplayOrder();
            List<AnnotatedPluginDocument> toDelete = new ArrayList<AnnotatedPluginDocument>();
            // The update runs before the select, so the select reads the counts after
            // decrementing.
            decrementReferenceCountSt.executeUpdate();

            ResultSet rs = selectReferenceCountSt.executeQuery();

            StringBuilder badUrns = new StringBuilder();
            while(rs.next()) {
                int folderId = rs.getInt("folder_id");
                int newRefCount = rs.getInt("reference_count");
                String urnString = rs.getString("urn");
                try {
                    URN urn = new URN(urnString);
                    // Only documents in the referenced-documents folder are purged at zero; a
                    // document at zero in an ordinary folder stays.
                    if ((folderId == referencedDocsFolderId) && (newRefCount == 0)) {
                        List<AnnotatedPluginDocument> apds = serviceNode.getDocuments(Collections.singletonList(urn), false);
                        if(!apds.isEmpty()) {
                            toDelete.add(apds.get(0));
                        }
                    }
                } catch (MalformedURNException e) {
                    badUrns.append(urnString).append("\n");
                }
            }
            rs.close();

            // Rows whose URN could not be parsed are collected and shown in one warning dialog
            // instead of stopping the purge.
            if(badUrns.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + badUrns.toString(), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }
            deleteDocuments(serviceNode, toDelete);
            for (AnnotatedPluginDocument apd : toDelete) {
                serviceNode.onDocumentRemoved(apd);
            }
        } finally {
            database.releaseConnection(mc);
        }

    }

    /**
     *
     * @return the maximum number of items in an in clause for this database.
     */
    private int getInClauseLimit() {
        // Vendor-specific IN list size for this folder's pool, taken from getMaxInClauseSize.
        return getMaxInClauseSize(database.getVendor());
    }

    /**
     * @param serverDatabaseService the service the document is moved from
     * @param apd the document to move
     */
    DocumentRecord moveDocument(ServerDatabaseService serverDatabaseService, AnnotatedPluginDocument apd, ProgressListener pl) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            List<DatabaseFolder> foldersToUpdate = Arrays.asList(serverDatabaseService.folderData, this);
            Collections.sort(foldersToUpdate, folderComparator);
            for (DatabaseFolder df : foldersToUpdate) {
                if (!df.touch())
                    throw new DatabaseServiceException("Could not move document, folder " + df.getName() + " was" +
                            " deleted", false);
            }
            List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
            list.add(apd);
            List<DocumentRecord> records = moveDocuments(serverDatabaseService, list, pl);
            mc.commitTransaction();
            return records == null ? null : records.get(0);
        } finally {
            database.releaseConnection(mc);
        }
    }


    /**
     * Sets folder_id to this folder's id and refreshes modified for all given URNs in one chunked
     * UPDATE. It then selects id and modified for the same URNs and pairs each returned row with
     * movedApds by position. An empty list returns null. Zero updated rows, or more rows than
     * documents, raise DatabaseServiceException, and progress is set to complete at the end.
     */
    private List<DocumentRecord> moveDocuments(ServerDatabaseService serverDatabaseService, List<AnnotatedPluginDocument> movedApds, ProgressListener pl) throws SQLException, DatabaseServiceException {
        int numDocs = movedApds.size();
        if(numDocs == 0) {
            return null;
        }
        List<DocumentRecord> result = new ArrayList<DocumentRecord>();

        ManagedConnection mc = null;
        try {
            mc = database.getConnection();

            // The folder id is concatenated into the UPDATE, and the URN placeholders shared by
            // both statements follow it.
            String inClause = buildInClause("urn", numDocs, getInClauseLimit());
            StatementWrapper updateSt = mc.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, folder_id = " + id + inClause);

            StatementWrapper selectSt = mc.prepareStatement("SELECT id, modified FROM annotated_document" + inClause);

            int i = 1;
            for (AnnotatedPluginDocument apd : movedApds) {
                String urnString = apd.getURN().toString();
                updateSt.setParameter(i, urnString);
                selectSt.setParameter(i, urnString);
                i++;
            }

            // numUpdated can be lower than numDocs when some URNs no longer have rows; only zero
            // or too many rows stop the move.
            int numUpdated = updateSt.executeUpdate();
            if (numUpdated == 0) {
                throw new DatabaseServiceException("No documents were moved", false);
            } else if(numUpdated > numDocs) {
                throw new DatabaseServiceException(numUpdated +"documents were moved", false);
            }

            ResultSet rs = selectSt.executeQuery();
            int idx = 0;
            while(rs.next()) {
                int id = rs.getInt("id");
                java.sql.Timestamp timestamp = rs.getTimestamp("modified");
                result.add(new DocumentRecord(id, timestamp, movedApds.get(idx++)));
            }

            rs.close();

            pl.setProgress(1.0);
        } finally {
            database.releaseConnection(mc);
        }
        return result;
    }

    /**
     * @param document the document to save in the database
     * @param annotationsOnly true to save only the document xml and not the plugin document xml
     * @param serviceNode the service of the folder holding only referenced documents
     * @return the save time
     * @throws DatabaseServiceException if the document to be saved does not exist in the database
     */
    @SuppressWarnings({"SuspiciousMethodCalls"})
    Timestamp saveDocument(AnnotatedPluginDocument document, final boolean annotationsOnly, ServerDatabaseService serviceNode) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            mc.beginTransaction();
            // The return value is not checked, so this only refreshes this folder's modified time;
            // a deleted folder does not stop the save.
            touch();
            database.getConfig().checkDocumentStorage(mc, document);

            List<URN> urns = new ArrayList<URN>();
            urns.add(document.getURN());
            List<DocumentRecord> documents = getDocuments(urns);

            if (documents.size() == 0) {
                throw new DatabaseServiceException("The document you are trying to save has been deleted from the database", false);
            }
            Set<URN> oldRefs = documents.get(0).document.getReferencedDocuments();
            // The number of placeholders depends on annotationsOnly, so argumentIndex tracks
            // positions: the URN is parameter 2 when only annotations are saved and parameter 3
            // otherwise.
            StatementWrapper st = mc.prepareStatement("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP,"
                    + " document_xml = ?" + (annotationsOnly ? "" : ", plugin_document_xml = ?") + " WHERE urn = ?");

            int argumentIndex = 1;
            XMLOutputter outputter = createXmlOutputter();
            st.setParameter(argumentIndex++, outputter.outputString(document.toXMLExcludingInternalPluginDocument()));
            if (!annotationsOnly) {
                // A full save needs the loaded plugin document, and a null from getDocumentOrNull
                // stops the save before the UPDATE runs.
                PluginDocument doc = document.getDocumentOrNull();
                if(doc == null) {
                    throw new DatabaseServiceException("Could not save document because it could not be loaded.", false);
                }
                st.setParameter(argumentIndex++, outputter.outputString(doc.toXML()));
            }
            st.setParameter(argumentIndex, document.getURN().toString());

            int affectedRows = st.executeUpdate();
            if (affectedRows == 0) {
                throw new DatabaseServiceException("No documents were saved", false);
            } else if(affectedRows > 1) {
                throw new DatabaseServiceException("More than one document was saved", false);
            }
            Set<URN> newRefs = document.getReferencedDocuments();
            // Set differences in both directions. Example: old references {B, C} and new {C, D}
            // decrement B and increment D, and leave C unchanged.
            Set<URN> toDecrement = new HashSet<URN>(oldRefs);
            toDecrement.removeAll(newRefs);
            // LinkedHashSet keeps the new references in the document's iteration order for the
            // increments.
            Set<URN> toIncrement = new LinkedHashSet<URN>(newRefs);
            toIncrement.removeAll(oldRefs);
            decrementReferenceCounts(serviceNode, toDecrement);
            incrementReferenceCounts(toIncrement);

            // Read back after the update so the returned time is the database's CURRENT_TIMESTAMP.
            // A missing row means the document vanished during the save.
            Timestamp timestamp = getModifiedTimestamp(mc, document);
            if(timestamp == null) {
                throw new DatabaseServiceException("Document " + document.getName() + " was deleted from the database.", false);
            }
            mc.commitTransaction();
            return timestamp;
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Reads modified for the document's URN on the caller's connection, so it sees that
     * connection's own uncommitted update. Returns null when no row has the URN.
     */
    private Timestamp getModifiedTimestamp(ManagedConnection mc, AnnotatedPluginDocument document) throws SQLException {
        StatementWrapper selectSt = mc.prepareStatement("SELECT modified FROM annotated_document WHERE urn = ?");
        selectSt.setParameter(1, document.getURN().toString());
        ResultSet results = selectSt.executeQuery();
        if(results.next()) {
            return results.getTimestamp("modified");
        }
        return null;
    }

    /**
     * @return document records of the documents with the given urns.  if any document was not found, the list will not match the input list of urns (e.g. order and length of result list will not match order and length of query list)
     */
    List<DocumentRecord> getDocuments(List<URN> urns) throws SQLException {
        List<DocumentRecord> result = new ArrayList<DocumentRecord>();

        if (urns.size() == 0) {
            return result;
        }

        List<ChangedDocument> documentList = queryDocuments(database, urns);
        for(ChangedDocument cd : documentList) {
            try {
                URN urn = new URN(cd.urn);
                AnnotatedDocumentElementProvider provider = AnnotatedDocumentElementProvider.byUrn(database, urn.toString());
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(cd.element, provider, false);
                result.add(new DocumentRecord(cd.id, cd.modified, apd));
            } catch (XMLSerializationException e) {
                throw new SQLException(e.getMessage());
            } catch (MalformedURNException e) {
                throw new SQLException(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Fetches id, urn, document_xml and modified for the requested URNs, left-joined to this
     * user's document_read rows. Every matching document row is therefore returned, whether or not
     * the user has a read row. The user id placeholder sits inside the joined subquery, before the
     * WHERE, so it is parameter 1 and the URNs start at 2. Rows whose XML cannot be parsed are
     * skipped and listed in one message dialog.
     */
    static List<ChangedDocument> queryDocuments(ConnectionPool database, List<URN> requests) throws SQLException {
        ManagedConnection mc = null;
        try {
            mc = database.getConnection();
            int userId = database.getConfig().getUserId();
            List<ChangedDocument> result = new ArrayList<ChangedDocument>();

            if (requests.size() == 0) {
                return result;
            }

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT id, urn, document_xml, modified, g_user_id")
                    .append(" FROM ").append("annotated_document").append(" AD")
                    .append(" LEFT OUTER JOIN ").append("(SELECT * FROM ").append("document_read").append(" WHERE g_user_id = ?)").append(" DR ")
                    .append("ON AD.id = DR.annotated_document_id");

            // The IN groups follow the ON condition and form the WHERE of the outer query.
            queryBuilder.append(buildInClause("urn", requests.size(), getMaxInClauseSize(database.getVendor())));

            StatementWrapper st = mc.prepareStatement(queryBuilder.toString());

            st.setParameter(1, userId);

            int i = 2;
            for (URN urn : requests) {
                st.setParameter(i, urn.toString());
                i++;
            }

            ResultSet rs = st.executeQuery();
            
            StringBuilder badUrns = new StringBuilder();
            while (rs.next()) {
                int id = rs.getInt("id");
                java.sql.Timestamp timestamp = rs.getTimestamp("modified");
                String xmlString = rs.getString("document_xml");
                // For rows with no matching document_read row, g_user_id is SQL NULL, which getInt
                // returns as 0, so the flag is false; a read row makes it true.
                boolean unread = rs.getInt("g_user_id") != 0;
                String urnString = rs.getString("urn");
                synchronized (xmlBuilder) {
                    try {
                        Element el = xmlBuilder.build(new StringReader(xmlString)).getRootElement();
                        // The flag is written into the parsed element's hiddenFields before the
                        // element is wrapped in a ChangedDocument.
                        setUnreadFlag(el, unread);
                        result.add(new ChangedDocument(id, urnString, el, timestamp));
                    } catch (JDOMException e) {
                        badUrns.append(urnString).append("\n");
                    } catch (IOException e) {
                        badUrns.append(urnString).append("\n");
                    }
                }
            }

            rs.close();

            if(badUrns.length() > 0) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + badUrns.toString());
            }
            

            return result;
        } finally {
            database.releaseConnection(mc);
        }
    }

    /**
     * Builds a WHERE clause matching any of numRequests placeholders, split into IN groups of at
     * most inClauseMax joined by OR. Example: column urn, 7 requests and limit 3 give " WHERE urn
     * IN (?, ?, ?) OR urn IN (?, ?, ?) OR urn IN (?)". With zero requests only " WHERE" comes
     * back, and callers such as countVisibleDocuments return before reaching it with an empty
     * list.
     */
    static String buildInClause(String column, int numRequests, int inClauseMax) {
        return buildClause(column, numRequests, inClauseMax, true, true);
    }

    /**
     * Shared builder. firstClause chooses whether the text starts with WHERE or with the join
     * operator, and inClause chooses OR between groups or AND NOT before each group. Each loop
     * pass takes min(remaining, inClauseMax) placeholders, so the groups together hold exactly
     * numRequests.
     */
    private static String buildClause(String column, int numRequests, int inClauseMax, boolean inClause, boolean firstClause) {
        StringBuilder clause = new StringBuilder(firstClause ? " WHERE" : joinOperator(inClause));
        // i advances by each group's size, so the loop ends once all numRequests placeholders are
        // emitted.
        for(int i = 0; i < numRequests;) {
            int numInClause = Math.min(numRequests - i, inClauseMax);
            if(i != 0) {
                clause.append(joinOperator(inClause));
            }
            i += numInClause;
            clause.append(" ").append(column).append(" IN (").append(StringUtilities.join(", ", Utils.repeatedElementList("?", numInClause))).append(")");
        }
        return clause.toString();
    }

    /**
     * OR widens a positive match across groups, while AND NOT excludes each group in turn.
     */
    private static String joinOperator(boolean inClause) {
        String joinOperator;
        if(inClause) {
            joinOperator = " OR";
        } else {
            joinOperator = " AND NOT";
        }
        return joinOperator;
    }

    /**
     * Builds an exclusion to append after an existing WHERE: it starts with AND NOT and puts AND
     * NOT before every further group. Example: 2 requests with limit 1 give " AND NOT urn IN (?)
     * AND NOT urn IN (?)".
     */
    private static String buildNotInClause(String column, int numRequests, int inClauseMax) {
        return buildClause(column, numRequests, inClauseMax, false, false);
    }

    /**
     * Writes the flag into the unread child of the element's hiddenFields, creating that child
     * when absent, using the opposite text: true stores "false" and false stores "true". An
     * element with no hiddenFields child is left unchanged.
     */
    static void setUnreadFlag(Element el, boolean unread) {
        Element hiddenFields = el.getChild("hiddenFields");
        if (hiddenFields != null) {
            Element unreadElement = hiddenFields.getChild("unread");
            if (unreadElement == null) {
                unreadElement = new Element("unread");
                hiddenFields.addContent(unreadElement);
            }
            unreadElement.setText(unread ? "false" : "true");
        }
    }

    /**
     * Returns the URNs of documents in the given folders that are not in ignoreUrns and that match
     * q. Parameters are collected in placeholder order: folder ids, then ignored URNs, then
     * whatever SqlQueryBuilder contributes to its subquery. The single loop below then binds them
     * from position 1. An empty search skips the subquery and returns every document in the
     * folders; unparsable stored URNs are left out and listed in a warning dialog.
     */
    static List<URN> searchDocumentUrns(ConnectionPool databaseConnectionPool, List<Integer> folderIds, URN[] ignoreUrns, Query q) throws SQLException, DatabaseServiceException {
        ManagedConnection mc = null;
        try {
            List<Object> parameters = new LinkedList<Object>();
            mc = databaseConnectionPool.getConnection();
            StringBuilder query = new StringBuilder();
            query.append("SELECT urn FROM ").append("annotated_document");
            query.append(buildInClause("folder_id", folderIds.size(), getMaxInClauseSize(databaseConnectionPool.getVendor())));
            parameters.addAll(folderIds);
            
            // The exclusion groups are added only when there are URNs to ignore, since
            // buildNotInClause would otherwise leave a bare AND NOT.
            if(ignoreUrns.length > 0) {
                query.append(buildNotInClause("urn", ignoreUrns.length, getMaxInClauseSize(databaseConnectionPool.getVendor())));
                for(URN ignoredUrn : ignoreUrns) {
                    parameters.add(ignoredUrn.toString());
                }
            }
            
            if (!SearchQueryUtils.isEmptySearch(q)) {
                // parameters is passed in, so the subquery's values are bound after the folder ids
                // and ignored URNs, matching where the subquery sits in the text.
                String subQuery = SqlQueryBuilder.buildQuery(q, parameters);
                query.append(" AND id IN (")
                     .append(subQuery).append(")");
            }

            int paramCount = 1;

            StatementWrapper st = mc.prepareStatement(query.toString());
            for (Object param : parameters) {
                st.setParameter(paramCount++, param);
            }

            ResultSet rs = st.executeQuery();
            List<URN> result = new ArrayList<URN>();
           
            StringBuilder badUrns = new StringBuilder();
            while(rs.next()) {
                String urnString = rs.getString("urn");
                try {
                    result.add(new URN(urnString));
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    badUrns.append(urnString).append("\n");
                }
            }

            rs.close();
            
            if(badUrns.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + badUrns.toString(), "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }

            return result;
        } finally {
            databaseConnectionPool.releaseConnection(mc);
        }
    }

    /**
     * Raw comparator that orders ServiceNodes by display order and DatabaseFolders by id on one
     * integer scale, so lists mixing both types can be sorted. Any other type throws
     * ClassCastException. The result is the difference of the two keys, negative when the first
     * key is smaller.
     */
    private static class FolderComparator implements Comparator {
        public int compare(Object o, Object o1) {

            // Each argument's key is looked up separately, so a ServiceNode can be compared with a
            // DatabaseFolder.
            int id1, id2;
            if (o instanceof ServiceNode)
                id1 = ((ServiceNode) o).getDisplayOrder();
            else if (o instanceof DatabaseFolder)
                id1 = ((DatabaseFolder) o).getId();
            else
                throw new ClassCastException("One of the parameters given is not a FolderService or a DatabaseFolder");
            if (o1 instanceof ServiceNode)
                id2 = ((ServiceNode) o1).getDisplayOrder();
            else if (o1 instanceof DatabaseFolder)
                id2 = ((DatabaseFolder) o1).getId();
            else
                throw new ClassCastException("One of the parameters given is not a FolderService or a DatabaseFolder");
            return id1 - id2;
        }
    }

    /**
     * Creates a new outputter on each call, with pretty indentation but text content preserved as
     * is, so stored text values keep their exact whitespace.
     */
    private XMLOutputter createXmlOutputter() {
        return new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
    }
}
