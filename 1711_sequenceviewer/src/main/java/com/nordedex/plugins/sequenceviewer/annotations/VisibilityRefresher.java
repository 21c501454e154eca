/*
 * Runnable that refreshes the visible tracks of the context held by the given TrackLoader.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class VisibilityRefresher implements Runnable {
    final TrackLoader loader;

    VisibilityRefresher(TrackLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.context.annotationModel.refreshVisibleTracks();
    }

}
