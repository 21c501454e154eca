/*
 * Groups GelLane entries into one gel lane and condenses them into Band objects, one for each
 * distinct GelLane index. The constructor and setWidth rebuild the bands themselves. addLane and
 * setSuffix do not, so callers must call rebuildBands afterwards.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import java.util.ArrayList;
import java.util.List;

public class Lane {

    private List<GelLane> lanes;
    private int width = 1;
    private List<Band> bands;
    private String suffix = null;
    private String label;

    public Lane(String label, List<GelLane> lanes, int width) {
        // The given entries are copied into a new list, and null starts an empty lane.
        this.lanes = new ArrayList<GelLane>();
        if(lanes != null) {
            this.lanes.addAll(lanes);
        }
        this.width = width;
        this.label = label;

        rebuildBands();
    }

    public void setWidth(int width) {
        this.width = width;
        rebuildBands();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void addLane(GelLane lane) {
        lanes.add(lane);
    }

    /**
     * Entries with equal indices merge into one band. For example, indices 5, 5 and 7 give a band
     * at 5 with count 2 and a band at 7 with count 1. Each band is labelled from the first entry
     * with its index, plus the suffix when one is set.
     */
    void rebuildBands() {
        bands = new ArrayList<Band>();
        for(GelLane lane : lanes) {
            boolean found = false;
            for(Band band : bands) {
                if(band.getIndex() == lane.getIndex()) {
                    band.incrementCount();
                    found = true;
                    break;
                }
            }
            if(!found) {
                bands.add(new Band(lane.getIndex(), 1, suffix == null ? lane.getLabel() : lane.getLabel() + " " + suffix, suffix != null));
            }
        }
    }

    public List<Band> getBands() {
        return bands;
    }

    public String getLabel() {
        return label != null ? label : "";
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLaneCount() {
        return lanes.size();
    }
}
