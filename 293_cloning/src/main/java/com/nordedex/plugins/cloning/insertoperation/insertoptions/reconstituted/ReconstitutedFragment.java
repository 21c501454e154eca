/*
 * Rebuilds a cloned fragment from a source document and a left and right cut, and ligates it into
 * a product. The cuts come either from two insert fragments, paired with the first two cut
 * annotations found in the source, or from XML written by toXml, which stores the source URN and
 * both cuts. ligate makes an annotated copy of the source in which restriction site annotations
 * give way to overhang annotations from the cuts. It inserts into that copy and joins the result
 * with the sequences of both cut ends.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.common.sequenceconcatenation.y;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.CutSiteFinder;
import com.nordedex.plugins.cloning.insertoperation.FragmentInserter;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class ReconstitutedFragment {
    private final InsertCut leftCut;
    private final InsertCut rightCut;
    private final AnnotatedPluginDocument sourceDocument;

    /**
     * Left and right take the first and second cut annotation in that order; when the source has
     * none, both cuts are built with a null calculator.
     */
    ReconstitutedFragment(InsertFragment leftDialog,
                                                      InsertFragment rightDialog,
                                                      AnnotatedPluginDocument sourceDocument) throws DocumentOperationException {

        this.sourceDocument = sourceDocument;

        CutSiteFinder fragmentCalculator = new CutSiteFinder((NucleotideSequenceDocument) sourceDocument.getDocument());
        fragmentCalculator.prepare();
        List<SequenceAnnotation> cutAnnotations = fragmentCalculator.getCutAnnotations();

        leftCut = new InsertCut(cutAnnotations.isEmpty() ? null : new FragmentCalculator(cutAnnotations.get(0)), new FragmentSide(leftDialog));
        rightCut = new InsertCut(cutAnnotations.isEmpty() ? null : new FragmentCalculator(cutAnnotations.get(1)), new FragmentSide(rightDialog));
    }

    ReconstitutedFragment(Element xml) throws DocumentOperationException {
        try {
            // The source is looked up by URN, so a fragment read from XML depends on that document
            // still being stored; a null lookup and a malformed URN both end as
            // DocumentOperationException.
            sourceDocument = DocumentUtilities.getDocumentByURN(new URN(xml.getChildText("urn")));
            if(sourceDocument == null) {
                throw new DocumentOperationException("Document no longer in database");
            }
        } catch (MalformedURNException e) {
            throw new DocumentOperationException(e);
        }
        // Each side expects an insertCut element nested under leftCut or rightCut; a missing
        // leftCut or rightCut element makes the chained getChild call throw NullPointerException.
        leftCut = new InsertCut(xml.getChild("leftCut").getChild("insertCut"));
        rightCut = new InsertCut(xml.getChild("rightCut").getChild("insertCut"));
    }

    public Element toXml() {
        // Writes the layout the XML constructor reads: urn text, then leftCut and rightCut, each
        // wrapping its cut's own XML.
        Element element = new Element("fragment");
        element.addContent(new Element("urn").setText(sourceDocument.getURN().toString()));
        element.addContent(new Element("leftCut").addContent(leftCut.toXml()));
        element.addContent(new Element("rightCut").addContent(rightCut.toXml()));
        return element;
    }

    FragmentInserter.InsertionResult ligate(boolean includeFragments) throws DocumentOperationException {
        // Steps run in order: annotate a copy with the cut overhangs, prepare cut sites on it,
        // insert into it under the source URN, then join the ends.
        DefaultNucleotideSequence sequenceWithCut = getSequenceWithCuts();
        new CutSiteFinder(sequenceWithCut).prepare();
        FragmentInserter.InsertionResult result = FragmentInserter.insertIntoSequence(new y<NucleotideSequenceDocument>(sequenceWithCut, sourceDocument.getURN()));
        // The left and right cut sequences are joined onto the inserted document to form the
        // product.
        NucleotideSequenceDocument productDocument = InsertFragment.Ends.join(result.document, leftCut.getSequence(), rightCut.getSequence());
        // When includeFragments is false, the fragment list is empty; the URN is the one the
        // insertion returned.
        return new FragmentInserter.InsertionResult(result.urn, productDocument, includeFragments ? result.fragments : Collections.emptyList());
    }

    // Copy of the source sequence with its restriction sites swapped for the annotations of both cuts
    private DefaultNucleotideSequence getSequenceWithCuts() throws DocumentOperationException {
        DefaultNucleotideSequence documentWithCut = (DefaultNucleotideSequence) com.nordedex.geneious.common.y.a((SequenceDocument) sourceDocument.getDocument());
        // Edits its own ArrayList of the annotations and writes it back with setAnnotations at the
        // end.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(documentWithCut.getSequenceAnnotations());
        // Annotations typed restriction site are removed so the old sites do not sit alongside the
        // overhang annotations built from the two cuts.
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "restriction site"));
        // Overhang annotations are derived from the copy together with the annotations of the left
        // and right cuts.
        annotations.addAll(OverhangAnnotations.replaceOverhangAnnotations(documentWithCut, leftCut.getAnnotations(), rightCut.getAnnotations()));
        documentWithCut.setAnnotations(annotations);
        return documentWithCut;
    }
}
