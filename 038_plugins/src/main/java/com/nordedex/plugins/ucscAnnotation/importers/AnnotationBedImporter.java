/*
 * Adapts the BED-like import pipeline so each import source is turned into a BedDocument by a
 * supplied loader, restricted to a fixed collection of selected names. Every track it creates gets
 * the same configured track name. The file extensions and import options are fixed when the
 * importer is constructed and returned unchanged.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.fileimportexport.annotationimporter.ImportedTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.BedFileParser;
import com.nordedex.plugins.bedimporter.BedImporterOptions;
import com.nordedex.plugins.bedimporter.BedDocument;
import com.nordedex.plugins.bedimporter.BedTrack;
import com.nordedex.plugins.bedimporter.BedlikeImporter;
import com.nordedex.utilities.ImportSource;

import java.util.Collection;

/**
 * BED-like importer that loads documents for the selected names through a loader.
 */
class AnnotationBedImporter extends BedlikeImporter {

    /**
     * Called once for each import source, together with selectedNames, to build the BedDocument
     * for that source.
     */
    final AnnotationImporter.Loader loader;
    final Collection selectedNames;
    final String trackName;
    final String[] permissibleExtensions;
    final BedImporterOptions options;

    AnnotationBedImporter(String displayName,
                          AnnotationImporter.Loader loader,
                          Collection selectedNames,
                          String trackName, String[] permissibleExtensions, BedImporterOptions options) throws DocumentImportException {
        super(displayName);
        this.loader = loader;
        this.selectedNames = selectedNames;
        this.trackName = trackName;
        this.permissibleExtensions = permissibleExtensions;
        this.options = options;
    }

    @Override
    protected BedFileParser.BedImporterFactory createFactory() {
        // The parser calls this factory for each source. Document creation goes to the loader, and
        // track creation ignores the parser's name.
        return new BedFileParser.BedImporterFactory() {
            public BedDocument createDocument(ImportSource source) throws DocumentImportException {
                return loader.load(source, selectedNames);
            }

            // The argument s is not used, so every track gets the same trackName.
            public ImportedTrack createImportedTrack(String s) {
                return new BedTrack(trackName);
            }
        };
    }

    public String[] getPermissibleExtensions() {
        return permissibleExtensions;
    }

    @Override
    protected BedImporterOptions getOptions() {
        return options;
    }
}
