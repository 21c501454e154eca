/*
 * Configures the JVM-wide proxy through system properties and supplies proxy credentials through a
 * single lazily created Authenticator. The credentials live in a static field that the prompt
 * dialog and setCredentials replace and that the Authenticator reads on every request.
 * detectProxyType sets the HTTP properties and checks the connection, then tries SOCKS, and falls
 * back to clearing everything. Each check goes through testInternetConnection, which shows a wait
 * dialog and races a fetch of a fixed URL against a ten-second timer.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Utility methods for configuring the proxy settings of the JVM
 *
 */
public class ProxyUtilities {

    private static Authenticator authenticator;
    private static PasswordAuthentication credentials;

    private ProxyUtilities()  { }    // make constructor private as instances of this class aren't needed

    /**
     * Shows a Dialog asking the user to enter username and password for
     * authenticating with a proxy server
     */
    public static void promptForCredentials() {

        // The dialog is built and shown on the event thread, and the caller waits for it. The
        // fields are prefilled from the current credentials. Cancel leaves the credentials
        // unchanged, and OK replaces them, even with an empty username.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JTextField usernameField = new GTextField(18);
                if(credentials != null) {
                    usernameField.setText(credentials.getUserName());                }
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Proxy Authentication Details",
                        null, Dialogs.DialogIcon.QUESTION);

                OptionsPanel panel = new OptionsPanel();
                panel.setVerticalSpacing(2, 5);

                JPasswordField passwordField = new JPasswordField(18);
                if(credentials != null) {
                    passwordField.setText(new String(credentials.getPassword()));
                }


                panel.addComponentWithLabel("Username", usernameField, false);
                panel.addComponentWithLabel("Password", passwordField, false);

                if (Dialogs.showDialog(options, panel).equals(Dialogs.OK)) {
                    String username = usernameField.getText();
                    char[] password = passwordField.getPassword();
                    credentials = new PasswordAuthentication(username, password);
                }
            }
        });
    }

    public static PasswordAuthentication getCredentials() {
        return credentials;
    }

    public static void setCredentials(PasswordAuthentication credentials) {
        ProxyUtilities.credentials = credentials;
    }

    public static Authenticator getAuthenticator() {
        if(authenticator == null) {
            // The credentials are read each time the JDK asks, so later changes to the field take
            // effect without replacing the Authenticator; null credentials mean none are supplied.
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return credentials;
                }
            };
        }
        return authenticator;
    }

    /**
     * Tries to find the correct proxy type(HTTP or SOCKS)
     * This method also sets the system properties specifying the proxy
     * @param proxyHost the proxy host
     * @param proxyPort the proxy port
     * @param owner the parent dialog
     * @return the matching proxy type
     */
    public static Proxy.Type detectProxyType(String proxyHost, int proxyPort, JDialog owner) {
        // On success the properties for the detected type stay set. After two failures they are
        // all removed and DIRECT is returned.
        Authenticator.setDefault(getAuthenticator());
        Logs.temp("test http");
        setProxy(Proxy.Type.HTTP, proxyHost, proxyPort);
        if(testInternetConnection(owner)) {
            Logs.temp("http success");
            return Proxy.Type.HTTP;
        }
        Logs.temp("test socks");
        setProxy(Proxy.Type.SOCKS, proxyHost, proxyPort);
        if(testInternetConnection(owner)) {
            Logs.temp("socks success");
            return Proxy.Type.SOCKS;
        }
        setProxy(Proxy.Type.DIRECT, null, 0);

        return Proxy.Type.DIRECT;
    }

    public static void setProxy(Proxy.Type proxyType, String proxyHost, int proxyPort) {
        if (proxyType != Proxy.Type.DIRECT) {
            // Host and port are written as strings, so port 8080 becomes "8080". A null host for
            // HTTP or SOCKS would fail, since Properties is a Hashtable and rejects null values.
            System.getProperties().put("proxySet", "true");
            Authenticator.setDefault(getAuthenticator());
            if (proxyType == Proxy.Type.HTTP) {
                // Clearing the other type's keys keeps only one kind of proxy active at a time.
                System.getProperties().remove("socksProxyPort");
                System.getProperties().remove("socksProxyHost");

                System.getProperties().put("http.proxyPort", "" + proxyPort);
                System.getProperties().put("http.proxyHost", proxyHost);
            } else { // must be SOCKS
                System.getProperties().remove("http.proxyPort");
                System.getProperties().remove("http.proxyHost");

                System.getProperties().put("socksProxyPort", "" + proxyPort);
                System.getProperties().put("socksProxyHost", proxyHost);
            }
        } else {
            System.getProperties().remove("http.proxyPort");
            System.getProperties().remove("http.proxyHost");

            System.getProperties().remove("socksProxyPort");
            System.getProperties().remove("socksProxyHost");

            System.getProperties().remove("proxySet");
        }
    }

    public static boolean testInternetConnection(final JDialog owner) {
        // succeeded starts true and is cleared by either a failed fetch or the timeout. finished
        // tells the timer thread whether the test has already returned.
        final AtomicBoolean succeeded = new AtomicBoolean(true);
        final AtomicReference<DelayDialog> dialogRef = new AtomicReference<DelayDialog>();
        final AtomicBoolean finished = new AtomicBoolean(false);

        Runnable runnable =  new Runnable() {
            public void run() {
                if(owner != null) {
                    dialogRef.set(new DelayDialog(owner, "Testing connection..."));
                } else {
                    dialogRef.set(new DelayDialog(GuiUtilities.getMainFrame(), "Testing connection..."));
                }
            }
        };
        // The dialog is created on the event thread, and a caller on any other thread waits until
        // that is done.
        if(!EventQueue.isDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                ErrorUtilities.handleException(e);
            } catch (InvocationTargetException e) {
                ErrorUtilities.handleException(e);
            }
        } else {
            runnable.run();
        }

        new Thread("ProxyUtilities: Testing internet connection"){
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                // Sleeps in 500 ms steps until ten seconds pass, whether or not the test has
                // ended, then acts only if finished is still false. Example: with no owner and a
                // fetch taking 12 s, at 10 s finished is false, so the result is marked failed and
                // the dialog is hidden, even though the fetch later succeeds.
                while(System.currentTimeMillis() - startTime < 10000) {
                    ThreadUtilities.sleep(500);
                }
                if(finished.get()) {
                    return;
                }
                succeeded.set(false);
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        dialogRef.get().setVisible(false);
                        dialogRef.get().dispose();
                    }
                });
            }
        }.start();

        Runnable connectionRunnable = new Runnable() {
            public void run() {
                try {
                    URL url = new URL("http://www.ncbi.nlm.nih.gov");
                    assert(!EventQueue.isDispatchThread());
                    // Reading the content length forces the connection to be made, and any
                    // IOException counts as a failure. The assert means the fetch must not run on
                    // the event thread; with a null owner, that thread is the caller's.
                    url.openConnection().getContentLength();
                } catch (IOException e1) {
                    Logs.temp("test failed: " + e1.getMessage());
                    succeeded.set(false);
                }
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        dialogRef.get().setVisible(false);
                        dialogRef.get().dispose();
                    }
                });
            }
        };

        // With an owner, the fetch runs on its own thread while the dialog is shown through
        // invokeNowOrWait. Without one, the fetch runs on the calling thread and the dialog is not
        // made visible here.
        if(owner != null) {
            new Thread(connectionRunnable, "ProxyUtilities: show dialog after testing internet connection").start();
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    dialogRef.get().setVisible(true);
                }
            });
        } else {
            connectionRunnable.run();
        }

        // Marks the test as done, so a timer that is still waiting leaves succeeded as it is.
        finished.set(true);
        return succeeded.get();
    }
}
