/*
 * Builds a paired-read list that holds every read named in the selected alignments together with
 * its mate, even when the mate was absent from the alignments. First it gathers the names of all
 * aligned sequences into a set, with any " (reversed)" suffix stripped. Then it walks the one
 * selected sequence list, which must support pairing. Each matching read is copied with its mate
 * into an on-disk list, or alone when it has no mate. Names leave the set as they are consumed, so
 * each read is copied at most once.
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

public class PairedReadFetcher extends DocumentOperation {

    public static final String description = "Given one or more contigs and the source paired reads file they came from, produces a list of each read from the contigs along with its mate (even if it was not present in the contigs)";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Get paired reads from contig(s) (dev only)", description).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more alignments together with exactly one sequence list.
        DocumentSelectionSignature.DocumentSelectionSignatureAtom atom1 =
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom atom2 =
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceListDocument.class, 1, 1);
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{atom1, atom2})};
    }

    private static String stripReversedSuffix(String name) {
        // For example, "read7 (reversed)" becomes "read7", so reversed copies match their source
        // reads by name.
        if (name.endsWith(" (reversed)")) return name.substring(0, name.length() - " (reversed)".length());
        else return name;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        SequenceListDocument doc = null;
        // One progress subtask per selected document, plus one for building the output list.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1 + annotatedPluginDocuments.length);
        Set<String> namesToGet = new HashSet<String>();
        for (AnnotatedPluginDocument apd : annotatedPluginDocuments) {
            PluginDocument pluginDocument = apd.getDocument();
            if (pluginDocument instanceof SequenceListDocument) doc = (SequenceListDocument)pluginDocument;
            else {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
                List<SequenceDocument> sequences = alignment.getSequences();
                for (int i=0; i < sequences.size(); i++) {
                    // A true return from setProgress is treated as cancellation.
                    if (progress.setProgress(i, sequences.size())) throw new DocumentOperationException.Canceled();
                    namesToGet.add(stripReversedSuffix(sequences.get(i).getName()));
                }
                progress.beginNextSubtask();
            }
        }
        // Without a sequence list among the inputs there is nothing to fetch from.
        if (doc == null) throw new IllegalArgumentException();
        List<NucleotideSequenceDocument> sequences = doc.getNucleotideSequences();
        // Pair links come from PairedReads, so an unpaired list is rejected.
        if (!(doc instanceof PairedReads)) throw new DocumentOperationException("no paired reads in sequence list");
        PairedReads paired = (PairedReads)doc;
        SequenceListOnDisk.Builder b = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for (int i = 0; i < sequences.size(); i++) {
            if (progress.setProgress(i, sequences.size())) throw new DocumentOperationException.Canceled();
            NucleotideSequenceDocument sequence = sequences.get(i);
            if (namesToGet.contains(stripReversedSuffix(sequence.getName()))) {
                // Removing the name stops a later read with the same stripped name from being
                // copied again.
                namesToGet.remove(stripReversedSuffix(sequence.getName()));

                // A negative mate index means the read has no mate, and it is added on its own.
                int mateIndex = paired.getMateIndex(i);
                if (mateIndex >= 0) {
                    NucleotideSequenceDocument mate = sequences.get(mateIndex);
                    // The mate's name is removed as well, so when the loop reaches the mate it is
                    // not added a second time.
                    namesToGet.remove(stripReversedSuffix(mate.getName()));
                    // Each side keeps its own expected mate distance from the source list.
                    b.addSequenceWithMate(sequence, mate, paired.getMateExpectedDistance(i), paired.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
                }
                else b.addSequence(sequence, ProgressListener.EMPTY);
            }
        }
        progress.beginNextSubtask();
        // The output list is built in the final progress subtask, and cancellation is checked
        // after it.
        DefaultSequenceListDocument readList = b.toSequenceListDocument(progress);
        if (progress.isCanceled()) throw new DocumentOperationException.Canceled();
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(readList));
    }
}
