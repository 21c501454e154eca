/*
 * Holds the trimming settings for one end of a sequence, the 5' end for Start and the 3' end for
 * End. They are a switch that allows trimming that end, an "At least" switch and a base-pair
 * count. Option names get a "start" or "end" prefix so that two instances can sit under one
 * parent. minimum() gives the forced trim only while "At least" is ticked, and getDescription
 * summarises the setting. The left and right components are laid out as one row, and
 * getRightComponent must run before setEnabled can update the "bp" label.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TrimEndsOptions extends TrimChildOptions{
    private final BooleanOption trim;
    private final BooleanOption atLeast;
    private final IntegerOption bases;
    private final TrimmableEnds trimmableEnds;
    /**
     * Stays null until getRightComponent builds the row, which is why setEnabled checks it.
     */
    private JLabel basesLabel;

    TrimEndsOptions(TrimmableEnds trimmableEnds){
        this.trimmableEnds = trimmableEnds;
        String name = prefix() + "Trim";
        String label = "Trim " + prime() + " End";
        trim = addBooleanOption(name, label, true);
        trim.setDisabledValue(false);
        atLeast = addBooleanOption(prefix() + "TrimAtLeast", "At least", false);
        trim.addDependent(atLeast, true);
        // Accepts 0 to Integer.MAX_VALUE and defaults to 0, so by default no bases are forced off.
        bases = addIntegerOption(prefix() + "TrimMinimum", "bp", 0, 0, Integer.MAX_VALUE);
        atLeast.addDependent(bases, true);
        atLeast.setDisabledValue(false);
        bases.setDisabledValue(0);
        trim.addDependent(bases, true);
    }

    private String prefix() {
        return trimmableEnds == TrimmableEnds.Start ? "start" : "end";
    }

    String prime() {
        return (trimmableEnds == TrimmableEnds.Start ? "5" : "3") + "'";
    }

    boolean mayTrim(){
        return (Boolean)trim.getValue();
    }

    void setMayTrim(boolean mayTrim){
        trim.setValue(mayTrim);
    }
    /**
     * If "At least" is ticked with 20 bp this returns 20; if it is unticked it returns 0 even
     * though the field still holds 20. The trim switch is not consulted here.
     */
    int minimum(){
        return (Boolean)atLeast.getValue() ? (Integer)bases.getValue() : 0;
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
        basesLabel = new JLabel(bases.getLabel());
        panel.add(basesLabel, constraints);
        return panel;
    }

    @Override
    String getDescription() {
        if(mayTrim()){
            if(minimum() == 0){
                // Trimming is allowed but no minimum is forced, so there is nothing worth
                // describing.
                return null;
            }
            return "Min " + prime() + " trim: " + minimum();
        }else{
            return "Do not trim " + prime();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(basesLabel != null) {
            // The plain label is not an option, so it copies the enabled state of the bases field
            // by hand.
            basesLabel.setEnabled(bases.isEnabled());
        }
    }
}
