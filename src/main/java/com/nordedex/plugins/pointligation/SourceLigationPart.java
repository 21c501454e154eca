/*
 * Describes a piece as one interval of a source sequence. Building the piece and writing XML are
 * both passed to a DocumentFragment made from these fields, with the interval wrapped in a
 * one-element list. Because the class extends h, its index can be reassigned after construction.
 * asDocumentFragment reads getIndex on each call, so the new index is picked up. Subclass i adds
 * nothing beyond the constructor, and g also writes its enzyme set names into the element this
 * class returns.
 */
package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.pointligation.fragments.DocumentFragment;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * A ligation piece taken from one interval of a source sequence.
 */
public abstract class SourceLigationPart extends h {
    private final URN sourceUrn;
    private final int joinIndex;
    private final SequenceAnnotationInterval interval;
    private final boolean copyAnnotations;
    private final boolean startIsSequenceEnd;
    private final boolean endIsSequenceEnd;

    protected SourceLigationPart(int index, URN sourceUrn, int joinIndex, SequenceAnnotationInterval interval,
                                 boolean copyAnnotations, boolean startIsSequenceEnd, boolean endIsSequenceEnd) {
        super(index);
        this.sourceUrn = sourceUrn;
        this.joinIndex = joinIndex;
        this.interval = interval;
        this.copyAnnotations = copyAnnotations;
        this.startIsSequenceEnd = startIsSequenceEnd;
        this.endIsSequenceEnd = endIsSequenceEnd;
    }

    public URN getSourceUrn() {
        return sourceUrn;
    }

    /**
     * A new DocumentFragment is made on each call, so it always reflects the current index.
     */
    private DocumentFragment asDocumentFragment() {
        return new DocumentFragment(getIndex(), sourceUrn, joinIndex, Collections.singletonList(interval),
                copyAnnotations, startIsSequenceEnd, endIsSequenceEnd);
    }

    @Override
    public DefaultSequenceDocument createSequence(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        return asDocumentFragment().createSequence(documents);
    }

    @Override
    public Element toXML() {
        // The element has the same form as a DocumentFragment's, and subclasses such as g add
        // their own children to it.
        return asDocumentFragment().toXML();
    }
}
