/*
 * Builds the view shown for the cloud root as five read-only HTML text panes stacked in one
 * GPanel, one per login state. After each state change at most one pane is visible, and before any
 * change only the log-in pane shows. One hyperlink listener serves the log-in, log-out and offline
 * panes. It matches the clicked URL against marker strings to start log-in or log-out on a new
 * thread, and opens any other link in the default browser. The offline pane's text is rebuilt each
 * time the state becomes OFFLINE, so the certificate expiry date it shows is read afresh.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.SaasCertificateDetails;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager.LoginState;

import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URL;
import java.text.SimpleDateFormat;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class GuiCloudRootServicePanel extends GPanel implements GeneiousCloudServiceStateManager.LoginLogoutListener{
    public static final String LOG_IN_URL = "loginToCloud";
    public static final String LOG_OUT_URL = "logoutFromCloud";
    private static String pattern = "EEEEE dd MMMMM yyyy";
    /**
     * The pattern gives the full weekday, two-digit day, full month name and four-digit year, in
     * the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

    private JTextPane loginPane = null;
    private JTextPane logoutPane = null;
    private JTextPane loggingInPane = null;
    private JTextPane loggingOutPane = null;
    private JTextPane offlinePane = null;


    /**
     * The logging-in and logging-out panes carry identical text; only these two have no hyperlink
     * listener, since they contain no links.
     */
    GuiCloudRootServicePanel(final GuiCloudRootService service) {
        loginPane = createPanel(LOG_IN_URL, "Log in", "to Geneious Biologics");
        logoutPane = createPanel(LOG_OUT_URL, "Log out", "from Geneious Biologics");
        offlinePane = createPanel(getOfflineText());
        loggingInPane = createPanel("Connecting to Geneious Biologics...");
        loggingOutPane = createPanel("Connecting to Geneious Biologics...");

        HyperlinkListener listener = e -> {
            // Only ACTIVATED events (clicks) act; hover enter and exit events are ignored. The
            // log-in marker is tested before the log-out marker.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                java.net.URL url = e.getURL();
                if (url.toString().contains(LOG_IN_URL)) {
                    // Log-in and log-out run on new threads so the Swing event thread that
                    // delivered the click is not held by the service call.
                    new Thread(() -> service.getCloudService().tryLogIn()).start();
                } else if (url.toString().contains(LOG_OUT_URL)) {
                    new Thread(() -> {
                        try {
                            service.getCloudService().askUserToTryAndLogOut();
                        } catch (DocumentOperationException.Canceled canceled) {}
                    }).start();
                } else {
                    try {
                        Desktop.getDesktop().browse(url.toURI());
                    } catch (Exception ex) {
                        // do nothing - tried to be a good citizen by using the default browser but won't panic if we can't
                    }
                }
            }
        };
        loginPane.addHyperlinkListener(listener);
        logoutPane.addHyperlinkListener(listener);
        offlinePane.addHyperlinkListener(listener);

        add(loginPane);
        add(logoutPane);
        add(offlinePane);
        add(loggingInPane);
        add(loggingOutPane);
        // All panes except loginPane start hidden, so the log-in prompt shows until the first
        // state change arrives.
        logoutPane.setVisible(false);
        offlinePane.setVisible(false);
        loggingInPane.setVisible(false);
        loggingOutPane.setVisible(false);
        // Registering last means onStateChanged can never run before every pane exists.
        GeneiousCloudServiceStateManager.registerListener(this);
    }

    /**
     * The expiry sentence appears only when both the certificate details and their expiry date are
     * non-null. The reconnect link uses LOG_IN_URL, so clicking it calls tryLogIn.
     */
    private String getOfflineText() {

        SaasCertificateDetails certificateDetails = PrivateApiUtilities.getSaasCertificateDetails();

        StringBuilder builder = new StringBuilder();
        builder.append("<html>")
            .append(GuiUtilities.getDialogHtmlHead())
            .append("<div style=\"text-align: center; color: #666666; font-size: 120%;\">");

        builder.append("Connection to Geneious Biologics has been lost");
        builder.append("<br><br>");

        if (certificateDetails != null && certificateDetails.expiryDate != null) {
            builder.append("If you don’t reconnect, Geneious Prime will become restricted on<br>")
                .append(dateFormat.format(certificateDetails.expiryDate))
                .append("<br><br>");
        }

        builder.append("Check your internet connection or");
        builder.append("<br>");
        builder.append("<a href=\"http://").append(LOG_IN_URL).append(".com\" style=\"text-decoration: none;\">try to reconnect to Geneious Biologics</a>");
        builder.append("</div></html>");

        return builder.toString();
    }


    private JTextPane createPanel(String url, String link, String msg) {
        String text = "Shared Workspace";
        text += "<br><br>Files and folders stored on Geneious Biologics<br><br>";
        if (url != null && link != null ) {
            text +=  "<a href=\"http://"+url+".com\" style=\"text-decoration: none;\">"+link+"</a> "+ msg+"";
        } else {
            text += msg;
        }
        return  createPanel(text);
    }

    /**
     * Wraps the text in the dialog HTML head and a centred grey div at 120% size, the same styling
     * getOfflineText builds.
     */
    private JTextPane  createPanel(String text) {

        // Add required style
        text = "<html>" + GuiUtilities.getDialogHtmlHead() +
                "<div style=\"text-align: center; color: #666666; font-size: 120%;\">" +
                text +
                "</div></html>";
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.setOpaque(false);
        textPane.setMaximumSize(new Dimension(2000, 2000));
        // The top border, scaled by GuiUtilities for the display, pushes the text well down from
        // the top of the panel.
        textPane.setBorder(new EmptyBorder(GuiUtilities.getScaledValue(150), 0, 0, 0));
        textPane.setText(text);
        return textPane;
    }



    @Override
    public void onStateChanged(LoginState oldState, final LoginState newState) {
        // invokeNowOrLater applies the visibility changes on the Swing event thread, whichever
        // thread fired the state change. All panes are hidden first and then one is shown, so a
        // state not listed leaves every pane hidden.
        ThreadUtilities.invokeNowOrLater(() -> {
            loginPane.setVisible(false);
            offlinePane.setVisible(false);
            logoutPane.setVisible(false);
            loggingInPane.setVisible(false);
            loggingOutPane.setVisible(false);
            if (LoginState.LOGGED_IN.equals(newState)) {
                logoutPane.setVisible(true);
            } else if (LoginState.LOGGED_OUT.equals(newState)) {
                loginPane.setVisible(true);
            } else if(LoginState.LOGGING_IN.equals(newState)){
                loggingInPane.setVisible(true);
            } else if(LoginState.LOGGING_OUT.equals(newState)){
                loggingOutPane.setVisible(true);
            } else if (LoginState.OFFLINE.equals(newState)) {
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
