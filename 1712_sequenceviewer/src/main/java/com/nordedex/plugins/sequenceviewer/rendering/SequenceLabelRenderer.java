/*
 * Draws the names column of a sequence viewer: sequence names with small status icons, labels for
 * graphs attached to a sequence or standing alone, translation and complement row labels, and the
 * centred name-and-length label of a circular layout. paint decides which rows need labels for the
 * region and state being painted, then hands each row to paintRow, which walks the visible line
 * blocks and calls drawLabel for each name, graph label and frame label. Painting and the hit-test
 * methods use the same icon order (strand, direction, pair, circular), so a mouse point can be
 * mapped back to a sequence index, with -2 meaning no hit. The labelsHidden flag is set from
 * outside and suppresses row names and the length label.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationGraph;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for rendering the labels for the sequences/annotations
 */
public class SequenceLabelRenderer {
    /**
     * The three go-to-reference images are picked by getStrandIcon from the selection and rollover
     * state of the row.
     */
    public static final Icons goToReferenceIcons = IconUtilities.getIcons("goToReferenceBlue.png");
    private static final Image goToReferenceImage = IconUtilities.getImage("goToReferenceBlue.png");
    private static final Image goToReferenceRollImage = IconUtilities.getImage("goToReferenceBlue_roll.png");
    private static final Image goToReferencePressImage = IconUtilities.getImage("goToReferenceBlue_press.png");
    private static final Image leftPairImage = IconUtilities.getImage("leftPair.png");
    private static final Image plasmidImage = IconUtilities.getImage("plasmid14.png");
    private static final Image rightPairImage = IconUtilities.getImage("rightPair.png");
    private static final Image forwardArrowImage = IconUtilities.getImage("littleFwd.png");
    private static final Image forwardArrowGrayImage = IconUtilities.getImage("littleFwdGray.png");
    private static final Image reverseArrowImage = IconUtilities.getImage("littleRev.png");
    private static final Image reverseArrowGrayImage = IconUtilities.getImage("littleRevGray.png");
    /**
     * Pixel sizes scaled for the display. The width of an icon strip with n icons is iconSize*n +
     * iconMargin + (n-1)*iconGap, so at a scale of 1 three icons take 51 + 3 + 4 = 58 pixels.
     */
    public static final int iconSize = GuiUtilities.getScaledValue(17);
    public static final int iconGap = GuiUtilities.getScaledValue(2);
    public static final int iconMargin = GuiUtilities.getScaledValue(3);

    /**
     * Vertical extent of the icon strip and of the icon hit box, centred on the name's y, so at a
     * scale of 1 a hit must fall within 7 pixels above or below.
     */
    private static final int rowHeight = GuiUtilities.getScaledValue(14);
    private SequenceViewerManager context;
    private CanvasLayout settings;
    /**
     * Set through setLabelsHidden. It hides row names in paintRow and makes getLengthLabelAnchor
     * and getLengthLabelBounds return null.
     */
    private boolean labelsHidden = false;

    public SequenceLabelRenderer(SequenceViewerManager context) {
        this.context = context;
        // settings and context.layout are the same object as read at construction, and both names
        // are used below.
        settings = context.layout;
    }

    /**
     * Paints the labels needed for one paint pass. Row 0 is painted for the top-left region, then
     * the consensus row (-1), then sequence rows when the flags ask for selection-aware labels,
     * and last every unattached graph row.
     */
    public void paint(SequenceViewerPainter.PaintParameters pp, Graphics2D pg, boolean showingAPopup, double highDpiScale,
                      List<SequenceViewerCanvasPainter.SequenceRowSegments> selections, boolean isRecalculatingShownRows,
                      boolean rowFilterChanged, boolean selectionMadeInWholeSequenceMode, boolean selectionAwareLabelsRequired,
                      SequenceViewerCanvasPainter.VisibleRange restrictedRange, SequenceViewerCanvasPainter.VisibleRange unrestrictedRange, java.util.List<Rectangle> visibleRows
    )
    {
        int numSequences = context.getSequenceCount();
        // This is an upper index bound, not a count. Indices from the sequence count upwards
        // address unattached graphs, so with 3 sequences and 2 unattached graphs, graph labels use
        // rows 3 and 4.
        int numAnnotations = numSequences + context.graphs.getUnattachedGraphs().size();
        if(pp.region == SequenceViewerPainter.PaintParameters.Region.TOP_LEFT) {
            paintRow(0, restrictedRange.start, restrictedRange.end, pg, highDpiScale, showingAPopup, pp.printing, pp.geneiousGraphics, unrestrictedRange);

        }
        // The consensus label is painted only when the top sequence index is -1, and only while
        // rows are being recalculated, the row filter changed, or the layout shows a consensus
        // label.
        if(context.getTopSequenceIndex() == -1 && (isRecalculatingShownRows || rowFilterChanged || context.layout.isShowingConsensusLabel())) {  // Consensus Label
            paintRow(-1, restrictedRange.start, restrictedRange.end, pg, highDpiScale, showingAPopup, pp.printing, pp.geneiousGraphics, unrestrictedRange);
        }
        // Sequence rows are repainted only when the selection or recalculation state calls for it.
        // Otherwise only the rows painted above and the graph rows below are painted.
        if (selectionMadeInWholeSequenceMode || selectionAwareLabelsRequired || isRecalculatingShownRows) {
            if (context.layout.isCompactLayout()) {
                if (context.layout.isAlignedToReference()) {  // Aligned to Reference
                    if(context.referenceSequence.hasReference()) {
                        paintRow(context.referenceSequence.getIndex(), restrictedRange.start, restrictedRange.end, pg, highDpiScale, showingAPopup, pp.printing, pp.geneiousGraphics, unrestrictedRange);
                    }
                } else {    // Contigs
                    // Compact contig mode reads the first visible row rectangle, so visibleRows
                    // must not be empty here.
                    Rectangle contigRect = visibleRows.get(0);
                    int startWgs = context.painterState.getFirstRow(contigRect);
                    int endWgs = context.painterState.getLastRow(contigRect);
                    // Negative first rows are clamped to 0, so the consensus row is not handled
                    // here.
                    for (int wgsIndex = Math.max(0, startWgs); wgsIndex <= endWgs; wgsIndex++) {
                        // A negative result means no sequence occupies this row in the visible
                        // columns, and the row is skipped.
                        int i = findSequenceIndex(unrestrictedRange, wgsIndex);
                        if(i >= 0) {
                            paintRow(i, restrictedRange.start, restrictedRange.end, pg, highDpiScale, showingAPopup, pp.printing, pp.geneiousGraphics, unrestrictedRange);
                        }
                    }
                }
            } else {
                for (SequenceViewerCanvasPainter.SequenceRowSegments selection : selections) {
                    int sequenceIndex = selection.sequenceIndex;
                    // Rows of height zero are not displayed, and the consensus row (-1) is handled
                    // above, so both are skipped.
                    if (context.layout.getRowHeight(sequenceIndex) == 0 || sequenceIndex == -1) {
                        continue;
                    }
                    paintRow(sequenceIndex, restrictedRange.start, restrictedRange.end, pg, highDpiScale, showingAPopup, pp.printing, pp.geneiousGraphics, unrestrictedRange);
                }
            }
        }
        // Unattached graph labels are painted on every call, whatever the flags.
        for(int annotation = numSequences; annotation < numAnnotations; annotation++) {
            paintRow(annotation, restrictedRange.start, restrictedRange.end, pg, highDpiScale, showingAPopup, pp.printing, pp.geneiousGraphics, unrestrictedRange);
        }

    }

    /**
     * Paints every label that belongs to row i: the sequence name with its icons, or an unattached
     * graph label, plus labels of the row's attached graphs and of its translation and complement
     * rows. With the name-on-every-line option it repeats this for each line block from startCol
     * to endCol. Otherwise only the first block is painted, at residue position 0.
     */
    private void paintRow(
            int i,
            int startCol,
            int endCol,
            Graphics2D g,
            double highDpiScale,
            boolean showingAPopup,
            boolean printing,
            GeneiousGraphics2D gg,
            SequenceViewerCanvasPainter.VisibleRange range
    )
    {
        if(!context.names.isShowingNames()) {
            return;
        }
        boolean drawOnEveryResidue = context.controls.displayOptions.nameOnEveryLineOption.getBooleanValue();
        g.setFont(settings.getLabelFont());
        // For rows past the sequence count, annotation is the index into the unattached graph
        // list. For sequence rows and the consensus row it is -1.
        int annotation = i < context.getSequenceCount() ? -1 : i - context.getSequenceCount();
        // Aligns the start to the beginning of its line block. For example, with 60 residues per
        // line a start of 125 becomes 120.
        startCol = startCol - startCol % settings.residuesPerLine;
        Point2D.Double point = new Point2D.Double();
        Point2D.Double point2 = new Point2D.Double();
        Point2D.Double point3 = new Point2D.Double();
        boolean labelsHiddenForThisRow = labelsHidden;
        boolean paintSequenceLabelWithoutAnnotation = false;
        // When labels go inside graphs and this sequence has graphs, its own name row is left
        // empty. With more than one sequence, the name is instead drawn in the first attached
        // graph slot (see the flag used in the graph loop).
        if(annotation == -1 && context.layout.areLabelsInGraphs() && context.graphs.getGraphsFor(i).size() > 0) {
            labelsHiddenForThisRow = true;
            if(context.getSequenceCount() > 1) {
                paintSequenceLabelWithoutAnnotation = true;
            }
        }
        // A single nucleotide sequence that shows translation or complement rows without frame
        // labels, and has room for them, hides its own name label. This also keeps paintForward
        // true below, so every translation and complement label is drawn.
        if(context.getSequenceCount() == 1 && context.isNucleotide() && !context.controls.translationOptions.isShowingFrameLabels() && ((Boolean)context.controls.translationOptions.translationOption.getValue() || (Boolean) context.controls.translationOptions.complementOption.getValue()) && hasRoomForTranslation()) {
            labelsHiddenForThisRow = true;
        }
        // Steps one line block at a time. When names are not repeated, rounded is forced to 0 and
        // the loop breaks after the first pass.
        for(int residue = startCol; residue <= endCol; residue+=settings.residuesPerLine) {
            int rounded = residue - residue % settings.residuesPerLine;
            if(!drawOnEveryResidue) {
                rounded = 0;
            }

            String name;
            AnnotationGraph graph = null;
            boolean needsRecalculating;
            Point2D location;
            Point2D namePosition = null;
            boolean selectedRow;
            List<Image> tags;
            Color labelColor = Color.BLACK;
            if(annotation == -1) {
                // The name background is painted even when the label itself is hidden. The extra
                // width is added only while a popup is showing.
                context.painterState.namePainter.paintBackground(i, residue, gg, printing, showingAPopup ? context.names.getExtraWidth() : 0, highDpiScale);
                name = context.names.getName(i, true);
                needsRecalculating = false;
                location = context.locations.getPositionAt(i, rounded, SequenceViewerLocations.CanvasPosition.NAMES, point);
                // Kept so that attached graph labels that would overlap the name vertically can be
                // rejected by fitsLabel.
                namePosition = location;
                selectedRow = true;
                // The consensus row keeps a black label and gets the calculating suffix until the
                // consensus has been calculated.
                if(i == -1) {
                    if (!context.consensus.isCalculated()) {
                        needsRecalculating = true;
                    }
                } else {
                    // With repeated names, selection is tested only over this block's residues.
                    // Otherwise it is tested over the whole visible range. Unselected names are
                    // drawn gray, and their direction arrow also turns gray.
                    if(drawOnEveryResidue) {
                        selectedRow = context.painterState.isSelected(i, rounded, rounded + settings.residuesPerLine - 1);
                    } else {
                        selectedRow = context.painterState.isSelected(i, range.start, range.end);
                    }
                    if(!selectedRow) {
                        labelColor = Color.GRAY;
                    }
                }
                tags = collectIcons(i, printing, selectedRow);
            } else {
                // Unattached graphs are located relative to the row just past the last sequence.
                location = context.locations.getPositionForAnnotation(context.getSequenceCount(), rounded, SequenceViewerLocations.CanvasPosition.GRAPH, new AnnotationPosition(context.getSequenceCount(), -1, annotation), point2);
                graph = (AnnotationGraph) context.graphs.getUnattachedGraphs().get(annotation);
                tags = null;
                // Returning here ends the whole row, not only this block, when the graph is too
                // short for a label.
                if(!fitsLabel(graph, location, null)) {
                    return;
                }
                name = graph.getName();
                needsRecalculating = !graph.isCalculated();
                selectedRow = true;
            }

            if(!labelsHiddenForThisRow) {
                drawLabel(location, highDpiScale, g, gg, name, labelColor, needsRecalculating, graph, showingAPopup, printing, tags);

                // The name actually drawn is recorded only while a popup is showing.
                if(annotation == -1 && showingAPopup) {
                    context.names.setDisplayedName(i, name);
                }
            }

            if(annotation == -1) {
                if(context.graphs.hasGraphs(i)) {
                    List<AnnotationGraph> graphs = context.graphs.getGraphsFor(i);
                    // Two passes: labels of graphs placed above the residues first, then those
                    // below. j is the graph's index in this sequence's graph list, and it is used
                    // to build its position.
                    for(int k = 0; k < 2; k++) {
                        SequenceGraph.Location loc = k == 0 ? SequenceGraph.Location.ABOVE_RESIDUES : SequenceGraph.Location.BELOW_RESIDUES;
                        for(int j = 0; j < graphs.size(); j++) {
                            AnnotationGraph annota = graphs.get(j);
                            if(annota.getSequenceGraph().getDefaultLocation() == loc) {
                                location = context.locations.getPositionForAnnotation(i, rounded, SequenceViewerLocations.CanvasPosition.GRAPH, new AnnotationPosition(i, -1, j), point2);
                                // When the name must go into a graph slot, the first matching
                                // graph takes it in the name's colour, without the fit test. The
                                // flag is then cleared, so across the whole call only one graph
                                // slot gets the name.
                                if(paintSequenceLabelWithoutAnnotation || fitsLabel(annota, location, namePosition)) {
                                    String label = annota.getName();
                                    Color color = Color.GRAY;
                                    needsRecalculating = !annota.isCalculated();
                                    if(paintSequenceLabelWithoutAnnotation) {
                                        paintSequenceLabelWithoutAnnotation = false;
                                        label = name;
                                        color = labelColor;
                                    }
                                    drawLabel(location, highDpiScale, g, gg, label, color, needsRecalculating, annota, showingAPopup, printing, null);
                                }
                            }
                        }
                    }
                }
                // When frame labels are off and the name label is visible, paintForward starts
                // false. That skips the first complement or frame label, and the labels after it
                // are drawn.
                if(context.layout.hasTranslationRows(i)) {
                    boolean paintForward = true;
                    if(!context.controls.translationOptions.isShowingFrameLabels()) {
                        if(!labelsHiddenForThisRow ) {
                            paintForward = false;
                        }
                    }
                    for(SequenceViewerTranslationFrame f : SequenceViewerTranslationFrame.values()) {
                        // The complement label is placed while visiting Frame1Reverse, just before
                        // that frame's own label, and only when the residue height exceeds the
                        // label height.
                        if(f == SequenceViewerTranslationFrame.Frame1Reverse && context.layout.isShowingComplement() && hasRoomForTranslation()) {    // Complement
                            if(paintForward) {
                                double y = context.locations.getPositionAt(i, rounded, SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES, point3).getY();
                                // setLocation changes the position object obtained earlier,
                                // keeping its x and moving it to the complement row's y.
                                location.setLocation(location.getX(), y);
                                drawLabel(location, highDpiScale, g, gg, " Complement", Color.GRAY, needsRecalculating, null, showingAPopup, printing, null);
                            }
                            paintForward = true;
                        }
                        if(context.layout.isShowingFrame(f) && hasRoomForTranslation()) {
                            if(paintForward) {
                                double y = context.locations.getPositionForFrame(i, rounded, SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES, f, point3).getY();
                                location.setLocation(location.getX(), y);
                                drawLabel(location, highDpiScale, g, gg, " " + f.getNameDisplayedToLeftOfResidues(), Color.GRAY, needsRecalculating, null, showingAPopup, printing, null);
                            }
                            paintForward = true;
                        }
                    }
                }
            }

            if(!drawOnEveryResidue) {
                break;
            }
        }
    }

    /**
     * A graph can hold a label only if it is at least the label height plus 2 tall. When a name
     * position is given, it must also be at least that far from the name vertically. For example,
     * a label height of 12 needs 14, so a graph 10 high is rejected.
     */
    private boolean fitsLabel(AnnotationGraph annota, Point2D gloc, Point2D loc) {
        int minHeight = context.names.getLabelHeight() + 2;
        if (annota.getHeight() < minHeight) {
            return false;
        }
        return loc == null || Math.abs(gloc.getY() - loc.getY()) >= minHeight;
    }

    private boolean hasRoomForTranslation() {
        return context.layout.residueHeight > context.names.getLabelHeight();
    }

    /**
     * True only for indices of real sequences whose document is present, so the consensus and
     * graph rows never get a strand icon.
     */
    public boolean hasSequenceAt(int i) {
        if (i < 0 || i >= context.getSequenceCount()) {
            return false;
        }
        return context.getDocument(i) != null;
    }

    /**
     * Counts the same icons that collectIcons gathers, using the same strip-width formula as
     * drawLabel. For a strand and a direction icon at a scale of 1 this gives 2*17 + 3 + 2 = 39.
     * The direction icon is checked as selected, which changes only its colour, and the strand
     * icon is counted even for printing.
     */
    public int getIconsWidth(int row) {
        int i = 0;
        if(getStrandIcon(row) != null) {
            i++;
        }
        if(getPairIcon(row) != null) {
            i++;
        }
        if(getDirectionIcon(row, true) != null) {
            i++;
        }
        if(context.isCircularSequence(row)) {
            i++;
        }
        if(i == 0) {
            return 0;
        }
        return iconSize*i + iconMargin + (i - 1)*iconGap ;
    }

    /**
     * Gathers the icons in strip order: strand (not when printing), direction, pair, then
     * circular. Returns an empty list rather than null when there are none.
     */
    private List<Image> collectIcons(int i, boolean printing, boolean selectedRow) {
        List<Image> tags = null;
        Image t = printing ? null : getStrandIcon(i);
        if(t != null) {
            tags = new ArrayList<Image>();
            tags.add(t);
        }

        t = getDirectionIcon(i, selectedRow);
        if(t != null) {
            if(tags == null) {
                tags = new ArrayList<Image>();
            }
            tags.add(t);
        }

        t = getPairIcon(i);
        if(t != null) {
            if(tags == null) {
                tags = new ArrayList<Image>();
            }
            tags.add(t);
        }

        if(context.isCircularSequence(i)) {
            if(tags == null) {
                tags = new ArrayList<Image>();
            }
            tags.add(plasmidImage);
        }
        if(tags == null) {
            tags = Collections.emptyList();
        }
        return tags;
    }

    private Image getStrandIcon(int i) {
        if(hasSequenceAt(i)) {
            boolean selected = context.scrollHandler.getSelectedIndex() == i;
            boolean rollOver = context.scrollHandler.getRolloverIndex() == i;
            // Pressed image when the row is both selected and rolled over, plain image when
            // neither, and rollover image when only one of them holds.
            return rollOver && selected ? goToReferencePressImage : (!selected && !rollOver ? goToReferenceImage : goToReferenceRollImage);
        }
        return null;
    }

    /**
     * Chooses the left or right pair icon, or null when the row has no mate. In an alignment the
     * sign of the row's own expected distance decides. Otherwise both mates' distances and their
     * order decide. For example, row 3 with mate 7, own distance -5 and mate distance 5 gets the
     * right icon.
     */
    private Image getPairIcon(int i) {
        if(i < 0) {
            return null;
        }
        final int mateIndex = context.pairedReads.getMateIndex(i);
        if(mateIndex < 0) {
            return null;
        }
        if(context.isAlignment()) {
            if(context.pairedReads.getMateExpectedDistance(i) >= 0) {
                return leftPairImage;
            } else {
                return rightPairImage;
            }
        } else {
            int myDistance = context.pairedReads.getMateExpectedDistance(i);
            int otherDistance = context.pairedReads.getMateExpectedDistance(mateIndex);
            if(i < mateIndex) {
                if(myDistance < 0 && otherDistance > 0) {
                    return rightPairImage;
                } else {
                    return leftPairImage;
                }
            } else {
                if(myDistance >= 0 && otherDistance <= 0) {
                    return leftPairImage;
                } else {
                    return rightPairImage;
                }
            }
        }
    }

    private boolean hasPairIcon(int i) {
        return getPairIcon(i) != null;
    }

    /**
     * Reversed rows get the reverse arrow. A reference that is not reversed gets no arrow, and any
     * other row gets the forward arrow. Unselected rows get the gray variants.
     */
    private Image getDirectionIcon(int i, boolean selectedRow) {
        if(i < 0) {
            return null;
        }

        if(!context.names.isShowingDirectionIcons()) {
            return null;
        }

        if(context.names.isReversed(i)) {
            return selectedRow ? reverseArrowImage : reverseArrowGrayImage;
        } else if(!context.referenceSequence.isReference(i)) {
            return selectedRow ? forwardArrowImage : forwardArrowGrayImage;
        } else {
            return null;
        }
    }

    /**
     * Despite its name, this tests only for the direction icon, which is the second slot of the
     * icon strip.
     */
    private boolean hasIcons(int i) {
        return getDirectionIcon(i, true) != null;
    }

    /**
     * Draws one label at the row's y, with optional graph scale and icon strip. A disabled graph
     * or a pending calculation appends a suffix. Otherwise, when printing is false, the label is
     * truncated to the scale bar width plus the icon strip width. The text starts at a fixed
     * margin past the left margin and tree width, offset by highDpiScale, and the icons are drawn
     * ending just before it.
     */
    private void drawLabel(
            Point2D a,
            double highDpiScale,
            Graphics2D g,
            GeneiousGraphics2D gg,
            String label,
            Color color,
            boolean annotationNeedsRecalculating,
            AnnotationGraph graphAnnotation,
            boolean printing,
            boolean annotationAlreadySelected,
            List<Image> icons)
    {
        int shift = 0;
        g.setFont(settings.getLabelFont());
        int scaleBarWidth = 0;
        if(graphAnnotation != null) {
            scaleBarWidth = graphAnnotation.getSequenceGraph().getScaleBarWidth();
        }
        if(icons != null && !icons.isEmpty()) {
            // Same strip-width formula as getIconsWidth, and it is added to the truncation width.
            shift = iconSize*icons.size() + iconMargin + (icons.size() - 1)*iconGap;
            for(Image icon : icons) {
                // Waits for each image to load first, so drawImage does not paint a partly loaded
                // icon.
                IconUtilities.waitForImageToLoad(icon);
            }
            scaleBarWidth += shift;
            highDpiScale += shift;
        }
        if(graphAnnotation != null && graphAnnotation.isDisabled()) {
            label += " (disabled since sequence has been modified)";
        } else if(annotationNeedsRecalculating) {
            label += " (calculating ...)";
        } else if(!printing) {
            label = context.names.truncate(label, scaleBarWidth);
        }
        final int margin = 4;
        int fontHeightFromMiddle = settings.getFontHeightFromMiddle();
        int y = (int)a.getY();
        // Text is vertically centred on the row position by adding the font's height from the
        // middle to get the baseline.
        int baseline = y + fontHeightFromMiddle;
        int x2 = (int) (margin + settings.leftMargin + (highDpiScale + context.sequenceTree.getWidth()));
        Rectangle stringBounds = context.names.getLabelBounds();
        Rectangle iconBounds = new Rectangle(stringBounds);
        iconBounds.translate(x2, y - stringBounds.height/2);

        // The graph's scale is painted just right of the label bounds, with extra width added when
        // the printing flag is set.
        if (graphAnnotation != null) {
            int graphX = x2 + stringBounds.width + (printing ? context.names.getExtraWidth() : 0);
            graphAnnotation.paintScale(g, gg, graphX, (int) a.getY(), annotationAlreadySelected);
        }

        gg.setColor(color);
        gg.drawString(label, x2, baseline);

        if(icons != null && !icons.isEmpty()) {
            x2 -= shift;
            AffineTransform originalTransform = g.getTransform();
            // Moves the origin so the top of the strip sits half a row height above the label's
            // centre line.
            g.translate(x2, y - rowHeight/2);
            int drawX = 0;
            // Icons are drawn in unscaled image coordinates
            g.scale(GuiUtilities.getScaleFactor(), GuiUtilities.getScaleFactor());

            for(Image icon : icons) {
                g.drawImage(icon, drawX, 0, context.canvas);
                // Drawing happens in unscaled coordinates, so the step is divided by the scale
                // factor. On screen each icon still advances iconSize + iconGap device pixels.
                drawX = (int) (drawX + (iconSize + iconGap) / GuiUtilities.getScaleFactor());
            }
            // Restoring the saved transform keeps the translate and scale from leaking into later
            // painting on g.
            g.setTransform(originalTransform);
        }
    }

    /**
     * Resolves the row under a point. In compact layout the found sequence is remapped through its
     * contig row to the sequence actually shown there, or set to -2 when that row is not visible.
     */
    private SequenceViewerLocations.Location getLocation(Point p) {
        SequenceViewerLocations.Location location = context.locations.getLocationAt(p, false, true, false);
        if(context.layout.isCompactLayout()) {
            List<SequenceViewerCanvasPainter.VisibleRange> ranges = context.painterState.getVisibleRanges();
            int index = location.sequenceIndex;
            if(index >= 0 && ranges != null && ranges.size() > 0) {
                int i = findSequenceIndex(ranges.get(0), context.contigOrdering.getRow(index));
                if(i >= 0 && isRowVisible(i)) {
                    location.sequenceIndex = i;
                } else {
                    location.sequenceIndex = -2;
                }
            }
        }
        return location;
    }

    /**
     * The strand icon is always first in the strip, so its hit box starts at offset 0.
     */
    public int getStrandIconIndexAt(Point p) {
        if(!context.names.isShowingNames()) {
            return -2;
        }
        SequenceViewerLocations.Location location = getLocation(p);
        if(!hasSequenceAt(location.sequenceIndex)) {
            return -2;
        }
        if(isIconAt(p, location, 0)) {
            return location.sequenceIndex;
        }
        return -2;
    }

    /**
     * The direction icon follows the strand icon, so its box moves right by one slot when the row
     * has a strand icon.
     */
    public int getDirectionIconIndexAt(Point p) {
        if(!context.names.isShowingNames() || !context.names.isShowingDirectionIcons()) {
            return -2;
        }
        SequenceViewerLocations.Location location = getLocation(p);
        if(!hasIcons(location.sequenceIndex)) {
            return -2;
        }
        int iconPosition = 0;
        if(hasSequenceAt(location.sequenceIndex)) {
            iconPosition = iconSize + iconGap;
        }
        if(isIconAt(p, location, iconPosition)) {
            return location.sequenceIndex;
        }
        return -2;
    }

    /**
     * The pair icon comes after the strand and direction icons, and is moved right one slot for
     * each of those present.
     */
    public int getPairIconIndexAt(Point p) {
        if(!context.names.isShowingNames()) {
            return -2;
        }
        SequenceViewerLocations.Location location = getLocation(p);
        if(!hasPairIcon(location.sequenceIndex)) {
            return -2;
        }
        int iconPosition = 0;
        if(hasSequenceAt(location.sequenceIndex)) {
            iconPosition = iconSize + iconGap;
        }
        if(hasIcons(location.sequenceIndex)) {
            iconPosition += (iconSize + iconGap);
        }
        if(isIconAt(p, location, iconPosition)) {
            return location.sequenceIndex;
        }
        return -2;
    }

    /**
     * Hit box of iconSize width starting at the row's name x plus the given offset, and rowHeight
     * tall, centred on the name's y.
     */
    private boolean isIconAt(Point p, SequenceViewerLocations.Location location, int iconOffsetFromSequenceIcon) {
        if (!context.names.isShowingNames()) {
            return false;
        }
        if (location.sequenceIndex == -2) {
            return false;
        }
        int row = location.sequenceIndex;
        double xPos = p.getX();
        double yPos = p.getY();
        Point2D namesPosition = context.locations.getPositionAt(row, location.residue, SequenceViewerLocations.CanvasPosition.NAMES, null);
        double namesX = namesPosition.getX();
        double namesY = namesPosition.getY();
        int halfHeight = rowHeight / 2;
        if (xPos >= namesX + iconOffsetFromSequenceIcon && xPos <= namesX + iconOffsetFromSequenceIcon + iconSize &&
                yPos >= namesY - halfHeight && yPos <= namesY + halfHeight) {
            return true;
        }
        return false;
    }


    /**
     * Returns the row whose name is under the point, or -2. Clicks on a strand icon, in the last
     * 10 pixels of the names column, or over the tree area do not count. Unless row height is
     * ignored, the point must also fall within the row's vertical span.
     */
    public int getSequenceIndexAt(Point p, boolean ignoreRowHeight) {
        if(!context.names.isShowingNames()) {
            return -2;
        }
        // getStrandIconIndexAt returns an index of at least -1 only on a hit, so a click on the
        // strand icon is not treated as a click on the name.
        if(getStrandIconIndexAt(p) >= -1) {
            return -2;
        }
        SequenceViewerLocations.Location location = getLocation(p);
        if(location.sequenceIndex == -2) {
            return -2;
        }
        if (p.getX() >= context.canvas.getVisibleRect().getX() + settings.leftMargin + settings.getNamesWidth() - 10) {
            return -2;
        }
        if(p.getX() < settings.leftMargin + context.sequenceTree.getWidth()) {
            return -2;
        }
        int row = location.sequenceIndex;
        if(!ignoreRowHeight) {
            double yStart = context.locations.getPositionAt(row, location.residue, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null).getY();
            double yEnd = yStart + context.layout.getRowHeight(row);
            if(p.getY() > yEnd || p.getY() < yStart) {
                return -2;
            }
        } else {
            // When row height is ignored, the consensus row (-1) is reported as row 0.
            if(row < 0) {
                row = 0;
            }
        }
        return row;
    }

    /**
     * Finds where the centred length label of a circular layout goes, or null when the layout is
     * not circular, the label is off or labels are hidden. Unless it is printing or pinned, it is
     * also null when auto-hide is on.
     */
    private Point getLengthLabelAnchor(SequenceViewerPainter.PaintParameters pp, boolean forward) {
        if (!context.layout.isCircularLayout() || !context.controls.displayOptions.isShowingLengthLabel() || labelsHidden) {
            return null;
        } else if(!context.isLengthLabelPinned() && ((Boolean) context.controls.displayOptions.autoHideLengthLabelOption.getValue()) && !pp.printing) {
            return null;
        }

        final int centreX;
        double bottom;
        AffineTransform at = pp.transform;
        Font f = settings.getLabelFont();
        bottom = pp.bounds.getMaxY();
        // The cast relies on the circular layout checked above using a circular graphics
        // transformer.
        CircularGraphicsTransformer tgt = (CircularGraphicsTransformer) context.graphicsTransformer;
        int yAtTop = (int)tgt.getTopY();
        if(at != null) {
            if(forward) {
                int centreValue = tgt.getOriginX() + tgt.getWidth()/2;
                // For the forward case, the centre, top and bottom are mapped through the
                // transform's scale and translate, so the anchor is in device coordinates.
                centreX = (int) (at.getScaleX() * centreValue + at.getTranslateX());
                yAtTop = (int) (at.getScaleY() * yAtTop + at.getTranslateY());
                bottom = (int) (at.getScaleY() * bottom + at.getTranslateY());
            } else {
                centreX = (int) (tgt.getCentreX());
                yAtTop = (int) (tgt.getTopY());
            }
        } else {
            centreX = (int)context.canvas.getVisibleRect().getCenterX();
        }
        // The text is raised, if needed, to end at least one font height plus 5 above the bottom.
        // For example, a bottom of 400 with a font height of 15 limits it to 380.
        int textBottomY = Math.min(yAtTop, (int)(bottom - TextMetrics.getFontHeight(f) - 5.0));
        return new Point(centreX, textBottomY);
    }

    /**
     * Draws the first sequence's name above its comma-formatted length, such as 12,345 bp for
     * 12345 residues, when forward is true, and returns the label's bounds either way. When a
     * transform is given, its inverse is applied so the text is drawn in device space, then the
     * transform is reapplied. The returned size is divided by the transform's scale.
     */
    public Rectangle paintLengthLabel(SequenceViewerPainter.PaintParameters pp, boolean forward) {
        Point labelAnchor = getLengthLabelAnchor(pp, true);
        if (labelAnchor == null) {
            return null;
        }

        // Draw the textlabel
        Graphics2D g = pp.graphics;
        AffineTransform at = pp.transform;
        Color textColor;
        if(at != null) {
            textColor = Color.black;
            try {
                g.transform(at.createInverse());
            } catch (NoninvertibleTransformException e) {
                // The inverse is needed to draw in device space, so a transform that cannot be
                // inverted is rethrown unchecked.
                throw new RuntimeException(e);
            }
        } else {
            textColor = new Color(64, 64, 64);
        }
        Font f = settings.getLabelFont();
        // Both lines are truncated to the circle's diameter less 10 pixels.
        int width = (int) ((CircularGraphicsTransformer) context.graphicsTransformer).getRadius() * 2 - 10;

        String topText = context.names.getName(0 ,false);
        String bottomText = StringUtilities.commaFormat(context.residues.getLength(0)) + " bp";
        topText = TextMetrics.truncate(topText, f, width, 0, g);
        bottomText = TextMetrics.truncate(bottomText, f, width, 0, g);

        int gap = 2;
        int fh2 = TextMetrics.getHeight(topText, f);
        int textWidth = TextMetrics.getWidth(topText, f, g);
        textWidth = Math.max(textWidth, TextMetrics.getWidth(bottomText, f, g));
        if(forward) {
            g.setColor(textColor);
            g.setFont(f);
            // The two lines sit half a gap plus half a line height above and below the anchor.
            drawCenteredString(g, labelAnchor.x, labelAnchor.y - gap/2 - fh2/2, topText);
            drawCenteredString(g, labelAnchor.x, labelAnchor.y + gap/2 + fh2/2, bottomText);
        }
        if(at != null) {
            g.transform(at);
        }
        Point location = getLengthLabelAnchor(pp, false);
        if(at != null) {
            textWidth = (int) (textWidth/at.getScaleX())  ;
            fh2 = (int) (fh2/at.getScaleY());
        }
        // The width is the wider of the two lines, and the height covers both lines plus the gap.
        return new Rectangle(location.x - textWidth/2, location.y - fh2, textWidth, fh2*2 + gap);
    }

    /**
     * Get the bounds of the size label. Just a convenience method.
     *
     * @param pp Same paintParameters that were passed to {@link #paintLengthLabel(com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter.PaintParameters, boolean)}
     * @return Bounds of the label, in current Graphics2D coordinate system, or null if it wasn't painted
     */
    public Rectangle getLengthLabelBounds(SequenceViewerPainter.PaintParameters pp) {
        if(labelsHidden) {
            return null;
        }
        // Passing false skips the drawing, but the inverse transform is still applied and then
        // restored.
        return paintLengthLabel(pp, false);
    }

    /**
     * Centres the text horizontally on centerX. Adding the ascent makes centerY the top of the
     * glyphs rather than the baseline.
     */
    private static void drawCenteredString(Graphics2D g, int centerX, int centerY, String label) {
        Font font = g.getFont();
        TextMetrics.drawString(g, label, centerX - TextMetrics.getWidth(label, font, g)/2, (int)(centerY + TextMetrics.getAscent(g, font)));
    }

    /**
     * Maps a contig row to the sequence shown in it. The selected sequence wins if it sits on that
     * row. In reference layout mode only the consensus (-1) and the reference's row resolve, and
     * anything else gives -2. Otherwise the contig ordering is searched over the visible columns.
     */
    public int findSequenceIndex(SequenceViewerCanvasPainter.VisibleRange range, int row) {
        int selected = context.selectionManager.getSelectedSequence();
        if(selected >= 0 && row == context.contigOrdering.getRow(selected)) {
            return selected;
        }
        if(context.layout.isReferenceLayoutMode()) {
            if(row == -1) {// Consensus row
                return row;
            }
            if(context.referenceSequence.hasReference() && context.contigOrdering.getRow(context.referenceSequence.getIndex()) == row) {   // Consensus row in reference layout mode
                return context.referenceSequence.getIndex();
            } else {
                return -2;
            }
        } else {
            return context.contigOrdering.findSequence(row, range.start, range.end + 1, true);
        }
    }

    /**
     * Valid only in compact layout. The consensus and the reference are visible whenever any range
     * is visible. Other sequences are visible only when the layout is not aligned to a reference
     * and the sequence found on their row in the first visible range is the sequence itself.
     */
    public boolean isRowVisible(int i) {
        assert context.layout.isCompactLayout();
        List<SequenceViewerCanvasPainter.VisibleRange> ranges = context.painterState.getVisibleRanges();
        if (ranges.isEmpty()) {
            return false;
        }
        int row = context.contigOrdering.getRow(i);
        return i == -1 || context.referenceSequence.isReference(i) ||
                !context.layout.isAlignedToReference() && findSequenceIndex(ranges.get(0), row) == i;
    }

    public void setLabelsHidden(boolean labelsHidden) {
        this.labelsHidden = labelsHidden;
    }
}
