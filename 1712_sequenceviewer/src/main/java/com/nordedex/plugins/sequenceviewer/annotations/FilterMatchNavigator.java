/*
 * Steps through the annotations that a filter expression selects, zooming the sequence viewer onto
 * each match and reporting its place in the status bar. The constructor parses the filter text
 * into a Filterer, and matches tests one annotation against it. A jump walks a private
 * AnnotationCursor over the viewer's annotations sequence by sequence, wrapping at either end. It
 * joins each following annotation that overlaps the first into one group. The cursor exists only
 * between start and stop; a jump requested outside that window is remembered and replayed by
 * start.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationFilter;
import com.nordedex.plugins.sequenceviewer.Filterer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterMatchNavigator {
    /**
     * Lower-cased copy of the filter text, or null when the text is null; matches checks it for
     * emptiness and for the trimmed case.
     */
    private String lowerCaseFilter;
    private final String filterText;
    private final SequenceViewerManager sequenceViewer;
    /**
     * Null outside start and stop, which makes jumps wait in pendingDirection.
     */
    private AnnotationCursor cursor;
    /**
     * False until the first jump after start; together with a change of direction it decides
     * whether the group just shown must be skipped.
     */
    private boolean cursorStarted;
    private AnnotationFilter filterContext;
    /**
     * Stays null when the text is null, empty or fails to parse; matches then accepts every
     * annotation not excluded by the trimmed rule.
     */
    private Filterer filterer;

    public FilterMatchNavigator(String filterText, SequenceViewerManager newSequenceViewer) {
        this.filterText = filterText;
        sequenceViewer = newSequenceViewer;
        lowerCaseFilter = filterText != null ? filterText.toLowerCase() : null;

        filterContext = new AnnotationFilter(sequenceViewer);
        filterer = null;
        // Any earlier filter error is cleared first, so a text that now parses leaves no stale
        // message.
        sequenceViewer.statusMessages.setErrorMessage("", true);
        try {
            if (filterText != null && !filterText.isEmpty()) {
                filterer = Filterer.parse(filterText);
            }
        } catch (Filterer.ParseException parseException) {
            // A parse error is shown to the user instead of thrown, and the navigator is still
            // built, with a null filterer.
            sequenceViewer.statusMessages.setErrorMessage("Filter: " + parseException.getMessage(), true);
        }
    }

    /**
     * Gives a fresh cursor placed before the first sequence and replays a jump that arrived while
     * no cursor existed; pendingDirection is cleared after the replay so it runs once.
     */
    public void start() {
        cursor = new AnnotationCursor();
        cursorStarted = false;
        if (pendingDirection != null) {
            jumpToNextFilterMatch(pendingDirection);
            pendingDirection = null;
        }
    }

    public void stop() {
        cursor = null;
        pendingDirection = null;
    }

    /**
     * True for null, for the empty string, and for any text that is a substring of the word
     * "trimmed", such as "trim".
     */
    public static boolean isBlankFilter(String text) {
        return text == null || text.length() == 0 || "trimmed".contains(text);
    }

    /**
     * Accepts everything when there is no filter text. When the viewer has trimmed annotations, a
     * trimmed one passes only if the filter text counts as blank by isBlankFilter, so "trim" keeps
     * them while other text hides them. Otherwise the parsed filterer decides, using filterContext
     * built for this viewer.
     */
    public boolean matches(SequenceAnnotationWrapper annotationWrapper) {
        if (lowerCaseFilter == null || lowerCaseFilter.length() == 0) {
            return true;
        }

        if (sequenceViewer != null && sequenceViewer.annotations.getTrimmedCount() > 0) {
            if (annotationWrapper.isTrimmed()) {
                return isBlankFilter(lowerCaseFilter);
            }
        }
        
        if (filterer != null) {
            return filterer.matches(annotationWrapper, filterContext);
        }
        
        return true; // no filter so return true
    }

    /**
     * Status-bar hints; the jump message appends ENTER_ZOOMS_TO_NEXT_MATCH and ESC_CLEARS_FILTER.
     */
    public static final String ENTER_ZOOMS_TO_MATCH = "<Enter> zooms to match";
    public static final String ENTER_ZOOMS_TO_NEXT_MATCH = "<Enter> zooms to next match";
    public static final String ESC_CLEARS_FILTER = "<Esc> clears filter";
    public static final String ESC_ZOOMS_OUT = "<Esc> zooms out";

    /**
     * Direction of a jump requested while no cursor existed; null when none is waiting.
     */
    private Boolean pendingDirection = null;
    /**
     * The match set is cleared and the jump time recorded before anything else, so even a deferred
     * or empty jump leaves no stale highlights.
     */
    public void jumpToNextFilterMatch(boolean forward) {
        DebugLog.debug("jumpToNextFilterMatch.1(" + forward + ") getTotalFilterResults=" + getTotalFilterResults());
        long milliTime = SystemUtilities.milliTime();
        matchingAnnotations.clear();
        lastJumpTime = SystemUtilities.milliTime();

        if (cursor == null) {
            // wait until start has been called
            pendingDirection = forward;
            DebugLog.debug("jumpToNextFilterMatch.later(" + forward + ") getTotalFilterResults=" + getTotalFilterResults());
            return;
        }
        DebugLog.debug("jumpToNextFilterMatch.2(" + forward + ") getTotalFilterResults=" + getTotalFilterResults());

        // setForward reports whether the direction changed; on a change it invalidates the
        // cursor's current item so the next read steps the other way from where it stands.
        boolean reversed = cursor.setForward(forward);

        // After a reversal the first group the cursor meets is the one already on screen, so this
        // walk only repositions the cursor and the call below finds the group beyond it. That
        // second call sees no direction change, so it recurses at most once.
        boolean repeat = reversed && cursorStarted;
        cursorStarted = true;

        // Stops when the viewer reports no filter results, or the cursor went round the whole
        // range without finding an annotation.
        if (getTotalFilterResults() == 0 || cursor.getCurrent() == null) {
            return;
        }
        // resultIndex already numbers the current item, because getCurrent above ran findNext; it
        // is zero-based and shown plus one.
        int match = cursor.resultIndex;
        int lastMatch = match;

        // advance returns the current item and marks it consumed, so the next getCurrent moves on.
        SequenceAnnotationWrapper firstMatch = cursor.advance();

        int minOver = firstMatch.getMinIndex();
        int maxOver = firstMatch.getMaxIndex();
        int overlapCount = 1;
        matchingAnnotations.add(firstMatch.getKey());
        // Grows the group while the next item is not the first match again after wrapping, lies on
        // the same sequence unless the view is an alignment, and overlaps the span so far.
        // Example: 10-20, 15-40 and 38-50 join into one group spanning 10-50; an item starting at
        // 60 ends it.
        while (cursor.getCurrent() != null && cursor.getCurrent() != firstMatch && (cursor.getCurrent().getSequenceIndex() == firstMatch.getSequenceIndex() || sequenceViewer.isAlignment()) &&
                cursor.getCurrent().getMinIndex() <= maxOver && cursor.getCurrent().getMaxIndex() >= minOver) {
            matchingAnnotations.add(cursor.getCurrent().getKey());
            minOver = Math.min(minOver, cursor.getCurrent().getMinIndex());
            maxOver = Math.max(maxOver, cursor.getCurrent().getMaxIndex());
            lastMatch = cursor.resultIndex;
            cursor.advance();
            overlapCount++;
        }
        if (repeat) {
            // try again
            jumpToNextFilterMatch(forward);
            return;
        }

        // Pads the zoom by an eighth of the group's span, at least 10 on each side. Example: group
        // 100-899 spans 800, giving 100 and a zoom of 0-999; group 100-139 gives 5, raised to 10,
        // so 90-149.
        int extra = Math.max(10, (maxOver - minOver + 1) / 8);

        sequenceViewer.zoom.zoomTo(firstMatch.getSequenceIndex(), minOver - extra, maxOver + extra);

        int total = getTotalFilterResults();
        // Walking backward makes resultIndex fall, so the first match has the larger number;
        // swapping keeps the message ascending, e.g. "Matches 5 to 7" rather than 7 to 5.
        if (!forward) {
            int temp = match;
            match = lastMatch;
            lastMatch = temp;
        }
        // One match gives a single number, two are joined with "&", three or more shown as a
        // range, all with thousands separators.
        String mess = overlapCount == 1
                ? String.format("Match %,d of %,d", match + 1, total)
                : overlapCount == 2
                ? String.format("Matches %,d & %,d of %,d", match + 1, lastMatch + 1, total)
                : String.format("Matches %,d to %,d of %,d", match + 1, lastMatch + 1, total)
                ;
        // The next-match hint is offered only while some match lies outside this group.
        if (overlapCount < total) {
            mess += ". " + ENTER_ZOOMS_TO_NEXT_MATCH;
        }
        mess += ". " + ESC_CLEARS_FILTER;

        DebugLog.debugFormatted("took %,d milliseconds to jumpToNextFilterMatch(" + forward + "): %s", new Object[]{SystemUtilities.milliTime() - milliTime, mess});

        sequenceViewer.statusMessages.setStatusMessage(mess, false);
    }

    public String getFilterText() {
        return filterText;
    }

    /**
     * Walks the viewer's annotations one sequence index at a time, in position order within each,
     * keeping a running resultIndex so a match can be numbered against getTotalFilterResults.
     */
    private class AnnotationCursor {
        /**
         * -1 before the first item going forward, the result total before the first going
         * backward.
         */
        private int resultIndex = -1;

        /**
         * Sequence index whose list is loaded; it starts at -1, which is looked up like any other
         * index before the walk moves on.
         */
        private int position = -1;
        private int listIndex;
        private List<SequenceAnnotationWrapper> currentList;
        private SequenceAnnotationWrapper current;
        /**
         * False once the current item is consumed or the direction changes; getCurrent then calls
         * findNext.
         */
        private boolean currentValid;

        private boolean forward = true;
        private int step = 1;

        /**
         * Returns true only when the direction actually changes. At an end it moves resultIndex to
         * the other sentinel so counting starts from the right end: going backward from -1 sets it
         * to the total, and the first decrement gives total - 1.
         */
        public boolean setForward(boolean forward) {
            if (forward == this.forward) {
                return false;
            }
            this.forward = forward;
            step = forward ? 1 : -1;
            currentValid = false;
            if (resultIndex == -1 && !forward) {
                resultIndex = getTotalFilterResults();
            } else if (resultIndex == getTotalFilterResults() && forward) {
                resultIndex = -1;
            }
            return true;
        }

        /**
         * Finds the next item lazily, so repeated calls without advance return the same
         * annotation.
         */
        public SequenceAnnotationWrapper getCurrent() {
            if (!currentValid) {
                findNext();
            }
            return current;
        }

        public SequenceAnnotationWrapper advance() {
            getCurrent();
            currentValid = false;
            return current;
        }

        /**
         * Sets current to the next annotation of the walk, or to null once the sequence steps
         * exceed the range length plus two without finding one.
         */
        private void findNext() {
            int iterations;
            currentValid = true;

            // Steps inside the present list first; when that leaves the list, the loop below moves
            // to the next sequence index.
            listIndex += step;
            Interval loopInterval = null;
            iterations = 0;
            while (true) {
                // A list is built only for an index that has annotations or a track list;
                // otherwise currentList stays null and the index is skipped.
                if (currentList == null) {
                    AnnotationTrackList annotationTrackList = sequenceViewer.annotations.getTrackList(position);
                    if (sequenceViewer.annotations.getAnnotationCount(position, true) > 0 || annotationTrackList != null) {
                        currentList = new ArrayList<>();
                        for (SequenceAnnotationWrapper sequenceAnnotationWrapper : sequenceViewer.annotations.getAnnotations(position, false, true)) {
                            // Only movable, displayable annotations are walked, both the
                            // sequence's own and those in visible tracks.
                            if (!sequenceAnnotationWrapper.isMovable() || !sequenceAnnotationWrapper.isDisplayable()) {
                                continue;
                            }
                            currentList.add(sequenceAnnotationWrapper);
                        }
                        if (annotationTrackList != null) {
                            // add annots from the tracks
                            for (SequenceViewerAnnotationTrack track : annotationTrackList.getTracks()) {
                                if (track.isVisible()) {
                                    for (SequenceAnnotationWrapper sequenceAnnotationWrapper : track.getAnnotations()) {
                                        if (!sequenceAnnotationWrapper.isMovable() || !sequenceAnnotationWrapper.isDisplayable()) {
                                            continue;
                                        }
                                        currentList.add(sequenceAnnotationWrapper);
                                    }
                                }
                            }
                        }

                        // Sorting merges track annotations with the sequence's own into one
                        // position order; a new list starts at its first item going forward and
                        // its last going backward.
                        GeneralUtilities.sort(currentList, SequenceAnnotationWrapper.byPosition);
                        if (forward) {
                            listIndex = 0;
                        } else {
                            listIndex = currentList.size() - 1;
                        }
                    }
                }

                // Each item served moves resultIndex by the step, so numbering follows the walk.
                if (currentList != null && listIndex >= 0 && listIndex < currentList.size()) {
                    current = currentList.get(listIndex);
                    resultIndex += step;
                    return;
                }

                // Moves to the next sequence index; crossing the end of the range wraps round and
                // resets resultIndex to the sentinel for that direction.
                listIndex = 0;
                position += step;
                currentList = null;
                if (loopInterval == null) {
                    loopInterval = sequenceViewer.annotations.getSequenceIndexRange();
                }
                if (forward) {
                    if (position >= loopInterval.getMaxExclusive()) {
                        position = loopInterval.getMin();
                        resultIndex = -1;
                    }
                } else {
                    if (position < loopInterval.getMin()) {
                        position = loopInterval.getMaxInclusive();
                        resultIndex = getTotalFilterResults();
                    }
                }
                iterations++;
                // Gives up after a lap plus two steps with no item, e.g. more than 7 steps for a
                // range of 5, so an empty viewer does not loop forever.
                if (iterations > loopInterval.getLength() + 2) {
                    current = null;
                    return;
                }
            }
        }
    }

    /**
     * Keys of the annotations in the last jumped-to group, cleared at the start of every jump.
     */
    private Set<AnnotationPosition> matchingAnnotations = new HashSet<>();
    public Set<AnnotationPosition> getMatchingAnnotations() {
        return matchingAnnotations;
    }

    /**
     * Set before any deferral, so it also marks a jump that has not yet been carried out.
     */
    private long lastJumpTime = 0;
    public long getLastJumpTime() {
        return lastJumpTime;
    }
    public void setLastJumpTime(long value) {
        lastJumpTime = value;
    }

    private int getTotalFilterResults() {
        return sequenceViewer.annotations.getFilterResultCount();
    }

}
