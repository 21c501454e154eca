/*
 * Colors each read row by its mapping quality, running from red through orange to green, using
 * precomputed tables of normal and lightened colors that getColorForValue indexes.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;

public class ColorSchemeMappingConfidence extends ColorSchemeForContigReads {
    public ColorSchemeMappingConfidence(SequenceViewerManager manager) {
        super(manager, "mappingConfidence", "Mapping Quality");
    }

    @Override
    Color getMappedColor(int row, boolean mapped) {
        int value = manager.colorSchemes.getMappingQuality(row);
        return getColorForValue(value, mapped);
    }

    /**
     * Indexed by value + 1, so slot 0 holds gray for a value of -1 and slots 1 to 256 cover
     * qualities 0 to 255; any value outside -1..255 overflows.
     */
    private static Color[] colors = new Color[257];
    private static Color[] lightColors = new Color[257];
    static {
        colors[0] = Color.GRAY;
        lightColors[0] = Color.LIGHT_GRAY;
        for(int i = 0; i < 256; i++) {
            // Below 10 the color moves from red toward orange at weight i*25. From 10 up it moves
            // from orange toward green at (min(i,52) - 10) * 5, so quality 30 uses 100 and every
            // quality from 52 up uses 210.
            Color color = i < 10 ? ColorBlender.blend(Color.RED, Color.ORANGE, i * 25) : ColorBlender.blend(Color.ORANGE, Color.GREEN, (Math.min(i, 52) - 10) * 5);
            colors[i + 1] = color;
            lightColors[i + 1] = lighten(color);
        }
    }

    private Color getColorForValue(int value, boolean mapped) {
        return mapped ? lightColors[value + 1] : colors[value + 1];
    }



    @Override
    public Color[] getLegendColors() {
        return new Color[]{
                getColorForValue(0, false), getColorForValue(5, false), getColorForValue(10, false), getColorForValue(30, false), getColorForValue(255, false), null
        };
    }
}
