/*
 * Runs a SAX parse of an XML stream into a BlastResultHandler, optionally through a
 * SanitisedInputStream built from the handler's sanitise options. The various failures are mapped
 * into DocumentImportException or IOException. The reader is the Xerces parser bundled with the
 * JDK, and its entity resolver replaces every external entity with empty input.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.fileimportexport.genbank.SanitisedInputStream;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.localdatabase.AddingToDeletedFolderDatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.BlastResultHandler;
import com.nordedex.plugins.sequencesearch.CallbackException;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlDocumentParser {
    /**
     * The handler's callbacks do the actual document building; exceptions they raise arrive here
     * as CallbackException and are sorted by their root cause.
     */
    public static void parse(boolean sanitise, String encoding, InputStream streamForParsing, BlastResultHandler blastHandler) throws IOException, DocumentImportException {
        XMLReader xmlReader = createXmlReader();
        configureResolver(xmlReader);
        xmlReader.setContentHandler(blastHandler);
        InputStream is;
        if (sanitise){
            is = new SanitisedInputStream(encoding, streamForParsing, SanitisedInputStream.Filter.ANGLES_AND, blastHandler.sanitiseOptions);
        }else{
            is = streamForParsing;
        }
        try {
            InputSource inputSource = new InputSource(is);
            // The given encoding is passed to the parser for the byte stream; with null, the
            // parser detects the encoding itself.
            if (encoding != null) {
                inputSource.setEncoding(encoding);
            }
            xmlReader.parse(inputSource);
        } catch (SAXException e) {
            // The sanitised stream is finished before the failure is reported, as it is after a
            // successful parse.
            if (sanitise){
                ((SanitisedInputStream)is).finish();
            }
            throw new DocumentImportException(e.getMessage(), e);
        } catch (CallbackException e){
            Throwable root = Throwables.getRootCause(e);
            // A failed add into a deleted folder keeps the callback's own message, a wrapped
            // import failure is rethrown with the root's message, and anything else propagates
            // unchanged.
            if(root instanceof AddingToDeletedFolderDatabaseServiceException) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            else if(root instanceof DocumentImportException){
                throw new DocumentImportException(root.getMessage(), root);
            }
            else {
                throw e;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalArgumentException ex) {
            // Only this exact message is turned into an IOException; any other
            // IllegalArgumentException propagates as is.
            if ("No sequence element in record".equals(ex.getMessage())){
                throw new IOException(ex);
            }
            else {
                throw ex;
            }
        }
        if (sanitise){
            ((SanitisedInputStream)is).finish();
        }
    }

    // try and prevent external dtd loading for documents that have specified them
    protected static void configureResolver(XMLReader xmlReader) {
        xmlReader.setEntityResolver(
                new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicID, String systemID) {
                        DebugLog.debug("resolve =" + publicID + " system =" + systemID);
                        // An empty source for every external entity means a DTD or entity named in
                        // the document is never fetched from the network or disk.
                        return new InputSource(new StringReader(""));
                    }
                }
        );
    }

    private static XMLReader createXmlReader() throws DocumentImportException {
        XMLReader xmlReader;
        try {
            // The reader is chosen by class name, so creation fails with a DocumentImportException
            // if that JDK-internal class is unavailable.
            xmlReader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        } catch (SAXException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return xmlReader;
    }
}
