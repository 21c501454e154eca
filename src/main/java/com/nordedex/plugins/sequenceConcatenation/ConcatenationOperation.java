/*
 * Tools-menu operation that joins two or more sequences or alignments into one document.
 * getOptions first checks that the selection is a type it can join and builds
 * ConcatenationOptions, where the order, circularisation and origin are chosen. performOperation
 * then reads those options and calls concatenate, which sends alignments to the shared alignment
 * utility and sequences to the shared sequence utility. Finally it wraps the result as a new
 * annotated document. The static helpers are package-visible so other classes can run the same
 * type checks and concatenation without the options dialog.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class ConcatenationOperation extends DocumentOperation {

    /**
     * Performs sequence concatenation.
     *
     * @param annotatedDocuments the sequences or documents to concatenate.
     * @param progressListener ignored.
     * @param o options.
     * @return the concatenated sequence or alignment.
     * @throws DocumentOperationException if the overhangs are incompatible or the documents cannot be concatenated.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options o) throws DocumentOperationException {
        // The options passed in must be the ConcatenationOptions built by getOptions; any other
        // Options type fails this cast.
        ConcatenationOptions options = (ConcatenationOptions) o;
        // Throws if the chosen order has incompatible overhangs
        AnnotatedPluginDocument[] sortedDocs = options.getDocumentsInOrder();

        boolean isCircular = options.isCircular();
        AnnotatedPluginDocument docToUseForOrigin = options.getDocumentToUseForOrigin();
        // When not circular the index is -1; when circular but "Start of first sequence" is
        // chosen, the origin document is null, and indexOf(null) also yields -1 because no
        // selected document is null.
        int originIndex = !isCircular ? -1 : Arrays.asList(sortedDocs).indexOf(docToUseForOrigin);

        return createDocuments(concatenate(sortedDocs, isCircular, docToUseForOrigin, originIndex));
    }

    /**
     * Sequence or alignment documents are concatenated accordingly, based on the type of document.
     *
     * @param documents Sequences or alignments which should be concatenated in the given order.
     * @param circularize Only valid when concatenating nucleotide sequences. If true, resulting sequence will be circularised.
     * @param docToUseForOrigin Document which contains the origin if the sequence is circular.
     * @param indexOfOriginInAlignment Index of docToUseForOrigin within documents, or -1 if not circular.
     * @return The concatenated sequence or alignment.
     * @throws DocumentOperationException if the documents cannot be concatenated.
     */
    static PluginDocument concatenate(AnnotatedPluginDocument[] documents, boolean circularize, AnnotatedPluginDocument docToUseForOrigin,
                                      int indexOfOriginInAlignment) throws DocumentOperationException {
        PluginDocument result;

        // Only a selection that starts with an alignment and whose alignments all share one
        // sequence type takes the alignment path; everything else is joined as plain sequences.
        if (documents[0].getDocument() instanceof SequenceAlignmentDocument && allSameSequenceType(documents)) {
            result = SequenceConcatenationUtilities.concatenateAlignments(documents);
        } else {
            result = concatenateDocuments(documents, circularize, docToUseForOrigin, indexOfOriginInAlignment);
        }
        return result;
    }

    static SequenceDocument concatenateDocuments(AnnotatedPluginDocument[] sequenceAnnotated, boolean isCircular, AnnotatedPluginDocument docToUseForOrigin,
                                                 int indexOfOriginInAlignment) throws DocumentOperationException {
        SequenceDocument[] sequences = toSequenceDocuments(sequenceAnnotated);
        return concatenateSequences(sequences, isCircular, docToUseForOrigin, indexOfOriginInAlignment);
    }

    private static SequenceDocument concatenateSequences(SequenceDocument[] sequences, boolean isCircular, AnnotatedPluginDocument docToUseForOrigin,
                                                         int indexOfOriginInAlignment) throws DocumentOperationException {
        // Both branches call the same utility; the checks decide which selections may reach it.
        // Those are all-chromatogram selections, or selections whose first element is nucleotide
        // or amino acid.
        if ((allNucleotideGraphSequences(sequences))) {
            return SequenceConcatenationUtilities.concatenateSequences(sequences, isCircular, indexOfOriginInAlignment);
        } else if (sequences[0] instanceof NucleotideSequenceDocument || sequences[0] instanceof AminoAcidSequenceDocument) {
            return SequenceConcatenationUtilities.concatenateSequences(sequences, isCircular, indexOfOriginInAlignment);
        } else {
            throw new DocumentOperationException("These alignments cannot be concatenated because they are of different types");
        }
    }

    /**
     * Casts each wrapped document to SequenceDocument in order, so a non-sequence document makes
     * this throw ClassCastException.
     */
    static SequenceDocument[] toSequenceDocuments(AnnotatedPluginDocument[] sequenceAnnotated) throws DocumentOperationException {
        SequenceDocument[] sequences = new SequenceDocument[sequenceAnnotated.length];
        for (int i = 0; i < sequenceAnnotated.length; i++) {
            sequences[i] = (SequenceDocument) sequenceAnnotated[i].getDocument();
        }
        return sequences;
    }


    /**
     * Each plugin document becomes one annotated document in the returned list.
     */
    List<AnnotatedPluginDocument> createDocuments(PluginDocument... pluginDocument){
        return DocumentUtilities.createAnnotatedPluginDocuments(Arrays.asList(pluginDocument));
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Concatenate Sequences or Alignments...", "Concatenate a set of sequences or " +
                "sequence alignments into a single sequence or sequence alignment.", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.Tools, true, false, null, false);
    }

    public String getHelp() {
        return "<html>Select two or more sequence documents to join them into one sequence document.<br>" +
                "Select two or more alignment documents to join them into one alignment document.</html>";
    }

    /**
     * Three signatures, each requiring at least two documents of a single kind with no practical
     * upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature sequence = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature aaSequence = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature alignment = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 2, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] { sequence, aaSequence, alignment };
    }

    /**
     * Rejects the selection before any options are built unless it is all-chromatogram, starts
     * with a nucleotide or protein sequence, or is a set of same-type alignments. The
     * ConcatenationOptions constructor can still throw for circular inputs.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocs) throws DocumentOperationException {
        PluginDocument doc = annotatedDocs[0].getDocument();
        if (!(isNucleotideGraphSelection(annotatedDocs))
                && !(doc instanceof NucleotideSequenceDocument) && !(doc instanceof AminoAcidSequenceDocument)
                && !(doc instanceof SequenceAlignmentDocument && allSameSequenceType(annotatedDocs))) {
            throw new DocumentOperationException("These alignments cannot be concatenated because they are of different types");
        }
        List<AnnotatedPluginDocument> docList = Arrays.asList(annotatedDocs);
        return new ConcatenationOptions(docList);
    }

    static boolean isNucleotideGraphSelection(AnnotatedPluginDocument[] sequences) throws DocumentOperationException {
        // Checking the first document before toSequenceDocuments keeps an alignment selection from
        // reaching the casts there.
        PluginDocument doc = sequences[0].getDocument();
        if(!(doc instanceof SequenceDocument)) {
            return false;
        }
        SequenceDocument[] seqDocs = toSequenceDocuments(sequences);
        return allNucleotideGraphSequences(seqDocs);
    }

    /**
     * An empty array passes, because no element fails the check.
     */
    private static boolean allNucleotideGraphSequences(SequenceDocument[] sequences) throws DocumentOperationException {
        for (SequenceDocument seq : sequences) {
            if(!(seq instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the type of sequence 0 of each alignment against the first alignment's type; for
     * example nucleotide, nucleotide, protein returns false at the third document. Every document
     * must be an alignment or the cast throws.
     */
    static boolean allSameSequenceType(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        SequenceType seqType = null;
        for (AnnotatedPluginDocument doc : docs){
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)doc.getDocument();
            if (seqType == null) {
                seqType = SequenceUtilities.getSequenceType(alignmentDocument.getSequence(0));
            } else {
                if (seqType != SequenceUtilities.getSequenceType(alignmentDocument.getSequence(0))) {
                    return false;
                }
            }
        }
        return true;
    }

}
