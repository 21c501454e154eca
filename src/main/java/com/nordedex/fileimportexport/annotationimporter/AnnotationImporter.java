/*
 * Base for importers that read annotation files and attach the annotations to sequences found
 * elsewhere. Subclasses supply the file type name, the reader and the saver. importFiles runs
 * three phases in a fixed order: the reader reads every file into one saver, a SequenceFinder
 * locates the sequences to annotate, and the saver hands the finished documents to the callback
 * together with the reader's result and details. Multi-file imports split the chosen files by
 * extension into files to read and extra files for the finder.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public abstract class AnnotationImporter extends DocumentFileImporter {

    private final String fileTypeName;

    public AnnotationImporter(String fileTypeName) {
        this.fileTypeName = fileTypeName;
    }

    protected String getFileTypeName() {
        return fileTypeName;
    }

    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        // Returns the first file in list order whose name ends with a permissible extension; the
        // choice is left to the superclass only when no file does.
        for (File file : files) {
            if(hasPermissibleExtension(file)) {
                return file;
            }
        }
        return super.getPrimaryFileForMultipleFileImporter(files);
    }

    private boolean hasPermissibleExtension(File file) {
        for (String extension : getPermissibleExtensions()) {
            // Only the file name is lowercased, so an extension containing uppercase letters can
            // never match; with the extension .gff, for example, a file named DATA.GFF matches.
            if(file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public void importDocumentsFromMultipleFiles(List<File> fileList, ImportCallback callback, ProgressListener listener) throws IOException, DocumentImportException {
        // Files with a permissible extension are read for annotations, and every other file goes
        // to the sequence finder as a possible source of sequences.
        List<File> incomingFileList = new ArrayList<File>();
        List<File> existingFileList = new ArrayList<File>();
        for (File file : fileList) {
            if(hasPermissibleExtension(file)) {
                incomingFileList.add(file);
            } else {
                existingFileList.add(file);
            }
        }
        // At least one annotation file is required; supplying only other files is reported as an
        // import error that names the file type.
        if(incomingFileList.size() > 0) {
            importFilesWithDefaults(callback, listener, incomingFileList, existingFileList);
        } else {
            throw new DocumentImportException("You did not select any "+getFileTypeName()+" files!");
        }
    }

    /**
     * Imports one or more files, including any "sequence finding" required to resolve sequence names to actual
     * sequences.
     *
     * @param callback callback to propagate the imported documents to
     * @param progressListener progress listener to notify while importing
     * @param filesToRead files to import the annotations from
     * @param filesForSequenceFinder files to use when locating the sequences to annotate.
     * @param finder an object to use for finding the sequences that are being annotated.
     */
    public void importFiles(
            ImportCallback callback, ProgressListener progressListener, List<File> filesToRead,
            List<File> filesForSequenceFinder, SequenceFinder finder
    ) throws IOException, DocumentImportException {
        progressListener.setProgress(0.0);
        // Progress is split into 10% for reading, 60% for finding sequences and 30% for saving,
        // and beginNextSubtask moves from one phase to the next.
        CompositeProgressListener masterProgressListner = new CompositeProgressListener(progressListener, new double[]{0.1, 0.6, 0.3});
        masterProgressListner.setMessage("Reading "+getFileTypeName()+" data");
        // The reading share is divided among the files, with one subtask started per file.
        CompositeProgressListener readingProgressListener = new CompositeProgressListener(masterProgressListner, filesToRead.size());
        // A single saver receives what the reader produces from every file; the finder then works
        // on that saver, and finally the saver writes its documents out.
        DocumentSaver saver = createSaver();
        AnnotationReader reader = createReader();
        for (File file : filesToRead) {
            readingProgressListener.beginSubtask();
            reader.readFile(file, readingProgressListener, saver);
        }

        masterProgressListner.beginNextSubtask();
        masterProgressListner.setMessage("Finding documents to annotate");
        // The finder sees both the annotation files and the extra files, and works on the saver
        // filled during the reading phase.
        finder.findSequences(filesToRead, filesForSequenceFinder, saver, masterProgressListner);
        masterProgressListner.beginNextSubtask();
        masterProgressListner.setMessage("Saving documents");
        // Saving comes last because it needs both the sequences found above and the reader's
        // result and details.
        saver.saveDocuments(callback, reader.getReadResult(), reader.getReadDetails());
        masterProgressListner.setProgress(1.0);
    }

    public void importFilesWithDefaults(
            ImportCallback callback, ProgressListener masterProgressListener,
            List<File> filesToRead, List<File> filesForSequenceFinder)
            throws IOException, DocumentImportException {
        importFiles(callback, masterProgressListener, filesToRead, filesForSequenceFinder, createFinder());
    }

    public abstract AnnotationReader createReader();
    public abstract DocumentSaver createSaver();

    protected SequenceFinder createFinder() {

        // The finder is built with the negation of isFinderEnabled, so with the default of true it
        // receives false; subclasses change this by overriding isFinderEnabled.
        return new SequenceFinder(!isFinderEnabled());
    }

    protected boolean isFinderEnabled() {
        return true;
    }

    public void importDocuments(File fileToImport, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // A single-file import reads just that file and gives the finder no extra files; the file
        // is read whether or not its extension is permissible.
        importFilesWithDefaults(callback, progressListener, Collections.singletonList(fileToImport), Collections.<File>emptyList());
    }
}
