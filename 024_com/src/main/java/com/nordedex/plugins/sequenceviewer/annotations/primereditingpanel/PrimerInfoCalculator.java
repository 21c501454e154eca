/*
 * Shows primer characteristics as tooltip HTML, running calculations one at a time on a single
 * background thread and showing only the most recent request's result. requestUpdate marks each
 * request as pending under stateLock, shows a placeholder, and queues a task; the task calculates
 * whichever request is pending when it runs, then clears it. Subclasses supply the display
 * callbacks and the quick synchronous qualifiers. waitForPending blocks until every task queued so
 * far has finished.
 */
package com.nordedex.plugins.sequenceviewer.annotations.primereditingpanel;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.TextConstants;
import com.nordedex.utilities.ThreadChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jebl.util.BasicProgressListener;

/**
 * Helper class for managing the calculation of primer characteristics,
 * to be used as part of the editing of primer annotations.
 */
abstract class PrimerInfoCalculator {

    static final String CALCULATING_MESSAGE = "Calculating...";

    /**
     * A single worker thread runs queued tasks in the order they were submitted, so no two
     * calculations ever overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The latest request still to be shown; a queued task reads this field, not the request it was
     * queued for, so several rapid requests end up as one calculation of the newest.
     */
    private CharacteristicsTask pendingRequest;
    private BasicProgressListener progressListener = null;
    private final Object stateLock = new Object();
    private CharacteristicsTask activeRequest = null;

    /**
     * Request that the tooltip text be updated with the latest calculated
     * qualifiers for the supplied settings.
     */
    void requestUpdate(final CharacteristicsTask request) {
        // A new listener is attached to each request so that the earlier request's listener can be
        // cancelled on its own further down.
        ThreadChecks.assertCorrectThread();

        final BasicProgressListener p = new BasicProgressListener();
        request.setProgressListener(p);

        synchronized (stateLock) {
            // activeRequest is assigned only here, so this synchronous path is tried at most once
            // per calculator; a non-empty result is shown at once and no task is queued.
            if (activeRequest == null) {
                activeRequest = request;
                List<SequenceAnnotationQualifier> computedQualifiers = computeQualifiers();
                if(!computedQualifiers.isEmpty()) {
                    pendingRequest = request;
                    showMessage(buildTooltipHtml(computedQualifiers, request.getLength()));
                    return;
                }
            }
            // A request equal to the one already pending is dropped, which keeps repeated
            // identical updates from queueing extra work.
            if (request.equals(pendingRequest)) {
                // Already scheduled for processing
                return;
            } else {
                pendingRequest = request;
            }
        }

        if (progressListener != null) {
            progressListener.cancel();
        }
        progressListener = p;
        // The calculating message is shown at once, while the real result is computed on the
        // worker thread.
        showResults(CALCULATING_MESSAGE, Collections.<SequenceAnnotationQualifier>emptyList(), getPlaceholderQualifiers());

        executor.execute(new Runnable() {
            public void run() {
                final CharacteristicsTask r;
                synchronized (stateLock) {
                    r = pendingRequest;
                    // An earlier task may already have shown and cleared the newest request,
                    // leaving nothing to do.
                    if (r == null) {
                        return;
                    }
                }
                try {
                    r.calculate();
                } catch (DocumentOperationException.Canceled ee) {
                    // A cancelled calculation shows nothing and leaves pendingRequest unchanged.
                    return;
                }

                String errorMessage = r.getErrorMessage();
                if (errorMessage != null) {
                    showResults(errorMessage, Collections.<SequenceAnnotationQualifier>emptyList(), getPlaceholderQualifiers());
                } else {
                    CharacteristicsTask.QualifierResult boundRes = r.getBindingResult();
                    CharacteristicsTask.QualifierResult targetRes = r.getTargetResult();

                    List<SequenceAnnotationQualifier> shownQualifiers = targetRes == null ? null : targetRes.getQualifiers();
                    showResults(buildTooltipHtml(boundRes.getUserQualifiers(),boundRes.getLength()), boundRes.getQualifiers(),
                            shownQualifiers);
                }
                synchronized (stateLock) {
                    // The field is cleared only if no newer request replaced it while this
                    // calculation ran; a newer request is left for its own task.
                    if (pendingRequest == r) {
                        pendingRequest = null;
                    }
                }
            }
        });
    }

    protected abstract void showMessage(String message);

    private List<SequenceAnnotationQualifier> getPlaceholderQualifiers() {
        // Returns an empty list when calculation is skipped and null otherwise, so showResults can
        // tell the two cases apart.
        return isCalculationSkipped() ? Collections.<SequenceAnnotationQualifier>emptyList() : null;
    }

    protected abstract boolean isCalculationSkipped();

    protected abstract void showResults(String tooltip, List<SequenceAnnotationQualifier> annotationValues, List<SequenceAnnotationQualifier> targetQualifiers);

    protected abstract List<SequenceAnnotationQualifier> computeQualifiers();

    /**
     * Wait for any (scheduled) calculation to complete.
     */
    public void waitForPending() {
        // Because the executor has one thread and runs tasks in order, this empty task can only
        // finish after every task submitted before it. An interrupt or a failure ends the wait
        // early without reporting anything.
        Future<?> blocker = executor.submit(new Runnable() {
            public void run() {
            }
        });
        try {
            blocker.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException ignore) {
        }
    }

    private String buildTooltipHtml(List<SequenceAnnotationQualifier> userQualifiers, int length) {
        List<String> htmlLines = new ArrayList<String>();
        if (length != -1) {
            htmlLines.add("Length: " + length);
        }
        for (SequenceAnnotationQualifier q : userQualifiers) {
            htmlLines.add(q.getName() + ": " + q.getValue());
        }
        //we wrap all lines except for those starting with the message prefix in a table - this way such a message will only be as wide as it needs to be but other lines can be as wide as needed as well

        String result = "<table border=\"0\">";
        // Lines are laid out two per table row: an even index opens the row and an odd index
        // closes it, with padding in between. For example, "Length: 20" at index 0 opens a row and
        // the qualifier at index 1 closes it.
        for (int i = 0; i < htmlLines.size(); i++) {
            String line = htmlLines.get(i);
            if(line.startsWith(TextConstants.MESSAGE_PREFIX)) {
                continue;
            }
            boolean odd = (i % 2) == 0;
            result += (odd ? "<tr>" : "&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp<td>") +
                    "<td>" + line + "</td>" + (odd ? "</td>" : "</tr>");
        }
        result += "</table>";
        // Only the last line is checked for the message prefix; if it has one, it goes in its own
        // table after the main table.
        String lastLine = htmlLines.get(htmlLines.size() - 1);
        if(lastLine.startsWith(TextConstants.MESSAGE_PREFIX)) {
            result += "<table><tr><td>" + lastLine + "</td></tr></table>";
        }

        result += "<br><i><a href=\"tmOptions\">Tm Options</a></i>";
        return result;
    }

}
