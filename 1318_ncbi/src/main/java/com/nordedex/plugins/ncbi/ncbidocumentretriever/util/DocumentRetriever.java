/*
 * An abstract base for retrievers that fetch documents for a query, either handing them to a
 * DocumentCallback or only feeding parse events to an ElementTextHandler. Two shared subclass
 * instances are held as static fields. The shared parseResponse streams a UTF-8 XML response
 * through XmlStreamParser with sanitising switched on. It turns out-of-memory and parse failures
 * into DatabaseServiceException with user-facing messages, choosing the message by the parser's
 * text or by the root cause. The response stream is closed whether parsing succeeds or fails.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.util;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.DocumentCallback;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.JDOMException;

abstract public class DocumentRetriever {
    
    /**
     * Eagerly created shared instances, built when this class is first loaded.
     */
    public final static DefaultRetriever defaultRetriever = new DefaultRetriever();
    public final static AlternateRetriever alternateRetriever = new AlternateRetriever();
    
    /**
     * Retrieves the documents for the specified query.
     * @param query  the query
     * @throws IOException  if any error occurs during the retrieval process
     */
    public abstract void retrieveDocuments(String query, final DocumentCallback callback, ElementTextHandler handler) throws IOException, JDOMException, DatabaseServiceException;
    
    /**
     * Retrieves the documents for the specified query without a callback.
     */
    public abstract void retrieveDocumentsWithoutCallback(String query, ElementTextHandler handler) throws IOException, JDOMException, DatabaseServiceException;
    
    /** 
     * @return human friendly name for this service
     */
    public abstract String getServiceName();
    
    /**
     * Parses the response, passing the parse events to the handler, and closes the stream afterwards.
     */
    protected void parseResponse(final InputStream response, ElementTextHandler handler) throws JDOMException, IOException, DatabaseServiceException {
        try {
            // Passing true wraps the stream in a SanitisedInputStream whose cancellation is driven
            // by the handler.
            XmlStreamParser.parse(true, "UTF-8", response, handler);
        } catch (OutOfMemoryError e) {
            // The error is rethrown as a checked DatabaseServiceException carrying this service's
            // name.
            throw new DatabaseServiceException(getServiceName() + "  " + ErrorUtilities.OUT_OF_MEMORY_MESSAGE, false);
        } catch (DocumentImportException e) {
            String message = e.getMessage();
            // The message checks run in order and the first substring match wins. A null message
            // skips all three and goes to the root-cause check below.
            if(message != null) {
                // This is the SAX wording for a document cut off before its root element closes,
                // so it is reported as incomplete data.
                if(message.contains("XML document structures must start and end within the same entity.")) {
                    throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this search. To avoid this problem, try restricting the search.", true);
                }
                else if(message.contains("Content is not allowed in prolog.")) {
                    throw new DatabaseServiceException("NCBI's servers sent back results in an unexpected format.  This probably means NCBI is having problems."
                            +"\n\nIf this problem persists, "+PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON,false);
                }
                else if(message.contains("Search Backend failed:")) {
                    throw new DatabaseServiceException("NCBI says: \"" + message + "\"." +
                            " This probably means NCBI is having temporary problems with their servers." +
                            "\n\nIf this problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, false);
                }
            }

            // This is reached only when no known message matched.
            Throwable cause = ErrorUtilities.getRootCause(e);

            // A network-connection failure deep in the cause chain gets its own message, and the
            // cause is kept attached.
            if(cause instanceof DatabaseServiceException && ((DatabaseServiceException)cause).isNetworkConnectionError()) {
                throw new DatabaseServiceException(cause, "NCBI says: \"" + message + "\"." +
                        " This probably means NCBI is having temporary problems." +
                        "\n\nTry restarting the search, if this problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON,true);
            }
            // Otherwise the exception is wrapped with the parser's message unchanged, which may be
            // null.
            throw new DatabaseServiceException(e, message, false);
        } finally {
            // This runs on success and on every exception path, so callers never close the stream
            // themselves.
            GeneralUtilities.attemptClose(response);
        }
    }
}
