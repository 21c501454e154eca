/*
 * Keeps the vector document and the two enzymes that cut it, and turns them into fragments when
 * asked. The first-run constructor takes the enzymes from the vector's site annotations and uses a
 * single annotation for both ends. The XML constructor restores the enzymes, along with the
 * document from its URN. buildVectorOperation requires a circular vector, finds the current sites
 * of both enzymes through CutSiteValidator, and passes them to
 * InsertFragmenter.buildFragmentsFromCuts.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.common.sequenceconcatenation.x;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

class VectorFragment {
    private final CutSite leftSite;
    private final CutSite rightSite;
    private final AnnotatedPluginDocument document;

    VectorFragment(List<SequenceAnnotation> vectorAnnotations, AnnotatedPluginDocument document) throws DocumentOperationException {
        leftSite = new CutSite(vectorAnnotations.get(0));
        // With a single annotation both ends get the same enzyme, which CutSiteValidator then
        // treats as a shared enzyme allowing up to two sites; an empty list throws
        // IndexOutOfBoundsException.
        rightSite = new CutSite(vectorAnnotations.get(vectorAnnotations.size() == 1 ? 0 : 1));
        this.document = document;
    }

    VectorFragment(Element element) throws DocumentOperationException {
        try {
            // Looks the vector up by its stored URN; a malformed URN is wrapped in a
            // DocumentOperationException.
            document = DocumentUtilities.getDocumentByURN(new URN(element.getChildText("urn")));
        } catch (MalformedURNException e) {
            throw new DocumentOperationException(e);
        }
        // Each site sits one level down, under leftSite or rightSite, matching toXML.
        leftSite = new CutSite(element.getChild("leftSite").getChild("cutSite"));
        rightSite= new CutSite(element.getChild("rightSite").getChild("cutSite"));
    }

    public Element toXML() {
        Element fragElement = new Element("fragment");
        fragElement.addContent(new Element("urn").setText(document.getURN().toString()));
        fragElement.addContent(new Element("leftSite").addContent(leftSite.toXML()));
        fragElement.addContent(new Element("rightSite").addContent(rightSite.toXML()));
        return fragElement;
    }

    public InsertFragmenter.FragmentSet buildVectorOperation() throws DocumentOperationException {
        NucleotideSequenceDocument vectorDocument = (NucleotideSequenceDocument) document.getDocument();
        // The document is read again on each call, so a vector that is no longer circular is
        // rejected here before any cutting.
        if(!vectorDocument.isCircular()) {
            throw new DocumentOperationException("Vector sequence is no longer circular");
        }
        x<NucleotideSequenceDocument> vector = new x<NucleotideSequenceDocument>(vectorDocument, document.getURN());
        // Site positions are searched for on the current sequence instead of being stored, so the
        // cuts follow wherever the enzymes' sites now lie.
        return InsertFragmenter.buildFragmentsFromCuts(vector, toRestrictionInformation(CutSiteValidator.findCutSiteAnnotations(vectorDocument, leftSite, rightSite)));
    }

    /**
     * Wraps each annotation, in the order CutSiteValidator returned them, in a
     * RestrictionInformation with 0 as the second argument.
     */
    private List<RestrictionInformation> toRestrictionInformation(List<SequenceAnnotation> annotations) throws DocumentOperationException {
        List<RestrictionInformation> sites = new ArrayList<RestrictionInformation>();
        for (SequenceAnnotation annotation : annotations) {
            sites.add(new RestrictionInformation(annotation, 0));
        }
        return sites;
    }
}
