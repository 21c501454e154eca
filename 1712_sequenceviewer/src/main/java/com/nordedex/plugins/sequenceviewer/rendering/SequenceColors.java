package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;

public class SequenceColors {

    private static final Color greyMid = new Color(155, 155, 155);
    private static final Color darkGrey = new Color(70, 70, 70);
    private static final Color green = new Color(0, 155, 0);
    private static final Color blue = new Color(0x335EA8);
    private static final Color white = Color.WHITE;
    private static final Color blueTint = ColorBlender.blend(white, blue, 96);
    private static final Color greyTint = ColorBlender.blend(white, greyMid, 96);
    private static final Color greenTint = ColorBlender.blend(white, green, 96);

    private static final Color lightGrey = new Color(150, 150, 150); //lighter shade of darkGrey for SELECTIONS
    private static final Color lightBlueTint = ColorBlender.blend(lightGrey, blue, 96);
    private static final Color lightGreyTint = ColorBlender.blend(lightGrey, greyMid, 96);
    private static final Color lightGreenTint = ColorBlender.blend(lightGrey, green, 96);

    private static final Color paleBlue = new Color(225, 225, 255);
    private static final Color mediumBlue = new Color(205, 205, 255);
    private static final Color softBlue = new Color(235, 235, 255);
    private static final Color deepBlue = new Color(190, 190, 255);
    public static final Color paleYellow = new Color(255, 255, 230);
    private static final Color yellowTint = new Color(255, 255, 200);
    public static final Color darkYellow = Color.YELLOW.darker();

    public static final Color faintBlue = new Color(245, 245, 255);
    public static final Color faintBlueBackground = new Color(245, 245, 255);
    static final Color gridFaint = faintBlueBackground;
    static final Color lightBackground = new Color(240,240,255);
    static final Color faintBlueAlt = faintBlue;
    static Color whiteFallback = Color.WHITE;

    private static final boolean debugFlag = false;
    
    static final Color transparentWhite = new Color(0xffffff | (0x80 << 24), true);

    private SequenceViewerManager viewer;

    
    public SequenceColors(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    
    /**
     * Selected cells are dark grey when the canvas is unfocused and greyed out. Otherwise they are
     * light grey when greyed out, or white. Unselected cells get a tint that depends on focus and
     * selection style, and focus is ignored while printing.
     */
    public static Color getBackgroundColor(SequenceViewerManager viewer, SequenceViewerPainter.PaintParameters paintParameters, boolean selected, boolean grayedOut) {
        Color color;
        if (selected) {
            if (grayedOut) {
                color = !paintParameters.printingOrSavingImage && !viewer.canvas.isFocussedNowOrWillBeSoon()
                        ? darkGrey
                        : lightGrey;
            } else {
                color = white;
            }
        } else if (viewer.selection.isSelecting()) {
            color = SequenceColors.blue;
        } else if (!paintParameters.printingOrSavingImage && !viewer.canvas.isFocussedNowOrWillBeSoon()) {
            color = grayedOut
                    ? SequenceColors.lightGreyTint : SequenceColors.greyTint;
        } else if (viewer.selectionStyle.useGreenSelection()) {
            color = grayedOut
                    ? SequenceColors.lightGreenTint : SequenceColors.greenTint;
        } else {
            color = grayedOut
                    ? SequenceColors.lightBlueTint : SequenceColors.blueTint;
        }
        return color;
    }

    public Color getDefaultColor(SequenceViewerPainter.PaintParameters paintParameters) {
        // Printing or saving always uses the focused selection colour, so exported images never
        // show the grey unfocused look.
        if (paintParameters.printingOrSavingImage || viewer.canvas.isFocussedNowOrWillBeSoon() || viewer.selection.isSelecting()) {
            if (viewer.selectionStyle.useGreenSelection()) {
                return green;
            } else {
                return blue;
            }
        } else {
            return greyMid;
        }
    }

    /**
     * Defines the color of the residues themselves, or a flanking marker, based on selection and hover
     * status of the read.
     *
     * @param index index of the read
     * @param isSelected is the read selected upon which residue is being coloured
     * @param mark is the residue in question marked?
     * @param highlight is the residue to be highlighted?
     * @return the color for the read, or null if {@code viewer.getSequenceCount()} is below two
     */

    public Color getResidueColor(int index, boolean isSelected, boolean mark, boolean highlight) {
        // With fewer than two sequences no per-read colouring applies, and callers fall back to
        // position colours.
        if (viewer.getSequenceCount() < 2) {
            return null;
        }
        boolean isHoverPaired = false;
        if (viewer.hoverPairing.isHoverPaired(index)) {
            if (mark && isSelected) {
                isHoverPaired = true;  // read index is hover paired w/selected index
            }
        }
        boolean isHovered = false;
        if (viewer.selection.isHovered(index)) {
            if (isSelected) {
                isHovered = true;  // read index is hovered in canvas
            }
        }
        boolean isHoverTextboxed = false;
        if (viewer.selection.isTextboxHovered(index)) {
            if (isSelected) {
                isHoverTextboxed = true;  // read index is textbox hovered
            }
        }
        boolean isReference = viewer.referenceAnnotations.contains(index);
        // These branches are checked in priority order. A reference read that is hovered in the
        // textbox or in a pair wins over every other hover state.
        if (isReference && (isHoverTextboxed || isHoverPaired)) {
            return SequenceColors.yellowTint;   // consensus in reference annotation w/hovered read
        } else if (isHoverPaired && isHovered) {
            return SequenceColors.deepBlue;  // read in hover pair w/itself hovered over
        } else if (isHoverPaired) {
            return SequenceColors.paleBlue;  // read in hover pair w/hover read
        } else if (isHovered) {
            return SequenceColors.mediumBlue;  // hovered read
        } else if (isReference) {
            return paleYellow;  // read in reference annotation
        } else if (isHoverTextboxed) {
            return softBlue;  // read in hover textbox
        } else {
            return viewer.residueColors.getColor(index, highlight);
        }
    }

    /**
     * Defines the color of the canvas background for the provided position.
     * Selected positions use the selection color when selections are rendered.
     *
     * @param row index of the sequence
     * @param column index of the residue
     * @param paintParameters paint parameters used on painting
     * @return the background color at the given position
     */
    public Color getColorAt(int row, int column, SequenceViewerPainter.PaintParameters paintParameters) {
        if (paintParameters.renderSelection && viewer.selection.isSelected(row, column)) {
            return getDefaultColor(paintParameters);
        }
        return getColorAt(row, column, paintParameters.renderSelection, paintParameters.drawBlueBackgrounds);
    }

    public Color getColorAt(int row, int column, boolean renderSelection, boolean drawBlueBackgrounds) {
        return getPositionColor(renderSelection, row, column, drawBlueBackgrounds);
    }

    public Color getPositionColor(boolean renderSelection, int seqIndex, int xIndex, boolean highlight) {
        // Only the colour of the read itself is considered. The highlight flag is passed as mark,
        // and false as highlight.
        Color residueColor = getResidueColor(seqIndex, renderSelection, highlight, false);
        if (residueColor != null) {
            return residueColor; // residue in selection
        } else if (highlight && viewer.viewerOptions.displayOptions.shadeAlternateColumns.getValue()) {
            // Alternate blocks of columnBlockSize columns are shaded. For example, with a block
            // size of 10, columns 10 to 19 are shaded and 0 to 9 are not. Row -1 is the grid row.
            if (xIndex / viewer.layout.columnBlockSize % 2 == 1) {
                if (seqIndex == -1) {
                    return gridFaint;   // column in grid is blue
                } else {
                    return whiteFallback; // column in grid is white
                }
            }
        }
        if (highlight && seqIndex == -1) {
            return faintBlueBackground;
        }
        return Color.WHITE;
    }
}
