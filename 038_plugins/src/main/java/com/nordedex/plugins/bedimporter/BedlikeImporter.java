/*
 * Shared base for BED-style importers: subclasses supply the parser factory and the record
 * importer, and this class builds the file parser and the import task from them. It also
 * implements auto-detection. Multiple-file import is reported as unsupported.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.b;
import com.nordedex.fileimportexport.annotationimporter.c;
import com.nordedex.fileimportexport.e;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.u;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Common superclass for Bed and Bedlike importers
 */
public   abstract class BedlikeImporter extends AnnotationImporter {

    public BedlikeImporter(String uniqueId) {
        super(uniqueId, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    protected abstract BedFileParser.BedImporterFactory createParserFactory();

    public String getFileTypeDescription() {
        return ((AnnotationImporter) this).a() + " annotation files";
    }

    /**
     * A file starting with "track name" is accepted outright. Otherwise the first line is split on
     * tabs only and fully parsed, and any parse, IO or operation error rejects the file. A first
     * line that only splits with u.a is therefore rejected, although parseLine can fall back to
     * it.
     */
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstFewKiloBytes) {
        if(firstFewKiloBytes.startsWith("track name")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        try {
            String firstLine = new e(new StringReader(firstFewKiloBytes)).readLine();
            u tokens = u.a(firstLine, BedFileParser.TAB_DELIMITER);
            BedRecord parser = createParserFactory().createTokenParser(tokens);
            if(!parser.hasEnoughTokens()) {
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            }
            // The result is discarded; the call only checks that the record parses.
            parser.getAnnotations();
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        catch (DocumentImportException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        catch (IOException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        catch (DocumentOperationException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    protected abstract BedRecordImporter createRecordImporter();

    /**
     * Each call makes a new parser with a fresh factory.
     */
    protected c a() {
        return new BedFileParser(createParserFactory());
    }

    /**
     * The file list is ignored; the task only wraps a new record importer.
     */
    protected b a(List<File> files) {
        return new BedFileImportTask(createRecordImporter());
    }

    protected boolean supportsMultipleFiles() {
        return false;
    }
}
