/*
 * Runnable that attaches a VisibilityListener as a property change listener to the Swing combo box
 * behind the owner's Results option.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import javax.swing.JComboBox;

class ComboBoxPropertyRunnable implements Runnable {
    final SequenceSearchOptions owner;

    ComboBoxPropertyRunnable(SequenceSearchOptions owner) {
        this.owner = owner;
    }

    /**
     * Casts the option's component to JComboBox, so typeOfSearchOption must already exist;
     * SequenceSearchOptions.createPanel schedules this with invokeNowOrLater.
     */
    public void run() {
        ((JComboBox)owner.typeOfSearchOption.getComponent()).addPropertyChangeListener(new VisibilityListener(this));
    }
}
