package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons bundled with the application, one constant per icon set. No artwork for these icons
 * ships with the program, so each set shows a blank (transparent) placeholder of the right size.
 */
public enum StandardIcons {
    addOverlay,
    agent,
    alias,
    aliasOverlay,
    alignment,
    circleCheckmarkBlue,
    circleCheckmarkGray,
    database,
    delete,
    document,
    documentImage,
    edit,
    folder,
    folderSearch,
    harddrive,
    help,
    info,
    leftArrow,
    minus,
    nucleotide,
    platformClose,
    platformCloseRollover,
    play,
    plugin,
    plus,
    protein,
    publication,
    rightArrow,
    save,
    search,
    sort,
    structure,
    tools,
    tree,
    warning;

    private Icons icons;

    /**
     * @return this icon set; the same object on every call
     */
    public synchronized Icons getIcons() {
        if (icons == null) {
            icons = new Icons(blankIcon(16), blankIcon(32));
        }
        return icons;
    }

    private static Icon blankIcon(int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }
}
