package com.nordedex.plugins.batchRename.renamingthings.implementations;

/**
 * Allows a Batch Rename Method to allow extended properties to be included in the name of the document
 */
public interface ExtendedPropertyToggle {
    void setIncludeExtendedProperties(boolean includeExtendedProperties);
}
