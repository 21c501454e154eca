/*
 * Holds the header of one sequence record: name, description, sequence type and annotations go to
 * MetaData, while the accession and circular flag are kept here, fixed at construction and read
 * back through getters.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * The header information of one sequence record: {@link MetaData} plus accession and circularity.
 */
public class SequenceInfo extends MetaData {
    private final String accession;
    private final boolean circular;

    public SequenceInfo(String name, String description, String accession, SequenceType sequenceType, List<SequenceAnnotation> annotations, boolean circular) {
        // The third MetaData argument is always null from this constructor.
        super(name, description, null, sequenceType, annotations);
        this.accession = accession;
        this.circular = circular;
    }

    public String getAccession() {
        return accession;
    }

    public boolean isCircular() {
        return circular;
    }
}
