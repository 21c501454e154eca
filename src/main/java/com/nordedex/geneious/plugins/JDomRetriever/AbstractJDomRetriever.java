/*
 * Contract for sources that parse XML from a location and pass each element matching an ancestry
 * path to a handler, reporting progress to a listener.
 */
package com.nordedex.geneious.plugins.JDomRetriever;

import com.nordedex.geneious.plugins.RangeProgressListener;

import java.io.IOException;
import java.util.List;

import org.jdom.JDOMException;

public interface AbstractJDomRetriever {
    public void retrieve(String location, List ancestryStrings, JDomRetrieverSaxHandler$ElementHandler handler, RangeProgressListener listener)
            throws IOException, JDOMException;
}
