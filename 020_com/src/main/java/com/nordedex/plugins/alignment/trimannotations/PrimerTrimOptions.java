/*
 * Wraps a nested PrimerAnnotationOptions behind a "Trim primers" switch. A listener pushes the
 * switch's value into the enabled state of the nested options, and getPrimerAnnotationOptions
 * exposes those nested options to callers. getSummary reports the mismatch limit only when
 * trimming is on.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.plugins.alignment.primerscreening.PrimerAnnotationOptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

class PrimerTrimOptions extends TrimChildOptions {
    /**
     * Field initializers run in order, so the switch is added before the constructor registers the
     * nested options.
     */
    private final BooleanOption enabledOption = createEnabledOption();
    private final PrimerAnnotationOptions primerOptions = new PrimerAnnotationOptions();

    PrimerTrimOptions() {
        // Registers the nested options as a child under the key "primerTrim".
        addChildOptions("primerTrim", "", "", primerOptions, true);

        // One listener serves two triggers: changes to the option's value and any property change
        // on its checkbox component. The nested options' enabled state follows the switch, so
        // unticking it disables the primer fields.
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                primerOptions.setEnabled(enabledOption.getValue());
            }
        };

        enabledOption.addChangeListener(listener);
        getEnabledComponent().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                listener.objectChanged();
            }
        });

    }
    
    JComponent getEnabledComponent() {
        return enabledOption.getComponent();
    }

    JComponent getPrimerOptionsPanel() {
        return primerOptions.getPanel();
    }

    private BooleanOption createEnabledOption() {
        BooleanOption enabledOption = addBooleanOption("primerScreening", "Trim primers:", false);
        enabledOption.setDescription("Finds regions which are likely to be from primers");
        enabledOption.setDisabledValue(false);
        return enabledOption;
    }
    
    boolean isPrimerTrimEnabled() {
        return enabledOption.getValue();
    }

    @Override
    String getSummary() {
        // For example, with trimming on and 5 mismatches allowed this gives "Primer trimmed (max
        // mismatches: 5)"; with mismatches turned off the count reads 0.
        return isPrimerTrimEnabled() ? "Primer trimmed (max mismatches: " + primerOptions.getMaxMismatches() + ")" : null;
    }

    PrimerAnnotationOptions getPrimerAnnotationOptions() {
        return primerOptions;
    }

}
