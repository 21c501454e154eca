/*
 * Subclasses of ElementTextHandler only implement processElement. handleRootElement forwards each
 * root element to it, and the element names and cancelable go straight to the superclass
 * constructor.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.xml;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.io.IOException;
import java.util.List;

import jebl.util.Cancelable;

import org.jdom.Element;

/**
 * Reads fetched XML, handing each element with one of the given names to {@link #processElement(Element)}.
 */
public abstract class ElementProcessor extends ElementTextHandler {

    protected ElementProcessor(List<String> elementNames, Cancelable cancelable) {
        super(elementNames, cancelable);
    }

    public abstract void processElement(Element element) throws DatabaseServiceException, IOException;

    @Override
    public void handleRootElement(Element element) throws DatabaseServiceException, IOException {
        // Exceptions from processElement propagate to the caller unchanged.
        processElement(element);
    }
}
