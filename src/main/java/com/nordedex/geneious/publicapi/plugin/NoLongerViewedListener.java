/*
 * Declares a callback with one abstract method taking an already-closed flag.
 */
package com.nordedex.geneious.publicapi.plugin;

public abstract class NoLongerViewedListener {

    public abstract void noLongerViewed(boolean alreadyClosed);
}
