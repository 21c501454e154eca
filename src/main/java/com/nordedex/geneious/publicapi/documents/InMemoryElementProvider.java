package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An {@link ElementProvider} holding an element already in memory.
 */
public class InMemoryElementProvider implements ElementProvider {
    private final Element element;

    public InMemoryElementProvider(Element element) {
        this.element = element;
    }

    public Element getElement(ProgressListener progressListener) {
        return element;
    }
}
