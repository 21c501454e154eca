/*
 * Supplies 16-pixel icons for the structure tree: atom icons loaded from image resources beside
 * this class, label icons drawn at run time from an AtomStyle, and two shared standard icons. Atom
 * icons and label icons are each cached in a static map keyed by the requested string. Each name
 * is therefore loaded or drawn once, and later calls return the same Icon instance.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.jmol.IconLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Provides icons for Atoms and amino acid labels within the structure tree
 */
class AtomIcons {
    /**
     * Keyed by atom name; it stores the resolved icon, including the unknown-atom fallback, so the
     * resource check is not repeated for that name.
     */
    static Map<String, Icon> atomIconCache = new HashMap<String, Icon>();
    static Icon getAtomIcon(String name) {
        if(atomIconCache.containsKey(name)) {
            return atomIconCache.get(name);
        }

        Icon icon = loadIcon(atomIconFileName(name));
        atomIconCache.put(name, icon);
        return icon;
    }

    static Icon loadIcon(String fileName) {
        return IconLoader.loadIcon(AtomIcons.class, fileName);
    }

    static Map<String, Icon> labelIconCache = new HashMap<String, Icon>();
    static Icon getLabelIcon(String label) {
        if(labelIconCache.containsKey(label)) {
            return labelIconCache.get(label);
        }

        Icon icon = createLabelIcon(label);
        labelIconCache.put(label, icon);
        return icon;
    }

    private static Icon createLabelIcon(String labelText) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = image.getGraphics();

        AtomStyle style = AtomStyle.getStyle(labelText);
        g.setColor(style.color);
        // Leaves a one-pixel transparent margin around a 14 by 14 coloured square.
        g.fillRect(1, 1, 14, 14);

        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.setColor(style.lightText ? Color.WHITE : Color.BLACK);
        // The text baseline is at y 12, and the style's labelOffset shifts the text horizontally
        // from x 4.
        g.drawString("" + style.label, 4 + style.labelOffset, 12);

        return new ImageIcon(image);
    }

    static Icon getProteinIcon() {
        return StandardIcons.protein.getIcons().getIcon16();
    }

    static Icon getStructureIcon() {
        return StandardIcons.structure.getIcons().getIcon16();
    }

    private static String atomIconFileName(String name) {
        String fileName = "atom_" + name + ".png";
        // For name C the file tried is atom_C.png, resolved relative to this class's package; if
        // it is absent, atom_Unknown.png is used instead.
        return findResource(fileName) == null ? "atom_Unknown.png" : fileName;
    }

    private static URL findResource(String name) {
        return AtomIcons.class.getResource(name);
    }
}
