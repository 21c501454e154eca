/*
 * Wraps an existing scheme so its colours can be edited. The constructor copies the wrapped
 * scheme's name and label and seeds a ColorSchemeEditableOptions from it. Every colour lookup then
 * reads the user-editable values from those options, not from the wrapped scheme. Graph use, help
 * text and residue highlighting are still answered by the wrapped scheme.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;

/**
 * Editable color scheme based on an existing {@link ColorScheme}.
 *
 */
public class ColorSchemeEditable extends ColorScheme{
    private ColorScheme internal;
    private ColorSchemeEditableOptions options;
    public ColorSchemeEditable(ColorScheme internal, boolean isNucleotide){
        super(internal.getName(), internal.getLabel());
        this.internal = internal;
        options = new ColorSchemeEditableOptions(internal, isNucleotide);
    }

    public Color lookupForegroundColor(char base){
        return options.lookupForegroundColor(base);
    }

    /**
     * The options store a missing background as white, so white is turned back into null here. A
     * user who picks pure white therefore also gets no background.
     */
    public Color lookupBackgroundColor(char base){
        Color internalColor = options.lookupBackgroundColor(base);
        if(Color.WHITE.equals(internalColor)){
            return null;
        }
        return internalColor;
    }

    public Color lookupZoomedOutColor(char base){
        return options.lookupZoomedOutColor(base);
    }



    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public boolean useForGraphColors() {
        return internal.useForGraphColors();
    }

    @Override
    public String getHelp() {
        return internal.getHelp();
    }

    @Override
    public boolean canHighlightResidues() {
        return internal.canHighlightResidues();
    }
}
