/*
 * Helpers for alignment operations: selection signatures, names and IDs that vary by alphabet and
 * by whether the sequence type appears in the name, plus checks run before aligning.
 * LegacyOperation puts one operation in front of a map of per-alphabet operations. It detects the
 * alphabet from the first selected document and forwards both getOptions and performOperation to
 * the matching entry. Other static methods reject alignments with an all-gap column and selections
 * without a non-combined alignment. They also blank out referenced sequences whose stored residues
 * no longer match the aligned ones.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class AlignmentUtilities {

    private AlignmentUtilities() {
    }

    /**
     * With the flag set, both branches return the same single signature, with minSequenceCount to
     * Integer.MAX_VALUE for both count ranges. Otherwise the alignment signature comes with a
     * sequence signature whose first count range is minSequenceCount to MAX_VALUE and whose second
     * is 0 to minSequenceCount-1; the protein branch swaps the two. Any alphabet other than
     * NUCLEOTIDE takes the protein branch.
     */
    public static DocumentSelectionSignature[] getSelectionSignatures(final SequenceDocument.Alphabet alphabet, boolean usingNucleotideSequenceTypeAsDefault, final int minSequenceCount) {
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            if(usingNucleotideSequenceTypeAsDefault) {
                return new DocumentSelectionSignature[]{
                        DocumentSelectionSignature.forNucleotideAndProteinSequences(minSequenceCount, Integer.MAX_VALUE, minSequenceCount, Integer.MAX_VALUE, false)
                };
            } else {
                return new DocumentSelectionSignature[] {
                        DocumentSelectionSignature.forNucleotideAlignment(minSequenceCount, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forNucleotideAndProteinSequences(minSequenceCount, Integer.MAX_VALUE, 0, minSequenceCount-1, false)
                };
            }
        }
        else {
            if(usingNucleotideSequenceTypeAsDefault) {
                return new DocumentSelectionSignature[]{
                        DocumentSelectionSignature.forNucleotideAndProteinSequences(minSequenceCount, Integer.MAX_VALUE, minSequenceCount, Integer.MAX_VALUE, false)
                };
            } else {
                return new DocumentSelectionSignature[] {
                        DocumentSelectionSignature.forProteinAlignment(minSequenceCount, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forNucleotideAndProteinSequences(0, minSequenceCount-1, minSequenceCount, Integer.MAX_VALUE, false)
                };
            }
        }

    }

    /**
     * For example, ("Align", NUCLEOTIDE, true) gives "Align Nucleotide Alignment", and with false
     * it gives "Align Alignment".
     */
    public static String getOperationName(String actionName, SequenceDocument.Alphabet alphabet, boolean usingNucleotideSequenceTypeAsDefault) {
        String alphabetName = usingNucleotideSequenceTypeAsDefault ? " "+getAlphabetName(alphabet) : "";
        return actionName+alphabetName+" Alignment";
    }

    private static String getAlphabetName(SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein";
    }

    public static String getUniqueId(String idPrefix, SequenceDocument.Alphabet alphabet, boolean usingNucleotideSequenceTypeAsDefault) {
        // The suffix is empty when the flag is false, so such IDs end in an underscore after the
        // alphabet's string form.
        return idPrefix+"_"+alphabet+"_"+(usingNucleotideSequenceTypeAsDefault ? "with_sequence_type_in_name" : "");
    }

    public static DocumentOperation getLegacyOperation(String name, String uniqueId, Map<SequenceDocument.Alphabet, DocumentOperation> operations) {
        return new LegacyOperation(name, uniqueId, operations);
    }

    /**
     * Presents one operation for several alphabets. operationsByAlphabet must hold an entry for
     * every alphabet detectAlphabet can return, since the delegate it looks up is called directly.
     */
    private static class LegacyOperation extends DocumentOperation {
        private final String actionName;
        private final String uniqueId;
        @SuppressWarnings({"ConstantConditions"})
        private final Map<SequenceDocument.Alphabet, DocumentOperation> operationsByAlphabet;

        LegacyOperation(String actionName, String uniqueId, Map<SequenceDocument.Alphabet, DocumentOperation> operations) {
            this.actionName = actionName;
            this.uniqueId = uniqueId;
            operationsByAlphabet = operations;
        }

        @SuppressWarnings("unchecked")
        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions(actionName, "", null, GeneiousActionOptions.Category.None)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setProOnly(true);
        }

        public String getHelp() {
            return null;
        }

        /**
         * Accepts two or more nucleotide sequences, two or more amino-acid sequences, or exactly
         * one alignment or one sequence list.
         */
        public DocumentSelectionSignature[] getSelectionSignatures() {
            DocumentSelectionSignature nucleotideSignature = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE);
            DocumentSelectionSignature aminoAcidSignature = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE);
            DocumentSelectionSignature alignmentDocument = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
            DocumentSelectionSignature sequenceListDocuments = new DocumentSelectionSignature(SequenceListDocument.class, 1, 1);
            return new DocumentSelectionSignature[]{nucleotideSignature, aminoAcidSignature, alignmentDocument, sequenceListDocuments};
        }

        /**
         * Only documents[0] is examined. A sequence list with fewer than 2 nucleotide sequences
         * counts as protein, and an alignment takes the alphabet of its first sequence; the assert
         * only runs when assertions are enabled.
         */
        private static SequenceDocument.Alphabet detectAlphabet(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            Class aClass = documents[0].getDocumentClass();
            if (NucleotideSequenceDocument.class.isAssignableFrom(aClass)) {
                return SequenceDocument.Alphabet.NUCLEOTIDE;
            } else if (AminoAcidSequenceDocument.class.isAssignableFrom(aClass)) {
                return SequenceDocument.Alphabet.PROTEIN;
            } else if (SequenceListDocument.class.isAssignableFrom(aClass)) {
                return ((SequenceListDocument)documents[0].getDocument()).getNucleotideSequences().size() < 2 ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
            } else {
                assert SequenceAlignmentDocument.class.isAssignableFrom(aClass);
                return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)documents[0].getDocument()).getSequence(0));
            }
        }

        @SuppressWarnings("unchecked")
        public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
            // Validates before delegating: a sequence list needs at least 2 sequences of one
            // alphabet, and an alignment needs at least 2 sequences. A list with 1 nucleotide and
            // 3 protein sequences passes and is treated as protein, while one with 3 of each is
            // treated as nucleotide.
            if (SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                SequenceListDocument sequenceList = (SequenceListDocument) documents[0].getDocument();
                if (sequenceList.getNucleotideSequences().size() < 2 && sequenceList.getAminoAcidSequences().size() < 2) {
                    throw new DocumentOperationException("There are not enough sequences in this document to align");
                }
            }
            if (SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass()) && ((SequenceAlignmentDocument)documents[0].getDocument()).getNumberOfSequences() < 2) {
                throw new DocumentOperationException("There are not enough sequences in this document to align");
            }
            return operationsByAlphabet.get(detectAlphabet(documents)).getOptions(selection, documents);
        }

        @SuppressWarnings("unchecked")
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
            // Uses the same first-document rule as getOptions, so the options and the operation
            // come from the same delegate for a given selection.
            return operationsByAlphabet.get(detectAlphabet(annotatedDocuments)).performOperation(annotatedDocuments, progressListener, options);
        }

        public String getUniqueId() {
            return uniqueId;
        }

    }

    public static void throwAllGapsExceptionIfNecessary(SequenceAlignmentDocument sequenceAlignmentDocument) throws DocumentOperationException {
        if(hasAllGapColumn(sequenceAlignmentDocument)) {
            throw new DocumentOperationException("Profile alignment cannot be performed on this alignment because it contains a position which consists entirely of gaps");
        }
    }

    /**
     * The column count comes from the first sequence, so the alignment needs at least one sequence
     * and every sequence must be at least that long.
     */
    private static boolean hasAllGapColumn(SequenceAlignmentDocument document) {
        List<CharSequence> sequences = getCharSequences(document);

        for (int i = 0; i < sequences.get(0).length(); i++) {
            if (isGapColumn(sequences, i)) {
                return true;
            }
        }
        return false;
    }

    private static List<CharSequence> getCharSequences(SequenceAlignmentDocument document) {
        List<CharSequence> sequences = new ArrayList<CharSequence>();
        for (SequenceDocument sequence : document.getSequences()) {
            sequences.add(sequence.getCharSequence());
        }
        return sequences;
    }

    private static boolean isGapColumn(List<CharSequence> sequences, int position) {
        for (CharSequence sequence : sequences) {
            // Only '-' counts as a gap; the first other character ends the scan for this column.
            if ('-' != sequence.charAt(position)) {
                return false;
            }
        }
        return true;
    }

    public static List<? extends SequenceDocument> getSequenceList(SequenceListDocument sequenceList, Alphabet alphabet) {
        // Any alphabet other than NUCLEOTIDE yields the amino-acid list.
        return alphabet == Alphabet.NUCLEOTIDE ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();
    }

    public static void throwExceptionIfNoNonCombinedAlignment(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Returns at the first alignment that is not a CombinedAlignmentAndSequenceDocument. An
        // empty array, or one holding only combined documents or non-alignments, ends in the
        // exception.
        for (AnnotatedPluginDocument document : documents) {
            Class documentClass = document.getDocumentClass();
            if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass) &&
                    !CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(documentClass)) {
                return;
            }
        }
        throw new DocumentOperationException("Sequence search results are treated as sequences for the purposes of this operation. You" +
                " need to select at least one alignment that is not a sequence search result.");
    }

    /**
     * Sets any ReferencedSequences whose Sequences don't match the corresponding sequences in sequenceDocuments to null
     */
    public static void removeNonMatchingReferencedSequences(List<ReferencedSequence> referencedSequences, SequenceDocument[] sequenceDocuments) throws DocumentOperationException {
        if(referencedSequences == null) {
            return;
        }
        // Entry i is paired with sequenceDocuments[i], so that array must cover every index with a
        // non-null entry. Mismatches are set to null rather than removed, which keeps the indexes
        // paired.
        for (int i = 0; i < referencedSequences.size(); i++) {
            ReferencedSequence referencedSequence = referencedSequences.get(i);
            if(referencedSequence != null) {
                // The alphabet comes from sequenceDocuments[0] and is used for every entry. Gaps
                // are stripped from the aligned sequence before it is compared with the stored
                // one.
                SequenceDocument sequenceInDatabase = resolveReferencedSequence(referencedSequence, SequenceUtilities.getAlphabet(sequenceDocuments[0]));
                if(!sequencesMatch(sequenceInDatabase.getCharSequence(), SequenceUtilities.removeGaps(sequenceDocuments[i].getCharSequence()))) {
                    referencedSequences.set(i, null);
                }
            }
        }
    }

    private static boolean sequencesMatch(SequenceCharSequence one, CharSequence two) {
        // Case is ignored, and the reverse complement of two also counts as a match, so a sequence
        // aligned in the opposite orientation is kept.
        return CharSequenceUtilities.equalsIgnoreCase(one, two) || CharSequenceUtilities.equalsIgnoreCase(one, SequenceUtilities.reverseComplement(two));
    }

    private static SequenceDocument resolveReferencedSequence(ReferencedSequence referencedSequence, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        PluginDocument referencedDocument = referencedSequence.getReferencedDocument().getDocument();
        int index = referencedSequence.getIndexInSequenceListDocument();
        // -1 means the referenced document is itself the sequence. Any other value indexes the
        // list for the given alphabet inside a sequence list document.
        if(index == -1) {
            return (SequenceDocument) referencedDocument;
        } else {
            SequenceListDocument referencedSequenceListDocument = (SequenceListDocument) referencedDocument;
            List<? extends SequenceDocument> sequenceList =
                    getSequenceList(referencedSequenceListDocument, alphabet);
            return sequenceList.get(index);
        }
    }
}
