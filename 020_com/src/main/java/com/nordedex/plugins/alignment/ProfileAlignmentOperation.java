/*
 * Profile-aligns exactly two selected documents: an alignment together with either a second
 * alignment or a single sequence or sequence list. A sequence or list is first wrapped into a
 * one-row alignment that references the selected document. Both getOptions and performOperation
 * reorder the selection array in place so the alignment sits at index 0, which lets each of them
 * read the alphabet from that alignment's first sequence. The two profiles are passed to c.a with
 * the user's GeneiousAlignmentOptions, and its single result is wrapped as a new document.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.plugins.alignment.b;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Aligns a sequence or alignment to another alignment using their profiles.
 */
class ProfileAlignmentOperation extends DocumentOperation {

    /**
     * Supplied by the plugin and shown with the menu action.
     */
    private final Icons icons;

    ProfileAlignmentOperation(Icons icons) {
        this.icons = icons;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Profile Align","Align a sequence or alignment to another alignment " +
                "using profiles of each alignment", icons, GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.46).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Every signature takes exactly two documents: two protein alignments, two nucleotide
        // alignments, or a sequence-and-alignment pair of either type.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forProteinAlignments(2, 2),
                DocumentSelectionSignature.forNucleotideAlignments(2, 2),
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1, 1, 1, 1),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1, 1, 1, 1)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener, Options options_) throws DocumentOperationException {
        // Must run first, because every later index assumes slot 0 holds the alignment;
        // firstDocument is then the other selected document, at slot 1.
        ensureAlignmentFirst(annotatedDocuments);
        final PluginDocument firstDocument = annotatedDocuments[1].getDocument();
        // b.a is applied to the slot-0 alignment before any profile is built, and again to
        // profile2 when the other document is also an alignment.
        com.nordedex.geneious.plugins.alignment.b.a((SequenceAlignmentDocument) annotatedDocuments[0].getDocument());

        SequenceAlignmentDocument profile2;
        List<AnnotatedPluginDocument> documentsToAlign;
        // For a lone sequence, getSequenceFrom returns the document itself, and the alphabet is
        // read from the slot-0 alignment's first sequence.
        if(DocumentType.isSequence(firstDocument)) {
            SequenceDocument sequenceDocument = getSequenceFrom(firstDocument, SequenceUtilities.getAlphabet(
                    ((SequenceAlignmentDocument) annotatedDocuments[0].getDocument()).getSequence(0)));
            SequenceAlignmentDocument.ReferencedSequence referencedSequence1 = toReferencedSequence(
                    annotatedDocuments[1]);
            // The sequence becomes a one-row alignment whose row is its own sequence string and
            // whose reference points back to the selected document.
            profile2 = new DefaultAlignmentDocument(new SequenceDocument[] {sequenceDocument},
                    Collections.singletonList(referencedSequence1),
                    new String[] {sequenceDocument.getSequenceString()},
                    "", 0d, "a", ProgressListener.EMPTY);
            documentsToAlign = Arrays.asList(annotatedDocuments[0], DocumentUtilities.createAnnotatedPluginDocument(profile2));
        } else if(DocumentType.isSequenceList(firstDocument)) {
            SequenceDocument.Alphabet type = SequenceUtilities.getAlphabet(
                    ((SequenceAlignmentDocument)annotatedDocuments[0].getDocument()).getSequence(0));
            SequenceListDocument sequenceList = (SequenceListDocument)firstDocument;
            SequenceDocument sequenceDocument = type == SequenceDocument.Alphabet.NUCLEOTIDE ?
                    sequenceList.getNucleotideSequences().get(0) : sequenceList.getAminoAcidSequences().get(0);
            SequenceAlignmentDocument.ReferencedSequence referencedSequence1 = toReferencedSequence(
                    annotatedDocuments[1]);
            profile2 = new DefaultAlignmentDocument(new SequenceDocument[] {sequenceDocument},
                    Collections.singletonList(referencedSequence1),
                    new String[] {sequenceDocument.getSequenceString()},
                    "", 0d, "a", ProgressListener.EMPTY);
            documentsToAlign = Arrays.asList(annotatedDocuments[0], DocumentUtilities.createAnnotatedPluginDocument(profile2));
        } else {
            // A second alignment is used directly as the second profile, and the reordered
            // selection is what is passed on.
            profile2 = (SequenceAlignmentDocument) firstDocument;
            com.nordedex.geneious.plugins.alignment.b.a(profile2);
            documentsToAlign = Arrays.asList(annotatedDocuments);
        }

        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions)options_;
        com.nordedex.geneious.common.b.a(documentsToAlign);

        // The slot-0 alignment is the first profile and profile2 the second; the result becomes
        // the only returned document.
        SequenceAlignmentDocument alignmentDocument = c.a((SequenceAlignmentDocument) annotatedDocuments[0].getDocument(),
                (SequenceAlignmentDocument) profile2, progressListener, options, null);
        return DocumentUtilities.createAnnotatedPluginDocuments(alignmentDocument);
    }

    private static SequenceAlignmentDocument.ReferencedSequence toReferencedSequence(AnnotatedPluginDocument document) {
        // A plain sequence is referenced as a whole, while any other document is referenced
        // through its element 0.
        return DocumentType.isSequence(document) ? new SequenceAlignmentDocument.ReferencedSequence(document) :
                                               new SequenceAlignmentDocument.ReferencedSequence(document, 0);
    }

    /**
     * A sequence is returned as is; for a list, the first element of b.a(list, type) is used,
     * which throws if that result is empty.
     */
    private static SequenceDocument getSequenceFrom(PluginDocument firstDocument, SequenceDocument.Alphabet type) {
        if (DocumentType.isSequence(firstDocument)) {
            return (SequenceDocument) firstDocument;
        } else {
            SequenceListDocument sequenceList = (SequenceListDocument) firstDocument;
            List<?> sequenceListDocuments = b.a(sequenceList,type);
            return (SequenceDocument) sequenceListDocuments.get(0);
        }
    }

    /**
     * Moves the first document that is an alignment but not a sequence into slot 0 by swapping,
     * which changes the caller's array: [sequence, alignment] becomes [alignment, sequence]. If
     * slot 0 already holds one, or none is found, the array is left unchanged; the length check
     * runs only when assertions are enabled.
     */
    private static void ensureAlignmentFirst(AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
        assert(annotatedPluginDocuments.length == 2);
        for(AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            if(DocumentType.isAlignmentAndNotSequence(doc.getDocument())) {
                int index = Arrays.asList(annotatedPluginDocuments).indexOf(doc);
                if(index == 0) {
                    break;
                }
                annotatedPluginDocuments[index] = annotatedPluginDocuments[0];
                annotatedPluginDocuments[0] = doc;
                break;
            }
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        // b.a sees the selection in its original order, before the reordering below.
        b.a(annotatedPluginDocuments);
        ensureAlignmentFirst(annotatedPluginDocuments);
        // Reading the alphabet here relies on the same reordering as performOperation, so both
        // methods see the same alignment first.
        SequenceDocument.Alphabet type = SequenceUtilities.getAlphabet(
                ((SequenceAlignmentDocument)annotatedPluginDocuments[0].getDocument()).getSequence(0));
        return new GeneiousAlignmentOptions(type, true, "align two alignments", false, false, true);
    }
}
