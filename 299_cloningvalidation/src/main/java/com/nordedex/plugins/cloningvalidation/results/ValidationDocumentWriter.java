/*
 * Keeps validation states in a tree of contigs, each holding direct reads and clones that in turn
 * hold reads. setValidationState sets one item and then updateAncestors recomputes only that
 * item's parents: a read in a clone updates the clone, and any change updates the contig.
 * canChangeState decides which explicit changes are allowed, trying a clone change on the live
 * statistics and then undoing it. getDocumentsToSave later writes every stored state into document
 * fields and history entries, saving each document as it goes, and returns the contig, clone and
 * shared reads documents.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 *
 * Api for setting states on In silico validation items.
 * Also handles writing validation to disk, separately from changing the states.
 */


public class ValidationDocumentWriter implements CloningValidator {
    /**
     * Enumerated field holding the value of ValidState.getIsValid() for each written document.
     */
    private static final DocumentField VALIDATED_FIELD = DocumentField.createEnumeratedField(
            new String[]{"Yes", "No", "-"}, "Validated", "Validation status of this document", "cloning_validation_validated", true, true);

    /**
     * Name of the first valid child, written to a contig document only while the contig is Valid.
     */
    private static final DocumentField VALIDATING_CLONE_FIELD = DocumentField.createStringField(
            "Validating clone", "Validating clone", "cloning_validation_validated_by", true, true);

    /**
     * Shared statistics tree, read by every method here and changed by the state setters.
     */
    private final CloningValidationStatistics statistics;

    public ValidationDocumentWriter(CloningValidationStatistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public boolean canChangeState(CloningValidationStatistics.ValidState targetState, CloningValidationStatistics.ValidatableItem validatableItem) {
        // sequence and contig cant be changed explicitly
        if (! (validatableItem instanceof CloningValidationStatistics.ContigStatistics.Read)
                && ! (validatableItem instanceof CloningValidationStatistics.ContigStatistics)) {
            // a clone whose state is unknown, or whose reads already give the target state, can't be changed
            if (validatableItem instanceof CloningValidationStatistics.ContigStatistics.Clone) {
                // A clone not found in any contig falls through to true, as does any item that is
                // not a read, contig or clone.
                for (CloningValidationStatistics.ContigStatistics a : statistics.getContigStatistics()) {
                    if (a.clones.contains(validatableItem)) {
                        if (validatableItem.getState() == CloningValidationStatistics.ValidState.Unknown
                                || computeCloneState((CloningValidationStatistics.ContigStatistics.Clone) validatableItem) == targetState
                        ) return false;
                        // a clone cant change state if it wont change the sample state
                        CloningValidationStatistics.ValidState originalState = computeSampleState(a);
                        CloningValidationStatistics.ValidState currentState = validatableItem.getState();
                        // The target state is applied only long enough to compute the new sample
                        // state; it is restored before returning, so the tree ends as it started.
                        validatableItem.setState(targetState);
                        boolean newContigState = originalState != computeSampleState(a);
                        validatableItem.setState(currentState);
                        return newContigState;
                    }
                }
            }
            return true;
        }
        // samples and reads are not allowed to change explicitly
        return false;
    }

    /**
     * Sets each contig that contains the clone to Unknown without recomputing it; any other item
     * type is ignored.
     */
    @Override
    public void resetContainingSamples(CloningValidationStatistics.ValidatableItem validatableItem) {
        if (validatableItem instanceof CloningValidationStatistics.ContigStatistics.Clone) {
            for (CloningValidationStatistics.ContigStatistics a : statistics.getContigStatistics()) {
                if (a.clones.contains(validatableItem)) {
                    a.setState(CloningValidationStatistics.ValidState.Unknown);
                }
            }
        }
    }

    /**
     * Any Valid clone or direct read makes the sample Valid; otherwise it is Invalid only if every
     * clone and read is Invalid. Reads inside clones are not looked at. An empty contig gives
     * Invalid, because allMatch is true on empty streams. For example, reads {Invalid, Unknown}
     * give Unknown.
     */
    @Override
    public CloningValidationStatistics.ValidState computeSampleState(CloningValidationStatistics.ContigStatistics contig) {
        if (contig.clones.stream().anyMatch(r -> r.getState() == CloningValidationStatistics.ValidState.Valid)) {
            return CloningValidationStatistics.ValidState.Valid;
        } else if (contig.reads.stream().anyMatch(c -> c.getState() == CloningValidationStatistics.ValidState.Valid)) {
            return CloningValidationStatistics.ValidState.Valid;
        } else if (contig.clones.stream().allMatch(r -> r.getState() == CloningValidationStatistics.ValidState.Invalid) && contig.reads.stream().allMatch(a -> a.getState() == CloningValidationStatistics.ValidState.Invalid)) {
            return CloningValidationStatistics.ValidState.Invalid;
        }
        return CloningValidationStatistics.ValidState.Unknown;
    }

    /**
     * Valid only if every read is Valid, Invalid only if every read is Invalid, and Unknown for a
     * mix. A clone with no reads gives Valid, because the first allMatch wins.
     */
    @Override
    public CloningValidationStatistics.ValidState computeCloneState(CloningValidationStatistics.ContigStatistics.Clone clone) {
        if (clone.reads.stream().allMatch(r -> r.getState() == CloningValidationStatistics.ValidState.Valid)) {
            return CloningValidationStatistics.ValidState.Valid;
        } else if (clone.reads.stream().allMatch(r -> r.getState() == CloningValidationStatistics.ValidState.Invalid)) {
            return CloningValidationStatistics.ValidState.Invalid;
        }
        return CloningValidationStatistics.ValidState.Unknown;
    }


    /**
     * Does not consult canChangeState; callers decide whether the change is allowed.
     */
    @Override
    public void setValidationState(CloningValidationStatistics.ValidState state, CloningValidationStatistics.ValidatableItem validatableItem) {
        validatableItem.setState(state);
        updateAncestors(validatableItem);
    }

    /**
     * Stops at the first match in contig order. A contig itself triggers no recompute. A direct
     * read or a clone recomputes its contig, and a read inside a clone first recomputes that clone
     * from its reads and then the contig.
     */
    private void updateAncestors(CloningValidationStatistics.ValidatableItem validatableItem) {
        for (CloningValidationStatistics.ContigStatistics a : statistics.getContigStatistics()) {
            if (a.equals(validatableItem)) return;
            for (CloningValidationStatistics.ContigStatistics.Read r : a.reads) {
                if (r.equals(validatableItem)) {
                    updateSampleState(a);
                    return;
                }
            }
            for (CloningValidationStatistics.ContigStatistics.Clone c : a.clones) {
                if (c.equals(validatableItem)) {
                    updateSampleState(a);
                    return;
                }
                for (CloningValidationStatistics.ContigStatistics.Read r : c.reads) {
                    if (r.equals(validatableItem)) {
                        c.setState(computeCloneState(c));
                        updateSampleState(a);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each contig is handled in turn: first its own document, then each clone document and the
     * source documents of that clone's reads, then the one document holding the direct reads.
     * Documents whose state is Unknown get the field set but no history entry, so
     * addHistoryAndSave neither saves them nor adds a history entry.
     */
    @Override
    public List<AnnotatedPluginDocument> getDocumentsToSave() throws IOException {
        List<AnnotatedPluginDocument> annotatedPluginDocuments = new ArrayList<>();
        for (CloningValidationStatistics.ContigStatistics a : statistics.getContigStatistics()) {
            DocumentHistoryEntry contigEntry = a.document.getDocumentHistory().createDocumentHistoryEntry();
            setValidationField(a.document, a.getState(), contigEntry);
            // When the contig is Valid this may save the contig document itself, before its
            // history entry is added.
            setValidatingClone(a, contigEntry);
            addHistoryAndSave(contigEntry, a.document);
            annotatedPluginDocuments.add(a.document);
            for (CloningValidationStatistics.ContigStatistics.Clone c : a.clones) {
                AnnotatedPluginDocument cloneDocument = c.document;
                DocumentHistoryEntry entry = cloneDocument.getDocumentHistory().createDocumentHistoryEntry();
                setValidationField(cloneDocument, c.getState(), entry);
                addHistoryAndSave(entry, cloneDocument);
                annotatedPluginDocuments.add(cloneDocument);
                for (int i = 0; i < c.reads.size(); i ++) {
                    setReferencedValidation(c.reads.get(i));
                }
            }
            if (! a.reads.isEmpty()) {
                // All direct reads are taken to live in the first read's document, which gets the
                // combined state from computeReadsState.
                AnnotatedPluginDocument readsDocument = a.reads.get(0).document;
                DocumentHistoryEntry entry = readsDocument.getDocumentHistory().createDocumentHistoryEntry();
                setValidationField(readsDocument, computeReadsState(a), entry);
                addHistoryAndSave(entry, readsDocument);
                annotatedPluginDocuments.add(readsDocument);
                // Each direct read's source sequence document is updated and saved separately, but
                // only the reads document is added to the returned list.
                for (int i = 0; i < a.reads.size(); i ++) {
                    setReferencedValidation(a.reads.get(i));
                }
            }
        }
        return annotatedPluginDocuments;
    }

    /**
     * The read's document is read as an alignment whose sequenceIndex selects the referenced
     * source. A stand-alone source document gets the field and a history entry when the state is
     * known. For a sequence-list source, the field is set on the nucleotide sequence at the
     * referenced index, only when it is an AbstractPluginDocument, and no history entry is added.
     * Both paths save the referenced document.
     */
    private void setReferencedValidation(CloningValidationStatistics.ContigStatistics.Read r) throws IOException {
        DefaultAlignmentDocument contigDoc = (DefaultAlignmentDocument) r.document.getDocumentOrThrow(IllegalStateException.class);
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = contigDoc.getReferencedSequence(r.sequenceIndex);
        AnnotatedPluginDocument referencedDocument = contigDoc.getReferencedDocument(r.sequenceIndex);
        if (!SequenceListDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
            DocumentHistoryEntry readEntry = referencedDocument.getDocumentHistory().createDocumentHistoryEntry();
            String validationStatus = String.format("Validation status set as %s", r.getState());
            referencedDocument.setFieldValue(VALIDATED_FIELD, r.getState().getIsValid());
            if (r.getState() != CloningValidationStatistics.ValidState.Unknown) {
                readEntry.addField("cloning_validation_validation_history", "Validation", validationStatus);
            }
            if (! readEntry.getFields().isEmpty()) {
                referencedDocument.getDocumentHistory().addHistoryEntry(readEntry);
            }
        } else {
            DefaultSequenceListDocument sequenceListDocument = (DefaultSequenceListDocument) referencedDocument.getDocumentOrThrow(IllegalStateException.class);
            NucleotideSequenceDocument doc = sequenceListDocument.getNucleotideSequences().get(referencedSequence.getIndexInSequenceListDocument());
            if (doc instanceof AbstractPluginDocument) {
                ((AbstractPluginDocument)doc).setFieldValue(VALIDATED_FIELD, r.getState().getIsValid());
            }
        }
        referencedDocument.save();
    }

    /**
     * An entry with no fields means nothing was recorded, so the document is left unsaved.
     */
    private void addHistoryAndSave(DocumentHistoryEntry entry, AnnotatedPluginDocument doc) throws IOException {
        if (! entry.getFields().isEmpty()) {
            doc.getDocumentHistory().addHistoryEntry(entry);
            doc.save();
        }
    }

    /**
     * Uses only direct reads and clones, not reads inside clones, and gives the same result as
     * computeSampleState: all Invalid (or empty) gives Invalid, any Valid gives Valid, and
     * anything else gives Unknown. For example, reads {Invalid} with clones {Unknown} give
     * Unknown.
     */
    private void updateSampleState(CloningValidationStatistics.ContigStatistics a) {
        CloningValidationStatistics.ValidState state = CloningValidationStatistics.ValidState.Unknown;
        List<CloningValidationStatistics.ValidState> sampleStates = Streams.concat(a.reads.stream().map(r -> r.getState()), a.clones.stream().map(c -> c.getState())).collect(Collectors.toList());
        if (sampleStates.stream().allMatch(c -> c == CloningValidationStatistics.ValidState.Invalid)) {
            state = CloningValidationStatistics.ValidState.Invalid;
        } else if (sampleStates.stream().anyMatch(c -> c == CloningValidationStatistics.ValidState.Valid)) {
            state = CloningValidationStatistics.ValidState.Valid;
        }
        a.setState(state);
    }

    /**
     * Unknown reads count toward neither total. For example, three reads with two Valid and one
     * Invalid give Unknown. The only caller ensures the list is not empty; an empty list would
     * satisfy valid == size and give Valid.
     */
    private CloningValidationStatistics.ValidState computeReadsState(CloningValidationStatistics.ContigStatistics contig) {
        int valid = 0;
        int invalid = 0;
        for (CloningValidationStatistics.ContigStatistics.Read r : contig.reads) {
            switch (r.getState()) {
                case Invalid:
                    invalid +=1;
                    break;
                case Valid:
                    valid +=1;
            }
        }
        return valid == contig.reads.size() ? CloningValidationStatistics.ValidState.Valid : invalid == contig.reads.size() ? CloningValidationStatistics.ValidState.Invalid : CloningValidationStatistics.ValidState.Unknown;
    }

    /**
     * The field is always written, but a history line is added only for a known state.
     */
    private void setValidationField(AnnotatedPluginDocument r, CloningValidationStatistics.ValidState validationState, DocumentHistoryEntry entry) {
        String validationStatus = String.format("Validation status set as %s", validationState);
        r.setFieldValue(VALIDATED_FIELD, validationState.getIsValid());
        if (validationState != CloningValidationStatistics.ValidState.Unknown) {
            entry.addField("cloning_validation_validation_history", "Validation", validationStatus);
        }
    }

    /**
     * A contig that is not Valid has its validating-clone field cleared.
     */
    private void setValidatingClone(CloningValidationStatistics.ContigStatistics c, DocumentHistoryEntry entry) {
        if (c.getState() != CloningValidationStatistics.ValidState.Valid) {
            c.document.setFieldValue(VALIDATING_CLONE_FIELD, null);
        } else {
            // find a valid child
            List<CloningValidationStatistics.ValidatableItem> validatableItems = Streams.concat(c.clones.stream(), c.reads.stream()).
                    filter(ic -> ic.getState() == CloningValidationStatistics.ValidState.Valid).
                    sorted((v1, v2) -> {
                        int v1count = 0, v2count = 0;
                        if (v1 instanceof CloningValidationStatistics.ContigStatistics.Clone) {
                            v1count = (int) ((CloningValidationStatistics.ContigStatistics.Clone) v1).reads.stream().filter(ic -> ic.getState() != CloningValidationStatistics.ValidState.Valid).count();
                        }
                        if (v2 instanceof CloningValidationStatistics.ContigStatistics.Clone) {
                            v2count = (int) ((CloningValidationStatistics.ContigStatistics.Clone) v2).reads.stream().filter(ic -> ic.getState() != CloningValidationStatistics.ValidState.Valid).count();
                        }
                        // clones with the fewest reads that are not valid come first
                        return v1count - v2count;
                    }).collect(Collectors.toList());
            List<String> validating = validatableItems.stream().map(v -> {
                if (v instanceof CloningValidationStatistics.ContigStatistics.Read) {
                    return ((CloningValidationStatistics.ContigStatistics.Read) v).name;
                } else {
                    assert v instanceof CloningValidationStatistics.ContigStatistics.Clone;
                    return ((CloningValidationStatistics.ContigStatistics.Clone) v).name;
                }
            }).collect(Collectors.toList());
            // Empty when the contig is Valid but no direct child is; the field is then left as it
            // was.
            if (validating.isEmpty()) {
                return;
            }
            c.document.setFieldValue(VALIDATING_CLONE_FIELD, validating.get(0));
            c.document.save();
            entry.addField("cloning_validation_validating_clone", "Validating clone", validating.get(0));
            // The first name is the validating clone; any others are listed together in one
            // history field.
            if (validating.size() > 1) {
                entry.addField("cloning_validation_other_clones", "Other validating clones", String.format("Additional valid clones were %s", String.join(", ", validating.subList(1, validating.size()))));
            }
        }
    }
}
