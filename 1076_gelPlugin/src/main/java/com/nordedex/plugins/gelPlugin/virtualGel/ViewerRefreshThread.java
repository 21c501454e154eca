/*
 * Calls refresh on the owner's viewer once, on its own named thread, when the thread is started.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

class ViewerRefreshThread extends Thread {
    final VirtualGelDocumentViewer$2 owner;

    ViewerRefreshThread(VirtualGelDocumentViewer$2 owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.viewer.refresh();
    }
}
