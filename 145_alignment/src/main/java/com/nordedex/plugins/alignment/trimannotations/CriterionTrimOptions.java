/*
 * Holds one optional trim criterion made of a checkbox and a non-negative integer limit, both
 * built from a caller-supplied code and description type. The parent options lay out the two
 * components themselves through the getters, so this object never builds its own panel. The
 * summary reports the limit only while the checkbox is ticked.
 */
package com.nordedex.plugins.alignment.trimannotations;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CriterionTrimOptions extends TrimChildOptions {
    private final IntegerOption limitOption;
    private final BooleanOption enableOption;
    private final String descriptionType;

    /**
     * The checkbox is stored under code and the limit under code plus "Limit", so each instance
     * needs a distinct code. Both share one label and tooltip, and the limit starts at dfault.
     */
    CriterionTrimOptions(String code, String descriptionType, int dfault) {
        this.descriptionType = descriptionType;
        String description =
                "Finds the shortest possible trims where the rest of the sequence has no more than this number of " + descriptionType;
        String shortDescription = "Maximum " + descriptionType + ":";
        enableOption = addBooleanOption(code, shortDescription, false);
        enableOption.setDisabledValue(false);
        enableOption.setDescription(description);
        limitOption = addIntegerOption(code + "Limit", shortDescription, dfault, 0, Integer.MAX_VALUE);
        limitOption.setDescription(description);
        enableOption.addDependent(limitOption, true);
    }

    JComponent getEnableComponent() {
        return enableOption.getComponent();
    }

    JComponent getLimitComponent() {
        return limitOption.getComponent();
    }

    @Override
    protected JPanel createPanel() {
        // Any call fails at once, so these options can only be shown through the component
        // getters.
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean isEnableChecked() {
        return enableOption.getValue();
    }

    int getLimit() {
        return limitOption.getValue();
    }

    @Override
    String getSummary() {
        // Returns null when unticked, so nothing is reported for this criterion. With description
        // type X and limit 2 it gives "Max X: 2".
        if(isEnableChecked()) {
            return "Max " + descriptionType + ": " + getLimit();
        }
        else {
            return null;
        }
    }
}
