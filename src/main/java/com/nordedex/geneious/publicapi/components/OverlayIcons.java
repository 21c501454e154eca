package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Icons that are made from overlaying an overlay set on to a base icon set.
 *
 */
public class OverlayIcons extends Icons {
    /**
     * Built lazily. Each getter regenerates when its own field is null, so any size the base lacks
     * triggers a rebuild on every call.
     */
    private Icon overlaid32Icon = null;
    private Icon overlaid24Icon = null;
    private Icon overlaid16Icon = null;
    private Icon originalSizeIcon = null;

    private final Icons baseIcons;
    private final Icons[] overlays;

    /**
     * Creates an Icons that are the result of overlaying the given overlays over the given baseIcons
     * @param baseIcons The base icons (will be drawn as the bottom layer)
     * @param overlays The overlays (will be draw on top of the basic icon)
     */
    public OverlayIcons(Icons baseIcons, Icons... overlays) {
        // Passes null to the superclass; every getter here is overridden to use the overlaid
        // images instead.
        super(null);
        this.baseIcons = baseIcons;
        this.overlays = overlays;
    }

    private void generateIcons() {
        if(baseIcons == null) {
            // With no base icons, everything stays null and each later call retries generation.
            return;
        }
        if(overlays == null || overlays.length == 0) {
            overlaid16Icon = baseIcons.getIcon16();
            overlaid24Icon = baseIcons.getIcon24();
            overlaid32Icon = baseIcons.getIcon32();
            originalSizeIcon = baseIcons.getOriginalIcon();
            return;
        }

        Icon baseIcon32 = baseIcons.getIcon32();
        Icon baseIcon24 = baseIcons.getIcon24();
        Icon baseIcon16 = baseIcons.getIcon16();

        // Create a certain sized icon, and then for each overlay, paint it onto the icon
        if(baseIcon16 != null) {
            // Each size is painted into a new ARGB image: the base first, then each overlay in
            // array order, so later overlays draw on top. Every overlay must supply each size the
            // base has, or this throws NullPointerException.
            Object image = new BufferedImage(baseIcon16.getIconWidth(), baseIcon16.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics g = ((Image)image).getGraphics();
            baseIcon16.paintIcon(new JLabel(), g, 0, 0);

            for (Icons selectionIcon : overlays) {
                Icon overlayIcon16 = selectionIcon.getIcon16();
                overlayIcon16.paintIcon(new JLabel(), g, 0, 0);
            }
            g.dispose();

	        overlaid16Icon = new ImageIcon((Image)image);
            // The original size is 16 or 24 only when the base's original icon has that height. It
            // needs a non-null original icon. Otherwise it falls back to the 32 px result.
            if(baseIcons.getOriginalIcon().getIconHeight() == 16) {
                originalSizeIcon = overlaid16Icon;
            }
        }

        if(baseIcon24 != null) {
            Object image = new BufferedImage(baseIcon24.getIconWidth(), baseIcon24.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics g = ((Image)image).getGraphics();
            baseIcon24.paintIcon(new JLabel(), g, 0, 0);

            for (Icons selectionIcon : overlays) {
                Icon overlayIcon24 = selectionIcon.getIcon24();
                overlayIcon24.paintIcon(new JLabel(), g, 0, 0);
            }
            g.dispose();

	        overlaid24Icon = new ImageIcon((Image)image);
            if(baseIcons.getOriginalIcon().getIconHeight() == 24) {
                originalSizeIcon = overlaid24Icon;
            }
        }

        if(baseIcon32 != null) {
            Object image = new BufferedImage(baseIcon32.getIconWidth(), baseIcon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics g = ((Image)image).getGraphics();
            baseIcon32.paintIcon(new JLabel(), g, 0, 0);

            for (Icons selectionIcon : overlays) {
                Icon overlayIcon32 = selectionIcon.getIcon32();
                overlayIcon32.paintIcon(new JLabel(), g, 0, 0);
            }
            g.dispose();

	        overlaid32Icon = new ImageIcon((Image)image);
            if(originalSizeIcon == null) {
                originalSizeIcon = overlaid32Icon;
            }
        }
    }

    @Override
    public Icon getIcon16() {
        if(overlaid16Icon == null) {
            generateIcons();
        }
        return overlaid16Icon;
    }

    @Override
    public Icon getIcon24() {
        if(overlaid24Icon == null) {
            generateIcons();
        }
        return overlaid24Icon;
    }

    @Override
    public Icon getIcon32() {
        if(overlaid32Icon == null) {
            generateIcons();
        }
        return overlaid32Icon;
    }

    @Override
    public Icon getOriginalIcon() {
        if(originalSizeIcon == null) {
            generateIcons();
        }
        return originalSizeIcon;
    }

    @Override
    public Icon getIcon(int size) {
        if(originalSizeIcon == null) {
            generateIcons();
        }
        // Only the 16 and 32 px results are returned as they are. Other sizes, including 24, are
        // scaled from the 32 px icon.
        if(overlaid16Icon != null && overlaid16Icon.getIconHeight() == size && overlaid16Icon.getIconWidth() == size) {
            return overlaid16Icon;
        } else if(overlaid32Icon != null && overlaid32Icon.getIconHeight() == size && overlaid32Icon.getIconWidth() == size) {
            return overlaid32Icon;
        }
        // Regenerates every size on each call that reaches here, replacing the cached icons with
        // new objects.
        generateIcons();

        if (overlaid32Icon == null)
        {
            return null;
        }

        // The 32 px icon is first copied into an image because getScaledInstance needs an Image,
        // not an Icon. The result is always square: size by size.
        Object image = new BufferedImage(overlaid32Icon.getIconWidth(), overlaid32Icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = ((Image)image).getGraphics();
        overlaid32Icon.paintIcon(new JLabel(), g, 0, 0);
        g.dispose();
        return new ImageIcon(((Image)image).getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

}
