/*
 * Imports BED files as documents, choosing how each record becomes annotations from the
 * BedImportOptions that is passed in. Each import call builds a BedImporterFromOptions, which
 * selects a gene, file or junction record importer. It hands the parser a ConfiguredParserFactory
 * so that every tokenised line goes to that one record importer. A separate static importer, built
 * with gene parsing and no file, answers the queries that need no options: file type description,
 * auto-detection and choosing the primary file.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.n;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.u;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Importer file importer that reads in Bed files
 */
public class BedDocumentImporter extends DocumentFileImporter {

    /**
     * Parser factory for the static importer: each token parser gets its own new BedGeneImporter,
     * so gene parsing is used whatever options are set.
     */
    public static class BedParserFactory implements BedFileParser.BedImporterFactory {

        public BedRecord createTokenParser(u t) throws DocumentImportException {
            return new TokenBedRecord(new BedGeneImporter(), t, null);
        }

        public n createTrackReader(String name) {
            return new BedTrack(name);
        }
    }

    /**
     * Shared by all instances and used only by the option-free queries below; its
     * FileRecordImporter is given no file.
     */
    private static final BedImporter importer = new BedImporter() {

        protected BedFileParser.BedImporterFactory createParserFactory() {
            return new BedParserFactory();
        }

        protected BedRecordImporter createRecordImporter() {
            return new FileRecordImporter((File)null);
        }
    };
    
    /**
     * Counterpart of BedParserFactory that gives every token parser the same record importer
     * chosen from the options, so lines are parsed with the importer the import itself uses.
     */
    private class ConfiguredParserFactory implements BedFileParser.BedImporterFactory {
        private final BedRecordImporter recordImporter;

        ConfiguredParserFactory(BedRecordImporter recordImporter) {
            this.recordImporter = recordImporter;
        }

        public BedRecord createTokenParser(u t) throws DocumentImportException {
            return new TokenBedRecord(recordImporter, t, null);
        }

        public n createTrackReader(String name) {
            return new BedTrack(name);
        }
    }

    private class BedImporterFromOptions extends BedImporter {

        private final BedRecordImporter recordImporter;
        private final File file;

        /**
         * The file field is assigned before selectRecordImporter runs because the FILE_RECORDS
         * branch passes it to FileRecordImporter.
         */
        BedImporterFromOptions(BedImportOptions options, File file) {
            this.file = file;
            recordImporter = selectRecordImporter(options);
        }

        protected BedFileParser.BedImporterFactory createParserFactory() {
            return new ConfiguredParserFactory(recordImporter);
        }

        protected BedRecordImporter createRecordImporter() {
            return recordImporter;
        }

        /**
         * Null options fall back to gene records, and any import type other than GENE_RECORDS or
         * FILE_RECORDS selects junction records.
         */
        private BedRecordImporter selectRecordImporter(BedImportOptions options) {
            if(options == null || options.getImportType() == BedImportOptions.GENE_RECORDS) {
                return new BedGeneImporter();
            }
            else {
                if (options.getImportType() == BedImportOptions.FILE_RECORDS) {
                    return new FileRecordImporter(file);
                }
                else {
                    return new BedJunctionImporter();
                }
            }
        }
    }

    @Override
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> files, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The file is handed to the options-based importer only when exactly one file is given;
        // with two or more it gets null. The empty list reports no file as unimported.
        new BedImporterFromOptions((BedImportOptions)options, files.size() == 1 ? files.get(0) : null).importDocumentsFromMultipleFiles(files, importCallback, progressListener);
        return Collections.emptyList();
    }

    @Override
    public void importDocuments(Options options, File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        new BedImporterFromOptions((BedImportOptions)options, file).importDocuments(file, importCallback, progressListener);
    }

    /**
     * Imports with null options, which selects gene records.
     */
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importDocuments(null, file, importCallback, progressListener);
    }

    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        return importer.getPrimaryFileForMultipleFileImporter(files);
    }

    public String getUniqueId() {
        return "bedImporter";
    }

    public String[] getPermissibleExtensions() {
        return new String[] { ".bed" };
    }

    public String getFileTypeDescription() {
        return importer.getFileTypeDescription();
    }

    /**
     * Uses the static importer, whose parser factory builds gene-record token parsers whatever
     * options are chosen.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewKiloBytes) {
        return importer.tentativeAutoDetect(file, firstFewKiloBytes);
    }

    /**
     * Returns fresh default options each time without inspecting the candidate files.
     */
    public Options getOptions(List<File> possibleImportFiles, ProgressListener progressListener) {
        return new BedImportOptions();
    }

}
