package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * A sequence alignment method provided by a plugin. The program wraps it in document operations (one
 * per supported alphabet) that take care of collecting the input sequences and building the alignment
 * document; the method itself only aligns residues.
 */
public abstract class AlignmentOperation {

    /**
     * @return the name of the method, e.g. shown as "name Alignment" in menus
     */
    public abstract String getName();

    /**
     * @return a description shown as the menu tooltip, or null
     */
    public String getDescription() {
        return null;
    }

    /**
     * @return help text, or null
     */
    public String getHelp() {
        return null;
    }

    /**
     * @return icons for the menu item, or null
     */
    public Icons getIcons() {
        return null;
    }

    /**
     * @return the prefix of the unique ids of the operations built from this one. The default is the name.
     */
    public String getUniqueIdPrefix() {
        return getName();
    }

    /**
     * @return the sort position among the alignment methods; larger values sort later
     */
    public abstract double getTabPosition();

    public boolean isProOnly() {
        return false;
    }

    public boolean canRunOnLocalGeneious() {
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * @param alphabet nucleotide or protein
     * @return true if this method can align sequences of that alphabet
     */
    public abstract boolean supportsAlphabet(SequenceDocument.Alphabet alphabet);

    /**
     * @param inputProperties describes the input to be aligned
     * @return the options for aligning that input. The default has no options.
     */
    public Options getOptions(InputProperties inputProperties) throws DocumentOperationException {
        return new Options(getClass());
    }

    /**
     * @param alphabet the alphabet of the sequences
     * @return the residues (and gap) this method accepts, or null (the default) for no restriction
     */
    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        return null;
    }

    /**
     * Aligns the sequences.
     *
     * @param alphabet the alphabet of the sequences
     * @param sequences the sequences, with any unsupported characters already filtered out
     * @param options the options from {@link #getOptions(InputProperties)}
     * @param progressListener reports progress
     * @return the aligned sequences, one per input sequence
     */
    public abstract List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * @return the score of the aligned sequences, or null (the default) if this method gives no score
     */
    public Double getScore(List<CharSequence> alignedSequences, Options options) {
        return null;
    }

    /**
     * @return true if the options refine an existing alignment. The default is false.
     */
    public boolean isRefine(Options options) {
        return false;
    }

    /**
     * @return true if {@link #align} returns the sequences in the order they were given. The default is
     * false, so the program matches the results to the input itself.
     */
    public boolean preserveSequenceOrder(Options options) {
        return false;
    }

    /**
     * What is known about the input of an alignment when its options are created.
     */
    public static final class InputProperties {
        private final OperationLocationOptions locationOptions;
        private final SequenceDocument.Alphabet alphabet;
        private final boolean pairwise;
        private final boolean singleAlignment;

        /**
         * @param locationOptions where the operation will run, or null
         * @param alphabet the alphabet of the sequences
         * @param pairwise true if exactly two distinct sequences are aligned
         * @param singleAlignment true if the input is one existing alignment
         */
        public InputProperties(OperationLocationOptions locationOptions, SequenceDocument.Alphabet alphabet, boolean pairwise, boolean singleAlignment) {
            this.locationOptions = locationOptions;
            this.alphabet = alphabet;
            this.pairwise = pairwise;
            this.singleAlignment = singleAlignment;
        }

        public OperationLocationOptions getLocationOptions() {
            return locationOptions;
        }

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        public boolean isPairwise() {
            return pairwise;
        }

        public boolean isSingleAlignment() {
            return singleAlignment;
        }
    }
}
