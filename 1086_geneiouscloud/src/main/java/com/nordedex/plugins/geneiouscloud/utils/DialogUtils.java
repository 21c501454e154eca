/*
 * Shows the plugin's message dialogs: an HTML layout helper with an optional cause line, an
 * ApiException variant that picks its cause and advice text from the exception's cause chain, and
 * a fixed offline warning.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ServerErrorException;

import java.io.IOException;

public class DialogUtils {
    public static void showDialog(String title, String head, String cause, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>").append("<b>").append(head).append("</b>").append("</br>");

        // The cause paragraph is left out when the cause is null or empty.
        if(cause != null && !cause.isEmpty()) {
            sb.append("<p><b>Cause: </b>").append("<span>").append(cause).append("</span>").append("</p>").append("</br>");
        }

        sb.append("<p>").append(message).append("</p>");
        sb.append("</html>");
        Dialogs.showMessageDialog(sb.toString(), title);
    }

    public static void showDialog(String title, String head, ApiException e1) {
        String cause = e1.getMessage() + ".";
        String msg = "Please try again later.  If the problem persists, please <a href=\"http://support.example\">contact support</a>.";

        // Looks two levels down the cause chain, checking for IOException first, so a connection
        // error takes priority over a server error; otherwise the cause is the exception message
        // plus a period.
        if(e1.getCause() instanceof IOException || (e1.getCause() != null && e1.getCause().getCause() instanceof IOException)){
            cause = "Connection error.";
            msg = "Please check your connection and try again later.  If the problem persists, please <a href=\"http://support.example\">contact support</a>.";
        }else if(e1.getCause() instanceof ServerErrorException || (e1.getCause() != null && e1.getCause().getCause() instanceof ServerErrorException)){
            // A server error changes only the cause text and keeps the general try-again message.
            cause = "Server error.";
        }
        DialogUtils.showDialog(title, head, cause, msg);
    }

    public static void showOfflineModeWarningDialog() {
        Dialogs.showMessageDialog("You are in offline mode now, please retry once connection comes back", "You Are Offline");
    }
}
