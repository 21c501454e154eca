/*
 * Adds lists of annotations, and optionally whole sequence tracks, to many sequences in one edit.
 * Entry a of each list belongs to sequence index a - 1, and annotations are added before generator
 * tracks and supplied tracks are handled. New tracks are collected in trackAnnotator and warnings
 * in trackWarning during the loop. Both are then flushed once after it, before the tracks are
 * updated.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.TrackAnnotationApplier;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.TrackWarning;

/** Adds multiple annotations to multiple sequences */
public class MultipleAnnotate extends EditOperation
{
    private List<List<SequenceAnnotation>> annotations;
    private List<List<SequenceTrack>> tracks;
    /**
     * Collects tracks during the loop; they are only added to the viewer by applyAll after every
     * sequence has been processed.
     */
    private TrackAnnotationApplier trackAnnotator = new TrackAnnotationApplier();

    /**
     * Gathers track names that already exist on a sequence, and their annotations, and shows a
     * single warning after the loop.
     */
    private TrackWarning trackWarning = new TrackWarning("Can't add annotations to tracks", "Annotations couldn't be added to tracks since one or more sequences don't support tracks");

    private final String annotationGenerator;

    /**
     * When true, the generator track is given the annotations just added. When false, it is
     * rebuilt without them and its cached entries are evicted.
     */
    private boolean keepExisting;

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotations, List<List<SequenceTrack>> tracks)
    {
        this(annotations, tracks, null, false);
    }

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotations, List<List<SequenceTrack>> tracks, String annotationGenerator, boolean keepExisting)
    {
        this.annotations = annotations;
        this.tracks = tracks;
        this.annotationGenerator = annotationGenerator;
        this.keepExisting = keepExisting;
    }

    public List<List<SequenceAnnotation>> getAnnotations()
    {
        return annotations;
    }

    public List<List<SequenceTrack>> getTracks()
    {
        return tracks;
    }

    public String toString()
    {
        return "MultipleAnnotate " + annotations.size();
    }

    public String getAnnotationGenerator()
    {
        return annotationGenerator;
    }

    public EditOperation apply(SequenceViewer context, boolean unused, boolean isInitialOperation)
    {
        String trackName = getAnnotationGenerator();
        // The loop runs to getSequenceCount() inclusive with index a - 1, so annotations and
        // tracks need getSequenceCount() + 1 entries. Entry 0 goes to sequence index -1.
        for(int a = 0; a <= context.getSequenceCount(); a++)
        {
            List<SequenceAnnotation> sa = annotations.get(a);
            int sequenceIndex = a - 1;

            if(!sa.isEmpty())
            {
                // An empty list skips both the add and the refresh. The third argument is true
                // only when this is not the initial operation.
                context.annotationGroup.addAnnotations(sequenceIndex, sa, !isInitialOperation, true);
                context.editActions.refreshSequence(sequenceIndex);
            }

            if(trackName != null)
            {
                // With keepExisting, the set copied from this sequence's new annotations is handed
                // to the generator track.
                if(keepExisting)
                    context.annotationGroup.addTrackAnnotations(sequenceIndex, trackName, false, new HashSet<SequenceAnnotation>(sa));
                else
                {
                    // Without keepExisting, the track is set up with no annotation set, shown, and
                    // its annotation and track caches are cleared by name so they are rebuilt from
                    // the new content.
                    context.annotationGroup.addTrackAnnotations(sequenceIndex, trackName, false, null);
                    context.trackView.showTrack(trackName, false);
                    context.state.annotationCache.removeByName(trackName);
                    context.state.trackCache.removeByName(trackName);
                }
                context.editActions.refreshSequence(sequenceIndex);
            }

            // A null tracks list means no tracks are added for any sequence.
            List<SequenceTrack> trackList = tracks != null ? tracks.get(a) : Collections.<SequenceTrack>emptyList();
            for(SequenceTrack t : trackList)
            {
                // A track whose name already exists in the sequence's group is not added again.
                // Its annotations go to the warning instead, read with an empty progress listener.
                if(context.annotationGroup.getGroupAt(sequenceIndex).findTrackByName(t.getName()) == null)
                    trackAnnotator.apply(context, sequenceIndex, t, isInitialOperation);
                else
                    trackWarning.apply(context, sequenceIndex, t.getName(), t.getSequenceAnnotations(
                            ProgressListener.EMPTY),
                            !isInitialOperation);
            }
        }
        // Queued tracks are applied and the warning is shown only once, after every sequence, then
        // tracks are updated.
        trackAnnotator.applyAll(context);
        trackWarning.show(context, isInitialOperation);
        context.annotationGroup.updateTracks();
        return null;
    }

    @Override
    public boolean requiresRestrictionSites(SequenceViewer context)
    {
        // Comparing from the literal makes a null generator give false rather than throw.
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator"
                .equals(annotationGenerator);
    }
}
