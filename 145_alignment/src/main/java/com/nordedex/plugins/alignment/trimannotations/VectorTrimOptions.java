/*
 * Groups the vector-screening settings: an on/off switch, a repeatable list of BLAST database
 * choices and a minimum alignment score, plus a separate label for that score. Its components are
 * handed to the parent one by one, so it never builds a panel of its own. Listeners keep the
 * database list and the score label enabled only while screening is on. getVectorDatabases turns
 * the chosen entries into VectorDatabase objects for the trim run.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.vectorscreening.MatchClassification;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabaseOptionValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

class VectorTrimOptions extends TrimChildOptions {

    private final Options.BooleanOption screeningOption;
    private final Options.MultipleOptions databaseOption;
    private final Options.IntegerOption minHitOption;
    private final JLabel minHitLabel;

    /**
     * Each listener is called once by hand after it is registered, so the enabled state matches
     * the initial switch value before any change happens. minHitLabel is created after
     * minHitOption because it copies that option's label text.
     */
    VectorTrimOptions() {
        screeningOption = createScreeningOption();
        screeningOption.setDisabledValue(false);
        databaseOption = createDatabaseOption();
        SimpleListener screeningListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                databaseOption.setEnabled((Boolean) screeningOption.getValue());
            }
        };
        screeningOption.addChangeListener(screeningListener);
        minHitOption = createMinHitOption();
        minHitLabel = createMinHitLabel();
        // addDependent covers the score field, while the database list and the label get their own
        // listeners.
        screeningOption.addDependent(minHitOption, true);
        screeningListener.objectChanged();
    }

    private Options.BooleanOption createScreeningOption() {
        Options.BooleanOption option = addBooleanOption("vectorScreening", "Trim vectors:", false);
        option.setDescription("Finds regions which are likely to be vector contamination using an implementation similar to NCBI's VecScreen.");
        return option;
    }

    private Options.IntegerOption createMinHitOption() {
        Options.IntegerOption option = addIntegerOption(
                "minHit", "Minimum BLAST alignment score:", MatchClassification.Weak.getDefaultMinTerminalScore()
        );
        option.setDescription("Minimum BLAST alignment score against a vector in the database required to trim a region.");
        return option;
    }

    private Options.MultipleOptions createDatabaseOption() {
        return addMultipleOptions(
                "vectorDatabaseOption", new DatabaseOptions(getClass()), false
        );
    }

    private JLabel createMinHitLabel() {
        final JLabel label = new JLabel(minHitOption.getLabel(), JLabel.RIGHT);
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                label.setEnabled((Boolean) screeningOption.getValue());
            }
        };
        screeningOption.addChangeListener(listener);
        listener.objectChanged();
        return label;
    }

    /**
     * The label is a plain JLabel created here rather than an added option, so it follows the
     * group's enabled state by hand. It stays disabled while screening is off, even when the group
     * is enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        minHitLabel.setEnabled((Boolean)screeningOption.getValue() && enabled);
        super.setEnabled(enabled);
    }

    public void setScreeningValue(boolean value) {
        screeningOption.setValue(value);
    }

    JComponent getScreeningComponent() {
        return screeningOption.getComponent();
    }

    JComponent getDatabaseComponent() {
        return databaseOption.getComponent();
    }

    JComponent getMinHitComponent() {
        return minHitOption.getComponent();
    }

    JComponent getMinHitLabelComponent() {
        return minHitLabel;
    }

    /**
     * Always throws; TrimOptions.createPanel lays out this group's components itself.
     */
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean isScreeningEnabled() {
        return (Boolean)screeningOption.getValue();
    }

    /**
     * Matches each selected entry by name against the databases listed at call time and takes the
     * first one with that name, so choosing the same database twice adds it twice. A name that is
     * no longer listed aborts the whole lookup with DocumentOperationException rather than being
     * skipped.
     */
    List<VectorDatabase> getVectorDatabases() throws DocumentOperationException {
        List<VectorDatabase> result = new ArrayList<VectorDatabase>();
        for(Options options : databaseOption.getValues()) {
            DatabaseOptions databaseOption = (DatabaseOptions)options;
            VectorDatabaseOptionValue value = databaseOption.comboOption.getValue();
            boolean databaseFound = false;

            for(VectorDatabase database : VectorDatabaseOptionValue.listDatabases()) {
                if(database.getName().equals(value.getName())) {
                    result.add(database);
                    databaseFound = true;
                    break;
                }
            }

            if(!databaseFound) {
                throw new DocumentOperationException("Could not find database " + value.getLabel() +
                        ". It is possible another service modified your list of Local BLAST databases during this operation. Please try rerunning it.");
            }
        }

        return result;
    }

    int getMinHit() {
        return minHitOption.getValue();
    }

    @Override
    String getSummary() {
        // Returns null while screening is off, and for example "Vector trimmed (min score: 25)"
        // otherwise.
        return isScreeningEnabled() ? "Vector trimmed (min score: " + getMinHit() + ")" : null;
    }

    /**
     * One row of the repeatable database list, holding a combo box of available databases.
     */
    private static class DatabaseOptions extends Options {
        private ComboBoxOption<VectorDatabaseOptionValue> comboOption;

        /**
         * Restores a saved row and finds its combo box again by the option name used in the other
         * constructor.
         */
        public DatabaseOptions(Element rootElement) throws XMLSerializationException {
            super(rootElement);
            comboOption = (ComboBoxOption<VectorDatabaseOptionValue>) getOption("vectorDatabaseOption");
        }

        /**
         * Defaults to the first listed database, so get(0) throws IndexOutOfBoundsException when
         * no databases are listed.
         */
        public DatabaseOptions(Class<? extends VectorTrimOptions> cls) {
            super(cls);
            List<VectorDatabaseOptionValue> options = VectorDatabaseOptionValue.listOptionValues();
            comboOption = addComboBoxOption("vectorDatabaseOption", "", options, options.get(0));
        }
    }
}
