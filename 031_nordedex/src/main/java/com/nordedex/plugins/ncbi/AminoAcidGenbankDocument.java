/*
 * Presents a protein GenBank record as an amino-acid sequence document and adds a SwissProt
 * accession lookup on top of the fields the parent class already resolves.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

import org.jdom.Element;

public class AminoAcidGenbankDocument extends AbstractGenbankDocument implements AminoAcidSequenceDocument {

    //for deserialization
    public AminoAcidGenbankDocument() {
    }

    public AminoAcidGenbankDocument(Element element, int index, boolean set) {
        super(element, index, set);
    }

    public AminoAcidGenbankDocument(Element element, SequenceAnnotation annotation, int index, boolean set) {
        super(element, annotation, index, set);
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        // The parent's answer wins whenever it is non-null, so the SwissProt lookup only runs for
        // codes the parent leaves unresolved.
        Object superResult = super.getFieldValue(fieldCode);
        if(superResult != null) {
            return superResult;
        }
        if(fieldCode.equals("SwissProtAccession")) {
            Element otherSeqIds = gbseq.getChild(xmlType+"Seq_other-seqids");
            List<Element> seqIds = otherSeqIds.getChildren(xmlType+"Seqid");
            for (Element seqId : seqIds) {
                String otherId = seqId.getTextNormalize();
                // Only the first other-id starting with "sp" is used; for an id shaped like
                // sp|ACC|NAME, the first substring yields ACC|NAME and the second cuts at the next
                // bar, returning ACC.
                if(otherId.startsWith("sp")) {
                    otherId = otherId.substring(otherId.indexOf("|")+1);
                    return otherId.substring(0, otherId.indexOf("|"));
                }
            }
        }
        return null;
    }
}
