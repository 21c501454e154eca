/*
 * Callback that receives each element matching an ancestry path once that element is fully parsed.
 */
package com.nordedex.geneious.plugins.JDomRetriever;

import org.jdom.Element;

public interface JDomRetrieverSaxHandler$ElementHandler {
    public void handle(Element element);
}
