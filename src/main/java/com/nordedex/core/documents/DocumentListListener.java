/*
 * Extends DocumentListener with a callback that receives a removed AnnotatedPluginDocument.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;

public interface DocumentListListener extends DocumentListener {
    void documentRemoved(AnnotatedPluginDocument document);
}
