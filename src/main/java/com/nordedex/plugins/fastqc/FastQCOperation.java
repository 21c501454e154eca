/*
 * Runs FastQC on one sequence list and stores the parsed report on the document. performOperation
 * sets the temporary running flag shared with the viewer and fires DocumentListenerRegistry
 * listeners. It then exports the reads (hard-trimmed first when the document counts trimmed
 * sequences) to a temporary FASTQ file and runs FastQcRunner on it. Finally it writes the report
 * element, tagged with the document revision, into the "fastQC" additional XML and saves.
 * Cancellation is checked between four progress subtasks, and the caught cancel and failure paths
 * clear the flag and fire listeners again.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

class FastQCOperation extends DocumentOperation {
    /**
     * Shown in bold at the top of the HTML error message.
     */
    private final static String problemMessage = "There was a problem generating the FastQC quality report.";
    /**
     * Must equal OPERATION_RUNNING_KEY in the viewer, which reads this flag.
     */
    private final static String runningFlagKey = "FASTQC_OPERATION_RUNNING";

    public String getUniqueId() {
        return "FastQCOperation";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new FastQCOperationOptions().setProOnly(true);
    }

    @Override
    public String getHelp() {
        return FastQcRunner.description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // FastQcRunner's signature is wrapped and narrowed, so a list in which any read lacks
        // quality is never offered the operation.
        DocumentSelectionSignature wrappedSignature = FastQcRunner.createSelectionSignature();
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forMatching(annotatedPluginDocuments -> {
                    if(!wrappedSignature.matches(annotatedPluginDocuments)) {
                        return false;
                    }
                    assert annotatedPluginDocuments.size() == 1;
                    return QualityInfoCheck.forDocument(annotatedPluginDocuments.get(0)).allReadsHaveQuality();
                })
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection selection
    ) throws DocumentOperationException {
        AnnotatedPluginDocument annotatedSequenceListDocument = annotatedDocuments[0];

        // The flag is set and listeners fired only when the flag is absent or false; if it is
        // already true, nothing fires, so viewer buttons are not flipped again.
        if (annotatedSequenceListDocument == null ||
                annotatedSequenceListDocument.getTemporaryFieldValue(runningFlagKey) == null) {
            updateRunningState(annotatedSequenceListDocument, true);
        } else if(!(boolean)annotatedSequenceListDocument.getTemporaryFieldValue(runningFlagKey)){
            updateRunningState(annotatedSequenceListDocument, true);
        }

        // Four subtasks: starting, exporting, running FastQC, finished.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 4);
        // cancelOperation always throws, so each of these checks ends the method on cancel.
        if (compositeProgress.isCanceled()) cancelOperation(annotatedSequenceListDocument);
        DocumentFileExporter documentFileExporter = PluginUtilities.getDocumentFileExporter("fastqExporter");
        assert documentFileExporter != null;
        Options exportOptions = documentFileExporter.getOptions(new AnnotatedPluginDocument[] {annotatedSequenceListDocument});
        compositeProgress.beginSubtask("Starting FastQC operation");
        if (compositeProgress.isCanceled()) cancelOperation(annotatedSequenceListDocument);
        PluginDocument pluginDocument = annotatedSequenceListDocument.getDocument();
        assert pluginDocument instanceof SequenceListDocument;
        try {
            // Captured before export so the stored VERSION matches the exported data; the viewer
            // compares it with the current revision.
            Integer revisionNumber = annotatedSequenceListDocument.getInternalPluginDocumentRevisionNumber();
            AnnotatedPluginDocument[] docsToExport = {annotatedSequenceListDocument};
            boolean isTrimmed = hasTrimmedSequences(annotatedSequenceListDocument);

            // Soft-trimmed regions are hard trimmed before the sequences are exported
            if (isTrimmed) {
                List<NucleotideSequenceDocument> allDocs = (List<NucleotideSequenceDocument>) ((SequenceListDocument) pluginDocument).getNucleotideSequences();
                ArrayList<NucleotideSequenceDocument> trimmedDocs = new ArrayList<>();
                for (NucleotideSequenceDocument unmodifiedDoc : allDocs) {
                    SequenceDocument trimmedDoc = SequenceExtractionUtilities.getTruncatedSequenceByHardTrimmingSoftTrimmedRegions(unmodifiedDoc);
                    assert trimmedDoc instanceof NucleotideSequenceDocument;
                    trimmedDocs.add((NucleotideSequenceDocument) trimmedDoc);
                }
                docsToExport = new AnnotatedPluginDocument[] {
                        DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(trimmedDocs))
                };
            }
            List<NucleotideSequenceDocument> nucleotideSequences = (List<NucleotideSequenceDocument>) ((SequenceListDocument) pluginDocument).getNucleotideSequences();
            assert nucleotideSequences.size() > 1;
            File exportDir = FileUtilities.createTempDir(false);
            // The FASTQ file is named after the document and placed in a fresh temporary
            // directory.
            File fastQFile = new File(exportDir, pluginDocument.getName() + ".fastq");

            try {
                compositeProgress.beginSubtask("Exporting");
                documentFileExporter.export(fastQFile, docsToExport, compositeProgress, exportOptions);
            } catch (IOException e) {
                // The exporter reports cancellation through the IOException message; both
                // spellings are turned into a Canceled exception, and anything else reaches the
                // outer catch as a failure.
                if ("Cancelled".equals(e.getMessage()) || "Canceled".equals(e.getMessage())) {
                    cancelOperation(annotatedSequenceListDocument);
                }
                throw e;
            }
            compositeProgress.beginSubtask("Running FastQC now");
            if (compositeProgress.isCanceled()) cancelOperation(annotatedSequenceListDocument);

            File reportFolder = FastQcRunner.generateReport(fastQFile);
            compositeProgress.beginSubtask("FastQC finished successfully");
            if (compositeProgress.isCanceled()) cancelOperation(annotatedSequenceListDocument);

            // The stored element records the revision and whether trimmed reads were exported.
            annotatedSequenceListDocument.setAdditionalXml("fastQC",
                    false,
                    FastQcReportHtml.createReportElement(reportFolder, revisionNumber, isTrimmed)
            );
            annotatedSequenceListDocument.save();
            // Listeners are removed rather than fired, so open buttons are not flipped back on
            // success.
            DocumentListenerRegistry.clearListeners(annotatedSequenceListDocument);
            setRunningFlag(annotatedSequenceListDocument, false);
        } catch (IOException | JDOMException | XMLStreamException | InterruptedException | DocumentOperationException e) {
            // A canceled exception is rethrown unwrapped because cancelOperation has already reset
            // the state; other failures reset it here and are wrapped.
            if (e instanceof DocumentOperationException) {
                if (((DocumentOperationException)e).isCanceled()) {
                    throw ((DocumentOperationException)e);
                }
                updateRunningState(annotatedSequenceListDocument, false);
            }
            else {
                updateRunningState(annotatedSequenceListDocument, false);
            }
            // The error message is HTML that names the document and includes the cause's message.
            throw new DocumentOperationException("<html><b>" + problemMessage + "</b><br/><br/> Document name: " + annotatedSequenceListDocument
                    .getName() + "<br/><br/>" + e.getMessage() + "</html>", e);
        }
        return List.of(annotatedSequenceListDocument);
    }

    private static void updateRunningState(AnnotatedPluginDocument annotatedSequenceListDocument, boolean isRunning) {
        // Listeners fire before the flag changes, so a listener that reads the flag sees its old
        // value.
        DocumentListenerRegistry.fireListeners(annotatedSequenceListDocument);
        setRunningFlag(annotatedSequenceListDocument, isRunning);
    }

    private boolean hasTrimmedSequences(AnnotatedPluginDocument inputDocument) {
        // A missing or non-Integer count is treated as untrimmed.
        Object trimmedSequenceCount = inputDocument.getFieldValue(DocumentField.TRIMMED_SEQUENCES_COUNT);
        return trimmedSequenceCount instanceof Integer && ((Integer)trimmedSequenceCount) > 0;
    }

    /**
     * Resets the running state, then always throws.
     */
    private static void cancelOperation(AnnotatedPluginDocument annotatedSequenceListDocument) throws DocumentOperationException.Canceled {
        updateRunningState(annotatedSequenceListDocument, false);
        throw new DocumentOperationException.Canceled();
    }

    private static void setRunningFlag(AnnotatedPluginDocument annotatedSequenceListDocument, boolean isRunning) {
        annotatedSequenceListDocument.setTemporaryFieldValue(runningFlagKey, isRunning);
    }
}
