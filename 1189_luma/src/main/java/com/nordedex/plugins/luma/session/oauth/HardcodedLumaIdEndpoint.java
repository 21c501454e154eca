/*
 * Supplies fixed app, datasource and registration ids from constants, without any network lookup.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.util.concurrent.CompletableFuture;

public class HardcodedLumaIdEndpoint implements LumaIdEndpoint {

    private final String APP_ID = "YOUR_APP_ID";
    private final String DATASOURCE_ID = "YOUR_DATASOURCE_ID";
    private final String REGISTRATION_ID = "YOUR_REGISTRATION_ID";

    @Override
    public CompletableFuture<LumaIds> retrieveAppAndDatasourceId() {
        // The future is already complete, so stages that callers chain onto it run straight away
        // on the calling thread.
        return CompletableFuture.completedFuture(new LumaIds(APP_ID, DATASOURCE_ID, REGISTRATION_ID));
    }
}
