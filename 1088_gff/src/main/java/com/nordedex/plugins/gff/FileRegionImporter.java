/*
 * Coordinates GFF region imports across several files: each filename gets its own
 * RegionAnnotationImporter, and all of them share the one FeatureSet.ReaderOpener passed in, which
 * closeParser closes. setIndex stores the merge context and pushes it to every importer already
 * registered. importDocument reads that context after the base import to show the mixed-strand
 * warning, so setIndex must be called first.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.base.AbstractMultiFileImporter;
import com.nordedex.fileimportexport.annotationimporter.base.FileOpener;
import com.nordedex.fileimportexport.annotationimporter.base.ImporterEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

public class FileRegionImporter extends AbstractMultiFileImporter<RegionAnnotationImporter, RegionAnnotationImporter.FeatureLookup, FeatureSet> {

    private final FeatureSet.ReaderOpener parser;
    private AnnotationMerger.Context index;

    public FileRegionImporter(FeatureSet.ReaderOpener parser) {
        this.parser = parser;
    }

    @Override
    protected RegionAnnotationImporter createImporter(String filename) {
        // Each importer gets the same shared parser; the filename is not used here.
        return new RegionAnnotationImporter(parser);
    }

    public void closeParser() throws IOException {
        parser.close();
    }

    void setIndex(AnnotationMerger.Context index) {
        this.index = index;
        // Importers added after this call are not updated by this loop.
        for(ImporterEntry<RegionAnnotationImporter, RegionAnnotationImporter.FeatureLookup, FeatureSet> importer : importers.values()) {
            importer.getImporter().setIndex(index);
        }
    }

    @Override
    public void importDocument(DocumentFileImporter.ImportCallback importCallback, SequenceDocument.Alphabet alphabet, List<DocumentNote> extraNotes, ProgressListener progress) throws DocumentImportException, IOException {
        super.importDocument(importCallback, alphabet, extraNotes, progress);
        // Runs after the base import returns, so the warning reflects the transcripts merged
        // during it.
        index.getMerger().showMixedStrandWarning();
    }

    public FileOpener<FeatureSet> createFileImporter(String sequenceId) {
        return new SingleGffFileImporter.GffFileOpener(sequenceId);
    }
}
