/*
 * Contract for one part of an archive import: it starts with a progress listener, reports a name,
 * a weight and lists of primary names, secondary names and taxa, supplies an import callback, and
 * finishes with a progress listener.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.List;

import jebl.util.ProgressListener;

public interface ArchiveImportSource {

    public void startImport(ProgressListener progressListener) throws DocumentImportException;

    public String getName();

    public double getWeight();

    public List<String> getPrimaryNames();

    public List<String> getSecondaryNames();

    public List<String> getTaxa();

    public void finishImport(ProgressListener progressListener) throws DocumentImportException;

    /**
     * Declared to throw, so implementations may fail while supplying their callback.
     */
    public DocumentFileImporter.ImportCallback getImportCallback() throws DocumentImportException;
}
