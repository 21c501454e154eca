/*
 * Options for placing primers exactly. They combine the oligo-type choices with 5' anchor
 * positions for the forward and reverse primers. Each anchor is enabled only while its oligo type
 * is chosen.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import org.virion.jam.util.SimpleListener;

public class DesignExactOptions extends OptionsWithCitation {
    private final DesignOptions.OligosToPickOptions oligoTypeOptions = new DesignOptions.OligosToPickOptions();

    private static final String forwardEndKey = "forwardFivePrimeEndOption";
    private static final String reverseEndKey = "reverseFivePrimeEndOption";
    private final IntegerOption forwardAnchorOption;
    private final IntegerOption reverseAnchorOption;

    public DesignExactOptions(int templateSequenceLength, AnnotatedPluginDocument alignmentIfDesigningOnOne)
            throws DocumentOperationException {
        addChildOptions("differentOligoTypesChoicesOptions", "", "", oligoTypeOptions);

        // Both anchors default to 1 and accept values from 1 to Integer.MAX_VALUE.
        forwardAnchorOption = addIntegerOption(forwardEndKey, "Forward primer 5' anchor: ", 1, 1, Integer.MAX_VALUE);
        reverseAnchorOption = addIntegerOption(reverseEndKey, "Reverse primer 5' anchor: ", 1, 1, Integer.MAX_VALUE);

        SimpleListener simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Reads the forward choice as a Boolean, so the anchor follows that checkbox each
                // time it changes.
                forwardAnchorOption.setEnabled((Boolean) oligoTypeOptions.forwardOption.getValue());
            }
        };
        oligoTypeOptions.forwardOption.addChangeListener(simpleListener);
        // Runs once at construction so the initial enabled state matches the current choice before
        // any change event.
        simpleListener.objectChanged();

        // The variable is reused; the forward listener stays registered on forwardOption.
        simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                reverseAnchorOption.setEnabled((Boolean) oligoTypeOptions.reverseOption.getValue());
            }
        };
        oligoTypeOptions.reverseOption.addChangeListener(simpleListener);
        simpleListener.objectChanged();
    }
}
