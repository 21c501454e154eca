/*
 * Answers id requests with the three ids given to its constructor, but only after one second.
 * supplyAsync runs on CompletableFuture's delayed executor, so callers get a future that is not
 * yet complete and finishes later.
 */
package com.nordedex.plugins.luma.session.ids;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class DelayedIdProvider implements IdProvider {
    private final String applicationId;
    private final String dataSourceId;
    private final String extraId;

    public DelayedIdProvider(String applicationId, String dataSourceId, String extraId) {
        this.applicationId = applicationId;
        this.dataSourceId = dataSourceId;
        this.extraId = extraId;
    }

    @Override
    public CompletableFuture<ApplicationIds> fetchIds() {
        return CompletableFuture.supplyAsync(
                () -> new ApplicationIds(applicationId, dataSourceId, extraId),
                CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
    }
}
