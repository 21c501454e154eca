/*
 * Builds the options for a restriction digest, where the user chooses how the sequences are cut.
 * The cuts can come from the annotated restriction sites, from single residues selected in the
 * view (which give blunt cuts), or from a chosen set of candidate enzymes. A single change
 * listener on the cut-source radio option enables or disables the dependent controls, refreshes
 * the enzyme table and blanks the status label. The constructor runs this listener once itself,
 * while the constructing flag is true, so the first update is marked as the initial one.
 * getSummaryText and createPanel read the same radio option when they describe and lay out the
 * dialog.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationMapper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.virion.jam.util.SimpleListener;

public final class DigestOptions extends RestrictionAnalysisOptions {

    /**
     * Holds one of three values: annotated sites, selected positions or candidate enzymes;
     * createPanel expects its buttons in that order.
     */
    private final Options.RadioOption<Options.OptionValue> digestionSourceOption;
    final Options.OptionValue annotatedSitesValue;
    final Options.OptionValue candidateEnzymesValue = new Options.OptionValue("candidateEnzymes", "Enzyme set: ");
    private final Options.BooleanOption singleDocumentOption;
    private final Options.RadioOption<Options.OptionValue> eachEnzymeOption;
    /**
     * True only while the constructor runs; the listener passes it on as the initial-update flag.
     */
    private boolean constructing;
    /**
     * Stays null unless exactly one sequence is given; it is then the enzyme names of the
     * annotated sites, prefixed with "annotated:".
     */
    private String annotatedEnzymeList = null;

    public DigestOptions(List<AnnotatedPluginDocument> sequences, List<AnnotatedPluginDocument> enzymeSets,
                         SequenceSelection selectionRange) throws DocumentOperationException {
        super(enzymeSets, sequences, residueRangeFromSelection(selectionRange), false, false, "digest");
        constructing = true;

        // Maps each enzyme to its annotations across the sequence documents; its key set later
        // fills the enzyme table when the candidate set is not in use.
        final Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeMap = EnzymeAnnotationMapper.mapEnzymesToAnnotations(sequenceDocuments);

        // a single selected residue marks a blunt cut position
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        // Only intervals that start and end on the same residue count, each becoming a cut whose
        // two ends are equal; longer selections add nothing, and a null selection leaves the list
        // empty.
        if(selectionRange != null) {
            for (SequenceSelection.SelectionInterval range : selectionRange.getIntervals()) {
                if (range.getFromResidue() == range.getToResidue()) {
                    cutPositions.add(new CutPosition(range.getFromResidue(), range.getFromResidue()));
                }
            }
        }

        // The listener reads digestionSourceOption, so it may only run after that option is
        // assigned below.
        SimpleListener enabledListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean candidateSelected = digestionSourceOption.getValue().equals(candidateEnzymesValue);
                updateEnabledState(candidateSelected, enzymeMap, isConstructing());
            }
        };
        // Annotated sites are offered only for exactly one sequence that has at least one mapped
        // enzyme; with several sequences the value stays disabled.
        boolean annotatedSitesEnabled = false;
        if(sequenceCount == 1) {
            annotatedEnzymeList = "annotated:" + EnzymeSet.getListOfAllEnzymeNamesAsString(enzymeMap.keySet());
            annotatedSitesEnabled = !enzymeMap.isEmpty();
        }
        annotatedSitesValue = new Options.OptionValue("annotatedCutSites", "Annotated restriction sites", null, annotatedSitesEnabled);

        String selectedPositionsLabel = "Selected positions";
        // With one cut the label shows its position; with more it shows only a count, so three
        // single-residue selections give "3 selected positions".
        if(cutPositions.size() == 1) {
            int pos = cutPositions.get(0).a(new SequenceAnnotationInterval(1, 3)) + 1;
            selectedPositionsLabel = "Selected position (" + pos + ")";
        } else if(cutPositions.size() > 1) {
            selectedPositionsLabel = cutPositions.size() + " selected positions";
        }
        String selectedPositionsDescription = "Perform blunt cuts at each of the selected positions in the sequences." +
                (SystemUtilities.isMac() ? "Command" : "Ctrl") +  " click in the Sequence View to select positions";

        // Must be assigned before the radio option is built, and is enabled only when at least one
        // single-residue cut was selected.
        selectedPositionsValue = new Options.OptionValue("selected", selectedPositionsLabel, selectedPositionsDescription, !cutPositions.isEmpty());

        digestionSourceOption = addRadioOption("digestionSource", "Enzymes: ",
                new Options.OptionValue[] {
                        annotatedSitesValue,
                        selectedPositionsValue,
                        candidateEnzymesValue,
                },
                annotatedSitesValue,
                Options.Alignment.VERTICAL_ALIGN);

        singleDocumentOption = addBooleanOption("singleDocument", "Extract to sequence list document", true);

        eachEnzymeOption = addRadioOption("eachEnzyme", "Cut Using:", new Options.OptionValue[]{eachEnzymeValue, DigestOptions.allEnzymesValue}, DigestOptions.allEnzymesValue, Options.Alignment.HORIZONTAL_ALIGN);

        // The listener is called directly after being registered, so the enabled states match the
        // default choice before the dialog is shown.
        digestionSourceOption.addChangeListener(enabledListener);
        enabledListener.objectChanged();


        // The filter, site length and overhang options are marked advanced after the listener has
        // run, which leaves their enabled state unchanged.
        enzymeFilterOption.setAdvanced(true);
        siteLengthOption.setAdvanced(true);
        overhangOption.setAdvanced(true);

        constructing = false;
    }

    private boolean isConstructing() {
        return constructing;

    }

    /**
     * The enzyme set and its filters are usable only when candidate enzymes are the source.
     * Otherwise the table lists the annotated enzymes as cutters; with the candidate source it
     * lists the enzymes of the chosen set, shown as Nothing.
     */
    private void updateEnabledState(boolean candidateSelected, Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeMap, boolean initialUpdate) {
        enzymeSetOption.setEnabled(candidateSelected);
        enzymeFilterOption.setEnabled(candidateSelected);
        siteLengthOption.setEnabled(candidateSelected);
        overhangOption.setEnabled(candidateSelected);

        enzymeListOption.setEnabled(candidateSelected);
        enzymeMatchOption.setEnabled(candidateSelected);

        refreshEnzymes();
        if(!candidateSelected) {
            showEnzymes(enzymeMap.keySet(), EnzymeTableFormat.EnzymesToShow.Cutters, initialUpdate);
        } else {
            // This cast needs the enzyme set option to hold an EnzymeSetDocumentOptionValue.
            showEnzymes(((EnzymeSetDocument) ((EnzymeSetDocumentOptionValue) enzymeSetOption.getValue()).document()).a(),
                    EnzymeTableFormat.EnzymesToShow.Nothing, initialUpdate);
        }

        // The cut count and the each-or-all choice do not apply to blunt cuts at selected
        // positions, so both are disabled for that source.
        boolean valueIsSelectedPositions = digestionSourceOption.getValue() == selectedPositionsValue;
        cutCountOption.setEnabled(!valueIsSelectedPositions);

        eachEnzymeOption.setEnabled(!valueIsSelectedPositions);

        // The current status text is recorded on every call, before any blanking.
        savedText = getStatusLabel().getText();

        // the status text is blanked while cutting at selected positions
        if (valueIsSelectedPositions) {
            getStatusLabel().setText(" ");
        } else if (getStatusLabel().getText().equals(" ")) {
            getStatusLabel().setText(savedText);
        }
    }
    private String savedText = " ";

    /**
     * These two values are static, so every instance shares them in its each-or-all radio option.
     */
    private static final Options.OptionValue eachEnzymeValue = new Options.OptionValue("each", "Each enzyme separately", "Digest by each enzyme inidividually, producing a list of fragmenst for each.");
    private static final Options.OptionValue allEnzymesValue = new Options.OptionValue("every", "All enzymes at once", "Digest by every enzyme at the same time");
    public final Options.OptionValue selectedPositionsValue;
    
    /**
     * The null check makes this false until the constructor has created the radio option.
     */
    public boolean usesCandidateEnzymes() {
        return digestionSourceOption != null && digestionSourceOption.getValue() == candidateEnzymesValue;
    }

    public boolean cutsEachEnzymeSeparately() {
        return eachEnzymeOption.getValue().equals(eachEnzymeValue);
    }
    
    @Override
    protected String getSummaryText() {
        // Annotated sites get the fixed enzyme list built in the constructor; every other source
        // uses the superclass summary.
        if(digestionSourceOption != null && digestionSourceOption.getValue().equals(annotatedSitesValue)) {
            return annotatedEnzymeList;
        } else {
            return super.getSummaryText();
        }
    }

    protected OptionsPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();

        List<JRadioButton> buttons = digestionSourceOption.getRadioButtons();

        // Buttons 0 to 2 follow the value order annotated, selected, candidate; the candidate
        // button sits beside the enzyme set combo, so that choice and its set read as one row.
        panel.addComponentWithLabel("Cut Positions:", buttons.get(0), false);
        panel.addComponent(buttons.get(1), false);
        JPanel customEnzymeSetPanel = new GPanel(new BorderLayout(5, 5));
        customEnzymeSetPanel.add(buttons.get(2), BorderLayout.WEST);
        customEnzymeSetPanel.add(enzymeSetOption.getComponent(), BorderLayout.CENTER);
        panel.addComponent(customEnzymeSetPanel, false);
        for(int i = 3; i < buttons.size(); i++) {
            JPanel additionalPanel = new GPanel(new BorderLayout(5, 5));
            additionalPanel.add(buttons.get(1), BorderLayout.WEST);
            panel.addComponent(additionalPanel, false);
        }
        panel.addGap();
        panel.addTwoComponents(new JLabel(eachEnzymeOption.getLabel()), createEnzymeButtonPanel(), false, false);
        panel.addComponentWithLabel("", singleDocumentOption.getComponent(), true);
        panel.addSpanningComponent(getStatusLabel(), false, 10);
        return panel;
    }

    /**
     * Places the "each" button and the "all" button side by side in a one-row grid, in the order
     * of the radio option's values.
     */
    private JPanel createEnzymeButtonPanel() {
        JPanel enzymeButtonPanel = new JPanel(new GridLayout(1, 2));
        List<JRadioButton> digestButton = eachEnzymeOption.getRadioButtons();
        enzymeButtonPanel.add(digestButton.get(0));
        enzymeButtonPanel.add(digestButton.get(1));
        return enzymeButtonPanel;
    }

    public boolean isAnnotatedSource() {
        return digestionSourceOption.getValue().equals(annotatedSitesValue);
    }

    public boolean isSelectedPositionsSource() {
        return digestionSourceOption.getValue().equals(selectedPositionsValue);
    }

    /**
     * False picks candidate enzymes, never selected positions; the assertion checks the radio
     * option took the value.
     */
    public void setAnnotatedSource(boolean annotatedSource) {
        Options.OptionValue valueToSet;
        if(annotatedSource) {
            valueToSet = annotatedSitesValue;
        } else {
            valueToSet = candidateEnzymesValue;
        }

        digestionSourceOption.setValue(valueToSet);
        assert isAnnotatedSource() == annotatedSource;
    }

    public boolean isSingleDocument() {
        // Unboxes the boolean option's value; it defaults to true, giving a single sequence list
        // document.
        return (Boolean) singleDocumentOption.getValue();
    }

    public void setSingleDocument(boolean singleDocument) {
        singleDocumentOption.setValue(singleDocument);
    }

    public void setCutEachEnzyme(boolean cutEachEnzyme) {
        // True cuts with each enzyme separately; false cuts with all enzymes at once.
        eachEnzymeOption.setValue(cutEachEnzyme ? eachEnzymeValue : DigestOptions.allEnzymesValue);
    }
}
