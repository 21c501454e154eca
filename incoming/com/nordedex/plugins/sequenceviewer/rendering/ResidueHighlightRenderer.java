package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * Draws the marks on residues that link to a referenced sequence.
 */
public final class ResidueHighlightRenderer {
    private ResidueHighlightRenderer() {
    }

    /** Icon of the action that goes to the referenced sequence. */
    public static final Icons GO_TO_REFERENCE_ICON = IconUtilities.getIcons("goToReferenceBlue.png");
}
