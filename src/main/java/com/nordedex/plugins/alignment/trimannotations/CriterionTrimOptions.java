/*
 * Describes one count-based trim criterion, a checkbox and an integer limit built from a code and
 * a type word. It is meant for a parent options object that places the two components itself,
 * since createPanel throws. The description it produces is null while the criterion is unchecked.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * @noinspection ClassNamingConvention
 */
class CriterionTrimOptions extends TrimChildOptions{
    private final Options.IntegerOption limit;
    private final Options.BooleanOption use;
    private final String descriptionType;

    /**
     * @param code The XML Code used to identify the option sub-elements
     * @param descriptionType Something like "Ambiguities"
     * @param dfault The default level
     */
    CriterionTrimOptions(String code, String descriptionType, int dfault) {
        this.descriptionType = descriptionType;
        String description = "Finds the shortest possible trims where the rest of the sequence "+"" +
                "has no more than this number of "+descriptionType;
        String label = "Maximum "+descriptionType+":";
        // The checkbox uses code as its name and the limit uses code plus "Limit", with one shared
        // label: code "ambiguity", type "Ambiguities" and default 2 give options "ambiguity" and
        // "ambiguityLimit", both labelled "Maximum Ambiguities:". The criterion is unchecked by
        // default.
        use = addBooleanOption(code,label, false);
        use.setDisabledValue(false);
        use.setDescription(description);
        limit = addIntegerOption(code+"Limit",label, dfault, 0, Integer.MAX_VALUE);
        limit.setDescription(description);
        use.addDependent(limit, true);
    }

    JComponent getUseComponent(){
        return use.getComponent();
    }

    JComponent getLimitComponent(){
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
        if(shouldUse()) {
            // For example "Max Ambiguities: 2".
            return "Max "+descriptionType+": "+getLimit();
        }
        return null;
    }
}
