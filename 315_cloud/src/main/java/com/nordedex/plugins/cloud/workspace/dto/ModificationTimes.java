/*
 * Wraps a map from string keys to modification times. The map is stored as given, with no copy or
 * null check.
 */
package com.nordedex.plugins.cloud.workspace.dto;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * Holds modification times keyed by string.
 */
public class ModificationTimes {

    public final Map<String, OffsetDateTime> modificationTimes;

    public ModificationTimes(Map<String, OffsetDateTime> modificationTimes) {
        this.modificationTimes = modificationTimes;
    }
}
