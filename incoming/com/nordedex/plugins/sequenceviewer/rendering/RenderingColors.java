/*
 * Draws one letter under each residue of the given ranges, or one amino-acid letter per whole
 * codon in a reading frame. For each range group, the sequence comes from the viewer, each
 * letter's position comes from the sequence layout, and the canvas draws the letter there.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import jebl.evolution.sequences.GeneticCode;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Draws the translations of the sequences, in the colours of the colour scheme.
 */
public class RenderingColors {
    /** Text colour used when a colour scheme gives none. */
    public static final Color DEFAULT = new Color(64, 64, 64);

    /**
     * drawTranslation reads sequences from viewer and letter positions from metrics.
     */
    private final SequenceViewerController viewer;
    private final SequenceLayout metrics;
    private final CanvasLayout canvasLayout;
    private final SequenceViewerRenderer renderer;

    public RenderingColors(SequenceViewerController viewer, SequenceLayout metrics, CanvasLayout canvasLayout, SequenceViewerRenderer renderer) {
        this.viewer = viewer;
        this.metrics = metrics;
        this.canvasLayout = canvasLayout;
        this.renderer = renderer;
    }

    /**
     * Draws, under the residues of the ranges, the complement strand (when complement is set) or
     * the translation in a reading frame (universal code). Letters are placed at the layout's
     * positions for those rows.
     *
     * @param frame the reading frame, or null to draw the residues or their complement
     */
    public void drawTranslation(SequenceViewerGeneiousGraphicsImplementation canvas, RegionPainter.RenderPass pass, BufferedImage image,
                                List<Rectangle> clips, List<SequenceViewerRenderer.RangeGroup> ranges, boolean complement,
                                SequenceViewerTranslationFrame frame) {
        // The colour is set once, so every letter drawn below uses it.
        canvas.setColor(DEFAULT);
        for (SequenceViewerRenderer.RangeGroup group : ranges) {
            SequenceDocument sequence = viewer.getSequence(group.sequence);
            // A group whose sequence the viewer cannot return is skipped.
            if (sequence == null) {
                continue;
            }
            CharSequence residues = sequence.getCharSequence();
            // A frame takes precedence, so complement only chooses the row when frame is null.
            SequenceLayout.CanvasPosition position = frame != null ? SequenceLayout.CanvasPosition.TRANSLATION_RESIDUES
                    : complement ? SequenceLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : SequenceLayout.CanvasPosition.RESIDUES;
            for (SequenceViewerRenderer.ResidueRange range : group.ranges) {
                // The range is clamped to the sequence: 5..20 on 10 residues draws 5..9, a
                // negative minimum starts at 0, and a minimum past the end draws nothing.
                int last = Math.min(range.maximum, residues.length() - 1);
                for (int i = Math.max(0, range.minimum); i <= last; i++) {
                    String text;
                    if (frame == null) {
                        CharSequence residue = residues.subSequence(i, i + 1);
                        text = (complement ? SequenceUtilities.reverseComplement(residue) : residue).toString();
                    } else {
                        // Frames are numbered from 1, so frame 2 gives frameStart 1 and codons
                        // starting at 1, 4, 7 and so on.
                        int frameStart = frame.getFrame() - 1;
                        // The length check drops a partial codon at the end: with 9 residues in
                        // frame 2, i = 7 would need residues 7 to 9 and is skipped.
                        if (i < frameStart || (i - frameStart) % 3 != 0 || i + 3 > residues.length()) {
                            continue;
                        }
                        String codon = residues.subSequence(i, i + 3).toString();
                        // A reverse frame reads the same forward residues but translates their
                        // reverse complement.
                        if (frame.isReverse()) {
                            codon = SequenceUtilities.reverseComplement(codon).toString();
                        }
                        text = GeneticCode.UNIVERSAL.getTranslation(codon).getCode();
                    }
                    // Fractional layout coordinates are truncated when passed to drawString.
                    Point2D point = metrics.pointAt(group.sequence, i, position, frame, null);
                    canvas.drawString(text, (int) point.getX(), (int) point.getY());
                }
            }
        }
    }
}
