/*
 * Pairs a sequence type with the query type that a search uses for it. The option's name and label
 * are both the sequence type's name. Two shared instances are defined, for nucleotide and amino
 * acid.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 *  an option value for choosing the type (nucleotide or amino acid) of sequence to search with
 */
public class SequenceTypeOptionValue extends Options.OptionValue {
    private final SequenceType sequenceType;
    private final DatabaseService.SequenceSearchQueryType queryType;

    SequenceTypeOptionValue(SequenceType sequenceType, DatabaseService.SequenceSearchQueryType queryType) {
        super(sequenceType.getName(), sequenceType.getName());
        this.sequenceType = sequenceType;
        this.queryType = queryType;
    }

    DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryType;
    }

    SequenceType getSequenceType() {
        return sequenceType;
    }

    public static final SequenceTypeOptionValue NUCLEOTIDE = new SequenceTypeOptionValue(SequenceType.NUCLEOTIDE, DatabaseService.SequenceSearchQueryType.NUCLEOTIDE);
    /**
     * Amino acid sequences map to the PROTEIN query type.
     */
    public static final SequenceTypeOptionValue AMINO_ACID = new SequenceTypeOptionValue(SequenceType.AMINO_ACID, DatabaseService.SequenceSearchQueryType.PROTEIN);

    /**
     * Fixed-size list from Arrays.asList with nucleotide first; elements cannot be added or
     * removed.
     */
    static List<SequenceTypeOptionValue> allValues() {
        return Arrays.asList(NUCLEOTIDE, AMINO_ACID);
    }
}
