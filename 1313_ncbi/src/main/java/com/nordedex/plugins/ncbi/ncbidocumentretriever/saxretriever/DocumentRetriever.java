/*
 * Defines the common contract for fetching an XML result document and feeding it to a
 * BlastResultHandler. Two subclasses are shown: one reads local files and one reads URLs. Each
 * subclass obtains an InputStream its own way and hands it to parseStream, which runs the SAX
 * parse and turns parser failures into DatabaseServiceException messages. Two shared instances are
 * kept as static fields, so callers can pick a source without constructing one.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.BlastResultHandler;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.JDOMException;

public abstract class DocumentRetriever {
    /**
     * Single shared instances that callers use instead of constructing their own retrievers.
     */
    public static final FileRetriever fileRetriever = new FileRetriever();
    public static final SaxURLRetriever urlRetriever = new SaxURLRetriever();

    public abstract void retrieve(String urlString, ProgressListener listener, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException;

    public abstract void retrieveWithoutProgress(String urlString, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException;

    public abstract String getOutOfMemoryMessage();

    /**
     * Parses the whole stream into blastHandler and closes the stream in the finally block whether
     * parsing succeeds or fails; IOException from the parse passes through unchanged.
     */
    protected void parseStream(InputStream stream, BlastResultHandler blastHandler) throws JDOMException, IOException, DatabaseServiceException {
        try{
            // Sanitise the stream before parsing it.
            boolean sanitise = true;

            XmlDocumentParser.parse(sanitise, "UTF-8", stream, blastHandler);
        } catch(OutOfMemoryError e) {
            // Running out of memory while building documents is reported with the subclass's own
            // wording plus the shared memory advice.
            throw new DatabaseServiceException(getOutOfMemoryMessage()+"  "+ ErrorUtilities.MEMORY_ADVICE_MESSAGE, false);
        } catch(DocumentImportException e) {
            String message = e.getMessage();
            // Known parser and server messages are matched by substring and replaced with
            // explanations; the checks run in order and the first match wins.
            if(message != null) {
                if(message.contains("XML document structures must start and end within the same entity.")) {
                    throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this search. To avoid this problem, try restricting the search.", true);
                }
                if(message.contains("Content is not allowed in prolog.")) {
                    throw new DatabaseServiceException("NCBI's servers sent back results in an unexpected format.  This probably means NCBI is having problems.\n\n" +
                        "If this problem persists, please use the Support button in the Geneious toolbar to contact us", false);
                }
                if (message.contains("Search Backend failed:")){
                    throw new DatabaseServiceException("NCBI says: \""+message+"\". This probably means NCBI is having temporary problems with their servers.\n\n"+
                            "If this problem persists, please use the Support button in the Geneious toolbar to contact us", false);
                }
            }

            // A network error that surfaced as an import failure is rethrown with the underlying
            // exception as cause and the flag set to true.
            Throwable cause = ErrorUtilities.getUnderlyingCause(e);
            if (cause instanceof DatabaseServiceException && (((DatabaseServiceException) cause).isNetworkConnectionError())) {
                throw new DatabaseServiceException(cause, "NCBI says: \""+message+"\". This probably means NCBI is having temporary problems.\n\n" +
                            "Try restarting the search, if this problem persists, please use the Support button in the Geneious toolbar to contact us", true);
            }

            // Any other import failure keeps its original message and is flagged false.
            throw new DatabaseServiceException(e, message, false);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }
}
