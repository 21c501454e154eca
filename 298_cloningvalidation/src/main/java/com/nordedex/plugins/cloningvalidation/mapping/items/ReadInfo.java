/*
 * Describes one read document by its name, icon and URN string, and looks the document up again by
 * that URN when it is needed. Equality and hashing use only the URN, so two instances built from
 * the same document are equal even if their names differ.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.laf.g;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.Serializable;
import java.util.Objects;

import javax.swing.Icon;

public class ReadInfo implements Serializable {

    public static final int READ_WIDTH = 300;
    /**
     * The same g.g() test also picks the icon size in the constructor: a height of 28 pairs with a
     * 14 icon, and 32 with 18.
     */
    public static final int READ_HEIGHT = g.g() ? 28 : 32;

    private final String name;
    private final Icon icon;
    /**
     * Stored as a string rather than as the document; getAssociatedApd turns it back into a URN on
     * each call.
     */
    private final String apdURN;

    public ReadInfo(AnnotatedPluginDocument fasta) {
        this.name = fasta.getName();
        this.apdURN = fasta.getURN().toString();
        this.icon = fasta.getIcons().getIcon(g.g() ? 14 : 18);
    }

    public AnnotatedPluginDocument getAssociatedApd() {
        try {
            return DocumentUtilities.getDocumentByURN(new URN(this.apdURN));
        } catch (MalformedURNException e) {
            // A malformed stored URN is rethrown unchecked, so callers need no checked handling.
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
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReadInfo)) {
            return false;
        }
        ReadInfo otherReadInfo = (ReadInfo) obj;
        return Objects.equals(this.apdURN,  otherReadInfo.apdURN);
    }

    @Override
    public int hashCode() {
        return this.apdURN.hashCode();
    }
}
