/*
 * Aligns a second input to an alignment by combining their profiles; the second input may be a
 * single sequence, the first sequence of a sequence list, or another alignment. Both getOptions
 * and performOperation first reorder the two selected documents in place so that a plain,
 * non-combined alignment sits at index 0. That document supplies the alphabet and the first
 * profile. A sequence input is wrapped in a one-row DefaultAlignmentDocument that refers back to
 * its source document, so it can be aligned like any other alignment. The selection signatures
 * cover alignment pairs and mixed sequence-and-alignment selections, for both nucleotide and
 * protein.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.AlignmentUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class ProfileAlignmentOperation extends DocumentOperation {


    private final Icons alignmentIcon;

    ProfileAlignmentOperation(Icons alignmentIcon) {
        this.alignmentIcon = alignmentIcon;
    }

    public GeneiousActionOptions getActionOptions() {
        // A new options object is built on each call; the menu slot is fixed at 0.49 and the
        // action is marked Pro-only.
        return new GeneiousActionOptions("Profile Align",
                "Align a sequence or alignment to another alignment using profiles of each alignment",
                alignmentIcon, GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.49)
                .setProOnly(true);
    }

    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forProteinAlignments(2, 2),
                DocumentSelectionSignature.forNucleotideAlignments(2, 2),
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1,1,1,1),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1,1,1,1)
        };
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docList, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Rearranges docList itself, so after this call index 0 holds the first non-combined
        // alignment found, if any.
        orderDocuments(docList);
        PluginDocument secondDocument = docList[1].getDocument();

        SequenceAlignmentDocument aligned1 = (SequenceAlignmentDocument)docList[0].getDocument();
        // The anchoring alignment is checked by the shared helper, which can throw before any
        // alignment work starts.
        AlignmentUtilities.throwAllGapsExceptionIfNecessary(aligned1);

        SequenceAlignmentDocument aligned2;
        List<AnnotatedPluginDocument> docsForResult;
        if(secondDocument instanceof SequenceDocument) {
            // The alphabet comes from row 0 of the anchoring alignment; since secondDocument is a
            // SequenceDocument here, getSequence just casts it.
            SequenceDocument seq1 = getSequence(secondDocument, SequenceUtilities.getAlphabet(aligned1.getSequence(0)));
            @SuppressWarnings({"unchecked"})
            List<SequenceAlignmentDocument.ReferencedSequence> refs = Collections.singletonList(getReferencedSequence(docList[1]));

            // A one-row alignment with no gaps added: its only aligned string is the sequence's
            // own residues.
            aligned2 = new DefaultAlignmentDocument(
                    new SequenceDocument[]{seq1},
                    refs,
                    new String[]{seq1.getSequenceString()},
                    "",
                    0.0,
                    "a",
                    ProgressListener.EMPTY);
            // This pair is used only for the duplicate check, with the wrapper standing in for the
            // raw sequence.
            docsForResult = Arrays.asList(docList[0], DocumentUtilities.createAnnotatedPluginDocument(aligned2));
        }
        else if(secondDocument instanceof SequenceListDocument) {
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(aligned1.getSequence(0));
            SequenceListDocument sequenceListDocument = (SequenceListDocument)secondDocument;
            SequenceDocument sequence;
            // Picks the nucleotide or amino-acid list to match the anchoring alignment and takes
            // its first entry; an empty list makes get(0) throw IndexOutOfBoundsException.
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                 sequence = sequenceListDocument.getNucleotideSequences().get(0);
            }
            else {
                sequence = sequenceListDocument.getAminoAcidSequences().get(0);
            }
            @SuppressWarnings({"unchecked"})
            List<SequenceAlignmentDocument.ReferencedSequence> refs = Collections.singletonList(getReferencedSequence(docList[1]));
            aligned2 = new DefaultAlignmentDocument(new SequenceDocument[]{sequence},
                    refs,
                    new String[]{sequence.getSequenceString()},
                    "",
                    0.0,
                    "a",
                    ProgressListener.EMPTY);
            docsForResult = Arrays.asList(docList[0], DocumentUtilities.createAnnotatedPluginDocument(aligned2));
        }
        else {
            // Any other second document is treated as an alignment, checked by the same helper as
            // the first, and the original pair goes to the duplicate check.
            aligned2 = (SequenceAlignmentDocument)secondDocument;
            AlignmentUtilities.throwAllGapsExceptionIfNecessary(aligned2);
            docsForResult = Arrays.asList(docList);
        }
        // Runs on the final pair before aligning, so a selection that holds the same content twice
        // is rejected by the shared check before any profile work.
        SequenceAlignmentUtilities.checkForDuplicateDocuments(docsForResult);
        return DocumentUtilities.createAnnotatedPluginDocuments(AlignmentImplementation.alignTwoAlignmentsViaProfile(aligned1, aligned2, progressListener, (AlignmentOptions)options, null));
    }

    /**
     * A whole sequence document is referenced as itself; any other document is referenced by its
     * sequence at index 0.
     */
    private static SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(AnnotatedPluginDocument annDoc) {
        if(SequenceDocument.class.isAssignableFrom(annDoc.getDocumentClass())) {
            return new SequenceAlignmentDocument.ReferencedSequence(annDoc);
        }
        else {
            return new SequenceAlignmentDocument.ReferencedSequence(annDoc, 0);
        }
    }

    /**
     * Returns the document itself when it is a sequence; otherwise it returns the first sequence
     * of the matching alphabet from the list.
     */
    private static SequenceDocument getSequence(PluginDocument secondDocument, SequenceDocument.Alphabet alphabet) {
        if(secondDocument instanceof SequenceDocument) {
            return (SequenceDocument)secondDocument;
        }
        else {
            return AlignmentUtilities.getSequenceList((SequenceListDocument)secondDocument, alphabet).get(0);
        }
    }

    /**
     * Moves the first non-combined alignment to the front of the array.
     */
    private static void orderDocuments(AnnotatedPluginDocument[] docList) throws DocumentOperationException {
        assert docList.length == 2;
        // Stops at the first document that is an alignment but not a combined
        // alignment-and-sequence document; if none qualifies, the array is left unchanged.
        for (AnnotatedPluginDocument doc : docList) {
            PluginDocument document = doc.getDocument();
            if(!(document instanceof SequenceAlignmentDocument) || document instanceof CombinedAlignmentAndSequenceDocument)
                continue;
            // Example: for [sequence, alignment] the alignment is found at index 1 and the two
            // swap, giving [alignment, sequence]; when index 0 already qualifies, nothing moves.
            int index = Arrays.asList(docList).indexOf(doc);
            if(index == 0) {
                return;
            }
            docList[index] = docList[0];
            docList[0] = doc;
            return;
        }
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Throws first when there is no non-combined alignment, so orderDocuments always finds one
        // here and the cast below holds.
        AlignmentUtilities.throwExceptionIfNoNonCombinedAlignment(annotatedDocuments);
        orderDocuments(annotatedDocuments);
        SequenceAlignmentDocument sad = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();
        // Options are keyed to the alphabet of row 0 of the anchoring alignment, the same source
        // performOperation uses for the second input.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(sad.getSequence(0));
        return new AlignmentOptions(alphabet, true, "align two alignments", false, false, true);
    }
}
