/*
 * Shows a cloud-workspace panel holding five stacked HTML text panes, one for each login state
 * (logged out, logged in, logging in, logging out, offline). The panel registers itself with the
 * state manager in its constructor. Each state change hides every pane and then shows the one that
 * matches the new state. Clicking a link in a pane is routed by its address: the login and logout
 * links start the cloud service call on a new thread, and any other link opens in the desktop
 * browser.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.SaasCertificateDetails;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.ApiErrorHandler;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;

import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URL;
import java.text.SimpleDateFormat;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class GeneiousCloudDBRootServiceMainPanel extends GPanel implements GeneiousCloudServiceStateManager.LoginLogoutListener {
    public static final String LOG_IN_URL = "loginToCloud";
    public static final String LOG_OUT_URL = "logoutFromCloud";
    /**
     * Pattern for the full weekday name, two-digit day, full month name and four-digit year, used
     * only for the expiry line in the offline text.
     */
    private static String pattern = "EEEEE dd MMMMM yyyy";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    /**
     * Exactly one of these five panes is visible at a time, except when the new state matches none
     * of the checks in onStateChanged; then all five stay hidden.
     */
    private JTextPane loginPane = null;
    private JTextPane logoutPane = null;
    private JTextPane loggingInPane = null;
    private JTextPane loggingOutPane = null;
    private JTextPane offlinePane = null;

    GeneiousCloudDBRootServiceMainPanel(final GeneiousCloudDBRootService service) {
        super();
        loginPane = createPanel(LOG_IN_URL, "Log in", "to access your data");
        logoutPane = createPanel(LOG_OUT_URL, "Log out", "from cloud service");
        offlinePane = createPanel(getOfflineText());
        loggingInPane = createPanel("Connecting to cloud service...");
        loggingOutPane = createPanel("Connecting to cloud service...");
        // One listener is shared by all three panes that contain links, and it acts only on
        // ACTIVATED events, so hovering over a link does nothing.
        HyperlinkListener listener = e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                URL url = e.getURL();
                // The href is built from the constant itself, so a substring match on the constant
                // is enough to recognise the link; the login check runs before the logout check.
                if (url.toString().contains(LOG_IN_URL)) {
                    // The login call runs on its own thread so that any network work it does stays
                    // off the Swing event thread.
                    new Thread(() -> {
                        service.getCloudService().tryLogIn();
                    }).start();
                } else if (url.toString().contains(LOG_OUT_URL)) {
                    new Thread(() -> {
                        try {
                            // If the user declines the logout prompt, the resulting Canceled
                            // exception is ignored; an ApiException is reported in an error
                            // dialog.
                            service.getCloudService().askUserToTryAndLogOut();
                        } catch (DocumentOperationException.Canceled ignore) {
                        } catch (ApiException ex) {
                            ApiErrorHandler.showDialog(ex);
                        }
                    }).start();
                } else {
                    // Any other link goes to the system browser, and any failure to open it is
                    // swallowed.
                    try {
                        Desktop.getDesktop().browse(url.toURI());
                    } catch (Exception ignore) {
                    }
                }
            }
        };
        // The two "Connecting" panes contain no links, so they get no listener.
        loginPane.addHyperlinkListener(listener);
        logoutPane.addHyperlinkListener(listener);
        offlinePane.addHyperlinkListener(listener);
        add(loginPane);
        add(logoutPane);
        add(offlinePane);
        add(loggingInPane);
        add(loggingOutPane);
        // Until the first state change arrives, only the login pane is visible.
        logoutPane.setVisible(false);
        offlinePane.setVisible(false);
        loggingInPane.setVisible(false);
        loggingOutPane.setVisible(false);
        // Registration happens last because onStateChanged reads all five pane fields, and they
        // must already exist by then.
        GeneiousCloudServiceStateManager.registerListener(this);
    }

    /**
     * Reads the certificate details on every call, so rebuilding the text later picks up the
     * current expiry date. The restriction line is left out when the details or their expiry date
     * are null.
     */
    private String getOfflineText() {
        SaasCertificateDetails certificateDetails = PrivateApiUtilities.getSaasCertificateDetails();
        String text = "<html>" + GuiUtilities.getDialogHtmlHead() + "<div style=\"text-align: center; color: #666666; font-size: 120%;\">";
        text += "Connection to the Cloud has been lost";
        text += "<br><br>";
        if (certificateDetails != null && certificateDetails.expiryDate != null) {
            text += "If you don’t reconnect, Geneious will become restricted on<br>" +
                    dateFormat.format(certificateDetails.expiryDate) + "<br><br>";
        }
        text += "Check your internet connection or" + "<br>";
        // This link reuses LOG_IN_URL, so clicking it in the offline pane takes the same tryLogIn
        // path as the login pane.
        text += "<a href=\"http://" + LOG_IN_URL + ".com\" style=\"text-decoration: none;\">try to reconnect to Cloud</a>";
        text += "</div></html>";
        return text;
    }

    /**
     * Adds a fixed heading and subtitle. When both url and link are non-null, the link text
     * becomes an anchor followed by msg; for example, ("loginToCloud", "Log in", "to access your
     * data") ends in a clickable "Log in" and then " to access your data". Otherwise msg is
     * appended as plain text.
     */
    private JTextPane createPanel(String url, String link, String msg) {
        String text = "Cloud Workspace";
        text += "<br><br>Files and folders stored on the cloud<br><br>";
        if (url != null && link != null) {
            text += "<a href=\"http://" + url + ".com\" style=\"text-decoration: none;\">" + link + "</a> " + msg + "";
        } else {
            text += msg;
        }
        return createPanel(text);
    }

    /**
     * Wraps the text in the dialog HTML head and a centred grey div, then puts it in a read-only,
     * transparent pane whose top border is the scaled value of 150.
     */
    private JTextPane createPanel(String text) {
        text = "<html>" + GuiUtilities.getDialogHtmlHead() + "<div style=\"text-align: center; color: #666666; font-size: 120%;\">" +
                text + "</div></html>";
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.setOpaque(false);
        textPane.setMaximumSize(new Dimension(2000, 2000));
        textPane.setBorder(new EmptyBorder(GuiUtilities.getScaledValue(150), 0, 0, 0));
        textPane.setText(text);
        return textPane;
    }

    @Override
    public void onStateChanged(GeneiousCloudServiceStateManager.LoginState oldState, GeneiousCloudServiceStateManager.LoginState newState) {
        // The callback may arrive on a background thread, such as the login thread, so all Swing
        // changes are passed through invokeNowOrLater.
        ThreadUtilities.invokeNowOrLater(() -> {
            // Hiding every pane first means no earlier pane can stay visible alongside the new
            // one.
            loginPane.setVisible(false);
            offlinePane.setVisible(false);
            logoutPane.setVisible(false);
            loggingInPane.setVisible(false);
            loggingOutPane.setVisible(false);
            if (GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(newState)) {
                logoutPane.setVisible(true);
            } else if (GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT.equals(newState)) {
                loginPane.setVisible(true);
            } else if (GeneiousCloudServiceStateManager.LoginState.LOGGING_IN.equals(newState)) {
                loggingInPane.setVisible(true);
            } else if (GeneiousCloudServiceStateManager.LoginState.LOGGING_OUT.equals(newState)) {
                loggingOutPane.setVisible(true);
            } else if (GeneiousCloudServiceStateManager.LoginState.OFFLINE.equals(newState)) {
                // The offline text is rebuilt each time the state becomes OFFLINE, so the expiry
                // date shown is current.
                offlinePane.setText(getOfflineText());
                offlinePane.setVisible(true);
            }
        });
    }

    @Override
    public boolean shouldClearOnLogout() {
        return false;
    }


}
