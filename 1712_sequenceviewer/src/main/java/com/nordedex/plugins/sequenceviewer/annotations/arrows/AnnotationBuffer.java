package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackLoader;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Class to handle adding and loading annotations, deals with case when annotations don't fit on tracks where they should.
 * Use this when you want to load many annotations into their tracks after you've determined their respective tracks,
 * to avoid having a dialog for each annotation that doesn't fit.
 */
public class AnnotationBuffer {
    private AnnotationTrackLoader trackInserter = new AnnotationTrackLoader();
    private boolean warningNeeded = false;
    private final String title;
    private final String message;

    /**
     * @param title The title of the dialog that will be displayed if not all annotations can be displayed
     * @param message The message of the dialog that will be displayed if not all annotations can be displayed
     */
    public AnnotationBuffer(String title, String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * Pending annotations are grouped by row index and track name, so repeated additions for the
     * same row and track merge into one list.
     */
    private static class BufferKey {
        String name;
        int index;

        private BufferKey(int index, String name) {
            this.index = index;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BufferKey that = (BufferKey)o;

            if (index != that.index) return false;
            // A null name equals only another null name, which keeps keys for unnamed tracks
            // consistent with hashCode.
            if (name != null ? !name.equals(that.name) : that.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + index;
            return result;
        }
    }

    /**
     * Linked map so tracks are created in the order they were first buffered.
     */
    private Map<BufferKey, List<SequenceAnnotation>> pendingAnnotations = new LinkedHashMap<>();

    /**
     * Add annotations to the buffer
     * @param manager The manager whose annotations to use
     * @param rowIndex The index of the row where the annotations should be added
     * @param trackName The name of the track. If null or empty, will attempt to add annotations without a track
     * @param annotations The annotations to add
     */
    public void addAnnotations(SequenceViewerManager manager, int rowIndex, String trackName, List<SequenceAnnotation> annotations, boolean performSideEffectsOnGlue) {
        // An empty track name is treated the same as null, so it never becomes a buffer key.
        if(trackName != null && trackName.isEmpty()) {
            trackName = null;
        }
        // The row is marked for refresh even when the annotations go straight onto the row and
        // never reach the buffer.
        manager.editing.markRowForRefresh(rowIndex);

        if(trackName != null) {
            manager.editing.markRowTracksEdited(rowIndex);
        }

        boolean trackRequired = trackName != null;

        // A row that cannot hold annotation tracks takes the annotations directly, and the warning
        // is raised at the next flush.
        if(trackRequired && !manager.annotations.canHoldAnnotations(rowIndex)) {
            trackRequired = false;
            warningNeeded = true;
        }

        if(trackRequired) {
            BufferKey key = new BufferKey(rowIndex, trackName);
            List<SequenceAnnotation> annotationsToBeInserted = pendingAnnotations.get(key);
            if(annotationsToBeInserted == null) {
                annotationsToBeInserted = new ArrayList<SequenceAnnotation>();
                pendingAnnotations.put(key, annotationsToBeInserted);
            }
            // Lists for the same key are concatenated, so adding the same annotations twice
            // buffers duplicates.
            annotationsToBeInserted.addAll(annotations);
        } else {
            // Untracked annotations are added immediately, not deferred until flush.
            manager.annotations.addAnnotations(rowIndex, annotations, performSideEffectsOnGlue, false);
        }
    }

    /**
     * Add annotations to tracks and then clear the buffer, refreshing affected tracks
     */
    public void flushAnnotations(final SequenceViewerManager manager, boolean doNotShowWarningDialog) {

        for (Map.Entry<BufferKey, List<SequenceAnnotation>> entry : pendingAnnotations.entrySet()) {
            final BufferKey key = entry.getKey();
            String trackName = key.name;

            // Refresh any existing tracks with this name
            if(trackName != null) {
                // Every existing track with this name is refreshed, on any row, before the
                // buffered annotations are applied.
                for (SequenceViewerAnnotationTrack track : AnnotationTrackMenus.findTracksByName(trackName, manager)) {
                    track.refresh(true, ProgressListener.EMPTY, true);
                }
            }

            int i = key.index;
            List<SequenceAnnotation> annotations = entry.getValue();
            SequenceViewerAnnotationTrack track = manager.annotations.getRow(i).findTrack(trackName);
            if(track == null) {
                SequenceTrack newTrack = new SequenceTrack(key.name);
                // A track that does not exist yet is built and handed to the inserter, which may
                // refuse it and warn unless doNotShowWarningDialog is set.
                newTrack.setAnnotations(annotations);
                trackInserter.addTrack(manager, key.index, newTrack, doNotShowWarningDialog);
            } else {
                // This replaces the existing track's annotations with the buffered list rather
                // than appending to them.
                track.setAnnotations(annotations);
                manager.editing.markRowTracksEdited(i);
            }
        }
        // Clearing here lets the buffer be reused for another batch after this flush.
        pendingAnnotations.clear();

        // The inserter finishes only after every new track has been queued, so at most one warning
        // comes from it per flush.
        trackInserter.finish(manager);
        manager.annotations.repaint();

        if(warningNeeded && !doNotShowWarningDialog) {
            if(TestGeneious.isRunningTest()) {
                DebugLog.logWarning(message);
            } else {
                // The dialog is queued on the event thread, so the flush returns before the user
                // dismisses it.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog(message, title, manager.getViewComponent(), Dialogs.DialogIcon.WARNING);
                    }
                });
            }
        }
        manager.controls.updateControls();

        // Reset only after the warning check, so each flush reports the skipped-track rows
        // gathered since the previous flush.
        warningNeeded = false;
    }

}
