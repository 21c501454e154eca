/*
 * Button action that resets the owner's val$a option to its default value.
 */
package com.nordedex.plugins.alignment.assembly;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestoreDefaultListener implements ActionListener {
    final AssemblyOptions$12 owner;

    RestoreDefaultListener(final AssemblyOptions$12 owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.val$a.restoreDefault();
    }
}
