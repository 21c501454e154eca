/*
 * Defines the add-group dialog: a group name field and a role assignment for each user passed in,
 * both read back by AddGroupAction.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;

class AddGroupOptions extends Options {
    Options.StringOption nameOption = addStringOption("name", "Group Name:", "");
    RoleAssigningOption<User> rolesOption;
    public AddGroupOptions(List<User> usersAdministratedByUser) {
        super(AddGroupOptions.class);
        addLabel(" ");
        addDivider("User Roles for Group");
        // Starts with no roles assigned; AddGroupAction then adds the current user as ADMIN.
        rolesOption = addCustomOption(new RoleAssigningOption<User>("roles", "", Collections.<User, Role>emptyMap(), usersAdministratedByUser, false));
        setHorizontallyCompact(true);
    }
}
