package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when tables expected by a schema version are missing from the database.
 */
class UnknownSchemaVersionException extends IllegalStateException {
    final List<String> namesOfMissingTables;

    UnknownSchemaVersionException(List<String> namesOfMissingTables) {
        super("Unknown schema: Tables " + StringUtilities.humanJoin(namesOfMissingTables) + " are missing from the database.");
        // The list is wrapped rather than copied, so later changes by the caller show through it.
        this.namesOfMissingTables = Collections.unmodifiableList(namesOfMissingTables);
    }
}
