/*
 * Defines the callback that receives a document built after a delay.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

public interface JDomDocumentRetriever$DelayedDocumentListener {
    void documentReady(PluginDocument document);
}
