package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons that keep the shape of the original icon instead of being squeezed into squares: each size
 * has the requested height and the width that keeps the original proportions. Used for toolbar
 * buttons whose icon is wider than it is high.
 */
public class FixedWidthIcons extends Icons {
    private final Icons icons;
    private final Map<Integer, Icon> iconsBySize = new HashMap<Integer, Icon>();

    public FixedWidthIcons(Icons icons) {
        super(null);
        this.icons = icons;
    }

    @Override
    public Icon getIcon16() {
        return getIcon(16);
    }

    @Override
    public Icon getIcon24() {
        return getIcon(24);
    }

    @Override
    public Icon getIcon32() {
        return getIcon(32);
    }

    @Override
    public Icon getOriginalIcon() {
        return icons == null ? null : icons.getOriginalIcon();
    }

    /**
     * @param size the height in pixels
     * @return the original icon scaled to that height, or null if there is no icon
     */
    @Override
    public synchronized Icon getIcon(int size) {
        Icon original = getOriginalIcon();
        if (original == null || original.getIconHeight() <= 0 || original.getIconWidth() <= 0) {
            return null;
        }
        if (original.getIconHeight() == size) {
            return original;
        }
        Icon icon = iconsBySize.get(size);
        if (icon == null) {
            int width = Math.max(1, Math.round(original.getIconWidth() * size / (float) original.getIconHeight()));
            BufferedImage image = new BufferedImage(original.getIconWidth(), original.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = image.createGraphics();
            original.paintIcon(null, g, 0, 0);
            g.dispose();
            BufferedImage scaled = new BufferedImage(width, size, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D sg = scaled.createGraphics();
            sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            sg.drawImage(image.getScaledInstance(width, size, Image.SCALE_SMOOTH), 0, 0, null);
            sg.dispose();
            icon = new ImageIcon(scaled);
            iconsBySize.put(size, icon);
        }
        return icon;
    }
}
