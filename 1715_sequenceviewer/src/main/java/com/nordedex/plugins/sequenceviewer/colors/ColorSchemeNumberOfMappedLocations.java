/*
 * Colors each contig read by how many locations it maps to, from the manager's read mappings. None
 * is blue, one green, two orange, and three or more a light red. Each has a lightened variant for
 * the selected state.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;

public class ColorSchemeNumberOfMappedLocations extends ColorSchemeForContigReads {
    public ColorSchemeNumberOfMappedLocations(SequenceViewerManager manager) {
        super(manager, "numberOfMappedLocations", "# Mapped Locations");
    }

    @Override
    Color getReadColor(int trackIndex, boolean selected) {
        return getLocationColor(manager.readMappings.getMappedLocationCount(trackIndex), selected);
    }

    private Color noLocationColor = new Color(100,100,255);
    private Color oneLocationColor = Color.GREEN;
    private Color twoLocationsColor = Color.ORANGE;
    private Color manyLocationsColor = new Color(255, 100, 100);

    /**
     * Computed at construction from the fields above. This relies on Java initializing fields in
     * declaration order, so moving these above the base colors would pass null to lighten.
     */
    private Color selectedNoLocationColor = lighten(noLocationColor);
    private Color selectedOneLocationColor = lighten(oneLocationColor);
    private Color selectedTwoLocationsColor = lighten(twoLocationsColor);
    private Color selectedManyLocationsColor = lighten(manyLocationsColor);

    private Color getLocationColor(int count, boolean selected) {
        if(count == 0) {
            return selected ? selectedNoLocationColor : noLocationColor;
        }
        if(count == 1) {
            return selected ? selectedOneLocationColor : oneLocationColor;
        }
        if(count == 2) {
            return selected ? selectedTwoLocationsColor : twoLocationsColor;
        }
        // Any count other than 0, 1 or 2, negative ones included, gets the many-locations color.
        return selected ? selectedManyLocationsColor : manyLocationsColor;
    }

    @Override
    public Color[] getLegendBackgroundColors() {
        // The legend starts at 1, so 3, 4 and 5 show the same color and the no-location color
        // never appears.
        return new Color[] {getLocationColor(1, false), getLocationColor(2, false), getLocationColor(3, false), getLocationColor(4, false), getLocationColor(5, false), null};
    }
}
