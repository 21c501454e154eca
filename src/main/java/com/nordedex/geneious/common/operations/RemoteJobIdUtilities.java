package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

/**
 * Ids of jobs run on a remote service.
 */
public final class RemoteJobIdUtilities {
    private RemoteJobIdUtilities() {
    }

    /**
     * @return the job id qualified by the service's unique id, e.g. "server1:42"
     */
    public static String createJobId(GeneiousRemoteService service, String jobId) {
        return RemoteJobIds.toQualifiedId(service, jobId);
    }
}
