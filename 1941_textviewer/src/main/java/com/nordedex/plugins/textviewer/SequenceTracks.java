/*
 * Builds the per-residue formatters used to write one sequence: always a forward line, and for
 * nucleotide sequences also a translation line, plus a reverse line when reverse complement is on.
 * createTracks must run before the getters, which return null until then. The list it returns lets
 * the exporter feed each residue to every track in the order translation, forward, reverse.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class SequenceTracks {
    /**
     * Stays null for protein sequences.
     */
    private TranslatedLineFormatter translation;
    private NucleotideLineFormatter forwardTrack;
    private NucleotideLineFormatter reverseTrack;

    private final PatentFormatOptions options;
    private final SequenceDocument sequence;


    SequenceTracks(PatentFormatOptions options, SequenceDocument sequence) {
        this.options = options;
        this.sequence = sequence;

        this.forwardTrack = null;
        this.reverseTrack = null;
        this.translation = null;
    }

    public List<PositionListener> createTracks() {
        forwardTrack = new NucleotideLineFormatter(sequence, options, false);

        reverseTrack = options.isNucleotide() && options.isShowReverseComplement() ? new NucleotideLineFormatter(sequence, options, true) : null;

        if(options.isNucleotide()){
            // The translation is sized from the forward track's total length, and both nucleotide
            // tracks are linked back to it.
            translation = new TranslatedLineFormatter((NucleotideSequenceDocument)sequence, forwardTrack, forwardTrack.getTotalLength(), options);
            forwardTrack.setTranslationWriter(translation);
            if(reverseTrack != null) {
                reverseTrack.setTranslationWriter(translation);
            }
        }

        // Nulls are filtered out, so the list holds one track for a protein sequence and two or
        // three for a nucleotide sequence.
        return Stream.of(new PositionListener[]{translation, forwardTrack, reverseTrack}).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public TranslatedLineFormatter getTranslation() {
        return translation;
    }

    public NucleotideLineFormatter getForwardTrack() {
        return forwardTrack;
    }

    public NucleotideLineFormatter getReverseTrack() {
        return reverseTrack;
    }

    public boolean hasTranslation() {
        return translation != null;
    }

    public boolean hasReverseTrack() {
        return reverseTrack != null;
    }
}
