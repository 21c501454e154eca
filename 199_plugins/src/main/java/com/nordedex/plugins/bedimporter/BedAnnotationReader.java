/*
 * Base for readers that turn one BedRecord into annotations, and the source of the LineFactory
 * used to build records while a file is parsed.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.bJ;

import java.util.List;

public abstract class BedAnnotationReader implements BedImportWorker.BedImportFactory {

    private BedFileParser.LineFactory parserFactory;

    public void setParserFactory(BedFileParser.LineFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    /**
     * Called by BedRecord.getAnnotationsByName, which passes the record itself.
     */
    public abstract List<SequenceAnnotation> readAnnotations(BedRecord parser) throws DocumentImportException;

    BedFileParser.LineFactory getParserFactory() {
        // Unless setParserFactory supplied one, a default is built once and reused. It creates
        // BedFeatureParser records tied to this reader with no track list, so BedRecord.isFiltered
        // is false for them, and it creates plain BedDataSource tracks.
        if(parserFactory == null) {
            parserFactory = new BedFileParser.LineFactory() {
                @Override
                public BedRecord createLine(bJ tokenizer) throws DocumentImportException {
                    return new BedFeatureParser(BedAnnotationReader.this, tokenizer, null);
                }

                @Override
                public BedDataSource createTrack(String name) {
                    return new BedDataSource(name);
                }
            };
        }
        return parserFactory;
    }
}
