/*
 * Aligns a selection of sequences, sequence lists and alignments by reducing each alignment to one
 * consensus sequence, aligning those consensus sequences with an alignment operation chosen in the
 * options, and then expanding every consensus row back into the member rows of its alignment.
 * performOperation gives each submitted sequence a unique name and keeps two maps from that name:
 * one to the selected document and one to the sequence actually submitted. After alignment, each
 * output row's name is looked up in these maps to find where it came from. applyGaps copies the
 * gaps of a consensus row onto its members, and extractSequence trims rows when the aligner kept
 * only part of a sequence.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.AlignmentUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Performs a consensus alignment, which means that the consensus is
 * generated for every alignment found in the selection, then the result is aligned,
 * then each aligned input sequence is translated back into the aligned consensus
 * so that the relationship between the consensus sequences can be translated back
 * to their component sequences.
 * <p/>
 * The source sequences can be aligned or raw.  Raw sequences are simply aligned.
 */
class ConsensusAlignmentOperation extends DocumentOperation {


    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Align", "Align any selection of sequences and/or alignments using the consensus sequence of each alignment",
                null, GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.49)
                .setInPopupMenu(true);
    }

    public String getHelp() {
        return "Generates an alignment of all sequences in the selected alignments by using the consensus sequence of each alignment";
    }

    /**
     * Protein and nucleotide selections are listed separately, so a selection matches only when it
     * holds one alphabet.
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
     * The check runs before the options are built because ConsensusAlignmentOptions calls
     * findAlphabet, which throws when the selection holds no alignment.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        AlignmentUtilities.throwExceptionIfNoNonCombinedAlignment(documents);
        return new ConsensusAlignmentOptions(documents);
    }

    /**
     * Runs in three equally weighted progress stages: consensus generation, alignment, and
     * rebuilding the full alignment. Returns one annotated alignment document, or null when the
     * user cancels during alignment.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 1.0, 1.0, 1.0);

        composite.beginSubtask("Generating consensus sequences");
        ConsensusAlignmentOptions cOptions = (ConsensusAlignmentOptions) options;

        // Maps each submitted name to the selected document it came from; all members of one
        // sequence list map to the same list document.
        Map<String, AnnotatedPluginDocument> alignmentToAnnotatedDocument = new HashMap<String, AnnotatedPluginDocument>();
        ConsensusOptions consensusOptions;

        // For full alignments the consensus uses fixed settings that ignore gaps. In
        // consensus-only mode the options are built from the selection and restorePreferences is
        // called, because those consensus rows appear in the result as they are.
        if (!cOptions.isConsensusOnly()) {
            consensusOptions = new ConsensusOptions(false, "consensusAligment",
                    false, false);
            consensusOptions.setIgnoreGaps(true);
        }
        else {
            consensusOptions = new ConsensusOptions(documents);
            consensusOptions.restorePreferences();
        }
        // One counter is shared by all three branches, so names are unique across the selection:
        // an alignment, then a sequence, then a two-member list give sequence0 to sequence3.
        int count = 0;

        Alphabet alphabet = findAlphabet(documents);


        List<AnnotatedPluginDocument> sequencesToAlign = new ArrayList<AnnotatedPluginDocument>();
        // Maps each name to the exact sequence submitted, which is later compared with its aligned
        // row to detect trimming.
        Map<String, SequenceDocument> alignmentToSequence = new HashMap<String, SequenceDocument>();

        boolean isContig = true;


        CompositeProgressListener gen = new CompositeProgressListener(composite, documents.length);
        for (int i = 0; i < documents.length; i++) {
            gen.beginSubtask();

            AnnotatedPluginDocument doc = documents[i];
            PluginDocument pd = doc.getDocumentOrNull();
            if (pd instanceof SequenceDocument) {
                String name = "sequence" + count++;
                alignmentToAnnotatedDocument.put(name, doc);
                // The new name is set on a duplicate rather than on the selected document; a null
                // duplicate means the document could not be loaded.
                AnnotatedPluginDocument oldDoc = DocumentUtilities.duplicateDocument(doc, false);
                if(oldDoc == null) {
                    throw new DocumentOperationException("Failed to load document during document duplication");
                }
                oldDoc.setName(name);
                sequencesToAlign.add(oldDoc);
                alignmentToSequence.put(name, (SequenceDocument) oldDoc.getDocument());
            } else if (pd instanceof SequenceAlignmentDocument) {
                String name = "sequence" + count++;
                alignmentToAnnotatedDocument.put(name, doc);
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) pd;
                if(!alignmentDocument.isContig()) {
                    isContig = false;
                }
                // The consensus stands in for the whole alignment in the submitted set; the cast
                // requires the generator to return a DefaultSequenceDocument.
                DefaultSequenceDocument consensus = (DefaultSequenceDocument) ConsensusGenerator.generateConsensus(alignmentDocument,
                        consensusOptions, gen);
                AlignmentUtilities.throwAllGapsExceptionIfNecessary(alignmentDocument);
                AnnotatedPluginDocument oldDoc = DocumentUtilities.createAnnotatedPluginDocument(consensus);
                oldDoc.setName(name);
                sequencesToAlign.add(oldDoc);

                alignmentToSequence.put(name, consensus);
            } else {
                // A document that is neither a sequence nor an alignment is handled as a sequence
                // list, and each member is submitted under its own name.
                assert pd instanceof SequenceListDocument;
                for (SequenceDocument sequence : AlignmentUtilities.getSequenceList((SequenceListDocument) pd, alphabet)) {
                    AnnotatedPluginDocument oldDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    String name = "sequence" + count++;
                    alignmentToAnnotatedDocument.put(name, doc);
                    oldDoc.setName(name);
                    sequencesToAlign.add(oldDoc);
                    alignmentToSequence.put(name, (SequenceDocument) oldDoc.getDocument());
                }
            }
        }

        composite.beginSubtask("Aligning consensus sequences");


        DocumentOperation alignmentOperation = cOptions.getAlignmentOperation();
        Options alignmentOptions = cOptions.getSequenceAlignmentOperationOptions();
        // The aligner receives only the renamed sequences and reports its progress into the second
        // stage.
        List<AnnotatedPluginDocument> resultDocs = alignmentOperation.performOperation(sequencesToAlign.toArray(new AnnotatedPluginDocument[sequencesToAlign.size()]), composite, alignmentOptions);
        // Cancellation is checked before the null check, so a cancelled run returns null instead
        // of raising an error.
        if (progressListener.isCanceled()) {
            return null;
        }
        if (resultDocs == null) {
            throw new DocumentOperationException(alignmentOperation.getActionOptions().getName() + " of consensus sequences failed");
        }

        // Only the first result document is used, and it must be an alignment.
        SequenceAlignmentDocument consensusAlignment = (SequenceAlignmentDocument) resultDocs.get(0).getDocument();

        composite.beginSubtask("Adding all sequences");

        // These three lists grow together, one entry per output row, and become the row sequences,
        // their gapped strings and their back-references.
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<String> alignedSequences = new ArrayList<String>();
        List<ReferencedSequence> referencedSequences = new ArrayList<ReferencedSequence>();
        boolean needToExtract = false;

        // Tracks which member of a sequence list the current row is. Rows from one list must
        // arrive one after another in list order, and a row from a different list starts again at
        // zero.
        SequenceListDocument lastSequenceList = null;
        int lastSequenceListIndex = 0;
        for (SequenceDocument seq : consensusAlignment.getSequences()) {
            String consensusWithGaps = seq.getSequenceString();
            String consensus = SequenceUtilities.removeGaps(consensusWithGaps).toString();
            String name = seq.getName();
            AnnotatedPluginDocument parentDoc = alignmentToAnnotatedDocument.get(name);
            boolean isReversed = false;
            // A name missing from the map is looked up again through getReversedSequenceName. A
            // match is treated as a row the aligner reverse-complemented, and the original name is
            // used from then on.
            if (parentDoc == null) {
                String reversedName = SequenceExtractionUtilities.getReversedSequenceName(name);
                parentDoc = alignmentToAnnotatedDocument.get(reversedName);
                if (parentDoc == null) {
                    throw new RuntimeException("Can't find name " + name);
                }
                isReversed = true;
                name = reversedName;
            }
            SequenceDocument unalignedSequence = alignmentToSequence.get(name);
            if (unalignedSequence == null) {
                throw new RuntimeException("Can't find unaligned name " + name);
            }
            PluginDocument document = parentDoc.getDocument();
            // A submitted sequence longer than its ungapped aligned row means only part of it was
            // kept. For example, with submitted TTACGAA and ungapped row ACG, indexOf gives 2, so
            // the interval runs from 3 to 5 in one-based inclusive positions.
            boolean isConsensus = unalignedSequence.getSequenceLength() > consensus.length();
            List<SequenceAnnotationInterval> intervals = null;
            if (isConsensus) {
                needToExtract = true;
                int consensusLength = consensus.length();
                String unalignedRef = unalignedSequence.getSequenceString().toUpperCase();
                int start;
                // A reversed row is searched for as its reverse complement, because the submitted
                // sequence keeps its original orientation.
                if (isReversed) {
                    String reverseComplement = SequenceUtilities.reverseComplement(consensus).toString();
                    start = unalignedRef.indexOf(reverseComplement);
                    if (start < 0) {
                        throw new RuntimeException("Should be able to find" + "reverse " + reverseComplement + " in " + unalignedRef);
                    }
                } else {
                    start = unalignedRef.indexOf(consensus);
                    if (start < 0) {
                        throw new RuntimeException("Should be able to find" + "forward " + consensus + " in " + unalignedRef);
                    }
                }
                intervals = Collections.singletonList(new SequenceAnnotationInterval(start + 1, start + 1 + consensusLength - 1));
            }

            // For a selected single sequence, the aligned row is used as it is, the sequence is
            // trimmed if needed, and -1 is passed as the reference index.
            if (document instanceof SequenceDocument) {
                alignedSequences.add(consensusWithGaps);
                sequences.add(extractSequence(intervals, (SequenceDocument) document));
                referencedSequences.add(new ReferencedSequence(parentDoc, -1));
                lastSequenceList = null;
            } else if (document instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
                // Consensus-only mode keeps one row per alignment: the consensus without gaps,
                // named after the alignment and marked when it was reversed.
                if (cOptions.isConsensusOnly()) {
                    alignedSequences.add(consensusWithGaps);
                    SequenceDocument duplicate = SequenceExtractionUtilities.removeGaps(seq);
                    ((DefaultSequenceDocument) duplicate).setName(parentDoc.getName() + (isReversed ? " (reversed)" : ""));
                    sequences.add(duplicate);
                    referencedSequences.add(new ReferencedSequence(parentDoc, -1));
                } else {
                    // Full mode expands the consensus into every member. Each member is trimmed to
                    // the same interval, reverse-complemented when the consensus was, and spread
                    // over the consensus row by applyGaps. The member's own gap characters are
                    // placed like residues, so its columns stay lined up with the other members.
                    for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                        SequenceDocument item = alignmentDocument.getSequence(i);
                        SequenceDocument subSequence = extractSequence(intervals, item);
                        String subSequenceString = subSequence.getSequenceString();
                        if (isReversed) {
                            subSequenceString = SequenceUtilities.reverseComplement(subSequenceString).toString();
                        }
                        String alignedString = applyGaps(consensusWithGaps, subSequenceString);
                        alignedSequences.add(alignedString);
                        sequences.add(SequenceExtractionUtilities.removeGaps(subSequence));
                        referencedSequences.add(alignmentDocument.getReferencedSequence(i));
                    }
                }
            } else {
                // For a list member, the list is read again in the selection's alphabet and the
                // member is picked by the running index, which also serves as its reference index.
                alignedSequences.add(consensusWithGaps);
                SequenceListDocument sequenceListDocument = (SequenceListDocument) document;
                if (lastSequenceList == sequenceListDocument) {
                    lastSequenceListIndex++;
                } else {
                    lastSequenceListIndex = 0;
                }
                sequences.add(extractSequence(intervals, AlignmentUtilities.getSequenceList(sequenceListDocument, alphabet).get(lastSequenceListIndex)));
                referencedSequences.add(new ReferencedSequence(parentDoc, lastSequenceListIndex));
                lastSequenceList = sequenceListDocument;
            }
        }

        String[] sequencesArray = alignedSequences.toArray(new String[alignedSequences.size()]);
        SequenceDocument[] sequenceDocuments = sequences.toArray(new SequenceDocument[sequences.size()]);
        // References are passed only when no row was trimmed; otherwise null is passed, so no row
        // points back to a longer source sequence.
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(sequenceDocuments, needToExtract ? null : referencedSequences, sequencesArray, null, null, null, ProgressListener.EMPTY);
        // The result is marked as a contig only in full mode, and only when every selected
        // alignment was one.
        if(isContig && !cOptions.isConsensusOnly()) {
            alignmentDocument.setContig(true);
        }
        return DocumentUtilities.createAnnotatedPluginDocuments(alignmentDocument);
    }

    /**
     * Returns the alphabet of the first sequence of the first alignment found; sequences and lists
     * are skipped. Throws when the selection holds no alignment.
     */
    static Alphabet findAlphabet(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : documents) {
            if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument) document.getDocument()).getSequence(0));
            }
        }
        throw new DocumentOperationException("There must be at least one alignment");
    }

    /**
     * Returns the input unchanged when intervals is null; otherwise returns the extracted part,
     * with the input's name set on it.
     */
    private static SequenceDocument extractSequence(List<SequenceAnnotationInterval> intervals, SequenceDocument alignedSequence) {
        SequenceDocument sequence = alignedSequence;
        if (intervals != null) {
            DefaultSequenceDocument seq;
            seq = SequenceExtractionUtilities.extractIntervals(sequence, null, null, 0, false, intervals, true, false);
            seq.setName(sequence.getName());
            sequence = seq;
        }
        return sequence;
    }

    /**
     * Every non-gap position of alignedString takes the next character of seq, and every '-' is
     * kept. Both checks require seq to be as long as the non-gap count of alignedString. For
     * example, alignedString A--CGT with seq A-GT gives A---GT.
     */
    private static String applyGaps(String alignedString, String seq) {
        int length = alignedString.replace("-", "").length();
        if (length != seq.length()) {
            throw new IllegalStateException("Expected " + length + "==" + seq.length());
        }
        StringBuilder builder = new StringBuilder();
        int seqIndex = 0;
        for (int i = 0; i < alignedString.length(); i++) {
            char c = alignedString.charAt(i);
            if (c == '-') {
                builder.append(c);
            } else {
                builder.append(seq.charAt(seqIndex++));
            }
        }
        if (seqIndex != seq.length()) {
            throw new IllegalStateException("Expected " + seqIndex + "==" + seq.length());
        }
        return builder.toString();
    }
}
