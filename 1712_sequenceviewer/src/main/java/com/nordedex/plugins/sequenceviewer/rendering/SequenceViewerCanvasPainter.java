/*
 * Paints one region of the sequence viewer canvas per call, from residues, backgrounds and
 * annotations down to ruler numbers, labels, tree, selection and tooltip. paint runs doPaint
 * (inside the on-disk sequence list's invokeWhileHoldingLock when such a list exists), and doPaint
 * hands over to paintRegion. On screen, paintRegion re-renders a region into a cached per-region
 * image only when that region was marked dirty or its image was lost, resized or freshly created,
 * then copies the image out and draws the selection and row overlays over it. paintContent turns
 * the clip and the visible area into residue ranges, row segments and spans, then draws each layer
 * in a fixed order so later layers cover earlier ones. Render timings drive a shared quality flag:
 * a slow frame switches to low quality, and a delayed background task switches back and repaints.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.ReleaseMode;
import com.nordedex.geneious.common.log.Log;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationDrag;
import com.nordedex.plugins.sequenceviewer.AnnotationGraph;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.RowLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerConstants;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationInteractionHandler;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPlacement;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPlacement2;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationLayout;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;
import com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.TextMetrics;
import com.nordedex.utilities.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Paints the residues, annotations, graphs, numbering and labels of the sequence viewer canvas.
 * <p/>
 * On screen each region is rendered into a cached back buffer which is then copied to the supplied graphics;
 * when printing or saving an image the content is drawn directly.
 */
public final class SequenceViewerCanvasPainter implements SequenceViewerPainter {

    /**
     * Initial rendering quality: true starts in high quality mode
     */
    private static final boolean DEFAULT_ENABLED = true;

    /**
     * Length of each region's ring of recent render durations, used for the frames-per-second
     * readout when timings are shown; the timing code in paintRegion wraps its write index at 10
     * and marks a ring full when it writes slot 9.
     */
    private static final int RENDER_TIME_SAMPLES = 10;
    /**
     * Indexed as [region ordinal][ring slot]; each slot holds one render duration in milliseconds.
     */
    private long[][] renderTimes = new long[PaintParameters.Region.values().length][RENDER_TIME_SAMPLES];
    /**
     * A region's average is reported only after all of its slots have been written once, so a
     * partly filled ring never shows a misleading rate.
     */
    private boolean[] timeBufferFull = new boolean[PaintParameters.Region.values().length];
    /**
     * Next ring slot to write for each region; it advances modulo 10 after every timed paint of
     * that region.
     */
    private int[] timeIndex = new int[PaintParameters.Region.values().length];

    /**
     * Size of the ring of wall-clock timestamps of MAIN or ALL frames; counting the entries from
     * the last second gives the observed frame rate, which therefore never exceeds 499.
     */
    private static final int FRAME_HISTORY_SIZE = 500;
    /**
     * Slot the next frame timestamp goes into; it wraps to 0 at FRAME_HISTORY_SIZE.
     */
    private int frameHistoryIndex = 0;
    private long[] frameTimes = new long[FRAME_HISTORY_SIZE];
    /**
     * Recomputed only when MAIN or ALL is painted with timings on, but kept between paints, so
     * timing lines for other regions repeat the last observed count.
     */
    private int recentFrameCount = 0;
    /**
     * When true, thread and JVM CPU times are sampled around each paint and added to slow-frame
     * log lines; otherwise the starting samples are 0 and the reported durations are -1.
     */
    private static final boolean RUNNING_TEST = TestGeneious.isRunningTest();
    /**
     * Counts each non-empty paint that gets past the buffer-copy loop; only used to number log
     * lines.
     */
    private int paintCount = 0;
    /**
     * Running sum for the test-mode average render time at the current zoom level.
     */
    private long totalRenderMillis = 0;
    /**
     * Starts at -1 so the first frame after each zoom change is counted but left out of the sum;
     * with frames of 40, 30 and 20 ms the logged averages are 30 and then 25.
     */
    private int averagedRenderCount = -1;
    /**
     * Zoom level the running average belongs to; when the zoom differs, the sum and count are
     * reset.
     */
    private double lastZoomLevel = 0.0;

    public static final Color WHITE = Color.WHITE;
    public static final Color BLACK = Color.BLACK;
    public static final Color ORANGE = Color.ORANGE;
    public static final Color DARK_ORANGE = Color.ORANGE.darker();
    public static final Color BLUE = Color.BLUE;
    public static final Color CUSTOM_BLUE = new Color(100, 100, 255);

    /**
     * Back buffers, one per region, kept for reuse between paints
     */
    private Image[] bufferImages = new Image[PaintParameters.Region.values().length];

    /**
     * Per-region dirty flags, and also the monitor that guards them. paintRegion clears a region's
     * flag when it starts rendering, so a mark made while rendering is still running survives and
     * forces one more render next time.
     */
    private final boolean[] needsRepaint = new boolean[PaintParameters.Region.values().length];
    /**
     * Device configuration the cached images were created for. An image is reused only when the
     * current graphics returns this same configuration object, so a change of screen forces new
     * images.
     */
    private GraphicsConfiguration bufferConfiguration = null;
    /**
     * Filled only when a region really re-renders, not when its buffer is merely copied; a region
     * that never re-rendered has no entry.
     */
    private EnumMap<PaintParameters.Region, Long> lastDrawMillis = new EnumMap<PaintParameters.Region, Long>(PaintParameters.Region.class);
    /**
     * Number of real re-renders per region, updated next to lastDrawMillis.
     */
    private EnumMap<PaintParameters.Region, Long> drawCounts = new EnumMap<PaintParameters.Region, Long>(PaintParameters.Region.class);

    /**
     * Read by the paint thread and written by the two background tasks below. While false, new
     * content is drawn without antialiasing and with LOW transformer quality.
     */
    private boolean highQuality = DEFAULT_ENABLED;
    private boolean zeroBasedNumbering = false;

    /**
     * Scheduled 100 ms after a low-quality render; if the viewer is still in low quality it
     * switches back and asks the manager for an immediate repaint, so the content is drawn again
     * at full quality.
     */
    private Runnable restoreHighQualityTask = new Runnable() {
        @Override
        public void run() {
            if (!highQuality) {
                Log.info("Delay has elapsed. Go back to high quality rendering now");
                highQuality = true;
                manager.repaintImmediately();
            }
        }
    };

    /**
     * Run on the background runner after a slow frame, so the frame being painted finishes in high
     * quality and the change takes effect on the next render.
     */
    private Runnable lowQualityTask = new Runnable() {
        @Override
        public void run() {
            highQuality = false;
        }
    };

    /**
     * True only while paint is running doPaint; the finally block resets it even when painting
     * throws.
     */
    private boolean painting = false;
    /**
     * Static, so it is shared by every painter in the JVM. It stays false until the first
     * non-empty paint completes, so that first frame can neither switch to low quality nor produce
     * a slow-frame log line.
     */
    private static AtomicBoolean slowFrameFlag = new AtomicBoolean(false);
    private boolean hasRenderedOnce = false;

    private SequenceViewerLocations locations;
    private SequenceViewerManager manager;
    /**
     * Static switch that gates the alternate block shading in drawRowBands and every span
     * background fill in fillSpanBackgrounds.
     */
    private static boolean drawFills = true;
    private CanvasLayout canvasLayout;
    private SequenceCanvasTreeRenderer treeRenderer;
    public ColorPalette palette;
    public ResidueRenderer residueRenderer;
    public SequenceLabelRenderer labelRenderer;
    public SelectionPainter selectionPainter;
    public SequenceColors sequenceColors;
    public AnnotationInteractionHandler annotationHandler;

    /**
     * Read from the wrapping option at the start of each paintContent call and used by
     * drawRowBands, drawAnnotationRows and fillSpanBackgrounds in that same call.
     */
    private boolean wrapping;

    /**
     * Annotation placements kept across screen paints and handed to the annotation renderer; it is
     * cleared only when clearPlacementCache is set, and printing never touches it.
     */
    private Map<AnnotationPlacement.PlacementKey, AnnotationPlacement2.Match> placementCache = new LinkedHashMap<AnnotationPlacement.PlacementKey, AnnotationPlacement2.Match>();

    /**
     * When true the annotation placements are cleared and recomputed on the next paint.
     */
    private boolean clearPlacementCache = true;

    /**
     * Attached in updateGraphsForSpan to graphs whose span exceeds the per-paint budget, so any
     * change to such a graph requests a repaint.
     */
    private SimpleListener repaintListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            manager.requestRepaint();
        }
    };

    /**
     * Passed to residue lookups in drawPositionNumbers. When notified, it schedules a repaint at
     * once for up to 1000 sequences while the residues are not busy, and after 500 ms otherwise.
     */
    SimpleListener delayedRepaintListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            // Repaint immediately for small documents, otherwise wait a little
            if (manager.getSequenceCount() <= 1000 && !manager.residues.isBusy()) {
                manager.backgroundRunner.schedule(repaintTask, 0L, true);
            } else {
                manager.backgroundRunner.schedule(repaintTask, 500L, true);
            }
        }
    };

    private Runnable repaintTask = new Runnable() {
        @Override
        public void run() {
            manager.requestRepaint();
        }
    };

    /**
     * Ranges of the whole visible main panel from the latest paintContent call; null until content
     * has been painted once.
     */
    private List<VisibleRange> lastVisibleRanges;

    /**
     * @return How long in milliseconds the last rendering of the main region took, or -1 if it has not been rendered yet
     */
    public long getLastMainRenderMillis() {
        final Long aLong = lastDrawMillis.get(PaintParameters.Region.MAIN);
        return aLong != null ? aLong : -1;
    }

    /**
     * Called after every re-render done in low quality, so high quality comes back 100 ms later
     * through restoreHighQualityTask.
     */
    private void scheduleRestoreHighQuality() {
        manager.backgroundRunner.schedule(restoreHighQualityTask, 100L, true);
    }

    /**
     * Unlike the scheduled task, this only flips the flag and requests no repaint; the caller must
     * trigger the repaint that draws at full quality.
     */
    public void restoreHighQualityNow() {
        if (!highQuality) {
            Log.info("Something changed - back to high quality rendering now");
            highQuality = true;
        }
    }

    /**
     * Mark all of the render areas except the mini map as dirty so they get rebuilt during the next render
     */
    public void markAllForRepaint() {
        // The MINI_MAP flag is saved and put back, so only the other regions are dirtied and the
        // mini map keeps whatever state it had.
        synchronized (needsRepaint) {
            final boolean b = needsRepaint[PaintParameters.Region.MINI_MAP.ordinal()];
            Arrays.fill(needsRepaint, true);
            needsRepaint[PaintParameters.Region.MINI_MAP.ordinal()] = b;
        }
    }

    /**
     * Mark the MINI_MAP area as dirty so it gets rebuilt during the next render
     */
    public void markMiniMapForRepaint() {
        synchronized (needsRepaint) {
            needsRepaint[PaintParameters.Region.MINI_MAP.ordinal()] = true;
        }
    }

    /**
     * @param enable if true, 0-based positions will be shown in the ruler
     */
    public void setZeroBasedNumbering(boolean enable) {
        zeroBasedNumbering = enable;
    }

    /**
     * @param region the PaintParameters.Region to poll for state
     * @return how long the last paint operation for the requested region took, in ms
     */
    public long getLastDrawMillis(PaintParameters.Region region) {
        // Unboxes the stored value, so the region must have been re-rendered at least once before
        // this is called; getLastMainRenderMillis is the variant that returns -1 instead.
        return lastDrawMillis.get(region);
    }

    /**
     * @param region the PaintParameters.Region to poll for state
     * @return how many times the requested region has been drawn
     */
    public long getDrawCount(PaintParameters.Region region) {
        // Same precondition as getLastDrawMillis: the region needs at least one real re-render.
        return drawCounts.get(region);
    }

    /**
     * Works on a copy so the caller's rectangle is left as it was; basis (10, 20, 100, 50) with dx
     * 5 and dy 7 gives (15, 27, 100, 50).
     */
    private static Rectangle translatedRectangle(Rectangle basis, int dx, int dy) {
        Rectangle r = new Rectangle(basis);
        r.translate(dx, dy);
        return r;
    }

    /**
     * @return the SequenceViewerManager this painter renders for
     */
    @Override
    public SequenceViewerManager getManager() {
        return manager;
    }

    /**
     * @return true while paint is in progress
     */
    public boolean isPainting() {
        return painting;
    }

    @Override
    public void paint(final PaintParameters parameters) {
        if (manager.isDisposed()) {
            if (ReleaseMode.isRelease()) {
                Log.error("Painting a disposed sequence viewer. Ignoring it");
                return;
            }
            throw new IllegalStateException("Shouldn't be painting a disposed sequence viewer " + manager.toDetailedDebugString());
        }
        // The flag is reset in the finally block, and setHasPaintedSinceBoundsChanged is reached
        // only when painting returned normally.
        painting = true;
        try {
            SequenceListOnDisk sequenceListOnDisk = manager.getSequenceListOnDisk();
            if (sequenceListOnDisk != null) {
                sequenceListOnDisk.invokeWhileHoldingLock(new Runnable() {
                    @Override
                    public void run() {
                        doPaint(parameters);
                    }
                });
            } else {
                doPaint(parameters);
            }
        } finally {
            painting = false;
        }
        manager.panel.setHasPaintedSinceBoundsChanged(true);
    }

    public void doPaint(final PaintParameters parameters) {
        // Status messages are refreshed before and after painting, so anything the paint changes
        // shows up at once.
        manager.statusMessages.refresh();
        try {
            // While the clipboard is printing or saving, ordinary screen paints only get a white
            // fill, so the two kinds of rendering never run at the same time.
            if (manager.clipboard.isPrinting() && !parameters.printingOrSavingImage) {
                Log.warn("Ignoring standard paint while printing/saving");
                fillWhite(parameters);
                return;
            }

            // When a sequence load is pending, the clip is whitened, the load is completed, and
            // paintRegion runs in pre-render mode, in which it can only copy an existing buffer
            // and never draws new content.
            final boolean preRender = manager.sequenceLoader.isPending();
            if (preRender) {
                fillWhite(parameters);
                manager.sequenceLoader.completePending();
            }
            paintRegion(parameters, preRender);
        } catch (RuntimeException ex) {
            // Under tests the stack trace is printed before the exception is rethrown unchanged.
            if (TestGeneious.isRunningTest()) {
                ex.printStackTrace();
            }
            throw ex;
        }
        manager.statusMessages.refresh();
    }

    private void fillWhite(PaintParameters parameters) {
        // Fills the current clip bounds, not the whole region.
        parameters.graphics.setColor(Color.WHITE);
        Rectangle clip = parameters.graphics.getClipBounds();
        parameters.graphics.fill(clip);
    }

    public boolean hasRendered() {
        return hasRenderedOnce;
    }

    /**
     * Render the requested region, either through a cached back buffer (on screen) or directly (printing or
     * saving an image).
     *
     * @param parameters what and where to paint
     * @param preRender  true if this invocation only reuses an existing back buffer and never renders new content
     */
    private void paintRegion(PaintParameters parameters, boolean preRender) {
        if (!preRender) {
            // Annotation updates are suspended for every region except the mini map before any
            // content is drawn.
            if (parameters.region != PaintParameters.Region.MINI_MAP) {
                manager.annotations.setSuspended(true);
            }

            // The manager's repaint flag is reset before repaintViews runs, so a request made
            // during this paint is not lost.
            manager.resetRepaintFlag();

            assert !manager.isDisposed() : "Should not be painting a disposed sequence viewer - noLongerViewed(false) has been called on it. isShowing="
                    + manager.panel.isShowing();

            manager.repaintViews(false);
        }

        // Wall-clock start time for the duration used by the slow-frame check, the statistics and
        // the timing display.
        long start = SystemUtilities.milliTime();
        long threadStart = RUNNING_TEST ? SystemUtilities.getCurrentThreadCpuTime() : 0;
        long processStart = RUNNING_TEST ? SystemUtilities.getJavaVirtualMachineCpuTime() : 0;

        Graphics2D outerGraphics = parameters.graphics;
        Graphics2D graphics = outerGraphics;

        // Antialiasing is off by default and turned on only for printing or saving images;
        // re-rendered content later picks its own setting from the quality mode.
        GuiUtilities.setAntialiasing(graphics, false);
        if (parameters.printingOrSavingImage) {
            GuiUtilities.setAntialiasing(graphics, true);
        }

        Rectangle visibleRegion = parameters.visibleRegion;

        Rectangle currentRenderRegion = graphics.getClipBounds();

        // On screen the whole visible region is buffered, otherwise just draw what is requested
        boolean pauseForBacking = parameters.bufferedRenderEntireImage
                && graphics.getDeviceConfiguration() != null;

        // Without a back buffer there is nothing cached to show, so a pre-render has nothing to
        // do.
        if (!pauseForBacking && preRender) {
            return;
        }

        // A buffered region covers the whole visible region, so the image can serve any later clip
        // inside it; unbuffered painting covers only the current clip.
        Rectangle virtualRegion = pauseForBacking
                ? visibleRegion
                : currentRenderRegion;

        int width = (int) virtualRegion.getWidth();
        int height = (int) virtualRegion.getHeight();
        int left = (int) virtualRegion.getMinX();
        int top = (int) virtualRegion.getMinY();

        Image backbuffer = null;

        // An empty area paints nothing and records no timing.
        if (height > 0 && width > 0) {
            manager.selectionManager.updatePulses(parameters.printingOrSavingImage);

            int bufferIndex = parameters.region.ordinal();

            boolean bufferIsValid;

            // The dirty flag is read and cleared under one lock. A buffered region with a clean
            // flag only needs its image copied; a pre-render always assumes the image is valid.
            if (!preRender) {
                synchronized (needsRepaint) {
                    bufferIsValid = pauseForBacking
                            && !needsRepaint[bufferIndex];
                    needsRepaint[bufferIndex] = false;
                }
            } else {
                bufferIsValid = true;
            }

            final PaintParameters.Region region = parameters.region;
            // Regions fixed to the left or top ignore the matching scroll offset, so they stay put
            // while the canvas scrolls.
            int offsetX = region.sticksToLeft ? 0 : canvasLayout.getOffsetX();
            int offsetY = region.sticksToTop ? 0 : canvasLayout.getOffsetY();

            // The loop runs again whenever the VolatileImage loses its contents during the pass,
            // so the region is drawn again into a restored image.
            do {
                // Reset to HIGH at the start of every pass, so a pass that only copies the buffer
                // leaves the overlays drawn in high quality.
                manager.graphicsTransformer.setQuality(SequenceViewerGraphicsTransformer.Quality.HIGH);

                if (pauseForBacking) {
                    GraphicsConfiguration localGraphicsConfiguration = graphics.getDeviceConfiguration();

                    Image find = bufferImages[bufferIndex];

                    // validate either keeps the image, reports it as incompatible (it is dropped
                    // and replaced) or reports it as restored, in which case its pixels are
                    // undefined and the content must be drawn again.
                    if (find instanceof VolatileImage) {
                        int contains = ((VolatileImage) find).validate(localGraphicsConfiguration);
                        if (contains == VolatileImage.IMAGE_INCOMPATIBLE) {
                            find = null;
                        } else if (contains == VolatileImage.IMAGE_RESTORED) {
                            bufferIsValid = false;
                        }
                    }

                    // An image is reused only for the same configuration and the same size. A
                    // pre-render skips the size check so it can still show a stale-sized image
                    // instead of nothing.
                    if (find != null
                            && localGraphicsConfiguration != null
                            && bufferConfiguration == localGraphicsConfiguration
                            && (preRender || find.getHeight(null) == height && find.getWidth(null) == width)) {
                        backbuffer = find;
                    } else {
                        // a pre-render never allocates a new back buffer
                        if (preRender) {
                            // The existing comment holds: with no usable image a pre-render ends
                            // here and leaves the white fill from doPaint.
                            return;
                        }

                        bufferIsValid = false;

                        // Recorded so the next paint can tell whether the new image still suits
                        // the device.
                        bufferConfiguration = localGraphicsConfiguration;

                        if (localGraphicsConfiguration == null) {
                            // With no device configuration an ordinary ARGB image is used instead
                            // of a volatile one.
                            backbuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        } else {
                            VolatileImage image = localGraphicsConfiguration.createCompatibleVolatileImage(width, height);

                            // A freshly created image that is already incompatible can't be drawn
                            // into, so this is treated as an illegal state.
                            if (image.validate(localGraphicsConfiguration) == VolatileImage.IMAGE_INCOMPATIBLE) {
                                throw new IllegalStateException("Should not happen");
                            }

                            backbuffer = image;
                        }
                        // Stored per region for the following paints.
                        bufferImages[bufferIndex] = backbuffer;
                    }

                    // draw into the back buffer from now on
                    Graphics2D backGraphics = (Graphics2D) backbuffer.getGraphics();
                    // The buffer graphics is shifted by (-left, -top) so every painter keeps using
                    // canvas coordinates; with left 300 and top 40, canvas point (300, 40) lands
                    // on buffer pixel (0, 0). parameters.graphics is swapped so all downstream
                    // painters draw into the buffer.
                    backGraphics.translate(-left, -top);
                    graphics = backGraphics;
                    graphics.setClip(left, top, width, height);
                    parameters.graphics = graphics;
                }

                // Content is drawn again only when the region is dirty, unbuffered, restored or
                // newly allocated.
                if (!bufferIsValid) {

                    if (preRender) {
                        return;
                    }

                    // Any re-render made in low quality schedules the return to high quality.
                    if (!highQuality) {
                        scheduleRestoreHighQuality();
                    }

                    // The white fill is made in buffer-local coordinates by shifting to (left,
                    // top) and back, so it covers the whole width by height area even when the
                    // canvas origin lies outside it.
                    graphics.translate(left, top);

                    graphics.setColor(Color.WHITE);
                    graphics.fillRect(0, 0, width, height);

                    graphics.translate(-left, -top);

                    // Printing gets HIGH quality with antialiasing, high-quality screen mode gets
                    // MEDIUM with antialiasing, and low-quality mode gets LOW without it.
                    if (parameters.printingOrSavingImage) {
                        GuiUtilities.setAntialiasing(graphics, true);
                        manager.graphicsTransformer.setQuality(SequenceViewerGraphicsTransformer.Quality.HIGH);
                    } else if (highQuality) {
                        GuiUtilities.setAntialiasing(graphics, true);
                        manager.graphicsTransformer.setQuality(SequenceViewerGraphicsTransformer.Quality.MEDIUM);
                    } else {
                        GuiUtilities.setAntialiasing(graphics, false);
                        manager.graphicsTransformer.setQuality(SequenceViewerGraphicsTransformer.Quality.LOW);
                    }

                    // The mini map draws through a DirectGraphicsTransformer; every other region
                    // shares the manager's transformer, whose quality was just set.
                    parameters.graphicsImplementation = new SequenceViewerGeneiousGraphicsImplementation(
                            parameters.graphics,
                            parameters.region == PaintParameters.Region.MINI_MAP ? new DirectGraphicsTransformer() : manager.graphicsTransformer,
                            visibleRegion,
                            parameters.printingOrSavingImage);

                    // Scrolling regions are shifted by the layout offsets while their content is
                    // painted, and the shift is undone straight after.
                    graphics.translate(-offsetX, -offsetY);
                    paintContent(parameters, (BufferedImage) null);
                    graphics.translate(offsetX, offsetY);
                }

                if (pauseForBacking) {
                    // Unless sharpening replaces it, the image shown on screen is the back buffer
                    // itself.
                    Image image = backbuffer;

                    // Sharpening works on a snapshot of a volatile image: it convolves a
                    // translucent copy with a 3x3 kernel whose weights add up to zero, and shows
                    // the result while the cached buffer stays unsharpened.
                    if (manager.renderSettings.isSharpenEnabled() && backbuffer != null && backbuffer instanceof VolatileImage) {
                        BufferedImage sourceImage = GuiUtils.toCompatibleImage(((VolatileImage) backbuffer).getSnapshot(), Transparency.TRANSLUCENT, outerGraphics);

                        float[] data = new float[]{
                                -1, -1, -1,
                                -1, 8, -1,
                                -1, -1, -1
                        };

                        image = GuiUtils.convolve(sourceImage, data, 3, 3, outerGraphics);
                    }

                    // The buffer graphics is disposed and the caller's graphics restored before
                    // copying, so the overlays below draw straight onto the target.
                    parameters.graphics.dispose();
                    parameters.graphics = outerGraphics;

                    // The image is drawn at the region's (left, top), which undoes the shift
                    // applied to the buffer graphics.
                    parameters.graphics.translate(left, top);
                    parameters.graphics.drawImage(image, 0, 0, null);
                    parameters.graphics.translate(-left, -top);
                }

                // A pre-render stops after one copy and skips the overlays, statistics, animation
                // and refresh scheduling.
                if (preRender) {
                    return;
                }

            } while (pauseForBacking
                    && backbuffer instanceof VolatileImage
                    && ((VolatileImage) backbuffer).contentsLost());

            // overlays are always drawn directly, on top of the buffered content
            parameters.graphicsImplementation = new SequenceViewerGeneiousGraphicsImplementation(
                    parameters.graphics,
                    manager.graphicsTransformer,
                    visibleRegion,
                    parameters.printingOrSavingImage);

            // Sequence brackets are drawn in the unshifted coordinates. Selection, row overlays
            // and tooltip are drawn with the layout offsets applied and clipped away from the
            // label area, and the clip and the shift are then undone.
            if (parameters.region != PaintParameters.Region.MINI_MAP) {
                drawSequenceBrackets(parameters);
                parameters.graphics.translate(-offsetX, -offsetY);
                Rectangle oldClip = graphics.getClipBounds();
                clipToVisibleResidues(parameters);
                selectionPainter.paintSelection(parameters);
                manager.rowPainter.paintRows(parameters);
                drawTooltip(parameters);
                graphics.setClip(oldClip);
                parameters.graphics.translate(offsetX, offsetY);
            } else {
                // The mini map gets only its frame as an overlay.
                manager.repainter.paintMiniMapFrame(parameters);
            }

            long duration = SystemUtilities.milliTime() - start;
            long threadDuration = RUNNING_TEST ? SystemUtilities.getCurrentThreadCpuTime() - threadStart : -1;
            long processDuration = RUNNING_TEST ? SystemUtilities.getJavaVirtualMachineCpuTime() - processStart : -1;

            // true once any frame has been painted before this one
            boolean wasSlow = slowFrameFlag.getAndSet(true);

            hasRenderedOnce = true;
            // Low quality is entered only after an earlier frame exists and this one took more
            // than 80 ms, while in high quality, not printing, not on a remote display and not
            // repainting continuously; a 120 ms frame under those conditions triggers the switch.
            if (wasSlow
                    && duration > 80
                    && highQuality
                    && !parameters.printingOrSavingImage
                    && !Utils.isRemoteDisplay()
                    && !manager.renderSettings.isContinuousRepaint()) {
                Log.info("Slow rendering of " + duration + " millseconds. Going into low quality mode");
                manager.backgroundRunner.execute(lowQualityTask);
            }

            // After a re-render done in low quality, the return to high quality is scheduled
            // again.
            if (!highQuality && !bufferIsValid) {
                scheduleRestoreHighQuality();
            }
            // Statistics count only real re-renders; the first re-render of a region stores its
            // duration and a count of 1.
            if (!bufferIsValid) {
                lastDrawMillis.put(parameters.region, duration);
                final Long aLong = drawCounts.get(parameters.region);
                final long newCount = aLong != null ? aLong + 1 : 1;
                drawCounts.put(parameters.region, newCount);
            }

            paintCount++;
            // Test mode logs every paint; otherwise only frames of at least 300 ms (50 ms under
            // tests) are logged, and never the first frame.
            if (SequenceViewerConstants.isTestMode()) {
                Log.info("took " + duration + " milliseconds to do draw " + paintCount + " for zoom level " + manager.zoom.level);
            } else if (duration >= (RUNNING_TEST ? 50 : 300) && wasSlow) {
                Log.info("took " + duration + " milliseconds to do draw " + paintCount + " for zoom level " + manager.zoom.level + " threadDuration=" + threadDuration + " vmDuration=" + processDuration);
            }

            if (manager.renderSettings.isShowingTimings()) {
                int index = parameters.region.ordinal();
                int timeInd = timeIndex[index];
                // The duration is written at the current slot, and the slot then advances modulo
                // 10; writing slot 9 marks the ring as full.
                if (timeInd == 9) timeBufferFull[index] = true;
                timeIndex[index] = (timeIndex[index] + 1) % 10;
                renderTimes[index][timeInd] = duration;
                StringBuilder rendTime = new StringBuilder();
                for (PaintParameters.Region reg : PaintParameters.Region.values()) {
                    index = reg.ordinal();
                    if (timeBufferFull[index]) {
                        long totalMills = 0;
                        for (int i = 0; i < 10; ++i)
                            totalMills += renderTimes[index][i];
                        // Ten samples adding up to 250 ms give 10000 / 250 = 40 FPS and "25.00
                        // millis"; a total of 0 is shown as Infinity so there is no division by
                        // zero.
                        String framesPerSecond = totalMills > 0 ? "" + ((10 * 1000) / totalMills) : "Infinity";
                        rendTime.append(reg + ": ").append(framesPerSecond).append(" FPS ").append("(").append(String.format("%1.2f millis", totalMills / 10.0)).append(") ");
                    }
                }
                // Only MAIN or ALL frames enter the frame history, so the observed rate reflects
                // the main view.
                if (region == PaintParameters.Region.ALL || region == PaintParameters.Region.MAIN) {
                    long currentTime = System.currentTimeMillis();
                    recentFrameCount = 0;
                    // Scans from the newest earlier timestamp backwards and stops at the first one
                    // at least a second old; unused slots hold 0 and stop the scan at once. Frames
                    // 100 ms apart give a count of 9.
                    for (int i = 1; i < FRAME_HISTORY_SIZE; ++i) {
                        int index2 = frameHistoryIndex - i;
                        if (index2 < 0) index2 += FRAME_HISTORY_SIZE;
                        long time = frameTimes[index2];
                        if (time <= currentTime - 1000) break;
                        ++recentFrameCount;
                    }
                    // The current frame is added only after the count, so it is not part of the
                    // count it reports.
                    frameTimes[frameHistoryIndex++] = currentTime;
                    if (frameHistoryIndex >= FRAME_HISTORY_SIZE) frameHistoryIndex = 0;
                }
                if (recentFrameCount > 0) {
                    rendTime.append("Observed " + (pauseForBacking ? "" : "Non-Buffered ") + "FPS: " + recentFrameCount);
                }
                if (rendTime.length() > 0) {
                    manager.statusMessages.setMessage("Frames per second: " + rendTime.toString());
                }
                // In continuous mode every timed paint requests the next one, which keeps the rate
                // measurement running.
                if (manager.renderSettings.isContinuousRepaint()) {
                    manager.requestRepaint();
                }
            }
            // The test-mode average only uses paints whose clip equals the whole visible region,
            // so partial repaints can't skew it.
            if (SequenceViewerConstants.isTestMode() && visibleRegion.equals(virtualRegion)) {
                if (lastZoomLevel != manager.zoom.level) {
                    lastZoomLevel = manager.zoom.level;
                    averagedRenderCount = -1;
                    totalRenderMillis = 0;
                }
                ++averagedRenderCount;
                if (averagedRenderCount > 0) {
                    totalRenderMillis += (duration);
                    long averageRender = totalRenderMillis / averagedRenderCount;
                    Log.info("took " + averageRender + " milliseconds on average to render " + averagedRenderCount + " times for zoom level " + manager.zoom.level);
                }
            }
            if (region == PaintParameters.Region.MAIN) manager.zoom.notifyPainted();
            // While anything is animated, a repaint and a change-tracker update are scheduled 10
            // ms ahead after each paint, which keeps the animation loop going until hasAnimations
            // returns false.
            if (hasAnimations()) {
                manager.backgroundRunner.schedule(new Runnable() {
                    @Override
                    public void run() {
                        manager.requestRepaint();
                        manager.controls.changeTracker.update();
                    }
                }, 10L, false);
            }

            // When auto-refresh is on and due, the refresh is applied on the background runner 10
            // ms later together with a repaint.
            if ((Boolean) manager.controls.refreshOptions.autoRefresh.getValue() && manager.refreshController.isAutoRefreshDue()) {
                manager.backgroundRunner.schedule(new Runnable() {
                    @Override
                    public void run() {
                        manager.requestRepaint();
                        manager.controls.refreshOptions.applyRefresh();
                    }
                }, 10L, false);
            }
        }
    }

    /**
     * Pairs the exact visible ranges (no gaps) with the ranges computed with gaps, index by index,
     * and returns null when nothing is visible. When the two lists differ in length, the exact
     * ranges also serve as adjusted ranges. With forByteChunks, two ranges touching both ends of
     * the sequence are joined across the origin: with maxSequenceLength 1000, 0..99 and 900..999
     * become 900..1099.
     */
    public List<VisibleRange> getVisibleRanges(boolean forByteChunks) {
        List<VisibleRange> ranges = getCurrentRanges(false);
        List<VisibleRange> adjustedRanges = getCurrentRanges(true);

        if (ranges == null) {
            return null;
        }

        if (forByteChunks) {
            if (manager.graphicsTransformer.requiresWholePixelCoordinates() && ranges.size() == 2 && ranges.get(0).start == 0 && ranges.get(1).end == manager.maxSequenceLength - 1) {
                // The visible area wraps around the end of the sequence, so join both parts into one range
                ranges = Collections.singletonList(new VisibleRange(ranges.get(1).start, (ranges.get(0).end + manager.maxSequenceLength)));
                if (adjustedRanges != null && adjustedRanges.size() == 2) {
                    adjustedRanges = Collections.singletonList(new VisibleRange(adjustedRanges.get(1).start, (adjustedRanges.get(0).end + manager.maxSequenceLength)));
                }
            }
        }

        if (adjustedRanges == null || adjustedRanges.size() != ranges.size()) {
            adjustedRanges = ranges;
        }

        List<VisibleRange> currentRanges = new ArrayList<VisibleRange>();

        for (int index = 0; index < ranges.size(); index++) {
            VisibleRange range = ranges.get(index);
            VisibleRange adjusted = adjustedRanges.get(index);
            int adjustedStart = adjusted.start;
            int adjustedEnd = adjusted.end;

            // An adjusted start before the exact start means the gap-including range wrapped past
            // the origin, so with whole-pixel coordinates it is moved up one sequence length to
            // stay beside the exact range.
            if (adjustedStart < range.start) {
                if (manager.graphicsTransformer.requiresWholePixelCoordinates()) {
                    adjustedStart += manager.maxSequenceLength;
                    adjustedEnd += manager.maxSequenceLength;
                }
            }
            currentRanges.add(new VisibleRange(range.start, range.end, adjustedStart, adjustedEnd));
        }
        return currentRanges;
    }

    /**
     * Draws brackets showing which part of the parent viewer's visible range this viewer shows.
     */
    private void drawSequenceBrackets(PaintParameters parameters) {
        // Only a child viewer with a parent draws brackets, and they show the parent's visible
        // ranges in this viewer's coordinates.
        SequenceViewerManager parentManager = manager.panel.getParentManager();
        if (parentManager == null) return;
        final List<VisibleRange> visibleRanges = parentManager.painterState.getVisibleRanges(true);
        if (visibleRanges == null) return;

        SequenceViewerGeneiousGraphicsImplementation g = parameters.graphicsImplementation;

        boolean aliasing = ViewerUtils.setAntialiased(g, true);

        // Store the stroke so it can be restored afterwards
        Stroke stroke = g.getStroke();
        for (VisibleRange range : visibleRanges) {
            // A range covering the whole sequence needs no bracket and is skipped.
            if (range.start == 0 && range.end == manager.maxSequenceLength - 1) {
                continue;
            }
            Point2D startBase = manager.locations.getColumnPosition(0, range.start);
            Point2D endBase = manager.locations.getColumnPosition(0, range.end);
            // Bracket edges are moved half a character outward, so they fall on residue boundaries
            // instead of residue centres.
            double halfCharacterWidth = manager.layout.characterWidth / 2.0;
            int leftCoord = (int) Math.round(startBase.getX() - halfCharacterWidth);
            int rightCoord = (int) Math.round(endBase.getX() + halfCharacterWidth);

            Point2D startBase2 = manager.locations.getColumnPosition(0, range.adjustedStart);
            Point2D endBase2 = manager.locations.getColumnPosition(0, range.adjustedEnd);
            int leftCoord2 = (int) Math.round(startBase2.getX() - halfCharacterWidth);
            int rightCoord2 = (int) Math.round(endBase2.getX() + halfCharacterWidth);

            // The exact and adjusted edges are averaged and both pairs take the average, so the
            // top and bottom lines share one x span: lefts of 100 and 120 both become 110. The
            // four lines run from y 0 to the ruler offset.
            int offset = (leftCoord + leftCoord2) / 2;
            int rightOffset = (rightCoord + rightCoord2) / 2;
            leftCoord = offset;
            leftCoord2 = offset;
            rightCoord = rightOffset;
            rightCoord2 = rightOffset;
            int strokeWidth = 2;
            g.setColor(Color.GREEN.darker());
            g.setStroke(new BasicStroke(strokeWidth));
            int topHeight = 0;
            int bottomHeight = manager.layout.getRulerOffset();
            g.drawLine(leftCoord, bottomHeight, rightCoord, bottomHeight); // Bottom
            g.drawLine(leftCoord2, topHeight, rightCoord2, topHeight); // Top
            g.drawLine(leftCoord2, topHeight, leftCoord, bottomHeight);
            g.drawLine(rightCoord2, topHeight, rightCoord, bottomHeight);
        }
        // Stroke and antialiasing are restored so later drawing is unaffected.
        g.setStroke(stroke);
        ViewerUtils.setAntialiased(g, aliasing);
    }

    private boolean hasAnimations() {
        // Any animated colour scheme, animated graph or pulsing selection counts, and causes a
        // follow-up repaint to be scheduled after each paint.
        if (manager.colors.hasAnimatedColors()) return true;
        for (AnnotationGraph graph : manager.graphs.getGraphs(0)) {
            if (graph.getAnimation().isAnimated()) return true;
        }
        for (AnnotationGraph graph : manager.graphs.getAllGraphs()) {
            if (graph.getAnimation().isAnimated()) return true;
        }
        if (manager.selectionManager.isPulsing()) {
            return true;
        }
        return false;
    }

    private void drawTooltip(PaintParameters parameters) {
        // The tooltip is never printed, and an empty text draws nothing.
        if (parameters.printingOrSavingImage) return;
        String text = getTooltipText();
        if (text.length() == 0) return;
        Graphics2D g = parameters.graphics;
        Font font = manager.layout.getLetterBoldFont();
        int width = TextMetrics.getStringWidth(text, font, g) + 8;  // padding
        int height = TextMetrics.getStringHeight(text, font) + 4;    // padding

        // Offset from the mouse pointer
        Point where = manager.scrollHandler.getPointerLocation(false);
        // The box starts 15 px right of and 8 px below the pointer, with 4 px of horizontal and 2
        // px of vertical padding around the text.
        int left = where.x + 15;
        int top = where.y + 8;

        // fit tip into view
        Rectangle viewport = manager.canvas.getVisibleRect();
        // minx and miny are the left and top edges of the visible main area in canvas coordinates,
        // that is the viewport origin plus the layout offsets.
        int minx = viewport.x + manager.layout.getOffsetX();
        int miny = viewport.y + manager.layout.getOffsetY();

        // A box running past the right or bottom edge is shifted back inside: with minx 200,
        // viewport width 800 and box width 120, a left of 915 becomes 880.
        if (left + width > minx + viewport.width) {
            left = minx + viewport.width - width;
        }

        if (top + height > miny + viewport.height) {
            top = miny + viewport.height - height;
        }

        // never start off the canvas
        if (left < 1) {
            left = 1;
        }

        if (top < 1) {
            top = 1;
        }

        // With no header offset, or with scrollbars shown, a box that would touch the top edge is
        // pushed one pixel inside; the left edge is handled the same way just below.
        if ((manager.layout.getOffsetY() == 0 || manager.canvas.hasVerticalScrollbars())
                && top <= miny) {
            top = miny + 1;
        }
        if ((manager.layout.getOffsetX() == 0 || manager.canvas.hasHorizontalScrollbars()) && left <= minx) {
            left = minx + 1;
        }

        g.setFont(font);

        // Translucent blue fill (alpha 180) with a dark blue border and white antialiased text;
        // the translation is undone at the end so later drawing keeps its coordinates.
        g.setColor(new Color(0, 0, 0xff, 180));
        g.translate(left, top);
        g.fillRoundRect(0, 0, width, height, 3, 3);
        g.setColor(new Color(0, 0, 0x80));
        g.drawRoundRect(0, 0, width - 1, height - 1, 3, 3);
        g.setColor(Color.WHITE);

        int ascent = (int) TextMetrics.getAscent(g, font);
        Boolean antiAliasing = GuiUtilities.setAntialiasing(g, true);
        TextMetrics.drawString(g, text, 4, (height / 2) + 1 + ascent);
        GuiUtilities.setAntialiasing(g, antiAliasing);

        g.translate(-left, -top);
    }

    /**
     * @return the text shown in the small tooltip next to the mouse pointer, or an empty string
     */
    public String getTooltipText() {
        // The selection size and the fragment length are joined with one space; when both are
        // empty, the scroll handler's default description is used, and failing that its fallback
        // description.
        String sizeText = getSelectionSizeText();
        String fragSize = getAnnotationFragmentText();

        if (fragSize.length() > 0) {
            if (sizeText.length() > 0) {
                sizeText += " ";
            }
            sizeText += fragSize;
        }

        if (sizeText.isEmpty()) {
            sizeText = manager.scrollHandler.getDefaultDescription();
        }

        if (sizeText.isEmpty()) {
            sizeText = manager.scrollHandler.getFallbackDescription();
        }

        return sizeText;
    }

    private String getSelectionSizeText() {
        // Text is produced only while an annotation is being dragged, and only when that drag has
        // no annotation or its annotation is the selected one.
        if (!manager.scrollHandler.isDraggingAnnotation()) {
            return "";
        }

        AnnotationDrag drag = manager.scrollHandler.getActiveDrag();
        if (drag != null && drag.getAnnotation() != manager.selectionManager.getSelectedAnnotationWrapper()) {
            return "";
        }

        List<SelectedRegion> regions = manager.selectionManager.getSelectedRegions();
        if (regions.isEmpty()) {
            return "";
        }

        long totalLen = 0;
        long totalGapLen = 0;
        boolean ignoringGaps = false;

        // A selection spanning more than one sequence is measured in columns of the whole
        // selection range, gaps included.
        if (manager.selectionManager.getSelectionSpan().getLength() > 1) {
            totalLen = manager.selectionManager.getSelectionRange().getLength();
            ignoringGaps = true;
        } else {
            for (SelectedRegion region : regions) {
                Interval interval = region.getResidues();
                if (interval.getLength() == 0) {
                    continue;
                }

                // In an alignment, each region is first limited to the columns its first sequence
                // covers, then its residues are counted. A region over columns 10 to 19 on a
                // sequence starting at column 12 with 6 bases there gives 6 bp and 2 gaps.
                if (manager.isAlignment()) {
                    int sequenceIndex = region.getSequences().getMin();

                    int startColumn = interval.getMin();
                    int endColumnExclusive = interval.getMaxExclusive();

                    if (sequenceIndex >= 0) {
                        // limit to the columns the sequence covers
                        startColumn = Math.max(startColumn, manager.residues.getColumnStart(sequenceIndex));
                        endColumnExclusive = Math.min(endColumnExclusive, manager.residues.getColumnEnd(sequenceIndex));
                    }

                    if (!ignoringGaps) {
                        int length = manager.residues.countBases(sequenceIndex, startColumn, endColumnExclusive - 1, null);
                        // Integer.MIN_VALUE from countBases means no count is available; the
                        // region is then measured in columns, and all later regions are too.
                        if (length != Integer.MIN_VALUE) {
                            totalLen += length;
                            totalGapLen += (endColumnExclusive - startColumn) - length;
                            continue;
                        }
                        ignoringGaps = true;
                    }

                    totalLen += Math.max(0, endColumnExclusive - startColumn);
                } else {
                    totalLen += interval.getLength();
                }
            }
        }

        if (totalLen <= 0 && totalGapLen <= 0) {
            return "";
        }

        // The unit is bp for nucleotides and aa otherwise, and column or columns once gaps are
        // ignored; numbers get thousands separators, as in "1,234 bp & 3 gaps".
        String lengthUnit = manager.isNucleotide() ? " bp" : " aa";
        if (ignoringGaps) {
            lengthUnit = totalLen == 1 ? " column" : " columns";
        }

        String text = String.format("%,d", totalLen) + lengthUnit;
        if (!ignoringGaps && totalGapLen > 0) {
            text += String.format(" & %,d gap", totalGapLen) + (totalGapLen != 1 ? "s" : "");
        }

        return text;
    }

    private String getAnnotationFragmentText() {
        SequenceAnnotationWrapper selectedAnnotation = manager.selectionManager.getSelectedAnnotationWrapper();
        // A fragment length is shown only when the selected and the hovered annotations are two
        // different restriction sites on the same sequence, each with exactly one interval.
        if (selectedAnnotation == null || !selectedAnnotation.isRestrictionSite()) {
            return "";
        }
        SequenceAnnotationWrapper hoverAnnotation = manager.selectionManager.getHoverAnnotationWrapper();
        if (hoverAnnotation == null || !hoverAnnotation.isRestrictionSite() || hoverAnnotation == selectedAnnotation) {
            return "";
        }

        if (hoverAnnotation.getSequenceIndex() != selectedAnnotation.getSequenceIndex()) {
            return "";
        }

        if (selectedAnnotation.getNumberOfIntervals() != 1) {
            return "";
        }

        if (hoverAnnotation.getNumberOfIntervals() != 1) {
            return "";
        }

        SequenceAnnotationInterval sai1 = selectedAnnotation.getInterval(0);
        SequenceAnnotationInterval sai2 = hoverAnnotation.getInterval(0);

        // currentMin collects the smallest distance between cut indices and currentMax the
        // smallest distance between complement cut indices; starting at Integer.MAX_VALUE marks
        // "no pair seen".
        int currentMin = Integer.MAX_VALUE;
        int currentMax = Integer.MAX_VALUE;
        // circular sequences are also compared across the origin
        boolean wrapAround = manager.sequenceFilter.hasOffsetWindow(selectedAnnotation.getSequenceIndex());
        // With an offset window the selected cut is also compared shifted by up to three sequence
        // lengths either way. For a length of 1000 with cuts at 990 and 10, the direct distance is
        // 980, but the shift by -1000 gives 20.
        int min = wrapAround ? -3 : 0;
        int max = wrapAround ? 3 : 0;
        for (CutPosition cp1 : selectedAnnotation.getCutPositions()) {
            for (CutPosition cp2 : hoverAnnotation.getCutPositions()) {
                for (int i = min; i <= max; i++) {
                    int offset = i * manager.residues.getSequenceLength(selectedAnnotation.getSequenceIndex());
                    int d1 = cp1.getCutIndex(sai1) + offset;
                    int d2 = cp2.getCutIndex(sai2);
                    int dist1 = Math.abs(d1 - d2);
                    currentMin = Math.min(currentMin, dist1);

                    d1 = cp1.getComplementCutIndex(sai1) + offset;
                    d2 = cp2.getComplementCutIndex(sai2);
                    int dist2 = Math.abs(d1 - d2);
                    currentMax = Math.min(currentMax, dist2);
                }
            }
        }

        // Without any cut positions on either side nothing is shown; otherwise one number appears
        // when both strands agree, or "20/24" when they differ, followed by both annotation names.
        if (currentMin == Integer.MAX_VALUE || currentMax == Integer.MAX_VALUE) return "";
        StringBuilder sb = new StringBuilder();

        if (currentMin != currentMax) {
            sb.append(String.format("%,d/%,d", currentMin, currentMax));
        } else {
            sb.append(String.format("%,d", currentMin));
        }

        return sb.toString() + " (" + selectedAnnotation.getName() + " - " + hoverAnnotation.getName() + " fragment length)";
    }

    /**
     * Builds the helper renderers, all sharing this manager; the colour palette also receives this
     * painter, and the tree renderer and palette also get the layout and locations.
     */
    public SequenceViewerCanvasPainter(SequenceViewerManager manager, SequenceViewerLocations locations, CanvasLayout l) {
        this.manager = manager;
        this.locations = locations;
        canvasLayout = l;
        treeRenderer = new SequenceCanvasTreeRenderer(manager, l, locations);
        palette = new ColorPalette(manager, l, locations, this);
        residueRenderer = new ResidueRenderer(manager);
        labelRenderer = new SequenceLabelRenderer(manager);
        annotationHandler = new AnnotationInteractionHandler(manager);
        selectionPainter = new SelectionPainter(manager);
        sequenceColors = new SequenceColors(manager);
    }

    /**
     * One sequence row together with the ranges to paint in it; every row made by one
     * buildRowSegments call shares the same ranges list.
     */
    public static class SequenceRowSegments {
        public final List<VisibleRange> ranges;
        public final int sequenceIndex;

        public SequenceRowSegments(List<VisibleRange> ranges, int sequenceIndex) {
            this.ranges = ranges;
            this.sequenceIndex = sequenceIndex;
        }

        @Override
        public String toString() {
            return "seq: " + sequenceIndex + " - " + ranges;
        }
    }

    /**
     * Inclusive residue columns. The adjusted bounds equal start and end except where
     * getVisibleRanges pairs them with gap-including ranges; toString then shows both, as in
     * "5->10 (1005->1010)".
     */
    public static class VisibleRange {
        public final int start;
        public final int end;
        public final int adjustedStart;
        public final int adjustedEnd;

        public VisibleRange(int start, int end) {
            this(start, end, start, end);
        }

        public VisibleRange(int start, int end, int adjustedStart, int adjustedEnd) {
            this.start = start;
            this.end = end;
            this.adjustedStart = adjustedStart;
            this.adjustedEnd = adjustedEnd;
        }

        @Override
        public String toString() {
            String s = start + "->" + end;
            if (adjustedStart != start || adjustedEnd != end) {
                s += " (" + adjustedStart + "->" + adjustedEnd + ")";
            }
            return s;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VisibleRange that = (VisibleRange) o;
            if (this.start != that.start) return false;
            if (this.end != that.end) return false;
            if (this.adjustedStart != that.adjustedStart) return false;
            if (this.adjustedEnd != that.adjustedEnd) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + end;
            result = 31 * result + adjustedStart;
            result = 31 * result + adjustedEnd;
            return result;
        }
    }

    /**
     * One sequence paired with one inclusive column range, flattened from the row segments so
     * simple loops can paint row by row.
     */
    public static class SequenceSpan {
        int start;
        int end;
        int sequence;

        public SequenceSpan(int start, int end, int sequence) {
            this.start = start;
            this.end = end;
            this.sequence = sequence;
        }

        @Override
        public String toString() {
            return "seq=" + sequence + " from " + start + " to " + end;
        }
    }

    /**
     * Paints the canvas content: backgrounds, residues, annotations, graphs, numbering, labels and selection.
     *
     * @param parameters  what and where to paint
     * @param bufferImage image being painted into, may be null
     */
    private void paintContent(final PaintParameters parameters, final BufferedImage bufferImage) {
        Graphics2D g = parameters.graphics;
        Utils.isRemoteDisplay();
        // The mini map is painted entirely by the repainter, so none of the layers below apply to
        // it.
        if (parameters.region == PaintParameters.Region.MINI_MAP) {
            manager.repainter.paintMiniMap(parameters);
            return;
        }

        // The annotation layout cache is prepared before anything reads annotation positions in
        // this paint.
        manager.annotations.layoutCache.prepare();

        wrapping = manager.controls.displayOptions.wrappingOption.getBooleanValue();

        SequenceViewerSelectionController selection = manager.selectionManager;

        final boolean doDebug = false;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Rectangle paintArea = g.getClipBounds();

        boolean shouldPaintColumnHeaders = manager.names.isNamesVisible();
        boolean shouldPaintNameColumn = showFullNames(parameters);

        // When the label area is shown, its left edge is the visible region's x in canvas
        // coordinates; otherwise the label offsets start at 0.
        double width = isLabelAreaShown(parameters) ? parameters.visibleRegion.getMinX() : 0;
        double textWidth = width;

        int leftX = getContentStartX(parameters);
        int rightX = 0;

        // rightX is the right edge of the label area (ruler height plus label width, less 5 px,
        // plus the name column when full names show); it stays 0 when names are hidden, which
        // turns off the label-area fills in drawRowBands.
        if (shouldPaintColumnHeaders) {
            rightX = (int) (width + canvasLayout.getTotalRulerHeight() + canvasLayout.labelAreaWidth) - 5;
            if (shouldPaintNameColumn) {
                rightX += manager.names.getNameColumnWidth();
            }
        }
        int offsetX = parameters.region.sticksToLeft ? 0 : canvasLayout.getOffsetX();
        int offsetY = parameters.region.sticksToTop ? 0 : canvasLayout.getOffsetY();

        // On screen the clip is merged with the whole visible region before it is split into
        // transformer sub-rectangles, so buffered content covers everything visible; when
        // printing, only the clip is used.
        List<Rectangle> visibleMainRegionRectangles = splitRectangle(paintArea, parameters, translatedRectangle(parameters.visibleRegion, offsetX, offsetY));

        List<VisibleRange> visibleMainRegionRanges = toRanges(visibleMainRegionRectangles, parameters);
        // When no residue columns fall in the area, only the white fill from paintRegion remains.
        if (visibleMainRegionRanges.size() == 0) {
            return;
        }

        List<SequenceRowSegments> visibleMainRegionRowSegments = buildRowSegments(visibleMainRegionRanges, visibleMainRegionRectangles);
        List<SequenceSpan> visibleMainRegionSpans = flattenSpans(visibleMainRegionRowSegments);

        // The whole visible main panel, not only the part being repainted
        Rectangle fullVisibleMainRegion = translatedRectangle(parameters.mainPanelVisibleRegion, canvasLayout.getOffsetX(), canvasLayout.getOffsetY());
        List<Rectangle> fullVisibleMainRegionRectangles = splitRectangle(fullVisibleMainRegion, parameters, fullVisibleMainRegion);
        List<VisibleRange> fullMainRegionRanges = toRanges(fullVisibleMainRegionRectangles, parameters);
        // Stored for getLastVisibleRanges, after which the repainter's component is asked to
        // repaint.
        lastVisibleRanges = fullMainRegionRanges;
        manager.repainter.getComponent().repaint();

        List<SequenceRowSegments> fullVisibleMainRegionRowSegments = buildRowSegments(fullMainRegionRanges, fullVisibleMainRegionRectangles);
        List<SequenceSpan> fullVisibleMainRegionSpan = flattenSpans(fullVisibleMainRegionRowSegments);

        // Row bands are the backmost layer, then span backgrounds for the full panel; regions
        // fixed to the top also fill their own spans.
        drawRowBands(visibleMainRegionRowSegments, visibleMainRegionRanges, parameters, parameters.visibleRegion.x, rightX);
        fillSpanBackgrounds(fullVisibleMainRegionSpan, parameters);
        if (parameters.region.sticksToTop) {
            fillSpanBackgrounds(visibleMainRegionSpans, parameters);
        }
        // From here on nothing is drawn over the label area, until labels or the tree reset the
        // clip for themselves.
        clipToVisibleResidues(parameters);
        // Annotation track separator lines appear only while annotations are shown, and a region
        // fixed to the left gets them only when printing.
        if ((Boolean) manager.controls.annotationOptions.showAnnotations.getValue() && (!parameters.region.sticksToLeft || parameters.printingOrSavingImage)) {
            drawAnnotationRows(visibleMainRegionRowSegments, visibleMainRegionRanges, parameters, parameters.drawRowBackgrounds);
        }

        boolean drawRuler = canvasLayout.isRulerVisible();
        // Full characters are drawn once a character is at least one pixel wide; narrower zoom
        // levels use the simplified residue rendering.
        boolean drawCharacters = 1.0 <= canvasLayout.characterWidth;

        g.setColor(BLACK);

        // TOP and TOP_LEFT parts are also drawn by MAIN when the layout has no vertical offset,
        // and ALL draws every part.
        boolean drawTop = (parameters.region == PaintParameters.Region.TOP
                || parameters.region == PaintParameters.Region.ALL
                || (parameters.region == PaintParameters.Region.MAIN && manager.layout.getOffsetY() == 0));

        boolean drawTopLeft = (parameters.region == PaintParameters.Region.TOP_LEFT
                || parameters.region == PaintParameters.Region.ALL
                || (parameters.region == PaintParameters.Region.MAIN && manager.layout.getOffsetY() == 0));

        boolean drawMain = (parameters.region == PaintParameters.Region.MAIN
                || parameters.region == PaintParameters.Region.ALL);

        boolean drawLeft = (parameters.region == PaintParameters.Region.LEFT
                || parameters.region == PaintParameters.Region.ALL);

        boolean drawAnnotations = (drawTop || drawMain);

        boolean paintPositions = true;

        if (drawMain) {
            drawSpanNumbers(visibleMainRegionSpans, parameters);
        }

        // the cursor is drawn before the residues so it ends up underneath them
        if (drawAnnotations
                && selection.isCursorOnly()) {
            selectionPainter.paintCursor(visibleMainRegionSpans, parameters, selection);
        }

        long start = SystemUtilities.milliTime();

        // Reports the visible column count to the consensus before residues are drawn.
        recordHighlightCount(fullMainRegionRanges);

        if (drawTop || drawMain) {
            // Residues and translations are drawn for the top and main parts only.
            drawTranslations(drawCharacters, visibleMainRegionRowSegments, parameters, bufferImage, visibleMainRegionRectangles, drawRuler);
        }

        long residueTime = SystemUtilities.milliTime() - start;
        if (doDebug)
            Log.info("to " + (residueTime) + " to draw sequence characters");

        // Graph rendering flags are decided over the full visible spans before any graph is drawn,
        // so a clipped repaint makes the same deferral choices as a full one.
        for (SequenceSpan span : fullVisibleMainRegionSpan) {
            updateGraphsForSpan(span.sequence, span.start, span.end);
        }

        if (drawAnnotations) {
            for (SequenceSpan span : visibleMainRegionSpans) {
                if (!manager.graphs.hasGraphs(span.sequence)) {
                    continue;
                }

                drawGraphs(parameters, g, span.sequence, span.start, span.end, SequenceGraph.Location.ABOVE_RESIDUES);

                drawGraphs(parameters, g, span.sequence, span.start, span.end, SequenceGraph.Location.BELOW_RESIDUES);

                // When a sequence runs past the display maximum length, its graphs are also drawn
                // for the shifted copy of the span: with a maximum of 1000, span 10..50 is drawn
                // again as 1010..1050.
                int maxLength = manager.getDisplayMaxLength();
                if (maxLength > 0 && span.sequence >= 0 && manager.residues.getColumnEnd(span.sequence) > maxLength) {
                    drawGraphs(parameters, g, span.sequence, span.start + maxLength, span.end + maxLength, SequenceGraph.Location.ABOVE_RESIDUES);
                    drawGraphs(parameters, g, span.sequence, span.start + maxLength, span.end + maxLength, SequenceGraph.Location.BELOW_RESIDUES);
                }
            }
        }

        SequenceCanvasAnnotationRenderer.RenderContext renderContext = new SequenceCanvasAnnotationRenderer.RenderContext(parameters.visibleRegion, parameters.graphicsImplementation, parameters.graphics, parameters.renderSelection, leftX, manager, parameters);
        // With whole-pixel coordinates and numbers hidden, a 1 px wide black bar is drawn at x 0,
        // centred vertically on sequence 0's residue row, with a height of the top ruler height
        // plus 5 plus the zoomed character count.
        boolean shouldPaintFullLabelsForCons =
                manager.graphicsTransformer.requiresWholePixelCoordinates() &&
                !(Boolean) manager.controls.numberingOptions.showNumbers.getValue();
        if (shouldPaintFullLabelsForCons) {
            parameters.graphicsImplementation.setColor(Color.BLACK);
            int top = manager.layout.getTopRulerHeight() + 5 + manager.layout.zoomedCharacterCount;
            parameters.graphicsImplementation.fillRect(0, (int) manager.locations.getPositionAt(0, 0, SequenceViewerLocations.CanvasPosition.RESIDUES, new Point2D.Double()).getY() - top / 2, 1, top);
        }

        List<Rectangle> annotationDrawingRectangles = new ArrayList<Rectangle>(fullVisibleMainRegionRectangles);
        // When a header offset exists, the header strip is added to the annotation rectangles, so
        // annotations drawn there are not left out.
        if (canvasLayout.getOffsetY() > 0) {
            Rectangle headerArea = new Rectangle(fullVisibleMainRegion.x, 0, fullVisibleMainRegion.width, canvasLayout.getOffsetY());
            List<Rectangle> expandedAnnotationRect = splitRectangle(headerArea, parameters, headerArea);
            annotationDrawingRectangles.addAll(expandedAnnotationRect);
        }
        // MAIN draws annotations for the visible rows. TOP alone uses rows of the full visible
        // panel when a minimum sequence number other than -1 exists and there is no reference, and
        // then only if top annotations have height.
        if (drawMain) {
            drawAnnotations(visibleMainRegionRowSegments, renderContext, annotationDrawingRectangles);
        } else {
            if (drawTop) {
                if (manager.getMinimumSequenceNumber() != -1 && !manager.layout.hasReferenceSequence()) {
                    if (manager.layout.getTopAnnotationHeight() > 0) {
                        drawAnnotations(buildRowSegments(fullMainRegionRanges, fullVisibleMainRegionRectangles), renderContext, annotationDrawingRectangles);
                    }
                } else {
                    drawAnnotations(visibleMainRegionRowSegments, renderContext, annotationDrawingRectangles);
                }
            }
        }

        drawSpacerMarkers(parameters, visibleMainRegionRowSegments);

        long start2 = SystemUtilities.milliTime();

        // The top part draws the ruler for the -1 and -2 indices and, when there is one, for the
        // reference sequence.
        if (drawTop) {
            for (VisibleRange range : visibleMainRegionRanges) {
                drawPositionNumbers(-1, range.start, range.end, parameters);
                drawPositionNumbers(-2, range.start, range.end, parameters);
                if (manager.layout.hasReferenceSequence()) {
                    drawPositionNumbers(manager.referenceSequence.getReferenceIndex(), range.start, range.end, parameters);
                }
            }
        }

        long end = SystemUtilities.milliTime() - start2;
        if (doDebug)
            Log.info("to " + (end) + " to draw position characters");
        long startGraph = SystemUtilities.milliTime();
        // Column graphs (index -2) are updated over the full ranges; those above the residues are
        // drawn in the top part and those below in the main part.
        for (VisibleRange range : fullMainRegionRanges) {
            updateGraphsForSpan(-2, range.start, range.end);
        }

        if (drawTop) {
            for (VisibleRange range : visibleMainRegionRanges) {
                drawGraphs(parameters, g, -2, range.start, range.end, SequenceGraph.Location.ABOVE_RESIDUES);
            }
        }

        if (drawMain) {
            for (VisibleRange range : visibleMainRegionRanges) {
                drawGraphs(parameters, g, -2, range.start, range.end, SequenceGraph.Location.BELOW_RESIDUES);
            }
        }
        long endgraph = SystemUtilities.milliTime() - startGraph;
        if (doDebug)
            Log.info("took " + (endgraph) + " to draw graphs");

        // Labels need the unclipped paint area because they sit left of the residues; the residue
        // clip is put back afterwards.
        if (paintPositions
                && manager.layout.areLabelsVisible()
                && (manager.names.getNameCount() > 0)) {
            g.setClip(paintArea);

            for (VisibleRange range : visibleMainRegionRanges) {
                labelRenderer.drawLabels(parameters, g, shouldPaintNameColumn, width, fullVisibleMainRegionRowSegments, drawTop, drawTopLeft, drawMain, drawLeft, range, fullMainRegionRanges.get(0), visibleMainRegionRectangles);
            }

            clipToVisibleResidues(parameters);
        }

        // The selection background and outlines come after labels and graphs, so they sit on top
        // of them.
        if (drawAnnotations) {
            selectionPainter.paintSelectionBackground(visibleMainRegionRanges, parameters, selection);
            selectionPainter.paintSelectionOutlines(visibleMainRegionRanges, parameters, selection, visibleMainRegionRectangles);
        }

        if (manager.controls.displayOptions.isLengthLabelShown()) {
            labelRenderer.drawLengthLabel(parameters, true);
        }
        drawReferenceHighlight(parameters);

        // The tree also draws outside the residue clip, and the clip is narrowed again afterwards.
        if (paintPositions
                && manager.tree.isVisible()) {
            g.setClip(paintArea);
            for (VisibleRange range : visibleMainRegionRanges) {
                treeRenderer.drawTree(range.start, range.end, parameters.graphicsImplementation, textWidth);
            }

            clipToVisibleResidues(parameters);
        }

        drawHeaderShadow(parameters);

        if (drawMain) {
            drawStrandLabels(parameters);
            drawTooManySequences(parameters);
        }

        // Annotation handles are drawn last, so they stay visible above every other layer.
        drawAnnotationHandles(parameters);
    }

    private void drawSpacerMarkers(PaintParameters parameters, List<SequenceRowSegments> segments) {
        // Nothing is marked unless a display maximum length exists and the region is MAIN or ALL.
        int offset = manager.getDisplayMaxLength();

        boolean canDrawMarks = parameters.region == PaintParameters.Region.MAIN || parameters.region == PaintParameters.Region.ALL;

        if (offset > 0 && canDrawMarks) {
            for (SequenceRowSegments sequenceRow : segments) {
                int sequenceIndex = sequenceRow.sequenceIndex;
                if (sequenceIndex < 0) {
                    continue;
                }

                SequenceCharSequence sequence = manager.residues.getSequence(sequenceIndex);

                // Only sequences whose residues span the column of the display maximum get marks:
                // one before column 0 pointing left and one after column offset-1 pointing right,
                // each 2 px outside the residue edge.
                if (sequence.getLeadingGapsLength() < offset && sequence.getTrailingGapsStartIndex() > offset) {
                    Point2D start = manager.locations.getPositionAt(sequenceIndex, 0, SequenceViewerLocations.CanvasPosition.RESIDUES, null);
                    drawTickMarks(parameters, (int) (start.getX() - manager.layout.averageCharacterWidth / 2.0) - 2, (int) start.getY(), -1);

                    Point2D end = manager.locations.getPositionAt(sequenceIndex, offset - 1, SequenceViewerLocations.CanvasPosition.RESIDUES, null);
                    drawTickMarks(parameters, (int) (end.getX() + manager.layout.averageCharacterWidth / 2.0) + 2, (int) end.getY(), 1);
                }
            }
        }
    }

    private void drawTickMarks(PaintParameters parameters, int x, int y, int direction) {
        // The marker height is clamped to 1..5 px. A height of 5 draws a 5 px line, a 3 px line
        // one step in the given direction and a single dot two steps out, which forms a small
        // arrow; heights of 1 or 2 draw only the first line.
        int height = manager.layout.markerSize;

        if (height < 1) {
            height = 1;
        }

        if (height > 5) {
            height = 5;
        }

        Graphics2D g = parameters.graphics;

        g.setColor(Color.GRAY);
        g.drawLine(x, y - (height / 2), x, y + (height / 2));

        if (height >= 3) {
            g.drawLine(x + direction, y - (((height - 2) / 2)), x + direction, y + (((height - 2) / 2)));
        }

        if (height >= 5) {
            g.drawLine(x + (direction * 2), y, x + direction * 2, y);
        }
    }

    private void drawTooManySequences(PaintParameters parameters) {
        // The message appears only when the canvas height equals exactly this value and the
        // visible area reaches within 100 px of it.
        int maxCanvasHeight = Integer.MAX_VALUE - 30000;

        if (manager.layout.getCanvasDimension().height == maxCanvasHeight
                && parameters.mainPanelVisibleRegion.getMaxY() >= maxCanvasHeight - 100) {
            Graphics2D g2d = parameters.graphics;
            g2d.setFont(manager.layout.getLetterFont());

            String text = String.format("There are too many sequences (%,d) to display them all", manager.getSequenceCount());

            int x = (int) (parameters.mainPanelVisibleRegion.getMinX() + 10 + manager.layout.getOffsetX());
            int y = maxCanvasHeight - 5;

            // white outline so the text stays readable
            g2d.setColor(Color.WHITE);
            // The text is drawn in white at every offset up to 2 px in each direction, then in
            // black at the centre, which outlines it for legibility.
            for (int dX = -2; dX <= 2; dX++) {
                for (int dY = -2; dY <= 2; dY++) {
                    TextMetrics.drawString(g2d, text, x + dX, y + dY);
                }
            }

            g2d.setColor(Color.BLACK);
            g2d.drawString(text, x, y);
        }
    }

    private void drawAnnotationHandles(PaintParameters parameters) {
        // Handles are screen-only and need annotations to be shown.
        if (parameters.printingOrSavingImage) {
            return;
        }

        boolean annotationsAreShown = (Boolean) manager.controls.annotationOptions.showAnnotations.getValue();
        if (!annotationsAreShown) {
            return;
        }

        SequenceAnnotationWrapper selected = manager.selectionManager.getSelectedAnnotationWrapper();
        // The selected annotation gets handles only when its sequence index is at least the
        // minimum sequence number; while editing, the hovered annotation gets them as well, unless
        // it is the selected one.
        if (selected != null && selected.getSequenceIndex() >= manager.getMinimumSequenceNumber()) {
            drawIntervalHandles(parameters, selected);
        }

        if (manager.editing.isEditing()) {
            SequenceAnnotationWrapper hover = manager.selectionManager.getHoverAnnotationWrapper();
            if (hover != selected) {
                drawIntervalHandles(parameters, hover);
            }
        }
    }

    private void drawIntervalHandles(PaintParameters parameters, SequenceAnnotationWrapper annotation) {
        // Handles need a displayed and displayable annotation that the user can edit and
        // viewerStatistics reporting enabled.
        if (annotation == null || annotation.getDisplayIndex() < 0 || !annotation.isDisplayable()) {
            return;
        }

        if (!annotation.isUserEditable() || !manager.viewerStatistics.isEnabled()) {
            return;
        }

        SequenceViewerGeneiousGraphicsImplementation graphics = parameters.graphicsImplementation;
        graphics.setColor(Color.BLACK);

        boolean isCircular = manager.isCircularSequence(annotation.getSequenceIndex());
        int seqLength = manager.residues.getSequenceLength(annotation.getSequenceIndex());
        for (SequenceAnnotationInterval sai : annotation.getIntervals()) {
            int start = sai.getMinimumIndex();
            int end = sai.getMaximumIndex();
            if (sai.isBetweenBases()) {
                continue;
            }

            // Intervals are 1-based. On linear sequences, intervals wholly outside 1..length are
            // skipped and the rest are clamped: -5..20 on a 10-residue sequence gets handles at
            // residues 0 and 9. Circular sequences are not clamped.
            if (!isCircular) {
                if (end < 1 || start > seqLength) {
                    continue; // entirely outside the sequence
                }

                if (start < 1) {
                    start = 1;
                }

                if (end > seqLength) {
                    end = seqLength;
                }
            }

            drawHandle(graphics, annotation, start - 1, true);
            drawHandle(graphics, annotation, end - 1, false);
        }
    }

    private void drawHandle(SequenceViewerGeneiousGraphicsImplementation graphics, SequenceAnnotationWrapper annotation, int residue, boolean isLeft) {
        Point2D coords = manager.locations.getPositionForAnnotation(annotation.getSequenceIndex(), residue, SequenceViewerLocations.CanvasPosition.ANNOTATION, annotation.getKey(), null);
        // The handle sits on the outer edge of the residue, half a character plus one pixel
        // outward, and is drawn as a 5x5 white square with a black outline.
        int x = (int) Math.round(coords.getX() + (manager.layout.averageCharacterWidth / 2.0) * (isLeft ? -1 : 1));
        int y = (int) Math.round(coords.getY());
        if (isLeft) {
            x -= 1;
        } else {
            x += 1;
        }

        graphics.setColor(Color.white);
        graphics.fillRect(x - 2, y - 2, 5, 5);
        graphics.setColor(Color.BLACK);
        graphics.drawRect(x - 2, y - 2, 4, 4);
    }

    /**
     * Restricts the clip so nothing is drawn over the label area on the left.
     */
    private void clipToVisibleResidues(PaintParameters parameters) {
        boolean labelAreaShown = isLabelAreaShown(parameters);
        Rectangle clip = parameters.graphics.getClipBounds();
        int width = clip.width;
        int height = clip.height;
        int x = (int) clip.getX();
        int y = (int) clip.getY();
        int startX = getContentStartX(parameters);
        // The clip is only ever narrowed: with the clip starting at x 0 and 500 wide and content
        // starting at 150, the clip becomes 150 wide 350.
        if (labelAreaShown && x < startX) {
            parameters.graphics.setClip(startX, y, width - (startX - x), height);
        }
    }

    private int getContentStartX(PaintParameters parameters) {
        // Content starts after the ruler, the label area and, when full names show, the name
        // column; without a label area it starts at the visible region's x.
        int x = (int) parameters.visibleRegion.getX();
        if (isLabelAreaShown(parameters)) {
            x += canvasLayout.getTotalRulerHeight() + canvasLayout.labelAreaWidth;
            if (showFullNames(parameters)) {
                x += manager.names.getNameColumnWidth();
            }
        }
        return x;
    }

    private boolean isLabelAreaShown(PaintParameters parameters) {
        // The label area needs the tree or names to be visible, plus either full names shown or no
        // wrapping with a visible region starting right of x 0.
        return (manager.tree.isVisible() || manager.names.isNamesVisible())
                && (!manager.controls.displayOptions.wrappingOption.getBooleanValue() && parameters.visibleRegion.getX() > 0.0 || showFullNames(parameters));
    }

    private boolean showFullNames(PaintParameters parameters) {
        // True when the mouse is over the names and the parameters allow that, or when full names
        // are always requested.
        return parameters.drawFullNamesIfMouseOver && manager.scrollHandler.isMouseOverNames() || parameters.alwaysDrawFullNames;
    }

    private void drawStrandLabels(PaintParameters parameters) {
        // Collapsed reads are replaced, on screen only, by a grey hint centred below all
        // sequences; the reference is not counted, and the number is omitted when the read count
        // is not known.
        if (manager.layout.isReadsCollapsed() && !parameters.printingOrSavingImage) {
            int readCount = manager.getSequenceCount();
            if (manager.referenceSequence.hasReference()) {
                readCount--;
            }
            String text = String.format("Zoom in to see %,d reads", readCount);
            if (!manager.zoom.isCountKnown()) {
                text = "Zoom in to see reads";
            }
            int x = (int) parameters.mainPanelVisibleRegion.getCenterX();
            int y = (int) manager.locations.getPositionAt(0, 0, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, null)
                    .getY();
            GeneiousGraphics2D g = parameters.graphicsImplementation;
            Font font = manager.layout.getLetterFont();
            g.setFont(font);
            g.setColor(Color.GRAY);
            g.drawStringCentred(text, x + manager.layout.getOffsetX(), (int) (y + 5 + TextMetrics.getFontHeight(font) / 2.0));
        }
    }

    /**
     * Picks candidate sequence indices in one of three ways, then keeps those that pass
     * shouldSkipSequence, are leading mates or are the reference. Paired reads with a single range
     * are chosen row by row from the row layout; a small single rectangle is mapped corner to
     * corner onto sequence indices; every other case takes all sequences from the minimum sequence
     * number on.
     */
    private List<SequenceRowSegments> buildRowSegments(List<VisibleRange> ranges, List<Rectangle> rectangles) {
        Point2D.Double point = new Point2D.Double();
        List<SequenceRowSegments> rows = new ArrayList<SequenceRowSegments>();
        List<Interval> sequenceIntervals = new ArrayList<Interval>();
        boolean checkVisibility = true;
        if (manager.layout.isPairedReadsVisible() && ranges.size() == 1) {
            VisibleRange range = ranges.get(0);
            RowLayout rowLayout = manager.rowLayout;
            if (manager.getMinimumSequenceNumber() < 0) {
                sequenceIntervals.add(new Interval(-1));
            }
            // With collapsed reads, only the header row and the reference are candidates.
            if (manager.layout.isReadsCollapsed()) {
                if (manager.referenceSequence.hasReference()) {
                    sequenceIntervals.add(new Interval(manager.referenceSequence.getReferenceIndex()));
                }
            } else {
                // Rows are already chosen by geometry here, so the vertical visibility test in
                // shouldSkipSequence is turned off.
                checkVisibility = false;
                Rectangle rectangle = rectangles.get(0);
                int firstRow = getFirstRow(rectangle);
                int lastRow = getLastRow(rectangle);
                for (int row = Math.max(0, firstRow); row <= lastRow; row++) {
                    if (canvasLayout.getPackedRowHeight(row) != 0) {
                        IntList sequencesInRow = rowLayout.getSequencesInRow(row, range.start, range.end + 1);
                        if (sequencesInRow.isEmpty() && manager.layout.isPairedRow(row)) {
                            // the range may lie between the two mates of a pair
                            int middleSequence = rowLayout.getSequenceAt(row, (range.start + range.end) / 2);
                            if (isLeadingMate(middleSequence, row, range.start + 1)) {
                                sequenceIntervals.add(new Interval(middleSequence));
                            } else {
                                int mate = getTrailingMate(middleSequence, row, range.end - 1);
                                if (mate >= 0) {
                                    sequenceIntervals.add(new Interval(mate));
                                }
                            }
                        }
                        for (int i = 0; i < sequencesInRow.size(); i++) {
                            int sequenceIndex = sequencesInRow.get(i);
                            if (i == 0) {
                                // When the first read of a row has a mate outside this row window
                                // that is not the next entry, the mate is added when the read
                                // starts at or after the range start and the mate ends at or
                                // before it, so its part of the pair is still drawn.
                                int mate = manager.layout.hasMate(sequenceIndex) ? manager.pairedReads.getMateIndex(sequenceIndex) : -1;
                                if (mate >= 0 && (sequencesInRow.size() == 1 || sequencesInRow.get(i + 1) != mate)
                                        && manager.residues.getColumnStart(sequenceIndex) >= range.start && manager.residues.getColumnEnd(mate) <= range.start) {
                                    sequenceIntervals.add(new Interval(mate));
                                }
                            }
                            sequenceIntervals.add(new Interval(sequenceIndex));
                        }
                    }
                }
            }
        } else if (!manager.graphicsTransformer.isMultiRegion() && rectangles.size() == 1 && isSmallerThanBlock(rectangles.get(0)) && ranges.size() == 1) {
            Rectangle rectangle = rectangles.get(0);
            SequenceViewerLocations.Location topLeft = locations.getLocation(rectangle.getLocation(), false, false);
            SequenceViewerLocations.Location bottomRight = locations.getLocation(new Point2D.Double(rectangle.getMaxX(),
                    rectangle.getMaxY()), false, manager.controls.displayOptions.wrappingOption.getBooleanValue());
            // With wrapping, the rectangle can reach into the next block; when the corner sequence
            // indices are then out of order, two intervals cover the end of one block and the
            // start of the next, and otherwise all sequences are taken.
            boolean wrapsToNextBlock = manager.controls.displayOptions.wrappingOption.getBooleanValue() && bottomRight.residueIndex >= topLeft.residueIndex + manager.layout.charactersPerLine;
            int firstSequence = topLeft.sequenceIndex;
            int lastSequence = bottomRight.sequenceIndex;
            // Corner indices are clamped to the valid sequence numbers before the intervals are
            // built.
            if (firstSequence < manager.getMinimumSequenceNumber()) {
                firstSequence = manager.getMinimumSequenceNumber();
            }
            if (lastSequence >= manager.getSequenceCount()) {
                lastSequence = manager.getSequenceCount() - 1;
            }
            if (wrapsToNextBlock) {
                if (lastSequence < firstSequence) {
                    sequenceIntervals.add(new Interval(manager.getMinimumSequenceNumber(), lastSequence + 1));
                    sequenceIntervals.add(new Interval(firstSequence, manager.getSequenceCount()));
                } else {
                    sequenceIntervals.add(new Interval(manager.getMinimumSequenceNumber(), manager.getSequenceCount()));
                }
            } else {
                sequenceIntervals.add(new Interval(firstSequence, lastSequence + 1));
            }
        } else {
            sequenceIntervals.add(new Interval(manager.getMinimumSequenceNumber(), manager.getSequenceCount()));
        }
        addReferenceInterval(sequenceIntervals);
        // Each candidate is kept when any range qualifies it, and every kept row shares the full
        // ranges list.
        for (Interval interval : sequenceIntervals) {
            for (int sequenceIndex = interval.getMin(); sequenceIndex < interval.getMaxExclusive(); sequenceIndex++) {
                boolean include = false;
                for (VisibleRange range : ranges) {
                    if (!shouldSkipSequence(sequenceIndex, rectangles, range.start, range.end, point, checkVisibility)) {
                        include = true;
                        break;
                    }
                    if (manager.layout.isPairedReadsVisible() && isLeadingMate(sequenceIndex, manager.rowLayout.getRowOfSequence(sequenceIndex), range.start + 1)) {
                        include = true;
                        break;
                    }
                    if (manager.layout.hasReferenceSequence() && manager.referenceSequence.isReference(sequenceIndex)) {
                        include = true;
                        break;
                    }
                }
                if (include) {
                    rows.add(new SequenceRowSegments(ranges, sequenceIndex));
                }
            }
        }
        return rows;
    }

    private void addReferenceInterval(List<Interval> intervals) {
        // The reference row is put first unless an interval already contains it, so it is always a
        // candidate.
        if (!manager.layout.hasReferenceSequence()) {
            return;
        }
        for (Interval interval : intervals) {
            if (interval.contains(manager.referenceSequence.getReferenceIndex())) {
                return;
            }
        }
        intervals.add(0, new Interval(manager.referenceSequence.getReferenceIndex()));
    }

    public int getFirstRow(Rectangle rectangle) {
        // A rectangle at least one block tall covers every row, so the first row is 0 and the last
        // is the final row.
        if (rectangle.getHeight() >= manager.layout.getBlockHeight()) {
            return 0;
        }
        SequenceViewerLocations.Location location = locations.getLocation(rectangle.getLocation(), false, false);
        return manager.rowLayout.getRowOfSequence(location.sequenceIndex);
    }

    public int getLastRow(Rectangle rectangle) {
        if (rectangle.getHeight() >= manager.layout.getBlockHeight()) {
            return manager.rowLayout.getRowCount() - 1;
        }
        SequenceViewerLocations.Location location = locations.getLocation(new Point2D.Double(rectangle.getMaxX(), rectangle.getMaxY()),
                false, false);
        int row = manager.rowLayout.getRowOfSequence(location.sequenceIndex);
        // The row of the bottom-right sequence is clamped to the last row.
        if (row > manager.rowLayout.getRowCount() - 1) {
            row = manager.rowLayout.getRowCount() - 1;
        }
        return row;
    }

    /**
     * @return true if the sequence is the first mate of a pair whose other mate starts further right, and it starts at or before the column
     */
    private boolean isLeadingMate(int sequenceIndex, int row, int column) {
        // Leading gap lengths serve as start columns. A read with 100 leading gaps whose mate has
        // 300 leads at column 150; equal starts never count as leading.
        if (sequenceIndex == -1) {
            return false;
        }
        if (!manager.layout.isPairedReadsVisible()) {
            return false;
        }
        int mate = manager.layout.isPairedRow(row) ? manager.pairedReads.getMateIndex(sequenceIndex) : -1;
        if (mate >= 0) {
            int leadingGapsLength = manager.residues.getSequence(sequenceIndex).getLeadingGapsLength();
            int mateLeadingGapsLength = manager.residues.getSequence(mate).getLeadingGapsLength();
            if (leadingGapsLength <= column && leadingGapsLength < mateLeadingGapsLength) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the mate of a sequence that starts at or after the column and after its mate, otherwise -1
     */
    private int getTrailingMate(int sequenceIndex, int row, int column) {
        if (sequenceIndex == -1) {
            return -1;
        }
        if (!manager.layout.isPairedReadsVisible()) {
            return -1;
        }
        int mate = manager.layout.isPairedRow(row) ? manager.pairedReads.getMateIndex(sequenceIndex) : -1;
        if (mate >= 0) {
            int leadingGapsLength = manager.residues.getSequence(sequenceIndex).getLeadingGapsLength();
            int mateLeadingGapsLength = manager.residues.getSequence(mate).getLeadingGapsLength();
            if (leadingGapsLength >= column && leadingGapsLength > mateLeadingGapsLength) {
                return mate;
            }
        }
        return -1;
    }

    private boolean isSmallerThanBlock(Rectangle rectangle) {
        return canvasLayout.getBlockHeight() > rectangle.getHeight();
    }

    /**
     * @return true if the sequence does not need to be painted for the given columns
     */
    public boolean shouldSkipSequence(int sequenceIndex, List<Rectangle> rectangles, int start, int end, Point2D.Double point, boolean checkVisibility) {
        // Hidden rows and invisible sequences are always skipped; with checkVisibility false,
        // nothing else can cause a skip.
        if (!manager.layout.isRowShown(sequenceIndex)) {
            return true;
        }
        if (!manager.isSequenceVisible(sequenceIndex)) {
            return true;
        }
        if (!checkVisibility) {
            return false;
        }
        // Paired reads with no residues in the range (or in its copy shifted by the display
        // maximum) are skipped.
        if (sequenceIndex >= 0 && manager.layout.isPairedReadsVisible() && !hasResiduesInRange(sequenceIndex, start, end)) {
            return true;
        }
        // Several rectangles, or a rectangle at least a block tall, keep the sequence without any
        // geometry test.
        if (rectangles.size() > 1) {
            return false;
        }
        Rectangle rectangle = rectangles.get(0);
        if (!isSmallerThanBlock(rectangle)) {
            return false;
        }
        // The row tops at the start and end columns are checked separately, since with wrapping
        // they can lie in different blocks; the sequence is skipped only when both rows, each
        // extended by its gap above, miss the rectangle.
        double startY = locations.getPositionAt(sequenceIndex, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, point).getY();
        double endY = locations.getPositionAt(sequenceIndex, end, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, point).getY();
        int rowHeight = canvasLayout.getRowGapAbove(sequenceIndex);
        boolean startOutside = startY + rowHeight < rectangle.getMinY() || startY > rectangle.getMaxY();
        boolean endOutside = endY + rowHeight < rectangle.getMinY() || endY > rectangle.getMaxY();
        return startOutside && endOutside;
    }

    public boolean hasResiduesInRange(int sequenceIndex, int start, int end) {
        // Also looks at the shifted copy of the columns when a display maximum length exists.
        if (hasResiduesInColumns(sequenceIndex, start, end)) {
            return true;
        }
        int maxLength = manager.getDisplayMaxLength();
        if (maxLength > 0) {
            return hasResiduesInColumns(sequenceIndex, start + maxLength, end + maxLength);
        }
        return false;
    }

    public boolean hasResiduesInColumns(int sequenceIndex, int start, int end) {
        SequenceCharSequence sequence = manager.residues.getSequence(sequenceIndex);
        // Overlap test against the residue extent: with 50 leading gaps and trailing gaps from
        // 200, columns 0..49 give false, 40..60 true, 200..300 true and 201..300 false.
        if (sequence.getLeadingGapsLength() > end) {
            return false;
        }
        if (sequence.getTrailingGapsStartIndex() < start) {
            return false;
        }
        return true;
    }

    private static List<SequenceSpan> flattenSpans(List<SequenceRowSegments> rows) {
        // One span per row and per range, in row order.
        List<SequenceSpan> spans = new ArrayList<SequenceSpan>();
        for (SequenceRowSegments row : rows) {
            for (VisibleRange range : row.ranges) {
                spans.add(new SequenceSpan(range.start, range.end, row.sequenceIndex));
            }
        }
        return spans;
    }

    public List<VisibleRange> getCurrentRanges(boolean includeGaps) {
        return getRanges(includeGaps, null);
    }

    /**
     * @param includeGaps           passed on when splitting the visible area into sub rectangles
     * @param hasVerticalScrollbars if not null, the visible rectangle is computed as if the vertical scrollbar
     *                              visibility were this value
     * @return the visible residue ranges, or null if nothing is visible
     */
    public List<VisibleRange> getRanges(boolean includeGaps, Boolean hasVerticalScrollbars) {
        Rectangle currentVisibleRect = manager.canvas.getVisibleRect();
        // The vertical scrollbar visibility is switched only long enough to measure the visible
        // rectangle as if it were in the requested state, then restored.
        if (hasVerticalScrollbars != null) {
            final boolean orig = manager.canvas.hasVerticalScrollbars();
            manager.canvas.setScrollbarsVisibility(hasVerticalScrollbars, manager.canvas.hasHorizontalScrollbars());
            currentVisibleRect = manager.canvas.getVisibleRectUsingHasVerticalScrollbars();
            manager.canvas.setScrollbarsVisibility(orig, manager.canvas.hasHorizontalScrollbars());
        }

        Rectangle visibleRect = new Rectangle(currentVisibleRect);
        if (visibleRect.width <= 0 || visibleRect.height <= 0) {
            return null;
        }
        // Shifted by the layout offsets into canvas coordinates before it is split into
        // transformer sub-rectangles.
        visibleRect.translate(manager.layout.getOffsetX(), manager.layout.getOffsetY());
        List<Rectangle> masterMainRegionRectangles = manager.graphicsTransformer.getSubRectangles(visibleRect, includeGaps);
        List<VisibleRange> ranges = manager.painterState.toRanges(masterMainRegionRectangles, (PaintParameters) null);
        if (ranges.isEmpty()) {
            return null;
        }
        return ranges;
    }

    public List<VisibleRange> toRanges(List<Rectangle> rect, PaintParameters params) {
        int rows = rect.size();
        List<VisibleRange> ranges = new ArrayList<VisibleRange>();
        for (int i = 0; i < rows; i++) {
            // Each rectangle's residue range may be narrowed to the override range; it is dropped
            // when start exceeds end, and only after that are the bounds clamped to
            // 0..maxLength-1. A range of -3..120 with override 10..100 gives 10..100.
            int[] positions = locations.getResidueRange(rect.get(i));
            int start = positions[0];
            int end = positions[1];
            if (params != null && params.overrideStartResidue >= 0) {
                start = Math.max(start, params.overrideStartResidue);
                end = Math.min(end, params.overrideEndResidue);
            }
            if (start > end) {
                continue;
            }
            if (start < 0) {
                start = 0;
            }
            if (end >= manager.getMaxLength()) {
                end = manager.getMaxLength() - 1;
            }
            ranges.add(new VisibleRange(start, end));
        }
        return ranges;
    }

    private List<Rectangle> splitRectangle(Rectangle paintArea, PaintParameters parameters, Rectangle expansionArea) {
        // On screen the paint area is merged with the expansion area; a printed image uses just
        // the requested area. The union is then split by the transformer without gaps.
        Rectangle topLeft = new Rectangle(paintArea);
        if (!parameters.printingOrSavingImage) {
            topLeft.add(expansionArea);
        }
        List<Rectangle> rectanglesToPaint = manager.graphicsTransformer.getSubRectangles(topLeft, false);
        return rectanglesToPaint;
    }

    private boolean isHighlightActive() {
        // Active only when highlighting is on, the palette has no highlight index, and the chosen
        // highlight mode is comparative.
        if (!(Boolean) manager.controls.highlightOptions.highlightEnabled.getValue()) {
            return false;
        }

        if (manager.painterState.palette.getHighlightIndex() >= 0) {
            return false;
        }
        if (!((HighlightWhat) manager.controls.highlightOptions.highlightWhat.getValue()).isComparative()) {
            return false;
        }
        return true;
    }

    private void recordHighlightCount(List<VisibleRange> ranges) {
        // Only alignments report, and an alignment without a header row (minimum sequence number
        // 0) reports only while the highlight is active.
        if (!manager.isAlignment()) {
            return;
        }

        if (manager.getMinimumSequenceNumber() == 0 && !isHighlightActive()) {
            return;
        }

        int altBaseCount = 0;
        // Ranges are inclusive: 0..99 and 200..249 give 150 columns.
        for (VisibleRange range : ranges) {
            altBaseCount += range.end - range.start + 1;
        }
        manager.consensus.updateCount(altBaseCount);
    }

    private void drawTranslations(boolean shouldDrawCharacters, List<SequenceRowSegments> refRows, PaintParameters paintParams, BufferedImage bufferImage, List<Rectangle> rectsAtY, boolean drawRuler) {
        // Full rendering draws the forward strand, the reverse strand when one is present and each
        // visible translation frame in that order; otherwise simplified residues are drawn.
        if (shouldDrawCharacters) {
            palette.draw(paintParams.graphicsImplementation, paintParams, bufferImage, rectsAtY, refRows, false, null);
            if (manager.layout.hasReverseStrand()) {
                palette.draw(paintParams.graphicsImplementation, paintParams, bufferImage, rectsAtY, refRows, true, null);
            }
            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if (manager.layout.isTranslationFrameVisible(frame)) {
                    palette.draw(paintParams.graphicsImplementation, paintParams, bufferImage, rectsAtY, refRows, false, frame);
                }
            }
        } else {
            residueRenderer.drawSimplified(refRows, !drawRuler || !shouldDrawCharacters, paintParams);
        }
    }

    public boolean shouldClearPlacementCache() {
        return clearPlacementCache;
    }

    public void setClearPlacementCache(boolean clear) {
        clearPlacementCache = clear;
    }

    private void drawAnnotations(List<SequenceRowSegments> rows, SequenceCanvasAnnotationRenderer.RenderContext renderContext, List<Rectangle> visibleRectangles) {

        // Layout and annotation painting are started and ended in pairs around the whole pass.
        manager.layout.beginDrawing();
        manager.annotations.beginPaint();

        // Hit regions are cleared only on screen, so they are rebuilt from what this paint draws
        // and stay valid between prints.
        if (!renderContext.paintParameters.printingOrSavingImage) {
            manager.locations.clearHitRegions();
        }

        if ((Boolean) manager.controls.annotationOptions.showAnnotations.getValue()) {
            Map<AnnotationPlacement.PlacementKey, AnnotationPlacement2.Match> cache = placementCache;
            boolean clearPlacements = clearPlacementCache;
            // Printing works on a fresh cache with placements always recomputed, so on-screen
            // placements stay untouched; on screen the shared cache is emptied only when clearing
            // was requested.
            if (renderContext.paintParameters.printingOrSavingImage) {
                // printing uses its own placements so the on-screen cache is untouched
                cache = new LinkedHashMap<AnnotationPlacement.PlacementKey, AnnotationPlacement2.Match>();
                clearPlacements = true;
            } else if (clearPlacementCache) {
                cache.clear();
            }

            for (SequenceRowSegments rowSegments : rows) {
                SequenceCanvasAnnotationRenderer.renderAnnotations(renderContext, visibleRectangles, rowSegments.sequenceIndex, rowSegments.ranges, clearPlacements, cache);
            }

            // The clear request is dropped only after a MAIN screen paint, so top-region paints
            // before it still recompute placements.
            if (!renderContext.paintParameters.printingOrSavingImage && renderContext.paintParameters.region == PaintParameters.Region.MAIN) {
                clearPlacementCache = false;
            }

            if (!renderContext.paintParameters.printingOrSavingImage) {
                manager.scrollHandler.clearHover();
            }
        }

        manager.annotations.endPaint();
        manager.layout.endDrawing();
    }

    private void drawSpanNumbers(List<SequenceSpan> spans, final PaintParameters paintParameters) {
        for (SequenceSpan span : spans) {
            drawPositionNumbers(span.sequence, span.start, span.end, paintParameters);
        }
    }

    private void updateGraphsForSpan(int sequenceIndex, int startSequence, int endSequence) {
        // Nothing is done for an empty span. The budget is 500000 divided by the span length:
        // columns 0..999 allow graphs spanning up to 500, and larger graphs get the repaint
        // listener and, when deferred, are marked as not rendered.
        if (startSequence > endSequence) {
            return;
        }
        long spanLength = (((long) endSequence) - startSequence + 1);
        long maxSpan = spanLength > 0 ? 500000L / spanLength : Integer.MAX_VALUE;

        if (!manager.graphs.hasGraphs(sequenceIndex)) {
            return;
        }

        for (AnnotationGraph graph : manager.graphs.getGraphs(sequenceIndex)) {
            if (graph.getSequenceIndex() != sequenceIndex) {
                continue;
            }

            if (graph.getSpan() > maxSpan) {
                graph.addListener(repaintListener);

                if (graph.isDeferred()) {
                    graph.setRendered(false);
                    continue;
                }
            }
            graph.setRendered(true);
        }
    }

    private void drawGraphs(PaintParameters parameters, Graphics2D g, int sequenceIndex, int start, int end,
            SequenceGraph.Location location) {
        SequenceViewerGeneiousGraphicsImplementation graphics = parameters.graphicsImplementation;
        if (!manager.graphs.hasGraphs(sequenceIndex)) {
            return;
        }
        if (sequenceIndex >= 0) {
            // For real sequences the end is clamped to the last residue, and an empty range then
            // draws nothing.
            end = Math.min(end, manager.residues.getSequenceLength(sequenceIndex) - 1);
        }
        if (start > end) {
            return;
        }
        List<AnnotationGraph> graphs = manager.graphs.getGraphs(sequenceIndex);
        for (int graphIndex = 0; graphIndex < graphs.size(); graphIndex++) {
            AnnotationGraph graph = graphs.get(graphIndex);
            if (graph.getSequenceIndex() == sequenceIndex && graph.getLocation() == location && graph.isVisible()) {
                GraphPainter.Request request = new GraphPainter.Request(manager, g, graphics, graph, graphIndex);
                if (manager.controls.displayOptions.wrappingOption.getBooleanValue()) {
                    // paint one wrapped line at a time
                    int lineEnd;
                    // With wrapping, each graph is painted one line at a time, and aborting is
                    // checked before every line: with 60 characters per line, 50..130 is painted
                    // as 50..59, 60..119 and 120..130.
                    for (int lineStart = start; lineStart <= end; lineStart = lineEnd + 1) {
                        if (manager.clipboard.shouldAbort(parameters)) {
                            return;
                        }
                        lineEnd = lineStart - lineStart % manager.layout.charactersPerLine + manager.layout.charactersPerLine - 1;
                        if (lineEnd >= end) {
                            lineEnd = end;
                        }
                        GraphPainter.paint(request, lineStart, lineEnd);
                    }
                } else {
                    GraphPainter.paint(request, start, end);
                }
            }
        }
    }

    private void drawRowBands(List<SequenceRowSegments> rows, List<VisibleRange> ranges, PaintParameters parameters, int labelLeft, int labelRight) {
        GeneiousGraphics2D g = parameters.graphicsImplementation;
        // Nothing is drawn unless the parameters ask for row backgrounds; the fills below are
        // repeated for each range.
        if (!parameters.drawRowBackgrounds) {
            return;
        }
        for (VisibleRange range : ranges) {
            int start = range.start;
            int end = range.end;
            int firstLineStart = start - start % canvasLayout.charactersPerLine;
            Point2D.Double point = new Point2D.Double();
            if (labelRight > 0) {
                g.setColor(SequenceColors.labelAreaBackground);
                // The label area is filled over the full canvas height, and the header band goes
                // across the canvas only when there is more than one sequence.
                g.fillRect(labelLeft, 0, labelRight - labelLeft, manager.canvas.getCanvasHeight());
                drawResizeHandle(0, parameters);
            }
            g.setColor(SequenceColors.headerBackground);
            if (manager.getSequenceCount() > 1) {
                int canvasWidth = manager.canvas.getCanvasWidth();
                if (manager.graphicsTransformer.requiresWholePixelCoordinates()) {
                    canvasWidth = manager.layout.getCanvasWidth();
                }
                g.fillRect(0, 0, canvasWidth, manager.layout.getHeaderHeight());
            }
            if (labelRight > 0) {
                g.setColor(SequenceColors.headerLabelBackground);
                g.fillRect(labelLeft, 0, labelRight - labelLeft, manager.layout.getHeaderHeight());
            }
            if (wrapping) {
                // alternate the background of wrapped blocks and separate them with a line
                for (int lineStart = firstLineStart; lineStart <= end; lineStart += canvasLayout.charactersPerLine) {
                    int block = lineStart / canvasLayout.charactersPerLine;
                    int top = (int) locations.getPositionAt(0, lineStart, SequenceViewerLocations.CanvasPosition.TOP_OF_ALL_SEQUENCES, point).getY();
                    int bottom = top + canvasLayout.getBlockHeight();
                    int left = 0;
                    int right = manager.layout.getCanvasWidth();
                    if (block % 2 == 1) {
                        g.setColor(SequenceColors.alternateRowBackground);
                        if (drawFills) {
                            g.fillRect(left, top, right - left, bottom - top);
                            if (labelRight > 0) {
                                g.setColor(SequenceColors.alternateRowLabelBackground);
                                g.fillRect(labelLeft, top, labelRight - labelLeft, bottom - top);
                            }
                        }
                    }
                    if (block > 0) {
                        g.setColor(Color.GRAY);
                        g.drawLine(left, top, right, top);
                    }
                    if (labelRight > 0) {
                        drawResizeHandle(top, parameters);
                    }
                }
            }
        }
    }

    private void drawAnnotationRows(List<SequenceRowSegments> rows, List<VisibleRange> ranges, PaintParameters parameters, boolean formatted) {
        SequenceViewerGeneiousGraphicsImplementation g = parameters.graphicsImplementation;

        for (VisibleRange range : ranges) {
            // With wrapping, separator lines are drawn once per wrapped line, and the starting
            // column decides the line; without wrapping, column 0 is used once per range.
            if (wrapping) {
                for (int i = range.start; i <= range.end; i += canvasLayout.charactersPerLine) {
                    drawAnnotationsFor(rows, g, formatted, i);
                }
                continue;
            }
            drawAnnotationsFor(rows, g, formatted, 0);
        }
    }

    private void drawAnnotationsFor(List<SequenceRowSegments> rows, GeneiousGraphics2D g, boolean formatted, int x) {
        for (SequenceRowSegments segments : rows) {
            int rowNumber = segments.sequenceIndex;

            if (manager.annotations.getLayoutForSequence(rowNumber) != null) {
                // Only tracks with rows are drawn, so the first and last flags refer to non-empty
                // tracks.
                List<SequenceAnnotationLayout> tracksAbove = filterEmptyLayouts(manager.annotations.getAboveTracks(rowNumber));
                for (int i = 0; i < tracksAbove.size(); i++) {
                    drawLayoutLines(manager, tracksAbove.get(i), rowNumber, x, g, formatted, true, i == 0, i == tracksAbove.size() - 1);
                }
                List<SequenceAnnotationLayout> tracksBelow = filterEmptyLayouts(manager.annotations.getBelowTracks(rowNumber));
                for (int i = 0; i < tracksBelow.size(); i++) {
                    drawLayoutLines(manager, tracksBelow.get(i), rowNumber, x, g, formatted, false, i == 0, i == tracksBelow.size() - 1);
                }
            }
        }
    }

    private static List<SequenceAnnotationLayout> filterEmptyLayouts(List<SequenceAnnotationLayout> layouts) {
        List<SequenceAnnotationLayout> toReturn = new ArrayList<SequenceAnnotationLayout>();
        for (SequenceAnnotationLayout layout : layouts) {
            // Keeps layouts with at least one row, in their original order.
            if (layout.getRowCount() > 0) {
                toReturn.add(layout);
            }
        }
        return toReturn;
    }

    private void drawLayoutLines(SequenceViewerManager manager, SequenceAnnotationLayout layout, int sequenceNo, int x, GeneiousGraphics2D g, boolean formatted, boolean aboveResidues, boolean firstTrack, boolean lastTrack) {
        SequenceViewerAnnotationTrack track = manager.annotations.getTrack(layout.getTrack());
        // Missing or hidden tracks draw nothing.
        if (track == null || !track.isVisible()) {
            return;
        }
        SequenceViewerLocations.CanvasPosition position = aboveResidues
                ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES
                : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        int y = (int) manager.locations.getPositionForAnnotation(sequenceNo, x, position, layout.getTrack(), null).getY();

        g.setColor(Color.LIGHT_GRAY);

        // Lines run from the column before the first visible one to the column after the last, or
        // across the whole canvas width in single-row layout.
        int x1 = manager.layout.isSingleRowLayout() ? 0 : (int) manager.locations.getPositionForAnnotation(sequenceNo, manager.getFirstVisibleColumn() - 1, position, layout.getTrack(), null).getX();

        int x2 = manager.layout.isSingleRowLayout() ? x1 + manager.layout.getCanvasWidth()
                : (int) manager.locations.getPositionForAnnotation(sequenceNo, manager.getLastVisibleColumn() + 1, position, layout.getTrack(), null).getX();

        // The zoom hint is centred horizontally in the viewport, in canvas coordinates, and
        // vertically in the track.
        if (track.needsZoomMessage()) {
            g.drawStringCentred("Zoom in to see annotations",
                    manager.panel.getScroll().getViewport().getWidth() / 2
                    + manager.panel.getScroll().getHorizontalScrollBar().getValue() + manager.layout.getOffsetX(), y + track.getTrackHeight() / 2);
        }

        boolean drawUpper;
        boolean drawLower;

        // Above the residues, a line goes under every track except the last and over the first one
        // unless the row is the reference; below them it is mirrored. Three tracks above get lines
        // over and under the first and under the second.
        if (aboveResidues) {
            drawLower = !lastTrack;
            drawUpper = firstTrack && !manager.referenceSequence.isReference(sequenceNo);
        } else {
            drawUpper = !firstTrack;
            drawLower = lastTrack && !manager.referenceSequence.isReference(sequenceNo);
        }

        if (drawUpper) {
            g.drawLine(x1, y, x2, y);
        }

        y += track.getTrackHeight();

        if (drawLower) {
            g.drawLine(x1, y, x2, y);
        }
    }

    private void drawResizeHandle(int yPos, PaintParameters parameters) {
        Point2D loc = manager.locations.getPositionAt(0, 0, SequenceViewerLocations.CanvasPosition.HORIZONTAL_RESIZE, null);
        int leftX = (int) loc.getX();
        int topY = (int) loc.getY();
        parameters.graphics.setColor(Color.GRAY);
    }

    private void fillSpanBackgrounds(List<SequenceSpan> spans, PaintParameters parameters) {
        GeneiousGraphics2D g = parameters.graphicsImplementation;
        int startX = getContentStartX(parameters);
        Point2D.Double pos1 = new Point2D.Double();
        for (SequenceSpan block : spans) {
            int sequenceIndex = block.sequence;
            int startBaseRegion = block.start;
            int endBaseRegion = block.end;
            // Spans with no background colour and no reference outline are skipped.
            Color bg = sequenceColors.getResidueColor(sequenceIndex, parameters.renderSelection, parameters.drawRowBackgrounds, parameters.region.sticksToLeft);
            boolean refOutlined = manager.referenceSequence.isOutlined(sequenceIndex);
            if (bg == null && !refOutlined) {
                continue;
            }
            if (bg != null) {
                g.setColor(bg);
            }
            // The start is rounded down to its line so the loop visits every wrapped line; without
            // wrapping it runs once, at column 0.
            startBaseRegion -= startBaseRegion % canvasLayout.charactersPerLine;
            for (int i = startBaseRegion; i <= endBaseRegion; i += canvasLayout.charactersPerLine) {
                int j = i - i % canvasLayout.charactersPerLine;
                if (!wrapping) {
                    j = 0;
                }
                Point2D yCoord = locations.getPositionAt(sequenceIndex, j, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, pos1);
                if (drawFills) {
                    int fillY = (int) yCoord.getY();
                    int fillHeight = manager.layout.getRowGapAbove(sequenceIndex);
                    // The reference row's fill leaves out the top margin.
                    if (manager.referenceSequence.isReference(sequenceIndex)) {
                        fillHeight -= manager.layout.getTopMarginHeight();
                    }
                    // Fills span the canvas width plus 100 px, unless whole-pixel coordinates are
                    // used.
                    int fillWidth = manager.layout.getCanvasWidth() + (manager.graphicsTransformer.requiresWholePixelCoordinates() ? 0 : 100);
                    int fillX = 0;
                    // Paired reads fill only from two columns before the first residue to one
                    // after the last: leading gaps 40 and trailing start 120 give columns 38..121,
                    // clamped to the content start, plus a strip over the label area when the row
                    // is visible.
                    if (manager.layout.isPairedReadsVisible() &&
                            sequenceIndex >= 0 &&
                            sequenceIndex != manager.referenceSequence.getReferenceIndex()) {
                        // only fill behind the part of the read that has residues
                        SequenceCharSequence sequence = manager.residues.getSequence(sequenceIndex);
                        int trimStart = 2;
                        int startColumn = Math.max(0, sequence.getLeadingGapsLength() - trimStart);
                        int endColumn = Math.min(sequence.length(), sequence.getTrailingGapsStartIndex() + trimStart - 1);

                        fillX = (int) (locations.getPositionAt(sequenceIndex, startColumn, SequenceViewerLocations.CanvasPosition.RESIDUES, null).getX() - manager.layout.averageCharacterWidth / 2.0);
                        int endRightX = (int) (locations.getPositionAt(sequenceIndex, endColumn, SequenceViewerLocations.CanvasPosition.RESIDUES, null).getX() + manager.layout.averageCharacterWidth / 2.0);

                        if (fillX < startX) {
                            fillX = startX;
                        }
                        if (endRightX < startX) {
                            endRightX = startX;
                        }

                        fillWidth = endRightX - fillX + 1;

                        if (labelRenderer.isRowVisible(sequenceIndex)) {
                            g.fillRect(0, fillY, Math.max(manager.layout.getOffsetX(), startX), fillHeight);
                        }
                    }
                    g.fillRect(fillX, fillY, fillWidth, fillHeight);
                    if (refOutlined) {
                        // The outline is trimmed to the visible region with 5 px to spare on each
                        // side, so its ends stay within the view.
                        int visibleStart = parameters.visibleRegion.x - 5 - fillX;
                        if (visibleStart > 0) {
                            fillWidth = fillWidth - visibleStart;
                            fillX = fillX + visibleStart;
                        }
                        int visibleEnd = fillX + fillWidth - (manager.layout.getOffsetX() + (int) parameters.visibleRegion.getMaxX() + 5);
                        if (visibleEnd > 0) {
                            fillWidth = fillWidth - visibleEnd;
                        }

                        g.setColor(SequenceColors.darkYellow);
                        g.drawRect(fillX - 1, fillY - 1, fillWidth + 1, fillHeight + 1);
                        if (bg != null) {
                            g.setColor(bg);
                        }
                    }
                }

                if (!wrapping) {
                    break;
                }
            }
        }
    }

    private void drawReferenceHighlight(PaintParameters parameters) {
        Graphics2D g = parameters.graphics;
        // Needs a header offset, an alignment and reference highlighting switched on; the colour
        // is dark yellow with a reference and light blue without.
        if (manager.layout.getOffsetY() > 0 && manager.isAlignment() && manager.canvas.isHighlightReferenceSequence()) {
            g.setColor(manager.layout.hasReferenceSequence() ? SequenceColors.darkYellow : new Color(200, 200, 255));
            int y = manager.layout.getOffsetY() - 1;
            // the line extends beyond the current clip
            Shape clip = g.getClip();
            // The clip is lifted just for this line and then restored.
            g.setClip(null);
            drawHorizontalLine(g, y);
            g.setClip(clip);
        }
    }

    /**
     * Paint a thin drop shadow line at the bottom of the header
     *
     * @param parameters paint parameters
     */
    private void drawHeaderShadow(PaintParameters parameters) {
        Graphics2D g = parameters.graphics;
        int headerHeightPx = manager.layout.getOffsetY();
        if (parameters.printingOrSavingImage) {
            return;
        }

        // Screen-only, and only for scrolling regions below a header.
        if (headerHeightPx <= 0 || parameters.region.sticksToTop) {
            return;
        }

        boolean isAtTop = manager.canvas.getVisibleRect().getY() == 0;

        Shape clip = g.getClip();
        g.setClip(null);
        Color shadowColor = new Color(192, 192, 192);

        g.setColor(new Color(164, 164, 164));
        {
            final int y = (int) manager.canvas.getVisibleRect().getY() + headerHeightPx;
            final boolean drawLine = !isAtTop && !manager.layout.hasReferenceSequence();
            if (drawLine) {
                drawHorizontalLine(g, y);
            }
            // Scrolled away from the top with no reference, a line plus 4 fading rows with alpha
            // 255, 192, 129 and 66 are drawn; at the top only a reference gets 2 rows (alpha 255
            // and 128), and with no reference nothing is drawn there.
            int steps = isAtTop ? 2 : 4;
            if (!manager.layout.hasReferenceSequence() && isAtTop) {
                steps = 0; // no header shadow when scrolled to top
            }
            for (int i = 0; i < steps; i++) {
                g.setColor(new Color(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), 255 - ((255 / steps) * i)));
                drawHorizontalLine(g, y + i + (drawLine ? 1 : 0));
            }
        }
        g.setClip(clip);
    }

    private void drawHorizontalLine(Graphics2D g, int y) {
        // Draws two segments: across the label offset from x 0, and across the visible width
        // starting at the scrolled visible x plus the offset.
        int startX = manager.layout.getOffsetX();
        int endLine = (int) manager.canvas.getVisibleRect().getX() + startX;
        int lineLength = (int) manager.canvas.getVisibleRect().getWidth();
        g.drawLine(0, y, startX, y);
        g.drawLine(endLine, y, endLine + lineLength, y);
    }

    /**
     * Draws the position numbers and tick marks of the ruler.
     *
     * @param sequenceIndex the sequence to number; values below -1 number the alignment columns
     * @param start         first residue of the range
     * @param end           last residue of the range
     * @param parameters    paint parameters
     */
    public void drawPositionNumbers(int sequenceIndex, int start, int end, PaintParameters parameters) {
        GeneiousGraphics2D g = parameters.graphicsImplementation;

        int seq = sequenceIndex;
        boolean alignedForm;
        boolean perSequence;
        SequenceViewerLocations.CanvasPosition canvasPosition;
        int maxLength;
        // Indices below -1 number the alignment columns on sequence 0 at the site-number position;
        // -1 and above number one sequence at its own position, up to its aligned length or, when
        // that is negative, its sequence length.
        if (seq < -1) {
            if (!manager.controls.numberingOptions.isNumberingEnabled()) {
                return;
            }
            seq = 0;
            alignedForm = false;
            perSequence = false;
            canvasPosition = SequenceViewerLocations.CanvasPosition.SITE_NUMBERS;
            maxLength = manager.getMaxLength();
        } else {
            if (!manager.controls.numberingOptions.isNumberingEnabledFor(seq)) {
                return;
            }
            alignedForm = manager.isAlignment();
            perSequence = true;
            canvasPosition = SequenceViewerLocations.CanvasPosition.PER_SEQUENCE_SITE_NUMBERS;
            maxLength = manager.residues.getAlignedLength(seq, delayedRepaintListener);
            if (maxLength < 0) {
                maxLength = manager.residues.getSequenceLength(seq);
            }
        }

        Point2D.Double pos1 = new Point2D.Double();
        Point2D.Double pos2 = new Point2D.Double();

        boolean isMiniMap = parameters.region == PaintParameters.Region.MINI_MAP;
        double characterWidth = canvasLayout.getPixelsPerCharacter();
        int maxX = isMiniMap
                ? manager.miniMap.getMiniMapWidth()
                : manager.layout.getCanvasWidth() - (manager.graphicsTransformer.requiresWholePixelCoordinates() ? 0 : 3);

        // If numbers are too close, use greater intervals
        int minSpacing = Math.max(3 * StringUtilities.commaFormat(maxLength + 1).length() / 2, 10);
        long increment = roundToNiceNumber(Math.max((int) (characterWidth * minSpacing / (isMiniMap ? manager.miniMap.getMiniMapCharWidth() : canvasLayout.averageCharacterWidth)), 10));
        // Labels switch to Mbp once the maximum length reaches ten million and the step is at
        // least 1000.
        boolean millionsRequired = manager.getMaxLength() >= 10000000 && increment >= 1000;

        // Starting one before a multiple of the step makes labels fall on 1-based multiples: start
        // 137 with step 50 gives 99, labelled 100.
        long last = Math.min(end + increment, maxLength);
        // Round start down to a multiple of the increment
        long firstPoint = start - start % increment - 1;

        int oldX = Integer.MIN_VALUE;
        int oldY = Integer.MIN_VALUE;

        Font font = canvasLayout.getPrimaryFont();
        Font boldFont = canvasLayout.getPrimaryBoldFont();

        long startPoint = firstPoint;
        long endPoint = last;
        // Highlight positions are gathered only within the sequence's own columns.
        if (sequenceIndex >= 0 && seq >= 0) {
            startPoint = Math.max(startPoint, manager.residues.getColumnStart(seq));
            endPoint = Math.min(endPoint, manager.residues.getColumnEnd(seq));
        }

        List<Integer> highlightedPositions = parameters.renderSelection ? getNumberPositions(sequenceIndex, endPoint, startPoint) : Collections.<Integer>emptyList();
        int nextIndex = Integer.MIN_VALUE;
        int nextIterator = 0;
        // The loop runs one step past last, and a point at or past last is clamped to last-1, so
        // the final residue gets a label: with maxLength 230 and step 50, point 249 becomes 229,
        // labelled 230.
        for (long currentPoint = firstPoint; currentPoint < last + increment - 1; currentPoint += increment) {
            if (currentPoint >= last) {
                currentPoint = last - 1;
            }
            int skippedMarkCount = 0;
            // Position -1 becomes column 0 (labelled 1), except with whole-pixel coordinates,
            // where it is skipped.
            if (currentPoint != -1 || !manager.graphicsTransformer.requiresWholePixelCoordinates()) {
                int actualPosition = (int) (currentPoint == -1 ? 0 : currentPoint);

                // The next highlighted position is fetched only when none is pending.
                if (nextIndex == Integer.MIN_VALUE && nextIndex < currentPoint && nextIterator < highlightedPositions.size()) {
                    nextIndex = highlightedPositions.get(nextIterator++);
                }
                boolean selectedMarker = actualPosition == nextIndex;

                // a highlighted position within this step replaces the regular mark
                if (nextIndex >= 0 && nextIndex <= actualPosition && nextIndex > actualPosition - increment) {
                    currentPoint = currentPoint - increment;
                    actualPosition = nextIndex;
                    nextIndex = Integer.MIN_VALUE;
                    if (nextIndex < currentPoint && nextIterator < highlightedPositions.size()) {
                        nextIndex = highlightedPositions.get(nextIterator++);
                    }
                    selectedMarker = true;
                }

                Font markFont = selectedMarker ? boldFont : font;
                g.setFont(markFont);

                int markIndex;
                if (alignedForm) {
                    // map the column to the residue index within the sequence
                    int columnIndex = manager.residues.columnAtOrAfter(seq, actualPosition, delayedRepaintListener);
                    if (columnIndex < 0) {
                        markIndex = -1;
                    } else {
                        // A jump past empty columns moves the mark, ends numbering when it passes
                        // maxLength, and counts the skipped steps: step 10 with a jump from 99 to
                        // 135 skips 2, so the point advances 20 extra once the mark is drawn.
                        if (columnIndex > actualPosition) {
                            int columnDiff = columnIndex - actualPosition;
                            actualPosition = columnIndex;
                            if (columnIndex >= maxLength) {
                                return;
                            }
                            skippedMarkCount = (int) (columnDiff / increment) - 1;
                        } else {
                            int nextWholeColumn = (int) (currentPoint + increment);
                            int nextColumn = manager.residues.nextColumnAfter(seq, actualPosition, delayedRepaintListener);
                            // When the sequence's next residue column comes before the next
                            // regular mark and the one after it is at maxLength or more than a
                            // step further, the mark moves to just before that next column,
                            // clamped below maxLength.
                            if (nextColumn > -1 && nextColumn < nextWholeColumn) {
                                int followingColumn = manager.residues.columnAtOrAfter(seq, nextColumn + 1, delayedRepaintListener);
                                if (followingColumn > -1 && (followingColumn == maxLength || followingColumn > nextColumn + increment)) {
                                    actualPosition = nextColumn - 1;
                                    if (actualPosition >= maxLength) {
                                        actualPosition = maxLength - 1;
                                    }
                                }
                            }
                        }
                        // When the sequence's residues run past the position shifted by the
                        // display maximum length, the residue index is read at the shifted column.
                        if (manager.getDisplayMaxLength() > 0 && seq >= 0 && manager.residues.getSequence(seq).getTrailingGapsStartIndex() > actualPosition + manager.getDisplayMaxLength()) {
                            markIndex = manager.residues.getResidueIndexAt(seq, actualPosition + manager.getDisplayMaxLength(), delayedRepaintListener);
                        } else {
                            markIndex = manager.residues.getResidueIndexAt(seq, actualPosition, delayedRepaintListener);
                        }
                    }
                } else {
                    markIndex = actualPosition < start ? start : actualPosition;
                }

                String markText;
                if (markIndex >= 0) {
                    // Columns carrying annotations get no number, and the loop goes on to the next
                    // point.
                    if (manager.annotations.getAnnotationCountAt(seq, actualPosition, false) > 0) {
                        continue;
                    }

                    int displayIndex;
                    if (perSequence) {
                        displayIndex = manager.getDisplayIndex(seq, actualPosition, markIndex);
                    } else {
                        displayIndex = markIndex;
                    }
                    markText = formatPosition(displayIndex + 1, millionsRequired);
                } else {
                    markText = "?";
                }

                Point2D pos = locations.getPositionAt(seq, actualPosition, canvasPosition, pos1);
                double x = pos.getX();
                double y = pos.getY() + canvasLayout.getTopRulerHeight();
                double markWidth = TextMetrics.getStringWidth(markText, markFont, parameters.graphics);
                double x2 = x - markWidth / 2.0;

                // Don't draw past the right hand side
                if (x2 + markWidth > maxX) x2 = maxX - markWidth;

                int leftInClip = Math.max(manager.layout.getOffsetX(), 2);
                if (!isMiniMap && x2 < leftInClip) {
                    x2 = leftInClip;
                }

                // When the label of the last residue would collide with this one, the point moves
                // to maxLength - step - 1 and this mark is dropped: with maxLength 230 and step
                // 50, point 199 becomes 179, so the next point is 229.
                if (!selectedMarker && last == maxLength && currentPoint != maxLength - 1 && currentPoint + increment >= maxLength
                        && canPlaceLabel(seq, parameters, maxLength, pos2, characterWidth, maxX, markFont, markWidth, x2, y, canvasPosition, millionsRequired)) {
                    // leave room for the number of the last residue
                    currentPoint = maxLength - increment - 1;
                } else if (selectedMarker || nextIndex <= currentPoint
                        || !canPlaceLabel(seq, parameters, nextIndex, pos2, characterWidth, maxX, markFont, markWidth, x2, y, canvasPosition, millionsRequired)) {
                    if (skippedMarkCount > 0) {
                        currentPoint = currentPoint + increment * skippedMarkCount;
                    }

                    int yInt = (int) y;
                    // oldX remembers the right edge of the last label plus half a character; a
                    // label starting left of it on the same line is skipped.
                    if (!(x2 < oldX) || yInt != oldY) { // skip labels overlapping the previous one on the same line
                        oldX = (int) (x2 + markWidth + characterWidth * 0.5);
                        oldY = yInt;

                        if (parameters.overrideStartResidue < 0 || actualPosition >= parameters.overrideStartResidue && actualPosition <= parameters.overrideEndResidue) {
                            double tickTop = y - 3.0;
                            // With zero-based numbering, only highlighted marks and column 0 are
                            // drawn.
                            if (!zeroBasedNumbering || selectedMarker || actualPosition == 0) {
                                g.setColor(selectedMarker ? Color.BLUE : Color.DARK_GRAY);
                                g.drawStringCentred(markText, (int) Math.round(x2 + markWidth / 2.0),
                                        (int) tickTop - canvasLayout.getTopRulerHeight() / 2 + 1);

                                if (parameters.printingOrSavingImage) {
                                    if (manager.clipboard.isInterrupted()) {
                                        return;
                                    }
                                    // While printing, a timeout is tested against progress mapped
                                    // into the second half: start 0, end 99 and position 50 give
                                    // 0.75.
                                    if (manager.clipboard.isTimedOut() && manager.clipboard.isTimedOutAt(0.5 + (double) actualPosition / (end - start + 1) / 2.0)) {
                                        return;
                                    }
                                }

                                g.setColor(Color.DARK_GRAY);
                                int tickX = (int) Math.round(x);
                                g.drawLine(tickX, (int) tickTop, tickX, (int) y - 1);
                                g.setColor(Color.BLACK);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the positions to number in bold, sorted
     */
    private List<Integer> getNumberPositions(int sequenceIndex, long endPoint, long startPoint) {
        // A focused residue wins, then the first cut of a selected single-interval restriction
        // site, then the ends of the selected regions.
        Integer index = manager.scrollHandler.getFocusedResidue();
        if (index != null) {
            return Collections.singletonList(index);
        }
        SequenceAnnotationWrapper selectedAnnotation = manager.selectionManager.getSelectedAnnotationWrapper();
        if (selectedAnnotation != null && selectedAnnotation.isRestrictionSite() && selectedAnnotation.getNumberOfIntervals() == 1 && selectedAnnotation.getCutPositions().size() >= 1) {
            int cutPosition = ((CutPosition) selectedAnnotation.getCutPositions().get(0)).getCutIndex(selectedAnnotation.getInterval(0));
            return Arrays.asList(new Integer[]{cutPosition});
        }
        SequenceViewerSelectionState state = manager.selectionManager.getSelectionState();
        List<SelectedRegion> regions = state.getSelectedRegions();
        // More than 100 regions, or more than 100 gathered positions, give no highlights at all.
        if (regions.size() > 100) {
            return Collections.emptyList();
        }

        Set<Integer> allPositions = new LinkedHashSet<Integer>();

        if (zeroBasedNumbering && startPoint <= 0) {
            allPositions.add(0);
        }

        Interval overrideInterval = state.getOverrideInterval();
        if (overrideInterval != null) {
            addPositionsFromInterval(allPositions, endPoint, startPoint, overrideInterval, sequenceIndex);
        } else {
            for (SelectedRegion region : regions) {
                // The column ruler (-2) takes every region; a sequence ruler takes only regions
                // that include its sequence.
                if (sequenceIndex != -2 && !region.getSequences().contains(sequenceIndex)) {
                    continue;
                }
                addPositionsFromInterval(allPositions, endPoint, startPoint, region.getResidues(), region.getSequences().getMin());
            }
        }
        if (allPositions.size() > 100) {
            return Collections.emptyList();
        }
        List<Integer> positions = new ArrayList<Integer>(allPositions);
        Collections.sort(positions);
        return positions;
    }

    private void addPositionsFromInterval(Set<Integer> targetSet, long endPoint, long startPoint, Interval interval, int sequenceIndex) {
        // A non-empty interval contributes its two ends mapped to indices; an empty one, such as a
        // cursor, contributes the position at its exclusive end. Positions are kept when
        // startPoint <= p < endPoint.
        if (interval.getLength() > 0) {
            int start = manager.residues.getIndexAt(sequenceIndex, interval.getMin());
            if (start >= startPoint && start < endPoint) {
                targetSet.add(start);
            }
            int stop = manager.residues.getIndexAt(sequenceIndex, interval.getMaxInclusive());
            if (stop >= startPoint && stop < endPoint) {
                targetSet.add(stop);
            }
        } else {
            int position = manager.residues.getIndexAt(sequenceIndex, interval.getMaxExclusive());
            if (position >= startPoint && position < endPoint) {
                targetSet.add(position);
            }
        }
    }

    /**
     * @return true if the label for the given position would overlap the label just placed on the same line
     */
    private boolean canPlaceLabel(int sequenceIndex, PaintParameters parameters, int position, Point2D.Double pos2, double characterWidth, int maxX, Font font, double markWidth, double x2, double y, SequenceViewerLocations.CanvasPosition canvasPosition, boolean millionsRequired) {
        // The label of 1-based number position is centred on column position-1 and clamped at the
        // right edge; it collides when its left edge is within 1 px of the current label's right
        // edge plus half a character on the same line.
        double labelWidth = Math.max(markWidth, TextMetrics.getStringWidth(formatPosition(position, millionsRequired), font, parameters.graphics));
        Point2D selPos = locations.getPositionAt(sequenceIndex, position - 1, canvasPosition, pos2);
        double labelX = selPos.getX() - labelWidth / 2.0;
        if (labelX + labelWidth > maxX) labelX = maxX - labelWidth;
        return labelX <= 1.0 + x2 + markWidth + characterWidth * 0.5 && y == selPos.getY() + canvasLayout.getTopRulerHeight();
    }

    private static String formatPosition(int position, boolean millionsRequired) {
        // Round millions show as "3 Mbp", hundred-thousands as "2.5 Mbp", ten-thousands as "2.34
        // Mbp" and thousands as "2.345 Mbp"; anything else, or small lengths, gets plain comma
        // formatting such as "2,345,678".
        if (millionsRequired) {
            if (position % 1000000 == 0) {
                return position / 1000 / 1000 + " Mbp";
            }
            if (position % 100000 == 0) {
                int primary = position / 100000;
                return primary / 10 + "." + primary % 10 + " Mbp";
            }
            if (position % 10000 == 0) {
                int primary = position / 10000;
                int secondary = primary % 100;
                return primary / 100 + "." + secondary / 10 + "" + secondary % 10 + " Mbp";
            }
            if (position % 1000 == 0) {
                int primary = position / 1000;
                int secondary = primary % 1000;
                return primary / 1000 + "." + secondary / 100 + "" + secondary % 100 / 10 + "" + secondary % 10 + " Mbp";
            }
        }
        return StringUtilities.commaFormat(position);
    }

    /**
     * Rounds up to a 'nice' step of the form 2, 2.5, 5 or 10 times a power of ten.
     *
     * @param value minimum step
     * @return the rounded step
     */
    private static long roundToNiceNumber(long value) {
        long power;
        // Finds the largest power of ten whose tenfold is at least the value, capped at one tenth
        // of Long.MAX_VALUE so it can't overflow. Then 10 gives 10, 12 gives 20, 23 gives 25, 37
        // gives 50, 80 gives 100 and 101 gives 200.
        for (power = 1L; power * 10L < value && power < 922337203685477580L; power *= 10L) {
        }
        if (value > power * 5L) {
            return power * 10L;
        }
        if (value > power * 5L / 2L) {
            return power * 5L;
        }
        if (value > power * 2L) {
            return power * 5L / 2L;
        }
        return power * 2L;
    }

    public SequenceCanvasTreeRenderer getTreeRenderer() {
        return treeRenderer;
    }

    public List<VisibleRange> getLastVisibleRanges() {
        return lastVisibleRanges;
    }
}
