/*
 * Immutable bundle of one signed-in server session: the REST client, the activity websocket, an
 * outage page built from the outage message, the base URL and the account name.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityWebsocketClient;
import com.nordedex.plugins.cloud.login.OutagePage;

public class NucleusSession {
    public final NucleusClient client;
    public final ActivityWebsocketClient socket;
    public final OutagePage login;
    public final String baseUrl;
    public final String accountName;

    public NucleusSession(NucleusClient nucleusClient, ActivityWebsocketClient socket, String outageMessage, String baseUrl, String accountName) {
        this.client = nucleusClient;
        this.socket = socket;
        this.login = new OutagePage(outageMessage);
        this.baseUrl = baseUrl;
        // A null account name is stored as an empty string, so readers never see null here.
        this.accountName = accountName != null ? accountName : "";
    }
}
