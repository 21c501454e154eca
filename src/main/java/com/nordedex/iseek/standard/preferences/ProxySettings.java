/*
 * Holds two kinds of proxy state. Per-instance connection settings have plain accessors. Static
 * process-wide credentials and a save-password flag are shared, along with one Authenticator that
 * answers with those credentials. applyProxy sets or clears the JVM http, https and SOCKS proxy
 * system properties, and detectProxyType tries HTTP, then SOCKS, then direct, checking each with
 * testConnection. testConnection fetches a fixed URL behind a progress dialog while a timeout
 * thread runs. fetchProxyConfig downloads a proxy auto-config file and takes one host, port and
 * type from its last PROXY or SOCKS entry.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.log.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.base.Strings;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Class which contains proxy related settings and utility methods
 *
 */
public class ProxySettings {

    /**
     * Empty connection settings: direct connection, no proxy.
     */
    public ProxySettings() {
    }

    // The connection settings held by an instance (see AppSettings, which stores and applies them).
    private String autoConfigFile = "Use direct connection";
    private String proxyHost = "";
    private String proxyPort = "";
    private String socksHost = "";
    /**
     * Each mode flag is set independently by its own setter.
     */
    private boolean directConnectionOnly;
    private boolean httpProxyEnabled;
    private boolean systemProxyEnabled;
    private boolean proxyAutoDetect;
    private boolean authenticationRequired;
    /**
     * Per-instance credentials, separate from the static credentials the shared authenticator
     * returns.
     */
    private PasswordAuthentication proxyCredentials;

    /** @return the proxy mode: the label chosen in the General preferences */
    public String getAutoConfigFile() { return autoConfigFile; }
    public void setAutoConfigFile(String autoConfigFile) { this.autoConfigFile = autoConfigFile; }
    public String getProxyHost() { return proxyHost; }
    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
    public String getProxyPort() { return proxyPort; }
    public void setProxyPort(String proxyPort) { this.proxyPort = proxyPort; }
    public String getSocksHost() { return socksHost; }
    public void setSocksHost(String socksHost) { this.socksHost = socksHost; }
    public boolean isDirectConnectionOnly() { return directConnectionOnly; }
    public void setDirectConnectionOnly(boolean directConnectionOnly) { this.directConnectionOnly = directConnectionOnly; }
    public boolean isHttpProxyEnabled() { return httpProxyEnabled; }
    public void setHttpProxyEnabled(boolean httpProxyEnabled) { this.httpProxyEnabled = httpProxyEnabled; }
    public boolean isSystemProxyEnabled() { return systemProxyEnabled; }
    public void setSystemProxyEnabled(boolean systemProxyEnabled) { this.systemProxyEnabled = systemProxyEnabled; }
    public boolean isProxyAutoDetect() { return proxyAutoDetect; }
    public void setProxyAutoDetect(boolean proxyAutoDetect) { this.proxyAutoDetect = proxyAutoDetect; }
    public boolean isAuthenticationRequired() { return authenticationRequired; }
    public void setAuthenticationRequired(boolean authenticationRequired) { this.authenticationRequired = authenticationRequired; }
    public PasswordAuthentication getProxyCredentials() { return proxyCredentials; }
    public void setProxyCredentials(PasswordAuthentication proxyCredentials) { this.proxyCredentials = proxyCredentials; }

    /**
     * Built lazily by getAuthenticator and reused afterwards.
     */
    private static Authenticator authenticator;

    /**
     * Shows a username and password dialog through ThreadUtilities.invokeNowOrWait. OK with both
     * fields empty clears the credentials; otherwise they are replaced. savePassword is set true
     * before the dialog shows, so it stays true after Cancel or after clearing both fields.
     */
    public static void promptCredentials() {

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JTextField nameTextField = new GTextField(18);
                char[] password = null;
                // The stored password is pre-filled only when the stored user name is non-empty.
                if(credentials != null) {
                    String username = credentials.getUserName();
                    nameTextField.setText(credentials.getUserName());
                    if(username != null && username.length() > 0) {
                        password = credentials.getPassword();
                    }
                }

                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Proxy Authentication Details", null, Dialogs.DialogIcon.QUESTION);
                OptionsPanel panel = new OptionsPanel();
                panel.setVerticalSpacing(2,5);

                JPasswordField passwordField = new JPasswordField(18);
                if (password != null) {
                    passwordField.setText(new String(password));
                }

                panel.addComponentWithLabel("Username", nameTextField, false);
                panel.addComponentWithLabel("Password", passwordField, false);

                final JCheckBox savePasswordCheckBox = new GCheckBox("Save password");
                savePassword = true;
                // The checkbox is hidden but preselected, so after OK the save-password result
                // depends only on whether a password was typed.
                savePasswordCheckBox.setVisible(false);
                savePasswordCheckBox.setSelected(savePassword);
                panel.addComponent(savePasswordCheckBox, false);

                Object result = Dialogs.showDialog(options, panel);
                if(result.equals(Dialogs.OK)) {
                    String username = nameTextField.getText();
                    char[] pw = passwordField.getPassword();
                    // Both fields empty means no credentials, so the authenticator then returns
                    // null.
                    if(username.length() == 0 && pw.length == 0) {
                        credentials = null;
                    }else {
                        credentials = new PasswordAuthentication(username, pw);
                        savePassword = pw.length > 0 && savePasswordCheckBox.isSelected();
                    }
                }
            }
        });
    }

    /**
     * Read on every request by the shared authenticator; PreferencesDialog's cancel path also
     * overwrites it.
     */
    private static PasswordAuthentication credentials;

    public static PasswordAuthentication getCredentials() {
        return credentials;
    }

    public static void setCredentials(PasswordAuthentication credentials) {
        ProxySettings.credentials = credentials;
    }

    private static boolean savePassword;

    public static boolean isSavePassword() {
        return savePassword;
    }

    public static void setSavePassword(boolean savePassword) {
        ProxySettings.savePassword = savePassword;
    }

    /**
     * Synchronized so concurrent first calls still build one instance. The anonymous Authenticator
     * reads the static credentials field on each request, so later changes apply without replacing
     * it.
     */
    public static synchronized Authenticator getAuthenticator() {
        if(authenticator == null) {
            authenticator = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return credentials;
                }
            };
        }
        return authenticator;
    }

    /**
     * Installs the shared authenticator as the JVM default, then tests HTTP and then SOCKS on the
     * same host and port. If both tests fail, all proxy properties are cleared and DIRECT is
     * returned. Each probe changes global system properties, so other connections made meanwhile
     * see the probe settings.
     */
    public static Proxy.Type detectProxyType(String proxyHost, int port, JDialog dialogToCenterOn) {
        Authenticator.setDefault(getAuthenticator());
        Proxy.Type proxyType;
        ActivityLog.log("test http");
        applyProxy(Proxy.Type.HTTP, proxyHost, port);
        if(testConnection(dialogToCenterOn)) {
            ActivityLog.log("http success");
            proxyType = Proxy.Type.HTTP;
        }else {
            ActivityLog.log("test socks");
            applyProxy(Proxy.Type.SOCKS, proxyHost, port);
            if(testConnection(dialogToCenterOn)) {
                ActivityLog.log("socks success");
                proxyType = Proxy.Type.SOCKS;
            }else {
                applyProxy(Proxy.Type.DIRECT, null, 0);
                proxyType = Proxy.Type.DIRECT;
            }
        }
        return proxyType;
    }

    /**
     * DIRECT ignores host and port and removes all six properties. HTTP sets both the http and
     * https pairs and removes the SOCKS pair; any other type is treated as SOCKS and removes the
     * http and https pairs. Example: HTTP with port 8080 stores the string "8080" under
     * http.proxyPort and https.proxyPort.
     */
    public static void applyProxy(Proxy.Type proxyType, String proxyHost, int port) {
        if (proxyType != Proxy.Type.DIRECT) {
            Authenticator.setDefault(getAuthenticator());
            if (proxyType == Proxy.Type.HTTP) {

                System.getProperties().remove("socksProxyPort");
                System.getProperties().remove("socksProxyHost");
                System.getProperties().put("http.proxyPort", ""+port);
                // System properties are a Hashtable, so a null host throws NullPointerException
                // here.
                System.getProperties().put("http.proxyHost", proxyHost);
                System.getProperties().put("https.proxyPort", ""+port);
                System.getProperties().put("https.proxyHost", proxyHost);

            } else {
                System.getProperties().remove("http.proxyPort");
                System.getProperties().remove("http.proxyHost");
                System.getProperties().remove("https.proxyPort");
                System.getProperties().remove("https.proxyHost");

                System.getProperties().put("socksProxyPort", ""+port);
                System.getProperties().put("socksProxyHost", proxyHost);
            }
        } else {
            System.getProperties().remove("http.proxyPort");
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("https.proxyPort");
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("socksProxyPort");
            System.getProperties().remove("socksProxyHost");
        }
    }

    /**
    * Ensures that internet connection can be made using standard Java infrastructure. 
    * Times out after 10 seconds.
    */
   public static boolean testConnection(final JDialog dialogToCenterOn) {
       // Starts true; a failed fetch or the timeout thread firing sets it false.
       final AtomicBoolean success = new AtomicBoolean(true);
       // Holds the progress dialog, created before either worker thread starts.
       final AtomicReference<DelayDialog> shownDialogRef = new AtomicReference<DelayDialog>();
       final AtomicBoolean stopTimeoutThread = new AtomicBoolean(false);

       Runnable createAndShowDialogRunnable = new Runnable() {
           public void run() {
               if(dialogToCenterOn != null) {
                   shownDialogRef.set(new DelayDialog(dialogToCenterOn, "Testing connection..."));
               }else {
                   shownDialogRef.set(new DelayDialog(GuiUtilities.getMainFrame(), "Testing connection..."));
               }
           }
       };
       // Off the event thread the dialog is built through invokeAndWait, so the reference is set
       // before the threads below start. An interruption or creation exception goes to
       // ErrorUtilities and the test goes on.
       if(!EventQueue.isDispatchThread()) {
           try {
               ThreadUtilities.invokeAndWait(createAndShowDialogRunnable);
           } catch (InterruptedException e) {
               ErrorUtilities.handleException(e);
           } catch (InvocationTargetException e) {
               ErrorUtilities.handleException(e);
           }
       }
       else {
           createAndShowDialogRunnable.run();
       }

       // Sleeps in 500 ms steps until 10 seconds have passed, checking stopTimeoutThread only
       // after the full wait. If it is unset, the thread marks the test failed and hides and
       // disposes the progress dialog.
       Thread testThread = new Thread("ProxyUtilities: Testing internet connection") {
           public void run() {
               long startTime = System.currentTimeMillis();
               while(System.currentTimeMillis() - startTime  < 10000) {
                   ThreadUtilities.sleep(500);
               }
               if(stopTimeoutThread.get()) {
                   return;
               }
               success.set(false);

               ThreadUtilities.invokeNowOrLater(new Runnable() {
                   public void run() {
                       shownDialogRef.get().setVisible(false);
                       shownDialogRef.get().dispose();
                   }
               });
           }
       };
       testThread.start();

       // Asking for the content length makes the request to the fixed test URL, and an IOException
       // marks failure. Either way the progress dialog is hidden and disposed on the event thread.
       Runnable runnable = new Runnable() {
           public void run() {
               try {
                   URL url = new URL(NCBI_URL);
                   // Checked only when JVM assertions are enabled.
                   assert !EventQueue.isDispatchThread();
                   
                   url.openConnection().getContentLength();
               } catch (IOException e1) {
                   ActivityLog.log("test failed: "+e1.getMessage());
                   success.set(false);
               }
               ThreadUtilities.invokeNowOrLater(new Runnable() {
                   public void run() {
                       shownDialogRef.get().setVisible(false);
                       shownDialogRef.get().dispose();
                   }
               });

           }
       };
       // With an owner dialog, the fetch runs on its own thread while the progress dialog is shown
       // via the event thread. Without one, the fetch runs on the calling thread.
       if(dialogToCenterOn != null) {
           new Thread(runnable, "ProxyUtilities: show dialog after testing internet connection").start();
           ThreadUtilities.invokeNowOrWait(new Runnable() {
               public void run() {
                       shownDialogRef.get().setVisible(true);
               }
           });
       }else {
           runnable.run();
       }
       // Set after the fetch path returns, so a timeout thread still waiting skips its failure
       // step. If ten seconds have already passed, success may already be false.
       stopTimeoutThread.set(true);


       return success.get();
   }

    /**
     * Case-sensitive keywords searched in the auto-config text; whichever has the later last
     * occurrence sets the type.
     */
    private static final String PROXY_KEYWORD = "PROXY";
    private static final String SOCKS_KEYWORD = "SOCKS";
    private static final String NCBI_URL = "http://www.ncbi.nlm.nih.gov";
    /**
     * Applied to the config file connection's connect phase only.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * A representation of a proxy configuration suitable for passing to java.net.Proxy
     */
    static class ProxyConfig {
        /**
         * Written only by fetchProxyConfig; port is kept as text after being checked to parse as
         * an int.
         */
        private String host;
        private String port;
        private String type;
        public String getHost() {
            return host;
        }
        public String getPort() {
            return port;
        }
        public String getType() {
            return type;
        }
    }

    /**
     * Returns null for a null or empty URL, a malformed URL, any read failure, empty content, a
     * missing delimiter, or an entry not of the form host:number. Content without either keyword
     * also shows an error dialog before returning null.
     */
    static ProxyConfig fetchProxyConfig(String pacFileURL, JDialog dialogToCenterCredentialsPromptOn) {
        if(Strings.isNullOrEmpty(pacFileURL)) {
            return null;
        }

        URL url;
        try {
            url = new URL(pacFileURL);
        } catch (MalformedURLException e) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        try {
            URLConnection c = url.openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            try {
                inputStream = c.getInputStream();
            }catch(IllegalArgumentException e) {
                ActivityLog.log("Illegal URL: "+e.getMessage());
                return null;
            }
            inputStream = new BufferedInputStream(inputStream);
            int i;
            // Each byte is cast straight to a char, so only single-byte text survives unchanged.
            while ((i = inputStream.read()) != -1) {
                char c1 = (char) i;
                builder.append(c1);
            }
        } catch (MalformedURLException e) {
            ActivityLog.log("Invalid URL: "+e.getMessage());
            return null;
        } catch (IOException e) {
            ActivityLog.log("I/O Error: "+e.getMessage());
            return null;
        }finally {
            GeneralUtilities.attemptClose(inputStream);
        }

        String configBodyText = new String(builder);

        if(configBodyText.equals("")) {
            return null;
        }

        if(!configBodyText.contains((PROXY_KEYWORD)) && !configBodyText.contains(SOCKS_KEYWORD)) {
            Dialogs.showMessageDialog("The proxy configuration file does not appear to contain a valid proxy setup.\n\n" +
                    "If you are sure you should use a proxy configuration file then this probably means you should use \"Direct Connection\"",
                    "Proxy Error", dialogToCenterCredentialsPromptOn, Dialogs.DialogIcon.ERROR);
            return null;
        }

        // Only the last entry counts. Example: for text ending PROXY host1:3128; SOCKS host2:1080"
        // the SOCKS index is later. The body after SOCKS is ` host2:1080"` and the quote at index
        // 11 ends it, giving host host2 and port 1080.
        int proxyIndex = configBodyText.lastIndexOf(PROXY_KEYWORD);
        int socksIndex = configBodyText.lastIndexOf(SOCKS_KEYWORD);

        String type;
        int configStartIndex;
        if(socksIndex > proxyIndex) {
            type = SOCKS_KEYWORD;
            configStartIndex = socksIndex + SOCKS_KEYWORD.length();
        }else {
            type = PROXY_KEYWORD;
            configStartIndex = proxyIndex + PROXY_KEYWORD.length();
        }
        String configBody = configBodyText.substring(configStartIndex, configBodyText.length());

        int indexOfQuote = configBody.indexOf("\"");
        int indexOfSemiColon = configBody.indexOf(";");

        // A missing delimiter becomes MAX_VALUE so min picks whichever exists; with neither, the
        // result is null.
        if(indexOfQuote == -1) {
            indexOfQuote = Integer.MAX_VALUE;
        }
        if(indexOfSemiColon == -1) {
            indexOfSemiColon = Integer.MAX_VALUE;
        }
        int endIndex = Math.min(indexOfQuote, indexOfSemiColon);
        if(endIndex == Integer.MAX_VALUE) {
            return null;
        }

        String hostAndPort = configBody.substring(0, endIndex).trim();

        // Exactly two parts are required, so a missing port or an IPv6 literal returns null.
        String[] hostAndPortArray = hostAndPort.split(":");

        ProxyConfig config = new ProxyConfig();
        if(hostAndPortArray.length != 2) {
            return null;
        }
        config.host = hostAndPortArray[0];
        try {
            // Parsed only to check it is an int; the original text is stored.
            Integer.parseInt(hostAndPortArray[1]);
            config.port = hostAndPortArray[1];
        }catch(NumberFormatException e) {
            return null;
        }

        config.type = type;
        return config;
    }

}
