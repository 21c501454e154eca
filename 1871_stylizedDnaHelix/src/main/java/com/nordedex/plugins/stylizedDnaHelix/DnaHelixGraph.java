/*
 * Draws an animated ball-and-stick double helix for a nucleotide sequence. setResidues keeps the
 * first sequence, and draw walks the pixel columns, advancing a helix phase by one turn per ten
 * bases plus a time offset that repeats every six seconds. At each column where a base is reached,
 * addSlice and addStrand build a six-bead rung coloured by the base and its complement. Between
 * bases, addBead adds backbone-only beads. All beads go into one list, which is sorted by depth
 * and painted back to front, so nearer beads overlap farther ones.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DnaHelixGraph extends SequenceGraph {
    /**
     * First sequence given to setResidues; it is read only through residueAt, which clamps and
     * normalises the index.
     */
    private CharSequence residues;

    @Override
    public boolean getDefaultVisibility() {
        return false;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean isAnimated() {
        // True because draw mixes the current time into the phase, so each repaint shows the helix
        // rotated further.
        return true;
    }

    @Override
    public String getName() {
        return "Stylized DNA Helix";
    }

    @Override
    public void setResidues(List<CharSequence> residues, List<NucleotideGraph> reverseGraph, boolean forceDrawAll) {
        // Only the first entry is kept; the reverse graphs and forceDrawAll are not used.
        this.residues = residues.get(0);
    }

    @Override
    public boolean supportsRenderingLargeRegions() {
        return true;
    }

    /**
     * bpSizeF acts as pixels per base: residueX advances 1/bpSizeF per column, so one base spans
     * bpSizeF columns. The antialiasing hint is saved before beads are drawn and restored at the
     * end.
     */
    public void draw(GeneiousGraphics2D g2, int start, int end, int left, int top, int right, int bottom, double bpSizeF, int imageWidth, int graphWidth, int bpOffset, int scaleXOffset) {
        int bpPerBar = 10;
        double tenBpInGraphs = bpPerBar * bpSizeF;
        // Below 5.8 pixels per base nothing is drawn, and the rendering hint is left untouched.
        if (bpSizeF < 5.8) {
            return;
        }
        // Caps the drawing height at four bases' width: with bpSizeF 8 and a 50-pixel area,
        // heightAdjust is 50-32=18 and bottom moves up by 18.
        int heightAdjust = (int) (bottom - top - bpSizeF*4);
        if (heightAdjust > 0) bottom-=heightAdjust;

        // Bead radius tier: 9 from 10 pixels per base, 7 from 6, else 4, which is only reachable
        // between 5.8 and 6.
        int beadSize = bpSizeF >= 10 ? 9 : bpSizeF >= 6 ? 7 : 4;
        // Phase step per column for one turn per ten bases: at bpSizeF 10 it is 1/100, so a full
        // turn spans 100 columns.
        double tenthsInGraphs = 1/tenBpInGraphs;
        // Starting phase follows the first visible base, e.g. start 123 gives 0.3, so the twist
        // stays tied to sequence position while scrolling; the time term then adds one more turn
        // every 6000 ms.
        double phase = (start % 10) / 10d;
        phase += (double)(SystemUtilities.currentTimeMillis() % 6000) / 6000;
        Object aaHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Starts half a base before start, so at bpSizeF 10 the first rung is placed about five
        // columns in.
        double residueX = start - .5;
        double residueWidth = 1/bpSizeF;
        int currentResidue = start;
        double nextX = currentResidue - 1;

        int shadowRes = bpSizeF > 20 ? 4 : 1; //number of pseudo-bps between real bps
        // Spacing of the backbone-only positions in bases: 0.5 with one in-between position, 0.2
        // with four.
        double shadowSize = 1/(double)(shadowRes + 1);
        // small epsilon so the first shadow position is reliably passed
        nextX = nextX + shadowSize + .0001;

        top+=4;
        bottom-=2;
        boolean swathe = true;

        // Beads are collected instead of painted at once so they can be depth-sorted across all
        // columns.
        List<Bead> beads = new ArrayList<Bead>();
        for (int i = left; i<=right; i++) {
            while (phase > 1) phase--;

            // Between a quarter and three quarters of a turn the two backbone phases swap roles,
            // and the colours swap with them below.
            boolean flip = phase > .25 & phase < .75;
            double opposingPhase = 0.5 + phase;
            if (opposingPhase > 1) opposingPhase--;
            double corrPhase1 = flip ? phase : opposingPhase;
            double corrPhase2 = flip ? opposingPhase : phase;

            // A real base has been reached: add its full rung, restart the in-between positions
            // just after it, and move on; only one base is consumed per column.
            if (residueX >= currentResidue) {
                addSlice(i, top, bottom, phase, corrPhase1, corrPhase2, currentResidue, beadSize, swathe, beads);
                nextX = currentResidue + shadowSize;
                currentResidue++;
            } else if (residueX >= nextX) {
                double residueFraction = residueX - (int)residueX;
                Color PURINE = new Color(0xf26722);
                Color c1,c2;
                // For the single midpoint bead with an odd shadowRes both colours come from
                // currentResidue; otherwise the nearer base is used, so fraction 0.7 picks
                // currentResidue and 0.3 the base before it.
                if ((residueFraction >= .40 && residueFraction <= .60) && (shadowRes % 2 == 1)) {
                    char base1 = residueAt(currentResidue);
                    char base2 = residueAt(currentResidue);

                    c1 = baseColor(base1);
                    c2 = baseColor(complementBase(base2));
                } else {
                    int position = residueFraction > .5 ? currentResidue : currentResidue - 1;
                    char base = residueAt(position);

                    c1 = baseColor(base);
                    c2 = baseColor(complementBase(base));
                }

                if (flip) {
                    Color c = c1;
                    c1 = c2;
                    c2 = c;
                }
                // Schedules the next in-between position one shadowSize further on.
                nextX = nextX + shadowSize;
                if (swathe || !flip) addBead(i, top, bottom, corrPhase1, c1, beadSize, beads);
                if (swathe || flip) addBead(i, top, bottom, corrPhase2, c2, beadSize, beads);
            }
            // Both advance once per column whatever was drawn, keeping rungs and rotation in step.
            residueX = residueX + residueWidth;
            phase = phase + tenthsInGraphs;
        }
        // Larger depth sorts first, so darker, farther beads are painted before nearer ones and
        // end up underneath.
        GeneralUtilities.sort(beads, new Comparator() {
            public int compareByDepth(Bead b1, Bead b2) {
                return  (int)-Math.signum(b1.depth - b2.depth);
            }
            public int compare(Object o, Object o1) {
                return compareByDepth((Bead)o, (Bead)o1);
            }
        });

        for (Bead bead : beads) {
            bead.paint(g2);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaHint);
    }

    /**
     * One sphere to paint: centre, radius tier, colour already shaded, depth used only for
     * sorting, optional top or bottom clip amounts in pixels, and whether a drop shadow is drawn.
     */
    private static class Bead {
        double x;
        double y;
        double depth;
        int radius;
        Color color;
        private final double clipTop;
        private final double clipBottom;
        private final boolean shaded;

        private Bead(double x, double y, double depth, int radius, Color color, double clipTop, double clipBottom, boolean shaded) {
            this.x = x;
            this.y = y;
            this.depth = depth;
            this.radius = radius;
            this.color = color;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
            this.shaded = shaded;
        }

        /**
         * Paints concentric ovals from a dark rim through the base colour to a white highlight,
         * with the shadow shifted one pixel down-right at alpha 80. Sizes are fixed per radius
         * tier, so radius 9 draws a 9-pixel disc.
         */
        public void paint(GeneiousGraphics2D g2) {
            Color c = this.color;
            int imgX = (int) x;
            int imgY = (int) y;
            int imgR = radius;

            Color c2  = blendColors(c, Color.black, 50);
            Color c5  = blendColors(c, Color.black, 25);
            Color c8  = blendColors(c, Color.white, 70);
            Color c10 = blendColors(c, Color.white, 140);
            Color shadow = new Color(0,0,0,80);

            Graphics2D awtGraphics = g2.b();
            Shape oldClip = null;
            // The old clip is stored and restored after painting so later beads are unaffected;
            // clipTop trims the upper part of the disc, clipBottom the lower part.
            if (awtGraphics != null && (clipTop > 0 || clipBottom > 0)) {
                oldClip = awtGraphics.getClip();
                int clipR = radius/2;
                if (clipTop > 0) {
                    awtGraphics.clipRect(imgX - radius, (int) (imgY-clipR+clipTop), radius*2, radius*2);
                }
                if (clipBottom > 0) {
                    awtGraphics.clipRect(imgX - radius, imgY-radius, radius*2,(int)(radius+clipR-clipBottom+3));
                }
            }

            if (imgR <= 4) {
                if (shaded) {
                    g2.setColor(shadow);
                    g2.fillOval(imgX-1,imgY-1,4,4);
                }
                g2.setColor(c);

                g2.fillOval(imgX-2,imgY-2,4,4);
                g2.setColor(c10);
                g2.fillOval(imgX-1,imgY-1,1,1);


            } else if (imgR <= 5) {
                if (shaded) {
                    g2.setColor(shadow);
                    g2.fillOval(imgX-1,imgY-1,5,5);
                }
                g2.setColor(c2);
                g2.fillOval(imgX-2,imgY-2,5,5);
                g2.setColor(c);
                g2.fillOval(imgX-1,imgY-1,2,2);
                g2.setColor(c10);
                g2.fillOval(imgX-1,imgY-1,1,1);

            } else if (imgR <= 7 ) {
                if (shaded) {
                    g2.setColor(shadow);
                    g2.fillOval(imgX-2,imgY-2,7,7);
                }
                g2.setColor(c2);
                g2.fillOval(imgX-3,imgY-3,7,7);
                g2.setColor(c);
                g2.fillOval(imgX-2,imgY-2,5,5);
                g2.setColor(c8);
                g2.fillOval(imgX-1,imgY-1,3,3);
                g2.setColor(c10);
                g2.fillOval(imgX-1,imgY-1,1,1);

            } else {
                if (shaded) {
                    g2.setColor(shadow);
                    g2.fillOval(imgX-3,imgY-3,9,9);
                }
                g2.setColor(c2);
                g2.fillOval(imgX-4,imgY-4,9,9);
                g2.setColor(c5);
                g2.fillOval(imgX-3,imgY-3,7,7);
                g2.setColor(c);
                g2.fillOval(imgX-2,imgY-2,5,5);
                g2.setColor(c8);
                g2.fillOval(imgX-1,imgY-1,3,3);
                g2.setColor(c10);
                g2.fillOval(imgX-1,imgY-1,1,1);
            }

            if (oldClip != null) {
                awtGraphics.setClip(oldClip);
            }
        }
    }

    /**
     * Fixed colours per base; any other character gets dark blue from the packed RGB value 127.
     */
    private static Color baseColor(char base) {
        if (base == 'A') return new Color(255,0,0);
        if (base == 'G') return new Color(255,255,0);
        if (base == 'C') return new Color(0,0,255);
        if (base == 'T') return new Color(0,255,0);
        return new Color(127);
    }

    /**
     * Darkens by depth: offCenter 0.75, the largest value foreshorten gives, blends 192/256 toward
     * black.
     */
    private static Color shadeColor(Color color, double offCenter) {
        return blendColors(color, Color.black, (int)(offCenter*256));
    }

    // Lays out one rung of beads between the two backbone positions; the middle bead is clipped where the rung crosses itself.
    private void addStrand(int x, double y1, double y2, Color c1, Color c2, boolean forward, double phase1, double phase2, int radius, List<Bead> beads) {
        double depthScale = 1;
        double depth1 = foreshorten(phase1) * depthScale;
        double depth2 = foreshorten(phase2) * depthScale;
        // Six beads span the rung from y1 to y2, or from y2 upward when forward is false; the
        // first three take c1, the last three c2, and a null colour leaves its half empty. Depth
        // runs linearly from the larger phase depth to the smaller.
        int beadCount = 6;
        double gap = 0;
        double step = (y2 - y1 - gap) / (beadCount - 1);
        double y = y1;
        if (!forward) {
            step *= -1;
            y = y2;
            gap *= -1;
        }
        if (depth2 < depth1) {
            double temp = depth1;
            depth1 = depth2;
            depth2 = temp;
        }
        double depth = depth2;
        double depthStep = -(depth2 - depth1) / (beadCount - 1);
        for (int n = 0; n < beadCount; n++) {
            if (n == beadCount / 2) y += gap;
            Color color = n < beadCount / 2 ? c1 : c2;
            if (color != null) {
                Color c = shadeColor(color, depth);
                boolean clipTop = false;
                boolean clipBottom = false;
                double clipAmount = radius * Math.abs(step) / 27.0;
                // When beads are spaced more than half a radius apart, the first bead of the
                // second half gets an unclipped, unshadowed copy placed just behind it in depth,
                // and the front copy is clipped on the side facing the previous bead. Example:
                // radius 9 and step 18 give clipAmount 9*18/27 = 6.
                if (Math.abs(step) > radius / 2 && n == beadCount / 2) {
                    if (step > 0) {
                        clipTop = true;
                    } else if (step < 0) {
                        clipBottom = true;
                    }
                    beads.add(new Bead(x, (int) y, depth - depthStep + 1e-05, radius, c, 0, 0, false));
                }
                beads.add(new Bead(x, (int) y, depth, radius, c, clipTop ? clipAmount : 0, clipBottom ? clipAmount : 0, true));
            }
            y += step;
            depth += depthStep;
        }
    }

    /**
     * The two strand heights are the sines of phase and phase plus half a turn, ordered so y1 is
     * the upper one; forward toggles on that swap and again on flip, which also swaps colours.
     * Example: phase 0.1 gives sines 0.59 and -0.59, so they swap and forward becomes true.
     */
    private void addSlice(int i, int top,int bottom, double phase, double corrPhase1, double corrPhase2, int currentResidue, int beadSize, boolean swathe, List<Bead> beads) {
        char base = residueAt(currentResidue);
        Color c1 = baseColor(base);
        Color c2 = swathe ? baseColor(complementBase(base)) : null;
        boolean forward = false;
        boolean flip = phase >= .25 && phase <= .75;
        double angle = phase * Math.PI * 2;
        double sin1 = Math.sin(angle);
        double sin2 = Math.sin(angle + Math.PI);
        if (sin2 < sin1) {
            double temp = sin1;
            sin1 = sin2;
            sin2 = temp;
            forward = !forward;
        }
        if (flip) {
            Color c = c1;
            c1 = c2;
            c2 = c;
            forward = !forward;
        }
        addStrand(i, interpolate(top, bottom, sin1), interpolate(top, bottom, sin2), c1, c2, forward, corrPhase1, corrPhase2, beadSize, beads);
    }

    /**
     * Clamps the index into the sequence, uppercases, and reads U as T so RNA gets DNA colours.
     */
    private char residueAt(int base) {
        if (base < 0) base = 0;
        if (base >= residues.length()) base = residues.length()-1;
        char residue = Character.toUpperCase(residues.charAt(base));
        if (residue == 'U') residue = 'T';
        return residue;
    }

    private void addBead(int i, int top, int bottom, double phase, Color color, int size, List<Bead> beads) {
        // Depth and height come from the same phase, so a backbone bead sits on the same sine
        // curve as the rung ends.
        double depth = foreshorten(phase);
        double y = interpolate(top, bottom, Math.sin(phase*Math.PI*2));
        Color c = shadeColor(color,depth);
        beads.add(new Bead(i, y, depth, size, c, 0, 0, true));
    }

    /**
     * Maps phase to distance from phase 0: 0.2 gives 0.3, 0.8 becomes -0.2 and also gives 0.3, and
     * 0.5 gives the maximum 0.75.
     */
    private double foreshorten(double phase) {
        double testPhase = phase;
        if (testPhase > .5) testPhase--;
        return Math.abs(testPhase)*1.5;
    }

    /**
     * Watson-Crick pairing; any other character is returned unchanged.
     */
    private static char complementBase(char base) {
        if (base == 'A') return 'T';
        if (base == 'T') return 'A';
        if (base == 'C') return 'G';
        if (base == 'G') return 'C';
        return base;

    }

    /**
     * Scale -1 maps to top, 0 to the midpoint, 1 to bottom; with top 4 and bottom 36, scale 0.5
     * gives 20+8=28.
     */
    private double interpolate(double top, double bottom, double scale) {
        return (top+bottom)/2+(bottom-top)/2 * scale;
    }

    public int getDefaultHeight() {
        return 40;
    }


    /**
     * Each channel is weighted about factor/256 toward color2, e.g. red 200 with black at factor
     * 50 gives 200*205/256 = 160.
     */
    public static Color blendColors(Color color1, Color color2, int factor) { /* factor is /256 */
        int r = (color1.getRed()*(255-factor) + factor*color2.getRed())/256;
        int g = (color1.getGreen()*(255-factor) + factor*color2.getGreen())/256;
        int b = (color1.getBlue()*(255-factor) + factor*color2.getBlue())/256;
        return new Color(r,g,b);
    }

}
