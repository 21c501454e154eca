/*
 * Button action that clears the owner's val$a option by setting its value to an empty string.
 */
package com.nordedex.plugins.alignment.assembly;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearValueListener implements ActionListener {
    final AssemblyOptions$12 owner;

    ClearValueListener(final AssemblyOptions$12 owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.val$a.setValue("");
    }
}
