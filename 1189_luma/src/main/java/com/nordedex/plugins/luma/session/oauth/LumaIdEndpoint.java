/*
 * Source of the app, datasource and registration ids, delivered asynchronously as a LumaIds
 * future.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.util.concurrent.CompletableFuture;

public interface LumaIdEndpoint {

    CompletableFuture<LumaIds> retrieveAppAndDatasourceId();
}
