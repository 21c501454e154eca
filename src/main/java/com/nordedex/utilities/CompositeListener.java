/*
 * Acts as a list of SimpleListeners that is itself a SimpleListener, so one registration fans each
 * change notification out to all of them in order.
 */
package com.nordedex.utilities;

import java.util.Collection;
import java.util.LinkedList;

import org.virion.jam.util.SimpleListener;

public final class CompositeListener extends LinkedList<SimpleListener> implements SimpleListener
{
    @SuppressWarnings("unused")
    public CompositeListener() {}
    @SuppressWarnings("unused")
    public CompositeListener(Collection<SimpleListener> c) { super(c); }

    public void objectChanged()
    {
        for ( SimpleListener l : this ) { l.objectChanged(); }
    }
}
