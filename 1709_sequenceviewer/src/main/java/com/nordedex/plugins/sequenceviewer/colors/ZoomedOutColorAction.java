/*
 * Menu action that asks the user for a zoomed out color for one similarity color setting, starting
 * from the current one. Unlike the other color actions, it does not ask the parent editor whether
 * the color changed. Any non-null pick is stored and triggers the scheme's colors-changed
 * notification.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;

class ZoomedOutColorAction extends GeneiousAction {
    final SimilarityColorScheme.ColorSetting option;
    final SimilarityColorScheme.ColorEditor parent;

    ZoomedOutColorAction(SimilarityColorScheme.ColorEditor parent, String label, SimilarityColorScheme.ColorSetting option) {
        super(label);
        this.parent = parent;
        this.option = option;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Color color = GuiUtilities.getUserSelectedColor(option.zoomedOutColor, null, "Choose zoomed out color");
        if(color != null) {
            option.setZoomedOutColor(color);
            parent.scheme.fireColorsChanged();
        }
    }
}
