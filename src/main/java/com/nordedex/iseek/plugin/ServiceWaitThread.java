/*
 * Background thread that polls a writable database service every 100 ms and passes it to
 * PluginMain.doTask when polling ends with the service still not available.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class ServiceWaitThread extends Thread {

    final WritableDatabaseService service;
    final WritableServicesListener startupTask;

    ServiceWaitThread(WritableServicesListener startupTask, String name, WritableDatabaseService service) {
        super(name);
        this.startupTask = startupTask;
        this.service = service;
    }

    public void run() {
        // Polling continues only while the service is unavailable and reports that it has shut
        // down or started shutting down. An unavailable service that is not shutting down exits
        // the loop at once.
        while(service.getStatus(true) != GeneiousService.ServiceStatus.AVAILABLE && service.hasShutdownOrStartedShuttingDown()) {
            ThreadUtilities.sleep(100);
        }
        // Status is read again here, so a service that became available during the last sleep is
        // not passed on.
        if(service.getStatus(true) != GeneiousService.ServiceStatus.AVAILABLE) {
            PluginMain.doTask(service);
        }
    }

}
