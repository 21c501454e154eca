/*
 * Merges several alignments, and optionally loose sequences or sequence lists, into one alignment.
 * Each alignment is reduced to a single consensus sequence. These, with the plain sequences, are
 * renamed sequence0, sequence1, … and passed to the alignment operation chosen in
 * ConsensusAlignmentOptions. The gap pattern each name receives is then carried back onto the
 * original documents. The name-to-ReferenceEntry map is the shared state linking the first pass,
 * which builds the inputs, to the last pass, which rebuilds the rows. performOperation advances
 * three progress subtasks in order: generating inputs, aligning, and adding all sequences.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.H;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.f;
import com.nordedex.geneious.common.operations.b;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/** Takes multiple sequence alignments and merges them into one by creating an alignment of their consensus sequences
 *
 */
class ConsensusAlignmentOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Align", "Align any selection of sequences and/or alignments using the consensus sequence of each alignment", StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.43).setInPopupMenu(true);
    }

    @Override
    public String getHelp() {
        return "To perform a consensus alignment, select 2 or more alignments or 1 or more alignments and 1 or more sequences";
    }

    /**
     * The four signatures are protein and nucleotide variants of the two selection shapes that
     * getHelp describes.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                // 2 or more alignments
                DocumentSelectionSignature.forProteinAlignments(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(2, Integer.MAX_VALUE),

                // 1 or more alignments and 1 or more sequences
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Options are built from the real selection. The constructor then asks each alignment
     * operation for options against test input of the selection's alphabet, and fails through
     * findAlphabet if no alignment is selected.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        AlignmentUtilities.a(documents);
        return new ConsensusAlignmentOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // An empty array makes the options skip test-input creation and list operations through
        // their general options instead.
        return new ConsensusAlignmentOptions(new AnnotatedPluginDocument[0]);
    }

    /**
     * Links a temporary input name back to its source. It holds the selected document; the
     * sequence or alignment it held (for a list, the single member); the sequence actually given
     * to the aligner, used to detect partly aligned rows; and the list position, or -1 for
     * sequences and alignments.
     */
    private static class ReferenceEntry {
        private final AnnotatedPluginDocument annotatedDocument;
        private final PluginDocument pluginDocument;
        private final SequenceDocument unalignedSequence;
        private final int index;

        ReferenceEntry(AnnotatedPluginDocument annotatedDocument, PluginDocument pluginDocument, SequenceDocument unalignedSequence, int index) {
            this.annotatedDocument = annotatedDocument;
            this.pluginDocument = pluginDocument;
            this.unalignedSequence = unalignedSequence;
            this.index = index;
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options xoptions) throws DocumentOperationException {

        b.b();

        // Three equally weighted subtasks share the caller's progress range.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{1, 1, 1});
        compositeProgress.beginSubtask("Generating consensus sequences");
        ConsensusAlignmentOptions options = (ConsensusAlignmentOptions) xoptions;
        // Names come from one counter per call, so they are unique within the map. The aligner's
        // output names are the only link back to each entry.
        int nameCount = 0;
        // Throws when the selection holds no alignment; the alphabet is needed to read sequence
        // lists.
        SequenceDocument.Alphabet alphabet = findAlphabet(annotatedDocuments);
        List<AnnotatedPluginDocument> documentList = new ArrayList<AnnotatedPluginDocument>();
        Map<String, ReferenceEntry> documentWithAnnotationsMap = new HashMap<String, ReferenceEntry>();
        // Sequences and lists never clear this flag. The result is marked as a contig only if
        // every selected alignment is one and full-alignment mode is chosen.
        boolean allContigs = true;

        CompositeProgressListener alignmentGenerationProgress = new CompositeProgressListener(compositeProgress, annotatedDocuments.length);
        com.nordedex.geneious.common.documents.b documentsTracker = new com.nordedex.geneious.common.documents.b(annotatedDocuments);
        for (int i = 0; i < annotatedDocuments.length; i++) {
            alignmentGenerationProgress.beginSubtask();
            AnnotatedPluginDocument doc = annotatedDocuments[i];
            PluginDocument pluginDocument = doc.getDocumentOrNull();
            if (DocumentType.isSequence(pluginDocument)) {
                String name = "sequence" + nameCount++;
                // The renamed result of duplicateDocument, not doc, is what gets aligned. The
                // entry keeps doc so output rows reference the selected document.
                AnnotatedPluginDocument duplicatedDocument = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(doc, false);
                duplicatedDocument.setName(name);
                documentList.add(duplicatedDocument);    // this will be a sequence document
                documentWithAnnotationsMap.put(name, new ReferenceEntry(doc, pluginDocument, (SequenceDocument)duplicatedDocument.getDocument(), -1));
            } else if (DocumentType.isAlignment(pluginDocument)) {

                String name = "sequence" + nameCount++;
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)pluginDocument;
                if (!alignmentDocument.isContig()) {
                    allContigs = false;
                }
                ConsensusOptions consensusOptions;
                // Full-alignment mode uses fixed consensus settings instead of the user's. The
                // third argument is true when the alignment has a contig reference sequence. The
                // user's consensus settings apply only in consensus-only mode.
                if (!options.isConsensusOnly()) {
                    consensusOptions = new ConsensusOptions(false, true, alignmentDocument.getContigReferenceSequenceIndex() >= 0);
                    consensusOptions.i(true);
                } else {
                    consensusOptions = options.getConsensusOptions();
                }

                EditableSequenceDocument consensusSequenceDocument = f.a(alignmentDocument, consensusOptions, alignmentGenerationProgress);
                // A null consensus is treated as a cancelled operation.
                if (consensusSequenceDocument == null) {
                    throw new DocumentOperationException.Canceled();
                }
                // Consensus-only mode drops gaps, since the consensus becomes a row in its own
                // right. Full mode turns each gap into N (nucleotide) or X (protein), so every
                // original column keeps one consensus character. applyGaps relies on this: the
                // non-gap count of the aligned consensus must equal each original row's length.
                // For example, "AC-T" becomes "ACNT".
                if (options.isConsensusOnly()) {
                    consensusSequenceDocument = (EditableSequenceDocument)SequenceExtractionUtilities.removeGaps(consensusSequenceDocument);
                } else {
                    SequenceCharSequence sequence = consensusSequenceDocument.getCharSequence();
                    int unknownChar = (consensusSequenceDocument instanceof NucleotideSequenceDocument) ? 'N' : 'X';
                    // replace gaps in consensus with the unknown char
                    consensusSequenceDocument.setSequenceAndAnnotations(SequenceCharSequence.valueOf(sequence.toString().replace('-', (char) unknownChar)), consensusSequenceDocument.getSequenceAnnotations());
                }

                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(consensusSequenceDocument);
                annotatedDocument.setName(name);
                documentList.add(annotatedDocument);
                documentWithAnnotationsMap.put(name, new ReferenceEntry(doc, pluginDocument, consensusSequenceDocument, -1));

            } else {
                // Any document that is neither a sequence nor an alignment is handled as a
                // sequence list. Each member becomes its own aligner input, and its position j is
                // recorded.
                assert DocumentType.isSequenceList(pluginDocument);
                List<SequenceDocument> sequences = AlignmentUtilities.a((SequenceListDocument) pluginDocument, alphabet);
                for (int j = 0; j < sequences.size(); j++) {
                    SequenceDocument sequence = sequences.get(j);
                    if (!p.a(sequence)) {
                        sequence = H.a(sequence);
                    }

                    AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    String name = "sequence" + nameCount++;
                    annotatedDocument.setName(name);
                    documentList.add(annotatedDocument);
                    //noinspection ObjectAllocationInLoop
                    documentWithAnnotationsMap.put(name, new ReferenceEntry(doc, sequence, (SequenceDocument)annotatedDocument.getDocument(), j));
                }
            }
        }
        // Run only after every input exists, because consensus document types are known only once
        // they have been generated.
        checkSequenceTypesMatch(documentList);
        compositeProgress.beginSubtask("Aligning consensus sequences");
        DocumentOperation alignmentOperation = options.getAlignmentOperation();
        Options selectedOptions = options.getSelectedOptions();

        // align all of the consensus sequences
        List<AnnotatedPluginDocument> alignmentDocList = alignmentOperation.performOperation(documentList.toArray(new AnnotatedPluginDocument[documentList.size()]), compositeProgress, selectedOptions);
        // Cancellation during alignment returns null rather than throwing.
        if (progressListener.isCanceled()) {
            return null;
        }
        if (alignmentDocList == null) {
            throw new DocumentOperationException(alignmentOperation.getActionOptions().getName() + " of consensus sequences failed");
        }

        // Only the first returned document is used, as the alignment of all named inputs.
        SequenceAlignmentDocument consensusAlignment = (SequenceAlignmentDocument)alignmentDocList.get(0).getDocument();

        compositeProgress.beginSubtask("Adding all sequences");

        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        List<SequenceCharSequence> alignedSequences = new ArrayList<SequenceCharSequence>();
        boolean needToExtractSomeSequenceIntervals = false;
        // This check runs after alignment and before any original document is read back to build
        // rows.
        if (documentsTracker.a()) {
            throw new DocumentOperationException("One or more documents were modified while the consensus alignment was in progress.");
        }
        // Rows are added in the aligner's output order, which becomes the row order of the result.
        for (SequenceDocument gappedSequence : consensusAlignment.getSequences()) {
            String gappedSequenceString = gappedSequence.getSequenceString();
            String gappedSequenceUncompressed = SequenceUtilities.removeGaps(gappedSequenceString).toString();
            String consensusName = gappedSequence.getName();
            ReferenceEntry entry = documentWithAnnotationsMap.get(consensusName);
            boolean reversed = false;
            // When a name is missing from the map, the name is converted with
            // getReversedSequenceName and looked up again. A hit marks the row as reversed, and
            // the converted name is used from then on.
            if (entry == null) {
                String reversedName = SequenceExtractionUtilities.getReversedSequenceName(consensusName);
                entry = documentWithAnnotationsMap.get(reversedName);
                reversed = true;
                if (entry == null) {
                    throw new RuntimeException("Can't find name " + consensusName);
                }
                consensusName = reversedName;
            }
            AnnotatedPluginDocument annDoc = entry.annotatedDocument;
            SequenceDocument unalignedSequence = entry.unalignedSequence;
            if (unalignedSequence == null) {
                throw new RuntimeException("Can't find unaligned name " + consensusName);
            }

            PluginDocument document = annDoc.getDocument();

            // we may have an incomplete alignment
            boolean needToExtractSequenceInterval = unalignedSequence.getSequenceLength() > gappedSequenceUncompressed.length();
            List<SequenceAnnotationInterval> intervals = null;
            if (needToExtractSequenceInterval) {
                needToExtractSomeSequenceIntervals = true;
                int subSequenceLength = gappedSequenceUncompressed.length();
                String unalignedSequenceString = unalignedSequence.getSequenceString().toUpperCase();
                int start;
                if (reversed) {
                    String revComp = SequenceUtilities.reverseComplement(gappedSequenceUncompressed).toString();
                    start = unalignedSequenceString.indexOf(revComp);
                    if (start < 0) {
                        throw new RuntimeException("Should be able to findreverse " + revComp + " in " + unalignedSequenceString);
                    }
                } else {
                    start = unalignedSequenceString.indexOf(gappedSequenceUncompressed);
                    if (start < 0) {
                        throw new RuntimeException("Should be able to findforward " + gappedSequenceUncompressed + " in " + unalignedSequenceString);
                    }
                }


                // Converts the 0-based match start into a 1-based inclusive interval: start+1
                // through start+length.
                intervals = Collections.singletonList(new SequenceAnnotationInterval(start + 1, start + 1 + subSequenceLength - 1));
            }

            if (DocumentType.isSequence(document)) {
                alignedSequences.add(SequenceCharSequence.valueOf(gappedSequenceString));
                // A selected sequence keeps its aligned row as-is. Its stored sequence is the
                // selected document, cut to the interval when the row was partial.
                sequences.add(extractSequenceIntervals(intervals, (SequenceDocument)document));
                referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(annDoc, -1));
            } else if (DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument originalAlignment = (SequenceAlignmentDocument) document;
                // Consensus-only mode adds the aligned consensus itself, named after the alignment
                // with " (reversed)" appended when its name was found reversed.
                if (options.isConsensusOnly()) {
                    alignedSequences.add(SequenceCharSequence.valueOf(gappedSequenceString));
                    SequenceDocument seq = SequenceExtractionUtilities.removeGaps(gappedSequence);
                    ((DefaultSequenceDocument)seq).setName(annDoc.getName() + (reversed ? " (reversed)" : ""));
                    sequences.add(seq);
                    referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(annDoc, -1));
                } else {
                    // Full mode threads every original row through the consensus gaps. The
                    // interval found on the consensus also applies to each gapped row, because the
                    // consensus keeps one character per original column. Reverse complementing the
                    // gapped row keeps its gaps in mirrored positions.
                    for (int j = 0; j < originalAlignment.getNumberOfSequences(); j++) {
                        SequenceDocument sequence = extractSequenceIntervals(intervals, originalAlignment.getSequence(j));
                        String sequenceString = sequence.getSequenceString();
                        if (reversed) {
                            sequenceString = SequenceUtilities.reverseComplement(sequenceString).toString();
                        }
                        // For example, consensus "AC-T" sent as "ACNT" and returned as "A-CNT"
                        // turns the original row "A--T" into "A---T".
                        alignedSequences.add(SequenceCharSequence.valueOf(applyGaps(gappedSequenceString, sequenceString)));
                        sequences.add(SequenceExtractionUtilities.removeGaps(sequence));
                        // Keeps the original alignment's own reference for row j rather than
                        // pointing at the alignment.
                        referencedSequences.add(originalAlignment.getReferencedSequence(j));
                    }
                }
            } else {
                alignedSequences.add(SequenceCharSequence.valueOf(gappedSequenceString));

                // A list member's row references the list document with the member's position as
                // index.
                sequences.add(extractSequenceIntervals(intervals, (SequenceDocument)entry.pluginDocument));
                //noinspection ObjectAllocationInLoop
                referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(entry.annotatedDocument, entry.index));
            }
        }

        SequenceDocument[] sequencesArray = sequences.toArray(new SequenceDocument[sequences.size()]);
        SequenceCharSequence[] seqCharArray = alignedSequences.toArray(new SequenceCharSequence[alignedSequences.size()]);
        // A single partly aligned row drops the references of every row, not just its own.
        if (needToExtractSomeSequenceIntervals) {
            referencedSequences = null;
        }
        // The three lists are filled in step, so index i of each describes the same row.
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(sequencesArray, referencedSequences, seqCharArray, null, null, null, ProgressListener.EMPTY);
        if (allContigs && !options.isConsensusOnly()) {
            result.setContig(true);
        }
        return DocumentUtilities.createAnnotatedPluginDocuments(result);
    }

    /**
     * Anything not assignable to a nucleotide document counts as protein. The loop stops as soon
     * as both kinds have been seen, and an empty list passes.
     */
    private void checkSequenceTypesMatch(List<AnnotatedPluginDocument> documentList) throws DocumentOperationException {
        boolean foundNucleotide = false;
        boolean foundProtein = false;

        for (AnnotatedPluginDocument document : documentList) {
            //noinspection unchecked
            Class<? extends PluginDocument> c = document.getDocumentClass();
            if (NucleotideSequenceDocument.class.isAssignableFrom(c)) {
                foundNucleotide = true;
                if (foundProtein) {
                    break;
                }
            } else {
                assert AminoAcidSequenceDocument.class.isAssignableFrom(c);
                foundProtein = true;
                if (foundNucleotide) {
                    break;
                }
            }
        }
        if (foundNucleotide && foundProtein) {
            throw new DocumentOperationException("Consensus sequences are a mixture of nucleotide and protein documents");
        }
    }

    /**
     * Returns the alphabet of row 0 of the first alignment in selection order. It is shared with
     * ConsensusAlignmentOptions, which calls it only for non-empty selections.
     */
    static SequenceDocument.Alphabet findAlphabet(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            if (DocumentType.isAlignment(annotatedDocument)) {
                return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)annotatedDocument.getDocument()).getSequence(0));
            }
        }
        throw new DocumentOperationException("There must be at least one alignment");
    }

    /**
     * With null intervals the original is returned unchanged. Otherwise an extracted document is
     * returned under the original's name.
     */
    private static SequenceDocument extractSequenceIntervals(List<SequenceAnnotationInterval> intervals, SequenceDocument original) {
        if (intervals != null) {
            DefaultSequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(original, null, null, 0, false, intervals, true, false);
            extracted.setName(original.getName());
            original = extracted;
        }
        return original;
    }

    /**
     * Copies every '-' from the aligned consensus and fills each other position with the next row
     * character. The row must have exactly as many characters as the consensus has non-gaps, which
     * is checked both before and after. Running out of memory is reported as a
     * DocumentOperationException.
     */
    private static String applyGaps(String gappedSequence, String sequenceString) throws DocumentOperationException {
        int lengthWantedBeforeGaps = gappedSequence.length() - CharSequenceUtilities.count('-', gappedSequence);
        if (lengthWantedBeforeGaps != sequenceString.length()) {
            throw new IllegalStateException("Expected " + lengthWantedBeforeGaps + "==" + sequenceString.length());
        }
        StringBuilder gappedSequenceWithGaps = new StringBuilder();
        int length = 0;
        try {
            for (int i = 0; i < gappedSequence.length(); i++) {
                char c = gappedSequence.charAt(i);
                if (c == '-') {
                    gappedSequenceWithGaps.append(c);
                } else {
                    gappedSequenceWithGaps.append(sequenceString.charAt(length++));
                }
            }
            if (length != sequenceString.length()) {
                throw new IllegalStateException("Expected " + length + "==" + sequenceString.length());
            }
            return gappedSequenceWithGaps.toString();
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }
}
