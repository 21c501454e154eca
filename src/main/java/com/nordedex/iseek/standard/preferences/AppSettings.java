package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

/**
 * The application's connection settings ({@link ProxySettings}): stored in the user preferences
 * and applied to the JVM's proxy properties.
 * <p>
 * The stored mode ({@link ProxySettings#getAutoConfigFile()}) is one of the labels of the proxy
 * choice in the General preferences. As the preference pane stores them, the host of an HTTP or
 * SOCKS proxy is kept as "proxyPort", its port as "proxyHost", and the location of an automatic
 * configuration file as "socksHost".
 */
public class AppSettings {
    static final String DIRECT = "Use direct connection";
    static final String BROWSER = "Use browser connection settings";
    static final String HTTP = "Use HTTP Proxy Server";
    static final String SOCKS = "Use SOCKS Proxy Server";
    static final String AUTO_CONFIG = "Use auto config file";

    private static final Preferences prefs = Preferences.userNodeForPackage(AppSettings.class).node("connection");
    private static ProxySettings current;

    private AppSettings() {
    }

    /**
     * @return the settings read from the user preferences
     */
    public static ProxySettings loadProxySettings() {
        ProxySettings settings = new ProxySettings();
        settings.setAutoConfigFile(prefs.get("mode", DIRECT));
        settings.setProxyHost(prefs.get("proxyHost", ""));
        settings.setProxyPort(prefs.get("proxyPort", ""));
        settings.setSocksHost(prefs.get("socksHost", ""));
        settings.setDirectConnectionOnly(prefs.getBoolean("directConnectionOnly", false));
        settings.setHttpProxyEnabled(prefs.getBoolean("httpProxyEnabled", false));
        settings.setSystemProxyEnabled(prefs.getBoolean("systemProxyEnabled", true));
        settings.setProxyAutoDetect(prefs.getBoolean("proxyAutoDetect", false));
        settings.setAuthenticationRequired(prefs.getBoolean("authenticationRequired", false));
        String user = prefs.get("proxyUser", null);
        if (user != null && settings.isAuthenticationRequired()) {
            settings.setProxyCredentials(new PasswordAuthentication(user, prefs.get("proxyPassword", "").toCharArray()));
        }
        synchronized (AppSettings.class) {
            current = settings;
        }
        return settings;
    }

    /**
     * @return a copy of the current settings, which the caller may change and then save
     */
    public static synchronized ProxySettings getProxySettings() {
        if (current == null) {
            loadProxySettings();
        }
        return copy(current);
    }

    /**
     * Makes the settings current and stores them, without reporting problems.
     */
    public static void setProxySettings(ProxySettings settings) {
        store(settings);
    }

    /**
     * Makes the settings current and stores them.
     *
     * @param dialog where to show a message if they cannot be stored; may be null
     * @return whether they were stored
     */
    public static boolean saveProxySettings(ProxySettings settings, JDialog dialog) {
        if (store(settings)) {
            return true;
        }
        Dialogs.showMessageDialog("Your connection settings could not be saved.", "Could Not Save Settings", dialog, Dialogs.DialogIcon.WARNING);
        return false;
    }

    private static boolean store(ProxySettings settings) {
        synchronized (AppSettings.class) {
            current = copy(settings);
        }
        prefs.put("mode", settings.getAutoConfigFile());
        prefs.put("proxyHost", settings.getProxyHost());
        prefs.put("proxyPort", settings.getProxyPort());
        prefs.put("socksHost", settings.getSocksHost());
        prefs.putBoolean("directConnectionOnly", settings.isDirectConnectionOnly());
        prefs.putBoolean("httpProxyEnabled", settings.isHttpProxyEnabled());
        prefs.putBoolean("systemProxyEnabled", settings.isSystemProxyEnabled());
        prefs.putBoolean("proxyAutoDetect", settings.isProxyAutoDetect());
        prefs.putBoolean("authenticationRequired", settings.isAuthenticationRequired());
        PasswordAuthentication credentials = settings.getProxyCredentials();
        if (credentials != null && settings.isAuthenticationRequired()) {
            prefs.put("proxyUser", credentials.getUserName());
            prefs.put("proxyPassword", new String(credentials.getPassword()));
        } else {
            prefs.remove("proxyUser");
            prefs.remove("proxyPassword");
        }
        try {
            prefs.flush();
            return true;
        } catch (BackingStoreException e) {
            return false;
        }
    }

    private static ProxySettings copy(ProxySettings from) {
        ProxySettings to = new ProxySettings();
        to.setAutoConfigFile(from.getAutoConfigFile());
        to.setProxyHost(from.getProxyHost());
        to.setProxyPort(from.getProxyPort());
        to.setSocksHost(from.getSocksHost());
        to.setDirectConnectionOnly(from.isDirectConnectionOnly());
        to.setHttpProxyEnabled(from.isHttpProxyEnabled());
        to.setSystemProxyEnabled(from.isSystemProxyEnabled());
        to.setProxyAutoDetect(from.isProxyAutoDetect());
        to.setAuthenticationRequired(from.isAuthenticationRequired());
        to.setProxyCredentials(from.getProxyCredentials());
        return to;
    }

    /**
     * Sets the JVM's proxy properties for the settings' mode. In browser mode the system
     * proxies are used; in auto config mode {@link #applyAutoConfigProxy} sets the proxy.
     *
     * @param dialog unused owner for messages; may be null
     */
    public static void applyProxySettings(ProxySettings settings, JDialog dialog) {
        for (String property : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "socksProxyHost", "socksProxyPort"}) {
            System.clearProperty(property);
        }
        String mode = settings.getAutoConfigFile();
        System.setProperty("java.net.useSystemProxies", Boolean.toString(BROWSER.equals(mode)));
        if (HTTP.equals(mode)) {
            setHttpProxy(settings.getProxyPort(), settings.getProxyHost());
        } else if (SOCKS.equals(mode)) {
            setSocksProxy(settings.getProxyPort(), settings.getProxyHost());
        }
        final PasswordAuthentication credentials = settings.getProxyCredentials();
        if (credentials != null) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ? credentials : null;
                }
            });
        }
    }

    private static void setHttpProxy(String host, String port) {
        if (host == null || host.isEmpty()) {
            return;
        }
        System.setProperty("http.proxyHost", host);
        System.setProperty("https.proxyHost", host);
        if (port != null && !port.isEmpty()) {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
    }

    private static void setSocksProxy(String host, String port) {
        if (host == null || host.isEmpty()) {
            return;
        }
        System.setProperty("socksProxyHost", host);
        if (port != null && !port.isEmpty()) {
            System.setProperty("socksProxyPort", port);
        }
    }

    /**
     * Sets the proxy found in the automatic configuration file of the settings, if any.
     */
    public static void applyAutoConfigProxy(ProxySettings settings) {
        ProxySettings.ProxyConfig config = ProxySettings.fetchProxyConfig(settings.getSocksHost(), null);
        if (config == null || config.getType() == null) {
            return;
        }
        if (config.getType().equalsIgnoreCase("SOCKS")) {
            setSocksProxy(config.getHost(), config.getPort());
        } else {
            setHttpProxy(config.getHost(), config.getPort());
        }
    }

    /**
     * Applies new settings if they differ from the old ones in how connections are made.
     */
    public static void applySettingsChange(ProxySettings oldSettings, ProxySettings newSettings) {
        boolean changed = !oldSettings.getAutoConfigFile().equals(newSettings.getAutoConfigFile())
                || !oldSettings.getProxyHost().equals(newSettings.getProxyHost())
                || !oldSettings.getProxyPort().equals(newSettings.getProxyPort())
                || !oldSettings.getSocksHost().equals(newSettings.getSocksHost())
                || oldSettings.getProxyCredentials() != newSettings.getProxyCredentials();
        if (!changed) {
            return;
        }
        applyProxySettings(newSettings, null);
        if (AUTO_CONFIG.equals(newSettings.getAutoConfigFile())) {
            applyAutoConfigProxy(newSettings);
        }
    }
}
