package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * The history of a document: a list of entries recording how it was created and changed.
 * Obtained from {@link AnnotatedPluginDocument#getDocumentHistory()}.
 */
public abstract class DocumentHistory {

    /**
     * @return a new entry (stamped with the date, user and version) to fill in and pass to
     *         {@link #addHistoryEntry}.
     */
    public abstract DocumentHistoryEntry createDocumentHistoryEntry();

    /**
     * Adds an entry to this history.
     *
     * @param addAsFirstEntry true if the entry records the creation of the document
     */
    public abstract void addHistoryEntry(DocumentHistoryEntry historyEntry, boolean addAsFirstEntry);

    /**
     * Adds an entry at the end of this history.
     */
    public abstract void addHistoryEntry(DocumentHistoryEntry historyEntry);

    /**
     * Writes any added entries to the document's stored history.
     */
    public abstract void save();

    /**
     * @return the entries of this history, oldest first.
     */
    public abstract List<DocumentHistoryEntry> getHistoryEntries();
}
