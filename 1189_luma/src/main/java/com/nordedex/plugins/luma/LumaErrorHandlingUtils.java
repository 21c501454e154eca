package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.query.QueryResultErrorAggregator;

import jakarta.ws.rs.ProcessingException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Displays appropriate error messages depending on the type of exception encountered.
 */
public final class LumaErrorHandlingUtils {

    /**
     * At most this many failed names are listed in the warning dialog; the rest are summarised as
     * a count, so 13 failures show 10 names then "and 3 more".
     */
    private static final int MAX_FAILED_RESULT_NAMES_TO_DISPLAY = 10;
    public static final String TIMEOUT_MESSAGE = "The Luma search timed out. The server took too long to respond - it may be busy, or your search may be too broad. Please try again, or try narrowing your search.";
    public static final String FAILED_TO_COMMUNICATE_WITH_LUMA_MESSAGE = "An error occurred while communicating with Luma";
    public static final String FAILED_TO_RETRIEVE_DATA_MESSAGE = "Failed to retrieve data from the Luma service";
    public static final String FAILED_TO_PARSE_RESULTS_MESSAGE = "An error occurred parsing data from the Luma service";
    public static final String FAILED_TO_UPLOAD_MESSAGE = "Failed to upload to Luma";

    private LumaErrorHandlingUtils() {}

    /**
     * Display failed results for query errors. 
     * 
     * @param errors QueryResultErrorAggregator containing errors for a particular query
     */
    public static void showSearchResultErrors(QueryResultErrorAggregator errors) {
        // An empty aggregator shows no dialog at all, so callers may pass one unconditionally
        // after every query.
        if (errors.isEmpty()) {
            return;
        }

        List<String> names = errors.getNames();
        String displayedNames = names.stream()
                .limit(MAX_FAILED_RESULT_NAMES_TO_DISPLAY)
                .collect(Collectors.joining("\n"));

        // Only adds the suffix when names were actually cut off; exactly 10 names produce no "and
        // 0 more" line.
        if (names.size() > MAX_FAILED_RESULT_NAMES_TO_DISPLAY) {
            displayedNames += "\n and " + (names.size() - MAX_FAILED_RESULT_NAMES_TO_DISPLAY) + " more";
        }

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                new String[] {"OK"},
                "Some sequences could not be parsed",
                null,
                Dialogs.DialogIcon.WARNING
        );
        // The short name list goes in the main message and the full detailed messages sit behind
        // this toggle, keeping the dialog compact for large failures.
        options.setMoreOptionsButtonText("More Details", "Less Details");
        Dialogs.showMoreOptionsDialog(
                options,
                "The following sequences were downloaded from Luma but were not valid documents: \n\n"
                        + displayedNames
                        + "\n\nIf this issue persists, you can contact support by clicking the Contact Support item in the Help menu",
                String.join("\n\n", errors.getDetailedMessages())
        );
    }

    /**
     * Get the appropriate DatabaseServiceException for any runtime exceptions encountered when retrieving data from the Luma service. 
     * 
     * @param e RuntimeException that occurred
     * @return The appropriate DatabaseServiceException to be thrown to Geneious when we are retrieving data 
     */
    public static DatabaseServiceException getDatabaseServiceException(RuntimeException e) {
        // Every path below logs first, so the message is recorded even when the returned exception
        // is later swallowed.
        Logs.warning("Failed to execute query: " + e.getMessage());

        // Timeout is checked before the UncheckedIOException branch, so a timeout wrapped in an
        // UncheckedIOException still gets the timeout message rather than the parse message.
        if (isTimeout(e)) {
            return new DatabaseServiceException(e, TIMEOUT_MESSAGE, true);
        } else if (e instanceof UncheckedIOException) {
            // a failure to parse results 
            return new DatabaseServiceException(e, FAILED_TO_PARSE_RESULTS_MESSAGE, false);
        } else {
            // The last flag is true only when some cause in the chain is a ProcessingException or
            // IOException.
            return new DatabaseServiceException(e, FAILED_TO_RETRIEVE_DATA_MESSAGE, isNetworkCause(e));
        }
    }
    
    /**
     * <p>
     * Get the appropriate DatabaseServiceException for retrieving data from the Luma service failing.
     * </p>
     * @param e LumaAPIServerStatusException to transform
     * @return The appropriate DatabaseServiceException for a failure of the Luma service to return a successful result, suitable for throwing to Geneious
     */
    public static DatabaseServiceException getDatabaseServiceException(LumaAPIServerStatusException e) {
        // Server status failures always produce the same message with the flag set to true; only
        // the dialog below depends on the kind of status.
        Logs.warning("Failed to execute query: " + e.getMessage());
        
        // logged out - show message to user
        if (e instanceof LumaAuthenticationErrorStatusException && !LumaService.getSessionManager().isLoggedIn()) {
            // The dialog only appears for an authentication failure once the session manager
            // already reports logged out, so a failure during an active session shows no extra
            // dialog.
            Dialogs.showMessageDialog(e.getMessage());
        }
        
        return new DatabaseServiceException(e, FAILED_TO_RETRIEVE_DATA_MESSAGE, true);    
    }

    /**
     * <p>
     * Get the appropriate DocumentOperationException for the Luma service failing to return a successful result.
     * </p>
     * @param e LumaAPIServerStatusException to transform
     * @return The appropriate DocumentOperationException for a failure of the Luma service to return a successful result, suitable for throwing to Geneious
     */
    public static DocumentOperationException getDocumentOperationException(LumaAPIServerStatusException e) {
        Logs.warning(FAILED_TO_COMMUNICATE_WITH_LUMA_MESSAGE + ": " + e.getMessage());
        
        return new DocumentOperationException(FAILED_TO_COMMUNICATE_WITH_LUMA_MESSAGE, e);
    }

    /**
     * <p>
     * Get the appropriate DocumentOperationException for an IOException encountered when uploading data.
     * </p>
     * @param e IOException to transform
     * @return The appropriate DocumentOperationException for a failure to upload data to the Luma service, suitable for throwing to Geneious
     */
    public static  DocumentOperationException getDocumentOperationExceptionForUpload(IOException e) {
        Logs.warning("Failed to upload to Luma: " + e.getMessage());
        return new DocumentOperationException("Failed to upload to Luma", e);
    }

    /**
     * <p>
     * Get the appropriate DocumentOperationException for an IOException encountered when downloading data.
     * </p>
     * @param e IOException to transform
     * @return The appropriate DocumentOperationException for a failure to download data from the Luma service, suitable for throwing to Geneious
     */
    public static DocumentOperationException getDocumentOperationExceptionForDownload(IOException e) {
        Logs.warning("An error occurred parsing data from the Luma service: " + e.getMessage());
        return new DocumentOperationException(FAILED_TO_PARSE_RESULTS_MESSAGE, e);
    }

    /**
     * <p>
     * Get the appropriate DocumentOperationException for runtime  exceptions encountered when calling the Luma service.
     * </p>
     * @param e RuntimeException to transform
     * @return The appropriate DocumentOperationException for a problem calling the Luma service, suitable for throwing to Geneious
     */
    public static DocumentOperationException getDocumentOperationException(RuntimeException e) {
        // Unchecked IO failures are treated as parse failures of downloaded data and routed
        // through the download handler, which logs under the parse message instead of the
        // communication message.
        if (e instanceof UncheckedIOException) {
            return getDocumentOperationExceptionForDownload(((UncheckedIOException) e).getCause());
        } else {
            Logs.warning(FAILED_TO_COMMUNICATE_WITH_LUMA_MESSAGE + ": " + e.getMessage());

            String message;
            // Timeout wins over network cause, because a SocketTimeoutException is also an
            // IOException and would otherwise match the network check.
            if (isTimeout(e)) {
                message = TIMEOUT_MESSAGE;
            } else if (isNetworkCause(e)) {
                message = NETWORK_MESSAGE;
            } else {
                message = FAILED_TO_COMMUNICATE_WITH_LUMA_MESSAGE;
            }

            return new DocumentOperationException(message, e);
        }
    }

    public static final String NETWORK_MESSAGE =
            "Couldn't reach Luma. Please check your connection and try again.";

    /**
     * Walks the whole cause chain, so a timeout buried under wrapper exceptions is still found; a
     * null argument returns false.
     */
    public static boolean isTimeout(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof LumaSearchTimeoutException || t instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any IOException or ProcessingException anywhere in the chain counts, including a
     * SocketTimeoutException, so callers test isTimeout first.
     */
    public static boolean isNetworkCause(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ProcessingException || t instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}
