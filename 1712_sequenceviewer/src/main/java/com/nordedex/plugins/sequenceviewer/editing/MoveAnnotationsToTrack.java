/*
 * Moves every annotation of one type onto the named track, across the sequence range the
 * annotations component reports. It clears the selection and loads the destination tracks. Then,
 * for each sequence, it gathers matching annotations from the sequence's own annotations (only
 * when a track name is given) and from editable tracks other than the destination, removing each
 * from its source. Each sequence with anything gathered is marked track-edited and queued in an
 * AnnotationBuffer, which is flushed once at the end; apply returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationBuffer;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class MoveAnnotationsToTrack extends EditingAction {
  private final String annotationType;
  private final String trackName;

  private AnnotationBuffer moveWarning = new AnnotationBuffer(
          "Can't move annotations",
          "Annotations couldn't be moved since one or more sequences don't support tracks");

  public MoveAnnotationsToTrack(String annotationType, String trackName) {
    this.annotationType = annotationType;
    this.trackName = trackName;
  }

  @Override
  public String toString() {
    return "Move " + annotationType + " annotations to track " + trackName;
  }

  @Override
  public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {
    manager.selectionManager.clearSelection();

    // Destination tracks are loaded before any annotations are removed from their sources or
    // queued for them.
    if(trackName != null) {
      for(SequenceViewerAnnotationTrack track : AnnotationTrackMenus.findTracksByName(trackName, manager)) {
        track.loadAnnotations(true, ProgressListener.EMPTY, true);
      }
    }

    Interval sequences = manager.annotations.getSequenceRange();

    //loop over all sequences
    for(int sequenceIndex = sequences.getMin(); sequenceIndex < sequences.getMaxExclusive(); sequenceIndex++) {
      List<SequenceAnnotation> toMove = new ArrayList<SequenceAnnotation>();

      // With a null trackName the sequence's own annotations are left where they are and only
      // track annotations are gathered.
      if(trackName != null) {
        for(SequenceAnnotationWrapper wrapper : manager.annotations.getAnnotations(sequenceIndex, false)) {
          if(annotationType.equals(wrapper.getType())) {
            toMove.add(wrapper.getAnnotation(true));
            manager.annotations.removeAnnotation(wrapper);
          }
        }
      }

      AnnotationTrackList trackList = manager.annotations.getTrackList(sequenceIndex);
      if(trackList != null) {
        for(SequenceViewerAnnotationTrack track : trackList.getTracks()) {
          // Annotations already on a track named trackName stay put; with a null trackName the
          // equals test is always false, so every editable track is a source.
          if(track.isEditable() && !track.getTrack().getName().equals(trackName)) {
            for(SequenceAnnotationWrapper wrapper : track.getAnnotations()) {
              if(annotationType.equals(wrapper.getType())) {
                toMove.add(wrapper.getAnnotation(true));
                manager.annotations.removeAnnotation(wrapper);
              }
            }
          }
        }
      }

      // A sequence with nothing to move is neither marked edited nor queued.
      if(!toMove.isEmpty()) {
        manager.editing.markTrackEditedAt(sequenceIndex);
        moveWarning.addAnnotations(manager, sequenceIndex, trackName, toMove, !undoing);
      }
    }

    // A single flush after the loop delivers the moves for all sequences together.
    moveWarning.flushAnnotations(manager, undoing);

    return null;
  }
}
