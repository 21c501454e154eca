/*
 * Colors read rows through the manager's row painter and exposes the painter's paired-read
 * renderer options as this scheme's options, so the legend and the row colors come from one
 * settings object. Text is gray or black depending on the flag. Background, fallback, range and
 * row queries all return the painter's row color.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasPairedReadRendererOptions;

import java.awt.Color;

public class ColorSchemePairedReads extends ColorScheme {
    private final SequenceViewerManager manager;
    private final SequenceCanvasPairedReadRendererOptions renderOptions;

    public ColorSchemePairedReads(SequenceViewerManager manager) {
        super("pairedDistance", "Paired Distance");
        this.manager = manager;
        // Read once here, so manager.rowPainter must already exist when the scheme is constructed.
        renderOptions = manager.rowPainter.getRendererOptions();
    }

    @Override
    public boolean isColumnBased() {
        return true;
    }

    @Override
    public Color getTextColor(char c) {
        return null;
    }

    @Override
    public Color getResidueColor(char c) {
        return null;
    }

    @Override
    public Color getCharColor(int row, int column, char c, boolean mapped) {
        return mapped ? Color.GRAY : Color.BLACK;
    }

    @Override
    public Color getCharFallback(int row, int column, char c, boolean mapped) {
        // Fallback, background, range and row queries return the row's single color; the column
        // and the character play no part.
        return manager.rowPainter.getRowColor(row, mapped);
    }

    @Override
    public Color getCharBackground(int row, int column, char c, boolean mapped) {
        return manager.rowPainter.getRowColor(row, mapped);
    }

    @Override
    public Color getRangeColor(int row, int start, int end, CharSequence chars, boolean mapped) {
        return manager.rowPainter.getRowColor(row, mapped);
    }

    @Override
    public Color getColorForRow(int row, boolean mapped) {
        return manager.rowPainter.getRowColor(row, mapped);
    }

    @Override
    public Color[] getLegendColors() {
        // The legend runs from the full and half shades on one side, through the expected color,
        // to the half and full other shades, all read from the options object that getOptions
        // returns.
        return new Color[] {renderOptions.getShade(255, false), renderOptions.getShade(127, false), renderOptions.getExpectedColor(false), renderOptions.getOtherShade(127,false), renderOptions.getOtherShade(255,false), null};
    }

    @Override
    public Color[] getDefaultLegendColors() {
        return new Color[] {Color.black,Color.black,Color.black,Color.black,Color.black};
    }

    @Override
    public Options getOptions() {
        // Returns the renderer options obtained from the row painter instead of null, so the
        // settings shown for this scheme are that same object.
        return renderOptions;
    }
}
