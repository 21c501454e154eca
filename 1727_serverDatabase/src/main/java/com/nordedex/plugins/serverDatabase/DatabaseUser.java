package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Represents a user of the database documents service
 *
 */
final class DatabaseUser {
    private Logger logger = Logger.getLogger(this.getClass().getName());
    private final String username;
    private final String displayName;
    private int userId;
    private int primaryGroupId;
    /**
     * Maps group id to role id; role 0 counts as owner and role 2 as no access.
     */
    private final Map<Integer, Integer> groupRoles = new HashMap<Integer, Integer>();
    private final AtomicBoolean loaded = new AtomicBoolean(false);


    public DatabaseUser(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected String getUsername() {
        return username;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected String getDisplayName() {
        return displayName;
    }

    /**
     * Does not wait for loading, so it can be called while loadUser is still running.
     */
    void setGroupRole(int groupId, int role) {
        groupRoles.put(groupId, role);
    }

    /**
     * @param groupId id of the group to check
     * @return true iff the user has a role in the specified group and that role is not 2
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean hasAccessToGroup(int groupId) {
        // Blocks until loadUser has finished, even if it failed.
        waitUntilLoaded();
        Integer roleInt = groupRoles.get(groupId);
        return roleInt != null && roleInt != 2;
    }

    /**
     * @param groupId id of the group to check
     * @return true iff the user has any role in the specified group
     */
    @SuppressWarnings("SameParameterValue")
    public boolean hasGroup(int groupId) {
        waitUntilLoaded();
        Integer role = groupRoles.get(groupId);
        return role != null;
    }

    /**
     * @param groupId id of the group to check
     * @return true iff the user's role in the specified group is 0
     */
    @SuppressWarnings("SameParameterValue")
    public boolean isGroupOwner(int groupId) {
        waitUntilLoaded();
        Integer roleInt = groupRoles.get(groupId);
        return roleInt != null && roleInt == 0;
    }

    int getUserId() {
        waitUntilLoaded();
        return userId;
    }

    int getPrimaryGroupId() {
        waitUntilLoaded();
        return primaryGroupId;
    }

    /**
     * Loads the data for this user from the database.  If the user does not exist it will be added to the g_user table
     * and assigned the global user role for the public group.
     *
     * @param cp  connection pool to use when loading user from the database.
     * @throws SQLException thrown if there is an exception checking for or inserting the user
     */
    public void loadUser(ConnectionPool cp) throws SQLException {

        // An existing user has its group roles read; a missing user is inserted with primary group
        // 1 and the role 1 in group 1.
        ManagedConnection connection = null;
        try {
            connection = cp.getConnection();
            @SuppressWarnings({"JDBCPrepareStatementWithNonConstantString"})
            StatementWrapper stmnt = connection.prepareStatement("SELECT id, primary_group_id FROM g_user WHERE username = ?");
            stmnt.setParameter(1, username);
            ResultSet result = stmnt.executeQuery();
            if(result.next()) {
                userId = result.getInt("id");
                primaryGroupId = result.getInt("primary_group_id");
                if(result.next()) {
                    logger.warning("More than one user with username: " + username);
                }
                result.close();
                // userId comes from the database as an int, so concatenating it into the query is
                // limited to digits.
                result = connection.executeQuery("SELECT g_group_id, g_role_id FROM g_user_group_role WHERE g_user_id = " + userId);
                while(result.next()) {
                    groupRoles.put(result.getInt("g_group_id"), result.getInt("g_role_id"));
                }
                result.close();
                return;
            }
            result.close();
            StatementWrapper insertStmnt = connection.prepareStatement("INSERT INTO g_user(id, primary_group_id, username) VALUES (?,?,?)");
            // The id is taken from the pool's id sequence before the insert; a failed insert
            // leaves a gap.
            userId = cp.getNextId("g_user");
            primaryGroupId = 1;

            insertStmnt.setParameter(1, userId);
            insertStmnt.setParameter(2, primaryGroupId);
            insertStmnt.setParameter(3, username);
            insertStmnt.executeUpdate();

            // Column order is assumed to be user, group, role, as no columns are named.
            insertStmnt = connection.prepareStatement("INSERT INTO g_user_group_role VALUES(?,?,?)");
            insertStmnt.setParameter(1, userId);
            insertStmnt.setParameter(2, 1); // public group
            insertStmnt.setParameter(3, 1); // global user role
            insertStmnt.executeUpdate();
            setGroupRole(1, 1);
        } finally {
            // Marked loaded even on failure so waiting threads are released; fields may then keep
            // defaults.
            loaded.set(true);
            cp.releaseConnection(connection);
        }
}

    /**
     * @return true if the data for this user has been loaded from the g_user table
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isLoaded() {
        return loaded.get();
    }

    /**
     * Blocks until the data for this user has been loaded from the g_user table
     */
    public void waitUntilLoaded() {
        // Polls every 100 ms and never times out; waits forever if loadUser is never called.
        while(!isLoaded()) {
            ThreadUtilities.sleep(100);
        }
    }

    @SuppressWarnings("JDBCPrepareStatementWithNonConstantString")
    private static int findDocumentId(ManagedConnection connection, String urn) throws SQLException {
        StatementWrapper stmnt = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        stmnt.setParameter(1, urn);
        ResultSet rs = stmnt.executeQuery();
        if(!rs.next()) {
            rs.close();
            return -1;
        }
        int result = rs.getInt("id");
        rs.close();
        return result;
    }

    /**
     * Updates the unread status of the specified document
     *
     * @param connection connection to use when updating
     * @param doc  document to update
     * @throws SQLException               if there is an error updating the read status
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *                                    if the document does not exist in the annotated_document table
     */
    @SuppressWarnings("JDBCPrepareStatementWithNonConstantString")
    public void updateReadStatus(ManagedConnection connection, AnnotatedPluginDocument doc) throws SQLException, DatabaseServiceException {


        // A missing document is reported as an error instead of being left unread.
        int docId = findDocumentId(connection, doc.getURN().toString());
        if(docId == -1) {
            throw new DatabaseServiceException("Tried to save " + doc.getName() + ", but it does not exist in " +
                    "the database", false);
        }
        // A row in document_read means the user has read the document; absence means unread.
        StatementWrapper stmnt = connection.prepareStatement("SELECT * FROM document_read WHERE annotated_document_id = ? AND g_user_id = ?");
        stmnt.setParameter(1, docId);
        stmnt.setParameter(2, userId);
        ResultSet result = stmnt.executeQuery();
        boolean existingEntry = result.next();
        result.close();

        if(doc.isUnread()) {
            if(existingEntry) {
                // doc previously read
                stmnt = connection.prepareStatement("DELETE FROM document_read WHERE g_user_id = ? AND annotated_document_id = ?");
                stmnt.setParameter(1, userId);
                stmnt.setParameter(2, docId);
                stmnt.executeUpdate();
            }
            // else do nothing because unread status initiated by default
        } else { // doc read
            if(!existingEntry) {
                // create read status
                stmnt = connection.prepareStatement("INSERT INTO document_read VALUES(?,?)");
                stmnt.setParameter(1, userId);
                stmnt.setParameter(2, docId);
                stmnt.executeUpdate();
            }
            // else do nothing because already marked as read
        }
    }

}
