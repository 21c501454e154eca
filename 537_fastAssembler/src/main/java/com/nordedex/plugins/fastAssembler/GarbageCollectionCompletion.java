/*
 * Runs on the Swing event thread after the background garbage collection. It clears the options'
 * collectingGarbage flag first, then calls updateAfterGarbageCollection.
 */
package com.nordedex.plugins.fastAssembler;

class GarbageCollectionCompletion implements Runnable {
    final GarbageCollectionThread thread;

    GarbageCollectionCompletion(GarbageCollectionThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        this.thread.options.collectingGarbage = false;
        this.thread.options.updateAfterGarbageCollection();
    }
}
