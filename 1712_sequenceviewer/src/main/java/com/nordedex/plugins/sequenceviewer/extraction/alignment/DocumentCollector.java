/*
 * Gathers the distinct source documents behind selected sequence positions so an output step can
 * receive them. The factory checks the source once: if it reports a single document, getDocuments
 * always returns just that document and collect does nothing. Otherwise each collected position
 * adds its document to an insertion-ordered set. Callers feed positions through collect or
 * collectRegion, then read getDocuments.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * efficiently collect source documents
 *
 */
public abstract class DocumentCollector {
    static DocumentCollector create(final SequenceSourceBase source) {
        final AnnotatedPluginDocument singleDocument = source.getSingleDocument();
        if(singleDocument != null) {
            return new DocumentCollector() {
                public void collect(int index) {}

                public List<AnnotatedPluginDocument> getDocuments() {
                    return Collections.singletonList(singleDocument);
                }
            };
        } else {
            return new DocumentCollector() {
                // A LinkedHashSet drops repeats and keeps first-seen order: positions 0, 1, 0 with
                // documents A, B, A give [A, B].
                Set<AnnotatedPluginDocument> documents = new LinkedHashSet<AnnotatedPluginDocument>();
                
                public void collect(int index) {
                    documents.add(source.getAnnotatedDocument(index));
                }

                public List<AnnotatedPluginDocument> getDocuments() {
                    return new ArrayList<AnnotatedPluginDocument>(documents);
                }
            };
        }
    }

    public abstract void collect(int index);

    public void collectRegion(SelectedRegions.IndexedRegion region) {
        IntList indices = region.getPositions();
        for(int i = 0; i<indices.size(); i++) {
            collect(indices.get(i));    
        }
    }

    public abstract List<AnnotatedPluginDocument> getDocuments();
}
