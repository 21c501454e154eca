/*
 * Tracks every live sequence viewer and tears a viewer's manager down when its tab stops being
 * shown. Each listener registers itself on construction under a unique id, and a non-temporary
 * noLongerViewed call unregisters it. The static registry, guarded by synchronizing on
 * activeViewers, keeps live ids in creation order plus a count per creation string. Registration
 * logs a report once more than 10 viewers are live, and checkNoActiveViewers lets callers confirm
 * that every viewer was released. noLongerViewed must run on the Swing thread: a temporary call
 * only releases transient UI state, while a non-temporary one also detaches listeners, saves
 * pending edits and disposes the manager.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.RuntimeMode;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.TextMetrics;

import java.awt.KeyboardFocusManager;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class SequenceViewerNoLongerViewedListener extends NoLongerViewedListener {
    private Supplier<SequenceViewerManager> managerSupplier;
    /**
     * Set only by a non-temporary noLongerViewed call and never cleared afterwards.
     */
    private boolean noLongerViewedFlag;
    private final String creationInfo;
    private final String viewerId;

    /**
     * Refreshed only when registration leaves 10 or fewer viewers live, so the large report can
     * say how long the count has stayed above that level.
     */
    private static long lastLowViewerCountTime;
    /**
     * Live viewer count per creation string; unregister removes an entry when it reaches zero, so
     * size() is the number of distinct creation strings still live.
     */
    private static final HashMap<String, Integer> viewerCounts = new HashMap<>();
    /**
     * Insertion order is kept, so the first element is the oldest live viewer and the last is the
     * newest.
     */
    private static final Set<String> activeViewers = new LinkedHashSet<>();
    private static final AtomicLong viewerIdCounter = new AtomicLong();

    SequenceViewerNoLongerViewedListener(Supplier<SequenceViewerManager> managerGetter, String debuggingInformationAboutHowThisViewerWasCreated) {
        this.managerSupplier = managerGetter;
        this.creationInfo = debuggingInformationAboutHowThisViewerWasCreated;
        // The counter prefix keeps ids distinct when viewers share creation info, e.g. "7:" + info
        // and "8:" + info, so the set holds one entry per viewer.
        this.viewerId = viewerIdCounter.incrementAndGet() + ":" + debuggingInformationAboutHowThisViewerWasCreated;
        register();
    }

    /**
     * Returns true if noLongerViewed has been called on this listener with a non-temporary flag.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isNoLongerViewed() {
        return noLongerViewedFlag;
    }

    private void register() {
        synchronized(activeViewers){
            activeViewers.add(viewerId);
            viewerCounts.merge(creationInfo, 1, Integer::sum);
            int active = activeViewers.size();
            Logs.fine("Creating SequenceViewer. Active viewers=" + active + ": " + viewerId);
            // More than 100 live viewers gives a warning with the full duplicate report, 11 to 100
            // gives a shorter info report, and 10 or fewer only records the time.
            if(active > 100) {
                Logs.warning(buildActiveViewersReport(active, true));
            } else if(active > 10) {
                Logs.info(buildActiveViewersReport(active, false));
            } else {
                lastLowViewerCountTime = SystemUtilities.milliTime();
            }
        }
    }

    private void unregister() {
        synchronized(activeViewers){
            activeViewers.remove(viewerId);
            assert viewerCounts.containsKey(creationInfo) : "Decremented sequence viewer count that was already 0";
            // The remapping returns null at zero, which removes the key: a count of 3 becomes 2,
            // and a count of 1 becomes 0 and the entry disappears.
            viewerCounts.merge(creationInfo, 1, (total, delta) -> total - delta <= 0 ? null : total - delta);
            Logs.fine("Discarding SequenceViewer. Active viewers=" + activeViewers.size());
        }
    }

    /**
     * Checks whether or not there are any active sequence viewers. If there are active sequence viewers then a warning
     * is logged to the Geneious log that gives details about the oldest sequence viewer, and outside release builds
     * an IllegalStateException is thrown.
     */
    public static void checkNoActiveViewers() {
        synchronized(activeViewers){
            int active = activeViewers.size();
            if(active > 0) {
                final String s = buildActiveViewersReport(active, false);
                Logs.warning(s);
                if(!Utils.isReleaseBuild()) {
                    throw new IllegalStateException(s);
                }
            }
        }
    }

    private static String buildActiveViewersReport(int active, boolean showViewerCountReport) {
        String oldest = activeViewers.stream().findFirst().orElse("none");
        // Keeps the last element seen, which is the newest id in insertion order, or "none" when
        // the set is empty.
        String newest = activeViewers.stream().reduce("none", (a, b) -> b);
        int uniqueCreationStrings = viewerCounts.size();
        StringBuilder toReturn = new StringBuilder().append("There are currently ").append(active).append(" active sequence viewers (").append(uniqueCreationStrings).append(" unique). ")
                .append("There is probably a bug that is not calling noLongerViewed on them.").append("\nOldest=").append(oldest);

        if(showViewerCountReport) {
            final int topCount = 10;
            // Counts sorted from largest to smallest, keeping at most the first 10.
            List<Integer> top10 = viewerCounts.values().stream().sorted(Comparator.<Integer>naturalOrder().reversed()).limit(topCount).collect(Collectors.toList());
            long timeSinceLow = (SystemUtilities.milliTime() - lastLowViewerCountTime) / 1000;
            // Safe here because this branch runs only with more than 100 live viewers, so at least
            // one creation string is counted.
            int mostDuplicated = top10.get(0);
            String mostDuplicatedString = "";
            // Picks the first key whose count equals the maximum; when several tie, HashMap
            // iteration order decides which is reported.
            for (Map.Entry<String, Integer> entry : viewerCounts.entrySet()) {
                if(entry.getValue() == mostDuplicated) {
                    mostDuplicatedString = entry.getKey();
                    break;
                }
            }
            toReturn.append("\nNewest=").append(newest)
                    .append("\nLast time there was less than 10 viewers was ").append(timeSinceLow).append(" seconds ago.")
                    .append("\nTop ").append(topCount).append(" duplicate viewer counts: ").append(top10)
                    .append("\nMost duplicated (").append(mostDuplicated).append("): " ).append(mostDuplicatedString);
        }
        return toReturn.toString();
    }

    @Override
    public void noLongerViewed(boolean temporaryTab) {
        Utils.assertSwingThread();
        SequenceViewerManager manager = managerSupplier.get();
        if(!temporaryTab) {
            noLongerViewedFlag = true;
            // Unregistering happens before the null check, so the viewer leaves the registry even
            // when no manager is available.
            unregister();
        }
        if(manager == null) {
            return;
        }
        assert !manager.isDisposed() : "noLongerViewer(false) has already been called";

        // These releases run for temporary and permanent removal alike, since they only drop
        // transient UI state.
        manager.subViewer.noLongerViewed(temporaryTab);
        manager.actionsManager.popupManager.getPopup().clearPopupNow();
        manager.scrollHelper.release();
        manager.annotationsManager.releaseDialog();

        manager.selectionState.setActive(false);

        if(!temporaryTab) {
            manager.cursor.shutdown(true);
            if (!RuntimeMode.isHeadless()) {
                // The license listener is removed only outside headless mode.
                License.removeWeakLicenseTypeChangeListener(manager.viewerContext.licenseListener);
            }

            manager.controls.removeListeners();
            manager.colors.removeListeners();
            if (manager.subColors != null) {
                manager.subColors.removeListeners();
            }
            manager.residues.reset(false, false);
            manager.preferences.detach();
            manager.toolTips.shutdown();
            manager.annotationsHelper.dispose();
            manager.graphs.shutdown();

            // Pending edits or an unsaved gap shift are saved while the manager is still whole,
            // before dispose() below.
            if(manager.editing.hasPendingEdits() || manager.editing.hasUnsavedGapShift()) {
                manager.actionsManager.saveEditsAction.perform();
            }
            //Finally dispose of everything that can be disposed of
            manager.dispose();

            TextMetrics.clearCache();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(
                    manager.viewerContext.keyPostProcessor
            );
        }
        // Runs in both cases, so tooltips are hidden for a temporary tab as well, and after
        // disposal for a permanent one.
        manager.toolTips.hide();
    }
}
