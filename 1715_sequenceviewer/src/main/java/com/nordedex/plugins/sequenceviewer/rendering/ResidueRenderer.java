package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.ReleaseInfo;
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
import com.nordedex.plugins.sequenceviewer.selection.SelectionFilter;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.IntList2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

public final class ResidueRenderer {

    private CanvasLayout charMetrics;
    private SequenceViewerManager viewerModel;

    private SequenceViewerLocations locations;

    private SequenceViewerCanvasPainter renderContext;

    public ResidueRenderer(SequenceViewerManager viewerModel, CanvasLayout charMetrics, SequenceViewerLocations locations, SequenceViewerCanvasPainter context) {
        this.charMetrics = charMetrics;
        this.viewerModel = viewerModel;
        this.locations = locations;
        this.renderContext = context;
    }

    public void paintResidues(final SequenceViewerGeneiousGraphicsImplementation graphicsImpl, SequenceViewerPainter.PaintParameters params, BufferedImage cache, List<Rectangle> rect, List<SequenceViewerCanvasPainter.SequenceGroup> sequenceGroups, final boolean complementStrand, SequenceViewerTranslationFrame translationFrame/*if null then not drawing translations*/) {
        boolean overZoomed = viewerModel.isProtein() && viewerModel.zoom.level >= 2 && !viewerModel.settings.isCompact();
        if (translationFrame != null && viewerModel.options.sequenceOptions.boxTranslations.getBooleanValue()) {
            overZoomed = true;
        }
        boolean canUseSoftwareRenderedFont = params.softwareFonts && !overZoomed;
        boolean showBoldResidues = (Boolean) viewerModel.options.fontOptions.boldEditedResidues.getValue();
        SelectionFilter selectionManager = viewerModel.selection;

        final SequenceViewerColors colorScheme = translationFrame != null ? viewerModel.translationColors : viewerModel.residueColors;
        final SequenceViewerLocations.CanvasPosition position = translationFrame != null ? SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES : complementStrand ? SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : SequenceViewerLocations.CanvasPosition.RESIDUES;

        boolean canHandleBoldSpecially = charMetrics.isLetterMode();

        Font font = charMetrics.getFont();
        Font boldFont = charMetrics.getBoldFont();
        if(canHandleBoldSpecially) {
            graphicsImpl.setFont(font);
        }

        double residueBoxWidth = charMetrics.residueWidth;
        int residueBoxHeight = charMetrics.residueHeight;

        int margin = (int) residueBoxWidth;
        int margin2 = charMetrics.residueHeight;

        //enlarged rectangles to make sure we catch residues that are only partly inside
        List<Rectangle> negativeRect = new ArrayList<Rectangle>();
        for(Rectangle r : rect) {
            negativeRect.add(new Rectangle(
                (int) r.getMinX() - margin,
                (int) r.getMinY() - margin2,
                (int) r.getWidth() + (2 * margin),
                (int) r.getHeight() + (2 * margin2)
            ));
        }

        int counter = 0;
        int visibleCounter = 0;
        int colorRunCounter = 0;
        final boolean showDots = (Boolean) viewerModel.options.highlightOptions.highlightEnabled.getValue() && (Boolean) viewerModel.options.highlightOptions.showDots.getValue();
        ColorRun currentColorRun;

        Point2D.Double p = new Point2D.Double();

        IntList2 brokenGelSymbols = new IntList2(10);
        final int cw = (int) Math.ceil(viewerModel.viewport.residueWidth);
        final int ch = residueBoxHeight;
        final boolean trimmedAnnotationShown = viewerModel.annotations.getTypeSettings("trimmed").visible;
        final boolean mediumZoom = viewerModel.zoom.level < 1d && !colorScheme.getColorScheme().isPlain();

        for (int sequenceGroupIndex = 0; sequenceGroupIndex < sequenceGroups.size(); sequenceGroupIndex++) {
            SequenceViewerCanvasPainter.SequenceGroup group = sequenceGroups.get(sequenceGroupIndex);
            final int actualRow = group.row;
            if (actualRow < 0 || !viewerModel.viewport.isCollapsed()) {
                if (complementStrand || translationFrame != null || viewerModel.options.sequenceOptions.showsResidues()) {
                    if (translationFrame == null || viewerModel.viewport.showsTranslation(actualRow)) {
                        int seqLength = viewerModel.sequences.getAlignedLength(actualRow);

                        if (viewerModel.viewport.hasInlineLabel(actualRow)) {
                            viewerModel.labelRenderer.paint(actualRow, graphicsImpl, true);
                        }

                        for (SequenceViewerCanvasPainter.WrappedRange range : group.ranges) {
                            int start = range.start;
                            int end = Math.min(range.end, seqLength - 1);
                            CharSequence seq = viewerModel.sequences.getResidues(actualRow, true);
                            currentColorRun = null;
                            boolean userDraggingOrScrolling = params.showSelection && selectionManager.hasSelection(actualRow) && !complementStrand && translationFrame == null;

                            if(actualRow != -1 || viewerModel.highlightState.isActive()) {
                                //true while the next residue lies directly to the right of the previous one
                                boolean continuesRow = false;
                                for (int col = start; col <= end; col++) {
                                    boolean isGap = actualRow >= 0 && viewerModel.getWrapPosition() > 0 && viewerModel.sequences.isPlaceholder(actualRow, col, (SimpleListener) null) == MaybeBoolean.True;
                                    if(isGap) {
                                        colorRunCounter = flushColorRun(currentColorRun, graphicsImpl, residueBoxHeight, colorRunCounter);
                                        currentColorRun = null;
                                        continuesRow = false;
                                        continue;
                                    }

                                    if(viewerModel.hiddenColumns.isHidden(col)) {
                                        if(translationFrame == null && (actualRow < 0 || !viewerModel.sequences.isGapAt(actualRow, col))) {
                                            brokenGelSymbols.add(col);
                                        }
                                        continue;
                                    }

                                    if(currentColorRun == null) {
                                        currentColorRun = new ColorRun();
                                    }

                                    Point2D location;

                                    if (continuesRow) {
                                        p.x += charMetrics.residueStep;
                                        location = p;
                                    } else {
                                        location = locations.getResidueLocation(actualRow, col, position, translationFrame, p);
                                        continuesRow = !viewerModel.viewport.isWrapped() && !viewerModel.isDragging;
                                    }

                                    counter++;

                                    if (containsPoint(negativeRect, location)) {
                                        visibleCounter++;

                                        char resChar = Character.toUpperCase(seq.charAt(col));
                                        boolean translated = complementStrand && !viewerModel.residueColors.usesForwardStrandColors();
                                        if (translated) {
                                            resChar = viewerModel.sequences.complement(actualRow, resChar);
                                        }
                                        char colorLookupCharacter = resChar;

                                        if (translationFrame != null) {
                                            resChar = viewerModel.translationLookup.getTranslationCharacter(actualRow, col, translationFrame, renderContext.repaintScheduler, true, false);
                                            colorLookupCharacter = viewerModel.translationLookup.getTranslationCharacter(actualRow, col, translationFrame, renderContext.repaintScheduler, true, true);
                                            if (resChar == '\0' || resChar == '\u0002') {
                                                resChar = '\0';
                                            }
                                        }

                                        int height = 1;
                                        if (viewerModel.settings.hidesPlaceholders() && viewerModel.sequences.isPlaceholder(actualRow, col, renderContext.repaintScheduler) == MaybeBoolean.True) {
                                            continue;
                                        }

                                        int fadingLevel = getFadingLevel(actualRow, col, translated, translationFrame, colorLookupCharacter);

                                        if (fadingLevel > 0 && colorLookupCharacter > 0) {
                                            colorLookupCharacter = '.';
                                        }

                                        final int annotLevel = viewerModel.annotations.getAnnotationLevel(actualRow, col, true);
                                        if (annotLevel > 0) {
                                            if (canHandleBoldSpecially || annotLevel > 3) {
                                                continue;
                                            }
                                            resChar = '-';
                                        }

                                        double x = location.getX();
                                        double y = location.getY();

                                        boolean complement = complementStrand || translationFrame != null;
                                        boolean selected = userDraggingOrScrolling && viewerModel.selection.isSelected(actualRow, col) && !complement;
                                        if (colorLookupCharacter == 0) {
                                            fadingLevel = 0;
                                        }

                                        Color foregroundColor = canHandleBoldSpecially ? colorScheme.getBackgroundColor(actualRow, col, colorLookupCharacter, fadingLevel > 0) : colorScheme.getBlockColor(actualRow, col, colorLookupCharacter, fadingLevel > 0);
                                        if (colorLookupCharacter == 0) {
                                            foregroundColor = null;
                                        }
                                        if (fadingLevel > 1 && foregroundColor != null) {
                                            foregroundColor = veryPaleGrey;
                                        }
                                        if (selected) {
                                            foregroundColor = canHandleBoldSpecially ? null : SelectionColors.getSelectedColor(viewerModel, params, canHandleBoldSpecially, (fadingLevel > 0));
                                        }

                                        Color bgColor = null;
                                        Color fgColor = !complementStrand && translationFrame == null ? renderContext.residueColors.getResidueColor(actualRow, col, params) : renderContext.residueColors.getResidueColor(actualRow, col, params.showSelection, params.focused);
                                        if (!canHandleBoldSpecially && resChar == '-') {
                                            //gaps are drawn as a line in the gap colour over the residue colour
                                            bgColor = colorScheme.getBlockColor(actualRow, col, '-', (fadingLevel > 0));
                                            foregroundColor = fgColor;
                                            if (viewerModel.options.residueOptions.outlineResidues.getBooleanValue()) {
                                                bgColor = Color.BLACK;
                                            }
                                        }

                                        if (selected && bgColor != null) {
                                            bgColor = SelectionColors.getSelectedColor(viewerModel, params, canHandleBoldSpecially, (fadingLevel > 0));
                                        }

                                        boolean prettyBreak = false;
                                        if (viewerModel.isDragging && col % ((Integer) viewerModel.options.breakOptions.breakInterval.getValue()).intValue() == 0) {
                                            prettyBreak = true;
                                        }

                                        boolean newRun =
                                            currentColorRun.initialized && (
                                                    prettyBreak
                                                        || !GeneralUtilities.safeEquals(currentColorRun.background, bgColor)       //make a new run if the background color changes
                                                        || !GeneralUtilities.safeEquals(currentColorRun.foreground, foregroundColor)  //or the foreground color changes
                                                        || currentColorRun.y != y                  //or if there is a new row
                                                        || currentColorRun.height != height              //or the background box height changes
                                            )
                                        ;
                                        if(newRun) {
                                            colorRunCounter++;
                                            if (currentColorRun.previous != null) {
                                                finishRun(graphicsImpl, currentColorRun.previous, currentColorRun, residueBoxHeight);
                                            }
                                            ColorRun prev = currentColorRun;

                                            currentColorRun = new ColorRun();
                                            currentColorRun.previous = prev;
                                            currentColorRun.initialized = false;
                                        }
                                        if (!currentColorRun.initialized) {
                                            currentColorRun.initialized = true;
                                            currentColorRun.foreground = foregroundColor;
                                            currentColorRun.background = bgColor;
                                            currentColorRun.y = y;
                                            currentColorRun.x1 = canUseSoftwareRenderedFont ? (int) Math.ceil(x - residueBoxWidth / 2) : (int) Math.round(x - residueBoxWidth / 2);
                                            currentColorRun.height = height; //box height
                                            currentColorRun.adjustable = resChar == '-';
                                            currentColorRun.isGap = resChar == '-';
                                            currentColorRun.gapRunStart = (currentColorRun.previous != null && currentColorRun.previous.isGap == currentColorRun.isGap && currentColorRun.previous.y == currentColorRun.y && ((currentColorRun.previous.foreground != null) == (currentColorRun.foreground != null)) ? currentColorRun.previous.gapRunStart : currentColorRun);
                                        }
                                        currentColorRun.x2 = Math.max((int) Math.round(x + residueBoxWidth / 2), currentColorRun.x1);
                                        if ((int) (canUseSoftwareRenderedFont ? Math.ceil(x + residueBoxWidth / 2) : Math.round(x + residueBoxWidth / 2)) == currentColorRun.x2) {
                                            currentColorRun.x2--;
                                        }

                                        if (isPaintInterrupted(params, sequenceGroupIndex, sequenceGroups.size(), false, col, start, end)) {
                                            return;
                                        }
                                    }
                                }
                                colorRunCounter = flushColorRun(currentColorRun, graphicsImpl, residueBoxHeight, colorRunCounter);

                                if (canHandleBoldSpecially) {
                                    for (int col = start; col <= end; col++) {
                                        if(viewerModel.hiddenColumns.isHidden(col)) {
                                            continue;
                                        }

                                        Point2D location = locations.getResidueLocation(actualRow, col, position, translationFrame, p);
                                        if (!containsPoint(negativeRect, location)) {
                                            continue;
                                        }

                                        char res = Character.toUpperCase(seq.charAt(col));
                                        char colorLookupCharacter = res;
                                        char backgroundLookupCharacter = res;
                                        if (complementStrand) {
                                            res = viewerModel.sequences.complement(actualRow, res);
                                            backgroundLookupCharacter = res;
                                            if (!viewerModel.residueColors.usesForwardStrandColors()) {
                                                colorLookupCharacter = res;
                                            }
                                        }
                                        boolean expanded = overZoomed;
                                        if (translationFrame != null) {
                                            res = viewerModel.translationLookup.getTranslationCharacter(actualRow, col, translationFrame, renderContext.repaintScheduler, true, false);
                                            if (viewerModel.translationLookup.getCodonPosition(actualRow, col, translationFrame, renderContext.repaintScheduler) != 1) {
                                                expanded = false;
                                            }
                                            colorLookupCharacter = viewerModel.translationLookup.getTranslationCharacter(actualRow, col, translationFrame, renderContext.repaintScheduler, true, true);
                                            backgroundLookupCharacter = colorLookupCharacter;
                                        }
                                        if (res == 0 || res == '\u0002') {
                                            continue;
                                        }
                                        if(viewerModel.settings.hidesPlaceholders() && viewerModel.sequences.isPlaceholder(actualRow, col, renderContext.repaintScheduler) == MaybeBoolean.True) {
                                            continue;
                                        }

                                        double x = location.getX();
                                        double y = location.getY();

                                        boolean complement = complementStrand || translationFrame != null;
                                        boolean geneiousSelected = userDraggingOrScrolling && viewerModel.selection.isSelected(actualRow, col) && !complement;
                                        Color bgColor;
                                        Color fgColor;

                                        char fadedLookupCharacter = colorLookupCharacter;
                                        int fadingLevel = getFadingLevel(actualRow, col, complementStrand, translationFrame, backgroundLookupCharacter);
                                        if (fadingLevel > 0) {
                                            fadedLookupCharacter = '.';
                                        }

                                        if (geneiousSelected) {
                                            bgColor = SelectionColors.getSelectedColor(viewerModel, params, canHandleBoldSpecially, (fadingLevel > 0));
                                            fgColor = null;
                                        } else {
                                            bgColor = colorScheme.getForegroundColor(actualRow, col, colorLookupCharacter, (fadingLevel > 0));
                                            if (bgColor != null) {
                                            } else if (fadingLevel > 0 && !showDots) {
                                                Color fadeColor;
                                                if (colorScheme.getBackgroundColor(actualRow, col, colorLookupCharacter, false) != null) {
                                                    if (fadingLevel == 1) {
                                                        fadeColor = darkGrey;
                                                    } else {
                                                        fadeColor = fadingColor(fadingLevel - 1);
                                                    }
                                                } else {
                                                    fadeColor = fadingColor(fadingLevel);
                                                }
                                                bgColor = fadeColor;
                                            } else {
                                                bgColor = Color.BLACK;
                                            }
                                            fgColor = colorScheme.getBackgroundColor(actualRow, col, fadedLookupCharacter, (fadingLevel > 0));
                                            if (fadingLevel > 1 && fgColor != null) {
                                                fgColor = veryPaleGrey;
                                            }
                                        }

                                        boolean trimmed = !trimmedAnnotationShown && viewerModel.annotations.isTrimmed(actualRow, col);

                                        final int annotLevel = viewerModel.annotations.getAnnotationLevel(actualRow, col, true);
                                        if (annotLevel > 0) {
                                            trimmed = false;
                                            if (annotLevel > 3) {
                                                continue;
                                            }
                                            res = '-';
                                            fadingLevel = Math.min(annotLevel - 1, 2);
                                            if (fadingLevel == 0) {
                                                bgColor = mediumDarkGrey;
                                            } else if (fadingLevel == 1) {
                                                bgColor = fadeGreyOne;
                                            } else if (fadingLevel == 2) {
                                                bgColor = fadeGreyTwo;
                                            }
                                            fgColor = null;
                                            if (viewerModel.annotations.editor.isEditing() && viewerModel.selection.getCaretRow() == actualRow && Math.abs(viewerModel.selection.getCaretColumn() - col) <= 2) {
                                                bgColor = Color.BLUE;
                                            }
                                        }

                                        if (fadingLevel > 0 && !viewerModel.residueColors.isFadingEnabled()) {
                                            bgColor = fadingColor(fadingLevel);
                                            fgColor = null;
                                        }

                                        if (fgColor == null) {
                                            fgColor = complement ? renderContext.residueColors.getResidueColor(actualRow, col, params.showSelection, params.focused) : renderContext.residueColors.getResidueColor(actualRow, col, params);
                                        }
                                        if (fgColor.equals(bgColor)) {
                                            String errMess = "";
                                            errMess += "selected=" + geneiousSelected;
                                            errMess += " residue =" + res;
                                            errMess += " background =" + fgColor;
                                            errMess += " foreground =" + bgColor;
                                            errMess += " fadingLevel=" + fadingLevel;
                                            errMess += " colorLookupCharacter=" + colorLookupCharacter;
                                            errMess += " backgroundLookupCharacter=" + fadedLookupCharacter;
                                            errMess += " scheme=" + colorScheme.getSchemeName();
                                            errMess += " reverse=" + complementStrand + " translationFrame=" + translationFrame;
                                            errMess += " fglookup=" + fadedLookupCharacter + " real fg=" + colorScheme.getForegroundColor(actualRow, col, colorLookupCharacter, (fadingLevel > 0));
                                            errMess += " real bg=" + colorScheme.getBackgroundColor(actualRow, col, fadedLookupCharacter, (fadingLevel > 0));
                                            throw new RuntimeException(errMess);
                                        }

                                        boolean underline = fadingLevel > 0 && res != '-' && showDots;

                                        boolean bold = false;
                                        boolean strikeOutLetter = false;
                                        if (showBoldResidues && translationFrame == null && viewerModel.annotations.hasEditingHistory(actualRow, col, true)) {
                                            boolean boldOrItalics = viewerModel.annotations.hasEditingHistory(actualRow, col, false);
                                            if (boldOrItalics) {
                                                bold = true;
                                            } else {
                                                strikeOutLetter = true;
                                            }
                                        }

                                        if (isPaintInterrupted(params, sequenceGroupIndex, sequenceGroups.size(), true, col, start, end)) {
                                            return;
                                        }

                                        double xPos = x;
                                        int residueBoxLeft = (int) Math.ceil(x - residueBoxWidth / 2);
                                        int residueBoxRight = (int)Math.round(x + residueBoxWidth / 2);
                                        if ((int) Math.ceil(x + residueBoxWidth / 2) == residueBoxRight) {
                                            residueBoxRight -= 1;
                                        }

                                        if (mediumZoom) {
                                            xPos = 0.5 + ((double) residueBoxLeft + residueBoxRight) / 2.0;
                                        }
                                        drawResidue(graphicsImpl, canUseSoftwareRenderedFont, cache, (bold ? boldFont : font), xPos, y, fgColor, bgColor, (underline ? '.' : res), Integer.MAX_VALUE, (translationFrame != null), cw, ch, params.imageScale, residueBoxLeft, residueBoxRight, expanded);

                                        if (strikeOutLetter) {
                                            paintEditingHistoryDeletion(graphicsImpl, (int) (x - viewerModel.viewport.residueWidth / 2), (int) y, actualRow, col);
                                            if (col == viewerModel.sequences.getLength(actualRow) - 1) {
                                                paintEditingHistoryDeletion(graphicsImpl, (int) (x + viewerModel.viewport.residueWidth / 2), (int) y, actualRow, col + 1);
                                            }
                                        }

                                        if (trimmed) {
                                            int lineX = (int) x;
                                            int lineY = (int) (y + 0.5);
                                            graphicsImpl.setColor(bgColor);
                                            int radius = 1 + (int) (viewerModel.viewport.residueWidth / 2);
                                            graphicsImpl.drawLine(lineX - radius, lineY, lineX + radius - 1, lineY);
                                        }
                                    }
                                }

                                paintDeferredMarks(graphicsImpl, position, p, brokenGelSymbols, actualRow, canHandleBoldSpecially);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param groupIndex the index of the {@link com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter.SequenceGroup} we are currently drawing.
     * @param sequenceGroupCount the total number of {@link com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter.SequenceGroup} we will draw.
     * @param runningBold true if we are drawing the letters, false if drawing the color runs
     * @param res the column currently being drawn
     * @param start the first column of the range being drawn
     * @param end the last column of the range being drawn
     * @return true if we should stop running due to time limitations
     */
    private boolean isPaintInterrupted(SequenceViewerPainter.PaintParameters params, int groupIndex, int sequenceGroupCount, boolean runningBold, int res, int start, int end) {
        if(params.interruptible) {
            if(viewerModel.qualityLimiter.isStopRequested()) {
                return true;
            }
            else if(viewerModel.qualityLimiter.isProgressive()) {
                double pct = (res - (double)start) / ((end - start) + 1);
                double offset = runningBold ? .5 + (pct/2) : pct/2;

                double overallProgress = (groupIndex / (double)sequenceGroupCount + offset/sequenceGroupCount)/2;

                return viewerModel.qualityLimiter.shouldStop(overallProgress);
            }
        }
        return false;
    }

    private void paintEditingHistoryDeletion(SequenceViewerGeneiousGraphicsImplementation g, int x, int y, int actualRow, int col) {
        for (SequenceAnnotationWrapper annot : viewerModel.annotations.getAnnotations(actualRow, false, false)) {
            if ("Editing History Deletion".equals(annot.getType())) {
                if (annot.getNumberOfIntervals() == 0) {
                    continue;
                }
                if (annot.getInterval(0).getMinimumIndex() - 1 == col) {
                    int size = getTickSize();
                    drawCross(g, Color.BLACK, x, y, size);
                    drawCross(g, Color.RED, x - 1, y, size);
                    break;
                }
            }
        }
    }

    private void paintDeferredMarks(SequenceViewerGeneiousGraphicsImplementation g, SequenceViewerLocations.CanvasPosition position, Point2D.Double p, IntList2 brokenGelSymbols, int actualRow, boolean canHandleBoldSpecially) {
        if (brokenGelSymbols.size > 0) {
            int lastGridX = -1;
            for (int i = 0; i < brokenGelSymbols.size; i++) {
                int col = brokenGelSymbols.values[i];
                Point2D pt = locations.getResidueLocation(actualRow, col, position, p);
                int x = (int) pt.getX();
                int y = (int) pt.getY();

                if (actualRow == -1) {
                    g.setColor(Color.GRAY);
                    if(viewerModel.zoom.level >= 1) {
                        g.drawLine(x - 1, y, x + 1, y);
                        g.drawLine(x, y - 1, x, y + 1);
                    } else if(viewerModel.viewport.isZoomedIn()) {
                        g.drawLine(x,y,x,y);//keep it simple - just paint a single pixel
                    }
                } else {
                    int gridX = viewerModel.hiddenColumns.getDisplayIndex(col);
                    boolean shiftRight = gridX == lastGridX;
                    lastGridX = gridX;
                    int size = getTickSize();
                    Color colour1 = Color.BLACK;
                    Color colour2 = Color.RED;
                    boolean pinned = viewerModel.markedColumns.isMarked(col);
                    boolean dontShiftOrPinned = pinned && viewerModel.options.breakOptions.pinsColumns();
                    if(viewerModel.annotations.isTrimmed(actualRow, col) || pinned) {
                        if(!canHandleBoldSpecially) {
                            continue;
                        }
                        colour1 = pinned || viewerModel.viewport.hasMultipleRows() ? fadingColor(2) : Color.GRAY;
                        colour2 = colour1;
                    }
                    x = (int) Math.floor(pt.getX() + 0.99);
                    if((shiftRight && viewerModel.viewport.isZoomedIn()) && !dontShiftOrPinned) {
                        drawCross(g, colour1, x - 1, y, size);
                        drawCross(g, colour2, x - 2, y, size);
                        x++;
                    }
                    drawCross(g, colour1, x, y, size);
                    drawCross(g, colour2, x - 1, y, size);
                }
            }
            brokenGelSymbols.clear();
        }
    }

    private int getTickSize() {
        return viewerModel.viewport.isZoomedIn() ? (viewerModel.zoom.level >= 1 ? 3 : 2) : 1;
    }

    private static void drawCross(SequenceViewerGeneiousGraphicsImplementation g, Color colour, int x, int y, int size) {
        int midPoint = (size/2);
        int negSize = (x - midPoint);
        int posSize = (negSize + size);
        g.setColor(colour);
        g.drawLine(posSize, y - 2 * size, negSize,  y - size);
        g.drawLine(negSize, y - size,     posSize,  y);
        g.drawLine(posSize, y,            negSize,  y + size);
        g.drawLine(negSize, y + size,     posSize,  y + 2 * size);
    }

    private int flushColorRun(ColorRun previousColorRun, GeneiousGraphics2D g, int rectangleHeight, int colorRunCounter) {
        if(previousColorRun == null) {
            return colorRunCounter;
        }
        //finish off previous first run as it could not be determined until we knew what color the new run was going to be.
        if (previousColorRun.previous != null) {
            finishRun(g, previousColorRun.previous, previousColorRun, rectangleHeight);
        }
        if (previousColorRun.initialized) {
            colorRunCounter++;
            finishRun(g, previousColorRun, null, rectangleHeight);
            previousColorRun.initialized = false;
            boolean breakRun = shouldBreakRun(previousColorRun, null);
            fillRun(g, previousColorRun, rectangleHeight, breakRun);
        }
        return colorRunCounter;
    }

    /**
     *
     * @param row the actual sequence, i.e row header
     * @param col column index, absolute (not viewer) coordinates
     * @param complementStrand true if residue is part of the complement strand
     * @param translationFrame the translation frame currently being rendered or null if not rendering a translation frame
     * @param residue the character to check fading level of (can be different to the actual residue as it may be the residue or codon translated into)
     * @return the fading level, 0 is no fading, each level dims the letters at least one step further
     */
    public int getFadingLevel(int row, int col, boolean complementStrand, SequenceViewerTranslationFrame translationFrame, char residue) {
        if (viewerModel.markedColumns.isMarked(col)) {
            return 2;
        }
        if(!viewerModel.residueColors.isFadingEnabled()) {
            return 0;
        }

        int baseFadingLevel = 1;
        if(shouldHighlightRow(row)) {
            baseFadingLevel = 2;
        }
        if (viewerModel.annotations.isTrimmed(row, col)) {
            return baseFadingLevel;
        }

        boolean fwdMark = viewerModel.annotations.hasMark(row, col, true);
        boolean revMark = viewerModel.annotations.hasMark(row, col, false);
        if (viewerModel.viewport.isStrandSpecific()) {
            if (complementStrand && fwdMark || !complementStrand && revMark) {
                return 1;
            }
        }
        else {
            if (fwdMark || revMark) {
                return 1;
            }
        }

        if(isHighlightMismatch(row, col, complementStrand, translationFrame, residue)) {
            return 1; //fading
        }

        return 0;
    }

    private final static Color lightGrey = new Color(192, 192, 192);
    private final static Color paleGrey = new Color(222, 222, 222);
    private final static Color darkGrey = new Color(102, 102, 102);
    public final static Color defaultFadeColor = paleGrey;
    public final static Color veryPaleGrey = new Color(242, 242, 242);

    private final static Color mediumDarkGrey = new Color(100, 100, 100);
    private final static Color fadeGreyOne = new Color(192, 192, 192);
    private final static Color fadeGreyTwo = new Color(232, 232, 232);

    /**
     * Get the color to fade un-important residues with
     * @param fadingLevel must be greater than 0
     * @return the color to use for fading,
     * currently the same for every level of fading.
     */
    public static Color fadingColor(int fadingLevel) {
        if(fadingLevel <= 0) {
            throw new IllegalArgumentException("Should only call getFadingColor on fadingLevel>=1");
        }
        return defaultFadeColor;
    }

    /**
     * @return index of the sequence model is set to highlight or -1 if not set to highlight
     */
    public int getSelectedIndex() {
        return viewerModel.options.highlightOptions.isHighlighting() ? viewerModel.referenceRow.getIndex() : -1;
    }

    /**
     * This element should be highlighted
     * @param row absolute index of a sequence to check if it should be highlighted
     * @return true if this row should be highlighted
     */
    public boolean shouldHighlightRow(int row) {
        int selected = getSelectedIndex();
        if(row == selected) {
            return false;
        }
        if(selected == -1 && !viewerModel.highlightState.isActive()) {
            return false;
        }
        //no highlighting unless several rows are shown
        if(!viewerModel.viewport.hasMultipleRows()) {
            return false;
        }

        return true;
    }

    /**
     *
     * @param row the actual sequence, i.e row header
     * @param col column index, absolute (not viewer) coordinates
     * @return true if the residue differs from the one in the highlighted sequence
     */
    boolean isHighlightMismatch(int row, int col, boolean complementStrand, SequenceViewerTranslationFrame translationFrame, char residue) {
        if(!shouldHighlightRow(row)) {
            return false;
        }

        int selected = getSelectedIndex();

        int lookupCol = col;
        if(viewerModel.getWrapPosition() > 0 && lookupCol >= viewerModel.getWrapPosition()) {
            lookupCol -= viewerModel.getWrapPosition();
        }
        char sr = viewerModel.sequences.getResidue(selected, lookupCol);
        if(complementStrand) {
            sr=viewerModel.sequences.complement(selected, sr);
        }
        if(translationFrame != null) {
            if(viewerModel.translationLookup.getCodonPosition(row, col, translationFrame, renderContext.repaintScheduler) != viewerModel.translationLookup.getCodonPosition(selected, lookupCol, translationFrame, renderContext.repaintScheduler)) {
                sr = '#';
            } else {
                sr = viewerModel.translationLookup.getTranslationCharacter(selected, lookupCol, translationFrame, renderContext.repaintScheduler,false, false);
            }
        }

        boolean matchesHighlight = matchesHighlight(sr, residue, viewerModel.isFullRange() && translationFrame == null);
        if(!matchesHighlight && viewerModel.sequences.isPlaceholder(row, col, renderContext.repaintScheduler) != MaybeBoolean.True) {
            return true;
        }

        return false;
    }

    public boolean matchesHighlight(char selectedResidue, char currentResidue, boolean partialMatchAllowed) {
        return HighlightWhat.matches(selectedResidue, currentResidue, partialMatchAllowed, (HighlightWhat) viewerModel.options.highlightOptions.highlightWhat.getValue());
    }

    private boolean containsPoint(List<Rectangle> rectangles, Point2D p) {
        for (int col = 0; col < rectangles.size(); col++) {
            if (rectangles.get(col).contains(p)) {
                return true;
            }
        }
        return false;
    }

    static final class ColorRun {
        ColorRun previous; //previous run, after x2 has been finalized
        boolean initialized = false; //has this run been initialized at all yet?
        Color foreground; //colour of the filled residue box
        Color background; //colour of the line drawn across the box
        int x1; //x coordinate to start this run
        int x2; //x coordinate to end this run
        boolean isGap; //whether this run is a run of gaps
        ColorRun gapRunStart; //first run of the string of adjacent runs with the same gap state, row and box presence; this run if it starts one
        double y; //y coordinate/row
        int height; //height of the line drawn across the box
        public boolean adjustable;  //gap run whose edges may be moved into wide neighbours

        public int width() {
            return x2 - x1 + 1;
        }

        public boolean isWide() {
            return width() >= 5;
        }
    }


    //finishes the run before the previous run, moving the edges
    //of narrow gap runs into wide neighbours first
    private void finishRun(GeneiousGraphics2D g, ColorRun previousColorRun, ColorRun colorRun, int rectangleHeight) {
        adjustRunEdges(previousColorRun.previous, previousColorRun, colorRun);
        if (previousColorRun.previous != null) {
            fillRun(g, previousColorRun.previous, rectangleHeight, shouldBreakRun(previousColorRun.previous, previousColorRun));
            previousColorRun.previous.previous = null;
        }
    }

    private boolean shouldBreakRun(ColorRun run, ColorRun nextRun) {
        if (viewerModel.viewport.isZoomedIn()) {
            return false;
        }
        if(!viewerModel.options.residueOptions.outlineResidues.getBooleanValue()) { //this is controlled by an option
            return false;
        }
        if(run.isGap) { //if it's a gap, we shouldn't break
            return false;
        }
        if(run.foreground == null) { //if no residue box, don't break
            return false;
        }
        if(nextRun == null) { //if end of drawing, break
            return true;
        }
        if(nextRun.foreground == null) { //if next segment doesn't draw a residue box, break so this segment looks separate
            return true;
        }
        if(nextRun.y != run.y) { //if next run is in a different row, break
            return true;
        }
        if(nextRun.isGap != run.isGap) { //if next run is a gap, and prev isn't, break
            return true;
        }
        return false;
    }

    private static void adjustRunEdges(ColorRun cb, ColorRun last, ColorRun cn) {
        if (cb != null && cn != null) {
            if (last.adjustable) { //narrow run: take pixels from wide neighbours
                if (last.width() == 1) {
                    if (cb.isWide()) {             //take a pixel from the left neighbour
                        cb.x2--;
                        last.x1--;
                    }
                    if (cn.isWide()) {             //take a pixel from the right neighbour
                        last.x2++;
                        cn.x1++;
                    }
                } else if (last.width() == 2) {
                    if (cb.isWide()) {              //take a pixel from the left neighbour
                        cb.x2--;
                        last.x1--;
                    } else if (cn.isWide()) {      //take a pixel from the right neighbour
                        last.x2++;
                        cn.x1++;
                    }
                }
            }
        }
    }


    /**
     * @param rectHeight  represents height of residue box, and also the height of the border when breakRun is true
     */
    private static void fillRun(GeneiousGraphics2D g, ColorRun run, int rectHeight, boolean breakRun) {
        run.previous = null;

        if(run.foreground != null || run.background != null) {
            int x = run.x1;
            int w = run.width();
            int y = (int)run.y - rectHeight/2;

            if(run.foreground != null) {
                g.setColor(run.foreground);
                g.fillRect(x, y, w, rectHeight);
            }
            if(run.background != null) {
                g.setColor(run.background);
                if(run.height > 1) {
                    int border = run.height;
                    g.fillRect(x, y + rectHeight/2 - border/2, w, border);
                }
                else {
                    g.fillRect(x, y + rectHeight/2, w, 1);
                }
            }
        }
        if (breakRun) {
            int x1 = run.gapRunStart.x1;
            int x2 = run.x2;
            int y1 = (int)run.y - rectHeight / 2;
            g.setColor(Color.BLACK);
            drawBox(g, x1, y1 - 1, x2 - x1, rectHeight + 1);
        }
    }

    public static void drawBox(GeneiousGraphics2D g, int x1, int y1, int width, int height) {
        g.fillRect(x1, y1, width + 1, 1);
        g.fillRect(x1, y1 + height, width + 1, 1);
        g.fillRect(x1, y1, 1, height);
        g.fillRect(x1 + width, y1, 1, height);
    }
    
    private void drawResidue(final SequenceViewerGeneiousGraphicsImplementation impl, final boolean CLEARTYPE, BufferedImage cache, Font font, double x, double y, Color foreground, Color background, char c, int maxWidth, boolean smallFont, int cw, int ch, double onScreenImageScale, int rectLeft, int rectRight, boolean primary) {

        boolean bAntiAlias = true;

        final GlyphCache glyphCache;
        if (smallFont) {
            if(font.isBold()) {
                throw new UnsupportedOperationException();                
            }
            if (translationCache == null || !translationCache.matches(cw, ch, font, bAntiAlias, onScreenImageScale)) {
                translationCache = new GlyphCache(font, bAntiAlias, getAlphabetCodes(), maxWidth, true, cw, ch, onScreenImageScale);
            }
            glyphCache = translationCache;
        }
        else {
            if(font.isBold()) {
                if(boldCache == null || !boldCache.matches(cw, ch, font, bAntiAlias, onScreenImageScale)) {
                    boldCache = new GlyphCache(font, bAntiAlias, getAlphabetCodes(), maxWidth, false, cw, ch, onScreenImageScale);
                }
                glyphCache = boldCache;
            }
            else {
                if(plainCache == null || !plainCache.matches(cw, ch, font, bAntiAlias, onScreenImageScale)) {
                    plainCache = new GlyphCache(font, bAntiAlias, getAlphabetCodes(), maxWidth, false, cw, ch, onScreenImageScale);
                }
                glyphCache = plainCache;
            }
        }
        Graphics2D realGraphics = impl.getDirectGraphics();
        if (realGraphics != null && CLEARTYPE && !primary) {
            int width = rectRight - rectLeft + 1;
            boolean allowGenericWidthDifference = width == (cw - 1);
            BufferedImage glyph = glyphCache.render(c, background, foreground, onScreenImageScale, allowGenericWidthDifference);

            int newX;
            if(width == cw) {
                newX = rectLeft + glyphCache.measure(c, false);
            }
            else if(allowGenericWidthDifference) {
                newX =  rectLeft + glyphCache.measure(c, true);
            }
            else {
                throw new IllegalStateException("width=" + width + " residueBoxWidth=" + cw);
            }

            int newY = (int) Math.round(y - glyphCache.getImageYOffset(c));
            if (cache != null) {
                cache.getRaster().setRect(newX, newY, glyph.getRaster());
            } else {
                AffineTransform at = realGraphics.getTransform();
                realGraphics.translate(newX, newY);
                if(onScreenImageScale != 1) {
                    realGraphics.scale(1/onScreenImageScale, 1/onScreenImageScale);
                }
                realGraphics.drawImage(glyph, 0, 0, viewerModel.observer);
                realGraphics.setTransform(at);
            }
        }
        else {
            String s = "" + c;
            if (c != '-' && primary) {
                if(c != '*' && c != '/') {
                    AminoAcidState state = AminoAcids.getState(c);
                    if (state != null) {
                        s = state.getThreeLetterName();
                    } else {
                        reportInvalidAminoAcid(c);
                    }
                }
            }

            impl.setFont(font);
            impl.setColor(background);
            double textY = y + glyphCache.getYOffset(c);
            if(SequenceViewerSizeAndFontOptions.usesPreciseFonts() && (impl.getGraphicsIfFlat() != null)) {
                Glyph.drawText(impl.getRealGraphics(), x, textY, s);
            } else {
                AffineTransform at = new AffineTransform();
                at.translate(0, glyphCache.getYOffset(c));
                for (Shape externalShape : Glyph.getOutlineShapes(impl.getRealGraphics().getFontRenderContext(), impl.getRealGraphics().getFont(), s)) {
                    impl.drawShape(x, y, externalShape, true);
                }
            }
        }
    }

    private static AtomicBoolean invalidAminoAcidReported = new AtomicBoolean();
    private void reportInvalidAminoAcid(final char threeLetterName) {
        if(invalidAminoAcidReported.getAndSet(true)) {
            return;
        }
        final String message = "Found invalid amino acid '" + threeLetterName + "' for " + viewerModel.getName();
        DebugLog.error(message);
        if(!com.nordedex.geneious.common.DeveloperMode.isEnabled() && ReleaseInfo.isRelease()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        }.start();
    }

    private String alphabetCodes = null;
    private GlyphCache plainCache;
    private GlyphCache boldCache;
    private GlyphCache translationCache;

    //all state codes of the alphabets that may be drawn, in upper and lower case
    private String getAlphabetCodes() {
        if(alphabetCodes != null) {
            return alphabetCodes;
        }

        List<jebl.evolution.sequences.State> states = new ArrayList<jebl.evolution.sequences.State>();
        if (viewerModel.isProtein()) {
            states.addAll(AminoAcids.getStates());
        } else {
            states.addAll(Nucleotides.getStates());
            states.addAll(AminoAcids.getStates());
        }

        StringBuilder codes = new StringBuilder();
        for(jebl.evolution.sequences.State s : states) {
            codes.append(s.getCode());
            codes.append(s.getCode().toLowerCase());
        }
        codes.append("-");
        codes.append("U");
        codes.append(".");
        if(!viewerModel.isProtein()) {
            codes.append("/");
        }
        alphabetCodes = codes.toString();
        return alphabetCodes;
    }
}
