/*
 * Holds one folder's document change as three lists of removed, added and existing documents. It
 * copies each list on construction and on every getter, so callers can't alter the held state.
 * getCurrentDocuments joins the added and existing lists, and setDatabaseForCurrentDocuments acts
 * on those same documents while leaving removed ones alone. The two factory methods build a change
 * that has exactly one removed or one added document.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * A container for added, removed and existing documents for a particular folder.
 *
 * Note that all internal lists held by this class are copies, i.e.
 * modifying any lists passed to or returned from this object does not change this object.
 */
public class FolderDocumentsChange {
    private List<AnnotatedPluginDocument> removedDocuments;
    private List<AnnotatedPluginDocument> addedDocuments;
    private List<AnnotatedPluginDocument> existingDocuments;

    public FolderDocumentsChange(List<AnnotatedPluginDocument> removedDocuments, List<AnnotatedPluginDocument> addedDocuments, List<AnnotatedPluginDocument> existingDocuments) {
        this.removedDocuments = new ArrayList<>(removedDocuments);
        this.addedDocuments = new ArrayList<>(addedDocuments);
        this.existingDocuments = new ArrayList<>(existingDocuments);
    }

    public List<AnnotatedPluginDocument> getRemovedDocuments() {
        return new ArrayList<>(removedDocuments);
    }

    public List<AnnotatedPluginDocument> getAddedDocuments() {
        return new ArrayList<>(addedDocuments);
    }

    public List<AnnotatedPluginDocument> getExistingDocuments() {
        return new ArrayList<>(existingDocuments);
    }

    public void setDatabaseForCurrentDocuments(WritableDatabaseService databaseForDocuments) {
        // Acts on the held document objects themselves, not copies, so anything else holding those
        // documents sees the new database; removed documents keep whatever database they had.
        Stream.concat(addedDocuments.stream(), existingDocuments.stream()).forEach(doc -> doc.setDatabase(databaseForDocuments));
    }

    public List<AnnotatedPluginDocument> getCurrentDocuments() {
        // Added documents come first, then existing ones; a document present in both lists appears
        // twice.
        ArrayList<AnnotatedPluginDocument> results = new ArrayList<>(addedDocuments);
        results.addAll(existingDocuments);
        return results;
    }

    /**
     * The constructor copies these arguments, so the result holds ordinary lists of one and zero
     * entries rather than the immutable ones passed in.
     */
    public static FolderDocumentsChange removed(AnnotatedPluginDocument document) {
        return new FolderDocumentsChange(Collections.singletonList(document), Collections.emptyList(), Collections.emptyList());
    }

    public static FolderDocumentsChange added(AnnotatedPluginDocument document) {
        return new FolderDocumentsChange(Collections.emptyList(), Collections.singletonList(document), Collections.emptyList());
    }
}
