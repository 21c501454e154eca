/*
 * Paints a sequence viewer region by region. render wraps renderFrame, which can draw into a
 * per-region offscreen image that is reused until the region is marked dirty, then applies the
 * clip narrowing and overlay on top each time. drawSequences works out, for both the graphics clip
 * and the whole visible area, which residue ranges and rows need painting. It then hands them in a
 * fixed order to backgrounds, site numbers, residues, graphs, annotations, names and the tree.
 * After a slow frame the quality drops, and a delayed repaint raises it again; render times and
 * FPS figures are kept per region in small ring buffers.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceColumnGroups;
import com.nordedex.plugins.sequenceviewer.SequenceGraphTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLayout;
import com.nordedex.plugins.sequenceviewer.ViewerFlags;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPainter;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPlacement;
import com.nordedex.plugins.sequenceviewer.annotations.PlacedAnnotation;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.StringDimensionUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

import unnamed.PaintUtils;
import unnamed.SequenceSelection2;

/**
 * Holds mutable per-region buffers, quality state and caches, so one instance serves one viewer;
 * drawSequences asserts that it runs on the event dispatch thread.
 */
public final class SequenceViewerRenderer implements RenderTarget {
    /**
     * Last ten render times for each region, indexed by Region ordinal and read as a ring buffer
     * when the FPS debug flag is on.
     */
    private long[][] frameTimes = new long[RenderContext.Region.values().length][10];
    /**
     * Set when a region's ring has been filled once, so FPS for that region is reported only after
     * ten samples.
     */
    private boolean[] hasFullHistory = new boolean[RenderContext.Region.values().length];
    /**
     * Next slot to write in each region's ring.
     */
    private int[] sampleIndex = new int[RenderContext.Region.values().length];

    private int historyIndex = 0;
    /**
     * Timestamps of recent MAIN or ALL frames; with 500 slots, at most 499 earlier frames can be
     * counted as observed within one second.
     */
    private long[] frameHistory = new long[500];
    private int observedFrames = 0;

    /**
     * drawCount counts every finished renderFrame; the next three fields keep a running average of
     * render time that restarts whenever the zoom level changes.
     */
    private int drawCount = 0;
    private long totalRenderTime = 0;
    /**
     * Starts at -1 so the first draw after a reset is counted but not added to the average.
     */
    private int averageSamples = -1;
    private double lastZoom = 0;

    public static final Color white = Color.WHITE;
    public static final Color black = Color.BLACK;
    public static final Color orange = Color.ORANGE;
    public static final Color darkOrange = Color.ORANGE.darker();
    public static final Color blue = Color.BLUE;
    public static final Color lightBlue = new Color(100, 100, 255);

    /**
     * One offscreen image per region, either a VolatileImage from the device configuration or a
     * BufferedImage; each is replaced when its size or configuration no longer matches.
     */
    private Image[] bufferImages = new Image[RenderContext.Region.values().length];
    /**
     * Per-region dirty flags; the array is also the monitor that guards every read and write of
     * the flags.
     */
    private final boolean[] needsRedraw = new boolean[RenderContext.Region.values().length];
    /**
     * Configuration the last rebuilt buffer was made for; a different configuration forces the
     * region being painted to rebuild its buffer.
     */
    private GraphicsConfiguration lastConfiguration = null;

    private EnumMap<RenderContext.Region, Long> renderTimes = new EnumMap<RenderContext.Region, Long>(RenderContext.Region.class);
    private EnumMap<RenderContext.Region, Long> renderCounts = new EnumMap<RenderContext.Region, Long>(RenderContext.Region.class);

    /**
     * Goes false after a slow frame; lower quality is used until restoreHighQuality or
     * onContentChanged sets it back.
     */
    private boolean highQuality = true;

    /**
     * Queued by scheduleRestore; it acts only if still in low quality and repaints every region so
     * the low quality pixels are replaced.
     */
    private Runnable restoreHighQuality = new Runnable() {
        public void run() {
            if (!highQuality) {
                Logs.temp("Delay has elapsed. Go back to high quality rendering now");
                highQuality = true;
                viewer.repaintAll();
            }
        }
    };
    /**
     * Queued through CallSoon by renderFrame when a frame took too long.
     */
    private Runnable enableLowQuality = new Runnable() {
        public void run() {
            highQuality = false;
        }
    };
    private CanvasLayout canvasLayout;

    // Schedule a repaint at high quality to replace the low quality one we're about to show
    private void scheduleRestore() {
        CallSoon.add(restoreHighQuality, 100, true);
    }

    /**
     * Only flips the flag back; unlike restoreHighQuality it requests no repaint.
     */
    public void onContentChanged() {
        if (!highQuality) {
            Logs.temp("Something changed - back to high quality rendering now");
            highQuality = true;
        }
    }

    /**
     * Forces every region to redraw into its buffer on its next renderFrame instead of blitting
     * the buffered pixels.
     */
    public void markAllDirty() {
        synchronized (needsRedraw) {
            Arrays.fill(needsRedraw, true);
        }
    }

    /**
     * Returns a translated copy, so the caller's rectangle, such as context.clipBounds, stays
     * unchanged.
     */
    private static Rectangle offsetRect(Rectangle rectangle, int dx, int dy) {
        Rectangle rectangle1 = new Rectangle(rectangle);
        rectangle1.translate(dx, dy);
        return rectangle1;
    }

    public SequenceViewer2 getModel() {
        return viewer;
    }


    /**
     * Runtime exceptions are printed only when running under tests and are rethrown in every case.
     */
    public void render(RenderContext context) {
        try {
            renderFrame(context);
        } catch (RuntimeException e) {
            if (TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            throw e;
        }
    }

    /**
     * With a buffer, the sequences are drawn into the region's offscreen image only when it is
     * dirty, restored or rebuilt, and the image is then blitted at the clip origin. The clip
     * narrowing and overlay are applied afterwards on the caller's graphics, so they are never
     * stored in the buffer. Finally the method adjusts the quality mode and records statistics.
     */
    public void renderFrame(RenderContext context) {
        assert !viewer.isDisposed() : "Should not be painting a disposed sequence viewer - noLongerViewed(false) has been called on it. isShowing=" + viewer.frame.isShowing();
        // The timing includes prepareRender as well as the drawing itself.
        long start = System.currentTimeMillis();
        viewer.prepareRender();
        Graphics2D originalGraphics = context.graphics;
        Graphics2D g = originalGraphics;
        // Antialiasing is first switched off and then turned on only for antialiased contexts, so
        // the result does not depend on state left in the graphics.
        PaintUtils.setAntialias(g, false);
        if (context.antialiased) {
            PaintUtils.setAntialias(g, true);
        }

        Rectangle bounds = context.clipBounds;
        Rectangle clipBounds = g.getClipBounds();

        // Buffering needs both a filled background and a device configuration; otherwise drawing
        // goes straight to the given graphics within its own clip.
        boolean useBuffer = context.fillBackground && g.getDeviceConfiguration() != null;

        // With a buffer the whole context clip is redrawn, not only the graphics clip, so the
        // buffered image covers the full region.
        if (useBuffer)
            clipBounds = bounds;

        int width = (int) clipBounds.getWidth();
        int height = (int) clipBounds.getHeight();
        int x = (int) clipBounds.getMinX();
        int y = (int) clipBounds.getMinY();

        Image offscreen = null;

        // An empty clip returns before the dirty flag is read, so a pending redraw for this region
        // stays pending.
        if (height <= 0 || width <= 0)
            return;
        int regionIndex = context.region.ordinal();
        boolean alreadyValid;

        // The flag is read and cleared in one locked step, so a markAllDirty that arrives after
        // this point is kept for the next frame.
        synchronized (needsRedraw) {
            alreadyValid = useBuffer && !needsRedraw[regionIndex];
            needsRedraw[regionIndex] = false;
        }

        RenderContext.Region region = context.region;
        // Regions that do not stick to the left or top are shifted by the gutter and top offset on
        // that axis, so canvas coordinates line up with the content.
        int xOffset = region.sticksToLeft ? 0 : layout.getLeftGutter();
        int yOffset = region.sticksToTop ? 0 : layout.getTopOffset();

        // The whole draw repeats while a VolatileImage reports lost contents after the blit, as
        // the VolatileImage contract requires.
        do {
            viewer.displayMode.setQuality(CoordinateTransform.Quality.HIGH);
            if (useBuffer) {
                GraphicsConfiguration configuration = g.getDeviceConfiguration();

                Image image = bufferImages[regionIndex];
                if (image instanceof VolatileImage) {
                    VolatileImage volatileImage = (VolatileImage) image;
                    // IMAGE_INCOMPATIBLE means the image cannot be used with this configuration,
                    // so it is rebuilt below; IMAGE_RESTORED means the surface came back without
                    // its pixels, so it must be redrawn.
                    int status = volatileImage.validate(configuration);
                    if (status == VolatileImage.IMAGE_INCOMPATIBLE) {
                        image = null;
                    } else if (status == VolatileImage.IMAGE_RESTORED) {
                        // Contents need to be restored
                        alreadyValid = false;
                    }

                }

                // The buffer is rebuilt when the configuration differs from the last one, the
                // image was dropped, or the clip size changed; a rebuilt image always needs a full
                // redraw.
                if (configuration == null || lastConfiguration != configuration ||
                        image == null ||
                        image.getHeight(null) != height || image.getWidth(null) != width) {
                    alreadyValid = false;
                    lastConfiguration = configuration;

                    if (configuration == null) {
                        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    } else {
                        VolatileImage volatileImage = configuration.createCompatibleVolatileImage(width, height);
                        while (volatileImage.validate(configuration) == VolatileImage.IMAGE_INCOMPATIBLE) {
                            throw new IllegalStateException("Should not happen");
                        }
                        image = volatileImage;
                    }
                    bufferImages[regionIndex] = image;
                    offscreen = image;
                } else {
                    offscreen = image;
                }
                // Translating by the clip origin lets the drawing code keep screen coordinates
                // while the image starts at (0,0); a clip at (200,50) puts point (200,50) at image
                // pixel (0,0).
                Graphics2D graphics = (Graphics2D) offscreen.getGraphics();
                graphics.translate(-x, -y);

                g = graphics;
                g.setClip(x, y, width, height);
                // Nested drawing reads context.graphics, so it must point at the buffer here; it
                // is disposed and reset to the caller's graphics after the blit.
                context.graphics = g;
            }

            // Skipped while the buffered image is still valid, so a reused frame costs only the
            // blit.
            if (!alreadyValid) {
                if (!highQuality) {
                    scheduleRestore();
                }

                // The white fill covers exactly the clip; translating to its origin and back keeps
                // the fill at (0,0,width,height) relative to it.
                g.translate(x, y);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
                g.translate(-x, -y);

                // Antialiased contexts get HIGH quality; otherwise high quality mode means MEDIUM
                // with antialiasing, and low quality means LOW without it.
                if (context.antialiased) {
                    PaintUtils.setAntialias(g, true);
                    viewer.displayMode.setQuality(CoordinateTransform.Quality.HIGH);
                } else if (highQuality) {
                    PaintUtils.setAntialias(g, true);
                    viewer.displayMode.setQuality(CoordinateTransform.Quality.MEDIUM);
                } else {
                    PaintUtils.setAntialias(g, false);
                    viewer.displayMode.setQuality(CoordinateTransform.Quality.LOW);
                }
                // Created after the quality is chosen and after context.graphics was switched, so
                // it draws into the buffer when one is used.
                context.implementation = new SequenceViewerGeneiousGraphicsImplementation(context.graphics, viewer.displayMode, bounds, context.antialiased);

                // Shifts into content space for drawSequences and undoes the shift afterwards, so
                // later code sees the unshifted graphics.
                g.translate(-xOffset, -yOffset);
                drawSequences(context, null);
                g.translate(xOffset, yOffset);
            }

            if (useBuffer) {
                Image result = offscreen;
                // With the sharpen debug flag, a snapshot is passed through GuiUtils.blur and then
                // convolved with a 3x3 kernel whose weights sum to zero, and that result is shown
                // instead of the raw buffer.
                if (viewer.debugFlags.isSharpen() && offscreen != null && offscreen instanceof VolatileImage) {
                    BufferedImage image = GuiUtils.blur(((VolatileImage) offscreen).getSnapshot(), 3, originalGraphics);

                    // Sharpening kernel
                    float[] data = {
                            -1, -1, -1,
                            -1, 8, -1,
                            -1, -1, -1
                    };

                    result = GuiUtils.convolve(image, data, 3, 3, originalGraphics);
                }

                // The buffer's graphics is disposed, but the image itself stays cached in
                // bufferImages for the next frame.
                context.graphics.dispose();
                context.graphics = originalGraphics;
                // The image is blitted at the clip origin because it covers exactly the clip
                // rectangle.
                originalGraphics.translate(x, y);
                originalGraphics.drawImage(result, 0, 0, null);
                originalGraphics.translate(-x, -y);
            }
        } while (useBuffer && offscreen instanceof VolatileImage && ((VolatileImage) offscreen).contentsLost());

        // Runs once after the loop for both buffered and direct drawing, on context.graphics as it
        // stands, so the clip narrowing and overlay are redrawn every frame.
        context.implementation = new SequenceViewerGeneiousGraphicsImplementation(context.graphics, viewer.displayMode, bounds, context.antialiased);
        context.graphics.translate(-xOffset, -yOffset);

        Rectangle originalClipRectangle = g.getClipBounds();
        // drawFrameBorder can narrow the clip to the content area before the overlay paints.
        drawFrameBorder(context);
        overlayPainter.paintOverlay(context);
        g.setClip(originalClipRectangle);

        context.graphics.translate(xOffset, yOffset);

        long renderTime = System.currentTimeMillis() - start;

        // If rendering was slow, switch to low quality mode
        if (renderTime > 80 && highQuality && !context.antialiased) {
            // The threshold is 80 ms; antialiased contexts are never downgraded, and the change is
            // queued through CallSoon.
            Logs.temp("Slow rendering of " + renderTime + " millseconds. Going into low quality mode");
            CallSoon.add(enableLowQuality);
        }
        if (!highQuality && !alreadyValid) {
            // Schedule a repaint at high quality to replace the low quality one we're about to show
            scheduleRestore();
        }

        // Record statistics when the image had to be redrawn
        if (!alreadyValid) {
            // Only redraws are recorded; frames that just blit a valid buffer add nothing to the
            // per-region times or counts.
            renderTimes.put(context.region, renderTime);
            Long count = renderCounts.get(context.region);
            long c = 1;
            if (count != null) {
                c = count + 1;
            }
            renderCounts.put(context.region, c);
        }

        drawCount++;

        // With the feature flag set every draw is logged; otherwise only draws of 300 ms or more.
        if (ViewerFlags.isFeatureDisabled()) {
            Logs.temp("took " + renderTime + " milliseconds to do draw " + drawCount + " for zoom level " + viewer.zoom.zoomLevel);
        } else if (renderTime >= 300) {
            Logs.temp("took " + renderTime + " milliseconds to do draw " + drawCount + " for zoom level " + viewer.zoom.zoomLevel);
        }
        if (viewer.debugFlags.isFpsEnabled()) {
            // FPS for a region is ten frames divided by the sum of its last ten times: times
            // summing to 250 ms give 1000*10/250 = 40 FPS and an average of 25.00 millis. A zero
            // sum is shown as Infinity.
            int history = 10;
            int regionInteger = context.region.ordinal();
            int index = sampleIndex[regionInteger];
            // The flag is set when the last slot is written, so it is true once all ten slots hold
            // samples.
            if (index == history - 1) {
                hasFullHistory[regionInteger] = true;
            }
            sampleIndex[regionInteger] = (sampleIndex[regionInteger] + 1) % history;
            frameTimes[regionInteger][index] = renderTime;

            StringBuilder fps = new StringBuilder();
            for (RenderContext.Region r : RenderContext.Region.values()) {
                int i2 = r.ordinal();
                if (hasFullHistory[i2]) {
                    long total = 0;
                    for (int i = 0; i < history; i++) {
                        total += frameTimes[i2][i];
                    }
                    String fpsString;
                    if (total > 0) {
                        fpsString = "" + (1000 * (long) history) / total;
                    } else {
                        fpsString = "Infinity";
                    }
                    fps.append(r + ": " + fpsString + " FPS (" + String.format("%1.2f millis", (double) total / history) + ") ");
                }
            }

            // Only MAIN and ALL frames count. Walking back from the newest stamp, stamps within
            // the last second are counted until the first older one is met, and then the current
            // time is stored.
            if (context.region == RenderContext.Region.ALL || context.region == RenderContext.Region.MAIN) {
                long now = System.currentTimeMillis();
                observedFrames = 0;
                for (int i = 1; i < frameHistory.length; i++) {
                    int previousIndex = historyIndex - i;
                    if (previousIndex < 0) {
                        previousIndex += frameHistory.length;
                    }

                    if (frameHistory[previousIndex] > now - 1000) {
                        observedFrames++;
                    } else {
                        break;
                    }
                }

                frameHistory[historyIndex++] = now;
                if (historyIndex >= frameHistory.length) {
                    historyIndex = 0;
                }
            }

            // observedFrames is a field, so other regions report the figure last computed by a
            // MAIN or ALL frame.
            if (observedFrames > 0) {
                fps.append("Observed " + (useBuffer ? "" : "Non-Buffered ") + "FPS: " + observedFrames);
            }

            if (fps.length() > 0) {
                viewer.frame.setFPS("Frames per second: " + fps.toString());
            }

            // Requests another repaint from inside each frame, so frames run back to back for
            // profiling.
            if (viewer.debugFlags.isRepaintEveryFrame()) {
                viewer.repaint();
            }
        }
        if (ViewerFlags.isFeatureDisabled()) {
            // Averages are kept only for draws that cover the whole context clip while the feature
            // flag is set. After a zoom change, times 50, 30 and 40 log averages of 30 and then
            // 35, because the first time is dropped.
            if (bounds.equals(clipBounds)) {
                boolean resetStats = false;
                if (lastZoom != viewer.zoom.zoomLevel) {
                    lastZoom = viewer.zoom.zoomLevel;
                    resetStats = true;
                }

                if (resetStats) {
                    averageSamples = -1;
                    totalRenderTime = 0;
                }

                averageSamples++;
                if (averageSamples > 0) {

                    totalRenderTime += renderTime;
                    long average = totalRenderTime / averageSamples;

                    Logs.temp("took " + average + " milliseconds on average to render " + averageSamples + " times for zoom level " + viewer.zoom.zoomLevel);
                }
            }
        }
    }

    /**
     * Read by the band and span background code, which skips its fills when this is false.
     */
    private static boolean bandsEnabled = true;

    /**
     * Builds the helper renderers on the same viewer and layouts; sequenceRenderer is also handed
     * this renderer.
     */
    public SequenceViewerRenderer(SequenceViewer2 viewer, CanvasLayout canvasLayout, SequenceViewerLayout layout) {
        this.viewer = viewer;
        this.canvasLayout = canvasLayout;
        this.layout = layout;
        treeRenderer = new TreeRenderer(viewer, layout, canvasLayout);
        sequenceRenderer = new SequenceRenderer(viewer, layout, canvasLayout, this);
        rowRenderer = new SequenceRowRenderer(viewer);
        nameLabelRenderer = new NameLabelRenderer(viewer);
        overlayPainter = new SequenceOverlayPainter(viewer);
        selectionColors = new SelectionColors(viewer);
    }

    /**
     * Source of the settings, models and layers that every paint reads.
     */
    private SequenceViewer2 viewer;
    private SequenceViewerLayout layout;
    private TreeRenderer treeRenderer;
    public SequenceRenderer sequenceRenderer;
    public SequenceRowRenderer rowRenderer;
    public NameLabelRenderer nameLabelRenderer;
    public SequenceOverlayPainter overlayPainter;
    public SelectionColors selectionColors;

    /**
     * It draws nothing itself: when there is a sidebar and the clip starts left of the content,
     * the clip is narrowed to begin at contentLeft. A clip at x 0 with width 800 and contentLeft
     * 150 becomes a clip from 150 with width 650.
     */
    private void drawFrameBorder(RenderContext context) {
        boolean needsClipFiddling = hasSidebar(context);
        Rectangle clipBounds = context.graphics.getClipBounds();

        int width = clipBounds.width;
        int height = clipBounds.height;
        int x = (int) clipBounds.getX();
        int y = (int) clipBounds.getY();

        int contentLeft = getContentLeft(context);

        if (needsClipFiddling && x < contentLeft) {
            context.graphics.setClip(contentLeft, y, width - (contentLeft - x), height);
        }
    }

    /**
     * Starts at the context clip's x; with a sidebar it adds the layout's left edge and offset,
     * plus the tree width when a gutter is needed. For example x 0, edge 10, offset 20 and tree
     * 100 give 130.
     */
    private int getContentLeft(RenderContext context) {
        int contentLeft = (int) context.clipBounds.getX();

        if (hasSidebar(context)) {
            contentLeft += layout.getLeftEdge() + layout.leftOffset;
            if (needsGutter(context)) {
                contentLeft += viewer.sidebar.getTreeWidth();
            }
        }
        return contentLeft;
    }

    /**
     * Needs the highlight layer or the sidebar to be on, and then either a non-compact view whose
     * clip starts right of 0, or a gutter; && binds tighter than ||, so a gutter alone is enough.
     */
    private boolean hasSidebar(RenderContext context) {
        return (viewer.highlightLayer.isEnabled() || viewer.sidebar.isVisible())
                && (!viewer.options.isCompact() && context.clipBounds.getX() > 0
                || needsGutter(context));
    }

    /**
     * A gutter is needed for a visible translation layer when the context asks for that gutter, or
     * whenever the context shows a border.
     */
    private boolean needsGutter(RenderContext context) {
        return (context.showTranslationGutter && viewer.translationLayer.isVisible()) || context.showBorder;
    }

    /**
     * Shown only when zoomed out and not antialiased. The count drops by one while the read layer
     * is active, so a length of 12,001 reads as 12,000. The text is centred on the visible bounds
     * and sits 5 pixels plus half a character height below all sequences.
     */
    private void drawReadLimitNotice(RenderContext context) {
        if (viewer.settings.isZoomedOut() && !context.antialiased) {
            int readCount = viewer.getLength();
            if (viewer.readLayer.isActive()) {
                readCount--;
            }
            String text = String.format("Zoom in further to see %,d reads", readCount);

            int centerX = (int) context.visibleBounds.getCenterX();
            int centerY = (int) viewer.canvas.locate(0, 0, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, null).getY();

            GeneiousGraphics2D implementation = context.implementation;
            Font font = viewer.settings.getLabelFont();
            implementation.setFont(font);
            implementation.setColor(Color.GRAY);

            int y = (int) (centerY + 5 + StringDimensionUtilities.getFontCharacterHeight(font) / 2.0);
            implementation.drawStringCentred(text, centerX + viewer.settings.getLabelOffset(), y);
        }
    }

    /**
     * Candidate rows come from one of three cases: per sequence in base-level view with a single
     * range; by hit-testing a single region's corners when the view is not condensed and the
     * content is taller than that region; or every row otherwise. A candidate becomes a RangeRow
     * carrying all ranges when isSpanVisible returns false for at least one range.
     */
    private List<RangeRow> buildRows(List<ResidueRange> ranges, List<Rectangle> regions) {
        Point2D.Double constantCoordinate = new Point2D.Double();
        List<RangeRow> rows = new ArrayList<RangeRow>();

        List<Interval> sequenceSubSets = new ArrayList<Interval>();

        if (viewer.settings.isBaseLevel() && ranges.size() == 1) {
            ResidueRange range = ranges.get(0);
            SequenceColumnGroups groups = viewer.columnGroups;

            int editingColumn = viewer.getFirstColumn();
            if (editingColumn < 0) {
                sequenceSubSets.add(new Interval(-1));
            }

            // Zoomed out, the only candidate is the read layer's highlighted sequence, and only
            // while that layer is active. Zoomed in, the column groups supply each sequence in the
            // range, with its maximum made exclusive by adding one.
            if (viewer.settings.isZoomedOut()) {
                if (viewer.readLayer.isActive()) {
                    sequenceSubSets.add(new Interval(viewer.readLayer.getHighlightedSequence()));
                }
            } else {

                for (int i = 0; i < groups.getGroupCount(); i++) {
                    List<Integer> subGroups = groups.getSequencesInRange(i, range.minimum, range.maximum + 1);
                    for (Integer subGroup : subGroups) {
                        Interval single = new Interval(subGroup);
                        sequenceSubSets.add(single);
                    }
                }
            }
        } else if (!viewer.displayMode.isCondensed() && regions.size() == 1 && rowFits(regions.get(0)) && ranges.size() == 1) {
            Rectangle rectangle = regions.get(0);

            // The region's top-left and bottom-right points give the first and last rows beneath
            // it.
            CanvasLayout.ResidueLocation start = canvasLayout.hitTest(rectangle.getLocation(), false, false);
            CanvasLayout.ResidueLocation end = canvasLayout.hitTest(new Point2D.Double(rectangle.getMaxX(), rectangle.getMaxY()), false, false);
            // In compact mode the region covers more than one wrapped unit when the end residue is
            // at least unitWidth past the start, so the row order can wrap around.
            boolean startAfterEnd = viewer.options.isCompact() && end.residue >= start.residue + viewer.settings.unitWidth;
            int startSeq = start.sequence;
            int endSeq = end.sequence;

            // Clamps the row span to the first column and the last row.
            if (startSeq < viewer.getFirstColumn())
                startSeq = viewer.getFirstColumn();
            if (endSeq >= viewer.getLength())
                endSeq = viewer.getLength() - 1;

            // When the end row comes before the start row, two intervals are used: with first
            // column 0, length 50, start 40 and end 5, they are 0 to 5 and 40 to 49. Otherwise
            // every row is taken.
            if (startAfterEnd) {
                if (endSeq < startSeq) {
                    sequenceSubSets.add(new Interval(viewer.getFirstColumn(), endSeq + 1));
                    sequenceSubSets.add(new Interval(startSeq, viewer.getLength()));
                } else {
                    sequenceSubSets.add(new Interval(viewer.getFirstColumn(), viewer.getLength()));
                }
            } else {
                // The inclusive end row becomes an exclusive bound by adding one.
                sequenceSubSets.add(new Interval(startSeq, endSeq + 1));
            }

        } else {
            sequenceSubSets.add(new Interval(viewer.getFirstColumn(), viewer.getLength()));
        }

        for (Interval sequenceSubSet : sequenceSubSets) {
            for (int i = sequenceSubSet.getMin(); i < sequenceSubSet.getMaxExclusive(); i++) {
                boolean visible = true;
                for (ResidueRange range : ranges) {
                    if (!isSpanVisible(i, regions, range.minimum, range.maximum, constantCoordinate)) {
                        visible = false;
                        break;
                    }
                }
                // A row is dropped only when every range reports it as skippable.
                if (!visible) {
                    rows.add(new RangeRow(ranges, i));
                }
            }
        }

        return rows;
    }

    /**
     * True when the content is taller than the region; only then can rows be skipped by their
     * position.
     */
    private boolean rowFits(Rectangle region) {
        return layout.getContentHeight() > region.getHeight();
    }

    // Returns true when the row can be skipped: it is hidden or lies entirely outside the region
    public boolean isSpanVisible(int seqGroup, List<Rectangle> regions, int minResidue, int maxResidue, Point2D.Double constantCoord) {
        // Cheap checks come first: hidden rows, rows not shown, and base-level rows whose sequence
        // misses the residues entirely are skippable. With several regions, or when the content
        // fits the region, nothing more is skipped.
        if (!viewer.settings.isRowVisible(seqGroup)) {
            return true;
        }
        if (!viewer.isSequenceShown(seqGroup)) {
            return true;
        }
        if (seqGroup >= 0 && viewer.settings.isBaseLevel() && !isWithinBounds(seqGroup, minResidue, maxResidue)) {
            return true;
        }
        if (regions.size() > 1)
            return false;
        Rectangle region = regions.get(0);
        if (!rowFits(region))
            return false;


        // Both ends are located because in a wrapped layout the first and last residue can sit on
        // different lines. The row is skippable only if each end's band of getRowWidth pixels lies
        // wholly above or below the region: with the region at y 100 to 300, an end at y 40 with
        // extent 50 stops at 90, so it is outside.
        double lineY = this.canvasLayout.locate(seqGroup, minResidue, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, constantCoord).getY();
        double endY = this.canvasLayout.locate(seqGroup, maxResidue, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, constantCoord).getY();
        int extent = layout.getRowWidth(seqGroup);
        boolean startVisible = lineY + extent < region.getMinY() || lineY > region.getMaxY();
        boolean endVisible = endY + extent < region.getMinY() || endY > region.getMaxY();
        return startVisible && endVisible;
    }

    /**
     * False when the sequence's gap-free part misses the range, such as 30 leading gaps against
     * residues 0 to 20, or trailing gaps from 100 against 150 to 200. Touching either end still
     * counts as within.
     */
    public boolean isWithinBounds(int iRow, int nMinResidue, int nMaxResidue) {
        //Get the sequence
        SequenceCharSequence sequence = viewer.residueModel.getSequence(iRow);

        {
            int nLeadingGaps = sequence.getLeadingGapsLength();

            // The sequence starts after the end of the range
            if (nLeadingGaps > nMaxResidue) return false;
        }
        {
            int nTrailingGapsStartIndex = sequence.getTrailingGapsStartIndex();

            // The sequence ends before the start of the range
            if (nTrailingGapsStartIndex < nMinResidue) return false;
        }

        return true;
    }

    /**
     * One inclusive residue range on one row; backgrounds, site numbers, highlights and graphs all
     * consume these.
     */
    public static class ResidueSpan {
        int from, to;
        int sequenceIndex;

        public ResidueSpan(int from, int to, int sequenceIndex) {
            this.from = from;
            this.to = to;
            this.sequenceIndex = sequenceIndex;
        }

        @Override
        public String toString() {
            return "seq=" + sequenceIndex + " from " + from + " to " + to;
        }
    }

    /**
     * Makes one span per row and range, in row order, so 3 rows over 2 ranges give 6 spans.
     */
    private static List<ResidueSpan> toSpans(List<RangeRow> rows) {
        List<ResidueSpan> spans = new ArrayList<ResidueSpan>();
        for (RangeRow row : rows) {
            for (ResidueRange range : row.ranges) {
                spans.add(new ResidueSpan(range.minimum, range.maximum, row.rowIndex));
            }
        }
        return spans;
    }

    /**
     * Each visible rectangle is mapped to its column range by the canvas layout. While
     * context.xOffset is non-negative, xOffset and yOffset act as the lower and upper column
     * bounds. Empty ranges are dropped, and the rest are clamped to the columns, so -3 to 120 with
     * 100 columns becomes 0 to 99.
     */
    private List<ResidueRange> toResidueRanges(List<Rectangle> visibleRegions, RenderContext context) {
        int rows = visibleRegions.size();
        List<ResidueRange> ranges = new ArrayList<ResidueRange>();

        for (int i = 0; i < rows; i++) {
            Rectangle screenRect = visibleRegions.get(i);

            int[] minmax = canvasLayout.visibleColumnRange(screenRect);
            int minResidue = minmax[0];
            int maxResidue = minmax[1];

            if (context.xOffset >= 0) {
                minResidue = Math.max(minResidue, context.xOffset);
                maxResidue = Math.min(maxResidue, context.yOffset);
            }

            if (minResidue > maxResidue) {
                continue;
            }

            if (minResidue < 0)
                minResidue = 0;
            if (maxResidue >= viewer.columnCount)
                maxResidue = viewer.columnCount - 1;

            ranges.add(new ResidueRange(minResidue, maxResidue));
        }
        return ranges;
    }

    /**
     * Inclusive column bounds, shared by every row of the RangeRows built from them.
     */
    public static class ResidueRange {
        public final int minimum;
        public final int maximum;

        public ResidueRange(final int minimum, final int maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        @Override
        public String toString() {
            return "ResidueRange{" +
                    "minimum=" + minimum +
                    ", maximum=" + maximum +
                    '}';
        }
    }

    /**
     * A row index plus the ranges it is drawn for; every RangeRow made by one buildRows call holds
     * the same list.
     */
    public static class RangeRow {
        public final List<ResidueRange> ranges;
        public final int rowIndex;

        public RangeRow(final List<ResidueRange> ranges, final int rowIndex) {
            this.ranges = ranges;
            this.rowIndex = rowIndex;
        }
    }

    /**
     * Without antialiasing, the rectangle is first grown to also cover parent, and only then does
     * displayMode split it into canvas regions; antialiased contexts use r alone.
     */
    private List<Rectangle> visibleRegions(Rectangle r, RenderContext context, Rectangle parent) {
        Rectangle r2 = new Rectangle(r);
        if (!context.antialiased) {
            r2.add(parent);
        }
        return viewer.displayMode.getVisibleRegions(r2);
    }

    /**
     * Applies only to large sequences; it sums inclusive widths, so ranges 0 to 99 and 200 to 249
     * record 150.
     */
    private void recordRenderWork(List<ResidueRange> ranges) {
        if (!viewer.isLargeSequence()) {
            return;
        }
        int work = 0;
        for (ResidueRange range : ranges) {
            work += (range.maximum - range.minimum + 1);
        }

        viewer.renderStats.recordWork(work);
    }

    /**
     * At a character width of one pixel or more, sequenceRenderer paints the forward strand, then
     * the reverse strand when visible, then each visible translation frame. Narrower characters go
     * to rowRenderer instead; in that branch isLarge is false, so the flag passed is true.
     */
    private void drawResidues(boolean isLarge, List<RangeRow> rows, RenderContext context, BufferedImage bg, List<Rectangle> visibleRegions, boolean fillBackound) {
        if (isLarge) {
            sequenceRenderer.paintResidues(context.implementation, context, bg, visibleRegions, rows, false, null);
            if (viewer.settings.isReverseVisible()) {
                sequenceRenderer.paintResidues(context.implementation, context, bg, visibleRegions, rows, true, null);
            }
            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if (viewer.settings.isFrameVisible(frame)) {
                    sequenceRenderer.paintResidues(context.implementation, context, bg, visibleRegions, rows, false, frame);
                }
            }
        } else {
            rowRenderer.drawSegments(rows, !fillBackound || !isLarge, context);
        }
    }

    /**
     * Two sets of lists are built. The cb lists come from the graphics clip and drive most of the
     * painting. The ranges, rows and spans lists come from the whole visible bounds and feed span
     * backgrounds, graph updates, name labels and lastRanges. The order matters: backgrounds and
     * the clip narrowing come first, then site numbers, highlights, residues, graphs, annotations,
     * ruler, names, overlays and the tree, each drawn over the last.
     */
    private void drawSequences(RenderContext context, BufferedImage bg) {
        Graphics2D g = context.graphics;
        Utils.assertIsDispatchThread();
        // Cached in a field for drawBandBackgrounds and drawSpanBackgrounds, so they see the
        // option as it was at the start of this draw.
        compactMode = viewer.options.isCompact();

        SequenceSelection2 selection = viewer.selection;

        boolean timing = false;

        if (ViewerFlags.isDefault) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        Rectangle cb = g.getClipBounds();

        boolean hasSidebar = viewer.sidebar.isVisible();
        boolean needsGutter = needsGutter(context);
        // The inset is the context clip's x when there is a sidebar, and 0 otherwise; name labels
        // and the tree receive it.
        double contentInsetIfNeeded = hasSidebar(context) ? context.clipBounds.getMinX() : 0;

        int contentLeft = getContentLeft(context);

        // sidebarLeft adds the inset, the layout's left edge and offset and, with a gutter, the
        // tree width, then subtracts 5. It stays 0 while the sidebar is hidden, and
        // drawBandBackgrounds then skips its sidebar fills.
        int sidebarLeft = 0;
        if (hasSidebar) {
            sidebarLeft = (int) (contentInsetIfNeeded + layout.getLeftEdge() + layout.leftOffset) - 5;
            if (needsGutter)
                sidebarLeft += viewer.sidebar.getTreeWidth();
        }

        int offsetX = context.region.sticksToLeft ? 0 : layout.getLeftGutter();
        int offsetY = context.region.sticksToTop ? 0 : layout.getTopOffset();

        // Convert clip window into the coordinate space of our canvas
        List<Rectangle> cbRegions = visibleRegions(cb, context, offsetRect(context.clipBounds, offsetX, offsetY));

        // Find which residues are within those regions
        List<ResidueRange> cbRanges = toResidueRanges(cbRegions, context);
        // When no column falls in the clip nothing is drawn, not even backgrounds.
        if (cbRanges.size() == 0) {
            return;
        }
        // Find which rows overlap with these ranges
        List<RangeRow> cbRows = buildRows(cbRanges, cbRegions);

        List<ResidueSpan> cbSpans = toSpans(cbRows);

        // Visible bounds shifted by the gutter and top offset; passing r as its own parent leaves
        // it ungrown.
        Rectangle r = offsetRect(context.visibleBounds, layout.getLeftGutter(), layout.getTopOffset());
        List<Rectangle> visibleRegions = visibleRegions(r, context, r);

        List<ResidueRange> ranges = toResidueRanges(visibleRegions, context);

        // Kept for getLastRanges, which therefore returns the ranges of the latest draw that got
        // this far.
        lastRanges = ranges;

        List<RangeRow> rows = buildRows(ranges, visibleRegions);
        List<ResidueSpan> spans = toSpans(rows);

        drawBandBackgrounds(cbRanges, context, context.clipBounds.x, sidebarLeft);
        drawSpanBackgrounds(spans, context);
        drawFrameBorder(context);

        boolean big = layout.isLargeFont();

        boolean isLarge = 1.0 <= layout.characterWidth;

        g.setColor(Color.BLACK);

        // TOP and ALL always hold the ruler area, and MAIN holds it only when the top margin is
        // zero; the main-selection names follow the same rule with TOP_LEFT in place of TOP, and
        // the left names belong to LEFT and ALL.
        boolean regionContainsTop = context.region == RenderContext.Region.TOP || context.region == RenderContext.Region.ALL || context.region == RenderContext.Region.MAIN && viewer.settings.getTopMargin() == 0;
        boolean regionContainsMainSelection = context.region == RenderContext.Region.TOP_LEFT || context.region == RenderContext.Region.ALL || context.region == RenderContext.Region.MAIN && viewer.settings.getTopMargin() == 0;

        boolean regionContainsMainPanel = context.region == RenderContext.Region.MAIN || context.region == RenderContext.Region.ALL;
        boolean regionContainsLeftSelection = context.region == RenderContext.Region.LEFT || context.region == RenderContext.Region.ALL;

        boolean mainPanelGraphs = regionContainsTop || regionContainsMainPanel;

        boolean needTreeNames = true;

        if (regionContainsMainPanel) {
            drawSiteNumbers(cbSpans, context);
        }
        if (mainPanelGraphs) {
            if (selection.hasSelectedIntervals()) {
                overlayPainter.paintHighlights(cbSpans, context, selection);
            }
        }

        long t3 = System.currentTimeMillis();
        recordRenderWork(ranges);
        // Residues are drawn only for the clip rows, and only in regions that hold the ruler or
        // the main panel.
        if (regionContainsTop || regionContainsMainPanel) {
            drawResidues(isLarge, cbRows, context, bg, cbRegions, big);
        }
        long residueTime = System.currentTimeMillis() - t3;
        if (timing) {
            Logs.temp("to " + residueTime + " to draw sequence characters");
        }

        // Graphs are enabled or disabled for every visible span, but only spans in the clip are
        // drawn, above and then below the residues.
        for (ResidueSpan span : spans) {
            updateGraphs(span.sequenceIndex, span.from, span.to);
        }

        if (mainPanelGraphs) {
            for (ResidueSpan span : cbSpans) {
                drawGraphs(context.implementation, g, span.sequenceIndex, span.from, span.to, SequenceGraph.Location.ABOVE_RESIDUES);
                drawGraphs(context.implementation, g, span.sequenceIndex, span.from, span.to, SequenceGraph.Location.BELOW_RESIDUES);
            }
        }

        // One paint context serves both annotation paths below.
        AnnotationPainter.PaintContext paintContext = new AnnotationPainter.PaintContext(context.clipBounds, context.implementation, context.graphics, context.drawGrid, contentLeft, viewer, context);

        // When wrapped without site numbers, a 1-pixel black bar at x 0 marks the first sequence's
        // residue row; it is centred on that row and is the residue height plus 5 plus the marker
        // height tall.
        if (viewer.displayMode.isWrapped() && !viewer.options.showSiteNumbers) {
            context.implementation.setColor(Color.BLACK);
            int width = 1;
            int wrapOverlap = 5;
            int wrapLineGap = viewer.settings.getResidueHeight() + wrapOverlap + viewer.settings.markerHeight;
            Point2D position = viewer.canvas.locate(0, 0, CanvasLayout.CanvasPosition.RESIDUES, new Point2D.Double());

            context.implementation.fillRect(0, (int) position.getY() - wrapLineGap / 2, width, wrapLineGap);
        }

        // The main panel paints annotations for the clip rows; a top-only region paints them only
        // when graphs have height, using rows rebuilt from the whole visible ranges, and both pass
        // the clip rectangles.
        if (regionContainsMainPanel) {
            drawAnnotations(cbRows, paintContext, cbRegions);
        } else if (regionContainsTop && viewer.settings.getGraphHeight() > 0) {
            drawAnnotations(buildRows(ranges, visibleRegions), paintContext, cbRegions);
        }

        long positionsStartTime = System.currentTimeMillis();

        // The value -2 selects the ruler path of drawSiteNumbers, drawn once per clip range.
        if (regionContainsTop) {
            for (ResidueRange range : cbRanges) {
                drawSiteNumbers(-2, range.minimum, range.maximum, context);
            }
        }
        long positionsTime = System.currentTimeMillis() - positionsStartTime;
        if (timing) {
            Logs.temp("to " + positionsTime + " to draw position characters");
        }

        long graphsStartTime = System.currentTimeMillis();
        // Graphs on index -2 follow the same split: they are updated for the whole visible ranges,
        // ABOVE_RESIDUES is drawn in top regions and BELOW_RESIDUES in the main panel.
        for (ResidueRange range : ranges) {
            updateGraphs(-2, range.minimum, range.maximum);
        }
        if (regionContainsTop) {
            for (ResidueRange range : cbRanges) {
                drawGraphs(context.implementation, g, -2, range.minimum, range.maximum, SequenceGraph.Location.ABOVE_RESIDUES);
            }
        }

        if (regionContainsMainPanel) {
            for (ResidueRange range : cbRanges) {
                drawGraphs(context.implementation, g, -2, range.minimum, range.maximum, SequenceGraph.Location.BELOW_RESIDUES);
            }
        }

        long graphsTime = System.currentTimeMillis() - graphsStartTime;
        if (timing) {
            Logs.temp("took " + graphsTime + " to draw graphs");
        }

        // Name labels and the tree first restore the full clip that drawFrameBorder may have
        // narrowed, then call it again so later painting keeps out of the sidebar.
        if (needTreeNames && viewer.settings.isSelectionVisible() && viewer.sidebar.getCount() > 0) {
            g.setClip(cb);
            for (ResidueRange range : cbRanges) {
                nameLabelRenderer.paint(context, g, needsGutter, contentInsetIfNeeded, rows, regionContainsTop, regionContainsMainSelection, regionContainsMainPanel, regionContainsLeftSelection, range, ranges.get(0));
            }
            drawFrameBorder(context);
        }

        if (mainPanelGraphs) {
            overlayPainter.paintOutsideRanges(cbRanges, context, selection);
            overlayPainter.paintResidueRanges(cbRanges, context, selection);
        }
        if (viewer.options.isHighlighting()) {
            nameLabelRenderer.paintSequenceInfo(context, true);
        }
        if (needTreeNames && viewer.highlightLayer.isEnabled()) {
            g.setClip(cb);
            for (ResidueRange range : cbRanges) {
                treeRenderer.drawTree(range.minimum, range.maximum, context.implementation, contentInsetIfNeeded);
            }
            drawFrameBorder(context);
        }

        // Drawn last, so the notice sits on top of everything else in the main panel.
        if (regionContainsMainPanel) {
            drawReadLimitNotice(context);
        }
    }

    /**
     * After this, the next non-antialiased annotation pass clears the extent cache before using
     * it.
     */
    public void setStale(boolean stale) {
        this.stale = stale;
    }

    /**
     * Non-antialiased passes clear the canvas hit regions and share the extent cache. Antialiased
     * passes use a throwaway cache marked stale, so they never read or fill the shared one and
     * leave its stale flag alone. Rows with a negative index are skipped. After a non-antialiased
     * pass the cache counts as fresh, and the translation layer is told that annotations were
     * painted.
     */
    private void drawAnnotations(List<RangeRow> rows, AnnotationPainter.PaintContext paintContext, List<Rectangle> cbRanges) {
        if (!paintContext.renderContext.antialiased) {
            viewer.canvas.clearHitRegions();
        }
        if (viewer.options.showAnnotations) {
            Map<PlacedAnnotation.PlacementKey, AnnotationPlacement.Extent> extentCache = this.extentCache;
            boolean stale = this.stale;
            if (paintContext.renderContext.antialiased) {
                extentCache = new HashMap<PlacedAnnotation.PlacementKey, AnnotationPlacement.Extent>();
                stale = true;
            } else {
                if (this.stale) {
                    extentCache.clear();
                }
            }

            for (RangeRow row : rows) {
                if (row.rowIndex < 0) {
                    continue;
                }
                AnnotationPainter.paint(paintContext, cbRanges, row.rowIndex, row.ranges, stale, extentCache);
            }
            if (!paintContext.renderContext.antialiased) {
                this.stale = false;
            }
            if (!paintContext.renderContext.antialiased) {
                viewer.translationLayer.annotationsPainted();
            }
        }
    }

    private void drawSiteNumbers(List<ResidueSpan> spans, RenderContext context) {
        for (ResidueSpan span : spans) {
            drawSiteNumbers(span.sequenceIndex, span.from, span.to, context);
        }
    }

    /**
     * Sets a budget of 500,000 units of work per call, spread over the span, so 1,000 residues
     * allow 500 per residue. Graphs over that budget are calculated in the background with
     * repaintListener and stay disabled while calculating; others are enabled at once. Only graphs
     * whose own index matches are touched.
     */
    private void updateGraphs(int sequenceIndex, int from, int to) {
        if (from > to) {
            return;
        }
        // Done in long so the subtraction cannot overflow; after the check above, diff is at least
        // 1.
        long diff = (long) to - from + 1;
        long workLimit = (diff > 0 ? 500000 / diff : Integer.MAX_VALUE);
        if (!viewer.graphs.hasGraphs(sequenceIndex)) {
            return;
        }
        List<SequenceGraphTrack> graphs = viewer.graphs.getGraphs(sequenceIndex);
        for (SequenceGraphTrack graph : graphs) {
            if (graph.getSequenceIndex() != sequenceIndex) {
                continue;
            }
            if (graph.getApproximateWorkPerResidue() > workLimit) {
                graph.calculateInBackground(repaintListener);
                if (graph.isCalculating()) {
                    graph.setEnabled(false);
                } else {
                    graph.setEnabled(true);
                }
            } else {
                graph.setEnabled(true);
            }
        }
    }

    /**
     * For a real sequence the end is clamped to its last residue, while the -2 graphs use the
     * range as given. Only enabled graphs with this index and location are drawn, and each graph's
     * position in the list goes to GraphRenderer.
     */
    private void drawGraphs(GeneiousGraphics2D implementation, Graphics2D g, int sequenceIndex, int from, int to, SequenceGraph.Location graphLocation) {
        if (sequenceIndex >= 0) {
            to = Math.min(to, viewer.residueModel.getSequenceLength(sequenceIndex) - 1);
        }
        if (from > to) {
            return;
        }
        if (!viewer.graphs.hasGraphs(sequenceIndex)) {
            return;
        }
        List<SequenceGraphTrack> graphs = viewer.graphs.getGraphs(sequenceIndex);
        for (int i = 0; i < graphs.size(); i++) {
            SequenceGraphTrack graph = graphs.get(i);
            if (graph.getSequenceIndex() != sequenceIndex) {
                continue;
            }
            if (graph.getDefaultLocation() != graphLocation) {
                continue;
            }
            if (!graph.isEnabled()) {
                continue;
            }

            GraphRenderer.RenderContext rc = new GraphRenderer.RenderContext(viewer, g, implementation, graph, i);
            if (viewer.options.isCompact()) {
                // In compact mode each call stays inside one unit: with unitWidth 10, from 23 and
                // to 47, the pieces are 23 to 29, 30 to 39 and 40 to 47.
                for (int compactStart = from; compactStart <= to; ) {
                    int compactEnd = compactStart - (compactStart % viewer.settings.unitWidth);
                    compactEnd += viewer.settings.unitWidth - 1;
                    if (compactEnd >= to) {
                        compactEnd = to;
                    }
                    GraphRenderer.renderRange(rc, compactStart, compactEnd);
                    compactStart = compactEnd + 1;
                }
            } else {
                GraphRenderer.renderRange(rc, from, to);
            }
        }
    }

    private void drawBandBackgrounds(List<ResidueRange> ranges, RenderContext context, int sidebarRightEdge, int sidebarLeft) {
        if (!context.highlightSelection) {
            return;
        }
        for (ResidueRange row : ranges) {
            int from = row.minimum;
            int to = row.maximum;

            GeneiousGraphics2D implementation = context.implementation;
            int left = from - (from % layout.charactersPerLine);

            Point2D.Double constantCoord = new Point2D.Double();

            if (sidebarLeft > 0) {
                implementation.setColor(SelectionColors.sidebar);
                implementation.fillRect(sidebarRightEdge, 0, sidebarLeft - sidebarRightEdge, viewer.panel.getCanvasHeight());
                drawMarkers(0, context);
            }
            implementation.setColor(SelectionColors.background);
            if (viewer.getLength() > 1) {
                int canvasWidth = viewer.panel.getCanvasWidth();
                // Wrapped views use the settings width instead of the panel's canvas width.
                if (viewer.displayMode.isWrapped()) {
                    canvasWidth = viewer.settings.getWidth();
                }
                implementation.fillRect(0, 0, canvasWidth, viewer.settings.getHeaderHeight());
            }

            if (sidebarLeft > 0) {
                implementation.setColor(SelectionColors.ruler);
                implementation.fillRect(sidebarRightEdge, 0, sidebarLeft - sidebarRightEdge, viewer.settings.getHeaderHeight());
            }

            if (compactMode) {
                for (int i = left; i <= to; i += layout.charactersPerLine) {
                    int lineNumber = i / layout.charactersPerLine;
                    int top = (int) canvasLayout.locate(0, i, CanvasLayout.CanvasPosition.TOP_OF_ALL_SEQUENCES, constantCoord).getY();

                    int bottom = top + layout.getContentHeight();

                    int leftOffset = 0;
                    int screenWidth = viewer.settings.getWidth();

                    if (lineNumber % 2 == 1) {
                        implementation.setColor(SelectionColors.band);
                        if (bandsEnabled) {
                            implementation.fillRect(leftOffset, top, screenWidth - leftOffset, bottom - top);

                            if (sidebarLeft > 0) {
                                implementation.setColor(SelectionColors.bandSelected);
                                implementation.fillRect(sidebarRightEdge, top, sidebarLeft - sidebarRightEdge, bottom - top);
                            }
                        }
                    }

                    if (lineNumber > 0) {
                        implementation.setColor(Color.GRAY);
                        implementation.drawLine(leftOffset, top, screenWidth, top);
                    }
                    if (sidebarLeft > 0) {
                        drawMarkers(top, context);
                    }
                }
            }
        }
    }

    private boolean compactMode;

    private void drawMarkers(final int canvasHeight, RenderContext context) {
        Point2D canvasLocation = viewer.canvas.locate(0, 0, CanvasLayout.CanvasPosition.HORIZONTAL_RESIZE, null);

        int left = (int) canvasLocation.getX();

        int markerTop = (int) canvasLocation.getY();

        context.graphics.setColor(Color.GRAY);
    }

    /**
     * Each span gets a row fill when its row has a selection colour or is highlighted by the read
     * layer. Outside compact mode a single fill from column 0 covers the row, so the loop stops
     * after one pass; in compact mode there is one fill per wrapped line the span touches.
     */
    private void drawSpanBackgrounds(List<ResidueSpan> spans, RenderContext context) {
        GeneiousGraphics2D implementation = context.implementation;
        int contentLeft = getContentLeft(context);
        Point2D.Double constantCoord = new Point2D.Double();
        for (ResidueSpan span : spans) {
            int sequenceIndex = span.sequenceIndex;
            int from = span.from;
            int to = span.to;
            Color color = selectionColors.colorFor(sequenceIndex, context.drawGrid, context.highlightSelection);
            boolean mapped = viewer.readLayer.isHighlighted(sequenceIndex);
            if (color == null && !mapped) {
                continue;
            }
            if (color != null) {
                implementation.setColor(color);
            }
            int left = from - (from % layout.charactersPerLine);
            for (int i = left; i <= to; i += layout.charactersPerLine) {
                int leftBase = i - (i % layout.charactersPerLine);
                if (!compactMode) {
                    leftBase = 0;
                }
                Point2D point = canvasLayout.locate(sequenceIndex, leftBase, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, constantCoord);
                if (bandsEnabled) {
                    int top = (int) point.getY();
                    int height = viewer.settings.getRowHeight(sequenceIndex);

                    // Rows that are not wrapped extend 100 pixels past the settings width; wrapped
                    // rows stop at it.
                    int width = viewer.settings.getWidth() + (viewer.displayMode.isWrapped() ? 0 : 100);
                    int leftEdge = 0;
                    // In base-level view, rows other than the read layer's highlighted sequence
                    // are trimmed to their gap-free part, padded by two residues and half a glyph
                    // on each side, and never start left of contentLeft. With 10 leading gaps and
                    // trailing gaps from 80, that covers residues 8 to 81.
                    if (viewer.settings.isBaseLevel() && sequenceIndex >= 0) {
                        if (sequenceIndex != viewer.readLayer.getHighlightedSequence()) {
                            SequenceCharSequence sequence = viewer.residueModel.getSequence(sequenceIndex);
                            int gapSpacing = 2;
                            int startResidue = Math.max(0, sequence.getLeadingGapsLength() - gapSpacing);
                            int endResidue = Math.min(sequence.length(), sequence.getTrailingGapsStartIndex() + gapSpacing - 1);

                            int startX = (int) (viewer.canvas.locate(sequenceIndex, startResidue, CanvasLayout.CanvasPosition.RESIDUES, null).getX() - viewer.settings.glyphWidth / 2.0);
                            int endX = (int) (viewer.canvas.locate(sequenceIndex, endResidue, CanvasLayout.CanvasPosition.RESIDUES, null).getX() + viewer.settings.glyphWidth / 2.0);
                            leftEdge = startX;
                            if (leftEdge < contentLeft)
                                leftEdge = contentLeft;
                            if (endX < contentLeft)
                                endX = contentLeft;

                            width = endX - leftEdge + 1;
                            // Translation rows also fill the label area, up to the larger of the
                            // label offset and contentLeft.
                            if (nameLabelRenderer.isTranslationRow(sequenceIndex))
                                implementation.fillRect(0, top, Math.max(viewer.settings.getLabelOffset(), contentLeft), height);
                        }
                    }
                    implementation.fillRect(leftEdge, top, width, height);

                    // The outline is trimmed so it starts no further left than 5 pixels before the
                    // clip and ends no further right than the label offset plus the clip's right
                    // edge plus 5. It is drawn one pixel outside the fill, and the fill colour is
                    // then restored for the next line.
                    if (mapped) {
                        int rightEdge = context.clipBounds.x - 5 - leftEdge;
                        if (rightEdge > 0) {
                            width -= rightEdge;
                            leftEdge += rightEdge;
                        }
                        rightEdge = leftEdge + width - (viewer.settings.getLabelOffset() + (int) context.clipBounds.getMaxX() + 5);
                        if (rightEdge > 0) {
                            width -= rightEdge;
                        }
                        implementation.setColor(SelectionColors.outline);
                        implementation.drawRect(leftEdge - 1, top - 1, width + 1, height + 1);
                        if (color != null)
                            implementation.setColor(color);
                    }
                }
                if (!compactMode) {
                    break;
                }
            }
        }
    }

    /**
     * Draws a numbered tick every step columns. An index below -1 is the ruler above all
     * sequences, counting to columnCount; -1 draws nothing; a real index draws per-sequence
     * numbers only when the layout has frame offsets, counting to that sequence's length.
     */
    private void drawSiteNumbers(int graphIndex, int from, int to, RenderContext rc) {

        GeneiousGraphics2D implementation = rc.implementation;
        boolean noLabels;
        int groupIndex;
        CanvasLayout.CanvasPosition canvasPosition;
        int endPoint;

        // Indices below -1 draw the site numbers above all sequences
        if (graphIndex < -1) {
            if (!viewer.options.showSiteNumbers) {
                return;
            }
            graphIndex = 0;
            groupIndex = 0;
            noLabels = false;
            canvasPosition = CanvasLayout.CanvasPosition.SITE_NUMBERS;
            endPoint = viewer.columnCount;
        } else if (graphIndex == -1) {
            return;
        } else {
            if (!this.layout.hasFrameOffset())
                return; // don't draw index unless we have frame offset info

            noLabels = viewer.isLargeSequence();
            groupIndex = 1;
            canvasPosition = CanvasLayout.CanvasPosition.PER_SEQUENCE_SITE_NUMBERS;
            // This length query registers residueListener; a negative result falls back to the
            // plain length.
            endPoint = viewer.residueModel.getSequenceLengthWith(graphIndex, residueListener);
            if (endPoint < 0) {
                endPoint = viewer.residueModel.getSequenceLength(graphIndex);
            }
        }

        Point2D.Double constantCoord = new Point2D.Double();
        Point2D.Double constant2 = new Point2D.Double();

        double charWidth = this.layout.getDigitScale();
        int panelWidth = viewer.settings.getWidth();

        long step;
        {
            // Spacing starts from the widest label: 1,234 columns format 1,235 as five characters,
            // and 3*5/2 gives 7, raised to 10. That is scaled by digit width over glyph width and
            // floored at 10, then rounded by roundStep, so a digit width of 7 and glyph width of
            // 10 give 7, then a step of 10.
            long MinDigitSpacing = 10;
            int cDigitSample = Math.max((3 * (String.format("%,d", endPoint + 1).length()) / 2), (int) MinDigitSpacing);
            cDigitSample = (int) (charWidth * cDigitSample / this.layout.glyphWidth);
            step = Math.max(cDigitSample, MinDigitSpacing);
            step = roundStep(step);
        }

        // j starts one below the last multiple of step at or under from, so j is the 0-based index
        // for label j+1: from 23 with step 10 starts at 19, labelled 20, while j = -1 stands for
        // the first column, labelled 1. The loop ends one step past to, capped at endPoint.
        long finalStep = Math.min(to + step, endPoint);
        long firstStep = from - (from % step) - 1;

        int lastMinimum = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;

        Font font = this.layout.getDigitFont();
        implementation.setFont(font);
        for (long j = firstStep; j < finalStep; j += step) {
            int topShift = 0;
            int rawCoordinate;
            // The first-column label is left out in wrapped view.
            if (j == -1 && viewer.displayMode.isWrapped()) {
                continue;
            } else {
                rawCoordinate = (int) (j == -1 ? 0 : j);
            }
            int alignedCoordinate = rawCoordinate;
            // For large sequences each tick moves to the next residue. If there is none the label
            // becomes ?, and a residue at or past endPoint ends the drawing. When the tick jumps
            // forward, topShift skips the ticks it passed over: with step 10, j 19 and next
            // residue 54, topShift is 2 and the next j is 49.
            if (noLabels) {
                alignedCoordinate = viewer.residueModel.findNextResidue(graphIndex, rawCoordinate, residueListener);
                if (alignedCoordinate < 0) {
                    alignedCoordinate = -1;
                } else {
                    if (alignedCoordinate > rawCoordinate) {
                        int diff = alignedCoordinate - rawCoordinate;

                        rawCoordinate = alignedCoordinate;
                        if (alignedCoordinate >= endPoint) {
                            return;
                        }
                        topShift = ((int) (diff / step)) - 1;
                    } else {
                        // When the tick already sits on a residue, findPrevResidue is checked. If
                        // its result p lies before the next tick, and the next residue after p is
                        // endPoint or more than a step past p, the label moves to p - 1, capped at
                        // endPoint - 1. The coordinate is then converted with toAlignedIndex.
                        int uninc = (int) (j + step);
                        int priorGap = viewer.residueModel.findPrevResidue(graphIndex, rawCoordinate, residueListener);
                        if (priorGap > -1 && priorGap < uninc) {
                            int r = viewer.residueModel.findNextResidue(graphIndex, priorGap + 1, residueListener);
                            if (r > -1 && (r == endPoint || r > priorGap + step)) {
                                rawCoordinate = priorGap - 1;
                                if (rawCoordinate >= endPoint)
                                    rawCoordinate = endPoint - 1;
                            }
                        }
                    }

                    alignedCoordinate = viewer.residueModel.toAlignedIndex(graphIndex, rawCoordinate, residueListener);
                }
            }

            String s;
            int siteIndex;
            // Per-sequence numbers come from toSiteNumber, while the ruler uses the aligned
            // column; labels are one-based with grouping separators.
            if (alignedCoordinate >= 0) {
                if (groupIndex == 1) {
                    siteIndex = viewer.toSiteNumber(graphIndex, rawCoordinate, alignedCoordinate);
                } else {
                    siteIndex = alignedCoordinate;
                }
                s = String.format("%,d", siteIndex + 1);
            } else {
                s = "?";
            }

            Point2D point = canvasLayout.locate(graphIndex, rawCoordinate, canvasPosition, constantCoord);

            double centerX = point.getX();
            // The label is centred on the column and then clamped on the right by the panel width
            // and on the left by the label offset; the left clamp is applied last, so it wins.
            double minY = point.getY() + this.layout.getLabelWidth();
            double width = StringDimensionUtilities.textWidth(s, font, rc.graphics);
            double minimum = centerX - width / 2.;
            if (minimum + width > panelWidth) {
                minimum = panelWidth - width;
            }
            if (minimum < viewer.settings.getLabelOffset()) {
                minimum = viewer.settings.getLabelOffset();
            }

            // On the last step before endPoint, the endPoint label is measured and placed. If it
            // would start within half a digit width of this label's right end, this label is
            // dropped and the loop moves on to endPoint - 1.
            if (finalStep == endPoint && j != endPoint - 1 && (j + step >= endPoint)) {
                String s2 = String.format("%,d", endPoint);
                double width2 = StringDimensionUtilities.textWidth(s2, font, rc.graphics);
                double point2 = canvasLayout.locate(graphIndex, endPoint - 1, constant2).getX();
                double minimum2 = point2 - width2 / 2.;
                if (minimum2 + width2 > panelWidth) {
                    minimum2 = panelWidth - width2;
                }
                if (minimum2 <= minimum + width + charWidth * 0.5) {
                    // the last number would overlap this one, so jump to it instead
                    j = endPoint - step - 1;
                    continue;
                }
            }

            // Otherwise the last step is shortened so the next tick lands on endPoint - 1: with
            // endPoint 1,234, step 10 and j 1,229, the next j is 1,233, labelled 1,234.
            if (j < endPoint - 1 && finalStep == endPoint && j + step >= endPoint) {
                j = endPoint - step - 1;
            }

            if (topShift > 0) {
                j += step * topShift;
            }

            int siteNumberY = (int) minY;

            // A label that starts left of the previous label's right edge plus half a digit, at
            // the same y, is skipped; the first label always passes because both markers start at
            // Integer.MIN_VALUE.
            if (minimum < lastMinimum && siteNumberY == lastY) {
                continue;
            }
            lastMinimum = (int) (minimum + width + charWidth * 0.5);
            lastY = siteNumberY;

            // Labels outside the xOffset to yOffset columns are not drawn, but they still block
            // later overlapping labels because lastMinimum was already updated.
            if (rc.xOffset >= 0 && (rawCoordinate < rc.xOffset || rawCoordinate > rc.yOffset))
                continue;


            double y = minY - 3;

            implementation.setColor(Color.DARK_GRAY);

            // The text sits half a label width above the tick, and the tick runs from 3 pixels
            // above minY down to minY at the column centre.
            implementation.drawStringCentred(s, (int) (minimum + width / 2), (int) y - (int) (this.layout.getLabelWidth() / 2) + ViewerFlags.mode + 1);
            implementation.drawLine((int) Math.round(centerX), (int) y, (int) Math.round(centerX), (int) minY);
            implementation.setColor(Color.BLACK);
        }
    }

    /**
     * Returns the smallest of 2, 2.5, 5 or 10 times base that is not below step, where base is the
     * smallest power of ten whose tenfold is at least step. For example 12 gives 20, 23 gives 25,
     * 37 gives 50, 60 gives 100 and 10 gives 10. The Long.MAX_VALUE check stops base from
     * overflowing.
     */
    private static long roundStep(long step) {
        long base = 1;
        while (base * 10 < step) {
            if (base >= Long.MAX_VALUE / 10) {
                break;
            }
            base *= 10;
        }
        if (step > base * 5) {
            return base * 10;
        }
        if (step > base * 5 / 2) {
            return base * 5;
        }
        if (step > base * 2) {
            return base * 5 / 2;
        }
        return base * 2;
    }

    /**
     * A single shared task that residueListener queues through CallSoon.
     */
    private Runnable repaintTask = new Runnable() {
        public void run() {
            viewer.repaint();
        }
    };
    /**
     * Passed to background graph calculations; each change they report triggers a repaint.
     */
    private SimpleListener repaintListener = new SimpleListener() {
        public void objectChanged() {
            viewer.repaint();
        }
    };
    /**
     * Registered through residue model queries in drawSiteNumbers. When getLength is at most 1,000
     * and the model is not updating, the repaint is queued with no delay; otherwise it waits 500
     * ms.
     */
    SimpleListener residueListener = new SimpleListener() {
        public void objectChanged() {
            if (viewer.getLength() <= 1000 && !viewer.residueModel.isUpdating()) {
                CallSoon.add(repaintTask, 0, true);
            } else {
                CallSoon.add(repaintTask, 500, true);
            }
        }

    };
    /**
     * Annotation extents keyed by placement, reused across non-antialiased passes until setStale
     * marks them stale.
     */
    private Map<PlacedAnnotation.PlacementKey, AnnotationPlacement.Extent> extentCache = new HashMap<PlacedAnnotation.PlacementKey, AnnotationPlacement.Extent>();
    /**
     * Starts true, so the first annotation pass builds the cache from scratch.
     */
    private boolean stale = true;
    /**
     * Null until the first drawSequences call that finds columns in the clip.
     */
    private List<ResidueRange> lastRanges;

    public List<ResidueRange> getLastRanges() {
        return lastRanges;
    }
}
