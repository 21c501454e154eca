/*
 * Wraps another file exporter so that a batch of documents is exported one document at a time into
 * numbered subdirectories. For the document at index i it writes the wrapped exporter's output to
 * <dir>/i/result/result.<ext>. Any failure for that document is recorded in <dir>/i/exception.txt,
 * and export carries on with the rest. Options, extension and selection signatures come from the
 * wrapped exporter, with a single-document signature widened so that many documents are accepted
 * at once. Only the AnnotatedPluginDocument export is supported.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class MultiFileExporter extends DocumentFileExporter {
    public static final String exporterId = "MultiFileExporter";
    public static final String internalExporterKey = "internalExporter";


    /**
     * Every per-document export is delegated to this exporter, and its options, extension, id and
     * signatures are passed through.
     */
    private final DocumentFileExporter wrappedExporter;

    public MultiFileExporter(DocumentFileExporter internal) {
        this.wrappedExporter = internal;
    }

    @Override
    public Options getOptions() {
        return wrappedExporter.getOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return wrappedExporter.getOptions(documentsToExport);
    }

    @Override
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documentsToExport) {
        return wrappedExporter.getOptionsForBatchExport(documentsToExport);
    }

    @Override
    public String getFileTypeDescription() {
        return "A multi-file wrapper exporter for " + wrappedExporter.getUniqueId();
    }

    @Override
    public String getDefaultExtension() {
        return wrappedExporter.getDefaultExtension();
    }

    @Override
    public void export(File fileOrDirectory, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options)
            throws IOException {
        int numDocsToExport = documents.length;
        // One equal subtask per document; each loop iteration opens one with beginSubtask at its
        // top, including iterations later skipped by continue.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, numDocsToExport);

        // A missing path is allowed, since mkdirs below creates it; only an existing plain file is
        // rejected, before any document is exported.
        if(fileOrDirectory.exists() && !fileOrDirectory.isDirectory()) {
            throw new IOException("Sorry, file " + fileOrDirectory.getAbsolutePath() + " exists and is a file, not a directory.");
        }

        for(int i = 0; i < numDocsToExport; ++i) {
            overallProgress.beginSubtask();
            // Subdirectories are named by zero-based index, e.g. the third document goes under
            // <dir>/2/result.
            File soloTaskBaseDirectory = new File(fileOrDirectory, i + "");
            File soloResultDirectory = new File(soloTaskBaseDirectory, "result");
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // lets an export into an existing tree proceed; a directory that truly cannot be
            // created aborts the whole export.
            if(!soloResultDirectory.mkdirs() && !soloResultDirectory.isDirectory()) {
                throw new IOException("Sorry, this exporter wants to export to subdirectory " +
                        soloResultDirectory.getAbsolutePath() + ", but the directory could not be established. " +
                        "One or more of the subdirectories could not be created.");
            }

            AnnotatedPluginDocument soloDoc = documents[i];

            File outputFile = new File(soloResultDirectory, resultFileName());
            // A directory sitting at the result or exception file path aborts the whole export
            // rather than being recorded for this document only.
            ensureNotDirectory(outputFile);

            File soloExceptionFile = new File(soloTaskBaseDirectory, "exception.txt");
            ensureNotDirectory(soloExceptionFile);

            // A document the wrapped exporter cannot accept gets an exception file and is skipped,
            // so the remaining documents are still exported.
            if(!DocumentSelectionSignature.matches(wrappedExporter.getSelectionSignatures(), Collections.singletonList(soloDoc))) {
                DocumentOperationException exception = new DocumentOperationException("Document " + soloDoc.getName() +
                        " (" + soloDoc.getDocumentClass() + ") does not match any of the selection signatures for " +
                        "exporter " + wrappedExporter.getUniqueId());
                GeneiousCli.writeFatalException(soloExceptionFile, new IOException(exception));
                continue;
            }

            try {
                // The wrapped exporter reports into the subtask of overallProgress opened for this
                // document.
                wrappedExporter.export(outputFile, new AnnotatedPluginDocument[] { soloDoc }, overallProgress, options);
            }
            catch(IOException e) {
                /* The failure is recorded for this document only; the remaining documents are still exported */
                GeneiousCli.writeFatalException(soloExceptionFile, e);
            }
        }
    }

    private static void ensureNotDirectory(File file) throws IOException {
        if(file.isDirectory()) {
            throw new IOException("Sorry, this exporter needs to be able to write to file " + file.getAbsolutePath() +
                    ", but it already exists and is a directory");
        }
    }

    private String resultFileName() {
        String defaultExtension = wrappedExporter.getDefaultExtension();
        // A dot is added only when missing: both "fasta" and ".fasta" give "result.fasta".
        String extractedExtension = (defaultExtension.startsWith(".") ? "" : ".") + defaultExtension;

        return "result" + extractedExtension;
    }

    /**
     * This overload always throws; callers must use the AnnotatedPluginDocument export above.
     */
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        throw new UnsupportedOperationException("Please use the AnnotatedPluginDocument variant only");
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Each wrapped signature is passed through widenSignature, keeping the order.
        return Arrays.stream(wrappedExporter.getSelectionSignatures()).map(MultiFileExporter::widenSignature)
                .toArray(DocumentSelectionSignature[]::new);
    }

    /**
     * A signature consisting of a single {@link PluginDocument}[1 ... 1] atom has its upper bound widened to
     * Integer.MAX_VALUE, since this exporter accepts any number of documents and exports them one at a time.
     * Any other signature is returned unchanged.
     */
    private static DocumentSelectionSignature widenSignature(DocumentSelectionSignature signature) {
        DocumentSelectionSignature.DocumentSelectionSignatureAtom[] signatureAtoms = signature.getSignature();

        if(signatureAtoms.length == 1) {
            DocumentSelectionSignature.DocumentSelectionSignatureAtom atom = signatureAtoms[0];

            // The class is compared by identity, so an atom for a PluginDocument subclass, or one
            // with bounds such as 1 to 2, is left as it is.
            if(atom.selectionClass == PluginDocument.class && atom.from == 1 && atom.to == 1) {
                DocumentSelectionSignature.DocumentSelectionSignatureAtom widerAtom =
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(atom.selectionClass, 1,
                                Integer.MAX_VALUE);

                return new DocumentSelectionSignature(widerAtom);
            }
        }

        return signature;
    }
}
