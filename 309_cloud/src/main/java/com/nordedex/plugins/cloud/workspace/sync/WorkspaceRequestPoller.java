/*
 * On each poll, executes document fetch requests until one comes back without a document.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.requests.DocumentFetchRequest;

public class WorkspaceRequestPoller extends PollingTask {

    public WorkspaceRequestPoller(CloudWorkspaceManager workspace, int periodSeconds) {
        super(workspace, periodSeconds);
    }

    @Override
    protected long getPeriod() {
        return 60;
    }

    @Override
    protected void poll() throws Exception {
        DocumentFetchRequest request = new DocumentFetchRequest();
        do {
            // execute returns the next request to send; the loop repeats while the returned one
            // reports a document.
            request = workspace.execute(request);
        } while (request.hasDocument());
    }
}
