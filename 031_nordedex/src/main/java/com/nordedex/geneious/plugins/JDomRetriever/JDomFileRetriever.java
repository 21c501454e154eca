/*
 * Parses a local XML file as a stream, hands elements that match given ancestry paths to a
 * caller's handler, and reports read progress as it goes. retrieve wraps the paths and the handler
 * in a JDomRetrieverSaxHandler. parseFile installs that handler in a SAXBuilder, so the SAX events
 * build elements through it. The bytes pass through a ProgressInputStream whose listener supplies
 * the file size as the maximum. On a parse error the file is written to the log line by line
 * before the error is rethrown.
 */
package com.nordedex.geneious.plugins.JDomRetriever;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class JDomFileRetriever implements AbstractJDomRetriever {

    public void retrieve(String location, List ancestryStrings, JDomRetrieverSaxHandler$ElementHandler handler, RangeProgressListener listener)
            throws IOException, JDOMException {
        // The root element that parseFile returns is dropped here, so matched elements reach the
        // caller only through handler.
        File f = new File(location);
        JDomRetrieverSaxHandler handler2 = new JDomRetrieverSaxHandler(ancestryStrings, handler);
        parseFile(f, handler2, listener);
    }


    private Element parseFile(final File file, final SAXHandler handler, final RangeProgressListener listener)
            throws IOException, JDOMException {
        // A missing file fails with IllegalArgumentException before any stream is opened, so
        // FileInputStream never throws FileNotFoundException here.
        if (file.exists() == false) {
            throw new IllegalArgumentException("File " + file.getName() + " doesn't exist");
        }
        // Overriding createContentHandler makes the builder send its events to the given handler
        // instead of a fresh default one.
        SAXBuilder saxBuilder = new SAXBuilder() {
            public SAXHandler createContentHandler() {
                return handler;
            }
        };
        // With validation off and every external entity resolving to nothing, parsing never reads
        // a DTD or external resource.
        saxBuilder.setValidation(false);
        saxBuilder.setEntityResolver(new EntityResolver() {
            // every external entity resolves to empty content
            public InputSource resolveEntity(String publicId, String systemId) {
                Logs.logFine("resolve =" + publicId + " system =" + systemId);
            return new InputSource(new StringReader(""));
            }
        });
        saxBuilder.setExpandEntities(false);

        RangeProgressListener listener2 = new RangeProgressListener() {
            public void progress(long value, long max) {
                if (listener != null) {
                    // The max from the stream is ignored and file.length() is sent instead, so the
                    // caller sees progress against the size of the file.
                    listener.progress(value, file.length());
                }
            }

            public boolean isCancelled() {
                if (listener != null) {
                    return listener.isCancelled();
                }
                return false;
            }

            public void complete() {
                if (listener != null) {
                    listener.complete();
                }
            }
        };

        InputStream is = new ProgressInputStream(listener2, new FileInputStream(file));
        try {
            Document doc = saxBuilder.build(is);
            is.close();
            return doc.getRootElement();
        } catch (JDOMParseException jdopex) {
            // Reopens the file from the start so the whole text that failed to parse can be
            // logged, then rethrows the original JDOMParseException.
            InputStream is2 = new ProgressInputStream(listener2, new FileInputStream(file));
            BufferedReader reader = new BufferedReader(new InputStreamReader(is2));
            String text = reader.readLine();
            while (text != null) {
                Logs.logMessage("text =" + text);
                text = reader.readLine();
            }
            throw jdopex;
        }
    }
}
