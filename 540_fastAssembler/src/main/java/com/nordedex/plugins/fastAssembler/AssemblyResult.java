/*
 * Holder for an assembly's output: nucleotide documents, alignment documents, a sequence list and
 * an AssemblyStats value; it has no behaviour.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

import java.util.List;

public class AssemblyResult {
    List<NucleotideSequenceDocument> sequences;
    AssemblyStats state;
    public List<NucleotideSequenceDocument> nucleotideDocuments;
    public List<SequenceAlignmentDocument> alignmentDocuments;
}
