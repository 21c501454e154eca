/*
 * Holds the two user-editable direction colours plus a blended variant of each. Two ColorOptions
 * are registered, and a change listener recomputes all four cached colours whenever any option
 * changes, so the getters only read fields.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.ColorOption;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;

import org.virion.jam.util.SimpleListener;

public class ColorSchemeDirectionOptions extends Options {

    private ColorOption forwardOption;
    private ColorOption reverseOption;
    private Color forwardColor, lightForwardColor, reverseColor,lightReverseColor;
    
    public ColorSchemeDirectionOptions() {
        super(ColorSchemeDirectionOptions.class);
        Color normalForwardColor = new Color(204);
        Color normalReverseColor = new Color(0xca5a00);

        forwardOption = addCustomOption(new ColorOption("forwardColor", "Forward: ", normalForwardColor));
        reverseOption = addCustomOption(new ColorOption("reverseColor", "Reverse: ", normalReverseColor));

        //recompute the colors, keeping them off pure white, whenever an option changes
        SimpleListener preventWhiteListener = new SimpleListener() {
            public void objectChanged() {
                updateColors();
            }
        };
        addChangeListener(preventWhiteListener);
        // Runs once here so the cached fields are filled before the first change event.
        updateColors();
    }

    private static Color avoidWhite(Color c) {
        // Only exact white is replaced: (255,255,255) becomes (254,254,254), while (255,255,254)
        // is kept.
        if(c.equals(Color.WHITE)) {
            return new Color(254, 254, 254);
        }
        return c;
    }
    private void updateColors() {
        forwardColor = avoidWhite((Color)forwardOption.getValue());
        reverseColor = avoidWhite((Color)reverseOption.getValue());
        lightForwardColor = avoidWhite(blendWithWhite(forwardColor));
        // The check is repeated on the blended results, so the rough variants get the same
        // guarantee as the plain ones.
        lightReverseColor = avoidWhite(blendWithWhite(reverseColor));
    }

    private static Color blendWithWhite(Color c) {
        return ColorBlender.blend(Color.WHITE, c, 90);
    }

    public Color getForwardColor(boolean rough) {
        // rough selects the blended variant.
        return rough ? lightForwardColor : forwardColor;
    }

    public Color getReverseColor(boolean rough) {
        return rough ? lightReverseColor : reverseColor;
    }
}
