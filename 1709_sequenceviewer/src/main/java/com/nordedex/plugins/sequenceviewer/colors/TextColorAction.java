/*
 * Menu action that asks the user for a text color for one similarity color setting. It stores the
 * color only when the parent editor's colorChanged check against the current text color passes,
 * and then has the scheme fire its colors-changed notification.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;

class TextColorAction extends GeneiousAction {
    final SimilarityColorScheme.ColorSetting option;
    final SimilarityColorScheme.ColorEditor parent;

    TextColorAction(SimilarityColorScheme.ColorEditor parent, String label, SimilarityColorScheme.ColorSetting option) {
        super(label);
        this.parent = parent;
        this.option = option;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Color color = GuiUtilities.getUserSelectedColor(option.backgroundColor, null, "Choose text color");
        if(parent.colorChanged(color, option.getTextColor())) {
            option.setTextColor(color);
            parent.scheme.fireColorsChanged();
        }
    }
}
