/*
 * Represents one hit from an NCBI BLAST result, built from a hit XML element, and adds an organism
 * field and a saved record of whether the summary sequences are protein. The sequence type taken
 * from the BlastProgram at construction is written to the saved XML under isProtein by toXML.
 * fromXML reads it back and derives the database type it passes to the base class. getOrganism
 * pulls a short organism name from the description, and getURN builds a genbank URN from the hit
 * id.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Document Class for BLAST hits. Created from XML.
 *
 */
public class NcbiBlastHitDocument extends AbstractBlastHitDocument {
    /**
     * Null after restoring from XML that has no isProtein element; toXML then writes none.
     */
    private SequenceType summarySequenceType;

    private static final String IS_PROTEIN_KEY = "isProtein";

    public NcbiBlastHitDocument() {
    }

    @Override
    protected String getAccession(Element hitElement) {
        return hitElement.getChildText("Hit_accession");
    }


    public NcbiBlastHitDocument(Element hitElement,
                                int rank,
                                String query_id,
                                int query_length,
                                BlastProgram program,
                                int hitCount) throws BugAtNcbisEndException {
        // The database type is derived from the program's summary sequence type, which is also
        // kept here so toXML can save it.
        super(hitElement, rank, query_id, query_length, DatabaseType.fromSequenceType(program.summarySequenceType), program, hitCount);
        this.summarySequenceType = program.summarySequenceType;
    }

    public NcbiBlastHitDocument(Element hitElement,
                                AnnotatedPluginDocument annotatedDocument,
                                SequenceDocument document,
                                String query_id,
                                int query_length,
                                BlastProgram program,
                                int hitCount) throws BugAtNcbisEndException {
        super(
                hitElement,
                annotatedDocument,
                document,
                query_id,
                query_length,
                DatabaseType.fromSequenceType(program.summarySequenceType),
                program,
                hitCount
        );
        this.summarySequenceType = program.summarySequenceType;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Adds isProtein only when the base XML lacks it and the type is known, so the element is
        // never written twice.
        if(element.getChild(IS_PROTEIN_KEY) == null && summarySequenceType != null) {
            Utils.addTextElement(element, IS_PROTEIN_KEY, Boolean.valueOf(summarySequenceType == SequenceType.AMINO_ACID).toString());
        }
        return element;  
    }

    /**
     * Returns null when no isProtein element was saved, AMINO_ACID when its text parses as true,
     * and NUCLEOTIDE otherwise.
     */
    private static SequenceType summaryResultType (Element saved)
    {
        Element isProteinElement = saved.getChild(IS_PROTEIN_KEY);
        if (isProteinElement==null)
            return null;
        SequenceType result;
        if (Boolean.valueOf(isProteinElement.getText()))
        {
            result = SequenceType.AMINO_ACID;

        } else {
            result = SequenceType.NUCLEOTIDE;

        }
        return result;
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        // The organism is worked out from the description on each request rather than stored.
        if(fieldCode.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        } else {
            return super.getFieldValue(fieldCode);
        }
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>(super.getDisplayableFields());
        fields.add(DocumentField.ORGANISM_FIELD);
        return fields;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        summarySequenceType = summaryResultType(element);
        // When the isProtein element is missing, a null database type is passed to the base class.
        super.fromXML(element, summarySequenceType == null ? null : DatabaseType.fromSequenceType(summaryResultType(element)));
    }

    /**
     * Example: "putative protein [Homo sapiens]" gives "Homo sapiens". With no bracketed part,
     * hits against a protein database give null, and all other hits start from the whole
     * description.
     */
    public String getOrganism() {
        final String description = getDescription();
        int start = description.indexOf("[");
        int end = description.indexOf("]");
        String organism;
        if(start >= 0 && end > start) {
            organism = description.substring(start + 1, end);
        }      else if (getProgram() != null && getProgram().databaseSequenceType == SequenceType.AMINO_ACID) {
            return null;
        } else {
            organism = description;
        }

        // Drops everything from the first opening parenthesis onwards.
        int dropOff = organism.indexOf('(');
        if(dropOff >= 0) {
            organism = organism.substring(0, dropOff);
        }

        // Keeps the first two words, or the first three when the text starts with "PREDICTED:".
        // For example, "Mus musculus strain X" gives "Mus musculus". Text with no space after its
        // first character gives null.
        int firstSpace = organism.indexOf(' ');
        if(firstSpace > 0) {
            int secondSpace = organism.indexOf(' ', firstSpace + 1);
            if(organism.startsWith("PREDICTED:")) {
                secondSpace = organism.indexOf(' ', secondSpace + 1);
            }
            if(secondSpace > 0) {
                return organism.substring(0,  secondSpace);
            } else {
                return organism;
            }
        }
        return null;
    }

    public URN getURN() {
        // Returns null when getGID yields null or an empty string. Otherwise the URN is built from
        // blast, genbank and the GID.
        String gid = getGID(getId());

        if(gid == null || gid.length() == 0) {
            return null;
        } else {
            //noinspection deprecation
            return new URN("blast", "genbank", gid);
        }
    }
}
