package com.nordedex.plugins.pointligation;

/**
 * A ligation piece whose index may be assigned after it is made.
 */
public abstract class h extends LigationPart {

    protected h(int index) {
        super(index);
    }

    /** Sets the index of this piece. */
    public void a(int index) {
        setIndex(index);
    }
}
