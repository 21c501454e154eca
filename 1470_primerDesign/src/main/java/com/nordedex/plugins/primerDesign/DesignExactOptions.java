/*
 * Lets the user fix the 5' anchor positions of the forward and reverse primers next to the
 * oligo-type choices. Each anchor field is enabled only while the matching pick option is on.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

/**
 * Provides the facility for specifying the ends of primers explicitly
 */
public class DesignExactOptions extends OptionsWithCitation {
    private final DesignOptions.OligosToPickOptions oligosToPick;
    private final Options.IntegerOption forwardEndOption;
    private final Options.IntegerOption reverseEndOption;
    private static final String FORWARD_END_KEY = "forwardFivePrimeEndOption";
    private static final String REVERSE_END_KEY = "reverseFivePrimeEndOption";

    public DesignExactOptions(int templateSequenceLength, AnnotatedPluginDocument alignmentIfDesigningOnOne) throws DocumentOperationException {
        this.oligosToPick = new DesignOptions.OligosToPickOptions();
        addChildOptions("differentOligoTypesChoicesOptions", "", "", oligosToPick);

        // Both anchors default to 1 and accept any value from 1 up to Integer.MAX_VALUE.
        this.forwardEndOption = addIntegerOption(FORWARD_END_KEY, "Forward primer 5' anchor: ", 1, 1, Integer.MAX_VALUE);
        this.reverseEndOption = addIntegerOption(REVERSE_END_KEY, "Reverse primer 5' anchor: ", 1, 1, Integer.MAX_VALUE);

        SimpleListener forwardChangeListener;
        // The listener keeps the forward anchor enabled only while forward primers are picked.
        oligosToPick.pickForwardOption.addChangeListener(forwardChangeListener = new SimpleListener() {
            public void objectChanged() {
                forwardEndOption.setEnabled(oligosToPick.pickForwardOption.getValue());
            }
        });
        // Calling the listener once right away sets the starting enabled state before any change
        // event fires. The reverse listener below does the same.
        forwardChangeListener.objectChanged();

        SimpleListener reverseChangeListener;
        oligosToPick.pickReverseOption.addChangeListener(reverseChangeListener = new SimpleListener() {
            public void objectChanged() {
                reverseEndOption.setEnabled(oligosToPick.pickReverseOption.getValue());
            }
        });
        reverseChangeListener.objectChanged();
    }
}
