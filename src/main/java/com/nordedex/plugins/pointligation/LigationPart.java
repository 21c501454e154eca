package com.nordedex.plugins.pointligation;

/**
 * A piece of a point ligation read from another program's records.
 */
public abstract class LigationPart extends LigationFragment {

    protected LigationPart(int index) {
        super(index);
    }
}
