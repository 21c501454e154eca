/*
 * Fills the InsertOptions contract from a vector fragment, an insert fragment and two flags. Both
 * constructors set the same four fields, one from a FirstRunInsertOptions and one from the XML
 * that toXML writes. getProduct builds its result from the insert fragment, while
 * getPreviewProduct cuts the vector at its stored sites. In both, the doNotDiscard flag decides
 * whether leftover fragments are returned.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FirstRunInsertOptions;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Insert options rebuilt from a first run: the vector's cut sites, the insert document with its overhang
 * adjustments, the insert direction and whether leftover fragments are kept. Can be stored as and restored from XML.
 */
public class ReconstitutedInsertOptions extends InsertOptions {
    private final Fragment insertFragment;
    private final VectorFragment vectorFragment;
    private final boolean reversed;
    private final boolean doNotDiscard;

    public ReconstitutedInsertOptions(FirstRunInsertOptions options) throws DocumentOperationException {
        List<SequenceAnnotation> vectorAnnotations = options.getVectorAnnotations();

        // The vector annotations and insert ends are read once here and turned into cut sites and
        // fixed overhang values.
        vectorFragment = new VectorFragment(vectorAnnotations, options.getVectorDocument());
        // getInsertEnds(true) supplies the left end and getInsertEnds(false) the right end,
        // matching the parameter order of Fragment's constructor.
        insertFragment = new Fragment(options.getInsertEnds(true), options.getInsertEnds(false), options.getInsertDocument());

        // reversed is true for a leftward insert direction, and getInsertDirection maps it back.
        reversed = options.getInsertDirection().isDirectedLeft();
        doNotDiscard = options.isDoNotDiscard();
    }

    public ReconstitutedInsertOptions(Element xml) throws DocumentOperationException {
        vectorFragment = new VectorFragment(xml.getChild("vector").getChild("fragment"));
        insertFragment = new Fragment(xml.getChild("insert").getChild("fragment"));
        // Any text other than "true" reads as false; a missing element makes getChildText return
        // null, and the equals call then throws a NullPointerException.
        reversed = xml.getChildText("reversed").equals("true");
        doNotDiscard = xml.getChildText("doNotDiscard").equals("true");
    }

    @Override
    public Element toXML() {
        Element xml = new Element("reconstitutedInsertOptions");
        xml.addContent(new Element("insert").addContent(insertFragment.toXML()));
        xml.addContent(new Element("vector").addContent(vectorFragment.toXML()));
        xml.addContent(new Element("reversed").setText(reversed + ""));
        xml.addContent(new Element("doNotDiscard").setText(doNotDiscard + ""));
        return xml;
    }

    @Override
    public InsertFragmenter.FragmentSet getProduct() throws DocumentOperationException {
        // doNotDiscard is passed on as includeLeftoverInserts, so leftover insert fragments are
        // dropped unless it is set.
        return insertFragment.buildOperation(doNotDiscard);
    }

    @Override
    public InsertFragmenter.FragmentSet getPreviewProduct() throws DocumentOperationException {
        InsertFragmenter.FragmentSet vector = vectorFragment.buildVectorOperation();
        // When leftovers are discarded, the vector result is rebuilt with the same URN, name and
        // vector document and an empty insert list.
        return doNotDiscard ? vector : new InsertFragmenter.FragmentSet(vector.urn, vector.name, vector.vectorDocument, Collections.<NucleotideSequenceDocument>emptyList());
    }

    @Override
    public SequenceAnnotationInterval.Direction getInsertDirection() {
        // Only these two directions can be returned, because the stored state is a single boolean.
        return reversed ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
    }
}
