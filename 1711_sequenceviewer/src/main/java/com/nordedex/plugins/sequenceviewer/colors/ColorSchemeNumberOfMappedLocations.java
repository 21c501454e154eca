/*
 * Colors read positions by how many locations the read maps to: blue for 0, green for 1, orange
 * for 2 and red for anything else, including 3 and above.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.awt.Color;

public class ColorSchemeNumberOfMappedLocations extends ColorSchemeForContigReads {
    public ColorSchemeNumberOfMappedLocations(SequenceViewerContext manager) {
        super(manager, "numberOfMappedLocations", "# Mapped Locations");
    }

    @Override
    Color getColorForValue(int position, boolean zoomedOut) {
        int level = manager.readMappingInfo.getMappedLocationCount(position);
        return getColorForLevel(level, zoomedOut);
    }

    private Color blue = new Color(100, 100, 255);
    private Color green = Color.GREEN;
    private Color orange = Color.ORANGE;
    private Color red = new Color(255, 100, 100);
    /**
     * The faded variants are built per instance from the plain colors and returned when zoomed
     * out.
     */
    private Color fadedBlue = fade(blue);
    private Color fadedGreen = fade(green);
    private Color fadedOrange = fade(orange);
    private Color fadedRed = fade(red);


    private Color getColorForLevel(int level, boolean zoomedOut) {
        if(level == 0) {
            return zoomedOut ? fadedBlue : blue;
        }
        else if(level == 1) {
            return zoomedOut ? fadedGreen : green;
        }
        else if(level == 2) {
            return zoomedOut ? fadedOrange : orange;
        }
        // Any other count, negative ones included, falls through to red.
        return zoomedOut ? fadedRed : red;
    }

    @Override
    public Color[] getLegendColors() {
        // The legend samples counts 1 through 5, so it shows green, orange and three reds followed
        // by null. The blue used for 0 is not sampled.
        return new Color[] {
                getColorForLevel(1, false),
                getColorForLevel(2, false),
                getColorForLevel(3, false),
                getColorForLevel(4, false),
                getColorForLevel(5, false),
                null
        };
    }
}
