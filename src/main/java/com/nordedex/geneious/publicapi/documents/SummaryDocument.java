package com.nordedex.geneious.publicapi.documents;

/**
 * Marks a {@link PluginDocument} that only summarises a document (for example a search hit) rather
 * than holding its full content.
 */
public interface SummaryDocument {
}
