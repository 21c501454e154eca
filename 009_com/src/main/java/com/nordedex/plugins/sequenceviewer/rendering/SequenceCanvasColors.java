/*
 * Chooses the colours for painting the sequence canvas: row backgrounds, residue colours and row
 * highlights. The fixed palette is built once as static fields, several of them chosen by whether
 * the UI uses a dark theme when the class loads, with blended shades from ColorInterpolator.
 * Instance methods read the viewer's selection, focus, editing, reference-row and tree state to
 * pick from that palette. getColorForResidue falls back from highlight, to stripes, to plain
 * backgrounds.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;

public class SequenceCanvasColors {
    private static final Color lightGrey = new Color(155, 155, 155);
    private static final Color darkGrey = new Color(70, 70, 70);
    private static final Color green = new Color(0, 155, 0);
    private static final Color darkBlue = new Color(0x335EA8);
    private static final Color white = Color.white;

    /**
     * Each pale variant mixes white with a base colour through ColorInterpolator.blend at weight
     * 96. The grey variants below do the same with medium grey.
     */
    private static final Color translucentBlue = ColorInterpolator.blend(white, darkBlue, 96);
    private static final Color translucentGrey = ColorInterpolator.blend(white, lightGrey, 96);
    private static final Color translucentGreen = ColorInterpolator.blend(white, green, 96);

    private static final Color mediumGrey = new Color(150, 150, 150);
    private static final Color greyBlue = ColorInterpolator.blend(mediumGrey, darkBlue, 96);
    private static final Color greyGrey = ColorInterpolator.blend(mediumGrey, lightGrey, 96);
    private static final Color greyGreen = ColorInterpolator.blend(mediumGrey, green, 96);
    /**
     * Theme-dependent choices are fixed once at class load, because these fields are static and
     * final.
     */
    private static final Color selectedColor = GuiUtilities.isDarkThemedUI() ? new Color(80,100,158) : new Color(225, 225, 255);
    private static final Color cellSelectionColor = UI.General.getCellSelectionBackgroundColor();
    private static final Color focusedColor = GuiUtilities.isDarkThemedUI() ? new Color(40, 40, 50) : new Color(235, 235, 255);
    private static final Color selectedCellBackground = UI.General.getCellSelectionBackgroundColor();
    public static final Color highlightBackground = GuiUtilities.isDarkThemedUI() ? new Color(100, 100, 75) : new Color(255, 255, 230);

    private static final Color warningColor = GuiUtilities.isDarkThemedUI() ? new Color(100,100,45) : new Color(255, 255, 200);
    public static final Color yellowDark = Color.YELLOW.darker();
    private static final boolean enabled = false;
    static Color defaultColor = UI.ThemeInvertedColor.THEMED_WHITE;
    public static final Color lightBackground = new UI.ThemeInvertedColor(
            new Color(0xf5f5ff), UI.General.getPanelContentBackgroundColor()); // very light blue

    public static final Color panelBackground = new UI.ThemeInvertedColor(
            new Color(0xf5f5ff), UI.General.getPanelContentBackgroundColor()); // very light blue

    static final Color phaseColorA = panelBackground;
    static final Color lightBlue = new UI.ThemeInvertedColor(
            new Color(0xf0f0ff), UI.General.getPanelContentBackgroundColor()); // light blue
    static final Color backgroundAlias = lightBackground;
    /**
     * The top byte of each ARGB value is the alpha, so both shades are half transparent.
     */
    static final Color shadeColor = GuiUtilities.isDarkThemedUI() ? new Color(0x80191919, true) : new Color(0x80FFFFFF, true);

    private SequenceViewerManager viewer;

    public SequenceCanvasColors(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * Return the appropriate background color for the row
     * circumstances permitting.
     */  
    public static Color getBackgroundColor(SequenceViewerManager viewer, SequenceViewerPainter.PaintParameters params, boolean rowSelected, boolean rowFocused) {
        // A selected row that has focus is medium grey when printing or when the canvas has or is
        // about to get focus, and dark grey otherwise. A selected row without focus is white.
        if (rowSelected) {
            if (rowFocused) {
               return (params.printing || viewer.canvas.isFocussedNowOrWillBeSoon()) ? mediumGrey : darkGrey;
            } else {
                return white;
            }
        } else {
            // Any residue selection turns every unselected row dark blue, ahead of the focus-based
            // shades below.
            if (viewer.selectionManager.hasSelectedResidues()) {
                return darkBlue;
            }

           // With canvas focus or printing, green shades mean editing and blue shades mean not
           // editing. Without focus, the shades are grey. In each case a focused row gets the
           // grey-mixed variant and other rows get the white-mixed one.
           if (params.printing || viewer.canvas.isFocussedNowOrWillBeSoon()) {
                if (viewer.editing.isEditing()) {
                    return rowFocused ? greyGreen : translucentGreen;
                } else {
                    return rowFocused ? greyBlue : translucentBlue;
                }
            } else {
               return rowFocused ? greyGrey : translucentGrey;
            }
        }
    }

    public Color getDefaultResidueColor(SequenceViewerPainter.PaintParameters params) {
        // Light grey marks an inactive canvas: not printing, not focused and no residue selection.
        // Otherwise residues are green while editing and dark blue when not.
        return (!params.printing && !viewer.canvas.isFocussedNowOrWillBeSoon() && !viewer.selectionManager.hasSelectedResidues()) ?
                lightGrey : (viewer.editing.isEditing() ? green : darkBlue);
    }

    public Color getHighlightColor(int rowIndex, boolean paintSelected, boolean focused, boolean trackFocussedColor) {
        
        // A null result lets callers fall back to their own colours.
        if (viewer.getSequenceCount() < 2) {
            // no highlighting with fewer than two sequences
            return null;
        }

        // A row counts as selected here only when it is selected in the scroll helper, focused is
        // true and selection painting is on.
        boolean selected = viewer.scrollHelper.isSelectedRow(rowIndex) && focused && paintSelected;
        boolean highlighted = viewer.selectionManager.isRowHighlighted(rowIndex) && paintSelected;
        boolean cursorRow = viewer.selectionManager.isCursorRow(rowIndex) && paintSelected;
        boolean referenceRow = viewer.referenceSequence.isReferenceRow(rowIndex);
        
        // Checked in priority order: a reference row under the cursor or selection gets the
        // warning colour first, and the tree node colour is the last fallback.
        if (referenceRow && (cursorRow || selected)) {
            return warningColor;
        } else if (selected && highlighted) {
            return selectedCellBackground;
        } else if (selected) {
            return selectedColor;
        } else if (highlighted) {
            return cellSelectionColor;
        } else if (referenceRow) {
            return highlightBackground;
        } else if (cursorRow) {
            return focusedColor;
        } else {
            return viewer.sequenceTree.getNodeColor(rowIndex, trackFocussedColor);
        }
    }

    public Color getResidueColorAt(int row, int residuePosition, SequenceViewerPainter.PaintParameters paintParameters) {
        // Residues inside the selection take the default residue colour only when selection
        // painting is on and the selection renderer highlights residues.
        if (paintParameters.paintSelection && viewer.selectionManager.containsPosition(row, residuePosition) && viewer.painterController.selectionRenderer.getOptions().shouldHighlightResidues()) {
            return getDefaultResidueColor(paintParameters);
        } else {
            return getColorAt(paintParameters.paintSelection, row, residuePosition, paintParameters.trackFocus);
        }
    }

    public Color getColorAt(int rowIndex, int location, boolean selected, boolean trackFocussedResidues) {
        return getColorForResidue(selected, rowIndex, location, trackFocussedResidues);
    }

    public Color getColorForResidue(boolean paintSelected, int rowIndex, int location, boolean trackFocussedColor) {
        // Here trackFocussedColor fills the focused argument of getHighlightColor, and row
        // selection painting is passed as false.
        Color highlightColor = getHighlightColor(rowIndex, paintSelected, trackFocussedColor, false);
        if (highlightColor != null) {
            return highlightColor;
        } else if (trackFocussedColor
                && viewer.controls.preferences.stripeOption.getValue()
                && (location / viewer.viewportLayout.stripeWidth) % 2 == 1) {
            // Row index -1 uses phaseColorA for stripes and panelBackground otherwise. Other rows
            // use the default colour or the themed white.
            return (rowIndex == -1) ?
                    phaseColorA : defaultColor;
        } else if (trackFocussedColor && rowIndex == -1) {
            return panelBackground;
        } else {
            return UI.ThemeInvertedColor.THEMED_WHITE;
        }
    }
}
