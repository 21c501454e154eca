package com.nordedex.geneious.publicapi.plugin;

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
}
