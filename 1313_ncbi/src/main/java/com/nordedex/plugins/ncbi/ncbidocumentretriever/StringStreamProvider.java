package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Serves a fixed string as a stream in place of a URL fetch; each call gives a new stream.
 */
public class StringStreamProvider {
    private String content;

    public StringStreamProvider(String content) {
        this.content = content;
    }

    /**
     * Opens a new input stream of the content
     *
     * @param url It is ignored here.
     * @return A new ByteArrayInputStream containing the content encoded as UTF-8, or null if there is no content.
     */
    public ByteArrayInputStream openStream(URL url) throws UnsupportedEncodingException {
        if (content == null) {
            return null;
        }
        // Encoded as UTF-8 whatever the platform default, so the byte counts do not change between
        // machines.
        return new ByteArrayInputStream(content.getBytes("UTF-8"));
    }
}
