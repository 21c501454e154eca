package com.nordedex.utilities;

import jebl.util.ProgressListener;

/**
 * Reports the progress of a sub-task as the range start..end of another listener; see
 * {@link RangeProgressListener}.
 */
public class SubProgressListener extends RangeProgressListener {

    public SubProgressListener(double start, double end, ProgressListener wrapped) {
        super(start, end, wrapped);
    }
}
