/*
 * Adds contig handling to a GenBank nucleotide document. The contig intervals come from the
 * "contig" XML value parsed by ContigInterval.parseJoin. They are cached in a field and refilled
 * on fromXML. They supply the document's length and one accession annotation per contig that has
 * an accession.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.ncbi.contig.ContigInterval;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class GenBankContigSequence extends GenBankNucleotideSequence {
    /**
     * Cache of the parsed contig intervals. getContigs fills it lazily, and fromXML reparses it.
     */
    private List<ContigInterval> contigs;

    public GenBankContigSequence() {
        super();
    }

    public GenBankContigSequence(String description, CharSequence seq, Date creationDate) throws ContigInterval.DodgyContentException {
        // A null sequence is replaced by an empty one, so an empty sequence means the residues are
        // not downloaded.
        super(description, seq == null ? "" : seq , creationDate);
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // Reparses after the superclass has loaded the element, so the cache matches the new XML.
        contigs = _getContigs();
    }

    @Override
    protected Integer getLengthFromFields() {
        return ContigInterval.totalLength(contigs);
    }

    public boolean isDownloaded() {
        // Uses the superclass's char sequence, bypassing subclass overrides such as the summary's
        // run of '?' characters.
        return super.getCharSequence().length() > 0;
    }

    public List<ContigInterval> getContigs() {
        if (contigs == null) {
            contigs = _getContigs();
        }
        return contigs;
    }

    private List<ContigInterval> _getContigs() throws IllegalArgumentException {
        try {
            return ContigInterval.parseJoin(getStringFromXml("contig"));
        } catch (ContigInterval.DodgyContentException e) {
            // Rethrows unchecked, adding the document name to the parse error message.
            throw new IllegalArgumentException("Error getting contigs for " + getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void setExtraPropertiesFromFields() {
        // Sets annotations to the Maps.list result of the current annotations and the contig
        // annotations before the superclass recomputes its properties.
        setAnnotations(Maps.list(getSequenceAnnotations(), getContigAnnotations()));
        super.setExtraPropertiesFromFields();
    }

    public List<SequenceAnnotation> getContigAnnotations() {
        List<SequenceAnnotation> contigAnnotations = new ArrayList<SequenceAnnotation>();
        for (ContigInterval contig : getContigs()) {
            String accession = contig.getAccession();
            if (accession != null) {
                SequenceAnnotation contigAnnot = new SequenceAnnotation(accession, "accession");
                // A complement contig gets a right-to-left interval. All others get left-to-right.
                contigAnnot.addInterval(contig.getStart(), contig.getEnd(), contig.isComplement() ?
                                                                                   SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
                contigAnnotations.add(contigAnnot);
            }
        }
        return contigAnnotations;
    }

    @Override
    public boolean isModified() {
        // A downloaded contig document always counts as modified.
        return super.isModified() || isDownloaded();
       }
}
