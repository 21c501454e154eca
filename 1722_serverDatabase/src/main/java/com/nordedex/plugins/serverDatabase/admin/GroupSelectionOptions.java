/*
 * Selection options for choosing groups from a list. The single or multiple choice setting is
 * passed through to the GroupListOption it creates.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.Collections;
import java.util.List;

class GroupSelectionOptions extends ListSelectionOptions<Group> {
    public GroupSelectionOptions(String label, List<Group> values, boolean multiSelect) {
        super(label, values, multiSelect);
    }

    @Override
    ListOption<Group> createListOption(List<Group> defaultValue, List<Group> values, boolean multiSelect) {
        // The list is named "list" and starts with no group preselected, so the user must make a
        // choice before any selection exists.
        return new GroupListOption("list", "", Collections.<Group>emptyList(), values, multiSelect);
    }
}
