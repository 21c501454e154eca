/*
 * Colors each read row by how many locations it maps to: blue for none, green for one, orange for
 * two and light red for more. Each color also has a lightened variant, which is used when the flag
 * is set.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;

public class ColorSchemeNumberOfMappedLocations extends ColorSchemeForContigReads {

    public ColorSchemeNumberOfMappedLocations(SequenceViewerManager manager) {
        super(manager, "numberOfMappedLocations", "# Mapped Locations");
    }

    @Override
    Color getMappedColor(int row, boolean mapped) {
        int value = manager.colorSchemes.getMappedLocationCount(row);
        return getColorForCount(value, mapped);
    }

    private Color zeroColor = new Color(100, 100, 255);
    private Color oneColor = Color.GREEN;
    private Color twoColor = Color.ORANGE;
    private Color manyColor = new Color(255, 100, 100);
    private Color lightZeroColor = lighten(zeroColor);
    private Color lightOneColor = lighten(oneColor);
    private Color lightTwoColor = lighten(twoColor);
    private Color lightManyColor = lighten(manyColor);

    /**
     * Any count other than 0, 1 or 2, negative counts included, takes the many color.
     */
    private Color getColorForCount(int count, boolean mapped) {
        if(count == 0) {
            return mapped ? lightZeroColor : zeroColor;
        }
        if(count == 1) {
            return mapped ? lightOneColor : oneColor;
        }
        if(count == 2) {
            return mapped ? lightTwoColor : twoColor;
        }
        return mapped ? lightManyColor : manyColor;
    }

    @Override
    public Color[] getLegendColors() {
        // Counts 3, 4 and 5 all return the many color, so the last three legend entries are the
        // same; a null entry ends the array.
        return new Color[]{
                getColorForCount(1, false), getColorForCount(2, false), getColorForCount(3, false), getColorForCount(4, false), getColorForCount(5, false), null
        };
    }
}
