/*
 * Supplies an application id and a data source id asynchronously.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.privateApi.Pair;

import java.util.concurrent.CompletableFuture;

public interface ClientIdProvider {
    CompletableFuture<Pair<String, String>> fetchIds();
}
