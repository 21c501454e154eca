package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows expected errors (failed saves, unreadable files, failed operations) to the user. Errors that come
 * with an exception get the details dialog of {@link ErrorUtilities#displayExceptionMessage(String, Throwable)}.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    /**
     * @return the message to show for a failed import: the exception's message, or its cause's if it has none
     */
    public static String describe(DocumentImportException e) {
        return ErrorUtilities.getUserMessageCheckForOutOfMemory(e);
    }

    /**
     * @return the message as HTML for a dialog, with line breaks kept
     */
    public static String formatMessage(String message) {
        return "<html>" + message.replace("\n", "<br>") + "</html>";
    }

    /**
     * @return the exception's stack trace as printed by {@link Throwable#printStackTrace()}
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void report(String message) {
        showMessage(message, "Error", Dialogs.DialogIcon.ERROR);
    }

    public static void report(Throwable e) {
        ErrorUtilities.displayExceptionMessage(e.getMessage(), e);
    }

    public static void report(String message, Throwable e) {
        ErrorUtilities.displayExceptionMessage(message, e);
    }

    /**
     * @param ignoreIfCanceled whether to say nothing when the operation was canceled by the user
     */
    public static void report(DocumentOperationException e, boolean ignoreIfCanceled) {
        if (ignoreIfCanceled && e.isCanceled()) {
            return;
        }
        ErrorUtilities.displayExceptionMessage(e.getMessage(), e);
    }

    /**
     * Same as {@link #reportError(Throwable, boolean, String, Dialogs.DialogIcon)}.
     */
    public static void report(Throwable e, boolean includeDetails, String title, Dialogs.DialogIcon icon) {
        reportError(e, includeDetails, title, icon);
    }

    public static void reportError(Throwable e) {
        report(e);
    }

    public static void reportError(String message, Throwable e) {
        report(message, e);
    }

    /**
     * Shows the exception's message in a plain dialog with the given title and icon.
     *
     * @param includeDetails whether to add the technical description (message and stack trace)
     */
    public static void reportError(Throwable e, boolean includeDetails, String title, Dialogs.DialogIcon icon) {
        String message = ErrorUtilities.getUserMessageCheckForOutOfMemory(e);
        if (includeDetails) {
            message += "\n\n" + ErrorUtilities.getExceptionDescription(e);
        }
        showMessage(message, title, icon);
    }

    public static void reportException(Throwable e) {
        report(e);
    }

    /**
     * @param includeDetails whether to add the exception's description below its message
     */
    public static void reportException(Throwable e, boolean includeDetails) {
        reportError(e, includeDetails, "Error", Dialogs.DialogIcon.ERROR);
    }

    public static void showError(DocumentOperationException e, boolean ignoreIfCanceled) {
        report(e, ignoreIfCanceled);
    }

    public static void showError(String message, Throwable e) {
        report(message, e);
    }

    public static void showErrorMessage(String message, Throwable e) {
        report(message, e);
    }

    private static void showMessage(final String message, final String title, final Dialogs.DialogIcon icon) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                Dialogs.showMessageDialog(message, title, null, icon);
            }
        });
    }
}
