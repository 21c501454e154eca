package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to manage the state of searches and text that should be displayed to inform
 * the users about these states.
 */
final class SearchStatus {
    private boolean cancelled = false;
    private String statusText = "";
    private List<DatabaseServiceException> exceptions = Collections.emptyList();
    private List<String> warnings = new ArrayList<String>();
    private boolean truncated= false;
    private boolean complete = false;
    private boolean partial = false;

    private SearchStatus() {
        // no-op
    }

    /*
     * Getter methods
     */
    public String getStatusText() {
        return statusText;
    }

    public boolean isEmpty() {
        // Empty means not cancelled, no text and no exceptions. Warnings and the result flags are
        // not considered, so a status carrying only warnings still counts as empty.
        return !cancelled && statusText.equals("") && exceptions.size() == 0;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public List<DatabaseServiceException> getExceptions() {
        // The view is read-only, but it wraps the shared list: copies made by copyWithResults and
        // lists passed to the factories are held by reference, not duplicated.
        return Collections.unmodifiableList(exceptions);
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public List<String> getWarnings() {
        // Returned as is, so callers can change the list this status holds.
        return warnings;
    }

    public boolean isPartial() {
        return partial;
    }

    /*
     * Factory methods
     */

    /**
     * Copy an existing search status with the same status texts and exceptions if
     * any, but refresh flags to match the results manager.
     *
     * @param results Results manager to pull the remaining flags from.
     * @param status Search status to copy
     *
     * @return A new instance; flags are only taken over if a results manager is given.
     */
    public static SearchStatus copyWithResults(GlobalSearchManager2 results,
                                               SearchStatus status) {

        SearchStatus newStatus = new SearchStatus();

        // extract text and exceptions from original status
        newStatus.cancelled = status.cancelled;
        newStatus.statusText = status.statusText;
        // The exception list is shared with the source status, not copied.
        newStatus.exceptions = status.exceptions;

        // and search statuses from the results
        applyResultFlags(results, newStatus);

        return newStatus;
    }

    /*
        apply flags from GlobalSearchManager2 if it's available
     */
    private static void applyResultFlags(GlobalSearchManager2 results, SearchStatus status) {
        // only when results are available
        if (results != null) {
            // Flags are mapped from differently named manager queries: complete comes from
            // isSearchingShared and truncated from isSearchingLocal. Keep this mapping when
            // changing either side.
            status.complete = results.isSearchingShared();
            status.truncated = results.isSearchingLocal();
            // Replaces the default empty warnings list with the manager's in-progress services
            // list, held by reference.
            status.warnings = results.getInProgressServices();
            // With a null manager all four flags keep their defaults: false, false, an empty list,
            // false.
            status.partial = results.isIncomplete();
        }
    }

    /**
     * Empty status with result flags
     */
    public static SearchStatus fromResults(GlobalSearchManager2 results) {
        return fromText(results, "");
    }

    /**
     * Status with information message but no errors
     *
     * @param text to be added to the status
     */
    public static SearchStatus fromText(GlobalSearchManager2 results, String text) {
        SearchStatus status = new SearchStatus();
        status.statusText = text;
        applyResultFlags(results, status);
        return status;
    }

    /**
     * Status with information message but no errors
     *
     * @param text to be added to the status
     */
    public static SearchStatus fromTextOnly(GlobalSearchManager2 results, String text) {
        // Same result as fromText, but built through fromTextAndExceptions with an explicit empty
        // exception list.
        return fromTextAndExceptions(results, text, Collections.emptyList());
    }

    /**
     * Status with exceptions but no additional text
     *
     * @param exceptions to be displayed
     */
    public static SearchStatus fromExceptions(GlobalSearchManager2 results, List<DatabaseServiceException> exceptions) {
        return fromTextAndExceptions(results, "", exceptions);
    }

    /**
     * Status with both informational and exception messages
     *
     * @param text to be added to the status
     * @param exceptions to be displayed
     */
    public static SearchStatus fromTextAndExceptions(GlobalSearchManager2 results, String text, List<DatabaseServiceException> exceptions) {
        SearchStatus status = new SearchStatus();
        status.statusText = text;
        status.exceptions = exceptions;
        applyResultFlags(results, status);
        return status;
    }

    /**
     * Cancelled status with an informational message
     *
     * @param text to be added to the status
     */
    public static SearchStatus fromCancelled(GlobalSearchManager2 results, String text) {

        // build new status
        SearchStatus status = new SearchStatus();
        status.cancelled = true;
        status.statusText = text;

        // add search results status
        applyResultFlags(results, status);
        return status;
    }
}
