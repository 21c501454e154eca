/*
 * Colors protein residues by the annotation covering them, falling back to a user-chosen secondary
 * scheme where no annotation applies. Every lookup returns null for nucleotides; for amino acids
 * it asks that sequence's annotation layer set for an annotation using
 * LOOKUP_ANNOTATION_COMPARATOR and uses its type color when the type is persisted-visible. The
 * secondary scheme and the text color rule live in a ColorSchemeByAnnotationOptions instance that
 * is read on each call, so option changes apply at once. calculateProperties only forwards to the
 * secondary scheme when that scheme needs whole-alignment precomputation.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationList;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.utilities.ColorGenerator;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class ColorSchemeByAnnotation extends AlignmentColumnColorScheme {

    private final SequenceViewerController manager;
    private final List<ColorScheme> secondarySchemes;

    public ColorSchemeByAnnotation(SequenceViewerController manager, ColorScheme selectedDefault, List<ColorScheme> secondarySchemes) {
        super("byAnnotation", "By Annotation");
        // Marked as a Pro-only scheme.
        setProOnly(true);
        this.manager = manager;
        this.secondarySchemes = secondarySchemes;
        // The options object owns the secondary scheme choice; this class keeps no copy, so
        // getSecondaryScheme always reflects the current combo box value.
        options = new ColorSchemeByAnnotationOptions(manager, manager.isAminoAcid(), manager.isAlignment(), selectedDefault, this.secondarySchemes);
    }

    private ColorScheme getSecondaryScheme() {
        return options.getSecondaryScheme();
    }
    @Override
    public Color lookupZoomedOutColor(int sequenceNumber, int startLocation, int endLocation, CharSequence originalSequence,
            boolean isNucleotide) {
        // Nucleotide data gets no color from this scheme at any zoom level.
        if(isNucleotide) {
            return null;
        }
        // The range start to end goes straight to the annotation lookup; only if that yields no
        // color does the secondary scheme color the range.
        Color annotationHighlightColor = lookupAnnotationHighlightColor(sequenceNumber, startLocation, endLocation);
        if (annotationHighlightColor != null) {
            return annotationHighlightColor;
        } else {
            return getSecondaryScheme().lookupZoomedOutColor(sequenceNumber, startLocation, endLocation, originalSequence, isNucleotide);
        }
    }
    
    @Override
    public Color lookupZoomedOutColor(int sequenceNumber, int residueNumber, char residue, boolean isNucleotide) {
        if(isNucleotide) {
            return null;
        }
        // '.' residues get no zoomed-out or background color.
        if(residue == '.') {
            return null;
        }
        Color annotationHighlightColor = lookupAnnotationHighlightColor(sequenceNumber, residueNumber, residueNumber);
        if (annotationHighlightColor != null) {
            return annotationHighlightColor;
        } else {
            return getSecondaryScheme().lookupZoomedOutColor(sequenceNumber, residueNumber, residue, isNucleotide);
        }
    }

    @Override
    public Color lookupBackgroundColor(int sequenceNumber, int residueNumber, char residue, boolean isNucleotide) {
        if(isNucleotide) {
            return null;
        }
        if(residue == '.') {
            return null;
        }
        Color annotationHighlightColor = lookupAnnotationHighlightColor(sequenceNumber, residueNumber, residueNumber);
        if (annotationHighlightColor != null) {
            return annotationHighlightColor;
        } else {
            return getSecondaryScheme().lookupBackgroundColor(sequenceNumber, residueNumber, residue, isNucleotide);
        }
    }

    @Override
    public Color lookupForegroundColor(int sequenceNumber, int residueNumber, char residue, boolean isNucleotide) {
        if(isNucleotide) {
            return null;
        }
        Color annotationHighlightColor = lookupAnnotationHighlightColor(sequenceNumber, residueNumber, residueNumber);
        // The secondary scheme's text color is used when the option forces it or no annotation
        // applies; otherwise the text color is derived from the highlight by
        // ColorGenerator.distinctColor.
        if (options.isAlwaysUseForegroundFromDefaultScheme() || annotationHighlightColor == null) {
            Color foregroundResidueColor = getSecondaryScheme().lookupForegroundColor(sequenceNumber, residueNumber, residue, isNucleotide);
            // Can only match when the option forces the secondary color while an annotation is
            // highlighted. Red is then moved by one, up from 0 and down otherwise, so the returned
            // color is not equal to the highlight; for example 0,128,0 becomes 1,128,0.
            if(foregroundResidueColor.equals(annotationHighlightColor)) {
                if(foregroundResidueColor.getRed() == 0) {
                    return new Color(foregroundResidueColor.getRed() + 1, foregroundResidueColor.getGreen(), foregroundResidueColor.getBlue());
                }
                return new Color(foregroundResidueColor.getRed() - 1, foregroundResidueColor.getGreen(), foregroundResidueColor.getBlue());
            }
            return foregroundResidueColor;
        } else {
            return ColorGenerator.distinctColor(annotationHighlightColor);
        }
    }

    @Override
    public Color[] getOverrideBackgroundRenderingColor() {
        // Five fixed override colors in this order: CDS, CDS, white, gene, gene; the foreground
        // override returns five blacks to match.
        Color cds = SequenceViewerAnnotationType.CDS.color;
        return new Color[]{cds,cds,Color.WHITE, SequenceViewerAnnotationType.GENE.color, SequenceViewerAnnotationType.GENE.color};
    }

    @Override
    public Color[] getOverrideForegroundRenderingColor() {
        return new Color[]{Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK};
    }

    /**
     * Persisted-visible annotations compare greater than hidden ones. Between two of equal
     * visibility with lengths 100 (A) and 40 (B), the result is 40 - 100 = -60, so A orders first.
     */
    private final Comparator<? super AnnotationRecord2> LOOKUP_ANNOTATION_COMPARATOR = new Comparator<AnnotationRecord2>()  {
        public int compare(final AnnotationRecord2 annotationA, final AnnotationRecord2 annotationB) {
            final boolean isDefaultVisibleA = annotationA.getTypeState().getPersistedVisible();
            final boolean isDefaultVisibleB = annotationB.getTypeState().getPersistedVisible();
            // visible is always bigger
            if (isDefaultVisibleA != isDefaultVisibleB) return isDefaultVisibleA ? 1 : -1;
            // otherwise longer annotations sort before shorter ones
            return annotationB.getEnd() - annotationB.getStart() - (annotationA.getEnd() - annotationA.getStart());
        }
    };

    /**
     * Returns the type color of the chosen annotation, or null when the sequence has no layer set,
     * nothing is found, a predicted annotation's generator is hidden in the prediction controls,
     * or the type is not persisted-visible; null makes every caller fall back to the secondary
     * scheme.
     */
    private Color lookupAnnotationHighlightColor(int sequenceNumber, int startLocation, int endLocation) {
        AnnotationList annotationLayerSet = manager.annotationManager.getLayerSet(sequenceNumber);
        if(annotationLayerSet == null) {
            return null;
        }

        AnnotationRecord2 bestAnnotation = annotationLayerSet.find(startLocation, endLocation, LOOKUP_ANNOTATION_COMPARATOR);

        if (bestAnnotation == null) return null;

        if (bestAnnotation.isPredicted()) {
            if (!manager.controls.annotatePredict.isGeneratorVisible(bestAnnotation.getGenerator())) return null;
        }

        AnnotationManager.AnnotationTypeState ts = bestAnnotation.getTypeState();
        if (ts.getPersistedVisible()) {
            return ts.color;
        } else {
            return null;
        }
    }

    private final ColorSchemeByAnnotationOptions options;

    @Override
    public boolean requiresAnnotationsByResiduePosition() {
        return true;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void refreshOptions() {
        // Rebuilds the annotation-type checkbox panel so it lists the types currently known to the
        // annotation manager.
        options.refreshAnnotationTypes();
    }

    @Override
    public void calculateProperties(SequenceGraph.SequencePropertyRetriever graphsRetriever, boolean isNucleotide, List<SequenceCharSequence> sequences,
            SequenceType type, ProgressListener progressListener) {
        // Colors here are found per lookup, so only a secondary scheme that works on whole
        // alignment columns needs its properties calculated.
        ColorScheme secondaryColorScheme = getSecondaryScheme();
        if(secondaryColorScheme instanceof AlignmentColumnColorScheme) {
            ((AlignmentColumnColorScheme)secondaryColorScheme).calculateProperties(graphsRetriever, isNucleotide, sequences, type, progressListener);
        }
    }
}
