package com.nordedex.core.documents;

import java.awt.Image;

/**
 * Supplies the image and the selection used when documents are dragged.
 */
public interface DocumentDragSource {
    /**
     * @return an image of the documents that are about to be dragged
     */
    public Image getDragImage();

    /**
     * @return the selected documents to drag
     */
    public DocumentListSelection exportDocuments();
}
