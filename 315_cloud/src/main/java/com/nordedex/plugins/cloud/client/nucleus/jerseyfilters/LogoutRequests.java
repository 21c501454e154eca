/*
 * Treats a URI as a logout request when its text contains "/auth/logout".
 */
package com.nordedex.plugins.cloud.client.nucleus.jerseyfilters;

import java.net.URI;

public class LogoutRequests {
    public static boolean isLogoutUri(URI uri) {
        return uri.toString().contains("/auth/logout");
    }
}
