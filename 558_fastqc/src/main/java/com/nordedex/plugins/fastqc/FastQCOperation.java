/*
 * Generates a FastQC report for one sequence list whose reads all carry quality, and stores it on
 * that document. performOperation exports the reads to a FASTQ file in a new temp directory, first
 * hard-trimming soft-trimmed regions when any are present. It passes that file to b.a and hands
 * the returned file to c.a with the document revision and the trim flag. The result is saved as
 * additional XML under "fastQC", the name the viewer reads. Progress is split into three subtasks
 * with a cancel check at each boundary; d.a runs at the start and on cancel or failure, and d.b
 * runs after a successful save.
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
     * Bold heading of the HTML failure message; the document name and the cause's message are
     * appended below it.
     */
    private static final String ERROR_MESSAGE = "There was a problem generating the FastQC quality report.";

    @Override
    public String getUniqueId() {
        // The viewer looks the operation up by this id, so the two must match.
        return "FastQCOperation";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Builds a fresh options object, flagged pro-only, on every call.
        return new FastQCOperationOptions().setProOnly(true);
    }

    @Override
    public String getHelp() {
        String str = b.a;
        return str;
    }

    /**
     * Adds a rule on top of the signature from b.a(): the single selected document must have as
     * many quality-bearing reads as sequences, so 10 of 10 matches and 9 of 10 does not.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        final DocumentSelectionSignature signature = b.a();
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forMatching(selectedDocuments -> {
                        if (!signature.matches(selectedDocuments)) return false;
                        assert selectedDocuments.size() == 1;
                        AnnotatedPluginDocument doc = selectedDocuments.get(0);
                        int readQualityCount = (Integer) doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
                        int sequenceCount = (Integer) doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                        return sequenceCount == readQualityCount;
                })
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection) throws DocumentOperationException {
        AnnotatedPluginDocument annotatedDoc = annotatedDocuments[0];
        d.a(annotatedDoc);
        DocumentFileExporter fastqExporter = PluginUtilities.getDocumentFileExporter("fastqExporter");
        // Three subtasks: the FASTQ export, the b.a step, and building the XML from its output.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 3);
        assert fastqExporter != null;
        // Options are taken for the original document and reused even when the exported document
        // is the trimmed copy.
        Options fastqExporterOptions = fastqExporter.getOptions(new AnnotatedPluginDocument[]{annotatedDoc});
        compositeProgressListener.beginSubtask();
        if (compositeProgressListener.isCanceled()) {
            cancel(annotatedDoc);
        }

        PluginDocument document = annotatedDoc.getDocument();
        assert document instanceof SequenceListDocument;
        try {
            // The revision is captured before export and passed to c.a, so the stored result
            // refers to the revision that was analysed.
            final Integer version = annotatedDoc.getInternalPluginDocumentRevisionNumber();
            AnnotatedPluginDocument[] docToExport = new AnnotatedPluginDocument[]{annotatedDoc};
            boolean hasTrimmedSequences = hasTrimmedSequences(annotatedDoc);

            // With trimming, each read is replaced by a copy with its soft-trimmed regions cut
            // off, and only that new list is exported; the report still attaches to the original
            // document.
            if (hasTrimmedSequences) {
                List<NucleotideSequenceDocument> trimmedSequences = new ArrayList<>();
                for (NucleotideSequenceDocument sequence : ((SequenceListDocument) document).getNucleotideSequences()) {
                    SequenceDocument trimmedSequence = SequenceExtractionUtilities.getTruncatedSequenceByHardTrimmingSoftTrimmedRegions(sequence);
                    assert trimmedSequence instanceof NucleotideSequenceDocument;
                    trimmedSequences.add((NucleotideSequenceDocument) trimmedSequence);
                }
                DefaultSequenceListDocument trimmedDocument = DefaultSequenceListDocument.forNucleotideSequences(trimmedSequences);
                docToExport = new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(trimmedDocument)};
            }

            List<? extends NucleotideSequenceDocument> nucleotideSequences = ((SequenceListDocument) document).getNucleotideSequences();
            assert nucleotideSequences.size() > 1;


            File outputDir = FileUtilities.createTempDir(false);
            // The FASTQ file is named after the document and placed in a fresh temporary
            // directory.
            File fastqLocation = new File(outputDir, document.getName() + ".fastq");
            try {
                fastqExporter.export(fastqLocation, docToExport, compositeProgressListener, fastqExporterOptions);
            } catch(IOException e) {
                // The exporter signals cancellation through the IOException message, and both
                // spellings count as a cancel; any other IOException propagates to the catch
                // below.
                if("Cancelled".equals(e.getMessage()) || "Canceled".equals(e.getMessage())) {
                    cancel(annotatedDoc);
                } else {
                    throw e;
                }
            }

            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) {
                cancel(annotatedDoc);
            }
            File jsonOutputFile = b.a(fastqLocation);
            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) {
               cancel(annotatedDoc);
            }
            annotatedDoc.setAdditionalXml("fastQC", false, c.a(jsonOutputFile, version, hasTrimmedSequences));

            annotatedDoc.save();
            d.b(annotatedDoc);
        } catch (IOException | JDOMException | XMLStreamException | InterruptedException | DocumentOperationException e) {
            // A DocumentOperationException that reports isCanceled is rethrown unchanged. Every
            // other failure calls d.a and is wrapped in one HTML error that names the document and
            // gives the cause's message.
            if(e instanceof DocumentOperationException) {
                if(((DocumentOperationException) e).isCanceled()) {
                    throw (DocumentOperationException)e;
                } else {
                    d.a(annotatedDoc);
                }
            } else {
                d.a(annotatedDoc);
            }
            throw new DocumentOperationException("<html><b>" + ERROR_MESSAGE + "</b><br/><br/> Document name: " + annotatedDoc.getName() + "<br/><br/>" + e.getMessage() + "</html>", e);
        }
        return List.of(annotatedDoc);
    }

    /**
     * True only when the trimmed-count field holds a positive Integer; a missing or non-Integer
     * value counts as untrimmed.
     */
    private boolean hasTrimmedSequences(AnnotatedPluginDocument annotatedDoc) {
        Object trimmedSequencesCount = annotatedDoc.getFieldValue(DocumentField.TRIMMED_SEQUENCES_COUNT);
        return trimmedSequencesCount instanceof Integer && ((Integer)trimmedSequencesCount) > 0;
    }

    /**
     * Calls d.a before throwing, so a cancellation takes the same d.a step as a failure.
     */
    private static void cancel(AnnotatedPluginDocument annotatedDoc) throws DocumentOperationException.Canceled {
        d.a(annotatedDoc);
        throw new DocumentOperationException.Canceled();
    }
}
