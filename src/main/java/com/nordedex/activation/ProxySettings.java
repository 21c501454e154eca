package com.nordedex.activation;

/**
 * The proxy the activation utility should use to reach the licensing server. Empty settings mean
 * a direct connection.
 */
public class ProxySettings {
    private final String host;
    private final String port;
    private String user;
    private String password;

    /**
     * No proxy.
     */
    public ProxySettings() {
        this(null, null);
    }

    public ProxySettings(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * @return the proxy as a URL (http://[user:password@]host:port), or null for a direct connection
     */
    String toUrl() {
        if (host == null || host.isEmpty()) {
            return null;
        }
        StringBuilder url = new StringBuilder("http://");
        if (user != null && !user.isEmpty()) {
            url.append(user);
            if (password != null) {
                url.append(':').append(password);
            }
            url.append('@');
        }
        url.append(host);
        if (port != null && !port.isEmpty()) {
            url.append(':').append(port);
        }
        return url.toString();
    }
}
