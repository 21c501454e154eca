/*
 * Holds optional shape settings for the circular view: a wavy outline with a wave count, a wave
 * height and animation of height and phase, plus an elliptical shape. All of them default to off,
 * or to small numbers.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class SequenceViewerEasterEggOptions extends AbstractSequenceViewerOptions {

    public final BooleanOption wavyCircularViewOption;
    public final IntegerOption waveCountOption;
    public final IntegerOption waveHeightOption;
    public final BooleanOption animatedWaveHeightOption;
    public final BooleanOption animatedWavePhaseOption;

    public SequenceViewerEasterEggOptions(SequenceDocumentInfo info, SequenceViewerManager d) {
        super(info, d);

        wavyCircularViewOption = addBooleanOption("wavyCircularView", "Wavy Circular View", false);
        // The wave count ranges from 1 to 9999 and defaults to 5. The wave height ranges from 1 to
        // 99 and defaults to 10. Both fields are sized for 4 digits.
        waveCountOption = addIntegerOption("waveCount", "Number of waves:", 5, 1, 9999);
        waveHeightOption = addIntegerOption("waveHeight", "Wave Height:", 10, 1, 99);
        waveCountOption.setPreferredWidthForNumberOfDigits(4);
        waveHeightOption.setPreferredWidthForNumberOfDigits(4);
        animatedWaveHeightOption = addBooleanOption("animatedWaveHeight", "Animated Wave Height", false);
        animatedWavePhaseOption = addBooleanOption("animatedWavePhase", "Animated Wave Phase", false);
        // The inherited changeListener is registered on this option set as a whole rather than on
        // each option one by one.
        addChangeListener(changeListener);

    }

    @Override
    public String getTooltip() {
        return "Easter Eggs :)";
    }

    @Override
    public String getIconName() {
        return "easterEggs";
    }

    // Initialized with the field, so this option is added before those created in the constructor.
    public final BooleanOption ellipticalOption = addBooleanOption("elliptical", "Elliptical Instead Of Circular View", false);
}
