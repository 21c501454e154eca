/*
 * Plain holder for an assembly's output: alignment documents, sequence documents, extra sequences
 * and summary statistics, with no behaviour.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

import java.util.List;

public class AssemblyResult {
    public List<SequenceAlignmentDocument> alignments;
    public List<NucleotideSequenceDocument> sequences;
    List<NucleotideSequenceDocument> extraSequences;
    AssemblyStatistics summary;
}
