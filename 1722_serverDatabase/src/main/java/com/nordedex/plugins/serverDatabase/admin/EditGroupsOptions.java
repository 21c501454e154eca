/*
 * Dialog options for a group's roles: a heading label naming the group and one role-assignment
 * control. getRoles returns the edited user-to-role map.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;

import java.util.Map;
import java.util.Set;

class EditGroupsOptions extends Options {

    /**
     * Holds the current roles and the candidate users. Its value is what getRoles returns after
     * the dialog.
     */
    private RoleAssigningOption<User> roleOption;

    @SuppressWarnings({"TypeMayBeWeakened"})
    public EditGroupsOptions(Group group, Map<User, Role> currentRoles, Set<User> allUsers) {
        super(ServerDatabasePlugin.class);

        addLabel("Current Roles for Group \"" + group.name + "\"");
        roleOption = addCustomOption(new RoleAssigningOption<>("role", "", currentRoles, allUsers, false));
        setHorizontallyCompact(true);
    }

    Map<User, Role> getRoles() {
        return roleOption.getValue();
    }
}
