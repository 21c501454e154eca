/*
 * Draws a computed RNA fold as a 2D diagram in a scrollable, zoomable Swing panel. The fold data
 * object supplies point coordinates, base-pair indices and per-base values, and the options object
 * supplies rotation, flipping, letter and highlight settings. Each paint checks whether the data
 * is ready, then fits and centres the drawing, applies zoom and rotation, and draws pair lines,
 * backbone, optional letters and end markers. setSelection records which bases are selected so
 * painting can grey out the rest and scroll the selection into view once. The mouse handlers
 * change the shared viewer's viewport position or the zoom panel.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

import org.virion.jam.util.SimpleListener;

public class RNAFoldRenderer extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared with the viewer. Its zoom level scales every paint and sets the preferred size.
	 */
	private ZoomPanel zoomLevel;
	private RNAFoldOptions foldOptions;
	private o foldData;
	private RNAFoldViewer foldViewer;
	/**
	 * Set after the first fitted zoom so that later paints keep the user's zoom.
	 */
	private boolean initialZoomSet;
	/**
	 * Set when a new selection marks at least one base. Cleared after drawBackbone has scrolled to
	 * it, so it scrolls only once per selection.
	 */
	private boolean notScrolled;
	/**
	 * Mouse position at the last press, used as the reference point for pan drags.
	 */
	private int x, y;
	private boolean selectionMade;
	private boolean sequenceSizeSet;
	private boolean dataReady;
	/**
	 * One entry per base index: 1 if the base is selected, 0 if not. It is allocated with the size
	 * passed to the first setSelection call.
	 */
	private int[] selectedBases;
	
	// padding around the edges of a selection when it is scrolled into view
	private static final int SELECTION_PADDING = 8;

	/**
	 * Rebuilds selectedBases from the selection intervals, with bounds clamped to 0..sequenceSize.
	 * For example, size 10 with an interval of -2 to 4 marks indices 0 to 3. With no intervals
	 * every base is marked, but selectionMade stays false, so nothing is greyed.
	 */
	public void setSelection(SequenceSelection selection, int sequenceSize) {
		if (!sequenceSizeSet) {
			selectedBases = new int[sequenceSize];
			sequenceSizeSet = true;
		}

		// Clears the previous selection, because the array is reused across calls.
		for (int j=0;j<sequenceSize;j++) {
			selectedBases[j] = 0;
		}

		int numberOfSelectionRegions = selection.getIntervals().size();
		selectionMade = false;

		if (numberOfSelectionRegions > 0) {
			for (int j=0;j<numberOfSelectionRegions;j++) {
				int selectionMinBase = selection.getIntervals().get(j).getMinResidue();
				int selectionMaxBase = selection.getIntervals().get(j).getMaxResidue();
				if (selectionMinBase < 0)  {
					selectionMinBase = 0;
				}
				if (selectionMaxBase > sequenceSize) {
					selectionMaxBase = sequenceSize;
				}
				for (int k=selectionMinBase;k<selectionMaxBase;k++) {
					selectedBases[k] = 1;
					selectionMade = true;
					notScrolled = true;
				}
			}
		} else {
			selectionMade = false;
			for (int j=0;j<sequenceSize;j++) {
				selectedBases[j] = 1;
			}
		}
	}
	
	/**
	 * Stores the shared collaborators, then wires wheel, click and drag input and a listener that
	 * relayouts and repaints when the fold data changes.
	 */
	public RNAFoldRenderer(final RNAFoldOptions foldOptions, final ZoomPanel zoomPanel, o foldData, final RNAFoldViewer viewer) {
		this.foldOptions = foldOptions;
		this.zoomLevel = zoomPanel;
		this.foldData = foldData;
		this.foldViewer = viewer;
		sequenceSizeSet = false;
		selectionMade = false;
		dataReady = false;
		selectedBases = null;
		initialZoomSet = false;
		notScrolled = false;

		if (!isVisible()) return;

		MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addMouseWheelListener(new MouseWheelListener() {
			// Ctrl or Alt with the wheel zooms: rolling up (negative rotation) zooms in and
			// rolling down zooms out.
			private boolean isZoomModifier(InputEvent e) {
				return (e.getModifiersEx() & (MouseWheelEvent.ALT_DOWN_MASK | MouseWheelEvent.CTRL_DOWN_MASK)) > 0;
			}
			private boolean isHorizontalModifier(InputEvent e) {
				return (e.getModifiersEx() & MouseWheelEvent.SHIFT_DOWN_MASK) > 0;
			}
			// Without a zoom modifier the wheel scrolls by 16 pixels: Shift scrolls horizontally,
			// otherwise vertically. Positions are clamped at 0, so a view at y=10 rolled up goes
			// to 0, not -6.
			public void mouseWheelMoved(MouseWheelEvent e) {
				if(isZoomModifier(e)) {
					if(e.getWheelRotation() < 0) {
						zoomPanel.zoomIn();
					} else {
						zoomPanel.zoomOut();
					}
				}
				else if (isHorizontalModifier(e)) {
					JViewport vp = viewer.a_6.getViewport();
					Point scrollPosition = vp.getViewPosition();
					if (e.getWheelRotation() < 0) {
						scrollPosition.x -= 16;
					}
					else {
						scrollPosition.x += 16;
					}
					if (scrollPosition.x < 0) {
						scrollPosition.x = 0;
					}
					vp.setViewPosition(scrollPosition); // scrolls viewport window
					viewer.a_6.setViewport(vp);
				}
				else {
					JViewport vp = viewer.a_6.getViewport();
					Point scrollPosition = vp.getViewPosition();
					if (e.getWheelRotation() < 0) {
						scrollPosition.y -= 16;
					}
					else {
						scrollPosition.y += 16;
					}
					if (scrollPosition.y < 0) {
						scrollPosition.y = 0;
					}
					vp.setViewPosition(scrollPosition); // scrolls viewport window
					viewer.a_6.setViewport(vp);
				}
			}
		});

		// repaint when the fold data has been calculated:
		foldData.a(new SimpleListener() {
			public void objectChanged() {
				revalidate();
				repaint();
			}
		});
	}


	private class MouseHandler extends MouseInputAdapter {

		private boolean isZoomModifier(InputEvent e) {
			return (e.getModifiersEx() & (MouseWheelEvent.ALT_DOWN_MASK | MouseWheelEvent.CTRL_DOWN_MASK)) > 0;
		}
		private boolean isZoomOutModifier(InputEvent e) {
			return (e.getModifiersEx() & MouseWheelEvent.SHIFT_DOWN_MASK) > 0;
		}
		/**
		 * The command key is Meta on Mac and Ctrl elsewhere. Panning needs Alt together with it.
		 */
		private final int commandMask = SystemUtilities.isMac() ? MouseEvent.META_DOWN_MASK : MouseEvent.CTRL_DOWN_MASK;
		public boolean isPanModifier(InputEvent e) {
			return (e.getModifiersEx() & MouseWheelEvent.ALT_DOWN_MASK) > 0 && (e.getModifiersEx() & commandMask) > 0;
		}

		public void mousePressed(MouseEvent e) {
			x = e.getX();
			y = e.getY();
		}

		/**
		 * The drag offset is press point minus current point, so dragging the mouse right by 30
		 * gives px=-30, and the view position moves left, making the content follow the mouse.
		 */
		public void mouseDragged(MouseEvent e) {
			if(isPanModifier(e)) {
				int px = x - e.getX();
				int py = y - e.getY();

				JViewport vp = foldViewer.a_6.getViewport();
				Point scrollPosition = vp.getViewPosition();

				scrollPosition.x += px;
				if (scrollPosition.x < 0) {
					scrollPosition.x = 0;
				}

				scrollPosition.y += py;
				if (scrollPosition.y < 0) {
					scrollPosition.y = 0;
				}

				vp.setViewPosition(scrollPosition); // scrolls viewport window
				foldViewer.a_6.setViewport(vp);
			}
		}

		/**
		 * A click with Ctrl or Alt zooms in, or zooms out when Shift is also held.
		 */
		public void mouseClicked(MouseEvent e) {
			if(isZoomModifier(e)) {
				if(isZoomOutModifier(e)) {
					zoomLevel.zoomOut();
				}
				else {
					zoomLevel.zoomIn();
				}
			}
		}
	}


	/**
	 * The order matters: the centring translate comes before scale, so its offsets are in pixels.
	 * Rotation is added last, so it turns about the centre of the unscaled drawing.
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Readiness is re-read on every paint, so the panel switches from the waiting message to
		// the fold without extra state.
		dataReady = foldData.a_8();

		if (dataReady && isVisible()) {
			// paint background:
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());

			centreInPanel(g2);
			g2.scale(zoomLevel.getZoomLevel(), zoomLevel.getZoomLevel());
			g2.transform(getRotateTransform());
			drawBackbone(g2);
			if (foldOptions.a_2() && foldData.a_3() != null)
				drawBaseLetters(g2);
			if (foldOptions.d() && foldData.a_3() != null)
				highlightEnds(g2);
		} else {
			// set background:
			g2.setColor(Color.gray);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setColor(Color.lightGray);

			JViewport vp = foldViewer.a_6.getViewport();
			Point p = vp.getViewPosition();

			int x_position = p.x;
			int y_position = p.y;
			// The message is offset by the viewport position so it stays centred in the visible
			// area when the view is scrolled. The -90 moves the text left of centre.
			g2.drawString("Computing fold - please wait", (vp.getWidth()/2) - 90 + x_position, (vp.getHeight()/2) + y_position);

			foldData.a_10.objectChanged();
		}
	}

	/**
	 * Fits the drawing's square extent, the value from e(), to the smaller side of the clip. With
	 * a clip of 800x600 and e()=300, fitZoom is 2. The x offset is then (800-600)/2=100, and the y
	 * offset is 0, so it is not applied.
	 */
	void centreInPanel(Graphics2D g2) {
		// auto-fit fold to viewer window and centre
		Rectangle bounds = g2.getClipBounds();
		double smallerDimension;
		if (bounds.getHeight() < bounds.getWidth()) {
			smallerDimension = bounds.getHeight();
		} else {
			smallerDimension = bounds.getWidth();
		}
		double fitZoom = smallerDimension / foldData.e();

		// set zoom level to fit at first so user has an overview:
		if (!initialZoomSet) {
			// Only the first paint forces the fit zoom; the fitted value is also copied into the
			// viewer's a_11 field.
			zoomLevel.setZoomLevel(fitZoom);
			initialZoomSet = true;
			foldViewer.a_11 = zoomLevel.getZoomLevel();
		}
		// Updated on every paint, so resizing the window changes the minimum and fit-to-screen
		// zoom.
		zoomLevel.setMinimumAndFitToScreenZoomLevel(fitZoom);

		double x_offset = (bounds.getWidth() - (foldData.e() * zoomLevel.getZoomLevel())) / 2;
		double y_offset = (bounds.getHeight() - (foldData.e() * zoomLevel.getZoomLevel())) / 2;

		// Negative offsets mean the zoomed drawing is larger than the clip, so no translate is
		// applied and it is drawn from the origin for scrolling.
		if (x_offset > 0) {
			g2.translate(x_offset,0);
		}
		if (y_offset > 0) {
			g2.translate(0,y_offset);
		}
	}

	/**
	 * Rotates by the option angle in degrees about the centre of the square whose side is e().
	 */
	AffineTransform getRotateTransform() {
		float sequenceSize = foldData.e();
		return AffineTransform.getRotateInstance(Math.toRadians(foldOptions.a_3()), sequenceSize/2.0, sequenceSize/2.0);
	}

	/**
	 * Draws straight lines between paired bases, then the backbone through consecutive points.
	 * While doing so it collects the bounds of selected points and scrolls the viewer to them
	 * once.
	 */
	void drawBackbone(Graphics2D g2) {
		// -----------------------------------------------------------------------
		// Define stroke to draw backbone in fold
		// -----------------------------------------------------------------------

		g2.setStroke(new BasicStroke(1f));
		g2.setPaint(Color.gray);
		float sequenceSize = foldData.e();
		Point2D.Float[] pointList = foldData.a_3();
		int[][] pairMatrix = foldData.a_4();
		// -----------------------------------------------------------------------
		// Draw the interbase pairings
		// -----------------------------------------------------------------------

		float px2, py2;
		int bp, bp2;

		for (int i=0; i< foldData.b(); i++) {
			// Pair entries are 1-based, so 1 is subtracted to index pointList.
			bp  = pairMatrix[i][0] - 1;
			bp2 = pairMatrix[i][1] - 1;

			px2 = pointList[bp].x;

			// When this option is on, y is mirrored as size minus y. Every drawing method here
			// applies the same rule so all parts line up.
			if (foldOptions.c()) {
				py2 = sequenceSize - pointList[bp].y;
			} else {
				py2 =  pointList[bp].y;
			}

			float px3 = pointList[bp2].x;

			float py3;
			if (foldOptions.c()) {
				py3 = sequenceSize - pointList[bp2].y;
			} else {
				py3 =  pointList[bp2].y;
			}

			g2.draw(new Line2D.Float(px2, py2, px3, py3));
		}


		// Without letters, a 6-pixel white round-capped stroke is laid along the backbone first.
		// The narrower dark backbone is drawn on top of it.
		if (!foldOptions.a_2()) {
			g2.setStroke(new BasicStroke(6f,BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
			g2.setPaint(Color.white);

			for (int i=1; i< foldData.a_6(); i++) {
				px2 = pointList[i-1].x;

				if (foldOptions.c()) {
					py2 = sequenceSize - pointList[i-1].y;
				} else {
					py2 =  foldData.a_3()[i-1].y;
				}

				float px3 = pointList[i].x;

				float py3;
				if (foldOptions.c()) {
					py3 = sequenceSize - pointList[i].y;
				} else {
					py3 =  pointList[i].y;
				}

				g2.draw(new Line2D.Float(px2, py2, px3, py3));
			}

			g2.setStroke(new BasicStroke(2f,BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
		}


		// -----------------------------------------------------------------------
		// Plot the sequence:
		// -----------------------------------------------------------------------
		g2.setPaint(Color.darkGray);

		//       for boundary rectangle around selected region
		float lowestX = foldData.c();
		// The bounds start from values provided by the fold data and grow to include each selected
		// point. Index 0 is not visited, because the loop starts at 1.
		float highestX = foldData.a_7();
		float lowestY = foldData.d();
		float highestY = foldData.b_2();

		for (int i=1; i< foldData.a_6(); i++) {

			float py3;

			// Change appearance of base depending upon highlighted status.
			if ( (selectionMade) && (foldOptions.b())) {
				// A segment takes the colour of its end point i: light grey when that base is
				// unselected, dark grey otherwise.
				if (selectedBases[i] == 0) {
					g2.setPaint(Color.lightGray);
				} else {
					g2.setPaint(Color.darkGray);

					// work out the boundary coordinates for the selected region:
					px2 = pointList[i].x;

					if (foldOptions.c()) {
						py3 = sequenceSize - pointList[i].y;
					} else {
						py3 =  pointList[i].y;
					}
					if (px2 < lowestX) lowestX = px2;
					if (px2 > highestX) highestX = px2;
					if (py3 < lowestY) lowestY = py3;
					if (py3 > highestY) highestY = py3;
				}
			} else {
				g2.setPaint(Color.darkGray);
			}

			px2 = pointList[i-1].x;
			float px3 = pointList[i].x;
			float py4;
			if (foldOptions.c()) {
				py2 = sequenceSize - pointList[i-1].y;
				py4 = sequenceSize - pointList[i].y;
			} else {
				py2 =  pointList[i-1].y;
				py4 =  pointList[i].y;
			}

			g2.draw(new Line2D.Float(px2, py2, px3, py4));

		}

		// Runs only after a fresh selection, and only when the viewer's a_3() check passes.
		if (selectionMade && notScrolled && foldViewer.a_3()) {
			// calculate bounding box around the selected region:
			int px, py, width, height;
			px = (int)(lowestX - SELECTION_PADDING);
			py = (int)(lowestY - SELECTION_PADDING);
			// Padding is applied on both sides, so the width is highestX-lowestX+16. For example,
			// x from 40 to 100 gives a box 76 wide starting at 32.
			width = (int)((highestX + SELECTION_PADDING) - (lowestX - SELECTION_PADDING));
			height = (int)((highestY + SELECTION_PADDING) - (lowestY - SELECTION_PADDING));

			Rectangle selectedRegion = new Rectangle(px, py, width, height);

			// create an area object used to transform the selected region based upon the current zooming and panning:
			Area selectRect = new Area(selectedRegion);
			// The box is in drawing coordinates. Applying the current transform (centring, zoom,
			// rotation) converts it to panel pixels before it is passed to scrollRectToVisible.
			Area transformedSelectRect = selectRect.createTransformedArea(g2.getTransform());
			foldViewer.a_3.scrollRectToVisible(transformedSelectRect.getBounds());
			notScrolled = false;
		}
	}

	// Circles the start and end of the sequence in blue and red respectively
	// to help find where the fold originates:
	void highlightEnds(Graphics2D g2) {
		float sequenceSize = foldData.e();
		Point2D.Float[] pointList = foldData.a_3();
		int pairMatrixSize = foldData.a_6();

		// shift to the centre of the base so the circles are drawn in the centre:
		double ellipseSize = 16.0;
		// An ellipse is placed by its top-left corner, so shifting by half its 16-unit size
		// centres the circle on the point.
		g2.translate(-ellipseSize/2.0, -ellipseSize/2.0);

		g2.setStroke(new BasicStroke(2f));
		g2.setPaint(Color.BLUE);
		float px2 = pointList[0].x, py2;
		if (foldOptions.c()) {
			py2 = sequenceSize - pointList[0].y;
		} else {
			py2 =  pointList[0].y;
		}

		// The last point is at pairMatrixSize-1, the same count that drawBaseLetters loops over.
		float px3 = pointList[pairMatrixSize-1].x, py3;
		if (foldOptions.c()) {
			py3 = sequenceSize - pointList[pairMatrixSize-1].y;
		} else {
			py3 =  pointList[pairMatrixSize-1].y;
		}

		g2.draw(new Ellipse2D.Float(px2, py2, (float)ellipseSize, (float)ellipseSize));
		g2.setPaint(Color.RED);
		g2.draw(new Ellipse2D.Float(px3, py3, (float)ellipseSize, (float)ellipseSize));

		// shift back:
		g2.translate(ellipseSize/2.0, ellipseSize/2.0);
	}

	void drawBaseLetters(Graphics2D g2) {
		// -----------------------------------------------------------------------
		// Draw background circles behind the bases
		// -----------------------------------------------------------------------

		g2.setPaint(Color.black);
		Font font = new Font("SansSerif", Font.PLAIN, 12);
		boolean colorMode = false;
		boolean background = false;
		boolean BPmode = false;

		// Selects the letter style from the option string. Any other string leaves all flags
		// false, which draws the same as blackOnWhite.
		if (foldOptions.a_4().equals("blackOnWhite")) {
			colorMode = false;
			background = false;
			BPmode = false;
		} else if (foldOptions.a_4().equals("color")) {
			colorMode = true;
			background = false;
			BPmode = false;
		} else if (foldOptions.a_4().equals("background")) {
			colorMode = false;
			background = true;
			BPmode = false;
		} else if (foldOptions.a_4().equals("BP")) {
			colorMode = false;
			background = false;
			BPmode = true;
		}


		double ellipseSize = 12.0;

		// Shift so that circles are drawn around the centre of the characters.
		g2.translate(-ellipseSize/3.0, ellipseSize/3.0);
		g2.translate(-2, -10);

		float[] bpStatus = foldData.a_5();

		int pairMatrixSize = foldData.a_6();
		Point2D.Float[] pointList = foldData.a_3();
		float sequenceSize = foldData.e();

		for (int i=0; i < pairMatrixSize; i++) {
			float px2, py2;
			// In BP mode the per-base value is used directly as the HSB hue. It is used only when
			// that array is present; otherwise the background or white fill is used.
			if (BPmode && (bpStatus != null)) {

				g2.setPaint(Color.getHSBColor(bpStatus[i], 0.8f, 1.0f));
			} else {
				if (background) {
					String base = foldData.a.substring(i,i+1);

					if (base.equals("A")) {
						g2.setPaint(new Color(255, 120, 120));
					} else if (base.equals("C")) {
						g2.setPaint(new Color(120, 120, 255));
					} else if (base.equals("G")) {
						g2.setPaint(new Color(251, 231, 2));
					} else {
						g2.setPaint(Color.green);
					}
				} else {
					g2.setPaint(Color.white);
				}
			}

			px2 = pointList[i].x;
			if (foldOptions.c()) {
				py2 = sequenceSize - pointList[i].y;
			} else {
				py2 =  pointList[i].y;
			}
			g2.fill(new Ellipse2D.Float(px2, py2,(float)ellipseSize, (float)ellipseSize));
		}


		//       -----------------------------------------------------------------------
		//       Draw bases themselves
		//       -----------------------------------------------------------------------

		String base;
		// Brings the net shift back to (-4,+4), so the text baseline sits inside the circle drawn
		// at (-6,-6).
		g2.translate(2, 10); // shift all the text so that it lies in the circles. x+=2, y += 10
		g2.setFont(font);
		for (int i=0; i < pairMatrixSize; i++) {

			float px2 = pointList[i].x;
			float py2;
			if (foldOptions.c()) {
				py2 = sequenceSize - pointList[i].y;
			} else {
				py2 =  pointList[i].y;
			}

			// Rotates each letter by the negative option angle about its own centre. This cancels
			// the whole-diagram rotation so letters stay upright, and the rotation is undone right
			// after drawing.
			g2.rotate(-Math.toRadians(foldOptions.a_3()), px2 + ellipseSize/3.0, py2 - ellipseSize/3.0);

			base = foldData.a.substring(i,i+1);

			if (colorMode) {
				if (base.equals("A")) {
					g2.setPaint(Color.red.darker());
				} else if (base.equals("C")) {
					g2.setPaint(Color.blue.darker());
				} else if (base.equals("G")) {
					g2.setPaint(Color.yellow.darker());
				} else {
					g2.setPaint(Color.green.darker());
				}
			} else {
				g2.setPaint(Color.black);
			}

			g2.drawString(base, px2, py2);
			g2.rotate(Math.toRadians(foldOptions.a_3()), px2 + ellipseSize/3.0, py2 - ellipseSize/3.0);

		}

		// -----------------------------------------------------------------------
		// Greyed out bases for non-selected sequence
		// -----------------------------------------------------------------------

		if ( (selectionMade) && (foldOptions.b()) ) {

			// Returns to the circle offset so the translucent white covers the same circles. Alpha
			// 180 lets the letter show through faintly.
			g2.translate(-2, -10);

			g2.setPaint(new Color(255,255,255,180));
			for (int i=0; i < pairMatrixSize; i++) {
				if (selectedBases[i] == 0) {
					float px = pointList[i].x;

					float py;
					if (foldOptions.c()) {
						py = sequenceSize - pointList[i].y;
					} else {
						py =  pointList[i].y;
					}
					g2.fill(new Ellipse2D.Float(px, py,(float)ellipseSize, (float)ellipseSize));
				}
			}
			g2.translate(2, 10);
		}

		// Undoes the initial shift. The sum of all translates in this method is zero, so the
		// caller's transform is left unchanged.
		g2.translate(ellipseSize/3.0, -ellipseSize/3.0);

	}
	

	/**
	 * The panel is a square whose side is e() times the zoom, so 300 at zoom 2 gives 600x600 for
	 * the scroll pane.
	 */
	public Dimension getPreferredSize() {
		float sequenceSize = foldData.e();
        return new Dimension((int)(sequenceSize * zoomLevel.getZoomLevel()), (int)(sequenceSize * zoomLevel.getZoomLevel()));
	}
}
