package com.nordedex.plugins.ncbi.ncbidocumentretriever.eutils;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.StreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Fetches an XML document from an E-utilities address (or from the installed {@link StreamProvider}) and returns
 * its root element. The DTD the document refers to is never fetched.
 */
public class NcbiXmlFetcher {
    private static final int TIMEOUT_MILLIS = 60000;

    /**
     * @throws DatabaseServiceException if the server answers with an error status
     */
    public Element fetchElement(String address) throws IOException, JDOMException, DatabaseServiceException {
        URL url = new URL(address);
        InputStream in = null;
        StreamProvider provider = StreamProvider.getInstance();
        if (provider != null) {
            in = provider.openStream(url);
        }
        if (in == null) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status >= 400) {
                    throw new DatabaseServiceException("The NCBI server answered " + status + " for " + address, status >= 500);
                }
            }
            in = connection.getInputStream();
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new StringReader("")));
            return builder.build(in).detachRootElement();
        } finally {
            in.close();
        }
    }
}
