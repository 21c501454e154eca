package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
     * Where the base and the overlays are drawn: {scale, opacity, alignX, alignY}, each 0..1, or null to draw
     * them at full size in the top left corner.
     */
    private double[] baseLayout = null;
    private double[] overlayLayout = null;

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

    /**
     * Creates Icons that draw the base scaled and placed inside the icon area, with the overlay drawn on top,
     * also scaled and placed. A scale of 1 fills the area; an alignment of 0 puts the scaled image at the
     * left/top edge, 1 at the right/bottom edge and 0.5 in the middle; opacity 1 is fully opaque.
     */
    public OverlayIcons(Icons baseIcons, double baseScale, double baseOpacity, double baseAlignX, double baseAlignY,
                        double overlayScale, double overlayOpacity, double overlayAlignX, double overlayAlignY, Icons overlay) {
        this(baseIcons, overlay);
        this.baseLayout = new double[]{baseScale, baseOpacity, baseAlignX, baseAlignY};
        this.overlayLayout = new double[]{overlayScale, overlayOpacity, overlayAlignX, overlayAlignY};
    }

    /**
     * Paints one layer into an image of the given size, scaled, aligned and faded as the layout says.
     */
    private static void paintLayer(Icon icon, Graphics g, int width, int height, double[] layout) {
        if (layout == null) {
            icon.paintIcon(new JLabel(), g, 0, 0);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        double scale = layout[0];
        double scaledWidth = width * scale;
        double scaledHeight = height * scale;
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) layout[1]));
        g2.translate((width - scaledWidth) * layout[2], (height - scaledHeight) * layout[3]);
        g2.scale(scaledWidth / icon.getIconWidth(), scaledHeight / icon.getIconHeight());
        icon.paintIcon(new JLabel(), g2, 0, 0);
        g2.dispose();
    }

    private static final Map<List<Icons>, OverlayIcons> cache = new HashMap<List<Icons>, OverlayIcons>();

    /**
     * The shared overlay of these icons, so that the overlaid images are painted once per combination.
     */
    public static synchronized OverlayIcons get(Icons baseIcons, Icons... overlays) {
        List<Icons> key = new ArrayList<Icons>();
        key.add(baseIcons);
        key.addAll(Arrays.asList(overlays));
        OverlayIcons icons = cache.get(key);
        if (icons == null) {
            icons = new OverlayIcons(baseIcons, overlays);
            cache.put(key, icons);
        }
        return icons;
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
            paintLayer(baseIcon16, g, baseIcon16.getIconWidth(), baseIcon16.getIconHeight(), baseLayout);

            for (Icons selectionIcon : overlays) {
                Icon overlayIcon16 = selectionIcon.getIcon16();
                paintLayer(overlayIcon16, g, baseIcon16.getIconWidth(), baseIcon16.getIconHeight(), overlayLayout);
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
            paintLayer(baseIcon24, g, baseIcon24.getIconWidth(), baseIcon24.getIconHeight(), baseLayout);

            for (Icons selectionIcon : overlays) {
                Icon overlayIcon24 = selectionIcon.getIcon24();
                paintLayer(overlayIcon24, g, baseIcon24.getIconWidth(), baseIcon24.getIconHeight(), overlayLayout);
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
            paintLayer(baseIcon32, g, baseIcon32.getIconWidth(), baseIcon32.getIconHeight(), baseLayout);

            for (Icons selectionIcon : overlays) {
                Icon overlayIcon32 = selectionIcon.getIcon32();
                paintLayer(overlayIcon32, g, baseIcon32.getIconWidth(), baseIcon32.getIconHeight(), overlayLayout);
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
