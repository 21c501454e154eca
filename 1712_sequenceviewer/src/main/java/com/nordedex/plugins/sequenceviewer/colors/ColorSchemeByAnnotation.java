/*
 * Colors each cell of a nucleotide view with the color of the annotation found at that position,
 * and falls back to a user-chosen secondary scheme where none applies; in protein mode the color
 * methods return null. For a row and range, getAnnotationColor reads the manager's annotation
 * snapshot for that row and picks one annotation using wrapperOrder. It returns no color if the
 * annotation's generator is filtered out or its type is hidden. The options object holds the
 * secondary scheme and the always-foreground flag, and reset rebuilds its checkboxes.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationSnapshotList;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeDefault;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.utilities.ColorUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Colors residues by the color of the annotations covering them, falling back to a secondary color scheme where
 * there is no highlighted annotation.
 */
class ColorSchemeByAnnotation extends ColorScheme {
    final private SequenceViewerManager manager;
    final private ColorSchemeByAnnotationOptions options;

    public ColorSchemeByAnnotation(SequenceViewerManager manager, ColorScheme currentSecondary, List<ColorScheme> allColorSchemes) {
        super("byAnnotation", "By Annotation");
        this.manager = manager;
        // Schemes that extend AlignmentColumnColorScheme are left out of the secondary choices.
        List<ColorScheme> compatibleSchemes = new ArrayList<ColorScheme>();
        for (ColorScheme scheme : allColorSchemes) {
          if (!(scheme instanceof AlignmentColumnColorScheme)) {
            compatibleSchemes.add(scheme);
          }
        }
        // The manager's isNucleotideOff() value is passed as the options' isProtein flag.
        options = new ColorSchemeByAnnotationOptions(manager, manager.isNucleotideOff(), manager.isAlignment(), currentSecondary, compatibleSchemes);
    }

    private ColorScheme getSecondaryScheme() {
        return options.getSecondaryScheme();
    }

    @Override
    public Color getRangeColor(int row, int start, int end, CharSequence sequenceChars, boolean isProtein) {
        if (isProtein) return null;

        Color annotationColor = getAnnotationColor(row, start, end);
        return (annotationColor != null) ? annotationColor : getSecondaryScheme().getRangeColor(row, start, end, sequenceChars, isProtein);
    }

    @Override
    public Color getCharFallback(int row, int col, char c, boolean isProtein) {
        if (isProtein) return null;
        // A '.' gets no color at all, from this scheme or from the secondary one.
        if (c == '.') return null;

        Color annotationColor = getAnnotationColor(row, col, col);
        return (annotationColor != null) ? annotationColor : getSecondaryScheme().getCharFallback(row, col, c, isProtein);
    }

    @Override
    public Color getCharBackground(int row, int col, char c, boolean isProtein) {
        if (isProtein) return null;
        if (c == '.') return null;

        Color annotationColor = getAnnotationColor(row, col, col);
        return (annotationColor != null) ? annotationColor : getSecondaryScheme().getCharBackground(row, col, c, isProtein);
    }

    @Override
    public Color getCharColor(int row, int col, char c, boolean isProtein) {
        if (isProtein) return null;

        Color annColor = getAnnotationColor(row, col, col);
        // The secondary scheme's text color is used when the always-foreground option is on or
        // when no annotation color applies; otherwise the annotation color itself is used.
        if (options.isAlwaysForeground() || (annColor == null )) {
            Color secondaryColor = getSecondaryScheme().getCharColor(row, col, c, isProtein);
            assert secondaryColor != null;
            if (secondaryColor == null) {
                secondaryColor = Color.BLACK;
            }
            // If the secondary text color equals the annotation color, red is nudged by one so the
            // two never match: (0,0,255) becomes (1,0,255), and (255,0,0) becomes (254,0,0).
            if (secondaryColor.equals(annColor)) {
                if (secondaryColor.getRed() == 0) {
                    return new Color(secondaryColor.getRed() + 1, secondaryColor.getGreen(), secondaryColor.getBlue());
                }
                return new Color(secondaryColor.getRed() - 1, secondaryColor.getGreen(), secondaryColor.getBlue());
            }
            return secondaryColor;

        } else {
            // The annotation color, passed through ColorUtilities.withoutAlpha, becomes the text
            // color.
            return ColorUtilities.withoutAlpha(annColor);
        }
    }

    /**
     * Legend colors: CDS, CDS, white, gene, gene.
     */
    @Override
    public Color[] getLegendColors() {
        return new Color[] {
                AnnotationTypeDefault.CDS.color,
                AnnotationTypeDefault.CDS.color,
                Color.WHITE,
                AnnotationTypeDefault.GENE.color,
                AnnotationTypeDefault.GENE.color,
        };
    }

    @Override
    public Color[] getDefaultLegendColors() {
        return new Color[] {
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
        };
    }

    /**
     * Annotations of hidden types sort before shown ones; within the same visibility, the longer
     * span comes first. For example, comparing spans 0–99 and 10–19 gives 9 - 99 = -90, so 0–99
     * comes first.
     */
    private final Comparator<? super SequenceAnnotationWrapper> wrapperOrder = new Comparator<SequenceAnnotationWrapper>() {
        int compareWrappers(SequenceAnnotationWrapper a1, SequenceAnnotationWrapper a2) {
            boolean altType1 = a1.getAnnotationType().getShown();
            boolean altType2 = a2.getAnnotationType().getShown();
            if (altType1 != altType2) return altType1 ? +1 : -1;
            return (a2.getMaxIndex() - a2.getMinIndex()) - (a1.getMaxIndex() - a1.getMinIndex());
        }

        @Override
        public int compare(SequenceAnnotationWrapper a1, SequenceAnnotationWrapper a2) {
            return compareWrappers(a1, a2);
        }
    };

    private Color getAnnotationColor(int row, int start, int end) {
        AnnotationSnapshotList annotations = manager.annotations.getSnapshot(row);
        // A row without a snapshot has no annotation color, so callers use the secondary scheme.
        if (annotations == null) return null; // no snapshot for this row
        SequenceAnnotationWrapper ann = annotations.getAnnotation(start, end, wrapperOrder);
        if (ann == null) return null;
        // Annotations whose generator is filtered out get no color.
        if (ann.hasAnnotationGenerator()) {
            String uniqueID = ann.getAnnotationGeneratorUniqueId();
            // The generator's unique id is checked against the type filter in the manager's
            // controls.
            if (!manager.controls.typeFilter.isEnabledFor(uniqueID)) return null;
        }
        AnnotationType type = ann.getAnnotationType();
        // A hidden type yields null even when it has an annotation here, so the secondary scheme
        // colors that cell.
        return (type.getShown()) ? type.color : null;
    }

    @Override
    public boolean usesAnnotations() {
        return true;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void reset() {
        // Rebuilds the type checkboxes so they match the annotation types currently known to the
        // manager.
        options.refreshAnnotationCheckboxes();
    }

    /**
     * Overrides required to avoid per-sequence color schemes being applied to 'by annotation'.
     */
    @Override
    public final boolean isColumnBased() {
        return true;
    }

    @Override
    public final Color getTextColor(char c) {
        return null;
    }

    @Override
    public final Color getResidueColor(char c) {
        return null;
    }
}
