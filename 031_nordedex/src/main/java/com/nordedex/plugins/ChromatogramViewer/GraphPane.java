package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JComponent;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public class GraphPane extends JComponent {

    private int maximumVerticalValue = 0;
    private double optimumYScale = 0;
    private final int traceLength;
    private boolean markCalls = true; //If true lines under peaks representing called bases will be drawn
    private NucleotideGraphSequenceDocument graph;

    public GraphPane(NucleotideGraphSequenceDocument graph) {
        this.graph = graph;
        traceLength = graph.getGraphLength();
    }

    private static int maxValue(int[] data) {
        // data must hold at least one element.
        int max = data[0];
        for (int i = 1; i < data.length; i++) {
            max = Math.max(max, data[i]);
        }
        return max;
    }

	public Color greenForeground = Color.GREEN.darker();
	public Color redForeground = Color.RED.darker();
	public Color blueForeground = Color.BLUE;
	public Color yellowForeground = new Color(255, 200,0).darker();

	private Color colorFor(NucleotideState state) {
		// Gaps and unknowns have no colour, so callers receive null.
		if(state.isGap() || Nucleotides.isUnknown(state)) {
			return null;
		}
		if(state == Nucleotides.A_STATE) {
			return redForeground;
		} else if(state == Nucleotides.G_STATE) {
			return yellowForeground;
		} else if(state == Nucleotides.T_STATE) {
			return greenForeground;
		} else if(state == Nucleotides.C_STATE) {
			return blueForeground;
		} else if(state == Nucleotides.N_STATE) {
			// shouldn't happen
			return Color.pink;
		} else {
			State[] basicStates = state.getCanonicalStates().toArray(new State[0]);
			if(basicStates.length == 2) {
				Color color1 = colorFor((NucleotideState) basicStates[0]);
				Color color2 = colorFor((NucleotideState) basicStates[1]);
				// A two-base ambiguity code is coloured as the average of its two bases' colours.
				return new Color((color1.getRed() + color2.getRed()) / 2,
						(color1.getGreen() + color2.getGreen()) / 2,
						(color1.getBlue() + color2.getBlue()) / 2);
			} else {
				// shouldn't happen since this is only an ambiguous state code
				return Color.BLACK;
			}
		}
	}

	/**
	 * The order is A, C, G, T, matching the channel order read in getOptimumYScale.
	 */
	static private int[] baseIndices =
			new int[]{Nucleotides.A_STATE.getIndex(),
					Nucleotides.C_STATE.getIndex(),
					Nucleotides.G_STATE.getIndex(),
					Nucleotides.T_STATE.getIndex()};

	private int[] graphValues(int index) {
		return graph.getGraphValues(index);
	}

	/**
	 * The optimum scaling of graph values is that which keeps the top of at most about 0.3% of the base peaks' heights cut off
	 * (this assumes the trace heights fall in a normal distribution where, 3 standard deviations above the optimum cut will catch this
	 * proportion of the population).
	 *
	 * @return the optimum ratio of vertical bounds to actual graph height
	 */
	public double getOptimumFactor() {
		// This is a fraction of the tallest sample, used as the maxFactor when setMaxFactor
		// receives 0.
		return getOptimumYScale() / getMaximumVerticalValue();
	}

	private double getOptimumYScale() {
		// A value of 0 means "not yet computed". The result is cached for the life of the pane
		// because the graph never changes.
		if (optimumYScale == 0) {
			int[] positions = graph.getGraphSitePositions();
			int[] a = graphValues(0);
			int[] c = graphValues(1);
			int[] g = graphValues(2);
			int[] t = graphValues(3);
			double total = 0;
			double totalSquares = 0;
			double highest = -1;
			for (int i : positions) {
				// Only the tallest of the four channels at each called site counts toward the
				// statistics.
				int v = Math.max(Math.max(a[i], c[i]), Math.max(g[i], t[i]));
				total += v;
				totalSquares += v * v;
				highest = Math.max(highest, v);
			}
			int count = positions.length;
			double mean = total / count;
			double sd = Math.sqrt((totalSquares - count * mean * mean) / (count - 1));
			// Using mean + 3 sd means roughly the tallest 0.3% of called peaks are clipped.
			// Capping it at highest keeps the scale from going above the tallest real peak. For
			// example, mean 500 and sd 200 give 1100, but if the highest peak is 900 the result is
			// 900.
			optimumYScale = Math.min(mean + 3 * sd, highest);
		}
		return optimumYScale;
	}

	private int getMaximumVerticalValue() {
		// Same zero-means-unset caching as optimumYScale. This is the tallest sample over all four
		// channels.
		if (maximumVerticalValue == 0) {
			for (int i : baseIndices) {
				maximumVerticalValue = Math.max(maxValue(graphValues(i)), maximumVerticalValue);
			}
		}
		return maximumVerticalValue;
	}

	public boolean showPcon = true;

	// If w = 1, it'll set the preferred width such that 1 pixel is used per unit of
	// graph resolution.
	private double widthScale = 1.0;

	private int topInset = 5;
	private int statusHeight = 45; // this gets set in paint, and should probably be done differently.
	public int logoHeight = 100;
	public int minFontSize = 8;
	public double maxFactor = 1;
	private int imageHeight;

	private double pixelToValue(int pixelY) {
		double maxVal = getMaximumVerticalValue();
		return (pixelY - (statusHeight + topInset)) / (maxFactor * maxVal);
	}

	private int valueToPixel(int value, double yScale) {
		// Screen y grows downward. Value 0 lands at imageHeight - statusHeight, the x axis.
		// Negative values passed with yScale 1.0 give pixel rows below the axis, and the label
		// rows are placed that way.
		return imageHeight - statusHeight - (int) (value * yScale);
	}

	final private double confFactor = 10.0; // the standard for determining the height of a base call on the pcon

	@Override
	public void paint(Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		imageHeight = getHeight();
		// a useful approximation, checking width is much more fiddly than the height...
		final int imageWidth = getWidth();

		final int baseRowHeight = showPcon ? logoHeight : 11;

		// This sums the heights of the rows drawn below the axis, minus topInset. It must run
		// before any valueToPixel or pixelToValue call in this paint, because both read it.
		statusHeight = 7 /*xAxisRule*/ + baseRowHeight /*bases*/ + 2 /*base tick top*/ + 5 /*tick length*/ + 11 /*tick label*/ + 14 /*base number*/ - topInset;

		final Font oldFont = g2d.getFont();
		g2d.setFont(new Font("Arial", Font.PLAIN, 12));

		double xscale = imageWidth / (double) traceLength;

		// Pixels per trace unit. With showPcon on, statusHeight is 134, so a 300-pixel-high pane
		// with maxFactor 1 and a tallest value of 1000 gives (300 - 139) / 1000 = 0.161. A smaller
		// maxFactor stretches the traces, and their peaks go off the top.
		final double yScale = pixelToValue(imageHeight);

		g2d.setBackground(Color.white);

		// clearRect requires width and height arguments, which is more convenient if we want to clip later
		final int clearWidth = imageWidth;
		final int clearHeight = imageHeight;
		// again, the x and y based on the clipping info won't necessarily be 0 and 0
		g2d.clearRect(0, 0, clearWidth, clearHeight);

		FontMetrics fontMetrics = g2d.getFontMetrics();
		final Font smallFont = new Font("Ariel", Font.PLAIN, minFontSize);

		List<? extends State> states = Nucleotides.getStates();
		final int nStates = states.size();
		final char[] baseChars = new char[nStates];
		// For base label centring adjustment...
		double[] letterWidth = new double[nStates];
		double maxLetterHeight = 0;
		final Color[] baseColors = new Color[nStates];
		for (int j=0; j<nStates; j++) {
			State base = states.get(j);
			String baseString = base.getCode();
			assert baseString.length() == 1;
			baseChars[j] = baseString.charAt(0);

			final Rectangle2D stringBounds = fontMetrics.getStringBounds(baseString, g2d);
			letterWidth[j] = stringBounds.getWidth();
			maxLetterHeight = Math.max(maxLetterHeight, stringBounds.getHeight());

			baseColors[j] = colorFor((NucleotideState) base);
		}

		// we only draw peaks between peakStart and peakEnd:
		// the clip rectangle gives the region of the image being displayed
		// already, we want the interval along the x axis represented by the peaks,
		// allowing for the fact that q is drawn half-a-peak away
		Rectangle clipRect = g.getClipBounds();
		final int clipX = clipRect.x;
		final int clipWidth = clipRect.width;
		// One extra sample on each side, clamped to the trace, so line segments crossing the clip
		// edge are still drawn.
		int peakStart = Math.max((int) (clipX / xscale) - 1, 0);
		int peakEnd = Math.min((int) ((clipX + clipWidth) / xscale) + 1, traceLength - 1);

		final String nucleos = new String(baseChars);

		for (int i=0; i<4; i++) {
			int j = baseIndices[i];
			int[] data = graphValues(j);
			g2d.setColor(baseColors[i]);
			int lasty = valueToPixel(data[peakStart], yScale);
			// Put each peak consecutively on the stack, using xscale for the width
			for (int quin=peakStart; quin<peakEnd; quin++) {
				int y = valueToPixel(data[quin+1], yScale);
				g2d.drawLine((int) Math.round(quin * xscale), lasty, (int) Math.round((quin+1) * xscale), y);
				lasty = y;
			}
		}

		final String dna = graph.getSequenceString(); // we assume this is same length as graphSitePositions!
		int[] graphSitePositions = graph.getGraphSitePositions();

		assert graphSitePositions.length == dna.length();

		int xAxisY = valueToPixel(-2, 1.0); //todo: decide where exactly to put this
		int xAxisRuleGuideY = valueToPixel(-7, 1.0); //todo: decide where exactly to put this
		final int basesTopY = valueToPixel(-(7 + baseRowHeight), 1.0);
		final int numberTickTopY = valueToPixel(-(7 + baseRowHeight + 2), 1.0);

		// tweak these
		final int tickLength = 5;
		final int labelHeight = 11;
		final int numberTickBottomY = valueToPixel(-(7 + baseRowHeight + 2 + tickLength), 1.0);
		final int numberLabelBaselineY = valueToPixel(-(7 + baseRowHeight + 2 + tickLength + labelHeight), 1.0);

		for (int i = 0; i < graphSitePositions.length; i++) {
			int sitePos = graphSitePositions[i];
			// A 5-sample margin keeps labels and letters centred just outside the clip from being
			// cut off at its edge.
			if (sitePos < peakStart - 5 || sitePos > peakEnd + 5) {
				continue;
			}

			int xpos = (int) Math.round(xscale * sitePos);
			g2d.setColor(Color.black);
			g2d.drawLine(xpos, xAxisRuleGuideY, xpos, xAxisY);
			if (markCalls) {
				g2d.setColor(Color.gray);
				g2d.drawLine(xpos, xAxisY, xpos, topInset);
			}
			int labeledPosition = i + 1;
			// Positions are 1-based, so every tenth called base gets a tick and a number.
			if (labeledPosition % 10 == 0) {
				g2d.drawLine(xpos, numberTickTopY, xpos, numberTickBottomY);
				String numString = Integer.toString(labeledPosition);
				double numWidth = fontMetrics.getStringBounds(numString, g2d).getWidth();
				g2d.drawString(numString, (int) (xpos - numWidth / 2), numberLabelBaselineY);
			}

			if (!showPcon) {
				final char base = dna.charAt(i);
				int baseIndex = nucleos.indexOf(Character.toUpperCase(base));
				g2d.setColor(baseColors[baseIndex]);
				g2d.drawString(nucleos.substring(baseIndex, baseIndex + 1), Math.round(xpos - letterWidth[baseIndex] / 2), basesTopY);
			}
		}

		if (showPcon) {
			final int pconBottom = xAxisRuleGuideY;
			final double baseImageHeight = 7; //todo: this needs to be set samewhere else...
			final double imgVertResolution = baseRowHeight / baseImageHeight;

			Color bgColor = g2d.getBackground();
			int[] graphQualities = graph.getGraphQualities();
			if (graphQualities != null) {
				Color rectColor = new Color(210, 210, 210);
				int rightBaseRight = 0;
				for (int i = 0; i < graphSitePositions.length; i++) {
					int qcon = graphQualities[i];
					int sitePos = graphSitePositions[i];
					int xpos = (int) Math.round(xscale * sitePos);

					if (sitePos < peakStart - 5 || sitePos > peakEnd + 5) {
						continue;
					}

					//rightBaseRight is the edge of this base in the previously placed base
					char base = dna.charAt(i);
					int baseIndex = nucleos.indexOf(Character.toUpperCase(base));
					// Scale qualities down by 10 to get into the standard range
					int y = pconBottom + (int) Math.round((baseImageHeight - Math.min(Math.max(0, qcon) / confFactor, baseImageHeight)) * imgVertResolution);

					// Make a letter between max (best) 1:1 and min (worst) 1.5:1 aspect ratio,
					// dependent on the quality; if the center of the next position is too close,
					// use a smaller aspect ratio; if rightBaseRight is beyond xpos, set the width accordingly
					int w = 2; // padding between bases
					// For the last site, the remaining width to the pane's right edge is used in
					// place of the gap to the next site.
					int nextWidth = i + 1 < graphSitePositions.length ? (int) Math.round((graphSitePositions[i + 1] - sitePos) * xscale - w) / 2 : imageWidth - xpos - w;
					int lastWidth = xpos - (i > 0 ? rightBaseRight+w : 0);
					int h = pconBottom + baseRowHeight - y;
					// hh is half the letter width. It is limited by the gap to the next site, by
					// the previous letter's right edge, and by about 2/3 of h so the aspect ratio
					// stays near 1.5:1. For example, h 57 gives (114 + 2) / 3 = 38.
					int hh = Math.min(Math.min(nextWidth, lastWidth), (2 * h + 2) / 3);

					String letter = nucleos.substring(baseIndex, baseIndex + 1);

					// Below minFontSize a scaled glyph would be unreadable, so a plain small-font
					// letter on a grey box is drawn in its place.
					if (h >= minFontSize) {
						GlyphVector gv = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), letter);
						Shape glyphShape = gv.getOutline();

						Rectangle2D oBounds = glyphShape.getBounds2D();
						AffineTransform trafo = new AffineTransform();
						// The transform applies to the glyph in reverse order: the outline's
						// corner moves to the origin first, then it is scaled to 2*hh by h, then
						// it is placed at (xpos - hh, y).
						trafo.setToTranslation(xpos - hh, y);
						trafo.scale(2 * hh / oBounds.getWidth(), h / oBounds.getHeight());
						trafo.translate(-oBounds.getMinX(), -oBounds.getMinY());

						glyphShape = trafo.createTransformedShape(glyphShape);

						g2d.setPaint(baseColors[baseIndex]);
						g2d.fill(glyphShape);
					} else {
						Font oldFont2 = g2d.getFont();
						g2d.setBackground(rectColor);
						g2d.setFont(smallFont);
						FontMetrics fm = g2d.getFontMetrics();
						final Rectangle2D bounds = fm.getStringBounds(letter, g2d);
						int letterHeight = (int) bounds.getHeight();
						g2d.clearRect(xpos - hh, pconBottom + baseRowHeight - letterHeight, (int) bounds.getWidth(), letterHeight); //todo: height should be different
						// clearRect paints with the background colour, so the background must be
						// put back before the next base is drawn.
						g2d.setBackground(bgColor);
						g2d.setColor(Color.black);
						g2d.drawString(letter, xpos - hh, pconBottom + baseRowHeight - fm.getMaxDescent());
						g2d.setFont(oldFont2);
					}
					// The next letter's width is limited so it cannot overlap this letter's right
					// edge.
					rightBaseRight = xpos + hh;
				}
			}
		}

		g2d.setFont(oldFont);
	}

	@Override
	public Dimension getPreferredSize() {
		int width = (int) Math.round(widthScale * traceLength);
		return new Dimension(width, 200); // todo: not sure what the height should be preferred height should be
	}

	public boolean hasQualities() {
		return graph.getGraphQualities() != null;
	}

	public void setWidthScale(double widthScale) {
		this.widthScale = widthScale;
		invalidate();
		repaint();
	}

	public boolean setShowPcon(boolean showPcon) {
		// Returns whether the setting actually changed. A repaint happens only in that case.
		if (showPcon != this.showPcon) {
			this.showPcon = showPcon;
			invalidate();
			repaint();
			return true;
		} else {
			return false;
		}

	}

	/**
	 * @param percentage the percentage of the image to render as the maximum height of a
	 *                   trace. Values are clamped to between 1% and 100%. If the percentage argument
	 *                   is 0, then the optimum factor is used.
	 */
	public void setMaxFactor(double percentage) {
		if (percentage == 0) {
			maxFactor = getOptimumFactor();
		} else {
			// The percentage is clamped to 1..100 and stored as a fraction. For example, 50 gives
			// 0.5, 0.5 gives 0.01, and 150 gives 1.
			maxFactor = Math.min(Math.max(percentage / 100, 0.01), 1);
		}
		invalidate();
		repaint();
	}

	public void setLogoHeight(int logoHeight) {
		this.logoHeight = logoHeight;
	}

	public void setMinFontSize(int minFontSize) {
		this.minFontSize = minFontSize;
	}

	public void setMarkCalls(boolean markCalls) {
		this.markCalls = markCalls;
	}
}
