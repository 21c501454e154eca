package com.nordedex.plugins.cloud.primitives;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Represents an identifier by its name, with an optional alias. Equal to another identifier or a String with the same name.
 */
public final class Identifier {

    private final String name;
    private final String alias;

    public Identifier(String name) {
        this(name, null);
    }

    public Identifier(String name, String alias) {
        Preconditions.checkNotNull(name);
        this.name = name;
        // The alias plays no part in equality or hashing.
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getAlias() {
        return alias;
    }

    @Override
    public int hashCode() {
        // Uses the same hash as String, so an Identifier and a String with the same name hash
        // alike.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            // The symmetry is one-way: String.equals(identifier) is false, so do not mix both
            // kinds as keys in one collection.
            return name.equals(obj);
        } else if (obj instanceof Identifier) {
            return ((Identifier) obj).name.equals(name);
        }
        return false;
    }

    @Override
    public String toString() {
        return getName();
    }
}
