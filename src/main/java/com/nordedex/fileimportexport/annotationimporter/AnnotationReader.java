package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Reads annotations from files of one format into a {@link DocumentSaver}, keeping a summary of
 * what it read.
 */
public abstract class AnnotationReader {

    /**
     * Reads one file, passing what it finds to the saver.
     */
    public abstract void readFile(File file, ProgressListener progressListener, DocumentSaver saver) throws IOException, DocumentImportException;

    /**
     * @return a summary of everything read so far
     */
    public abstract String getReadResult();

    /**
     * @return details of everything read so far (such as lines that were skipped), or null
     */
    public String getReadDetails() {
        return null;
    }
}
