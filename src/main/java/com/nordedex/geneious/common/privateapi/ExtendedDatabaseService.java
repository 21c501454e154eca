package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A writable database service that also supports search result property adjusters of its own kind.
 */
public abstract class ExtendedDatabaseService extends WritableDatabaseService {

    /**
     * This list is guarded by its own monitor; listeners are notified outside the lock.
     */
    private final List adjusters = new ArrayList();

    /**
     * Adds an extra adjuster to the search result which is appended to the adjusters already present.
     *
     * @param adjuster the adjuster to add
     */
    public final void addSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster adjuster) {
        synchronized (adjusters) {
            adjusters.add(adjuster);
        }
        for (DatabaseServiceListener l : (List<DatabaseServiceListener>) getDatabaseServiceListeners()) {
            l.browsableContentsChanged();
        }
    }

    /**
     * Removes the extra adjuster added.
     *
     * @param adjuster the same adjuster previously added.
     */
    public final void removeSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster adjuster) {
        synchronized (adjusters) {
            adjusters.remove(adjuster);
        }
        for (DatabaseServiceListener l : (List<DatabaseServiceListener>) getDatabaseServiceListeners()) {
            l.browsableContentsChanged();
        }
    }

    /**
     * Returns a {@link com.nordedex.geneious.common.privateapi.ExtendedDatabaseService.SearchResultPropertiesAdjuster} which presents the currently added adjusters as a
     * single adjuster. It works on a snapshot of the adjusters taken when this method is called.
     *
     * @return the combined adjuster
     */
    public final SearchResultPropertiesAdjuster getCompositeAdjuster() {
        ArrayList snapshot;
        synchronized (adjusters) {
            // Copied while holding the lock, so the returned adjuster stays unaffected by later
            // add or remove calls.
            snapshot = new ArrayList(adjusters);
        }

        return new SearchResultPropertiesAdjuster() {
            public void adjustProperties(AnnotatedPluginDocument document, Map properties) {
                // Adjusters run in the order they were added, each seeing the changes made by the
                // ones before it.
                for (SearchResultPropertiesAdjuster currentAdjuster : (List<SearchResultPropertiesAdjuster>) snapshot) {
                    currentAdjuster.adjustProperties(document, properties);
                }
            }

            public void adjustPropertyFields(List fields) {
                for (SearchResultPropertiesAdjuster currentAdjuster : (List<SearchResultPropertiesAdjuster>) snapshot) {
                    currentAdjuster.adjustPropertyFields(fields);
                }
            }
        };
    }

    /**
     * Whether this database service is local.
     *
     * @return always true
     */
    public boolean isLocal() {
        return true;
    }

    /**
     * Returns a string containing the data that should be indexed
     * @param document -- the document to index
     * @return -- a string containing the data to index
     */
    public abstract String getIndexData(AnnotatedPluginDocument document);

    public static interface SearchResultPropertiesAdjuster {
        /**
         * This method is called on the current adjuster to populate the properties
         * for a particular search result.
         *
         * @param particularDocumentMetaData the AnnotatedPluginDocument associated with the properties.
         * @param propertiesToDisplay        the properties to fill out.
         */
        void adjustProperties(AnnotatedPluginDocument particularDocumentMetaData, Map propertiesToDisplay);

        /**
         * Where the adjuster can add more fields to display in the table.
         *
         * @param currentFields the list of current fields that will be displayed in the table. It can be modified by the
         *                      adjuster to add extra fields that are relevant to it.
         */
        void adjustPropertyFields(List currentFields);
    }
}
