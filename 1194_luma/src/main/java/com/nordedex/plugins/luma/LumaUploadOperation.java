/*
 * Sends the selected nucleotide sequences to Luma as one batch and records the result on each
 * document. performOperation checks the options type and the login state, then prepareUploads
 * builds the upload records and gives every document a fresh ID, collecting warnings and
 * translation failures along the way. Either warning dialog can stop the run before anything is
 * sent. Otherwise submitUploads sends all records in one LumaApi call, and attachLumaDetails
 * stores each ID with the set name on its document. The options must be the ones built by
 * getOptions, because the translation intervals are computed there during validation.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.models.UploadData;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Both return paths of performOperation give an empty list, because results are written back as
 * notes on the input documents and no new documents are created.
 */
public class LumaUploadOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        // The name set here is reused in the login prompt inside performOperation.
        return new GeneiousActionOptions("Send to Luma", null, IconUtilities.getIconsFromPrefix("luma"))
                .setAvailableToWorkflows(false)
                .setInMainToolbar(true)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequences to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no practical upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
                                                          Options baseOptions, SequenceSelection sequenceSelection) throws DocumentOperationException {
        // The cast below and the per-document translation intervals depend on a LumaUploadOptions
        // instance, so any other Options object is rejected.
        if (!(baseOptions instanceof LumaUploadOptions)) {
            throw new IllegalArgumentException("Options was not obtained from getOptions()");
        }

        // Without a session nothing is prepared or sent: the user is told, the Luma service is
        // selected, and the run ends as a cancellation rather than an error.
        if (!LumaService.getSessionManager().isLoggedIn()) {
            Dialogs.showMessageDialog("To use the " + getActionOptions().getName() + " operation, please login to Luma");
            PrivateApiUtilities.selectService("LumaService");
            throw new DocumentOperationException.Canceled();
        }

        LumaUploadOptions options = (LumaUploadOptions) baseOptions;

        // Two equal progress stages, preparation then submission, matching the two beginSubtask
        // calls.
        CompositeProgressListener listener = new CompositeProgressListener(progressListener, 2);
        listener.beginSubtask("Preparing submission...");

        List<String> warnings = new ArrayList<>();
        // Filled by prepareUploads with one UUID per document; this map is the only link between
        // the submitted records and the local documents when notes are attached.
        Map<AnnotatedPluginDocument, String> documentIds = new HashMap<>();
        List<SequenceDocument> orfFailures = new ArrayList<>();
        List<SequenceDocument> startCodonFailures = new ArrayList<>();
        List<UploadData> uploads = prepareUploads(annotatedDocuments, options, listener, documentIds, warnings, orfFailures, startCodonFailures);

        // The check short-circuits, so if the user cancels on the general warnings the translation
        // dialog never appears; either cancel returns before any upload, so no IDs are attached.
        if (confirmWarnings(warnings) || confirmTranslationWarnings(orfFailures, startCodonFailures, options.getStartAnnotationName(), options.getEndAnnotationName())) {
            return Collections.emptyList();
        }

        listener.beginSubtask("Submitting to Luma...");
        submitUploads(uploads);

        listener.setComplete();

        // Reached only if submitUploads returned without throwing, so notes are never attached for
        // a failed submission.
        attachLumaDetails(documentIds, options.getSetName());

        // Cancellation is only checked during preparation; once sending has started the whole
        // batch completes, so a late cancel is reported as having had no effect.
        if (progressListener.isCanceled()) {
            Dialogs.showMessageDialog("<html>" +
                    "<b>Unable to cancel</b>" +
                    "<br><br>" +
                    "Your submission was not canceled, all sequences were submitted and Luma details have been attached to the sequences as meta-data, accessible from the Info tab" +
                    "</html>"
            );
        } else {
            Dialogs.showMessageDialog("<html>" +
                    "<b>Submission successful</b>" +
                    "<br><br>" +
                    "Luma details have been attached to the sequences as meta-data, accessible from the Info tab" +
                    "</html>"
            );
        }

        return Collections.emptyList();
    }

    private List<UploadData> prepareUploads(AnnotatedPluginDocument[] documents, LumaUploadOptions options, CompositeProgressListener listener, Map<AnnotatedPluginDocument, String> idsByDocument, List<String> warnings, List<SequenceDocument> orfFailures, List<SequenceDocument> startCodonFailures) throws DocumentOperationException {
        List<UploadData> uploads = new ArrayList<>();
        // One sub-step per document, nested inside the first half of the outer listener.
        CompositeProgressListener documentListener = new CompositeProgressListener(listener, documents.length);
        // Every document in a run shares this set ID, set name and timestamp.
        String setId = UUID.randomUUID().toString();
        String setName = options.getSetName();
        Date timestamp = new Date();
        boolean submitPredictedTranslations = options.isSubmitPredictedTranslations();
        GeneticCode geneticCode = options.getGeneticCode();
        for (AnnotatedPluginDocument document : documents) {
            documentListener.beginSubtask("Preparing " + document.getName());
            
            // Cancel is honoured between documents, and throwing here happens before any network
            // call.
            if (documentListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // The selection signature already limits input to nucleotide sequences; this guard
            // covers callers that pass other document types.
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                idsByDocument.put(document, UUID.randomUUID().toString());
                // The shared uploads and warnings lists are passed in together with the run-wide
                // set ID, name and timestamp.
                UploadData data = UploadData.forConstruct(uploads, warnings, document, setId, setName, timestamp);

                if (submitPredictedTranslations) {
                    // The interval comes from LumaUploadOptions.verifyOptionsAreValid. Translation
                    // problems go into the two failure lists instead of aborting, so the user can
                    // confirm them after all documents are prepared.
                    UploadData translations = UploadData.buildPredictedTranslations(data, document, orfFailures, startCodonFailures,
                            options.getPredictedTranslationInterval(document), geneticCode);
                    uploads.add(translations);
                }
            } else {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + document.getDocumentClass());
            }
        }

        return uploads;
    }

    /**
     * Returns true when the user chose to stop; an empty list shows no dialog and returns false.
     */
    private boolean confirmWarnings(List<String> warnings) {
        if (!warnings.isEmpty()) {
            boolean choseToContinue = Dialogs.showContinueCancelDialog("<html>" +
                            "<b>Submission preparation produced the following warnings:</b>" +
                            "<br><br>" +
                            String.join("<br>", warnings) +
                            "</html>"
                    ,
                    "Submit to Luma Warnings",
                    null,
                    Dialogs.DialogIcon.WARNING);

            return !choseToContinue;
        }

        return false;
    }

    /**
     * Uses the same true-means-stop contract as confirmWarnings. Start codon failures are listed
     * before ORF failures, one document name per line, and the annotation names are shown so the
     * user knows which interval was checked.
     */
    private boolean confirmTranslationWarnings(List<SequenceDocument> orfFailures, List<SequenceDocument> startCodonFailures, String startAnnotationName, String endAnnotationName) {
        if (orfFailures.isEmpty() && startCodonFailures.isEmpty()) {
            return false;
        }

        String title = "Translation Warnings";
        
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("<html>");
        {
            messageBuilder.append("<b>Some sequences do not translate correctly</b>");
            messageBuilder.append("<br>");

            if (!startCodonFailures.isEmpty()) {
                messageBuilder.append("<br>").append("The following sequences do not have a start codon at the beginning of the \"")
                              .append(startAnnotationName).append("\" annotation:");

                for (SequenceDocument sequence : startCodonFailures) {
                    messageBuilder.append("<br>").append(sequence.getName());
                }
            }

            if (!orfFailures.isEmpty()) {
                messageBuilder.append("<br><br>").append("The following sequences do not have an open reading frame that meets the end of the \"")
                              .append(endAnnotationName).append("\" annotation:");

                for (SequenceDocument sequence : orfFailures) {
                    messageBuilder.append("<br>").append(sequence.getName());
                }
            }
        }
        messageBuilder.append("</html>");
        
        boolean choseToContinue = Dialogs.showContinueCancelDialog(messageBuilder.toString(), title, null, Dialogs.DialogIcon.WARNING);
        return !choseToContinue;
    }
    
    private void submitUploads(List<UploadData> uploads) throws DocumentOperationException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // The uploads are written into one in-memory buffer as JSON values separated by
            // newlines, so two uploads give two JSON objects on two lines, and the text is sent in
            // a single uploadData call.
            try (SequenceWriter sequenceWriter = new JsonMapper().writer().withRootValueSeparator("\n").writeValues(output)) {
                for (UploadData upload : uploads) {
                    sequenceWriter.write(upload);
                }
                LumaApi.uploadData(output.toString());
            }
        } catch (IOException e) {
            // Any serialisation or upload IOException becomes a DocumentOperationException, which
            // stops performOperation before notes are attached.
            throw new DocumentOperationException(e);
        }
    }

    private void attachLumaDetails(Map<AnnotatedPluginDocument, String> idsByDocument, String setName) {
        // Each document gets its own UUID note together with the set name; the order of HashMap
        // iteration is unspecified.
        for (Map.Entry<AnnotatedPluginDocument, String> entry : idsByDocument.entrySet()) {
            LumaNotes.setSequenceIdNote(entry.getKey(), entry.getValue(), setName);
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // A new options object is built for each call from the current selection, so the
        // annotation choices match these documents.
        return new LumaUploadOptions(annotatedDocuments);
    }
}
