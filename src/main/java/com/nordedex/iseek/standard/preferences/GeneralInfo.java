/*
 * Holds general settings as plain values: update checks, proxy use and details, a user name and
 * saved credentials. They are read and written mostly through getter and setter pairs;
 * enableLogging, verbose and autoUpdate are public fields only. Nothing here validates or stores
 * the values.
 */
package com.nordedex.iseek.standard.preferences;

import java.net.PasswordAuthentication;

public class GeneralInfo {
    /**
     * username and credentials stay null until set.
     */
    private String username;
    /**
     * Defaults: update checks and saved credentials are on and the proxy is off; useSystemProxy
     * starts false as an unset boolean.
     */
    private boolean checkForUpdates = true;
    private boolean useProxy = false;
    private boolean useSystemProxy;
    private boolean saveCredentials = true;

    public boolean isSaveCredentials() {
        return saveCredentials;
    }

    public void setSaveCredentials(boolean saveCredentials) {
        this.saveCredentials = saveCredentials;
    }

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public boolean isUseSystemProxy() {
        return useSystemProxy;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void setUseSystemProxy(boolean useSystemProxy) {
        this.useSystemProxy = useSystemProxy;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public PasswordAuthentication getCredentials() {
        return credentials;
    }

    public void setCredentials(PasswordAuthentication credentials) {
        this.credentials = credentials;
    }

    public boolean enableLogging = false;
    public boolean verbose = false;
    public boolean autoUpdate = true;
    /**
     * proxyHost and proxyUser are public and also have getters and setters, so both routes reach
     * the same value; they start as empty strings, not null.
     */
    public String proxyHost = "";
    public String proxyUser = "";
    private String proxyPassword = "";

    /**
     * java.net.PasswordAuthentication pairs a user name with a password held as a char array.
     */
    private PasswordAuthentication credentials;
}
