package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Helpers for naming alignments made from other documents.
 */
public class SequenceAlignmentUtilities {

    private SequenceAlignmentUtilities() {
    }

    /**
     * @return the name to build a new alignment's name on: the name of the alignment or sequence list it was made from
     */
    public static String getAlignmentName(AnnotatedPluginDocument document) {
        return document.getName();
    }
}
