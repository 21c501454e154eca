package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.utilities.Utils;

import java.util.List;

import org.jdom.Element;

/**
 * This class differs from NCBIsummaryDocument in that while they both have the same Element based constructor,
 * this class will contain the entire detail of the document in the Element, i.e. sequence etc.  NCBIsummaryDocument
 * does not have the whole document inside it.
 */
public class NucleotideSummaryGenbankDocument extends NucleotideGenbankDocument implements KnowsSourceSummaryDocument {


    public NucleotideSummaryGenbankDocument(){}

    public NucleotideSummaryGenbankDocument(Element gbseq, int count, boolean includeAnnotations) {
        super(gbseq, count, includeAnnotations);
    }

    public NucleotideSummaryGenbankDocument(Element gbseq, SequenceAnnotation parent, int count, boolean includeAnnotations) {
        super(gbseq, parent, count, includeAnnotations);
    }

    /**
     * Overridden only to pass through to the superclass; the behaviour is the same.
     */
    @Override
    public List<q> getContigs() {
        return super.getContigs();
    }

    public String getSourceID() {
        return "NCBI_nucleotide_gbc";
    }


    /**
     * Adds a "source" element naming NCBI_nucleotide_gbc only when none is present, so saving
     * again never duplicates it.
     */
    @Override
    public Element toXML() {
        Element element = super.toXML();
        if(element.getChildText("source") == null) {
            Utils.addTextElement(element, "source", getSourceID());
        }
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
    }
}
