/*
 * Immutable key pairing an Identifier built from a name with a per-user flag; equals and hashCode
 * combine both, so one name with different flags yields two distinct keys.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.plugins.cloud.primitives.Identifier;

import java.util.Objects;

public final class ElementKey {
    private final Identifier name;
    private final boolean perUser;

    public ElementKey(String name, boolean perUser) {
        this.name = new Identifier(name);
        this.perUser = perUser;
    }

    public String getName() {
        return name.getName();
    }

    public Identifier getNameToken() {
        return name;
    }

    public boolean isPerUser() {
        return perUser;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, perUser);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementKey)) {
            return false;
        }
        ElementKey other = (ElementKey) obj;
        return Objects.equals(name, other.name) && (perUser == other.perUser);
    }

    @Override
    public String toString() {
        // Wraps the name and flag in double quotes, e.g. name abc with perUser true gives "abc
        // (perUser=true)" with the quotes included.
        return '"' + getName() + " (perUser=" + perUser + ")\"";
    }
}
