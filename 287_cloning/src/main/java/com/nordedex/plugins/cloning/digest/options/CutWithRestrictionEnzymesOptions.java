/*
 * Offers restriction enzymes for digesting a sequence and collects the user's choice of enzymes.
 * The candidate enzymes combo decides where the offered enzymes come from: unique cutters, enzymes
 * annotated on the sequence, or an enzyme set. Calling setSequenceDocument or changing that combo
 * triggers updateCandidateEnzymes, which builds the enzyme list, cuts the enzyme rows back to one
 * and loads the list into that row. Every change to the rows rebuilds the warnings about enzymes
 * that share a recognition pattern and shows or hides the alert panel. getSelectedEnzymeSet turns
 * the chosen names into an EnzymeSet.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.s;
import com.nordedex.geneious.privateApi.DocumentOptionValue;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.e;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSiteFinder;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationIndex;
import com.nordedex.plugins.cloning.restrictionanalysis.SequenceIndexHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.JPanel;

/**
 * Options for choosing the restriction enzymes to cut a sequence with.
 * A candidate enzymes combo box (unique cutters, annotated enzymes or an enzyme set) limits
 * the enzymes offered in the multiple enzyme fields.
 */
public class CutWithRestrictionEnzymesOptions extends Options {
    /**
     * Modes and enzyme sets are matched by value name. uniqueCuttersKey and annotatedEnzymesKey
     * select modes, and allEnzymesKey names the enzyme set that unique cutters mode searches.
     */
    private static final String uniqueCuttersKey = "uniqueCutters";
    private static final String allEnzymesKey = "all_enzymes";
    private static final String annotatedEnzymesKey = "annotatedEnzymes";

    private final OptionValue uniqueCuttersValue = new OptionValue(uniqueCuttersKey, "Unique Cutters", "Unique cutters for the sequence");
    private final OptionValue annotatedEnzymesValue = new OptionValue(annotatedEnzymesKey, "Annotated Enzymes", "Consider all enzymes that are annotated on the sequence");
    /**
     * Set only through setSequenceDocument. While it is null, findCutters returns an empty list
     * and getAnnotatedEnzymeSet returns null, so every mode offers no enzymes.
     */
    private AnnotatedPluginDocument sequenceDocument;

    /**
     * Nothing in this class adds this option to the panel. It supplies the enzyme set values both
     * for the candidate combo and for getSelectedEnzymeSetDocument.
     */
    private final EnzymeSetDocumentOption enzymeSetDocumentOption;
    private ComboBoxOption<OptionValue> candidateEnzymesOption = null;

    /**
     * Taken from the template MultipleEnzymesOptions before that template is handed to
     * addMultipleOptions. updateCandidateEnzymes gives it the same possible values as the live
     * row.
     */
    private final Options.ComboBoxOption<OptionValue> cutWithEnzymeOption;
    private final MultipleOptions multipleEnzymesOptions;

    /**
     * Rebuilt from scratch on every change to the enzyme rows and read by updateWarningPanel.
     */
    private final List<String> warningMessages;
    private String warningPanelName = "enzymeWarningPanel";
    private Option warningDivider;

    private AlertPanel alertPanel;

    public CutWithRestrictionEnzymesOptions(Class cl) {
        this(cl, "");
    }

    @SuppressWarnings("OverridableMethodCallInConstructor")
    private CutWithRestrictionEnzymesOptions(Class cl, String s){
        super(cl, s);
        enzymeSetDocumentOption = EnzymeSetDocumentOption.create("enzymeSetDocument", "Enzyme Set:", Collections.<EnzymeSetDocumentOptionValue>emptyList());
        candidateEnzymesOption = addComboBoxOption("candidateEnzymes", "Candidate Enzymes: ", getCandidateOptionValues(), uniqueCuttersValue);
        candidateEnzymesOption.setRestorePreferenceApplies(true);
        MultipleEnzymesOptions multipleEnzymesOptions = new MultipleEnzymesOptions();
        cutWithEnzymeOption = multipleEnzymesOptions.getCutWithOption();
        cutWithEnzymeOption.setRestorePreferenceApplies(true);

        this.multipleEnzymesOptions = addMultipleOptions("multipleEnzymesFields", multipleEnzymesOptions, false);

        // Changing the mode recomputes the candidates and resets the rows, which discards any
        // enzymes already picked.
        candidateEnzymesOption.addChangeListener(this::updateCandidateEnzymes);

        this.multipleEnzymesOptions.addChangeListener(this::onMultipleEnzymesChanged);

        warningMessages = new ArrayList<>();
        addWarningPanel();
    }

    private void onMultipleEnzymesChanged() {
        // Passes whether there are at most 11 rows to setButtonVisibility. The warnings must be
        // collected before updateWarningPanel reads them.
        multipleEnzymesOptions.setButtonVisibility(multipleEnzymesOptions.getValues().size() <= 11, true);
        collectDuplicatePatternWarnings();
        updateWarningPanel();
    }

    private void collectDuplicatePatternWarnings() {
        // Each group of more than one name becomes one message. The names are joined with ", " and
        // the last two characters are dropped to remove the trailing separator. For example, rows
        // X and Y sharing a pattern give "X, Y have the same recognition pattern - one will be
        // chosen arbitrarily".
        warningMessages.clear();
        List<List<String>> duplicatePatternsEnzymes = groupEnzymeNamesByPattern().values()
                .stream().filter(enzymes -> enzymes.size() > 1).collect(Collectors.toList());
        for (List<String> name: duplicatePatternsEnzymes) {
            final StringBuilder enzymeListStringBuffer = new StringBuilder();
            for (String enzyme: name) {
                enzymeListStringBuffer.append(enzyme).append(", ");
            }
            int last = enzymeListStringBuffer.toString().length() - 2;
            final StringBuilder message = new StringBuilder(enzymeListStringBuffer.substring(0, last));
            warningMessages.add(message + " have the same recognition pattern - one will be chosen arbitrarily");
        }
    }

    @Nonnull
    private Map<s, List<String>> groupEnzymeNamesByPattern() {
        // Groups the name chosen in each row under the d() of the enzyme with that name, and skips
        // names that match no enzyme. A name chosen in two rows is added twice to its group, so it
        // produces a warning on its own.
        Map<s, List<String>> result = new HashMap<>();
        for (Options optionsInMultipleEnzymesOptions: multipleEnzymesOptions.getValues()) {
            final String enzymeName = optionsInMultipleEnzymesOptions.getOption("cutWithOption").getValueAsString();
            final s pattern = EnzymeSet.getEnzymeByName(enzymeName) != null? EnzymeSet.getEnzymeByName(enzymeName).d() : null;
            if(pattern == null) {
               continue;
           }
            if (result.get(pattern) != null) {
                result.get(pattern).add(enzymeName);
            } else {
                List<String> enzymeNames = new ArrayList<>();
                enzymeNames.add(enzymeName);
                result.put(pattern, enzymeNames);
            }
        }
        return result;
    }

    /**
     * Recomputes the candidate enzymes for the current sequence and resets the enzyme fields.
     */
    private void updateCandidateEnzymes() {
        // The enzyme set is looked up before the invokeNowOrWait block. Annotated mode skips the
        // lookup because its enzymes come from the sequence's own annotations.
        EnzymeSetDocument selectedSet = null;
        if (!annotatedEnzymesKey.equals(candidateEnzymesOption.getValue().getName())) {
            selectedSet = getSelectedEnzymeSetDocument();
        }

        final EnzymeSetDocument finalSelectedSet = selectedSet;
        ThreadUtilities.invokeNowOrWait(() -> {
            List<RestrictionEnzyme> enzymeList = Collections.emptyList();
            if (annotatedEnzymesKey.equals(candidateEnzymesOption.getValue().getName())) {
                EnzymeSet enzymesFromSequence = getAnnotatedEnzymeSet();
                if (enzymesFromSequence != null) {
                    enzymeList = new ArrayList<>(enzymesFromSequence);
                }
            } else {
                // Without a matching enzyme set document the list stays empty, and the row gets
                // only the placeholder value.
                List<RestrictionEnzyme> allEnzymes = finalSelectedSet != null ? new ArrayList<>(finalSelectedSet.a()) : Collections.<RestrictionEnzyme>emptyList();

                if (uniqueCuttersKey.equals(candidateEnzymesOption.getValue().getName())) {
                    // Unique cutters mode keeps the enzymes whose g() is 1 and asks findCutters
                    // for the list that cuts exactly once. Every other set mode keeps the enzymes
                    // whose g() is above 0 and takes every enzyme that cuts the sequence at all.
                    List<RestrictionEnzyme> uniques = allEnzymes.stream().filter(enzyme -> enzyme.g() == 1).collect(Collectors.toList());
                    enzymeList = findCutters(sequenceDocument, uniques, true); //find cutters from enzymes with 1 cut
                } else { //enzymes that cut at least once
                    List<RestrictionEnzyme> moreThanZeroCuts = allEnzymes.stream().filter(enzyme -> enzyme.g() > 0).collect(Collectors.toList());
                    enzymeList = findCutters(sequenceDocument, moreThanZeroCuts, false);
                }
            }
            // The rows are cut back to a single new row before the values are set. Only that last
            // row and the template combo receive the new candidates, and the first candidate
            // becomes the default of both when the list is not empty.
            resetMultipleEnzymeFields();
            final List<OptionValue> candidateEnzymes = toOptionValues(enzymeList);
            int numMultipleOptions = multipleEnzymesOptions.getValues().size();
            ComboBoxOption<OptionValue> comboBoxOption = (ComboBoxOption<OptionValue>) multipleEnzymesOptions.getValues().get(numMultipleOptions -1).getOption("cutWithOption");
            comboBoxOption.setPossibleValues(candidateEnzymes);
            cutWithEnzymeOption.setPossibleValues(candidateEnzymes);
            if(!candidateEnzymes.isEmpty()) {
                comboBoxOption.setDefaultValue(candidateEnzymes.get(0));
                cutWithEnzymeOption.setDefaultValue(candidateEnzymes.get(0));
            }
        });
    }

    private void resetMultipleEnzymeFields() {
        for (Options multipleEnzymesOption : multipleEnzymesOptions.getValues()) {
            multipleEnzymesOptions.removeValue(multipleEnzymesOption);
        }
        multipleEnzymesOptions.addValue(true);
    }

    /**
     * In unique cutters mode the enzyme set value named all_enzymes is used. Otherwise the value
     * whose name equals the selected candidate's name is used, and null is returned when no value
     * matches.
     */
    private EnzymeSetDocument getSelectedEnzymeSetDocument() {
        List<EnzymeSetDocumentOptionValue> possibleValues = enzymeSetDocumentOption.getPossibleOptionValues();
        Optional<EnzymeSetDocumentOptionValue> optionalEnzymeSetDocumentOptionValue;    // hack to get out and select the all enzymes enzymeSetDocumentOptionValue
        if(uniqueCuttersKey.equals(candidateEnzymesOption.getValue().getName())) {
            optionalEnzymeSetDocumentOptionValue = possibleValues.stream().filter(possibleValue -> allEnzymesKey.equals(possibleValue.getName())).findFirst();
        } else {
            optionalEnzymeSetDocumentOptionValue = possibleValues.stream().filter(possibleValue -> candidateEnzymesOption.getValue().getName().equals(possibleValue.getName())).findFirst();
        }

        return (EnzymeSetDocument) optionalEnzymeSetDocumentOptionValue.map(DocumentOptionValue::document).orElse(null);
    }

    @Nonnull
    private List<RestrictionEnzyme> findCutters(AnnotatedPluginDocument document, List<RestrictionEnzyme> selectedEnzymes, boolean shouldCutExactlyOnce) {
        // For each distinct pattern, the cuts on the sequence are found, taking circularity and
        // the SequenceIndexHelper translations into account. Enzymes whose pattern finds no cut
        // are removed from allEnzymes, and enzymes with exactly one cut go into cutters. Example:
        // A and B share a pattern cut once, C never cuts and D cuts three times; exact-once mode
        // returns [A, B] and the other mode returns [A, B, D], both sorted.
        Set<RestrictionEnzyme> cutters = new TreeSet<RestrictionEnzyme>();
        Set<RestrictionEnzyme> allEnzymes = new HashSet<>(selectedEnzymes);
        // A null document, or one that is not a SequenceDocument, gives an empty list rather than
        // an error.
        if (document == null) {
            return Collections.emptyList();
        }
        try {
            if (!(document.getDocument() instanceof SequenceDocument)) {
                return Collections.emptyList();
            }
            EnzymeSet allTheseEnzymes = new EnzymeSet("enzymesWithNumCutsGreaterThan0", allEnzymes);
            SequenceDocument sequence = (SequenceDocument) document.getDocument();
            SequenceCharSequence sequenceStrand = sequence.getCharSequence();
            Set<s> patterns = new HashSet<s>(allTheseEnzymes.getPatterns());
            int[] translations = SequenceIndexHelper.getTranslations(sequence);

            for (s pattern : patterns) {
                boolean sequenceIsCircular = sequence.isCircular();
                List<RestrictionEnzyme> enzymesForPattern = allTheseEnzymes.getEnzymesForPattern(pattern);
                List<?> cuts = CutSiteFinder.findCuts(enzymesForPattern, sequenceStrand, sequenceIsCircular, new e(1, Integer.MAX_VALUE), translations);
                if (cuts.isEmpty()) {
                    enzymesForPattern.forEach(allEnzymes::remove);
                } else if (cuts.size() == 1) {
                    cutters.addAll(enzymesForPattern);
                }

            }
        } catch (DocumentOperationException e) {
            // A failure to load the document becomes an unchecked IllegalStateException that
            // carries the original message.
            throw new IllegalStateException("Cannot get the document: " + e.getMessage());
        }
        List<RestrictionEnzyme> uniqueCutters = new ArrayList<RestrictionEnzyme>(cutters);
        Collections.sort(uniqueCutters);
        List<RestrictionEnzyme> allEnzymesList = new ArrayList<RestrictionEnzyme>(allEnzymes);
        Collections.sort(allEnzymesList);
        return shouldCutExactlyOnce? uniqueCutters : allEnzymesList;
    }


    /**
     * The combo shows the two fixed modes first, then an entry named mainDivider, then one value
     * for each enzyme set. The enzyme set values keep their own names, which
     * getSelectedEnzymeSetDocument later matches.
     */
    private List<OptionValue> getCandidateOptionValues() {
        List<OptionValue> result = new ArrayList<OptionValue>();
        result.add(uniqueCuttersValue);
        result.add(annotatedEnzymesValue);
        result.add(new OptionValue("mainDivider", "", ""));
        result.addAll(enzymeSetDocumentOption.getPossibleOptionValues());
        return result;
    }

    /**
     * A null or empty list gives a single value with an empty name, displayed as a space.
     * Otherwise each enzyme uses f() as both its name and its label.
     */
    private List<OptionValue> toOptionValues(List<RestrictionEnzyme> enzymeList) {
        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        if (enzymeList == null || enzymeList.isEmpty()) {
            optionValues.add(new OptionValue("", " ", "")); // placeholder so the combo box is never empty
        } else {
            for (RestrictionEnzyme enzyme : enzymeList) {
                optionValues.add(new OptionValue(enzyme.f(), enzyme.f(), ""));
            }
        }
        return optionValues;
    }

    /**
     * Returns null when there is no sequence document. Otherwise it returns the enzymes annotated
     * on the sequence, minus those whose g() is 0.
     */
    private EnzymeSet getAnnotatedEnzymeSet() {
        EnzymeSet enzymesFromSequence;
        if (sequenceDocument == null) {
            return null;
        }

        try {
            enzymesFromSequence = EnzymeAnnotationIndex.getAnnotatedEnzymes(new AnnotatedPluginDocument[] {sequenceDocument});
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Seems like we couldn't access some of the documents, which is strange because we checked for that already:" + e.getMessage()) ;
        }

        //Remove 0 cutters
        enzymesFromSequence.removeIf(enzyme -> enzyme.g() == 0);
        return enzymesFromSequence;
    }


    /**
     * A null argument is ignored and the current document is kept. The candidates are recomputed
     * only when the URN changes, so setting the same document again keeps the rows the user has
     * already chosen.
     */
    public void setSequenceDocument(AnnotatedPluginDocument sequenceDocument) {
        if(sequenceDocument == null) {
            return;
        }
        if (this.sequenceDocument == null || !this.sequenceDocument.getURN().equals(sequenceDocument.getURN())) {
            this.sequenceDocument = sequenceDocument;
            updateCandidateEnzymes();
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Errors from the superclass take priority. After that, any row with an empty value string
        // fails the check, and the message treats that case as an enzyme set with no enzyme that
        // cuts the backbone.
        String result = super.verifyOptionsAreValid();
        if(result != null) {
            return result;
        }

        for (Options multipleEnzymesOption : multipleEnzymesOptions.getValues()) {
            String s = multipleEnzymesOption.getOption("cutWithOption").getValueAsString();
            if(s.isEmpty()) {
                return "<html><b>An enzyme must be selected to digest your backbone</b>.<br>"+
                       "<br>The currently selected Enzyme Set does not contain any enzymes which cut the backbone sequence.  "+
                       "Please choose a different enzyme set, and then select the enzyme you wish to use.</html>";
            }
        }

        return null;
       
    }

    public AnnotatedPluginDocument getSequenceDocument() {
        return sequenceDocument;
    }

    public EnzymeSet getSelectedEnzymeSet() {
        // The names are deduplicated before lookup, so an enzyme chosen in several rows appears
        // once in the result.
        List<String> enzymeNames = multipleEnzymesOptions.getValues().stream().map(options -> options.getOption("cutWithOption").getValueAsString()).distinct().collect(Collectors.toList());
        List<RestrictionEnzyme> enzymes = new ArrayList<>();
        for (String enzymeName : enzymeNames) {
            enzymes.add(EnzymeSet.getEnzymeByName(enzymeName));
        }
        return new EnzymeSet("cutWithRestrictionEnzymeSelected", enzymes);

    }

    /**
     * alertPanel is assigned only inside createPanel, and getPanel is called right away.
     * updateWarningPanel still checks alertPanel for null. The divider is kept in a field so that
     * it is shown and hidden together with the panel.
     */
    private void addWarningPanel() {
        warningPanelName = "enzymeWarningPanel";
        Options warningPanel = new Options() {
            @Override
            protected JPanel createPanel() {
                alertPanel = new AlertPanel();
                return alertPanel;
            }
        };
        warningPanel.getPanel();

        addChildOptions(warningPanelName, "", null, warningPanel);
        warningDivider = addDivider("");
    }

    private void updateWarningPanel() {
        // A single warning is shown as it is. With several warnings, each one gets a "- " prefix
        // and ends with a newline; for example, two warnings give "- X, Y have…" and "- Z, W
        // have…" on separate lines. With no warnings, the panel and the divider are hidden.
        if (!warningMessages.isEmpty()) {
            ((Options) getChildOptions().get(warningPanelName)).setVisible(true);
            warningDivider.setVisible(true);
            String header = "<html>Some enzymes have the same recognition<br>pattern - one will be chosen arbitrarily</html>";
            StringBuilder message = new StringBuilder();
            for (String name: warningMessages) {
                if (warningMessages.size() == 1) {
                    message.append(name);
                } else {
                    message.append("- ").append(name).append("\n");
                }
            }
            if (alertPanel != null) {
                alertPanel.showAlert(header, message.toString() , AlertPanel.AlertLevel.WARNING);
            }
        } else {
            ((Options) getChildOptions().get(warningPanelName)).setVisible(false);
            warningDivider.setVisible(false);
        }

    }
}
