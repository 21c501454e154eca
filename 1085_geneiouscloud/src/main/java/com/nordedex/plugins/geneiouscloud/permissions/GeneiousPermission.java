/*
 * Maps four cumulative sharing levels to lists of cloud Permission flags and back, and offers each
 * level as an option value for a choice in the UI. toCloudPermissions expands a level into every
 * flag it includes, and fromCloudPermissions picks the level of the strongest flag present, so
 * converting a level out and back yields the same level.
 */
package com.nordedex.plugins.geneiouscloud.permissions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.nucleus.rest.model.Permission;

import java.util.ArrayList;
import java.util.List;

public enum GeneiousPermission {

    NO_ACCESS("No access", "Cannot find or view"),
    READ_ONLY("Read only", "Can find and view"),
    READ_WRITE("Read/write", "Can view and edit"),
    FULL_ACCESS("Full access", "Can view, edit and manage sharing");

    /**
     * Filled once by the static block in declaration order, NO_ACCESS first; allOptionValues()
     * returns this same list, not a copy.
     */
    static final List<Options.OptionValue> allOptionValues = new ArrayList<>();
    static {
        for(GeneiousPermission permission : GeneiousPermission.values()) {
            allOptionValues.add(permission.toOptionValue());
        }
    }

    private String name;
    private String description;

    GeneiousPermission(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public List<Permission> toCloudPermissions() {
        // NO_ACCESS matches no branch and yields an empty list.
        List<Permission> res = new ArrayList<>();
        if(this == READ_ONLY) {
            res.add(Permission.READ);
        } else if (this == READ_WRITE) {
            res.add(Permission.READ);
            res.add(Permission.WRITE);
        } else if(this == FULL_ACCESS) {
            res.add(Permission.READ);
            res.add(Permission.WRITE);
            res.add(Permission.FULL);
        }
        return res;
    }

    public static GeneiousPermission fromCloudPermissions(List<Permission> pls) {
        // Checks the strongest flag first: e.g. [READ, FULL] gives FULL_ACCESS even without WRITE,
        // and an empty list gives NO_ACCESS.
        if (pls.contains(Permission.FULL)) {
            return FULL_ACCESS;
        } else if (pls.contains(Permission.WRITE)) {
            return READ_WRITE;
        } else if (pls.contains(Permission.READ)) {
            return READ_ONLY;
        }
        return NO_ACCESS;
    }


    public static List<Options.OptionValue> allOptionValues() {
        return allOptionValues;
    }

    public Options.OptionValue toOptionValue() {
        // The constant's name, e.g. "READ_WRITE", is the option key, and the label and description
        // are display text.
        return new Options.OptionValue(toString(), name, description);
    }
}
