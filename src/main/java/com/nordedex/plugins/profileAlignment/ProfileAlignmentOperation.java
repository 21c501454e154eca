/*
 * Aligns two alignments, or a sequence against an alignment, to each other as profiles and returns
 * one merged alignment document. performOperation first moves the alignment to index 0 of the
 * selection. It wraps a lone sequence, or the first matching sequence of a list, in a one-sequence
 * alignment and checks for duplicate names. It then calls alignProfiles with the options that
 * getOptions built. alignProfiles converts both inputs to jebl alignments, rejects shared taxa,
 * runs BartonSternberg, and rebuilds a document whose rows keep the references to their source
 * documents.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.common.operations.OperationAvailability;
import com.nordedex.utilities.AlignmentUtilities;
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

class ProfileAlignmentOperation extends DocumentOperation {

    /**
     * Icons shown for the operation's menu and toolbar entry, set once by the constructor.
     */
    private final Icons icons;

    ProfileAlignmentOperation(Icons alignmentIcon) {
        icons = alignmentIcon;
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.ProfileAlignmentOperation";
    }

    /**
     * Aligns two alignments to each other using jebl's BartonSternberg code
     *
     *
     * @param a1 first alignment to align
     * @param a2 second alignment to align
     * @param progressListener listener for the alignment progress
     * @return resulting alignment from joining a1 and a2
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *         if there is not enough memory to convert the alignments
     */
    @SuppressWarnings({"unchecked"})
    public static DefaultAlignmentDocument alignProfiles(SequenceAlignmentDocument a1, SequenceAlignmentDocument a2, ProgressListener progressListener, GeneiousAlignmentOptions options, String name) throws DocumentOperationException {

        Alignment jebl_a1;
        Alignment jebl_a2;
        // Converting large alignments can exhaust memory, so the error is rethrown as a checked
        // operation exception the caller can report.
        try {
            jebl_a1 = a1.asJeblAlignment(false);
            jebl_a2 = a2.asJeblAlignment(false);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        // One set spans both alignments, so a taxon repeated inside a1, or shared between a1 and
        // a2, stops the run with a message dialog and a null result.
        Set<Taxon> taxons = new HashSet<Taxon>();
        for (Sequence seq : jebl_a1.getSequenceList()) {
            Taxon taxon = seq.getTaxon();
            if (taxons.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxons.add(taxon);
        }
        for (Sequence seq : jebl_a2.getSequenceList()) {
            Taxon taxon = seq.getTaxon();
            if (taxons.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxons.add(taxon);
        }
        // The referenced sequences we add from a1 then a2.  We key on the sequence and its name in the alignment
        Map<String, SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new HashMap<String, SequenceAlignmentDocument.ReferencedSequence>();
        // Key is the ungapped, upper-cased residues followed by the row name: a row "ac-gt" named
        // "s1" gives "ACGTs1". Rows with no reference are skipped, and a later equal key from a2
        // overwrites one from a1.
        for (int i = 0; i < a1.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence ref = a1.getReferencedSequence(i);
            if (ref != null) {
                referencedSequences.put(CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(a1.getSequence(i).getCharSequence())).toString() + a1.getSequence(i).getName() , ref);
            }
        }

        for (int i = 0; i < a2.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence ref = a2.getReferencedSequence(i);
            if (ref != null) {
                referencedSequences.put(CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(a2.getSequence(i).getCharSequence())).toString() + a2.getSequence(i).getName() , ref);
            }
        }

        // Scores come from the alphabet of a1's first row, so a1 must hold at least one sequence
        // and both inputs are treated as that alphabet.
        Scores sc = options.getScores(SequenceUtilities.getAlphabet(a1.getSequence(0)));
        float open = (float) options.getGapOpenPenalty();
        float extend = (float) options.getGapExtensionPenalty();
        boolean freeEndGaps = options.usesFreeEndGaps();

        // Gap penalties, refinement iterations and the free-end-gap flag all come from the
        // alignment options.
        BartonSternberg bs = new BartonSternberg(sc, open, extend, options.getRefinementIterations(), freeEndGaps, false);

        // A null result from the aligner is passed straight back to the caller.
        Alignment result = bs.doAlign(jebl_a1, jebl_a2, progressListener);
        if(result == null) {
            return null;
        }

        // Produces, for example, "<score name> Gap costs: 10.0,3.0 with free end gaps" as the new
        // document's description.
        String description = sc.toString() + " Gap costs: " + open + "," + extend;
        if(freeEndGaps)
            description += " with free end gaps";
        // combine the SequenceAlignmentDocuments into one list
        List<SequenceDocument> sequenceList = new ArrayList<SequenceDocument>();
        // The document pairs sequences and aligned strings by index, so row i of this array, a1's
        // rows then a2's, goes with string i taken from the jebl result.
        sequenceList.addAll(a1.getSequences());
        sequenceList.addAll(a2.getSequences());
        SequenceDocument[] sequences = sequenceList.toArray(new SequenceDocument[0]);

        List<String> seqStrings = new ArrayList<String>();
        for (Sequence s : result.getSequenceList()) {
            seqStrings.add(s.getString());
        }
        DefaultAlignmentDocument d = new DefaultAlignmentDocument(sequences, seqStrings.toArray(new String[seqStrings.size()]), description, bs.getScore(), name, ProgressListener.EMPTY);
        d.setFreeEndGapAlignment(freeEndGaps);
        // References are reattached by rebuilding each row's key from its own ungapped residues
        // and name and looking it up in the map built earlier. Rows that no key matches get a null
        // reference.
        for (int i = 0; i < d.getSequences().size(); i++) {
            SequenceDocument doc = d.getSequence(i);
            String key = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(doc.getCharSequence())).toString();
            SequenceAlignmentDocument.ReferencedSequence ref = referencedSequences.get(key + doc.getName());
            // A nucleotide row that the aligner output reverse-complemented no longer matches its
            // stored key, so the reverse complement of the current residues is tried too.
            if (ref == null && doc instanceof NucleotideSequenceDocument) {
                // if the sequence is a nucleotide key may also be its reverse complement
                ref = referencedSequences.get(SequenceUtilities.reverseComplement(key).toString() + doc.getName());
            }
            d.setReferencedSequence(i, ref);
        }
        return d;
    }

    /**
     * Listed under Tools in the main menu at position 0.46 and marked as available only in the
     * paid edition.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Profile Align", "Align a sequence or alignment to another alignment using profiles of each alignment", icons, GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.46).setProOnly(true);

    }

    public String getHelp() {
        return "";
    }

    /**
     * Accepts two alignments of the same residue type, or one sequence and one alignment, for
     * protein or nucleotide data.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forProteinAlignments(2, 2),
                DocumentSelectionSignature.forNucleotideAlignments(2, 2),
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1, 1, 1,1),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1, 1, 1,1)
        };
    }

    @SuppressWarnings({"unchecked"})
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docList, ProgressListener progressListener, Options wizardOptions) throws DocumentOperationException {
        // Stops with an exception when the operation is not available to the current user.
        OperationAvailability.checkAvailable();
        // Reorders docList in place, so from here on index 0 is the alignment and index 1 is the
        // partner document.
        ensureAlignmentFirst(docList);
        PluginDocument doc = docList[1].getDocument();
        SequenceAlignmentDocument alignment1 = (SequenceAlignmentDocument) docList[0].getDocument();
        // Rejects an alignment whose rows are all gaps before any conversion work.
        AlignmentUtilities.throwAllGapsExceptionIfNecessary(alignment1);
        List<AnnotatedPluginDocument> alignments;
        SequenceAlignmentDocument alignment2;
        // A single sequence becomes a one-row alignment named "a" with score 0, whose only row
        // references the selected sequence document.
        if(DocumentType.isSequence(doc)) {
            SequenceDocument seq = toSequenceDocument(doc, SequenceUtilities.getAlphabet(alignment1.getSequence(0)));
            alignment2 = new DefaultAlignmentDocument(
                    new SequenceDocument[]{seq},
                    Collections.singletonList(toReferencedSequence(docList[1])),
                    new String[]{seq.getSequenceString()},
                    "",
                    0D,
                    "a",
                    ProgressListener.EMPTY);
            // This list of documents is passed to the duplicate check, and it holds the wrapper alignment rather
            // than the raw sequence document.
            alignments = Arrays.asList(docList[0], DocumentUtilities.createAnnotatedPluginDocument(alignment2));
        } else if(DocumentType.isSequenceList(doc)) {
            // For a sequence list, the first nucleotide or amino-acid sequence is taken, chosen by
            // the first alignment's alphabet. It fails if the list has none of that type.
            SequenceDocument.Alphabet alignment1Type = SequenceUtilities.getAlphabet(alignment1.getSequence(0));
            SequenceListDocument doc2 = ((SequenceListDocument)doc);
            SequenceDocument seq = alignment1Type == SequenceDocument.Alphabet.NUCLEOTIDE ? doc2.getNucleotideSequences().get(0) : doc2.getAminoAcidSequences().get(0);

            alignment2 = new DefaultAlignmentDocument(
                    new SequenceDocument[]{seq},
                    Collections.singletonList(toReferencedSequence(docList[1])),
                    new String[]{seq.getSequenceString()},
                    "",
                    0D,
                    "a",
                    ProgressListener.EMPTY);
            alignments = Arrays.asList(docList[0], DocumentUtilities.createAnnotatedPluginDocument(alignment2));
        } else {
            // The partner is itself an alignment, so it gets the same all-gaps check and the
            // original selection is used for the duplicate check.
            alignment2 = (SequenceAlignmentDocument) doc;

            AlignmentUtilities.throwAllGapsExceptionIfNecessary(alignment2);
            alignments = Arrays.asList(docList);
        }
        // Duplicate names or documents across the two inputs stop the run here, before the slower
        // profile alignment.
        SequenceAlignmentUtilities.checkForDuplicateNamesAndDocuments(alignments);
        // The cast relies on wizardOptions being the GeneiousAlignmentOptions built by getOptions.
        // A null name is passed through to the new document.
        DefaultAlignmentDocument newAlignment = alignProfiles(alignment1, alignment2, progressListener, (GeneiousAlignmentOptions)wizardOptions, null);
        return DocumentUtilities.createAnnotatedPluginDocuments(newAlignment);
    }

    /**
     * A plain sequence is referenced as a whole, while any other document is referenced by its
     * entry at index 0.
     */
    private static SequenceAlignmentDocument.ReferencedSequence toReferencedSequence(AnnotatedPluginDocument annotatedPluginDocument) {
        if(DocumentType.isSequence(annotatedPluginDocument)) {
            return new SequenceAlignmentDocument.ReferencedSequence(annotatedPluginDocument);
        } else {
            return new SequenceAlignmentDocument.ReferencedSequence(annotatedPluginDocument, 0);
        }

    }

    /**
     * Returns the document itself when it is a sequence, or else the first entry of the list
     * filtered to the given alphabet.
     */
    private static SequenceDocument toSequenceDocument(PluginDocument doc, SequenceDocument.Alphabet alignmentType) {
        return DocumentType.isSequence(doc) ? ((SequenceDocument)doc) : AlignmentUtilities.getSequenceList((SequenceListDocument)doc, alignmentType).get(0);
    }

    /**
     * Moves the first document that is an alignment, and not a sequence, to index 0 by swapping.
     * For example, [sequence, alignment] becomes [alignment, sequence]. If none qualifies, the
     * array is left unchanged.
     */
    private static void ensureAlignmentFirst(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        assert docs.length == 2;
        for (AnnotatedPluginDocument doc : docs) {
            if(DocumentType.isAlignmentAndNotSequence(doc.getDocument())) {
                // indexOf finds the first element equal to doc, which is the loop's current
                // position unless an earlier element compares equal.
                int alignmentIndex = Arrays.asList(docs).indexOf(doc);
                if(alignmentIndex == 0) {
                    return;    // Alignment is already first
                }
                docs[alignmentIndex] = docs[0];    // Swap so the alignment comes first and the other document second
                docs[0] = doc;
                return;
            }
        }
    }

    /**
     * Builds the alignment options from the alphabet of the first row of whichever alignment ends
     * up at index 0. It first throws if the selection holds no non-combined alignment.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        AlignmentUtilities.throwExceptionIfNoNonCombinedAlignment(documents);
        // The same reordering is repeated in performOperation, so both methods read the alignment
        // from index 0.
        ensureAlignmentFirst(documents);
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)documents[0].getDocument()).getSequence(0));
        return new GeneiousAlignmentOptions(alphabet, true, "align two alignments", false, false, true);
    }

}
