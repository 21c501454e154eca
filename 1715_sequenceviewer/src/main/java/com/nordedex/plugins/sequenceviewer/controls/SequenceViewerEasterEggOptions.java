/*
 * Holds playful circular-view variants: a wavy outline with a wave count (1 to 9999, default 5)
 * and a wave height (1 to 99, default 10), animated wave height and phase, and an elliptical view
 * in place of a circular one. The ellipticalOption field initializer runs after super and before
 * the constructor body, so it is added first. The shared changeListener is registered on this
 * options object as a whole, not on each option.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class SequenceViewerEasterEggOptions extends AbstractSequenceViewerOptions{

    public final Options.BooleanOption wavyCircularViewOption;
    public final Options.IntegerOption waveCountOption;
    public final Options.IntegerOption waveHeightOption;
    public final Options.BooleanOption animatedWaveHeightOption;
    public final Options.BooleanOption animatedWavePhaseOption;
    public final Options.BooleanOption ellipticalOption = addBooleanOption("elliptical", "Elliptical Instead Of Circular View", false);

    public SequenceViewerEasterEggOptions(SequenceViewDescriptor info, SequenceViewerManager manager) {
        super(info, manager);
        wavyCircularViewOption =  addBooleanOption("wavyCircularView", "Wavy Circular View", false);

        // Both integer fields are sized for 4 digits, even though wave height can be at most 99.
        waveCountOption = addIntegerOption("waveCount", "Number of waves:", 5, 1, 9999);
        waveHeightOption = addIntegerOption("waveHeight", "Wave Height:", 10, 1, 99);
        waveCountOption.setPreferredWidthForNumberOfDigits(4);
        waveHeightOption.setPreferredWidthForNumberOfDigits(4);
        animatedWaveHeightOption = addBooleanOption("animatedWaveHeight", "Animated Wave Height", false);
        animatedWavePhaseOption = addBooleanOption("animatedWavePhase", "Animated Wave Phase", false);

        addChangeListener(changeListener);
    }

    @Override
    public String getTitle() {
        return "Easter Eggs :)";
    }

    @Override
    public String getKey() {
        return "easterEggs";
    }
}
