/*
 * Runs a paged document request on each poll. Each executed request becomes the next one until it
 * reports no further document, then the rate is set to fast or slow according to user activity.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.DocumentSaveRequest;

/**
 * Periodically executes a paged request until no further page remains.
 */
public class PagedFetchSync extends PeriodicSyncTask {

    public PagedFetchSync(CloudWorkspace workspace) {
        super(workspace);
    }

    @Override
    protected long getPollIntervalSeconds() {
        return 60;
    }

    @Override
    protected void poll() throws Exception {
        DocumentSaveRequest request = new DocumentSaveRequest();
        do {
            request = context.execute(request);
        } while (request.hasDocument());
        changeInterval(computeInterval(false));
    }
}
