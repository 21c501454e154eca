/*
 * Aligns a mixed selection of alignments, sequences and sequence lists in one alignment by
 * reducing each alignment to a consensus sequence. It hands those consensuses and the other
 * sequences to an aligner the user picks, then rebuilds one alignment of the original sequences
 * from the result. Each input sent to the aligner is renamed "sequenceN" and recorded in a
 * name-to-source map, and each aligned row is matched back to its source through that map,
 * including rows the aligner reverse-complemented. In full mode, applyGaps copies the gaps of each
 * aligned consensus into every member of its alignment. When the aligner trimmed an input,
 * extractRegion cuts every sequence from that source down to the surviving region.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.plugins.alignment.b;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ConsensusAlignmentOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Align", "Align any selection of sequences and/or alignments using the consensus sequence of each alignment", null, GeneiousActionOptions.Category.Alignment).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.43).setInPopupMenu(true);
    }

    public String getHelp() {
        return "Generates an alignment of all sequences in the selected alignments by using the consensus sequence of each alignment";
    }

    /**
     * Alignments must all be protein or all nucleotide: either two or more alignments, or
     * sequences mixed with alignments.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forProteinAlignments(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * b.a is run on the selection before the options are built. The ConsensusAlignmentOptions
     * constructor throws if no alignment is selected or if no alignment operation accepts the test
     * list it builds.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        b.a(documents);
        return new ConsensusAlignmentOptions(documents);
    }

    /**
     * Records where each sequence sent to the aligner came from: the selected document, the plugin
     * document (for a list entry, the entry itself), the sequence actually aligned, and the
     * entry's list index, or -1 for anything that is not from a list.
     */
    private static class SequenceSource {
        private final AnnotatedPluginDocument document;
        private final PluginDocument pluginDocument;
        private final SequenceDocument sequenceDocument;
        private final int index;

        SequenceSource(final AnnotatedPluginDocument document, PluginDocument pluginDocument, final SequenceDocument sequenceDocument, final int index) {
            this.document = document;
            this.pluginDocument = pluginDocument;
            this.sequenceDocument = sequenceDocument;
            this.index = index;
        }
    }


    /**
     * Runs in three equally weighted progress phases: building consensuses, running the chosen
     * aligner, and assembling the final alignment. Returns null if the user cancels.
     */
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{1, 1, 1});
        progress.beginSubtask("Generating consensus sequences");
        ConsensusAlignmentOptions consensusAlignmentOptions = (ConsensusAlignmentOptions) options;
        // Only consensus-only mode uses the user's consensus settings. Full mode always builds a
        // fresh ConsensusOptions(false, true, false) and applies e(true) to it, so the dialog's
        // consensus settings have no effect there.
        ConsensusOptions consensusOptions = consensusAlignmentOptions.isConsensusOnly() ? consensusAlignmentOptions.getConsensusOptions() : new ConsensusOptions(false, true, false);
        if(!consensusAlignmentOptions.isConsensusOnly()) {
            consensusOptions.e(true);
        }

        // Gives every input a unique name ("sequence0", "sequence1", ...) that comes back from the
        // aligner and serves as the key into sourceDocuments.
        int sequenceCount = 0;

        // Throws unless at least one alignment is selected, so a selection made only of sequences
        // is rejected here.
        SequenceDocument.Alphabet alphabet = findAlphabet(documents);

        List<AnnotatedPluginDocument> consensusSequences = new ArrayList<AnnotatedPluginDocument>();
        Map<String, SequenceSource> sourceDocuments = new HashMap<String, SequenceSource>();
        // Stays true only if every selected alignment is a contig; sequences and lists never clear
        // it.
        boolean allContigs = true;
        CompositeProgressListener individualSequences = new CompositeProgressListener(progress, documents.length);
        for (int i = 0; i < documents.length; i++) {
            individualSequences.beginSubtask();
            AnnotatedPluginDocument document = documents[i];
            final PluginDocument pluginDocument = document.getDocumentOrNull();
            if (DocumentType.isSequence(pluginDocument)) {
                String name = "sequence" + sequenceCount++;
                // A duplicate is renamed and aligned, so the selected document keeps its own name.
                AnnotatedPluginDocument duplicate = DocumentUtilities.duplicateDocument(document, false);

                if(duplicate == null) {
                    throw new DocumentOperationException("Failed to load document during document duplication");
                }
                duplicate.setName(name);
                consensusSequences.add(duplicate);
                sourceDocuments.put(name, new SequenceSource(document, pluginDocument, (SequenceDocument)duplicate.getDocument(), -1));
            } else if (DocumentType.isAlignment(pluginDocument)) {
                String name = "sequence" + sequenceCount++;
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
                if (!alignment.isContig()) {
                    allContigs = false;
                }
                // c.a is given this document's own progress subtask.
                EditableSequenceDocument consensus = c.a(alignment, consensusOptions, individualSequences);
                // In consensus-only mode the gaps are stripped, so the aligner sees only residues.
                if(consensusAlignmentOptions.isConsensusOnly()) {
                    consensus = (EditableSequenceDocument)SequenceExtractionUtilities.removeGaps((SequenceDocument) consensus);
                }else {
                    //leaving the gaps in, but setting them to be N (X for proteins)
                    CharSequence charSequence = consensus.getCharSequence();
                    // In full mode the consensus keeps the alignment's width, so applyGaps can
                    // later pair each non-gap consensus character with one column of each member's
                    // gapped string. For example, "AC-GT" becomes "ACNGT".
                    int nCharCode = consensus instanceof NucleotideSequenceDocument ? 'N' : 'X';
                    consensus.setSequenceAndAnnotations(SequenceCharSequence.valueOf(charSequence.toString().replace('-', (char)nCharCode)), consensus.getSequenceAnnotations());
                }
                AnnotatedPluginDocument consensusDocument = DocumentUtilities.createAnnotatedPluginDocument(consensus);
                consensusDocument.setName(name);
                consensusSequences.add(consensusDocument);
                // The alignment itself is stored as pluginDocument; the consensus is what gets
                // aligned.
                sourceDocuments.put(name, new SequenceSource(document, pluginDocument, consensus, -1));
            } else {
                assert DocumentType.isSequenceList(pluginDocument);
                // Each list entry is aligned as its own sequence and keeps its index, so the
                // result can reference that entry inside the list.
                List<SequenceDocument> list = b.a((SequenceListDocument)pluginDocument, alphabet);
                for (int sequenceIndex = 0; sequenceIndex < list.size(); sequenceIndex++) {
                    SequenceDocument sequence = list.get(sequenceIndex);
                    AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    String name = "sequence" + sequenceCount++;
                    apd.setName(name);
                    consensusSequences.add(apd);
                    sourceDocuments.put(name, new SequenceSource(document, sequence, (SequenceDocument)apd.getDocument(), sequenceIndex));
                }
            }

        }
        // Fails with a count of the selected document types when fewer than two sequences were
        // produced.
        validateConsensusCount(documents, consensusSequences);

        progress.beginSubtask("Aligning consensus sequences");
        DocumentOperation op = consensusAlignmentOptions.getSelectedOperation();
        Options selectedOptions = consensusAlignmentOptions.getSelectedOptions();
        // Only the first returned document is used below, and it is cast to an alignment.
        List<AnnotatedPluginDocument> allResults = op.performOperation(consensusSequences.toArray(new AnnotatedPluginDocument[consensusSequences.size()]), progress, selectedOptions);

        // Cancellation is checked before the null check, so a canceled run returns null instead of
        // reporting a failure.
        if(progressListener.isCanceled()) {
            return null;
        }
        if (allResults == null) {
            throw new DocumentOperationException(op.getActionOptions().getName() + " of consensus sequences failed");
        }


        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)allResults.get(0).getDocument();

        progress.beginSubtask("Adding all sequences");
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        @SuppressWarnings({"unchecked"})
        List<SequenceAlignmentDocument.ReferencedSequence> sourceSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        List<String> alignedSequences = new ArrayList<String>();

        boolean anySequencesChanged = false;
        for (SequenceDocument sequenceDocument : alignment.getSequences()) {
            String gappedConsensus = sequenceDocument.getSequenceString();
            // The ungapped row is used to check whether the aligner trimmed this input and to
            // locate the remaining part in the submitted sequence.
            String consensus = SequenceUtilities.removeGaps(gappedConsensus).toString();


            String name = sequenceDocument.getName();
            SequenceSource sequenceSource = sourceDocuments.get(name);

            boolean reversed = false;
            // A name that is not in the map may belong to a row the aligner reverse-complemented
            // and renamed. Looking up the reversed form of the name recovers the original key and
            // marks the row as reversed.
            if (sequenceSource == null) {
                String reverseName = SequenceExtractionUtilities.getReversedSequenceName(name);
                sequenceSource = sourceDocuments.get(reverseName);
                if (sequenceSource == null) {
                    throw new RuntimeException("Can't find name " + name);
                }
                reversed = true;
                name = reverseName;
            }

            AnnotatedPluginDocument document = sequenceSource.document;
            SequenceDocument unalignedSequence = sequenceSource.sequenceDocument;
            if (unalignedSequence == null) {
                throw new RuntimeException("Can't find unaligned name " + name);
            }
            PluginDocument pluginDocument = document.getDocument();


            // The row is shorter than what was submitted, so the aligner trimmed it. The surviving
            // region is located in the uppercased original and turned into a 1-based inclusive
            // interval. For example, "CGT" found at index 4 gives the interval 5..7.
            boolean replaceRegion = unalignedSequence.getSequenceLength() > consensus.length();
            List<SequenceAnnotationInterval> intervals = null;
            if(replaceRegion) {
                anySequencesChanged = true;
                int consensusLength = consensus.length();
                String sequenceString = unalignedSequence.getSequenceString().toUpperCase();
                int begin;
                if(reversed) {
                    String rc = SequenceUtilities.reverseComplement(consensus).toString();
                    // The row is reverse-complemented, so its reverse complement appears in
                    // forward orientation in the original.
                    begin = sequenceString.indexOf(rc);
                    if(begin < 0) {
                        throw new RuntimeException("Should be able to findreverse " + rc + " in " + sequenceString);
                    }

                }else {
                    begin = sequenceString.indexOf(consensus);
                    if(begin < 0) {
                        throw new RuntimeException("Should be able to findforward " + consensus + " in " + sequenceString);
                    }
                }
                intervals = Collections.singletonList(new SequenceAnnotationInterval(begin + 1, begin + 1 + consensusLength - 1));
            }

            // pluginDocument is the selected document, not the duplicate, so the user's original
            // sequence is trimmed and placed in the result.
            if (DocumentType.isSequence(pluginDocument)) {
                alignedSequences.add(gappedConsensus);
                sequences.add(extractRegion(intervals, (SequenceDocument)pluginDocument));

                sourceSequences.add(new SequenceAlignmentDocument.ReferencedSequence(document, -1));
            } else if (DocumentType.isAlignment(pluginDocument)) {
                SequenceAlignmentDocument chosenAlignment = (SequenceAlignmentDocument)pluginDocument;
                // The row is the consensus itself with its gaps removed, named after the source
                // alignment with " (reversed)" added when needed. The cast relies on removeGaps
                // returning a DefaultSequenceDocument.
                if(consensusAlignmentOptions.isConsensusOnly()) {
                    alignedSequences.add(gappedConsensus);
                    SequenceDocument sequence = SequenceExtractionUtilities.removeGaps(sequenceDocument);
                    ((DefaultSequenceDocument)sequence).setName(document.getName() + (reversed ? " (reversed)" : ""));
                    sequences.add(sequence);
                    sourceSequences.add(new SequenceAlignmentDocument.ReferencedSequence(document, -1));
                } else {
                    // Every member of the source alignment is expanded into the result in place of
                    // the consensus row.
                    for (int i = 0; i < chosenAlignment.getNumberOfSequences(); i++) {
                        //transform into this frame
                        SequenceDocument sequence = extractRegion(intervals, chosenAlignment.getSequence(i));


                        String sequenceString = sequence.getSequenceString();
                        // A reversed consensus row means each member must be reverse-complemented
                        // too, so its columns line up with the row.
                        if(reversed) {
                            sequenceString = SequenceUtilities.reverseComplement(sequenceString).toString();
                        }

                        // The member's string still holds its own alignment gaps, so its length
                        // matches the non-gap consensus count. applyGaps only adds the aligner's
                        // new gaps, which keeps the existing gaps.
                        String s = applyGaps(gappedConsensus, sequenceString);
                        alignedSequences.add(s);
                        // The sequence is stored ungapped, while its gapped form goes to
                        // alignedSequences at the same index.
                        sequences.add(SequenceExtractionUtilities.removeGaps(sequence));



                        sourceSequences.add(chosenAlignment.getReferencedSequence(i));
                    }
                }

            } else {
                // A list entry is trimmed from its stored entry sequence and referenced by its
                // list document and index.
                alignedSequences.add(gappedConsensus);
                sequences.add(extractRegion(intervals, (SequenceDocument)sequenceSource.pluginDocument));
                sourceSequences.add(new SequenceAlignmentDocument.ReferencedSequence(sequenceSource.document, sequenceSource.index));
            }
        }

        SequenceDocument[] sequences1 = sequences.toArray(new SequenceDocument[sequences.size()]);
        String[] alignedSequenceStrings = alignedSequences.toArray(new String[alignedSequences.size()]);
        // Once any sequence was trimmed, rows no longer match whole source sequences, so the
        // references are dropped.
        if(anySequencesChanged) {
            sourceSequences = null;
        }
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(sequences1, sourceSequences, alignedSequenceStrings, null, null, null, ProgressListener.EMPTY);
        // The result is marked as a contig only in full mode and only when every selected
        // alignment was a contig.
        if(allContigs && !consensusAlignmentOptions.isConsensusOnly()) {
            result.setContig(true);
        }

        return DocumentUtilities.createAnnotatedPluginDocuments(result);
    }

    /**
     * When fewer than two sequences were produced, counts the selection by type for the error
     * message. A list is counted first, and a document that is both a sequence and an alignment
     * counts as "combined".
     */
    private void validateConsensusCount(AnnotatedPluginDocument[] documents, List<AnnotatedPluginDocument> consensusSequences) throws DocumentOperationException {
        if(consensusSequences.size() < 2) {
            int sequenceCount = 0;
            int alignmentCount = 0;
            int combinedCount = 0;
            int listCount = 0;
            for (AnnotatedPluginDocument temp : documents) {
                boolean sequence = DocumentType.isSequence(temp);
                boolean alignment = DocumentType.isAlignment(temp);
                if(DocumentType.isSequenceList(temp)) {
                    listCount++;
                }else if(sequence) {
                    if(alignment) {
                        combinedCount++;
                    }else {
                        sequenceCount++;
                    }
                }else if(alignment) {
                    alignmentCount++;
                }
            }
            throw new DocumentOperationException("" + consensusSequences.size() + "consensus sequences from sequences: " + sequenceCount + " alignments: " + alignmentCount + " combined: " + combinedCount + " list: " + listCount);
        }
    }

    /**
     * Returns the alphabet of the first sequence of the first selected alignment. The options
     * class calls it too, so both fail the same way when no alignment is selected.
     */
    static SequenceDocument.Alphabet findAlphabet(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : documents) {
            if (DocumentType.isAlignment(document)) {
                return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument) document.getDocument()).getSequence(0));
            }
        }
        throw new DocumentOperationException("There must be at least one alignment");
    }

    /**
     * Returns the sequence unchanged when intervals is null. Otherwise it extracts the interval
     * and restores the name, which the extracted copy does not keep.
     */
    private static SequenceDocument extractRegion(List<SequenceAnnotationInterval> intervals, SequenceDocument sequence) {
        if(intervals != null) {
            DefaultSequenceDocument document = SequenceExtractionUtilities.extractIntervals(sequence, null, null, 0, false, intervals, true, false);
            document.setName(sequence.getName());
            return document;
        }
        return sequence;
    }

    /**
     * Walks the gapped consensus, copying each '-' and taking the next sequence character for
     * every other position. For example, "A-C-G" with "xyz" gives "x-y-z". Throws if the sequence
     * length differs from the consensus's non-gap count.
     */
    private static String applyGaps(String consensus, String sequence) {
        String consensusWithoutGaps = consensus.replace("-", "");
        int expected = consensusWithoutGaps.length();
        if(expected != sequence.length()) {
            throw new IllegalStateException("Expected " + expected + "==" + sequence.length());
        }
        StringBuilder sb = new StringBuilder();
        int nongappedPosition = 0;
        for (int i = 0; i < consensus.length(); i++) {
            char c = consensus.charAt(i);
            if(c == '-') {
                sb.append(c);
            }else {
                sb.append(sequence.charAt(nongappedPosition++));
            }
        }
        if(nongappedPosition != sequence.length()) {
            throw new IllegalStateException("Expected " + nongappedPosition + "==" + sequence.length());
        }
        return sb.toString();
    }
}
