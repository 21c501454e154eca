package com.nordedex.utilities;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * a simple colour chooser panel that shows a palette of colours
 */
public class ColorChooserPanel extends AbstractColorChooserPanel {
    /**
     * 48 fixed swatches placed first. Color(int) ignores the top byte, so every swatch is opaque.
     */
    Color[] customColors = new Color[] {
            new Color(0x00ffffff), new Color(0x00000000), new Color(0x00FF0000), new Color(0x0000FF00),
            new Color(0x000000FF), new Color(0x00FFFF00), new Color(0x00FF00FF), new Color(0x0000FFFF),
            new Color(0x00eeeeee), new Color(0x00ffffff), new Color(0x00f9f7ed), new Color(0x00ffff88),
            new Color(0x00cdeb8b), new Color(0x00c3d9ff), new Color(0x0036393d), new Color(0x00ff0059),
            new Color(0x00ff1a00), new Color(0x00cc0000), new Color(0x00ff7400), new Color(0x00ffe400),
            new Color(0x00008c00), new Color(0x00006e2e), new Color(0x00056200), new Color(0x00034700),
            new Color(0x004096ee), new Color(0x003489bd), new Color(0x0019a0ff), new Color(0x00006cff),
            new Color(0x00ff0084), new Color(0x00ff17e1), new Color(0x00973bff), new Color(0x00df2bff),
            new Color(0x00b02b2c), new Color(0x00d15600), new Color(0x00ca6502), new Color(0x00c79810),
            new Color(0x0073880a), new Color(0x006bba70), new Color(0x00548541), new Color(0x00416240),
            new Color(0x003f4c6b), new Color(0x00356aa0), new Color(0x00385eaa), new Color(0x004268c8),
            new Color(0x00d01f3c), new Color(0x00c72c6e), new Color(0x00bb4381), new Color(0x00bb4545)
    };




    /**
     * Called any time the model is changed.
     * This method is called in an AWT event thread.
     * It is not called if the model changes its values
     * but the values represent the same color.
     */
    @Override
    public void updateChooser() {
    }

    /**
     * Only swatches get this listener, so the cast on the source always holds.
     */
    MouseListener listener = new MouseAdapter(){
                @Override
                public void mousePressed(MouseEvent mouseEvent) {
                    Color color = ((ColorSwatch)mouseEvent.getSource()).getColor();
                    getColorSelectionModel().setSelectedColor(color);
                }
            };

    private void addColor(Color color) {
        ColorSwatch preview = new ColorSwatch(color);
        preview.addMouseListener(listener);
        add(preview);
    }

    /**
     * Construct the chooser.
     * This method is called after a new <code>ColorChooserModel</code>
     * is set in the <code>AbstractColorChooser</code>.
     */
    @Override
    protected void buildChooser() {


        // buildChooser can run again when a new model is set; clearing keeps swatches from
        // doubling up.
        removeAll();

        setBorder(new EmptyBorder(4,4,4,4));

        int total = 256;
        // A 16 by 16 grid, so total starts at its 256 cells.
        setLayout(new GridLayout(HEIGHT, WIDTH));
        
        for(Color color : customColors) {
            addColor(color);
        }

        // Leaves 208 cells after the fixed colours.
        total -= customColors.length;

        for(Color color : new Color[] {new Color(0xff0000), new Color(0xff0088), new Color(0xff00ff), new Color(0x8800ff),
                                       new Color(0x0000ff), new Color(0x0088ff), new Color(0x00ffff), new Color(0x00ff88),
                                       new Color(0x00ff00), new Color(0x88ff00), new Color(0xffff00), new Color(0xff8800) }) {
            // Each hue ramp fills one 16-cell row. Twelve ramps use 192 cells and leave 16 for
            // greys.
            if(total > WIDTH) {
                int count = 0;
                int start = 31; // offset so the ramp doesn't begin at the darkest shade
                // i runs from -224 in steps of ceil(479/16) = 30, giving exactly 16 values up to
                // 226. The compound += narrows the double step back to int.
                for(int i=start-255; i<255; i += Math.ceil((510.0 - start)/WIDTH)) {
                    count++;
                    // Channels far from 128 move almost one-for-one with i, and channels near 128
                    // about half as fast; clamping keeps them in 0..255. For pure red, i = -224
                    // gives (32, 0, 0) and i = 226 gives (255, 226, 226).
                    int red = constrainRange(color.getRed() + (int)(i*(.5 + Math.abs(color.getRed()-128)/256.0)));
                    int green = constrainRange(color.getGreen() + (int)(i*(.5 + Math.abs(color.getGreen()-128 )/256.0)));
                    int blue = constrainRange(color.getBlue() + (int)(i*(.5 + Math.abs(color.getBlue()-128)/256.0)));
                    addColor(new Color(red, green, blue));
                }
                total-=count;
            }
        } //end for each color

        // Fills the remaining cells with a grey ramp. With 16 cells the step is 17, running from 0
        // to 255.
        double step = 255.0 / (total-1);
        for(int i=0; i<total; i++) {
            int grey = (int)(i*step);
            addColor(new Color(grey, grey, grey));
        }


    }

    /**
     * Return a small icon to display in the tab for this chooser.
     *
     * @return an Icon object
     */
    @Override
    public Icon getSmallDisplayIcon() {
        return null;
    }

    /**
     * Return a large icon to display in the tab for this chooser.
     *
     * @return an Icon object
     */
    @Override
    public Icon getLargeDisplayIcon() {
        return null;
    }

    /**
     * Return the name of this chooser to be displayed to the user.
     *
     * @return a String containing the display name of the panel
     */
    @Override
    public String getDisplayName() {
        return "Colors";
    }

    public ColorChooserPanel() {
        setOpaque(false);
    }


    private static int constrainRange(int value) {
        return Math.max(Math.min(value, 255), 0); 
    }

    /**
     * These hide the WIDTH and HEIGHT constants that Component inherits from ImageObserver, so
     * inside this class they mean 16.
     */
    final static int WIDTH = 0x10, HEIGHT = 0x10;
}
