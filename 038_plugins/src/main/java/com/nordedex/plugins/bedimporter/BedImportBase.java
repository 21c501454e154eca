package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.RecordImporter;

import java.io.IOException;

/**
 * Base for importers that read {@link BedRecord}s and produce an {@link AnnotationSink} as their result.
 */
abstract class BedImportBase extends RecordImporter<BedRecord, AnnotationSink> {

    /**
     * Passes the importer and document name straight to RecordImporter.
     */
    protected BedImportBase(com.nordedex.fileimportexport.annotationimporter.AnnotationImporter importer, String documentName) {
        super(importer, documentName);
    }

    /**
     * Creates one importer per document name and releases any shared resources once importing is
     * done.
     */
    abstract static interface Factory {
        /**
         * Create a new instance of the implementation.
         *
         * @param importer An importer object.  See {@link com.nordedex.fileimportexport.annotationimporter.AnnotationImporter}.
         * @param documentName The documentName
         * @return new instance of the implementation
         * @throws IOException
         */
        BedImportBase createImporter(com.nordedex.fileimportexport.annotationimporter.AnnotationImporter importer, String documentName) throws IOException;

        /**
         * Must be called after all importers from this factory have finished, because it may close
         * writers their sinks share.
         */
        void close() throws IOException;
    }

}
