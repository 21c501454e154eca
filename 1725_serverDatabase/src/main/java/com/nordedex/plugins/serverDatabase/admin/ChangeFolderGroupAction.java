/*
 * Admin action that moves a folder to another group, optionally including its subfolders. It
 * fetches the groups visible to the user and shows a combo preselected with the folder's current
 * group, plus a subfolders checkbox, waiting on the Swing thread for the answer. While holding the
 * update monitor's lock, it then sends the change to the database and receives a timestamp map
 * keyed by folder id. Finally it walks the local service tree and updates every node that has an
 * entry in that map.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.DatabaseService2;
import com.nordedex.plugins.serverDatabase.ServerDatabaseInfo;
import com.nordedex.plugins.serverDatabase.DatabaseUpdateMonitor;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class ChangeFolderGroupAction extends GeneiousAdminAction {

    private int folderId;
    private String folderName;
    private int groupId;
    /**
     * Root of the local service subtree for this folder; applyTimestamps starts its walk here.
     */
    private final ServerDatabaseInfo service;
    /**
     * Shared lock object and timestamp store; updates to it happen while holding its own monitor.
     */
    private final DatabaseUpdateMonitor monitor;

    ChangeFolderGroupAction(ServerDatabaseInfo service, DatabaseService2 utilities, DatabaseUpdateMonitor monitor,
                            int userId, int folderId, String folderName, int groupId, double rank) {
        super("Change Group of Folder...", utilities, userId, true, rank);
        this.utilities = utilities;
        this.userId = userId;
        this.folderId = folderId;
        this.folderName = folderName;
        this.groupId = groupId;
        this.monitor = monitor;
        this.service = service;
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        ProgressFrame progress = new ProgressFrame("Change Group of Folder", "Fetching groups from database");
        final List<SpecialGroup> groups = new ArrayList<SpecialGroup>();
        progress.setIndeterminateProgress();
        try {
            groups.addAll(utilities.getUsers(userId));
            // The progress frame is closed on both paths, and a failed fetch reports the error and
            // ends the action without showing the dialog.
            progress.setComplete();
        } catch (DatabaseServiceException e) {
            ErrorReporter.reportError("Could not obtain list of groups from database", e);
            progress.setComplete();
            return;
        }
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        final Options options = new Options(ServerDatabasePlugin.class);
        // Keyed by group id so the folder's current group can be found; currentValue is null if
        // that id is not among the fetched groups.
        Map<Integer, GroupOptionValue> optionValues = new HashMap<Integer, GroupOptionValue>(groups.size());
        for(SpecialGroup group : groups) {
            optionValues.put(group.id, new GroupOptionValue(group));
        }
        GroupOptionValue currentValue = optionValues.get(groupId);
        final Options.ComboBoxOption<GroupOptionValue> groupOption = options.addComboBoxOption("group", "Group:",
                new ArrayList<GroupOptionValue>(optionValues.values()), currentValue);
        final Options.BooleanOption subfoldersOption = options.addBooleanOption("subfolders", "Apply to subfolders", true);

        try {
            // invokeAndWait blocks this thread until the dialog closes, and the AtomicBoolean
            // carries the answer back; on interruption or a dialog exception it stays false, so no
            // change is made.
            ThreadUtilities.invokeAndWait(new Runnable(){
                @Override
                public void run() {
                    confirmed.set(Dialogs.showOptionsDialog(options, "Change Folder Group", false));
                }
            });
        } catch (InterruptedException e) {
            ErrorReporter.reportError("Operation Interrupted", e);
        } catch (InvocationTargetException e) {
            ErrorReporter.reportException(e);
        }

        if(confirmed.get()) {
            ProgressFrame p = new ProgressFrame("Setting group", "Setting group for " + this.folderName);
            p.setIndeterminateProgress();
            try {
                // The database update and the local timestamp updates run under the monitor's
                // lock, so other code synchronizing on the same monitor sees them as one step.
                synchronized (monitor) {
                    // This local shadows the groupId field: it is the newly chosen group, not the
                    // folder's original one.
                    int groupId = groupOption.getValue().group.id;
                    Map<Integer, Timestamp> timestamps = utilities.getDocumentTimestamps(this.userId, this.folderId,
                            groupId, subfoldersOption.getValue());
                    // The returned map's keys are matched against each service's getFolderId(), so
                    // it is treated as keyed by folder id.
                    applyTimestamps(service, groupId, timestamps);
                }
            } catch (DatabaseServiceException e) {
                ErrorReporter.reportError(e.getMessage(), e);
            }
            p.setComplete();
        }
    }

    /**
     * Recursive walk in which a node is updated only if its folder id has a timestamp, and its
     * children are visited only then, so a branch stops at the first folder missing from the map;
     * children that are not ServerDatabaseInfo are skipped.
     */
    private void applyTimestamps(ServerDatabaseInfo service, int groupId, Map<Integer, Timestamp> timestamps) {
        Timestamp timestamp = timestamps.get(service.getFolderId());
        if(timestamp != null ) {
            service.setFolderId(groupId);
            monitor.setTimestamp(this.folderId, timestamp);
            for(GeneiousService child : service.getServices()) {
                if(!(child instanceof ServerDatabaseInfo)) {
                    continue;
                }
                applyTimestamps((ServerDatabaseInfo)child, groupId, timestamps);
            }
        }
    }
}
