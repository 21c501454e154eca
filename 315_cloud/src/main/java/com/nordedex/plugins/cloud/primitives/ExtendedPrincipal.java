/*
 * Wraps a principal's permission record together with a display name, a description label and an
 * enabled flag. Identity lives in the permissions object. Equality, hashing and toString read only
 * its principal id and type, so two instances with different names or flags are equal when the id
 * and type match. create builds a new permissions object for the given id and type, with an empty
 * label and enabled set to true.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;

import java.util.Objects;
import java.util.UUID;

public class ExtendedPrincipal{
    private final PrincipalPermissions permissions;
    public final String principalName;
    public final String label;
    public final boolean enabled;

    public ExtendedPrincipal(PrincipalPermissions userPermissions, String name, String description, boolean enabled) {

        this.permissions = userPermissions;
        this.principalName = name;
        this.label = description;
        this.enabled = enabled;
    }

    public static ExtendedPrincipal create(UUID principalId, PrincipalType type, String name) {
        PrincipalPermissions permissions = new PrincipalPermissions();
        permissions.setPrincipalID(principalId);
        permissions.setPrincipalType(type);
        ExtendedPrincipal extendedPrincipal = new ExtendedPrincipal(permissions, name, "", true);
        return extendedPrincipal;
    }

    @Override
    public String toString() {
        return "ExtendedPrincipal{" +
                "id=" + permissions.getPrincipalID() +
                ", principalType=" + permissions.getPrincipalType() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtendedPrincipal that = (ExtendedPrincipal) o;
        // Both the id and the type are read through permissions, so a null permissions object
        // makes these getters throw NullPointerException.
        return Objects.equals(getPrincipalId(), that.getPrincipalId()) && getPrincipalType() == that.getPrincipalType();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPrincipalId(), getPrincipalType());
    }

    public UUID getPrincipalId(){
        return permissions.getPrincipalID();
    }

    public PrincipalType getPrincipalType(){
        return permissions.getPrincipalType();
    }
}
