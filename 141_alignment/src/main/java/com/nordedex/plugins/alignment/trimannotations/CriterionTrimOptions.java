/*
 * Provides an on/off switch and a non-negative integer cap for one trim criterion, set up by a
 * preference key and a name for the counted thing. A parent options panel places the two
 * components itself, and getDescription gives a short summary of the setting.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CriterionTrimOptions extends TrimChildOptions {
    private final IntegerOption limit;
    private final BooleanOption use;
    private final String descriptionType;

    CriterionTrimOptions(String code, String descriptionType, int dfault) {
        this.descriptionType = descriptionType;

        String description = "Finds the shortest possible trims where the rest of the sequence has no more than this number of " + descriptionType;
        String label = "Maximum " + descriptionType + ":";
        // The checkbox starts ticked only when PrivateApiUtilities.isMooreaProject() returns true.
        use = addBooleanOption(code, label, PrivateApiUtilities.isMooreaProject());
        use.setDescription(description);

        
        // The limit key is the criterion code with Limit appended, so instances built with
        // different codes keep separate stored values.
        limit = addIntegerOption(code+"Limit", label, dfault, 0, Integer.MAX_VALUE);
        limit.setDescription(description);
        
        use.addDependent(limit, true);
    }

    JComponent getUseComponent() {
        return use.getComponent();
    }

    JComponent getLimitComponent() {
        return limit.getComponent();
    }

    @Override
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean shouldUse() {
        return use.getValue();
    }

    int getLimit() {
        return limit.getValue();
    }

    @Override
    String getDescription() {
        // Returns null when the criterion is off; with descriptionType "X" and limit 3 it returns
        // "Max X: 3".
        return shouldUse() ? "Max " + descriptionType + ": " + getLimit() : null;
    }
}
