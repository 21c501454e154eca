package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A GeneiousService listener that only executes the {@link #run()} method on the first time that the GeneiousService
 * becomes in an AVAILABLE state.
 */
public abstract class OnFirstInitializationOnly implements GeneiousServiceListener {

    /**
     * Atomic so that concurrent AVAILABLE notifications still run the action only once.
     */
    private AtomicBoolean hasfired = new AtomicBoolean();

    public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
        if (serviceStatus == GeneiousService.ServiceStatus.AVAILABLE) {
            // getAndSet flips the flag and reads the old value in one step; only the first caller
            // sees false.
            if (!hasfired.getAndSet(true)) {
                run();
            }
        }
    }

    public abstract void run();

    /**
     * Other events are ignored; final stops subclasses from relying on them.
     */
    @Override public final void nameChanged() {}
    @Override public final void serviceTreeLabelChanged() {}
    @Override public final void iconsChanged() {}
    @Override public final void childServiceAdded(GeneiousService geneiousService) {}
    public final void setMessage(String s) {}
    @Override public final void childServiceRemoved(GeneiousService geneiousService) {}
}
