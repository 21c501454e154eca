/*
 * Base class for users and groups: a fixed name and integer id pair with equality, hashing and two
 * comparators, so entities can serve as map keys and be sorted in admin tables. Two entities are
 * equal only when their runtime class, id and name all match, so a User and a Group with the same
 * name and id stay separate keys.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.Comparator;

/**
 * A user or a group, identified by name and id.
 */
public abstract class AdminEntity {
    public final String name;
    public final int id;

    public AdminEntity(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        // A null or whitespace-only name shows as a placeholder, so a table cell is never blank.
        return name == null || name.trim().length() == 0 ? "--blank--" : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdminEntity that = (AdminEntity) o;

        if (id != that.id) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (name != null ? name.hashCode() : 0);
        result = 31 * result + id;
        return result;
    }

    static Comparator<AdminEntity> idComparator() {
        return new Comparator<AdminEntity>() {
            public int compare(AdminEntity a1, AdminEntity a2) {
                return a1.id - a2.id;
            }
        };
    }

    static Comparator<AdminEntity> nameComparator() {
        return new Comparator<AdminEntity>() {
            public int compare(AdminEntity a1, AdminEntity a2) {
                // Sorts by String.compareTo, so the order is case-sensitive and both names must be
                // non-null.
                return a1.name.compareTo(a2.name);
            }
        };
    }
}
