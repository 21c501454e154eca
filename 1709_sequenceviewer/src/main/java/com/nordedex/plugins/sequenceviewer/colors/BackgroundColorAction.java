/*
 * Menu action that asks the user for a new background color for one similarity color setting,
 * starting from its current background. Only the background is changed, and only when the parent
 * editor's colorChanged reports a difference. After that the scheme fires its colors-changed
 * notification.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;

class BackgroundColorAction extends GeneiousAction {
    final SimilarityColorScheme.ColorSetting option;
    final SimilarityColorScheme.ColorEditor parent;

    BackgroundColorAction(SimilarityColorScheme.ColorEditor parent, String label, SimilarityColorScheme.ColorSetting option) {
        super(label);
        this.parent = parent;
        this.option = option;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Color color = GuiUtilities.getUserSelectedColor(option.backgroundColor, null, "Choose background color");
        if(parent.colorChanged(color, option.getBackgroundColor())) {
            option.setBackgroundColor(color);
            parent.scheme.fireColorsChanged();
        }
    }
}
