/*
 * Abstract base for annotated documents. It adds URN handling, a summary, XML output, note fields,
 * deletion marking, referenced-document tracking and in-memory retention on top of
 * AnnotatedPluginDocument. It also supports text filtering and raw Comparable ordering. The only
 * state it defines itself is the moving flag; every other member is left to subclasses.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public abstract class AnnotatedDocument extends AnnotatedPluginDocument implements TextFilterable, Comparable {
    public abstract String getURNAsText();

    public abstract void setToUniqueURN();

    public abstract void setURN(URN urn) ;

    public abstract Date getCreated();

    public abstract String getSummary();

    public abstract Element toElement(boolean includeDetails);

    public abstract List<Field> getNoteFields();

    public abstract Icons getIcons();
    @Override
    public abstract String getName();

    public abstract boolean isMarkedForDeletion();

    public abstract void setMarkedForDeletion(boolean doDelete);

    public abstract void setReferencedDocuments(Set<URN> referencedDocuments);

    public abstract boolean hasEverBeenInLocalRepository();

    public abstract void keepDocumentsInMemory(List<AnnotatedPluginDocument> forceLoaded);

    public abstract Object getExtendedFieldValue(String fieldCode);

    /**
     * Volatile so that a flag set on one thread is seen by readers on other threads without
     * locking. It starts false, so a new document counts as not moving until setBeingMoved(true)
     * is called.
     */
    private volatile boolean beingMoved = false;

    /**
     * Marks this document as taking part in a move (cut and paste, drag) between locations, or no
     * longer.
     */
    public void setBeingMoved(boolean beingMoved) {
        this.beingMoved = beingMoved;
    }

    /** @return true while this document is part of a move between locations */
    public boolean isBeingMoved() {
        return beingMoved;
    }
}
