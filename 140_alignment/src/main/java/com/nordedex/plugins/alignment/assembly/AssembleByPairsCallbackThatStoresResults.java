/*
 * Buffers the results of an assembly done by pairs and replays them to an
 * AssemblyOperationCallback when asked. Contig callbacks check the contig against the target
 * callback's options. They compute a consensus when the shared task asks for one, then store the
 * contig and its holder side by side. Read callbacks only append to lists. Nothing reaches the
 * target until forwardStoredResults is called, which replays contigs first, then unused reads,
 * used reads and unused read lists.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.Read;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
* Stores all contigs, used reads and unused reads produced while assembling by pairs, and forwards them to another
* callback when {@link #forwardStoredResults()} is called.
*/
class AssembleByPairsCallbackThatStoresResults extends Assembler.Callback {
    /**
     * contigs and consensusHolders are parallel lists: index i of one pairs with index i of the
     * other, because addContigOrScaffoldDocument appends to both at its end.
     */
    private final List<SequenceAlignmentDocument> contigs = new ArrayList<SequenceAlignmentDocument>();
    private final List<ConsensusHolder> consensusHolders = new ArrayList<ConsensusHolder>();
    private final List<AssemblerInput.Read> usedReads = new ArrayList<AssemblerInput.Read>();
    private final List<AssemblerInput.Read> unusedReads = new ArrayList<AssemblerInput.Read>();
    private final List<SequenceListDocument> unusedReadLists = new ArrayList<SequenceListDocument>();

    /**
     * Target that receives everything stored here; its shared task data and options are also used
     * when contigs are validated and their consensus is computed.
     */
    private final AssemblyOperationCallback callback;

    public AssembleByPairsCallbackThatStoresResults(AssemblyOperationCallback callbackToForwardTo) {
        callback = callbackToForwardTo;
    }

    /**
     * Replays each stored contig flagged as the only de novo contig and not a scaffold, using
     * empty progress listeners. The lists are never cleared, so a second call replays everything
     * again.
     */
    @SuppressWarnings({"ForLoopReplaceableByForEach"})
    public void forwardStoredResults() throws DocumentOperationException {
        for (int i = 0; i < contigs.size(); i++) {
            SequenceAlignmentDocument contig = contigs.get(i);
            ConsensusHolder consensusHolder = consensusHolders.get(i);
            callback.addResultDocument(contig, consensusHolder, true, false, ProgressListener.EMPTY);
        }

        for (Read unusedRead : unusedReads) {
            callback.addUnusedRead(unusedRead, ProgressListener.EMPTY);
        }

        for (Read usedRead : usedReads) {
            callback.addUsedRead(usedRead, ProgressListener.EMPTY);
        }

        for (SequenceListDocument list : unusedReadLists) {
            callback.addUnusedReads(list, ProgressListener.EMPTY);
        }
    }

    /**
     * Both checks run before validation and before the lists change, so a rejected contig leaves
     * the lists empty of it and still parallel.
     */
    public void addContigOrScaffoldDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, boolean isScaffoldRatherThanContig, ProgressListener progressListener) throws DocumentOperationException {
        if (!isThisTheOnlyContigGeneratedByDeNovoAssembly) {
            throw new IllegalStateException("Assembly by pairs expects exactly one contig per pair");
        }
        if (isScaffoldRatherThanContig) {
            throw new IllegalStateException("Scaffolds are not supported when assembling by pairs");
        }
        AssemblyOperationCallback.validateContigOutput(contig, contigConsensus, callback.sharedData.options, callback.assemblerInput.isGenerateContigs());
        ConsensusHolder consensusHolder = new ConsensusHolder(contigConsensus);
        // The consensus is computed here with an empty progress listener, so the target callback
        // later receives a holder whose consensus is already filled in.
        if (callback.sharedData.includeConsensus) {
            consensusHolder.computeConsensus(callback.sharedData, contig, ProgressListener.EMPTY);
        }
        contigs.add(contig);
        consensusHolders.add(consensusHolder);
    }

    public void addUsedRead(Read readBeingUsed, ProgressListener progress) {
        usedReads.add(readBeingUsed);
    }

    public void addUnusedRead(Read readNotUsed, ProgressListener progress) {
        unusedReads.add(readNotUsed);
    }

    /**
     * Plain documents have no slot in the stored results, so any call throws.
     */
    public void addDocument(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DocumentOperationException {
        throw new IllegalStateException("addDocument is not supported when assembling by pairs");
    }

    @Override
    public void addUnusedReads(SequenceListDocument unusedReads, ProgressListener progressListener) {
        unusedReadLists.add(unusedReads);
    }

    public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException {
        addContigOrScaffoldDocument(contig, contigConsensus, isThisTheOnlyContigGeneratedByDeNovoAssembly, false, progressListener);
    }
}
