/*
 * Aligns a mixed selection of alignments, sequences and sequence lists by reducing each selected
 * alignment to one consensus sequence. It then runs the alignment operation chosen in
 * ConsensusAlignmentOptions on those consensus sequences plus every plain or listed sequence. The
 * first pass gives every sequence it hands over a unique name, sequence0, sequence1 and so on, and
 * records an Entry under that name in nameToDocuments. The second pass reads the aligned rows back
 * by those names and rebuilds one alignment from the original documents. In full mode it copies
 * the gaps of each aligned consensus into every row of the alignment that produced it. Both passes
 * must run in this order, because the second depends entirely on the map and names that the first
 * pass built.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.common.documents.h;
import com.nordedex.geneious.common.y;
import com.nordedex.geneious.plugins.alignment.b;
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

/**
 * Registered through ConsensusAlignmentPlugin as its only document operation, and configured
 * through ConsensusAlignmentOptions.
 */
class ConsensusAlignmentOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action sits in the Tools main menu at position 0.43 and also appears in the popup
        // menu.
        return new GeneiousActionOptions("Consensus Align", "Align any selection of sequences and/or alignments using the consensus sequence of each alignment",
                StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.43).setInPopupMenu(true);
    }

    @Override
    public String getHelp() {
        return "To perform a consensus alignment, select 2 or more alignments or 1 or more alignments and 1 or more sequences";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts two or more alignments of one sequence type, or at least one alignment together
        // with at least one sequence. With no alignment at all, findAlphabet throws later.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forProteinAlignments(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        b.a(annotatedDocuments);
        return new ConsensusAlignmentOptions(annotatedDocuments);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // An empty selection makes the options list the alignment operations through their general
        // options instead of testing them against sample documents.
        return new ConsensusAlignmentOptions(new AnnotatedPluginDocument[0]);
    }

    /**
     * Links one sequence handed to the aligner back to its source. It holds the selected document,
     * the source PluginDocument (or the member taken from a sequence list), the sequence actually
     * aligned and the list position.
     */
    private static class Entry {

        private final AnnotatedPluginDocument document;
        private final PluginDocument pluginDocument;
        private final SequenceDocument sequenceDocument;
        /**
         * Position inside a sequence list; -1 for plain sequences and alignments, which is the
         * value passed to ReferencedSequence for them.
         */
        private final int listIndex;

        Entry(AnnotatedPluginDocument document, PluginDocument pluginDocument, SequenceDocument sequenceDocument, int listIndex) {
            this.document = document;
            this.pluginDocument = pluginDocument;
            this.sequenceDocument = sequenceDocument;
            this.listIndex = listIndex;
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        com.nordedex.geneious.common.operations.a.a();
        // Splits progress into three equal subtasks: building consensus sequences, aligning them,
        // and assembling the result.
        CompositeProgressListener child = new CompositeProgressListener(progressListener, 1, 1, 1);
        child.beginSubtask("Generating consensus sequences");

        // Generate consensus sequence documents and keep track to which document in the original selection they correspond.
        // One selected document can correspond to multiple consensus sequence documents.
        ConsensusAlignmentOptions parentOptions = (ConsensusAlignmentOptions)options;
        // The counter makes each name unique across the selection, so each aligned row that comes
        // back maps to exactly one Entry.
        int nameCount = 0;
        // Taken from the first alignment in the selection. It throws if the selection has no
        // alignment, before any work is done.
        SequenceDocument.Alphabet alphabet = findAlphabet(annotatedDocuments);
        List<AnnotatedPluginDocument> ciDocuments = new ArrayList<AnnotatedPluginDocument>();
        Map<String, Entry> nameToDocuments = new HashMap<String, Entry>();
        boolean allAlignmentsSelectedAreContigs = true;
        // One progress subtask per selected document, and the consensus builder reports into that
        // same listener.
        final CompositeProgressListener child1 = new CompositeProgressListener(child, annotatedDocuments.length);
        // Built from the selection before any work starts, so that documentStorage.a() can be
        // checked once aligning is done. A true result there aborts the operation.
        h documentStorage = new h(annotatedDocuments);
        for (int i = 0; i < annotatedDocuments.length; i++) {
            child1.beginSubtask();
            AnnotatedPluginDocument annotatedDocument = annotatedDocuments[i];
            PluginDocument pluginDoc = annotatedDocument.getDocumentOrNull();
            if(DocumentType.isSequence(pluginDoc)) {
                String docName = "sequence" + nameCount++;
                // Duplicate the sequence so it can be renamed without changing the original
                AnnotatedPluginDocument sequenceClone = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(annotatedDocument, false);
                sequenceClone.setName(docName);
                ciDocuments.add(sequenceClone);
                // For a plain sequence, the Entry keeps the original as pluginDocument and the
                // renamed clone as the sequence whose length is compared later.
                nameToDocuments.put(docName, new Entry(annotatedDocument, pluginDoc, (SequenceDocument)sequenceClone.getDocument(), -1));
            }
            else if(DocumentType.isAlignment(pluginDoc)) {
                String docName = "sequence" + nameCount++;
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDoc;
                if(!alignment.isContig()) {
                    allAlignmentsSelectedAreContigs = false;
                }
                ConsensusOptions consensusOptions;
                if(!parentOptions.isConsensusOnly()) {
                    // In full mode the consensus is built from fixed settings, ignoring the user's
                    // consensus options. The third argument is true only when the alignment has a
                    // reference sequence.
                    consensusOptions = new ConsensusOptions(false, true, alignment.getContigReferenceSequenceIndex() >= 0);
                    consensusOptions.e(true);
                }
                else {
                    consensusOptions = parentOptions.getConsensusOptions();
                }
                // A null consensus is treated as the user cancelling, not as an error.
                EditableSequenceDocument consensus = c.a(alignment, consensusOptions, child1);
                if(consensus == null) {
                    throw new DocumentOperationException.Canceled();
                }
                else {
                    if(parentOptions.isConsensusOnly()) {
                        // In consensus-only mode, gaps are stripped so the aligner receives plain
                        // residues.
                        consensus = (EditableSequenceDocument)SequenceExtractionUtilities.removeGaps(consensus);
                    }
                    else {
                        // Replace gaps in the consensus with N (nucleotides) or X (proteins) so the consensus stays contiguous
                        SequenceCharSequence gappedConsensus = consensus.getCharSequence();
                        // mergeGaps later requires the aligned consensus to have exactly one
                        // non-gap character for each residue of an alignment row. Dropping the gap
                        // columns here would break that count, so they are replaced instead. For
                        // example, A-CG becomes ANCG.
                        char replacementChar = (consensus instanceof NucleotideSequenceDocument) ? 'N' : 'X';
                        consensus.setSequenceAndAnnotations(SequenceCharSequence.valueOf(gappedConsensus.toString().replace('-', replacementChar)), consensus.getSequenceAnnotations());
                    }
                }

                AnnotatedPluginDocument consensusAnnotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(consensus);
                consensusAnnotatedDocument.setName(docName);
                ciDocuments.add(consensusAnnotatedDocument);
                // The consensus, not the alignment, is stored as the aligned sequence, so the
                // trimming check compares the aligned row against the consensus length.
                nameToDocuments.put(docName, new Entry(annotatedDocument, pluginDoc, consensus, -1));
            }
            else {
                // Any other document reaching this branch is taken to be a sequence list.
                assert DocumentType.isSequenceList(pluginDoc);
                List<SequenceDocument> sqList = b.a((SequenceListDocument)pluginDoc, alphabet);
                // Each list member gets its own name and Entry, and seqIndex is kept as the
                // listIndex for its ReferencedSequence.
                for(int seqIndex = 0; seqIndex < sqList.size(); seqIndex++) {
                    SequenceDocument sequenceDocument = sqList.get(seqIndex);

                    if (!com.nordedex.geneious.common.privateapi.a.a(sequenceDocument)) {
                        sequenceDocument = y.a(sequenceDocument);
                    }
                    AnnotatedPluginDocument sequenceClone = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                    String docName = "sequence" + nameCount++;
                    sequenceClone.setName(docName);
                    ciDocuments.add(sequenceClone);
                    // Here pluginDocument is the list member itself, not the list, and the third
                    // branch of the second pass extracts from it.
                    nameToDocuments.put(docName, new Entry(annotatedDocument, sequenceDocument, (SequenceDocument)sequenceClone.getDocument(), seqIndex));
                }
            }
        }
        // Checked after every consensus exists, because only then are all document classes known.
        checkNotMixed(ciDocuments);
        child.beginSubtask("Aligning consensus sequences");
        DocumentOperation selectedOperation = parentOptions.getSelectedOperation();
        Options selectedOptions = parentOptions.getSelectedOptions();
        // Every named sequence goes to the chosen aligner in one call with its own options,
        // sharing the middle progress subtask.
        List<AnnotatedPluginDocument> results = selectedOperation.performOperation(ciDocuments.toArray(new AnnotatedPluginDocument[ciDocuments.size()]), child, selectedOptions);
        // Cancellation returns null rather than throwing, while a null result that is not
        // cancelled is an error.
        if (progressListener.isCanceled()) {
            return null;
        } else if (results == null) {
            throw new DocumentOperationException(selectedOperation.getActionOptions().getName() + " of consensus sequences failed");
        }
        // Only the first result document is used; its rows carry the names given in the first
        // pass.
        SequenceAlignmentDocument consensusAlignment = (SequenceAlignmentDocument) results.get(0).getDocument();   // This is an alignment based on the pseudo sequences

        child.beginSubtask("Adding all sequences");

        // Now create the consensus alignment
        List<SequenceDocument> resultSequences = new ArrayList<SequenceDocument>();
        List<SequenceAlignmentDocument.ReferencedSequence> resultReferenceSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        List<SequenceCharSequence> resultAlignedSequences = new ArrayList<SequenceCharSequence>();
        // Set once any aligned row covers less than its source. It later drops all reference
        // sequences.
        boolean trimmed = false;

        if(documentStorage.a()) {
            throw new DocumentOperationException("One or more documents were modified while the consensus alignment was in progress.");
        }

        // The output rows follow the order of the aligner's rows, not the selection order.
        for (SequenceDocument sequence : consensusAlignment.getSequences()) {
            String alignedSequence = sequence.getSequenceString();
            String unalignedSequence = SequenceUtilities.removeGaps(alignedSequence).toString();
            String docName = sequence.getName();
            Entry entry = nameToDocuments.get(docName);
            boolean sequenceIsReversed = false;
            // An unknown row name is retried as the name
            // SequenceExtractionUtilities.getReversedSequenceName derives from it. A match means
            // the aligner reverse-complemented that sequence.
            if(entry == null) {
                String  name2 = SequenceExtractionUtilities.getReversedSequenceName(docName);
                entry = nameToDocuments.get(name2);
                if(entry == null) {
                    throw new RuntimeException("Can't find name " + docName);
                }
                docName = name2;
                sequenceIsReversed = true;
            }

            AnnotatedPluginDocument unalignedDoc = entry.document;
            SequenceDocument unalignedSequenceDoc = entry.sequenceDocument;
            if(unalignedSequenceDoc == null) {
                throw new RuntimeException("Can't find unaligned name " + docName);
            }

            PluginDocument pluginDoc = unalignedDoc.getDocument();
            // The aligner may have trimmed a sequence, which shows as fewer ungapped residues than
            // its source. For example, a source of length 100 aligned as 80 residues counts as
            // trimmed.
            boolean includeOnlyPartOfSequence = unalignedSequenceDoc.getSequenceLength() > unalignedSequence.length();
            List<SequenceAnnotationInterval> intervals = null;
            if(includeOnlyPartOfSequence) {
                trimmed = true;
                int length = unalignedSequence.length();
                String consensusSequence = unalignedSequenceDoc.getSequenceString().toUpperCase();
                int start;
                if(sequenceIsReversed) {
                    // A reversed row holds the reverse complement of the source, so its reverse
                    // complement is searched for in the forward source.
                    String reverseComplement = SequenceUtilities.reverseComplement(unalignedSequence).toString();
                    start = consensusSequence.indexOf(reverseComplement);
                    if(start < 0) {
                        throw new RuntimeException("Should be able to findreverse " + reverseComplement + " in " + consensusSequence);
                    }
                }
                else {
                    start = consensusSequence.indexOf(unalignedSequence);
                    if(start < 0) {
                        throw new RuntimeException("Should be able to findforward " + unalignedSequence + " in " + consensusSequence);
                    }
                }
                // Intervals are 1-based and inclusive. A match at start 10 with length 80 gives
                // the interval 11 to 90.
                intervals = Collections.singletonList(new SequenceAnnotationInterval(start+1, start+1+length-1));
            }

            // The branch is chosen by the type of the originally selected document, not by the
            // type of what was aligned.
            if (DocumentType.isSequence(pluginDoc)) {

                resultAlignedSequences.add(SequenceCharSequence.valueOf(alignedSequence));
                resultSequences.add(extractIntervalsOrSelf(intervals, (SequenceDocument)pluginDoc));
                resultReferenceSequences.add(new SequenceAlignmentDocument.ReferencedSequence(unalignedDoc, -1));
            }
            else if (DocumentType.isAlignment(pluginDoc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDoc;
                // In consensus-only mode the consensus row itself becomes the result row, named
                // after its alignment with " (reversed)" appended when flipped.
                if(parentOptions.isConsensusOnly()) {
                    resultAlignedSequences.add(SequenceCharSequence.valueOf(alignedSequence));
                    SequenceDocument consensusSequence = SequenceExtractionUtilities.removeGaps(sequence);
                    ((DefaultSequenceDocument)consensusSequence).setName(unalignedDoc.getName() + (sequenceIsReversed ? " (reversed)" : "" ));
                    resultSequences.add(consensusSequence);
                    resultReferenceSequences.add(new SequenceAlignmentDocument.ReferencedSequence(unalignedDoc, -1));
                }
                else {
                    // In full mode each row of the source alignment is cut to the same interval
                    // and flipped when the consensus was flipped. It is then given the consensus's
                    // new gaps, so existing columns stay together.
                    for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                        SequenceDocument original = alignment.getSequence(i);
                        SequenceDocument copy = extractIntervalsOrSelf(intervals, original);
                        String resultSequenceString = copy.getSequenceString();
                        if(sequenceIsReversed) {
                            resultSequenceString = SequenceUtilities.reverseComplement(resultSequenceString).toString();
                        }
                        resultAlignedSequences.add(SequenceCharSequence.valueOf(mergeGaps(alignedSequence, resultSequenceString)));
                        // The stored sequence is ungapped, and its gapped layout is carried only
                        // by the matching entry in resultAlignedSequences.
                        resultSequences.add(SequenceExtractionUtilities.removeGaps(copy));
                        resultReferenceSequences.add(alignment.getReferencedSequence(i));
                    }
                }
            }
            else {
                // Sequence list members: the interval is cut from the list member, and the
                // reference points at the list document plus the member's index.
                resultAlignedSequences.add(SequenceCharSequence.valueOf(alignedSequence));
                resultSequences.add(extractIntervalsOrSelf(intervals, (SequenceDocument)entry.pluginDocument));
                resultReferenceSequences.add(new SequenceAlignmentDocument.ReferencedSequence(entry.document, entry.listIndex));
            }
        }
        SequenceDocument[] sequences = resultSequences.toArray(new SequenceDocument[resultSequences.size()]);
        SequenceCharSequence[] alignedSequences = resultAlignedSequences.toArray(new SequenceCharSequence[resultAlignedSequences.size()]);
        if(trimmed) {
            // Trimmed rows no longer match their referenced sources one to one, so references are
            // dropped for the whole alignment, not just for the trimmed rows.
            resultReferenceSequences = null;       // If we trimmed any sequences, we no longer have reference sequences
        }
        // The three lists were filled in step, so index i in each describes the same row.
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(sequences, resultReferenceSequences, alignedSequences, null, null, null, ProgressListener.EMPTY);
        // The result is marked as a contig only in full mode and only when no selected alignment
        // was a non-contig. A selection with no alignments cannot get this far.
        if(allAlignmentsSelectedAreContigs && !parentOptions.isConsensusOnly()) {
            alignmentDocument.setContig(true);
        }
        return DocumentUtilities.createAnnotatedPluginDocuments(alignmentDocument);
    }

    /**
     * Scans the classes of the aligned documents and treats anything that is not nucleotide as
     * protein. It stops early once both kinds are seen and throws if both occur.
     */
    private void checkNotMixed(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        boolean isNuc = false;
        boolean isProtein = false;
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends PluginDocument> docClass = document.getDocumentClass();
            if(NucleotideSequenceDocument.class.isAssignableFrom(docClass)) {
                isNuc = true;
                if(isProtein) {
                    break;
                }
            }
            else {
                assert AminoAcidSequenceDocument.class.isAssignableFrom(docClass);
                isProtein = true;
                if(isNuc) {
                    break;
                }
            }
        }
        if(isNuc && isProtein) {
            throw new DocumentOperationException("Consensus sequences are a mixture of nucleotide and protein documents");
        }
    }

    /**
     * Returns the alphabet of the first row of the first alignment in selection order. It is also
     * called by the ConsensusAlignmentOptions constructor to build sample documents.
     */
    static SequenceDocument.Alphabet findAlphabet(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        for (AnnotatedPluginDocument current : annotatedDocuments) {
            if(DocumentType.isAlignment(current)) {
                return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)current.getDocument()).getSequence(0));
            }
        }
        throw new DocumentOperationException("There must be at least one alignment");
    }

    /**
     * With null intervals, the given sequence is returned unchanged. Otherwise a new sequence
     * holding only those intervals is returned under the original name.
     */
    private static SequenceDocument extractIntervalsOrSelf(List<SequenceAnnotationInterval> intervals, SequenceDocument sequence) {
        if(intervals != null) {
            DefaultSequenceDocument returnSequence = SequenceExtractionUtilities.extractIntervals(sequence, null, null, 0, false, intervals, true, false);
            returnSequence.setName(sequence.getName());
            sequence = returnSequence;
        }
        return sequence;
    }

    /**
     * Copies each gap of alignedReference and fills every non-gap position with the next character
     * of unAlignedPart, which may carry gaps of its own. For example, AC--GT with a-gt gives
     * a---gt. The non-gap count of alignedReference must equal the length of unAlignedPart.
     */
    private static String mergeGaps(String alignedReference, String unAlignedPart) throws DocumentOperationException {
        int nonGaps = alignedReference.length() - CharSequenceUtilities.count('-', alignedReference);
        if(nonGaps != unAlignedPart.length()) {
            throw new IllegalStateException("Expected " + nonGaps + "==" + unAlignedPart.length());
        }
        StringBuilder result = new StringBuilder();
        int unAlignedPosition = 0;
        try {
            for(int i = 0; i < alignedReference.length(); i++) {
                char residue = alignedReference.charAt(i);
                if(residue == '-') {
                    result.append(residue);
                }
                else {
                    result.append(unAlignedPart.charAt(unAlignedPosition++));
                }
            }
            if(unAlignedPosition != unAlignedPart.length()) {
                throw new IllegalStateException("Expected " + unAlignedPosition + "==" + unAlignedPart.length());
            }
            return result.toString();
        }
        catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }
}
