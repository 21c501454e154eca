/*
 * Maps four access levels to and from lists of cloud Permission values, and exposes each level as
 * an option value for a chooser. toCloudPermissions builds a cumulative list, so higher levels
 * include all lower permissions. fromCloudPermissions reverses this by picking the highest
 * permission present, so converting a level and back returns the same level. A static list of
 * option values is built once when the class loads.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.nucleus.rest.model.Permission;

import java.util.ArrayList;
import java.util.List;

public enum GeneiousPermission {

    NO_ACCESS("No access", "Cannot find or view"),
    READ_ONLY("Read only", "Can find and view"),
    READ_WRITE("Read/write", "Can view and edit"),
    FULL_ACCESS("Full access", "Can view, edit and manage sharing");

    private String name;
    private String description;

    GeneiousPermission(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns a new list on each call; NO_ACCESS matches no branch and yields an empty list.
     */
    public List<Permission> toCloudPermissions() {
        List<Permission> res = new ArrayList<Permission>();
        if (this == READ_ONLY) {
            res.add(Permission.READ);
        }
        else if (this == READ_WRITE) {
            res.add(Permission.READ);
            res.add(Permission.WRITE);
        }
        else if (this == FULL_ACCESS) {
            res.add(Permission.READ);
            res.add(Permission.WRITE);
            res.add(Permission.FULL);
        }
        return res;
    }

    /**
     * Checks from strongest to weakest, so a mixed list resolves to the highest level: [READ,
     * FULL] gives FULL_ACCESS, and an empty list gives NO_ACCESS. A null list throws on the first
     * contains call.
     */
    public static GeneiousPermission fromCloudPermissions(List<Permission> pls) {
        if (pls.contains(Permission.FULL)) {
            return FULL_ACCESS;
        }
        else if (pls.contains(Permission.WRITE)) {
            return READ_WRITE;
        }
        else if (pls.contains(Permission.READ)) {
            return READ_ONLY;
        }
        return NO_ACCESS;
    }

    /**
     * Filled by the static block below in declaration order, so the options run from NO_ACCESS to
     * FULL_ACCESS.
     */
    static final List<Options.OptionValue> allOptionValues = new ArrayList<Options.OptionValue>();

    static {
        for (GeneiousPermission permission : values()) {
            allOptionValues.add(permission.toOptionValue());
        }
    }

    /**
     * Returns the shared list itself, so a change by one caller is seen by every later caller.
     */
    public static List<Options.OptionValue> allOptionValues() {
        return allOptionValues;
    }

    /**
     * The option key is the constant's toString, and the label and description come from the
     * constructor.
     */
    public Options.OptionValue toOptionValue() {
        return new Options.OptionValue(toString(), name, description);
    }
}
