package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import jebl.util.ProgressListener;

/**
 * A sequence assembler provided by a plugin, run through the program's de novo assembly or
 * map-to-reference operations.
 */
public abstract class Assembler {

    /**
     * @return an id unique among all assemblers
     */
    public abstract String getUniqueId();

    /**
     * @return whether the assembler maps to reference sequences, and to how many
     */
    public abstract ReferenceSequenceSupport getReferenceSequenceSupport();

    /**
     * How an assembler uses reference sequences.
     */
    public enum ReferenceSequenceSupport {
        /** De novo assembly only. */
        NoReferenceSequence,
        /** Maps to one reference sequence. */
        SingleReferenceSequence,
        /** Maps to any number of reference sequences. */
        MultipleReferenceSequences
    }

    /**
     * @return the assembler's name as shown to the user
     */
    public abstract String getName();

    /**
     * @param locationOptions where the assembly will run; may be null
     * @param inputProperties properties of the reads and reference sequences to be assembled
     * @return the options the user sets for this assembler
     */
    public abstract Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException;

    /**
     * What an assembler gives back for each contig.
     */
    public enum ContigOutputSupport {
        /** Contig alignments of the reads, without separate consensus sequences. */
        ContigsOnly,
        /** Consensus sequences only, without the reads aligned to them. */
        ConsensusOnly
    }

    /**
     * @return what this assembler gives back for each contig
     */
    public abstract ContigOutputSupport getContigOutputSupport();

    /**
     * @return whether this assembler reports the reads it did not assemble
     */
    public abstract boolean providesUnusedReads();

    /**
     * Assembles the reads of the input and passes the results to the callback.
     *
     * @param options the options from {@link #getOptions}
     */
    public abstract void assemble(Options options, AssemblerInput input, ProgressListener progressListener, Callback callback) throws DocumentOperationException;

    /**
     * @return whether this assembler may run on a server rather than this computer
     */
    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * Receives the results of an assembly as the assembler produces them.
     */
    public abstract static class Callback {

        /**
         * @param contig          a contig alignment; null if the assembler gives consensus sequences only
         * @param contigConsensus the consensus of the contig; null to have it calculated from the contig
         * @param isThisTheOnlyContigGeneratedByDeNovoAssembly whether this is the only contig of a de novo assembly
         */
        public abstract void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus,
                                               boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException;

        /**
         * Reports a read (with its mate, if any) that was not assembled.
         */
        public abstract void addUnusedRead(AssemblerInput.Read readNotUsed, ProgressListener progressListener) throws DocumentOperationException;

        /**
         * Reports a list of reads that were not assembled.
         */
        public abstract void addUnusedReads(SequenceListDocument unusedReads, ProgressListener progressListener) throws DocumentOperationException;

        /**
         * Adds text (an html fragment) to the report of the assembly.
         */
        public abstract void addAssemblyReportText(String textAsHtmlFragment);
    }
}
