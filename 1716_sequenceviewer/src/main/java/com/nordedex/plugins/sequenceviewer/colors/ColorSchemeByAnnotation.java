/*
 * Colors alignment cells by the annotation that covers them, and falls back to a user-chosen
 * secondary scheme where no enabled annotation applies. Each color query first asks
 * getAnnotationColor, which looks up the row's annotation set in the viewer's annotation manager,
 * picks one annotation using annotationOrder and checks the type filter and enabled flag. The
 * options object holds the secondary scheme and the foreground setting, and both are read on every
 * call. Column statistics are computed only for the secondary scheme, since annotation colors need
 * none.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationSet;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypes;
import com.nordedex.plugins.sequenceviewer.annotations.ViewerAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.utilities.ColorUtilities;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class ColorSchemeByAnnotation extends AlignmentColumnColorScheme {
    
    /**
     * Used on every color query to reach the annotation manager and the annotation view's type
     * filter.
     */
    private final SequenceViewer viewer;
    private final ColorSchemeByAnnotationOptions options;
    /**
     * The same list object is handed to the options, where it fills the secondary-scheme combo
     * box.
     */
    private final List<ColorScheme> secondarySchemes;

    public ColorSchemeByAnnotation(SequenceViewer viewer, ColorScheme defaultSecondaryColorScheme, List<ColorScheme> secondarySchemes){
        super("byAnnotation", "By Annotation");
        this.setProOnly(true);

        this.viewer = viewer;
        this.secondarySchemes = secondarySchemes;
        // The viewer's color-rendering and spaced-codon flags are read once here, so later changes
        // to them do not reach these options.
        options = new ColorSchemeByAnnotationOptions(viewer, viewer.isColorRenderingEnabled(), viewer.isSpacedCodonsIncluded(), defaultSecondaryColorScheme, this.secondarySchemes);
    }

    /**
     * Read from the option on each call, so a new combo choice takes effect on the next repaint
     * without rebuilding the scheme.
     */
    private ColorScheme getSecondaryScheme() {
        return options.getSecondaryScheme();
    }
    
    @Override
    public Color getRangeColor(int rowIndex, int start, int end, CharSequence modeValue, boolean isSelected) {
        // For selected ranges this scheme supplies no color at all, and the secondary scheme is
        // not consulted either.
        if(isSelected) {
            return null;
        }
        Color color = getAnnotationColor(rowIndex, start, end);
        if(color != null) {
            return color;
        }
        return getSecondaryScheme().getRangeColor(rowIndex, start, end, modeValue, isSelected);
    }

    @Override
    public Color getCharacterBackground(int rowIndex, int col, char c, boolean isSelected) {
        if(isSelected) {
            return null;
        }
        // Cells showing '.' get no background from either the annotation or the secondary scheme.
        if(c == '.') {
            return null;
        }
        Color annotationColor = getAnnotationColor(rowIndex, col, col);
        if(annotationColor != null) {
            return annotationColor;
        }
        return getSecondaryScheme().getCharacterBackground(rowIndex, col, c, isSelected);
    }

    @Override
    public Color getHighlightBackground(int rowIndex, int col, char c, boolean isSelected) {
        if(isSelected) {
            return null;
        }
        if(c == '.') {
            return null;
        }
        Color annotationColor = getAnnotationColor(rowIndex, col, col);
        if(annotationColor != null) {
            return annotationColor;
        }
        return getSecondaryScheme().getHighlightBackground(rowIndex, col, c, isSelected);
    }

    @Override
    public Color getForegroundColor(int row, int col, char c, boolean isSelectedMode) {
        if(isSelectedMode) {
            return null;
        }
        final Color color = getAnnotationColor(row, col, col);
        // A contrasting color is used only when the option is off and an annotation color exists;
        // otherwise the secondary scheme's text color is used.
        if(!options.isAlwaysUseSecondaryForeground() && color != null) {
            return ColorUtilities.contrastingColor(color);
        }
        Color background = getSecondaryScheme().getForegroundColor(row, col, c, isSelectedMode);
        assert background != null;
        // The assert is active only with assertions enabled, so black is still supplied when they
        // are off.
        if(background == null) {
            background = Color.BLACK;
        }
        //ensure the text is visible
        if(background.equals(color)) {
            // The text color is shifted by one red unit so it no longer equals the annotation
            // color. For example, red 0 becomes 1 and red 200 becomes 199. Stepping down from 0
            // would give -1, which the Color constructor rejects.
            if(background.getRed() == 0) {
                return new Color(background.getRed() + 1, background.getGreen(), background.getBlue());
            } else {
                    return new Color(background.getRed() - 1, background.getGreen(), background.getBlue());
            }
        }
        return background;
    }



    @Override
    public Color[] getSampleBackgroundColors() {
        // The two background sample arrays are paired by index: two CDS swatches, one white, and
        // two gene swatches, all with black text.
        Color cds = SequenceViewerAnnotationType.CDS.color;
        Color preferred = Color.WHITE;
        Color gene = SequenceViewerAnnotationType.GENE.color;
        return new Color[]{
                cds,
                cds,
                preferred,
                gene,
                gene};
    }

    @Override
    public Color[] getSampleForegroundColors() {
        Color c = Color.BLACK;
        return new Color[]{
                c,
                c,
                c,
                c,
                c,
        };
   }

    /**
     * Disabled types sort before enabled ones. Within the same enabled state, longer annotations
     * sort first: with lengths 10 (o1) and 4 (o2), 4 - 10 = -6 places o1 first.
     */
    private final Comparator<? super ViewerAnnotation> annotationOrder = new Comparator<ViewerAnnotation>() {

        public int compare(ViewerAnnotation o1, ViewerAnnotation o2) {
            boolean enbaled1 = o1.getType().isEnabled();
            if(enbaled1 != o2.getType().isEnabled()) {
                return enbaled1 ? 1 : -1;
            }
            return o2.getEnd() - o2.getStart()-  (o1.getEnd() - o1.getStart());
        }
    };

    /**
     * Returns the highlight color of the annotation covering the specified range of a row, or null if
     * there is no highlight color to be applied.
     * @param sequence the index of the row.
     * @param start the start of the range.
     * @param end the end of the range.
     * @return the highlight color to be applied to the range, or null if there is no highlight color to be applied.
     */
    private Color getAnnotationColor(int sequence, int start, int end) {
        // Each lookup can end in null: no annotation set for the row, no annotation over the
        // range, an annotation rejected by the type filter, or a disabled type.
        SequenceAnnotationSet annotations = viewer.annotationManager.getAnnotations(sequence);
        if(annotations == null) {
            return null;
        }
        ViewerAnnotation annotation = annotations.getTopAnnotation(start, end, annotationOrder);
        if(annotation == null) {
            return null;
        }
        // The type filter is consulted only for annotations that report themselves as filterable.
        if(annotation.isFilterable() && !viewer.annotationView.typeFilter.accepts(annotation.getFilterValue())) {
            return null;
        }
        AnnotationTypes.Type reporter = annotation.getType();
        if(reporter.isEnabled() ) {
            return reporter.color;
        }
        return null;
    }

    @Override
    public boolean hasOptions() {
        return true;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void updateOptions() {
        options.updateAnnotationsPanel();
    }

    @Override
    public void calculateColumnData(SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever, boolean useAdjustedTotal, List<SequenceCharSequence> sequenceCharSequences, SequenceType sequenceType, ProgressListener progressListener) {
        ColorScheme secondaryScheme = getSecondaryScheme();
        // Column data is calculated only when the secondary scheme is column based; any other
        // scheme needs nothing here.
        if(secondaryScheme instanceof AlignmentColumnColorScheme) {
            ((AlignmentColumnColorScheme)secondaryScheme).calculateColumnData(sequencePropertyRetriever, useAdjustedTotal, sequenceCharSequences, sequenceType, progressListener);
        }
    }
}
