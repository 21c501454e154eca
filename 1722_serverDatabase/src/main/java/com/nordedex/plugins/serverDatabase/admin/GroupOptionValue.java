/*
 * An option value that wraps a Group and shows the group's name as both its identifier and its
 * label.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

public class GroupOptionValue extends Options.OptionValue {

    /**
     * Read back by code such as EditUserAction to get the id of the selected group.
     */
    Group group;

    public GroupOptionValue(Group group) {
        super(group.name, group.name);
        this.group = group;
    }
}
