package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.utilities.ColorGenerator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SequenceCanvasAnnotationRenderer {

	public static void drawAnnotations(AnnotationRenderingProperties properties, List rectangles, int row, List clipRanges, boolean selectedOnly) {

		// don't try to render invalid rows
		if (row < 0) {
			return;
		}

		final SequenceViewerManager manager = properties.manager;
		final SequenceViewerAnnotations annotations = manager.annotations;
		final GeneiousGraphics2D g = properties.graphics;

		// font for the text in annotations
		g.setFont(manager.layout.getFont());

		// an extra pass draws the ranked annotation at the start index, if there is one
		int start_index = manager.positions.getStartIndex(row);
		boolean has_end_index = false;
		if (start_index >= 0) {
			has_end_index = true;
		}

		// setup to paint using the annotations of this row
		List colors = (List) annotations.colors.get(row);
		SequenceAnnotationWrapper array[] = annotations.wrappers[row];
		int sort_index[] = annotations.order[row];

		// add in one more spot for the ranked annotation at the start index
		for (int i = 0; i < array.length + (has_end_index ? 1 : 0); ++i) {
			int j = 0;
			if (i == array.length) {
				// the extra spot holds the ranked annotation at the start index
				int putIndex = annotations.getRankedWrapper(row, start_index).getRank();
				if (putIndex >= 0 && putIndex < array.length) {
					j = putIndex;
				} else {
					continue;
				}
			} else {
				// get the stored sort order
				j = sort_index[i];
			}
			SequenceAnnotationWrapper sa = array[j];
			// With selectedOnly, only annotations whose offset matches the start or end index of
			// the row are painted.
			if (selectedOnly && manager.positions.getStartIndex(row) != sa.getOffset()
								&& manager.positions.getEndIndex(row) != sa.getOffset()) {
				continue;
			}

			// colors, wrappers and the sort order are parallel per row: index j picks the same
			// annotation in each.
			Color color = (Color) colors.get(j);
			List<SequenceAnnotationInterval> intervals = sa.getIntervals();
			for (SequenceAnnotationInterval interval : intervals) {
				drawInterval(properties, rectangles, sa, interval, clipRanges, color);
				// if this is a circular sequence, check whether the interval passes the end (or start)
				int end = manager.lengths.getLength(row);
				// An interval counts as inside when it lies within 1..length; only intervals
				// reaching 0 or below, or past the length, get the extra circular copies.
				boolean inside = interval.getMaximumIndex() <= end && interval.getMinimumIndex() > 0;
				if (!inside && manager.isCircular(row) && !manager.graphicsTransformer.isClipped()) {
					// On an unclipped circular row an interval running past either end is also
					// drawn shifted by up to three whole sequence lengths each way. For length
					// 100, the interval 95..105 is redrawn at -5..5, 195..205 and so on, so the
					// wrapped part appears at the other end of the row.
					for (int otherCircles = -3; otherCircles <= 3; ++otherCircles) {
						if (otherCircles != 0) {
							drawInterval(properties, rectangles, sa, new SequenceAnnotationInterval(interval.getMinimumIndex() + (end * otherCircles),
							        interval.getMaximumIndex() + (end * otherCircles),
							        interval.getDirection()),
							        clipRanges, color);
						}
					}
				}
			}
		}
	}

	// triangular cut site marker with its tip at center; inner gives a slightly smaller triangle
	private static Polygon createMarkerPolygon(Point2D center, boolean inner, boolean top) {
		Polygon p = new Polygon();
		final int x = (int) (Math.round(center.getX()));
		final int y = (int) (Math.round(center.getY()));
		final int size = 4;
		// swap flips the triangle vertically: top markers point down onto the residues and bottom
		// markers point up.
		final int swap = top ? 1 : -1;

		int select = inner ? 1 : 0;
		// For the outer triangle with top true the base is 5 pixels above the tip and 8 wide. The
		// inner one moves the base in by 1 on each side and the tip down by 1, so its outline sits
		// one pixel inside the outer outline.
		p.addPoint(x - size + select, y + swap * (select - (size + 1)));
		p.addPoint(x, y - swap * select);
		p.addPoint(x + size - select, y + swap * (select - (size + 1)));

		return p;
	}


	private static void drawMarker(GeneiousGraphics2D g, Point2D center, Color frameColor, Color fillColor, Color labelColor, boolean top) {
		// The outer triangle is filled and framed first, then the inner outline is drawn over it,
		// giving a two-tone edge.
		Polygon p = createMarkerPolygon(center, false, top);
		g.setColor(labelColor);
		g.fillPolygon(p);
		g.setColor(frameColor);
		g.drawPolygon(p);
		p = createMarkerPolygon(center, true, top);
		g.setColor(fillColor);
		g.drawPolygon(p);
	}

	private static void drawCutSites(AnnotationRenderingProperties properties, SequenceAnnotationWrapper a, SequenceAnnotationInterval interval, Color hollowColor, Color frameColor, Color labelColor) {
		SequenceViewerManager manager = properties.manager;
		String pattern = a.toAnnotation().getQualifierValue("Recognition pattern");

		// find position of the enzyme's cut and draw cut marked on the canvas
		List<CutPosition> cutPositions;
		try { 
			cutPositions = RecognitionInformation.fromPattern(pattern).getCutPositions();
		} catch (IllegalArgumentException e) {
			// this is not a normal Geneious RE annotation
			cutPositions = Collections.emptyList();
		}
		// A from index no larger than the to index means forward orientation; for reverse sites
		// the cut offsets are measured back from from, with top and bottom swapped.
		boolean topPane = interval.getFrom() <= interval.getTo();
		// move the center by half a residue width
		final double markerHalfWidth= manager.layout.residueWidth/2.;
		GeneiousGraphics2D g = properties.graphics;

		int cutStart, cutEnd;
		Point2D.Double topCutPoint = new Point2D.Double();
		Point2D.Double downCutPoint = new Point2D.Double();
		for (int cutIndex = 0; cutIndex < cutPositions.size(); ++cutIndex) {
			CutPosition cutPosition = cutPositions.get(cutIndex);
			if (topPane) {
				// Cut offsets are relative to the first residue of the site, and the canvas uses
				// 0-based residues. For example, from 10 with topOffset 3 gives a cut at residue
				// 12.
				cutStart = interval.getFrom() -1 + cutPosition.topOffset;
				cutEnd = interval.getFrom() -1 + cutPosition.bottomOffset;
			} else {
				cutStart = interval.getFrom() - 1 - cutPosition.bottomOffset + 1;
				cutEnd = interval.getFrom() - 1 - cutPosition.topOffset + 1;
			}
			// The locator writes into the reused point, so the x shift must follow each locate
			// call.
			manager.locator.locate(a.getPosition(), cutStart, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, topCutPoint);
			topCutPoint.setLocation(topCutPoint.getX() - markerHalfWidth, topCutPoint.getY());
			drawMarker(g, topCutPoint, hollowColor, frameColor, labelColor, true);
			if (manager.options.isShowReverseStrand()) {
				properties.manager.locator.locate(a.getPosition(), cutEnd, SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES, downCutPoint);
				// The bottom marker is pushed down by half the space left over after the strand
				// gap so it sits on the reverse strand band.
				int backgroundMargin = (manager.layout.lineHeight - SequenceViewerConstants.STRAND_GAP)/2;
				downCutPoint.setLocation(downCutPoint.getX() - markerHalfWidth, downCutPoint.getY() + backgroundMargin);
				drawMarker(g, downCutPoint, hollowColor, frameColor, labelColor, false);
			}
		}
	}

	private static void drawInterval(AnnotationRenderingProperties properties, List rectangles, SequenceAnnotationWrapper a, SequenceAnnotationInterval interval, List clipRanges, Color labelColor) {
		SequenceViewerManager manager = properties.manager;
		// Interval indices are 1-based and the canvas is 0-based.
		int start = interval.getMinimumIndex() - 1;
		int end = interval.getMaximumIndex() - 1;
		int drawStart;
		int drawEnd;
		if (manager.graphicsTransformer.isClipped()) {
			// skip intervals that lie outside every clip range
			if (start >= 0 && end < manager.lengths.getLength(a.getPosition())) {
				boolean inClipRange = false;
				for (Iterator iter = clipRanges.iterator(); iter.hasNext();) {
					SequenceCanvasRenderer.ResidueRange range = (SequenceCanvasRenderer.ResidueRange) iter.next();
					int drawStartClip = Math.max(range.start, start);
					int drawEndClip = Math.min(range.end, end);
					if (drawEndClip >= drawStartClip) {
						inClipRange = true;
					}
				}
				// if not inside the clip area then skip drawing
				if (!inClipRange) {
					return;
				}
			}
			drawStart = start;
			drawEnd = end;
		} else {
			// Unclipped drawing expects exactly one visible residue range; the interval is cut
			// down to it and skipped when it does not overlap.
			if (clipRanges.size() != 1) {
				throw new RuntimeException(" there should be a single clip region");
			}
			SequenceCanvasRenderer.ResidueRange range = (SequenceCanvasRenderer.ResidueRange) clipRanges.get(0);
			drawStart = Math.max(range.start, start);
			drawEnd = Math.min(range.end, end);
			if (drawEnd < drawStart) {
				return;
			}
		}
		Color fillColor = SequenceCanvasRenderer.defaultFill;
		Color frameColor = SequenceCanvasRenderer.defaultStroke;
		int row = a.getPosition();
		int offset = a.getOffset();
		// change the stroke if this annotation is selected or has been clicked and is highlighted
		if (properties.highlightSelection) {
			boolean inner = false;
			int select = manager.positions.getStartIndex(row);
			// Selection takes priority for the frame colour: a highlighted annotation that is also
			// selected keeps the selected stroke but gets the highlight fill.
			if (select == offset || manager.positions.isWithin(row, select, offset)) {
				inner = true;
				fillColor = SequenceCanvasRenderer.selectedFill;
				frameColor = SequenceCanvasRenderer.selectedStroke;
			}
			if (manager.positions.getEndIndex(row) == offset) {
				fillColor = SequenceCanvasRenderer.highlightFill;
				if (!inner) {
					frameColor = SequenceCanvasRenderer.highlightStroke;
				}
			}
		}
		if (manager.options.isGrouped()) {
			for (int i = drawStart; i <= drawEnd;) {
				// end is block end or the whole annotation end if its smaller
				int end2 = i - (i % manager.layout.blockSize) + manager.layout.blockSize - 1;
				if (end2 >= drawEnd) {
					end2 = drawEnd;
				}
				drawIntervalSegment(properties, rectangles, a, interval, i, end2, row, offset, fillColor, frameColor, labelColor);
				// update i before going to the next iteration
				i = end2;
				++i;
			}
		} else { // if (!grouped)
			drawIntervalSegment(properties, rectangles, a, interval, drawStart, drawEnd, row,offset, fillColor, frameColor, labelColor);
		}

		if (a.getType().equals("restriction site")) {
			drawCutSites(properties, a, interval, fillColor, frameColor, labelColor);
		}
	}

	private static void drawIntervalSegment(AnnotationRenderingProperties property, List rectangles, SequenceAnnotationWrapper a, SequenceAnnotationInterval interval, int drawStart, int drawEnd, int row, int offset, Color fillColor, Color frameColor, Color labelColor) {
		SequenceViewerManager manager = property.manager;
		GeneiousGraphics2D g = property.graphics;
		final int rowLength = manager.lengths.getLength(row);
		// restrict arrows to view when clipping
		if (manager.graphicsTransformer.isClipped() && drawEnd >= drawStart + rowLength) {
			drawEnd = drawStart + rowLength - 1;
		}

		// startPoint and endPoint are shared static buffers, so this method is not safe to run on
		// more than one thread at a time.
		Point2D start = manager.locator.locate(row, drawStart, SequenceViewerLocations.CanvasPosition.ANNOTATION, offset, startPoint);
		Point2D end = manager.locator.locate(row, drawEnd, SequenceViewerLocations.CanvasPosition.ANNOTATION, offset, endPoint);

		// An arrow head is drawn only at an end that is the true end of the interval; ends cut off
		// by clipping or grouping get none.
		SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.valueOf(interval.getMinimumIndex() - 1 == drawStart && interval.getDirection().isDirectedLeft(), interval.getMaximumIndex() - 1 == drawEnd && interval.getDirection().isDirectedRight());

		// find out whether the drawn segment is trimmed at either end
		int trimmedLeftEnd = 0;
		// The trim flags record whether the cut-off end is the from end or the to end. For a cut
		// at the left, -1 means the to end lies beyond it and 1 means the from end does, and the
		// same holds with signs swapped on the right. The sign picks which way the notch faces.
		if (interval.getTo() - 1 < drawStart) {
			trimmedLeftEnd = -1;
		}
		if (interval.getFrom() - 1 < drawStart) {
			trimmedLeftEnd = 1;
		}
		int trimmedRightEnd = 0;
		if (interval.getTo() - 1 > drawEnd) {
			trimmedRightEnd = 1;
		}
		if (interval.getFrom() - 1 > drawEnd) {
			trimmedRightEnd = -1;
		}

		int margin = property.rowHeight / 2;
		// pad the end of the annotation by half a residue width
		final double markerHalfWidth= manager.layout.residueWidth/2.;
		int xStart = (int) Math.round(start.getX() - markerHalfWidth);
		int xEnd = (int) Math.round(end.getX() + markerHalfWidth);
		int xTop = (int) Math.round(start.getY() - margin);
		int xBottom = (int) Math.round(end.getY() + margin);

		// draw arrow
		// handle case where annotation starts to the left of the boundary
		if (!manager.graphicsTransformer.isFullWidth()) {
			int boundary = ((SequenceViewerGeneiousGraphicsImplementation) g).getBoundary(xBottom, xBottom);
			int soundingArea = 25;
			// When the arrow crosses the boundary from far to the left and there is a single
			// rectangle starting right of 0, the start is pulled to 25 pixels before the boundary
			// so the visible part keeps a short lead-in.
			if (xStart < boundary - soundingArea && xEnd > boundary
			        && rectangles.size() < 2
			        && ((Rectangle) rectangles.get(0)).x > 0 && boundary > 0) {
				xStart = boundary - soundingArea;
			}
		}
		drawArrow(g, xStart, xTop, xEnd, xBottom, 12, direction, trimmedLeftEnd, trimmedRightEnd, labelColor, fillColor, frameColor);

		// draw label
		String description = a.getDescription();
		if (description.length() > 0) {
			// get the from and to of the visible portion of the annotation
			int fromVisible = Math.min(interval.getFrom(), interval.getTo()) - 1;
			int toVisible = Math.max(interval.getFrom(), interval.getTo()) - 1;

			// restrict annotation labels to the displayed range
			if (manager.graphicsTransformer.isClipped() && toVisible >= fromVisible + rowLength) {
				toVisible = fromVisible + rowLength - 1;
			}
			if (!manager.graphicsTransformer.isClipped()) {
				// When not clipped, the label range is limited to residues 1..row length.
				if (fromVisible < 1) {
					fromVisible = 1;
				}
				if (toVisible > rowLength) {
					toVisible = rowLength;
				}
			}
			// set the label range to inside the block range
			if (manager.options.isGrouped()) {
				int segment_start = drawStart - (drawStart % manager.layout.blockSize);
				int segment_end = segment_start + manager.layout.blockSize - 1;
				if (fromVisible < segment_start) {
					fromVisible = segment_start;
				}
				if (toVisible > segment_end) {
					toVisible = segment_end;
				}
			}

			// text padding, leaving room for arrow heads
			int textPaddingStart = 5 + (interval.getDirection().isDirectedLeft() ? 10 : 0);
			int textPaddingEnd = 5 + (interval.getDirection().isDirectedRight() ? 10 : 0);

			// test against both the real range and the range that we are drawing
			int xMinimum = Math.min(xStart, (int) Math.round(manager.locator.locate(row, fromVisible, SequenceViewerLocations.CanvasPosition.ANNOTATION, offset, startPoint).getX() - markerHalfWidth));
			int xMaximum = Math.max(xEnd, (int) Math.round(manager.locator.locate(row, toVisible, SequenceViewerLocations.CanvasPosition.ANNOTATION, offset, startPoint).getX() + markerHalfWidth));

			double xBoundaryLeft = 0;
			int boundary;
			if (manager.graphicsTransformer.isFullWidth()) {
				// the label starts no further left than the anchor
				xBoundaryLeft = property.anchorX;
			} else {
				GeneiousGraphics2D g2 = property.graphics;
				int glyphWidth = ((SequenceViewerGeneiousGraphicsImplementation) g2).getMetrics().getGlyphSize();
				boundary = property.anchorX;
				int target = (xMinimum + xMaximum) / 2;
				// keep the anchor within half a glyph width of the label center
				if (boundary < target - glyphWidth / 2) {
					boundary += glyphWidth;
				}
				if (boundary > target + glyphWidth / 2) {
					boundary -= glyphWidth;
				}
				xBoundaryLeft = ((SequenceViewerGeneiousGraphicsImplementation) g2).getBoundary(xTop, xBottom);
				// keep the left boundary within half a glyph width of the anchor
				if (xBoundaryLeft < boundary - glyphWidth / 2) {
					xBoundaryLeft += glyphWidth;
				}
				if (xBoundaryLeft > boundary + glyphWidth / 2) {
					xBoundaryLeft -= glyphWidth;
				}

				int textWidth = SequenceViewerUtilities.getStringWidth(description, manager.layout.getFont());
				int proposedXMinimum = boundary - textWidth / 2;

				// shift the proposed x minimum to the left in response to a smaller area
				if (proposedXMinimum > xMaximum - textWidth - textPaddingStart - textPaddingEnd) {
					proposedXMinimum = xMaximum - textWidth - textPaddingStart - textPaddingEnd;
				}
				// check shifted minimum against true minimum
				if (proposedXMinimum < xMinimum) {
					proposedXMinimum = xMinimum;
				}
				xMinimum = proposedXMinimum;
			}

			// do not start the label left of the boundary
			if (xMinimum < xBoundaryLeft) {
				xMinimum = (int) xBoundaryLeft;
				textPaddingStart = 5;
			}

			// compute the text region that we would like to use
			int txtWidth = (xMaximum - xMinimum) - textPaddingStart - textPaddingEnd;
			// A label is drawn only when more than one pixel of width remains after padding;
			// otherwise it is left out.
			if (txtWidth > 1) {
				int y = (xTop + xBottom) / 2;

				// left edge of the text
				int x1 = xMinimum + textPaddingStart;
				// determine the correct string to display (truncating if necessary) and its color
				String text = SequenceViewerUtilities.truncateWithEllipsis(description, manager
				        .layout.getFont(), txtWidth, 1);
				// text baseline is offset from the arrow's center by the font ascent
				int baseline = y +(int)manager.layout.getAscent(manager.layout.getFont());
				g.setColor(ColorGenerator.getTextColor(labelColor));
				g.drawString(text, x1, baseline);
			}
		}
	}

	private static void drawArrow(GeneiousGraphics2D g, int xStart, int xTop, int xEnd, int xBottom, int arrowWidth, SequenceAnnotationInterval.Direction direction, int trimmedLeft, int trimmedRight, Color fillColor, Color frameColor, Color labelColor) {
		boolean shrink = isTooShort(xStart, xEnd, arrowWidth, direction);
		// color the whole annotation first
		g.setColor(fillColor);
		// The filled shape is widened by 2 pixels on the left and 1 on the right. The inner
		// outline is inset by one pixel with a head 2 pixels shorter, so it traces just inside the
		// frame.
		Polygon polygon = createArrowPolygon(xStart - 2, xEnd + 1, xTop, xBottom, arrowWidth, direction, trimmedLeft, trimmedRight, shrink);
		g.fillPolygon(polygon);
		// plot the border
		g.setColor(frameColor);
		g.drawPolygon(polygon);
		// add an inner border
		g.setColor(labelColor);
		g.drawPolygon(createArrowPolygon(xStart - 1, xEnd, xTop + 1, xBottom - 1, arrowWidth - 2, direction, trimmedLeft, trimmedRight, shrink));
	}

	/**
	 * Same drawing as the private version, for any AWT Graphics.
	 */
	public static void drawArrow(Graphics g, int xStart, int xTop, int xEnd, int xBottom, int arrowWidth, SequenceAnnotationInterval.Direction direction, int trimmedLeft, int trimmedRight, Color fillColor, Color frameColor, Color labelColor) {
		boolean shrink = isTooShort(xStart, xEnd, arrowWidth, direction);
		// color the whole annotation first
		g.setColor(fillColor);
		Polygon polygon = createArrowPolygon(xStart - 2, xEnd + 1, xTop, xBottom, arrowWidth, direction, trimmedLeft, trimmedRight, shrink);
		g.fillPolygon(polygon);
		// plot the border
		g.setColor(frameColor);
		g.drawPolygon(polygon);
		// add an inner border
		g.setColor(labelColor);
		g.drawPolygon(createArrowPolygon(xStart - 1, xEnd, xTop + 1, xBottom - 1, arrowWidth - 2, direction, trimmedLeft, trimmedRight, shrink));
	}

	private static Point2D.Double startPoint = new Point2D.Double();
	private static Point2D.Double endPoint = new Point2D.Double();

	/**
	 * Tests whether the difference between end and start x-coordinates is less than the arrowWidth
	 */
	private static boolean isTooShort(int xStart, int xEnd, int arrowWidth, SequenceAnnotationInterval.Direction direction) {
		// The direction is not used in this test.
		return xEnd - xStart < arrowWidth;
	}

	/**
	 * Creates the arrow polygon spanning the box from (xStart, yStart) to (xEnd, yEnd). When there isn't enough room to paint an arrow, a shrunk version is created instead.
	 * The trimmed arguments select the notch drawn at an end that has been cut off: 0 for none, 1 or -1 for the notch's direction.
	 */

	private static Polygon createArrowPolygon(int xStart, int xEnd, int yStart, int yEnd, int arrowWidth, Direction direction, int trimmedLeft, int trimmedRight, final boolean shrink) {
		Polygon polygon = new Polygon();
		int wingWidth = arrowWidth;

		if (shrink) {
			// a diamond with the same centroid
			if(direction.isDirectedLeft() || direction.isDirectedRight()) {
				int yCenter = (yStart + yEnd) / 2;
				// A shrunk arrow is 2·arrowWidth tall about the row centre, whatever the box
				// height is.
				yStart = yCenter - wingWidth;
				yEnd = yCenter + wingWidth;
				// make a diamond shape
				if (direction.isDirectedLeft() && direction.isDirectedRight()) {
					int xCenter = (xStart + xEnd) / 2;
					polygon.addPoint(xCenter, yStart);
					polygon.addPoint(xEnd, yCenter);
					polygon.addPoint(xCenter, yEnd);
					polygon.addPoint(xStart, yCenter);
				} else if(direction.isDirectedLeft()) {
					polygon.addPoint(xEnd, yStart);
					polygon.addPoint(xEnd, yEnd);
					polygon.addPoint(xStart, (yStart + yEnd) / 2);
				} else if(direction.isDirectedRight()) {
					polygon.addPoint(xStart, yStart);
					polygon.addPoint(xStart, yEnd);
					polygon.addPoint(xEnd, (yStart + yEnd) / 2);
				}
			} else {
				polygon.addPoint(xStart, yStart);
				polygon.addPoint(xEnd,yStart);
				polygon.addPoint(xEnd,yEnd);
				polygon.addPoint(xStart,yEnd);
			}
		} else {
			int width = xEnd - xStart;
			// limit the arrow head length to the box width; the wings keep the full height
			if (arrowWidth > width - 1) {
				arrowWidth = width - 1;
			}
			// The notch depth is a quarter of the box height; a box 16 high gives a 4 pixel notch.
			int trimmedWidth = (yEnd - yStart) / 4;
			if (direction.isDirectedLeft()) {
				xStart += arrowWidth;
			} else if (trimmedLeft == -1) {
				xStart += trimmedWidth;
			}
			if (direction.isDirectedRight()) {
				xEnd -= arrowWidth;
			} else if (trimmedRight == 1) {
				xEnd -= trimmedWidth;
			}
			int yCenter = (yStart + yEnd)/2;
			// clockwise around the manhattan metric box
			polygon.addPoint(xStart, yStart);
			polygon.addPoint(xEnd, yStart);
			if (direction.isDirectedRight()) {
				polygon.addPoint(xEnd, yCenter - wingWidth);
				polygon.addPoint(xEnd + arrowWidth, yCenter);
				polygon.addPoint(xEnd, yCenter + wingWidth);
			} else if (trimmedRight == 1) {
				polygon.addPoint(xEnd + trimmedWidth, yStart + trimmedWidth);
				polygon.addPoint(xEnd, yCenter);
				polygon.addPoint(xEnd + trimmedWidth, yEnd - trimmedWidth);
			} else if (trimmedRight == -1) {
				polygon.addPoint(xEnd - trimmedWidth, yStart + trimmedWidth);
				polygon.addPoint(xEnd, yCenter);
				polygon.addPoint(xEnd - trimmedWidth, yEnd - trimmedWidth);
			}
			polygon.addPoint(xEnd, yEnd);
			polygon.addPoint(xStart, yEnd);
			if (direction.isDirectedLeft()) {
				polygon.addPoint(xStart, yCenter + wingWidth);
				polygon.addPoint(xStart - arrowWidth, yCenter);
				polygon.addPoint(xStart, yCenter - wingWidth);
			} else if (trimmedLeft == -1) {
				polygon.addPoint(xStart - trimmedWidth, yEnd - trimmedWidth);
				polygon.addPoint(xStart, yCenter);
				polygon.addPoint(xStart - trimmedWidth, yStart + trimmedWidth);
			} else if (trimmedLeft == 1) {
				polygon.addPoint(xStart + trimmedWidth, yEnd - trimmedWidth);
				polygon.addPoint(xStart, yCenter);
				polygon.addPoint(xStart + trimmedWidth, yStart + trimmedWidth);
			}
		}
		return polygon;
	}
}
