// Stand-in for org.virion.jam.panels.SearchPanelListener (JAM Swing toolkit; not served by any registry).
package org.virion.jam.panels;

/**
 * Told when the text of a {@link SearchPanel} starts or stops a search.
 */
public interface SearchPanelListener {
    /**
     * @param searchText the text to search for (never empty)
     */
    void searchStarted(String searchText);

    /**
     * The search text was cleared.
     */
    void searchStopped();
}
