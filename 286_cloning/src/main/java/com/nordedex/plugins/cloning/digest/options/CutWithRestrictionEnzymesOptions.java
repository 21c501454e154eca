/*
 * Lets the user pick one or more restriction enzymes to digest a backbone document. A candidate
 * combo chooses where enzyme names come from: enzymes kept by the unique-cutter filter, enzymes
 * annotated on the document, or a named enzyme set. Each candidate change, and each new document
 * given to setDocument, replaces the multiple-options group of enzyme dropdowns with a single
 * field offering the new list. Editing those dropdowns regroups the chosen names by recognition
 * pattern and shows or hides a warning panel for names sharing a pattern. updateSelectedEnzymes or
 * loadSelectedEnzymes then fill the set returned by getSelectedEnzymes.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.privateApi.DocumentOptionValue;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.digest.RestrictionDigestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JPanel;

/**
 * Allows the user to choose a set of enzymes from options.  By default will show unique cutters.
 */
public class CutWithRestrictionEnzymesOptions extends Options implements BackboneDocumentSettable {

    /**
     * Names of the candidate values; getEnzymeSetDocument compares the selected value's name
     * against these, and allEnzymesKey names the enzyme set searched when unique cutters are
     * chosen.
     */
    private final static String uniqueCuttersKey = "uniqueCutters";
    private final static String allEnzymesKey = "all_enzymes";
    private final static String annotatedEnzymesKey = "annotatedEnzymes";

    private final OptionValue uniqueCuttersOption = new OptionValue(
            uniqueCuttersKey,
            "Unique Cutters", "Unique cutters for the sequence"
    );

    private final OptionValue annotatedEnzymesOption = new OptionValue(
            annotatedEnzymesKey,
            "Annotated Enzymes", "Consider all enzymes that are annotated on the sequence"
    );
    /**
     * Backbone document the enzyme list is computed against; stays null until setDocument receives
     * a non-null document.
     */
    private AnnotatedPluginDocument document;

    /**
     * Created with no documents; its possible values become the enzyme set entries of the
     * candidate combo and are looked up again by name in getEnzymeSetDocument.
     */
    private final EnzymeSetDocumentOption enzymeSetDocumentOption = EnzymeSetDocumentOption.create(
            "enzymeSetDocument",
            "Enzyme Set:",
            Collections.emptyList()
    );

    private ComboBoxOption<OptionValue> candidateEnzymesOption = null;
    /**
     * The template's dropdown; onCandidateChanged gives it the same possible values and default as
     * the live field.
     */
    private final Options.ComboBoxOption<OptionValue> cutWithTemplateOption;
    private final MultipleOptions enzymeFields;
    /**
     * Duplicate-pattern messages, rebuilt from scratch on every change to the enzyme fields.
     */
    private final List<String> warnings;

    private String warningPanelName = "enzymeWarningPanel";
    private Option divider;
    private AlertPanel warningPanel;

    public CutWithRestrictionEnzymesOptions(Class cl) {
        this(cl, "");
    }

    private CutWithRestrictionEnzymesOptions(Class cl, String preferenceNameSuffix) {
        super(cl, preferenceNameSuffix);

        // The combo starts on unique cutters, but the constructor builds no enzyme list; that
        // first happens when setDocument receives a document.
        candidateEnzymesOption = addComboBoxOption(
                "candidateEnzymes",
                "Candidate Enzymes: ",
                buildCandidateValues(),
                uniqueCuttersOption
        );

        candidateEnzymesOption.setRestorePreferenceApplies(true);

        final MultipleEnzymesOptions template = new MultipleEnzymesOptions();
        cutWithTemplateOption = template.getCutWithOption();
        cutWithTemplateOption.setRestorePreferenceApplies(true);

        enzymeFields = addMultipleOptions("multipleEnzymesFields", template, false);

        // Registered only after enzymeFields exists, since onCandidateChanged rebuilds that group.
        candidateEnzymesOption.addChangeListener(this::onCandidateChanged);

        enzymeFields.addChangeListener(this::onEnzymeFieldsChanged);

        warnings = new ArrayList<>();
        // Must run during construction because updateWarningVisibility uses the child options and
        // divider created here.
        initWarningPanel();
    }

    /**
     * Set only by updateSelectedEnzymes or loadSelectedEnzymes; null until one of them stores a
     * set.
     */
    private EnzymeSet selectedEnzymes;
    public EnzymeSet getSelectedEnzymes() {

        return selectedEnzymes;
    }

    private void onEnzymeFieldsChanged() {
        // The first visibility flag is true only while there are 11 or fewer fields.
        enzymeFields.setButtonVisibility(enzymeFields.getValues().size() <= 11, true);
        rebuildWarnings();
        updateWarningVisibility();
    }

    private void rebuildWarnings() {
        warnings.clear();
        // Only patterns chosen by two or more fields produce a message; picking the same enzyme in
        // two fields also forms such a group.
        for(List<String> enzymesInGroup : groupByRecognitionPattern().values().stream().filter(items -> items.size() > 1).collect(Collectors.toList())) {
            StringBuilder builder = new StringBuilder();
            for (String enzyme : enzymesInGroup) {
                builder.append(enzyme).append(", ");
            }
            // Drops the trailing ", " after the last name: "A, B, " has length 6, so substring(0,
            // 4) leaves "A, B".
            int commaSeparatorLength = 2;
            int listLength = builder.toString().length();
            builder = new StringBuilder(builder.substring(0, listLength - commaSeparatorLength));
            warnings.add(builder + " have the same recognition pattern - one will be chosen arbitrarily");
        }
    }

    @Nonnull
    private Map<RestrictionPattern, List<String>> groupByRecognitionPattern() {
        // Keys are RestrictionPattern objects, so grouping depends on that class's equals and
        // hashCode.
        Map<RestrictionPattern, List<String>> enzymeSetGroup = new HashMap<>();
        List<Options> enzymeOptions = enzymeFields.getValues();
        for (Options enzymeOption : enzymeOptions) {
            String enzymeName = enzymeOption.getOption("cutWithOption").getValueAsString();
            // Names that EnzymeSet does not recognise give no pattern and are skipped rather than
            // grouped.
            RestrictionPattern enzymePattern = EnzymeSet.getEnzymeByName(enzymeName) != null ?
                    EnzymeSet.getEnzymeByName(enzymeName).getRecognitionPattern() : null;
            if (enzymePattern == null) {
                continue;
            }

            if (enzymeSetGroup.get(enzymePattern) != null) {
                List<String> existingValues = enzymeSetGroup.get(enzymePattern);
                existingValues.add(enzymeName);
            } else {
                List<String> values = new ArrayList<>();
                values.add(enzymeName);
                enzymeSetGroup.put(enzymePattern, values);
            }
        }
        return enzymeSetGroup;
    }

    /**
     * Resolves the enzyme set document first, outside the invokeNowOrWait block, then computes the
     * enzymes for the current candidate and replaces all enzyme fields with one field offering
     * them.
     */
    private void onCandidateChanged() {
        EnzymeSetDocument enzymeSetDocument = null;
        if(!annotatedEnzymesKey.equals(candidateEnzymesOption.getValue().getName())) {
            enzymeSetDocument = getEnzymeSetDocument();
        }

        final EnzymeSetDocument capturedSetDocument = enzymeSetDocument;
        ThreadUtilities.invokeNowOrWait(() -> {
            List<RestrictionEnzyme> enzymes = Collections.emptyList();
            // Annotated enzymes come from the document itself; a null result leaves the list
            // empty.
            if (annotatedEnzymesKey.equals(candidateEnzymesOption.getValue().getName())) {
                EnzymeSet enzymesWithCuts = RestrictionDigestUtils.getEnzymesWithCuts(document);
                if (enzymesWithCuts != null) {
                    enzymes = new ArrayList<>(enzymesWithCuts);
                }
            } else {
                // A missing enzyme set document gives an empty list, which toOptionValues turns
                // into one blank entry.
                List<RestrictionEnzyme> enzymeList = capturedSetDocument != null ? new ArrayList<>(capturedSetDocument.getEnzymes()) : Collections.emptyList();
                if(uniqueCuttersKey.equals(candidateEnzymesOption.getValue().getName())) {
                    // Unique cutters keep enzymes whose cut count is 1 and call
                    // filterUniqueCutters with true; a named set keeps any count above 0 and calls
                    // it with false.
                    List<RestrictionEnzyme> singleCutEnzymes = enzymeList.stream().filter(item -> item.getCutCount() == 1).collect(Collectors.toList());
                    enzymes = RestrictionDigestUtils.filterUniqueCutters(document, singleCutEnzymes, true);
                } else {
                    List<RestrictionEnzyme> multipleCutEnzymes = enzymeList.stream().filter(item -> item.getCutCount() > 0).collect(Collectors.toList());
                    enzymes = RestrictionDigestUtils.filterUniqueCutters(document, multipleCutEnzymes, false);
                }
            }
            // After the reset the group holds one field, so the last entry read below is that
            // field.
            resetEnzymeFields();
            List<OptionValue> options = toOptionValues(enzymes);

            int enzymeFieldsSize = enzymeFields.getValues().size();
            Options.ComboBoxOption<OptionValue> options1 = (Options.ComboBoxOption<OptionValue>) enzymeFields.getValues().get(enzymeFieldsSize - 1).getOption("cutWithOption");
            options1.setPossibleValues(options);

            cutWithTemplateOption.setPossibleValues(options);

            // The first enzyme becomes the default of both the live field and the template.
            if (!options.isEmpty()) {
                options1.setDefaultValue(options.get(0));
                cutWithTemplateOption.setDefaultValue(options.get(0));
            }
        });
    }

    private void resetEnzymeFields() {
        List<Options> currentFields = enzymeFields.getValues();
        for(Options option : currentFields) {
            enzymeFields.removeValue(option);
        }
        enzymeFields.addValue(true);
    }

    private EnzymeSetDocument getEnzymeSetDocument() {
        // For unique cutters the candidate name is not a set name, so the set named all_enzymes is
        // used; otherwise the set whose option name equals the selected candidate's name. No match
        // returns null.
        List<? extends DocumentOptionValue<EnzymeSetDocument>> enzymeSets = enzymeSetDocumentOption.getPossibleOptionValues();
        Optional<? extends DocumentOptionValue<EnzymeSetDocument>> currentlySelectedSet;

        if(uniqueCuttersKey.equals(candidateEnzymesOption.getValue().getName())) {
            currentlySelectedSet = enzymeSets.stream().filter(item -> allEnzymesKey.equals(item.getName())).findFirst();
        } else {
            currentlySelectedSet = enzymeSets.stream().filter(item -> candidateEnzymesOption.getValue().getName().equals(item.getName())).findFirst();
        }

        return currentlySelectedSet.map(documentOptionValue -> documentOptionValue.document()).orElse(null);
    }

    /**
     * Order shapes the combo: the two built-in choices, a divider entry with an empty label, then
     * one entry per enzyme set document.
     */
    private List<OptionValue> buildCandidateValues() {
        List<OptionValue> list = new ArrayList<>();
        list.add(uniqueCuttersOption);
        list.add(annotatedEnzymesOption);
        //----------built-in enzyme sets---------
        list.add(new OptionValue("mainDivider", "", ""));
        list.addAll(enzymeSetDocumentOption.getPossibleOptionValues());
        return list;
    }

    private List<OptionValue> toOptionValues(List<RestrictionEnzyme> list) {
        List<OptionValue> values = new ArrayList<>();
        // Null or empty input yields a single entry with an empty name and a blank label, so the
        // dropdown always has a value; verifyOptionsAreValid reports a field whose value is empty.
        if(list == null || list.isEmpty()) {
            values.add(new OptionValue("", " ", ""));
        } else {
            for(RestrictionEnzyme enzyme : list) {
                values.add(new OptionValue(enzyme.getName(), enzyme.getName(), ""));
            }
        }

        return values;
    }

    @Override
    public void setDocument(AnnotatedPluginDocument document) {
        // A null document is ignored and the previous one is kept.
        if(document == null) {
            return;
        }

        // Documents are compared by URN, so passing the same document again does not reset the
        // user's enzyme choices.
        if((this.document == null || !this.document.getURN().equals(document.getURN()))) {
            this.document = document;

            onCandidateChanged();
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Base validation messages take priority over the enzyme check.
        String message = super.verifyOptionsAreValid();
        if(message != null) {
            return message;
        }

        List<Options> enzymeOptions = enzymeFields.getValues();
        // Every field must hold a non-empty value; the first empty one returns the HTML message.
        for(Options enzymeOption : enzymeOptions) {
            String value = enzymeOption.getOption("cutWithOption").getValueAsString();
            if(value.isEmpty()) {
                return "<html><b>An enzyme must be selected to digest your backbone</b>." +
                        "<br><br>The currently selected Enzyme Set does not contain any enzymes which cut the backbone sequence." +
                        "  Please choose a different enzyme set, and then select the enzyme you wish to use.</html>";
            }
        }

        return null;
    }


    /**
     * @return The Document to use for the backbone
     */
    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    /**
     * @return The Enzymes that the user has selected for digestion from all the dropdowns in this set of options.
     */
    public EnzymeSet updateSelectedEnzymes() {
        // distinct removes names chosen in more than one field before each is looked up by name.
        List<String> enzymeNames = enzymeFields.getValues().stream()
                .map((Options options) -> options.getOption("cutWithOption").getValueAsString())
                .distinct()
                .collect(Collectors.toList());
        List<RestrictionEnzyme> enzymes = new ArrayList<>(enzymeNames.size());
        for (String enzymeName : enzymeNames) {
            enzymes.add(EnzymeSet.getEnzymeByName(enzymeName));
        }
        // With no fields the result is null; either way it replaces the stored selection.
        EnzymeSet enzymeSet = enzymes.isEmpty() ? null : new EnzymeSet("cutWithRestrictionEnzymeSelected", enzymes);
        this.selectedEnzymes = enzymeSet;
        return enzymeSet;
    }

    public void loadSelectedEnzymes(String serialised) {
        // Null or empty input keeps any existing selection.
        if(serialised == null || serialised.isEmpty()) {
            return;
        }

        selectedEnzymes = parseEnzymeSet(serialised, ",");
    }

    @Nullable
    public static EnzymeSet parseEnzymeSet(String serialised, String delimiter) {
        if(serialised == null || serialised.isEmpty()) {
            return null;
        }

        // String.split takes a regular expression, so a bare | would match the empty string and is
        // escaped; other delimiters are used as given, e.g. "A,B" with "," gives A and B.
        if("|".equals(delimiter)) {
            delimiter = "\\|";
        }

        List<String> enzymeNames = Arrays.asList(serialised.split(delimiter));
        List<RestrictionEnzyme> enzymes = new ArrayList<>(enzymeNames.size());
        for (String enzymeName : enzymeNames) {
            enzymes.add(EnzymeSet.getEnzymeByName(enzymeName));
        }
        EnzymeSet enzymeSet = enzymes.isEmpty() ? null : new EnzymeSet("cutWithRestrictionEnzymeSelected", enzymes);
        return enzymeSet;
    }

    private void initWarningPanel() {
        warningPanelName = "enzymeWarningPanel";

        // The instance initialiser calls getPanel so createPanel runs at once and assigns
        // warningPanel during construction.
        Options warningPanelOptions = new Options() {
            {
                getPanel();
            }

            @Override
            protected JPanel createPanel() {
                warningPanel = new AlertPanel();
                return warningPanel;
            }
        };

        // Registered as a named child so updateWarningVisibility can find it by warningPanelName;
        // the divider added after it is shown and hidden together with it.
        addChildOptions(warningPanelName, "", null, warningPanelOptions);

        divider = addDivider("");
    }

    private void updateWarningVisibility() {
        if(!warnings.isEmpty()) {
            Options warningPanelOptions = getChildOptions().get(warningPanelName);
            warningPanelOptions.setVisible(true);
            divider.setVisible(true);
            final String headline = "<html>Some enzymes have the same recognition<br>pattern - one will be chosen arbitrarily</html>";
            StringBuilder message = new StringBuilder();
            for(String warning : warnings) {
                // One warning is shown as is; several are each prefixed with "- " and end with a
                // newline.
                if(warnings.size() == 1) {
                    message.append(warning);
                } else {
                    message.append("- ").append(warning).append("\n");
                }
            }
            String warningText = message.toString();
            // The alert is set through invokeNowOrWait and skipped if createPanel has not assigned
            // the panel.
            ThreadUtilities.invokeNowOrWait(() -> {
                if(warningPanel != null) {
                    warningPanel.showAlert(headline, warningText, AlertPanel.AlertLevel.WARNING);
                }
            });
        } else {
            // No duplicates: hide both the panel and its divider.
            Options warningPanelOptions = getChildOptions().get(warningPanelName);
            warningPanelOptions.setVisible(false);
            divider.setVisible(false);
        }
    }
}
