/*
 * Dialog button action, labelled with the given text, whose performed method returns true for any
 * dialog; it keeps a reference to its AdvancedOptionsAction owner.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class ConfirmAction extends Dialogs.DialogAction {
    final AdvancedOptionsAction owner;
    ConfirmAction(AdvancedOptionsAction owner, String s) {
        super(s);
        this.owner = owner;
    }

    @Override
    public boolean performed(GDialog gDialog) {
        return true;
    }
}
