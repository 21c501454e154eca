/*
 * Shows the left-pane panel for the cloud service as two HTML text panes, one with a login link
 * and one with a logout link, only one of them visible at a time. A single hyperlink listener
 * serves both panes. It tells the links apart by looking for a marker string in the clicked URL. A
 * login or logout click starts a new thread that calls the owning service's cloud service. Any
 * other link is opened in the desktop browser.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.ApiErrorHandler;

import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Main panel in left pane of the workbench. Displays a login link when the user is not logged in
 * and a logout link when the user is logged in.
 */
class GeneiousCloudDBRootServiceMainPanel extends GPanel{
    public static final String LOG_IN_URL = "loginToCloud";
    public static final String LOG_OUT_URL = "logoutFromCloud";
    private JTextPane loginPane = null;
    private JTextPane logoutPane = null;

    GeneiousCloudDBRootServiceMainPanel(final GeneiousCloudDBRootService service){
        loginPane = createPanel(LOG_IN_URL,"Log in","to access your data");
        logoutPane = createPanel(LOG_OUT_URL,"Log out","from cloud service");

        HyperlinkListener listener = e -> {
          if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
              URL url = e.getURL();
              if(url.toString().contains(LOG_IN_URL)) {
                  // Runs on its own thread so the login call does not block the Swing event thread
                  // that delivered the click.
                  new Thread(() -> service.getCloudService().tryLogIn()).start();
              } else if(url.toString().contains(LOG_OUT_URL)) {
                  new Thread(() -> {
                      try {
                          // A user cancel is swallowed silently, while API errors are reported
                          // through the error dialog.
                          service.getCloudService().askUserToTryAndLogOut();
                      } catch (DocumentOperationException.Canceled e1) {
                          //ignore
                      } catch (ApiException e1) {
                          ApiErrorHandler.showDialog(e1);
                      }
                  }).start();
              } else {
                  try {
                      // Any failure to open the browser, including a malformed URI, is ignored.
                      Desktop.getDesktop().browse(url.toURI());
                  } catch (Exception e1) {
                      //ignore
                  }
              }
          }
        };
        loginPane.addHyperlinkListener(listener);
        logoutPane.addHyperlinkListener(listener);

        add(loginPane);
        add(logoutPane);
        // Starts in the logged-out state; GeneiousCloudDBRootService.getPanel immediately applies
        // the real state after construction.
        setLoggedin(false);
    }

    private JTextPane createPanel(String url, String link, String msg){
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.setOpaque(false);
        textPane.setMaximumSize(new Dimension(2000, 2000));
        // The top inset is scaled from 150 so the text sits lower in the pane.
        textPane.setBorder(new EmptyBorder(GuiUtilities.getScaledValue(150), 0, 0, 0));

        String text = "<html>" + GuiUtilities.getDialogHtmlHead() + "<div style=\"text-align: center; color: #666666; font-size: 120%;\">";
        text += "Cloud Workspace";
        text += "<br><br>Files and folders stored on the cloud<br><br>";
        text += "<a href=\""+"http://"+url+".com\" style=\"text-decoration: none;\">"+link+"</a> "+msg+"";
        text += "</div></html>";

        textPane.setText(text);
        return textPane;
    }


    /**
     * Show the logout message if user is logged in, else display the login message.
     * @param loggedin true if logged in.
     */
    void setLoggedin(boolean loggedin){
        // Callers include the constructor and the service's login and logout callbacks, so the
        // toggle goes through invokeNowOrLater instead of changing the panes directly.
        ThreadUtilities.invokeNowOrLater(() -> {
            if (loggedin) {
                loginPane.setVisible(false);
                logoutPane.setVisible(true);
            } else {
                loginPane.setVisible(true);
                logoutPane.setVisible(false);
            }
        });
    }
}
