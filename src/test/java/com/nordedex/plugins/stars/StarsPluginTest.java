/*
 * Builds the viewer that the stars plugin offers for a single nucleotide document and paints it
 * again and again into an off-screen image to check its animation. The first paint must show only
 * the panel background; after 200 more paints the corner must be black and a moderate number of
 * pixels lit.
 */
package com.nordedex.plugins.stars;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StarsPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    @Test
    public void starfieldOpensFromBehindTheBackgroundAfterAnIntro() {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("s", "ACGT"));
        // The viewer is created for a 4-base sequence, and the test expects a component that
        // already has a fixed 640 by 480 size, without any layout.
        JComponent panel = new StarsPlugin().getDocumentViewerFactories()[0].createViewer(new AnnotatedPluginDocument[]{document}).getComponent();
        assertEquals(640, panel.getWidth());
        assertEquals(480, panel.getHeight());

        panel.setDoubleBuffered(false);   // painted straight into the image, outside any window
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        panel.paint(g);
        // Masking with 0xFFFFFF drops the alpha byte, so colours compare on red, green and blue
        // alone.
        int background = panel.getBackground().getRGB() & 0xFFFFFF;
        // the first frames hide the stars completely
        assertEquals(background, image.getRGB(320, 240) & 0xFFFFFF);
        assertEquals(background, image.getRGB(5, 5) & 0xFFFFFF);

        // The test relies on each paint moving the animation on by a frame, so 200 paints carry it
        // past the intro.
        for (int frame = 0; frame < 200; frame++) {
            panel.paint(g);
        }
        // after the intro the sky is black with stars in it
        assertEquals(Color.BLACK.getRGB() & 0xFFFFFF, image.getRGB(0, 0) & 0xFFFFFF);
        // Counts every pixel that is not pure black.
        int lit = 0;
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 480; y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
                    lit++;
                }
            }
        }
        // More than 50 lit pixels but fewer than a quarter of the 307200, that is under 76800,
        // means scattered stars rather than an empty or filled sky.
        assertTrue("lit pixels: " + lit, lit > 50 && lit < 640 * 480 / 4);
    }
}
