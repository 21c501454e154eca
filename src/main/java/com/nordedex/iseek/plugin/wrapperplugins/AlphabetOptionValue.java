package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A choice of the sequence types (alphabets) something is available for: both, nucleotide only or
 * protein only. Both is represented by a null alphabet list.
 */
class AlphabetOptionValue extends Options.OptionValue {
    static final AlphabetOptionValue ALL_ALPHABETS = new AlphabetOptionValue("all", "Nucleotide and Protein", null);
    static final AlphabetOptionValue NUCLEOTIDE_ONLY = new AlphabetOptionValue("nucleotide", "Nucleotide only",
            Collections.singletonList(SequenceDocument.Alphabet.NUCLEOTIDE));
    static final AlphabetOptionValue PROTEIN_ONLY = new AlphabetOptionValue("protein", "Protein only",
            Collections.singletonList(SequenceDocument.Alphabet.PROTEIN));
    static final List<AlphabetOptionValue> VALUES = Arrays.asList(ALL_ALPHABETS, NUCLEOTIDE_ONLY, PROTEIN_ONLY);

    private final List<SequenceDocument.Alphabet> alphabets;

    private AlphabetOptionValue(String name, String label, List<SequenceDocument.Alphabet> alphabets) {
        super(name, label);
        this.alphabets = alphabets;
    }

    /**
     * @return the alphabets of this choice, or null for all of them
     */
    List<SequenceDocument.Alphabet> getAlphabets() {
        return alphabets;
    }

    /**
     * @param alphabets the alphabets, or null for all
     * @return the choice matching the alphabets; all when they hold both or neither
     */
    static AlphabetOptionValue fromAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        if (alphabets == null) {
            return ALL_ALPHABETS;
        }
        boolean nucleotide = alphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE);
        boolean protein = alphabets.contains(SequenceDocument.Alphabet.PROTEIN);
        if (nucleotide && !protein) {
            return NUCLEOTIDE_ONLY;
        }
        if (protein && !nucleotide) {
            return PROTEIN_ONLY;
        }
        return ALL_ALPHABETS;
    }

    /**
     * Adds a choice of the alphabets to options.
     */
    static Options.ComboBoxOption<AlphabetOptionValue> createOption(String label, Options options, AlphabetOptionValue defaultValue) {
        return options.addComboBoxOption("alphabets", label, VALUES, defaultValue);
    }
}
