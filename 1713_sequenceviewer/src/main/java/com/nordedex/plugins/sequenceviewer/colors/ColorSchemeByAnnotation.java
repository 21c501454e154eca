/*
 * Colours each residue by an annotation covering it, falling back to another colour scheme
 * wherever no coloured annotation applies. Each colour query looks up the sequence's annotation
 * line and picks an annotation using the comparator. That annotation is ignored if it belongs to a
 * sequence the filter hides or has no colour; otherwise its style colour is returned. The options
 * object holds the fallback scheme and whether symbols keep fallback colours, and prepare forwards
 * to the fallback when it is column-based. Condensed drawing gets null from every colour method.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLine;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationStyle;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeDefault;
import com.nordedex.plugins.sequenceviewer.annotations.ViewerAnnotation;
import com.nordedex.utilities.ColorUtilities;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class ColorSchemeByAnnotation extends AlignmentColumnColorScheme {

    private final SequenceViewer viewer;
    private final List<ColorScheme> schemes;
    private final ColorSchemeByAnnotationOptions options;

    /**
     * fallbackScheme and schemes go only to the options, from which the current fallback is read
     * on every query.
     */
    public ColorSchemeByAnnotation(final SequenceViewer viewer, ColorScheme fallbackScheme, List<ColorScheme> schemes) {
        super("byAnnotation", "By Annotation");
        this.viewer = viewer;
        this.schemes = schemes;
        this.options = new ColorSchemeByAnnotationOptions(viewer, viewer.getSequenceType(),
                viewer.getSequenceStyles(), fallbackScheme, this.schemes);
    }

    private ColorScheme getFallbackScheme() {
        return options.getFallbackScheme();
    }

    @Override
    public Color getColor(int seqIndex, int start, int end, CharSequence chars, boolean condensed) {
        if (condensed) {
            return null;
        }
        Color annotationColor = getAnnotationColor(seqIndex, start, end);
        return annotationColor != null ? annotationColor : getFallbackScheme().getColor(seqIndex, start, end, chars, condensed);
    }

    @Override
    public Color getDotColor(int seqIndex, int annotationIndex, char base, boolean condensed) {
        if (condensed) {
            return null;
        }
        // A '.' base gets no dot colour at all, not even from the fallback.
        if (base == '.') {
            return null;
        }
        Color annotationColor = getAnnotationColor(seqIndex, annotationIndex, annotationIndex);
        return annotationColor != null ? annotationColor : getFallbackScheme().getDotColor(seqIndex, annotationIndex, base, condensed);
    }

    @Override
    public Color getGapColor(int seqIndex, int annotationIndex, char base, boolean condensed) {
        if (condensed) {
            return null;
        } else if (base == '.') {
            return null;
        }
        Color annotationColor = getAnnotationColor(seqIndex, annotationIndex, annotationIndex);
        return annotationColor != null ? annotationColor : getFallbackScheme().getGapColor(seqIndex, annotationIndex, base, condensed);
    }

    @Override
    public Color getSymbolColor(int seqIndex, int annotationIndex, char base, boolean condensed) {
        if (condensed) {
            return null;
        }
        Color annotationColor = getAnnotationColor(seqIndex, annotationIndex, annotationIndex);
        // Unless fallback symbol colours are chosen, a symbol over a coloured annotation takes a
        // colour contrasting with it.
        if (!options.useFallbackSymbolColors() && annotationColor != null) {
            return ColorUtilities.getContrastingColor(annotationColor);
        }
        Color ret = getFallbackScheme().getSymbolColor(seqIndex, annotationIndex, base, condensed);
        assert ret != null;
        // A null from the fallback becomes black.
        if (ret == null) {
            ret = Color.BLACK;
        }
        // keep the symbol distinguishable from an identical annotation colour
        if (ret.equals(annotationColor)) {
            // Red moves by one in whichever direction stays within 0 to 255, e.g. an identical (0,
            // 128, 255) becomes (1, 128, 255) and (200, 0, 0) becomes (199, 0, 0).
            if (ret.getRed() == 0) {
                return new Color(ret.getRed() + 1, ret.getGreen(), ret.getBlue());
            } else {
                return new Color(ret.getRed() - 1, ret.getGreen(), ret.getBlue());
            }
        }
        return ret;
    }

    @Override
    public Color[] getColors() {
        // Five sample colours: the CDS colour twice, white, and the gene colour twice, each paired
        // with black text from getTextColors.
        Color red = AnnotationTypeDefault.CDS.color;
        Color white = Color.WHITE;
        Color orange = AnnotationTypeDefault.GENE.color;
        return new Color[]{red, red, white, orange, orange};
    }

    @Override
    public Color[] getTextColors() {
        return new Color[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK};
    }

    /**
     * Orders uncoloured annotations before coloured ones, then longer before shorter within each
     * group, e.g. comparing a length 10 span with a length 4 span gives 4 - 10 = -6, so the longer
     * one sorts first.
     */
    private final Comparator<? super ViewerAnnotation> annotationComparator = new Comparator<ViewerAnnotation>() {
        public int compareAnnotations(ViewerAnnotation big, ViewerAnnotation small) {
            boolean bigHasStyle = big.getStyle().hasColor();
            boolean smallHasStyle = small.getStyle().hasColor();
            if (bigHasStyle != smallHasStyle) {
                return bigHasStyle ? 1 : -1;
            }
            int biggerBy = small.getEnd() - small.getStart();
            biggerBy -= big.getEnd() - big.getStart();
            return biggerBy;
        }

        public int compare(ViewerAnnotation viewerAnnotation, ViewerAnnotation viewerAnnotation1) {
            return compareAnnotations(viewerAnnotation, viewerAnnotation1);
        }
    };

    /**
     * Returns null when the sequence has no annotation line, nothing is found for start to end,
     * the annotation belongs to a sequence the filter hides, or its style has no colour.
     * Single-position queries pass the same index as both start and end.
     */
    private Color getAnnotationColor(int seqIndex, int start, int end) {
        AnnotationLine line = viewer.annotations.getAnnotationLine(seqIndex);
        if (line == null) {
            return null;
        }

        ViewerAnnotation annotation = line.findAnnotation(start, end, annotationComparator);
        if (annotation == null) {
            return null;
        }
        if (annotation.isSequenceSpecific() && !viewer.settings.filter.isVisible(annotation.getSequenceIndex())) {
            return null;
        }
        AnnotationStyle style = annotation.getStyle();
        if (style.hasColor()) {
            return style.color;
        } else {
            return null;
        }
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
    public void resetOptions() {
        options.resetOptions();
    }

    @Override
    public void prepare(SequenceGraph.SequencePropertyRetriever gc, boolean symbols, List<SequenceCharSequence> sequences,
                        SequenceType sequenceType, ProgressListener caller) {
        // Only the fallback needs preparing, since this scheme's own colours come from lookups
        // made at each query.
        final ColorScheme scheme = getFallbackScheme();
        if (scheme instanceof AlignmentColumnColorScheme) {
            ((AlignmentColumnColorScheme) scheme).prepare(gc, symbols, sequences, sequenceType, caller);
        }
    }
}
