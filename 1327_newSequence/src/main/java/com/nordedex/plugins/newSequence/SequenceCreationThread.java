/*
 * Creates a new sequence on a separate thread: the constructor keeps the builder, type and
 * progress frame, and run reads a binding region and other values through the stored outer object,
 * then hands them all to createNewSequence.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.ProgressFrame;

/**
 * Creates the new sequence in the background from the values entered in the owning dialog.
 */
class SequenceCreationThread extends Thread {
    final StringBuilder sequenceBuilder;
    final NewSequencePlugin.NewSequenceType sequenceType;
    final ProgressFrame progressFrame;
    final NewSequencePlugin$5 outer;

    SequenceCreationThread(NewSequencePlugin$5 outer, String name, StringBuilder sequenceBuilder, NewSequencePlugin.NewSequenceType newSequenceType, ProgressFrame progressFrame) {
        super(name);
        this.outer = outer;
        this.sequenceBuilder = sequenceBuilder;
        this.sequenceType = newSequenceType;
        this.progressFrame = progressFrame;
    }

    @Override
    public void run() {
        int bindingRegion = outer.val$b.getBindingRegion();
        // A binding region outside 1 to the builder's length falls back to the full length, so for
        // a 10-character builder both 0 and 12 become 10.
        if (bindingRegion < 1 || bindingRegion > sequenceBuilder.length()) {
            bindingRegion = sequenceBuilder.length();
        }
        outer.val$k.createNewSequence(sequenceType, sequenceBuilder, (String)outer.val$f.getValue(), (String)outer.val$g.getValue(), outer.val$h, (Boolean)outer.val$i.getValue(), (String)outer.val$j.getValue(), bindingRegion, progressFrame);
    }
}
