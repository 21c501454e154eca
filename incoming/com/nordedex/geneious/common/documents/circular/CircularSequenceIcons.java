package com.nordedex.geneious.common.documents.circular;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * Icons for circular sequences.
 */
public final class CircularSequenceIcons {
    private CircularSequenceIcons() {
    }

    /** The icon of a circular sequence document. */
    public static final Icons documentIcon = IconUtilities.getIcons("circularSequence16.png");
}
