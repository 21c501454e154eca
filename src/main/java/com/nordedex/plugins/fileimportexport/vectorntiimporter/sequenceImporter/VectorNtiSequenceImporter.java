package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.fileimportexport.GenBankFlatToXMLConverter;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Importer for files that contain both a sequence document and Vector NTI notes and annotations.
 */
public class VectorNtiSequenceImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".gb", ".gp", ".gbwithparts"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Vector NTI sequence";
    }

    public String getUniqueId() {
        return "vntiGb";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File fileToImport, String fileNameExtension) {
        // Detection reads the file contents rather than the extension, because the extensions are
        // shared with plain GenBank files.
        return isVectorNtiFile(fileToImport) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    private boolean isVectorNtiFile(File file) {
        return Utilities.identifyGenBankLikeFormat(file) == Utilities.GenBankLikeFormat.VECTOR_NTI_SEQUENCE;
    }

    @Override
    public void importDocuments(File fileToImport, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Each stage gets half of the overall progress. The file is read twice, once for the
        // sequence and once for the Vector NTI comments.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {0.5, 0.5});
        compositeProgress.beginSubtask("Importing sequence");
        SequenceDocument sequence = importSequence(fileToImport, compositeProgress);

        compositeProgress.beginSubtask("Importing notes and annotations");
        // The sequence length is passed so that feature coordinates can be turned into intervals
        // on this sequence. The reader reopens the file independently of the first pass.
        AnnotatedPluginDocument document = new GenBankVectorNtiReader(fileToImport, sequence.getSequenceLength())
                .toDocument(sequence);
        callback.addDocument(document);
    }

    /**
     * Import a file as a sequence, raising an exception if the file does not hold exactly one
     * sequence document.
     *
     * @param fileToImport the file to import
     * @param progress progress of the import
     * @return the single sequence document in the file
     */
    private static SequenceDocument importSequence(
            File fileToImport,
            ProgressListener progress)
            throws DocumentImportException, IOException
    {
        // The callback only records what it is given. Validation is deferred until the converter
        // returns, so the first and subsequent documents can be told apart.
        final AtomicReference<PluginDocument> result = new AtomicReference<PluginDocument>();
        final AtomicBoolean multiple = new AtomicBoolean(false);
        DocumentFileImporter.ImportCallback getSequence = new ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument pd) {
                // getAndSet returns the previous document. A non-null value means a second
                // document arrived, and the latest one replaces it.
                if (result.getAndSet(pd) != null) {
                    multiple.set(true);
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument adoc) {
                PluginDocument pdoc = adoc.getDocumentOrNull();
                if (pdoc == null) {
                    // An unloaded document is skipped, so it counts toward neither the result nor
                    // the duplicate check.
                    return null; // shouldn't happen
                }
                return addDocument(pdoc);
            }
        };
        GenBankFlatToXMLConverter.a(fileToImport, getSequence, progress);

        // Empty is checked before multiple, so a file with no documents reports "no document"
        // rather than a count error.
        PluginDocument document = result.get();
        if (document == null) {
            throw new DocumentImportException("No document imported from file");
        }
        if (multiple.get()) {
            throw new DocumentImportException("More than one document in file");
        }
        if (!(document instanceof SequenceDocument)) {
            throw new DocumentImportException("Document imported was not a sequence document");
        }
        return (SequenceDocument) document;
    }

    public boolean isProOnly() {
        return true;
    }
}
