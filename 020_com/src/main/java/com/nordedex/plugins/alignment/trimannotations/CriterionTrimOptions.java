/*
 * One trim criterion made of an on/off flag and a non-negative limit, built from a name and a unit
 * label. Parents place its two components themselves and read isCriterionEnabled, getLimit and
 * getSummary.
 */
package com.nordedex.plugins.alignment.trimannotations;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CriterionTrimOptions extends TrimChildOptions {
    private final IntegerOption limitOption;
    private final BooleanOption enabledOption;
    private final String unit;

    CriterionTrimOptions(String name, String label, final int defaultValue) {
        unit = label;
        String description = "Finds the shortest possible trims where the rest of the sequence has no more than this number of " + label;
        // The flag and the limit share this prefix; for example, the label "ambiguities" gives
        // "Maximum ambiguities:".
        String prefix = "Maximum " + label + ":";
        enabledOption = addBooleanOption(name, prefix, false);
        enabledOption.setDisabledValue(false);
        enabledOption.setDescription(description);

        // The limit key is the name plus "Limit", so "ambiguity" gives "ambiguityLimit"; each
        // criterion needs a distinct name to avoid clashing keys.
        limitOption = addIntegerOption(name + "Limit", prefix, defaultValue, 0, Integer.MAX_VALUE);
        limitOption.setDescription(description);

        enabledOption.addDependent(limitOption, true);
    }

    JComponent getEnabledComponent() {
        return enabledOption.getComponent();
    }

    JComponent getValueComponent() {
        return limitOption.getComponent();
    }

    protected JPanel createPanel() {
        // Always throws; the parent adds these components itself through getEnabledComponent and
        // getValueComponent.
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean isCriterionEnabled() {
        return enabledOption.getValue();
    }

    int getLimit() {
        return limitOption.getValue();
    }
    
    @Override
    String getSummary() {
        // Returns null when the criterion is off; when it is on with label "ambiguities" and limit
        // 3, this gives "Max ambiguities: 3".
        if(isCriterionEnabled()) {
            return "Max " + unit + ": " + getLimit();
        }
        return null;
    }
}
