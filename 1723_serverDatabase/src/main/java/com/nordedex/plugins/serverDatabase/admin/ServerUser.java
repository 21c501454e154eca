/*
 * A Principal for a user account with an optional primary group id; negative ids mark internal
 * principals such as INTERNAL_USER.
 */
package com.nordedex.plugins.serverDatabase.admin;

public class ServerUser extends Principal {
    private final int primaryGroupId;

    public ServerUser(String userName, int id) {
        super(userName, id);
        // -128 marks the group id as unset, so getPrimaryGroupId throws for users built with this
        // constructor.
        primaryGroupId = -128;
    }

    public ServerUser(String userName, int id, int primaryGroupId) {
        super(userName, id);
        this.primaryGroupId = primaryGroupId;
    }

    //Dummy user representing the server, for internal use only
    public static final ServerUser INTERNAL_USER = new ServerUser("GeneiousServerUserForInternalUseOnly", -2);

    public static boolean isInternalId(int id) {
        // Any negative id counts, e.g. INTERNAL_USER's -2.
        return id < 0;
    }

    public boolean isInternal() {
        return isInternalId(id);
    }

    public int getPrimaryGroupId() {
        if(primaryGroupId == -128) {
            throw new IllegalStateException("Primary group id is not initialized");
        }
        return primaryGroupId;
    }
}
