/*
 * A list option over groups. Each entry is made as a Group from its id and name.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.List;

import javax.annotation.Nonnull;

class GroupListOption extends ListOption<Group> {
    protected GroupListOption(String name, String label, List<Group> value, List<Group> values, boolean multiSelect) {
        super(name, label, value, values, multiSelect);
    }

    @Override
    Group createGroup(int id, @Nonnull String name) {
        return new Group(name, id);
    }
}
