/*
 * Wraps a "Trim primers" checkbox around a nested set of primer annotation options, which supply
 * the chosen primer documents and the mismatch limit. One listener enables the nested options
 * exactly when the checkbox is ticked. It runs on construction, on checkbox changes, and on any
 * property change of the checkbox component once a panel is built. The parent reads the checkbox,
 * the nested panel and the primer settings through the package-level getters.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.alignment.primerscreening.PrimerAnnotationOptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

@SuppressWarnings({"UnusedDeclaration"})
class PrimerTrimOptions extends TrimChildOptions {
    private final BooleanOption primerOption;
    private final PrimerAnnotationOptions primerOptions;
    private final SimpleListener listener;

    PrimerTrimOptions() {
        primerOption = createPrimerOption();
        this.primerOptions = new PrimerAnnotationOptions();
        // Registers the nested primer options as a child under the key "primerTrim".
        addChildOptions("primerTrim", "", "", primerOptions, true);
        listener = new SimpleListener() {
            public void objectChanged() {
                primerOptions.setEnabled(primerOption.getValue());
            }
        };
        primerOption.addChangeListener(listener);
        // Initial sync, so the nested options start disabled to match the unticked default.
        listener.objectChanged();
    }

    @Override
    protected JPanel createPanel() {
        // Property changes on the checkbox component, such as it being enabled or disabled, re-run
        // the sync. A new listener is attached each time a panel is created.
        getPrimerComponent().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                listener.objectChanged();
            }
        });
        return super.createPanel();
    }

    JComponent getPrimerComponent() {
        return primerOption.getComponent();
    }

    JComponent getOptionsPanel() {
        return primerOptions.getPanel();
    }

    private BooleanOption createPrimerOption() {
        BooleanOption primerOption = addBooleanOption("primerScreening", "Trim primers:", false);
        primerOption.setDescription("Finds regions which are likely to be from primers");
        primerOption.setDisabledValue(false);
        return primerOption;
    }

    boolean isTrimEnabled() {
        return primerOption.getValue();
    }

    List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerOptions.getSelectedPrimers();
    }

    @Override
    String getSummary() {
        // Ticked with a limit of 2 gives "Primer trimmed (max mismatches: 2)". Unticked gives
        // null.
        return isTrimEnabled() ? "Primer trimmed (max mismatches: " + primerOptions.getMaxMismatches() + ")" : null;
    }

    PrimerAnnotationOptions getPrimerAnnotationOptions() {
        return primerOptions;
    }
}
