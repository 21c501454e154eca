/*
 * Splits annotations by strand, sorts each group so rarer names come first, and hands the groups
 * to the abstract layoutInPositions with the side their labels may use. Subclasses do the actual
 * placement. They can use trimToLabelLimit to cut a sorted list without splitting a run of
 * same-named annotations.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class produces a layout for the text labels of annotations in the sequence canvas.
 */
public abstract class SequenceViewerAnnotationTextLayouter {
    public static final int DEFAULT_MAX_LABELS = 16;

    /**
     * Tells layoutInPositions which side of the sequence labels may occupy.
     */
    enum AllowedAnnotationPositions {
        ABOVE,
        BELOW,
        BOTH;
    }

    /**
     * Lays out the labels of the given annotations. Reverse annotations are placed above and the others below
     * when needed, otherwise all annotations may be placed in both positions.
     * @param allAnnotations the collection of all annotations to be rendered with labels
     */
    public void layoutAnnotations(int currentLine, int linesOfAnnotation, SequenceCanvasAnnotationRenderer.RenderContext renderContext, List<LayoutAnnotation> allAnnotations) {
        List<LayoutAnnotation> reverseStrandAnnotations = new ArrayList<LayoutAnnotation>();
        List<LayoutAnnotation> forwardStrandAnnotations = new ArrayList<LayoutAnnotation>();
        for (LayoutAnnotation annotation : allAnnotations) {
            if (annotation.isReverse()) {
                reverseStrandAnnotations.add(annotation);
            } else {
                forwardStrandAnnotations.add(annotation);
            }
        }
        //layout both if needed
        if (reverseStrandAnnotations.size() > 0 ||
                (renderContext.viewer.isLabelsEnabled() && renderContext.viewer.getLabelMode() == 2)) {
            // Two-sided layout is used whenever any reverse annotation exists, or when labels are
            // enabled with label mode 2. Reverse labels then go above and forward labels below.
            sortAnnotations(reverseStrandAnnotations);
            sortAnnotations(forwardStrandAnnotations);
            layoutInPositions(currentLine, linesOfAnnotation, renderContext, reverseStrandAnnotations, SequenceViewerAnnotationTextLayouter.AllowedAnnotationPositions.ABOVE);
            layoutInPositions(currentLine, linesOfAnnotation, renderContext, forwardStrandAnnotations, SequenceViewerAnnotationTextLayouter.AllowedAnnotationPositions.BELOW);
        } else {
	        List<LayoutAnnotation> allAnnotationsCopy = new ArrayList<LayoutAnnotation>(allAnnotations);
            // Here the caller's own list is sorted in place, so its order changes for the caller
            // too.
            sortAnnotations(allAnnotations);
            layoutInPositions(currentLine, linesOfAnnotation, renderContext, allAnnotations, SequenceViewerAnnotationTextLayouter.AllowedAnnotationPositions.BOTH);
        }
    }

    /**
     * Sorts in place by how often the name occurs (fewest first), then name, then longer span
     * first, then smaller span end, then higher index first. For example, names A, A, B order as
     * B, A, A because B occurs once.
     */
    private static void sortAnnotations(List<LayoutAnnotation> allAnnotations) {
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        for (LayoutAnnotation annotation : allAnnotations) {
            String name = annotation.getName();
            Integer count = counts.get(name);
            if (count == null) {
                count = 0;
            }
            counts.put(name, count + 1);
        }
        GeneralUtilities.sort(allAnnotations, new Comparator<LayoutAnnotation>() {
            @Override
            public int compare(LayoutAnnotation a1, LayoutAnnotation a2) {
                // The counts come from this same list, so every lookup finds a value.
                int count1 = counts.get(a1.getName());
                int count2 = counts.get(a2.getName());
                if (count1 != count2) {
                    return count1 - count2;
                }
                int stringCompare = a1.getName().compareTo(a2.getName());
                if (stringCompare != 0) {
                    return stringCompare;
                }

                int lengthCompare = a2.getSpan().getLength() - a1.getSpan().getLength();
                if (lengthCompare != 0) {
                    return lengthCompare;
                }
                int intervalCompare = a1.getSpan().end - a2.getSpan().end;
                if (intervalCompare != 0) {
                    return intervalCompare;
                }
                return a2.getIndex() - a1.getIndex();
            }
        });
    }

    /**
     * A list that fits is returned as the same instance. Otherwise the result is a subList view
     * that ends at the start of the last name run beginning within indices 0 to labelLimit. For
     * example, with limit 3 and names A, A, B, B, C, runs start at 0 and 2, giving [A, A]. If the
     * first labelLimit+1 entries all share one name, the result is empty.
     */
    protected List<LayoutAnnotation> trimToLabelLimit(List<LayoutAnnotation> annotations, int labelLimit) {
        if (annotations.size() <= labelLimit) {
            return annotations;
        }
        int trimPosition = 0;
        String previousName = "";
        // Reading index labelLimit is in range because size exceeds labelLimit at this point.
        for (int i = 0; i <= labelLimit; i++) {
            String currentName = annotations.get(i).getName();
            if (!currentName.equals(previousName)) {
                trimPosition = i;
                previousName = currentName;
            }
        }
        return annotations.subList(0, trimPosition);
    }

    /**
     * Receives annotations already sorted by sortAnnotations, together with the side their labels
     * may use.
     */
    public abstract void layoutInPositions(int currentLine, int linesOfAnnotations, SequenceCanvasAnnotationRenderer.RenderContext renderContext, List<LayoutAnnotation> annotations, AllowedAnnotationPositions allowedPositions);

}
