/*
 * Dialog options for editing a user. They hold a combo box for the user's primary group, chosen
 * from the given groups, and a role editor that shows the current roles with rows only for the
 * selectable groups. When the current primary group is not in the list, a disabled placeholder is
 * shown.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.FolderAccessInfo;

import java.util.ArrayList;
import java.util.List;

class EditUserOptions extends Options {
    /**
     * Read by EditUserAction after the dialog to get the id of the new primary group.
     */
    ComboBoxOption<GroupOptionValue> primaryGroup;
    /**
     * Value maps each group to its role. A group the user has no role in is absent from the map.
     */
    RoleAssigningOption<Group> roles;

    public EditUserOptions(FolderAccessInfo currentDetails, List<Group> allGroups, List<Group> selectableGroups) {
        List<GroupOptionValue> groupOptionValues = new ArrayList<>();

        GroupOptionValue currentValue = null;
        for (Group group : allGroups) {
            GroupOptionValue groupOptionValue = new GroupOptionValue(group);
            // The user's primary group is identified by matching the group id against folderId.
            if (group.id == currentDetails.folderId) {
                currentValue = groupOptionValue;
            }
            groupOptionValues.add(groupOptionValue);
        }
        boolean enabled = true;
        if (currentValue == null) { //the current primary group is not among the available groups
            // The placeholder keeps the real id but is not added to the choices. The combo box is
            // disabled so the unknown group can't be changed to another one.
            currentValue = new GroupOptionValue(new Group("Unknown", currentDetails.folderId));
            enabled = false;
        }
        primaryGroup = addComboBoxOption("primaryGroup", "Primary Group:", groupOptionValues, currentValue);
        primaryGroup.setEnabled(enabled);
        addLabel(" ");
        addDivider("Roles");
        // When selectableGroups is empty, as when a user edits themselves, existing roles are
        // shown but no group can be added.
        roles = addCustomOption(new RoleAssigningOption<>("roles", "", currentDetails.rolesByGroup, selectableGroups, true));
        setHorizontallyCompact(true);
    }
}
