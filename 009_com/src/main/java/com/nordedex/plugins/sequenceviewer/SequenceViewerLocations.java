/*
 * Converts between model coordinates (sequence, residue, canvas anchor) and pixel points on the
 * viewer canvas, in both directions. The public position getters all lead to computePosition. It
 * builds a y value by adding up the heights of headers, annotation blocks, graph layers, the
 * consensus row and insets, then derives x from the alignment column, the wrap settings and the
 * group gaps. locate works the other way: it subtracts the same heights from a point's y to find
 * the row, sequence and track, refines the column with findResidue, hit-tests annotation layouts
 * and graph layers, and records the point's offset from the residue anchor. Per-track y values are
 * cached in two arrays that updateOffsetCaches clears, and region rectangles registered through
 * putRegion can override what locate reports.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationIdentifier;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayout;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter.PaintParameters.Region;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public final class SequenceViewerLocations {
	private SequenceViewerManager manager;
	private SequenceViewerAnnotations annotations;
	private SequenceViewerLayout properties;
	/**
	 * Rectangles registered per region through putRegion. findRegionLocation scans every value and
	 * returns the first rectangle containing the point, so where rectangles overlap, iteration
	 * order decides the winner.
	 */
	private Multimap<Region, RectangleLocation> regionLocations = ArrayListMultimap.create();
	/**
	 * When true, computePosition hands the whole calculation to manager.verticalRenderer and skips
	 * the caches, the wrap logic and the x arithmetic.
	 */
	private boolean fixedLayout;
	/**
	 * Counts the Point2D.Double objects computePosition had to create because the caller passed no
	 * into buffer.
	 */
	private long allocatedCount = 0;
	/**
	 * Cached y of the RESIDUES anchor, indexed by contigOrdering track index. A value of -1 means
	 * not yet computed, and null means there is no alignment, which turns caching off.
	 */
	private double[] residueOffsets = null;
	/**
	 * Same scheme as residueOffsets, but for the TOP_OF_THIS_SEQUENCE anchor.
	 */
	private double[] topOffsets = null;

	/**
	 * Vertical anchors inside a sequence's row or the whole canvas. During computePosition,
	 * REVERSE_COMPLEMENT_RESIDUES, TRANSLATION_RESIDUES, TRANSLATION_RESIDUES_NUMBERING,
	 * ABOVE_RESIDUES and BELOW_RESIDUES add their own extra offset and are then treated as
	 * RESIDUES.
	 */
	public enum CanvasPosition {
		TOP_OF_ALL_SEQUENCES, BOTTOM_OF_ALL_SEQUENCES, TOP_OF_THIS_SEQUENCE, BOTTOM_OF_THIS_SEQUENCE, SITE_NUMBERS, UNDER_SITE_NUMBERS, PER_SEQUENCE_SITE_NUMBERS, UNDER_PER_SEQUENCE_SITE_NUMBERS, RESIDUES, REVERSE_COMPLEMENT_RESIDUES, TRANSLATION_RESIDUES, TRANSLATION_RESIDUES_NUMBERING, NAMES, ABOVE_RESIDUES, BELOW_RESIDUES, ANNOTATION, ANNOTATION_LAYOUTER_ABOVE_RESIDUES, ANNOTATION_LAYOUTER_BELOW_RESIDUES, GRAPH, TREE, HORIZONTAL_RESIZE
	}

	/**
	 * Pairs a screen rectangle with the Location it stands for. findRegionLocation matches these
	 * by containment.
	 */
	public static class RectangleLocation {
		private Rectangle bounds;
		private Location location;

		public RectangleLocation(Rectangle bounds, Location location) {
			this.bounds = bounds;
			this.location = location;
		}

		public Rectangle getBounds() {
			return bounds;
		}

		public SequenceViewerLocations.Location getLocation() {
			return location;
		}
	}

    /**
     * A resolved hit: sequence, residue, optional annotation with its interval, optional graph
     * layer, and the pixel offset of the original point from the residue's RESIDUES anchor. That
     * offset lets getPointForLocation reproduce the exact point.
     */
    public static class Location implements XMLSerializable {
	    public int sequenceIndex;
	    public int track;
	    public int residueIndex;
	    public AnnotationIdentifier annotationId;
	    public int annotationInterval;
	    public int xOffset, yOffset;
	    /**
	     * graphIndex -1 together with graphSequence Integer.MIN_VALUE means no graph was hit.
	     * locate sets graphSequence to -2 for alignment-wide graphs and to the sequence index for
	     * per-sequence graphs.
	     */
	    public int graphIndex = -1, graphSequence = Integer.MIN_VALUE;
	    /**
	     * Set only by locate, when a region rectangle supplied the sequence and annotation. equals
	     * and hashCode ignore it.
	     */
	    public boolean fromAnnotation;

		/**
		 * Delegates with no graph (sequence MIN_VALUE, index -1) and zero offsets; track stays 0.
		 */
		public Location(int sequenceNumber, int residueNumber, AnnotationIdentifier annotationIdentifier, int intervalNumber) {
			this(sequenceNumber, residueNumber, annotationIdentifier, intervalNumber, Integer.MIN_VALUE, -1, 0, 0);
		}

        /**
         * Copies every field, including track and fromAnnotation; the annotationId reference is
         * shared between the two objects.
         */
        public Location(Location location) {
            this.sequenceIndex = location.sequenceIndex;
            this.residueIndex = location.residueIndex;
            this.annotationId = location.annotationId;
            this.annotationInterval = location.annotationInterval;
            this.xOffset = location.xOffset;
            this.yOffset = location.yOffset;
            this.graphIndex = location.graphIndex;
            this.graphSequence = location.graphSequence;
            this.track = location.track;
            this.fromAnnotation = location.fromAnnotation;
        }

        /**
         * A plain residue location with no annotation, using interval -1.
         */
        public Location(int sequenceNumber, int residueNumber) {
            this(sequenceNumber, residueNumber, null, -1);
        }

        /**
         * Throws IllegalArgumentException when the identifier names a different sequence, so
         * annotationId.getSequenceIndex() always matches sequenceIndex. track is not set here and
         * stays 0 until the caller assigns it, as locate does.
         */
        public Location(int sequenceNumber, int residueNumber, AnnotationIdentifier identifier, int intervalNumber, int graphSequence, int graphIndex, int x, int y) {
            this.sequenceIndex = sequenceNumber;
            this.residueIndex = residueNumber;
            this.annotationId = identifier;
            if(identifier != null && sequenceNumber != identifier.getSequenceIndex()) {
                throw new IllegalArgumentException("anno="+identifier+" seq="+sequenceNumber);
            }
            this.annotationInterval = intervalNumber;
            this.xOffset = x;
            this.yOffset = y;
            this.graphSequence = graphSequence;
            this.graphIndex = graphIndex;
        }

        /**
         * Compares all positional fields and annotationId but not fromAnnotation, so two locations
         * that differ only in that flag are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Location location = (Location) o;

            if (annotationInterval != location.annotationInterval) return false;
            if (graphIndex != location.graphIndex) return false;
            if (graphSequence != location.graphSequence) return false;
            if (residueIndex != location.residueIndex) return false;
            if (sequenceIndex != location.sequenceIndex) return false;
            if (track != location.track) return false;
            if (xOffset != location.xOffset) return false;
            if (yOffset != location.yOffset) return false;
            if (annotationId != null ? !annotationId.equals(location.annotationId) : location.annotationId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, combined with the usual multiplier of 31, which
            // keeps equal objects hashing alike.
            int result = sequenceIndex;
            result = 31 * result + track;
            result = 31 * result + residueIndex;
            result = 31 * result + (annotationId != null ? annotationId.hashCode() : 0);
            result = 31 * result + annotationInterval;
            result = 31 * result + graphIndex;
            result = 31 * result + graphSequence;
            result = 31 * result + xOffset;
            result = 31 * result + yOffset;
            return result;
        }

        @Override
        public String toString() {
			return "seq=" + sequenceIndex + ", res=" + residueIndex + ", anno=" + annotationId + ", offset=" + xOffset + "/" + yOffset + " track="+track;
		}

		/**
		 * Child element names of the XML form. Only the sequence, residue, annotation number,
		 * annotation track, interval and offsets are written.
		 */
		private static final String SEQUENCE_NUMBER_TAG = "sequenceNumber";
		private static final String RESIDUE_NUMBER_TAG = "residueNumber";
        private static final String ANNOTATION_NUMBER_TAG = "annotationNumber";
        private static final String ANNOTATION_TRACK_TAG = "annotation_Track";
		private static final String ANNOTATION_INTERVAL_TAG = "annotationIntervalNumber";
		private static final String X_OFFSET_TAG = "xOffset";
		private static final String Y_OFFSET_TAG = "yOffset";
		public static final String XML_ROOT_TAG = "SequenceViewerLocation";

		/**
		 * Reads the child elements written by toXML. getChildText returns null for a missing
		 * child, and Integer.parseInt then throws NumberFormatException, so the sequence, residue
		 * and both offsets are required.
		 */
		public Location(Element xml) throws XMLSerializationException {
			sequenceIndex = Integer.parseInt(xml.getChildText(SEQUENCE_NUMBER_TAG));
			residueIndex = Integer.parseInt(xml.getChildText(RESIDUE_NUMBER_TAG));
            String annoNumber = xml.getChildText(ANNOTATION_NUMBER_TAG);
            // With no annotation element or a negative number, annotationId stays null and
            // annotationInterval stays 0. A missing track element becomes track -1. The identifier
            // is rebuilt with this location's own sequenceIndex, so the mismatch check in the main
            // constructor cannot fail here.
            if(annoNumber != null) {
                int annotationNumberValue = Integer.parseInt(annoNumber);
                if(annotationNumberValue >= 0) {
                    String trackValue = xml.getChildText(ANNOTATION_TRACK_TAG);
                    int track = trackValue != null ? Integer.parseInt(trackValue) : -1;
                    annotationId = new AnnotationIdentifier(sequenceIndex, track, annotationNumberValue);
                    annotationInterval = Integer.parseInt(xml.getChildText(ANNOTATION_INTERVAL_TAG));
                }
			}
			xOffset = Integer.parseInt(xml.getChildText(X_OFFSET_TAG));
			yOffset = Integer.parseInt(xml.getChildText(Y_OFFSET_TAG));
		}

		/**
		 * The annotation number, track and interval are written only when annotationId is set,
		 * matching the optional branch of the parsing constructor. graphIndex, graphSequence,
		 * track and fromAnnotation are not written, so a round trip resets them to -1,
		 * Integer.MIN_VALUE, 0 and false.
		 */
		public Element toXML() {
			Element element = new Element(XML_ROOT_TAG);
			addTextElement(element, sequenceIndex, SEQUENCE_NUMBER_TAG);
			addTextElement(element, residueIndex, RESIDUE_NUMBER_TAG);
            if(annotationId != null) {
                addTextElement(element, annotationId.getAnnotationIndex(), ANNOTATION_NUMBER_TAG);
                addTextElement(element, annotationId.getTrackIndex(), ANNOTATION_TRACK_TAG);
                addTextElement(element, annotationInterval, ANNOTATION_INTERVAL_TAG);
            }
			addTextElement(element, xOffset, X_OFFSET_TAG);
			addTextElement(element, yOffset, Y_OFFSET_TAG);
			return element;
		}

		/**
		 * Appends a child element named name whose text is the decimal form of value.
		 */
		private static void addTextElement(Element element, int value, String name) {
			Element nucleotideSequenceElementChild = new Element(name);
			nucleotideSequenceElementChild.setText("" + value);
			element.addContent(nucleotideSequenceElementChild);
		}

		/**
		 * Instances come from XML only through the Element constructor; this method always throws
		 * UnsupportedOperationException.
		 */
		public void fromXML(Element element) throws XMLSerializationException {
			throw new UnsupportedOperationException("use constructor");
		}
	}

	/**
	 * Centre of the residue cell, in a newly allocated point. Like the other getters, it ends in
	 * computePosition with residueAtStart false.
	 */
	public Point2D getResiduePosition(int sequenceNumber, int residueNumber) {
		return getPositionAt(sequenceNumber, residueNumber, CanvasPosition.RESIDUES, null);
	}

	/**
	 * Writes the result into into instead of allocating, which keeps allocatedCount unchanged.
	 */
	public Point2D getResiduePositionInto(int sequenceNumber, int residueNumber, Point2D.Double into) {
		return getPositionAt(sequenceNumber, residueNumber, CanvasPosition.RESIDUES, into);
	}

	/**
	 * An anchor with no annotation or translation frame; into may be null.
	 */
	public Point2D getPositionAt(int sequenceNumber, int residueNumber, CanvasPosition position, Point2D.Double into) {
		return getPositionWithAnnotation(sequenceNumber, residueNumber, position, null, into);
	}

	public SequenceViewerLocations(SequenceViewerManager controller, SequenceViewerAnnotations annotations, SequenceViewerLayout properties) {
		this.annotations = annotations;
		this.manager = controller;
		this.properties = properties;
	}

	public long getAllocatedCount() {
		return allocatedCount;
	}

	public void setFixedLayout(boolean fixedLayout) {
		this.fixedLayout = fixedLayout;
	}

	/**
	 * For ANNOTATION and GRAPH anchors, id must be non-null. For GRAPH, its annotation index is
	 * read as the graph index.
	 */
	public Point2D getPositionWithAnnotation(int sequenceNumber, int residueNumber, CanvasPosition position, AnnotationIdentifier id, Point2D.Double into) {
		return getPositionWithFrame(sequenceNumber, residueNumber, position, id, null, into);
	}

	/**
	 * Needed for TRANSLATION_RESIDUES and TRANSLATION_RESIDUES_NUMBERING, which assert that a
	 * frame is given.
	 */
	public Point2D getPositionForFrame(int sequenceNumber, int residueNumber, CanvasPosition position, SequenceViewerTranslationFrame frame, Point2D.Double into) {
		return getPositionWithFrame(sequenceNumber, residueNumber, position, null, frame, into);
	}

	/**
	 * Must run whenever heights change: computePosition returns any cached value of 0 or more, so
	 * stale entries keep being used until this resets them to -1. The arrays are reallocated only
	 * when the track count changes. Without an alignment both become null, which disables caching.
	 */
	public void updateOffsetCaches() {
		if(manager.viewportLayout.hasAlignment()) {
			if(residueOffsets == null || residueOffsets.length != manager.contigOrdering.getTrackCount()) {
				residueOffsets = new double[manager.contigOrdering.getTrackCount()];
			}
			Arrays.fill(residueOffsets, -1);
			if(topOffsets == null || topOffsets.length != manager.contigOrdering.getTrackCount()) {
				topOffsets = new double[manager.contigOrdering.getTrackCount()];
			}
			Arrays.fill(topOffsets, -1);
		} else {
			residueOffsets = null;
			topOffsets = null;
		}
	}

	public Point2D getPositionWithFrame(int sequenceIndex, int residueIndex, CanvasPosition position, AnnotationIdentifier id, SequenceViewerTranslationFrame frame, Point2D.Double into) {
		return computePosition(sequenceIndex, residueIndex, position, id, frame, false, into);
	}

	/**
	 * Returns the anchor point for residueIndex at position. endDouble accumulates y from
	 * independent contributions; the x step at the end uses the alignment column. residueAtStart
	 * only matters when wrapping, for a residue index equal to the sequence length.
	 */
	public Point2D computePosition(int sequenceNumber, int residueIndex, CanvasPosition position, AnnotationIdentifier id, SequenceViewerTranslationFrame frame, boolean residueAtStart, Point2D.Double into) {
		if(fixedLayout) {
			return manager.verticalRenderer.getPosition(residueIndex, position, id);
		}

		boolean alignment = manager.viewportLayout.hasAlignment();
        // Caching is limited to aligned, non-reference real sequences in collapsed-row mode. It is
        // keyed by track index, so every sequence mapped to a track reuses that track's single
        // value.
        boolean useCache = alignment && sequenceNumber >= 0 && !manager.referenceSequence.isReference(sequenceNumber) && manager.viewportLayout.isCollapsedRows();

		// Only RESIDUES and TOP_OF_THIS_SEQUENCE use the caches. Every other anchor gets index -1
		// and is recomputed on each call.
		int cacheResidueIndex = position == CanvasPosition.RESIDUES && useCache ? manager.contigOrdering.getTrackIndex(sequenceNumber) : -1;
		int cacheTopIndex = position == CanvasPosition.TOP_OF_THIS_SEQUENCE && useCache ? manager.contigOrdering.getTrackIndex(sequenceNumber) : -1;

		double endDouble = 0;
		// A cached y excludes the wrapped-row offset and all of x, which are added after this
		// block, so one cached value serves every residue of the track.
		if(cacheResidueIndex >= 0 && residueOffsets != null && residueOffsets[cacheResidueIndex] >= 0) {
			endDouble = residueOffsets[cacheResidueIndex];
		} else if(cacheTopIndex >= 0 && topOffsets != null && topOffsets[cacheTopIndex] >= 0) {
			endDouble = topOffsets[cacheTopIndex];
		} else {


			// -1 is accepted as a row of its own (see getRowHeight(-1) and the consensus checks);
			// any lower value is rejected.
			if(sequenceNumber < -1) {
				throw new IllegalArgumentException("sequencenumber should not be =" + sequenceNumber);
			}
			assert position == CanvasPosition.ANNOTATION || position == CanvasPosition.GRAPH || position == CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES || position == CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES || id == null;


			int annotationIndex = -1;
			int graphIndex = -1;
			if(position == CanvasPosition.ANNOTATION) {
				annotationIndex = id.getAnnotationIndex();
				assert annotationIndex >= 0;
			}
			if(position == CanvasPosition.GRAPH) {
				graphIndex = id.getAnnotationIndex();
				assert graphIndex >= 0;
			}

			if(position == CanvasPosition.TRANSLATION_RESIDUES || position == CanvasPosition.TRANSLATION_RESIDUES_NUMBERING) {
				assert frame != null;
			} else {
				assert frame == null;
			}

			// Height of this sequence's residue band, used as h below; h/2 is integer division.
			int residueAndNumberingHeight = properties.getResidueHeight(sequenceNumber);


			int yBottomPadding = properties.getBottomPadding();
			int yOffset = residueAndNumberingHeight + properties.getExtraResidueHeight(sequenceNumber);
			// With residue padding switched off, yOffset loses the bottom padding. For
			// reverse-complement and translation anchors, endDouble also starts one padding
			// negative, which cancels the first padding those branches add.
			if(!manager.controls.residuePaddingOption.getBoolean()) {
				yOffset -= yBottomPadding;
				if(position == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES || position == CanvasPosition.TRANSLATION_RESIDUES || position == CanvasPosition.TRANSLATION_RESIDUES_NUMBERING) {
					endDouble -= yBottomPadding;
				}
			}
			// With residues hidden, yOffset is 0 for real sequences, so BELOW_RESIDUES and the
			// below-annotation calculations collapse onto the residue line.
			boolean xallseqonly = (sequenceNumber >= 0 && manager.viewportLayout.areResiduesHidden());
			if(xallseqonly) {
				yOffset = 0;
			}
			// False only for the four whole-alignment anchors. Those skip the consensus row, the
			// alignment graph block, the site numbers and sequenceTop.
			boolean graphDependsOnLocation = (position != CanvasPosition.TOP_OF_ALL_SEQUENCES && position != CanvasPosition.SITE_NUMBERS && position != CanvasPosition.UNDER_SITE_NUMBERS && position != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES);

			// Adds one padding, then for each visible frame whose rendering position is at most 2,
			// another padding plus, if shown, the numbering height. Example: padding 2, two such
			// frames, numbering 10 gives 2 + 2×(2+10) = 26, after which the anchor is handled as
			// RESIDUES.
			if(position == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES) {
				endDouble += yBottomPadding;
				if(manager.viewportLayout.showsTranslations(sequenceNumber)) {
					for(SequenceViewerTranslationFrame frameIter : SequenceViewerTranslationFrame.values()) {
						if(frameIter.getRenderingPosition() <= 2 && properties.isFrameVisible(frameIter)) {
							endDouble += yBottomPadding;
							if(properties.showsTranslationNumbers(sequenceNumber)) {
								endDouble += properties.getTranslationNumbersHeight();
							}
						}
					}
				}
				position = CanvasPosition.RESIDUES;
			}
			// Adds one padding, another for frames at rendering position 3 or higher when a frame
			// gap is on, then padding plus numbering for each visible frame rendered before this
			// one.
			if(position == CanvasPosition.TRANSLATION_RESIDUES || position == CanvasPosition.TRANSLATION_RESIDUES_NUMBERING) {
				endDouble += yBottomPadding;
				if(position == CanvasPosition.TRANSLATION_RESIDUES_NUMBERING) {
					// h - h/2 is the rounded-up half of h. Together with the h/2 the RESIDUES
					// branch adds later, the numbering row ends up a full h below the band top.
					// For h = 15, residues sit at 7 and numbering at 15.
					endDouble += residueAndNumberingHeight - residueAndNumberingHeight / 2;
				}
				if(frame.getRenderingPosition() >= 3 && properties.hasFrameGap()) {
					endDouble += yBottomPadding;
				}
				for(SequenceViewerTranslationFrame frameIter : SequenceViewerTranslationFrame.values()) {
					if(properties.isFrameVisible(frameIter) && frameIter.getRenderingPosition() < frame.getRenderingPosition()) {
						endDouble += yBottomPadding;
						if(properties.showsTranslationNumbers(sequenceNumber)) {
							endDouble += properties.getTranslationNumbersHeight();
						}
					}
				}
				position = CanvasPosition.RESIDUES;
			}
			// ABOVE_RESIDUES stays at the band top and BELOW_RESIDUES moves yOffset down.
			// RESIDUES, TREE and NAMES move to the band centre, h/2 rounded down.
			if(position == CanvasPosition.ABOVE_RESIDUES) {
				position = CanvasPosition.RESIDUES;
			} else if(position == CanvasPosition.BELOW_RESIDUES) {
				endDouble += yOffset;
				position = CanvasPosition.RESIDUES;
			} else if(position == CanvasPosition.RESIDUES || position == CanvasPosition.TREE || position == CanvasPosition.NAMES) {
				endDouble += (residueAndNumberingHeight / 2);
				if(position == CanvasPosition.NAMES && manager.sequenceNames.isShown()) {
					// With names shown, an even font size moves the name anchor one pixel lower.
					if(manager.sequenceNames.getFontSize() % 2 == 0) {
						endDouble++;
					}
				}
			}
			// Boundary anchors and the alignment-wide site-number rows do not add the header
			// offset.
			if(position == CanvasPosition.TOP_OF_ALL_SEQUENCES || position == CanvasPosition.BOTTOM_OF_ALL_SEQUENCES || position == CanvasPosition.TOP_OF_THIS_SEQUENCE || position == CanvasPosition.BOTTOM_OF_THIS_SEQUENCE || position == CanvasPosition.SITE_NUMBERS || position == CanvasPosition.UNDER_SITE_NUMBERS) {
				//nothing
			} else {
				endDouble += manager.viewportLayout.getHeaderOffset(sequenceNumber);
			}
			// Anchors on the residue band move past all annotation tracks drawn above the
			// residues.
			if(position == CanvasPosition.RESIDUES || position == CanvasPosition.ABOVE_RESIDUES || position == CanvasPosition.BELOW_RESIDUES || position == CanvasPosition.TREE || position == CanvasPosition.NAMES) {
				List<AnnotationRenderable> topAnnotations = annotations.getAboveRenderables(sequenceNumber);
				endDouble += AnnotationRenderable.getTotalHeight(topAnnotations);
			}
			if(position == CanvasPosition.BOTTOM_OF_THIS_SEQUENCE) {
				endDouble += manager.viewportLayout.getSequenceHeight(sequenceNumber);
			}
			if(position == CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
				endDouble += manager.viewportLayout.getTotalHeight();
			}

			boolean fromAbove = false;
			boolean fromBelow = false;
			boolean fromBottom = false;
			int seqCount = manager.getSequenceCount();
			// A sequence index equal to the sequence count maps to -2, the graphsView key for the
			// alignment-wide graphs that getGraphHeight also reads.
			int sequenceNumberInAlignment = sequenceNumber == seqCount ? -2 : sequenceNumber;
			// fromAbove is true for real sequences. Graphs below residues set fromBelow, which
			// later adds the residue and annotation bands; graphs above set fromBottom, which
			// skips the arrow adjustments further down.
			if(position == CanvasPosition.GRAPH) {
				fromAbove = sequenceNumber < seqCount;
				GraphLayer graph = manager.graphsView.getGraph(sequenceNumberInAlignment, graphIndex);
				SequenceGraph.Location graphLocation = graph.getSequenceGraph().getDefaultLocation();
				if(sequenceNumberInAlignment != -2 || graphLocation == SequenceGraph.Location.BELOW_RESIDUES) {
					endDouble += getGraphHeight();
				}
				if(graphLocation == SequenceGraph.Location.BELOW_RESIDUES) {
					endDouble += manager.graphsView.getGraphsHeight(sequenceNumber);
					fromBelow = fromAbove;
				} else {
					fromBottom = fromAbove;
					if(sequenceNumberInAlignment == -2) {
						// For alignment-wide graphs above the residues, this subtracts the
						// sequenceTop that is added back at the end, and also the 6-pixel
						// consensus gap, so these graphs do not move with the sequence index.
						endDouble -= properties.getSequenceTop(sequenceNumber);
						if(manager.consensusBuilder.isVisible()) {
							endDouble -= 6;
						}
					}
				}
				// Stacks only the earlier graphs that share this graph's default location.
				// Example: for graph 2 below the residues, with graph 0 above and graph 1 below,
				// only graph 1's total height is added.
				for(int i = 0; i < graphIndex; i++) {
					GraphLayer previousGraph = manager.graphsView.getGraph(sequenceNumberInAlignment, i);
					if(graphLocation == previousGraph.getSequenceGraph().getDefaultLocation()) {
						endDouble += previousGraph.getTotalHeight();
					}
				}
				// Puts the anchor at the vertical centre of the graph itself, using integer
				// halving, after its own top offset.
				endDouble += graph.getHeight() / 2 + graph.getTopOffset();
			} else {
				// Anchors inside a row, except per-sequence site numbers and this sequence's top
				// and bottom, move past the site numbers and the graphs stacked above this row's
				// residues.
				if(position != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS && position != CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS && graphDependsOnLocation) {
					if(!(position == CanvasPosition.TOP_OF_THIS_SEQUENCE || position == CanvasPosition.BOTTOM_OF_THIS_SEQUENCE)) {
						endDouble += manager.viewportLayout.getSiteNumbersHeight(sequenceNumber);
						endDouble += manager.graphsView.getGraphsHeight(sequenceNumberInAlignment);
					}
				}
			}
			// Row-content anchors and graphs of real sequences add the header height. TREE and
			// NAMES take it back when residues are hidden.
			if(position == CanvasPosition.RESIDUES || position == CanvasPosition.TREE || position == CanvasPosition.NAMES || position == CanvasPosition.ANNOTATION || fromAbove || position == CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES || position == CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES || position == CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS) {
				if(sequenceNumber >= -1) {
					endDouble += properties.getHeaderHeight(sequenceNumber);
				}
			}
			if((position == CanvasPosition.TREE || position == CanvasPosition.NAMES) && sequenceNumber >= -1 && manager.viewportLayout.areResiduesHidden()) {
				endDouble -= properties.getHeaderHeight(sequenceNumber);
			}
			// Adds the heights of the above-residue renderables up to, but not including, the one
			// whose layout is on id's track. Renderables without a layout are always counted, and
			// with no match every height is added. id must be non-null here.
			if(position == CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES) {
				List<AnnotationRenderable> renderables = annotations.getAboveRenderables(sequenceNumber);
				for(AnnotationRenderable renderable : renderables) {
					AnnotationLayout layouterIter = renderable.getLayout();
					boolean pending = layouterIter == null;
					if(!pending && (layouterIter.getTrack().getIndex() == id.getTrackIndex())) {
						break;
					}
					endDouble += renderable.getHeight();
				}
			}
			// Skips the whole above block and the residue band, then adds below-residue
			// renderables up to id's track, plus one final pixel.
			if(position == CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES) {
				List<AnnotationRenderable> topAnnotations = annotations.getAboveRenderables(sequenceNumber);
				int contentHeightTop = AnnotationRenderable.getTotalHeight(topAnnotations);

				endDouble += contentHeightTop;
				endDouble += yOffset;

				List<AnnotationRenderable> annoactions = annotations.getBelowRenderables(sequenceNumber);
				for(AnnotationRenderable renderable : annoactions) {
					AnnotationLayout layouterIter = renderable.getLayout();
					boolean pending = layouterIter == null;
					if(!pending && (layouterIter.getTrack().getIndex() == id.getTrackIndex())) {
						break;
					}
					endDouble += renderable.getHeight();
				}
				endDouble += 1;

			}

			// For row anchors of real sequences that are not anchored at a boundary, not graphs
			// above the residues, and not above annotations, this subtracts the trailing arrow
			// offset. Anchors that do not sit on the residue band, such as graphs below the
			// residues and ANNOTATION_LAYOUTER_BELOW_RESIDUES, also subtract the leading arrow
			// offset.
			if(sequenceNumber >= -1 && sequenceNumber < seqCount && position != CanvasPosition.ANNOTATION && position != CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES && position != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS && position != CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS && position != CanvasPosition.TOP_OF_ALL_SEQUENCES && position != CanvasPosition.TOP_OF_THIS_SEQUENCE && position != CanvasPosition.SITE_NUMBERS && position != CanvasPosition.UNDER_SITE_NUMBERS && position != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE && position != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES && !fromBottom) {

				AnnotationLayout layouterForTop = annotations.getTopLayout(sequenceNumber);
				AnnotationLayout layouterForBottom = annotations.getBottomLayout(sequenceNumber);
				endDouble -= getTrailingOffset(sequenceNumber, layouterForBottom, layouterForTop);
				if(!(position == CanvasPosition.RESIDUES || position == CanvasPosition.NAMES || position == CanvasPosition.TREE || position == CanvasPosition.ABOVE_RESIDUES || position == CanvasPosition.BELOW_RESIDUES)) {
					endDouble -= getLeadingOffset(sequenceNumber, layouterForBottom);
				}
			}

			// getAnnotationOffset applies the arrow offsets itself, which is why ANNOTATION is
			// excluded from the adjustment above.
			if(position == CanvasPosition.ANNOTATION) {
				double anoffset = getAnnotationOffset(sequenceNumber, id, yOffset);
				endDouble += anoffset;
			}
			// Graphs below the residues sit under the residue band and both annotation blocks.
			if(fromBelow) {
				List<AnnotationRenderable> renderables = annotations.getAboveRenderables(sequenceNumber);
				int contentHeightTop = AnnotationRenderable.getTotalHeight(renderables);
				endDouble += yOffset;
				endDouble += contentHeightTop;
				List<AnnotationRenderable> bottomAnnotations = annotations.getBelowRenderables(sequenceNumber);
				int contentHeightBottom = AnnotationRenderable.getTotalHeight(bottomAnnotations);
				endDouble += contentHeightBottom;
			}
			// Keeps the name inside its row: view = fontSize/2 + 1, and y is clamped to [view,
			// rowHeight - 1 - view]. For font 12 and row 30 that is 7..22. The clamp is applied
			// before the row's global offsets are added.
			if(position == CanvasPosition.NAMES) {
				int fontSize = manager.sequenceNames.getFontSize();
				int view = fontSize / 2 + 1;
				if(endDouble > properties.getRowHeight(sequenceNumber) - 1 - view) {
					endDouble = properties.getRowHeight(sequenceNumber) - 1 - view;
				}
				if(endDouble < view) {
					endDouble = view;
				}
			}

			// A visible consensus row, plus a 6-pixel gap, pushes every real sequence down.
			if(sequenceNumber >= 0 && graphDependsOnLocation) {
				endDouble += manager.consensusBuilder.isVisible() ? properties.getRowHeight(-1) + 6 : 0;
			}
			// The alignment-wide graph block is added here for every anchor except GRAPH, which
			// adds it conditionally in its own branch, and except row -1.
			if(position != CanvasPosition.GRAPH && sequenceNumber != -1 && graphDependsOnLocation) {
				double graphHeight = getGraphHeight();
				endDouble += graphHeight;
			}
			// Whole-alignment anchors skip the top inset. SITE_NUMBERS also skips the ruler height
			// and so sits above the ruler.
			if(!(position == CanvasPosition.TOP_OF_ALL_SEQUENCES || position == CanvasPosition.BOTTOM_OF_ALL_SEQUENCES)) {
				endDouble += properties.getTopInset();
				if(position != CanvasPosition.SITE_NUMBERS) {
					endDouble += properties.getRulerHeight();
				}
			}

			endDouble += manager.viewportLayout.getVerticalOffset();

			if(graphDependsOnLocation) {
				endDouble += properties.getSequenceTop(sequenceNumber);
			}
			assert annotationIndex != -2;
			// Stores the finished row-relative y, so later calls for any sequence on the same
			// track take the cached path.
			if(cacheResidueIndex >= 0 && residueOffsets != null) {
				residueOffsets[cacheResidueIndex] = endDouble;
			}
			if(cacheTopIndex >= 0 && topOffsets != null) {
				topOffsets[cacheTopIndex] = endDouble;
			}
		}

		// x works on the alignment column, which toolTipsHelper derives from the residue index.
		int alignmentIndex = manager.toolTipsHelper.toAlignmentPosition(residueIndex);

		double startDouble;
		// Without wrapping, or left of the margin, the column is measured from the left margin.
		// With wrapping, row = position / perRow and column = position % perRow. Example: margin
		// 0, 60 per row, position 130 gives row 2, column 10, and y grows by 2 × the wrapped row
		// height.
		if(!manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue() || alignmentIndex < manager.getLeftMargin()) {
			startDouble = alignmentIndex - manager.getLeftMargin();
		} else {
			int residueCount = properties.getResiduesPerRow();
			int alignmentPosition = alignmentIndex - manager.getLeftMargin();
			long pagesFromRow = alignmentPosition / residueCount;
			int pagePosition = alignmentPosition % residueCount;
			// With residueAtStart, a position equal to the sequence length stays at the end of the
			// previous row. Example: 120 at 60 per row gives row 1, column 60, instead of row 2,
			// column 0.
			if(residueAtStart && alignmentPosition == manager.residues.getLength(sequenceNumber)) {
				pagePosition = (alignmentPosition - 1) % residueCount + 1;
				pagesFromRow = (alignmentPosition - 1) / residueCount;
			}
			endDouble += (pagesFromRow * properties.getWrappedRowHeight());
			startDouble = pagePosition;

		}

		int visibleResidues = manager.getViewWidth(true);
		// Applied only to indices inside [0, view width).
		if(residueIndex >= 0 && residueIndex < visibleResidues) {
			if(manager.toolTipsHelper.isGap(residueIndex)) {
				//in this case we put the cursor directly above the gap
				startDouble -= 0.5;
			}
		}
		// Content starts after the left inset, the left padding and, if shown, the names column.
		// With graphicsTransformer enabled, x0 is 0 instead.
		double x0 = properties.getLeftInset();
		x0 = x0 + properties.leftPadding;
		x0 = x0 + ((properties.showNames ? manager.sequenceNames.getWidth() : 0));
		if(manager.graphicsTransformer.isEnabled()) {
			x0 = 0;
		}

		double x;
		// TREE and NAMES use fixed columns, and HORIZONTAL_RESIZE sits 5 pixels left of the
		// content. Other anchors take column × residueWidth, plus groupGap times the count from
		// getWrappedRow, plus half the residue padding.
		if(position == CanvasPosition.TREE) {
			x = 8 + properties.leftPadding;
		} else {
			if(position == CanvasPosition.HORIZONTAL_RESIZE) {
				x = x0 - 5;
			} else {
				x = x0 + (startDouble * properties.residueWidth + getWrappedRow(alignmentIndex) * properties.groupGap + properties.residuePadding / 2.0);
			}
		}
		if(position == CanvasPosition.NAMES) {
			x = 8 + properties.leftPadding + (manager.sequenceTree.getWidth());
		}
		// Only a null into allocates, and each allocation is counted.
		if(into == null) {
			into = new Point2D.Double();
			allocatedCount++;
		}
		into.setLocation(x, endDouble);
		return into;
	}

	/**
	 * Walks the above-residue renderables, adding their heights until it reaches one whose layout
	 * contains the annotation's wrapper, then adds that renderable's content offset, the wrapper's
	 * position and rowOffset × row spacing. If none matches, it jumps past the residue band minus
	 * both arrow offsets and walks the below renderables the same way. It throws
	 * IllegalStateException if the annotation is in neither block.
	 */
	private double getAnnotationOffset(int sequenceNumber, AnnotationIdentifier id, int yOffset) {
		boolean found = false;
		int y = 0;
		assert id != null;
		SequenceAnnotationWrapper curve = manager.annotationsManager.getWrapper(id);
		List<AnnotationRenderable> renderables = annotations.getAboveRenderables(sequenceNumber);
		for(int i = 0, renderablesSize = renderables.size(); i < renderablesSize; i++) {
			AnnotationRenderable renderable = renderables.get(i);
			assert renderable != null : "renderable is null!";
			AnnotationLayout layouter = renderable.getLayout();
			boolean renderableContainsCurve = layouter != null && layouter.contains(curve, true);
			if(renderableContainsCurve) {
				y = y + renderable.getContentOffset() + (getWrapperOffset(curve, layouter)) + (layouter.getRowOffset() * manager.viewportLayout.getAnnotationRowSpacing());
				found = true;
				break;
			}
			y = y + renderable.getHeight();
		}

		if(!found) {
			y += yOffset;
			AnnotationLayout layouterForTop = annotations.getTopLayout(sequenceNumber);
			AnnotationLayout layouterForBottom = annotations.getBottomLayout(sequenceNumber);
			y -= getLeadingOffset(sequenceNumber, layouterForBottom);
			y -= getTrailingOffset(sequenceNumber, layouterForBottom, layouterForTop);
			List<AnnotationRenderable> annoactions = annotations.getBelowRenderables(sequenceNumber);
			for(int i = 0, annoactionsSize = annoactions.size(); i < annoactionsSize; i++) {
				AnnotationRenderable renderable = annoactions.get(i);
				AnnotationLayout layouter = renderable.getLayout();
				boolean renderableContainsCurve = layouter != null && layouter.contains(curve, false);
				if(renderableContainsCurve) {
					y = y + renderable.getContentOffset() + (getWrapperOffset(curve, layouter));
					// Below the first renderable, each matching track sits one pixel lower unless
					// annotations are shaded.
					if(i > 0 && !manager.canvas.isShadedAnnotations()) {
						y++;
					}
					found = true;
					break;
				}
				y = y + renderable.getHeight();
			}
			if(!found) {
				throw new IllegalStateException("for annotation " + "with index=" + curve.getSelectionIndex() + " id=" + curve.getKey() + " anno=" + curve);
			}
		}
		y += 0;
		return y;
	}

	/**
	 * Looks up the wrapper's position within its layout by selection index, which must not be -1.
	 * The wrapper counts as selected by its own wasSelected flag when it has no track, and
	 * otherwise when its track is absent from the sequence's track group. locate uses the same
	 * rule, so drawing positions and hit tests agree.
	 */
	private int getWrapperOffset(SequenceAnnotationWrapper curve, AnnotationLayout layouter) {
		int indexInLayouter = curve.getSelectionIndex();
		if(indexInLayouter == -1) {
			throw new IllegalStateException("indexInLayouter==-1 for " + "isGeneratedAnnotation=" + curve.hasGeneratorId() + " isFakeTrimAnnotation=" + curve.isLocked() + " id=" + curve.getKey() + " annotation=" + curve.getSequenceAnnotation() + " layouter getAnnotationCount=" + layouter.getAnnotationCount() + " annoCount=" + manager.annotationsManager.countAnnotationsWith(curve.getSequenceIndex(), false, false) + "/" + manager.annotationsManager.countAnnotationsWith(curve.getSequenceIndex(), false, true) + "/" + manager.annotationsManager.countAnnotationsWith(curve.getSequenceIndex(), true, true) + " isAnnotationLayoutPending=" + manager.annotationsManager.isIdle() + manager.getDebugInfo());
		}
		SequenceViewerAnnotationTrack annotationTrack = manager.annotationsManager.getTrack(curve.getKey());
		boolean annoConsideredSelected = annotationTrack == null ? curve.wasSelected() : !manager.annotationsManager.getTrackGroup(curve.getSequenceIndex()).contains(annotationTrack.getId());
		int wrapperOffset = layouter.getAnnotationPosition(indexInLayouter, annoConsideredSelected);
		return wrapperOffset;
	}

	/**
	 * Non-zero only when arrows are drawn and the bottom layout has rows: (residue height + first
	 * row height + 1) / 2. Example: 14 and 10 give 12. layouter is dereferenced only when arrows
	 * are on.
	 */
	private int getLeadingOffset(int sequenceNumber, AnnotationLayout layouter) {
		boolean hasArrow = properties.hasAnnotationArrows(sequenceNumber);
		boolean trigger = hasArrow && layouter.hasRows();

		int i = trigger ? ((properties.getResidueHeight(sequenceNumber) + layouter.getRowHeight(0) + 1)) / 2 : 0;
		return i;
	}

	/**
	 * Non-zero only with arrows on, an empty bottom layout, a top layout with rows and a
	 * non-compact layout: (residue height + last top row height + 2) / 2. Example: 14 and 9 give
	 * 12.
	 */
	private int getTrailingOffset(int sequenceNumber, AnnotationLayout layouterForBottom, AnnotationLayout layouterForTop) {
		boolean hasArrow = properties.hasAnnotationArrows(sequenceNumber);
		boolean draw = hasArrow && !layouterForBottom.hasRows() && layouterForTop.hasRows() && !manager.annotationsManager.isCompactLayout();

		int p = draw ? ((properties.getResidueHeight(sequenceNumber) + layouterForTop.getRowHeight(layouterForTop.getRowCount() - 1) + 2)) / 2 : 0;
		return p;
	}

	/**
	 * Height of the alignment-wide graph block (key -2). A 6-pixel gap is added when it is
	 * non-empty and the consensus is hidden, because a visible consensus already adds its own gap
	 * of 6.
	 */
	private int getGraphHeight() {
		int i = manager.graphsView.getGraphsHeight(-2);
		if(i > 0 && !manager.consensusBuilder.isVisible()) {
			i += 6;
		}
		return i;
	}

	/**
	 * Returns the number of group gaps before the column, which callers multiply by groupGap. It
	 * is 0 unless needsRefresh is set and maxSequenceLength > 0. With wrapping, the column within
	 * the row is combined with the row start's phase inside a group. Example: group 10, 25 per
	 * row, position 32 gives column 7, phase 25 % 10 = 5, and (7+5)/10 = 1 gap.
	 */
	private int getWrappedRow(int residueIndex) {
		int residueOffset = 0;

		int maxLetters = (Integer) manager.controls.wrapOptions.groupSize.getValue();
		boolean wrap = manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue();
		int row = 0;
		if(wrap) {
			int residueCount = properties.getResiduesPerRow();
			int alignmentPosition = residueIndex - manager.getLeftMargin();
			residueIndex = alignmentPosition % residueCount;
			residueOffset = manager.needsRefresh ? ((alignmentPosition - residueIndex) % maxLetters) : 0;
		}
		if(manager.needsRefresh && manager.maxSequenceLength > 0) {
			row = (residueIndex + residueOffset) / maxLetters;
			// With graphicsTransformer enabled, grouping restarts for every block of
			// maxSequenceLength columns. Example: length 25, group 10 gives 3 gaps per block, so
			// index 57 gets 3×2 + (57%25)/10 = 6.
			boolean wrapRefs = manager.graphicsTransformer.isEnabled();
			if(wrapRefs) {
				int refRows = manager.maxSequenceLength;

				int refIndex = residueIndex / refRows;
				int refRow = (manager.maxSequenceLength + maxLetters - 1) / maxLetters;
				row = refRow * refIndex + (residueIndex % refRows) / maxLetters;
			}
		}
		return row;
	}

	/**
	 * Appends to whatever the region already holds; duplicate rectangles are kept.
	 */
	public void putRegion(Region region, List<RectangleLocation> rectangles) {
		regionLocations.putAll(region, rectangles);
	}

	public void clearRegions() {
		regionLocations.clear();
	}

	public void removeRegion(Region region) {
		regionLocations.removeAll(region);
	}

	public Collection<RectangleLocation> getRegionLocations() {
		return regionLocations.values();
	}


	private SequenceViewerLocations.Location findRegionLocation(Point2D point) {
		for(RectangleLocation entry : getRegionLocations()) {
			if(entry.bounds.contains(point)) {
				return entry.location;
			}
		}
		return null;
	}

	/**
	 * True for the last column of a group, for example index 9 with group size 10. Always false
	 * when needsRefresh is not set.
	 */
	public boolean isLastInRow(int alignmentIndex) {
		if(!manager.needsRefresh) {
			return false;
		}
		return (alignmentIndex + 1) % (Integer) manager.controls.wrapOptions.groupSize.getValue() == 0;
	}

	/**
	 * Convenience chain: isDrag is passed to locate as mustBeSeq, the annotation search is always
	 * on, and the tolerance is 0.
	 */
	public SequenceViewerLocations.Location locateWithFlags(Point2D point, boolean dropFloor, boolean restrictToBounds) {
		return locateWithFlags4(point, dropFloor, restrictToBounds, false);
	}

	public SequenceViewerLocations.Location locateWithFlags4(Point2D point, boolean dropFloor, boolean restrictToBounds, boolean isDrag) {
		return locateWithFlags5(point, dropFloor, restrictToBounds, isDrag, false);
	}

	public SequenceViewerLocations.Location locateWithFlags5(Point2D point, boolean dropFloor, boolean restrictToBounds, boolean isDrag, boolean locationFromUIRegion) {
		return locateWithFlags6(point, dropFloor, restrictToBounds, isDrag, locationFromUIRegion, false);
	}

    public SequenceViewerLocations.Location locateWithFlags6(Point2D point, boolean dropFloor, boolean restrictToBounds, boolean isDrag, boolean locationFromUIRegion, boolean strictMatches) {
        return locate(point, dropFloor, restrictToBounds, isDrag, locationFromUIRegion, 0, true, strictMatches);
    }

	/**
	 * Inverse of computePosition: returns the Location under point. It subtracts the same heights
	 * to find the row and sequence, snaps x to a column, then hit-tests annotations and graphs.
	 * dropFloor targets residue boundaries rather than cells, restrictToBounds clamps to the
	 * margins, mustBeSeq skips residue clamping, and strictMatches is passed on to the interval
	 * lookup.
	 */
	public SequenceViewerLocations.Location locate(Point2D point, boolean dropFloor, boolean restrictToBounds, boolean mustBeSeq, boolean getLocationFromUIRegion, int annotationTolerance, boolean searchAnnotations, boolean strictMatches)
	{
		// Locates the transformed point without region lookup, then, if a region rectangle
		// contains the untransformed point, overrides the sequence, annotation and interval from
		// it. The residue and the offsets still come from the transformed point.
		if(getLocationFromUIRegion) {
			SequenceViewerLocations.Location r;

        	r = locateWithFlags6(manager.graphicsTransformer.transform(new java.awt.Point((int) point.getX(), (int) point.getY())), dropFloor, restrictToBounds, mustBeSeq, false, strictMatches);
			Location regionLocation = findRegionLocation(point);
			if(regionLocation != null) {
					r.sequenceIndex = regionLocation.sequenceIndex;
					r.annotationInterval = regionLocation.annotationInterval;
					r.annotationId = regionLocation.annotationId;
					r.fromAnnotation = true;
			}
			return r;
		}

        // A null point yields sequence and residue -1 with no annotation.
        if(point == null) {
            return new Location(-1, -1);
        }
        long firstAlignmentPositionOnRow = 0;
		int ay = (int) point.getY() - (manager.viewportLayout.getVerticalOffset());

		int y = ay;
		// Picks the wrapped row, clamped to [0, rowCount-1], and makes y relative to it. Example:
		// row height 200 and y 450 give row 2, y 50, with the first column at 2 × residues per
		// row.
		if(manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue()) {
			int row = y / properties.getWrappedRowHeight();
			if(row < 0) {
				row = 0;
			}
			if(row >= properties.getWrappedRowCount()) {
				row = properties.getWrappedRowCount() - 1;
			}
			int residues = properties.getResiduesPerRow();
            firstAlignmentPositionOnRow += (row * residues);
			int max = properties.getWrappedRowHeight();
			y -= row * max;
		}
		// Mirrors the inset and ruler that computePosition adds for row anchors.
		y -= properties.getTopInset();
		y -= properties.getRulerHeight();

		int sequenceNumber = manager.getFirstSequenceIndex();
		int graphHeight = manager.graphsView.getGraphsHeight(-2);
		int graphIndex = -1;
		int graphSequence = Integer.MIN_VALUE;

		// Hit-tests alignment-wide graphs above the residues. When the first sequence index is
		// negative, row -1's height is counted before the graphs. A graph matches only strictly
		// inside its total height, and a later match overwrites an earlier one.
		int consensusOffset = (manager.getFirstSequenceIndex() < 0 ? properties.getRowHeight(-1) : 0);
		if(graphHeight > 0 && y > 0 && y < graphHeight + consensusOffset) {
			int remaining = y - consensusOffset;
			List<GraphLayer> graphs = manager.graphsView.getGraphs(-2);
			for(int i = 0; i < graphs.size(); i++) {
				GraphLayer graph = graphs.get(i);
				if(graph.getLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
					int graphLayerHeight = graph.getTotalHeight();
					if(remaining < graphLayerHeight && remaining > 0) {
						graphIndex = i;
						graphSequence = -2;
					}
					remaining -= graphLayerHeight;
				}
			}
		}
		// Unlike computePosition, the 6-pixel gap after the graph block is removed only when the
		// first sequence index is 0 or more.
		if(graphHeight > 0) {
			if(manager.getFirstSequenceIndex() >= 0) {
				y -= 6;
			}
		}
		y -= graphHeight;

		int track = -1;
		// Stacked layouts map y to either row -1 or the reference sequence. Unstacked layouts skip
		// row -1 and its gap, then walk track heights, with the last track taking any remaining y.
		// The sequence is resolved later from the track and the column.
		if(properties.isTrackLayout()) {
			boolean stacked = properties.isStacked();
			if(stacked) {
				boolean referenceOnlyOrConsensusHidden = (manager.referenceSequence.isPresent() && !manager.consensusBuilder.isVisible());
				if(referenceOnlyOrConsensusHidden || y >= properties.getRowHeight(-1)) {
					if(manager.consensusBuilder.isVisible()) {
						y -= properties.getRowHeight(-1) + 6;
					}
					sequenceNumber = manager.referenceSequence.getSequenceIndex();
				} else {
					sequenceNumber = -1;
				}
			} else {
				if(sequenceNumber < 0 && y >= properties.getRowHeight(-1)) {
					y -= properties.getRowHeight(sequenceNumber) + 6;
					sequenceNumber = 0;
				}
				if(sequenceNumber >= 0) {
					track = 0;
					while(track < manager.contigOrdering.getTrackCount() - 1 && y >= properties.getTrackHeight(track)) {
						y -= properties.getTrackHeight(track);
						track++;
					}
				}
			}
		} else {
			// Steps past row -1 and its 6-pixel gap, then binary-searches sequenceTop. Rows taller
			// than expected are handled by the forward walk, which stops at the last sequence.
			if(sequenceNumber == -1 && y >= properties.getRowHeight(sequenceNumber)) {
				y -= properties.getRowHeight(sequenceNumber);
				y -= 6;
				sequenceNumber++;
			}
			if(sequenceNumber >= 0) {
				// binary search for the last sequence whose top is not below y
				int low = sequenceNumber + 1;
				int high = manager.getSequenceCount();
				while(low < high) {
					int mid = (low + high) / 2;
					if(y < properties.getSequenceTop(mid)) {
						high = mid;
						continue;
					}
					low = mid + 1;
				}
				// Example: tops 0, 40, 80 and y 95 end with low 3, so sequence 2 is chosen with y
				// 15 inside it.
				sequenceNumber = low - 1;
				y -= properties.getSequenceTop(sequenceNumber);
				while(sequenceNumber < manager.getSequenceCount() - 1 && y >= properties.getRowHeight(sequenceNumber)) {
					y -= properties.getRowHeight(sequenceNumber);
					sequenceNumber++;
				}
			}
		}
		// Rows before the first sequence get back the graph block subtracted earlier.
		if(sequenceNumber < 0) {
			y += graphHeight;
		}

		// Removes the same half residue padding that computePosition adds. dropFloor shifts by
		// half a residue, so the rounding below snaps to residue boundaries instead of residue
		// centres.
		double xFromLeft = point.getX() - properties.getLeftInset() - properties.leftPadding;
		double baseX = xFromLeft - properties.residuePadding / 2.0;
		if(dropFloor) {
			baseX += properties.residueWidth / 2.0;
		}

		// Subtracts the pixels of the group gaps estimated to lie left of the point. In wrap mode
		// the grouping phase starts at the first column of the row.
		if(manager.needsRefresh) {
			int firstAlignmentPositionOnRowIfWrapping = 0;
			if(manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue()) {
				firstAlignmentPositionOnRowIfWrapping = (int) (firstAlignmentPositionOnRow % (Integer) manager.controls.wrapOptions.groupSize.getValue());
			}
			int rows = (int) ((baseX + firstAlignmentPositionOnRowIfWrapping * properties.residueWidth) / properties.residuePadding / (Integer) manager.controls.wrapOptions.groupSize.getValue());
			double rowOffset = rows * properties.groupGap;
			baseX -= rowOffset;
		}
		int leftMargin = manager.getLeftMargin();

		// leftLocOnRow is a rounded estimate of the column; findResidue refines it against real
		// column x positions. The sum is capped at Integer.MAX_VALUE before the int cast.
		long highOrderValue = firstAlignmentPositionOnRow;
        highOrderValue += leftMargin;
        int leftLocOnRow = (int) ((baseX + properties.residueWidth / 2.0) / properties.residueWidth);
        int highOrderResiduePosition = findResidue((int) highOrderValue, leftLocOnRow, dropFloor, mustBeSeq, point.getX());
        long residueIndex = highOrderValue + highOrderResiduePosition;
        if(residueIndex > Integer.MAX_VALUE) {
            residueIndex = Integer.MAX_VALUE;
        }
        int alignmentPosition = (int) residueIndex;


        // In track layouts the sequence is whichever one occupies the track at this residue. The
        // result is then clamped to [first sequence index, count-1].
        int nonGapAlignPosition = manager.toolTipsHelper.toResidueIndex(alignmentPosition);
		if(track >= 0) {
			sequenceNumber = manager.contigOrdering.getSequenceAt(track, nonGapAlignPosition);
		}
		if(sequenceNumber < manager.getFirstSequenceIndex()) {
			sequenceNumber = manager.getFirstSequenceIndex();
		} else if(sequenceNumber >= manager.getSequenceCount()) {
			sequenceNumber = manager.getSequenceCount() - 1;
		}

		int sequenceLength = manager.residues.getLength(sequenceNumber);
		// Unless mustBeSeq, the residue is clamped to [0, length], or to the margins when
		// restrictToBounds is set. Without dropFloor the upper limit drops by one, because a cell
		// must exist. Example: length 100 allows 0..100 with dropFloor and 0..99 without.
		if(!mustBeSeq) {
			int minResiduePos = 0;
			int maxResiduePos = sequenceLength;
			if(restrictToBounds) {
				minResiduePos = manager.getLeftMargin();
				maxResiduePos = manager.getRightMargin();
			}
			if(!dropFloor) {
				maxResiduePos -= 1;
			}
			if(nonGapAlignPosition > maxResiduePos) {
				nonGapAlignPosition = maxResiduePos;
			}
			if(nonGapAlignPosition < minResiduePos) {
				nonGapAlignPosition = minResiduePos;
			}
		}

		int annotationInterval = 0;
		AnnotationIdentifier annotationIdentifier = null;
        // The base tolerance is 3 pixels in whole residues, which is 0 when residues are wider
        // than 3 pixels. An explicit tolerance uses round((3+t)/width), with a minimum of 1.
        // Example: width 2 gives base 1, and t = 7 gives 5.
        int annotationToleranceInResidues = (int) (3.0 / properties.residueWidth);
        int tolerance = annotationToleranceInResidues;
        if(annotationTolerance > 0) {
            tolerance = Math.max(1, (int) Math.round((3 + annotationTolerance) / properties.residueWidth));
        }

        // yWithinSiteNumbers keeps y below the header for the below-residue graph test. y then
        // drops past the site numbers and header offset and is tested against this row's graphs
        // above the residues.
        int siteNumbersHeight = manager.viewportLayout.getSiteNumbersHeight(sequenceNumber);
		if(sequenceNumber >= -1) {
			y -= (properties.getHeaderHeight(sequenceNumber));
		}
		int yWithinSiteNumbers = y;
		y -= siteNumbersHeight;
		y -= manager.viewportLayout.getHeaderOffset(sequenceNumber);
		if(y < manager.graphsView.getGraphsHeight(sequenceNumber)) {
			int annoOffset = y;
			List<GraphLayer> graphsForThisSeq = manager.graphsView.getGraphs(sequenceNumber);
			for(int i = 0; i < graphsForThisSeq.size(); i++) {
				GraphLayer graph = graphsForThisSeq.get(i);
				if(graph.getLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
					int graphLayerHeight = graph.getTotalHeight();
					if(annoOffset < graphLayerHeight && annoOffset > 0) {
						graphIndex = i;
						graphSequence = sequenceNumber;
					}
					annoOffset -= graphLayerHeight;
				}
			}
		}
		int hoveredTrack = -1;
		// The search runs only when requested, with annotations shown, a row of -1 or more, and
		// annotationsManager.isIdle() returning false.
		boolean findAnnotationLocations = searchAnnotations && (Boolean) manager.controls.annotationOptions.showAnnotations.getValue() && sequenceNumber >= -1 && !manager.annotationsManager.isIdle();
		if(findAnnotationLocations) {
			int leftSearchDistance = 0;
			int rightSearchDistance = 0;
			// Counts the runs of gap columns next to the residue on each side. The second pass
			// widens the interval search by these distances.
			if(manager.toolTipsHelper.hasGaps()) { //see if we can still find the annotation when shifted across neighbouring gaps
				while(nonGapAlignPosition > leftSearchDistance && manager.toolTipsHelper.isGap((nonGapAlignPosition - 1) - leftSearchDistance)) {
					leftSearchDistance++;
				}
				while(nonGapAlignPosition >= 0 && nonGapAlignPosition + rightSearchDistance < manager.getAlignmentLength() && manager.toolTipsHelper.isGap((nonGapAlignPosition + 1) + rightSearchDistance)) {
					rightSearchDistance++;
				}
			}

			// Starts below this row's graphs. For the below block it also skips the residue band,
			// unless residues are hidden, and adds back the arrow offsets that computePosition
			// subtracts.
			int annotationOffset = y - manager.graphsView.getGraphsHeight(sequenceNumber);
			AnnotationLayout layouterForBottom = annotations.getBottomLayout(sequenceNumber);
			AnnotationLayout layouterForTop = annotations.getTopLayout(sequenceNumber);

			for(int directionIter = 0; directionIter < 2; directionIter++) {
				boolean top = directionIter == 0;
				if(!top) {
					if(!manager.viewportLayout.areResiduesHidden()) {
						annotationOffset -= properties.getResidueHeight(sequenceNumber) + properties.getExtraResidueHeight(sequenceNumber);
						if(!manager.controls.residuePaddingOption.getBoolean()) {
							annotationOffset += properties.getBottomPadding();
						}
					}
					annotationOffset += getLeadingOffset(sequenceNumber, layouterForBottom);
					annotationOffset += getTrailingOffset(sequenceNumber, layouterForBottom, layouterForTop);
				}
				List<AnnotationRenderable> annosToRender = top ? annotations.getAboveRenderables(sequenceNumber) : annotations.getBelowRenderables(sequenceNumber);
				// Zero-height renderables are skipped without consuming height, and layout-less
				// ones consume height but are not tested. hoveredTrack records the band y falls
				// in, whatever x is, and later bands overwrite it.
				for(int curveIter = 0; curveIter < annosToRender.size(); curveIter++) {
					AnnotationRenderable renderable = annosToRender.get(curveIter);
					int lastAnnotationOffset = annotationOffset;
					if(renderable.getHeight() != 0) {
						annotationOffset -= renderable.getHeight();
					} else {
						continue;
					}
					AnnotationLayout layouter = renderable.getLayout();
					if(layouter == null) {
						continue;
					}

					int annoGap = 8;
					if(lastAnnotationOffset >= 0) {
						if(lastAnnotationOffset < renderable.getHeight()) {
							hoveredTrack = layouter.getTrack().getIndex();
						}
					}
					if((xFromLeft < 0)) {
						continue;
					}
					// Matches the rowOffset × spacing shift that getAnnotationOffset adds for
					// above annotations.
					if(top) {
						lastAnnotationOffset -= layouter.getRowOffset() * manager.viewportLayout.getAnnotationRowSpacing();
					}
					// y measured inside the layout's content, which may lie up to 4 pixels outside
					// it on either side.
					int annotationHeight = lastAnnotationOffset - renderable.getContentOffset();
					if(annotationHeight < -4) {
						continue;
					}
					if(annotationHeight > layouter.getHeight() + 4) {
						continue;
					}

					// A second pass runs only when the first found nothing and either a tolerance
					// or gap widening applies; it uses the wider tolerance plus the gap distances.
					int passes = 1;
					if(annotationTolerance > 0 || leftSearchDistance > 0 || rightSearchDistance > 0) {
						passes = 2;
					}
					for(int pass = 0; pass < passes; pass++) {
						if(pass > 0 && annotationIdentifier != null) {
							break;
						}
						// Wrappers are visited in draw order and each hit overwrites the previous
						// one, so the last one drawn at the point wins. Row heights below 8 are
						// raised to 8, so thin annotations still match within ±4 pixels of their
						// centre.
						for(int annoIter = 0; annoIter < layouter.getAnnotationCount(); annoIter++) {
							int tol = pass == 0 ? annotationToleranceInResidues : tolerance;
							int left = tol + (pass > 0 ? leftSearchDistance : 0);
							int end = tol + (pass > 0 ? rightSearchDistance : 0);

							int curveOffset = layouter.getDrawOrderIndex(annoIter);
							SequenceAnnotationWrapper curve = layouter.getWrapper(curveOffset);

							if(curve.isDeleted()) {
								continue;
							}
							SequenceViewerAnnotationTrack annotationTrack = manager.annotationsManager.getTrack(curve.getKey());
							boolean annoConsideredSelected = annotationTrack == null ? curve.wasSelected() : !manager.annotationsManager.getTrackGroup(curve.getSequenceIndex()).contains(annotationTrack.getId());
							int locationOffset = layouter.getAnnotationPosition(curveOffset, annoConsideredSelected);
							int annoRowHeight = layouter.getAnnotationHeight(curveOffset);
							if(annoRowHeight < 8) {
								annoRowHeight = 8;
							}
							boolean atHeight = (annotationHeight >= (locationOffset - annoRowHeight / 2) && annotationHeight <= (locationOffset + annoRowHeight / 2));
							if(atHeight) {
								// The interval is looked up at residue index plus one. On a miss
								// with a positive wrap length, it retries at shifts of -3 to +3
								// whole wrap lengths and stops at the first interval found.
								int annotationInterval1 = curve.findIntervalIndex(nonGapAlignPosition + 1, left, end, strictMatches);

								int length = manager.hasSharedWrapLength() ? manager.getSharedWrapLength() : manager.residues.getWrapLength(sequenceNumber);
								if(annotationInterval1 < 0 && length > 0) { //not found. try wrapping
									for(int wrapSteps = -3; wrapSteps <= 3; wrapSteps++) {
										annotationInterval1 = curve.findIntervalIndex(nonGapAlignPosition + 1 + wrapSteps * length, left, end, strictMatches);
										if(annotationInterval1 >= 0) {
											break;
										}

									}
								}
								if(annotationInterval1 >= 0) {
									annotationInterval = annotationInterval1;
									annotationIdentifier = curve.getKey();
								}
							}

						}
					}
				}
			}

		}
		// With graphicsTransformer enabled, the residue is reduced modulo the sequence length.
		if(manager.graphicsTransformer.isEnabled() && sequenceLength > 0) {
			nonGapAlignPosition = (nonGapAlignPosition % sequenceLength);
		}

		// The block of graphs below the residues begins at sequence height - block height - 5. A
		// graph matches when y1 falls in [0, graph height), its own height rather than its total
		// height.
		int graphLayerIndexBelow = manager.graphsView.getGraphsHeightAt(sequenceNumber, SequenceGraph.Location.BELOW_RESIDUES);

		if(graphLayerIndexBelow > 0) {
			int graphHeightBelow = manager.viewportLayout.getSequenceHeight(sequenceNumber) - graphLayerIndexBelow - 5;
			if(yWithinSiteNumbers > graphHeightBelow) {
				int y1 = yWithinSiteNumbers;
				y1 -= graphHeightBelow;
				List<GraphLayer> graphsForThisSeq = manager.graphsView.getGraphs(sequenceNumber);
				for(int i = 0; i < graphsForThisSeq.size(); i++) {
					GraphLayer graph = graphsForThisSeq.get(i);
					if(graph.getLocation() == SequenceGraph.Location.BELOW_RESIDUES) {
						int graphLayerHeight = graph.getTotalHeight();
						if(y1 < graph.getHeight()) {
							if(y1 >= 0) {
								graphIndex = i;
								graphSequence = sequenceNumber;
							}
						}
						y1 -= graphLayerHeight;
					}
				}
			}
		}


		// The offsets are measured from the residue's RESIDUES anchor, and track is set after
		// construction because the constructor does not take it.
		Point2D targetPoint = getAnnotationPoint(sequenceNumber, nonGapAlignPosition, null);
		int xOffset = (int) point.getX() - (int) targetPoint.getX();
		int yOffset = (int) point.getY() - (int) targetPoint.getY();
        SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(sequenceNumber, nonGapAlignPosition, annotationIdentifier, annotationInterval, graphSequence, graphIndex, xOffset, yOffset);
        location.track = hoveredTrack;
		return location;
	}

	/**
	 * Ignores the annotation and graph fields and rebuilds the point from the residue anchor plus
	 * the stored offsets. Example: anchor (105,240) with offsets 5/-4 gives (110,236).
	 */
	public Point2D getPointForLocation(SequenceViewerLocations.Location location) {
		Point2D point = getAnnotationPoint(location.sequenceIndex, location.residueIndex, null);
		return new Point2D.Double(point.getX() + location.xOffset, point.getY() + location.yOffset);
	}

	/**
	 * Uses the ANNOTATION anchor when an id is given and RESIDUES otherwise.
	 */
	private Point2D getAnnotationPoint(int sequence, int residue, AnnotationIdentifier id) {
		SequenceViewerLocations.CanvasPosition position = SequenceViewerLocations.CanvasPosition.RESIDUES;
		if(id != null) {
			position = SequenceViewerLocations.CanvasPosition.ANNOTATION;
		}
		Point2D point = getPositionWithAnnotation(sequence, residue, position, id, null);
		return point;
	}

	/**
	 * Returns the x pixel of column i relative to the row start given by sequenceIndex, using the
	 * same formula as computePosition's x but without the names column.
	 */
	private double getRowY(int sequenceIndex, int i) {
		int row = getWrappedRow(sequenceIndex + i);
		double y = properties.getLeftInset() + properties.leftPadding + i * properties.residueWidth + row * properties.groupGap + properties.residuePadding / 2.0;
		return y;
	}

	/**
	 * Samples the x of 5 columns, from the estimate minus 2 to plus 2. When forward is set, it
	 * returns the first column whose x exceeds the point's x, or the estimate + 2 if none does.
	 * Otherwise it returns the nearest column. Example: samples 35, 45, 55, 65, 75 for columns 3
	 * to 7 and x 58 give 6 forward and 5 nearest.
	 */
	private int findResidue(int referenceSequence, int leftLocOnRow, boolean forward, boolean limitRange, double x) {
		int leftMarginOnRow = manager.getLeftMargin();
		int cappedLengthOnRow;
		int residues;
		if(manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue()) {
			residues = properties.getResiduesPerRow();
			cappedLengthOnRow = residues;
		} else {
			residues = manager.getRightMargin() - leftMarginOnRow;
			cappedLengthOnRow = residues;
		}
		double[] deltasAround;
		final int spread = 2;
		// Unless limitRange is set, columns before 0 get Integer.MIN_VALUE and columns past the
		// row get Integer.MAX_VALUE. The forward search therefore never stops before column 0 and
		// always stops at the row end, and the nearest search never picks a column outside the
		// row.
		if(!limitRange && leftLocOnRow < 0) {
			leftLocOnRow = 0;
		}
		if(manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue()) {
			if(forward) {
				if(leftLocOnRow > properties.getResiduesPerRow()) {
					leftLocOnRow = properties.getResiduesPerRow();
				}
			} else {
				if(leftLocOnRow >= properties.getResiduesPerRow()) {
					leftLocOnRow = properties.getResiduesPerRow() - 1;
				}
			}
		}
		//check locations for alignment positions near residuePosition
		deltasAround = new double[spread * 2 + 1];
		for(int i = 0; i < deltasAround.length; i++) {
			int deltaPos = leftLocOnRow - spread + i;
			double y = getRowY(referenceSequence, deltaPos);
			if(!limitRange) {
				if(deltaPos < 0) {
					y = Integer.MIN_VALUE;
				}
				if(deltaPos >= cappedLengthOnRow) {
					y = Integer.MAX_VALUE;
				}
			}
			deltasAround[i] = y;
		}
		if(forward) {
			int lastPos = 0;
			for(int i = 0; i <= 2 * spread; i++) {
				double doubleValue = deltasAround[i];
				if(doubleValue > x) {
					return leftLocOnRow - spread + i;
				}
				lastPos = leftLocOnRow + spread;
			}
			return lastPos;
		} else {
			double minDelta = Double.MAX_VALUE;
			int nearestAlignmentIndex = 0;
			for(int i = 0; i <= 2 * spread; i++) {
				double deltaYForThisLocation = deltasAround[i];
				double v = Math.abs(deltaYForThisLocation - x);
				if(v < minDelta) {
					minDelta = v;
					nearestAlignmentIndex = leftLocOnRow - spread + i;
				}
			}

			return nearestAlignmentIndex;
		}
	}

	/**
	 * True at the left margin and, when wrapping, at every multiple of residuesPerRow from it.
	 */
	private boolean isRowStart(int alignmentIndex) {
		if(alignmentIndex == manager.getLeftMargin()) {
			return true;
		}
		if(!manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue()) {
			return false;
		}
		int offset = alignmentIndex - manager.getLeftMargin();
		if(offset % manager.viewportLayout.residuesPerRow == 0) {
			return true;
		}
		return false;
	}

	/**
	 * True at the last column before the right margin and, when wrapping, at the last column of
	 * each row.
	 */
	private boolean isRowEnd(int alignmentIndex) {
		if(alignmentIndex == manager.getRightMargin() - 1) {
			return true;
		}
		if(!manager.controls.wrapOptions.wrapEnabled.getBoolean().booleanValue()) {
			return false;
		}
		int offset = alignmentIndex - manager.getLeftMargin();
		if(offset % manager.viewportLayout.residuesPerRow == manager.viewportLayout.residuesPerRow - 1) {
			return true;
		}
		return false;
	}

    /**
     * Locates the visible rectangle's corners, each pushed 10 pixels outward, clamped to the
     * margins, without an annotation search. Each end then widens by one residue unless it already
     * sits at a row start or row end.
     */
    public int[] getResidueRange(Rectangle visibleRect) {
        Point pointTopLeft = visibleRect.getLocation();
        pointTopLeft.translate(-10, 0);
        int residueTopLeft = manager.locations.locate(pointTopLeft, false, true, false, false, 0, false, false).residueIndex;

        Point pointBottomRight = new Point((int) visibleRect.getMaxX(), (int) visibleRect.getMaxY());
        pointBottomRight.translate(10, 0);
        int residueBottomRight = manager.locations.locate(pointBottomRight, false, true, false, false, 0, false, false).residueIndex;
        if(!isRowStart(residueTopLeft)) {
            residueTopLeft--;
        }
        if(!isRowEnd(residueBottomRight)) {
            residueBottomRight++;
        }
        return new int[]{residueTopLeft, residueBottomRight};
    }
}
