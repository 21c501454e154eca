/*
 * Single-method callback that hands a DocumentList to its implementer.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentList;

public interface DocumentCallback {
    public void handleDocument(DocumentList documentList);
}
