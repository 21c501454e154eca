package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;

/**
 * The value of the icon column of the document table: the document's icons. Sorting the column
 * groups documents by their type.
 */
class IconValue implements Comparable<IconValue>, CellToolTip {
    private final Icons icons;
    private final AnnotatedPluginDocument document;

    IconValue(Icons icons, AnnotatedPluginDocument document) {
        this.icons = icons;
        this.document = document;
    }

    Icons getIcons() {
        return icons;
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

    private String getTypeName() {
        Class<?> documentClass = document.getDocumentClass();
        return documentClass == null ? "" : documentClass.getSimpleName();
    }

    public int compareTo(IconValue other) {
        return getTypeName().compareTo(other.getTypeName());
    }

    public String getTooltip() {
        return getTypeName();
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}
