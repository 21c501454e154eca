/*
 * Supplies the tree's icons: atom icons loaded from per-element image resources, residue icons
 * drawn from ResidueStyle, and fixed chain and structure icons. Atom and residue icons are cached
 * in static maps keyed by element or code, so each key is loaded or drawn once. The chain icon is
 * loaded on every call.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.JmolIconUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class StructureIcons {
    static Map<String, Icon> atomIcons = new HashMap<String, Icon>();

    static Icon getAtomIcon(String element) {
        if(atomIcons.containsKey(element)) {
            return atomIcons.get(element);
        }
        Icon icon = loadIcon(atomIconPath(element));
        atomIcons.put(element, icon);
        return icon;
    }

    static Icon loadIcon(String path) {
        return JmolIconUtilities.getIcon(StructureIcons.class, path);
    }

    static Map<String, Icon> residueIcons = new HashMap<String, Icon>();


    static Icon getResidueIcon(String code) {
        if(residueIcons.containsKey(code)) {
            return residueIcons.get(code);
        }
        Icon icon = createResidueIcon(code);
        residueIcons.put(code, icon);
        return icon;
    }

    private static Icon createResidueIcon(String code) {
        // 16x16 image with alpha. The 14x14 fill at (1,1) leaves a one-pixel transparent border.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = image.getGraphics();
        ResidueStyle style = ResidueStyle.forCode(code);
        g.setColor(style.color);
        g.fillRect(1, 1, 14, 14);

        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.setColor(style.lightLabel ? Color.WHITE : Color.BLACK);
        // Baseline at y 12; x is 4 plus the style's label offset.
        g.drawString(""+style.symbol, 4 + style.labelOffset, 12);
        return new ImageIcon(image);
    }

    static Icon getChainIcon() {
        return loadIcon("chain.png");
    }

    static Icon get3DStructureIcon() {
        return IconUtilities.getIcons("3dStructure16.png").getIcon16();
    }

    private static String atomIconPath(String element) {
        String path = "atom_" + element + ".png";
        // Checks for an atom_<element>.png resource next to this class and falls back to
        // atom_Unknown.png when none exists.
        return getResourceUrl(path) == null ? "atom_Unknown.png" : path;
    }


    private static URL getResourceUrl(String path) {
        return StructureIcons.class.getResource(path);
    }
}
