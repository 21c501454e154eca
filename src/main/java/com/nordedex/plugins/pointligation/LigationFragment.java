package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.pointligation.fragments.DocumentFragment;

import java.util.List;

import org.jdom.Element;

/**
 * One piece of a point ligation; the pieces are joined in the order of their index.
 */
public abstract class LigationFragment {
    protected static final String ELEMENT_NAME = "fragment";

    private int index;

    protected LigationFragment(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @param documents the input documents of the ligation
     * @return the residues and annotations this piece contributes, named after its source
     */
    public abstract DefaultSequenceDocument createSequence(List<AnnotatedPluginDocument> documents) throws DocumentOperationException;

    /** @return an element named "fragment", readable by {@link #fromXML(Element)} */
    public abstract Element toXML();

    public static LigationFragment fromXML(Element element) throws DocumentOperationException {
        return new DocumentFragment(element);
    }
}
