/*
 * Turns a parse of a downloaded NCBI XML stream into a single DatabaseServiceException path for
 * memory and import failures. Subclasses supply only the message used when parsing runs out of
 * memory. parseStream hands the stream and SAX handler to XmlStreamParser, maps each failure to a
 * user-facing DatabaseServiceException, and closes the stream whatever the outcome. JDOMException
 * and IOException are left to propagate to the caller unchanged. The two static instances give
 * callers ready-made retrievers, one per kind of memory message.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.JDOMException;

public abstract class AbstractSaxRetriever {
    
    public static final LoadMemoryErrorRetriever outOfMemoryRetriever = new LoadMemoryErrorRetriever();
    
    public static final UrlDownloadRetriever downloadRetriever = new UrlDownloadRetriever();
    
    /**
     * Prefix of the message shown when parsing throws OutOfMemoryError; ErrorUtilities' memory
     * suggestion is appended after two spaces.
     */
    public abstract String getErrorMessage();        
    
    /**
     * Note that closes stream
     */
    protected void parseStream( InputStream streamToProcess, NcbiFilteredSaxHandler handler )
                               throws JDOMException, IOException, DatabaseServiceException {
        try {
            XmlStreamParser.parse( streamToProcess, handler );

        } catch( OutOfMemoryError memoryException ) {
            throw new DatabaseServiceException( getErrorMessage() + "  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION,
                    false );

        } catch( DocumentImportException e ) {
            String NCBIMessage = XmlStreamParser.NCBI_TERMINATION_ERROR_START;

            // XmlStreamParser.NCBI_TERMINATION_ERROR_START is the parser's text for input that
            // ends inside an element, so a match means the server's response stopped early and the
            // user gets advice on narrowing the search instead of the raw parser message.
            if( e.getMessage().contains( NCBIMessage ) ) {

                throw new DatabaseServiceException(
                        "NCBI's servers sent back incomplete data for this BLAST. " +
                        "To avoid this problem, try restricting the BLAST, " +
                        "for example by adding a Entrez query term (in the advanced BLAST options) to restrict the search to a taxonomic node," +
                        " such as human[orgn]", false);

            } else {
                throw new DatabaseServiceException( e, e.getMessage(), false );
            }
        } finally {

            // Closing in finally releases the stream on success and on every exception path, so
            // callers must not read the stream again after this returns.
            GeneralUtilities.attemptClose( streamToProcess );
        }
    }

}
