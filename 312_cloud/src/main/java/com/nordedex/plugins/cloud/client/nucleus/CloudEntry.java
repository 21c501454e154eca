/*
 * Holds an entry's UUID, active flag, name and description in final package-private fields set
 * once by the constructor.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import java.util.UUID;

public class CloudEntry {
    final UUID id;
    final boolean active;
    final String name;
    final String description;

    CloudEntry(UUID id, boolean active, String name, String description) {
        this.id = id;
        this.active = active;
        this.name = name;
        this.description = description;
    }
}
