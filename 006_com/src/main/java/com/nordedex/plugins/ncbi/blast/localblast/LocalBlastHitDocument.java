/*
 * Represents one hit from a local BLAST run as a document, adding the hit's sequence type and a
 * URN suffix to the base hit document. The sequence type comes from the program, or from the
 * database name when the program does not settle it. The suffix is the Base64 form of an MD5 over
 * database, program, query sequence and query length, so the same inputs always give the same URN.
 * Both values are written into the XML and read back by fromXML, which must recover the type
 * before the base class parses the rest.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.utilities.Utils;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

import unnamed.BlastDatabaseUtilities;

public class LocalBlastHitDocument extends AbstractBlastHitDocument {
    private String urnSuffix = null;
    private DatabaseType sequenceType;
    private static final String SUMMARY_DOCUMENT_TYPE_KEY = "summaryDocumentType";

    @Override
    protected String getAccession(Element hitSummaryElement) {
        // The accession reported for a local hit is the text of the Hit_def child.
        return hitSummaryElement.getChildText("Hit_def");
    }

    /** Required for XMLSerializable fulfillment */
    @SuppressWarnings({"UnusedDeclaration"})
    public LocalBlastHitDocument() {
        // fromXML will be invoked anyway
    }

    public LocalBlastHitDocument(Element hitElementFromBrowse, AnnotatedPluginDocument underlyingDoc, SequenceDocument startingDoc, final String databaseName, final int queryLength, BlastProgram program, int hitIndex)
            throws BugAtNcbisEndException {
        super(hitElementFromBrowse, underlyingDoc, startingDoc, databaseName, queryLength, getHitSequenceType(databaseName, program), program, hitIndex);
        this.urnSuffix = getUrnElement(program.getNiceName(), databaseName, startingDoc.getSequenceString(), queryLength);
        this.sequenceType = getHitSequenceType(databaseName, program);
    }

    /**
     * A program whose summary is amino acid gives aminoAcid. Otherwise a program with an
     * amino-acid database gives dna. Only when neither holds is the type looked up by database
     * name.
     */
    private static DatabaseType getHitSequenceType(String databaseName, BlastProgram program) {
        if (program.summarySequenceType == SequenceType.AMINO_ACID) {
            return DatabaseType.aminoAcid;
        } else if (program.databaseSequenceType == SequenceType.AMINO_ACID) {
            return DatabaseType.dna;
        } else {
            return BlastDatabaseUtilities.getDatabaseType(databaseName, program.databaseSequenceType);
        }
    }

    @Override
    public Element toXML() {
        Element xmlSoFar = super.toXML();

        // Each element is added only when the base XML lacks it, so no duplicate child is written.
        if (xmlSoFar.getChild(SUMMARY_DOCUMENT_TYPE_KEY) == null) {
            Utils.addTextElement(xmlSoFar, SUMMARY_DOCUMENT_TYPE_KEY, sequenceType.toString());
        }
        // A document built with the no-argument constructor and not yet restored has a null
        // suffix, so no element is written.
        if(xmlSoFar.getChildText("urnSuffix") == null && urnSuffix != null) {
            Utils.addTextElement(xmlSoFar, "urnSuffix", urnSuffix);
        }

        return xmlSoFar;
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        // The type is read first because super.fromXML takes it as an argument.
        DatabaseType type = DatabaseType.fromString(xml.getChildText(SUMMARY_DOCUMENT_TYPE_KEY));
        sequenceType = type;

        super.fromXML(xml, type);

        this.urnSuffix = xml.getChildText("urnSuffix");
    }

    public URN getURN() {
        return new URN("blast", "local", urnSuffix);
    }


    /**
     * The fourth value joined into the hash is the query length passed from the constructor, for
     * example "db:blastn:ACGT:4" before hashing.
     */
    private static String getUrnElement(String programNiceName, String databaseName, String baseString, int hitIndex) {
        return new String(Base64Coder.encode(Utils.md5Sum(databaseName + ":" + programNiceName + ":" + baseString + ":" + hitIndex)));
    }
}
