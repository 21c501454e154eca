/*
 * Groups the vector screening settings: an on/off switch, the vector database choice and a minimum
 * BLAST alignment score. TrimOptions places the components of these settings in its own panel
 * rather than through createPanel. The database and score options are registered as dependents of
 * the switch. A separate label for the score is kept enabled only while screening is on and the
 * group itself is enabled. isScreening, getDatabase and getMinScore feed TrimOptions, and a()
 * supplies the summary text.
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

import org.virion.jam.util.SimpleListener;

class VectorTrimOptions extends TrimChildOptions {
    private final BooleanOption screeningOption;
    private final ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> databaseOption;
    private final IntegerOption minHitOption;
    private final JLabel minHitLabel;

    /**
     * createMinHitLabel must run after screeningOption and minHitOption exist, since it reads the
     * label of one and listens to the other.
     */
    VectorTrimOptions() {
        screeningOption = createScreeningOption();
        screeningOption.setDisabledValue(false);
        databaseOption = createDatabaseOption();
        screeningOption.addDependent(databaseOption, true);
        minHitOption = createMinHitOption();
        minHitLabel = createMinHitLabel();
        screeningOption.addDependent((Options.Option) minHitOption, true);
    }

    private BooleanOption createScreeningOption() {
        BooleanOption screeningOption = addBooleanOption("vectorScreening", "Trim vectors:", false);
        screeningOption.setDescription("Finds regions which are likely to be vector contamination using an implementation similar to NCBI's VecScreen.");
        return screeningOption;
    }

    private Options.IntegerOption createMinHitOption() {
        Options.IntegerOption minHitOption = addIntegerOption("minHit", "Minimum BLAST alignment score:", MatchClassification.Weak.getDefaultMinTerminalScore());
        minHitOption.setDescription("Minimum BLAST alignment score against a vector in the database required to trim a region.");
        return minHitOption;
    }

    /**
     * The first value from getDatabaseValues is the default, so that list must not be empty or
     * get(0) throws.
     */
    private ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> createDatabaseOption() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> databaseValues = getDatabaseValues();
        ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> databaseOption = addComboBoxOption("database", "Optimize for:", databaseValues, databaseValues.get(0));
        databaseOption.setDescription("Choose the database of vectors to screen against.");
        return databaseOption;
    }

    /**
     * Builds one combo entry per element of VectorDatabaseOptionValue.a, in that order.
     */
    private List<VectorDatabaseOptionValue.ComboBoxOptionValue> getDatabaseValues() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> databaseValues = new ArrayList<VectorDatabaseOptionValue.ComboBoxOptionValue>();
        for(VectorDatabaseOptionValue vectorDatabaseOptionValues : VectorDatabaseOptionValue.a) {
            databaseValues.add(vectorDatabaseOptionValues.a());
        }
        return databaseValues;
    }

    /**
     * Kept apart from the option's own component so TrimOptions can place it in the label column.
     * The listener mirrors the screening value onto it, and the direct objectChanged call sets its
     * first state.
     */
    private JLabel createMinHitLabel() {
        final JLabel minHitLabel = new JLabel(minHitOption.getLabel(), JLabel.RIGHT);
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                minHitLabel.setEnabled(screeningOption.getValue());
            }
        };
        screeningOption.addChangeListener(listener);
        listener.objectChanged();
        return minHitLabel;
    }

    /**
     * The listener fires only on screening changes, so disabling the group must also turn the
     * label off here; it is enabled only when screening is on and the group is enabled.
     */
    public void setEnabled(boolean enabled) {
        minHitLabel.setEnabled(screeningOption.getValue() && enabled);
        super.setEnabled(enabled);
    }

    JComponent a_8() {
        return screeningOption.getComponent();
    }

    JComponent b() {
        return databaseOption.getComponent();
    }

    JComponent c() {
        return minHitOption.getComponent();
    }

    JComponent d() {
        return minHitLabel;
    }

    /**
     * TrimOptions.createPanel places a_8, b, c and d directly, so this panel is not meant to be
     * built.
     */
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean isScreening() {
        return screeningOption.getValue();
    }

    VectorDatabase getDatabase() {
        return databaseOption.getValue().a();
    }

    int getMinScore() {
        return minHitOption.getValue();
    }

    /**
     * Returns null when screening is off; with a minimum score of 25 the text reads "Vector
     * trimmed (min score: 25)".
     */
    String a() {
        return isScreening() ? "Vector trimmed (min score: " + getMinScore() + ")" : null;
    }
}
