/*
 * Builds the settings dialog for a two-condition DESeq2 comparison and keeps the derived values
 * the run reads. These are a track-name to condition map ("A", "B" or "NONE"), the qualifier
 * values behind each condition, and placeholder replacements for the R script. With documents,
 * conditions come either from a qualifier that has exactly two distinct values or from a per-track
 * radio table; radio, combo and table listeners all funnel into refreshAssignments. Without
 * documents, a free-text qualifier name replaces the combo and no table is built. The R executable
 * field is shown only on Linux, and a hyperlink opens the script with default replacements
 * applied.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.common.RadioTableOption;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;

/**
 * Options for comparing expression levels between two conditions with DESeq2.
 */
public class DESeqOptions extends Options{

    /**
     * Track name to "A", "B" or "NONE"; replaced wholesale by refreshAssignments and edited in
     * place by the table's row listeners.
     */
    private Map<String, String> assignments;
    /**
     * Script placeholder such as "{{FITTYPE}}" mapped to its substituted text; withReplacement
     * always returns a fresh copy, so the field is reassigned on each change.
     */
    private Map<String, String> replacements;
    /**
     * Null when assignment is manual or only the placeholder qualifier exists; otherwise the
     * qualifier whose values define the conditions.
     */
    private String assignedQualifier;
    /**
     * Qualifier name to a map of "A"/"B" to the qualifier value first seen for that condition;
     * entries accumulate across every computeAssignments call and are never cleared.
     */
    private Map<String, Map<String, String>> conditionValues = new HashMap<>();

    private ExecutableFileSelectionOption rExecutableOption;
    private RadioTableOption<OptionValue, TrackValue> manualAssignmentTable;
    /**
     * Index 0 is automatic and index 1 is manual; the listeners and refreshAssignments compare
     * against these exact instances.
     */
    private final OptionValue[] assignmentValues = new OptionValue[]{new OptionValue("automaticAssignment", "Automatically by field"), new OptionValue("manualAssignment", "Manually")};
    private RadioOption<OptionValue> assignmentRadio;
    private ComboBoxOption<OptionValue> qualifierCombo;
    private StringOption qualifierField;//Used instead of the combo box when no documents are given
    private ComboBoxOption<OptionValue> fitTypeCombo;
    /**
     * Name of the single blank combo entry used when no candidate qualifier exists;
     * refreshAssignments treats it as "no qualifier".
     */
    private static final String emptyQualifierValue = "emptyQualifier";
    private static final String autoAssignQualifiersKey = "autoAssignQualifiers";
    private static final String rExecutableKey = "rExecutable";



    public DESeqOptions(AnnotatedPluginDocument[] documents, List<SequenceTrack> representativeExpressionTracks, boolean showWarningToSelectAllContigs) throws DocumentOperationException {
        beginAlignHorizontally(null, false);
        final String DESeq2Citation = "https://bioconductor.org/packages/release/bioc/html/DESeq2.html";

        addLabel("<html><center><font color=gray>Find differentially expressed genes between two conditions that" +
                " each have at least two replicates.</font></center></html>").setSpanningComponent(true);
        endAlignHorizontally();
        addLabel(" ");
        Options assignConditionsOptions = new Options(this.getClass());



        addChildOptions("assignConditions", "Assign Conditions", "", assignConditionsOptions, 1.0, true );

        if(documents != null) {
            // Sized by track count, but computeAssignments at 108 replaces this map with a plain
            // HashMap copy before the table reads it.
            assignments = new ConcurrentHashMap<String, String>(representativeExpressionTracks.size());
            replacements = new ConcurrentHashMap<>();
            // Expression-value and builder-added qualifier names are excluded from candidates,
            // because they are not sample metadata.
            List<String> qualifiers = Stream.concat(ExpressionTrackBuilder.EXPRESSION_QUALIFIER_NAMES.stream(), ExpressionTrackBuilder.QUALIFIERS_ADDED_TO_TRACKS.stream()).collect(Collectors.toList());

            List<OptionValue> possibleQualifiers = findCandidateQualifiers(representativeExpressionTracks, qualifiers);
            final boolean userMustInputQualifier = possibleQualifiers.isEmpty();


            assignmentRadio = assignConditionsOptions.addRadioOption("autoAssignRadio", "", assignmentValues, assignmentValues[0], Alignment.VERTICAL_ALIGN);
            // The combo needs at least one entry, since possibleQualifiers.get(0) supplies the
            // default value.
            if(userMustInputQualifier) {
                possibleQualifiers = Collections.singletonList(new OptionValue(emptyQualifierValue, " "));
            }
            qualifierCombo = assignConditionsOptions.addComboBoxOption(autoAssignQualifiersKey, "", possibleQualifiers, possibleQualifiers.get(0));
            qualifierCombo.setDescription("A field on the expression tracks which can be used for assigning replicates to conditions");
            qualifierCombo.setFillHorizontalSpace(true);
            final String sampleAssignmentHelpMessage = "<html>" + HelpTexts.getSampleAssignmentHelp() + "</html>";
            // The qualifier combo and help button are shown beside the automatic choice and depend
            // on it being selected.
            assignmentRadio.addDependent(assignmentRadio.getPossibleOptionValues().get(0), qualifierCombo, true);
            assignmentRadio.addDependent(assignmentRadio.getPossibleOptionValues().get(0), addHelpOption(assignConditionsOptions, "Assigning Samples to Conditions Help", sampleAssignmentHelpMessage), true);
            assignmentRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            // Fires when the radio changes, which is after construction, so manualAssignmentTable
            // (assigned at 109) is set by then. The table is editable only in manual mode, and
            // assignments are recomputed in either mode.
            assignmentRadio.addChangeListener(() -> {
                if(assignmentRadio.getValue().equals(assignmentValues[0])) {
                    ThreadUtilities.invokeNowOrWait(() -> manualAssignmentTable.setEnabled(false));
                    refreshAssignments(representativeExpressionTracks);
                }
                else {

                    ThreadUtilities.invokeNowOrWait(() -> manualAssignmentTable.setEnabled(true));
                    refreshAssignments(representativeExpressionTracks);
                }
                if(userMustInputQualifier) {
                    qualifierCombo.setEnabled(false);
                }
            });
            // Must run before createAssignmentTable, which preselects each row from
            // this.assignments.
            assignments = computeAssignments(qualifierCombo.getDefaultValue().toString(), representativeExpressionTracks, assignments);
            manualAssignmentTable = createAssignmentTable(representativeExpressionTracks);

            // Table enabling is done on the event thread, matching the enabling done in the radio
            // listener.
            ThreadUtilities.invokeNowOrWait(() -> manualAssignmentTable.setEnabled(!assignmentRadio.getValue().equals(assignmentValues[0])));
            qualifierCombo.addChangeListener(() -> refreshAssignments(representativeExpressionTracks));
            assignConditionsOptions.addCustomOption(manualAssignmentTable);

            manualAssignmentTable.setSpanningComponent(true);
            manualAssignmentTable.setVerticalWeight(1);
            assignConditionsOptions.beginAlignHorizontally(null, false);
            assignConditionsOptions.addLabel("<html><center><font color=gray>Group samples into conditions for comparison, by assigning to condition A or B.<br/> " +
                    "Any samples in the \"-\" column will be excluded from the analysis.</font></center></html>").setSpanningComponent(true);
            assignConditionsOptions.endAlignHorizontally();

            //Without candidate qualifiers, switch to manual assignment
            if(qualifierCombo.getValueAsString().equals(emptyQualifierValue)) {
                // With no usable qualifier, the dialog is forced into manual mode and the
                // automatic choice is disabled.
                assignmentRadio.setValue(assignmentValues[0], false);
                assignmentRadio.setValue(assignmentValues[1], true);
                assignmentValues[0].setEnabled(false);
                assignmentValues[1].setEnabled(true);
            }

        }
        else {
            //No documents: let the user type the qualifier name
            qualifierField = assignConditionsOptions.addStringOption(autoAssignQualifiersKey, "Automatically assign using qualifier", "");
            qualifierField.addChangeListener(() -> refreshAssignments(representativeExpressionTracks));
        }
        // Runs on both paths; without documents assignmentRadio is null, so assignedQualifier
        // becomes the typed name unless it equals the placeholder.
        refreshAssignments(representativeExpressionTracks);

        List<OptionValue> fitTypes = Arrays.asList(
                new OptionValue("parametric", "Parametric"),
                new OptionValue("local", "Local"),
                new OptionValue("mean", "Mean")
        );

        beginAlignHorizontally(null, false);
        fitTypeCombo = addComboBoxOption("fitType", "Fit Type", fitTypes, fitTypes.get(0));
        fitTypeCombo.setDescription("The type of model used to fit the data");
        addHelpButton("Fit Type Help", "<html>" + HelpTexts.getFitTypeHelp() + "</html>");
        endAlignHorizontally();
        addLabel(" ");
        // Keyed by the combo's name, for example "fitType" becomes "{{FITTYPE}}", and the value is
        // quoted for R.
        fitTypeCombo.addChangeListener(() -> replacements = withReplacement(fitTypeCombo.getName(), fitTypeCombo.getValueAsString(), true, replacements));

        // Seeds the fit-type replacement so it exists before any user change.
        replacements = withReplacement(fitTypeCombo.getName(), fitTypeCombo.getValueAsString().toLowerCase(), true, replacements);

        // Inserted unquoted, because the value is R code rather than a string literal.
        replacements = withReplacement("LIBPATHS", getLibPathsCode(), false, replacements);

        String executable = "R";
        // Only Linux searches for R; elsewhere, or if the search throws, the field defaults to
        // "R".
        if(SystemUtilities.isLinux()) {
            try {
                executable = RRunner.findRExecutable();
            } catch (IOException | DocumentOperationException ex) {
                com.nordedex.geneious.common.logging.Log.warning("No R executable in path, will require user-input");
            }
        }
        rExecutableOption = addExecutableFileSelectionOption(rExecutableKey, "R executable:", executable);
        rExecutableOption.setDescription("Specify the location of R on your computer or local network");
        rExecutableOption.setPreferredWidth(100);
        // Hidden on other platforms, where the user is not asked for the executable.
        rExecutableOption.setVisible(SystemUtilities.isLinux());

        if(showWarningToSelectAllContigs) {
            beginAlignHorizontally(null, false);
            addLabel("<html><center><b>Warning</b>: If reads were mapped to multiple reference sequences, " +
                    "for <br/>correct results you must select and run this on all reference sequences at once.</center></html>").setSpanningComponent(true);
            endAlignHorizontally();
        }


        String citeString = "This operation runs DESeq2 using the R package. " +
                "Please cite <a href=\"" + DESeq2Citation +"\">DESeq2</a> if you publish your results.";
        // The link runs scriptSourceViewer rather than opening a page.
        String scriptLink = "View the <a href=\"" + DefaultHyperlinkListener.getUrlForMethod(scriptSourceViewer) +
                "\">R script</a> used to run DESeq2.";

        addLabel("<html><center><font color=gray>" + citeString +
                "<br/>" + scriptLink + "</font></center></html>").setSpanningComponent(true);

    }

    /**
     * Recomputes assignments from the current qualifier, mirrors them into the table on the event
     * thread, then sets assignedQualifier.
     */
    private void refreshAssignments(List<SequenceTrack> representativeExpressionTracks) {
        String qualifier = qualifierField == null ? qualifierCombo.getValueAsString() : qualifierField.getValueAsString();
        assignments = computeAssignments(qualifier, representativeExpressionTracks, assignments);
        ThreadUtilities.invokeNowOrWait(() -> applyAssignmentsToTable(assignments));
        // Parsed as (manual selected) || (placeholder qualifier); either case yields null.
        assignedQualifier = assignmentRadio != null && assignmentRadio.getValue().equals(assignmentValues[1]) || emptyQualifierValue.equals(qualifier) ? null : qualifier;
    }

    /*
    Identifies qualifiers containing only two distinct values, these may indicate candidates to associate samples with
    two different conditions
    */
    static List<OptionValue> findCandidateQualifiers(List<SequenceTrack> representativeExpressionTracks, List<String> qualifiers) {
        // Qualifier name to a count per displayed value; only the number of distinct values is
        // used later.
        Map<String, Map<String, Integer>> qualifierValues = new HashMap<>();
        for (SequenceTrack track : representativeExpressionTracks) {
            List<SequenceAnnotationQualifier> trackQualifiers = track.getQualifiers();
            for (SequenceAnnotationQualifier qualifier : trackQualifiers) {
                String name = qualifier.getName();
                String value = qualifier.getDisplayedValue(false);

                // Skips excluded names; all other qualifiers on every track are counted.
                if(!qualifiers.contains(name)) {
                    if(qualifierValues.get(name) == null) {
                        Map<String, Integer> values = new HashMap<>();
                        values.put(value, 1);
                        qualifierValues.put(name, values);
                    }
                    else {
                        qualifierValues.get(name).merge(value, 1, (a, v) -> a + v);
                    }

                }
            }

        }

        Set<OptionValue> optionValues = new HashSet<>();
        for (Map.Entry<String, Map<String, Integer>> entry : qualifierValues.entrySet()) {
            String name = entry.getKey();
            Map<String, Integer> valueNumbers = entry.getValue();
            // Exactly two distinct values across all tracks, for example treatment = {control,
            // treated}; one or three values are rejected.
            if(valueNumbers.size() == 2) {
                optionValues.add(new OptionValue(name, name));
            }
        }

        List<OptionValue> possibleQualifiers = new ArrayList<>(optionValues);

        // The HashSet has no order, so the list is sorted by name to give a stable combo order.
        possibleQualifiers.sort(Comparator.comparing(OptionValue::getName));
        return possibleQualifiers;
    }

    public Map<String, Map<String, String>> getConditionValues() {
        return conditionValues;
    }

    public Map<String, String> getAssignments() {
        return assignments;
    }

    public void setAssignments(Map<String, String> assignments) {
        this.assignments = assignments;
    }

    /**
     * Returns a copy of the given track name to condition assignments, updated from the tracks' qualifier values
     * @param qualifier The name of the qualifier whose values decide the conditions
     * @param tracks The tracks to add to the map
     * @param initialAssignments The assignments to start from, may be null
     */
    Map<String, String> computeAssignments(String qualifier, List<SequenceTrack> tracks, Map<String, String> initialAssignments) {
        // The result is a new map; the caller's map is only read. The condition A/B slots restart
        // empty on each call.
        Map<String, String> assignments = initialAssignments == null ? new HashMap<>() : new HashMap<>(initialAssignments);

        String conditionA = null;
        String conditionB = null;
        // A null qualifier or track list returns the copied initial assignments unchanged.
        if(qualifier != null && tracks != null) {
            for(SequenceTrack t : tracks) {
                boolean assignedCondition = false;
                //Hope there's only one... really should use a Map for qualifiers
                for (SequenceAnnotationQualifier q : t.getQualifiers()) {
                    if(q.getName().equals(qualifier)) {
                        // The first value met becomes A, in track order. For example, t1
                        // cond=treated and t2 cond=control give treated=A and control=B.
                        if(conditionA == null) {
                            conditionA = q.getValue();
                            conditionValues = putConditionValue(conditionValues, qualifier, "A", conditionA);

                        }
                        // B takes the first value differing from A; any third value matches
                        // neither, so that track keeps its earlier entry.
                        if(conditionB == null && !q.getValue().equals(conditionA)) {
                            conditionB = q.getValue();
                            conditionValues = putConditionValue(conditionValues, qualifier, "B", conditionB);
                        }

                        // Each track is assigned from the value of its matching qualifier.
                        if (q.getValue().equals(conditionA)) {
                            assignments.put(t.getName(), "A");
                            assignedCondition = true;
                        }
                        if (q.getValue().equals(conditionB)) {
                            assignments.put(t.getName(), "B");
                            assignedCondition = true;
                        }
                    }
                    else if(!assignedCondition) {
                        // A qualifier that does not match sets "NONE" only until a match on this
                        // track assigns a condition; later non-matching qualifiers leave A or B
                        // alone. A track with no qualifiers keeps its initial entry.
                        assignments.put(t.getName(), "NONE");
                    }

                }
            }
        }
        return assignments;
    }

    /**
     * Mutates and returns the same map, creating a two-slot inner map for a new qualifier name.
     */
    private Map<String, Map<String, String>> putConditionValue(Map<String, Map<String, String>> conditionValues, String qualifierName, String condition, String qualifierValue) {
        conditionValues.computeIfAbsent(qualifierName, k -> new HashMap<>(2));

        Map<String, String> values = conditionValues.get(qualifierName);
        values.put(condition, qualifierValue);
        conditionValues.put(qualifierName, values);
        return conditionValues;
    }



    /**
     * Selects each assigned condition in the row named after the track; the assertion fails off
     * the event thread.
     */
    private void applyAssignmentsToTable(Map<String, String> assignments) {
        Utils.assertIsEventThread();
        for (String name : assignments.keySet()) {
            String preSelectedCondition = assignments.get(name);
            TrackValue optionVal = manualAssignmentTable.getRow(name);
            manualAssignmentTable.setSelectedValue(optionVal, preSelectedCondition);
        }

    }

    /**
     * Returns null when the path is empty, missing, not a regular file or not executable.
     */
    File getRExecutable() {
        String exePath = rExecutableOption.getValueAsString();
        if(exePath.isEmpty()) {
            return null;
        }
        File rExecutable = new File(exePath);
        return rExecutable.exists() && rExecutable.isFile() && rExecutable.canExecute() ? rExecutable : null;
    }

    /**
     * Makes it easier to manage options for replacement into the R script
     */
    private Map<String, String> withReplacement(String option, String value, boolean surroundQuotes, Map<String, String> replacements) {
        // Copies rather than mutates, so maps already returned by getReplacements stay unchanged.
        Map<String, String> newMap;
        if(replacements != null) {
            newMap = new HashMap<>(replacements);
        }
        else {
            newMap = new HashMap<>();
        }
        String quotedValue = surroundQuotes ? "\"" + value + "\"" : "" + value;
        // Example: ("fitType", "local", true) stores "{{FITTYPE}}" → "\"local\"".
        newMap.put("{{" + option.toUpperCase() + "}}", quotedValue);
        return newMap;
    }

    public Map<String, String> getReplacements() {
        return replacements;
    }

    /**
     * On Linux the working-directory "library" folder is put ahead of the existing R library
     * paths; elsewhere it becomes the only library path.
     */
    private static String getLibPathsCode() {
        return SystemUtilities.isLinux() ? ".libPaths(c(paste(getwd(), \"library\", sep = \"/\"), .libPaths()))" :      ".libPaths(c(paste(getwd(), \"library\", sep = \"/\")))";
    }

    /**
     * Same values the constructor seeds by default; used when no dialog state exists, such as the
     * script viewer.
     */
    static Map<String, String> getDefaultReplacements() {
        Map<String, String> replacements = new HashMap<>(2);
        replacements.put("{{LIBPATHS}}", getLibPathsCode());
        replacements.put("{{FITTYPE}}", "\"parametric\"");
        return replacements;
    }

    public String getAssignedQualifier() {
        return assignedQualifier;
    }

    /**
     * Capitalises the first letter, so "parametric" gives "Parametric"; a one-character value is
     * uppercased and an empty value stays empty.
     */
    public String getFitType() {
        final String fitType = fitTypeCombo.getValueAsString();
        return fitType.length() > 1 ? fitType.substring(0, 1).toUpperCase() + fitType.substring(1) :
                fitType.toUpperCase();
    }

    /**
     * Throws if assignmentRadio was never created, which happens on the no-documents path.
     */
    public boolean isManualAssignment() { return assignmentRadio.getValueAsString().equals("manualAssignment");
    }

    /**
     * Builds one row per track with columns "-", A and B, preselected from this.assignments. A
     * null track list gives an empty table.
     */
    private RadioTableOption<OptionValue, TrackValue> createAssignmentTable(List<SequenceTrack> tracks) {
        if(tracks == null) {
            tracks = new ArrayList<>();
        }

        // Insertion order fixes the column order NONE, A, B.
        Map<String, OptionValue> options = new LinkedHashMap<>();
        options.put("NONE", new OptionValue("NONE", "-", "No condition"));
        options.put("A", new OptionValue("A", "A", "Condition A"));
        options.put("B", new OptionValue("B", "B", "Condition B"));

        List<TrackValue> trackValues = new ArrayList<>(tracks.size());

        Map<TrackValue, OptionValue> assignments = new HashMap<>();
        for (SequenceTrack track : tracks) {
            TrackValue val = new TrackValue(track);
            trackValues.add(val);
            assignments.put(val, options.get(this.assignments.get(track.getName())));
        }
        RadioTableOption<OptionValue, TrackValue> table = new RadioTableOption<>("manualAssignmentTable", "",
                new ArrayList<>(options.values()), trackValues, assignments);
        table.setPreferredHeight(160);
        table.setPreferredWidth(600);
        for (TrackValue value : trackValues) {
            // Each row writes its selected value back into this.assignments under the track name.
            table.addRowChangeListener(value, () -> {
                String assignment = table.getSelectedValue(value).toString();
                this.assignments.put(value.getTrack().getName(), assignment);
            });
        }
        return table;
    }

    /**
     * Table row value wrapping a sequence track, named after the track.
     */
    private static class TrackValue extends OptionValue {

        /**
         * Row value whose name and label are both the track name, so getRow(name) finds rows by
         * track name.
         */
        private final SequenceTrack track;
        private TrackValue(SequenceTrack track) {
            super(track.getName(), track.getName());
            this.track = track;
        }

        private SequenceTrack getTrack() {
            return track;
        }
    }

    /**
     * Add a button which displays some help text. The button will be permanently clickable even if  {@link #setEnabled(boolean)}
     * is set to false.
     * @param options the {@link Options} instance to which this help option is to be added.
     * @param title the title of the help dialog.
     * @param message the message to be displayed in the help dialog.
     */
    private Option addHelpOption(Options options, String title, String message) {
        // Returns the added option so callers can register it as a radio dependent.
        return options.addCustomOption(new PermanentlyEnabledOption(title, message));
    }

    /**
     * A button that is never disabled
     */
    private class PermanentlyEnabledOption extends ButtonOption {
        String title;
        String message;
        public PermanentlyEnabledOption(String title, String message) {
            // A random name gives each help button a distinct option key.
            super("help" + UUID.randomUUID().toString(), "", "");
            this.title = title;
            this.message = message;
        }

        @Override
        protected JPanel createComponent() {
            JPanel panel = new JPanel();
            panel.add(GuiUtilities.createHelpButton(title, message));
            return panel;
        }

        /**
         * Ignores disabling, so help stays clickable while its parent option is disabled.
         */
        @Override
        protected void handleSetEnabled(JPanel component, boolean enabled) {
            //Never set the button to be disabled
            component.setEnabled(true);
        }
    }

    private static DefaultHyperlinkListener.SerializableRunnable scriptSourceViewer = new DefaultHyperlinkListener.SerializableRunnable() {

        @Override
        public void run() {
            String result;
            try {
                // Reads the bundled "bread.R" script resource located through
                // CompareExpressionLevelsAnnotationGenerator.
                String rScript = FileUtilities.getTextFromFile(FileUtilities.getResourceForClass(CompareExpressionLevelsAnnotationGenerator.class, "bread.R"));
                // Fills placeholders with default values, not the current dialog choices.
                for(Map.Entry<String, String> replacement : DESeqOptions.getDefaultReplacements().entrySet()){
                    rScript = rScript.replace(replacement.getKey(), replacement.getValue());
                }
                //Unescape double quotes in link markup
                result = rScript.replace("href=\\\"", "href=\"").replace("\\\">", "\">");
            } catch (IOException e) {
                e.printStackTrace();
                result = "Something went wrong when fetching the script file.";
            }

            Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"OK"}, "R Script Source Code"), result);
        }
    };

}
