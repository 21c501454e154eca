/*
 * Makes "urn" URLs readable by answering them with the database's index data for a wrapped
 * document, served as XML text. The JVM asks createURLStreamHandler for a handler per protocol,
 * and only "urn" gets one. When a connection is opened, it looks up the SmartDocument registered
 * for that URN string. getInputStream then fetches that document's index data from the database
 * service held by the factory and returns it as bytes. A SmartDocument must already have been
 * built for the URN, since that is what puts it into the lookup table.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.logging.Logger;

@SuppressWarnings({"JavaDoc"})
public class GeneiousUrlStreamHandlerFactory implements URLStreamHandlerFactory {
    private static final Logger LOGGER = Logger.getLogger(GeneiousUrlStreamHandlerFactory.class.getName());
    private ExtendedDatabaseService databaseService;


    public static boolean enabled = false;

    public static boolean debugEnabled = false;

    public GeneiousUrlStreamHandlerFactory(ExtendedDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public URLStreamHandler createURLStreamHandler(String s) {
        // The protocol name is matched exactly, so only URLs whose scheme is "urn" reach the
        // handler below.
        if ("urn".equals(s)) {
            return new URLStreamHandler() {
                @Override
                public URLConnection openConnection(URL url) {
                    getLogger().fine(url.toString());
                    return new URLConnection(url) {
                        public SmartDocument smartDocument;

                        {
                            // The wrapper is looked up once, when the connection object is
                            // created, in the static URN registry that the SmartDocument
                            // constructor fills; the key is the whole URL string.
                            smartDocument = SmartDocument.forUrn(url.toString());
                        }

                        @Override
                        public void connect() {

                        }

                        @Override
                        public String getContentType() {
                            return "text/xml";
                        }

                        @Override
                        public InputStream getInputStream() {
                            Thread.yield();
                            // The index data comes from the factory's single database service,
                            // reached through the static accessor using the outer instance.
                            String indexData = getDatabaseService(GeneiousUrlStreamHandlerFactory.this).getIndexData(smartDocument.getDocument());
                            Thread.yield();
                            // getBytes uses the platform default charset, so the bytes match what
                            // a reader using the same charset expects.
                            return new ByteArrayInputStream(indexData.getBytes());
                        }
                    };
                }
            };
        }
        else {
            // Returning null for every other protocol lets the JVM fall back to its built-in
            // handlers.
            return null;
        }
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static ExtendedDatabaseService getDatabaseService(GeneiousUrlStreamHandlerFactory factory) {
        return factory.databaseService;
    }
}
