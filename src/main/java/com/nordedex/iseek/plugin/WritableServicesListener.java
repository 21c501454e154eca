package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.utilities.SettingsFlusher;

class WritableServicesListener extends PluginUtilities.WritableDatabaseServicesListener {
    // resume saved operations from writable database services as they are added
    @Override
    public void serviceAdded(WritableDatabaseService service) {
        // While settings are suspended, new services are neither resumed nor queued.
        if(SettingsFlusher.isSuspended()) {
            return;
        }
        synchronized (DocumentOperationManager.pendingServices) {
            if(DocumentOperationManager.servicesResumed) { // services have already been resumed so lets work with this one
                Thread t = new ServiceWaitThread(this, "resuming operations from " + service.getName(), service);
                t.start();
            } else {
                DocumentOperationManager.pendingServices.add(service);
            }
        }
    }
}
