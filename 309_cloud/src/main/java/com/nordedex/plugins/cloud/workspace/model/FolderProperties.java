/*
 * Wraps a string-to-string property map, kept by reference in one final field.
 */
package com.nordedex.plugins.cloud.workspace.model;

import java.util.Map;

public class FolderProperties {
    public final Map<String, String> properties;

    public FolderProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
