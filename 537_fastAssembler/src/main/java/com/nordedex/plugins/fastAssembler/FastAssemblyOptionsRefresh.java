/*
 * A Runnable, queued by FastAssemblyOptionsListener, that calls deferredRefresh on that listener's
 * options.
 */
package com.nordedex.plugins.fastAssembler;

class FastAssemblyOptionsRefresh implements Runnable {
    final FastAssemblyOptionsListener listener;

    FastAssemblyOptionsRefresh(FastAssemblyOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.options.deferredRefresh();
    }
}
