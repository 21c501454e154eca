/*
 * Builds an icon set by painting overlay icon sets over a base icon set at 16, 24 and 32 pixels,
 * and caches the results. Each getter runs buildIcons on first use, which fills every size at
 * once. getIcon returns a cached size that fits exactly, or otherwise scales the 32 pixel image.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Icons where overlays are drawn on top of a base icon. The resulting
 * icons are buffered on demand.
 * 
 */
public class OverlayIcons extends Icons {

    /**
     * Cached results, null until buildIcons fills them; a size the base lacks stays null.
     */
    private Icon icon32 = null;
    private Icon icon24 = null;
    private Icon icon16 = null;
    private Icon originalIcon = null;
    private final Icons base;
    private final Icons[] overlays;

    /**
     * The superclass gets null, because every icon comes from the overrides below.
     */
    public OverlayIcons(Icons base, Icons[] overlays) {
        super(null);
        this.base = base;
        this.overlays = overlays;
    }

    private void buildIcons() {
        // With no base every cache stays null, so each later getter tries to build again.
        if (base == null) {
            return;
        }
        // With no overlays the base icons are used as they are.
        if (overlays == null || overlays.length == 0) {
            icon16 = base.getIcon16();
            icon24 = base.getIcon24();
            icon32 = base.getIcon32();
            originalIcon = base.getOriginalIcon();
            return;
        }
        // Paint the overlays onto each of the three base sizes.
        Icon baseIcon32 = base.getIcon32();
        Icon baseIcon24 = base.getIcon24();
        Icon baseIcon16 = base.getIcon16();
        if (baseIcon16 != null) {
            // Each size is drawn into a new image with the base icon's dimensions. The base goes
            // first, then the overlays in array order, each at the top-left corner at its own
            // size, so later overlays cover earlier ones.
            BufferedImage image = new BufferedImage(baseIcon16.getIconWidth(), baseIcon16.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            baseIcon16.paintIcon(new JLabel(), image.getGraphics(), 0, 0);
            for (Icons overlay : overlays) {
                overlay.getIcon16().paintIcon(new JLabel(), image.getGraphics(), 0, 0);
            }
            icon16 = new ImageIcon(image);
            // The original icon becomes the composited image whose height matches the base
            // original's height, when that is 16 or 24.
            if (base.getOriginalIcon().getIconHeight() == 16) {
                originalIcon = icon16;
            }
        }
        if (baseIcon24 != null) {
            BufferedImage image = new BufferedImage(baseIcon24.getIconWidth(), baseIcon24.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            baseIcon24.paintIcon(new JLabel(), image.getGraphics(), 0, 0);
            for (Icons overlay : overlays) {
                overlay.getIcon24().paintIcon(new JLabel(), image.getGraphics(), 0, 0);
            }
            icon24 = new ImageIcon(image);
            if (base.getOriginalIcon().getIconHeight() == 24) {
                originalIcon = icon24;
            }
        }
        if (baseIcon32 != null) {
            BufferedImage image = new BufferedImage(baseIcon32.getIconWidth(), baseIcon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            baseIcon32.paintIcon(new JLabel(), image.getGraphics(), 0, 0);
            for (Icons overlay : overlays) {
                overlay.getIcon32().paintIcon(new JLabel(), image.getGraphics(), 0, 0);
            }
            icon32 = new ImageIcon(image);
            // Used as a fallback when the base original's height was neither 16 nor 24.
            if (originalIcon == null) {
                originalIcon = icon32;
            }
        }
    }

    /**
     * Any null cache triggers a full build of every size.
     */
    @Override
    public Icon getIcon16() {
        if (icon16 == null) {
            buildIcons();
        }
        return icon16;
    }

    @Override
    public Icon getIcon24() {
        if (icon24 == null) {
            buildIcons();
        }
        return icon24;
    }

    @Override
    public Icon getIcon32() {
        if (icon32 == null) {
            buildIcons();
        }
        return icon32;
    }

    @Override
    public Icon getOriginalIcon() {
        if (originalIcon == null) {
            buildIcons();
        }
        return originalIcon;
    }

    @Override
    public Icon getIcon(int width) {
        if (originalIcon == null) {
            buildIcons();
        }
        // Only the square 16 and 32 caches are matched here. Any other width, 24 included, is a
        // smooth rescale of icon32, and buildIcons runs again first.
        if (icon16 != null && icon16.getIconHeight() == width && icon16.getIconWidth() == width) {
            return icon16;
        }
        if (icon32 != null && icon32.getIconHeight() == width && icon32.getIconWidth() == width) {
            return icon32;
        }
        buildIcons();
        // Returns null when there is no 32 pixel image to scale.
        if (icon32 == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        icon32.paintIcon(new JLabel(), image.getGraphics(), 0, 0);
        return new ImageIcon(image.getScaledInstance(width, width, Image.SCALE_SMOOTH));
    }
}
