/*
 * Provides a BED annotation importer that accepts ".bed" files and passes reading and saving to a
 * reader and a saver that it creates. Auto-detection looks only at the start of the file. It
 * accepts at once if that text begins with "track name". Otherwise it accepts if the first line's
 * tab-separated fields parse as a feature, and it rejects an empty start or a parse failure.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationReader;
import com.nordedex.fileimportexport.annotationimporter.DocumentSaver;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

public class BedImporter extends AnnotationImporter {

    public BedImporter() {
        super("BED");
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".bed"};
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getFileTypeDescription() {
        return "BED annotation files";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileBeginning) {
        // A track header line is enough to accept the file, without parsing any feature.
        if(fileBeginning.startsWith("track name")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        try {
            String firstLine = new BufferedReader(new StringReader(fileBeginning)).readLine();
            // readLine returns null only when fileBeginning is empty, so there is no line to test.
            if(firstLine == null) {
                return AutoDetectStatus.REJECT_FILE;
            }
            // The parsed feature is discarded; acceptance depends only on this call not throwing a
            // DocumentImportException.
            BedAnnotationFileReader.parseFeature(firstLine.split("\t"));
            return AutoDetectStatus.ACCEPT_FILE;
        } catch(DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch(IOException e) {
            // shouldn't actually happen
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public AnnotationReader createReader() {
        // Each call returns a new reader, so no parsing state is shared between imports.
        return new BedAnnotationFileReader();
    }

    @Override
    public DocumentSaver createSaver() {
        return new BedDocumentSaver();
    }

    @Override
    public String getUniqueId() {
        return "bedImporter";
    }
}
