/*
 * An immutable value pairing a folder name with a per-user flag. equals and hashCode use both, so
 * the same name with different flags gives two distinct keys. toString quotes both parts: "Shared"
 * with true prints as "Shared (perUser=true)" with the quotes included.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.plugins.cloud.primitives.FolderName;

import java.util.Objects;

public final class PerUserName {
    private final FolderName name;
    private final boolean perUser;

    public PerUserName(String name, boolean isPerUser) {
        this.name = new FolderName(name);
        this.perUser = isPerUser;
    }

    public String getNameText() {
        return name.getText();
    }

    public FolderName getName() {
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
        if (!(obj instanceof PerUserName other)) {
            return false;
        }
        return Objects.equals(name, other.name) &&
              perUser == other.perUser;
    }

    @Override
    public String toString() {
        return "\"" + getNameText() + " (perUser=" + perUser + ")\"";
    }
}
