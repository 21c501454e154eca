package com.nordedex.core.services;

import org.virion.jam.util.SimpleListener;

/**
 * A panel showing documents that can be filtered, which tells listeners when the number of
 * documents shown changes.
 */
public interface FilterableDocumentPanel extends SearchableDocumentPanel {

    /**
     * @return the number of documents shown (those matching the filter)
     */
    int getFilteredDocumentCount();

    /**
     * @return the number of documents, filtered out or not
     */
    int getTotalDocumentCount();

    void addCountChangeListener(SimpleListener listener);

    void removeCountChangeListener(SimpleListener listener);
}
