/*
 * Holds the documents a reaction produced in its own list, with a description that each subclass
 * supplies; documents can come in through the constructor or be appended later.
 */
package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a simulated reaction: the new documents and a description.
 */
public abstract class ReactionResult {
    private final List<AnnotatedPluginDocument> documents;

    public ReactionResult() {
        this.documents = new ArrayList<AnnotatedPluginDocument>();
    }

    public ReactionResult(List<AnnotatedPluginDocument> documents) {
        // Copies into a fresh list, so later changes to the caller's list do not reach this
        // result.
        this.documents = new ArrayList<AnnotatedPluginDocument>();
        this.documents.addAll(documents);
    }

    public void addDocument(AnnotatedPluginDocument document) {
        this.documents.add(document);
    }

    public abstract String getDescription(boolean singleLine);

    public List<AnnotatedPluginDocument> getDocuments() {
        // Returns the internal list itself, so changes the caller makes alter this result.
        return documents;
    }
}
