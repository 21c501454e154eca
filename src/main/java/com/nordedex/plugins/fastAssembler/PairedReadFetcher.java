/*
 * Collects the names of every read in the selected contigs, then scans one paired-read list and
 * copies each named read, together with its mate, into a new sequence list. The name set links the
 * two passes: the first pass fills it and the second empties it as matches are found, so each read
 * is copied at most once. Progress is split into one subtask per alignment, one for the scan and
 * one for building the result.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A development utility which extracts the reads of contigs together with their mates.
 */
@SuppressWarnings("unused")
public class PairedReadFetcher extends DocumentOperation{
    public static final String DESCRIPTION = "Given one or more contigs and the source paired reads file they came from, produces a list of each read from the contigs along with its mate (even if it was not present in the contigs)";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Get paired reads from contig(s) (dev only)", DESCRIPTION).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Needs at least one alignment and exactly one sequence list; performOperation relies on
        // this when it casts every other input to an alignment.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceListDocument.class, 1, 1)
        })};
    }

    /**
     * Reads shown reversed in a contig carry this suffix, but the same read in the source list may
     * not. Stripping it lets both sides match, e.g. "r7 (reversed)" becomes "r7".
     */
    private static String stripReversedSuffix(String s) {
        if(s.endsWith(" (reversed)")) {
            return s.substring(0, s.length()-" (reversed)".length());
        }
        return s;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        SequenceListDocument sequenceList = null;
        // The total is 1 + input count because the sequence list never starts a subtask of its
        // own. With k alignments there are k + 2 subtasks: one per alignment, then the scan, then
        // the build.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1 + annotatedDocuments.length);
        Set<String> namesOfWantedReads = new HashSet<String>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocument();
            if(document instanceof SequenceListDocument) {
                sequenceList = (SequenceListDocument) document;
            }
            else {
                // Any input that is not a sequence list is taken to be an alignment, as the
                // selection signature allows only these two kinds.
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
                List<SequenceDocument> sequences = alignment.getSequences();

                for (int i = 0; i < sequences.size(); i++) {
                    if (progress.setProgress(i, sequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    namesOfWantedReads.add(stripReversedSuffix(sequences.get(i).getName()));
                }
                progress.beginNextSubtask();
            }
        }
        // Input with no sequence list falls through to here.
        if (sequenceList == null)
            throw new IllegalArgumentException();
        List<NucleotideSequenceDocument> sequences = sequenceList.getNucleotideSequences();
        // Mate indexes and expected distances come only from PairedReads, so a plain list is
        // rejected.
        if(!(sequenceList instanceof PairedReads)) {
            throw new DocumentOperationException("no paired reads in sequence list");
        }
        PairedReads pairedReads = (PairedReads) sequenceList;

        SequenceListOnDisk.Builder subset = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for (int i = 0; i < sequences.size(); i++) {
            if (progress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            NucleotideSequenceDocument read = sequences.get(i);
            // Removing the read's name means a later duplicate name is skipped. Removing the
            // mate's name stops the mate from being added a second time, as a read of its own,
            // when the scan reaches its index.
            if(namesOfWantedReads.contains(stripReversedSuffix(read.getName()))) {
                namesOfWantedReads.remove(stripReversedSuffix(read.getName()));
                int mateIndex = pairedReads.getMateIndex(i);
                // A negative mate index means the read has no mate, so it is added alone.
                if (mateIndex >= 0) {
                    NucleotideSequenceDocument mate = sequences.get(mateIndex);
                    namesOfWantedReads.remove(stripReversedSuffix(mate.getName()));
                    // The expected distance is looked up from each side of the pair, once for the
                    // read's index and once for the mate's.
                    subset.addSequenceWithMate(read, mate, pairedReads.getMateExpectedDistance(i), pairedReads.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
                }
                else {
                    subset.addSequence(read, ProgressListener.EMPTY);
                }
            }
        }
        progress.beginNextSubtask();
        DefaultSequenceListDocument result = subset.toSequenceListDocument(progress);
        // Cancellation during the build is checked only here, so no result is returned once
        // cancelled.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(result));
    }
}
