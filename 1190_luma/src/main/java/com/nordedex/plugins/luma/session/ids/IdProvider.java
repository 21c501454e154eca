/*
 * Asynchronous source of the application ids that sessions are built from.
 */
package com.nordedex.plugins.luma.session.ids;

import java.util.concurrent.CompletableFuture;

public interface IdProvider {
    CompletableFuture<ApplicationIds> fetchIds();
}
