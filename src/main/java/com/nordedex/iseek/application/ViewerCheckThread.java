/*
 * Runs the frame's help-panel check for existing viewer documents on its own thread.
 */
package com.nordedex.iseek.application;

class ViewerCheckThread extends Thread {
    final ISeekFrame frame;

    ViewerCheckThread(ISeekFrame frame) {
        super();
        this.frame = frame;
    }

    @Override
    public void run() {
        frame.helpPanel.checkViewerDocumentsExist();
    }

}
