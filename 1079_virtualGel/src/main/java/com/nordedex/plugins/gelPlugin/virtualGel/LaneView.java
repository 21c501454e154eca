package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.gelPlugin.virtualGel.colors.ColorScheme;
import com.nordedex.utilities.TextUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.Optional;

/**
 * Renders the Gel Lane into an object that can be hit tested and interacted with the user; a special case
 * (placeholder) is used to display the ladder. Painting of the Lane names is also done separate from the main
 * bulk of Band painting.
 *
 */
final class LaneView {

    /**
     * Null marks the detached ladder placeholder, see isDetached.
     */
    private final Lane lane;
    /**
     * Null until updateBounds runs. Painting guards via getBounds2, but paintBounds does not.
     */
    private GelLaneLayout bounds;
    /**
     * Drag offsets in pixels applied to live paints. Cached paints ignore them for names.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean highlighted = false;
    private boolean nameVisible = true;

    private LaneView(Lane lane) {
        this.lane = lane;
    }

    // Useful for debugging -- to see the layout in place
    void paintBounds(Graphics g) {
        bounds.draw(g);
    }

    /**
     * Paints the band content for the lane. At this point, the lane name is not drawn.
     *
     * @param isCachedPaint Whether the painting is destined for a cached image
     * @param g The graphics for painting
     * @param offscreenBufferHeight The height of the offscreen buffer in pixels
     * @param gelPanel  The panel to calculate column layout inside
     */
    public void paintLane(boolean isCachedPaint, Graphics2D g, int offscreenBufferHeight, GelPanel gelPanel, ColorScheme scheme) {
        final GelPanelOptions options = gelPanel.getOptions();

        this.getBounds2().ifPresent(layout -> {
            // The highlight background is skipped in cached images, so the hover state never gets
            // baked into the cache.
            if (!isCachedPaint && !isDetached() && this.nameVisible && this.highlighted) {
                fillBackground(g, offscreenBufferHeight, scheme);
            }
            drawBands(g, scheme, options);
        });
    }

    /**
     * Paints the band names for the lane into the same panel and with the same offsets as the main band content
     * rendering.
     *
     * @param isCachedPaint Whether the painting is destined for a cached image
     * @param g The graphics for painting
     * @param options The options from the panel to determine the painting options
     */
    public void paintNameIfEnabled(boolean isCachedPaint, Graphics2D g, GelPanelOptions options, ColorScheme scheme) {
        this.getBounds2().ifPresent(bounds -> {
            if (options.isNamesVisible()) {
                drawNames(isCachedPaint, g, scheme);
            }
        });
    }

    /**
     * Update the bounds to be in correct position
     *
     * @param gelPanel   The gel panel -- useful for determining other sizing issues (options etc)
     * @param index      The index of the gel lane, 0-based
     */
    public GelLaneLayout updateBounds(Graphics2D g, int startX, int laneWidth, GelPanel gelPanel, int index, boolean includeFooter, boolean includeBottomMargin) {
        if(bounds == null) {
            bounds = new GelLaneLayout();
        }
        bounds.layout(g, lane, startX, laneWidth, gelPanel, index, includeFooter, includeBottomMargin);

        return bounds;
    }

    private Rectangle offsetBounds(Rectangle bounds) {
        return new Rectangle(bounds.x + offsetX, bounds.y + offsetY, bounds.width, bounds.height);
    }

    private void fillBackground(Graphics2D g, int offscreenBufferHeight, ColorScheme scheme) {
        Rectangle laneBounds = bounds.getLaneBounds();

        g.setColor(scheme.getHighlightColor());
        g.fillRect(laneBounds.x, 0, laneBounds.width, offscreenBufferHeight);
    }

    private void drawNames(boolean isCachedPaint, Graphics2D g, ColorScheme scheme) {
        String primaryName;
        // The detached ladder is labelled "MW"
        if(isDetached()) {
            primaryName = "MW";
        }
        else {
            primaryName = lane.getName();
        }

        // Left half
        Rectangle primaryBounds = bounds.getLeftHalfBounds().orElseThrow(
                () -> new IllegalStateException("No name bounds calculated")
        );

        Rectangle offsetPrimaryBounds = isCachedPaint ? primaryBounds : offsetBounds(primaryBounds);

        // Right half
        Rectangle secondaryBounds = bounds.getRightHalfBounds().orElseThrow(
                () -> new IllegalStateException("No enzyme text bounds calculated")
        );

        Rectangle offsetSecondaryBounds = isCachedPaint ? secondaryBounds : offsetBounds(secondaryBounds);

        if(isDetached()) {
            // The ladder has no enzyme text, so its label spans both halves.
            offsetPrimaryBounds.width = offsetPrimaryBounds.width + offsetSecondaryBounds.width + 0;
        }

        // Offer a background highlight for the name area if due
        if(!isCachedPaint && highlighted) {
            Optional<Rectangle> markerBounds = bounds.getMarkerBounds();
            Rectangle laneBounds = bounds.getLaneBounds();
            if(laneBounds != null && markerBounds.isPresent()) {
                Rectangle b = markerBounds.get();
                g.setColor(scheme.getHighlightColor());
                g.fillRect(laneBounds.x, b.y, laneBounds.width, b.height);
            }
        }

        // Finally, we paint the name and the enzyme name
        GuiUtilities.setAntialiasing(g, Boolean.TRUE);
        g.setColor(scheme.getForegroundColor());

        final Font font = UI.General.getDefaultFont();
        g.setFont(font);
        drawRotatedText(g, primaryName, offsetPrimaryBounds);

        // Make the enzyme name smaller
        g.setFont(font.deriveFont(font.getSize() - 1.f));
        g.setColor(scheme.getSecondaryTextColor());

        if(!isDetached()) {
            String s = lane.getEnzymeName();
            if(s.isEmpty()) {
                s = "-";	// Provide the user feedback that there is no enzyme name for the lane to assist in editing.
            }
            drawRotatedText(g, s, offsetSecondaryBounds);
        }
    }

    private void drawRotatedText(Graphics2D g, String text, Rectangle offsetPrimaryBounds) {
        // Truncate the text to fit the available height
        text = TextUtilities.truncate(text, g.getFont(), offsetPrimaryBounds.height - 10, g);

        int textWidth = TextUtilities.getStringWidth(text, g.getFont());
        // Rotated -90 degrees so the text reads bottom-to-top within the tall, narrow name cell.
        double radian = -90 * (Math.PI / 180.0D);   // -90 degrees in radians

        // After rotation, the text's descent points right. Shifting by half its width and -3
        // roughly centres it horizontally.
        int fX = offsetPrimaryBounds.x + offsetPrimaryBounds.width / 2 + (textWidth / 2) - 3;
        int fY = offsetPrimaryBounds.y + offsetPrimaryBounds.height - 5;

        // The rotation is undone about the same point so later drawing on g is unaffected.
        g.rotate(radian, fX, fY);
        g.drawString(text, fX, fY);
        g.rotate(-radian, fX, fY);
    }

    private void drawBands(Graphics2D g, ColorScheme scheme, GelPanelOptions options) {
        Rectangle withOffset = offsetBounds(bounds.getLanesBounds());

        GuiUtilities.setAntialiasing(g, Boolean.TRUE);

        // Only draw the MW ladder markers for a detached (ladder) column
        if(isDetached()) {
            int marker[] = options.getLadder().getMarkerSizes();

            for (int loc : marker) {
                drawBandMarker(g, withOffset, scheme, options, loc, false, 1, true, false);
            }
        }
        else {
            for (Band b : lane.getBands()) {
                drawBand(g, withOffset, scheme, options, b);
            }
        }
    }

    private void drawBand(Graphics2D g2, Rectangle withOffset, ColorScheme scheme, GelPanelOptions options, Band b) {
        drawBandMarker(g2, withOffset, scheme, options, b.getSize(), b.isBorderOnly(), b.getIntensity(), false, b.isApproximate());
    }

    private void drawBandMarker(Graphics2D g, Rectangle offset, ColorScheme scheme, GelPanelOptions options, double size, boolean onlyDrawBorder, int intens, boolean paintMarking, boolean paintInColorOfApproximateBands) {
        // A zero size is skipped before positioning.
        if(size == 0) {
            return;  // Cannot paint a zero length band
        }

        final Ladder ladder = options.getLadder();
        // This includes offsetY, and offset.y already includes it too. Must stay in step with
        // TooltipHandler.findBandsAt.
        final double yTopOfParent = this.offsetY + bounds.getTopBarBounds().y + 5.f + 1;
        final double bandPosition = ladder.getBandPosition(size, false, offset.y, offset.y + offset.height, yTopOfParent);

        final int left = offset.x;
        final int right = left + 35;

        // Prepare the color
        Color col = scheme.getForegroundColor();

        if(paintInColorOfApproximateBands) {
            col = Color.RED;
        }
        // The same colour with zero alpha, used as the transparent end of the cap gradients.
        Color altCol = new Color(col.getRed(), col.getGreen(), col.getBlue(), 0 /* Alpha */);

        if(paintMarking) {
            g.setColor(col);
            String s = ladder.formatSize(size);
            // Shift the label of the band to the left
            TextLayout fm = new TextLayout(s, g.getFont(), g.getFontRenderContext());
            Rectangle2D bounds = fm.getBounds();

            g.drawString(s, (float) left - (float) bounds.getWidth() - (float) bounds.getX() - 5, (float)(bandPosition + bounds.getHeight() / 2));
        }

        // We don't displace the x locations, but we do the y locations
        int xLocs[] = new int[] {left + 5, left, left + 5, right - 5, right, right - 5};

        int yLocs[] = new int[] {
                (int) bandPosition + 1, (int) bandPosition - 6, (int) bandPosition - 1,
                (int) bandPosition - 1, (int) bandPosition - 6, (int) bandPosition + 1
        };

        Polygon p = new Polygon(xLocs, yLocs, xLocs.length);

        // Draws 2*mid+1 copies shifted vertically. Alpha falls linearly from full at s=0 to 0 at
        // |s|=mid, scaled by intensity times options band intensity, capped at 1.
        int mid = paintMarking ? 2 : 3;
        for (int s = -mid; s < mid + 1; s++)  {
            Polygon p2 = new Polygon(p.xpoints, p.ypoints, p.npoints);
            p2.translate(0, s);

            int red = col.getRed();
            int green = col.getGreen();
            int blue = col.getBlue();

            // We fade out the color
            int alpha = (int) ((mid - Math.abs(s)) * (255.0 / mid) * Math.min(((float) intens * (float) options.getBandIntensity()), 1.f));
            Color fader = new Color(red, green, blue, alpha);
            g.setColor(fader);

            // The original clip is restored after each cap. Otherwise clipRect would keep
            // narrowing it for later copies.
            Shape c = g.getClip();
            final int ch = 7;
            // Mask the top cap
            g.setPaint(new GradientPaint(left, (int) (bandPosition - 4) + s, altCol, left, (int) bandPosition + s, fader));
            g.clipRect(left - 5, (int) (bandPosition - ch) + s, right - left + 10, ch);
            g.fillPolygon(p2);
            g.setClip(c);

            // Mask the bottom cap
            g.setPaint(new GradientPaint(left, (int) bandPosition + s, fader, left, (int) (bandPosition + 4) + s, altCol));
            g.clipRect(left - 5, (int) bandPosition + s, right - left + 10, ch);
            g.fillPolygon(p2);
            g.setClip(c);
        }
    }

    /**
     * Whether this instance holds a detached ladder or a real lane.
     *
     * @return True if it holds a detached ladder and not a lane
     */
    private boolean isDetached() {
        return lane == null;
    }

    /**
     * Updates the offsets for a cached draw
     * @param newX The new x position to paint with
     */
    public void setOffsetX(int newX) {
        this.offsetX = newX;
    }

    /**
     * Updates the offsets for a cached draw
     * @param newY The new y position to paint with
     */
    public void setOffsetY(int newY) {
        this.offsetY = newY;
    }

    /**
     * This is a method to reset the offsets used during the drags etc.
     */
    public void resetOffsets() {
        setOffsetX(0);
        setOffsetY(0);
    }

    /**
     * Sets whether this view should render something to indicate the name region is being hovered.
     *
     * @param highlighted True to indicate that this view is being hovered.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Returns the layout of the lane view.
     *
     * @return An {@link Optional} containing the bounds information of the lane view or an empty optional if the bounds
     * have not yet been calculated.
     */
    public Optional<GelLaneLayout> getBounds2() {
        return Optional.ofNullable(bounds);
    }

    /**
     * Creates a new lane composite view to represent the provided {@link Lane}. This should be
     * used to create lane composites for normal lanes.
     *
     * @param lane The lane to create a composite view for.
     * @return The composite view for the lane.
     */
    public static LaneView forLane(Lane lane) {
        return new LaneView(lane);
    }

    /**
     * Creates a new lane composite view to represent the lane placeholder. The lane name will not be shown. This
     * constructor is intended to be used to create a lane composite for the lane marker.
     *
     * @return The composite view for the lane placeholder.
     */
    public static LaneView createPlaceholder() {
        // The ladder placeholder never gets a lane highlight background.
        LaneView placeholder = new LaneView(null);
        placeholder.nameVisible = false;
        return placeholder;
    }
    
    public Lane getLane() {
        return lane;
    }
}
