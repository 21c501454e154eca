/*
 * Aligns two alignments, or one alignment and one sequence or sequence list, against each other as
 * profiles and returns one merged alignment document. performOperation first reorders the
 * selection so an alignment sits at index 0, wraps a lone sequence in a one-row alignment, then
 * hands both alignments to align. align converts both to jebl alignments and stops with a message
 * if any taxon repeats. It then runs a BartonSternberg profile aligner and rebuilds a
 * DefaultAlignmentDocument whose rows are the first input's sequences followed by the second's.
 * Each output row gets back its input's referenced sequence by matching ungapped upper-case
 * residues plus row name.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.operations.a;
import com.nordedex.geneious.plugins.alignment.b;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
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
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Keeps only the icon set given by the plugin and no per-selection state, so getOptions and
 * performOperation each reorder the selection themselves.
 */
class ProfileAlignmentOperation extends DocumentOperation {

    private final Icons icons;

    ProfileAlignmentOperation(Icons icons) {
        this.icons = icons;
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.ProfileAlignmentOperation";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Listed under the Alignment category in the Tools main menu at position 0.46, and marked
        // pro-only.
        return new GeneiousActionOptions("Profile Align", "Align a sequence or alignment to another alignment using profiles of each alignment", icons, GeneiousActionOptions.Category.Alignment).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.46d).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Every accepted selection is exactly two documents: two protein alignments, two
        // nucleotide alignments, or one sequence document plus one alignment of either alphabet.
        // Callers do not rely on which of the two comes first; moveAlignmentFirst settles that.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forProteinAlignments(2, 2),
                DocumentSelectionSignature.forNucleotideAlignments(2, 2),
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1, 1, 1, 1),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1, 1, 1, 1)};
    }

    /**
     * Expects exactly two documents, at least one an alignment, and options built by getOptions,
     * hence the cast below. The array is reordered in place, so the caller's array also ends with
     * the alignment at index 0.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options externalOptions) throws DocumentOperationException {
        a.a();
        // Must run before the casts below: index 0 is cast to SequenceAlignmentDocument and would
        // throw ClassCastException if the sequence came first.
        moveAlignmentFirst(annotatedDocuments);

        PluginDocument secondDoc = annotatedDocuments[1].getDocument();
        SequenceAlignmentDocument firstAlignDoc = (SequenceAlignmentDocument) annotatedDocuments[0].getDocument();
        b.a(firstAlignDoc);

        SequenceAlignmentDocument secondAlignDoc;
        List<AnnotatedPluginDocument> documentsToUse;
        if (DocumentType.isSequence(secondDoc)) {
            // A single sequence becomes a one-row alignment built from its own ungapped string,
            // and that row keeps a reference back to the selected document. The alphabet passed in
            // is read from row 0 of the first alignment.
            SequenceDocument sequence = sequenceFrom(secondDoc, SequenceUtilities.getAlphabet((SequenceDocument) (firstAlignDoc.getSequence(0))));
            secondAlignDoc = new DefaultAlignmentDocument(new SequenceDocument[]{sequence}, Collections.singletonList(referencedSequenceFor(annotatedDocuments[1])), new String[]{sequence.getSequenceString()}, "", 0.0, "a", ProgressListener.EMPTY);
            documentsToUse = Arrays.asList(annotatedDocuments[0], DocumentUtilities.createAnnotatedPluginDocument(secondAlignDoc));
        }else if (DocumentType.isSequenceList(secondDoc)) {
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet((SequenceDocument) (firstAlignDoc.getSequence(0)));
            SequenceListDocument sequenceList = (SequenceListDocument) secondDoc;
            // From a sequence list, only the first sequence of the first alignment's alphabet is
            // used; get(0) throws if the list holds none of that alphabet.
            SequenceDocument sequence = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceList.getNucleotideSequences().get(0) : sequenceList.getAminoAcidSequences().get(0);
            secondAlignDoc = new DefaultAlignmentDocument(new SequenceDocument[]{sequence}, Collections.singletonList(referencedSequenceFor(annotatedDocuments[1])), new String[]{sequence.getSequenceString()}, "", 0.0, "a", ProgressListener.EMPTY);
            documentsToUse = Arrays.asList(annotatedDocuments[0], DocumentUtilities.createAnnotatedPluginDocument(secondAlignDoc));
        } else {
            // Both documents are alignments here, so the selection is used in the order
            // moveAlignmentFirst left it.
            secondAlignDoc = (SequenceAlignmentDocument) secondDoc;
            b.a(secondAlignDoc);
            documentsToUse = Arrays.asList(annotatedDocuments);
        }

        com.nordedex.geneious.common.b.a(documentsToUse);

        // The name passed is null, so the result carries no name from here.
        DefaultAlignmentDocument alignment = align(firstAlignDoc, secondAlignDoc, progressListener, (GeneiousAlignmentOptions) externalOptions, null);

        return DocumentUtilities.createAnnotatedPluginDocuments(alignment);
    }


    /**
     * Builds the link stored for the wrapped row: a sequence document is referenced directly, any
     * other document (a sequence list here) by its entry at index 0.
     */
    private static SequenceAlignmentDocument.ReferencedSequence referencedSequenceFor(AnnotatedPluginDocument annotatedDocument) {
        if(DocumentType.isSequence(annotatedDocument)) {
            return new SequenceAlignmentDocument.ReferencedSequence(annotatedDocument);
        }
        else {
            return new SequenceAlignmentDocument.ReferencedSequence(annotatedDocument, 0);
        }
    }

    @SuppressWarnings("NullableProblems")
    private static SequenceDocument sequenceFrom(PluginDocument document, SequenceDocument.Alphabet alphabet) {
        if(DocumentType.isSequence(document)) {
            return (SequenceDocument) document;
        }
        else {
            return (SequenceDocument) b.a((SequenceListDocument) document, alphabet).get(0);
        }
    }

    /**
     * Swaps the first document that is an alignment and not a sequence into index 0, mutating the
     * caller's array. Example: [sequence, alignment] becomes [alignment, sequence]; [alignment,
     * alignment] is left alone because the first match is already at 0. With no alignment the
     * array is unchanged.
     */
    private static void moveAlignmentFirst(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        assert annotatedDocuments.length == 2;

        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            if(DocumentType.isAlignmentAndNotSequence(annotatedDocument.getDocument())) {
                int indexOfAlignment = Arrays.asList(annotatedDocuments).indexOf(annotatedDocument);
                if (indexOfAlignment == 0) return;
                annotatedDocuments[indexOfAlignment] = annotatedDocuments[0];
                annotatedDocuments[0] = annotatedDocument;
                return;
            }
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        b.a(annotatedDocuments);
        moveAlignmentFirst(annotatedDocuments);
        // Reads the alphabet from row 0 of the alignment at index 0, so it relies on
        // moveAlignmentFirst having run and on that alignment having a row.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet((SequenceDocument) (((SequenceAlignmentDocument) annotatedDocuments[0].getDocument()).getSequence(0)));
        return new GeneiousAlignmentOptions(alphabet, true, "align two alignments", false, false, true);
    }

    /**
     * Returns null after showing a dialog when a taxon repeats, and null when the aligner yields
     * nothing. Otherwise the result's rows are alignment1's sequences then alignment2's; output
     * strings are paired with them by position, so the aligner's row order must follow that same
     * order.
     */
    public static DefaultAlignmentDocument align(SequenceAlignmentDocument alignment1, SequenceAlignmentDocument alignment2, ProgressListener progressListener,
                                                 final GeneiousAlignmentOptions options, String alignmentName) throws DocumentOperationException {
        Alignment jeblAlignment1;
        Alignment jeblAlignment2;

        // An OutOfMemoryError while converting either alignment becomes a
        // DocumentOperationException carrying the same message.
        try {
            jeblAlignment1 = alignment1.asJeblAlignmentIfMemoryAllows(false);
            jeblAlignment2 = alignment2.asJeblAlignmentIfMemoryAllows(false);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        {
            // One set spans both alignments, so a taxon repeated inside one alignment or shared
            // between them stops the run. Example: rows A,B in the first and B,C in the second
            // fail on B during the second loop.
            Set<Taxon> taxa = new HashSet<Taxon>();
            for (Sequence sequence : jeblAlignment1.getSequenceList()) {
                Taxon taxon = sequence.getTaxon();
                if (taxa.contains(taxon)) {
                    Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);

                    return null;
                } else {
                    taxa.add(taxon);
                }
            }
            for (Sequence sequence : jeblAlignment2.getSequenceList()) {
                Taxon taxon = sequence.getTaxon();
                if (taxa.contains(taxon)) {
                    Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);

                    return null;
                } else {
                    taxa.add(taxon);
                }
            }
        }

        // Key->Sequence
        Map<String, SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new HashMap<String, SequenceAlignmentDocument.ReferencedSequence>();
        // Key is the upper-cased ungapped residues followed by the row name, e.g. "ac-gt" named
        // "x" gives "ACGTx". Rows without a referenced sequence are skipped; an alignment2 row
        // with the same key overwrites alignment1's entry.
        for (int i = 0; i < alignment1.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence stored = alignment1.getReferencedSequence(i);
            if (stored != null) {
                String key = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(alignment1.getSequence(i).getCharSequence())).toString();
                referencedSequences.put(key + alignment1.getSequence(i).getName(), stored);
            }
        }
        for (int i = 0; i < alignment2.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence stored = alignment2.getReferencedSequence(i);
            if (stored != null) {
                String key = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(alignment2.getSequence(i).getCharSequence())).toString();
                referencedSequences.put(key + alignment2.getSequence(i).getName(), stored);
            }
        }

        // The scoring scheme is chosen from the alphabet of alignment1's row 0; the two values
        // below are narrowed to float and also written into the description.
        final Scores scores = options.a(SequenceUtilities.getAlphabet(alignment1.getSequence(0)));
        final float gapOpen = (float) options.a();
        final float gapExtend = (float) options.b();

        boolean useFreeEndGaps = options.b();
        int select = options.a();
        BartonSternberg aligner = new BartonSternberg(scores, gapOpen, gapExtend, select, useFreeEndGaps, false);
        // Progress of the alignment is reported to the caller's listener.
        Alignment alignment = aligner.doAlign(jeblAlignment1, jeblAlignment2, progressListener);

        if (alignment == null)
            return null;
        else {
            // Build up a description of the alignment settings
            String gapCosts = scores.toString() + " Gap costs: " + gapOpen + "," + gapExtend;
            // The stored description reads like "<scores> Gap costs: 10.0,1.0 with free end gaps".
            if (useFreeEndGaps)
                gapCosts += " with free end gaps";

            // This order, first input's sequences then second's, fixes the row order of the result
            // document.
            List<SequenceDocument> combinedList = new ArrayList<SequenceDocument>();
            combinedList.addAll(alignment1.getSequences());
            combinedList.addAll(alignment2.getSequences());
            SequenceDocument[] documents = combinedList.toArray(new SequenceDocument[0]);

            List<CharSequence> sequenceStrings = new ArrayList<CharSequence>();
            for (Sequence sequence : alignment.getSequenceList()) {
                sequenceStrings.add(sequence.getString());
            }
            // getScore is read after doAlign, so it gives this run's score.
            DefaultAlignmentDocument result = new DefaultAlignmentDocument(documents, sequenceStrings.toArray(
                    new String[sequenceStrings.size()]), gapCosts, aligner.getScore(), alignmentName, ProgressListener.EMPTY);

            result.setFreeEndGapAlignment(useFreeEndGaps);

            // Rebuilds each output row's key to find its referenced sequence. A nucleotide row
            // with no match is tried again with the key reverse-complemented; a row matching
            // neither gets null.
            for (int i = 0; i < result.getSequences().size(); i++) {
                SequenceDocument sequence = result.getSequence(i);
                String key = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(sequence.getCharSequence())).toString();
                SequenceAlignmentDocument.ReferencedSequence stored = referencedSequences.get(key + sequence.getName());
                if(stored == null && sequence instanceof NucleotideSequenceDocument) {
                    stored = referencedSequences.get(SequenceUtilities.reverseComplement(key).toString() + sequence.getName());
                }
                result.setReferencedSequence(i, stored);
            }

            return result;
        }
    }
}
