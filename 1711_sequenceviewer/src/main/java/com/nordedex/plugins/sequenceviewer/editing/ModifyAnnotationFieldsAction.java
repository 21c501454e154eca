/*
 * Applies one batch of edits to each given annotation. New qualifiers are grouped by name and
 * replace existing qualifiers of that name in place. Names in deleteNames are dropped, and the
 * remaining new qualifiers are appended. Name, type and track can also change. An annotation whose
 * track changes is removed and passed to the warning message with the new track name; every other
 * annotation is written back at its handle. The warning is shown and track views are updated once,
 * after all annotations.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationHandle;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.images.WarningMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyAnnotationFieldsAction extends EditAction
{
    private final List<AnnotationHandle> annotations;
    private final List<SequenceAnnotationQualifier> qualifiers;
    private final Set<String> deleteNames;
    private final String newName;
    private final String newType;
    private final String newTrackName;

    private final WarningMessage warning = new WarningMessage("Can't move to track", "Annotations couldn't be moved to a different track since one or more sequences don't support tracks");

    public ModifyAnnotationFieldsAction(List<AnnotationHandle> annotations, List<SequenceAnnotationQualifier> qualifiers, Set<String> deleteNames, String newName, String newType, String newTrackName)
    {
        this.annotations = annotations;
        this.qualifiers = qualifiers;
        this.deleteNames = deleteNames;
        this.newName = newName;
        this.newType = newType;
        this.newTrackName = newTrackName;
    }

    @Override
    public String toString()
    {
        return "EditingActionModifyAnnotationFields: " + "#annotations" + annotations.size() + " delete:" + deleteNames + " add: " + qualifiers;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean undo, boolean autoDone)
    {
        // Groups new qualifiers by name in first-seen order, with each name mapping to all new
        // qualifiers that carry it; e.g. two "note" qualifiers become one entry holding both.
        Map<String, List<SequenceAnnotationQualifier>> add = new LinkedHashMap<String, List<SequenceAnnotationQualifier>>();

        for(SequenceAnnotationQualifier qualifier : qualifiers)
        {
            List<SequenceAnnotationQualifier> list = add.computeIfAbsent(qualifier.getName(), k -> new ArrayList<>());
            list.add(qualifier);
        }

        for(AnnotationHandle handle : annotations)
        {
            SequenceAnnotationWrapper wrapper = context.annotations.getWrapper(handle);
            SequenceAnnotation annotation = wrapper.getAnnotation(true);

            List<SequenceAnnotationQualifier> list = new ArrayList<SequenceAnnotationQualifier>();
            // deleteNames is copied for each annotation because replaced names are added to this
            // set below; sharing one set would carry one annotation's replacements over to the
            // next.
            Set<String> delete = new LinkedHashSet<String>();
            delete.addAll(deleteNames);

            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers())
            {
                List<SequenceAnnotationQualifier> replace = add.get(qualifier.getName());

                // A qualifier is kept only when its name is neither deleted nor being replaced. A
                // name that is both in deleteNames and among the new qualifiers is still replaced,
                // not deleted.
                if(!delete.contains(qualifier.getName()) && replace == null)
                {
                    list.add(qualifier);
                }

                // Replacements take the place of the existing qualifier, and adding its name to
                // delete stops the append loop below from adding the same new qualifiers again.
                if(replace != null)
                {
                    for(SequenceAnnotationQualifier toReplace : replace)
                    {
                        list.add(AnnotationPropertySource.resolveQualifier(context, toReplace, annotation, handle.getRow()));
                    }
                    delete.add(qualifier.getName());
                }
            }

            // New qualifiers whose name matched no existing qualifier are appended at the end,
            // unless their name is in deleteNames, in which case they are not added at all.
            for(List<SequenceAnnotationQualifier> sequenceAnnotationQualifiers : add.values())
            {
                for(SequenceAnnotationQualifier addAnnotationQualifier : sequenceAnnotationQualifiers)
                {
                    if(!delete.contains(addAnnotationQualifier.getName()))
                    {
                        list.add(AnnotationPropertySource.resolveQualifier(context, addAnnotationQualifier, annotation, handle.getRow()));
                    }
                }
            }

            annotation.setQualifiers(list);

            if(newName != null)
            {
                annotation.setName(newName);
                AnnotationPropertySource.resolveName(context, annotation, handle.getRow());
            }
            if(newType != null)
            {
                annotation.setType(newType);
            }

            String trackToAddTo = null;
            if(newTrackName != null)
            {
                // A null name for the annotation's current track counts as an empty string, so a
                // newTrackName of "" leaves such annotations where they are.
                String trackName = context.trackInfo.getTrackName(handle.getRow(), handle.getTrackIndex());
                if(trackName == null)
                {
                    trackName = "";
                }
                if(!newTrackName.equals(trackName))
                {
                    trackToAddTo = newTrackName;
                }
            }

            // Without a move, replaceAnnotation writes the edited annotation back at its handle;
            // with a move, the wrapper is removed first and the annotation goes to the warning
            // message.
            if(trackToAddTo != null)
            {
                context.annotations.removeAnnotation(wrapper);
                warning.add(context, handle.getRow(), trackToAddTo, Collections.singletonList(annotation), !autoDone);
            }
            else
            {
                context.annotations.replaceAnnotation(handle, annotation, false);
            }
        }

        warning.show(context, autoDone);
        context.annotations.updateTrackViews();

        return null;
    }

    @Override
    public boolean canCoalesceWith(SequenceViewerContext context)
    {
        return false;
    }
}
