package com.nordedex.plugins.batchRename.renamingthings.implementations;

/**
 * Allows a method to provide the option of including metadata annotations in the naming.
 */
public interface MetadataToggle {
    /**
     * Turns on or off the use of metadata annotations as extra name variables.
     */
    void setIncludeMetadata(boolean includeMetadata);
}
