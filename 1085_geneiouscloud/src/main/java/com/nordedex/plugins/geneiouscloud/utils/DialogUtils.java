/*
 * Shows error and status message dialogs, building their HTML bodies from a bold heading, an
 * optional cause paragraph and a message paragraph. The ApiException overload and
 * showFailedToDownloadDialog both feed into the four-string showDialog.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ServerErrorException;

import java.io.IOException;

public class DialogUtils {

    public static void showDialog(String title, String head, String cause, String message) {

        StringBuilder builder = new StringBuilder();
        builder.append("<html>")
                .append("<b>").append(head).append("</b>").append("</br>");

        // A null or empty cause leaves out the whole Cause paragraph.
        if (cause != null && !cause.isEmpty()) {
            builder.append("<p>").append("<b>Cause: </b>").append("<span>").append(cause).append("</span>").append("</p></br>");
        }
        // The message is inserted as is, so it may carry HTML such as the support links passed in
        // this class.
        builder.append("<p>").append(message).append("</p>");
        builder.append("</html>");

        Dialogs.showMessageDialog(builder.toString(), title);
    }

    public static void showDialog(String title, String head, ApiException exception) {
        String cause = exception.getMessage() + ".";
        String msg = "Please try again later.  If the problem persists, please <a href=\"http://support.example\">contact support</a>.";

        // Checks both the exception's cause and that cause's own cause. An IOException at either
        // level is reported as a connection error with a connection hint, so an ApiException
        // wrapping a wrapper of an IOException still matches.
        if (exception.getCause() instanceof IOException || (exception.getCause() != null && exception.getCause().getCause() instanceof IOException)) {
            cause = "Connection error.";
            msg = "Please check your connection and try again later.  If the problem persists, please <a href=\"http://support.example\">contact support</a>.";
        } else if (exception.getCause() instanceof ServerErrorException || (exception.getCause() != null && exception.getCause().getCause() instanceof ServerErrorException)) {
            // A server error replaces only the cause text, and the generic retry message stays.
            // Any other exception keeps its own message followed by a period.
            cause = "Server error.";
        }
        showDialog(title, head, cause, msg);
    }

    public static void showOfflineModeWarningDialog() {
        Dialogs.showMessageDialog("You are in offline mode now, please retry once connection comes back", "You Are Offline");
    }

    public static void showFailedToDownloadDialog(String message) {
        showDialog("Unable to download document", "An error was encountered trying to download this document.",
                message, "Please try again later or <a href=\"http://support.example\">contact support</a> for help.");
    }
}
