package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SequenceViewerAnnotationTextLayouter {

    public static final int DEFAULT_ROW_LIMIT = 16;
    protected static final int COMPACT_ROW_LIMIT = 15;
    protected final int maxAnnotations = 500;

    /**
     * Lay out the given annotations
     *
     * @param viewerStartY The y position in the viewer at the top of the annotation area
     * @param viewerEndY The y position in the viewer at the bottom of the annotation area
     * @param renderContext information about the state of the viewer
     *
     * @param annotations the annotations to layout
     */
    public void layout(int viewerStartY, int viewerEndY, SequenceCanvasAnnotationRenderer.AnnotationRenderContext renderContext, List<AnnotationStyle> annotations) {
        // put up and down ones in different lists and lay them out separately
        List<AnnotationStyle> upAnnotations = new ArrayList<AnnotationStyle>();
        List<AnnotationStyle> downAnnotations = new ArrayList<AnnotationStyle>();
        for (AnnotationStyle annotation : annotations) {
            if (annotation.isAbove()) {
                upAnnotations.add(annotation);
            } else {
                downAnnotations.add(annotation);
            }
        }

        // Annotations are laid out in two groups if any sit above, or if the position is locked to
        // mode 2. Otherwise they are all laid out together as BOTH.
        if(upAnnotations.size() > 0 || (renderContext.settings.isPositionLocked() && renderContext.settings.getAnnotationPosition() == 2) ) {

            sortAnnotations(upAnnotations);
            sortAnnotations(downAnnotations);

            layoutWithPositions(viewerStartY, viewerEndY, renderContext, upAnnotations, AllowedAnnotationPositions.ABOVE);
            layoutWithPositions(viewerStartY, viewerEndY, renderContext, downAnnotations, AllowedAnnotationPositions.BELOW);
        } else {// all down (sort the whole lot together);
            new ArrayList<AnnotationStyle>(annotations);

            sortAnnotations(annotations);

            layoutWithPositions(viewerStartY, viewerEndY, renderContext, annotations, AllowedAnnotationPositions.BOTH);
        }
    }

    /**
     * The order is: less frequent types first, then type name, then longer bounds first, then
     * earlier start, then higher priority. Counts are filled in before sorting, so every lookup in
     * the comparator finds its type.
     */
    private static void sortAnnotations(List<AnnotationStyle> annotations) {
        Map<String, Integer> typeToCount = new HashMap<String, Integer>();
        for (AnnotationStyle a : annotations) {
            String type = a.getType();
            Integer count = typeToCount.get(type);
            if (count == null) {
                count = 0;
            }
            count++;
            typeToCount.put(type, count);
        }


        GeneralUtilities.sort(annotations, new Comparator<AnnotationStyle>() {
            public int compare(AnnotationStyle o1, AnnotationStyle o2) {
                int count1 = typeToCount.get(o1.getType());
                int count2 = typeToCount.get(o2.getType());

                if (count1 != count2) {
                    // For example, a type with 3 annotations sorts before a type with 40.
                    return count1 - count2; // sort uncommon ones first.
                }
                int comp = (o1.getType().compareTo(o2.getType()));
                if (comp != 0) {
                    return comp;
                }
                comp = o2.getBounds().getLength() - o1.getBounds().getLength();
                if (comp != 0) {
                    return comp;
                }
                comp = o1.getBounds().start - o2.getBounds().start;
                if (comp != 0) {
                    return comp;
                }
                return o2.getPriority() - o1.getPriority();
            }
        });
    }


    /**
     *
     * You should generally not call this, if you just want an annotation rendered call {@link #layout(int, int, SequenceCanvasAnnotationRenderer.AnnotationRenderContext, java.util.List)}
     *
     * @param viewerStartY The y position in the viewer at the top of the annotation area
     * @param viewerEndY The y position in the viewer at the bottom of the annotation area
     * @param renderContext information about the state of the viewer
     * @param annotations the annotations to layout
     * @param positions The positions to draw annotations in
     */
    abstract public void layoutWithPositions(int viewerStartY, int viewerEndY, SequenceCanvasAnnotationRenderer.AnnotationRenderContext renderContext, List<AnnotationStyle> annotations, AllowedAnnotationPositions positions);

    enum AllowedAnnotationPositions { ABOVE, BELOW, BOTH }

    /**
     * @param useCustomRowLimit True if {@code rowCount} is an accurate limit the number of annotations this {@link SequenceViewerAnnotationTextLayouter}
     *                          can accept, if {@code false}, {@code rowCount} is ignored.
     * @param rowCount The maximum number of rows allowed
     */
    protected List<AnnotationStyle> limitAnnotations(List<AnnotationStyle> annotations, boolean useCustomRowLimit, int rowCount) {
        // Without a custom limit, the cap is maxAnnotations (500).
        int size = maxAnnotations;
        if (useCustomRowLimit) {
            size = rowCount;
        }
        if(annotations.size() > size) { // too many annotations to show
            // try truncating the types if that is the problem
            if (useCustomRowLimit) {
                annotations = truncateList(annotations, size);
            } else {
                // The list is already sorted, so cutting here keeps uncommon types and longer
                // annotations.
                annotations = annotations.subList(0, size); // keep the first ones in sorted order
            }
        }
        return annotations;
    }

    private List<AnnotationStyle> truncateList(List<AnnotationStyle> annotations, int allowedSize) {

        if(annotations.size() <= allowedSize) {
            return annotations;
        }

        {
            // Restriction sites are grouped only when they alone exceed the allowed size.
            long restrictionSiteCount = annotations.stream().filter(annotation -> isRestrictionSite(annotation.getType())).count();
            if(restrictionSiteCount > allowedSize) {
                // There are too many restriction sites to show, so aggregate the restriction site names by enzyme family name
                Map<String, Integer> typeToCount = new LinkedHashMap<>();  // Use LinkedHashMap so that we keep sorted order
                List<AnnotationStyle> ret = new ArrayList<>();
                for (AnnotationStyle a : annotations) {
                    if(isRestrictionSite(a.getType())) {
                        // The group key is the name up to its last space, or the whole name if it
                        // has no space.
                        int firstSpace = a.getName().lastIndexOf(' ');
                        String name = firstSpace < 0 ? a.getName() : a.getName().substring(0, firstSpace);
                        typeToCount.put(name, (typeToCount.computeIfAbsent(name, key -> 0)) + 1);
                    }
                }
                for (AnnotationStyle a : annotations) {
                    if(!isRestrictionSite(a.getType())) {
                        ret.add(a);
                    } else {
                        int firstSpace = a.getName().lastIndexOf(' ');
                        String name = firstSpace < 0 ? a.getName() : a.getName().substring(0, firstSpace);
                        // Sites whose group key is shared with other sites are left out entirely.
                        if(typeToCount.get(name) == 1) { // only include a restriction site name if there's just one of that enzyme
                            ret.add(a);
                        }
                    }
                }
                if(ret.size() <= allowedSize) {
                    return ret;
                }
                annotations = ret;
            }
        }

        // cut at the last type boundary that fits

        String currentType = "";
        // The list is cut where the last type starts within the first allowedSize+1 entries, so a
        // type is never partly shown. For example, with types AAABB and an allowed size of 3,
        // showTo is 3 and AAA is kept. If every entry has one type, the result is empty.
        int showTo = 0;
        for(int i=0; i<=allowedSize; i++) {
            String type = annotations.get(i).getType();
            if(!type.equals(currentType)) { // new type
                showTo = i;
                currentType = type;
            }
        }
        return annotations.subList(0, showTo);
    }

    private boolean isRestrictionSite(String a) {
        return a.equals("restriction site") || a.equals("potential restriction site");
    }
}
