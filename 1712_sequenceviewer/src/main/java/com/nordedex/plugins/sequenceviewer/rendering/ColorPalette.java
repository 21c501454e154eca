package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.BuildType;
import com.nordedex.geneious.common.DeveloperMode;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.colors.SequenceViewerColors;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerSizeAndFontOptions;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.IntList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Paints sequence residues, their background runs and segment markers.
 */

public final class ColorPalette {
    private CanvasLayout metrics;
    private SequenceViewerManager viewer;
    private SequenceViewerLocations locations;
    private SequenceViewerCanvasPainter layout;

    public ColorPalette(SequenceViewerManager sequenceViewer, CanvasLayout canvasLayout, SequenceViewerLocations locations, SequenceViewerCanvasPainter canvasPainter) {
        metrics = canvasLayout;
        this.viewer = sequenceViewer;
        this.locations = locations;
        this.layout = canvasPainter;
    }

    @SuppressWarnings({"unchecked"})
    public void paintResidues(final SequenceViewerGeneiousGraphicsImplementation g2, SequenceViewerPainter.PaintParameters parameters, BufferedImage image, List<Rectangle> clipRectangles, List<SequenceViewerCanvasPainter.SequenceRowSegments> rowSegmentsToPaint, final boolean reverseStrand, final SequenceViewerTranslationFrame translationFrame) {
        boolean useBundledFonts = viewer.isNucleotideOff() && viewer.zoom.zoomLevel >= 2.0 && !viewer.editing.isActive();
        if (translationFrame != null && viewer.controls.displayOptions.translationOptions.useThreeLetterCodes()) {
            useBundledFonts = true;
        }
        boolean doBufferedLayer = parameters.bufferedRenderResidues && !useBundledFonts;
        final boolean trimChecked = (Boolean)viewer.controls.trimOptions.enabledOption.getValue();
        final SequenceViewerSelectionController selectionManager = viewer.selectionManager;
        final SequenceViewerColors colors = translationFrame != null ? viewer.backgroundColors : viewer.colors;
        final SequenceViewerLocations.CanvasPosition columnType = translationFrame != null ? SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES : (reverseStrand ? SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : SequenceViewerLocations.CanvasPosition.RESIDUES);
        final boolean showText = metrics.isTextVisible();
        final Font font = metrics.getResidueFont();
        Font outlinedFont = metrics.getOutlinedFont();
        if (showText) g2.setFont(font);
        final double pixelsPerResidue = metrics.residueWidth;
        final int residueHeight = metrics.residueHeight;
        int widthMargin = (int)pixelsPerResidue;
        int heightMargin = metrics.residueHeight;
        final List<Rectangle> paintableRectangles = new ArrayList<Rectangle>();
        for(Rectangle rectangle : clipRectangles) {
            rectangle = new Rectangle((int)rectangle.getMinX() - widthMargin, (int)rectangle.getMinY() - heightMargin, (int)rectangle.getWidth() + 2*widthMargin, (int)rectangle.getHeight() + 2*heightMargin);
            paintableRectangles.add(rectangle);
        }

        int residuesScanned = 0;
        int residuesDrawn = 0;
        int runBreaks = 0;
        final boolean invertHighlight = (Boolean)viewer.controls.highlightOptions.enabled.getValue() && (Boolean)viewer.controls.highlightOptions.inverted.getValue();
        final Point2D.Double buffer = new Point2D.Double();

        IntList columnsToAddMarkersAt = new IntList(10);
        final int ceilResidueWidth = (int)Math.ceil(viewer.layout.residueWidth);
        final int residueBoxHeight = residueHeight;

        final boolean deleteHighlightChecked = viewer.annotations.getAnnotationByType("trimmed").enabled;
        boolean reducedDetail = viewer.zoom.zoomLevel < 1 && !colors.getCurrentScheme().keepsFullDetail();

        for (int rowSegmentsNumber = 0; rowSegmentsNumber < rowSegmentsToPaint.size(); rowSegmentsNumber++) {
            SequenceViewerCanvasPainter.SequenceRowSegments rowSegments = rowSegmentsToPaint.get(rowSegmentsNumber);
            int sequenceIndex = rowSegments.sequenceIndex;
            if (sequenceIndex < 0 || !viewer.layout.useCachedLayout()) {

                if (!reverseStrand && translationFrame == null && !viewer.controls.displayOptions.showResidues()) {
                    continue;
                }
                if (translationFrame != null && !viewer.layout.isRowVisible(sequenceIndex)) {
                    continue;
                }
                final int sequenceLength = viewer.residues.getLength(sequenceIndex);

                if(viewer.layout.isRowWrapped(sequenceIndex)) {
                    viewer.rowPainter.paintRow(sequenceIndex, g2, true);
                }

                for (SequenceViewerCanvasPainter.VisibleRange range : rowSegments.ranges) {
                    int start = range.start, end = Math.min(range.end, sequenceLength-1);
                    final CharSequence residues = viewer.residues.getSequenceChars(sequenceIndex, true);
                    boolean renderSelection = parameters.renderSelection && selectionManager.hasSelectionInSequence(sequenceIndex) && !reverseStrand && translationFrame == null;
                    if(sequenceIndex == -1 && !viewer.consensus.isEnabled()) {
                        continue;
                    }
                    ColorRun run = null;
                    boolean checkedGap = false;
                    for (int residueNumber = start; residueNumber <= end; residueNumber++) {
                        boolean isVolumeResidue = sequenceIndex < 0 ? false : viewer.getDisplayMaxLength() > 0 && viewer.residues.getStateAt(sequenceIndex, residueNumber, (SimpleListener) null) == MaybeBoolean.True ;
                        if(isVolumeResidue) {
                            runBreaks = flushRun(run, g2, residueHeight, runBreaks);
                            run = null;
                            checkedGap = false;
                            continue;
                        }

                        if(viewer.columnMap.isSpacer(residueNumber)) {
                            if(translationFrame == null) {
                                if (sequenceIndex < 0 || !viewer.residues.isGapAt(sequenceIndex, residueNumber))
                                    columnsToAddMarkersAt.add(residueNumber);
                            }

                            continue;
                        }

                        if(run == null) {
                            run = new ColorRun();
                        }


                        Point2D position;
                        if(checkedGap) {
                            buffer.x = buffer.x + metrics.residueStep;
                            position = buffer;
                        }

                        else {
                            position = locations.getPositionForFrame(sequenceIndex, residueNumber, columnType, translationFrame, buffer);
                            checkedGap = !viewer.layout.isWrapped() && !viewer.refreshed;
                        }

                        {
                            residuesScanned++;
                            if(!isInBounds(paintableRectangles, position)) continue;
                            residuesDrawn++;

                            char c = Character.toUpperCase(residues.charAt(residueNumber));
                            boolean complemented = reverseStrand && !viewer.colors.colorsByForwardStrand();
                            if(complemented) c = viewer.residues.getComplement(sequenceIndex, c);
                            char foregroundLookupCharacter = c;
                            boolean isZeroOffsetFrame = true;
                            if(translationFrame != null) {
                                c = viewer.baseTranslation.getTranslationChar(sequenceIndex, residueNumber, translationFrame, layout.visibleSequences, true, false);
                                foregroundLookupCharacter = viewer.baseTranslation.getTranslationChar(sequenceIndex, residueNumber, translationFrame, layout.visibleSequences, true, true);
                                if(c == '\0' || c == '\u0002') {
                                    c = '\0';
                                }
                            }
                            int width = 1;

                            if(viewer.editing.canEdit() && viewer.residues.getStateAt(sequenceIndex, residueNumber, layout.visibleSequences) == MaybeBoolean.True) continue;
                            
                            int fadingLevel = getFadingLevel(sequenceIndex, residueNumber, complemented, translationFrame, foregroundLookupCharacter);
                            if(fadingLevel > 0 && foregroundLookupCharacter > 0) {
                                foregroundLookupCharacter = '.';
                            } 

                            int deletionLevel = viewer.annotations.getDeletionLevel(sequenceIndex, residueNumber, true);
                            if(deletionLevel > 0) {
                                if(showText || deletionLevel > 3) continue;
                                c = '-';
                            }

                            final double centerX = position.getX(), centerY = position.getY();
                            final boolean complementary = reverseStrand || translationFrame != null;
                            boolean isSelected = renderSelection && viewer.selectionManager.isResidueSelected(sequenceIndex, residueNumber) && !complementary;
                            if (foregroundLookupCharacter == 0) fadingLevel = 0;
                            Color backgroundColor = showText ? colors.getBackgroundColor(sequenceIndex, residueNumber, foregroundLookupCharacter, fadingLevel > 0) : colors.getZoomedOutColor(sequenceIndex, residueNumber, foregroundLookupCharacter, fadingLevel > 0);
                            if (foregroundLookupCharacter == 0) backgroundColor = null;

                            if(fadingLevel > 1 && backgroundColor != null) {
                                backgroundColor = LIGHT_FADING_COLOR;
                            }

                            if(isSelected) {
                                if(showText) {
                                    backgroundColor = null;
                                } else {
                                    backgroundColor = SequenceColors.getBackgroundColor(viewer, parameters, showText, fadingLevel > 0);
                                }
                            }

                            Color foregroundColor = null;
                            final Color color = !complementary ? layout.sequenceColors.getColorAt(sequenceIndex, residueNumber, parameters) : layout.sequenceColors.getColorAt(sequenceIndex, residueNumber, parameters.renderSelection, parameters.backgroundMode);

                            if(!showText && c == '-') {
                                foregroundColor = colors.getZoomedOutColor(sequenceIndex, residueNumber, '-', fadingLevel > 0);
                                backgroundColor = color;
                                if(viewer.controls.visualOptions.colorOption.getBooleanValue()) foregroundColor = Color.BLACK;
                            }

                            if(isSelected) {
                                if(foregroundColor != null) foregroundColor = SequenceColors.getBackgroundColor(viewer, parameters, showText, fadingLevel > 0);
                            }

                            boolean didDrawGrid = false;
                            if(viewer.refreshed) {
                                int gridinterval = (Integer)viewer.controls.gridOptions.gridInterval.getValue();
                                if(residueNumber % gridinterval == 0) {
                                    didDrawGrid = true;
                                }
                            }

                            //start a new run when the grid, the colors, the row or the line thickness change
                            if(run.open && (didDrawGrid || !GeneralUtilities.safeEquals(run.lineColor, foregroundColor) || !GeneralUtilities.safeEquals(run.fillColor, backgroundColor) || run.centerY != centerY || run.lineThickness != width)) {
                                runBreaks++;
                                if(run.previous != null) {
                                    finishRun(g2, run.previous, run, residueHeight);
                                }
                                ColorRun oldRun = run;
                                run = new ColorRun();
                                run.previous = oldRun;
                                run.open = false;
                            } 
                            if(!run.open) {
                                run.open = true;
                                run.fillColor = backgroundColor;
                                run.lineColor = foregroundColor;
                                run.centerY = centerY;
                                run.startX = (int)(doBufferedLayer ? Math.ceil(centerX-pixelsPerResidue/2) : Math.round(centerX-pixelsPerResidue/2));
                                run.lineThickness = width;
                                run.terminal = c == '-';
                                run.gapBefore = c == '-';
                                run.runStart = run.previous != null && run.previous.gapBefore == run.gapBefore && run.previous.centerY == run.centerY && (run.previous.fillColor != null) == (run.fillColor != null) ? run.previous.runStart : run;
                            }
                            run.endX = Math.max((int)Math.round(centerX+pixelsPerResidue/2), run.startX);

                            //Round up by default.  If we are transitioning to the next pixel exactly then continue to paint until then
                            if((int)(doBufferedLayer ? Math.ceil(centerX+pixelsPerResidue/2) : Math.round(centerX+pixelsPerResidue/2)) == run.endX) {
                                run.endX--;
                            }

                            if(shouldStopPainting(parameters, rowSegmentsNumber, rowSegmentsToPaint.size(), false, residueNumber, start, end))
                                return;
                        }
                    }

                    runBreaks = flushRun(run, g2, residueHeight, runBreaks);

                    if(showText) {
                    for (int residueNumber = start; residueNumber <= end; residueNumber++) {
                            if(!viewer.columnMap.isSpacer(residueNumber)) {

                            final Point2D position = locations.getPositionForFrame(sequenceIndex, residueNumber, columnType, translationFrame, buffer);
                            if(!isInBounds(paintableRectangles, position)) continue;

                            {
                                char c = Character.toUpperCase(residues.charAt(residueNumber));

                                char foregroundLookupCharacter = c;
                                char backgroundLookupCharacter;


                                if(reverseStrand){
                                    c = viewer.residues.getComplement(sequenceIndex, c);
                                    backgroundLookupCharacter = c;
                                    if(!viewer.colors.colorsByForwardStrand()) {
                                        foregroundLookupCharacter = c;
                                    }
                                } else {
                                    backgroundLookupCharacter = c;
                                }

                                int width = Integer.MAX_VALUE;
                                boolean bundledFonts = useBundledFonts;

                                if(translationFrame != null) {
                                    c = viewer.baseTranslation.getTranslationChar(sequenceIndex, residueNumber, translationFrame, layout.visibleSequences, true, false);
                                    final int translationState = viewer.baseTranslation.getTranslationState(sequenceIndex, residueNumber, translationFrame, layout.visibleSequences);
                                    if(translationState != 1) {
                                        bundledFonts = false;
                                    }
                                    foregroundLookupCharacter  = viewer.baseTranslation.getTranslationChar(sequenceIndex, residueNumber, translationFrame, layout.visibleSequences, true, true);

                                    backgroundLookupCharacter = foregroundLookupCharacter;
                                }

                                if(c == '\0' || c == '\u0002') continue;
                                if(viewer.editing.canEdit() && viewer.residues.getStateAt(sequenceIndex, residueNumber, layout.visibleSequences) == MaybeBoolean.True) continue;
                                    final double centerX = position.getX(), centerY = position.getY();
                                    final boolean complementary = reverseStrand || translationFrame != null;
                                    boolean isSelected = renderSelection && viewer.selectionManager.isResidueSelected(sequenceIndex, residueNumber) && !complementary;

                                    Color foregroundColor;
                                    Color backgroundColor;

                                    char colorLookupCharacter = foregroundLookupCharacter;

                                    int fadingLevel = getFadingLevel(sequenceIndex, residueNumber, reverseStrand, translationFrame, backgroundLookupCharacter);
                                    if(fadingLevel > 0 ){
                                        colorLookupCharacter = '.';
                                    }

                                    if(isSelected) {
                                        foregroundColor = SequenceColors.getBackgroundColor(viewer, parameters, showText, fadingLevel > 0);
                                        backgroundColor = null;
                                    } else {
                                        foregroundColor = colors.getForegroundColor(sequenceIndex, residueNumber, foregroundLookupCharacter, fadingLevel > 0);
                                        if(foregroundColor == null) {
                                            if(fadingLevel > 0 && !invertHighlight) {
                                                if(colors.getBackgroundColor(sequenceIndex, residueNumber, foregroundLookupCharacter, false) != null) {
                                                    if(fadingLevel == 1) {
                                                         foregroundColor = GREY_102;
                                                    } else {
                                                        foregroundColor = getFadingColor(fadingLevel-1);
                                                    }
                                                } else {
                                                    foregroundColor = getFadingColor(fadingLevel);
                                                }
                                            } else {
                                                foregroundColor = Color.BLACK;
                                            }
                                        }
                                        backgroundColor = colors.getBackgroundColor(sequenceIndex, residueNumber, colorLookupCharacter, fadingLevel > 0);
                                        if(fadingLevel > 1 && backgroundColor != null) {
                                            backgroundColor = LIGHT_FADING_COLOR;
                                        }
                                    }

                                    boolean underline = !deleteHighlightChecked && viewer.annotations.isMarked(sequenceIndex, residueNumber);

                                    int deletionLevel = viewer.annotations.getDeletionLevel(sequenceIndex, residueNumber, true);
                                    if(deletionLevel > 0) {
                                        c = '-';
                                        underline = false;
                                        if(deletionLevel > 3) continue;
                                        fadingLevel = Math.min(deletionLevel-1, 2);
                                        if(fadingLevel == 0) {
                                            foregroundColor = GREY_100;
                                        } else if (fadingLevel == 1) {
                                            foregroundColor = GREY_192_ALT;
                                        } else if (fadingLevel == 2) {
                                            foregroundColor = GREY_232;
                                        }
                                        backgroundColor = null;
                                        if(viewer.annotations.deletionLayer.isVisible() && viewer.selectionManager.getHoverSequence() == sequenceIndex && Math.abs(viewer.selectionManager.getHoverResidue() - residueNumber) <= 2) {
                                            foregroundColor = Color.BLUE;
                                        }
                                    }

                                    if(fadingLevel > 0 && !viewer.colors.isSchemeReadOnly()) {
                                        foregroundColor = getFadingColor(fadingLevel);
                                        backgroundColor = null;
                                    }

                                    if(backgroundColor == null) {
                                        backgroundColor = !complementary ? layout.sequenceColors.getColorAt(sequenceIndex, residueNumber, parameters) : layout.sequenceColors.getColorAt(sequenceIndex, residueNumber, parameters.renderSelection, parameters.backgroundMode);
                                    }

                                    if(backgroundColor.equals(foregroundColor)) {
                                        String errorTip = "selected="+isSelected+" residue =" + c + " background ="+backgroundColor + " foreground ="+foregroundColor;
                                        errorTip += " fadingLevel=" + fadingLevel;
                                        errorTip += " colorLookupCharacter=" + foregroundLookupCharacter;
                                        errorTip += " backgroundLookupCharacter=" + colorLookupCharacter;
                                        errorTip += " scheme=" + colors.getSchemeLabel();
                                        errorTip += " reverse=" + reverseStrand+" translationFrame="+translationFrame;
                                        errorTip += " fglookup="+colorLookupCharacter+" real fg="+colors.getForegroundColor(sequenceIndex, residueNumber, foregroundLookupCharacter, fadingLevel > 0);
                                        errorTip += " real bg="+colors.getBackgroundColor(sequenceIndex, residueNumber, colorLookupCharacter, fadingLevel > 0);
                                        throw new RuntimeException(errorTip);
                                    }
                                    boolean faded = fadingLevel > 0 && c != '-' && invertHighlight;

                                    boolean trim = false, delete = false;
                                    if (trimChecked && translationFrame == null && viewer.annotations.hasBoundary(sequenceIndex, residueNumber, true)) {
                                        if (viewer.annotations.hasBoundary(sequenceIndex, residueNumber, false)) {
                                            trim = true;
                                        }
                                        else {
                                            delete = true;
                                        }
                                    }
                                    if(shouldStopPainting(parameters, rowSegmentsNumber, rowSegmentsToPaint.size(), true, residueNumber, start, end)) return;
                                    double xCoord = centerX;
                                    int startX = (int)Math.ceil(centerX-pixelsPerResidue/2);
                                    int endX = (int)Math.round(centerX+pixelsPerResidue/2);
                                    //Round up by default.  If we are transitioning to the next pixel exactly then continue to paint until then
                                    
                                    if((int)(Math.ceil(centerX+pixelsPerResidue/2)) == endX) {
                                        endX--;
                                    }

                                    if(reducedDetail) {
                                        //round to the pixel with best coverage
                                        xCoord = ((double)startX + (double)endX) / 2 + .5;
                                    }
                                    
                                    drawResidue(g2, doBufferedLayer, image, trim ? outlinedFont : font, xCoord, centerY, backgroundColor, foregroundColor, faded ? '.' : c, width, translationFrame != null, ceilResidueWidth, residueBoxHeight, parameters.scale, startX, endX, bundledFonts);
                                    if (delete) {
                                        drawDeletionMarker(g2, (int)(centerX - viewer.layout.residueWidth / 2), (int)centerY, sequenceIndex, residueNumber);
                                        if (residueNumber == viewer.residues.getSequenceLength(sequenceIndex) - 1) {
                                            drawDeletionMarker(g2, (int)(centerX + viewer.layout.residueWidth / 2), (int)centerY, sequenceIndex, residueNumber + 1);
                                        }
                                    }
                                    if (underline) {
                                        int x1 = (int)centerX;
                                        int x2 = (int)centerX;
                                        int y1 = (int)(centerY+0.5);
                                        int y2 = (int)(centerY+0.5);

                                        g2.setColor(foregroundColor);

                                        int offset = 1 + (int)(viewer.layout.residueWidth / 2);
                                        g2.drawLine(x1 - offset, y1, x2 + offset -1, y2);

                                    }
                            }
                        }
                        }
                    }

                    drawSegmentMarkers(g2, columnType, buffer, columnsToAddMarkersAt, sequenceIndex, showText);
                }

            }


        }
    }

    private boolean shouldStopPainting(SequenceViewerPainter.PaintParameters parameters, int rowSegmentsNumber, int segmentsSize, boolean outlineCharacters, int i, int start, int end) {
        if(parameters.interruptible) {
            if(viewer.clipboard.isCancelled()) {
            return true;
            }

            if(viewer.clipboard.hasLimit()) {
                double percentDone = ((double)i - (double)start)/((double)end-start+1);
                double renderFraction = outlineCharacters ? (0.5 + percentDone/2) : (percentDone/2);

                double drawingFraction = (rowSegmentsNumber/(double)segmentsSize + (renderFraction/segmentsSize))/2;
                if(viewer.clipboard.isOutsideLimit(drawingFraction)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void drawDeletionMarker(SequenceViewerGeneiousGraphicsImplementation g2, int x, int y, int sequenceIndex, int residueNumber) {


        for(SequenceAnnotationWrapper annotation : viewer.annotations.getAnnotationsForSequence(sequenceIndex, false, false)) {
            if(!("Editing History Deletion".equals(annotation.getType()) && annotation.getNumberOfIntervals() != 0)) continue;
            int localCoordinates = annotation.getInterval(0).getMinimumIndex() -1;
            if(localCoordinates != residueNumber) continue;



            int strokeWidth = getStrokeWidth();

            drawCross(g2, Color.BLACK, x, y, strokeWidth);
            drawCross(g2, Color.RED, x-1, y, strokeWidth);

            return;

        }
    }

    private void drawSegmentMarkers(SequenceViewerGeneiousGraphicsImplementation g2,  SequenceViewerLocations.CanvasPosition columnType, Point2D.Double buffer, IntList columnsToAddMarkersAt, int rowIndex, boolean renderText) {
        if(columnsToAddMarkersAt.size <=0) {
            return;
        }

        int previousNodeIndex = -1;
        for(int i = 0; i<columnsToAddMarkersAt.size; i++) {
            int residueNumber = columnsToAddMarkersAt.values[i];
            final Point2D position = locations.getPositionAt(rowIndex, residueNumber, columnType, buffer);
            int centerX = (int)position.getX();
            int centerY = (int)position.getY();

            Color sequenceColor = Color.BLACK;
            Color startContextColor = Color.RED;
            

            if(rowIndex == -1) {
                g2.setColor(Color.GRAY);
                if(viewer.zoom.zoomLevel >= 1)  {
                    g2.drawLine(centerX - 1, centerY, centerX + 1, centerY);
                    g2.drawLine(centerX, centerY - 1, centerX, centerY + 1);
                } else if (viewer.layout.isRulerVisible())  {
                    g2.drawLine(centerX, centerY, centerX, centerY);
                }
            } else {

                int nodeIndex = viewer.columnMap.getMappedIndex(residueNumber);
                boolean duplicatedNode = nodeIndex == previousNodeIndex;
                previousNodeIndex = nodeIndex;

                int strokeWidth = getStrokeWidth();
                boolean animating = false;
                boolean skipForGridColor = false;
                if(viewer.annotationTimer.isAnimating(residueNumber)) {
                    animating = true;
                    skipForGridColor = viewer.controls.gridOptions.isGridEnabled();
                }

                if(viewer.annotations.isMarked(rowIndex, residueNumber) || animating) {
                    if(!renderText) continue;
                    sequenceColor = animating  || viewer.layout.isSpacing() ? getFadingColor(2) : Color.GRAY;
                    startContextColor = sequenceColor;
                }

                //Snap to the pixel grid
                int startX = (int)Math.floor(position.getX() + 0.99);


                if(duplicatedNode && viewer.layout.isRulerVisible() && !skipForGridColor) {
                    drawCross(g2, sequenceColor, startX-1, centerY, strokeWidth);
                    drawCross(g2, startContextColor, startX-2, centerY, strokeWidth);
                    startX++;
                }
                drawCross(g2, sequenceColor, startX, centerY, strokeWidth);
                drawCross(g2, startContextColor, startX-1, centerY, strokeWidth);

            }
        }

        columnsToAddMarkersAt.clear();
    }

    private int getStrokeWidth() {
        if(!viewer.layout.isRulerVisible()) return 1;
        if(viewer.zoom.zoomLevel >= 1) return 3;
        return 2;
    }

    private static void drawCross(SequenceViewerGeneiousGraphicsImplementation g2, Color color, int x, int y, int strokeWidth) {
        final int leftX = x-strokeWidth/2;
        final int rightX = leftX+strokeWidth;
        g2.setColor(color);
        g2.drawLine(rightX, y-strokeWidth*2, leftX, y-strokeWidth);
        g2.drawLine(leftX, y-strokeWidth, rightX, y);
        g2.drawLine(rightX, y, leftX, y+strokeWidth);
        g2.drawLine(leftX, y+strokeWidth, rightX, y+strokeWidth*2);
    }

    private int flushRun(ColorRun run, SequenceViewerGeneiousGraphicsImplementation g2, int residueHeight, int residuesDrawn) {
        //paint last run
        if (run != null) {
            if(run.previous != null) {
                finishRun(g2, run.previous, run, residueHeight);
            }
            if(run.open) {
                residuesDrawn++;
                finishRun(g2, run, null, residueHeight);

                run.open = false;
                paintRun(g2, run, residueHeight, shouldFlush(run, null));
            }
        }
        return residuesDrawn;
    }

    public int getFadingLevel(int sequenceIndex, int residueNumber, boolean complemented, SequenceViewerTranslationFrame translationFrame, char backgroundLookupCharacter) {
        if(viewer.annotationTimer.isAnimating(residueNumber)) {
            return 2;
        }


        if(!viewer.colors.isSchemeReadOnly()) return 0;
        int caretRow = isCaretRow(sequenceIndex) ? 2 : 1;

        if(viewer.annotations.isMarked(sequenceIndex, residueNumber)) return caretRow;
        final boolean forwardMarker = viewer.annotations.hasMarker(sequenceIndex, residueNumber, true);
        final boolean reverseMarker = viewer.annotations.hasMarker(sequenceIndex, residueNumber, false);

        if(viewer.layout.hasSpacers()) {
            if(complemented && forwardMarker || !complemented && reverseMarker) {
                return 1;
            }
        } else {
            if(forwardMarker || reverseMarker) {
                return 1;
            }
        }


        if(isMismatch(sequenceIndex, residueNumber, complemented, translationFrame, backgroundLookupCharacter)) return 1;
        return 0;
    }

    private static final Color GREY_192 = new Color(192, 192, 192);
    private static final Color GREY_222 = new Color(222, 222, 222);
	private static final Color GREY_102 = new Color(102, 102, 102);
    public static final Color FADING_COLOR = GREY_222;
    public static final Color LIGHT_FADING_COLOR = new Color(242, 242, 242);
    private static final Color GREY_100 = new Color(100,100,100);
    private static final Color GREY_192_ALT = new Color(192, 192, 192);
    private static final Color GREY_232 = new Color(232,232,232);

    public static Color getFadingColor(int level) {
        if(level <= 0) {
            throw new IllegalArgumentException("Should only call getFadingColor on fadingLevel>=1");
        }
        return FADING_COLOR;
    }

    public int getCaretRow() {
        return !viewer.controls.highlightOptions.isHighlightEnabled() ? -1 : viewer.referenceSequence.getIndex();
    }

    public boolean isCaretRow(int sequenceIndex) {
        int caretRow = getCaretRow();
        if(sequenceIndex == caretRow) return false;
        if(caretRow == -1 && !viewer.consensus.isEnabled()) return false;
        if(!viewer.layout.isSpacing()) return false;

        return true;
    }

    boolean isMismatch(int sequenceIndex, int residueNumber, boolean reversed, SequenceViewerTranslationFrame translationFrame, char residue) {

        if(!isCaretRow(sequenceIndex)) return false;
        int caretRow = getCaretRow();
        int caretResidueNumber = residueNumber;
        if(viewer.getDisplayMaxLength() > 0){
            if(caretResidueNumber >= viewer.getDisplayMaxLength()) {
                caretResidueNumber -= viewer.getDisplayMaxLength();
            }
        }

        char caretResidue = viewer.residues.getResidueAt(caretRow, caretResidueNumber);
        if(reversed) caretResidue = viewer.residues.getComplement(caretRow, caretResidue);
        if(translationFrame != null) {
            if(viewer.baseTranslation.getTranslationState(sequenceIndex, residueNumber, translationFrame, layout.visibleSequences) != viewer.baseTranslation.getTranslationState(caretRow, caretResidueNumber, translationFrame, layout.visibleSequences)) {
                caretResidue = '#';
            } else {
                caretResidue = viewer.baseTranslation.getTranslationChar(caretRow, caretResidueNumber, translationFrame, layout.visibleSequences, false, false);
            }
        }

        if (isHighlighted(caretResidue, residue, viewer.isNucleotide() && translationFrame == null) || viewer.residues.getStateAt(sequenceIndex, residueNumber, layout.visibleSequences) == MaybeBoolean.True){
            return false;
        }
        return true;
    }

    public boolean isHighlighted(char caretResidue, char toBeHighlighted, boolean nucleotides) {
        return matchesHighlight(caretResidue, toBeHighlighted, nucleotides, (HighlightWhat)viewer.controls.highlightOptions.highlightWhat.getValue());
    }

    static boolean matchesHighlight(char caretResidue, char toBeHighlighted, boolean nucleotides, HighlightWhat highlightWhat) {
        if(nucleotides) {
            if (caretResidue == 'U') caretResidue = 'T';
            if (toBeHighlighted == 'U') toBeHighlighted = 'T';
        }

        if (highlightWhat == HighlightWhat.IDENTITIES){
            return caretResidue == toBeHighlighted;
        } else if (highlightWhat == HighlightWhat.DISAGREEMENTS){
            return caretResidue != toBeHighlighted;
        } else if (highlightWhat == HighlightWhat.DISAGREEMENTS_EXCLUDING_AMBIGUITIES){
            if (caretResidue == toBeHighlighted) return false;
            Object caretResidueState = nucleotides ? Nucleotides.getState(toBeHighlighted) : AminoAcids.getState(toBeHighlighted);
            Object toBeHighlightedState = nucleotides ? Nucleotides.getState(caretResidue) : AminoAcids.getState(caretResidue);
            if(caretResidueState == null || toBeHighlightedState == null) {
                return true;
            }

            if(((jebl.evolution.sequences.State)caretResidueState).isGap() || ((jebl.evolution.sequences.State)toBeHighlightedState).isGap()) return true;

            for(jebl.evolution.sequences.State canonicalien : ((jebl.evolution.sequences.State)caretResidueState).getCanonicalStates()) {
                if(((jebl.evolution.sequences.State)toBeHighlightedState).getCanonicalStates().contains(canonicalien)) return false;
            }

            return true;
        } else if (highlightWhat == HighlightWhat.GAPS){
            return toBeHighlighted == '-';
        } else if (highlightWhat == HighlightWhat.AMBIGUITIES){
            Object residueState = nucleotides ? Nucleotides.getState(toBeHighlighted) : AminoAcids.getState(toBeHighlighted);
            return residueState == null || ((jebl.evolution.sequences.State)residueState).isAmbiguous() && !((jebl.evolution.sequences.State)residueState).isGap();
        } else if (highlightWhat == HighlightWhat.TRANSITIONS){
            return nucleotides && Nucleotides.isPossibleTransition(caretResidue, toBeHighlighted);
        } else if (highlightWhat == HighlightWhat.TRANSVERSIONS){
            return nucleotides && Nucleotides.isPossibleTransversion(caretResidue, toBeHighlighted);
        } else {
            throw new IllegalStateException("Unknown highlight preferences: " + highlightWhat);
        }        
    }

    private boolean isInBounds(List<Rectangle> paintableRectangles, Point2D position) {
        for (int i = 0; i < paintableRectangles.size(); i++) {
            if (paintableRectangles.get(i).contains(position)) {
                return true;
            }
        }
        return false;
    }

    static final class ColorRun {
        ColorRun previous;

        boolean open = false;
        Color fillColor;
        int startX;
        double centerY;
        Color lineColor;
        int endX;
        boolean gapBefore;

        ColorRun runStart;
        int lineThickness;
        public boolean terminal;

        public int getWidth() {
            return endX - startX + 1;
        }

        public boolean isLongEnough() {
            return getWidth() >= 5;
        }
    }

    /**
     * Adjusts the ends of the finished run against its neighbours and paints the run before it.
     */
    private void finishRun(final GeneiousGraphics2D g2, ColorRun run, final ColorRun nextRun, final int residueHeight) {
        adjustRunEnds(run.previous, run, nextRun);

        if(run.previous != null) {
            paintRun(g2, run.previous, residueHeight, shouldFlush(run.previous, run));
            run.previous.previous = null;
        }
    }

    private boolean shouldFlush(ColorRun run, ColorRun nextRun) {
        if(viewer.layout.isRulerVisible()) return false;
        if(!viewer.controls.visualOptions.colorOption.getBooleanValue()) return false;
        if(run.gapBefore) return false;
        if(run.fillColor == null) return false;
        if(nextRun == null) return true;
        if(nextRun.fillColor == null) return true;

        if(nextRun.centerY != run.centerY) return true;
        if(nextRun.gapBefore != run.gapBefore) return true;
        return false;
    }

    private static void adjustRunEnds(ColorRun run, ColorRun middleRun, ColorRun nextRun) {
        if(run == null || nextRun == null || !middleRun.terminal) return;


        if(middleRun.getWidth() == 1) {
            if(run.isLongEnough()) {
                //if surrounded by long runs make the gap 2
                run.endX--;
                middleRun.startX--;
            }
            if(nextRun.isLongEnough()) {
                //if surrounded by long runs make the gap 2
                middleRun.endX++;
                nextRun.startX++;
            }
        } else if(middleRun.getWidth() == 2) {
            if(run.isLongEnough()) {
                run.endX--;
                middleRun.startX--;
            } else if(nextRun.isLongEnough()) {
                //if surrounded by long runs make the gap 2
                middleRun.endX++;
                nextRun.startX++;
            }
        }
    }

    private static void paintRun(final GeneiousGraphics2D g2, final ColorRun run, final int runHeight, boolean didDrawOutline) {
        run.previous = null;

        if(run.fillColor != null || run.lineColor != null) {
            final int x = run.startX;
            final int width = run.getWidth();
            final int y = (int)run.centerY - runHeight/2;

            if(run.fillColor != null) {
                g2.setColor(run.fillColor);
                g2.fillRect(x, y, width, runHeight);
            }

            if(run.lineColor != null) {
                g2.setColor(run.lineColor);
                if(run.lineThickness > 1) {
                    g2.fillRect(x, y+runHeight/2-run.lineThickness/2, width, run.lineThickness);
                } else {
                    g2.fillRect(x, y+runHeight/2, width, 1);
                }
            }
        }

        if(didDrawOutline) {
            final int x = run.runStart.startX;
            final int width = run.endX - x;
            final int y = (int)run.centerY-runHeight/2;

            g2.setColor(Color.BLACK);
            drawRectOutline(g2, x, y-1, width, runHeight+1);
        }
    }

    public static void drawRectOutline(GeneiousGraphics2D g2, int x, int y, int width, int height) {
        g2.fillRect(x, y, width+1, 1);
        g2.fillRect(x, y+height, width+1, 1);
        g2.fillRect(x, y, 1, height);
        g2.fillRect(x+width, y, 1, height);
    }

    private String lookupCharacters = null;

    private GlyphCache plainGlyphCache;

    private GlyphCache boldGlyphCache;
    private GlyphCache outlinedGlyphCache;

    private String buildLookupCharacters() {
        if(lookupCharacters != null) return lookupCharacters;
        List<jebl.evolution.sequences.State> states = new ArrayList<jebl.evolution.sequences.State>();
        if(viewer.isNucleotideOff())  {
            states.addAll(AminoAcids.getStates());
        } else {
            states.addAll(Nucleotides.getStates());
            states.addAll(AminoAcids.getStates());
        }

        StringBuilder builder = new StringBuilder();
        for(jebl.evolution.sequences.State state : states) {
            builder.append(state.getCode());
            builder.append(state.getCode().toLowerCase());
        }
        builder.append("-");
        builder.append("U");
        builder.append(".");
        if(!viewer.isNucleotideOff()) {
            builder.append("/");
        }

        lookupCharacters = builder.toString();
        return lookupCharacters;
    }

    private void drawResidue(SequenceViewerGeneiousGraphicsImplementation g2, boolean doBufferedLayer, BufferedImage image, Font font, double x, double y, Color background, Color foreground, char character, int width, boolean outlined, int ceilResidueWidth, int residueBoxHeight, double scale, int startX, int endX, boolean onHiResCanvas) {
        boolean antialias = true;
      
        GlyphCache cache;
        if(outlined) {
            if(font.isBold()) {
                throw new UnsupportedOperationException();
            }
            if(outlinedGlyphCache == null || !outlinedGlyphCache.matches(ceilResidueWidth, residueBoxHeight, font, antialias, scale)) {
                outlinedGlyphCache = new GlyphCache(font, antialias, buildLookupCharacters(), width, true, ceilResidueWidth, residueBoxHeight, scale);
            }
            cache = outlinedGlyphCache;
        } else if(font.isBold()) {
            if(boldGlyphCache == null || !boldGlyphCache.matches(ceilResidueWidth, residueBoxHeight, font, antialias, scale)) {
                boldGlyphCache = new GlyphCache(font, antialias, buildLookupCharacters(), width, false, ceilResidueWidth, residueBoxHeight, scale);
            }
            cache = boldGlyphCache;
        } else {
            if(plainGlyphCache == null || !plainGlyphCache.matches(ceilResidueWidth, residueBoxHeight, font, antialias, scale)) {
                plainGlyphCache = new GlyphCache(font, antialias, buildLookupCharacters(), width, false, ceilResidueWidth, residueBoxHeight, scale);
            }
            cache = plainGlyphCache;
        }

        Graphics2D realG2 = g2.getGraphicsForDrawing();
        if (realG2 != null && doBufferedLayer && !onHiResCanvas) {
            final int residueRealWidth = endX - startX + 1;
            //the residue box is one pixel narrower than the cached glyph box
            final boolean invert = residueRealWidth == ceilResidueWidth-1;

            BufferedImage residueImage = cache.getGlyphImage(character, foreground, background, scale, invert);

            int offsetX;
            if (residueRealWidth ==ceilResidueWidth) {
                offsetX = startX + cache.getGlyphMetric(character, false);
            } else if (invert) {
                offsetX = startX + cache.getGlyphMetric(character, true);
            } else {
                throw new IllegalStateException("width=" + residueRealWidth+ " residueBoxWidth=" + ceilResidueWidth);
            }

            int offsetY = (int)Math.round(y - cache.getGlyphTop(character));

            if(image != null) {
                WritableRaster imageData = image.getRaster();
                Raster glyphData = residueImage.getRaster();
                imageData.setRect(offsetX, offsetY, glyphData);
            } else {
                AffineTransform originalTransform = realG2.getTransform();

                realG2.translate(offsetX, offsetY);
				if(scale != 1) {
					realG2.scale(1/scale, 1/scale);
				}


                realG2.drawImage(residueImage, 0, 0, viewer.canvas);

                realG2.setTransform(originalTransform);


            }
        } else {
            String text= character+"";

            if(character != '-' && onHiResCanvas && character != '*' && character != '/') {
                AminoAcidState state = AminoAcids.getState(character);
                if(state != null) {
                    text = state.getThreeLetterName();
                } else {
                    reportInvalidAminoAcid( character);
                }
            }
            g2.setFont(font);
            g2.setColor(foreground);
            double glyphY = y + cache.getGlyphBottom(character);
            if(SequenceViewerSizeAndFontOptions.usesBundledFonts() && g2.getGraphicsIfFlat() != null) {
                ResidueImageCache.drawGlyphs(g2.getRealGraphics(), x, glyphY, text);
            } else {
                AffineTransform translation = new AffineTransform();
                translation.translate(0, cache.getGlyphBottom(character));
                
                for(Shape glyph : ResidueImageCache.createGlyphShapes(g2.getRealGraphics().getFontRenderContext(), g2.getRealGraphics().getFont(), text)) {
                    g2.drawShape(x, y, glyph, true);
                }
            }
        }

	}

    private static AtomicBoolean reportedInvalidResidue = new AtomicBoolean();

    private void reportInvalidAminoAcid(char character) {
        if(reportedInvalidResidue.getAndSet(true)) {
            return; //only report once
        }
        
        final String errorString =  "Found invalid amino acid '"+character+"' for " + viewer.getDocumentArrayLength();
        DebugLog.error(errorString);
        if(!DeveloperMode.isEnabled() && BuildType.isRelease()) {
            return;
        }
        
        new Thread(){
            @Override
            public void run() {
                throw new IllegalStateException(errorString);
            }
        }.start();
    }

}
