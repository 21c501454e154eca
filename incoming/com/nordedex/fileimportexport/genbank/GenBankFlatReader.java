/*
 * Imports a GenBank flat file in two steps, each given half of the progress. First the whole file
 * is converted into one INSDSet element held in memory. Then that element is written as XML to a
 * temporary file, which the GenBank XML importer reads as INSD records to create the documents.
 * The converter runs non-strict, so lines it cannot read are skipped silently. The temporary file
 * is deleted after the import returns normally.
 */
package com.nordedex.fileimportexport.genbank;

import com.nordedex.fileimportexport.LineEndingReader;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Imports a GenBank flat file by converting its records to INSDSeq XML and importing that with
 * the GenBank XML importer.
 */
public class GenBankFlatReader {

    private GenBankFlatReader() {
    }

    /**
     * @param expectedRecords the number of records expected, for progress, or -1 if unknown
     * @throws DocumentImportException if the file holds no GenBank record
     */
    public static void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener,
                                       GenBankXmlImporter xmlImporter, int expectedRecords) throws IOException, DocumentImportException {
        // The two 0.5 weights split the caller's progress range; each beginSubtask call moves on
        // to the next half.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.5, 0.5);
        progress.beginSubtask("Reading " + file.getName());
        org.jdom.Element set;
        BufferedReader reader = new LineEndingReader(new FileReader(file));
        try {
            // Non-strict with a null warnings list, so skipped lines go unreported; false means
            // every record in the file is read, not only the first.
            set = new GenBankXmlConverter(false).convert(reader, progress, expectedRecords, null, false);
        } finally {
            reader.close();
        }
        // Checks the caller's own listener, so a cancel during reading stops before any file is
        // written or any document is created.
        if (progressListener.isCanceled()) {
            return;
        }
        // The converter returns null only when it found no LOCUS line at all.
        if (set == null) {
            throw new DocumentImportException(file.getName() + " contains no GenBank record (no LOCUS line)");
        }
        File xml = FileUtilities.createTempFile("genbank", ".xml", true);
        OutputStream out = new FileOutputStream(xml);
        try {
            // The raw format writes the XML without added indentation or line breaks.
            new XMLOutputter(Format.getRawFormat()).output(new Document(set), out);
        } finally {
            out.close();
        }
        progress.beginSubtask("Creating documents");
        // "INSD" matches the prefix of the element names the converter writes.
        xmlImporter.importWithDocType(xml, callback, progress, "INSD");
        xml.delete();
    }
}
