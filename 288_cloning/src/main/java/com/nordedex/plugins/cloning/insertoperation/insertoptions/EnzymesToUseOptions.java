/*
 * Lets the user pick candidate restriction enzymes from either the enzymes annotated on the
 * document or a chosen enzyme set document. When the annotated set is empty, only the label and
 * the enzyme-set chooser are added. Otherwise a two-value radio is added whose "Enzyme set" value
 * drives the chooser. getEnzymeSet and getEnzymeSetName pick their source by whether the chooser
 * is enabled, and createPanel lays out two or three rows to match.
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

    private static final String CANDIDATE_LABEL = "Candidate Enzymes:";
    private final Option candidateLabelOption;
    private final RadioOption<OptionValue> annotationRadio;
    private final EnzymeSetDocumentOption enzymeSetOption;
    private final Set<RestrictionEnzyme> enzymesInDocument;
    private final OptionValue annotatedValue;
    private final OptionValue enzymeSetValue = new OptionValue("enzymeSet", "Enzyme set:");

    EnzymesToUseOptions(Set<RestrictionEnzyme> enzymesInDocument) throws DocumentOperationException {
        this(enzymesInDocument, EnzymeSetDocumentOption.create("enzymeSet", CANDIDATE_LABEL, Collections.emptyList()));
    }

    EnzymesToUseOptions(Set<RestrictionEnzyme> enzymesInDocument, AnnotatedPluginDocument mainDocument, EnzymeSetDocument currentDocumentEnzymeSet) throws DocumentOperationException {
        this(enzymesInDocument, EnzymeSetDocumentOption.createForDocument("enzymeSet", CANDIDATE_LABEL, mainDocument, currentDocumentEnzymeSet));
    }

    /**
     * Wraps the set read-only. Whether it is empty is decided once here: it controls whether
     * annotatedValue and annotationRadio are created, and they stay null otherwise. Later code
     * guards on annotationRadio or on enzymesInDocument.isEmpty().
     */
    EnzymesToUseOptions(Set<RestrictionEnzyme> enzymesInDocument, EnzymeSetDocumentOption enzymeSetOption) throws DocumentOperationException {
        super(EnzymesToUseOptions.class);
        this.enzymesInDocument = Collections.unmodifiableSet(enzymesInDocument);
        boolean noAnnotations = enzymesInDocument.isEmpty();
        candidateLabelOption = addLabel(CANDIDATE_LABEL);
        this.enzymeSetOption = addCustomOption(enzymeSetOption);
        if(!noAnnotations) {
            // annotatedValue must be assigned before addAnnotationRadio runs, because that method
            // puts the field into the radio's value list.
            annotatedValue = new OptionValue("annos", "Enzymes annotated on insert (" + describeEnzymes() + ")");
            annotationRadio = addAnnotationRadio(this.enzymeSetOption);
        }
        else {
            annotatedValue = null;
            annotationRadio = null;
        }
    }

    /**
     * Holds the radio choice from the last time the annotation button was enabled, so that
     * enabling it again restores that choice.
     */
    Options.OptionValue savedValue = null;
    /**
     * Disabling greys out the annotation button and forces the radio to the enzyme-set value;
     * enabling restores the saved choice. The choice is saved only while the button is still
     * enabled, so repeated disables do not overwrite it with the forced value. Nothing happens
     * when there are no annotated enzymes.
     */
    void setEnzymeSetEnabled(boolean enabled) {
        if(annotationRadio != null) {
            AbstractButton button = annotationRadio.getRadioButtons().get(0);
            if(button.isEnabled()) {
                savedValue = annotationRadio.getValue();
            }
            button.setEnabled(enabled);
            if(enabled) {
                if(savedValue != null) {
                    annotationRadio.setValue(savedValue);
                }
            }
            else {
                annotationRadio.setValue(enzymeSetValue);
            }
        }
    }

    String getSourceLabel() {
        return enzymesInDocument.isEmpty() ? "" : "Vector Enzymes";
    }

    private RadioOption<OptionValue> addAnnotationRadio(Option enzymeSetOption) {
        List<OptionValue> values = Arrays.asList(annotatedValue, enzymeSetValue);
        RadioOption<OptionValue> result = addRadioOption("annosOrEnzymeSet", "", values, values.get(0), Alignment.VERTICAL_ALIGN);
        // Makes the chooser depend on the enzyme-set value, so isEnzymeSetDisabled follows the
        // radio selection.
        result.addDependent(enzymeSetValue, enzymeSetOption, true);
        result.setDisabledValue(enzymeSetValue);
        return result;
    }

    private String describeEnzymes() {
        List<String> enzymes = new ArrayList<String>();
        for(RestrictionEnzyme e : enzymesInDocument) {
            enzymes.add(e.f());
        }
        return StringUtilities.join(", ", enzymes);
    }

    /**
     * With the chooser enabled, returns the set from the selected enzyme set document. Otherwise
     * it builds a set named "enzymes" from the annotated enzymes.
     */
    EnzymeSet getEnzymeSet() {
        if(!isEnzymeSetDisabled()) {
            return ((EnzymeSetDocument) ((EnzymeSetDocumentOptionValue) enzymeSetOption.getValue()).document()).a();
        }
        return new EnzymeSet("enzymes", enzymesInDocument);
    }

    public String getEnzymeSetName() {
        // Uses the same test as getEnzymeSet, so the name and the set always come from the same
        // source.
        if(!isEnzymeSetDisabled()) {
            return ((EnzymeSetDocument) ((EnzymeSetDocumentOptionValue) enzymeSetOption.getValue()).document()).getName();
        }
        return "Annotated enzymes";
    }

    boolean isEnzymeSetDisabled() {
        return !enzymeSetOption.isEnabled();
    }

    @Override
    protected JPanel createPanel() {
        if(enzymesInDocument.isEmpty()) {
            return createEnzymeSetOnlyPanel();
        }
        return createThreeRowPanel();
    }

    /**
     * Lays out the rows in order: the label, the annotation radio button alone, then the
     * enzyme-set button beside the chooser. Button indices 0 and 1 follow the value order set in
     * addAnnotationRadio.
     */
    private JPanel createThreeRowPanel() {
        JPanel result = new JPanel(new GridLayout(3, 1));

        result.add(LayoutUtils.stackPanels(Arrays.asList(candidateLabelOption.getComponent())));
        result.add(LayoutUtils.stackPanels(createAnnotationRowPanel()));
        result.add(LayoutUtils.stackPanels(createEnzymeSetRowPanel()));

        return result;
    }

    private JPanel createEnzymeSetOnlyPanel() {
        return LayoutUtils.stackPanels(Arrays.asList(candidateLabelOption.getComponent(), enzymeSetOption.getComponent()));
    }

    private JPanel createEnzymeSetRowPanel() {
        return LayoutUtils.stackPanels(Arrays.asList(annotationRadio.getRadioButtons().get(1), enzymeSetOption.getComponent()));
    }

    private JPanel createAnnotationRowPanel() {
        return LayoutUtils.stackPanels(Arrays.asList(annotationRadio.getRadioButtons().get(0)));
    }
}
