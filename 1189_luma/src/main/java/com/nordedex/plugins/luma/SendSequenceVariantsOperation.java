package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.SubmissionMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Operation that uploads the region of each selected sequence, or of each sequence in a selected
 * list, and writes the resulting submission details back onto the inputs only after the whole
 * upload has finished.
 */
public class SendSequenceVariantsOperation extends UploadOperation {

    static final String OPERATION_NAME = "Send Sequence Variants";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenu.lumaActionOptions,
                        new GeneiousActionOptions(OPERATION_NAME + "...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.95)
                .setAvailableToWorkflows(false)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more Region variants to submit";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forMatching(this::matches)
        };
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    /**
     * Selection filter that works from stored field values, so it runs without loading documents.
     * One mixed list, one circular standalone sequence, or any non-sequence document rejects the
     * whole selection.
     */
    private boolean matches(List<? extends AnnotatedPluginDocument> documents) {
        if(documents == null || documents.isEmpty()) {
            return false;
        }
        for (AnnotatedPluginDocument document : documents) {
            if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                Object nucleotideSequenceCount = document.getFieldValue("nucleotideSequenceCount");
                Object proteinSequenceCount = document.getFieldValue("proteinSequenceCount");
                // Lists whose counts are missing pass here; mixed lists are caught again by
                // sequencesOf once the documents are loaded.
                if (nucleotideSequenceCount != null && proteinSequenceCount != null &&
                        (int)nucleotideSequenceCount > 0 && (int)proteinSequenceCount > 0) {
                    return false;
                }
            } else if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                if ("circular".equals(document.getFieldValue(DocumentField.TOPOLOGY_FIELD.getCode()))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted and Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>" +
                "Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The license is checked before building the options, because the options constructor
        // already reads sequences into memory.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new SendSequenceVariantsOptions(documents);
    }

    @Override
    protected List<AnnotatedPluginDocument> runOperation(
            AnnotatedPluginDocument[] documents,
            ProgressListener progressListener,
            Options _options) throws DocumentOperationException {
        // The cast holds because getOptions always returns SendSequenceVariantsOptions.
        SendSequenceVariantsOptions options = (SendSequenceVariantsOptions) _options;
        // Three stages: validating, preparing and submitting.
        CompositeProgressListener progressForTotal = new CompositeProgressListener(progressListener, 3);

        progressForTotal.beginSubtask("Validating sequences...");
        // Prepare the remaining sequences (see SendSequenceVariantsOptions#MAX_SEQUENCES_TO_PROCESS_IN_OPTIONS)
        options.buildRemainingVariantSubmissions(progressForTotal);

        progressForTotal.beginSubtask("Preparing submission...");
        PreparedSubmission prepared = prepare(options, progressForTotal);

        progressForTotal.beginSubtask("Submitting to Luma...");
        // Upload happens only after every target is prepared, so a validation or preparation
        // failure leaves every input document unchanged.
        executeAfterPrep(prepared);

        // Don't do anything with the result, just return an empty list
        return Collections.emptyList();
    }

    private record PreparedSubmission(List<ExportData> data, List<RunnableWithException<DocumentOperationException>> postUploadActions) { }

    /**
     * Builds all export data and queues the metadata edits. Each document's save action is queued
     * after the edits for its own targets, so saving sees the updated metadata.
     */
    private PreparedSubmission prepare(SendSequenceVariantsOptions options, ProgressListener progress) throws DocumentOperationException {
        String setName = options.getSetName();
        // A single SubmissionMetadata is shared by every sequence, so all variants in one run
        // carry the same set name and set ID.
        SubmissionMetadata toSend = LumaExportDataMetadataBuilder.forGeneious(setName).build();
        GeneticCode specifiedGeneticCode = options.getSpecifiedGeneticCode();
        List<SendSequenceVariantsOptions.VariantSubmission> submissions = options.getVariantSubmissions();

        List<ExportData> data = new ArrayList<>();
        List<RunnableWithException<DocumentOperationException>> postUploadActions = new ArrayList<>();
        // A single progress listener for all sequences across all submissions.
        int totalTargets = submissions.stream().mapToInt(submission -> submission.targets().size()).sum();
        CompositeProgressListener progressPerTarget = new CompositeProgressListener(progress, totalTargets);
        for (SendSequenceVariantsOptions.VariantSubmission submission : submissions) {
            for (VariantTarget target : submission.targets()) {
                progressPerTarget.beginSubtask();
                prepareVariant(target, toSend, specifiedGeneticCode, data, postUploadActions);
            }
            postUploadActions.add(submission.postUploadAction());
        }
        return new PreparedSubmission(data, postUploadActions);
    }

    /**
     * Post-upload actions run in queue order, and only if upload returns without throwing. If an
     * action throws, later documents are neither updated nor saved.
     */
    private void executeAfterPrep(PreparedSubmission prepared) throws DocumentOperationException {
        upload(prepared.data());
        for (RunnableWithException<DocumentOperationException> action : prepared.postUploadActions()) {
            action.run();
        }
    }

    /**
     * Internal representation of the sequence currently being prepared for upload to Luma.
     * Has 2 implementations based on where the sequence came from.
     */
    sealed interface VariantTarget permits StandaloneTarget, SequenceInListTarget {
        SequenceDocument sequence();
        SequenceAnnotation regionAnnotation();
        GeneticCode defaultGeneticCode();
        LumaDocumentMetadata readExistingMetadata();
        void applyMetadata(LumaDocumentMetadata metadata);
    }

    /**
     * Prepare data for upload and queue the metadata changes to apply to the input sequence after upload.
     * @param target The sequence currently being prepared in order.
     * @param toSend The info of the submission, it is global for all sequences.
     * @param specifiedGeneticCode The genetic code selected in the options, or null, in which case use the target's default genetic code.
     * @param toAddTo The list to add all headers and dnas to for upload.
     * @param postUploadActions The queue of operations to apply to the document selected by the user after upload.
     * @throws DocumentOperationException If preparing the export data fails.
     */
    private static void prepareVariant(
            VariantTarget target,
            SubmissionMetadata toSend,
            @Nullable GeneticCode specifiedGeneticCode,
            List<ExportData> toAddTo,
            List<RunnableWithException<DocumentOperationException>> postUploadActions) throws DocumentOperationException {
        // Optional.orElse evaluates its argument eagerly, so defaultGeneticCode is called even
        // when a code was specified.
        GeneticCode geneticCode = Optional.ofNullable(specifiedGeneticCode).orElse(target.defaultGeneticCode());
        // Metadata is read before the upload, but the change is written only by the queued action
        // after the upload succeeds.
        LumaDocumentMetadata existingMetadata = target.readExistingMetadata();

        ExportData.EditedRegionData editedRegionData = ExportData.forEditedRegion(
                target.sequence(), target.regionAnnotation(), geneticCode, toSend);
        toAddTo.addAll(editedRegionData.allExportData());
        LumaDocumentMetadata updatedMetadata = getUpdatedMetadataForSubmission(
                existingMetadata, toSend, editedRegionData.submissionId());
        // The lambda captures this target's own metadata, so each queued action writes only to its
        // own sequence.
        postUploadActions.add(() -> target.applyMetadata(updatedMetadata));
    }

    /**
     * A standalone sequence selected by the user for submission.
     * @param apd The actual document so we can save it, or find its default genetic code.
     * @param sequence The sequence we're reading
     * @param regionAnnotation The annotation that shows the region being submitted.
     */
    record StandaloneTarget(
            AnnotatedPluginDocument apd,
            SequenceDocument sequence,
            SequenceAnnotation regionAnnotation) implements VariantTarget {

        @Override public GeneticCode defaultGeneticCode() {
            return LumaUtils.defaultGeneticCode(apd);
        }

        @Override public LumaDocumentMetadata readExistingMetadata() {
            return LumaDocumentMetadata.readFromApd(apd);
        }

        @Override public void applyMetadata(LumaDocumentMetadata metadata) {
            metadata.applyTo(apd);
        }
    }

    /**
     * A sequence inside a sequence list selected by the user for submission.
     * @param sequence The sequence we're reading
     * @param regionAnnotation The annotation that shows the region being submitted.
     */
    record SequenceInListTarget(
            ExtendedEditableSequenceListDocument parentList,
            int indexInList,
            SequenceDocument sequence,
            SequenceAnnotation regionAnnotation) implements VariantTarget {

        @Override public GeneticCode defaultGeneticCode() {
            return LumaUtils.defaultGeneticCode(sequence);
        }

        @Override public LumaDocumentMetadata readExistingMetadata() {
            return LumaDocumentMetadata.readFromSequenceInList(sequence);
        }

        /**
         * A sequence inside a list is not edited in place: an editable copy gets the metadata and
         * replaces the entry at the same index. This relies on the list still having the same
         * order it had when the targets were built.
         */
        @Override public void applyMetadata(LumaDocumentMetadata metadata) {
            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(sequence);
            metadata.applyTo(copy);
            if (copy instanceof NucleotideSequenceDocument nucleotideCopy) {
                parentList.replaceNucleotideSequence(indexInList, nucleotideCopy);
            } else if (copy instanceof AminoAcidSequenceDocument aminoAcidCopy) {
                parentList.replaceAminoAcidSequence(indexInList, aminoAcidCopy);
            } else {
                // Reached only if the copy is neither nucleotide nor amino acid.
                throw new IllegalStateException("Unexpected sequence type after copy: " + copy.getClass());
            }
        }
    }

    /**
     * Returns the metadata of the variant updated for a submission.
     * This is a separate step from setting these values so they can occur together after the upload completes.
     * @param metadataToUpdate The meta-data object created prior to submission used for this sequence.
     * @param toSend The info of the current submission.
     * @param submissionId The submission ID of the edited region, or null.
     * @return An updated meta-data object to be used for the output document, indicating its state after the upload.
     */
    static LumaDocumentMetadata getUpdatedMetadataForSubmission(
            LumaDocumentMetadata metadataToUpdate,
            SubmissionMetadata toSend,
            @Nullable String submissionId) {
        // The material and registration IDs are cleared and a null submission ID becomes "", so
        // values from an earlier submission don't stay attached to the new one.
        return metadataToUpdate
                .withSetName(toSend.setName)
                .withDesignSetId(toSend.setId)
                .withSubmissionId(submissionId == null ? "" : submissionId)
                .withMaterialId("")
                .withRegistrationId("");
    }

    /**
     * We select between the DNA or Protein sequences based on whichever has > 0 sequences.
     * If both have > 0, we throw an exception.
     * If neither has any, the empty DNA list is returned.
     */
    static List<? extends SequenceDocument> sequencesOf(String documentName, SequenceListDocument sequenceListDocument)
            throws DocumentOperationException {
        List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
        List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
        if(!nucleotideSequences.isEmpty() && !aminoAcidSequences.isEmpty()) {
            throw new DocumentOperationException("Mixed sequence lists of Nucleotide and Amino Acid Sequences are not " +
                    "supported by this operation. Document: " + documentName);
        }
        // When both lists are empty, the empty nucleotide list is returned, so the caller makes no
        // targets for that document.
        return !nucleotideSequences.isEmpty() ? nucleotideSequences : !aminoAcidSequences.isEmpty() ? aminoAcidSequences : nucleotideSequences;
    }
}
