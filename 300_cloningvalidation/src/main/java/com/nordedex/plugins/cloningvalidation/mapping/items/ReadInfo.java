/*
 * Keeps a read's name, its 14-pixel icon and its document URN as a string, so the read can be
 * displayed and later resolved back to its document. Identity rests on the URN alone.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.Serializable;
import java.util.Objects;

import javax.swing.Icon;

public class ReadInfo implements Serializable {

    /**
     * Preferred size in pixels of a single read's row panel; SingleReadListItem also uses the
     * width to decide when a name needs a tooltip.
     */
    public static final int READ_WIDTH = 300;
    public static final int READ_HEIGHT = 40;
    private final String name;
    private final Icon icon;
    private final String apdURN;

    public ReadInfo(AnnotatedPluginDocument read) {
        name = read.getName();
        apdURN = read.getURN().toString();
        icon = read.getIcons().getIcon(14);
    }

    public AnnotatedPluginDocument getAssociatedApd() {
        try {
            // Looks the document up again on each call; a malformed stored URN is rethrown
            // unchecked.
            return DocumentUtilities.getDocumentByURN(new URN(apdURN));
        } catch (MalformedURNException e) {
            throw new RuntimeException(e);
        }
    }

    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReadInfo)) return false;
        ReadInfo info = (ReadInfo)obj;
        // Equality and hashCode use only the URN, so two reads with different names but the same
        // URN are equal.
        return Objects.equals(this.apdURN, info.apdURN);
    }

    @Override
    public int hashCode() {
        return apdURN.hashCode();
    }
}
