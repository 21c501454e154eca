/*
 * Records the annotation tracks added to sequences during one editing action, and later loads the
 * ones that still need loading, inside a progress-reporting runner. addTrack puts each track into
 * its sequence's track list, renaming or rejecting a duplicate name, and remembers it for finish.
 * On the first finish, a failed or cancelled load is answered by calling load(false, ...) on each
 * pending track. On later finish calls, the load is repeated only if the first one succeeded, and
 * any cancel or failure throws. The finished and loadSucceeded fields carry over between cycles,
 * so the same loader instance must see the addTrack calls and then finish each time.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorHandling;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Assists workflows where annotation tracks are added and progressively updated as many other complex actions
 * happen within the same editing action.
 * @see SequenceViewerAnnotationTrack#SequenceViewerAnnotationTrack(SequenceViewerManager, SequenceTrack, int, int, boolean)
 */
@SuppressWarnings("unchecked")
public class AnnotationTrackLoader {
    private boolean finished = false;
    private boolean loadSucceeded = false;
    private List<SequenceViewerAnnotationTrack> annotationTracks = new ArrayList<SequenceViewerAnnotationTrack>();

    public void addTrack(SequenceViewerManager context, int sequenceIndex, SequenceTrack track, boolean isUndoing) {
        // Adds made while undoing are only accepted once finish has run at least once; finished is
        // never reset afterwards.
        if(isUndoing && !finished) {
            throw new IllegalStateException("isUndoing="+isUndoing+" finishedOnce="+finished+". " +
                    "Probable bug is that finished wasn't called at the end of the apply method for the" +
                    " editing action.");
        }
        // Creates the sequence's track list if it has none yet, so the duplicate check below
        // always has a list to search.
        AnnotationTrackList trackList = context.annotations.getOrCreateTracks(sequenceIndex);
        if(trackList.findTrack(track.getName()) != null) {
            String message = "Cannot add track '"+track.getName()+"'. Already exists on this sequence.";
            DebugLog.e(message);
            // In lenient mode the duplicate is renamed to the first free numbered name starting at
            // 2: if "Variants" and "Variants 2" exist, the track becomes "Variants 3"; otherwise
            // the add is rejected.
            if(ErrorHandling.isLenient()) {
                // Give the track a unique name by appending the first free number
                int i = 2;
                String nameBase = track.getName();
                while(trackList.findTrack(nameBase+" "+i) != null) {
                    i++;
                }
                track.setName(nameBase + " "+i);
            }
            else {
                throw new IllegalArgumentException(message);
            }
        }

        // The size is read before the add on the next line, so the value passed is the number of
        // tracks already on the sequence.
        SequenceViewerAnnotationTrack annotationTrack = new SequenceViewerAnnotationTrack(context, track, sequenceIndex,
                trackList.getTracks().size(), true);
        trackList.addTrack(annotationTrack);
        context.editing.refreshEditing(sequenceIndex);

        // Remembered so that finish can decide whether this track needs loading.
        annotationTracks.add(annotationTrack);
        context.annotations.refreshSequence(sequenceIndex);
    }

    public void finish(final SequenceViewerManager context) {
        // Only tracks reporting needsLoad are loaded; when none do, finish just clears the list
        // and sets finished.
        List<SequenceViewerAnnotationTrack> tracksToLoad = new ArrayList<SequenceViewerAnnotationTrack>();
        for (SequenceViewerAnnotationTrack annotationTrack : annotationTracks) {
            if(annotationTrack.needsLoad()) {
                tracksToLoad.add(annotationTrack);
            }
        }
        if(tracksToLoad.size() > 0) {
            // First finish: the result is stored in loadSucceeded and decides what later finish
            // calls do.
            if(!finished) {
                RunnableWithProgress<Boolean> loader = new RunnableWithProgress<Boolean>() {
                    public Boolean loadTracks(ProgressListener progressListener) {
                        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, tracksToLoad.size());
                        for (SequenceViewerAnnotationTrack annotationTrack : tracksToLoad) {
                            // Cancel is checked before each track; returning false leaves the
                            // remaining tracks unloaded.
                            if(compositeProgressListener.isCanceled()) {
                                return false;
                            }
                            // Advances the composite listener, which was split into one part per
                            // track to load.
                            compositeProgressListener.beginSubtask();
                            annotationTrack.load(true, progressListener, false);
                            // Stops at the first track that reports it was not loaded, so the
                            // whole run counts as failed.
                            if(!annotationTrack.wasLoaded()) {
                                return false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public Boolean run(ProgressListener progressListener) {
                        return loadTracks(progressListener);
                    }
                };


                loadSucceeded = context.sequenceLoader.runWithProgress("Loading annotation track", true, true, loader);
                if(!loadSucceeded) {
                    // After a failure or cancel, every pending track gets load(false, EMPTY,
                    // false), including any that loaded before the failure.
                    for (SequenceViewerAnnotationTrack annotationTrack : tracksToLoad) {
                        annotationTrack.load(false, ProgressListener.EMPTY, false);
                    }
                }
            }
            else {
                // On later cycles the load is repeated only if the first one succeeded; after a
                // failed first load nothing is loaded again.
                if(loadSucceeded) {
                    RunnableWithProgress<Boolean> loader = new RunnableWithProgress<Boolean>() {
                        public Boolean loadTracks(ProgressListener progressListener) {
                            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, tracksToLoad.size());
                            for (SequenceViewerAnnotationTrack annotationTrack : tracksToLoad) {
                                if(compositeProgressListener.isCanceled()) {
                                    // In this repeat pass a cancel or failed track is not
                                    // expected, so it throws instead of returning false.
                                    throw new IllegalStateException();
                                }
                                compositeProgressListener.beginSubtask();
                                annotationTrack.load(true, progressListener, true);
                                if(!annotationTrack.wasLoaded()) {
                                    throw new IllegalStateException();
                                }
                            }
                            return true;
                        }

                        @Override
                        public Boolean run(ProgressListener progressListener) {
                            return loadTracks(progressListener);
                        }
                    };

                    boolean loaded = context.sequenceLoader.runWithProgress("Loading annotation track", false, true, loader);
                    if(!loaded) {
                        throw new IllegalStateException();
                    }
                }


            }
        }

        // Drops this cycle's tracks so the next round of addTrack calls starts from an empty list.
        annotationTracks.clear();

        for (SequenceViewerAnnotationTrack annotationTrack : annotationTracks) {
            context.editing.refreshEditing(annotationTrack.getSequenceIndex());
        }
        // Set after the first finish and never cleared, so every later finish takes the repeat
        // branch.
        this.finished = true;
    }
}
