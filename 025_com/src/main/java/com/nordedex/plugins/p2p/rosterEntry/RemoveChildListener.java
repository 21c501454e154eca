/*
 * When notified of a change, this listener asks its owning folder service to remove the child with
 * the stored name, and hands that removal to TaskRunner as a Runnable.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.utilities.TaskRunner;

import org.virion.jam.util.SimpleListener;

class RemoveChildListener implements SimpleListener {
    final String name;
    final RemoteFolderService owner;

    RemoveChildListener(RemoteFolderService owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public void objectChanged() {
        TaskRunner.run(new Runnable() {
            public void run() {
                owner.removeChild(name);
            }
        });
    }
}
