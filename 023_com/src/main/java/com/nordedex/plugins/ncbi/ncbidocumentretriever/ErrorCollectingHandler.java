/*
 * Adapts a SaxElementHandler to the element-handler interface by catching the checked exceptions
 * its processElement throws and keeping them for rethrowErrors after parsing.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.io.IOException;

import org.jdom.Element;

import unnamed.SaxElementHandler;

public class ErrorCollectingHandler implements FilteredSaxHandler.ElementHandler {
    private DatabaseServiceException serviceError;
    private IOException ioError;

    public ErrorCollectingHandler(SaxElementHandler handler) {
        this.handler = handler;
    }

    private final SaxElementHandler handler;

    /**
     * Each new error of a kind replaces the previous one, and parsing goes on after a failure.
     */
    public void handleElement(Element e) {
        try{
            handler.processElement(e);
        } catch (DatabaseServiceException e1) {
            this.serviceError = e1;
        }
        catch (IOException e1) {
            this.ioError = e1;
        }
    }

    /**
     * When both kinds were caught, the service error is thrown and the I/O error is dropped.
     */
    public void rethrowErrors() throws DatabaseServiceException, IOException {
        if(serviceError != null) throw serviceError;
        if(ioError != null) throw ioError;
    }
}
