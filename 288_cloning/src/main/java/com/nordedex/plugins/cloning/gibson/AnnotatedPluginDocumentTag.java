package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import org.jdom.Element;

/**
 * Tag for an insert or backbone document in the assembly list; isInsertOrderEnabled checks these
 * tags for lists.
 */
public class AnnotatedPluginDocumentTag extends CloningTag {
    public AnnotatedPluginDocumentTag(AnnotatedPluginDocument document) {
        super(document);
    }

    /**
     * Rebuilds the tag from its XML form, so saved options can restore their tags.
     */
    public AnnotatedPluginDocumentTag(Element element) throws XMLSerializationException {
        super(element);
    }
}
