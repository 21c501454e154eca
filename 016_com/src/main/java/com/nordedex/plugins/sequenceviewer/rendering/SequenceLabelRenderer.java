/*
 * Draws the name labels in the sequence viewer's left-hand label area and hit-tests points against
 * them, and also draws the two-line name-and-length label in the centre of circular views. paint
 * picks which rows get labels and hands each index to paintLabelsAt. The rows are the consensus,
 * the contig cells or range groups, and then the standalone graphs. paintLabelsAt walks the
 * wrapped lines and calls drawLabel for the sequence name, its attached graph labels, and the
 * complement and translation row labels. Icons beside a name go in a fixed order: selection, then
 * direction, then mate pair. Each is 17 px wide with 19 px between icon starts, and the hit-test
 * methods use that same order to work out each icon's x offset. All data comes from the shared
 * SequenceViewerController; the renderer keeps only that controller and its viewport model.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceGraph2;
import com.nordedex.plugins.sequenceviewer.SequenceLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.StringDimensionUtilities;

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
 * Paints the labels to the left of sequences and graphs, and the label in the centre of circular views.
 */
public class SequenceLabelRenderer
{
    /**
     * Public icon set for the same blue image that goToReferenceImage loads.
     */
    public static final Icons goToReferenceIcons = IconUtilities.getIcons("goToReferenceBlue.png");

    /**
     * Three states of the selection icon: plain when the sequence is neither current nor rolled
     * over, roll when exactly one of those holds, and press when both hold (see getSelectionIcon).
     */
    private final static Image goToReferenceImage = IconUtilities.getImage("goToReferenceBlue.png");
    private final static Image goToReferenceRollImage = IconUtilities.getImage("goToReferenceBlue_roll.png");
    private final static Image goToReferencePressImage = IconUtilities.getImage("goToReferenceBlue_press.png");

    private final static Image leftPairImage = IconUtilities.getImage("leftPair.png");
    private final static Image rightPairImage = IconUtilities.getImage("rightPair.png");

    /**
     * Direction icons; the Gray variants are used when the sequence's residues in the label's
     * range are not visible.
     */
    private final static Image littleFwdImage = IconUtilities.getImage("littleFwd.png");
    private final static Image littleFwdGrayImage = IconUtilities.getImage("littleFwdGray.png");
    private final static Image littleRevImage = IconUtilities.getImage("littleRev.png");
    private final static Image littleRevGrayImage = IconUtilities.getImage("littleRevGray.png");
    private SequenceViewerController sequenceViewer;

    private SequenceLayout displaySettings;

    public SequenceLabelRenderer(SequenceViewerController sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
        // displaySettings is the controller's viewportModel under another name, read here for
        // font, line length and label-area geometry.
        displaySettings = sequenceViewer.viewportModel;
    }

    public void paint(RegionPainter.RenderPass renderPass, Graphics2D graphics, boolean calculatingReference,
                      double yOffset, List<RangeModel.RangeGroup> summaryGroups, boolean isInteractive, boolean canvasHasFocus,
                      boolean isSummaryRowDirty, boolean isSummaryRowVisible, RangeModel.ResidueRange summaryRange, RangeModel.ResidueRange visibleResidues)
    {
        // Indices from getSequenceCount() up to getSequenceCount() + graph count stand for
        // standalone graphs rather than sequences; paintLabelsAt turns them back into graph
        // indices by subtracting the sequence count.
        int firstAlignedSeqIndex = sequenceViewer.getSequenceCount();
        int lastAlignedSeqIndex = firstAlignedSeqIndex + sequenceViewer.viewModel.getGraphs().size();

        if(renderPass.region == RegionPainter.RenderPass.Region.TOP_LEFT) {
            // The top-left region gets the label for sequence 0.
            paintLabelsAt(0, summaryRange.start, summaryRange.end, graphics, yOffset, calculatingReference, renderPass.focused, renderPass.geneiousGraphics, visibleResidues);
        }
        // The consensus row (index -1) is labelled only when there is no reference sequence and
        // the canvas is interactive or focused. This can paint in the same pass as the top-left
        // label above.
        if(sequenceViewer.getReferenceIndex() == -1 && (isInteractive || canvasHasFocus)) {
            paintLabelsAt(-1, summaryRange.start, summaryRange.end, graphics, yOffset, calculatingReference, renderPass.focused, renderPass.geneiousGraphics, visibleResidues);
        }

        // Paint labels for contigs or range groups
        if(isSummaryRowDirty || isSummaryRowVisible) {
            // Labels are painted only when the summary row is dirty or visible. Contig view labels
            // cells instead of range groups.
            if(sequenceViewer.viewportModel.isContigView()) {
                if(sequenceViewer.viewportModel.isConsensusOnly()) {
                    // Just paint the single-line consensus sequence
                    if(sequenceViewer.contigReference.hasConsensus()) {
                        // In consensus-only mode the single consensus row is the only contig
                        // label, and nothing is drawn when no consensus exists.
                        paintLabelsAt(sequenceViewer.contigReference.getConsensusIndex(),
                                summaryRange.start, summaryRange.end, graphics, yOffset, calculatingReference, renderPass.focused,
                                renderPass.geneiousGraphics, visibleResidues);

                    }
                } else {
                    // Paint each contig
                    int numDisplayedRenderCells = sequenceViewer.contigOrdering.getCellCount();
                    for(int i=0; i < numDisplayedRenderCells; i++) {
                        // Each cell is resolved to whichever sequence occupies it within the
                        // visible residues. A negative result means the cell is empty there and
                        // gets no label.
                        int contigSeqIndex = findSequenceIndex(visibleResidues, i);
                        if(contigSeqIndex >= 0) {
                            paintLabelsAt(contigSeqIndex,
                                    summaryRange.start, summaryRange.end, graphics, yOffset, calculatingReference, renderPass.focused,
                                    renderPass.geneiousGraphics, visibleResidues);
                        }
                    }
                }
            } else {
                for(RangeModel.RangeGroup group : summaryGroups) {
                    int seqOrRegionIndex = group.sequenceIndex;
                    // Range groups whose row has zero height are skipped. Group -1, the consensus,
                    // is also skipped because its label is handled above.
                    if(sequenceViewer.viewportModel.getSequenceHeight(seqOrRegionIndex) == 0) {
                        continue;
                    }
                    if(seqOrRegionIndex == -1) {
                        continue;
                    }

                    paintLabelsAt(seqOrRegionIndex,
                            summaryRange.start, summaryRange.end, graphics, yOffset, calculatingReference, renderPass.focused,
                            renderPass.geneiousGraphics, visibleResidues);
                }
            }
        }

        // Paint labels for the graphs
        for(int i=firstAlignedSeqIndex; i < lastAlignedSeqIndex; i++) {
            // Standalone graph labels are painted after all sequence rows.
            paintLabelsAt(i, summaryRange.start, summaryRange.end, graphics, yOffset, calculatingReference, renderPass.focused,
                    renderPass.geneiousGraphics, visibleResidues);
        }
    }

    private void paintLabelsAt(int index, int left, int right, Graphics2D graphics, double labelOffset, boolean dynamic, boolean highlight,
                               GeneiousGraphics2D c, RangeModel.ResidueRange range) {
        // No labels at all are drawn while sequence names are hidden.
        if(!sequenceViewer.sequenceNames.isVisible()) {
            return;
        }
        boolean visible = true;
        boolean wrap = sequenceViewer.controls.layout.wrap.getBooleanValue();
        graphics.setFont(displaySettings.getFont());

        // graphIndex is -1 for sequences and the consensus. For example, with 5 sequences, index 7
        // gives graphIndex 2.
        int graphIndex = index < sequenceViewer.getSequenceCount() ? -1 : (index - sequenceViewer.getSequenceCount());

        // Rounds left down to the start of its wrapped line; for example, left 125 with 60
        // characters per line gives 120.
        int firstLine = left - (left % displaySettings.charactersPerLine);

        Point2D.Double name = new Point2D.Double();
        Point2D.Double graph = new Point2D.Double();
        Point2D.Double complementRow = new Point2D.Double();

        boolean drawSeqLabelForHidden = false;
        boolean skipTillFirstSplitForHidden = false;

        // When bases are hidden and the sequence has attached graphs, its own name label is
        // suppressed. If there is more than one sequence, the first attached graph label that gets
        // drawn carries the sequence's name and colour instead and skips the room check.
        if(graphIndex == -1 && (Boolean)sequenceViewer.controls.layout.hideBases.getValue() && sequenceViewer.viewModel.getGraphsFor(index).size() > 0) {
            drawSeqLabelForHidden = true;
            if(sequenceViewer.getSequenceCount() > 1)
                skipTillFirstSplitForHidden = true;
        }

        // Visits every wrapped line from firstLine through right. Without wrapping, line is forced
        // to 0 and the loop ends after one pass at the break below.
        for(int lineStart = firstLine; lineStart <= right; lineStart += displaySettings.charactersPerLine) {
            int line = lineStart - (lineStart % displaySettings.charactersPerLine);
            if(!wrap) {
                line = 0;
            }

            Color labelColor = Color.BLACK;
            String displayName;
            SequenceGraph2 labelGraph = null;
            Point2D labelPoint = null;
            Point2D namePoint = null;

            boolean disabled = false;

            List<Image> icons = null;

            if(graphIndex == -1) {
                displayName = sequenceViewer.sequenceNames.getLabel(index, true);
                labelPoint = sequenceViewer.coordinateMapper.getPosition(index, line, CanvasLayout.CanvasPosition.NAMES, name);
                namePoint = labelPoint;

                // The consensus label is shown disabled with a "(calculating ...)" suffix until
                // the consensus has been computed.
                if(index == -1 && !sequenceViewer.consensus.isCalculated()) {
                    disabled = true;
                }
                else if(index != -1) {
                    if (wrap) {
                        // Visibility is tested over the current wrapped line's columns when
                        // wrapping, otherwise over the whole visible residue range. A sequence
                        // with nothing visible gets a gray label.
                        visible = sequenceViewer.sequencePainter.isVisible(index, line, line+displaySettings.charactersPerLine - 1);
                    }
                    else {
                        visible = sequenceViewer.sequencePainter.isVisible(index, range.start, range.end);
                    }

                    if (!visible) {
                        labelColor = Color.GRAY;
                    }
                }

                // visible is passed as the clipped flag, so hidden sequences get the gray
                // direction icons.
                icons = getIconsFor(index, highlight, visible);
            } else {
                // Standalone graphs are positioned as graph graphIndex of a pseudo-row at index
                // getSequenceCount().
                labelPoint = sequenceViewer.coordinateMapper.getPosition(sequenceViewer.getSequenceCount(), line, CanvasLayout.CanvasPosition.GRAPH, graphIndex, graph);
                labelGraph = (SequenceGraph2) sequenceViewer.viewModel.getGraphs().get(graphIndex);

                // If the graph row is too short for its label, the method returns, which also
                // stops all later wrapped lines for this graph.
                if(!hasRoomForLabel(labelGraph, labelPoint, null)) {
                    return;
                }
                displayName = labelGraph.getName();
                // A graph that is not ready yet is labelled with "(calculating ...)".
                if(!labelGraph.isReady()) {
                    disabled = true;
                }
            }

            if(!drawSeqLabelForHidden)
                drawLabel(labelPoint, labelOffset, graphics, c, displayName, labelColor, disabled, labelGraph, dynamic, highlight, icons);

            // Paint labels for graphs attached to this sequence
            if(graphIndex == -1) {
                if(sequenceViewer.viewModel.hasGraphs(index)) {
                    List<SequenceGraph2> graphs = sequenceViewer.viewModel.getGraphsFor(index);
                    // Two passes, so that labels for graphs above the residues are drawn before
                    // those below. The graph's list position i is still what locates its row.
                    for(int pass=0; pass < 2; pass++) {
                        SequenceGraph.Location position = pass == 0 ? SequenceGraph.Location.ABOVE_RESIDUES : SequenceGraph.Location.BELOW_RESIDUES;
                        for(int i=0; i < graphs.size(); i++) {
                            SequenceGraph2 testGraph = graphs.get(i);
                            if(testGraph.getGraph().getDefaultLocation() == position) {
                                labelPoint = sequenceViewer.coordinateMapper.getPosition(index, line, CanvasLayout.CanvasPosition.GRAPH, i, graph);

                                // hasRoomForLabel gets namePoint so that a graph label too close
                                // vertically to the sequence name is dropped rather than
                                // overlapping it.
                                if(skipTillFirstSplitForHidden ||
                                        hasRoomForLabel(testGraph, labelPoint, namePoint)) {
                                    String graphName = testGraph.getName();
                                    Color graphColour = Color.GRAY;
                                    disabled = !testGraph.isReady();
                                    if(skipTillFirstSplitForHidden) {
                                        graphName = displayName;
                                        graphColour = labelColor;
                                        // The flag is set once before the line loop and cleared
                                        // here, so only the first graph label drawn for this
                                        // sequence takes over its name.
                                        skipTillFirstSplitForHidden = false;
                                    }
                                    drawLabel(labelPoint, labelOffset, graphics, c, graphName, graphColour, disabled, testGraph, dynamic, highlight, null);
                                }
                            }
                        }
                    }
                }

                // Draw the complement label
                if(sequenceViewer.viewportModel.isShowingComplement() && isWideEnoughForLabels()) {
                    double correctedY = sequenceViewer.coordinateMapper.getPosition(index, line, CanvasLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES, complementRow).getY();
                    labelPoint.setLocation(labelPoint.getX(), correctedY);
                    drawLabel(labelPoint, labelOffset, graphics, c, " Complement", Color.GRAY, disabled, null,
                                dynamic, highlight, null);
                }
                // Draw translation labels
                for(SequenceViewerTranslationFrame translationFrame : SequenceViewerTranslationFrame.values()) {
                    // Each translation frame that is shown gets its own label, using the frame's
                    // display name.
                    if(sequenceViewer.viewportModel.isShowingTranslation(translationFrame) && isWideEnoughForLabels()) {
                        double correctedY = sequenceViewer.coordinateMapper.getPosition(index, line, CanvasLayout.CanvasPosition.TRANSLATION_RESIDUES, translationFrame, complementRow).getY();
                        labelPoint.setLocation(labelPoint.getX(), correctedY);
                        drawLabel(labelPoint, labelOffset, graphics, c, " " + translationFrame.getNameDisplayedToLeftOfResidues(), Color.GRAY, disabled, null, dynamic, highlight,
                                null);
                    }
                }
            }

            if(!wrap) {
                break;
            }
        }
    }

    private boolean hasRoomForLabel(SequenceGraph2 labelGraph, Point2D labelPoint, Point2D namePoint) {
        int labelHeight = sequenceViewer.sequenceNames.getLabelHeight();
        // Two pixels of clearance above the label height. For example, a label height of 12 needs
        // 14 px of graph height and, when a name point is given, at least 14 px of vertical
        // distance from the name; a name at y 100 and a graph label at y 110 fails.
        final int spaceRequired = labelHeight + 2;

        // Does it have room?
        return labelGraph.getHeight() >= spaceRequired && (namePoint == null || Math.abs(labelPoint.getY() - namePoint.getY()) >= spaceRequired);
    }

    private boolean isWideEnoughForLabels() {
        // Uses a strict comparison, so a row exactly as tall as a label gets no complement or
        // translation labels.
        return sequenceViewer.viewportModel.rowHeight > sequenceViewer.sequenceNames.getLabelHeight();
    }

    //returns whether the given index is a sequence that currently has something displayed.
    public boolean hasVisibleItem(int sequenceIndex) {
        // Out-of-range indices, including the consensus -1 and the -2 "no sequence" marker, count
        // as having nothing displayed.
        if(sequenceIndex < 0 || sequenceIndex >= sequenceViewer.getSequenceCount()) {
            return false;
        }
        return sequenceViewer.getSequence(sequenceIndex) != null;
    }

    //returns the width of the icons for the given sequence
    public int getIconsWidth(int seqIndex) {
        int totalIconCount = 0;
        if (getSelectionIcon(seqIndex) != null) {
            totalIconCount += 1;
        }
        if (getMatePairIcon(seqIndex) != null) {
            totalIconCount += 1;
        }
        if (getDirectionIcon(seqIndex, true) != null) {
            totalIconCount += 1;
        }

        // Matches the icon spacing in drawLabel. For example, 1 icon gives 17+3 = 20 px and 3
        // icons give 51+3+4 = 58 px. The direction icon is counted in its normal (non-gray) form.
        return totalIconCount  == 0 ? 0
                : 17 * totalIconCount+3 + 2 * (totalIconCount-1); //17px per icon, a 2px gap between icons and 3px padding.
    }

    private List<Image> getIconsFor(int seqIndex, boolean highlighted, boolean clipped) {
        List<Image> icons = null;
        // The selection icon is left out when highlight is set; direction and mate pair icons
        // still follow in that order.
        Image seqImage = highlighted ? null : getSelectionIcon(seqIndex);
        if(seqImage != null) {
            icons = new ArrayList<Image>();
            icons.add(seqImage);
        }

        seqImage = getDirectionIcon(seqIndex, clipped);
        if(seqImage != null) {
            if(icons == null)
                icons = new ArrayList<Image>();
            icons.add(seqImage);
        }

        // Always paint mate pair icons regardless
        seqImage = getMatePairIcon(seqIndex);
        if(seqImage != null) {
            if(icons == null)
                icons = new ArrayList<Image>();
            icons.add(seqImage);
        }
        // Never returns null: with no icons it returns an empty list.
        if(icons == null)
            icons = Collections.emptyList();
        return icons;
    }

   //returns the selection image if the given sequence is the current or rollover sequence.
   private Image getSelectionIcon(int sequenceIndex) {
        // The sequence must be in range and non-null. Both current and rollover gives press,
        // neither gives plain, and exactly one gives roll.
        if(hasVisibleItem(sequenceIndex)) {
            boolean current = sequenceViewer.viewRefresher.getCurrentIndex() == sequenceIndex;
            boolean rollover = sequenceViewer.viewRefresher.getRolloverIndex() == sequenceIndex;
            return rollover && current ? goToReferencePressImage : (!current && !rollover ? goToReferenceImage : goToReferenceRollImage);
       }
       return null;
    }

    private Image getMatePairIcon(int seqIndex) {
        // No paired read information
        if (seqIndex < 0) {
            return null;
        }
        int mateIndex = sequenceViewer.pairedReads.getMateIndex(seqIndex);
        if (mateIndex < 0) {
            return null;
        }
        if(sequenceViewer.isAlignment())
        {
            // In alignments the side comes only from this read's own expected distance: zero or
            // more means left, negative means right.
            if(sequenceViewer.pairedReads.getMateExpectedDistance(seqIndex) >= 0) {
                return leftPairImage; // this read is the left one of the pair
            } else {
                return rightPairImage;
            }
        }

        //look at both mates so that the same thing is drawn for both of them
        int thisDiff = sequenceViewer.pairedReads.getMateExpectedDistance(seqIndex);
        int otherDiff = sequenceViewer.pairedReads.getMateExpectedDistance(mateIndex);

        // Otherwise both mates' distances are combined so that the two reads get complementary
        // icons. For example, reads 3 and 7 with distances -5 and 5: read 3 gets right, since -5 <
        // 0 and 5 > 0; read 7 gets left, since 5 >= 0 and -5 <= 0.
        if (seqIndex < mateIndex) {
            return (thisDiff < 0 && otherDiff > 0) ? rightPairImage : leftPairImage;
        } else {
            return (thisDiff >= 0 && otherDiff <= 0) ? leftPairImage : rightPairImage;
        }
    }

    private boolean hasMatePairIcon(int seqIndex)
    {
        Image image = getMatePairIcon(seqIndex);
        return image != null;
    }

    //returns the direction image if the sequence direction is known, otherwise null
    private Image getDirectionIcon(int seqIndex, boolean clipped) {
        if (seqIndex < 0) {
            return null;
        }
        if (!sequenceViewer.sequenceNames.isShowingDirections()) {
            return null;
        } else {
            // Reversed sequences get the reverse arrow even if they are the consensus.
            // Forward-facing consensus rows get no direction icon.
            if(sequenceViewer.sequenceNames.isReversed(seqIndex)) {
                return clipped ? littleRevImage : littleRevGrayImage;
            } else if (sequenceViewer.contigReference.isConsensus(seqIndex)) {
                // Don't draw an icon for the consensus
                return null;
            } else {
                return clipped ? littleFwdImage :littleFwdGrayImage;
            }
        }
    }

    private boolean hasDirectionIcon(int seqIndex)
    {
        // Asks with clipped set to true; only whether an icon exists matters here, not which
        // shade.
        return getDirectionIcon(seqIndex, true) != null;
    }

    //draws the label name, its graph label and its icons at the given offset in the given colour
    private void drawLabel(Point2D position, double labelOffset, Graphics2D graphics, GeneiousGraphics2D c, String name, Color color,
                           boolean disabled, SequenceGraph2 graph, boolean dynamic, boolean highlight, List<Image> icons) {
        int selectionWidth = 0;
        int graphWidth = 0;
        if(graph != null) {      // the scale bar width is also taken from the space for the name
             // The scale bar width and, below, the icon width are both added to graphWidth, and
             // trimLabel is called with that value.
             graphWidth = graph.getGraph().getScaleBarWidth();
        }

        if(icons != null && !icons.isEmpty()) {
            // make icon space
            selectionWidth = (17*icons.size()+3 + 2 * (icons.size()-1));
            for (Image icon : icons) {
                // Each icon is passed to waitForImageToLoad before anything is painted.
                IconUtilities.waitForImageToLoad(icon);
            }
            graphWidth+=selectionWidth;
            labelOffset += selectionWidth;
        }

        // Suffix precedence: an edit-disabled graph wins over a calculating state. Names are
        // trimmed to fit only when neither suffix applies and the pass is not dynamic.
        if (graph != null && graph.isDisabledByEdit()) {
            name += " (disabled since sequence has been modified)";
        } else if(disabled) {
            name += " (calculating ...)";
        } else if(!dynamic) {
            name = sequenceViewer.sequenceNames.trimLabel(name, graphWidth);
        }

        int fontBaseOffset = displaySettings.getFontBaseOffset();

        int tempY = (int)position.getY();
        int stringY = tempY + fontBaseOffset;
        // 4 px inset from the label area's left edge, plus the caller's offset (including any icon
        // width) and the sequence mapper's offset.
        int stringX = (int)(4 + displaySettings.labelAreaLeft + (labelOffset + sequenceViewer.sequenceMapper.getOffset()));
        Rectangle stringSize = sequenceViewer.sequenceNames.getLabelBounds();

        Rectangle drawRect = new Rectangle(stringSize);
        drawRect.translate(stringX, tempY - stringSize.height / 2);

        if(graph != null) {
            // The graph's own label part sits just past the label bounds width. It moves further
            // right by the selected-label indent during dynamic passes.
            graph.paintLabel(graphics, c, stringX+stringSize.width + (dynamic ?  sequenceViewer.sequenceNames.getSelectedLabelIndent() : 0) , (int)position.getY(), highlight);
        }
        c.setColor(color);
        c.drawString(name, stringX, stringY);

        if(icons != null && !icons.isEmpty()) {
            //draw the icons
            int selectionStartX = stringX - selectionWidth;
            for (Image icon : icons) {
                graphics.drawImage(icon, selectionStartX, tempY-7, sequenceViewer.canvas);
                selectionStartX += 19;
            }
        }

    }

    private CanvasLayout.Location getLocationAt(Point p) {
        // Location values are read afterwards as sequenceNumber and residueNumber.
        CanvasLayout.Location location = sequenceViewer.coordinateMapper.getLocation(p, false, true, false);
        if(sequenceViewer.viewportModel.isContigView()) {
            // Contig mode - re-map the sequence index from contig map
            List<RangeModel.ResidueRange> visibleList = sequenceViewer.sequencePainter.getVisibleRanges();

            int contigIndex = location.sequenceNumber;

            // Negative cell numbers, or no visible ranges, leave the location unchanged.
            if(contigIndex < 0 || visibleList == null || visibleList.size() <= 0) {
                // Main alignment area
            } else {
                // Get the visible sequence for this contig cell

                int seqIndex = findSequenceIndex(visibleList.get(0), sequenceViewer.contigOrdering.getCellIndex(contigIndex));
                // The cell is mapped to the sequence shown in the first visible range. An empty
                // cell, or a sequence that is not currently visible, gives -2, which the hit tests
                // treat as no label.
                if(seqIndex < 0 || !isSequenceIndexVisible(seqIndex))
                    location.sequenceNumber = -2; //will be treated as a sequence with no labels
                else
                    location.sequenceNumber = seqIndex;
            }
        }
        return location;
    }
    
    /**
     * Checks whether the point is in the label of a particular sequence. If it is
     * it returns the index of that sequence. If it is not, it returns -2.
     *
     * @param p       the point to check.
     * @return        the sequence number of the label hit, or -2 if it does not hit a label
     */
    public int getNameHitIndex(Point p) {
        if (!sequenceViewer.sequenceNames.isVisible()) {
            return -2;
        }
        CanvasLayout.Location phase0Location = getLocationAt(p);
        // Only in-range, non-null sequences count, so the consensus (-1) and blank areas never
        // register a name hit.
        if (!hasVisibleItem(phase0Location.sequenceNumber)) {
            // Don't do direction or sequence name clicks just because the area is blank
            return -2;
        }
        // The name hit area is the first icon slot, at offset 0, where the selection icon is
        // drawn.
        return isPointInIcon(p, phase0Location, 0) ? phase0Location.sequenceNumber : -2;
    }

    /**
     * this is used to work out whether the given point hits a direction icon.
     * @param p a point somewhere on screen
     * @return the index of the sequence this direction icon corresponds to, or -2
     */
    public int getDirectionHitIndex(Point p) {
        if (!sequenceViewer.sequenceNames.isVisible() || !sequenceViewer.sequenceNames.isShowingDirections()) {
            return -2;
        }

        CanvasLayout.Location phase0Location = getLocationAt(p);
        if (!hasDirectionIcon(phase0Location.sequenceNumber)) {
           return -2;
        }    // Don't do direction or sequence name clicks just because the area is blank
        // The direction icon follows the selection icon, which exists exactly when hasVisibleItem
        // holds, so its slot starts 19 px further right.
        int offset = hasVisibleItem(phase0Location.sequenceNumber) ? 19 : 0;
        return isPointInIcon(p, phase0Location, offset) ? phase0Location.sequenceNumber : -2;
    }

    /**
     * Checks to see if the given point is on a mate pair icon. If it is, it returns the index of the sequence it hit.
     * Otherwise, it returns -2 to indicate no sequence selection.
     * @param p - the point to check.
     * @return the sequence number of the pair hit, or -2 if it does not hit a pair.
     *
     */
    public int getMatePairHitIndex(Point p) {
        if (!sequenceViewer.sequenceNames.isVisible()) {
            return -2;
        }

        CanvasLayout.Location phase0Location = getLocationAt(p);
        // Don't do direction or sequence name clicks just because the area is blank
        if (!hasMatePairIcon(phase0Location.sequenceNumber)) {
            return -2;
        }
        // The mate pair icon comes after the selection and direction icons; each one present
        // shifts its slot by 19 px.
        int offset = hasVisibleItem(phase0Location.sequenceNumber) ? 19 : 0;
        offset += hasDirectionIcon(phase0Location.sequenceNumber) ? 19 : 0;
        return isPointInIcon(p, phase0Location, offset) ? phase0Location.sequenceNumber : -2;
    }

    private boolean isPointInIcon(Point p, CanvasLayout.Location locationOfPoint, int iconXOffset) {
        if (!sequenceViewer.sequenceNames.isVisible()) {
            return false;
        }
        if (locationOfPoint.sequenceNumber == -2) {
            return false;
        }
        int sequenceIndex = locationOfPoint.sequenceNumber;
        int line = locationOfPoint.residueNumber;

        double pointX = p.getX();
        double pointY = p.getY();
        // Hit boxes are measured from the label's NAMES position for the location's line, not from
        // where drawLabel placed the text.
        Point2D position = sequenceViewer.coordinateMapper.getPosition(sequenceIndex, line, CanvasLayout.CanvasPosition.NAMES, null);
        double posX = position.getX();
        double posY = position.getY();

        // Inclusive 17 px wide, 14 px tall box. For example, posX 10 with offset 19 accepts x from
        // 29 to 46, and y within 7 of posY.
        return pointX >= posX + iconXOffset && pointX <= posX + iconXOffset + 17 &&
                pointY >= (posY - 7) && pointY <= (posY + 7);
    }

    /**
     * Get the index of the single sequence or region associated with a point.
     *
     * For the consensus, this is -1.
     *
     * Returns -2 if the point is on a label icon, outside the label area or on no sequence.
     * @param p the point to check
     * @param wholeRow - If true, the point need not be within the height of the sequence and a negative index becomes 0.
     * @return the sequence whose label is to the left of the given point, or -2 if there is no sequence there.
     */
    public int getSequenceIndexAt(Point p, boolean wholeRow) {
        if (!sequenceViewer.sequenceNames.isVisible()) {
            return -2;
        }
        //points on a label icon give no sequence:
        if(getNameHitIndex(p) >= -1) {
            return -2;
        }

        CanvasLayout.Location phase0Location = getLocationAt(p);
        if(phase0Location.sequenceNumber == -2) {
            return -2;
        }

        // ignore points outside the label area
        if(p.getX() >= sequenceViewer.canvas.getVisibleRect().getX() + displaySettings.labelAreaLeft + displaySettings.getLabelAreaWidth() - 10)
            return -2;
        if(p.getX() < displaySettings.labelAreaLeft  + sequenceViewer.sequenceMapper.getOffset())
            return -2;

        int index = phase0Location.sequenceNumber;

        if(!wholeRow) {
            // Without wholeRow, points below the sequence's own height, measured from the top of
            // its row, are rejected.
            Point2D position = sequenceViewer.coordinateMapper.getPosition(index, phase0Location.residueNumber, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            if(p.getY() > position.getY() + sequenceViewer.viewportModel.getSequenceHeight(index)) {
                return -2;
            }
        } else if(index < 0) {
            // With wholeRow, -1 (the consensus) is mapped to 0; -2 has already been returned
            // above.
            index = 0;
        }

        return index;
    }
    
    private Point getCircularLabelPosition(RegionPainter.RenderPass pass, boolean nudgeAwayFromBounds) {
        // Returns null unless the viewport is circular and the circular display option is on.
        // layoutRenderer must then be a CircularLayoutPainter, or the cast fails.
        if (!sequenceViewer.viewportModel.isCircular()) {
            return null;
        }
        if (!sequenceViewer.controls.layout.isShowCircular()) {
            return null;
        }
        int stringY;
        int stringX;
        AffineTransform transform = pass.transform;
        Font font = displaySettings.getFont();
        double bottomEdge = pass.bounds.getMaxY();
        CircularLayoutPainter renderContext = (CircularLayoutPainter)sequenceViewer.layoutRenderer;
        int centerY = (int)renderContext.getCenterY();
        if (transform != null) {
            // With nudge, the layout's centre and bottom edge are mapped through the pass
            // transform into device coordinates. Without nudge, the untransformed layout centre is
            // used and bottomEdge stays in pass coordinates.
            if(nudgeAwayFromBounds) {
                int centerX = renderContext.getOffsetX() + (renderContext.getWidth() / 2);
                stringX = (int)(transform.getScaleX() * centerX + transform.getTranslateX());
                centerY = (int)(transform.getScaleY() * centerY + transform.getTranslateY());
                bottomEdge = (int)(transform.getScaleY() * bottomEdge + transform.getTranslateY());
            } else {
                stringX = (int)renderContext.getCenterX();
                centerY = (int)renderContext.getCenterY();
            }
        } else {
            // Without a transform, the label is centred horizontally on the canvas's visible
            // rectangle.
            stringX = (int)sequenceViewer.canvas.getVisibleRect().getCenterX();
        }

        // Keeps the label at least one character height plus 5 px above the bottom edge. For
        // example, centre 400, bottom 300 and character height 14 give min(400, 281) = 281.
        stringY = Math.min(centerY, (int)(bottomEdge-StringDimensionUtilities.getFontCharacterHeight(font)-5));

        return new Point(stringX, stringY);
    }
    
    /**
     * Returns null when there is no circular label. Otherwise returns the label's bounds, in pass
     * coordinates when a transform is present.
     */
    public Rectangle drawCircularLabel(RegionPainter.RenderPass pass, boolean doDraw) {
        Point drawingPos = getCircularLabelPosition(pass, true);
        if (drawingPos == null) {
            return null;
        }
        Graphics2D graphics = pass.graphics;
        AffineTransform transform = pass.transform;
        Color color;
        if (transform != null) {
            color = Color.black;
            try {
                // Undoes the pass transform so the text is drawn in device space at the nudged
                // position. A non-invertible transform is rethrown as a RuntimeException.
                graphics.transform(transform.createInverse());
            } catch (NoninvertibleTransformException e) {
                throw new RuntimeException(e);
            }
        } else {
            color = new Color(64, 64, 64);
        }
        Font font = displaySettings.getFont();
        CircularLayoutPainter renderContext = (CircularLayoutPainter)sequenceViewer.layoutRenderer;
        // Both lines are trimmed to the circle's diameter minus 10 px.
        int maxWidth = ((int)renderContext.getRadius())*2-10;
        String name = sequenceViewer.sequenceNames.getLabel(0, false);
        // The second line is the length of sequence 0, as formatted by commaFormat, followed by "
        // bp".
        String bases = StringUtilities.commaFormat(sequenceViewer.sequenceStore.getLength(0)) + " bp";

        name = StringDimensionUtilities.trimToWidth(name, font, maxWidth, 0, graphics);
        bases = StringDimensionUtilities.trimToWidth(bases, font, maxWidth, 0, graphics);

        int height = StringDimensionUtilities.textHeight(name, font);
        int width = Math.max(
                StringDimensionUtilities.textWidth(name, font),
                StringDimensionUtilities.textWidth(bases, font)
        );

        if(doDraw) {
            graphics.setColor(color);
            graphics.setFont(font);
            // The name sits above and the length below the anchor point, with a 2 px gap between
            // them.
            drawCenteredString(graphics, drawingPos.x, drawingPos.y-1 - height/2, name);
            drawCenteredString(graphics, drawingPos.x, drawingPos.y+1 + height/2, bases);
        }

        if(transform != null)
            graphics.transform(transform);

        // The bounds use the un-nudged position; width and height are divided by the transform
        // scale to get back into pass coordinates.
        drawingPos = getCircularLabelPosition(pass, false);
        if(transform != null) {
            width /= transform.getScaleX();
            height /= transform.getScaleY();
        }

        // Covers both lines: from one text height above the anchor to one below, plus the 2 px
        // gap.
        return new Rectangle(drawingPos.x - width/2,drawingPos.y-height,width,height*2 + 2);
    }

    public Rectangle getCircularLabelBounds(RegionPainter.RenderPass pass) {
        // Same work as drawCircularLabel, including the transform round trip, but without
        // painting.
        return drawCircularLabel(pass, false);
    }

    private static void drawCenteredString(Graphics2D graphics, int centerX, int baselineY, String string)
    {
        Font font = graphics.getFont();
        int textWidth = StringDimensionUtilities.textWidth(string, font);
        float offsetFromBaselineToMiddleOfText = StringDimensionUtilities.getFontBaseOffsetFromCentre(graphics, font);
        // Centres horizontally on centerX and shifts the y by the offset from
        // getFontBaseOffsetFromCentre before drawing.
        graphics.drawString(string, centerX - textWidth/2, (int)(baselineY + offsetFromBaselineToMiddleOfText));
    }
    
    /**
     * @param range the visible residue range
     * @param cellIndex  column index
     * @return  sequence index
     */
    public int findSequenceIndex(RangeModel.ResidueRange range, int cellIndex) {
        // getSequenceIndex takes an exclusive end, so a range of 10..20 is passed as 10..21.
        return sequenceViewer.contigOrdering.getSequenceIndex(cellIndex, range.start, range.end + 1);        //the end passed here is one beyond the range, hence range.end+1.
    }

    public boolean isSequenceIndexVisible(int seqIndex) {
        // Only valid in contig view; with assertions enabled it fails elsewhere.
        assert (sequenceViewer.viewportModel.isContigView());
        List<RangeModel.ResidueRange> visibles = sequenceViewer.sequencePainter.getVisibleRanges();
        // Nothing counts as visible while there are no visible ranges, not even the consensus.
        if(visibles.isEmpty()) {
            return false;
        }
        int cellIndex = sequenceViewer.contigOrdering.getCellIndex(seqIndex);

        // The consensus is always visible here. Any other sequence is visible only outside
        // consensus-only mode and only when its cell currently shows it in the first visible
        // range.
        return seqIndex == -1 || sequenceViewer.contigReference.isConsensus(seqIndex) || (
                !sequenceViewer.viewportModel.isConsensusOnly() &&          //no visible 'row' in this mode
                findSequenceIndex(visibles.get(0), cellIndex) == seqIndex
                );
    }
}
