/*
 * Wraps a REST principal and adds a display name, description and visibility. Equality and hash
 * code depend only on the principal's id and type. As a result, two instances with different names
 * are equal and collapse into one key, for example in a permission map.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.nucleus.rest.model.Principal;

import java.util.Objects;
import java.util.UUID;

/**
 * Based on a {@link Principal}, additionally keeping its name, description
 * and visibility. Equality is by principal id and type.
 */
public class ExtendedPrincipal {

    private final Principal principal;
    public final String name;
    public final String description;
    public final boolean visible;

    public ExtendedPrincipal(Principal principal, String name, String description, boolean visible) {
        this.principal = principal;
        this.name = name;
        this.description = description;
        this.visible = visible;
    }

    /**
     * Builds a new principal with an empty description, visible set to true.
     */
    public static ExtendedPrincipal of(UUID id, Principal.PrincipalTypeEnum type, String name) {
        Principal newPrincipal = new Principal();
        newPrincipal.setPrincipalID(id);
        newPrincipal.setPrincipalType(type);
        // TODO Does/should anything depend on description or visibility.
        return new ExtendedPrincipal(newPrincipal, name, "", true);
    }

    @Override
    public String toString() {
        // Shows only id and type, not name.
        return "ExtendedPrincipal{" +
                "id=" + principal.getPrincipalID() +
                ", principalType=" + principal.getPrincipalType() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance is never equal to one of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        ExtendedPrincipal that = (ExtendedPrincipal) o;
        return Objects.equals(getId(), that.getId()) &&
                getType() == that.getType();
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal instances hash alike.
        return Objects.hash(getId(), getType());
    }

    public UUID getId() {
        return principal.getPrincipalID();
    }

    public Principal.PrincipalTypeEnum getType() {
        return principal.getPrincipalType();
    }
}
