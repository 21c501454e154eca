/*
 * Turns validation decisions on reads, read groups and sequences into states kept in a shared
 * CloningValidationStatistics tree, then writes them onto the underlying documents. setState
 * changes one item and then recomputes its ancestors: a read inside a group refreshes that group
 * from its reads, and any change refreshes the owning sequence from its groups and direct reads.
 * canChangeState decides which edits are allowed, trying a group's new state on it temporarily to
 * see the effect. getAnnotatedDocuments walks the same tree to set the Validated field, add
 * history entries and save, so it reflects only states set before it is called.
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
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics.DocumentStatistics;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics.SequenceStatistics;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics.ValidState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ValidationDocumentHandler implements CloningValidator {

    /**
     * Enumerated field that every written document or read sequence receives, with its value taken
     * from the state's getIsValid().
     */
    private static final DocumentField validatedField = DocumentField.createEnumeratedField(new String[]{"Yes", "No", "-"},
            "Validated", "Validation status of this document",
            "cloning_validation_validated", true, true);
    /**
     * Holds the name of the first-ranked valid clone on a sequence document, and is cleared when
     * the sequence is not valid.
     */
    private static final DocumentField validatingCloneField = DocumentField.createStringField("Validating clone",
            "Validating clone",
            "cloning_validation_validated_by",
            true, true);


    /**
     * Shared tree of sequences, their groups and their reads, which this handler both reads and
     * mutates.
     */
    private final CloningValidationStatistics statistics;


    public ValidationDocumentHandler(CloningValidationStatistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public boolean canChangeState(ValidState state, DocumentStatistics item) {
        // Reads and sequences can never be edited directly. Items of any other type than these and
        // groups are always editable.
        if (item instanceof SequenceStatistics.ReadStatistics) return false;
        if (item instanceof SequenceStatistics) return false;
        if (item instanceof SequenceStatistics.GroupStatistics) {
            for (SequenceStatistics sequence : statistics.getSequenceStatistics()) {
                // A group is only judged inside the sequence that owns it. A group that no
                // sequence owns falls through to the final true.
                if (sequence.groups.contains(item)) {
                    if (item.getState() == ValidState.Unknown) {
                        return false;
                    }
                    // Refuses a state equal to what the group's reads already imply, e.g. Valid
                    // when every read is Valid.
                    if (computeCloneState((SequenceStatistics.GroupStatistics) item) == state) {
                        return false;
                    }
                    // Try the new state temporarily to see whether it changes the sequence's state, then restore it
                    ValidState sequenceState = computeGroupState(sequence);
                    ValidState itemState = item.getState();
                    item.setState(state);
                    // The edit is allowed only if it would change the sequence's computed state.
                    // The group's original state is restored, so this check has no lasting effect.
                    boolean isValid = sequenceState != computeGroupState(sequence);
                    item.setState(itemState);
                    return isValid;
                }
            }
        }
        return true;
    }

    @Override
    public void applyReadValidation(DocumentStatistics item) {
        // A changed group puts each sequence that contains it back to Unknown. Any other item type
        // leaves everything untouched.
        if (item instanceof SequenceStatistics.GroupStatistics) {
            for (SequenceStatistics sequenceStatistics : statistics.getSequenceStatistics()) {
                if (sequenceStatistics.groups.contains(item)) {
                    sequenceStatistics.setState(ValidState.Unknown);
                }
            }
        }
    }

    @Override
    public ValidState computeGroupState(SequenceStatistics sequenceStatistics) {
        if (sequenceStatistics.groups.stream().anyMatch(groupStatistics -> groupStatistics.getState() == ValidState.Valid)) {
            return ValidState.Valid;
        }
        if (sequenceStatistics.reads.stream().anyMatch(read -> read.getState() == ValidState.Valid)) {
            return ValidState.Valid;
        }
        if (sequenceStatistics.groups.stream().allMatch(groupStatistics -> groupStatistics.getState() == ValidState.Invalid) &&
                sequenceStatistics.reads.stream().allMatch(read -> read.getState() == ValidState.Invalid)) {
            return ValidState.Invalid;
        }
        return ValidState.Unknown;
    }

    @Override
    public ValidState computeCloneState(SequenceStatistics.GroupStatistics groupStatistics) {
        // With no reads, allMatch is true, so an empty group counts as Valid.
        if (groupStatistics.reads.stream().allMatch(read -> read.getState() == ValidState.Valid)) {
            return ValidState.Valid;
        } else if (groupStatistics.reads.stream().allMatch(read -> read.getState() == ValidState.Invalid)) {
            return ValidState.Invalid;
        }
        return ValidState.Unknown;
    }

    @Override
    public void setState(ValidState state, DocumentStatistics item) {
        item.setState(state);
        updateAncestors(item);
    }

    private void updateAncestors(DocumentStatistics item) {
        for (SequenceStatistics sequenceStatistics : statistics.getSequenceStatistics()) {
            // Stops at the first sequence that owns the item. A sequence itself has no ancestors
            // to update.
            if (sequenceStatistics.equals(item)) {
                return;
            }
            for (SequenceStatistics.ReadStatistics read : sequenceStatistics.reads) {
                if (read.equals(item)) {
                    updateGroupState(sequenceStatistics);
                    return;
                }
            }
            for (SequenceStatistics.GroupStatistics groups : sequenceStatistics.groups) {

                if (groups.equals(item)) {
                    updateGroupState(sequenceStatistics);
                    return;
                }
                // A read inside a group is the only case with two levels: its group is recomputed
                // from its reads before the sequence is, so the sequence sees the new group state.
                for (SequenceStatistics.ReadStatistics read : groups.reads) {
                    if (read.equals(item)) {
                        groups.setState(computeCloneState(groups));
                        updateGroupState(sequenceStatistics);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public List<AnnotatedPluginDocument> getAnnotatedDocuments() throws IOException {
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        for (SequenceStatistics sequence : statistics.getSequenceStatistics()) {
            {
                DocumentHistoryEntry historyEntry = sequence.document.getDocumentHistory().createDocumentHistoryEntry();
                applyValidationField(sequence.document, sequence.getState(), historyEntry);
                // Clone fields are added to the same history entry, so the sequence's validation
                // and clone details are saved as one entry.
                addCloneFields(sequence, historyEntry);
                saveHistory(historyEntry, sequence.document);
                documents.add(sequence.document);
            }
            for (SequenceStatistics.GroupStatistics group : sequence.groups) {
                AnnotatedPluginDocument document = group.document;
                DocumentHistoryEntry historyEntry = document.getDocumentHistory().createDocumentHistoryEntry();
                applyValidationField(document, group.getState(), historyEntry);
                saveHistory(historyEntry, document);
                documents.add(document);
                for (int i = 0; i < group.reads.size(); i++) {
                    writeReadStatus(group.reads.get(i));
                }
            }
            if(!sequence.reads.isEmpty()) {
                // Only the first ungrouped read's document is written to, and it gets the
                // aggregated state of all the sequence's ungrouped reads from computeReadState.
                AnnotatedPluginDocument document = sequence.reads.get(0).document;
                DocumentHistoryEntry historyEntry = document.getDocumentHistory().createDocumentHistoryEntry();
                applyValidationField(document, computeReadState(sequence), historyEntry);
                saveHistory(historyEntry, document);
                documents.add(document);
                for (int i = 0; i < sequence.reads.size(); i++) {
                    writeReadStatus(sequence.reads.get(i));
                }
            }
        }
        return documents;
    }

    private void writeReadStatus(SequenceStatistics.ReadStatistics statistics) throws IOException {
        // The read's document must hold a DefaultAlignmentDocument, and sequenceIndex picks the
        // read's row in it.
        DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) statistics.document.getDocumentOrThrow(IllegalStateException.class);
        SequenceAlignmentDocument.ReferencedSequence readSequence = alignment.getReferencedSequence(statistics.sequenceIndex);
        AnnotatedPluginDocument annotatedDoc = alignment.getReferencedDocument(statistics.sequenceIndex);
        // When the read comes from a sequence list, the field goes on the single sequence at its
        // list index, and no history entry is recorded for it.
        if (SequenceListDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass())) {
            // Reads inside a sequence list get the field on the individual sequence only
            NucleotideSequenceDocument nucleotideSequence = ((DefaultSequenceListDocument) annotatedDoc.getDocumentOrThrow(IllegalStateException.class))
                    .getNucleotideSequences().get(readSequence.getIndexInSequenceListDocument());
            if (nucleotideSequence instanceof AbstractPluginDocument){
                ((AbstractPluginDocument)nucleotideSequence).setFieldValue(validatedField, statistics.getState().getIsValid());
            }
        } else {
            DocumentHistoryEntry historyEntry = annotatedDoc.getDocumentHistory().createDocumentHistoryEntry();
            String description = String.format("Validation status set as %s", statistics.getState());
            annotatedDoc.setFieldValue(validatedField, statistics.getState().getIsValid());
            // An Unknown state still sets the field but adds no history, so the entry is empty and
            // skipped below.
            if (statistics.getState() != ValidState.Unknown) {
                historyEntry.addField("cloning_validation_validation_history", "Validation", description);
            }
            if (!historyEntry.getFields().isEmpty()) {
                annotatedDoc.getDocumentHistory().addHistoryEntry(historyEntry);
            }
        }
        // The referenced document is saved in both branches, even when no history was added.
        annotatedDoc.save();
    }

    private void saveHistory(DocumentHistoryEntry historyEntry, AnnotatedPluginDocument document) throws IOException {
        // Neither the history nor the save happens when no field was added, such as for an Unknown
        // state with no clone details.
        if (!historyEntry.getFields().isEmpty()) {
            document.getDocumentHistory().addHistoryEntry(historyEntry);
            document.save();
        }
    }

    /**
     * Unlike computeGroupState, this stores its result on the sequence. With no reads and no
     * groups, allMatch is true and the sequence becomes Invalid.
     */
    private void updateGroupState(SequenceStatistics sequenceStatistic) {
        ValidState state = ValidState.Unknown;
        List<ValidState> states = Stream.concat(
                sequenceStatistic.reads.stream().map(read -> read.getState()),
                sequenceStatistic.groups.stream().map(states1 -> states1.getState())
        ).collect(Collectors.toList());
        if (states.stream().allMatch(valid -> valid == ValidState.Invalid)) {
            state = ValidState.Invalid;
        } else if (states.stream().anyMatch(valid -> valid == ValidState.Valid)) {
            state = ValidState.Valid;
        }
        sequenceStatistic.setState(state);
    }

    private ValidState computeReadState(SequenceStatistics sequenceStatistic) {
        int valid = 0;
        int invalid = 0;
        for (SequenceStatistics.ReadStatistics readStatistics : sequenceStatistic.reads) {
            switch (readStatistics.getState()) {
                case Valid:
                    valid++;
                    break;
                case Invalid:
                    invalid++;
                    break;
            }
        }
        // The result is Valid only if every read is Valid, and Invalid only if every read is
        // Invalid. With no reads, both counts equal the size of zero, so Valid is checked first
        // and returned.
        return valid == sequenceStatistic.reads.size()
                ? ValidState.Valid : (invalid == sequenceStatistic.reads.size()
                ? ValidState.Invalid : ValidState.Unknown);
    }

    /**
     * The field is always set, but history is recorded only for a decided state.
     */
    private void applyValidationField(AnnotatedPluginDocument document, ValidState validState, DocumentHistoryEntry historyEntry) {
        String description = String.format("Validation status set as %s", validState);
        document.setFieldValue(validatedField, validState.getIsValid());
        if (validState != ValidState.Unknown) {
            historyEntry.addField("cloning_validation_validation_history", "Validation", description);
        }
    }

    private void addCloneFields(SequenceStatistics sequence, DocumentHistoryEntry entry) {
        if (sequence.getState() != ValidState.Valid) {
            // The clone field is cleared for a sequence that is not Valid, but this alone does not
            // save the document.
            sequence.document.setFieldValue(validatingCloneField, null);
        }
        List<String> invalidClones = new ArrayList<>();
        // Groups are streamed before direct reads. The filter keeps Valid items and, as a side
        // effect, records the names of Invalid ones in the order they are met.
        List<String> validatingClones = Stream.concat(sequence.groups.stream(), sequence.reads.stream()).filter(readStatistics -> {
            ValidState state = readStatistics.getState();
            if (state == ValidState.Invalid) {
                if (readStatistics instanceof SequenceStatistics.GroupStatistics) {
                    invalidClones.add(((SequenceStatistics.GroupStatistics )readStatistics).groupName);
                } else {
                    invalidClones.add(((SequenceStatistics.ReadStatistics )readStatistics).name);
                }
            }
            return state == ValidState.Valid;
        }).sorted((readStatistics1, readStatistics2) -> {
            int s1 = 0;
            int s2 = 0;
            if (readStatistics1 instanceof SequenceStatistics.GroupStatistics) {
                s1 = (int) ((SequenceStatistics.GroupStatistics) readStatistics1).reads.stream().filter(read -> read.getState() != ValidState.Valid).count();
            }
            if (readStatistics2 instanceof SequenceStatistics.GroupStatistics) {
                s2 = (int) ((SequenceStatistics.GroupStatistics) readStatistics2).reads.stream().filter(read -> read.getState() != ValidState.Valid).count();
            }
            return s1 - s2;
        }).map(clone -> {
            if (clone instanceof SequenceStatistics.ReadStatistics) {
                return ((SequenceStatistics.ReadStatistics) clone).name;
            }
            assert clone instanceof SequenceStatistics.GroupStatistics;
            return ((SequenceStatistics.GroupStatistics) clone).groupName;
        }).collect(Collectors.toList());
        // With neither valid nor invalid clones, nothing is added to the history entry.
        if (validatingClones.isEmpty() && invalidClones.isEmpty()) {
            return;
        }
        if (!validatingClones.isEmpty()) {
            // The first-ranked clone is the one recorded, and the document is saved here straight
            // away.
            sequence.document.setFieldValue(validatingCloneField, validatingClones.get(0));
            sequence.document.save();
            entry.addField("cloning_validation_validating_clone", "Validating clone", validatingClones.get(0));
            if (validatingClones.size() > 1) {
                entry.addField("cloning_validation_other_clones", "Other validating clones",
                        String.format("Additional valid clones were %s", String.join(", ", validatingClones.subList(1, validatingClones.size()))));
            }
        }
        if (!invalidClones.isEmpty()) {
            entry.addField("cloning_validation_invalid_clones", "Invalid clones", String.join(", ", invalidClones));
        }
    }
}
