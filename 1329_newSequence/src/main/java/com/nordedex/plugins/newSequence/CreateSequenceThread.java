/*
 * Creates the new sequence on its own thread so that the OK handler can return at once. It holds
 * the dialog, the panel, the option objects, the filtered residues and the progress frame that the
 * OK handler captured. When started, it reads the current option values and passes them, with a
 * checked binding-region length, to the dialog's createNewSequence.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Options;

class CreateSequenceThread extends Thread {
    final NewSequencePlugin.NewSequenceDialog dialog;
    final NewSequencePanel sequencePanel;
    final Options.StringOption nameOption;
    final Options.StringOption descriptionOption;
    final Options oligoOptions;
    final Options.BooleanOption circularOption;
    final Options.StringOption organismOption;
    final StringBuilder trueSequence;
    final NewSequencePlugin.NewSequenceType sequenceType;
    final ProgressFrame progressFrame;

    /**
     * The thread name is passed to Thread. trueSequence is the filtered residue buffer, which can
     * be shorter than the text in the panel.
     */
    CreateSequenceThread(NewSequencePlugin.NewSequenceDialog dialog, NewSequencePanel sequencePanel, Options.StringOption nameOption, Options.StringOption descriptionOption, Options oligoOptions, Options.BooleanOption circularOption, Options.StringOption organismOption, String threadName, StringBuilder trueSequence, NewSequencePlugin.NewSequenceType sequenceType, ProgressFrame progressFrame) {
        super(threadName);
        this.dialog = dialog;
        this.sequencePanel = sequencePanel;
        this.nameOption = nameOption;
        this.descriptionOption = descriptionOption;
        this.oligoOptions = oligoOptions;
        this.circularOption = circularOption;
        this.organismOption = organismOption;
        this.trueSequence = trueSequence;
        this.sequenceType = sequenceType;
        this.progressFrame = progressFrame;
    }

    public void run() {
        int bindingRegion = sequencePanel.getBindingRegion();
        // A binding region that is not positive, or that is longer than the filtered residues,
        // becomes the full length. For example, 50 with 20 residues gives 20, and 0 also gives 20.
        // This keeps the 3' selection in createNewSequence inside the sequence after invalid
        // characters are dropped.
        if(bindingRegion < 1 || bindingRegion > trueSequence.length()) {
            bindingRegion = trueSequence.length();
        }
        // The option values are read here, when the thread runs, not when the thread was
        // constructed.
        dialog.createNewSequence(sequenceType, trueSequence,
                nameOption.getValue(), descriptionOption.getValue(), oligoOptions,
                circularOption.getValue(), organismOption.getValue(), bindingRegion, progressFrame);
    }
}
