/*
 * Presents a list of jebl sequences as an alignment document whose XML form keeps only a name, a
 * date and the original imported text. fromXML rebuilds the rows by asking that stored text to
 * re-parse itself with this object as the callback, which wants alignments only and keeps the list
 * passed to setAlignedSequences. getSequence turns single rows into sequence documents, and export
 * writes the stored text unchanged.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

import org.jdom.Element;

public class AlignmentDocumentContainingSequences extends SequenceAlignmentDocument implements PluginDocument, ExportableDocument, ImportedFileOriginalText.BlockReaderCallback {
    /**
     * Raw list of jebl Sequence objects; null until a constructor or setAlignedSequences supplies
     * one.
     */
    private List alignedSequences;
    private String name;
    private Date created;

    public AlignmentDocumentContainingSequences() {

    }
    /**
     * Stays null after the no-argument constructor until fromXML runs, and canExport reports false
     * meanwhile.
     */
    private ImportedFileOriginalText source = null;

    public AlignmentDocumentContainingSequences(List alignment, String name, Date created, String sourceFormat, String sourceText, int ordinalNumber) {
        this.alignedSequences = alignment;
        this.name = name;
        this.created = created;
        source = ImportedFileOriginalText.Factory.create(sourceFormat, sourceText, ordinalNumber);
    }

    public boolean canExport(ExportableDocument.Format format) {
        if(source==null)return false;
        switch(format) {
            // Exact lowercase match: nexus text exports only as NEXUS and pileup text only as
            // PILEUP; any other pairing gives false.
            case NEXUS: return source.getSourceFormat().equals("nexus");
            case PILEUP: return source.getSourceFormat().equals("pileup");
            default: return false;
        }
    }

    public boolean export(ExportableDocument.Format format, OutputStream stout) throws IOException {
        if(!canExport(format))return false;
        // Writes the original text verbatim in the platform default charset; closing the writer
        // also closes the caller's stream.
        OutputStreamWriter out = new OutputStreamWriter(stout);
        out.write(source.getSourceText());
        out.close();
        return true;
    }

    @Override
    public SequenceDocument getSequence(int index) {
        // Prefers the taxon name; otherwise it counts from zero in the list, so the second
        // untitled row of a document named Align becomes Align sequence 1.
        Sequence sequence = getSequenceAsJeblSequence(index);
        String name;
        if(sequence.getTaxon()!=null) {
            name = sequence.getTaxon().getName();
        } else {
            name = this.name+" sequence "+(alignedSequences.indexOf(sequence));
        }
        DefaultSequenceDocument doc = null;
        // Annotations ride on the attribute key annotations and are copied onto the new document.
        List<SequenceAnnotation> annotations =  (List<SequenceAnnotation>)sequence.getAttribute("annotations");
        if(annotations==null)annotations = Collections.emptyList();
        if (sequence.getSequenceType() == SequenceType.NUCLEOTIDE) {
            doc = new DefaultNucleotideSequence(name, "", sequence.getString(), creationDate());
        } else if (sequence.getSequenceType() == SequenceType.AMINO_ACID) {
            doc = new DefaultAminoAcidSequence(name, "", sequence.getString(), creationDate());
        } else {
            assert false;
        }
        if(annotations!=null) {
            for (SequenceAnnotation annotation : annotations) {
                doc.addSequenceAnnotation(annotation);
            }
        }
        return doc;
    }

    public Sequence getSequenceAsJeblSequence(int sequenceNumber) {
        // With no list, returns an empty nucleotide sequence whose taxon counts from one, so index
        // 0 gives Sequence 1.
        if(alignedSequences == null) {
            return new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon("Sequence "+(sequenceNumber + 1)), "");
        } else {
            return (Sequence) alignedSequences.get(sequenceNumber);
        }
    }

    @Override
    public int getNumberOfSequences() {
        // Two rows without a list, matching what getSequenceAsJeblSequence then returns.
        if(alignedSequences == null) {
            return 2;
        } else {
            return alignedSequences.size();
        }
    }

    public URN getURN() {
        return null;
    }

    public Date creationDate() {
        return created;
    }

    /**
     * Stores the date as epoch milliseconds; the rows themselves are not written, because fromXML
     * rebuilds them from the source text.
     */
    public Element toXML() {
        Element element = new Element("AlignmentDocumentContainingSequences");
        element.addContent(new Element("name").setText(name));
        element.addContent(new Element("date").setText("" + created.getTime()));
        assert source!=null;
        source.add(element);
        return element;
    }

    public boolean wantTrees() {
        return false;
    }

    public void setTrees(List trees) {
    }


    public boolean wantAlign() {
        return true;
    }

    public void setAlignedSequences(List sequences) {
        this.alignedSequences = sequences;
    }

    public void fromXML(Element xml) {
        name = xml.getChildText("name");
        String d = xml.getChildText("date");
        // A missing or non-numeric date leaves created as it was.
        if(d != null) {
            try {
                long aLong = Long.parseLong(d);
                created = new Date(aLong);
            } catch (NumberFormatException err) {
        // Ignored - couldn't parse date
            }
        }
        // The factory installed by ImportedFileOriginalTextImplementation.setImplementation reads
        // the OriginalSource child; get then re-parses its text and calls setAlignedSequences on
        // this object.
        source = ImportedFileOriginalText.Factory.create(xml);
        assert source!=null;
        source.get(this);
    }

    public List getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldName) {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSummary() {
        return name + " (" + alignedSequences.size() + " sequences)";
    }

    @Override
    public String toHTML() {
        StringBuilder sb = new StringBuilder();
        if(alignedSequences == null) {
            sb.append("<p>This sequence cannot be displayed because of an error.  Please export this sequence in Geneious format and send the file to support@helpdesk.example so that we can resolve the problem.</p>");
        }
        sb.append(super.toHTML());
        return sb.toString();
    }
}
