/*
 * Extends the document listener with a callback that receives an annotated plugin document.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;

public interface AnnotatedDocumentListener extends DocumentListener {
    public void onAnnotatedDocument(AnnotatedPluginDocument doc);
}
