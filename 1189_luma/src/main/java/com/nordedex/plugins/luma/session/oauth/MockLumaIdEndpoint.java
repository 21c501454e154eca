/*
 * Returns the ids given at construction, but only after a delay, so callers follow the same
 * asynchronous path as a real lookup.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class MockLumaIdEndpoint implements LumaIdEndpoint{

    private final String appId;
    private final String datasourceId;
    private final String registrationId;

    public MockLumaIdEndpoint(String appId, String datasourceId, String registrationId) {
        this.appId = appId;
        this.datasourceId = datasourceId;
        this.registrationId = registrationId;
    }

    @Override
    public CompletableFuture<LumaIds> retrieveAppAndDatasourceId() {

        // delayedExecutor waits one second and then runs the supplier on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> new LumaIds(appId, datasourceId, registrationId),
                CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
    }
}
