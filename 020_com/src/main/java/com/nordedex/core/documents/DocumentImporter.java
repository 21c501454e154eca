package com.nordedex.core.documents;

import unnamed.PrioritizedTask;

/**
 * Paste target for document transfers. getUniqueIdentifier is compared with the clipboard label to
 * detect pasting back into the source.
 */
public interface DocumentImporter {

    /**
     * DocumentTransferHandler chooses only promptAndReplace or giveUniqueName, never noAction.
     */
    enum DuplicateNamePolicy{
        noAction,
        giveUniqueName,
        promptAndReplace
    }

    /**
     * Should be called on the EDT.
     * <p/>
     * It is expected that the import occurs on the EDT so that calls to the policy are on the EDT. This allows improved user interaction.
     * The actual data can be retrieved in a background thread if required.
     *
     * @param transferable      documents to import
     * @param duplicateNamePolicy how to handle documents whose names already exist
     */
    PrioritizedTask importDocuments(final DocumentClipboardTransferable transferable, final DuplicateNamePolicy duplicateNamePolicy);

    /**
     * Should return a string that uniquely identifies the importer.
     *
     * @return A string that identifies this DocumentImporter.
     */
    public String getUniqueIdentifier();
}
