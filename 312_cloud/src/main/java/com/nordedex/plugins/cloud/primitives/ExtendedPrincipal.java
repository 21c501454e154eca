/*
 * Wraps a REST Principal, which supplies the id and type, together with a name, a description and
 * an active flag. Identity comes only from the principal's id and type: equals, hashCode and
 * toString ignore name, description and active. create builds a new Principal from a UUID and a
 * PrincipalType, and toPrincipalType converts back.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.nucleus.rest.model.Principal;
import com.nordedex.nucleus.rest.model.PrincipalType;

import java.util.Objects;
import java.util.UUID;

public class ExtendedPrincipal {

    /**
     * Private, so callers see the id and type only through the getters below.
     */
    private final Principal principal;
    public final String name;

    public final String description;

    public final boolean active;

    public ExtendedPrincipal(Principal principal, String name, String description, boolean active) {
        this.principal = principal;
        this.name = name;
        this.description = description;
        this.active = active;
    }

    public static ExtendedPrincipal create(UUID principalId, PrincipalType type, String name) {
        final Principal principal = new Principal();
        principal.setPrincipalID(principalId);
        // The two enum types are bridged through their shared value, and the same conversion runs
        // in reverse in toPrincipalType.
        principal.setPrincipalType(Principal.PrincipalTypeEnum.fromValue(type.getValue()));
        // Principals made here start with an empty description and are active.
        return new ExtendedPrincipal(principal, name, "", true);
    }

    @Override
    public String toString() {
        return "ExtendedPrincipal{" +
                "id=" + principal.getPrincipalID() +
                ", principalType=" + principal.getPrincipalType() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtendedPrincipal that = (ExtendedPrincipal) o;
        // The principal type is an enum, so == compares it correctly.
        return Objects.equals(getPrincipalId(), that.getPrincipalId()) &&
                getPrincipalType() == that.getPrincipalType();
    }

    @Override
    public int hashCode() {

        return Objects.hash(getPrincipalId(), getPrincipalType());
    }

    public UUID getPrincipalId() {
        return principal.getPrincipalID();
    }

    public Principal.PrincipalTypeEnum getPrincipalType() {
        return principal.getPrincipalType();
    }

    public PrincipalType toPrincipalType() {
        return PrincipalType.fromValue(principal.getPrincipalType().getValue());
    }
}
