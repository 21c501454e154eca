/*
 * Options for a digestion, letting the user take cut positions from restriction-site annotations
 * on a single sequence, from caret positions selected in the sequence view, or from a chosen
 * enzyme set. A change listener on the source radio enables the enzyme-set controls only for the
 * enzyme-set source, loads the matching enzymes into the inherited enzyme table, and disables
 * table selection and the each/all choice when selected positions are used. The constructor must
 * create every option the listener touches before firing it once to set the initial state. Callers
 * then query the chosen source, whether to cut by each enzyme separately, and whether to extract
 * into one sequence list document.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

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
     * Three values in fixed order: annotated sites, selected positions, enzyme set; _createPanel
     * places the radio buttons by that order.
     */
    private final Options.RadioOption<OptionValue> digestionSourceOption;
    /**
     * Assigned in the constructor because whether it is enabled depends on the sequence's
     * annotations.
     */
    final Options.OptionValue useAnnotatedCutSitesAsSource;
    final Options.OptionValue useCutSitesForEnzymes = new Options.OptionValue("candidateEnzymes", "Enzyme set: ");

    private final BooleanOption singleDocument;
    /**
     * Stays null unless exactly one sequence is given; then it is built from the annotated enzyme
     * names, so a change of candidate set can be noticed.
     */
    private String annotatedCutSitesCandidatesIdentifier = null;

    private final Options.RadioOption<OptionValue> eachEnzyme;

    private String lastEnzymeLabelText = " ";

    /**
     *
     * @param sequences  The documents from which the length and the set of
     *                   restriction activities of the enzymes will be taken.
     * @param allSequences the list of all selected sequence documents
     * @param selection  The selection range to set as default for cutting.
     */
    public DigestOptions(final List<NucleotideSequenceDocument> sequences, List<AnnotatedPluginDocument> allSequences, SequenceSelection selection)
            throws DocumentOperationException {
        super(allSequences, sequences, getSelectionRange(selection), false, false);
        // Only the first sequence's annotations are read, so sequences must not be empty.
        final Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeAnnos =
                RestrictionSites.getEnzymeAnnotations(sequences.get(0));

        final List<CutPosition> selectedPositions = new ArrayList<CutPosition>();
        if(selection != null) {
            //add selected positions that are simply carets
            for(SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
                // A selection interval whose start and end residue are equal is a caret and
                // becomes a blunt cut with equal forward and backward indices; ranged selections
                // are ignored.
                if(interval.getFromResidue() == interval.getToResidue()) {
                    selectedPositions.add(new CutPosition(interval.getFromResidue(), interval.getFromResidue()));
                }
            }
        }
        
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                // Only the enzyme-set source enables the enzyme-set chooser and its filters.
                final boolean selected = digestionSourceOption.getValue().equals(useCutSitesForEnzymes);

                enzymeSetDocumentOption.setEnabled(selected);
                observeMinimumLengthOption.setEnabled(selected);
                observeMatchCountOption.setEnabled(selected);
                observeExcludedRangeOption.setEnabled(selected);
                doRestrictPalindromesOption.setEnabled(selected);
                restrictPalindromesOption.setEnabled(selected);
                updateTableSelectionOptionIfCandidateSetChanged();
                // Both the annotated and the selected-positions sources fill the table from the
                // annotated enzymes, each mapped to its annotations; the enzyme-set source uses
                // the enzymes of the chosen set document.
                if (!selected) {
                    //noinspection unchecked
                    setEnzymes(enzymeAnnos.keySet(), enzymeAnnos);
                } else {
                    setEnzymes(((EnzymeSetDocumentOptionValue) enzymeSetDocumentOption.getValue()).document().enzymes());
                }

                // Selected positions cut without enzymes, so table selection and the each/all
                // choice are disabled and the table label is blanked.
                boolean usingSelectedPositions = digestionSourceOption.getValue() == useSelectedPositions;
                tableSelectionOption.setEnabled(!usingSelectedPositions);
                eachEnzyme.setEnabled(!usingSelectedPositions);
                lastEnzymeLabelText = getEnzymeTableLabel().getText();
                if(usingSelectedPositions) {
                    getEnzymeTableLabel().setText(" ");
                }else if(getEnzymeTableLabel().getText().equals(" ")){
                    getEnzymeTableLabel().setText(lastEnzymeLabelText);
                }
            }
        };

        boolean enableAnnotatedSequences;
        // The annotated source is enabled only for exactly one sequence that carries annotated
        // enzymes; otherwise the identifier stays null.
        if(sequences.size() != 1) {
            enableAnnotatedSequences = false;
        } else {
            annotatedCutSitesCandidatesIdentifier = "annotated:" + EnzymeSet.getListOfAllEnzymeNamesAsString(enzymeAnnos.keySet());
            enableAnnotatedSequences = !enzymeAnnos.isEmpty();
        }
        useAnnotatedCutSitesAsSource = new OptionValue("annotatedCutSites", "Annotated restriction sites", null, enableAnnotatedSequences);
        String selectedPositionsLabel = "Selected positions";
        if(selectedPositions.size() == 1) {
            // A single caret is named in the label by its position plus one; several give a count
            // such as "3 selected positions", and none leaves the plain label.
            selectedPositionsLabel = "Selected position ("+(selectedPositions.get(0).getSenseCutIndex(new SequenceAnnotationInterval(1, 3)) + 1) + ")";
        }else if(selectedPositions.size() > 1) {
            selectedPositionsLabel = selectedPositions.size() + " selected positions";
        }
        String selectedPositionsTooltip = "Perform blunt cuts at each of the selected positions in the sequences." + (SystemUtilities.isMac() ? "Command" : "Ctrl") + " click in the Sequence View to select positions";
        // Enabled only when at least one caret was selected.
        useSelectedPositions = new OptionValue("selected", selectedPositionsLabel, selectedPositionsTooltip, !selectedPositions.isEmpty());

        digestionSourceOption = addRadioOption("digestionSource", "Enzymes: ",
                new OptionValue[] {
                        useAnnotatedCutSitesAsSource,   /*enabled only if restriction site annotations are present*/
                        useSelectedPositions,           /*enabled only if positions are selected */
                        useCutSitesForEnzymes},
                useAnnotatedCutSitesAsSource,
                Options.Alignment.VERTICAL_ALIGN);

        singleDocument = addBooleanOption("singleDocument", "Extract to sequence list document", false);

        // Registered only once the radio option exists.
        digestionSourceOption.addChangeListener(listener);

        // Created before the first simulated change below, because the listener reads eachEnzyme
        // and would hit a null field if fired earlier.
        eachEnzyme = addRadioOption("eachEnzyme", "Cut Using:", new OptionValue[]{EACH_ENZYME, EVERY_ENZYME}, EVERY_ENZYME, Alignment.HORIZONTAL_ALIGN);

        /* Fire the first simulated objectChanged event to initialise target
         * component to correct values. */
        listener.objectChanged();

        // The minimum-length, match-count and excluded-range filters move to the advanced section.
        observeMinimumLengthOption.setAdvanced(true);
        observeMatchCountOption.setAdvanced(true);
        observeExcludedRangeOption.setAdvanced(true);
    }

    private static final OptionValue EACH_ENZYME = new OptionValue("each", "Each enzyme separately", "Digest by each enzyme inidividually, producing a list of fragmenst for each.");
    private static final OptionValue EVERY_ENZYME = new OptionValue("every", "All enzymes at once", "Digest by every enzyme at the same time");
    /**
     * Assigned in the constructor once the caret count is known, like
     * useAnnotatedCutSitesAsSource.
     */
    public final Options.OptionValue useSelectedPositions;

    @Override
    boolean enzymeSetIsFromEnzymeDocument() {
        // digestionSourceOption is null until the constructor assigns it, so calls made before
        // then report false.
        return digestionSourceOption != null && digestionSourceOption.getValue() == useCutSitesForEnzymes;
    }

    public boolean cutByEach() {
        // True for "Each enzyme separately", false for the default "All enzymes at once".
        return eachEnzyme.getValue().equals(EACH_ENZYME);
    }

    @Override
    protected String getCurrentCandidateSetIdentifier() {
        // For the annotated source, the identifier built from the annotated enzyme names replaces
        // the inherited one; the null check covers calls made before the field is assigned.
        if(digestionSourceOption != null && digestionSourceOption.getValue().equals(useAnnotatedCutSitesAsSource)) {
            return annotatedCutSitesCandidatesIdentifier;
        }else {
            return super.getCurrentCandidateSetIdentifier();
        }
    }

    @Override
    protected JPanel _createPanel() {

        OptionsPanel layoutPanel = new OptionsPanel();

        // Buttons are picked by index in the order the values were passed to addRadioOption: 0
        // annotated, 1 selected positions, 2 enzyme set, which is placed beside the enzyme-set
        // chooser.
        List<JRadioButton> digestionSourceButtons = digestionSourceOption.getRadioButtons();

        layoutPanel.addComponentWithLabel("Cut Positions:", digestionSourceButtons.get(0), false);
        layoutPanel.addComponent(digestionSourceButtons.get(1), false);
        JPanel enzymePanel = new GPanel(new BorderLayout(5, 5));
        enzymePanel.add(digestionSourceButtons.get(2), BorderLayout.WEST);
        enzymePanel.add(enzymeSetDocumentOption.getComponent(), BorderLayout.CENTER);
        layoutPanel.addComponent(enzymePanel, false);

        for(int i = 3; i < digestionSourceButtons.size(); i++) {
            JPanel panel = new GPanel(new BorderLayout(5, 5));
            panel.add(digestionSourceButtons.get(1), BorderLayout.WEST);
            layoutPanel.addComponent(panel, false);
        }

        layoutPanel.addGap();
        layoutPanel.addTwoComponents(new JLabel(eachEnzyme.getLabel()), getEachOrEveryPanel(), false, false);
        layoutPanel.addComponentWithLabel("", singleDocument.getComponent(), true);

        layoutPanel.addSpanningComponent(getEnzymeTableLabel(), false, 10);
        return layoutPanel;
    }

    private JPanel getEachOrEveryPanel() {
        // EACH_ENZYME then EVERY_ENZYME side by side, in the order given to addRadioOption.
        JPanel eachOrEveryPanel = new JPanel(new GridLayout(1, 2));
        List<JRadioButton> eachOrEveryRadioButtons = eachEnzyme.getRadioButtons();
        eachOrEveryPanel.add(eachOrEveryRadioButtons.get(0));
        eachOrEveryPanel.add(eachOrEveryRadioButtons.get(1));
        return eachOrEveryPanel;
    }

    public boolean isUsingAnnotatedCutSitesAsSource() {
        return digestionSourceOption.getValue().equals(useAnnotatedCutSitesAsSource);
    }

    public boolean isUsingSelectedPositions() {
        return digestionSourceOption.getValue().equals(useSelectedPositions);
    }

    public void setUsingAnnotatedCutSitesAsSource(boolean using) {
        // Passing false selects the enzyme-set source, never the selected-positions one.
        OptionValue newSource = using ? useAnnotatedCutSitesAsSource : useCutSitesForEnzymes;
        digestionSourceOption.setValue(newSource);
        assert isUsingAnnotatedCutSitesAsSource() == using;
    }

    public boolean extractToSequenceList() {
        return singleDocument.getValue();
    }
}
