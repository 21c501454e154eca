/*
 * Describes a piece as a source document URN plus intervals of it. The piece is built by finding
 * the source, first among the given documents and then by URN lookup, extracting the intervals,
 * and dropping the annotations unless they are to be copied. The XML constructor reads the same
 * children that toXML writes: index, document, join, one interval element per interval, and three
 * flags, so the two must change together. joinIndex and the two end flags are stored, serialized
 * and exposed by getters, but they play no part in building the piece.
 */
package com.nordedex.plugins.pointligation.fragments;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.pointligation.LigationFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * A ligation piece taken from intervals of a sequence document.
 */
public class DocumentFragment extends LigationFragment {
    private final URN documentUrn;
    private final int joinIndex;
    private final List<SequenceAnnotationInterval> intervals;
    private final boolean copyAnnotations;
    private final boolean startIsSequenceEnd;
    private final boolean endIsSequenceEnd;

    /**
     * @param index              position of this piece in the ligation
     * @param documentUrn        the source sequence
     * @param joinIndex          index of the piece this one is joined to, or -1 for the one before it
     * @param intervals          1-based intervals of the source, taken in order (reverse complemented when directed left)
     * @param copyAnnotations    whether the source annotations inside the intervals are kept
     * @param startIsSequenceEnd whether the start of this piece is an end of the source sequence
     * @param endIsSequenceEnd   whether the end of this piece is an end of the source sequence
     */
    public DocumentFragment(int index, URN documentUrn, int joinIndex, List<SequenceAnnotationInterval> intervals,
                            boolean copyAnnotations, boolean startIsSequenceEnd, boolean endIsSequenceEnd) {
        super(index);
        this.documentUrn = documentUrn;
        this.joinIndex = joinIndex;
        // The caller's list is copied, so later changes to it do not reach this fragment, and
        // getIntervals hands out a list that cannot be modified.
        this.intervals = Collections.unmodifiableList(new ArrayList<SequenceAnnotationInterval>(intervals));
        this.copyAnnotations = copyAnnotations;
        this.startIsSequenceEnd = startIsSequenceEnd;
        this.endIsSequenceEnd = endIsSequenceEnd;
    }

    public DocumentFragment(Element element) throws DocumentOperationException {
        // A missing or non-numeric index makes parseInt throw NumberFormatException rather than
        // DocumentOperationException; the same holds for join below.
        super(Integer.parseInt(element.getChildText("index")));
        try {
            // A malformed URN is turned into a DocumentOperationException, so callers handle one
            // kind of failure.
            documentUrn = new URN(element.getChildText("document"));
        } catch (MalformedURNException e) {
            throw new DocumentOperationException("Invalid source document in ligation fragment: " + e.getMessage(), e);
        }
        joinIndex = Integer.parseInt(element.getChildText("join"));
        List<SequenceAnnotationInterval> readIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (Object child : element.getChildren("interval")) {
            // Each interval is parsed from the text that toString(true) writes in toXML, in the
            // order written.
            readIntervals.add(new SequenceAnnotationInterval(((Element) child).getText()));
        }
        intervals = Collections.unmodifiableList(readIntervals);
        // A missing flag reads as false, because Boolean.parseBoolean returns false for null.
        copyAnnotations = Boolean.parseBoolean(element.getChildText("copyAnnotations"));
        startIsSequenceEnd = Boolean.parseBoolean(element.getChildText("startIsSequenceEnd"));
        endIsSequenceEnd = Boolean.parseBoolean(element.getChildText("endIsSequenceEnd"));
    }

    public URN getDocumentUrn() {
        return documentUrn;
    }

    public int getJoinIndex() {
        return joinIndex;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    public boolean isStartSequenceEnd() {
        return startIsSequenceEnd;
    }

    public boolean isEndSequenceEnd() {
        return endIsSequenceEnd;
    }

    @Override
    public DefaultSequenceDocument createSequence(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        AnnotatedPluginDocument source = null;
        // A selected document with a matching URN is preferred, and the first match wins; the
        // lookup by URN is used only when none matches.
        for (AnnotatedPluginDocument document : documents) {
            if (documentUrn.equals(document.getURN())) {
                source = document;
                break;
            }
        }
        if (source == null) {
            source = DocumentUtilities.getDocumentByURN(documentUrn);
        }
        if (source == null) {
            throw new DocumentOperationException("The sequence " + documentUrn + " used in the ligation could not be found");
        }
        PluginDocument pluginDocument = source.getDocument();
        // A document found by URN may not be a sequence, so this is checked before the cast.
        if (!(pluginDocument instanceof SequenceDocument)) {
            throw new DocumentOperationException(source.getName() + " is not a sequence");
        }
        // The intervals are passed in list order, so the piece holds their residues in that order.
        DefaultSequenceDocument piece = SequenceExtractionUtilities.extractIntervals((SequenceDocument) pluginDocument,
                intervals.toArray(new SequenceAnnotationInterval[intervals.size()]));
        // When annotations are not copied, the piece has none for the operation to move.
        if (!copyAnnotations) {
            piece.setAnnotations(Collections.<SequenceAnnotation>emptyList());
        }
        // The piece takes the source document's name, which the operation uses as the name of the
        // concatenation annotation.
        piece.setName(source.getName());
        return piece;
    }

    @Override
    public Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.addContent(new Element("index").setText(Integer.toString(getIndex())));
        element.addContent(new Element("document").setText(documentUrn.toString()));
        element.addContent(new Element("join").setText(Integer.toString(joinIndex)));
        for (SequenceAnnotationInterval interval : intervals) {
            // The true argument selects the text form that the XML constructor parses back into an
            // interval.
            element.addContent(new Element("interval").setText(interval.toString(true)));
        }
        element.addContent(new Element("copyAnnotations").setText(Boolean.toString(copyAnnotations)));
        element.addContent(new Element("startIsSequenceEnd").setText(Boolean.toString(startIsSequenceEnd)));
        element.addContent(new Element("endIsSequenceEnd").setText(Boolean.toString(endIsSequenceEnd)));
        return element;
    }
}
