/*
 * Supplies a constant application id and data source id, in that order, through the same
 * asynchronous interface as GraphQlIdProvider, completing the future on a short-lived thread.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.privateApi.Pair;

import java.util.concurrent.CompletableFuture;

public class FixedIdProvider implements ClientIdProvider {
    private final String applicationId = "<application-id>";
    private final String dataSourceId = "<data-source-id>";

    @Override
    public CompletableFuture<Pair<String, String>> fetchIds() {
        CompletableFuture<Pair<String, String>> fut = new CompletableFuture<>();

        Thread thread = new Thread(() -> fut.complete(new Pair<>(applicationId, dataSourceId)));
        thread.start();
        return fut;
    }

}
