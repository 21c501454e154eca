/*
 * Holds the vector-screening settings of a trim operation: an on/off switch, a choice of vector
 * database and a minimum BLAST score. The database and score options are enabled only while the
 * switch is on. No panel is built here; a parent options panel lays out the components and label
 * returned by the getters. The trimming code reads the chosen values back through the accessors.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.vectorscreening.MatchClassification;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabaseOptionValue;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabaseOptionValue.ComboBoxOptionValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

class VectorTrimOptions extends TrimChildOptions {

    private final BooleanOption trimByVector = getTrimByVectorOption();
    /**
     * Field initializers run in declaration order before the constructor body, so both options
     * already exist when the constructor wires their dependencies.
     */
    private final ComboBoxOption<ComboBoxOptionValue> vectorDatabaseOption = getVectorDatabaseOption();
    private final IntegerOption minHitOption;
    private final JLabel minHitLabel;

    VectorTrimOptions() {
        trimByVector.addDependent(vectorDatabaseOption, true);
        minHitOption = getMinHitOption();
        // Must follow the assignment of minHitOption, because the label copies that option's label
        // text; swapping the two lines would read a null field.
        minHitLabel = createMinHitLabel();
        trimByVector.addDependent(minHitOption, true);
    }

    private BooleanOption getTrimByVectorOption() {
        BooleanOption trimByVector = addBooleanOption("vectorScreening", "Screen for vectors:", false);
        trimByVector.setDescription("Finds regions which are likely to be vector contamination using an implementation similar to NCBI's VecScreen.");
        return trimByVector;
    }

    private IntegerOption getMinHitOption() {
        // Defaults to the weak-match terminal score, though VectorTrimmer applies whatever value
        // is chosen as the strong-match threshold.
        IntegerOption minHitOption = addIntegerOption("minHit", "Minimum BLAST alignment score:", MatchClassification.Weak.getDefaultMinTerminalScore());
        minHitOption.setDescription("Minimum BLAST alignment score against a vector in the database required to trim a region.");
        return minHitOption;
    }

    private ComboBoxOption<ComboBoxOptionValue> getVectorDatabaseOption() {
        List<ComboBoxOptionValue> values = getDatabaseValues();
        // The first database is the default, so at least one VectorDatabaseOptionValue must exist
        // or get(0) throws.
        ComboBoxOption<ComboBoxOptionValue> vectorDatabaseOption = addComboBoxOption("database", "Optimize for:", values, values.get(0));
        vectorDatabaseOption.setDescription("Choose the database of vectors to screen against.");
        return vectorDatabaseOption;
    }

    private List<ComboBoxOptionValue> getDatabaseValues() {
        List<ComboBoxOptionValue> values = new ArrayList<ComboBoxOptionValue>();
        for (VectorDatabaseOptionValue value : VectorDatabaseOptionValue.values) {
            values.add(value.asComboBoxOptionValue());
        }
        return values;
    }

    private JLabel createMinHitLabel() {
        // This is a separate JLabel rather than part of the option, so addDependent does not
        // manage its enabled state; the listener below keeps it in step with the switch.
        final JLabel minHitLabel =  new JLabel(minHitOption.getLabel(), SwingConstants.RIGHT);
        SimpleListener trimTypeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                minHitLabel.setEnabled(trimByVector.getValue());
            }
        };
        trimByVector.addChangeListener(trimTypeListener);
        // Calling the listener once sets the initial state, which is disabled because the switch
        // starts as false.
        trimTypeListener.objectChanged();
        return minHitLabel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The label is enabled only when the whole options set is enabled and the screening switch
        // is on.
        minHitLabel.setEnabled(trimByVector.getValue() && enabled);
        super.setEnabled(enabled);
    }

    JComponent getUseComponent() {
        return trimByVector.getComponent();
    }

    JComponent getDatabaseComponent() {
        return vectorDatabaseOption.getComponent();
    }

    JComponent getMinHitComponent() {
        return minHitOption.getComponent();
    }

    JComponent getMinHitLabel() {
        return minHitLabel;
    }

    @Override
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean shouldTrimByVector() {
        return trimByVector.getValue();
    }

    VectorDatabase getDatabase() {
        return vectorDatabaseOption.getValue().getDatabase();
    }

    int getMinHit() {
        return minHitOption.getValue();
    }

    @Override
    String getDescription() {
        // Returns null when screening is off; otherwise a minimum score of 20 gives "Vector
        // screened (min score: 20)".
        return shouldTrimByVector() ?
                ("Vector screened (min score: " + getMinHit() + ")") : null;
    }
}
