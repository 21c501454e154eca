/*
 * A Retriever that also gives each accession's URL and receives the content element
 * JdomDownloadHelper builds from it.
 */
package com.nordedex.geneious.plugins;

import java.net.URL;

import org.jdom.Element;

public interface JdomDownloadHelper$TextRetriever extends JdomDownloadHelper$Retriever {
    public URL getUrlFor(String accession);
    public void addElement(Element element);
}
