/*
 * Builds a single row: a degeneracy checkbox with a maximum count field that is enabled only while
 * the box is ticked.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

public class DegeneracyOptions extends Options {
    private final BooleanOption allowDegeneracy;
    private final IntegerOption maxDegeneracy;

    public DegeneracyOptions() {
        beginAlignHorizontally("", false);
        allowDegeneracy = addBooleanOption("allowDegeneracyOption", "Allow Degeneracy: ", false);
        // The maximum ranges from 1 upward, and its disabled value is also 1.
        maxDegeneracy = addIntegerOption("maxDegeneracyOption", "", 1, 1, Integer.MAX_VALUE);
        maxDegeneracy.setDisabledValue(1);
        maxDegeneracy.setPreferredWidth(50);
        SimpleListener enableListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                maxDegeneracy.setEnabled(allowDegeneracy.getValue());
            }
        };
        allowDegeneracy.addChangeListener(enableListener);
        // Run once after registration so the field's enabled state matches the initial unticked
        // box.
        enableListener.objectChanged();
        endAlignHorizontally();
    }

    /**
     * Returns the field value whether or not degeneracy is allowed.
     */
    public int getMaxDegeneracy() {
        return maxDegeneracy.getValue();
    }

    /**
     * Null turns degeneracy off and leaves the count untouched. Any other value ticks the box and
     * sets the count.
     */
    public void setMaxDegeneracy(Integer value) {
        if(value == null) {
            allowDegeneracy.setValue(false);
        } else {
            allowDegeneracy.setValue(true);
            maxDegeneracy.setValue(value);
        }
    }
}
