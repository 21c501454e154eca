/*
 * Runs on the worker thread started by the base action. It loads the groups the current user
 * administers, drops the everybody group and lets the user pick several groups. It then passes
 * their sort orders with userId to utilities.assignDocuments behind an indeterminate progress
 * frame.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.DatabaseService2;

import java.sql.SQLException;
import java.util.List;

/**
 * Action for Removing groups from the database.
 *
 */
class RemoveGroupAction extends GeneiousAdminAction {

    public RemoveGroupAction(DatabaseService2 utilities, int userId, boolean enabled, double sortOrder) {
        super("Remove Groups...", utilities, userId, enabled, sortOrder);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<SpecialGroup> groups = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();
        groups.remove(SpecialGroup.EVERYBODY); // This group cannot be removed.
        if(groups.isEmpty()) {
            // An empty list ends the action here; the base actionPerformed catches this exception
            // and reports its message.
            throw new DatabaseServiceException("There are no groups to remove", false);
        }
        List<SpecialGroup> chosenGroups = requestGroupSelection(groups, true);
        // A cancelled or invalid dialog yields an empty list, so nothing is sent.
        if(!chosenGroups.isEmpty()) {

            ProgressFrame progressFrame = new ProgressFrame("Removing Group", "Removing group...");
            progressFrame.setIndeterminateProgress();

            try {
                utilities.assignDocuments(userId, SpecialGroup.toSortOrderList(chosenGroups));
            } finally {
                progressFrame.setComplete();
            }
        }
    }
}
