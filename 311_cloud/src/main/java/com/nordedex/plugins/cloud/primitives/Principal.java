/*
 * Identity of a principal, with equality defined by id and principal type only.
 */
package com.nordedex.plugins.cloud.primitives;

import java.util.Objects;
import java.util.UUID;

/**
 * This class represents the nucleus principal. This can be an organisation, group or user.
 */
public class Principal {

    public final UUID id;
    public final String label;
    public final String hint;
    public final PrincipalType principalType;
    public final boolean active;

    /**
     * Nothing is validated; id may be null, which equals and hashCode accept through Objects.
     */
    public Principal(final UUID id, String label, String hint, PrincipalType type, boolean isActive) {
        this.id = id;
        this.label = label;
        this.hint = hint;
        this.principalType = type;
        this.active = isActive;
    }

    public enum PrincipalType {
        ORG,
        GROUP,
        USER
    }

    @Override
    public String toString() {
        return "Principal{" +
                "id=" + id +
                ", principalType=" + principalType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Principal principal = (Principal) o;
        // label, hint and active are ignored: a renamed or deactivated principal equals its
        // earlier form, while the same UUID as USER and as GROUP gives two unequal principals.
        return Objects.equals(id, principal.id) && principalType == principal.principalType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, principalType);
    }

}
