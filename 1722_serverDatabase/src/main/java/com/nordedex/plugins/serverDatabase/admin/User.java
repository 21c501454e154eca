/*
 * Users are named entities whose negative ids are reserved, as for the internal user with id -2.
 */
package com.nordedex.plugins.serverDatabase.admin;

public class User extends AdminEntity {
    public User(String name, int id) {
        super(name, id);
    }

    public static final User INTERNAL_USER = new User("GeneiousServerUserForInternalUseOnly", -2);

    public static boolean isReservedId(int id) {
        return id < 0;
    }

    public boolean isReserved() {
        return isReservedId(id);
    }
}
