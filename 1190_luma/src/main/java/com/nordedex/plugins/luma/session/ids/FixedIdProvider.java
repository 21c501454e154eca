/*
 * Supplies one constant set of application, data source and version ids. The returned future is
 * already complete, so a caller's get with a timeout never waits.
 */
package com.nordedex.plugins.luma.session.ids;

import java.util.concurrent.CompletableFuture;

//hardcoded values for auth and data source
public class FixedIdProvider implements IdProvider {
    private final String applicationId = "YOUR_APPLICATION_ID";
    private final String dataSourceId = "YOUR_DATA_SOURCE_ID";
    private final String applicationVersionId = "YOUR_APPLICATION_VERSION_ID";
    
    @Override
    public CompletableFuture<ApplicationIds> fetchIds() {
        return CompletableFuture.completedFuture(
        new ApplicationIds(applicationId, dataSourceId, applicationVersionId));
    }
}
