/*
 * Colors each contig read by its mapping quality from the manager's read mappings, using a color
 * table built once for all instances. Qualities below 10 run from red toward orange, qualities
 * from 10 to 52 run from orange toward green, and higher qualities keep the color for 52.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.ColorInterpolator;

import java.awt.Color;

public class ColorSchemeMappingConfidence extends ColorSchemeForContigReads {

    public ColorSchemeMappingConfidence(SequenceViewerManager manager) {
        super(manager, "mappingConfidence", "Mapping Quality");
    }

    @Override
    Color getReadColor(int trackIndex, boolean selected) {
        return getMappingColor(manager.readMappings.getMappingQuality(trackIndex), selected);
    }

    private static Color [] colors = new Color[257];
    private static Color [] lightColors = new Color[257];
    // entry 0 is used for a quality of -1, entry n+1 for a quality of n
    static {
        colors[0] = Color.GRAY;
        lightColors[0] = Color.LIGHT_GRAY;
        // Below 10 the interpolation argument is i*25, from 0 to 225. From 10 on it is (i-10)*5,
        // capped at 210 from i = 52. So a quality of 30 gives (30-10)*5 = 100.
        for(int i=0; i<256; i++) {
            Color color = i<10 ? ColorInterpolator.interpolate(Color.RED, Color.ORANGE, i*25) : ColorInterpolator.interpolate(Color.ORANGE, Color.GREEN, (Math.min(i,52)-10)*5);
            colors[i+1] = color;
            lightColors[i+1] = lighten(color);
        }
    }

    /**
     * Covers qualities -1 to 255; -1 maps to gray, or light gray when selected.
     */
    private Color getMappingColor(int mqCount, boolean selected) {
         return selected ? lightColors[mqCount+1] : colors[mqCount+1];
    }

    @Override
    public Color[] getLegendBackgroundColors() {
        return new Color[] {getMappingColor(0, false), getMappingColor(5, false), getMappingColor(10, false), getMappingColor(30, false), getMappingColor(255, false), null};
    }
}
