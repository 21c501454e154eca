/*
 * Lays out annotation labels for a range of the sequence view. Annotations are split into above
 * and below groups when any is marked above or the translation is shown at position 2; otherwise
 * they are laid out as one group. Each group is sorted by how common its type is, then by type,
 * length, start and priority, and is handed to the subclass's layoutPositioned. limitAnnotations
 * caps a sorted list for subclasses: at the image width, trimmed by flags and restriction-site
 * uniqueness, when labels are shown, or at 500 otherwise.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SequenceViewerAnnotationTextLayouter {
    public static final int MAX_LABELS = 16;

    protected static final int MAX_ROWS = 15;
    protected final int maxAnnotations = 500;

    protected List<LayoutAnnotation>
    limitAnnotations(List<LayoutAnnotation> sortedAnnotations, boolean includeLabels, int imageWidth) {
        // With labels the cap is one annotation per pixel of image width, so 300 pixels keeps at
        // most 300; without labels the first 500 in sorted order are kept.
        int limit = includeLabels ? imageWidth : maxAnnotations;
        if (sortedAnnotations.size() > limit) {
            if (includeLabels) {
                List<LayoutAnnotation> trimmedFiltered = trimLabels(sortedAnnotations, limit);
                sortedAnnotations = trimmedFiltered;
            } else {
                // subList returns a view backed by the caller's list, so later structural changes
                // to that list affect the result.
                sortedAnnotations = sortedAnnotations.subList(0, limit);
            }
        }
        return sortedAnnotations;
    }


    enum AllowedAnnotationPositions {
        ABOVE,
        BELOW,
        BOTH
    }

    /**
     * Lays out annotations either as one group or, when some must go above the sequence, as separate
     * groups above and below.
     */
    public void layoutAnnotations(final int start, final int end, final SequenceCanvasAnnotationRenderer.RenderContext context, List<LayoutAnnotation> annotations) {
        List<LayoutAnnotation> aboveAnnotations = new ArrayList<LayoutAnnotation>();
        List<LayoutAnnotation> belowAnnotations = new ArrayList<LayoutAnnotation>();
        for(LayoutAnnotation layoutAnnotation : annotations) {
            if (layoutAnnotation.isAbove()) {
                aboveAnnotations.add(layoutAnnotation);
            } else {
                belowAnnotations.add(layoutAnnotation);
            }
        }
        // A translation shown at position 2 also forces the split, even when the above group is
        // empty.
        if(aboveAnnotations.size() > 0 || (context.viewerState.isShowingTranslation() && context.viewerState.getTranslationPosition() == 2 )) {
            sortAnnotations(aboveAnnotations);
            sortAnnotations(belowAnnotations);
            layoutPositioned(start, end , context, aboveAnnotations, AllowedAnnotationPositions.ABOVE);
            layoutPositioned(start, end, context, belowAnnotations, AllowedAnnotationPositions.BELOW);
        }
        else {
            List<LayoutAnnotation> sortedByStart = new ArrayList<LayoutAnnotation>(annotations);
            // Sorts the caller's list in place.
            sortAnnotations(annotations);
            layoutPositioned(start, end , context, annotations, AllowedAnnotationPositions.BOTH);
        }
    }

    /**
     * Sorts in place with rarer types in this list first, then type name, then longer ranges, then
     * earlier start, then higher priority. With three 'gene' and one 'CDS', the CDS comes first.
     */
    private static void sortAnnotations(List<LayoutAnnotation> aboveAnnotations) {
        Map<String, Integer> annotationTypeToCount = new HashMap<String, Integer>();
        for (LayoutAnnotation annotation : aboveAnnotations) {
            String name = annotation.getType();
            Integer count = annotationTypeToCount.get(name);
            if(count == null) {
                count = 0;
            }
            count ++;
            annotationTypeToCount.put(name, count);
        }
        GeneralUtilities.sort(aboveAnnotations, new Comparator<LayoutAnnotation>() {
            public int compareAnnotations(LayoutAnnotation o1, LayoutAnnotation o2) {
                int count1 = annotationTypeToCount.get(o1.getType());
                int count2 = annotationTypeToCount.get(o2.getType());
                if(count1 != count2){
                    return count1 - count2;
                }
                int dif = o1.getType().compareTo(o2.getType());
                if(dif != 0){
                    return dif;
                }
                // The operands are reversed so that longer ranges come first.
                dif = o2.getRange().getLength() - o1.getRange().getLength();
                if (dif != 0) {
                    return dif;
                }
                dif = o1.getRange().start - o2.getRange().start;
                if (dif != 0) {
                    return dif;
                }
                // The operands are reversed so that higher priority comes first.
                return o2.getPriority() - o1.getPriority();
            }

            @Override
            public int compare(LayoutAnnotation t, LayoutAnnotation t2) {
                return compareAnnotations(t, t2);
            }
        });
    }

    /**
     * Keeps flagged annotations first and, when there are too many restriction sites, only those whose name
     * occurs once; the result is then cut off where the annotation type changes.
     */
    private List<LayoutAnnotation>
    trimLabels(List<LayoutAnnotation> guts, int outputCount) {
        if (guts.size() <= outputCount) {
            return guts;
        }
        List<LayoutAnnotation> trimmed = new ArrayList<LayoutAnnotation>();
        List<LayoutAnnotation> restrictionSites = new ArrayList<LayoutAnnotation>();
        Map<String, Integer> siteCounter = new LinkedHashMap<String, Integer>();
        for (LayoutAnnotation layoutAnnotation : guts) {
            if (layoutAnnotation.isFlagged()) {
                // Flagged annotations are inserted at the front, so they end up ahead of all
                // others in the reverse of their input order.
                trimmed.add(0, layoutAnnotation);
            } else if (isSiteType(layoutAnnotation.getType())) {
                int lastSpace = layoutAnnotation.getText().lastIndexOf(' ');
                // The site name is the text up to its last space, or the whole text if it has no
                // space, so 'Abc 120' and 'Abc 455' both count as 'Abc'.
                String siteName = lastSpace < 0 ? layoutAnnotation.getText() : layoutAnnotation.getText().substring(0, lastSpace);
                siteCounter.put(siteName, siteCounter.computeIfAbsent(siteName, k -> 0) + 1);
                restrictionSites.add(layoutAnnotation);
            } else {
                trimmed.add(layoutAnnotation);
            }
        }

        // Repeated site names are dropped only when the sites alone exceed the limit, and a name
        // seen twice drops both occurrences; kept sites follow all the other annotations.
        if (restrictionSites.size() > outputCount) {
            for (LayoutAnnotation restrictionSite : restrictionSites) {
                int lastSpace = restrictionSite.getText().lastIndexOf(' ');
                String siteName = lastSpace < 0 ? restrictionSite.getText() : restrictionSite.getText().substring(0, lastSpace);
                if (siteCounter.get(siteName) == 1) {
                    trimmed.add(restrictionSite);
                }
            }
        } else {
            trimmed.addAll(restrictionSites);
        }

        if (trimmed.size() <= outputCount) return trimmed;

        // Scans indices 0 through outputCount, which are all valid because trimmed is longer than
        // outputCount here. It remembers the last index holding a flagged annotation or a change
        // of type, and cuts just before it. With outputCount 3 and types A, A, B, B, the changes
        // are at 0 and 2, so A, A are kept.
        int outputThrough = 0;
        String previousType = "";
        for (int i = 0; i <= outputCount; i++) {
            LayoutAnnotation layoutAnnotation = trimmed.get(i);
            if (layoutAnnotation.isFlagged()) {
                outputThrough = i;
            } else {
                String type = layoutAnnotation.getType();
                if (!type.equals(previousType)) {
                    outputThrough = i;
                    previousType = type;
                }
            }
        }
        return trimmed.subList(0, outputThrough);
    }

    private boolean isSiteType(String annotationType) {
        return annotationType.equals("restriction site") ||
                annotationType.equals("potential restriction site");
    }

    /**
     * Implemented by subclasses to place one group; acceptable says whether the group goes above,
     * below or on either side.
     */
    public abstract void
    layoutPositioned(int start, int end, SequenceCanvasAnnotationRenderer.RenderContext context, List<LayoutAnnotation> sortedByStart, AllowedAnnotationPositions acceptable);

    protected int compareFlags(LayoutAnnotation o1, LayoutAnnotation o2) {
        // Negated so that flagged annotations sort before unflagged ones.
        return -Boolean.compare(o1.isFlagged(), o2.isFlagged());
    }
}
