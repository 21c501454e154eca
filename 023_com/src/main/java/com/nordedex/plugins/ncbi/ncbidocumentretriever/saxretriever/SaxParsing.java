/*
 * Parses an XML stream with SAX into a DocumentSaxHandler, optionally passing the bytes through a
 * SanitisedInputStream first. The reader is the Xerces parser, created by class name and given an
 * entity resolver that yields empty input; the handler receives the content events. SAX and
 * array-index failures come out as DocumentImportException.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.fileimportexport.genbank.SanitisedInputStream;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import unnamed.DocumentSaxHandler;
import unnamed.Log;

public class SaxParsing {
    /**
     * encoding may be null, in which case the parser detects it. When replaceIllegalCharatcers is
     * true, the sanitiser is finished after a successful parse or after a SAX failure.
     */
    public static void parseDocument(boolean replaceIllegalCharatcers, String encoding, InputStream in, DocumentSaxHandler handler) throws IOException, DocumentImportException {
        XMLReader parser = createReader();

        setLenientResolver(parser);
        parser.setContentHandler(handler);

        SanitisedInputStream sanitisedInputStream = null;
        if(replaceIllegalCharatcers){
            // The sanitiser reports to the handler's sanitiserListener.
            sanitisedInputStream = new SanitisedInputStream(encoding, in, SanitisedInputStream.Filter.ANGLES_AND, handler.sanitiserListener);
            in = sanitisedInputStream;
        }

        try{
            InputSource parseSource = new InputSource(in);
            if(encoding != null) {parseSource.setEncoding(encoding);}
            parser.parse(parseSource);
            
        }
        catch(SAXException e){
            if(replaceIllegalCharatcers){
                sanitisedInputStream.finish();
            }
            throw new DocumentImportException(e.getMessage(), e);
        }
        catch(ArrayIndexOutOfBoundsException e){
            throw new DocumentImportException(e.getMessage(), e);
        }

        if(replaceIllegalCharatcers){
            sanitisedInputStream.finish();
        }
    }

    protected static void setLenientResolver(XMLReader parser) {
        parser.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String name, String id) {
                //used to stop parser from downloading files from the internet to resolve entity references (like &).
                Log.debug("resolve =" + name + " system =" + id);
                return new InputSource(new StringReader(""));
            }
        });
    }

    private static XMLReader createReader() throws DocumentImportException {
        try {
            // The JDK's internal Xerces class is named directly. If it cannot be created, the
            // SAXException becomes a DocumentImportException.
            return XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        } catch (SAXException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }
}
