/*
 * Gathers the source documents behind a set of extracted positions, in first-seen order and
 * without duplicates. The static factory picks one of two implementations. If the sequence
 * properties report a single document, that document is the whole answer. Otherwise each index
 * passed to add is looked up and kept. Callers feed indexes through add or addRegion and then read
 * the result with getDocuments.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.Positions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class DocumentCollector {

    public abstract void add(int index);

    /**
     * A null result from getSingleDocument selects the multi-document collector. A non-null one
     * makes every later add call a no-op.
     */
    static DocumentCollector create(final SequenceProperties sequenceProperties) {
        final AnnotatedPluginDocument document = sequenceProperties.getSingleDocument();
        if (document != null) {
            return new DocumentCollector() {
                public void add(int index) {
                }

                public List<AnnotatedPluginDocument> getDocuments() {
                    return Collections.singletonList(document);
                }
            };
        } else {
            return new DocumentCollector() {

                // LinkedHashSet drops repeats and keeps first-insertion order. Indexes 3, 5, 3
                // that map to documents A, B, A yield [A, B].
                Set<AnnotatedPluginDocument> documents = new LinkedHashSet<AnnotatedPluginDocument>();

                public void add(int index) {
                    documents.add(sequenceProperties.getDocument(index));
                }

                public List<AnnotatedPluginDocument> getDocuments() {
                    // Returns a fresh list on each call, so callers can change it without touching
                    // the set.
                    return new ArrayList<AnnotatedPluginDocument>(documents);
                }
            };
        }
    }

    public abstract List<AnnotatedPluginDocument> getDocuments();

    public void addRegion(SelectedRegions.RegionPositions region) {
        Positions positions = region.getPositions();
        for(int i = 0; i < positions.size(); i++) {
            add(positions.get(i));
        }
    }
}
