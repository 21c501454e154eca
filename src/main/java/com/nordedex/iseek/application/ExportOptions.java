package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * How documents are written to a Geneious archive: whether the file is compressed, whether
 * referenced documents and the documents' data files go in, which versions it should be readable by,
 * and (when exporting the results of an import) the import result that maps documents to their
 * sources.
 */
public class ExportOptions {
    /**
     * The verb describing the export, e.g. "Export" or "copy"; "ing" is added to it in progress
     * messages.
     */
    String actionName = "Export";
    ImportResult importResult;
    /**
     * True to leave the documents' file data where it is and only record the references, instead of
     * writing the data into the archive.
     */
    boolean keepFileDataReferences = false;
    boolean compress = true;
    /**
     * True to leave out documents that are only referenced by the exported ones.
     */
    boolean excludeInputDocuments = false;
    private boolean sameDatabase = false;
    private boolean includeDataFiles = true;
    private Geneious.MajorVersion noDataLossVersion;
    private Geneious.MajorVersion compatibilityVersion;
    private Geneious.MajorVersion currentVersion;
    private final Set<String> fileDataReferences = new LinkedHashSet<String>();

    public ExportOptions() {
    }

    /**
     * @param sameDatabase true when the archive is imported back into the database it comes from
     */
    public void setSameDatabase(boolean sameDatabase) {
        this.sameDatabase = sameDatabase;
    }

    public boolean isSameDatabase() {
        return sameDatabase;
    }

    /**
     * @param includeDataFiles false to keep only references to the documents' data files
     */
    public void setIncludeDataFiles(boolean includeDataFiles) {
        this.includeDataFiles = includeDataFiles;
        keepFileDataReferences = !includeDataFiles;
    }

    public boolean isIncludeDataFiles() {
        return includeDataFiles;
    }

    /**
     * @param includeReferences false to leave out documents that are only referenced
     */
    public void setIncludeReferences(boolean includeReferences) {
        excludeInputDocuments = !includeReferences;
    }

    /**
     * @param description the verb describing the export in progress messages, e.g. "copy"
     */
    public void setDescription(String description) {
        actionName = description;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public void setImportResult(ImportResult importResult) {
        this.importResult = importResult;
    }

    /**
     * @param version the oldest version that should read the archive without losing data
     */
    public void setNoDataLossVersion(Geneious.MajorVersion version) {
        noDataLossVersion = version;
    }

    public Geneious.MajorVersion getNoDataLossVersion() {
        return noDataLossVersion;
    }

    /**
     * @param compatibilityVersion the oldest version the archive should be readable by
     * @param currentVersion       the version writing it
     */
    public void setCompatibilityVersion(Geneious.MajorVersion compatibilityVersion, Geneious.MajorVersion currentVersion) {
        this.compatibilityVersion = compatibilityVersion;
        this.currentVersion = currentVersion;
    }

    /**
     * @return the oldest version the archive should be readable by, or null for no restriction
     */
    public Geneious.MajorVersion getCompatibilityVersion() {
        return compatibilityVersion;
    }

    public Geneious.MajorVersion getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Records a data file reference kept in the archive (see {@link #keepFileDataReferences}).
     */
    void addFileDataReference(String fileDataKey) {
        fileDataReferences.add(fileDataKey);
    }

    /**
     * @return the data file references kept in the archive, in the order they were written
     */
    public Set<String> getFileDataReferences() {
        return Collections.unmodifiableSet(fileDataReferences);
    }
}
