/*
 * Paints the sequence viewer canvas one RenderPass region at a time. paint hands off to
 * paintInternal, which can render a region into a cached per-region image and redraws that image
 * only when the region is dirty or the image was lost. It then copies the image to the screen
 * graphics and draws selection overlays and a status label on top, so those overlays are never
 * cached. drawSequence turns clip rectangles into residue column ranges, picks the sequence rows
 * that need repainting, flattens them into spans and layers stripes, backgrounds, residues,
 * graphs, annotations, ruler numbers and end markers in that order. Shared state includes the
 * per-region dirty flags and images, a high-quality flag flipped by delayed CallSoon tasks, an
 * annotation style cache guarded by annotationsDirty, and timing counters for the
 * frames-per-second display.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.DragSelection;
import com.nordedex.plugins.sequenceviewer.PlatformFlags;
import com.nordedex.plugins.sequenceviewer.SequenceGapIndex;
import com.nordedex.plugins.sequenceviewer.SequenceGraph2;
import com.nordedex.plugins.sequenceviewer.SequenceLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayout;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;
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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

import unnamed.RenderUtils;

/**
 * The renderer that draws the canvas in the sequence viewer.
 */
public final class SequenceViewerRenderer implements RegionPainter {

    /**
     * Timing information for the frames per second display
     */
    private long[][] frameTimes = new long[RenderPass.Region.values().length][10];
    /**
     * Per region, set once its 10-slot ring in frameTimes has been written all the way round.
     * Until then that region's FPS is not reported, because unwritten zero slots would inflate the
     * figure.
     */
    private boolean[] fullFrameTimed = new boolean[RenderPass.Region.values().length];
    /**
     * Per region, the next slot of frameTimes to overwrite. It cycles 0 to 9 and wraps, so each
     * region keeps its last ten paint durations.
     */
    private int[] frameTimingIndex = new int[RenderPass.Region.values().length];
    /**
     * Next slot to write in frameTimestamps; it wraps to 0 after 499.
     */
    private int observedFrameIndex = 0;
    /**
     * Ring of the wall-clock times of recent ALL or MAIN paints, used to count how many frames
     * fell inside the last second.
     */
    private long[] frameTimestamps = new long[500];
    /**
     * Number of ALL or MAIN paints seen within the last 1000 ms. It is recomputed on each timed
     * paint and reported only when positive.
     */
    private int observedFps = 0;

    /**
     * Counts every paint that had a non-empty area, whether or not the buffer was redrawn; it only
     * feeds log messages.
     */
    private int drawCount = 0;
    /**
     * Sum of paint times since the zoom level last changed, for the averaged timing log.
     */
    private long totalRenderTime = 0;
    /**
     * Starts at -1 so that the first paint after a zoom change is counted but excluded from the
     * average; see the averaging step in paintInternal.
     */
    private int averagedDrawCount = -1;
    /**
     * Zoom level the running average belongs to; a different zoom level restarts the average.
     */
    private double lastZoomLevel = 0;

    public static final Color colorWhite = Color.WHITE;
    public static final Color colorBlack = Color.BLACK;
    public static final Color colorOrange = Color.ORANGE;
    public static final Color colorDarkOrange = Color.ORANGE.darker();
    public static final Color colorBlue = Color.BLUE;
    public static final Color highlightColor = new Color(100, 100, 255);

    /**
     * One cached image per region
     */
    private Image[] cachedImages = new Image[RenderPass.Region.values().length];
    /**
     * Each different region could be dirty independently. We need to remember which
     */
    private final boolean[] regionDirty = new boolean[RenderPass.Region.values().length];

    /**
     * Device configuration the cached images were created for. It is one value shared by all
     * regions, and a mismatch forces the region's image to be reallocated and redrawn.
     */
    private GraphicsConfiguration lastGraphicsConfiguration = null;
    /**
     * Duration of the last real redraw of each region. Paints that only copied a valid buffer are
     * not recorded here, and the same holds for regionRenderCounts below.
     */
    private EnumMap<RenderPass.Region, Long> regionRenderTimes = new EnumMap<RenderPass.Region, Long>(RenderPass.Region.class);
    /**
     * Number of real redraws of each region. A missing entry means zero, so the first redraw
     * stores 1.
     */
    private EnumMap<RenderPass.Region, Long> regionRenderCounts = new EnumMap<RenderPass.Region, Long>(RenderPass.Region.class);

    /**
     * Builds the helper renderers that drawSequence and the overlay step call into. Each helper
     * receives the same controller, and some also receive the layout and metrics, so the three
     * fields are assigned first. RenderingColors is also given this renderer.
     */
    public SequenceViewerRenderer(SequenceViewerController viewer, CanvasLayout canvasMapper, SequenceLayout metrics) {
        this.viewer = viewer;
        this.canvasMapper = canvasMapper;
        this.metrics = metrics;
        residueGraphRenderer = new ResidueGraphRenderer(viewer, metrics, canvasMapper);
        translationRenderer = new RenderingColors(viewer, metrics, canvasMapper, this);
        simpleTextRenderer = new SimpleTextRenderer(viewer);
        featureRenderer = new SequenceLabelRenderer(viewer);
        selectionRenderer = new SequenceViewerRenderer2(viewer);
        colorRenderer = new ColorPalette(viewer);
    }


    // start at high quality mode
    private boolean highQuality = true;
    /**
     * Runs after the delay set by scheduleHighQualityRestore. If a slow paint dropped the viewer
     * to low quality, it flips back and requests a canvas repaint so the better rendering appears
     * without waiting for user input. If quality is already high it does nothing, so repeated
     * scheduling is harmless.
     */
    private Runnable restoreQualityTask = new Runnable() {
        public void run() {
            if (!highQuality) {
                Logs.temp("Delay has elapsed. Go back to high quality rendering now");
                highQuality = true;
                viewer.repaintCanvasOnly();
            }
        }
    };

    /**
     * Queues the high-quality restore 100 ms from now through CallSoon. paintInternal calls this
     * after every real redraw done in low quality.
     */
    private void scheduleHighQualityRestore() {
        CallSoon.add(restoreQualityTask, 100, true);
    }

    /**
     * Queued by paintInternal after a slow paint so the quality flag does not change while a paint
     * is in progress.
     */
    private Runnable lowQualityTask = new Runnable() {
        public void run() {
            highQuality = false;   // No repaint here; the next paint picks up the low quality setting
        }
    };

    /**
     * Switches straight back to high quality without requesting a repaint, so the change takes
     * effect at the next paint. The log line is only written when the quality actually changes.
     */
    public void resetToHighQuality() {
        if (!highQuality) {
            Logs.temp("Something changed - back to high quality rendering now");
            highQuality = true;
        }
    }

    /**
     * Forces every region to be redrawn from scratch at its next paint rather than reusing its
     * cached image. It locks regionDirty just as paintInternal does when it reads and clears a
     * flag, so a mark made during a paint stays set for the following paint.
     */
    public void markAllRegionsDirty() {
        synchronized (regionDirty) {
            Arrays.fill(regionDirty, true);
        }
    }

    /**
     * Returns a moved copy so the caller's rectangle, often pass.bounds, is left unchanged.
     */
    private static Rectangle translateRect(Rectangle rect, int dx, int dy) {
        Rectangle rc = new Rectangle(rect);
        rc.translate(dx, dy);
        return rc;
    }

    @Override
    public void paint(RenderPass pass) {
        // In tests the stack trace is printed before the exception is rethrown, so the failure
        // shows even if a caller swallows it. Outside tests the exception propagates unchanged.
        try {
            paintInternal(pass);
        } catch (RuntimeException e) {
            if (TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            throw e;
        }
    }

    /**
     * Paints one region. It first decides whether a cached image can be reused, then redraws into
     * a buffer or straight to the screen as needed, copies the buffer out, paints overlays, and
     * finally updates quality mode, timing statistics and colour-refresh tasks. The
     * repaint-pending flag is cleared first so a repaint queued earlier is not run again after
     * this one.
     */
    public void paintInternal(RenderPass pass) {
        // A repaint that was queued up earlier is covered by this one
        viewer.clearRepaintPending();

        // assertionsOff is fixed when the class loads. The check fires only when assertions are
        // enabled for this class, so production runs without assertions paint a disposed viewer
        // silently.
        if (viewer.isDisposed() && !assertionsOff) {
            throw new AssertionError("Should not be painting a disposed sequence viewer - noLongerViewed(false) has been called on it. isShowing="+viewer.panel.isShowing());
        }

        long start = System.currentTimeMillis();

        // Runs before any graphics state is read so the viewer can bring its layout up to date for
        // this paint.
        viewer.prepareRepaint();

        // Kept because pass.graphics is swapped for the image graphics while buffering and must be
        // restored to this screen graphics before overlays are drawn.
        Graphics2D gMain = pass.graphics;   // We need to remember this
        Graphics2D g = gMain;

        // By default in order to make sure rendering is as fast as possile, we don't use antialiasing
        RenderUtils.setAntialiased(g, false);
        
        // Snapshots always get antialiasing here; later quality choices may change it again for
        // normal paints.
        if (pass.snapshot) {
            RenderUtils.setAntialiased(g, true);    // We are making a snapshot, so let's at least turn on antialiasing
        }

        // pass.bounds is the whole region. The clip is the part the toolkit asked to repaint, and
        // it is replaced by the whole region when buffering, so that the cached image is complete
        // for later reuse.
        Rectangle snapshotBounds = pass.bounds;
        Rectangle totalVisibleBounds = g.getClipBounds();
        // Buffering needs a device configuration to allocate a compatible image; without one the
        // region is painted straight to the screen every time.
        final boolean buffered = pass.buffered && g.getDeviceConfiguration() != null;

        if (buffered) {
            // If we're buffered, we need to ignore the clip because we always want to paint the whole component in the buffer so we can use it later
            totalVisibleBounds = snapshotBounds;
        }

        // The paint area in component coordinates. For example, a clip of 800 by 600 at (0, 200)
        // gives x 0, y 200, and a buffer 800 by 600.
        final int width = (int) totalVisibleBounds.getWidth();
        final int height = (int) totalVisibleBounds.getHeight();
        final int x = (int) totalVisibleBounds.getMinX();
        final int y = (int) totalVisibleBounds.getMinY();
        Image bufferedImage = null;  // scope for later
        // Nothing can be drawn into an empty region
        if (height > 0 && width > 0) {
            // The flag is read and cleared in one locked step. A non-buffered paint always counts
            // as invalid and redraws, but it still clears the flag.
            final int i = pass.region.ordinal();
            boolean bufferIsValid;
            synchronized (regionDirty) {
                bufferIsValid = buffered && !regionDirty[i];
                regionDirty[i] = false;
            }

            final RenderPass.Region region = pass.region;
            // Regions not attached to the left or top edge show content that starts after the
            // gutter or header. Their drawing is shifted back by the gutter width or header
            // height, for example by 120 pixels for a 120-pixel gutter, so that code working in
            // full-canvas coordinates lands inside the region.
            final int adjx = region.sticksToLeft ? 0 : metrics.getLeftGutterWidth();
            final int adjy = region.sticksToTop ? 0 : metrics.getHeaderHeight();


            // Repeats the whole redraw-and-copy step while the volatile image reports that its
            // contents were lost during the copy, so that a valid frame always reaches the screen.
            do {
                // Reset at the start of each attempt; it is raised or lowered only when the region
                // is actually redrawn.
                viewer.layoutRenderer.setQuality(CanvasPainter.Quality.HIGH);  // By default
                if (buffered) {
                    final GraphicsConfiguration gc = g.getDeviceConfiguration();

                    Image cachedImage = cachedImages[i];
                    // Volatile images can be invalidated by the system. An incompatible image is
                    // dropped and reallocated below, and a restored image keeps its size but has
                    // lost its pixels, so it must be redrawn.
                    if (cachedImage instanceof VolatileImage) {
                        int result = ((VolatileImage) cachedImage).validate(gc);
                        if (result == VolatileImage.IMAGE_INCOMPATIBLE) {
                            cachedImage = null;
                        } else if (result == VolatileImage.IMAGE_RESTORED) {
                            bufferIsValid = false;
                        }
                    }
                    // The image is reused only for the same configuration and the exact same size.
                    // Any resize, even by one pixel, allocates a new image and marks it for a full
                    // redraw.
                    if (gc != null && lastGraphicsConfiguration == gc && cachedImage != null
                            && cachedImage.getHeight(null) == height && cachedImage.getWidth(null) == width) {
                        bufferedImage = cachedImage;
                    } else {
                        bufferIsValid = false;
                        lastGraphicsConfiguration = gc;
                        // BufferedImage is the fallback when there is no device configuration; it
                        // never loses its contents, so the retry loop ends after one pass.
                        if (gc == null) {
                            bufferedImage =
                                    new BufferedImage(width, height,
                                            BufferedImage.TYPE_INT_ARGB);
                        } else {
                            VolatileImage volatileImage = gc.createCompatibleVolatileImage(width, height);
                            // A freshly created volatile image failing validation cannot be
                            // recovered from, so painting stops with an exception instead of
                            // drawing into an unusable image.
                            if (volatileImage.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE) {
                                throw new IllegalStateException("Should not happen");
                            }
                            bufferedImage = volatileImage;
                        }
                        // Stored per region so the next paint of the same region can reuse it.
                        cachedImages[i] = bufferedImage;
                    }

                    Graphics2D gb =
                            (Graphics2D) bufferedImage.getGraphics();  // This is a graphics just for our buffered image. It will be specifically offset.

                    // Shifts the image graphics so that component point (x, y) maps to image pixel
                    // (0, 0). With a clip starting at y 200, canvas row 200 becomes the image's
                    // top row.
                    gb.translate(-x, -y);

                    g = gb;
                    // The clip in component coordinates now covers exactly the image.
                    g.setClip(x, y, width, height);
                    // Helpers draw through pass.graphics and pass.canvas, so they must point at
                    // the image graphics while the region is redrawn.
                    pass.graphics = g;  // We need to make sure all paint jobs receive the temporary back buffer graphics
                }

                // A valid buffer skips all drawing and is only copied to the screen below.
                if (!bufferIsValid) {
                    // Any real redraw in low quality schedules a later return to high quality.
                    if (!highQuality) {
                        scheduleHighQualityRestore();
                    }

                    // Clears the whole paint area to white in local coordinates so leftover pixels
                    // from a reused or restored image never show through.
                    g.translate(x, y);
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, width, height);
                    g.translate(-x, -y);

                    // Snapshots use antialiasing with HIGH quality, normal high-quality paints use
                    // antialiasing with MEDIUM quality, and after a slow paint antialiasing is off
                    // and quality is LOW.
                    if (pass.snapshot) {
                        RenderUtils.setAntialiased(g, true);
                        viewer.layoutRenderer.setQuality(CanvasPainter.Quality.HIGH);
                    } else if (highQuality) {
                        RenderUtils.setAntialiased(g, true);
                        viewer.layoutRenderer.setQuality(CanvasPainter.Quality.MEDIUM);
                    } else {
                        RenderUtils.setAntialiased(g, false);
                        viewer.layoutRenderer.setQuality(CanvasPainter.Quality.LOW);
                    }

                    // The canvas wraps whichever graphics is current, the image graphics when
                    // buffering, so helpers that draw through it end up in the buffer.
                    pass.canvas = new SequenceViewerGeneiousGraphicsImplementation(pass.graphics,
                            viewer.layoutRenderer, snapshotBounds, pass.snapshot);


                    // Here apply the *rendering* offset region so everyone drawing to the region sees a shifted copy
                    if (adjx != 0 || adjy != 0) {
                        // Shifts drawing by the region offset so drawSequence can work in
                        // full-canvas coordinates; the shift is undone straight after so the copy
                        // step starts from a known origin.
                        g.translate(-adjx, -adjy);
                    }

                    // No image is passed, so the translation renderer receives null for its image
                    // argument.
                    drawSequence(pass, null);
                    
                    if (adjx != 0 || adjy != 0) {
                        g.translate(adjx, adjy);
                    }
                }

                // Runs on every buffered paint, whether or not the image was redrawn.
                if (buffered) {
                    // Copy the buffer onto the original graphics
                    Image screenImage = bufferedImage;
                    // Diagnostic view used while the drag handler is in edge-detecting mode. It
                    // blurs a snapshot of the volatile image with radius 3 and convolves it with a
                    // 3 by 3 kernel whose nine weights sum to zero, and the result is shown in
                    // place of the normal image.
                    if (viewer.dragHandler.isEdgeDetecting() && bufferedImage != null && bufferedImage instanceof VolatileImage) {
                        BufferedImage blurred = GuiUtils.blur(((VolatileImage) bufferedImage).getSnapshot(), 3, gMain);
                        float[] kernel = {-1.0F, -1.0F, -1.0F, -1.0F, 8.0F, -1.0F, -1.0F, -1.0F, -1.0F};
                        screenImage = GuiUtils.convolve(blurred, kernel, 3, 3, gMain);
                    }
                    // Disposes the image graphics and restores the screen graphics before the
                    // copy. The image's (0, 0) corresponds to component (x, y), hence the
                    // translation around drawImage.
                    pass.graphics.dispose();
                    pass.graphics = gMain;
                    pass.graphics.translate(x, y);
                    pass.graphics.drawImage(screenImage, 0, 0, null);
                    pass.graphics.translate(-x, -y);
                }
            } while (buffered && bufferedImage instanceof VolatileImage &&
                    ((VolatileImage)bufferedImage).contentsLost());

            // If we made a canvas the last canvas is no longer applicable since the graphics for the canvas has changed under us
            pass.canvas = new SequenceViewerGeneiousGraphicsImplementation(pass.graphics, viewer.layoutRenderer,
                    snapshotBounds, pass.snapshot);

            // All the content of the sequence viewer is relative to the region's rendering offsets
            pass.graphics.translate(-adjx, -adjy);

            // Saved so the clip can be put back after the overlays, since applyWrapClip may narrow
            // it.
            Rectangle clipRect = g.getClipBounds();
            // Keeps the overlays from spilling into the name area to the left of where the
            // sequences start.
            applyWrapClip(pass);

            // Overlays are painted outside the buffer on every paint, so a cached image never
            // contains a stale selection overlay.
            selectionRenderer.paintOverlay(pass);

            viewer.overlayRenderer.paint(pass);
            
            // The status label must be over all other overlays
            drawStatusLabel(pass);

            g.setClip(clipRect);

            // Undoes the region offset applied before the overlays so the caller's graphics is
            // left as it was found.
            pass.graphics.translate(adjx, adjy);

            // Includes the buffer copy and overlays, not just the redraw.
            long time = System.currentTimeMillis() - start;

            // A non-snapshot paint that takes more than 80 ms in high quality switches the viewer
            // to low quality, which turns antialiasing off and lowers the layout quality from the
            // next paint on.
            if (time > 80 && highQuality && !pass.snapshot) {
                // If we're in a performance test we don't want to change the quality settings since it impedes the results
                if (!Utils.isPerformanceTesting()) {
                    Logs.temp("Slow rendering of " + time + " millseconds. Going into low quality mode");
                    CallSoon.add(lowQualityTask);    // Do this async so we don't change the quality in the midst of the current repaint
                }
            }

            // Paints that only copied a valid buffer do not reschedule the restore, since nothing
            // was drawn in low quality.
            if (!highQuality && !bufferIsValid) {
                // See if we can bump back up to high quality after a delay
                scheduleHighQualityRestore();
            }
            // Counts start at 1 for a region with no entry yet.
            if (!bufferIsValid) {
                regionRenderTimes.put(pass.region, time);
                Long count = regionRenderCounts.get(pass.region);
                long cnt = count != null ? count + 1 : 1;
                regionRenderCounts.put(pass.region, cnt);
            }

            drawCount++;   // The total count of draws for this sequence view

            // With the feature flag off every paint is logged; otherwise only paints of 300 ms or
            // more.
            if (PlatformFlags.isFeatureOff()) {
                Logs.temp("took " + time + " milliseconds to do draw " + drawCount + " for zoom level " + viewer.scrollController.zoomLevel);
            }
            else if (time >= 300) {
                Logs.temp("took " + time + " milliseconds to do draw " + drawCount + " for zoom level " + viewer.scrollController.zoomLevel);
            }

            // Frames-per-second display, active only while the drag handler asks for it.
            if (viewer.dragHandler.isShowingFps()) {
                int regionIndex = pass.region.ordinal();
                // The slot just written is ii; when ii is 9 the ring has been filled once, so this
                // region is reported from now on. The next index wraps from 9 to 0.
                int ii = frameTimingIndex[regionIndex];
                if (ii == 9) {
                    fullFrameTimed[regionIndex] = true;
                }
                frameTimingIndex[regionIndex] = (frameTimingIndex[regionIndex] + 1) % 10;
                frameTimes[regionIndex][ii] = time;

                StringBuilder sb = new StringBuilder();
                for (RenderPass.Region regionx : RenderPass.Region.values()) {
                    int i1 = regionx.ordinal();
                    if (fullFrameTimed[i1]) {
                        long sum = 0;
                        for(int j = 0; j < 10; j++) {
                            sum += frameTimes[i1][j];
                        }

                        String fpsString;
                        if (sum > 0) {
                            // Ten frames took sum milliseconds, so 10000 / sum is frames per
                            // second using integer division; for example, 250 ms over ten frames
                            // gives 40 FPS and an average of 25.00 ms. A sum of zero would divide
                            // by zero, so it is shown as Infinity.
                            fpsString = "" + (10000/sum);
                        } else {
                            fpsString ="Infinity";
                        }

                        sb.append(regionx + ": " + fpsString + " FPS (" +
                                String.format("%1.2f millis", (sum)/10.0) +")" + " ");
                    }
                }

                // Only ALL or MAIN paints count towards the observed rate, so side regions painted
                // in the same frame are not counted twice.
                if (pass.region == RenderPass.Region.ALL ||
                        pass.region == RenderPass.Region.MAIN) {
                    // Count the frames drawn within the last second
                    long now = System.currentTimeMillis();
                    observedFps = 0;

                    // Walks back from the newest timestamp, wrapping from index 0 to 499, and
                    // stops at the first one at least a second old. With observedFrameIndex 3, the
                    // steps visit slots 2, 1, 0, 499 and so on. At most 499 frames can be counted,
                    // and unwritten slots hold 0, which always counts as old.
                    for (int j = 1; j < 500; j++)  {
                        int record = observedFrameIndex-j;
                        if (record < 0) {
                            record += 500;
                        }
                        long ago = frameTimestamps[record];
                        if (ago <= (now-1000)) {
                            break; // We're done
                        }
                        observedFps++;

                    }
                    // The current frame is stored after counting, so it is not included in this
                    // count.
                    frameTimestamps[observedFrameIndex++] = now;
                    if (observedFrameIndex >= 500) {
                        observedFrameIndex = 0;
                    }
                }

                if (observedFps > 0) {
                    sb.append("Observed " + (!buffered ? "Non-Buffered " : "") + "FPS: " + observedFps);
                }

                if (sb.length() > 0) {
                    // Left unchanged when no region has a full ring and no frames were observed.
                    viewer.panel.setFPS("Frames per second: " + sb.toString());

                }
                // When the drag handler asks for it, the whole viewer is queued for repainting
                // again after each timed paint.
                if (viewer.dragHandler.needsRepaint()) {
                    viewer.repaintAll();
                }
            }

            // Averages are kept only for paints whose clip covered the whole region, so partial
            // repaints do not lower the figures.
            if (PlatformFlags.isFeatureOff() && snapshotBounds.equals(totalVisibleBounds)) {
                // A new zoom level restarts the average. The count goes to -1 and is then raised
                // to 0 below, so the first paint at the new zoom is left out. For example, times
                // of 50, 40 and 30 ms give an average of (40 + 30) / 2 = 35.
                if (lastZoomLevel != viewer.scrollController.zoomLevel) {
                    lastZoomLevel = viewer.scrollController.zoomLevel;
                    averagedDrawCount = -1;
                    totalRenderTime = 0;
                }

                averagedDrawCount++;

                if (averagedDrawCount > 0) {
                    totalRenderTime += time;
                    long average = totalRenderTime/averagedDrawCount;

                    Logs.temp("took " + average + " milliseconds on average to render " + averagedDrawCount + " times for zoom level " + viewer.scrollController.zoomLevel);
                }
            }

            // The refresh runs 10 ms later, outside this paint. It repaints everything and brings
            // the colour chooser back in line with the colours actually used.
            if (viewer.colorScheme.needsColorRefresh()) {
                CallSoon.add(new Runnable() {
                    public void run() {
                        viewer.repaintAll();
                        viewer.controls.colors.repaintColorsCombo();  // Resync the colors combo with the actual colours
                    }
                }, 10, false);
            }

            // The secondary scheme is checked only while translations are shown, since otherwise
            // it is not in use.
            if ((Boolean) viewer.controls.display.showTranslation.getValue() && viewer.secondaryColorScheme.needsColorRefresh()) {
                CallSoon.add(new Runnable() {
                    public void run() {
                        viewer.repaintAll();
                        viewer.controls.display.repaintColorsCombo();  // Resync the colors combo with the actual colours
                    }
                }, 10, false);
            }
        }  // Has a height & width
    }

    /**
     * Draws a translucent rounded label near the mouse cursor during selection drags or while
     * comparing cut sites. It is never included in snapshots and is skipped when there is no text.
     */
    private void drawStatusLabel(RenderPass pass) {
        if (pass.snapshot) {
            return;
        }

        String statusText = buildStatusText();
        if (statusText.length() == 0) {
            return;
        }

        Graphics2D g = pass.graphics;
        Font font = viewer.viewportModel.getStatusFont();
        // Adds 8 pixels of horizontal and 5 pixels of vertical padding around the text.
        int labelWidth = StringDimensionUtilities.textWidth(statusText, font, g) + 8;
        int labelHeight = StringDimensionUtilities.textHeight(statusText, font) + 5;

        Point p = viewer.viewRefresher.getCursorPoint(false);
        // The label starts 15 pixels right of and 8 pixels below the cursor.
        int labelX = p.x + 15;
        int labelY = p.y + 8;

        Rectangle visibleBounds = viewer.canvas.getVisibleRect();
        int leftBound = visibleBounds.x + viewer.viewportModel.getLeftInset();
        int topBound = visibleBounds.y + viewer.viewportModel.getTopInset();

        // Moves the label left or up so it stays inside the visible area. For example, with a
        // visible width of 500, a label 80 wide and the cursor at x 450, labelX would be 465; 465
        // + 80 passes 500, so labelX becomes 420.
        if (labelX + labelWidth > leftBound + visibleBounds.width) {
            labelX = leftBound + visibleBounds.width - labelWidth;
        }

        if (labelY + labelHeight > topBound + visibleBounds.height) {
            labelY = topBound + visibleBounds.height - labelHeight;
        }

        // Keeps at least 1 pixel from the canvas edge after the shifts above.
        if (labelX < 1) {
            labelX = 1;
        }
        if (labelY < 1) {
            labelY = 1;
        }

        // When there is no top inset, or there are vertical scrollbars, the label is kept just
        // below the top of the visible area; the same rule applies horizontally with the left
        // inset and horizontal scrollbars.
        if ((viewer.viewportModel.getTopInset() == 0 || viewer.canvas.hasVerticalScrollbars()) && labelY <= topBound) {
            labelY = topBound + 1;
        }
        if ((viewer.viewportModel.getLeftInset() == 0 || viewer.canvas.hasHorizontalScrollbars()) && labelX <= leftBound) {
            labelX = leftBound + 1;
        }

        g.setFont(font);
        // Blue with alpha 160 of 255, so the residues beneath stay partly visible.
        Color backColor = new Color(0, 0, 255, 160);
        g.setColor(backColor);

        g.translate(labelX, labelY);
        g.fillRoundRect(0, 0, labelWidth, labelHeight, 3, 3);

        g.setColor(Color.WHITE);
        // Centres the text vertically in the label from the font's baseline offset; the text
        // starts 4 pixels in from the left edge.
        int h = (int) StringDimensionUtilities.getFontBaseOffsetFromCentre(g, font);
        g.drawString(statusText, 4, 1 + labelHeight / 2 + h);
        g.translate(-labelX, -labelY);

    }

    /**
     * Joins the selection length and the fragment-length text with one space, leaving out
     * whichever is empty; both empty gives an empty string, which suppresses the label.
     */
    private String buildStatusText() {
        String text = selectionStatusText();
        String fragmentText = fragmentLengthText();
        if (fragmentText.length() > 0) {
            if (text.length() > 0) {
                text += " ";
            }
            text += fragmentText;
        }

        return text;
    }

    /**
     * Gives the total selected length while a selection is being dragged. The result is empty if
     * the drag belongs to an annotation other than the selected one.
     */
    private String selectionStatusText() {
        if (!viewer.viewRefresher.isSelectionDragging()) {
            return "";
        }

        DragSelection drag = viewer.viewRefresher.getDragSelection();
        if (drag != null && drag.getAnnotation() != viewer.selectionModel.getSelectedAnnotation()) {
            return "";
        }

        List<SelectedRegion> selectedRegions = viewer.selectionModel.getSelectedRegions();
        if (selectedRegions.isEmpty()) {
            return "";
        }

        // Adds the residue count of every selected region, skipping empty ones. Two regions of
        // 1,000 and 234 residues on a nucleotide sequence give "1,234 bp"; protein sequences use
        // "aa".
        int positionCount = 0;
        for (SelectedRegion region : selectedRegions) {
            Interval is = region.getSelectedResidues();
            if (is.getLength() == 0) {
                continue;
            }

            positionCount += is.getLength();
        }

        if (positionCount > 0) {
            return String.format("%,d", positionCount) + (viewer.isNucleotide() ? " bp" : " aa");
        }

        return "";
    }

    /**
     * Measures the distance between the cut sites of the selected annotation and the hovered one.
     * It applies only when both are valid, distinct, on the same sequence, and each has exactly
     * one interval.
     */
    private String fragmentLengthText() {
        AnnotationRecord2 annotationA = viewer.selectionModel.getSelectedAnnotation();
        if (annotationA == null || !annotationA.isValid()) {
            return "";
        }

        AnnotationRecord2 annotationB = viewer.selectionModel.getHoveredAnnotation();
        if (annotationB == null || !annotationB.isValid() || annotationB == annotationA) {
            return "";
        }

        if (annotationB.getSequenceIndex() != annotationA.getSequenceIndex()) {
            return "";
        }

        if (annotationA.getIntervals().size() != 1) {
            return "";
        }

        if (annotationB.getIntervals().size() != 1) {
            return "";
        }

        SequenceAnnotationInterval intervalA = (SequenceAnnotationInterval) annotationA.getIntervals().get(0);
        SequenceAnnotationInterval intervalB = (SequenceAnnotationInterval) annotationB.getIntervals().get(0);

        // Integer.MAX_VALUE means no pair of cut positions has been compared yet.
        int senseFragLength = Integer.MAX_VALUE;
        int antiFragLength = Integer.MAX_VALUE;
        // When the sequence is reported as reversed, the distance is also tried with seven shifts
        // from -3 to +3 whole sequence lengths, so the shorter way across the origin wins. With
        // length 1000 and cuts at 950 and 50, no shift gives 900, while a shift of -1 gives |-1000
        // + 950 - 50| = 100.
        boolean wrapAround = viewer.visibilityModel.isReversed(annotationA.getSequenceIndex());
        int wrapLoop1 = wrapAround ? -3 : 0;
        int wrapLoop2 = wrapAround ? 3 : 0;

        for (CutPosition cutA : annotationA.getCutPositions()) {
            for (CutPosition cutB : annotationB.getCutPositions()) {
                for (int wrapLoopVar = wrapLoop1; wrapLoopVar <= wrapLoop2; wrapLoopVar++) {
                    int add = wrapLoopVar*viewer.sequenceStore.getSequenceLength(annotationA.getSequenceIndex());
                    // Sense and antisense distances are minimised separately, so the two minima
                    // may come from different cut pairs.
                    senseFragLength = Math.min(senseFragLength,
                            Math.abs(add + cutA.getSenseCutIndex(intervalA) - cutB.getSenseCutIndex(intervalB)));
                    antiFragLength = Math.min(antiFragLength,
                            Math.abs(add + cutA.getAntisenseCutIndex(intervalA) - cutB.getAntisenseCutIndex(intervalB)));
                }
            }
        }

        // If either annotation has no cut positions, the loops never run and nothing is shown.
        if (senseFragLength == Integer.MAX_VALUE || antiFragLength == Integer.MAX_VALUE) {
            return "";
        }

        StringBuilder s = new StringBuilder();
        // Different sense and antisense distances, such as staggered cuts, are shown as "100/104";
        // equal ones are shown once.
        if (senseFragLength != antiFragLength) {
            s.append(String.format("%,d/%,d", senseFragLength, antiFragLength));
        } else {
            s.append(String.format("%,d", senseFragLength));
        }

        return s.toString() + " (" + annotationA.getFragmentLength() + " - " + annotationB.getFragmentLength() + " fragment length)";
    }

    /**
     * Copied from the layout controls at the start of each drawSequence, and read by the stripe
     * and background painters during the same draw.
     */
    private boolean wrapLayout;

    /**
     * Annotation placements reused between paints. They are cleared and rebuilt when
     * annotationsDirty is set, while snapshots build a separate map and leave this one alone.
     */
    private Map<AnnotationLayout.LayoutKey, AnnotationRecord.AnnotationPosition> annotationStyles = new HashMap<AnnotationLayout.LayoutKey, AnnotationRecord.AnnotationPosition>();
    /**
     * Starts true so the first annotation paint computes styles; drawAnnotationLabels clears it
     * after a non-snapshot paint.
     */
    private boolean annotationsDirty = true;
    private ResidueGraphRenderer residueGraphRenderer;
    public RenderingColors translationRenderer;
    public SimpleTextRenderer simpleTextRenderer;
    public SequenceLabelRenderer featureRenderer;
    public SequenceViewerRenderer2 selectionRenderer;
    public ColorPalette colorRenderer;

    /**
     * Attached to graphs that are too costly to wait for, so the viewer repaints when such a graph
     * reports a change.
     */
    private SimpleListener repaintListener = new SimpleListener() {
        public void objectChanged() {
            viewer.repaintAll();
        }
    };
    /**
     * Passed to sequence-store lookups in drawPositionNumbers, which call it when their data
     * changes. With more than 1000 sequences, or while the store is busy, the repaint is queued
     * 500 ms later; otherwise at once. The same repaintTask object is queued each time.
     */
    SimpleListener refreshListener = new SimpleListener() {
        public void objectChanged() {
            // Large or still loading sequence sets delay the repaint
            int count = viewer.getSequenceCount();
            if (count > 1000 || viewer.sequenceStore.isBusy()) {
                CallSoon.add(repaintTask, 500, true);
            } else {
                CallSoon.add(repaintTask, 0, true);
            }
        }
    };

    private Runnable repaintTask = new Runnable() {
        public void run() {
            viewer.repaintAll();
        }
    };

    private SequenceViewerController viewer;
    private CanvasLayout canvasMapper;
    /**
     * Static switch shared by all viewers; it gates the odd-row stripes and the per-row background
     * fills.
     */
    private static boolean showStripes = true;
    private SequenceLayout metrics;

    /**
     * Redraws the contents of one region into pass.graphics, which is already shifted by the
     * region offset. It must run on the event dispatch thread. The order of steps decides what
     * lies on top: stripes, row backgrounds, selection, residues or translations, graphs,
     * annotations, ruler numbers, mate-pair features, selection regions, residue graph, zoom
     * message, and finally annotation end markers.
     */
    private void drawSequence(RenderPass pass, BufferedImage bufferedImage) {
        Graphics2D g = pass.graphics;
        Utils.assertIsDispatchThread();
        wrapLayout = viewer.controls.layout.wrap.getBooleanValue();

        SelectionController selectionModel = viewer.selectionModel;

        boolean outputTiming = false;  // Set this to true to see timing info for major sections of the rendering

        // Text antialiasing is turned on only under the secondary platform flag.
        if (PlatformFlags.secondaryFlag) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        
        // Remember the clip so it can be restored later
        Rectangle fullClip = g.getClipBounds();

        boolean showingNames = viewer.sequenceNames.hasLabels();
        // Mirrored paired drags and inverted passes reserve room for the name labels before the
        // sequence.
        boolean needsPadding = needsLeftPadding(pass);

        // The left offset is the region's canvas x position, used only when sequences are indented
        // past the names or residue graph.
        double leftOffset = usesLeftOffset(pass) ? pass.bounds.getMinX() : 0;
        double xLeftOffset = leftOffset;
        int sequenceIndentX = getSequenceStartX(pass);

        int border = 0;
        if (showingNames) {
            // Measured from the start of the canvas rather than from the rectangle we're actually drawing to
            border = (int) (leftOffset + metrics.getLeftMargin() + metrics.leftOffset) - 5;

            if (needsPadding) {
                border += viewer.sequenceNames.getLabelWidth();
            }
        }

        final RenderPass.Region region = pass.region;    // For convenience
        
        final int adjx = region.sticksToLeft ? 0 : metrics.getLeftGutterWidth();
        final int adjy = region.sticksToTop ? 0 : metrics.getHeaderHeight();

        // The region's bounds shifted into canvas coordinates. For example, in MAIN with a
        // 120-pixel gutter, bounds at (0, 0) become (120, headerHeight).
        final Rectangle regionBounds = translateRect(pass.bounds, adjx, adjy);

        // The repaint area, split by the layout renderer into the rectangles that hold content.
        List<Rectangle> clips = getVisibleRectangles(fullClip, pass, regionBounds);

        List<ResidueRange> rangesList = toResidueRanges(clips, pass);

        // When no column falls inside the repaint area, nothing beyond the white fill is drawn.
        if (rangesList.size() == 0) return;

        // Rows and spans for everything that must be repainted, which is wider than what is on
        // screen.
        List<RangeGroup> ranges = computeBlocks(rangesList, clips);

        List<SequenceSpan> spans = flattenBlocks(ranges);

        // The second set below covers only what is visible now. It drives row backgrounds, graph
        // readiness, mate-pair features and getLastVisibleRanges.
        Rectangle adjVisibleBounds = translateRect(pass.visibleBounds, metrics.getLeftGutterWidth(), metrics.getHeaderHeight());

        // The visible rectangles containing only regions you can see now
        List<Rectangle> clips2 = getVisibleRectangles(adjVisibleBounds, pass, adjVisibleBounds);

        List<ResidueRange> rangesList2 = toResidueRanges(clips2, pass);

        lastVisibleRanges = rangesList2;

        List<RangeGroup> ranges2 = computeBlocks(rangesList2, clips2);

        List<SequenceSpan> spans2 = flattenBlocks(ranges2);

        // Stripes and backgrounds are drawn before the clip is narrowed, so they also cover the
        // name gutter.
        drawColumnStripes(rangesList, pass, pass.bounds.x, border);

        drawResidueBackgrounds(spans2, pass);

        applyWrapClip(pass);

        boolean drawChars = metrics.isShowingResidueLetters();
        // A character width of at least 1 selects the translation renderer; narrower columns use
        // the simple text renderer.
        boolean useTextRenderer = 1 <= metrics.characterWidth;

        // black text for residues
        g.setColor(Color.BLACK);
        long st;
        // The ruler is drawn in the TOP and ALL regions, and in MAIN when there is no top inset,
        // meaning the ruler scrolls with the content.
        boolean showRuler = pass.region == RenderPass.Region.TOP || pass.region == RenderPass.Region.ALL  ||
                (pass.region == RenderPass.Region.MAIN && viewer.viewportModel.getTopInset() == 0);

        boolean upperLeftRegion = pass.region == RenderPass.Region.TOP_LEFT ||
                pass.region == RenderPass.Region.ALL  ||
                (pass.region == RenderPass.Region.MAIN && viewer.viewportModel.getTopInset() == 0);

        boolean mainOrAll = pass.region == RenderPass.Region.MAIN ||
                pass.region == RenderPass.Region.ALL;

        boolean showLeftAnnotationLabels = pass.region == RenderPass.Region.LEFT ||
                pass.region == RenderPass.Region.ALL;

        // Graphs and selection backgrounds are drawn wherever the ruler or main content appears.
        boolean showGraphs = showRuler || mainOrAll;

        boolean showFeatures = true;   // Paint adornments

        // Draws the per-sequence position numbers of every span, only in MAIN or ALL.
        if (mainOrAll) {
            drawSelectionHighlights(spans, pass);
        }

        if (showGraphs && selectionModel.isSomethingSelected()) {
            selectionRenderer.paintSelectionBackground(spans, pass, selectionModel);
        }

        st = System.currentTimeMillis();

        // Reports the number of visible columns, not the repaint columns, to the consensus
        // component.
        reportVisibleResidues(rangesList2);

        if (showRuler || mainOrAll) {
            drawFrames(useTextRenderer, ranges, pass, bufferedImage, clips, drawChars);
        }

        long time = System.currentTimeMillis() - st;
        if (outputTiming) {
            Logs.temp("to " + time + " to draw sequence characters");
        }

        // Marks each graph for the visible spans as ready or still rendering before any graph is
        // drawn.
        for (SequenceSpan member : spans2) {
            drawGraphs(member.sequence, member.start, member.end);
        }

        if (showGraphs) {
            for (SequenceSpan member : spans) {
                drawGraphsForSequence(pass.canvas, g, member.sequence, member.start, member.end,
                    SequenceGraph.Location.ABOVE_RESIDUES);
                drawGraphsForSequence(pass.canvas, g, member.sequence, member.start, member.end,
                    SequenceGraph.Location.BELOW_RESIDUES);
            }
        }

        AnnotationRenderer.RenderContext c = new AnnotationRenderer.RenderContext(pass.bounds, pass.canvas,
                pass.graphics, pass.markAdjacent, sequenceIndentX, viewer, pass);

        // In compressed layouts with position numbers hidden, a 1-pixel-wide tick is drawn at x 0,
        // centred on the residue row of sequence 0, 5 pixels taller than the ruler plus padding.
        if (viewer.layoutRenderer.isCompressed() && !(Boolean)viewer.controls.properties.showResiduePositions.getValue()) {
            pass.canvas.setColor(colorBlack);
            int height = 5 + viewer.viewportModel.getRulerHeight() + viewer.viewportModel.padding;
            Point2D nextToOne = viewer.coordinateMapper.getPosition(0, 0, CanvasLayout.CanvasPosition.RESIDUES,
                    new Point2D.Double());
            pass.canvas.fillRect(0, (int)nextToOne.getY() - height/2, 1, height);
        }

        // Main regions draw annotations for the repaint rows. Ruler regions draw them for the
        // repaint rows only when row -1 is in use, and again for the visible-area rows when
        // annotation rows exist.
        if (mainOrAll) {
            drawAnnotationLabels(ranges, c, clips);
        } else if (showRuler) {
            if (viewer.getStartOffset() == -1) {
                drawAnnotationLabels(ranges, c, clips);
            }
            if (viewer.viewportModel.getAnnotationRowCount() > 0) {
                drawAnnotationLabels(computeBlocks(rangesList2, clips2),
                        c, clips);
            }
        }

        st = System.currentTimeMillis();

        // Index -2 tells drawPositionNumbers to draw the shared ruler rather than a sequence's
        // numbers.
        if (showRuler) {
            // Show number for first and maximum residue...
            for (ResidueRange member : rangesList) {
                drawPositionNumbers(-2, member.minimum, member.maximum, pass);
            }
        }

        time = System.currentTimeMillis() - st;
        if (outputTiming) {
            Logs.temp("to " + time + " to draw position characters");
        }

        st = System.currentTimeMillis();

        // Same readiness step as above, for graphs attached to the ruler row -2.
        for (ResidueRange member : rangesList2) {
            drawGraphs(-2, member.minimum, member.maximum);
        }

        if (showRuler) {
            for (ResidueRange member : rangesList) {
                drawGraphsForSequence(pass.canvas, g, -2, member.minimum, member.maximum,
                    SequenceGraph.Location.ABOVE_RESIDUES);
            }
        }

        if (mainOrAll) {
            for (ResidueRange member : rangesList) {
                drawGraphsForSequence(pass.canvas, g, -2, member.minimum, member.maximum,
                    SequenceGraph.Location.BELOW_RESIDUES);
            }
        }

        time = System.currentTimeMillis() - st;
        if (outputTiming) {
            Logs.temp("took " + time + " to draw graphs");
        }

        // The clip is widened to the full area so labels can reach into the name gutter, then
        // narrowed again for the drawing that follows. Only the first visible range is passed
        // along with each repaint range.
        if (showFeatures && viewer.viewportModel.isShowingMatePairs() &&  viewer.sequenceNames.getNameCount() > 0) {
            g.setClip(fullClip);
            for (ResidueRange member : rangesList) {
                featureRenderer.paint(pass, g, needsPadding, leftOffset, ranges2, showRuler, upperLeftRegion, mainOrAll, showLeftAnnotationLabels, member, rangesList2.get(0));
            }
            applyWrapClip(pass);
        }

        // Selection regions are drawn after residues and graphs so their outlines stay on top.
        if (showGraphs) {
            selectionRenderer.paintUnselectedRegions(rangesList, pass, selectionModel);
            selectionRenderer.paintSelectedRegions(rangesList, pass, selectionModel, clips);
        }

        if (viewer.controls.layout.isShowCircular()) {
            featureRenderer.drawCircularLabel(pass, true);
        }

        // Uses the full clip so the residue graph can draw to the left of the sequence start.
        if (showFeatures && viewer.sequenceMapper.isShowingResidueGraph()) {
            g.setClip(fullClip);
            for (ResidueRange member : rangesList) {
                residueGraphRenderer.draw(member.minimum, member.maximum, pass.canvas, xLeftOffset);
            }
            applyWrapClip(pass); 
        }
        
        if (mainOrAll) {
            drawZoomMessage(pass);
        }

        // Drawn last so the annotation end markers sit above everything else.
        drawAnnotations(pass);
    }

    private void drawAnnotations(RenderPass pass) {
        // Snapshots never show the interactive end markers.
        if (pass.snapshot) {
            return;
        }

        if (!(Boolean)viewer.controls.annotations.showAnnotations.getValue()) {
            return;
        }

        // Only the ends of the selected annotation (and the hovered one, when there is a secondary selection) are shown
        AnnotationRecord2 annotationA = viewer.selectionModel.getSelectedAnnotation();

        // A null selection is handled inside drawAnnotationEnds.
        drawAnnotationEnds(pass, annotationA);

        // The hovered annotation is marked only during a secondary selection, and not twice if it
        // is also the selected one.
        if (viewer.editingModel.hasSecondarySelection()) {
            AnnotationRecord2 annotationB = viewer.selectionModel.getHoveredAnnotation();
            if (annotationB != annotationA) {
                drawAnnotationEnds(pass, annotationB);
            }
        }
    }

    private void drawAnnotationEnds(RenderPass pass, AnnotationRecord2 annotation) {
        // Annotations with neither a left nor a right cut, or that are not cut sites, or with cut
        // sites hidden, get no markers.
        if (annotation == null || (annotation.getLeftCut() < 0 && annotation.getRightCut() < 0)) {
            return;
        }

        if (!annotation.isCutSite() || !viewer.stats.isShowingCutSites()) {
            return;
        }

        SequenceViewerGeneiousGraphicsImplementation g = pass.canvas;

        // Someone may be messing with this , so make sure it's fully restored before we continue
        g.setColor(colorBlack);

        boolean wrap = viewer.hasWrapAround(annotation.getSequenceIndex());
        int seqLength = viewer.sequenceStore.getSequenceLength(annotation.getSequenceIndex());

        // Unless the sequence wraps around, intervals are clamped to 1 through the sequence
        // length, then turned into 0-based columns. On a 1000-residue sequence, an interval of 0
        // to 1200 gives markers at columns 0 and 999.
        for (SequenceAnnotationInterval interval: annotation.getIntervals()) {
            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();

            if (!wrap) {
                if (min < 1) {
                    min = 1;
                }
                if (max > seqLength) {
                    max = seqLength;
                }
            }

            drawAnnotationEndMarker(g, annotation,  min-1, true);
            drawAnnotationEndMarker(g, annotation,  max-1, false);
        }
    }

    /**
     * Places a small square handle just outside the first or last residue of an annotation row.
     * The x position is the residue centre moved half a residue outward plus 1 pixel. With a
     * residue width of 10 and a centre of 100, a start marker sits at 94 and covers pixels 92 to
     * 96.
     */
    private void drawAnnotationEndMarker(SequenceViewerGeneiousGraphicsImplementation g, AnnotationRecord2 annotation, int position, boolean start) {
        Point2D pos = viewer.coordinateMapper.getPosition(annotation.getSequenceIndex(), position,
                CanvasLayout.CanvasPosition.ANNOTATION, annotation.getDisplayIndex(), null);
        int x = (int)Math.round(pos.getX() + (viewer.viewportModel.residueWidth/2.0) * (start ? -1 : 1));
        int y = (int) Math.round(pos.getY());

        if (start) {
            x--;
        } else {
            x++;
        }

        // A white 5 by 5 fill with a 4 by 4 black outline; drawRect with width 4 covers 5 pixels,
        // so the outline fits the fill exactly.
        g.setColor(Color.white);
        g.fillRect(x - 2, y - 2, 5, 5);
        g.setColor(Color.BLACK);
        g.drawRect(x - 2, y - 2, 4, 4);
    }

    /**
     * Narrows the clip so it begins where the sequences begin, keeping residue drawing out of the
     * name area. It only narrows: a clip from x 0 and 800 wide with a sequence start of 150
     * becomes x 150 and 650 wide, and a clip starting at or after the sequence start is left
     * unchanged.
     */
    private void applyWrapClip(RenderPass pass) {
        final boolean indentSequence = this.usesLeftOffset(pass);

        Rectangle oldClip = pass.graphics.getClipBounds();
        int width = oldClip.width;
        int height = oldClip.height;
        int x = (int) oldClip.getX();
        int y = (int) oldClip.getY();

        int effectiveLeftMargin = getSequenceStartX(pass);

        // Restrict the main character display area to start at the sequence indent
        if (indentSequence && x < effectiveLeftMargin) {
            pass.graphics.setClip(effectiveLeftMargin, y, width - (effectiveLeftMargin - x), height);
        }
    }

    /**
     * The x position where sequence content starts: the region's x plus the left margin and
     * offset, plus the name label width when padding is needed. Without indentation it is just the
     * region's x.
     */
    private int getSequenceStartX(RenderPass pass) {
        int sequenceIndentX = (int) pass.bounds.getX();
        final boolean indentSequence = this.usesLeftOffset(pass);
        if (indentSequence) {
            // Push the rendering right so it's aligned with the sequence ruler
            sequenceIndentX += metrics.getLeftMargin() + metrics.leftOffset;

            if (needsLeftPadding(pass)) {
                sequenceIndentX += viewer.sequenceNames.getLabelWidth();
            }
        }
        return sequenceIndentX;
    }

    /**
     * Should the rendering be indented so the data is aligned at the rulers markers
     * @param pass The current RenderPass
     * @return true if names or the residue graph are shown and either the layout is non-wrapped with a non 0 offset
     * or left padding is needed
     */
    private boolean usesLeftOffset(RenderPass pass) {
        // Indentation needs names or the residue graph to be shown, and either a region that is
        // not at canvas x 0 in an unwrapped layout, or left padding.
        return (viewer.sequenceMapper.isShowingResidueGraph() || viewer.sequenceNames.hasLabels()) &&
            ((!viewer.controls.layout.wrap.getBooleanValue() && pass.bounds.getX() > 0) || needsLeftPadding(pass));
    }

    private boolean needsLeftPadding(RenderPass pass) {
        // Padding applies to mirrored passes while a paired drag is in progress, and to inverted
        // passes at any time.
        return (pass.mirrored && viewer.viewRefresher.isPairedDragging()) || pass.inverted;
    }

    /**
     * Draws a message to the user indicating that the zoom level was insufficient to draw any residues
     *
     * @param pass The current RenderPass
     */
    private void drawZoomMessage(RenderPass pass) {
        // Shown only when too zoomed out to draw residues, and never in snapshots. The count
        // leaves out the reference sequence while a contig reference is active, and the text sits
        // 5 pixels plus half a character height below the last sequence, centred on the visible
        // area.
        if (viewer.viewportModel.isTooZoomedOut() && !pass.snapshot) {
            int sequenceCount = viewer.getSequenceCount();
            if (viewer.contigReference.isActive()) {
                sequenceCount -= 1;
            }
            String message = String.format("Zoom in further to see %,d reads", sequenceCount);
            int x = (int) pass.visibleBounds.getCenterX();
            int y = (int) viewer.coordinateMapper.getPosition(0, 0, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, null).getY();
            GeneiousGraphics2D g = pass.canvas;
            Font messageFont= viewer.viewportModel.getMessageFont();
            g.setFont(messageFont);
            g.setColor(Color.GRAY);

            g.drawStringCentred(message, x + viewer.viewportModel.getLeftInset(),
                    (int) (y + 5 + StringDimensionUtilities.getFontCharacterHeight(messageFont) / 2.0));
        }
    }

    /**
     * Slices up the full range of sequences into blocks that are minimal in terms of what you actually have to redraw
     *
     * @param ranges the residue ranges along the x axis for which the region must be redrawn
     * @param rects  the rectangles being redrawn
     */
    private List<RangeGroup> computeBlocks(List<ResidueRange> ranges, List<Rectangle> rects) {
        // Reused by shouldDrawResidue for every position lookup so the row loop creates no new
        // points.
        Point2D.Double pos = new Point2D.Double();

        List<RangeGroup> groups = new ArrayList<RangeGroup>();

        // Candidate rows collected by one of the branches below; the loop at the end keeps only
        // the rows that need redrawing.
        List<Interval> pairedRowsToDraw = new ArrayList<Interval>();

        // When residues are highlighted and there is a single column range, rows are found through
        // the gap index, which groups sequences that share a display row.
        if (viewer.viewportModel.isHighlightingResidues() && ranges.size() == 1) {
            final ResidueRange residueRange = ranges.get(0);
            int min = residueRange.minimum;
            int max = residueRange.maximum;


            SequenceGapIndex seqGaps = viewer.contigOrdering;

            if (viewer.getStartOffset() < 0) {
                // A negative start offset means row -1 is in use, so it is always a candidate.
                pairedRowsToDraw.add(new Interval(-1));
            }

            // Too zoomed out to show reads, so only the reference row is considered.
            if (viewer.viewportModel.isTooZoomedOut()) {
                if (viewer.contigReference.isActive()) {
                    pairedRowsToDraw.add(new Interval(viewer.contigReference.getReferenceIndex()));
                }
            } else {
                Rectangle clip = rects.get(0);
                // The clip's top-left and bottom-right corners give the first and last sequence
                // numbers under it, which are turned into display-row groups.
                CanvasLayout.Location mins = canvasMapper.getLocation(clip.getLocation(), false, false);
                CanvasLayout.Location maxes =
                        canvasMapper.getLocation(new Point2D.Double(clip.getMaxX(), clip.getMaxY()), false, false);

                int positionInRow0 = seqGaps.getGroupOf(mins.sequenceNumber);

                int positionInRow1 = seqGaps.getGroupOf(maxes.sequenceNumber);

                // Kept below the group count in case the bottom corner maps past the last group; a
                // negative first group is raised to 0 by the loop start.
                if (positionInRow1 > seqGaps.getGroupCount() - 1) {
                    positionInRow1 = seqGaps.getGroupCount() - 1;
                }

                for (int n = Math.max(0, positionInRow0); n <= positionInRow1; n++) {
                    // The members of group n with residues in the half-open range min to max + 1,
                    // that is, the inclusive columns min to max.
                    List<Integer> ls = seqGaps.getMembersInRange(n, min, max + 1);

                    {
                        if (ls.isEmpty()) {
                            if (viewer.viewportModel.isSequenceRowVisible(n)) {
                                // For a visible group with no residues in range, only the member
                                // nearest the middle column is kept, and only if its mate starts
                                // further right. For columns 100 to 300 the middle is 200.
                                int group = seqGaps.findNearest(n, (min + max) / 2, true);
                                if (isMateBehind(group, min + 1)) {
                                    pairedRowsToDraw.add(new Interval(group));
                                }
                            }
                            continue;
                        }

                        // Tracks the member whose mate starts furthest left, so that mate is drawn
                        // even when it belongs to another group.
                        int mateMin = Integer.MAX_VALUE;
                        int minMate = -1;
                        for (int i : ls) {
                            pairedRowsToDraw.add(new Interval(i));   // These must be drawn
                            int mate = viewer.viewportModel.hasMate(i) ? viewer.pairedReads.getMateIndex(i) : -1;
                            if (mate >= 0) {
                                int start = viewer.sequenceStore.getStartColumn(mate);
                                if (start < mateMin) {
                                    mateMin = start;
                                    minMate = mate;
                                }
                            }
                        }

                        // Also draw the leftmost mate when it is outside this group
                        if (minMate != -1 && !ls.contains(minMate)) {
                            pairedRowsToDraw.add(new Interval(minMate));
                        }
                    }
                }
            }
        } else {
            // Outside highlight mode, a detailed layout, several rectangles, several ranges, or a
            // rectangle at least one line tall all fall through to considering every sequence.
            if (!viewer.layoutRenderer.isDetailedMode() && rects.size() == 1 && isTallEnough(rects.get(0))
                    && ranges.size() == 1) {

                Rectangle clip = rects.get(0);
                CanvasLayout.Location mins = canvasMapper.getLocation(clip.getLocation(), false, false);
                // Only the bottom corner lookup follows the wrap setting, so its residue number
                // can be compared with the top corner's to find whole wrapped lines.
                CanvasLayout.Location maxes = canvasMapper.getLocation(new Point2D.Double(clip.getMaxX(), clip.getMaxY()), false, viewer.controls.layout.wrap.getBooleanValue());

                // In a wrapped layout the clip may span more than one full line
                boolean fullRows = viewer.controls.layout.wrap.getBooleanValue() && maxes.residueNumber >= mins.residueNumber + viewer.viewportModel.charsPerLine;

                int minn = mins.sequenceNumber;
                int maxn = maxes.sequenceNumber;
                // Clamped to the rows that exist, from the start offset to the last sequence.
                if (minn < viewer.getStartOffset()) minn = viewer.getStartOffset();
                if (maxn >= viewer.getSequenceCount()) maxn = viewer.getSequenceCount() - 1;

                if (fullRows) {
                    // If the bottom row comes before the top row, the clip crosses a line break,
                    // so two intervals cover the rows at both ends.
                    if (maxn < minn) {
                        pairedRowsToDraw.add(new Interval(viewer.getStartOffset(), maxn+1));
                        pairedRowsToDraw.add(new Interval(minn, viewer.getSequenceCount()));

                    } else {
                        pairedRowsToDraw.add(new Interval(viewer.getStartOffset(), viewer.getSequenceCount()));
                    }

                } else {
                    pairedRowsToDraw.add(new Interval(minn, maxn+1));
                }
            } else {
                // Consider every sequence
                pairedRowsToDraw.add(new Interval(viewer.getStartOffset(), viewer.getSequenceCount()));
            }
        }

        // A row is kept if, for any range, shouldDrawResidue returns false or its mate starts
        // further right. Every kept group shares the same ranges list. A row listed twice among
        // the candidates produces two groups.
        for (Interval interval : pairedRowsToDraw) {
            for (int n = interval.getMin(); n < interval.getMaxExclusive(); n++) {
                boolean redraw = false;
                for (ResidueRange range : ranges) {
                    int min = range.minimum;
                    int max = range.maximum;

                    if (!shouldDrawResidue(n, rects, min, max, pos)) {
                        redraw = true;
                        break;
                    }

                    if (isMateBehind(n, min + 1)) {
                        redraw = true;
                        break;
                    }
                }

                if (redraw) {
                    groups.add(new RangeGroup(ranges, n));
                }
            }
        }

        return groups;
    }

    /**
     * True when the row has a mate, starts at or before column min, and starts before its mate
     * does, judged by leading gap lengths. A row starting at 40 with its mate at 90 and min 51
     * gives true. Row -1 never has a mate.
     */
    private boolean isMateBehind(int index, int min) {
        if (index == -1) return false;
        // A row whose mate starts further right must be kept repainted so the mate can be drawn underneath it
        int mate = viewer.viewportModel.hasMate(index) ? viewer.pairedReads.getMateIndex(index) : -1;

        if (mate >= 0) {
            int i = viewer.sequenceStore.getCharSequence(index).getLeadingGapsLength();
            int i1 = viewer.sequenceStore.getCharSequence(mate).getLeadingGapsLength();
            if (i <= min && i < i1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the rectangle is less tall than one residue line.
     */
    private boolean isTallEnough(Rectangle rectangle) {
        return metrics.getResidueLineHeight() > rectangle.getHeight();
    }

    /**
     * Returns true when the sequence row may be skipped for the given residue range: it is not visible, not flagged,
     * entirely gaps in that range, or both of its ends lie outside the single clip rectangle.
     */
    public boolean shouldDrawResidue(final int n, List<Rectangle> clips, int min, int max,
                                     Point2D.Double pos)
    {
        // Hidden rows and rows that are not flagged are skipped outright.
        if (!viewer.viewportModel.isVisibleSequence(n)) {
            return true;
        }

        if (!viewer.isSequenceFlagged(n)) {
            return true;
        }

        // While highlighting, a real row with no residues inside min to max is skipped; row -1 is
        // exempt from this test.
        if (n >= 0 && viewer.viewportModel.isHighlightingResidues()) {
            if (!isWithinGaps(n, min, max)) {
                return true;
            }
        }

        // With several rectangles, or one at least a line tall, the row is never skipped on
        // position alone.
        if (clips.size() > 1) {
            return false;
        }

        Rectangle clip = clips.get(0);

        if (!isTallEnough(clip)) {
            return false;
        }


        Point2D p = canvasMapper.getPosition(n, min, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, pos);
        double startY = p.getY();

        p = canvasMapper.getPosition(n, max, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, pos);
        double endY = p.getY();

        // getResidueWidth(n) serves as the row height in both end tests below.
        int height = metrics.getResidueWidth(n);

        // Does either end of the sequence lie within the drawing rectangle?
        boolean startOutside = startY + height < clip.getMinY() || startY > clip.getMaxY();
        boolean endOutside = endY + height < clip.getMinY() || endY > clip.getMaxY();

        return startOutside && endOutside;
    }

    public boolean isWithinGaps(int row, int min, int max) {
        // True when the row has at least one residue within columns min to max. With 500 leading
        // gaps and columns 100 to 300, the result is false.
        SequenceCharSequence sequence = viewer.sequenceStore.getCharSequence(row);
        if (sequence.getLeadingGapsLength() > max) {
            return false;
        }
        if (sequence.getTrailingGapsStartIndex() < min) {
            return false;
        }
        return true;
    }

    /**
     * Makes one span per group per range, all sharing the group's row; 3 groups and 2 ranges give
     * 6 spans.
     */
    private static List<SequenceSpan>
    flattenBlocks(List<RangeGroup> ranges) {
        List<SequenceSpan> results = new ArrayList<SequenceSpan>();
        for (RangeGroup group : ranges) {
            for (ResidueRange range : group.ranges) {
                results.add(new SequenceSpan(range.minimum, range.maximum, group.sequence));
            }
        }
        return results;

    }

    /**
     * Takes rectangles and translates them into residue ranges
     *
     * @param clips the rectangles to translate
     * @param pass  the current RenderPass
     * @return the residue ranges covered by the rectangles
     */
    private List<ResidueRange> toResidueRanges(List<Rectangle> clips, RenderPass pass) {
        // Converts each rectangle into inclusive column bounds, limited to the pass's column
        // window when one is set. A rectangle covering columns 40 to 90 with a window of 50 to 200
        // gives 50 to 90, and one wholly outside the window is dropped.
        final int size = clips.size();
        List<ResidueRange> rangesList = new ArrayList<ResidueRange>();

        for (int i = 0; i < size; i++) {
            Rectangle rectangle = clips.get(i);

            int[] minMax = canvasMapper.getResidueRange(rectangle);
            int min = minMax[0];
            int max = minMax[1];

            if (pass.minColumn >= 0) {
                min = Math.max(min, pass.minColumn);
                max = Math.min(max, pass.maxColumn);
            }

            if (min > max) {
                continue;
            }

            // Clamped to column 0 and to the last column before gapOffset, checked after the empty
            // test.
            if (min < 0) {
                min = 0;
            }
            if (max >= viewer.gapOffset) {
                max = viewer.gapOffset-1;
            }

            rangesList.add(new ResidueRange(min, max));
        }

        return rangesList;
    }

    private List<Rectangle> getVisibleRectangles(Rectangle fullClip, RenderPass pass, Rectangle regionBounds) {
        // Copied so the caller's clip stays unchanged. Normal paints extend it to the whole
        // region, while snapshots keep exactly the requested area.
        Rectangle clipCopy = new Rectangle(fullClip);
        if (!pass.snapshot) {
            clipCopy.add(regionBounds);
        }

        List<Rectangle> clips = viewer.layoutRenderer.clipRegions(clipCopy);
        return clips;
    }

    /**
     * Adds the inclusive width of each range, so ranges 0 to 99 and 200 to 249 report 150 columns.
     * Only alignments report anything.
     */
    private void reportVisibleResidues(List<ResidueRange> ranges) {
        if (!viewer.isAlignment()) {
            return;
        }

        int positionCount = 0;

        for (ResidueRange member : ranges) {
            positionCount += member.maximum - member.minimum + 1;
        }
        viewer.consensus.recordVisibleResidues(positionCount);
    }

    /**
     * The text path draws the main residues, then the complement if shown, then each translation
     * frame that is switched on, in that order, each layer over the last. Otherwise the simple
     * text renderer draws everything; in that branch its flag is always true because textMethod is
     * false.
     */
    private void drawFrames(boolean textMethod, List<RangeGroup> ranges, RenderPass pass, BufferedImage bufferedImage, List<Rectangle> clips, boolean drawChars) {
        if (textMethod) {
            translationRenderer.drawTranslation(pass.canvas, pass, bufferedImage, clips, ranges, false, null);
            if (viewer.viewportModel.isComplementShown()) {
                translationRenderer.drawTranslation(pass.canvas, pass, bufferedImage, clips, ranges, true, null);
            }

            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if (viewer.viewportModel.isFrameShown(frame)) {
                    translationRenderer.drawTranslation(pass.canvas, pass, bufferedImage, clips, ranges, false, frame);
                }
            }
        } else {
            simpleTextRenderer.drawText(ranges, !drawChars || !textMethod, pass);
        }
    }

    /**
     * Set to true by callers when annotation placements must be recomputed at the next
     * non-snapshot paint.
     */
    public void setAnnotationsDirty(boolean value) {
        annotationsDirty = value;
    }

    /**
     * Draws annotation labels for each group. Non-snapshot paints first clear the regions the
     * coordinate mapper holds for annotations, then rebuild them as they draw.
     */
    private void drawAnnotationLabels(List<RangeGroup> ranges, AnnotationRenderer.RenderContext c, List<Rectangle> clips) {
        if (!c.settings.snapshot) {
            viewer.coordinateMapper.clearRegions();
        }

        if ((Boolean)viewer.controls.annotations.showAnnotations.getValue()) {
            Map<AnnotationLayout.LayoutKey, AnnotationRecord.AnnotationPosition> styles = annotationStyles;
            boolean needStyle = annotationsDirty;

            // Snapshots always compute placements into a throwaway map, so the cached styles and
            // the dirty flag are left as they were.
            if (c.settings.snapshot) {
                // A snapshot uses its own styles rather than the cached ones
                styles = new HashMap<AnnotationLayout.LayoutKey, AnnotationRecord.AnnotationPosition>();
                needStyle = true;
            } else {
                if (annotationsDirty) {
                    styles.clear();
                }
            }
            for (RangeGroup member : ranges) {
                AnnotationRenderer.drawAnnotations(c, clips, member.sequence, member.ranges, needStyle, styles);
            }

            // After a normal paint the placements are up to date, so later paints reuse them until
            // setAnnotationsDirty(true).
            if (!c.settings.snapshot) {
                annotationsDirty = false;
            }

            if (!c.settings.snapshot) {
                viewer.viewRefresher.refreshStatus();
            }
        }
    }

    /**
     * Draws the per-sequence position numbers for each span.
     */
    private void drawSelectionHighlights(List<SequenceSpan> groups, RenderPass pass) {
        for (SequenceSpan segment : groups) {
            drawPositionNumbers(segment.sequence, segment.start, segment.end, pass);
        }
    }

    /**
     * Decides for each graph of row n whether to draw it now. The budget is 500000 divided by the
     * number of columns: 1000 columns allow a cost of 500. Graphs over budget get the repaint
     * listener and are marked not ready while they are still rendering, while all other graphs are
     * marked ready.
     */
    private void drawGraphs(int n, int min, int max) {
        if (min > max) {
            return;
        }

        long cnt = ((long) max) - min + 1;
        // Graphs costing more than this for the visible span are only drawn once they have finished rendering
        long allowableCost = cnt > 0 ? 500000/cnt : Integer.MAX_VALUE;

        // Rows without graphs are done after the budget is worked out.
        if (!viewer.viewModel.hasGraphs(n)) {
            return;
        }

        List<SequenceGraph2> graphs = viewer.viewModel.getGraphs(n);

        for(SequenceGraph2 graph : graphs) {
            if (graph.getSequenceIndex() != n) {
                continue;
            }

            if (graph.getCost() > allowableCost) {
                graph.addListener(repaintListener);

                if (graph.isRendering()) {
                    graph.setReady(false);
                    continue;
                }
            }

            graph.setReady(true);
        }
    }



    /**
     * Draws the enabled graphs of row n placed at the given location. For real rows the range is
     * clamped to the sequence's last column, and an empty range draws nothing. The graph's index
     * in the list goes to its segment.
     */
    private void drawGraphsForSequence(GeneiousGraphics2D canvas, Graphics2D g, int n, int min, int max, SequenceGraph.Location location)
    {
        if (n >= 0) {
            max = Math.min(max, viewer.sequenceStore.getSequenceLength(n) - 1);
        }

        if (min > max) {
            return;
        }

        if (!viewer.viewModel.hasGraphs(n)) {
            return;
        }

        List<SequenceGraph2> graphs = viewer.viewModel.getGraphs(n);

        for (int i = 0; i < graphs.size(); i++) {
            SequenceGraph2 graph = graphs.get(i);
            if (graph.getSequenceIndex() != n) {
                continue;
            }

            if (graph.getLocation() != location) {
                continue;
            }

            if (!graph.isEnabled()) {
                continue;
            }

            GraphSegmentPainter.GraphSegment segment = new GraphSegmentPainter.GraphSegment(viewer, g, canvas, graph, i);

            // Wrapped layouts draw one line at a time. With 60 columns per line and columns 50 to
            // 130, the pieces are 50 to 59, 60 to 119 and 120 to 130.
            if (viewer.controls.layout.wrap.getBooleanValue()) {
                // Draw one wrapped line at a time
                for (int j = min; j <= max; j = ((j - j % viewer.viewportModel.charsPerLine) +
                        viewer.viewportModel.charsPerLine - 1) + 1) {
                    int end = ((j - j % viewer.viewportModel.charsPerLine) +
                            viewer.viewportModel.charsPerLine - 1);
                    if (end >= max) {
                        end = max;
                    }

                    GraphSegmentPainter.drawRange(segment, j, end);
                }
            } else {
                GraphSegmentPainter.drawRange(segment, min, max);
            }
        }
    }

    /**
     * Draws the gutter and header backgrounds and, when wrapping, the alternating stripes so you can more clearly follow the rows
     *
     * @param rangesList the residue ranges to paint
     * @param pass       the current RenderPass
     * @param gx         the left edge of the gutter
     * @param border     the right edge of the gutter, or 0 if there is none
     */
    private void drawColumnStripes(List<ResidueRange> rangesList, RenderPass pass, int gx, int border) {
        // Nothing is drawn when guides are off, which covers both the header and the gutter fills.
        if (!pass.showGuides) {
            return;
        }

        for (ResidueRange range : rangesList) {
            int min = range.minimum;
            int max = range.maximum;

            GeneiousGraphics2D canvas = pass.canvas;

            // Aligned down to the start of its line so the first stripe covers a whole line; for
            // 60 columns per line, column 70 becomes 60.
            min -= min % metrics.charactersPerLine;

            Point2D.Double place = new Point2D.Double();

            // The gutter fill runs the full canvas height from gx to the border.
            if (border > 0) {
                canvas.setColor(ColorPalette.gutter);
                canvas.fillRect(gx, 0, border - gx, viewer.canvas.getCanvasHeight());

                prepareRulerColor(0, pass);
            }

            canvas.setColor(ColorPalette.header);
            // The header band is drawn only when there is more than one sequence, and in
            // compressed layouts only across the visible width.
            if (viewer.getSequenceCount() > 1) {
                int wid = viewer.canvas.getCanvasWidth();

                if (viewer.layoutRenderer.isCompressed()) {
                    wid = viewer.viewportModel.getVisibleWidth();
                }
                canvas.fillRect(0, 0, wid, viewer.viewportModel.getHeaderHeight());
            }

            if (border > 0) {
                canvas.setColor(ColorPalette.headerOverlay);
                canvas.fillRect(gx, 0, border - gx, viewer.viewportModel.getHeaderHeight());
            }


            if (wrapLayout) {
                for (int col = min; col <= max; col += metrics.charactersPerLine) {
                    int row = col / metrics.charactersPerLine;

                    int y = (int) canvasMapper.getPosition(0, col, CanvasLayout.CanvasPosition.TOP_OF_ALL_SEQUENCES, place).getY();
                    int bottom = y + metrics.getResidueLineHeight();

                    int x = 0;
                    int wid = viewer.viewportModel.getVisibleWidth();

                    if (row % 2 == 1) {
                        canvas.setColor(ColorPalette.stripe);

                        if (showStripes) {
                            canvas.fillRect(x, y, wid - x, bottom - y);

                            // also fill the gutter part of the stripe
                            if (border > 0) {
                                canvas.setColor(ColorPalette.stripeOverlay);
                                canvas.fillRect(gx, y, border - gx, bottom - y);
                            }
                        }
                    }

                    if (row > 0) {
                        canvas.setColor(Color.GRAY);
                        canvas.drawLine(x, y, wid, y);
                    }

                    if (border > 0) {
                        prepareRulerColor(y, pass);
                    }
                }
            }
        }
    }

    /**
     * Sets the raw graphics colour to grey for drawing that follows next to the ruler.
     */
    private void prepareRulerColor(int y, RenderPass pass) {
        Point2D startDrag = viewer.coordinateMapper.getPosition(0, 0, CanvasLayout.CanvasPosition.HORIZONTAL_RESIZE, null);
        int x = (int) startDrag.getX();
        int y1 = (int) startDrag.getY();

        pass.graphics.setColor(Color.GRAY);
    }

    /**
     * Fills the background of each sequence row and outlines the reference sequence
     *
     * @param groupStarts the sequence spans to paint
     * @param pass        the current RenderPass
     */
    private void drawResidueBackgrounds(List<SequenceSpan> groupStarts, RenderPass pass) {
        // Fills each span's row background in the palette colour and outlines the reference
        // sequence. A row with no colour is painted only if it is the reference, and then in
        // whatever colour is current.
        GeneiousGraphics2D g = pass.canvas;
        int x = getSequenceStartX(pass);
        Point2D.Double pos = new Point2D.Double();

        for (SequenceSpan group : groupStarts) {
            int n = group.sequence;
            int start = group.start;
            int end = group.end;
            Color color = colorRenderer.getColorFor(n, pass.markAdjacent, pass.showGuides);
            boolean isReference = viewer.contigReference.isReferenceSequence(n);

            if (color != null || isReference) {
                if (color != null) {
                    g.setColor(color);
                }
                // Wrapped layouts paint each line the span touches. Unwrapped layouts paint one
                // strip starting at column 0 and then stop.
                for (int i = start - start % metrics.charactersPerLine; i <= end; i += metrics.charactersPerLine) {
                    int lineStart = i - i % metrics.charactersPerLine;
                    if (!wrapLayout) {
                        lineStart = 0;
                    }

                    Point2D linePos = canvasMapper.getPosition(n, lineStart, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, pos);
                    if (showStripes) {
                        int y = (int) linePos.getY();
                        int height = viewer.viewportModel.getRowHeight(n);
                        int wid = viewer.viewportModel.getVisibleWidth();
                        // Uncompressed layouts paint 100 extra pixels so the fill reaches past the
                        // right edge while scrolling.
                        if (!viewer.layoutRenderer.isCompressed()) {
                            wid += 100;
                        }

                        int x1=0;
                        // Restrict the background to the non-gap part of the sequence
                        if (viewer.viewportModel.isHighlightingResidues() && n >= 0 && n != viewer.contigReference.getReferenceIndex()) {
                            SequenceCharSequence sequence = viewer.sequenceStore.getCharSequence(n);
                            final int off = 2;

                            int leadingGapsLength = Math.max(0, sequence.getLeadingGapsLength() - off);
                            int trailingGapsLength = Math.min(sequence.length(), sequence.getTrailingGapsStartIndex() + off-1);
                            Point2D minDrawPosition = viewer.coordinateMapper.getPosition(n, leadingGapsLength, CanvasLayout.CanvasPosition.RESIDUES, null);
                            x1 = (int)(minDrawPosition.getX() - (viewer.viewportModel.residueWidth/2.0));

                            Point2D maxDrawPosition = viewer.coordinateMapper.getPosition(n, trailingGapsLength, CanvasLayout.CanvasPosition.RESIDUES, null);
                            int x2 = (int)(maxDrawPosition.getX() + (viewer.viewportModel.residueWidth/2.0));
                            if (x1 < x) {
                                x1 = x;
                            }

                            if (x2 < x) {
                                x2 = x;
                            }
                            wid = x2 - x1 + 1;
                            // The area left of the sequence start is filled too when the row's
                            // label is visible, so the label sits on the same colour.
                            if (featureRenderer.isSequenceIndexVisible(n)) {
                                g.fillRect(0, y, Math.max(viewer.viewportModel.getLeftInset(), x), height);
                            }
                        }

                        g.fillRect(x1, y, wid, height);

                        // The reference outline is trimmed to 5 pixels beyond each side of the
                        // region, so huge rectangles are not drawn off screen.
                        if (isReference) {
                            int sStart = x1;
                            int width = wid;
                            int minX = pass.bounds.x - 5;

                            int startDelta = minX - sStart;
                            if (startDelta > 0) {
                                width -= startDelta;
                                sStart += startDelta;
                            }

                            int endDelta = (sStart + width) - (viewer.viewportModel.getLeftInset() + (int) pass.bounds.getMaxX() + 5);
                            if (endDelta > 0) {
                                width -= endDelta;
                            }

                            g.setColor(ColorPalette.outline);
                            g.drawRect(sStart - 1, y - 1, width + 1, height + 1);
                            if (color != null) {
                                g.setColor(color);
                            }
                        }
                    }

                    if (!wrapLayout) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws the residue position numbers and tick marks of the ruler or of a single sequence
     * @param sequenceIndex  The index of the sequence, or -2 for the ruler
     * @param min    The minimum residue position to draw
     * @param max    The maximum residue position to draw
     * @param pass   The current RenderPass
     */
    private void drawPositionNumbers(int sequenceIndex, int min, int max, RenderPass pass) {
        // Draws numbered ticks on the ruler (index -2 or lower), or on a sequence (index 0 or
        // more); -1 draws nothing. Ruler numbers are column numbers up to gapOffset. Sequence
        // numbers show the original residue positions, moved off gap columns for alignments, with
        // the labels in cut or selection positions drawn bold and blue.
        GeneiousGraphics2D g = pass.canvas;
        int modifiedSequenceIndex = sequenceIndex;

        boolean adjustPosition;
        boolean perSequence;
        int max2;
        CanvasLayout.CanvasPosition where;
        if (modifiedSequenceIndex < -1) {
            if (!(Boolean)viewer.controls.properties.showResiduePositions.getValue()) {
                return;
            }

            modifiedSequenceIndex = 0;
            adjustPosition = false;
            perSequence = false;
            where = CanvasLayout.CanvasPosition.SITE_NUMBERS;
            // The highest number the ruler can show; for sequences it is the original length, or
            // the current length when the original is not known.
            max2 = viewer.gapOffset;
        } else if (modifiedSequenceIndex == -1) {
            return;
        } else {
            if (!(Boolean)viewer.controls.properties.showOriginalResiduePositions.getValue()) {
                return;
            }

            adjustPosition = viewer.isAlignment();
            perSequence = true;
            where = CanvasLayout.CanvasPosition.PER_SEQUENCE_SITE_NUMBERS;
            max2 = viewer.sequenceStore.getOriginalLength(modifiedSequenceIndex, refreshListener);
            if (max2 < 0) {
                max2 = viewer.sequenceStore.getSequenceLength(modifiedSequenceIndex);
            }
        }

        Point2D.Double pos = new Point2D.Double();
        Point2D.Double otherPos = new Point2D.Double();

        double maxWid = metrics.getPositionLabelCharWidth();
        int visibleWidth = viewer.viewportModel.getVisibleWidth();

        // Label spacing is based on the widest number that can be shown
        int maxLength = Math.max(3 * StringUtilities.commaFormat(max2+1).length() / 2, 10);
        long modulo = Math.max((int) (maxWid * maxLength / metrics.averageCharWidth), 10);

        // Rounds the spacing up to a tidy step; a spacing of 37 becomes 50.
        modulo = pickTickInterval(modulo);

        long end = Math.min(max + modulo, max2);
        // Ticks fall on columns just before multiples of the spacing, so the labels read as round
        // 1-based numbers. With min 123 and spacing 50, the first k is 99, labelled 100.
        long minW = min - (min % modulo) - 1;

        // The purpose of this is to avoid having the text all draw over each other
        int lastRight = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;

        Font font = metrics.getPositionLabelFont();
        Font boldFont = metrics.getPositionLabelBoldFont();

        // Bold positions are looked for only in passes that mark them.
        List<Integer> cutPositions = pass.markAdjacent ? getCutIndicesInRange(sequenceIndex, end, minW) : Collections.<Integer>emptyList();

        int cutIndex = Integer.MIN_VALUE;
        int startPosition = 0;
        // The loop runs one step past the end, and that last step is clamped to end - 1 so the
        // final position gets a label too.
        for (long k = minW; k < end + modulo - 1; k += modulo) {
            if (k >= end) {
                k = end - 1;
            }

            int skipBlocks = 0;

            // k of -1 stands for column 0, labelled 1, except in compressed layouts.
            if (k == -1 && viewer.layoutRenderer.isCompressed()) {
                continue;
            }

            int k3 = (int) (k == -1 ? 0 : k);

            // Picks up the next cut position lazily, only when none is pending.
            if (cutIndex == Integer.MIN_VALUE && cutIndex < k && startPosition < cutPositions.size()) {
                cutIndex = cutPositions.get(startPosition);
                startPosition++;
            }

            boolean drawn = k3 == cutIndex;
            // A cut position before the current tick is drawn bold first. Stepping k back one
            // spacing makes the next loop pass redo this tick.
            if (cutIndex >= 0 && cutIndex < k3) {
                // Draw the highlighted position first, then redo this block
                k -= modulo;
                k3 = cutIndex;
                cutIndex = Integer.MIN_VALUE;
                if (cutIndex < k && startPosition < cutPositions.size()) {
                    cutIndex = cutPositions.get(startPosition);
                    startPosition++;
                }
                drawn = true;
            }

            Font drawFont = drawn ? boldFont : font;

            g.setFont(drawFont);
            int displayNumber;

            // Alignment labels are moved onto the next residue column, and "?" is shown when none
            // is left. With a spacing of 10, a tick at 99 whose next residue is at 135 moves there
            // and skips 36 / 10 - 1 = 2 ticks, and a residue at or past max2 ends the drawing.
            if (adjustPosition) {
                // Move the label off gaps onto a residue
                int nextResidue = viewer.sequenceStore.findNextResidueColumn(modifiedSequenceIndex, k3, refreshListener);
                if (nextResidue < 0) {
                    displayNumber = -1;
                } else {
                    if (nextResidue > k3) {
                        int delta = nextResidue - k3;
                        k3 = nextResidue;
                        if (nextResidue >= max2) {
                            return;
                        }

                        skipBlocks = (int) (delta / modulo) - 1;
                    } else {
                        // If a gap begins before the next tick and the residues resume only at
                        // max2 or more than a spacing later, the label moves to the last residue
                        // before the gap.
                        int nextBlock = (int) (k + modulo);
                        int nextGap = viewer.sequenceStore.findNextGapColumn(modifiedSequenceIndex, k3, refreshListener);
                        if (nextGap > -1 && nextGap < nextBlock) {
                            int afterGap = viewer.sequenceStore.findNextResidueColumn(modifiedSequenceIndex, nextGap + 1, refreshListener);
                            if (afterGap > -1 && (afterGap == max2 || afterGap > nextGap + modulo)) {
                                k3 = nextGap - 1;
                                if (k3 >= max2) {
                                    k3 = max2 - 1;
                                }
                            }
                        }
                    }
                    displayNumber = viewer.sequenceStore.toResidueIndex(modifiedSequenceIndex, k3, refreshListener);
                }
            } else {
                displayNumber = k3;
            }

            String buf;
            if (displayNumber >= 0) {
                int displayNumber1;
                if (!perSequence) {
                    displayNumber1 = displayNumber;
                } else {
                    displayNumber1 = viewer.getWrappedPosition(modifiedSequenceIndex, k3, displayNumber);
                }

                // Positions are shown 1 based
                buf = StringUtilities.commaFormat(displayNumber1 + 1);
            } else {
                buf = "?";
            }

            // The x position centres the label on the column; the y position is moved down by the
            // label width figure from the metrics.
            Point2D position = canvasMapper.getPosition(modifiedSequenceIndex, k3, where, pos);
            double centerX = position.getX();
            double iY = position.getY() + this.metrics.getPositionLabelWidth();

            double descriptionLength = StringDimensionUtilities.textWidth(buf, drawFont, pass.graphics);

            // The label is centred on its column, then kept inside the visible width and right of
            // the left inset.
            double iX = centerX - descriptionLength / 2;
            if (iX + descriptionLength > visibleWidth) {
                iX = visibleWidth - descriptionLength;
            }

            if (iX < viewer.viewportModel.getLeftInset()) {
                iX = viewer.viewportModel.getLeftInset();
            }

            // Near the end, a plain label that would collide with the final label is dropped and k
            // is set so the next step lands on max2 - 1. With max2 1003 and spacing 10, a
            // colliding tick at 999 sets k to 992, and the next step 1002 labels 1,003.
            if (!drawn && end == max2 && k != max2 - 1 && k + modulo >= max2
                    && overlapsPrevious(modifiedSequenceIndex, pass, max2, otherPos, maxWid, visibleWidth, drawFont, descriptionLength, iX, iY, where)) {
                // The last position would overlap this label, so go directly to the last position instead
                k = max2 - modulo - 1;
            } else if (cutIndex <= k || !overlapsPrevious(modifiedSequenceIndex, pass, cutIndex, otherPos, maxWid, visibleWidth, drawFont, descriptionLength, iX, iY, where)) {
                if (skipBlocks > 0) {
                    k += (modulo * skipBlocks);
                }

                int lowerIY = (int) iY;

                // A label is drawn only if it starts at or after the previous label's right edge
                // plus half a character, or lies on a different line.
                if (!(iX < lastRight) || lowerIY != lastY) {
                    lastRight = (int) (iX + descriptionLength + maxWid * 0.5);
                    lastY = lowerIY;

                    // Labels outside the pass's column window are skipped, though they still count
                    // for overlap.
                    if (pass.minColumn < 0 || (k3 >= pass.minColumn && k3 <= pass.maxColumn)) {
                        double baseY = iY - 3;

                        g.setColor(drawn ? Color.BLUE : Color.DARK_GRAY);
                        // The number sits above a 3-pixel tick mark reaching down from its
                        // baseline.
                        g.drawStringCentred(buf, (int) (iX + descriptionLength / 2), (int) baseY - this.metrics.getPositionLabelWidth() / 2 + PlatformFlags.counter + 1);

                        g.setColor(Color.DARK_GRAY);
                        g.drawLine((int) Math.round(centerX), (int) baseY, (int) Math.round(centerX), (int) iY);

                        g.setColor(colorBlack);  // Put back the color
                    }
                }
            }
        }
    }

    /**
     * Picks the positions to draw bold within pos1 up to, but not including, pos2. The cursor
     * sequence, when set, is returned on its own whatever the range. Next comes the first sense
     * cut of a selected single-interval annotation, then the ends of the selected regions.
     */
    private List<Integer> getCutIndicesInRange(int n, long pos2, long pos1) {
        Integer sel = viewer.viewRefresher.getCursorSequence();
        if (sel != null) {
            return Collections.singletonList(sel);
        }

        AnnotationRecord2 annotation = viewer.selectionModel.getSelectedAnnotation();
        if (annotation != null && annotation.isValid() && annotation.getIntervals().size() == 1 &&
                annotation.getCutPositions().size() >= 1) {
            int cutIndex = annotation.getCutPositions().get(0).getSenseCutIndex(annotation.getIntervals().get(0));
            return Arrays.asList(cutIndex);
        }

        List<SelectedRegion> selection = viewer.selectionModel.getSelectionState().getSelectedRegionsReference();
        // A single sequence with more than 100 selected regions gets no bold positions; the ruler,
        // index -2, is not limited.
        if (n >= 0 && selection.size() > 100) {   // Too many selected regions to mark them on a sequence
            return Collections.emptyList();
        }

        // The columns at the ends of the selected regions
        Set<Integer> positions = new HashSet<Integer>();
        for (SelectedRegion region : selection) {
            // The ruler takes all regions, a sequence only regions that include it. Columns are
            // converted through the region's first sequence, and a zero-length region marks its
            // insertion point. The set removes duplicates before the sorted list is built.
            if (n == -2 || region.getSelectedSequences().contains(n)) {
                Interval interval = region.getSelectedResidues();
                int seqIndex = region.getSelectedSequences().getMin();
                if (interval.getLength() > 0) {
                    int min = viewer.sequenceStore.toColumn(seqIndex, interval.getMin());
                    if (min >= pos1 && min < pos2) {
                        positions.add(min);
                    }
                    int max = viewer.sequenceStore.toColumn(seqIndex, interval.getMaxInclusive());
                    if (max >= pos1 && max < pos2) {
                        positions.add(max);
                    }
                } else {
                    int at = viewer.sequenceStore.toColumn(seqIndex, interval.getMaxExclusive());
                    if (at >= pos1 && at < pos2) {
                        positions.add(at);
                    }
                }
            }
        }

        List<Integer> list = new ArrayList<Integer>(positions);
        Collections.sort(list);
        return list;
    }

    /**
     * True when the label for 1-based position pos, at column pos - 1 and kept within the visible
     * width, would begin before the current label's right edge plus half a character on the same
     * line. The label's width is measured in the given font.
     */
    private boolean overlapsPrevious(int modifiedSequenceIndex, RenderPass pass, int pos, Point2D.Double pos1, double maxWid, int visibleWidth, Font cutDrawingFont, double descriptionLength, double iX, double iY, CanvasLayout.CanvasPosition where) {
        double length2 = StringDimensionUtilities.textWidth(StringUtilities.commaFormat(pos), cutDrawingFont, pass.graphics);
        Point2D p = canvasMapper.getPosition(modifiedSequenceIndex, pos - 1, where, pos1);
        double pX = p.getX();

        double pos2 = pX - length2 / 2;
        if (pos2 + length2 > visibleWidth) {
            pos2 = visibleWidth - length2;
        }

        return pos2 <= iX + descriptionLength + maxWid * 0.5 && iY == p.getY() + this.metrics.getPositionLabelWidth();

    }

    /**
     * Rounds the interval up to a tick spacing of 2, 2.5, 5 or 10 times a power of ten
     * @param interval the minimum spacing
     * @return the tick spacing
     */
    private static long pickTickInterval(long interval)
    {
        // Finds the largest power of ten whose tenfold is still not less than the interval,
        // stopping early to avoid overflow, then picks 2, 2.5, 5 or 10 times it. An interval of 37
        // gives a power of 10 and a result of 50; 10 gives 1 and then 10; 3 gives 1 and then 5.
        long span = 1;
        while (span * 10 < interval && span < Long.MAX_VALUE/10) {
            span *= 10;
        }

        if (interval > span * 5) {
            span *= 10;
        } else if (interval > span * 5 / 2) {
            span *= 5;
        } else if (interval > 2 * span) {
            span = span * 5 / 2;
        } else {
            span *= 2;
        }
        return span;
    }

    /**
     * The visible column ranges from the most recent drawSequence; null until the first draw.
     */
    private List<ResidueRange> lastVisibleRanges;

    public List<ResidueRange> getLastVisibleRanges() {
        return lastVisibleRanges;
    }

    // =========================================================================================


    public static class RangeGroup {
        /**
         * The same list object is shared by every group built in one computeBlocks call.
         */
        public final List<ResidueRange> ranges;
        public final int sequence;

        public RangeGroup(List<ResidueRange> ranges, int sequence) {
            this.ranges = ranges;
            this.sequence = sequence;
        }


    }

    /**
     * One row and an inclusive column span from start to end, produced by flattenBlocks.
     */
    static public class SequenceSpan {
        int start;
        int end;
        int sequence;

        public SequenceSpan(int start, int end, int sequence) {
            this.start = start;
            this.end = end;
            this.sequence = sequence;
        }

        public String toString() {
            return "seq=" + sequence + " from " + start + " to " + end;
        }

    }


    /**
     * Inclusive column bounds, so 0 to 99 covers 100 columns.
     */
    static public class ResidueRange {
        public final int minimum;
        public final int maximum;

        public ResidueRange(int minimum, int maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public String toString() {
            return "ResidueRange{" +
                    "minimum=" + minimum +
                    ", maximum=" + maximum +
                    '}';
        }
    }

    /**
     * True when assertions are disabled for this class; it decides whether painting a disposed
     * viewer throws.
     */
    private static final boolean assertionsOff;

    static {
        boolean sequenceAssertsPass = !SequenceViewerRenderer.class.desiredAssertionStatus();
        assertionsOff = sequenceAssertsPass;
    }
}
