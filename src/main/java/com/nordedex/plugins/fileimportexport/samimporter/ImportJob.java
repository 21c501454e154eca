package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.NameFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Imports the references of one or more SAM/BAM files, from reference files or, when there are
 * none, as blank sequences of the lengths the header gives.
 */
class ImportJob {

    /** Receives the imported references. */
    interface SequenceCallback {
        /**
         * @param sequences the references
         * @param reverse   true when the references are reverse complements of the ones the reads map to
         */
        void accept(ReferencedSequenceList sequences, boolean reverse) throws DocumentImportException, IOException;
    }

    private final SequenceSource source;
    private final List<File> documentFiles;
    private final ProgressListener progress;
    private final List<File> referenceFiles;
    private Map<String, SectionInfo> blankSource = null;

    /**
     * @param source         makes the references and passes them to callback
     * @param names          the reference names wanted
     * @param documentFiles  the SAM/BAM files the references are for
     * @param callback       where source delivers the references
     * @param progress       progress of the reference import
     * @param referenceFiles files holding the references; empty for blank references
     */
    ImportJob(SequenceSource source, Collection<String> names, List<File> documentFiles, SequenceCallback callback,
              ProgressListener progress, List<File> referenceFiles) {
        this.source = source;
        this.documentFiles = documentFiles;
        this.progress = progress == null ? ProgressListener.EMPTY : progress;
        this.referenceFiles = referenceFiles;
    }

    ProgressListener getProgress() {
        return progress;
    }

    /** When no reference file was given, the references will be blank sequences of the section lengths. */
    void setBlankSourceIfNone(Map<String, SectionInfo> sections) {
        if (referenceFiles.isEmpty()) {
            blankSource = sections;
        }
    }

    /**
     * Imports the named references and hands them on.
     *
     * @param nameFilter records which names were found; may be null
     */
    void runImport(List<String> names, ProgressListener progress, NameFilter nameFilter) throws IOException, DocumentImportException {
        if (blankSource != null) {
            source.importBlank(names, blankSource, nameFilter, progress);
        } else {
            source.importFromFiles(names, referenceFiles, nameFilter, progress);
        }
    }

    /** Marks the sections whose reference was made blank. */
    void createBlankSourceOption(Map<String, SectionInfo> sections) {
        if (blankSource == null) {
            return;
        }
        for (SectionInfo section : sections.values()) {
            section.blankReference = true;
        }
    }

    /**
     * Fails when a reference the SAM/BAM file needs was in none of the reference files.
     */
    void reportFiles(File documentFile, NameFilter nameFilter) throws DocumentImportException {
        List<String> missing = nameFilter.getMissingNames();
        if (missing.isEmpty()) {
            return;
        }
        String file = documentFile != null ? documentFile.getName() : StringUtilities.humanJoin(fileNames(documentFiles));
        throw new DocumentImportException("The reference" + (missing.size() == 1 ? " " : "s ") + StringUtilities.humanJoin(missing)
                + " used by " + file + (missing.size() == 1 ? " was" : " were") + " not found in the reference files.");
    }

    private static List<String> fileNames(List<File> files) {
        List<String> names = new java.util.ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
