package com.nordedex.plugins.ncbi.blast.ncbiblast.parsing;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.util.List;

import jebl.util.Cancelable;

import org.jdom.Element;

/**
 * Reads a fetched NCBI result, handing each element with one of the given names to {@link #handleElement(Element)},
 * and keeps the result count the response reports.
 */
public abstract class BlastResultHandler extends ElementTextHandler {
    private int count = -1;

    protected BlastResultHandler(List<String> elementNames, Cancelable cancelable) {
        super(elementNames, cancelable);
    }

    public abstract void handleElement(Element element) throws DatabaseServiceException;

    @Override
    public void handleRootElement(Element element) throws DatabaseServiceException {
        handleElement(element);
    }

    /** @param count the number of results the response reports */
    protected void setCount(int count) {
        this.count = count;
    }

    /** @return the number of results the response reports, or -1 if not known */
    public int getCount() {
        return count;
    }
}
