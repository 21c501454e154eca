package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.util.Either;
import com.nordedex.plugins.luma.util.Failure;
import com.nordedex.plugins.luma.util.Success;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Options that also read the selected documents into VariantSubmissions. This is done partly in
 * the constructor and finished by buildRemainingVariantSubmissions at run time.
 */
public class SendSequenceVariantsOptions extends Options {

    /**
     * The options dialog reads documents only until this many sequences; documents past that point
     * are read when the operation runs.
     */
    static final int MAX_SEQUENCES_TO_PROCESS_IN_OPTIONS = 10_000;

    private final ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    private final List<VariantSubmission> variantSubmissions = new ArrayList<>();
    private final AnnotatedPluginDocument[] documents;
    /**
     * The index where the limited pass stopped. The remaining pass resumes here so no document is
     * built twice.
     */
    private int firstUnprocessedDocumentIndex;

    public SendSequenceVariantsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0]);
    }

    public SendSequenceVariantsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this(documents, MAX_SEQUENCES_TO_PROCESS_IN_OPTIONS);
    }

    SendSequenceVariantsOptions(AnnotatedPluginDocument[] documents, int sequenceLimit) throws DocumentOperationException {
        this.documents = documents;
        //Send to Luma name field
        LumaOptionsUtils.addSetNameOption(this);

        // Row of advanced options: genetic code
        beginAlignHorizontally();
        BooleanOption enableGeneticCodeOption = this.addBooleanOption(
                "specifyGeneticCode", "Specify Genetic Code", true);
        geneticCodeOption = LumaOptionsUtils.addGeneticCodeOption(this);
        enableGeneticCodeOption.addDependent(geneticCodeOption, true);
        endAlignHorizontally();

        // ProgressListener.EMPTY is used here because there is no visible progress while the
        // options are being built.
        buildVariantSubmissions(0, sequenceLimit, ProgressListener.EMPTY);
    }

    public String getSetName() {
        return getValueAsString("name");
    }

    /**
     * Genetic code is specified in the options, but should override only if the user chooses to do so.
     * @return The genetic code chosen by the user if it should be overriden, otherwise {@code null}.
     */
    @Nullable
    public GeneticCode getSpecifiedGeneticCode() {
        // This depends on the geneticCodeOption being enabled, which follows the
        // "specifyGeneticCode" checkbox through addDependent.
        return !geneticCodeOption.isEnabled() ? null : geneticCodeOption.getValue().getGeneticCode();
    }

    /** A getter for {@link SendSequenceVariantsOperation#prepare(SendSequenceVariantsOptions, ProgressListener)} */
    List<VariantSubmission> getVariantSubmissions() {
        return variantSubmissions;
    }

    /**
     * Read the sequences from the selected documents into memory.
     * @param startIndex The index of the first document to start reading into memory
     * @param sequenceLimit The number of sequences to read into memory, or a negative value for no limit.
     * @throws DocumentOperationException If handling a document fails.
     */
    private void buildVariantSubmissions(int startIndex, int sequenceLimit, ProgressListener progress) throws DocumentOperationException {
        // For example, with 5 documents and startIndex 2 there are 3 steps. Math.max keeps the
        // count at 0 or above if startIndex has passed the end.
        CompositeProgressListener documentProgress = new CompositeProgressListener(progress, Math.max(0, documents.length - startIndex));
        int processed = 0;
        int index;
        for (index = startIndex; index < documents.length; index++) {
            // A negative limit skips counting, so every remaining document is built.
            if(sequenceLimit >= 0) {
                int count = sequenceCount(documents[index]);
                // The loop stops at the first document that would go over the limit, even if later
                // documents are smaller. Order is kept so the resume index stays correct.
                if(processed + count > sequenceLimit) {
                    break;
                }
                processed += count;
            }
            documentProgress.beginSubtask();
            variantSubmissions.add(buildVariantSubmissionForDocument(documents[index]));
        }
        firstUnprocessedDocumentIndex = index;
    }

    /**
     * Reads and validates the documents left unprocessed because of the sequence limit, starting from the
     * document where the previous pass left off.
     */
    void buildRemainingVariantSubmissions(ProgressListener progress) throws DocumentOperationException {
        buildVariantSubmissions(firstUnprocessedDocumentIndex, -1, progress);
    }

    /**
     * @param document A single {@link AnnotatedPluginDocument} selected by the user of type {@link SequenceDocument}
     *                 or {@link SequenceListDocument}.
     * @return An {@link VariantSubmission} consisting of a list
     *                 (you should get a single-element list for stand-alone sequences)
     *                 of prepared {@link VariantTarget}s representing each sequence within the document and a post-upload
     *                 operation to edit the document in memory, to be executed after the submission succeeds.
     *                 If the sequence does not have a region annotation this method will throw a
     *                 {@link DocumentOperationException} with the error message accordingly.
     */
    private VariantSubmission buildVariantSubmissionForDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        List<SendSequenceVariantsOperation.VariantTarget> targets = new ArrayList<>();

        // Standalone sequences save through save(), while lists save through saveDocument() after
        // their entries have been replaced.
        if (document.getDocument() instanceof SequenceDocument sequence) {
            rejectCircularSequence(sequence);
            SequenceAnnotation regionAnnotation = determineRegionAnnotation(sequence);
            targets.add(new SendSequenceVariantsOperation.StandaloneTarget(document, sequence, regionAnnotation));
            return new VariantSubmission(targets, document::save);
        } else if (document.getDocument() instanceof SequenceListDocument sequenceList) {
            if (sequenceList instanceof ExtendedEditableSequenceListDocument editableList) {
                List<? extends SequenceDocument> sequences = SendSequenceVariantsOperation.sequencesOf(document.getName(), sequenceList);
                // sequenceIndex is this sequence's position in the nucleotide or amino acid list
                // returned by sequencesOf, which is the index the replace calls use later.
                for (int sequenceIndex = 0; sequenceIndex < sequences.size(); sequenceIndex++) {
                    SequenceDocument sequence = sequences.get(sequenceIndex);
                    rejectCircularSequence(sequence);
                    SequenceAnnotation regionAnnotation = determineRegionAnnotation(sequence);
                    targets.add(new SendSequenceVariantsOperation.SequenceInListTarget(
                            editableList, sequenceIndex, sequence, regionAnnotation));
                }
                return new VariantSubmission(targets, document::saveDocument);
            } else {
                throw new DocumentOperationException("Send Sequence Variants requires an editable sequence list, but got "
                        + sequenceList.getClass().getSimpleName());
            }
        } else {
            throw new DocumentOperationException("Send Sequence Variants only supports running on stand-alone " +
                    "sequences or sequence lists.");
        }
    }

    /**
     * The count comes from field values, so the document does not need to be loaded.
     */
    private static int sequenceCount(AnnotatedPluginDocument document) {
        if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            Object nucleotideSequenceCount = document.getFieldValue("nucleotideSequenceCount");
            Object proteinSequenceCount = document.getFieldValue("proteinSequenceCount");
            if(nucleotideSequenceCount instanceof Integer && proteinSequenceCount instanceof Integer) {
                return (Integer)nucleotideSequenceCount + (Integer)proteinSequenceCount;
            } else {
                // Unknown counts return Integer.MAX_VALUE. The sum processed + count can then
                // overflow to a negative number when processed > 0 and slip past the check; with
                // processed 0 it just exceeds the limit, and the document waits for the run-time
                // pass.
                return Integer.MAX_VALUE; // I.e. assume too many sequences
            }
        } else {
            return 1;
        }
    }

    private static void rejectCircularSequence(SequenceDocument sequence) throws DocumentOperationException {
        if (sequence.isCircular()) {
            throw new DocumentOperationException(("""
                    %s is circular. Send Sequence Variants can only be run on linear Region sequences.""")
                    .formatted(sequence.getName()));
        }
    }

    private static SequenceAnnotation determineRegionAnnotation(SequenceDocument sequence) throws DocumentOperationException {
        // A Failure result is turned into an exception carrying its message, so any sequence
        // without a valid region stops the whole operation.
        return switch (AntibodyRegionsExtraction.getValidRegion(sequence)) {
            case Failure(String errorMessage) -> throw new DocumentOperationException(errorMessage);
            case Success(SequenceAnnotation annotation) -> annotation;
        };
    }

    /**
     * A collection of all the information required to submit a variant from a document.
     * @param targets The building blocks required to build an {@link ExportData}
     *                instance for each sequence within this document.
     * @param postUploadAction An action to write the new metadata to the document, to be executed only after it succeeds.
     */
    record VariantSubmission(
            List<SendSequenceVariantsOperation.VariantTarget> targets,
            RunnableWithException<DocumentOperationException> postUploadAction) { }
}
