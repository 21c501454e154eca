/*
 * Menu action that starts a new ReleaseLicenseThread when invoked, so the release work runs off
 * the calling thread; owner keeps the LicenseActions that created it.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;

class ReleaseLicenseAction extends GeneiousAction {
    final LicenseActions owner;

    ReleaseLicenseAction(LicenseActions owner, String s, String s1) {
        super(s, s1);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        new ReleaseLicenseThread(this).start();
    }

}
