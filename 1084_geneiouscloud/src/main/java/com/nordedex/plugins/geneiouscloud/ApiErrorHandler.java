/*
 * Converts REST client exceptions into a user-facing message and title, and can show them in an
 * information dialog. translateToError picks the text by exception type. The showDialog overloads
 * pass into maybeShowDialog, which can skip the dialog on a caller's check, wraps the text in HTML
 * with an optional bold context line first, and hands it to the host's dialog API.
 */
package com.nordedex.plugins.geneiouscloud;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.BadRequestException;
import com.nordedex.nucleus.rest.client.error.ConnectionException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.client.error.InternalServerErrorException;
import com.nordedex.nucleus.rest.client.error.NotLoggedInException;
import com.nordedex.nucleus.rest.client.error.ServerErrorException;
import com.nordedex.nucleus.rest.client.error.ServiceUnavailableException;

import java.util.function.Supplier;

import javax.annotation.Nullable;

public class ApiErrorHandler {

    /**
     * Shows the error with no context line and no check, so the dialog always appears.
     */
    public static void showDialog(ApiException e) {
        showDialog(e, null);
    }

    public static void showDialog(ApiException e, String contextMsg) {
        // Passing a null check means the dialog is shown every time.
        maybeShowDialog(e, contextMsg, null);
    }


    /**
     * Shows a dialog for the error unless showThisDialog is given and returns false.
     *
     * @param e the error to show
     * @param contextMsg optional message shown in bold before the error message
     * @param showThisDialog optional check whether the dialog should be shown
     */
    public static void maybeShowDialog(ApiException e, String contextMsg, @Nullable Supplier<Boolean> showThisDialog) {
        // The supplier is only called when present; if it returns false, nothing is translated or
        // shown.
        if (showThisDialog == null || showThisDialog.get()) {
            ApiError error = translateToError(e);
            String message;
            if (contextMsg == null) {
                // Wrapping in html tags makes the dialog render the text as HTML, which the other
                // branch needs for its bold and line-break tags.
                message = String.format("<html>%s</html>", error.getMessage());
            } else {
                //exception message displayed after the context message
                message = String.format("<html><b>%s</b><br><br>%s</html>", contextMsg, error.getMessage());
            }
            Dialogs.showMessageDialog(message, error.getTitle(), null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * The checks run top to bottom and the first match wins. A BadRequestException only gets its
     * own text when its message contains the marker; otherwise it falls through to the generic
     * case.
     */
    public static ApiError translateToError(ApiException e) {
        if (e instanceof ConnectionException) {
            return new ApiError(
                    "There was an error connecting to the server.  Please check your internet connection and " +
                            "retry the operation if necessary.",
                    "Connection Failure");
        } else if (e instanceof NotLoggedInException) {
            return new ApiError(
                    "You are not currently logged in.  Please log in again and retry the operation.",
                    "Authentication Failure");
        } else if (e instanceof ForbiddenException) {
            return new ApiError("You are not authorized to perform this operation.", "Unauthorized");
        } else if (e instanceof ServiceUnavailableException) {
            return new ApiError(
                    "The server is currently unavailable, and may be undergoing planned maintenance.  Please try " +
                            "the operation again later.",
                    "Server Unavailable");
        } else if (e instanceof InternalServerErrorException || e instanceof ServerErrorException) {
            return new ApiError("An unexpected error occurred on the server while processing the request.  " +
                    "Please retry the operation and if necessary contact Example Software Support.",
                    "Server Error");
        } else if (e instanceof BadRequestException && e.getMessage().contains("FILENAMETOOLONG")) {
            return new ApiError("The name of the document you are trying to share is too long. Please shorten the name to 4000 characters or less and try again.",
                    "Document name is too long");
        }
        // Fallback for any other exception: the raw exception message shown under a generic title.
        return new ApiError(e.getMessage(), "Error communicating with the server");
    }

    /**
     * Holds a message and title pair. The constructor is private, so instances come only from
     * ApiErrorHandler.
     */
    public static class ApiError {
        private String message, title;

        private ApiError(String message, String title) {
            this.message = message;
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public String getTitle() {
            return title;
        }
    }

}
