/*
 * Colors read positions by mapping quality, taken from the manager's read-mapping info. The
 * palette is precomputed once in a static block.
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
    Color getColorForValue(int position, boolean zoomedOut) {
        int qualityValue = manager.readMappingInfo.getMappingQuality(position);
        return getColorForLevel(qualityValue, zoomedOut);
    }

    /**
     * The tables are shifted by one so that a quality of -1 lands at index 0. A quality outside
     * -1..255 would raise ArrayIndexOutOfBoundsException.
     */
    private static Color[] plainColors = new Color[257];
    private static Color[] fadedColors = new Color[257];
    static {
        // Index 0 is for invalid values (-1).
        plainColors[0] = Color.GRAY;
        fadedColors[0] = Color.LIGHT_GRAY;
        // Qualities below 10 blend red toward orange, and higher ones blend orange toward green.
        // Every quality from 52 up shares the color computed for 52.
        for (int i = 0; i < 256; i++) {
        	Color c;
            if(i < 10) {
                //between red and orange
                c = ColorBlender.blend(Color.RED, Color.ORANGE, i * (100 / 4));

            }
            else {
                //between orange and green
                c = ColorBlender.blend(Color.ORANGE, Color.GREEN, (Math.min(i, 52) - 10) * 5);
            }
            plainColors[i+1] = c;
            // Faded copy, used when zoomed out.
            fadedColors[i+1] = fade(c);
        }
    }


    private Color getColorForLevel(int qualityValue, boolean zoomedOut) {
        return zoomedOut ? fadedColors[qualityValue+1] : plainColors[qualityValue+1];
    }

    @Override
    public Color[] getLegendColors() {
        // The legend samples qualities 0, 5, 10, 30 and 255, followed by a null entry.
        return new Color[] {
                getColorForLevel(0, false),
                getColorForLevel(5, false),
                getColorForLevel(10, false),
                getColorForLevel(30, false),
                getColorForLevel(255, false),
                null
        };
    }
}
