/*
 * Runs a SAX parse of an input stream and delivers the events to an ElementTextHandler. Each call
 * builds and configures a fresh reader, with external DTD and entity loading turned off. When
 * cancelable is true, the stream is wrapped in a SanitisedInputStream tied to the handler's cancel
 * flag. That wrapper's checkForErrors runs after a successful parse, and also after a SAX failure
 * before the failure is rethrown. Exceptions raised from handler code are remapped: some
 * CallbackException causes become DocumentImportException, array index failures become
 * DocumentImportException, and one specific IllegalArgumentException becomes IOException.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.util;

import com.nordedex.fileimportexport.genbank.SanitisedInputStream;
import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.localdatabase.AddingToDeletedFolderDatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.sequencesearch.CallbackException;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlStreamParser {

    /**
     * Parse the supplied stream and deliver the parse events to the supplied
     * handler
     *
     * @param cancelable whether to wrap the stream in a {@link SanitisedInputStream}
     * @param encoding the encoding of the stream, or null
     * @param s the stream to parse
     * @param handler the content handler to receive xml events from the parse
     *
     * @throws IOException if an IO error occurred in the underlying stream
     * @throws DocumentImportException if any parsing error occured
     */
    public static void parse(final boolean cancelable, final String encoding, final InputStream s, final ElementTextHandler handler)
            throws IOException, DocumentImportException {
        // Each call creates its own reader, so concurrent parses share no parser state.
        final XMLReader reader = createReader();
        configureReader(reader);
        reader.setContentHandler(handler);
        // The casts further down depend on this line, because the input is a SanitisedInputStream
        // only when cancelable is true.
        InputStream input = cancelable ? new SanitisedInputStream(encoding, s, SanitisedInputStream.Filter.ANGLES_AND, handler.cancelable) : s;

        try {
            InputSource inputSource = new InputSource(input);
            // With a null encoding the parser works out the encoding from the document itself.
            if (encoding != null) {
                inputSource.setEncoding(encoding);
            }
            reader.parse(inputSource);
        } catch(SAXException ex) {
            // If checkForErrors throws, its exception propagates in place of the SAX error wrapped
            // below.
            if(cancelable) {
                ((SanitisedInputStream)input).checkForErrors();
            }
            throw new DocumentImportException(ex.getMessage(), ex);
        } catch (CallbackException ce) {
            // Only the root cause is inspected. Two cause types are rewrapped as
            // DocumentImportException, and any other CallbackException is rethrown unchanged.
            Throwable cause = Throwables.getRootCause(ce);
            if(cause instanceof AddingToDeletedFolderDatabaseServiceException) {
                // This branch keeps the outer exception's message.
                throw new DocumentImportException(ce.getMessage(), ce);
            }
            else if(cause instanceof DocumentImportException) {
                // This branch uses the root cause's own message and makes the cause the wrapped
                // exception.
                throw new DocumentImportException(cause.getMessage(), cause);
            }
            throw ce;
        }
        catch (ArrayIndexOutOfBoundsException ae) {
            throw new DocumentImportException(ae.getMessage(), ae);
        } catch (IllegalArgumentException e) {
            // The message must match exactly. Any other IllegalArgumentException propagates as it
            // is.
            if("No sequence element in record".equals(e.getMessage())) {
                // no sequence in hit
                throw new IOException(e);
            }
            else {
                throw e;
            }
        }

        // This runs only when the parse finished without an exception.
        if(cancelable) {
            ((SanitisedInputStream)input).checkForErrors();
        }
    }    

    /**
     * Turns off loading of external DTDs and of external general and parameter entities. If the
     * reader does not recognise or support one of these features, a RuntimeException is thrown.
     */
    protected static void configureReader(XMLReader reader) {
        try {
            // This feature name is specific to Xerces, which is the parser createReader requests.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        }

        // Any entity the parser still asks for is logged and resolved to empty content, so nothing
        // is read from outside the document.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
                BlastLogger.log("resolve ="+publicId+" system ="+systemId);
                return new InputSource(new StringReader(""));
            }
        });
    }

    /**
     * Requests the JDK-internal Xerces SAX parser by class name. A SAXException, for example when
     * that class cannot be created, becomes a DocumentImportException.
     */
    private static XMLReader createReader() throws DocumentImportException {
        try {
            return XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        } catch (SAXException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
