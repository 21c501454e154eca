/*
 * Holds a title, a message and a modal flag, and when run shows the message in an information
 * dialog with only an OK button.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;

/**
 * Shows a licence message dialog when run (on the event thread).
 */
class MessageLaterRunnable implements Runnable {
    private final String title;
    private final boolean blockUntilClosed;
    private final String message;

    MessageLaterRunnable(String title, boolean blockUntilClosed, String message) {
        this.title = title;
        this.blockUntilClosed = blockUntilClosed;
        this.message = message;
    }

    public void run() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);
        // Modality is the only per-instance choice; the title and message pass through unchanged
        // and no parent component is given.
        options.setModal(blockUntilClosed);
        Dialogs.showDialog(options, message);
    }
}
