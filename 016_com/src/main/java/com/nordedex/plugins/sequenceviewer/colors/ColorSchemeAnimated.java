/*
 * Paints each residue background with a color that pulses between a base color and white over
 * time. The constructor takes the background of every letter in chars from another scheme and
 * turns it into a 256-step ramp, cached per base color in a static map shared by all instances.
 * Each lookup picks a step from the system clock, shifted by sequence and residue number when the
 * options ask, so neighbouring cells are out of phase. A change listener copies the boolean
 * options into fields that every lookup reads.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.rendering.PaintUtils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public final class ColorSchemeAnimated extends ColorScheme {

    private Color[][] colors;
    private Color[] blacks;

    public ColorSchemeAnimated(ColorScheme oldScheme) {
        super("backgroundAnimated", "Animated :-)");
        // Indexed directly by char value, so only the letters in chars get a ramp; any other
        // residue below 128, such as a lowercase letter, maps to null and is drawn without a
        // background.
        colors = new Color[128][];
        for (char c : chars) {
            Color color = oldScheme.lookupBackgroundColor(c);
            colors[c] = createColors(color);
        }
        // Black falls under the too-dark rule in createColors, so this ramp is really the mid-gray
        // ramp used for zoomed-out ranges.
        blacks = createColors(Color.BLACK);

        options = new Options(this.getClass());
        final Options.BooleanOption movingSequencesOption = options.addBooleanOption("movingSequences", "Moving Sequences", true);
        final Options.BooleanOption movingResiduesOption = options.addBooleanOption("movingResidues", "Moving Residues", false);
        final Options.BooleanOption differentFrequencyOption = options.addBooleanOption("differentFrequencyBases", "Different Frequency Bases", false);

        // differentFrequencyResidues is only set by the listener below; until an option changes it
        // keeps the field default of false, which matches the option's default.
        moveAcrossSequences = movingSequencesOption.getValue();
        moveAcrossResidues = movingResiduesOption.getValue();
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                moveAcrossSequences = movingSequencesOption.getValue();
                moveAcrossResidues = movingResiduesOption.getValue();
                differentFrequencyResidues = differentFrequencyOption.getValue();
            }
        });
    }

    /**
     * Synchronized because colorCache is a static HashMap shared by every instance.
     */
    private static synchronized Color[] createColors(Color c) {
        // Null, white, dark colors (red+green+blue under 100) and grays at or below 180 are all
        // replaced by mid gray 180,180,180; for example black sums to 0 and becomes that gray.
        if(c == null || c.equals(Color.WHITE) || c.getRed() + c.getGreen() + c.getBlue() < 100 || (c.getRed() == c.getGreen() && c.getGreen() == c.getBlue() && c.getBlue() <= 180)) {
            c = new Color(180, 180, 180);
        }
        Color[] alreadyCalculated = colorCache.get(c);
        if(alreadyCalculated != null) {
            return alreadyCalculated;
        }
        // Entry i is the base color blended with white by PaintUtils.blendWithAlpha at alpha i,
        // for i from 0 to 255.
        alreadyCalculated = new Color[256];
        for (int i = 0; i < alreadyCalculated.length; i++) {
            alreadyCalculated[i] = PaintUtils.blendWithAlpha(c, Color.WHITE, i);
        }
        colorCache.put(c, alreadyCalculated);
        return alreadyCalculated;
    }

    private static Map<Color, Color[]> colorCache = new HashMap<Color, Color[]>();

    @Override
    public Color lookupForegroundColor(char residue) {
        return Color.BLACK;
    }


    char[] chars = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','*','?'};
    @Override
    public Color lookupBackgroundColor(char residue) {
        return lookupBackgroundColor(residue, 0, 0);
    }
    private Color lookupBackgroundColor(char residue, int sequenceNumber, int residueNumber) {
        // Gaps shown as '-' or '.' get no background.
        if(residue == '-' || residue == '.') {
            return null;
        }
        Color[] colorsForResidue = colors[residue];
        Color georgeMichaelJackson = getColor(sequenceNumber, residueNumber, colorsForResidue, residue);
        return georgeMichaelJackson;
    }

    private Color getColor(int sequenceNumber, int residueNumber, Color[] colorsForResidue, char residue) {
        if(colorsForResidue != null) {
            int position;
            if(differentFrequencyResidues) {
                int sum = 10;
                if(residue == 'A') {
                    sum = 10;
                }
                if(residue == 'C') {
                    sum = 11;
                }
                if(residue == 'G') {
                    sum = 12;
                }
                if(residue == 'T' || residue == 'U') {
                    sum = 13;
                }
                // Multiplying the clock by a per-base factor makes A, C, G and T/U cycle at
                // different speeds, still giving 0 to 511. Example: at 1000 ms with A (factor 10),
                // 10000 % 10240 = 10000 and dividing by 20 gives 500.
                position = (int)((System.currentTimeMillis()*sum % (256*40))/20);
            } else {
                // One full cycle every 1024 ms, giving a position from 0 to 511.
                position = (int)((System.currentTimeMillis() % (256*4))/2);
            }
            if(moveAcrossResidues) {
                // Subtracting the offset modulo 512 delays each later residue by 5 steps, so a
                // wave travels along the row; adding 512 first keeps the sum non-negative.
                int additionalValue = (residueNumber*5)%512;
                position = (position + (512 - additionalValue)) % 512;
            }
            if(moveAcrossSequences) {
                // Same shift across rows, 10 steps per sequence.
                int additionalValue = (sequenceNumber*10)%512;
                position = (position + (512 - additionalValue)) % 512;
            }
            // Folds 0..511 into a triangle 0..255..0 so the color fades toward white and back with
            // no jump: 256 maps to 255, 300 to 211 and 511 to 0.
            if(position >= 256) {
              position = 256+(256-position)-1;
            }
            return colorsForResidue[position];
        }
        return null;
    }

    @Override
    public Color lookupZoomedOutColor(char residue) {
        return lookupBackgroundColor(residue);
    }

    @Override
    public boolean isAnimatedScheme() {
        return true;
    }

    @Override
    public boolean isIndexColorScheme() {
        return true;
    }

    @Override
    public Color lookupForegroundColor(int sequenceNumber, int residueNumber, char residue, boolean isNucleotide) {
        return lookupForegroundColor(residue);
    }

    @Override
    public Color lookupBackgroundColor(int sequenceNumber, int residueNumber, char residue, boolean isNucleotide) {
        return lookupBackgroundColor(residue,sequenceNumber,residueNumber);
    }

    @Override
    public Color lookupZoomedOutColor(int sequenceNumber, int residueNumber, char residue, boolean isNucleotide) {
        return lookupBackgroundColor(residue,sequenceNumber,residueNumber);
    }

    @Override
    public Color lookupZoomedOutColor(int sequenceNumber, int startLocation, int endLocation, CharSequence originalSequence, boolean isNucleotide) {
        // Ranges use their midpoint column so their phase matches the per-residue lookup; 'A'
        // selects the default speed factor of 10.
        return getColor(sequenceNumber, (startLocation + endLocation)/2, blacks, 'A');
    }

    private Options options;

    @Override
    public Options getOptions() {
        return options;
    }


    private boolean moveAcrossSequences;
    private boolean moveAcrossResidues;
    private boolean differentFrequencyResidues;
}
