/*
 * Menu action that asks the user for one color and applies it to both the background and the
 * zoomed out color of a similarity color setting.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;

class BackgroundAndZoomedOutColorAction extends GeneiousAction {
    final SimilarityColorScheme.ColorSetting option;
    final SimilarityColorScheme.ColorEditor parent;

    BackgroundAndZoomedOutColorAction(SimilarityColorScheme.ColorEditor parent, String label, SimilarityColorScheme.ColorSetting option) {
        super(label);
        this.parent = parent;
        this.option = option;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Color color = GuiUtilities.getUserSelectedColor(option.backgroundColor, null, "Choose background color");
        // The parent editor's colorChanged check decides whether the pick counts as a change; both
        // colors are set before the scheme notifies its listeners.
        if (parent.colorChanged(color, option.getBackgroundColor())) {
            option.setBackgroundColor(color);
            option.setZoomedOutColor(color);
            parent.scheme.fireColorsChanged();
        }
    }
}
