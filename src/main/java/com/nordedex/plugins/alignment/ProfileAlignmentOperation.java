/*
 * Offers a menu action that profile-aligns either two alignments, or one alignment and one
 * sequence, into a single alignment. getOptions and performOperation both first reorder the
 * selection in place so the alignment sits at index 0. getOptions builds AlignmentOptions from
 * that alignment's alphabet, and performOperation casts its options back to that type.
 * performOperation then checks the inputs, wraps a lone sequence into a one-row alignment, and
 * hands both to AlignmentImplementation.alignTwoAlignmentsViaProfile, returning the result as new
 * documents.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.sequences.Sequence;
import jebl.util.ProgressListener;

/**
 * Aligns a sequence or an alignment to another alignment using profiles.
 *
 */
class ProfileAlignmentOperation extends DocumentOperation {
    private final Icons alignmentIcon;

    public ProfileAlignmentOperation(Icons alignmentIcon) {
        this.alignmentIcon = alignmentIcon;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions("Profile Align",
                                            "Align a sequence or alignment to another alignment using profiles of each alignment",
                                            alignmentIcon,
                                            GeneiousActionOptions.Category.Alignment,
                                            GeneiousActionOptions.MainMenu.Tools,
                                            false,
                                            false, null, true, 0.49);
    }

    @Override
    public String getHelp() {
        return "";
    }

    /**
     * Two selections are accepted: exactly two alignments, or exactly one alignment together with
     * exactly one sequence. Each atom has a minimum and a maximum of one.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature.DocumentSelectionSignatureAtom atom1 = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                SequenceAlignmentDocument.class, 1, 1);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom atom2 = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                SequenceDocument.class, 1, 1);

        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(SequenceAlignmentDocument.class, 2, 2),
                                                 new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {atom1, atom2}),
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docList, ProgressListener progressListener,
                                                          Options options) throws DocumentOperationException {
        // The cast assumes the options came from getOptions, which returns AlignmentOptions.
        AlignmentOptions alignmentOptions = (AlignmentOptions)options;

        // Mutates docList, so from here on index 0 holds an alignment and the cast below holds for
        // both accepted selections.
        orderDocuments(docList);

        PluginDocument firstDocument = docList[0].getDocument();
        PluginDocument secondDocument = docList[1].getDocument();

        SequenceAlignmentDocument firstAlignment = (SequenceAlignmentDocument)firstDocument;
        // Computed once and reused by both branches. Either input reporting an all-gap position
        // aborts the operation with an exception.
        boolean hasAllGapsInFirst = hasAllGapsPosition(firstAlignment);

        if(secondDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument secondAlignment = (SequenceAlignmentDocument)secondDocument;

            boolean hasAllGapsInSecond = hasAllGapsPosition(secondAlignment);

            if(hasAllGapsInFirst || hasAllGapsInSecond) {
                throw new DocumentOperationException("Profile alignment cannot be performed on this alignment because it contains a position which consists entirely of gaps");
            }

            // Only the first row of each alignment is inspected, and both alignments must report
            // the same alphabet.
            SequenceDocument.Alphabet firstAlphabet = SequenceUtilities.getAlphabet(firstAlignment.getSequences().get(0));
            SequenceDocument.Alphabet secondAlphabet = SequenceUtilities.getAlphabet(secondAlignment.getSequences().get(0));

            if(firstAlphabet != secondAlphabet) {
                throw new DocumentOperationException("Cannot perform alignment because the alignment sequence types do not match.");
            }

            // Checks the two selected documents, as given, for duplicate names or documents before
            // aligning.
            SequenceAlignmentUtilities.checkForDuplicateNamesAndDocuments(Arrays.asList(docList));

            PluginDocument pluginDocument = AlignmentImplementation.alignTwoAlignmentsViaProfile(firstAlignment, secondAlignment, progressListener, alignmentOptions, null);

            return DocumentUtilities.createAnnotatedPluginDocuments(pluginDocument);
        }
        else {
            if(hasAllGapsInFirst) {
                throw new DocumentOperationException("Profile alignment cannot be performed on this alignment because it contains a position which consists entirely of gaps");
            }

            //firstAlignment is an alignment, second Document is a Sequence.
            SequenceDocument sequence = (SequenceDocument)secondDocument;
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(firstAlignment.getSequences().get(0));

            // Works as an exclusive-or: a nucleotide alignment needs a NucleotideSequenceDocument,
            // and any other alphabet needs a non-nucleotide sequence. For example, a protein
            // alignment with a nucleotide sequence compares false with true and throws.
            if( (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) != (sequence instanceof NucleotideSequenceDocument)) {
                throw new DocumentOperationException("Cannot perform alignment because alignment and sequence types do not match.");
            }

            // Wraps the sequence as a one-row alignment whose single row is its own sequence
            // string, so the same two-alignment profile routine serves both branches.
            SequenceAlignmentDocument secondAlignment = new DefaultAlignmentDocument(
                    new SequenceDocument[] {sequence},
                    new AnnotatedPluginDocument[] {docList[1]},
                    new String[] {sequence.getSequenceString()},
                    "",
                    0.0,
                    "a"
            );

            // The duplicate check here sees a freshly created document for the wrapped alignment,
            // not docList[1] itself.
            SequenceAlignmentUtilities.checkForDuplicateNamesAndDocuments(Arrays.asList(new AnnotatedPluginDocument[] {docList[0], DocumentUtilities.createAnnotatedPluginDocument(secondAlignment)}));

            PluginDocument pluginDocument = AlignmentImplementation.alignTwoAlignmentsViaProfile(firstAlignment, secondAlignment, progressListener, alignmentOptions, null);


            return DocumentUtilities.createAnnotatedPluginDocuments(pluginDocument);
        }
    }

    private boolean hasAllGapsPosition(SequenceAlignmentDocument alignmentDocument) {
        List<Sequence> seqs = new ArrayList<Sequence>(alignmentDocument.getSequences().size());

        Alignment alignment = new BasicAlignment(seqs);
        List<Sequence> sequenceList = alignment.getSequenceList();

        boolean allGaps;
        for(int i=0; i<alignment.getSiteCount(); i++) {
            allGaps = true;
            for(Sequence sequence : sequenceList) {
                if(sequence.getState(i) != sequence.getSequenceType().getGapState()) {
                    allGaps = false;
                    break;
                }
            }

            if(allGaps) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ensures the first document in the documents array is an alignment, given
     * that exactly one document in the array is an alignment.
     */
    private void orderDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // This is checked only when JVM assertions are enabled. The selection signatures already
        // limit the selection to two documents.
        assert (documents.length == 2);

        // Stops at the first alignment found. With [sequence, alignment] the alignment is at index
        // 1, so the two entries swap. With two alignments the first already sits at index 0 and
        // nothing moves.
        for(AnnotatedPluginDocument adoc : documents) {
            if(adoc.getDocument() instanceof SequenceAlignmentDocument) {
                // indexOf uses equals and returns the first matching position.
                int i = Arrays.asList(documents).indexOf(adoc);

                if(i==0) {
                    break;
                }
                documents[i] = documents[0];
                documents[0] = adoc;
                break;
            }
        }
    }

    /**
     * Reorders the given array in place, then reads the alphabet from row 0 of the alignment at
     * index 0.
     */
    public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        orderDocuments(selectedDocuments);

        SequenceAlignmentDocument firstAlignment = (SequenceAlignmentDocument)selectedDocuments[0].getDocument();
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(firstAlignment.getSequence(0));
        AlignmentOptions options = new AlignmentOptions(alphabet, true, "align two alignments", false, false, true);

        return options;
    }
}
