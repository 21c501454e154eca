package com.nordedex.geneious.common.documents;

/**
 * Marks a document that keeps original imported data (e.g. a trace file). Loading a document that
 * references an archive document does not load what the archive document references in turn.
 */
public interface ArchiveDocument {
}
