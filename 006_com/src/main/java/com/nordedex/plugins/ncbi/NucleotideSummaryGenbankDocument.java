/*
 * GenBank nucleotide document for records imported from NCBI in summary form. It reports the fixed
 * source id "NCBI_nucleotide_gbc" and adds it as a "source" child when saving XML that lacks one.
 * Everything else comes from NucleotideGenbankDocument.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.utilities.Utils;

import java.util.List;

import org.jdom.Element;

/**
 * For nucleotide records that have just been imported in summary form from NCBI.
 */
public class NucleotideSummaryGenbankDocument extends NucleotideGenbankDocument implements KnowsSourceSummaryDocument {

    public NucleotideSummaryGenbankDocument() {
    }

    public NucleotideSummaryGenbankDocument(Element genbank, int maxLengthInBp, boolean sequenceHasLongRNA_A) {
        super(genbank, maxLengthInBp, sequenceHasLongRNA_A);
    }

    public NucleotideSummaryGenbankDocument(Element genbank, SequenceAnnotation allSequenceWarning, boolean truncated, boolean input) {
        super(genbank, allSequenceWarning, truncated, input);
    }

    @Override
    public List<ContigLengthParser> getContigs() {
        // Delegates to the superclass unchanged.
        return super.getContigs();
    }

    @Override
    public String getSourceID() {
        return "NCBI_nucleotide_gbc";
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        String source = element.getChildText("source");
        // A "source" value that is already present is kept, so repeated saves add no second copy.
        if(source == null) {
            Utils.addTextElement(element, "source", getSourceID());
        }
        return element;
    }
    
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Delegates unchanged; any "source" child stays in the element.
        super.fromXML(element);
    }
}
