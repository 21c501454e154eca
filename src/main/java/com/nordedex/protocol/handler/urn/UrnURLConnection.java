package com.nordedex.protocol.handler.urn;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/** A {@link URLConnection} implementation that fetches the content pointed to by the URN specified by the URL. */
public final class UrnURLConnection extends URLConnection {

    /** The URN from the URL. */
    private final URN urn;


    /**
     * @param url The URL specified.
     * @throws IOException If the URL does not specify a valid URN.
     */
    UrnURLConnection(URL url) throws IOException {
        super(url);
        try {
            urn = new URN(url.toString());
        } catch (MalformedURNException e) {
            // The cause is flattened to its text, so callers get an IOException without the
            // MalformedURNException attached.
            throw new IOException(e.toString());
        }
    }


    /** {@inheritDoc} */
    public void connect() throws IOException { }


    /** {@inheritDoc} */
    public InputStream getInputStream() throws IOException {
        // Lookup runs on every call rather than in connect(), which does nothing; each stream
        // reflects the document as stored at that moment.
        AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
        if (doc == null) {
            throw new IOException("No such document: " + urn.toString());
        } else {
            List<String> values = (List) doc.getSearchableFieldsAndValues().get(DocumentField.ALL);
            // Only the first value under DocumentField.ALL is served, and it is taken to be the
            // serialized document; an empty list throws IndexOutOfBoundsException here.
            final String serializedDocument = values.get(0);
            // getBytes() uses the platform default charset, so the bytes match the declared XML
            // only when that charset agrees with the content.
            return new ByteArrayInputStream(serializedDocument.getBytes());
        }
    }

    
    /** {@inheritDoc} */
    @Override
    public String getContentType() {
        // Fixed regardless of the document, matching the serialized form returned by
        // getInputStream().
        return "text/xml";
    }
}
