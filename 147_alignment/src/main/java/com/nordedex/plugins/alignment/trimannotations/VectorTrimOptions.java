/*
 * Holds the vector-screening settings of the trim operation: a checkbox that turns screening on, a
 * vector database choice and a minimum BLAST score, with the last two registered as dependents of
 * the checkbox. These options draw no panel of their own; the parent trim options fetch each
 * component through the getters and lay them out. The minimum-score label is a plain JLabel
 * outside the options framework, so a change listener and the setEnabled override keep its enabled
 * state in step with the checkbox. The trimmer reads the chosen values through shouldTrimByVector,
 * getDatabase and getMinHit.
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

class VectorTrimOptions extends TrimChildOptions{
    private final Options.BooleanOption trimByVector;
    private final Options.ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> vectorDatabaseOption;
    private final Options.IntegerOption minHitOption;
    private final JLabel minHitLabel;

    VectorTrimOptions(){
        this.trimByVector = getTrimByVectorOption();
        this.trimByVector.setDisabledValue(false);
        vectorDatabaseOption = getVectorDatabaseOption();
        trimByVector.addDependent(vectorDatabaseOption, true);
        minHitOption = getMinHitOption();
        // The label must be built after minHitOption and trimByVector are assigned, because it
        // copies minHitOption's label text and its listener reads trimByVector.
        this.minHitLabel = createMinHitLabel();
        trimByVector.addDependent(minHitOption, true);
    }

    private BooleanOption getTrimByVectorOption() {
        BooleanOption trimByVector = addBooleanOption("vectorScreening", "Screen for vectors:", false);
        trimByVector.setDescription("Finds regions which are likely to be vector contamination using an implementation similar to NCBI's VecScreen.");
        return trimByVector;
    }

    private IntegerOption getMinHitOption() {
        // The default score is the one the Weak classification uses for terminal hits.
        IntegerOption minHitOption = addIntegerOption("minHit", "Minimum BLAST alignment score:", MatchClassification.Weak.getDefaultMinTerminalScore());
        minHitOption.setDescription("Minimum BLAST alignment score against a vector in the database required to trim a region.");
        return minHitOption;
    }

    private Options.ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> getVectorDatabaseOption() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> values = getDatabaseValues();
        // values.get(0) becomes the default, so at least one VectorDatabaseOptionValue must exist
        // or this throws IndexOutOfBoundsException.
        Options.ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> vectorDatabaseOption = addComboBoxOption("database", "Optimize for:", values, values.get(0));
        vectorDatabaseOption.setDescription("Choose the database of vectors to screen against.");
        return vectorDatabaseOption;
    }

    private List<VectorDatabaseOptionValue.ComboBoxOptionValue> getDatabaseValues() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> values = new ArrayList<VectorDatabaseOptionValue.ComboBoxOptionValue>();
        for (VectorDatabaseOptionValue value : VectorDatabaseOptionValue.values) {
            values.add(value.asComboBoxOptionValue());
        }
        return values;
    }

    private JLabel createMinHitLabel() {
        final JLabel minHitLabel = new JLabel(minHitOption.getLabel(), SwingConstants.RIGHT);
        // The label is not an Options component, so dependency wiring does not reach it; this
        // listener enables it only while the checkbox is ticked.
        SimpleListener trimTypeListener = new SimpleListener() {

            @Override
            public void objectChanged() {
                minHitLabel.setEnabled(trimByVector.getValue());
            }
        };
        trimByVector.addChangeListener(trimTypeListener);
        // Runs once now so the label's starting state matches the checkbox's starting value of
        // false.
        trimTypeListener.objectChanged();
        return minHitLabel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The label is enabled only when the parent enables these options and screening is ticked,
        // so enabled=true with the box unticked still leaves it greyed.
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
        // The parent places the components from getUseComponent, getDatabaseComponent,
        // getMinHitComponent and getMinHitLabel instead, so this panel is never built.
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
        // Null when screening is off, so no vector step is described; otherwise it reads, for
        // example, "Vector screened (min score: 20)".
        return shouldTrimByVector() ? "Vector screened (min score: " + getMinHit() + ")" : null;
    }
}
