/*
 * Mouse listener for the swatches of one legend row that, on any click, builds a popup menu of
 * four color-editing actions for one ColorScale of the owning SimilarityColorScheme and shows it
 * at the pointer. The scale is looked up in owner.activeScales at click time, so edits go to
 * whichever palette, grey or colour, is active then. Each action opens a color chooser and changes
 * the scale only if a color was chosen. Three of the actions also require the new color to differ
 * from the color it pairs with. After a change, each action calls owner.updateColorOptions so the
 * serialized option value and the swatches follow the edit.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.SequenceMouseHandler;
import com.nordedex.utilities.GuiUtils;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

class ColorMenuListener extends MouseAdapter{
    /**
     * Index into owner.activeScales; createLegendRow passes values 0 to 3.
     */
    final int scaleIndex;
    final JPanel panel;
    final SimilarityColorScheme owner;

    ColorMenuListener(SimilarityColorScheme owner, int scaleIndex, JPanel panel) {
        this.owner = owner;
        this.scaleIndex = scaleIndex;
        this.panel = panel;
    }

    /**
     * The first argument is the newly chosen color, whatever role it will take. Null means the
     * chooser was cancelled and is rejected silently. A color equal to its pair is rejected with a
     * message, so text never matches its own fill.
     */
    private boolean isValidColorPair(Color background, Color foreground) {
        if(background == null) {
            return false;
        }
        if(background.equals(foreground)) {
            Dialogs.showMessageDialog("You cannot set identical foreground and background colors.");
            return false;
        }
        return true;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Read per click rather than stored at construction, because activeScales is replaced
        // whenever the colours option toggles.
        final SimilarityColorScheme.ColorScale scale = owner.activeScales[scaleIndex];
        GeneiousAction setZoomedOutColorAction = new GeneiousAction("Edit zoomed out background color") {
                    public void actionPerformed(ActionEvent e) {
                        // The zoomed-out color is only checked for null, never against the text
                        // color.
                        Color zoomedOutColor = GuiUtils.getUserSelectedColor(scale.zoomedOutColor, null, "Choose zoomed out color");
                        if(zoomedOutColor != null) {
                            scale.setZoomedOutColor(zoomedOutColor);
                            owner.updateColorOptions();
                        }
                    }
                };
        GeneiousAction setForegroundColorAction=  new GeneiousAction("Edit zoomed in background color") {
                    public void actionPerformed(ActionEvent e) {
                       // Edits only the zoomed-in background, checked against the current text
                       // color.
                       Color foreground = GuiUtils.getUserSelectedColor(scale.backgroundColor, null, "Choose background color");
                        if(isValidColorPair(foreground, scale.getForegroundColor())) {
                            scale.setBackgroundColor(foreground);
                            owner.updateColorOptions();
                        }
                    }
                };
        GeneiousAction setBothColorsAction = new GeneiousAction("Edit both background colors") {
                    public void actionPerformed(ActionEvent e) {
                        Color backgroundColor = GuiUtils.getUserSelectedColor(scale.backgroundColor, null, "Choose background color");
                        if(isValidColorPair(backgroundColor, scale.getForegroundColor())) {
                            scale.setBackgroundColor(backgroundColor);
                            // One chosen color sets both backgrounds; only the zoomed-in pairing
                            // with the text color is checked.
                            scale.setZoomedOutColor(backgroundColor);
                            owner.updateColorOptions();
                        }
                    }
                };
        GeneiousAction setBackgroundColorAction = new GeneiousAction("Edit text color") {
                    public void actionPerformed(ActionEvent e) {
                        // The chooser starts from the current background, and the chosen text
                        // color must differ from that background.
                        Color foreground = GuiUtils.getUserSelectedColor(scale.backgroundColor, null, "Choose text color");
                        if(isValidColorPair(foreground, scale.getBackgroundColor())) {
                            scale.setForegroundColor(foreground);
                            owner.updateColorOptions();
                        }
                    }
                };


        // Menu order: text color, both backgrounds, zoomed-in background, zoomed-out background.
        JPopupMenu submenu = new JPopupMenu();
        submenu.add(setBackgroundColorAction);
        submenu.add(setBothColorsAction);
        submenu.add(setForegroundColorAction);
        submenu.add(setZoomedOutColorAction);

        // The menu is shown relative to the row panel, so the pointer is read in that panel's
        // coordinates rather than taken from the event, whose coordinates are relative to the
        // clicked swatch.
        Point location = SequenceMouseHandler.getMouseLocationIn(panel);
        submenu.show(panel, location.x, location.y);

    }
}
