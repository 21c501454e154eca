/*
 * Ties the generic list option to users by building each value as a User from its id and display
 * text.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.List;

class UserListOption extends ListOption<User> {
    protected UserListOption(String name, String label, List<User> defaultValue, List<User> possibleValues, boolean multiSelection) {
        super(name, label, defaultValue, possibleValues, multiSelection);
    }

    @Override
    User createValue(int id, String displayValue) {
        return new User(displayValue, id);
    }
}
