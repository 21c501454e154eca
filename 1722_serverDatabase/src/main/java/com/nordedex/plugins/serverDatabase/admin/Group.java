/*
 * Groups have names that may not be null and integer ids split into ranges: negative ids are
 * reserved, and ids at or below -1000 are private groups. Each private group belongs to one user
 * through a reversible formula. Static helpers map user ids to private group ids and back, and
 * shared constants cover the everybody group, the internal group and a fallback private group.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class Group extends AdminEntity {

    public static final int PRIVATE_GROUP_ID = -128;
    private static final int PRIVATE_ID_BASE = -1000;
    private static final String PRIVATE_PREFIX = "Private:\t";

    public Group(@Nonnull String name, int id) {
        super(name, id);
        if (name == null) {
            throw new IllegalArgumentException("Attempted to set Group name to null");
        }
    }

    public static final Group USER_PRIVATE = new Group("User\tPrivate", PRIVATE_GROUP_ID);

    public Group(User user) {
        this(PRIVATE_PREFIX + user.name, privateGroupIdForUser(user.id));
    }

    static List<Integer> toIdList(List<Group> groups) {
        List<Integer> result = new ArrayList<Integer>();
        for (AdminEntity g : groups) {
            result.add(g.id);
        }
        return result;
    }

    public boolean isPrivate() {
        return isPrivateId(id);
    }

    public boolean isReserved() {
        return isReservedId(id);
    }

    public static boolean isReservedId(int id) {
        return id < 0;
    }

    public static boolean isPrivateId(int id) {
        // Private ids are a subset of reserved ids, because every id at or below -1000 is also
        // negative.
        return id <= PRIVATE_ID_BASE;
    }

    /**
     * Example: user 5 maps to -1000 - 5 = -1005. Any negative user id maps to the shared id -128,
     * which is reserved but not private.
     */
    public static int privateGroupIdForUser(int userId) {
        if (userId < 0) {
            return PRIVATE_GROUP_ID;
        } else {
            return PRIVATE_ID_BASE - userId;
        }
    }

    /**
     * This reverses privateGroupIdForUser: -1005 gives 5, while an id above -1000, such as -128,
     * gives -128.
     */
    public static int userIdForPrivateId(int privateGroupId) {
        if (isPrivateId(privateGroupId)) {
            return PRIVATE_ID_BASE - privateGroupId;
        } else {
            return PRIVATE_GROUP_ID;
        }
    }

    public static final Group EVERYBODY = new Group("Everybody", 1);
    public static final Group INTERNAL_GROUP = new Group("Private Group for Internal Geneious Server Use", -1);
}
