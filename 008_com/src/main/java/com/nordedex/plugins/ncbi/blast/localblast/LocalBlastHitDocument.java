/*
 * Represents one hit from a local BLAST run as a document that remembers the hit's sequence type
 * and a URN suffix, so it can be saved to XML and reloaded. The suffix is a Base64 MD5 digest of
 * the database, program name, subject sequence and hit number. toXML and fromXML write and read
 * the suffix together with the sequence type.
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
import com.nordedex.plugins.ncbi.blast.SequenceType;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManagerUtilities;
import com.nordedex.utilities.Utils;

import org.jdom.Element;

public class LocalBlastHitDocument extends AbstractBlastHitDocument {

    private String urnSuffix = null;
    private SequenceType sequenceType;
    private static final String SUMMARY_DOCUMENT_TYPE_KEY = "summaryDocumentType";

    public LocalBlastHitDocument() {
    }

    @Override
    protected String getAccession(Element element) {
        String descLine = element.getChildText("Hit_def");
        return descLine != null ? descLine.split("\\s+")[0].replace('_', ' ') : null;
    }

    public LocalBlastHitDocument(Element hit, AnnotatedPluginDocument query,
                                 SequenceDocument subject, String hitDatabase, int hitNumber,
                                 BlastProgram blastProgram, int subjectLength)  throws BugAtNcbisEndException {
        super(hit, query, subject, hitDatabase, hitNumber, getHitSequenceType(hitDatabase, blastProgram), blastProgram, subjectLength);
        // The digest is built from the subject's sequence string, passed as queryName, so hits
        // with the same database, program, subject sequence and hit number share one URN.
        urnSuffix = getUrnElement(blastProgram.getNiceName(), hitDatabase, subject.getSequenceString(), hitNumber);
        sequenceType = getHitSequenceType(hitDatabase, blastProgram);
    }

    /**
     * An amino-acid summary type gives AminoAcid; otherwise an amino-acid database gives Dna. Only
     * when neither holds is the type looked up from the database itself.
     */
    private static SequenceType getHitSequenceType(String hitDatabase, BlastProgram blastProgram) {
        if(blastProgram.summarySequenceType == jebl.evolution.sequences.SequenceType.AMINO_ACID) {
            return SequenceType.AminoAcid;
        }
        else if(blastProgram.databaseSequenceType == jebl.evolution.sequences.SequenceType.AMINO_ACID) {
            return SequenceType.Dna;
        }
        return DatabaseManagerUtilities.getDatabaseType(hitDatabase, blastProgram.databaseSequenceType);
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        // Each element is added only if super.toXML did not already write it, so no duplicate
        // children appear.
        if(e.getChild(SUMMARY_DOCUMENT_TYPE_KEY) == null) {
            Utils.addTextElement(e, SUMMARY_DOCUMENT_TYPE_KEY, sequenceType.toString());
        }
        if(e.getChildText("urnSuffix") == null && urnSuffix != null) {
            Utils.addTextElement(e, "urnSuffix", urnSuffix);
        }
        return e;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // The sequence type must be read before super.fromXML, which takes it as an argument; a
        // missing element makes valueOf throw.
        sequenceType = SequenceType.valueOf(element.getChildText(SUMMARY_DOCUMENT_TYPE_KEY));
        super.fromXML(element, sequenceType);
        urnSuffix = element.getChildText("urnSuffix");
    }

    public URN getURN() {
        return new URN("blast", "local", urnSuffix);
    }

    private static String getUrnElement(String programName, String hitDatabase, String queryName, int hitNumber) {
        return new String(Base64Coder.encode(Utils.md5Sum(hitDatabase + ":" + programName + ":" + queryName + ":" + hitNumber)));
    }
}
