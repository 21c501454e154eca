/*
 * Forwards search panel events to the viewer's a_15: a started search passes its text to a_15.a,
 * and stopping passes the empty string.
 */
package com.nordedex.plugins.annotationTableViewer;

import org.virion.jam.panels.SearchPanelListener;

class SearchTextListener implements SearchPanelListener {
    final TableLoadingThread thread;

    SearchTextListener(TableLoadingThread thread) {
        this.thread = thread;
    }

    public void searchStarted(String text) {
        thread.parent.a_15.a(text);
    }

    public void searchStopped() {
        thread.parent.a_15.a("");
    }
}
