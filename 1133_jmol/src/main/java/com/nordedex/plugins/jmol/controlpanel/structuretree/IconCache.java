/*
 * Supplies the small icons shown on structure-tree nodes. Atom and residue-letter icons are kept
 * in static maps, so each key is loaded or drawn once and then reused. Atom icons are image
 * resources beside this class, with a generic image used when no file exists for the element.
 * Residue icons are painted at run time, while chain and 3D-structure icons are fetched on every
 * call without caching.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class IconCache {
    /**
     * Keyed by element symbol; getAtomIcon fills it lazily and nothing clears it.
     */
    static Map<String, Icon> atomIcons = new HashMap<String, Icon>();

    static Icon getAtomIcon(String element) {
        if (atomIcons.containsKey(element)) {
            return atomIcons.get(element);
        } else {
            Icon icon = loadIcon(atomIconPath(element));
            atomIcons.put(element, icon);
            return icon;
        }
    }

    static Icon loadIcon(String path) {
        return com.nordedex.plugins.jmol.IconLoader.getIcon(IconCache.class, path);
    }

    static Map<String, Icon> letterIcons = new HashMap<String, Icon>();
    static Icon getLetterIcon(String code) {
        if(letterIcons.containsKey(code)) {
            return letterIcons.get(code);
        } else {
            Icon icon = createLetterIcon(code);
            letterIcons.put(code, icon);
            return icon;
        }
    }

    /**
     * Paints a 16x16 image: a 14x14 square in the residue colour inside a one-pixel transparent
     * border, then the bold letter at x = 4 plus the type's offset on baseline 12, white for
     * flagged types and black otherwise.
     */
    private static Icon createLetterIcon(String code) {
        BufferedImage bufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bufferedImage.getGraphics();
        ResidueType residueType = ResidueType.lookup(code);
        g.setColor(residueType.color);
        g.fillRect(1, 1, 14, 14);
        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.setColor(residueType.flagged ? Color.WHITE : Color.BLACK);
        g.drawString("" + residueType.letter, 4 + residueType.offset, 12);
        return new ImageIcon(bufferedImage);
    }

    static Icon getChainIcon() {
        return loadIcon("chain.png");
    }

    static Icon get3DStructureIcon() {
        return IconUtilities.getIcons("3dStructure16.png").getIcon16();
    }

    private static String atomIconPath(String element) {
        // For element "Fe" this tries "atom_Fe.png". If that resource is missing, the unknown-atom
        // image is returned and getAtomIcon caches it under "Fe".
        String path = "atom_" + element + ".png";
        return (getResourceUrl(path) == null ? "atom_Unknown.png" : path);
    }

    private static URL getResourceUrl(String path) {
        return IconCache.class.getResource(path);
    }
}
