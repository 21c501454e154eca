/*
 * Removes annotations of type owner.annotationType from a sequence and from those of its tracks
 * that are visible in the viewer. Immutable sequences are returned as withTrimLengths(0, 0) when
 * owner.trim is set, and unchanged otherwise. A first pass only detects matches, so an unaffected
 * sequence comes back as itself. Otherwise an editable copy receives the kept annotations and
 * filtered tracks.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jebl.util.ProgressListener;

class AnnotationTypeRemover extends SequenceDocument.Transformer {
    final SequenceViewerEditing$2 owner;

    AnnotationTypeRemover(SequenceViewerEditing$2 outer) {
        super();
        owner = outer;
    }

    public SequenceDocument transformSequence(SequenceDocument s)
        throws DocumentOperationException
    {
        if(s instanceof ImmutableSequence)
        {
            ImmutableSequence is = (ImmutableSequence)s;
            if(owner.trim)
                return is.withTrimLengths(0, 0);
            else
                return is;
        }
        boolean removedAnnotation = false;
        List keptAnnotations = new ArrayList();
        for(Iterator iterator = s.getSequenceAnnotations().iterator(); iterator.hasNext();)
        {
            SequenceAnnotation sa = (SequenceAnnotation)iterator.next();
            // Type matching on the sequence's own annotations ignores case, so a type of "cds"
            // also removes "CDS" annotations.
            if(owner.annotationType.equalsIgnoreCase(sa.getType()))
                removedAnnotation = true;
            else
                keptAnnotations.add(sa);
        }

        boolean removedTrackAnnotation = false;
        // When there is no track manager, only the sequence's own annotations are considered.
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(s);
        if(manager != null)
        {
            for(Iterator trackIterator = manager.getTracks().iterator(); trackIterator.hasNext();)
            {
                SequenceTrack track = (SequenceTrack)trackIterator.next();
                // Hidden tracks and tracks holding none of the type are skipped; one visible track
                // with a match is enough, so the loop stops there.
                if(!AnnotationTrackMenus.isTrackVisible(track.getName(), owner.editing.manager) || track.getSequenceAnnotationTypeCount(owner.annotationType) <= 0)
                    continue;
                removedTrackAnnotation = true;
                break;
            }

        }
        // Example: removing "exon" from a sequence holding only "CDS" and "gene" annotations, with
        // no matching visible track, returns s itself.
        if(!removedAnnotation && !removedTrackAnnotation)
            return s;
        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(s);
        // If only tracks matched, keptAnnotations holds every original annotation, so this line
        // leaves the sequence's own annotations as they were.
        copy.setAnnotations(keptAnnotations);
        SequenceTrack.Manager copyManager = SequenceTrack.getTrackManager(copy);
        if(copyManager != null)
        {
            for(Iterator copyTrackIterator = copyManager.getTracks().iterator(); copyTrackIterator.hasNext();)
            {
                SequenceTrack copyTrack = (SequenceTrack)copyTrackIterator.next();
                if(!AnnotationTrackMenus.isTrackVisible(copyTrack.getName(), owner.editing.manager) || copyTrack.getSequenceAnnotationTypeCount(owner.annotationType) <= 0)
                    continue;
                List keptTrackAnnotations = new ArrayList();
                Iterator annotationIterator = copyTrack.getSequenceAnnotations(ProgressListener.EMPTY).iterator();
                do
                {
                    if(!annotationIterator.hasNext())
                        break;
                    SequenceAnnotation trackAnnotation = (SequenceAnnotation)annotationIterator.next();
                    // Matching here is case-sensitive.
                    if(!owner.annotationType.equals(trackAnnotation.getType()))
                        keptTrackAnnotations.add(trackAnnotation);
                } while(true);
                // A track whose annotations were all of the removed type is dropped from the copy
                // instead of being left empty.
                if(keptTrackAnnotations.isEmpty())
                    copyManager.removeTrack(copyTrack);
                else
                    copyTrack.setAnnotations(keptTrackAnnotations);
            }

        }
        return copy;
    }
}
