/*
 * Lets a user change which group can access a shared database folder, optionally including its
 * subfolders. performAdminAction first loads the groups visible to the user and builds a form of
 * public groups and of private groups the user belongs to. It shows the form through
 * ThreadUtilities.invokeAndWait, warns if users of the current groups would lose access, then asks
 * the server to set the group while holding the DatabaseTree lock. The timestamps the server
 * returns drive applyTimestamps, which updates the in-memory folder nodes. The connection pool in
 * utilities and userId are inherited fields set in the constructor.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.DatabaseTree;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.ServerDatabaseBackend;
import com.nordedex.plugins.serverDatabase.ServerFolderNode;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class ChangeFolderGroupAction extends GeneiousAdminAction {

    private int folderId;
    private String folderName;
    /**
     * Starts as the folder's current group and decides the initial selection; performAdminAction
     * uses a local groupId for the new group.
     */
    private int groupId;
    private final ServerFolderNode service;
    private final DatabaseTree monitor;
    private final ServerDatabaseBackend accessor;

    /**
     * index is the popup sort key. The superclass also receives the pool and userId, which are
     * assigned again here.
     */
    ChangeFolderGroupAction(ServerFolderNode node, ServerDatabaseBackend accessor, DatabaseTree monitor, int userId, int folderId, String folderName, int currentGroup, double index) {
        super("Change Group of Folder...", accessor.getConnectionPool(), userId, true, index);
        this.accessor = accessor;
        this.utilities = accessor.getConnectionPool();
        this.userId = userId;
        this.folderId = folderId;
        this.folderName = folderName;
        this.groupId = currentGroup;
        this.monitor = monitor;
        this.service = node;
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        // If loading groups fails, the error is reported and the action ends with nothing changed.
        final ProgressFrame progressFrame = new ProgressFrame("Change Group of Folder", "Fetching groups from database");
        List<Group> dbGroups = new ArrayList<Group>();
        progressFrame.setIndeterminateProgress();
        try {
            dbGroups.addAll(utilities.getGroups(userId, accessor.isAddRemoveGroupsEnabled()));
            progressFrame.setComplete();
        } catch (DatabaseServiceException e) {
            ErrorUtilities.a("Could not obtain list of groups from database", e);
            progressFrame.setComplete();
            return;
        }

        final AtomicBoolean ok = new AtomicBoolean(false);
        Options options = new Options(ServerDatabasePlugin.class);
        options.addLabel("Set who can access this folder: ", false, true);
        final Map<Integer, GroupOptionValue> privateGroups = new LinkedHashMap<Integer, GroupOptionValue>();
        final Map<Integer, GroupOptionValue> publicGroups = new LinkedHashMap<Integer, GroupOptionValue>();
        GroupOptionValue initialValue = null;
        for (Group group : dbGroups) {
            // Groups with an empty name are left out of both lists.
            if(group.name.isEmpty()) {
                continue;
            }
            GroupOptionValue value = new GroupOptionValue(group);
            // The current group is matched by id before the public/private split. So it can match
            // a private group the user is not a member of, which then appears in neither list.
            if(group.id == this.groupId) {
                initialValue = value;
            }
            if (!group.isPrivate()) {
                publicGroups.put(group.id, value);
            } else if(group.isMember()) {
                privateGroups.put(group.id, value);
            }
        }
        // With no selectable group at all, the action ends silently.
        if(publicGroups.isEmpty() && privateGroups.isEmpty()) {
            return;
        }

        List<GroupOptionValue> publicGroupList = new ArrayList<GroupOptionValue>(publicGroups.values());


        // Outside development builds, fall back to the first public group if the current one is missing
        if(initialValue == null) {
            if(!PrivateApiUtilities.isRunningFromADistribution()) {
                throw new IllegalStateException("Current group (id=" + groupId + ") not found in database");
            }
            initialValue = publicGroupList.get(0);
        }

        Options.ComboBoxOption<GroupOptionValue> groupOption;
        Options.ComboBoxOption<GroupOptionValue> privateGroupOption = null;
        Options.RadioOption<Options.OptionValue> groupOptionChoice = null;
        Options.OptionValue publicName = new Options.OptionValue("publicGroups", "All members of group: ");
        Options.OptionValue privateName = new Options.OptionValue("privateGroups", "Only: ");
        // One combo is used when only one kind of group exists. With both kinds, a radio picks
        // between the public and private combos, starting on private when the current id is a
        // private group id.
        if (privateGroups.isEmpty()) {
            groupOption = addGroupOption(options, "publicGroup", "Group: ", publicGroups.values(), initialValue);
        } else if (publicGroups.isEmpty()) {
            groupOption = addGroupOption(options, "privateGroups", "Group: ", privateGroups.values(), initialValue);
        }else {
            groupOption = addGroupOption(options, "publicGroup", "", publicGroups.values(), initialValue);
            privateGroupOption = addGroupOption(options, "privateGroups", "", privateGroups.values(), initialValue);
            Options.OptionValue[] optionValues = new Options.OptionValue[] {publicName, privateName};
            groupOptionChoice = options.addRadioOption("groupOption", "", optionValues, optionValues[Group.isPrivateGroupId(this.groupId) ? 1 : 0], Options.Alignment.VERTICAL_ALIGN);
            groupOptionChoice.addDependent(optionValues[0], groupOption, true);
            groupOptionChoice.addDependent(optionValues[1], privateGroupOption, true);
            groupOptionChoice.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);
        }
        Options.BooleanOption subfolders = options.addBooleanOption("subfolders", "Apply to subfolders", false);
        options.addLabel("<html><center><i><font color='gray'>Note: New subfolders will inherit the group of the parent folder when created.</font></i></html>", false, true);

        // If the dialog call is interrupted or fails, the error is reported and ok stays false, so
        // nothing is changed.
        try {
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    ok.set(Dialogs.showOptionsDialog(options, "Change Group of Folder", false));
                }
            });

        } catch (InterruptedException e) {
            ErrorUtilities.a("Operation Interrupted", e);
        } catch (InvocationTargetException e) {
            ErrorUtilities.a(e);
        }

        if (ok.get()) {
            final Group selectedGroup;
            // Without the radio, groupOption holds whichever single list was shown, including the
            // private-only case.
            if(groupOptionChoice != null && groupOptionChoice.getValue() != publicName) {
                selectedGroup = ((GroupOptionValue)privateGroupOption.getValue()).group;
            }
            else {
                selectedGroup = ((GroupOptionValue)groupOption.getValue()).group;
            }

            int groupId = selectedGroup.id;
            boolean includeSubfolders = (Boolean) subfolders.getValue();
            boolean needToWarnAboutLosingAccess = checkIfNeedToWarnAboutUsersLosingAccess(service, groupId, includeSubfolders);

            if(needToWarnAboutLosingAccess) {
                if(!Dialogs.showContinueCancelDialog("<b>Some people will lose access to folders.</b><br><br>You are changing the group of all subfolders to <i>" + selectedGroup.name + "</i> which will " +
                        "change the people that they are shared with.", "Change Group of Folder", null, Dialogs.DialogIcon.WARNING)) {
                    return;
                }
            }

            final ProgressFrame changeProgress = new ProgressFrame("Setting group", "Setting group for " + folderName);
            changeProgress.setIndeterminateProgress();
            try {
                // Holding the DatabaseTree lock keeps the server update and the node updates
                // together with respect to other code that synchronizes on monitor.
                synchronized (monitor) {
                    Map<Integer, Timestamp> timestamps = utilities.setFolderGroup(userId, folderId, folderName, groupId, (Boolean)subfolders.getValue());
                    applyTimestamps(service, groupId, timestamps);
                }
            } catch (DatabaseServiceException e) {
                ErrorUtilities.a(e.getMessage(), e);
            }
            changeProgress.setComplete();
        }
    }

    /**
     * Starts on initialValue only if it is in this list, otherwise on the first entry. Callers
     * pass only non-empty lists, since iterator().next() would throw on an empty one.
     */
    private Options.ComboBoxOption<GroupOptionValue> addGroupOption(Options options, String valueName, String label, Collection<GroupOptionValue> values, GroupOptionValue initialValue) {
        return options.addComboBoxOption(valueName, label, new ArrayList<GroupOptionValue>(values), values.contains(initialValue) ? initialValue : values.iterator().next());
    }

    /**
     * Merges the users of all groups into one set, ignoring roles; null or empty input gives an
     * empty set.
     */
    private Set<UserInfo> getUsers(Map<Group, Map<UserInfo, Role>> usersByGroup) {
        Set<UserInfo> groupUsers = new HashSet<UserInfo>();
        if(usersByGroup == null || usersByGroup.size() == 0) {
            return groupUsers;
        }
        
        for (Map<UserInfo, Role> userInfoRoleMap : usersByGroup.values()) {
            groupUsers.addAll(userInfoRoleMap.keySet());
        }
        return groupUsers;

    }

    // Applies the new group to every node that the server returned a timestamp for, descending into child folders
    private void applyTimestamps(ServerFolderNode node, int groupId, Map<Integer, Timestamp> timestamps) {
        // A node without a timestamp in the map stops the walk here, so its subfolders are left as
        // they are.
        Timestamp timestamp = timestamps.get(node.getId());
        if(timestamp == null) {
            return;
        }
        // The group id is stored through setParentId, the same field
        // checkIfNeedToWarnAboutUsersLosingAccess reads as a folder's group.
        node.setParentId(groupId);
        monitor.updateFolderTimestamp(folderId, timestamp);
        for (GeneiousService service : node.getServices()) {
            if(service instanceof ServerFolderNode) {
                applyTimestamps((ServerFolderNode)service, groupId, timestamps);
            }
        }
    }

    /**
     * Returns true when some user of a folder's current group is missing from the new group's
     * users. It checks the folder itself and, with recursive, only its direct child folders,
     * skipping any already in the new group. Example: current users {A, B} and new users {A} give
     * true; new users {A, B, C} give false.
     */
    private boolean checkIfNeedToWarnAboutUsersLosingAccess(final ServerFolderNode service, int newGroupId, boolean recursive) throws DatabaseServiceException {
        Map<Group, Map<UserInfo, Role>> usersByGroup = utilities.getUserRolesForGroups(Collections.singletonList(newGroupId));
        Set<UserInfo> groupUsers = getUsers(usersByGroup);
        int parentId = service.getParentId();
        if(parentId != newGroupId) {
            Set<UserInfo> usersWithParentAccess = getUsers(utilities.getUserRolesForGroups(Collections.singletonList(parentId)));
            if(!groupUsers.containsAll(usersWithParentAccess)) {
                return true;
            }
        }

        if(recursive) {
            for (GeneiousService subService : service.getServices()) {
                if(subService instanceof ServerFolderNode) {
                    int subParentId = ((ServerFolderNode)subService).getParentId();
                    if(subParentId == newGroupId) {
                        continue;
                    }
                    Set<UserInfo> usersWithParentAccess = getUsers(utilities.getUserRolesForGroups(Collections.singletonList(subParentId)));
                    if(!groupUsers.containsAll(usersWithParentAccess)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


}
