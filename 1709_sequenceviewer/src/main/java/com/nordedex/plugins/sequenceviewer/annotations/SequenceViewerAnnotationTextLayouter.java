package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An interface for a class that can layout text for a sequnce viewer.
 */
public abstract class SequenceViewerAnnotationTextLayouter {
    public static final int MAX_ROWS = 16;

    protected static final int DEFAULT_ROW_SPACING = 15;

    /**
     * We currently only support showing up to 500 annotations
     */
    protected final int maxLayoutCount = 500;

    protected List<LayoutAnnotation> limitAnnotations(List<LayoutAnnotation> annotations, boolean showingRestrictionSites, int maxLayoutCount) {
        // The caller's limit is used only when restriction sites are shown; otherwise the fixed
        // 500 applies, and the list is simply cut to its first 500 entries.
        int max = showingRestrictionSites ? maxLayoutCount : this.maxLayoutCount; //up to 500 if not showing restriction sites
        if(annotations.size() > max) {
            if(showingRestrictionSites) {
                annotations = trimRestrictionSites(annotations, max);
            } else {
                annotations = annotations.subList(0, max);
            }
        }
        return annotations;
    }

    enum AllowedAnnotationPositions {
        ABOVE,BELOW,BOTH
    }

    public void layoutAnnotations(int y, int additionalTextLines, SequenceCanvasAnnotationRenderer.PaintContext paintObject, List<LayoutAnnotation> layoutAnnotations) {
        List<LayoutAnnotation> layoutAnnotationsAbove = new ArrayList<LayoutAnnotation>();
        List<LayoutAnnotation> layoutAnnotationsBelow = new ArrayList<LayoutAnnotation>();
        for(LayoutAnnotation lA : layoutAnnotations) {
            if(lA.isAbove()) {
                layoutAnnotationsAbove.add(lA);
            } else {
                layoutAnnotationsBelow.add(lA);
            }
        }
        // Above and below are laid out separately when any annotation is above, or when strand
        // layout mode 2 is on; otherwise everything goes in one pass that may use both sides.
        if(layoutAnnotationsAbove.size() > 0 || (paintObject.settings.isStrandLayoutEnabled() && paintObject.settings.getStrandLayout() == 2)) { //lay out above and below separately
            separateByType(layoutAnnotationsAbove);
            separateByType(layoutAnnotationsBelow);
            layoutAnnotationsAt(y, additionalTextLines, paintObject, layoutAnnotationsAbove, AllowedAnnotationPositions.ABOVE);
            layoutAnnotationsAt(y, additionalTextLines, paintObject, layoutAnnotationsBelow, AllowedAnnotationPositions.BELOW);
        }
        else {
            List<LayoutAnnotation> sortedByPriority = new ArrayList<LayoutAnnotation>(layoutAnnotations);
            // Sorts the passed list in place, so callers see the reordered list.
            separateByType(layoutAnnotations);
            layoutAnnotationsAt(y, additionalTextLines, paintObject, layoutAnnotations, AllowedAnnotationPositions.BOTH);
        }
    }

    /**
     * Sorts layout annotations by the number of annotations of that type, then the type, then the length of the annotation
     * (longest first), then the label length, then the start position (latest first)
     * 
     * @param layoutAnnotations List that will be sorted in place
     */
    private static void separateByType(List<LayoutAnnotation> layoutAnnotations) {
        Map<String, Integer> annotationTypeCount = new HashMap<String, Integer>();
        for(LayoutAnnotation lA : layoutAnnotations) {
            String type = lA.getType();
            Integer count = annotationTypeCount.get(type);  
            if (count == null) {
                count = 0;
            }
            annotationTypeCount.put(type, count + 1);
        }        
        GeneralUtilities.sort(layoutAnnotations, new Comparator<LayoutAnnotation>() {
            @Override
            public int compare(LayoutAnnotation o1, LayoutAnnotation o2) {
                // Every type in the list is counted first, so this lookup always finds a count.
                int lA1Count = annotationTypeCount.get(o1.getType());
                int lA2Count = annotationTypeCount.get(o2.getType());
                if(lA1Count != lA2Count) {
                    return lA1Count - lA2Count; //types with fewer annotations come first
                }
                int cmp = o1.getType().compareTo(o2.getType()); //but if they are the same type, go by the group type.
                if(cmp != 0) {
                    return cmp;
                }
                
                // The lengths are taken from the opposite annotations so that longer annotations
                // sort first.
                int length1 = o2.getBounds().getLength();
                int length2 = o1.getBounds().getLength();

                if(length1 != length2) {//first use length of feature.
                    return length1-length2;
                } else { //then length of text
                    
                    cmp = o1.getBounds().labelLength - o2.getBounds().labelLength;
                    if(cmp != 0){
                        return cmp;
                    }
                    // Later starts sort first.
                    return o2.getStart() - o1.getStart(); //and finally start position
                }
            }
        });
    }

    private List<LayoutAnnotation> trimRestrictionSites(List<LayoutAnnotation> annotations, int maxLayoutCount) {
        if(annotations.size() <= maxLayoutCount) {
            return annotations;
        }
        List<LayoutAnnotation> nonRestrictionAnnotations = new ArrayList<LayoutAnnotation>();
        List<LayoutAnnotation> restrictionSites = new ArrayList<LayoutAnnotation>();
        Map<String, Integer> restrictionSiteCounter = new LinkedHashMap<String, Integer>();
        for(LayoutAnnotation layoutAnnotation : annotations) {
            // Priority annotations are inserted at the front, so among themselves they end up in
            // reverse input order.
            if(layoutAnnotation.hasPriority()) { //always keep priority annotations, at the front
                nonRestrictionAnnotations.add(0, layoutAnnotation);
                continue;
            }
            String annotationTypeName = layoutAnnotation.getType();
            if(isRestrictionSite(annotationTypeName)) {
                // The restriction site name is the label up to its last space, or the whole label
                // if there is none; counts are kept per name.
                int spaceIndex = layoutAnnotation.getLabel().lastIndexOf(' ');
                String annotationName = spaceIndex < 0 ? layoutAnnotation.getLabel() : layoutAnnotation.getLabel().substring(0, spaceIndex);
                restrictionSiteCounter.put(annotationName, restrictionSiteCounter.computeIfAbsent(annotationName, (s) -> 0) + 1);
                restrictionSites.add(layoutAnnotation);
            } else {
                nonRestrictionAnnotations.add(layoutAnnotation);
            }
        }
        // Past the limit only restriction site names seen once are kept; within the limit all are
        // kept.
        if(restrictionSites.size() > maxLayoutCount) {
            for (LayoutAnnotation ras : restrictionSites) {
                int spaceIndex = ras.getLabel().lastIndexOf(' ');
                String rasAnnotationName = spaceIndex < 0 ? ras.getLabel() : ras.getLabel().substring(0, spaceIndex);
                int restrictionSiteCount = restrictionSiteCounter.get(rasAnnotationName);
                if(restrictionSiteCount == 1) { //only keep the names that occur once
                    nonRestrictionAnnotations.add(ras);
                }
            }
        } else {
            nonRestrictionAnnotations.addAll(restrictionSites);
        }
        annotations = nonRestrictionAnnotations;
        if(annotations.size() <= maxLayoutCount) {
            return annotations;
        }
        String lastName = "";
        int maxIndex = 0;
        // Scans the first maxLayoutCount + 1 entries for the last priority annotation or the last
        // start of a new type, so the cut does not split a run of one type; entries from maxIndex
        // on are dropped, and a maxIndex of 0 leaves the list empty.
        for(int i = 0; i <= maxLayoutCount; i++) {
            LayoutAnnotation layoutAnnotation = annotations.get(i);
            if(layoutAnnotation.hasPriority()) {
                maxIndex = i;
                continue;
            }
            String currentName = layoutAnnotation.getType();
            if(currentName.equals(lastName)) {
                continue;
            }
            lastName = currentName;
            maxIndex = i;
        }
        annotations = annotations.subList(0, maxIndex);
        return annotations;
    }

    private boolean isRestrictionSite(String annotationTypeName) {
        return annotationTypeName.equals("restriction site") || annotationTypeName.equals("potential restriction site");
    }

    public abstract void layoutAnnotationsAt(int y, int additionalTextLines, SequenceCanvasAnnotationRenderer.PaintContext paintObject, List<LayoutAnnotation> annotation, AllowedAnnotationPositions position);

    /**
     * Determines whether annotationOne or annotationTwo has the higher priority.
     * @param annotationOne one of the annotations.
     * @param annotationTwo the other annotation.
     * @return -1 if annotationOne should be rendered first, +1 if annotationTwo should be rendered first or 0 if the order
     * doesn't matter (though <tt>annotationOne</tt> should still be ahead on the list in this case).
     */
    protected int compareAnnotationPriority(LayoutAnnotation annotationOne, LayoutAnnotation annotationTwo) {
        boolean priorityOne = annotationOne.hasPriority();
        boolean priorityTwo = annotationTwo.hasPriority();
        
        // Negated so an annotation with priority compares as -1 against one without and is
        // rendered first.
        return -Boolean.compare(priorityOne, priorityTwo);
    }
}
