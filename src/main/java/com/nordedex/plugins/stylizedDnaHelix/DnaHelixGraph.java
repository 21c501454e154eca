/*
 * Renders a rotating, shaded double helix above a nucleotide sequence. draw walks the pixel
 * columns from startX to endX and advances a fractional residue cursor and a helix phase together.
 * At each residue boundary, addStrandPair adds a rung of backbone beads, and between boundaries,
 * addBead adds single strand beads at sine-based heights. Every bead goes into a list that is
 * sorted from far to near and then painted, so nearer beads cover farther ones. setResidues must
 * run before draw, because residueAt reads residues.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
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

import org.virion.jam.util.SimpleListener;

public class DnaHelixGraph extends SequenceGraph {

	private CharSequence residues;
	private Options options = new Options(this.getClass());
	private final Options.BooleanOption animatedOption = options.addBooleanOption("animated", "Animated", true);
	/**
	 * pausedElapsed and startTime are kept consistent by the constructor's listener, so the phase
	 * stays continuous across pause and resume.
	 */
	private long pausedElapsed;
	private long startTime;

	public DnaHelixGraph() {        
		// Switching off records how far the animation has run. Switching on moves startTime back
		// by that amount. Example: startTime 1000, paused at 4000 gives 3000; resumed at 10000
		// gives startTime 7000, and elapsed continues from 3000.
		animatedOption.addChangeListener(new SimpleListener(){
			public void objectChanged() {
				if (!animatedOption.getValue()){
					pausedElapsed = SystemUtilities.milliTime() - startTime;
				}else{
					startTime = SystemUtilities.milliTime() - pausedElapsed;
				}
			}
		});
	}

	public boolean getDefaultVisibility() {
		return false;
	}

	public String getDescription() {
		return null;
	}

	public boolean isAnimated() {
		return true;
	}

	public String getName() {
		return "Stylized DNA Helix";
	}


	@Override
	public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> nucleotideGraphs, boolean ignoreEndGaps) {
		residues = sequences.get(0);
	}

	public boolean supportsRenderingLargeRegions() {
		return true;
	}

	public Options getOptions() {
		return options;
	}


	public void draw(GeneiousGraphics2D graphics, int startResidue, int endResidue, int startX, int startY, int endX,
					 int endY, double averageResidueWidth, int previousSectionWidth, int nextSectionWidth,
					 int previousSectionResidueCount, int nextSectionResidueCount) {

		int turnLength = 10; // Spacing in residues between full iterations of the helix.
		final double turnWidth = averageResidueWidth * turnLength;
		// Below 5.8 pixels per residue nothing is drawn, and the antialias hint is left untouched.
		if (averageResidueWidth < 5.8) {
			return;
		}
		// Caps the drawing height at four residue widths. Example: width 10, startY 0, endY 60
		// gives excess 20, so endY becomes 40.
		int excess = (int)(endY - startY - averageResidueWidth*4);
		if (excess > 0) {
			endY -= excess;
		}
		// Width at least 10 gives size 9, at least 6 gives 7, and anything from 5.8 up to 6 gives
		// 4.
		final int beadRadius = averageResidueWidth >= 10 ? 9 : (averageResidueWidth >= 6 ? 7 : 4);
		// The phase advances by this much per pixel, so one full turn spans turnWidth pixels (100
		// at width 10).
		final double stepFraction = 1.0 / turnWidth;
		// Ties the phase to the residue index so that sections starting at different residues line
		// up. Example: startResidue 23 gives 0.3.
		double phaseOffset = (double) (startResidue % turnLength) / (double) turnLength;
		int animationPeriod = 6000;
		long elapsed;
		if (animatedOption.getValue()){
			elapsed = SystemUtilities.milliTime() - startTime;
		}else{
			elapsed = pausedElapsed;
		}
		// elapsed modulo 6000 adds up to one extra turn, so the helix rotates once every six
		// seconds.
		double phase = (phaseOffset + ((double) (elapsed % animationPeriod) / ((double) animationPeriod))); // Current phase; only the fractional part is used.
		// The original antialias hint is restored after painting.
		Object renderingHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double residueCursor = startResidue;
		// Starting half a residue early places the first rung half a residue width into the
		// section.
		residueCursor -= 0.5;
		double cursorStep = 1.0 / averageResidueWidth;
		int nextResidue = startResidue;
		// Wide residues get four intermediate strand positions per residue instead of one. subStep
		// is then 0.2, or 0.5 for a single position.
		int subSteps = averageResidueWidth > 20 ? 4 : 1;
		double subStep = 1.0 / (subSteps + 1.0);
		double nextSubBoundary = (nextResidue - 1 + subStep + 0.0001); // +0.0001 intended to avoid rounding errors
		startY += 4;
		endY -= 2;
		boolean first = true;
		List<Bead> beads = new ArrayList<Bead>();
		for (int x = startX; x <= endX; x++) {
			// p2 is the opposite strand, half a turn ahead. While p lies strictly between 0.25 and
			// 0.75, p2 and p3 trade places, which keeps their front/back order for addStrandPair.
			double p = phase % 1.0;
            int swapped = (p > 0.25 ? 1 : 0) & (p < 0.75 ? 1 : 0);
			double p2 = (p + 0.5) % 1;
			double p3 = p;

			if (swapped != 0){//These just assist with the helix rendering
				double temp = p2;
				p2 = p3;
				p3 = temp;
			}
            
			if (residueCursor >= nextResidue) {
				// We're at the next residue, add a strand-pair.
				addStrandPair(x, startY, endY, p, p2, p3, nextResidue, beadRadius, first, beads);
                // The next strand bead comes one subStep past the residue that just got its rung.
                nextSubBoundary = (nextResidue + subStep);
				nextResidue++;
			} 
			else if (residueCursor >= nextSubBoundary){
                // within is the cursor's position inside the current residue, between 0 and 1.
                double within = residueCursor-(int)residueCursor ;
                Color a;
                Color b;
                Color hBond = new Color(242,103,34);
                if (within >= .4 && within <= .6 && subSteps % 2 == 1 ){
                    char residue = residueAt(nextResidue);
                    char comp = residueAt(nextResidue);
                    a = baseColor(residue);
                    b = baseColor(complement(comp));
                }else{
                    // The colour comes from whichever residue the cursor is nearer: past the
                    // midpoint it is nextResidue, otherwise the previous one.
                    char residue = within > .5 ? residueAt(nextResidue) : residueAt(nextResidue-1);
                    a = baseColor(residue);
                    b = baseColor(complement(residue));
                }
                // The colours swap together with p2 and p3, so each colour stays on its strand.
                if (swapped != 0){
                    Color temp = a;
                    a = b;
                    b = temp;
                }       
                nextSubBoundary += subStep;
                if (first || swapped == 0){
                    addBead(x,startY,endY, p2,a, beadRadius, beads);
                }
                if (first || swapped != 0){
                    addBead(x, startY, endY, p3, b,  beadRadius, beads);
                }
			}
			residueCursor += cursorStep;
			// Rebuilding phase from the already wrapped p keeps it close to the range 0 to 1.
			phase = p + stepFraction;
		}
		// Sorts by descending depth, so background beads are drawn first and foreground beads
		// overlap them.
		GeneralUtilities.sort(beads, new Comparator<Bead>() {
			public int compare(Bead a, Bead b) {
				return (int)-Math.signum(a.depth-b.depth);
			}
		});
		for(Bead bead : beads){
			bead.draw(graphics);
		}
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
	}

	/**
	 * A single shaded disc queued for depth-sorted drawing. lowerCut and upperCut are pixel
	 * amounts clipped off its top and bottom.
	 */
	private static class Bead {
		double x;
		double y;
		double depth;
		int size;
		Color color;
		private final double lowerCut;
		private final double upperCut;
		private final boolean hasShadow;

		private Bead(double x, double y, double depth, int size, Color color, double lowerCut, double upperCut, boolean hasShadow) {
			this.x = x;
			this.y = y;
			this.depth = depth;
			this.size = size;
			this.color = color;
			this.lowerCut = lowerCut;
			this.upperCut = upperCut;
			this.hasShadow = hasShadow;
		}

		public void draw(GeneiousGraphics2D graphics) {
			Color color = this.color;
			int cx = (int) x;
			int cy = (int) y;

			Color darkColor = blend(color, Color.BLACK, 50);
			Color midColor = blend(color, Color.BLACK, 25);
			Color highlight = blend(color, Color.WHITE, 70);
			Color brightHighlight = blend(color, Color.WHITE, 140);
			Color shadowColor = new Color(0, 0, 0, 80);
			// Cuts apply only when a flat Graphics2D is available; otherwise the bead is drawn
			// whole.
			Graphics2D g2 = graphics.getGraphicsIfFlat();
			Shape savedClip = null;
			if (g2 != null) {
				if (lowerCut > 0 || upperCut > 0) {
					savedClip = g2.getClip();
					int half = size / 2;
					if (lowerCut > 0) {
						// clipRect intersects with the current clip, keeping rows from cy - half +
						// lowerCut downward. Example: size 9 and lowerCut 2 start the visible area
						// at cy - 2.
						g2.clipRect(cx - size, (int) (cy - half + lowerCut), (size * 2), size * 2);
					}
					if (upperCut > 0) {
						// Keeps rows from cy - size for a height of size + half - upperCut + 3,
						// which trims the bottom.
						g2.clipRect(cx - size, cy - size, (size * 2), (int) (size + half - upperCut + 3));
					}
				}
			}

			// Size tiers stack concentric ovals: an optional shadow offset one pixel down-right, a
			// darker rim, the base colour, a highlight and a one-pixel bright spot.
			if (size <= 4) {
				if (hasShadow) {
					graphics.setColor(shadowColor);
					graphics.fillOval(cx - 1, cy - 1, 4, 4);
				}
				graphics.setColor(color);
				graphics.fillOval(cx - 2, cy - 2, 4, 4);
				graphics.setColor(brightHighlight);
				graphics.fillOval(cx - 1, cy - 1, 1, 1);
			} else if (size <= 5) {
				if (hasShadow) {
					graphics.setColor(shadowColor);
					graphics.fillOval(cx - 1, cy - 1, 5, 5);
				}
				graphics.setColor(darkColor);
				graphics.fillOval(cx - 2, cy - 2, 5, 5);
				graphics.setColor(color);
				graphics.fillOval(cx - 1, cy - 1, 2, 2);
				graphics.setColor(brightHighlight);
				graphics.fillOval(cx - 1, cy - 1, 1, 1);
			} else if (size <= 7) {
				if (hasShadow) {
					graphics.setColor(shadowColor);
					graphics.fillOval(cx - 2, cy - 2, 7, 7);
				}

				graphics.setColor(darkColor);
				graphics.fillOval(cx - 3, cy - 3, 7, 7);
				graphics.setColor(color);
				graphics.fillOval(cx - 2, cy - 2, 5, 5);
				graphics.setColor(highlight);
				graphics.fillOval(cx - 1, cy - 1, 3, 3);
				graphics.setColor(brightHighlight);
				graphics.fillOval(cx - 1, cy - 1, 1, 1);
			} else {
				if (hasShadow) {
					graphics.setColor(shadowColor);
					graphics.fillOval(cx - 3, cy - 3, 9, 9);
				}
				graphics.setColor(darkColor);
				graphics.fillOval(cx - 4, cy - 4, 9, 9);
				graphics.setColor(midColor);
				graphics.fillOval(cx - 3, cy - 3, 7, 7);
				graphics.setColor(color);
				graphics.fillOval(cx - 2, cy - 2, 5, 5);
				graphics.setColor(highlight);
				graphics.fillOval(cx - 1, cy - 1, 3, 3);
				graphics.setColor(brightHighlight);
				graphics.fillOval(cx - 1, cy - 1, 1, 1);

			}
			if (savedClip != null) {
				g2.setClip(savedClip);
			}
		}
	}

	/**
	 * Any character other than A, C, G or T falls back to a single fixed colour.
	 */
	private static Color baseColor(char residue) {
		if (residue == 'A') {
			return new Color(255, 0, 0);
		} else if (residue == 'C') {
			return new Color(0, 0, 255);
		} else if (residue == 'G') {
			return new Color(255, 255, 0);
		} else if (residue == 'T') {
			return new Color(0, 255, 0);
		} else {
			return new Color(127);
		}
	}

	/**
	 * The two strand heights are sin(2πp) and its opposite. They are ordered so that sinA is the
	 * smaller, and each reordering or front/back colour swap toggles swapped, which sets the
	 * direction addBackbone walks. b is null when includeColor is false, and addBackbone skips
	 * null colours.
	 */
	private void addStrandPair(int x, int topY, int bottomY, double p, double p2, double p3, int residue, int size, boolean includeColor, List<Bead> beads) {
		char resiChar = residueAt(residue);
		Color a = baseColor(resiChar);
		Color b = includeColor ? baseColor(complement(resiChar)) : null;

		boolean swapped = false;
		boolean frontSwapped = (p >= 0.25) && (p <= 0.75);

		double a2 = p * Math.PI * 2.0;
		double sinA = Math.sin(a2);
		double sinB = Math.sin(a2 + Math.PI);


		if (sinB < sinA) {
			double temp = sinA;
			sinA = sinB;
			sinB = temp;
			swapped = !swapped;
		}

		if (frontSwapped) {
			Color t = a;
			a = b;
			b = t;
			swapped = !swapped;
		}

		addBackbone(x, interpolate(topY, bottomY, sinA), interpolate(topY, bottomY, sinB), a, b, swapped, p2, p3, size, beads);
	}

	/**
	 * Clamps the index into range, so positions before the start or past the end repeat the edge
	 * residue. U becomes T so RNA gets DNA colours and complements. residues must be set and
	 * non-empty.
	 */
	private char residueAt(int residue) {
		if (residue < 0) {
			residue = 0;
		}
		if (residue >= residues.length()) {
			residue = residues.length() - 1;
		}
		char resi = Character.toUpperCase(residues.charAt(residue));
		if (resi == 'U') {
			resi = 'T';
		}
		return resi;
	}

	/**
	 * Lays six beads evenly between the two strand heights. The first three take colour a and the
	 * rest take b. Depth runs linearly from rad2 down to rad1.
	 */
	private void addBackbone(int x, double startY, double endY, Color a, Color b, boolean invertColor, double lowerCut, double upperCut, int size, List<Bead> beads) {
		double A = 1.0;
		double rad1 = radialOffset(lowerCut) * A;
		double rad2 = radialOffset(upperCut) * A;
		final int BACKBONE_COUNT = 6;
		double cutOffset = 0.0;

		double step = (endY - startY - cutOffset) / (BACKBONE_COUNT - 1);
		double pos = startY;
		// Without inversion the walk starts at endY and moves upward.
		if (!invertColor) {
			step *= -1;
			pos = endY;
			cutOffset *= -1;
		}

		if (rad2 < rad1) {
			double temp = rad1;
			rad1 = rad2;
			rad2 = temp;
		}
		double depth = rad2;
		// Example: rad1 0.3 and rad2 0.9 give depthInc -0.12 and depths 0.9, 0.78, 0.66, 0.54,
		// 0.42, 0.3.
		double depthInc = -(rad2 - rad1) / (BACKBONE_COUNT - 1);
		for (int i = 0; i < BACKBONE_COUNT; i++) {
			if (i == (BACKBONE_COUNT / 2)) {
				pos += cutOffset;
			}
			Color base = i < (BACKBONE_COUNT / 2) ? a : b;
			if (base != null) {
				Color c5 = shade(base, depth);
				int cutTop = 0;
				int cutBottom = 0;
				// The cut grows with bead spacing. Example: size 9 and step 10 give about 3.33
				// pixels.
				double clampOffset = size * Math.abs(step) / 27.0;
				// When beads are more than size / 2 apart (integer division), the middle bead gets
				// an uncut twin at the same spot. The twin's depth is just beyond the previous
				// bead's, so it is drawn before both of them.
				if (Math.abs(step) > size / 2 && i == BACKBONE_COUNT / 2) {
					if (step > 0) {
						cutTop = 1;
					} else if (step < 0) {
						cutBottom = 1;
					}
					beads.add(new Bead(x, (int) pos, depth - depthInc + 0.00001, size, c5, 0, 0, false));
				}
				beads.add(new Bead(x, (int) pos, depth, size, c5, cutTop != 0 ? clampOffset : 0, cutBottom != 0 ? clampOffset : 0, true));
			}
			pos += step;
			depth += depthInc;
		}
	}

	private static Color shade(Color color, double amount) {
		// depth of up to 0.75 gives a blend amount of up to 192 toward black.
		return blend(color, Color.BLACK, (int) (amount * 256));
	}

	/**
	 * Weights are (255 - amount) and amount over 256. Example: blend(pure red, WHITE, 70) gives
	 * red 254 and green and blue 69.
	 */
	public static Color blend(Color a, Color b, int amount) {
		int red = ((a.getRed() * (255 - amount)) + amount * b.getRed()) / 256;
		int green = ((a.getGreen() * (255 - amount)) + amount * b.getGreen()) / 256;
		int bl = ((a.getBlue() * (255 - amount)) + amount * b.getBlue()) / 256;
		return new Color(red, green, bl);
	}

	/**
	 * Maps each base to its Watson-Crick partner; any other character is returned unchanged.
	 */
	private static char complement(char residue) {
		if (residue == 'A') {
			return 'T';
		}
		if (residue == 'T') {
			return 'A';
		}
		if (residue == 'C') {
			return 'G';
		}
		if (residue == 'G') {
			return 'C';
		}
		return residue;
	}

	private void addBead(int x, int startY, int endY, double p, Color base, int size, List<Bead> beads) {
		// The strand bead's height is the sine of its phase, mapped between startY and endY.
		double depth = radialOffset(p); // 0 is closest to the foreground, larger values are further in the background.

		double y = interpolate(startY, endY, Math.sin(p * Math.PI * 2.0));

		Color c5 = shade(base, depth);
		beads.add(new Bead(x, y, depth, size, c5, 0, 0, true));
	}

	/**
	 * Wraps p into -0.5 to 0.5 and scales its magnitude by 1.5. p = 0 gives 0, p = 0.5 gives 0.75,
	 * and p = 0.8 gives 0.3.
	 */
	private double radialOffset(double p) {
		double v = p;
		if (v > 0.5) {
			v -= 1;
		}
		v = Math.abs(v) * 1.5;
		return v;
	}

	/**
	 * amount -1 gives a, 0 gives the midpoint, and 1 gives b.
	 */
	private double interpolate(double a, double b, double amount) {
		return ((a + b) / 2) + (amount * (b - a) / 2);
	}

    @Override
    public int getDefaultHeight() {
        return 40;
    }
}
