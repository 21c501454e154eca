/*
 * A read sink that sends each read to one SequenceImporter per reference name. finish creates the
 * importers from the keys of the coverage map: an UnmappedImporter for UNKNOWN_REFERENCE and a
 * ContigImporter for every other name, with its reference document matched by name. finish must
 * run before any read is added, because addRead and addPairedRead look up an existing importer.
 * importAll then finishes the importers in the order they were created.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.GapMap;

class ReferenceImporterSet extends ReadSink {
    /**
     * Insertion order fixes the order in which importAll finishes the importers.
     */
    Map<String, SequenceImporter> importers = new LinkedHashMap<String, SequenceImporter>();
    /**
     * A null reference document is stored under UNKNOWN_REFERENCE.
     */
    private Map<String, SequenceDocument> documentsByName = new HashMap<String, SequenceDocument>();
    private DocumentFileImporter.ImportCallback callback;
    private SubtaskProgress options;
    private final String fileName;
    private final boolean excludeGaps;

    ReferenceImporterSet(List<SequenceDocument> documents, DocumentFileImporter.ImportCallback callback, SubtaskProgress options, String fileName, boolean excludeGaps) {
        this.callback = callback;
        this.options = options;
        this.fileName = fileName;
        this.excludeGaps = excludeGaps;
        for(SequenceDocument referenceDoc : documents) {
            documentsByName.put(referenceDoc == null ? SamRecordProcessor.UNKNOWN_REFERENCE : referenceDoc.getName(), referenceDoc);
        }
    }

    @Override
    void addRead(String referenceName, PendingRead pendingRead) throws DocumentImportException {
        // The importer for this name must already exist from finish, or this call fails.
        importers.get(referenceName).addFromRead(pendingRead);
    }

    @Override
    void addPairedRead(String referenceName, PairStatistics pairStats, boolean first, PendingRead pendingRead) throws DocumentImportException {
        // A paired read with no alignment goes to the unmapped importer, whatever reference name
        // came with it.
        importers.get(pendingRead.alignment == null ? SamRecordProcessor.UNKNOWN_REFERENCE : referenceName).processRead(pairStats, pendingRead);
    }

    /**
     * Each importer gets its own progress subtask, in creation order.
     */
    void importAll(CompositeProgressListener progress) throws DocumentImportException {
        for(SequenceImporter importer : importers.values()) {
            progress.beginSubtask();
            importer.finish(progress);
        }
    }

    @Override
    void finish(Map<String, GapMap> coverages, ProgressListener progress) throws DocumentImportException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, coverages.size());
        for(String name : coverages.keySet()) {
            if (!importers.containsKey(name)) {
                GapMap coverage = coverages.get(name);
                importers.put(name, createImporter(name, coverage, compositeProgress));
            }
        }
    }

    private SequenceImporter createImporter(String name, GapMap coverage, CompositeProgressListener progress) throws DocumentImportException {
        // The unmapped name gets a list importer. Any other name must match the name of a supplied
        // document so that the contig has a reference.
        if(SamRecordProcessor.UNKNOWN_REFERENCE.equals(name)) {
            return new UnmappedImporter(callback, options, fileName);
        } else {
            return new ContigImporter(callback, documentsByName.get(name), options, coverage, excludeGaps, progress);
        }
    }
}
