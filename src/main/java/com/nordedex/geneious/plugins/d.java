package com.nordedex.geneious.plugins;

import jebl.util.ProgressListener;

/**
 * A {@link ProgressTracker} over a fixed number of units.
 */
public class d extends ProgressTracker {
    public d(ProgressListener parent, int total) {
        super(parent, total);
    }
}
