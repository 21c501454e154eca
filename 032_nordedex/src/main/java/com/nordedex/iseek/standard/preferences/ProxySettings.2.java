/*
 * Mutable holder for proxy connection settings: each field is read and written through a plain
 * getter and setter, with no checks between fields. Strings default to empty except the auto
 * config file, credentials start as null, and the system proxy flag starts true. Two getters,
 * isSystemProxyEnabled and isHttpProxyEnabled, report true whenever VersionChecks.isProxyForced()
 * is true, whatever was stored.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.VersionChecks;

import java.net.PasswordAuthentication;

/**
* A simple bean for holding proxy settings.
*/
public class ProxySettings {
    /**
     * Display strings naming the connection modes; nothing in this class reads them.
     */
    public static final String USE_DIRECT_CONNECTION = "Use direct connection";
    public static final String USE_BROWSER_SETTINGS = "Use browser connection settings";
    public static final String USE_PROXY_SERVER = "Use Proxy Server";
    public static final String USE_PROXY_AUTODETECT = "Use Proxy Server - Autodetect Type";
    public static final String USE_HTTP_PROXY = "Use HTTP Proxy Server";
    public static final String USE_SOCKS_PROXY = "Use SOCKS Proxy Server";
    public static final String USE_AUTO_CONFIG_FILE = "Use auto config file";

    public String getAutoConfigFile() {
        return autoConfigFile;
    }

    public void setAutoConfigFile(String autoConfigFile) {
        this.autoConfigFile = autoConfigFile;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * These protected flags and strings have no accessors of their own here; only subclasses and
     * same-package code can reach the first three flags directly.
     */
    protected boolean directConnection = false;
    protected boolean browserSettings = false;
    protected boolean autoDetect = true;
    protected String proxyHost = "";
    protected String proxyPort = "";
    private String socksHost = "";
    private boolean directConnectionOnly = false;
    /**
     * No initializer, so this stays null until setAutoConfigFile is called.
     */
    private String autoConfigFile;
    /**
     * Starts true, so the system proxy counts as enabled until it is explicitly set false.
     */
    private boolean systemProxyEnabled = true;
    private boolean httpProxyEnabled = false;
    /**
     * No initializer, so this starts false, unlike the protected autoDetect flag above, which
     * starts true.
     */
    private boolean proxyAutoDetect;
    /**
     * Null until setProxyCredentials is called; callers must handle a null result from
     * getProxyCredentials.
     */
    private PasswordAuthentication proxyCredentials;
    private boolean authenticationRequired = false;

    public boolean isSystemProxyEnabled() {
        // A forced proxy overrides the stored flag, so setSystemProxyEnabled(false) has no visible
        // effect while isProxyForced() returns true.
        return VersionChecks.isProxyForced() || systemProxyEnabled;
    }

    public boolean isHttpProxyEnabled() {
        // Same override as above: when a proxy is forced, this returns true even if the flag was
        // set false.
        return VersionChecks.isProxyForced() || httpProxyEnabled;
    }

    public boolean isProxyAutoDetect() {
        return proxyAutoDetect;
    }

    public void setSystemProxyEnabled(boolean systemProxyEnabled) {
        this.systemProxyEnabled = systemProxyEnabled;
    }

    public void setHttpProxyEnabled(boolean httpProxyEnabled) {
        this.httpProxyEnabled = httpProxyEnabled;
    }

    public void setProxyAutoDetect(boolean proxyAutoDetect) {
        this.proxyAutoDetect = proxyAutoDetect;
    }

    /**
     * Package-private, so only code in this package can create instances.
     */
    ProxySettings(){
    }

    public String getSocksHost() {
        return socksHost;
    }

    public void setSocksHost(String socksHost) {
        this.socksHost = socksHost;
    }

    public PasswordAuthentication getProxyCredentials() {
        return proxyCredentials;
    }

    public void setProxyCredentials(PasswordAuthentication proxyCredentials) {
        this.proxyCredentials = proxyCredentials;
    }

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public void setAuthenticationRequired(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }

    public boolean isDirectConnectionOnly() {
        return directConnectionOnly;
    }

    public void setDirectConnectionOnly(boolean directConnectionOnly) {
        this.directConnectionOnly = directConnectionOnly;
    }
}
