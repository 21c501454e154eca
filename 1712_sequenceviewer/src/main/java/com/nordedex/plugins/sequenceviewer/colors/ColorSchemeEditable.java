/*
 * Wraps another scheme so its colours can be edited. Letter colours come from a
 * ColorSchemeEditableOptions built from the wrapped scheme, which getOptions hands out. Name,
 * label, tooltip, selectability and per-sequence behaviour are taken from the wrapped scheme.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;

public class ColorSchemeEditable extends ColorScheme {

    private ColorScheme internalScheme;
    private ColorSchemeEditableOptions options;
    
    public ColorSchemeEditable(ColorScheme internal, boolean isNucleotide) {
        super(internal.getName(), internal.getLabel());
        this.internalScheme = internal;
        this.options = new ColorSchemeEditableOptions(internal, isNucleotide);
    }

    @Override
    public Color getTextColor(char residue) {
        return options.getSolidColor(residue);
    }

    @Override
    public Color getResidueColor(char residue) {
        //white is reported as no color
        Color background = options.getForegroundColor(residue);
        if (Color.WHITE.equals(background)) background = null;
        return background;
    }

    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ?/-*".toCharArray();
    @Override
    public boolean requiresSequenceData() {
        // Returns false as soon as any letter has a background, so the result is true only when
        // all thirty give null, with white counting as null.
        for (char letter : alphabet) {
            if(getResidueColor(letter) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Color getDisplayColor(char residue) {
        return options.getBackgroundColor(residue);
    }

    @Override
    public Options getOptions() {
        return this.options;
    }

    @Override
    public boolean isPerSequence() {
        return internalScheme.isPerSequence();
    }

    @Override
    public String getTooltip() {
        return internalScheme.getTooltip();
    }

    @Override
    public boolean isSelectable() {
        return internalScheme.isSelectable();
    }
}
