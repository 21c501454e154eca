/*
 * Builds one editable sequence document from an ordered array of ConcatenatedSequence fragments,
 * its residues being the fragments' sequence strings joined in order. Subclasses supply
 * createDocument: nucleotideGraphFactory adds chromatogram data merged by
 * NucleotideGraphConcatenator, while sequenceFactory makes a plain sequence of the first
 * fragment's type. concatenate runs the whole path: split the inputs into fragments, create an
 * unnamed document, attach the annotations from ConcatenatedAnnotations, then set the circular
 * flag.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Date;
import java.util.List;

abstract class ConcatenatedDocumentFactory {

    abstract EditableSequenceDocument createDocument(String name, String description, ConcatenatedSequence[] sequences);

    EditableSequenceDocument createUnnamedDocument(int numberOfSequences, ConcatenatedSequence[] sequences) {
        return createConcatenatedDocument(numberOfSequences, sequences, null);
    }

    /**
     * A null name is replaced by a fresh unique "Concatenated sequences" name; the description
     * counts the inputs given by the caller, not the fragments.
     */
    EditableSequenceDocument createConcatenatedDocument(int numberOfSequences, ConcatenatedSequence[] sequences, String name) {
        if(name == null) {
            name = DocumentUtilities.getUniqueNameForDocument("Concatenated sequences");
        }
        return createDocument(name, "Concatenation of " + numberOfSequences + " sequences", sequences);
    }

    public EditableSequenceDocument concatenate(SequenceDocument[] sequencesToConcatenate, boolean circular, String concatenatedSequenceName, int overlapSize) throws DocumentOperationException {
        ConcatenatedSequence[] sequenceFragments = ConcatenatedSequenceBuilder.concatenate(sequencesToConcatenate, overlapSize, circular);
        EditableSequenceDocument concatenated = this.createUnnamedDocument(sequencesToConcatenate.length, sequenceFragments);
        // Annotations are built only after the document exists, because with a
        // concatenated-sequence name buildAnnotations reads the document's length.
        List<SequenceAnnotation> annotations = buildAnnotations(sequenceFragments, concatenatedSequenceName, concatenated);
        concatenated.setAnnotations(annotations);
        concatenated.setCircular(circular);
        return concatenated;
    }

    private List<SequenceAnnotation> buildAnnotations(ConcatenatedSequence[] fragments, String concatenatedSequenceName,
                                                      SequenceDocument concatenatedSequence) throws DocumentOperationException {
        // Without a name the length is passed as -1, so the document length is never read.
        int totalConcatenatedSequenceLength = concatenatedSequenceName != null ? concatenatedSequence.getSequenceLength() : -1;
        ConcatenatedAnnotations concatenatedAnnotations = new ConcatenatedAnnotations(fragments, totalConcatenatedSequenceLength,
                concatenatedSequenceName, true);
        return concatenatedAnnotations.getAnnotations();
    }

    protected static CharSequence concatenatedResidues(ConcatenatedSequence[] sequences) {
        return residueString(toSequenceDocuments(sequences));
    }

    /**
     * Joins getSequenceString of each input in array order; an empty array gives an empty builder,
     * returned as a CharSequence.
     */
    protected static CharSequence residueString(SequenceDocument[] inputs) {
        StringBuilder out = new StringBuilder();
        for (SequenceDocument sequence : inputs) {
            out.append(sequence.getSequenceString());
        }
        return out;
    }

    static ConcatenatedDocumentFactory nucleotideGraphFactory() {
        return new ConcatenatedDocumentFactory() {
            @Override
            EditableSequenceDocument createDocument(String name, String description, ConcatenatedSequence[] sequences) {
                CharSequence characters = concatenatedResidues(sequences);
                // Residues and the nucleotide graph come from the same fragment documents in the
                // same order, so residue i lines up with quality and chromatogram position i.
                return new DefaultNucleotideGraphSequence(name, description, characters, new Date(),
                        NucleotideGraphConcatenator.toNucleotideGraph(toSequenceDocuments(sequences)));
            }
        };
    }

    static SequenceDocument[] toSequenceDocuments(ConcatenatedSequence[] fragments) {
        SequenceDocument[] docs = new SequenceDocument[fragments.length];
        for (int i = 0; i < fragments.length; i++) {
            docs[i] = fragments[i].getSequenceDocument();
        }
        return docs;
    }

    public static ConcatenatedDocumentFactory sequenceFactory() {
        return new ConcatenatedDocumentFactory() {
            @Override
            EditableSequenceDocument createDocument(String name, String description, ConcatenatedSequence[] sequences) {
                CharSequence characters = concatenatedResidues(sequences);
                // The sequence type comes from the first fragment alone, so an empty fragment
                // array fails here.
                return SequenceUtilities.createSequenceDocument(SequenceUtilities.getSequenceType(sequences[0].getSequenceDocument()), name, description, characters , new Date());
            }
        };
    }
}
