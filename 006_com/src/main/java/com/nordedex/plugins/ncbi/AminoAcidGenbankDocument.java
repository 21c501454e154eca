/*
 * Represents a protein GenBank record held as XML and adds a fallback for the SwissProt accession
 * to the inherited field lookup. getFieldValue asks the superclass first. Only when that gives
 * null and the code is SwissProtAccession does it scan the record's other Seq-ids for one that
 * starts with sp.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

import org.jdom.Element;

public class AminoAcidGenbankDocument extends AbstractGenbankDocument implements AminoAcidSequenceDocument {
    public AminoAcidGenbankDocument() {
    }

    public AminoAcidGenbankDocument(Element elem, int id, boolean populatedByPublicApi) {
        super(elem, id, populatedByPublicApi);
    }

    public AminoAcidGenbankDocument(Element gbSeq, SequenceAnnotation containedAnnotation,
                                    boolean populatedByAnnotation, boolean populatedByPublicApi) {
        super(gbSeq, containedAnnotation, populatedByAnnotation, populatedByPublicApi);
    }

    @Override
    public Object getFieldValue(String code) {
        // Any non-null inherited value wins, so the Seq-id scan never replaces a SwissProt
        // accession the superclass already supplies.
        Object genbankFieldValue = super.getFieldValue(code);
        if (genbankFieldValue != null) {
            return genbankFieldValue;
        } else if (code.equals("SwissProtAccession")) {
            //try to get it from the Seq-id.
            Element primarySeqId = gbseq.getChild(this.xmlType + "Seq_other-seqids");
            List ids = primarySeqId.getChildren(this.xmlType + "Seqid");
            for (Object id : ids) {
                String seqId = ((Element) id).getTextNormalize();
                if (seqId.startsWith("sp")) {
                    // Keeps the text between the first and second '|', so sp|ABC|XYZ yields ABC,
                    // and the first matching id is the one returned.
                    seqId = seqId.substring(seqId.indexOf("|") + 1);
                    return seqId.substring(0, seqId.indexOf("|"));
                }
            }
            return null;
        } else {
            return null;
        }

    }

}
