/*
 * Runs document creation on its own named thread. It passes the type, the filtered residues and
 * the progress frame it was given, together with the values the listener's options hold when run
 * starts, to the dialog's createNewSequence.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.ProgressFrame;

class SequenceCreationThread extends Thread {
    final NewSequencePlugin.NewSequenceType sequenceType;
    final StringBuilder residues;
    final ProgressFrame progressFrame;
    final CreateSequenceListener listener;

    SequenceCreationThread(CreateSequenceListener listener, String name, NewSequencePlugin.NewSequenceType sequenceType, StringBuilder residues, ProgressFrame progressFrame) {
        super(name);
        this.listener = listener;
        this.sequenceType = sequenceType;
        this.residues = residues;
        this.progressFrame = progressFrame;
    }

    @Override
    public void run() {
        // Option values are read here, on this thread, after the dialog has already been disposed.
        listener.dialog.createNewSequence(sequenceType, residues, (String)listener.nameOption.getValue(), (String)listener.descriptionOption.getValue(), listener.newOligoOptions, listener.circularBox, (String)listener.organismOption.getValue(), progressFrame);

    }
}
