package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

/**
 * Importer that will use an {@link AnnotationSink} as the result type.
 * Pass the records to the sink.
 * Return the sink.
 * This Importer can be created by BedFeatureImporter (see {@link com.nordedex.plugins.bedimporter.BedFeatureImporter#createImporter(com.nordedex.fileimportexport.annotationimporter.AnnotationImporter, String)}).
 * If the incoming file is > some size the results will be written to a tmp file which can be read into the document later.
 */
public class SinkImporter extends BedImportBase {

    private final AnnotationSink sink;

    public SinkImporter(com.nordedex.fileimportexport.annotationimporter.AnnotationImporter importer, String fileName, AnnotationSink sink) throws IOException {
        super(importer, fileName);
        this.sink = sink;
    }


    @Override
    protected AnnotationSink buildResult() throws DocumentImportException, IOException {
        // The same sink instance is returned every time. Its contents are whatever addRecord has
        // written so far.
        return sink;
    }

    @Override
    protected void addRecord(BedRecord record) throws DocumentImportException, IOException {
        sink.addRecord(record);
    }
}
