/*
 * Options panel for trimming one sequence end, chosen by the TrimmableEnds value, with a trim
 * checkbox, an At least checkbox and a base count. The end sets both the option-name prefix and
 * the 5' or 3' label, so the start and end panels get distinct option names such as startTrim and
 * endTrim.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TrimEndsOptions extends TrimChildOptions {
    private final BooleanOption trim;
    private final BooleanOption atLeast;
    private final IntegerOption bases;
    private final TrimmableEnds trimmableEnds;

    /**
     * Created only by getRightComponent; setEnabled checks it for null until then.
     */
    private JLabel basesLabel;

    TrimEndsOptions(TrimmableEnds trimmableEnds) {
        this.trimmableEnds = trimmableEnds;
        String name = prefix() + "Trim";
        String label = "Trim " + prime() + " End";

        trim = addBooleanOption(name, label, true);

        atLeast = addBooleanOption(prefix() + "TrimAtLeast", "At least", false);
        trim.addDependent(atLeast, true);

        bases = addIntegerOption(prefix() + "TrimMinimum", "bp", 0, 0, Integer.MAX_VALUE);
        atLeast.addDependent(bases, true);
        // The base count is made dependent on both checkboxes, so it follows trim as well as
        // atLeast.
        trim.addDependent(bases, true);
    }


    private String prefix() {
        return trimmableEnds == TrimmableEnds.Start ? "start" : "end";
    }

    String prime() {
        return (trimmableEnds == TrimmableEnds.Start ? "5" : "3") + "'";
    }

    boolean mayTrim() {
        return trim.getValue();
    }

    void setMayTrim(boolean mayTrim) {
        trim.setValue(mayTrim);
    }
    
    /**
     * With At least unticked, the minimum is 0 whatever the base count holds.
     */
    int minimum() {// Only call if mayTrim
        return atLeast.getValue() ? bases.getValue() : 0;
    }

    JComponent getLeftComponent() {
        return trim.getComponent();
    }

    JComponent getRightComponent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(atLeast.getComponent(), constraints);
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(bases.getComponent(), constraints);
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(basesLabel = new JLabel(bases.getLabel()), constraints);
        return panel;
    }
    @Override
    String getDescription() {
        if(mayTrim()) {
            // A null description means trimming with no minimum; a start minimum of 20 gives Min
            // 5' trim: 20.
            return minimum() == 0 ? null : "Min " + prime() + " trim: " + minimum();
        }
        else {
            return "Do not trim " + prime();
        }
    }

    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        if(basesLabel != null){
            // The label follows the enabled state of the base count, not the value passed in.
            basesLabel.setEnabled(bases.isEnabled());
        }
    }
}
