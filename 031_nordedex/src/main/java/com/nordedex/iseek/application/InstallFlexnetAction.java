/*
 * Menu action that runs the FLEXnet install on a separate FlexnetInstallThread, so actionPerformed
 * returns at once; the thread is given this action.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"EmptyCatchBlock"})
class InstallFlexnetAction extends GeneiousAction {
    final LicenseMenuActions menuActions;
        InstallFlexnetAction(LicenseMenuActions menuActions, String name, String description) {
            super(name, description);
            this.menuActions = menuActions;
        }

        public void actionPerformed(ActionEvent e) {
            new FlexnetInstallThread(this, "Install FLEXnet").start();
        }
    }
