/*
 * Tracks every live sequence viewer for leak reporting and tears down a viewer's manager when the
 * host reports it is no longer viewed. Each instance adds a unique id to a static,
 * insertion-ordered registry on construction and removes it on a permanent close, while a
 * per-creation-string count lets reports name the source that made the most live viewers.
 * noLongerViewed always stops rendering, tooltips and pending selection work. On a permanent close
 * it also disposes controls, overviews, listeners and resources. reportLeakedViewers logs any
 * viewers still registered and, outside release builds, throws.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ProductEdition;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ResourceCleaner;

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
    /**
     * Read afresh on every noLongerViewed call; when it yields null only the registry bookkeeping
     * runs.
     */
    private Supplier<SequenceViewerManager> managerSupplier;
    /**
     * Becomes true on the first noLongerViewed(false) and is never reset.
     */
    private boolean permanentlyClosed;
    private final String creationInfo;

    /**
     * Time of the last registration that left at most 10 viewers; the detailed report uses it to
     * say how long the count has been high.
     */
    private static long lastFewViewersTime;
    /**
     * Creation info mapped to how many live viewers share it; an entry is removed when its count
     * reaches 0, so the map's size is the number of distinct live sources.
     */
    private static final HashMap<String, Integer> duplicateCounts = new HashMap<>();
    /**
     * Insertion order makes the first element the oldest live viewer and the last the newest; this
     * set is also the lock for all three static fields.
     */
    private static final Set<String> activeViewers = new LinkedHashSet<>();
    private static final AtomicLong viewerIdCounter = new AtomicLong();
    private final String viewerId;

    SequenceViewerNoLongerViewedListener(Supplier<SequenceViewerManager> managerGetter, String debuggingInformationAboutHowThisViewerWasCreated) {
        managerSupplier = managerGetter;
        creationInfo = debuggingInformationAboutHowThisViewerWasCreated;
        // The counter prefix keeps ids distinct when two viewers share creation info, e.g. "7:x"
        // and "8:x", so the set never collapses them.
        viewerId = viewerIdCounter.incrementAndGet() + ":" + debuggingInformationAboutHowThisViewerWasCreated;
        register();
    }

    public boolean getPermanentlyClosed() {
        return permanentlyClosed;
    }

    /**
     * Logs by how many viewers are live after the add: the 101st and later give a warning with the
     * detailed report, 11 to 100 give a short info report, and 10 or fewer only refresh
     * lastFewViewersTime.
     */
    private void register() {
        synchronized (activeViewers) {
            activeViewers.add(viewerId);
            duplicateCounts.merge(creationInfo, 1, Integer::sum);
            final int viewers = activeViewers.size();
            Logs.fine("Creating SequenceViewer. Active viewers=" + viewers + ": " + viewerId);
            if (viewers > 100) {
                Logs.warning(buildReport(viewers, true));
            } else if (viewers > 10) {
                Logs.info(buildReport(viewers, false));
            } else {
                lastFewViewersTime = SystemUtilities.milliTime();
            }
        }
    }

    private void unregister() {
        synchronized (activeViewers) {
            activeViewers.remove(viewerId);
            assert duplicateCounts.containsKey(creationInfo) : "Decremented sequence viewer count that was already 0";
            // A remapping result of null removes the key, so a count of 1 falls to 0 and the entry
            // disappears rather than staying at 0.
            duplicateCounts.merge(creationInfo, 1, (count, decrement) -> {
                int newCount = count - decrement;
                return newCount <= 0 ? null : newCount;
            });
            Logs.fine("Discarding SequenceViewer. Active viewers=" + activeViewers.size());
        }
    }

    /**
     * Runs under the registry lock; with zero live viewers it does nothing.
     */
    public static void reportLeakedViewers() {
        synchronized (activeViewers) {
            final int viewers = activeViewers.size();
            if (viewers > 0) {
                final String report = buildReport(viewers, false);
                Logs.warning(report);
                if (!Utils.isReleaseBuild()) {
                    throw new IllegalStateException(report);
                }
            }
        }
    }

    /**
     * Callers must hold the activeViewers lock. With preset true it adds the newest id, seconds
     * since the count was last 10 or fewer, the ten largest per-source counts and one source with
     * the largest count.
     */
    private static String buildReport(int viewers, boolean preset) {
        String oldest = activeViewers.stream().findFirst().orElse("none");
        // The reduction keeps the later element each step, yielding the last-inserted id, or
        // "none" when empty.
        String newest = activeViewers.stream().reduce("none", (first, second) -> second);
        int uniqueViewers = duplicateCounts.size();
        StringBuilder reportBuilder = new StringBuilder()
                .append("There are currently ").append(viewers).append(" active sequence viewers (").append(uniqueViewers).append(" unique). ")
                .append("There is probably a bug that is not calling noLongerViewed on them.")
                .append("\nOldest=").append(oldest);
        if (preset) {
            int X = 10;
            List<Integer> mostDuplicated = duplicateCounts.values().stream().sorted(Comparator.<Integer>naturalOrder().reversed()).limit(X).collect(Collectors.toList());
            long secondsAgo = (SystemUtilities.milliTime() - lastFewViewersTime) / 1000;
            // Only reached from register with more than 100 viewers, so duplicateCounts is not
            // empty here.
            int mostDuplicatedCount = mostDuplicated.get(0);
            String mostDuplicatedSource = "";
            // HashMap order decides which source is reported when several share the top count.
            for (Map.Entry<String, Integer> e : duplicateCounts.entrySet()) {
                if (e.getValue() == mostDuplicatedCount) {
                    mostDuplicatedSource = e.getKey();
                    break;
                }
            }
            reportBuilder.append("\nNewest=").append(newest)
                    .append("\nLast time there was less than 10 viewers was ").append(secondsAgo).append(" seconds ago.")
                    .append("\nTop ").append(X).append(" duplicate viewer counts: ").append(mostDuplicated)
                    .append("\nMost duplicated (").append(mostDuplicatedCount).append("): ").append(mostDuplicatedSource);
        }
        return reportBuilder.toString();
    }


    @Override
    public void noLongerViewed(boolean temporary) {
        Utils.checkThread();
        SequenceViewerManager manager = managerSupplier.get();
        // The registry is updated before the null check so a viewer whose manager is already gone
        // is still unregistered.
        if (!temporary) {
            permanentlyClosed = true;
            unregister();
        }
        if (manager == null) {
            return;
        }
        assert !manager.isDisposed() : "noLongerViewer(false) has already been called";
        manager.subViewerController.noLongerViewed(temporary);

        // get rid of tooltips
        manager.canvasController.tooltips.getPopup().clearPopupNow();

        manager.selectionManager.interruptPendingCommand();

        manager.renderer.terminate();
        manager.stateManager.fireStateChanged(false);

        // Only a permanent close releases the manager's long-lived parts; a temporary one keeps
        // them for reuse.
        if (!temporary) {
            manager.backgroundTasks.terminate(true);
            if (!ProductEdition.isLicensingDisabled()) {
                License.removeWeakLicenseTypeChangeListener(manager.panel.licenseListener);
            }
            manager.controls.dispose();
            manager.overview.dispose();
            if(manager.secondaryOverview != null){
                manager.secondaryOverview.dispose();
            }
            manager.annotationTracks.setActive(false, false);
            manager.history.clear();
            manager.autoScroller.dispose();
            manager.documentListeners.removeAll();
            manager.highlighter.clear();
            // The editor is stopped only while editing or selecting is in progress.
            if (manager.editState.isEditing() || manager.editState.isSelecting()) {
                manager.canvasController.editor.stopEditing();
            }

            manager.releaseResources();
            ResourceCleaner.cleanUp();
            // Removes the processor that SequenceViewerPanel registered globally when it was
            // built.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(manager.panel.keyPostProcessor);
        }
        // Runs for temporary and permanent closes alike.
        manager.autoScroller.stop();
    }

}
