package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImportOptions;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationRecordReader;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

/**
 * Imports annotations from BED annotation files.
 *
 */
public class BedImporter extends AnnotationImporter {

    public BedImporter() {
        super("BED", SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /** {@inheritDoc} */
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".bed"};
    }

    /** {@inheritDoc} */
    @Override
    public String getFileTypeDescription() {
        return "BED annotation files";
    }

    /** {@inheritDoc} */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File fileToImport, String firstPartOfFileContents) {
        // BED files *can* start with the line "track name=..." so don't look any further if we see that
        if(firstPartOfFileContents.startsWith("track name")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        // Try parsing the first line, if it fails we reject the file
        try {
            // Only the first line is tested; an empty input gives a null line and the split throws
            // NullPointerException, which neither catch clause handles.
            String line = new BufferedReader(new StringReader(firstPartOfFileContents)).readLine();
            // The null second argument means no options are supplied while parsing; only whether
            // the fields parse matters here.
            BedLineParser.parseFields(line.split("\t"), null);
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (IOException ignore) {
            // Should never happen
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getUniqueId() {
        // This id must stay stable, since the platform identifies the importer by it.
        return "bedImporter";
    }

    /** {@inheritDoc} */
    @Override
    public AnnotationImportOptions createImportOptions() {
        return new BedImportOptions();
    }

    @Override
    public AnnotationRecordReader createRecordReader() {
        return new BedRecordReader();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean requiresSorting() {
        // Records are accepted in file order without a sorting pass by the base importer.
        return false;
    }
}
