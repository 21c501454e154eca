/*
 * Builds an options panel with a degeneracy checkbox and a maximum-degeneracy integer field laid
 * out on one row, where a change listener enables the field only while the checkbox is ticked.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

public class DegeneracyOptions extends Options{
    private final BooleanOption allowDegeneracy;
    private final IntegerOption maxDegeneracy;

    public DegeneracyOptions() {
        beginAlignHorizontally("",false);
        allowDegeneracy = addBooleanOption("allowDegeneracyOption", "Allow Degeneracy: ", false);
        // Defaults to 1 and accepts any value from 1 up to Integer.MAX_VALUE.
        maxDegeneracy = addIntegerOption("maxDegeneracyOption", "", 1, 1, Integer.MAX_VALUE);
        maxDegeneracy.setDisabledValue(1);
        maxDegeneracy.setPreferredWidth(50);
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                maxDegeneracy.setEnabled(allowDegeneracy.getValue());
            }
        };
        allowDegeneracy.addChangeListener(listener);
        // Called once directly so the field starts disabled, matching the checkbox's false
        // default.
        listener.objectChanged();
        endAlignHorizontally();

    }

    /**
     * Gets the max degeneracy constraint
     * @return the maximum degeneracy
     */
    public int getMaxDegeneracy() {
        // Reads the field alone, without consulting the checkbox.
        return maxDegeneracy.getValue();
    }

    /**
     * Sets the degeneracy constraint.
     * @param degeneracy the maximum degeneracy permitted. A null value disallows degeneracy.
     */
    public void setDegeneracy(Integer degeneracy) {
        // Null only unticks the checkbox and leaves the stored maximum unchanged.
        if(degeneracy == null) {
            allowDegeneracy.setValue(false);
        } else {
            // Ticking first lets the listener enable the field before its value is written.
            allowDegeneracy.setValue(true);
            maxDegeneracy.setValue(degeneracy);
        }
    }

}
