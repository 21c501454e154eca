package com.nordedex.core.documents;

/**
 * Starts imports as tasks that run after the call returns.
 */
public interface DocumentImporter {
    /**
     * Starts importing the documents pointed at by documentListSelection.
     *
     * @param documentListSelection
     * @param duplicateNamePolicy What should be done when the document name being saved
     * is the same as the document name already in the database
     */
    public void importDocuments(DocumentListSelection documentListSelection, DuplicateNamePolicy duplicateNamePolicy);

    /**
     * Returns a string that uniquely identifies this DocumentImporter
     */
    public String getUniqueIdentifier();

    /**
     * Describes the policy for what should be done when trying to save documents with the same URN as
     * documents in the Database or with the same name as documents in the current database folder.
     */
    public enum DuplicateNamePolicy {
        /**
         * A document where the name is already in the tree will not be saved.
         */
        noAction,
        /**
         * If documents uses the same name it will be made unique by appending a number
         */
        giveUniqueName,
        /**
         * Not all subclasses implement this.
         */
        promptAndReplace
    }
}
