/*
 * Runs on its own thread when a child service is removed. It rebuilds the child's path from the
 * listener's path and the child's label. It then announces as unshared either the share the store
 * finds for that path, or every stored shared folder beneath it, before passing the path to the
 * store's shareFolder.
 */
package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.plugins.p2p.global.ServicePath;
import com.nordedex.plugins.p2p.global.SharedFolderPath;

import java.util.Collections;

/**
 * Runs an event that occurs when a child service is removed
 *
 */
class ChildRemovedNotifier extends Thread {
    final GeneiousService service;
    final ServiceTreeListener listener;

    ChildRemovedNotifier(ServiceTreeListener listener, String name, GeneiousService service) {
        super(name);
        this.listener = listener;
        this.service = service;
    }

    @Override public void run() {
        // Uses the same label flags as ServicePath's constructor so the rebuilt path matches
        // stored paths.
        String childServiceLabel = service.getServiceTreeLabel(false, false);
        ServicePath pathToRemovedServiceFolder = new ServicePath(listener.path, Collections.singletonList(childServiceLabel));

        if (listener.sharedFolders.isShared(pathToRemovedServiceFolder)) {
            listener.manager.notifyFolderUnshared(listener.sharedFolders.findShare(pathToRemovedServiceFolder));
        }
        else {
            for (ServicePath sharedFolder : listener.sharedFolders.getSharedFolders()) {
                if (sharedFolder.startsWith(pathToRemovedServiceFolder)) {
                    // Each nested share is announced with itself as the shared root.
                    listener.manager.notifyFolderUnshared(new SharedFolderPath(sharedFolder));
                }
            }
        }

        listener.sharedFolders.shareFolder(pathToRemovedServiceFolder);
    }
}
