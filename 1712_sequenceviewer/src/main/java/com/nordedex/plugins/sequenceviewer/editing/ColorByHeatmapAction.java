/*
 * Responds to the "Color by / Heatmap" menu item for one track name. A hidden track is first made
 * visible, after confirmEdit approves the change. The action then collects the qualifier names of
 * all the track's annotations with progress shown, and hands them to
 * AnnotationTrackMenus.scheduleColorByDialog.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

final class ColorByHeatmapAction extends GeneiousAction {
    final SequenceViewerManager manager;
    final String trackId;

    ColorByHeatmapAction(String name, String trackId, SequenceViewerManager manager) {
        super(name);
        this.trackId = trackId;
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A hidden track needs confirmEdit's approval and a visibility edit before it can be
        // colored; refusal ends the action.
        if (!AnnotationTrackMenus.isTrackVisible(trackId, manager)) {
            boolean approved = AnnotationTrackList.confirmEdit(trackId, manager, false);
            if (!approved) {
                return;
            }
            SetTrackVisibilityAction visibilityAction = new SetTrackVisibilityAction(trackId, true);
            manager.editing.submit(visibilityAction);
        }
        List<SequenceViewerAnnotationTrack> tracks = AnnotationTrackMenus.findTracksByName(trackId, manager);
        QualifierNameCollector collector = new QualifierNameCollector(this, tracks);
        Set<String> qualfierNames = manager.sequenceLoader.runWithProgress("Loading Fields for all annotations", true, false, collector);
        // A null result from runWithProgress ends the action without opening the dialog.
        if (qualfierNames == null) {
            return;
        }
        AnnotationTrackMenus.scheduleColorByDialog(trackId, qualfierNames, manager);
    }
}
