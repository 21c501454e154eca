/*
 * Builds the cog icon button that sits beside the genetic code combo; its GeneticCodeMenuListener
 * reaches the options through this creator to open the edit dialog on release and reload the
 * genetic code choices.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.GIconButton;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import javax.swing.JComponent;

class GeneticCodeButtonCreator implements Options.ComponentCreator {
    final SequenceViewerTranslationOptions options;

    GeneticCodeButtonCreator(SequenceViewerTranslationOptions options) {
        this.options = options;
    }

    public JComponent create() {
        GIconButton button = new GIconButton(IconUtilities.getIcons("cog16.png").getIcon16());
        button.addMouseListener(new GeneticCodeMenuListener(this, button));

        return button;
    }
}
