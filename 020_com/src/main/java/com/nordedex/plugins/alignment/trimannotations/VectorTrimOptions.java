/*
 * Holds the vector-screening settings: an on/off switch, the vector database to screen against and
 * the minimum BLAST score for a hit. TrimOptions places these components in its own panel, so this
 * group builds none, and it reads isScreeningEnabled, vectorDatabase and minScore when trimming.
 * The database and score fields are dependents of the switch, while the score label follows the
 * switch through a change listener.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.vectorscreening.MatchClassification;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabaseOptionValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

class VectorTrimOptions extends TrimChildOptions {

    /**
     * Set in the field declaration, so the switch exists before the constructor body registers
     * dependents on it.
     */
    private final BooleanOption screeningOption = createScreeningOption();
    private final ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> databaseOption;
    private final IntegerOption minHitOption;
    private final JLabel minHitLabel;

    VectorTrimOptions() {
        screeningOption.setDisabledValue(false);
        databaseOption = createDatabaseOption();
        screeningOption.addDependent(databaseOption, true);
        minHitOption = createMinHitOption();
        // Must come after createMinHitOption, because the label copies minHitOption's text.
        minHitLabel = createMinHitLabel();
        screeningOption.addDependent(minHitOption, true);
    }

    private BooleanOption createScreeningOption() {
        BooleanOption trimVectors = addBooleanOption("vectorScreening","Trim vectors:", false);
        trimVectors.setDescription("Finds regions which are likely to be vector contamination using an implementation similar to NCBI's VecScreen.");
        return trimVectors;
    }

    private IntegerOption createMinHitOption() {
        // The default is the Weak match classification's default minimum terminal score.
        IntegerOption option = addIntegerOption("minHit", "Minimum BLAST alignment score:", MatchClassification.Weak.getDefaultMinTerminalScore());
        option.setDescription("Minimum BLAST alignment score against a vector in the database required to trim a region.");
        return option;
    }

    private ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> createDatabaseOption() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> values = databaseValues();
        final ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> option =
                addComboBoxOption("database", "Optimize for:", values, values.get(0));
        option.setDescription("Choose the database of vectors to screen against.");
        return option;
    }

    private List<VectorDatabaseOptionValue.ComboBoxOptionValue> databaseValues() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> values  = new ArrayList<VectorDatabaseOptionValue.ComboBoxOptionValue>();
        // One combo value per entry of VectorDatabaseOptionValue.a, in the same order.
        for (VectorDatabaseOptionValue v : VectorDatabaseOptionValue.a) {
            values.add(v.a());
        }
        return values;
    }

    @SuppressWarnings({"unchecked"})
    private JLabel createMinHitLabel() {
        final JLabel label = new JLabel(minHitOption.getLabel(), SwingConstants.RIGHT);
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                label.setEnabled(screeningOption.getValue());
            }
        };
        screeningOption.addChangeListener(listener);
        // Called once at creation so the label starts in step with the switch.
        listener.objectChanged();
        return label;
    }

    @Override
    public void setEnabled(boolean b) {
        // The label is a plain JLabel outside the dependency system, so it is set by hand: enabled
        // only while both the group is enabled and screening is checked.
        minHitLabel.setEnabled(screeningOption.getValue() && b);
        super.setEnabled(b);
    }

    JComponent screeningComponent() { return screeningOption.getComponent(); }
    JComponent databaseComponent() { return databaseOption.getComponent(); }
    JComponent minHitComponent() { return minHitOption.getComponent(); }
    JComponent minHitLabelComponent() { return minHitLabel; }

    @Override
    protected JPanel createPanel() {
        // TrimOptions.createPanel places screeningComponent, databaseComponent,
        // minHitLabelComponent and minHitComponent itself.
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean isScreeningEnabled() { return screeningOption.getValue(); }

    @SuppressWarnings({"ConstantConditions"})
    VectorDatabase vectorDatabase() { return databaseOption.getValue().a(); }

    int minScore() { return minHitOption.getValue(); }

    @Override
    String describe() {
        // Null when screening is off, so nothing is listed; otherwise it gives text such as Vector
        // trimmed (min score: 25).
        return isScreeningEnabled() ? "Vector trimmed (min score: " + minScore() + ")" : null;
    }
}
