/*
 * Bundles the REST client, websocket client, login session and URLs that a cloud connection needs,
 * with the web-app URLs optionally replaced by a user preference.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WebSocketClient;
import com.nordedex.plugins.cloud.login.LoginSession;

import java.util.Objects;

/**
 * ConnectionSettings for {@link NucleusCloudConnection}
 */
public class ConnectionSettings {
    public final NucleusClient client;
    public final WebSocketClient websocket;
    public final String apiUrl;
    public final LoginSession login;
    public final String webAppUrl;
    public final String webAppBaseUrl;

    public ConnectionSettings(NucleusClient client, WebSocketClient websocket, String bearerToken, String apiUrl, String webAppUrl, String webAppBaseUrl) {
        this.client = client;
        this.websocket = websocket;
        this.login = new LoginSession(bearerToken);
        this.apiUrl = apiUrl;
        // A non-blank Cloud.webAppUrlOverride preference replaces both the web-app URL and its
        // base URL, and the passed values are ignored. Otherwise the passed values are kept, with
        // null turned into an empty string.
        final String webAppUrlOverride = UserEditablePreferences.getStringSettingIfNotPresent("Cloud.webAppUrlOverride", "");
        if (!webAppUrlOverride.isBlank()) {
            this.webAppUrl = webAppUrlOverride;
            this.webAppBaseUrl = webAppUrlOverride;
        } else {
            this.webAppUrl = Objects.requireNonNullElse(webAppUrl, "");  // avoid null pointers
            this.webAppBaseUrl = Objects.requireNonNullElse(webAppBaseUrl, "");  // avoid null pointers
        }
    }

}
