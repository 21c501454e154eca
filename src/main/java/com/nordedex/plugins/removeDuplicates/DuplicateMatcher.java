/*
 * Strategy base that decides whether two documents are duplicates and gives a text key per
 * sequence. Callers pass both the annotated and the loaded form of each document.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.HashSet;
import java.util.Set;

abstract class DuplicateMatcher {
    /**
     * Shared with subclasses, which add documents as isDuplicate runs. Nothing here clears it, so
     * it grows for the life of the matcher.
     */
    protected final Set<PluginDocument> matchedDocuments = new HashSet<PluginDocument>();
    
    abstract boolean isDuplicate(AnnotatedPluginDocument annotatedA, PluginDocument documentA, AnnotatedPluginDocument annotatedB, PluginDocument documentB);

    abstract String getSequenceKey(SequenceDocument sequence);
}
