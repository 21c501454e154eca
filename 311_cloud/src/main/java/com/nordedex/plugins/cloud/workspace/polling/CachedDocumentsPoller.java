/*
 * Pages through the workspace's cached documents on each scheduled run, feeding every returned
 * page back to the workspace until a page reports no more.
 */
package com.nordedex.plugins.cloud.workspace.polling;

import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.DocumentsPage;

public class CachedDocumentsPoller extends PollingTask {
    public CachedDocumentsPoller(CloudWorkspace workspace, int pollIntervalSeconds) {
        super(workspace, pollIntervalSeconds, "Cached Documents");
    }

    @Override
    protected long getPollIntervalSeconds() {
        // Used by PollingTask.start as the delay before the first run; later runs use the
        // constructor's interval.
        return 60;
    }


    @Override
    protected void poll() throws Exception {
        DocumentsPage page = new DocumentsPage();
        do {
            page = workspace.fetchCachedPage(page);
        } while(page.hasMore());
    }
}
