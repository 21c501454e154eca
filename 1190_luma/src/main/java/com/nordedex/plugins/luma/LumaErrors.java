package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.query.QueryConfig;

import jakarta.ws.rs.ProcessingException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class converts internal Luma exceptions to more user-friendly Geneious exceptions.
 */
public final class LumaErrors {

    /**
     * Caps the dialog list; for example, 13 invalid sequences show 10 lines plus "and 3 more". The
     * full details go in the expandable section.
     */
    private static final int MAX_LISTED_INVALID_SEQUENCES = 10;

    public static final String SEARCH_TIMEOUT_MESSAGE = "The Luma search timed out. The server took too long to respond - " +
            "it may be busy, or your search may be too broad. Please try again, or try narrowing your search.";
    public static final String COMMUNICATION_ERROR_MESSAGE = "An error occurred while communicating with Luma";
    public static final String RETRIEVE_FAILED_MESSAGE = "Failed to retrieve data from the Luma service";
    public static final String PARSE_FAILED_MESSAGE = "An error occurred parsing data from the Luma service";
    public static final String UPLOAD_FAILED_MESSAGE = "Failed to upload to Luma";
    public static final String CONNECTION_FAILED_MESSAGE = "Couldn't reach Luma. Please check your connection and try again.";

    private LumaErrors() {
        // Utility class - prevent instantiation
    }

    /**
     * Warns the user if any sequences downloaded from Luma were not valid documents.
     *
     * @param sequences the result of downloading sequences from Luma
     */
    public static void showInvalidSequencesWarning(QueryConfig sequences) {
        if (sequences.isValid()) {
            return;
        }
        List<String> invalid = sequences.getInvalidSequences();
        String summary = invalid.stream()
                .limit(MAX_LISTED_INVALID_SEQUENCES)
                .collect(Collectors.joining("\n"));
        if (invalid.size() > MAX_LISTED_INVALID_SEQUENCES) {
            summary += "\n and " + (invalid.size() - MAX_LISTED_INVALID_SEQUENCES) + " more";
        }

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new String[] {"OK"}, "Some sequences could not be parsed", null, Dialogs.DialogIcon.WARNING);
        dialogOptions.setMoreOptionsButtonText("More Details", "Less Details");

        Dialogs.showMoreOptionsDialog(dialogOptions,
                "The following sequences were downloaded from Luma but were not valid documents: \n\n" + summary +
                        "\n\nIf this issue persists, you can contact support by clicking the Contact Support item in the Help menu",
                String.join("\n\n", sequences.getDetails()));
    }

    /**
     * Converts an exception using the {@code DatabaseService} error pattern.
     *
     * @param e the exception that was thrown
     * @return the appropriate Geneious exception
     */
    public static DatabaseServiceException toDatabaseException(RuntimeException e) {
        Logs.warning("Failed to execute query: " + e.getMessage());
        // Timeout is checked before the other cases, so a timeout wrapped in an I/O error still
        // gets the timeout message.
        if (isTimeout(e)) {
            // The boolean passed to DatabaseServiceException is true for timeouts and connection
            // errors, false for parse failures.
            return new DatabaseServiceException(e, SEARCH_TIMEOUT_MESSAGE, true);
        }
        // Only the top-level exception is checked here, not its cause chain.
        if (e instanceof UncheckedIOException) {
            return new DatabaseServiceException(e, PARSE_FAILED_MESSAGE, false);
        }
        return new DatabaseServiceException(e, RETRIEVE_FAILED_MESSAGE, isConnectionError(e));
    }

    /**
     * Converts a Luma API error into a {@code DatabaseService} exception.
     *
     * @param e the error reported by the Luma API
     * @return the appropriate Geneious exception
     */
    public static DatabaseServiceException toDatabaseExceptionForStatus(LumaAPIServerStatusException e) {
        Logs.warning("Failed to execute query: " + e.getMessage());
        // Shows a dialog only when the auth failure coincides with being logged out. This runs on
        // the calling thread.
        if (e instanceof LumaAuthenticationErrorStatusException && !LumaService.isLoggedIn()) {
            Dialogs.showMessageDialog(e.getMessage());
        }
        return new DatabaseServiceException(e, RETRIEVE_FAILED_MESSAGE, true);
    }

    /**
     * Converts a Luma API error to a {@code DocumentOperation}.
     *
     * @param e the error reported by the Luma API
     * @return the appropriate Geneious exception
     */
    public static DocumentOperationException toOperationException(LumaAPIServerStatusException e) {
        Logs.warning(COMMUNICATION_ERROR_MESSAGE + ": " + e.getMessage());
        return new DocumentOperationException(COMMUNICATION_ERROR_MESSAGE, e);
    }

    /**
     * Converts an error encountered while uploading a document to Luma.
     *
     * @param e the error that was thrown
     * @return the appropriate Geneious exception
     */
    public static DocumentOperationException toUploadException(IOException e) {
        Logs.warning(UPLOAD_FAILED_MESSAGE + ": " + e.getMessage());
        return new DocumentOperationException(UPLOAD_FAILED_MESSAGE, e);
    }

    /**
     * Converts an exception encountered while parsing a Luma response.
     *
     * @param e the error that was thrown
     * @return the appropriate Geneious exception
     */
    public static DocumentOperationException toParseException(IOException e) {
        Logs.warning(PARSE_FAILED_MESSAGE + ": " + e.getMessage());
        return new DocumentOperationException(PARSE_FAILED_MESSAGE, e);
    }

    /**
     * Converts a runtime exception thrown while calling Luma.
     *
     * @param e the error that was thrown
     * @return the appropriate Geneious exception
     */
    public static DocumentOperationException toOperationExceptionForRuntime(RuntimeException e) {
        // An UncheckedIOException always wraps an IOException, so this cast holds.
        if (e instanceof UncheckedIOException) {
            return toParseException((IOException) e.getCause());
        }
        Logs.warning(COMMUNICATION_ERROR_MESSAGE + ": " + e.getMessage());
        // Timeout takes priority over connection error, because a SocketTimeoutException is also
        // an IOException.
        String message = isTimeout(e) ? SEARCH_TIMEOUT_MESSAGE
                : isConnectionError(e) ? CONNECTION_FAILED_MESSAGE
                : COMMUNICATION_ERROR_MESSAGE;
        return new DocumentOperationException(message, e);
    }

    /**
     * Whether a Luma search timeout or a socket timeout is anywhere in the given exception's chain.
     */
    public static boolean isTimeout(Throwable throwable) {
        Throwable current = throwable;
        // Walks the whole cause chain. A cause cycle would make this loop forever.
        while (current != null) {
            if (current instanceof LumaSearchTimeoutException ||
                    current instanceof SocketTimeoutException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Whether any of the given exception's chain is an I/O or processing error.
     */
    public static boolean isConnectionError(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            // ProcessingException covers JAX-RS client failures; any IOException in the chain also
            // counts, including timeouts.
            if (current instanceof ProcessingException ||
                    current instanceof IOException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }
}
