/*
 * Colors each position by the highlighted annotation covering it, and hands positions without one
 * to a secondary scheme chosen in the options. getRangeColor, getFillColor and getBackgroundColor
 * each call getAnnotationColor first. They fall through to the secondary scheme only when it
 * returns null. getForegroundColor instead derives the text color from the annotation color or
 * from the secondary scheme's text color. The options object holds the secondary choice, the
 * text-color flag and the highlight checkboxes; it is built on the first getOptions call and
 * shared by every later call. Selected positions get null from all four.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeDefault;
import com.nordedex.plugins.sequenceviewer.annotations.DisplayInfo;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.utilities.ColorPalette;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ColorSchemeByAnnotation extends ColorScheme {
    private final SequenceViewerManager manager;
    /**
     * Only read when the options are first built, as the initial secondary choice; every later
     * lookup goes through getOptions().
     */
    private final ColorScheme secondaryScheme;
    private final boolean isProtein;
    private final List<ColorScheme> schemes;
    private ColorSchemeByAnnotationOptions options;

    public ColorSchemeByAnnotation(SequenceViewerManager manager, ColorScheme defaultSecondaryScheme, boolean isProtein, List<ColorScheme> schemes) {
        super("byAnnotation", "By Annotation");
        this.manager = manager;
        secondaryScheme = defaultSecondaryScheme;
        this.isProtein = isProtein;
        this.schemes = schemes;
    }

    private ColorScheme getSecondaryScheme() {
        return getOptions().getSecondaryScheme();
    }

    /**
     * Custom rendering follows whichever secondary scheme is currently selected, read through the
     * options on each call.
     */
    @Override
    public boolean hasCustomRendering() {
        return getSecondaryScheme().hasCustomRendering();
    }

    @Override
    public Color getRangeColor(int trackIndex, int startIndex, int index, CharSequence pair, boolean selected) {
        if (selected) return null;
        Color result = getAnnotationColor(trackIndex, startIndex, index);
        return result == null ? getSecondaryScheme().getRangeColor(trackIndex, startIndex, index, pair, selected) : result;
    }

    @Override
    public Color getFillColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        if(aChar == '.') return null;
        Color result = getAnnotationColor(trackIndex, charIndex, charIndex);
        return result == null ? getSecondaryScheme().getFillColor(trackIndex, charIndex, aChar, selected) : result;
    }

    @Override
    public Color getBackgroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        if (aChar == '.') return null;
        Color result = getAnnotationColor(trackIndex, charIndex, charIndex);
        return result == null ? getSecondaryScheme().getBackgroundColor(trackIndex, charIndex, aChar, selected) : result;
    }

    @Override
    public Color getForegroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        Color backgroundColor = getAnnotationColor(trackIndex, charIndex, charIndex);
        // Unless the options force the secondary text color, text on an annotation uses the
        // contrasting color of that annotation's color, so it stays readable whatever color the
        // type was given.
        if(!getOptions().isAlwaysUseForeground() && backgroundColor != null) {
            return ColorPalette.getContrastingColor(backgroundColor);
        }

        // fall back to black if the secondary scheme gives no text color
        Color secondaryForeground = getSecondaryScheme().getForegroundColor(trackIndex, charIndex, aChar, selected);
        assert secondaryForeground != null;
        if(secondaryForeground == null) {
            secondaryForeground = Color.BLACK;
        }

        // nudge the text color so it differs from an identical annotation background
        if(secondaryForeground.equals(backgroundColor)) {
            if(secondaryForeground.getRed() == 0) {
                return new Color(secondaryForeground.getRed() + 1, secondaryForeground.getGreen(), secondaryForeground.getBlue());
            }
            return new Color(secondaryForeground.getRed() - 1, secondaryForeground.getGreen(), secondaryForeground.getBlue());
        }

        return secondaryForeground;
    }


    @Override
    public Color[] getLegendBackgroundColors() {
        Color cds = AnnotationTypeDefault.CDS.color;
        Color white = Color.WHITE;
        Color gene = AnnotationTypeDefault.GENE.color;
        return new Color[] {cds, cds, white, gene, gene};
    }

    @Override
    public Color[] getLegendForegroundColors() {
        Color black = Color.BLACK;
        return new Color[] {black, black, black, black, black};
    }

    /**
     * Given to findAnnotation to rank annotations that overlap the queried range. Example:
     * comparing an unhighlighted annotation of length 30 with one of length 10 gives 10 - 30 =
     * -20, so the longer one sorts first.
     */
    private final Comparator<? super SequenceAnnotationWrapper> annotationComparator = new Comparator<SequenceAnnotationWrapper>() {
        public int compareProviders(SequenceAnnotationWrapper ap1, SequenceAnnotationWrapper ap2) {
            boolean highlighted1 = ap1.getOptionsProvider().isHighlighted();
            boolean highlighted2 = ap2.getOptionsProvider().isHighlighted();
            if(highlighted1 != highlighted2) {
                return highlighted1 ? 1 : -1; // highlighted annotations sort after the others
            }

            // otherwise longer annotations sort first
            int length1 = ap1.getEnd() - ap1.getStart();
            int length2 = ap2.getEnd() - ap2.getStart();
            return length2 - length1;
        }

        public int compare(SequenceAnnotationWrapper a1, SequenceAnnotationWrapper a2) {
            return compareProviders(a1, a2);
        }
    };

    /**
     * Returns null, sending the caller to the secondary scheme, when the track has no annotation
     * info, nothing is found for startIndex..index, the found annotation's condition isn't
     * satisfied on the canvas, or its type isn't highlighted. Only the single annotation
     * findAnnotation returns is checked; no other overlapping annotation is tried.
     */
    private Color getAnnotationColor(int trackIndex, int startIndex, int index) {
        DisplayInfo annotationsInTrack = manager.annotationTracks.getTrackAnnotations(trackIndex);
        if(annotationsInTrack == null) {
            return null;
        }
        SequenceAnnotationWrapper a1 = annotationsInTrack.findAnnotation(startIndex, index, annotationComparator);
        if(a1 == null) {
            return null;
        }

        if(a1.isConditional()  && !manager.canvas.conditions.isSatisfied(a1.getCondition())) {
            return null;
        }
        AnnotationOptionsProvider options = a1.getOptionsProvider();
        if(options.isHighlighted()) {
            return options.color;
        }
        return null;
    }

    @Override
    public boolean isAnnotationDependent() {
        return true;
    }

    @Override
    public Options getColorSchemeOptions() {
        return getOptions();
    }

    /**
     * The secondary list leaves out alignment-column schemes and this scheme itself. The list of
     * schemes is read only here, so schemes added to it after the first call never appear as
     * secondary choices.
     */
    private ColorSchemeByAnnotationOptions getOptions() {
        if(options == null) {
            List<ColorScheme> secondarySchemes = new ArrayList<ColorScheme>();
            for (ColorScheme scheme : schemes) {
                if(scheme instanceof AlignmentColumnColorScheme || scheme == this) {
                    continue;
                }
                secondarySchemes.add(scheme);
            }
            options = new ColorSchemeByAnnotationOptions(manager, isProtein, secondaryScheme, secondarySchemes);
        }
        return options;
    }

    /**
     * Rebuilds the highlight checkboxes, creating the options first if they don't exist yet.
     */
    @Override
    public void refresh() {
        getOptions().refreshCheckboxes();
    }

    @Override
    public final boolean isPositionDependent() {
        return true;
    }

    /**
     * Per-character lookups give no color because the color here depends on the annotations at a
     * position, not on the character.
     */
    @Override
    public final Color getCharForegroundColor(char c) {
        return null;
    }

    @Override
    public final Color getCharBackgroundColor(char c) {
        return null;
    }
}
