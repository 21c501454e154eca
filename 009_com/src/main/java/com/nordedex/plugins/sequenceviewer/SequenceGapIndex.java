package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Finds gaps in a gapped sequence, using a table of gap counts per block that is built in the background.
 */
class SequenceGapIndex {

    /**
     * Gaps are the '-' character.
     */
    CharSequence text;
    private Supplier<Boolean> calculationAllowed;
    private volatile boolean calculating;
    SequenceGapInformation gapInformation;
    private SequenceGapInformation partialGapInformation;
    // gapTable[k] is the number of gaps in the first k blocks
    private int[]gapTable;
    /**
     * Longest direct character scan before giving up with -1. A negative value means calculations
     * are never done directly.
     */
    private final int maxScan;
    private static final int BLOCK_SIZE = 100;
    private boolean tableReady = false;
    volatile boolean gapInfoCalculating = false;
    volatile boolean cancelled = false;
    private int generation = 0;
    private List<SimpleListener> completionListeners = null;

    /**
     * cachedPosition and cachedGappedIndex cache the last computeGappedIndex call. cachedEndIndex
     * caches the call for the text length. Integer.MIN_VALUE means empty.
     */
    private int cachedPosition=Integer.MIN_VALUE;
    private int cachedGappedIndex=Integer.MIN_VALUE;
    private int cachedEndIndex=Integer.MIN_VALUE;

    private com.nordedex.plugins.sequenceviewer.tasks.GapMap executor;


    /**
     * @param executor Runs the background calculations
     * @param gapCalculationLimitDisabled If true, direct scans are limited to 100 characters (or not done at all if size
     *                                    is at least 1000); otherwise they are limited to 50000 characters.
     * @param text                        The text to process. Must not be null.
     * @param calculationAllowed          If it returns true, indices beyond the end of the text wrap around it; otherwise
     *                                    they are clamped to its length.
     * @param calculatedSequenceGapInformation  An already calculated SequenceGapInformation for the text. May be null.
     * @param size                              Relative size of the task
     */
    public SequenceGapIndex(com.nordedex.plugins.sequenceviewer.tasks.GapMap executor, boolean gapCalculationLimitDisabled, CharSequence text, Supplier<Boolean> calculationAllowed, SequenceGapInformation calculatedSequenceGapInformation, double size) {
        if (text == null) {
            throw new NullPointerException();
        }
        this.executor = executor;
        if (gapCalculationLimitDisabled) {
            // With a size of 1000 or more, maxScan is -1, so computeGappedIndex always goes
            // through the background table.
            maxScan = size < 1000 ? 100 : -1;
        }else{
            maxScan = 50000;
        }
        this.text = text;
        this.calculationAllowed = calculationAllowed;
        this.gapInformation = calculatedSequenceGapInformation;
    }

    /**
     * Replaces the text and discards the gap information of the old text.
     * @param text
     */
    public void setText(CharSequence text) {
        this.text = text;
        // Old gap information and partial results describe the previous text and must not be
        // reused.
        clearGapInformation();

        assert calculationAllowed != null;
    }

    public void clearGapInformation() {
        gapInformation = null;
        partialGapInformation = null;
    }

    public void setCalculationAllowed(Supplier<Boolean> calculationAllowed) {
        this.calculationAllowed = calculationAllowed;
    }

    /**
     * Will return immediately.
     * @param calculationCompleteListener
     *              This is called when calculating the trailing gaps start is complete (only if a listener is
     *              passed here and calculation was not completed previously).
     * @return      The start position of the trailing gaps (or length if no gaps are at end), or -1 if calculating
     * (in which case calculationCompleteListener will be called when done)
     */
    public int findTrailingGapsStart(SimpleListener calculationCompleteListener){
        // SequenceCharSequence already knows where its trailing gaps start, so no scan or table is
        // needed.
        if (text instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence)text;
            if(sequenceCharSequence.isAllGaps()) {
                return 0;
            }
            return sequenceCharSequence.getTrailingGapsStartIndex();
        }
        int missing = 0;
        int index = text.length()-1;
        // First the partial last block is scanned by hand, so the table walk below starts on a
        // block boundary. For example, with length 250, index 249 down to 200.
        int i = index/ BLOCK_SIZE;
        int blockStart = i * BLOCK_SIZE;
        while (index >= 0 && index >= blockStart) {
            char ch = text.charAt(index);
            if (ch != '-') {
                return index+1;
            }
            missing++;
            index--;
        }
        while (index >= 0) {
            if (!tableReady) {
                addCompletionListener(calculationCompleteListener);
                startGapTableTask();
                break;
            }
            assert index%BLOCK_SIZE == BLOCK_SIZE-1;
            // Stops at the first block that is not entirely gaps. That block is then scanned
            // character by character below.
            if (gapTable[i] != gapTable[i -1]+ BLOCK_SIZE) {
                break;
            }
            index -= BLOCK_SIZE;
            i--;
        }
        while (index >= 0) {
            char ch = text.charAt(index);
            if (ch != '-') {
                return index+1;
            }
            index--;
            // Counts both the scans, so the limit applies to all characters examined without the
            // table.
            if (missing++ > maxScan) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * @param gappedStart the gapped index to start searching from
     * @return the index of the nearest residue at or before gappedStart, 0 if there is none, or -1 if the scan limit
     * was reached
     */
    public int findPreviousResidue(int gappedStart, SimpleListener calculationCompleteListener) {
        return searchBackward(gappedStart, calculationCompleteListener, false);
    }


    public int findNextResidue(int gappedStart, SimpleListener calculationCompleteListener) {
        return searchForward(gappedStart, calculationCompleteListener, false);
    }

    public int findNextGap(int gappedStart, SimpleListener calculationCompleteListener) {
        return searchForward(gappedStart, calculationCompleteListener, true);
    }

    private int searchForward(int gappedStart, SimpleListener calculationCompleteListener, boolean startOnGap) {
        int index = gappedStart;
        int length = text.length();
        int missing = 0;
        // Rounds gappedStart up to a block boundary. For example, 150 scans 150 to 199 by hand and
        // then steps from block 2.
        int i = (gappedStart + BLOCK_SIZE - 1)/ BLOCK_SIZE;
        int block = i * BLOCK_SIZE;
        while (index < length && index < block) {
            char ch = text.charAt(index);
            if (startOnGap ? ch == '-'  : ch != '-') {
                return index;
            }
            index++;
            missing++;
        }
        // skip whole blocks that cannot contain what we are looking for
        while (index + BLOCK_SIZE < length) {
            if (!tableReady) {
                addCompletionListener(calculationCompleteListener);
                startGapTableTask();
                break;
            }
            // When looking for a gap, a block with no gaps is skipped. When looking for a residue,
            // a block that is all gaps is skipped.
            if ((startOnGap ? gapTable[i] != gapTable[i +1] : gapTable[i] + BLOCK_SIZE != gapTable[i +1])) {
                break;
            }
            index += BLOCK_SIZE;
            i++;
        }
        while (index < length) {
            char ch = text.charAt(index);
            if (startOnGap ? ch == '-'  : ch != '-') {
                return index;
            }
            index++;
            if (missing++ > maxScan) {
                return -1;
            }
        }
        return length;
    }

    private int searchBackward(int gappedStart, SimpleListener calculationCompleteListener, boolean startOnGap) {
        int index = gappedStart;
        int missing = 0;
        // The block arithmetic mirrors searchForward. Index 0 is never examined, so 0 serves both
        // as "found at 0" and "not found".
        int i = (gappedStart -BLOCK_SIZE +1)/BLOCK_SIZE;
        int block = i * BLOCK_SIZE;
        while (index > 0 && index > block) {
            char ch = text.charAt(index);
            if (startOnGap ? ch == '-'  : ch != '-') {
                return index;
            }
            index--;
            missing++;
        }
        while (index - BLOCK_SIZE > 0) {
            if (!tableReady) {
                addCompletionListener(calculationCompleteListener);
                startGapTableTask();
                break;
            }
            if ((startOnGap ? gapTable[i] != gapTable[i -1] : gapTable[i] + BLOCK_SIZE != gapTable[i -1])) {
                break;
            }
            index -= BLOCK_SIZE;
            i--;
        }
        while (index > 0) {
            char ch = text.charAt(index);
            if (startOnGap ? ch == '-'  : ch != '-') {
                return index;
            }
            index--;
            if (missing++ > maxScan) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * @param start The gapped index to convert to an ungapped index. If it is on a gap, the following residue is used
     * @param isInline If true and no gap information exists yet, it is calculated immediately
     * @return The ungapped index or Integer.MIN_VALUE if the gap information is not available yet, in which case
     *         the calculationCompleteListener will be called when its calculation is done.
     */
    public int ungappedIndexOfNextResidue(int start, boolean isInline, SimpleListener calculationCompleteListener) {
        ensureGapInformation(isInline, calculationCompleteListener);
        return gapInformation != null ? gapInformation.getUngappedIndexOfThisOrNextResidue(start) : Integer.MIN_VALUE;
    }

    public int ungappedIndexOfPreviousResidue(int start, boolean isInline, SimpleListener calculationCompleteListener) {
        ensureGapInformation(isInline, calculationCompleteListener);
        return gapInformation != null ? gapInformation.getUngappedIndexOfThisOrPreviousResidue(start) : Integer.MIN_VALUE;
    }

    private void ensureGapInformation(boolean isInline, SimpleListener calculationCompleteListener) {
        if (gapInformation != null) {
            return;
        }
        if (isInline) {
            gapInformation = new SequenceGapInformation(text);
        }else{
            startGapInfoTask();
            addCompletionListener(calculationCompleteListener);
        }
    }
    /**
     *
     * @param index the ungapped index to get
     * @param isInline If true and no gap information exists yet, it is calculated immediately
     * @param calculationCompleteListener called when the gap information has been calculated
     * @return The gapped index or Integer.MIN_VALUE if the gap information is not available yet, in which case
     * the calculationCompleteListener will be called when its calculation is done.
     */
    public int gappedIndex(int index, boolean isInline, SimpleListener calculationCompleteListener) {
        ensureGapInformation(isInline, calculationCompleteListener);
        return gapInformation != null ? gapInformation.getGappedIndex(index) : Integer.MIN_VALUE;
    }

    public int cachedGappedIndex(int gappedIndex, boolean isInline, SimpleListener calculationCompleteListener) {
        // results are cached only for callers passing a listener; moving one position forward reuses the last result
        boolean useCache = calculationCompleteListener != null;
        if (useCache) {
            // Text length is cached separately because it is requested repeatedly when wrapping
            // indices past the end.
            if (gappedIndex == text.length() && cachedEndIndex != Integer.MIN_VALUE) {
                return cachedEndIndex;
            }
            if (gappedIndex == cachedPosition && cachedPosition != Integer.MIN_VALUE) {
                return cachedGappedIndex;
            }
            // Stepping one position forward adds one only if the position just passed is a gap, so
            // no recomputation is needed.
            if (gappedIndex == cachedPosition +1
                    && cachedPosition != Integer.MIN_VALUE
                    && cachedPosition >= 0
                    && cachedPosition < text.length()) {
                if (text.charAt(cachedPosition) == '-') {
                    cachedGappedIndex++;
                }
                cachedPosition++;
                return cachedGappedIndex;
            }
        }
        int i = computeGappedIndex(gappedIndex, isInline, calculationCompleteListener);
        // Negative results mean the value is not known yet and are not cached.
        if (useCache && i >= 0) {
            if (gappedIndex == text.length()) {
                cachedEndIndex = i;
            } else {
                cachedPosition = gappedIndex;
                cachedGappedIndex = i;
            }
        }
        return i;
    }

    /**
     * Counts the gaps before a position in the text.
     *
     * @param index the raw index in the text
     * @param isInline If true and no gap information exists yet, it is calculated immediately
     * @param calculationCompleteListener called when a calculation started here is done
     * @return the number of gaps before index, or -1 if it is not known yet
     */
    private int computeGappedIndex(int index, boolean isInline, SimpleListener calculationCompleteListener) {
        int missing = 0;
        int rawLength = 0;
        int length = text.length();
        boolean disabled = !calculationAllowed.get();
        if (!disabled) {
            // Indices past the end wrap. Each full lap adds the gap count of the whole text. For
            // example, with length 10 containing 3 gaps, index 25 gives 6 plus the gaps before 5.
            // That lap total is dropped from the value returned below.
            while (index > length) {
                index -= length;
                int i = gapInformation != null ? gapInformation.getGappedSequenceLength() - gapInformation.getUngappedSequenceLength() :
                        cachedGappedIndex(length, isInline, calculationCompleteListener);
                if (i == -1) {
                    return -1;
                }
                missing += i;
            }
        } else if (index > length) {
            index = length;
        }
        // Short texts are cheap enough to analyse immediately, even when not inline.
        if ((isInline || text.length() <= maxScan) && gapInformation == null) {
            gapInformation = new SequenceGapInformation(text);
        }
        if (gapInformation != null) {
            return translateIndex(gapInformation, index);
        }
        assert !tableReady;
        // Beyond maxScan the answer must wait for the table. Within it, only callers with a
        // listener get an answer from the first maxScan characters.
        if (index > maxScan || maxScan < 0) {
            addCompletionListener(calculationCompleteListener);
            startGapTableTask();
            return -1;
        } else {
            startGapTableTask();
            if (calculationCompleteListener != null) {
                if (partialGapInformation == null) {
                    partialGapInformation = new SequenceGapInformation(text.subSequence(0, maxScan));
                }
                return translateIndex(partialGapInformation, index);
            }else{
                return -1;
            }
        }
    }

    private int translateIndex(SequenceGapInformation sequenceGapInformation, int index) {
        if (index < sequenceGapInformation.getLeadingGapsLength()) {
            return index;
        } else if (index >= sequenceGapInformation.getTrailingGapsStartIndex()) {
            // In trailing gaps, the gaps before the last residue plus the gap positions passed
            // since the trailing gaps start.
            return sequenceGapInformation.getTrailingGapsStartIndex()-1-
                    sequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(sequenceGapInformation.getTrailingGapsStartIndex()-1)
                    + (index - sequenceGapInformation.getTrailingGapsStartIndex());
        }
        int missing = index - sequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(index);
        // On a gap, the following residue's ungapped index is one higher than the previous
        // residue's, so the count drops by one.
        if (text.charAt(index) == '-') {
            missing--;
        }
        return missing;
    }


    /**
     *
     * @param start first gapped index of the range (inclusive)
     * @param end last gapped index of the range (inclusive)
     * @param calculationCompleteListener called when a calculation started here is done
     * @return whether the range contains no, some or only gaps, or UNKNOWN while the gap table is being calculated
     */
    public SequenceViewerResidues.Gaps getGapsBetween(int start, int end, SimpleListener calculationCompleteListener) {
        if (end < start) {
            throw new IllegalArgumentException(start +" > "+end);
        }
        boolean found = false;
        boolean missing = false;
        boolean trailingGapsOnly = text instanceof SequenceCharSequence;
        // Leading and trailing gaps are accounted for up front, so the rest of the range can be
        // checked on its inner part only.
        if (trailingGapsOnly) {
            SequenceCharSequence seq = (SequenceCharSequence)text;
            if (start < seq.getLeadingGapsLength()) {
                found = true;
                start = seq.getLeadingGapsLength();
            }
            if (end >= seq.getTrailingGapsStartIndex()) {
                found = true;
                end = seq.getTrailingGapsStartIndex()-1;
            }
            if (end < start) {
                return SequenceViewerResidues.Gaps.ALL;
            }
        }
        // block-aligned part of the range already checked using the gap table
        int s = -1;
        int e = -1;

        if (tableReady) {
            int firstGap = start/ BLOCK_SIZE;
            int lastGap = end/ BLOCK_SIZE+1;
            // Only whole covering blocks that lie fully inside the table can be decided from it.
            if (lastGap <= text.length()/ BLOCK_SIZE) {
                int count = (gapTable[lastGap]- gapTable[firstGap]);
                if (count == 0) {
                    return found ? SequenceViewerResidues.Gaps.SOME : SequenceViewerResidues.Gaps.NONE;
                }
                else if (count == (lastGap-firstGap)* BLOCK_SIZE) {
                    return SequenceViewerResidues.Gaps.ALL;
                }
            }
            // s and e are the block-aligned inner part of the range. The loop below jumps from s
            // to e, since the table has already classified that part.
            s = ((start + BLOCK_SIZE -1)/ BLOCK_SIZE) *BLOCK_SIZE;
            e = ((end+1)/ BLOCK_SIZE) * BLOCK_SIZE;
            if (e > s) {
                int count = (gapTable[e/ BLOCK_SIZE]- gapTable[s/ BLOCK_SIZE]);
                if (count == 0) {
                    missing = true;
                }else if (count == (e - s)) {
                    found = true;
                }else{
                    return SequenceViewerResidues.Gaps.SOME;
                }
            }
            if (found && missing) {
                return SequenceViewerResidues.Gaps.SOME;
            }
        }else if (calculationCompleteListener != null) {
            // Short ranges inside a SequenceCharSequence are scanned directly rather than waiting
            // for the table.
            if (!trailingGapsOnly || end - start > 200) {
                addCompletionListener(calculationCompleteListener);
                startGapTableTask();
                return SequenceViewerResidues.Gaps.UNKNOWN;
            }
        }

        for (int i = start; i <= end; i++) {
            if (i == s) {
                i = e;
                if (i > end) {
                    break;
                }
            }
            if (text.charAt(i) == '-') {
                if (missing) {
                    return SequenceViewerResidues.Gaps.SOME;
                }
                found = true;
            }else{
                if (found) {
                    return SequenceViewerResidues.Gaps.SOME;
                }
                missing = true;
            }
        }
        if (found) {
            return SequenceViewerResidues.Gaps.ALL;
        }
        assert missing;
        return SequenceViewerResidues.Gaps.NONE;
    }
    private static int swingCheckCount = 0;
    /**
     * called only from swing thread
     * @param calculationCompleteListener
     */
    private void addCompletionListener(SimpleListener calculationCompleteListener) {
        if (calculationCompleteListener == null) {
            return ;
        }
        // The thread check runs only once every hundred calls, to keep this hot path cheap.
        if (!Geneious.isHeadless() && swingCheckCount++ > 100) {
            swingCheckCount=0;
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("calculationCompleteListener must be null when called outside of the Swing thread");
            }
        }
        if (completionListeners == null) {
            completionListeners = new ArrayList<SimpleListener>(1);
        }
        if (!completionListeners.contains(calculationCompleteListener)) {
            completionListeners.add(calculationCompleteListener);
        }

    }


    /**
     * Will cause any calculation in the executor to stop on the next iteration.
     * This does not clear the completion listeners list.
     */
    public void cancelCalculations() {
        // Bumping generation makes a running table task discard its result when it finishes.
        generation++;
        cachedPosition = Integer.MIN_VALUE;
        cachedEndIndex = Integer.MIN_VALUE;
        // cancelled stays set until resetAndWait, which also blocks new tasks from starting.
        if (calculating || gapInfoCalculating) {
            cancelled = true;
        }
    }
    /**
     * @return true if the gap table is currently being calculated.
     */
    public boolean isCalculating() {
        return calculating;
    }

    /**
     * Blocks the calling thread, normally the Swing thread, until background tasks finish, then
     * allows calculations again.
     */
    public void resetAndWait() {
        generation++;
        cachedPosition = Integer.MIN_VALUE;
        cachedEndIndex = Integer.MIN_VALUE;
        if (calculating) {
            long r = Logs.start();
            while (calculating) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignore) {
                }
            }
            Logs.duration(r, 100, "Should be quick to abort calculation since this is locking up the swing thread");
        }

        if (gapInfoCalculating) {

            long r = Logs.start();
            while (gapInfoCalculating) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignore) {
                }
            }
            Logs.duration(r, 100, "Should be quick to abort calculatingSequenceGapInformation since this is locking up the swing thread");
        }
        // Cleared only after the tasks stop, so a late task cannot mark the table ready again.
        tableReady = false;
        cancelled = false;

    }


    private void startGapInfoTask() {
        if (gapInfoCalculating || cancelled) {
            return;
        }
        gapInfoCalculating = true;

        Runnable task = new Runnable() {

            public void run() {

                try {
                    gapInformation = new SequenceGapInformation(text, ProgressListener.forCancelable(() -> cancelled));
                }
                catch(DocumentOperationException.Canceled ignore) {}

                gapInfoCalculating = false;
                if (!cancelled) {
                    notifyListeners();
                }
            }
        };
        executor.execute(task);
    }

    private void startGapTableTask() {
        if (calculating || cancelled) {
            return;
        }
        calculating = true;
        
        final int taskGeneration = generation;
        Runnable task = new Runnable() {
            public void run() {
                // One entry more than the number of blocks, because entry 0 is 0. Entries for a
                // partial last block are not filled in.
                int length = text.length() / BLOCK_SIZE + 1;

                // The 100 extra entries let the array be reused if the text grows a little.
                if (gapTable == null || gapTable.length < length) {
                    gapTable = new int[length+100];
                }
                int gaps = 0;
                gapTable[0] = 0;
                for (int i = 0; !cancelled && i <= text.length() - BLOCK_SIZE; i+= BLOCK_SIZE) {
                    if (text instanceof SequenceCharSequence) {
                        gaps += ((SequenceCharSequence)text).countGaps(i, i + BLOCK_SIZE);
                    } else {
                        for (int j = 0; j < BLOCK_SIZE && !cancelled; j++) {
                            if (text.charAt(i + j) == '-') {
                                gaps++;
                            }
                        }
                    }
                    gapTable[i/BLOCK_SIZE +1] = gaps;
                }
                SequenceGapInformation sequenceGapInformation = null;
                if (!cancelled) {
                    try {
                        sequenceGapInformation = new SequenceGapInformation(text, ProgressListener.forCancelable((() -> cancelled)));
                    } catch (DocumentOperationException.Canceled e) {
                    }
                }
                final SequenceGapInformation result = sequenceGapInformation;
                // Results are published on the Swing thread, where the readers run, and only if no
                // cancel or reset happened since the task started.
                Utils.runOnSwingThread(() -> {
                    if(!(cancelled || taskGeneration != generation)) {
                        gapInformation = result;
                        tableReady = true;
                    }
                });

                calculating = false;
                if (!cancelled) {
                    notifyListeners();
                }
            }
        };

        executor.execute(task);
    }

    void notifyListeners() {
        Utils.runOnSwingThread(new Runnable() {
            @Override
            public void run() {
                if (completionListeners == null) {
                    return;
                }
                List<SimpleListener> listeners = new ArrayList<SimpleListener>(completionListeners);
                // Listeners are called once and then dropped. Callers must pass a listener again
                // on each call that returns an incomplete answer.
                completionListeners = null;
                for (SimpleListener listener : listeners) {
                    listener.objectChanged();
                }
            }
        });
    }

}
