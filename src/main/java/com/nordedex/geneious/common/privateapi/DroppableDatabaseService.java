package com.nordedex.geneious.common.privateapi;

/**
 * Marks a database service whose documents may be dragged into the document explorer.
 */
public interface DroppableDatabaseService {
}
