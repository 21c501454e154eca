package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

import org.jdom.Element;

public class NucleotideGenbankDocument extends AbstractGenbankDocument implements NucleotideSequenceDocument {

    //used for instantiating from xml must have a default ctor
    //may be package protected if used only in this package
    public NucleotideGenbankDocument(){}

    public NucleotideGenbankDocument(Element gbseq, int count, boolean includeAnnotations) {
        super(gbseq, count, includeAnnotations);
    }

    public NucleotideGenbankDocument(Element gbseq, SequenceAnnotation parent, int count, boolean includeAnnotations) {
        super(gbseq, parent, count, includeAnnotations);
    }

    //for contigs
    public NucleotideGenbankDocument(NucleotideSummaryGenbankDocument summaryDocument, String sequence, List<SequenceAnnotation> annotations, boolean sort) {
        super(summaryDocument, sequence, annotations, sort);
    }
}
