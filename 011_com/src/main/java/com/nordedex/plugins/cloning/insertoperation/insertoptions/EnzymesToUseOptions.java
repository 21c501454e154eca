/*
 * Lets the user choose which restriction enzymes to use. When the insert carries enzymes, a radio
 * option chooses between those enzymes and an enzyme-set document; otherwise only the enzyme-set
 * chooser is built. getEnzymeSet picks its source from whether the enzyme-set chooser is enabled.
 * enableAnnosOption switches the insert-enzyme choice on and off while remembering the earlier
 * selection. createPanel lays out whichever set of controls the constructor built.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

class EnzymesToUseOptions extends Options {

    private static final String ENZYME_SET_LABEL = "Candidate Enzymes:";
    private final Option label;
    private final RadioOption<Options.OptionValue> annosOrEnzymeSet;
    private final EnzymeSetDocumentOption enzymeSet;
    private final Set<RestrictionEnzyme> enzymesInInsert;
    private final OptionValue onInsertValue;
    private final OptionValue enzymeSetOptionValue = new OptionValue("enzymeSet", "Enzyme set:");

    EnzymesToUseOptions(Set<RestrictionEnzyme> enzymesInInsert, AnnotatedPluginDocument insert,
        EnzymeSetDocument enzymeSetDocument) throws DocumentOperationException {
        super(EnzymesToUseOptions.class);
        // The unmodifiable set is a view, so later changes to the caller's set still show through.
        this.enzymesInInsert = Collections.unmodifiableSet(enzymesInInsert);
        boolean noneOnInsert = enzymesInInsert.isEmpty();
        label = addLabel(ENZYME_SET_LABEL);
        // The chooser gets its own label only when there is no radio option; otherwise it sits
        // under the "Enzyme set:" radio button.
        enzymeSet = (EnzymeSetDocumentOption) addCustomOption(EnzymeSetDocumentOption.getInstance(
            "enzymeSet", noneOnInsert ? ENZYME_SET_LABEL : "", insert, enzymeSetDocument));
        // onInsertValue and annosOrEnzymeSet are null exactly when the insert has no enzymes; the
        // code that uses them either checks for null or runs only in the annotated layout.
        if (!noneOnInsert) {
            onInsertValue = new OptionValue("annos","Enzymes annotated on insert (" + listEnzymeNames() + ")");
            annosOrEnzymeSet = addAnnosOrEnzymeSetOption(enzymeSet);
        } else {
            onInsertValue = null;
            annosOrEnzymeSet = null;
        }
    }

    /**
     * Remembers the radio choice last seen while the insert-enzyme button was enabled, so that
     * enabling it again restores that choice instead of leaving the forced enzyme-set value.
     */
    Options.OptionValue valueWhenAnnosLastEnabled = null;
    void enableAnnosOption(boolean enabled) {
        if(annosOrEnzymeSet != null) {
            // Index 0 is the insert-enzyme button, following the value order given in
            // addAnnosOrEnzymeSetOption.
            AbstractButton annosButton = annosOrEnzymeSet.getRadioButtons().get(0);
            // The choice is saved only while the button is still enabled; once it is disabled, the
            // value is the forced enzyme set and must not overwrite the saved one. For example,
            // with "annos" chosen, disabling saves "annos" and selects the enzyme set; enabling
            // then restores "annos".
            if(annosButton.isEnabled()) {
                valueWhenAnnosLastEnabled = annosOrEnzymeSet.getValue();
            }
            annosButton.setEnabled(enabled);
            if(enabled) {
                if(valueWhenAnnosLastEnabled != null) {
                    annosOrEnzymeSet.setValue(valueWhenAnnosLastEnabled);
                }
            }
            else {
                annosOrEnzymeSet.setValue(enzymeSetOptionValue);
            }
        }
    }

    String getLabel() {
        // Gives the heading "Vector Enzymes" only when the insert has enzymes.
        return enzymesInInsert.isEmpty() ? "" : "Vector Enzymes";
    }

    private RadioOption<OptionValue> addAnnosOrEnzymeSetOption(Option enzymeSet) {
        final List<Options.OptionValue> enzymeOptions = Arrays.asList(onInsertValue, enzymeSetOptionValue);
        final Options.RadioOption<Options.OptionValue> annosOrEnzymeSet = addRadioOption(
                "annosOrEnzymeSet","", enzymeOptions, enzymeOptions.get(0), Options.Alignment.VERTICAL_ALIGN);
        // Ties the chooser's enabled state to the enzyme-set radio value; fromInsert relies on
        // this link.
        annosOrEnzymeSet.addDependent(enzymeSetOptionValue, enzymeSet, true);
        annosOrEnzymeSet.setDisabledValue(enzymeSetOptionValue);
        return annosOrEnzymeSet;
    }

    private String listEnzymeNames() {
        List<String> enzymeNames = new ArrayList<String>();
        for (RestrictionEnzyme enzyme : enzymesInInsert) {
            enzymeNames.add(enzyme.getName());
        }
        // Names follow the set's iteration order, for example "EcoRI, BamHI".
        return StringUtilities.join(", ", enzymeNames);
    }

    EnzymeSet getEnzymeSet() {
        if (!fromInsert()) {
            EnzymeSetDocument document = ((EnzymeSetDocumentOptionValue) enzymeSet.getValue()).document();
            return document.enzymes();
        } else {
            // Wraps the insert's enzymes in a new set named "enzymes".
            return new EnzymeSet("enzymes", enzymesInInsert);
        }
    }

    boolean fromInsert() {
        return !enzymeSet.isEnabled();
    }

    @Override
    protected JPanel createPanel() {
        if(enzymesInInsert.isEmpty()) {
            return getPanelNoAnnotations();
        }
        else {
            return getPanelAnnotations();
        }
    }

    private JPanel getPanelAnnotations() {
        // The panel has three rows: the label, the insert-enzyme radio button, and the enzyme-set
        // radio button with its chooser. The last two rows are indented.
        JPanel panel = new JPanel(new GridLayout(3, 1));
        panel.add(OptionPanels.createStackedPanel(Arrays.asList(label.getComponent())));
        panel.add(OptionPanels.indentPanel(getEnzymesOnDocument()));
        panel.add(OptionPanels.indentPanel(getEnzymeSetPanelAnnotations()));
        return panel;
    }

    private JPanel getPanelNoAnnotations() {
        return OptionPanels.createStackedPanel(Arrays.asList(
                label.getComponent(),
                enzymeSet.getComponent()
        ));
    }

    private JPanel getEnzymeSetPanelAnnotations() {
        return OptionPanels.createStackedPanel(
                Arrays.asList(
                        annosOrEnzymeSet.getRadioButtons().get(1),
                        enzymeSet.getComponent()
                )
        );
    }

    private JPanel getEnzymesOnDocument() {
        return OptionPanels.createStackedPanel(
                Arrays.asList(
                        annosOrEnzymeSet.getRadioButtons().get(0)
                )
        );
    }
}
