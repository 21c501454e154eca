package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

/**
 * The part of a {@link DocumentHistoryEntry} used by the program itself, not by plugins.
 */
public abstract class DocumentHistoryEntryPrivateInterface extends DocumentHistoryEntry {

    /**
     * Adds a field recording the values of the given options.
     */
    public abstract void setOptionsValues(Options options);

    /**
     * Adds a field recording the given documents and their current revisions.
     */
    public abstract void setReferencedAnnotatedDocuments(String name, List<AnnotatedPluginDocument> referencedAnnotatedDocuments);
}
