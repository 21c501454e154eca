/*
 * Collects the sequences to search from a mix of sequence documents and alignments into one flat
 * list, with each alignment adding all its member sequences. While adding, it records the type of
 * the most recent plain sequence and the type of the first member of the most recent alignment.
 * After every document is added, construction fails if both types were recorded and they differ.
 * Only those two recorded types are compared, so plain sequences of mixed types, or alignments of
 * mixed types, are not rejected.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

class SequenceInput {
    /**
     * Stays null unless a plain sequence is added; alignmentType below stays null unless an
     * alignment is added.
     */
    private SequenceType sequenceType = null;
    private SequenceType alignmentType = null;
    private List<SequenceDocument> sequences;

    SequenceInput(AnnotatedPluginDocument[] sequenceAndAlignmentDocuments) throws DocumentOperationException {
        sequences = new ArrayList<SequenceDocument>();
        for(AnnotatedPluginDocument doc : sequenceAndAlignmentDocuments) {
            addDocument(doc);
        }
        // Validation runs only after all documents are added, so the comparison uses the last
        // recorded types.
        validateTypes();
    }

    List<SequenceDocument> getSequences() {
        return sequences;
    }

    SequenceType getSequenceType() {
        // Returns the type of the last plain sequence added, or null if the input held only
        // alignments.
        return sequenceType;
    }

    private void validateTypes() throws DocumentOperationException {
        String error = findTypeMismatch();
        if(error != null) {
            throw new DocumentOperationException(error);
        }
    }

    private void addDocument(AnnotatedPluginDocument doc) throws DocumentOperationException {
        if(DocumentType.isAlignment(doc)) {
            addAlignment(doc);
        } else {
            addSequence(doc);
        }
    }

    private void addSequence(AnnotatedPluginDocument doc) throws DocumentOperationException {
        // Any document that is not an alignment is assumed to be a SequenceDocument; the cast
        // throws otherwise.
        SequenceDocument d = (SequenceDocument) doc.getDocument();
        sequenceType = SequenceUtilities.getSequenceType(d);
        sequences.add(d);

    }

    private void addAlignment(AnnotatedPluginDocument doc) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc.getDocument();
        // Only the first member decides the alignment's type.
        alignmentType = SequenceUtilities.getSequenceType(alignment.getSequence(0));
        for(SequenceDocument seq : alignment.getSequences()) {
            sequences.add(seq);
        }
    }

    private String findTypeMismatch() {
        // Equal types, or a missing type on either side, mean no error.
        if(sequenceType == alignmentType || sequenceType == null || alignmentType == null) {
            return null;
        }
        return mismatchMessage(sequenceType, alignmentType);
    }

    @SuppressWarnings("UnnecessaryLocalVariable") //Gives a better name to the message
    private static String mismatchMessage(SequenceType sequenceType, SequenceType alignmentType) {
        // The message has the form "Sequences and alignment are of different types. Sequences are
        // <name> sequences and alignment contains <name> sequences.", using each type's getName.
        String errorMessage =
                "Sequences and alignment are of different types. " +
                "Sequences are " + describeType(sequenceType) + " and " +
                "alignment contains " + describeType(alignmentType) + ".";
        return errorMessage;
    }

    private static String describeType(SequenceType type) {
        return type.getName() + " sequences";
    }
}
