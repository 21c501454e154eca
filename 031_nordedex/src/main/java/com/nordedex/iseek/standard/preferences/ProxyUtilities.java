/*
 * Sets the JVM-wide proxy through system properties and a default Authenticator, which answers
 * with the credentials held in a static field. detectProxyType tries HTTP and then SOCKS against
 * the given host and port. It keeps the first type that lets a test request succeed and otherwise
 * falls back to a direct connection. testConnection shows a progress dialog, runs the request, and
 * counts it as failed if a 10 second watchdog finds it unfinished.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class ProxyUtilities {
    public static void runOnDispatchThread() {
        Utils.invokeNowOrWait(new Runnable() {
            public void run() {
                
            }
        });
    }

    /**
     * Shared by getCredentials, requestCredentials and the authenticator, and set by
     * setCredentials or storeCredentials.
     */
    private static PasswordAuthentication credentials;

    public static PasswordAuthentication getCredentials() {
        return credentials;
    }

    public static void setCredentials(PasswordAuthentication credentials) {
        ProxyUtilities.credentials = credentials;
    }

    private static Authenticator authenticator;

    public static Authenticator getAuthenticator() {
        // Created once and reused, so repeated setDefault calls install the same instance.
        if (authenticator == null) {
            authenticator = new Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    return ProxyUtilities.requestCredentials();
                }
            };
        }
        return authenticator;
    }

    /**
     * Each attempt changes the global system properties. After an HTTP success the SOCKS settings
     * have been removed. If both attempts fail, all proxy properties are cleared and DIRECT is
     * returned, so the result is never null.
     */
    public static Proxy.Type detectProxyType(String proxyHost, int port, final JDialog parentDialog) {
        Proxy.Type type = null;
        Authenticator.setDefault(getAuthenticator());

        Logs.logMessage("test http");
        applyProxy(Proxy.Type.HTTP, proxyHost, port);
        if(testConnection(parentDialog)) {
            type = Proxy.Type.HTTP;
            Logs.logMessage("http success");
        } else {
            Logs.logMessage("test socks");
            applyProxy(Proxy.Type.SOCKS, proxyHost, port);
            if(testConnection(parentDialog)) {
                type = Proxy.Type.SOCKS;
                Logs.logMessage("socks success");
            } else {
                applyProxy(Proxy.Type.DIRECT, null, 0);
                type = Proxy.Type.DIRECT;
            }
        }

        return type;
    }

    /**
     * HTTP and SOCKS settings are kept apart: choosing one removes the other's host and port. The
     * port is stored as text, so 8080 becomes "8080". DIRECT removes both pairs and proxySet.
     */
    public static void applyProxy(Proxy.Type type, String host, int port) {

        if(type != Proxy.Type.DIRECT) {
            System.getProperties().put("proxySet", "true");
            Authenticator.setDefault(getAuthenticator());
            if(type == Proxy.Type.HTTP) {
                System.getProperties().remove("socksProxyPort");
                System.getProperties().remove("socksProxyHost");
                System.getProperties().put("http.proxyPort", "" + port);
                System.getProperties().put("http.proxyHost", host);
            } else {
                System.getProperties().remove("http.proxyPort");
                System.getProperties().remove("http.proxyHost");
                System.getProperties().put("socksProxyPort", "" + port);
                System.getProperties().put("socksProxyHost", host);
            }

        } else {
            System.getProperties().remove("http.proxyPort");
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("socksProxyPort");
            System.getProperties().remove("socksProxyHost");
            System.getProperties().remove("proxySet");
        }
    }

    public static boolean testConnection(final JDialog parent) {
        // The one-element arrays and the Mutable let the inner runnables record results that the
        // method reads afterwards. success starts true and is cleared by a failed request or by
        // the timeout.
        final boolean[] success = {true};
        final DelayDialog[] delayDialogs = new DelayDialog[1];
        final Mutable done = new Mutable(false);
        Runnable runnable = new Runnable() {
            public void run() {
                if(parent != null) {
                    delayDialogs[0] = new DelayDialog(parent, "Testing connection...");
                } else {
                    delayDialogs[0] = new DelayDialog(GuiUtils.getMainFrame(), "Testing connection...");
                }
            }
        };
        // The delay dialog is created on the dispatch thread, so a caller on another thread waits
        // for it through invokeAndWait.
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

        Thread timeoutThread = new Thread(new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                // Waits the full 10 seconds in 500 millisecond sleeps before checking whether the
                // test finished. If it has not, the test counts as failed and the dialog is
                // closed.
                while (System.currentTimeMillis()-start < 10*1000) {
                    Utils.sleep(500);
                }
                if((Boolean)done.getValue()) {
                    return;
                }
                success[0] = false;
                Utils.invokeNowOrLater(new Runnable() {
                    public void run() {
                        delayDialogs[0].setVisible(false);
                        delayDialogs[0].dispose();
                    }
                });
            }
        });
        timeoutThread.start();

        Runnable r = new Runnable() {
            public void run() {

                try {
                    URL url = new URL("http://www.ncbi.nlm.nih.gov");
                    URLConnection conn = url.openConnection();
                    // Reading the length makes the connection happen, so an unreachable proxy or
                    // host shows up here as an IOException.
                    conn.getContentLength();
                } catch (IOException e) {
                    Logs.logMessage("test failed: " + e.getMessage());   
                    success[0] = false;
                }

                Utils.invokeNowOrLater(new Runnable() {
                    public void run() {
                        delayDialogs[0].setVisible(false);
                        delayDialogs[0].dispose();
                    }
                });
            }
        };
        // With a parent, the request runs on its own thread while the dialog is shown from the
        // dispatch thread. Without one, the request runs on the calling thread.
        if(parent != null) {
            new Thread(r).start();

            Utils.invokeNowOrWait(new Runnable() {
                public void run() {
                    delayDialogs[0].setVisible(true);
                }
            });
        } else {
            r.run();

        }

        // Marks the test as finished so that a later timeout check leaves the result alone.
        done.setValue(true);
        return success[0];


    }

    /**
     * The Authenticator gets this for every password request, so proxy authentication uses
     * whatever credentials were stored last.
     */
    public static PasswordAuthentication requestCredentials() {
        // returns the credentials as they were originally entered by the user
        return credentials;
    }

    /**
     * Same as setCredentials, but also returns the stored value.
     */
    public static PasswordAuthentication storeCredentials(PasswordAuthentication credentials) {
        ProxyUtilities.credentials = credentials;
        return credentials;
    }
}
