/*
 * Represents the insert side of reconstituted options: the insert document plus a left and a right
 * InsertCut. The first-run constructor validates the insert's restriction sites and takes the
 * first two site annotations as cut sites, each with its given overhang. The XML constructor
 * restores the same state from a stored URN and two insertCut elements. buildOperation works on a
 * copy of the insert, replaces its restriction site annotations with a fresh search for the stored
 * enzymes, and validates again. It then cuts the copy with InsertFragmenter and applies the stored
 * overhangs to the vector document of the result.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.common.M;
import com.nordedex.geneious.common.sequenceconcatenation.x;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteChecker;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangEnd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class Fragment {
    private final InsertCut leftCut;
    private final InsertCut rightCut;
    /**
     * Only its URN goes into the XML, and reloading looks the document up again by that URN.
     */
    private final AnnotatedPluginDocument document;

    Fragment(OverhangEnd left, OverhangEnd right, AnnotatedPluginDocument document) throws DocumentOperationException {
        this.document = document;

        RestrictionSiteChecker checker = new RestrictionSiteChecker((NucleotideSequenceDocument)document.getDocument());
        // The checker's validation runs before its site annotations are read.
        checker.validateAll();
        List<SequenceAnnotation> annotations = checker.getSiteAnnotations();
        // With no site annotations both cuts get a null CutSite, which InsertCut leaves out of its
        // XML and which CutSiteValidator treats as no sites to add; otherwise the first annotation
        // becomes the left cut and the second the right cut.
        leftCut = new InsertCut(annotations.isEmpty() ? null : new CutSite(annotations.get(0)), new ReconstitutedOverhang(left));
        rightCut= new InsertCut(annotations.isEmpty() ? null : new CutSite(annotations.get(1)), new ReconstitutedOverhang(right));
    }

    Fragment(Element element) throws DocumentOperationException {
        try {
            // A URN that no longer resolves gives a DocumentOperationException rather than a null
            // document, and a malformed URN is wrapped the same way.
            document = DocumentUtilities.getDocumentByURN(new URN(element.getChildText("urn")));
            if (document == null) {
                throw new DocumentOperationException("Document no longer in database");
            }
        } catch (MalformedURNException e) {
            throw new DocumentOperationException(e);
        }
        // Each cut sits one level down, under leftCut or rightCut, matching the layout toXML
        // writes.
        leftCut = new InsertCut(element.getChild("leftCut").getChild("insertCut"));
        rightCut= new InsertCut(element.getChild("rightCut").getChild("insertCut"));
    }

    public Element toXML() {
        Element fragElement = new Element("fragment");
        fragElement.addContent(new Element("urn").setText(document.getURN().toString()));
        fragElement.addContent(new Element("leftCut").addContent(leftCut.toXML()));
        fragElement.addContent(new Element("rightCut").addContent(rightCut.toXML()));
        return fragElement;
    }

    /**
     * includeLeftoverInserts decides whether the leftover insert documents from fragmenting are
     * passed on or replaced by an empty list.
     */
    InsertFragmenter.FragmentSet buildOperation(boolean includeLeftoverInserts) throws DocumentOperationException {
        NucleotideSequenceDocument sequenceWithSites = applyCutSites();

        // The sites are checked again because they come from a new search of the current sequence,
        // not from the first run's annotations.
        new RestrictionSiteChecker(sequenceWithSites).validateAll();
        InsertFragmenter.FragmentSet vectorOperationResult = InsertFragmenter.buildFragments(new x<NucleotideSequenceDocument>(sequenceWithSites, document.getURN()));
        // Only the vector document of the fragmenting result receives the stored overhangs; the
        // URN and name are carried over unchanged.
        NucleotideSequenceDocument resultDocument = OverhangEnd.OverhangApplier.applyOverhangs(vectorOperationResult.vectorDocument, leftCut.getOverhang(), rightCut.getOverhang());
        return new InsertFragmenter.FragmentSet(vectorOperationResult.urn, vectorOperationResult.name, resultDocument, includeLeftoverInserts ? vectorOperationResult.insertDocuments : Collections.<NucleotideSequenceDocument>emptyList());
    }

    /**
     * Copies the insert document, replacing its restriction site annotations with the sites of the stored cuts.
     */
    private NucleotideSequenceDocument applyCutSites() throws DocumentOperationException {
        NucleotideSequenceDocument insertDocument = (NucleotideSequenceDocument)M.a((SequenceDocument)document.getDocument());
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(insertDocument.getSequenceAnnotations());
        // Every existing "restriction site" annotation is dropped first, so the only sites left
        // are those found for the stored enzymes; annotations of other types are kept.
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "restriction site"));
        // If no site is found, too many are found, or the sites are out of order, CutSiteValidator
        // throws before any annotations are set. The cast that follows needs the copy to be a
        // DefaultSequenceDocument, or it throws ClassCastException.
        annotations.addAll(CutSiteValidator.findCutSiteAnnotations(insertDocument, leftCut.getCutSite(), rightCut.getCutSite()));
        ((DefaultSequenceDocument)insertDocument).setAnnotations(annotations);
        return insertDocument;
    }
}
