/*
 * Selection options over users. Both constructors hand their lists to the generic base, and the
 * factory method supplies the user-typed list option the base uses, named "list" with an empty
 * label.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.Collections;
import java.util.List;

class UserSelectionOptions extends ListSelectionOptions<User> {
    public UserSelectionOptions(String label, List<User> available, boolean multiSelection) {
        super(label, available, multiSelection);
    }

    public UserSelectionOptions(String label, List<User> defaultSelection, List<User> available, boolean multiSelection) {
        super(label, defaultSelection, available, multiSelection);
    }

    @Override
    ListOption<User> createListOption(List<User> defaultValues, List<User> possibleValues, boolean multiSelection) {
        return new UserListOption("list", "", Collections.<User>emptyList(), possibleValues, multiSelection);
    }
}
