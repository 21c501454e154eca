package com.nordedex.iseek.standard.preferences;

import java.net.PasswordAuthentication;

/**
 * The connection preferences (see {@link AppSettings}).
 */
public class ConnectionPreferences {
    /**
     * @return the user name and password for the proxy, or null if none are stored
     */
    public PasswordAuthentication getProxyAuthentication() {
        return AppSettings.getProxySettings().getProxyCredentials();
    }
}
