/*
 * Adapts a swappable LoadableElementProvider to ElementProvider, forwarding getElement and its
 * progress listener to whichever source is current.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.plugins.cloud.client.LoadableElementProvider;

import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class CloudElementProvider implements ElementProvider {

    private LoadableElementProvider source;

    public CloudElementProvider(LoadableElementProvider source) {
        setSource(source);
    }

    /**
     * Replaces the delegate, so later getElement calls read the new source; with a null source
     * they throw NullPointerException.
     */
    public void setSource(LoadableElementProvider source) {
        this.source = source;
    }

    public LoadableElementProvider getSource() {
        return source;
    }

    @Override
    public Element getElement(ProgressListener progressListener) throws IOException {
        return source.getElement(progressListener);
    }

}
