/*
 * Provides the shared options model for cloning operations that join nucleotide sequences and
 * sequence lists into constructs. It builds the product, output and alert sections of the options
 * panel and keeps a CloningSequenceManager's wrappers in step with the user's tags, enzymes and
 * circularity choices. Most changes funnel into refreshConstructs, which has the helper recompute
 * sequences, then rebuilds tags, warnings, protein-ID alerts, the combination count and the
 * save-as-list state. The listenersEnabled flag is shared across these paths and is switched off
 * around programmatic updates so that setTags and similar calls do not start a nested refresh.
 * getCombinations enumerates index tuples over the wrappers, and validation turns helper warnings
 * into a one-line alert or a modal dialog.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.TagPanel;
import com.nordedex.plugins.cloning.PlaceholderTag;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.goldengate.GoldenGateSequenceWrapper;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply the enzyme choices, the enzyme set and which optional outputs apply. This base
 * class turns the selection into tags, drives refreshes through sequenceHelper, and exposes the
 * chosen output settings through plain getters.
 */
public abstract class CloningOptions extends VectorAndInsertOptions {
    /**
     * Name of the per-sequence document field that holds comma-separated protein IDs. It is read
     * both when filtering combinations and when judging whether the protein-ID alerts should be
     * shown.
     */
    private final String proteinIdsFieldName = "dotmaticsLuma.proteinIds";

    /**
     * Owns the wrappers that back the tags. It is assigned only after the superclass constructor
     * returns, which is why getAllTags checks it for null.
     */
    protected CloningSequenceManager<? extends CloningSequenceWrapper<?>> sequenceHelper;

    protected Options.BooleanOption savePrimersOption;
    protected Options.BooleanOption saveIntermediateProductsOption;
    private Options.BooleanOption saveReportOption;
    protected Options.BooleanOption saveInSubfolderOption;
    protected Options.BooleanOption saveResultsAsListOption;

    protected Options.StringOption subFolderNameOption;
    protected Options.ComboBoxOption<Options.OptionValue> enzymesOption;

    protected Options.BooleanOption circularProductOption;
    private AlertPanel warningAlertPanel;
    private AlertPanel lumaAlertPanel;
    protected Options.ComboBoxOption<Options.OptionValue> separateByOption;
    private TmOptions tmOptions;
    /**
     * Stays false until initializeSequenceTags has run. Until then, getSelectedDocuments returns
     * the raw input documents instead of deriving them from the tags.
     */
    private boolean usingPlaceholder = false;

    /**
     * Cached result of the last enumeration. It keeps its previous value, 0 initially, whenever
     * there are no wrappers to enumerate.
     */
    private long combinationCount;
    private final String combinationCountPrefix = "Number of possible combinations: ";
    protected Options.LabelOption combinationCountLabel;

    /**
     * Groups thousands for the combination label, so a count of 12345 is shown as "12,345".
     */
    private final DecimalFormat countFormat = new DecimalFormat("###,###");

    private static final String BATCH_SIZE_PREF_KEY = "Cloning.batchSizeOption";
    /**
     * Read once per options instance from the user preference key, with 1000 as the fallback when
     * the preference is absent.
     */
    private final int batchSize = UserEditablePreferences.getIntSettingIfNotPresent(BATCH_SIZE_PREF_KEY, 1000);
    /**
     * When the combination count exceeds this limit, shouldForceSaveAsList locks "Save constructs
     * as list" on, so 10001 results go into one list rather than 10001 documents.
     */
    protected final int maxCombinations = 10000;
    protected Options.ButtonOption primerButtonOption;
    protected Options primerOptions;

    /**
     * Delegates with isWorkflow false and the old layout.
     */
    public CloningOptions(AnnotatedPluginDocument[] documents,
                          CloningSequenceManager<? extends CloningSequenceWrapper<?>> sequenceHelper,
                          String optionsID) throws DocumentOperationException {
        this(documents, sequenceHelper, optionsID, false, LayoutType.OLD_LAYOUT);
    }

    /**
     * After the superclass has built the option components, this constructor stores the helper,
     * settles the save-as-list state, fills the combination label and shows any protein-ID alert.
     * saveResultsAsListOption must already exist here, because it is read straight away.
     */
    public CloningOptions(AnnotatedPluginDocument[] documents,
                          CloningSequenceManager<? extends CloningSequenceWrapper<?>> sequenceHelper,
                          String optionsID, boolean isWorkflow, LayoutType isNewModelLayout) throws DocumentOperationException {
        super(documents, optionsID, isWorkflow, isNewModelLayout);
        this.sequenceHelper = sequenceHelper;
        // Too many combinations, or a chosen "Separate results by" list, forces list output.
        // Otherwise the checkbox is re-enabled when more than one construct would be produced.
        // getCombinationCount re-enumerates on every call.
        if (shouldForceSaveAsList()) {
            forceSaveAsList();
        } else if (!saveResultsAsListOption.isEnabled() && getCombinationCount() > 1) {
            saveResultsAsListOption.setEnabled(true);
            saveResultsAsListOption.setDisabledValue(false);
        }
        // The label is set here from the real count, replacing the zero it was created with in
        // addOutputOptions.
        updateCombinationCount();
        updateCombinationLabel();
        // Only subclasses that opt in get an alert: an info alert when two or more lists carry
        // protein IDs, and a different one when a blank ID is found.
        if (supportsLumaIds()) {
            LumaCombinationValidity combinationValidity = getLumaCombinationValidity();
            if (combinationValidity == LumaCombinationValidity.MultipleAvailable) {
                showMultipleLumaAlert();
            } else if (combinationValidity == LumaCombinationValidity.SomeBlank) {
                showEmptyLumaAlert();
            }
        }
    }

    /**
     * The warning alert starts hidden, and showWarnings makes it visible later. Outside a workflow
     * it is wrapped in a child Options and its "more details" action opens the non-blocking
     * warning dialog. The protein-ID alert panel is added in every mode.
     */
    @Override
    protected void addAlertOptions(int maxClipCount, boolean allowUnlinearisedPlasmidInsertion) {
        warningAlertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        warningAlertPanel.setVisible(false);
        if (!isWorkflow) {
            warningAlertPanel.setActionOnMoreDetails(alertAction -> showWarningDialog(false));

            Options warningOptions = new Options(getClass());
            warningOptions.addCustomComponent(() -> warningAlertPanel);

            addChildOptions("warnings", "", "", warningOptions);
        }

        // The protein-ID alert is wrapped in a BorderLayout panel so that it stretches across the
        // spanning row.
        lumaAlertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        JPanel wrapperPanel = new JPanel();
        wrapperPanel.setLayout(new BorderLayout());
        wrapperPanel.add(lumaAlertPanel, BorderLayout.CENTER);
        addCustomComponent(() -> wrapperPanel).setSpanningComponent(true);

        addDivider("");
    }

    /**
     * Builds the compact alerts section from the two existing alert panels. The warning alert goes
     * first when it is currently visible, and the protein-ID alert goes first otherwise. The order
     * is fixed at build time.
     */
    @Override
    protected JComponent createAlertsPanel() {
        Options optionsPanel = new Options(getClass());
        optionsPanel.setVerticallyCompact(true);
        optionsPanel.setPlaceOptionsOnLeft(true);
        optionsPanel.setLeftAlignLabels(true);

        JPanel wrapperPanelLuma = new JPanel();
        wrapperPanelLuma.setLayout(new BorderLayout());
        wrapperPanelLuma.add(lumaAlertPanel, BorderLayout.CENTER);

        JPanel wrapperPanelWarnings = new JPanel();
        wrapperPanelWarnings.setLayout(new BorderLayout());
        wrapperPanelWarnings.add(warningAlertPanel, BorderLayout.CENTER);

        if (warningAlertPanel.isVisible()) {
            optionsPanel.addCustomComponent(() -> wrapperPanelWarnings);
            optionsPanel.addCustomComponent(() -> wrapperPanelLuma);
        } else {
            optionsPanel.addCustomComponent(() -> wrapperPanelLuma);
            optionsPanel.addCustomComponent(() -> wrapperPanelWarnings);
        }
        return optionsPanel.getPanel();
    }

    /**
     * Hook that subclasses can override to change what happens when the enzyme choice changes. By
     * default it does a full refresh that treats the linearisation site as changed.
     */
    protected SimpleListener getDefaultRefreshListener() {
        return getRefreshListener();
    }

    /**
     * Creates the output checkboxes, the sub-folder row, the "Separate results by" combo and the
     * count label. It also wires the enzyme, circular-product and tag changes to refreshes.
     * Several options are created hidden and are only shown through createOutputOptionsPanel when
     * a subclass makes them visible.
     */
    @Override
    protected void addOutputOptions() {
        addLabel("<html><strong>Output Options:</strong></html>");
        final SimpleListener refreshListener = getRefreshListener();

        // The enzyme combo exists only when addProductOptions found enzyme values, so the null
        // check covers subclasses that have none.
        if (enzymesOption != null) {
            enzymesOption.addChangeListener(getDefaultRefreshListener());
        }
        circularProductOption.addChangeListener(refreshListener);

        savePrimersOption = addBooleanOption("savePrimers", "Save unique primers", true);
        savePrimersOption.setDescription("Saves primers as a list in a subfolder of your constructs");
        savePrimersOption.setVisible(showsPrimerOptions());
        // With a disabled value of false, a disabled primer option reads as "do not save primers".
        savePrimersOption.setDisabledValue(false);

        saveIntermediateProductsOption = addBooleanOption("saveIntermediateProducts", "Save intermediate products", false);
        saveIntermediateProductsOption.setDescription("Saves intermediate products as a list in a subfolder of " +
                "your constructs");
        saveIntermediateProductsOption.setVisible(showsIntermediateProductOption());

        saveReportOption = addBooleanOption("saveReport", "Save assembly report", false);
        saveReportOption.setDescription("Saves assembly report");
        saveReportOption.setVisible(supportsAssemblyReport());

        saveResultsAsListOption = addBooleanOption("saveResultsAsList", "Save constructs as list", false);
        saveResultsAsListOption.setDisabledValue(false);
        // The option is enabled in workflows, or when at least one current tag is a sequence list,
        // because only then can more than one construct result.
        saveResultsAsListOption.setEnabled(isWorkflow || getSequenceListTags().stream().anyMatch(CloningTag::isSequenceList));
        saveResultsAsListOption.setVisible(false);
        saveResultsAsListOption.setDescription("<html>" +
                "Saves results as a list instead of outputting individual documents.<br>" +
                "Will auto enable when the number of combinations reaches " + maxCombinations + " to prevent filling up the local folder." +
                "</html>");

        final SimpleListener secondaryRefreshListener = getSecondaryRefreshListener();
        // Tag edits re-enter this listener through setTags, so the flag is cleared first to make
        // the nested call a no-op. It is restored before the secondary refresh, so that refresh
        // still runs.
        tagOption.addChangeListener(() -> {
            if (listenersEnabled) {
                listenersEnabled = false;

                // A movable backbone is re-applied to the new tag order, so the backbone stays in
                // the position expected by getTagsWithBackbone.
                if (isBackboneMovable() && getBackboneTag() != null) {
                    setTags(getTagsWithBackbone(getBackboneTag()));
                }
                // Re-derives the circular-product value from the current backbone and circular
                // state after the tags change.
                refreshSaveAsListState();

                saveResultsAsListOption.setDisabledValue(false);
                saveResultsAsListOption.setEnabled(getSequenceListTags().stream().anyMatch(CloningTag::isSequenceList));
                listenersEnabled = true;
                secondaryRefreshListener.objectChanged();
            }
        });

        // create sub-folder option elements in a horizontally aligned panel
        beginAlignHorizontally(null, false);
        saveInSubfolderOption = addBooleanOption("saveInSubfolder", "Save in sub-folder:", true);
        subFolderNameOption = addStringOption("subFolderName", "", getOperationName(), "Folder Name");
        endAlignHorizontally();
        subFolderNameOption.setFillHorizontalSpace(false);
        subFolderNameOption.setNumberOfColumns(15);
        // The folder name field is enabled only while "Save in sub-folder" is ticked.
        saveInSubfolderOption.addDependent(subFolderNameOption, true, false);
        // Workflows manage output placement themselves, so the sub-folder controls are hidden and
        // defaulted to off.
        if (isWorkflow) {
            warningAlertPanel.setVisible(false);
            saveInSubfolderOption.setDefaultValue(false);
            saveInSubfolderOption.setValue(false);
            saveInSubfolderOption.setVisible(false);
            subFolderNameOption.setVisible(false);
        }

        final String label = "Separate results by";

        // The choices are None plus one entry per sequence-list input document, each carrying its
        // URN. Duplicate names get numbered suffixes in createSequenceListOptions.
        separateByOption = addComboBoxOption(label, label + ":",
                createSequenceListOptions(inputDocuments), NONE_OPTION);
        separateByOption.setValue(NONE_OPTION);
        separateByOption.setHelp("" +
                "<html>With this option, results will be grouped together by the selected sequence list.<br/>" +
                "<br/>" +
                "For Example:<br/>" +
                "If you provide a sequence list of 3 promoters and a sequence list of 6 inserts, and set this " +
                "option to separate results by inserts, this option will group the resulting constructs into 6 " +
                "different sequence lists, each containing 3 results: 1 for each of the promoters ligated to 1 insert." +
                "</html>");
        separateByOption.setVisible(false);
        // Picking a separating list forces list output. Going back to None only re-enables the
        // checkbox and leaves its value as it was.
        separateByOption.addChangeListener(() -> {
            if (shouldForceSaveAsList()) {
                forceSaveAsList();
            } else {
                saveResultsAsListOption.setEnabled(true);
            }
        });

        // Placeholder text with a zero count. updateCombinationLabel overwrites it once the
        // wrappers are known.
        combinationCountLabel = (Options.LabelOption) addLabel(String.format("%s %d", combinationCountPrefix, 0));
    }

    /**
     * Rebuilds a compact output panel from the visible options only. Each component's enabled
     * state is copied when the panel is built, so later enable changes are not mirrored here.
     */
    @Override
    protected JComponent createOutputOptionsPanel() {
        Options options = new Options(getClass());
        options.setPlaceOptionsOnLeft(true);
        options.setLeftAlignLabels(true);
        options.setHorizontallyCompact(true);

        // Each block reuses the existing option's component, so values typed here stay in the
        // original option.
        if (savePrimersOption.isVisible()) {
            options.addCustomComponent(savePrimersOption::getComponent)
                    .setEnabled(savePrimersOption.isEnabled());
        }

        if (saveIntermediateProductsOption.isVisible()) {
            options.addCustomComponent(saveIntermediateProductsOption::getComponent)
                    .setEnabled(saveIntermediateProductsOption.isEnabled());
        }

        if (saveReportOption.isVisible()) {
            options.addCustomComponent(saveReportOption::getComponent)
                    .setEnabled(saveReportOption.isEnabled());
        }

        if (saveResultsAsListOption.isVisible()) {
            options.addCustomComponent(saveResultsAsListOption::getComponent)
                    .setEnabled(saveResultsAsListOption.isEnabled());
        }

        options.beginAlignHorizontally(null, false);
        if (saveInSubfolderOption.isVisible()) {
            options.addCustomComponent(saveInSubfolderOption::getComponent)
                    .setEnabled(saveInSubfolderOption.isEnabled());
        }

        if (subFolderNameOption.isVisible()) {
            options.addCustomComponent(subFolderNameOption::getComponent)
                    .setEnabled(subFolderNameOption.isEnabled());
        }
        options.endAlignHorizontally();

        options.beginAlignHorizontally(null, false);
        if (separateByOption.isVisible()) {
            options.addLabel(separateByOption.getLabel());
            Options.Option<?, ?> optionGUI = options.addCustomComponent(separateByOption::getComponent);
            optionGUI.setEnabled(separateByOption.isEnabled());
            optionGUI.setHelp(separateByOption.getHelp());
        }
        options.endAlignHorizontally();

        if (combinationCountLabel.isVisible()) {
            options.addCustomComponent(combinationCountLabel::getComponent)
                    .setEnabled(combinationCountLabel.isEnabled());
        }

        return options.getPanel();
    }

    /**
     * The same info alert is re-shown on every refresh while two or more lists carry protein IDs.
     */
    private void showMultipleLumaAlert() {
        lumaAlertPanel.showAlert(
                "Luma Antibody IDs have been detected",
                "Luma Antibody IDs have been detected - constructs will only be created for the correct combinations.",
                AlertPanel.AlertLevel.INFO
        );
    }

    /**
     * Shown when any list sequence has a blank protein-ID value. Without usable IDs
     * getCombinations does not filter, so every combination is kept.
     */
    private void showEmptyLumaAlert() {
        lumaAlertPanel.showAlert(
                "Empty Luma Antibody IDs have been detected",
                "Empty Luma Antibody IDs have been detected - as no combinations can be determined, constructs for all combinations will be created.",
                AlertPanel.AlertLevel.INFO
        );
    }

    /**
     * Initially select sequence list tags.
     * In a workflow a single placeholder tag is used instead.
     */
    protected void initializeSequenceTags() {
        // A workflow has no concrete documents yet, so a single PlaceholderTag stands in.
        // getSelectedDocuments later maps that state to an empty list.
        if (isWorkflow) {
            List<CloningTag> placeholder = new ArrayList<>(Arrays.asList(new PlaceholderTag()));
            setTags(placeholder);
        } else {
            // usingPlaceholder is still false at this point, so getSelectedDocuments returns the
            // raw input documents here.
            setTags(getTagsForDocuments(getSelectedDocuments()));
            tagOption.setBackboneTag(getBackboneTag());
        }
        // From here on getSelectedDocuments derives its documents from the current tags.
        usingPlaceholder = true;
    }

    /**
     * Returns one int array per combination. Slot i is the sequence index used from wrapper i, and
     * the extra last slot is a running counter. Each list wrapper is an odometer digit, and the
     * separating wrapper advances only once every totalCombinations steps. Example with list sizes
     * [2,3] and separatingSequenceIndex -1 (treated as 0): totalCombinations = 6/2 = 3, and the
     * tuples are (0,0),(0,1),(0,2),(1,0),(1,1),(1,2), with counters 0 to 5. The stream is then
     * filtered by validity and, when enabled, by shared protein IDs.
     */
    public Stream<int[]> getCombinations(int separatingSequenceIndex) {
        List<? extends CloningSequenceWrapper<?>> sequenceWrappers = getSequenceWrappers();
        // Digit ranges: the sequence count of each list wrapper, or 1 for a single sequence, which
        // therefore always stays at index 0.
        int[] combinationarray = new int[sequenceWrappers.size()];
        for (int i = 0; i < sequenceWrappers.size(); i++) {
            if (sequenceWrappers.get(i).isSequenceList()) {
                if (sequenceWrappers.get(i) instanceof GoldenGateSequenceWrapper) {
                    combinationarray[i] = ((SequenceListDocument) sequenceWrappers.get(i).wrappedDocument)
                            .getNucleotideSequences().size();
                } else {
                    combinationarray[i] = sequenceWrappers.get(i).getSequenceCount();
                }
            } else {
                combinationarray[i] = 1;
            }
        }
        // -1 means no separating list, and wrapper 0 then plays that role in the enumeration.
        int separatingIndex = separatingSequenceIndex == -1 ? 0 : separatingSequenceIndex;
        // Number of tuples per value of the separating digit: the product of all ranges divided by
        // the separating range.
        int totalCombinations = Arrays.stream(combinationarray)
                .reduce(1, (x, y) -> x * y) / combinationarray[separatingIndex];
        List<int[]> listOfCombinations = new ArrayList<>();
        // The all-zero tuple is the first combination, with its counter at 0.
        listOfCombinations.add(new int[sequenceWrappers.size() + 1]);

        // Runs until the counter reaches the product of all ranges minus one, one step per
        // iteration.
        for (int i = 1; i < Arrays.stream(combinationarray).reduce(1, (x, y) -> x * y); i++) {
            int[] currentArray = Arrays.copyOf(listOfCombinations.get(i - 1),
                    listOfCombinations.get(i - 1).length);
            // The counter is advanced first. counter / totalCombinations then gives the value the
            // separating digit should have.
            currentArray[currentArray.length - 1] += 1;
            // While the separating digit is still current, the odometer steps: the rightmost
            // non-separating digit below its maximum is incremented, and the digits to its right,
            // except the separating one, wrap to 0.
            if (currentArray[currentArray.length - 1] / totalCombinations <= currentArray[separatingIndex]) {
                currentArray[separatingIndex] = currentArray[currentArray.length - 1] / totalCombinations;
                for (int position = currentArray.length - 2; position > -1; position--) {
                    if (position == separatingIndex || currentArray[position] >= combinationarray[position] - 1) {
                        continue;
                    }
                    for (int position2 = currentArray.length - 2; position2 > position; position2--) {
                        if (position2 != separatingIndex) {
                            if (currentArray[position2] < combinationarray[position2] - 1) {
                                currentArray[position2] += 1;
                                listOfCombinations.add(currentArray);
                            }
                            currentArray[position2] = 0;
                        }
                    }
                    currentArray[position] += 1;
                    break;
                }
            } else {
                // The separating digit has to advance, so a fresh tuple is built that holds only
                // the new separating value and the counter, with every other digit reset to 0. For
                // example, counter 3 with totalCombinations 3 gives (1,0).
                int[] tempArray = new int[currentArray.length];
                tempArray[separatingIndex] = currentArray[currentArray.length - 1] / totalCombinations;
                tempArray[currentArray.length - 1] = currentArray[currentArray.length - 1];
                currentArray = tempArray;
            }
            listOfCombinations.add(currentArray);
        }
        // The stream is lazy, so the validity checks run per tuple only when it is consumed, for
        // example by count() in updateCombinationCount.
        Stream<int[]> combinations = listOfCombinations.stream()
                .filter(comb -> isCombinationValid(comb, sequenceWrappers));
        // Protein-ID filtering applies only when at least two lists carry IDs. With a blank ID or
        // fewer lists every valid tuple is kept.
        if (supportsLumaIds() && getLumaCombinationValidity() == LumaCombinationValidity.MultipleAvailable) {
            combinations = combinations.filter(c -> hasCommonProteinIds(c, sequenceWrappers));
        }
        return combinations;
    }

    /**
     * Checks if the protein IDs of the given combination overlap
     */
    private boolean hasCommonProteinIds(int[] currentArray, List<? extends CloningSequenceWrapper<?>> sequenceWrappers) {
        // Collects one comma-split ID list per list-backed wrapper, using the sequence chosen by
        // the tuple, then intersects them. Example: "A,B" and "B,C" leave [B], so the result is
        // true. IDs are not trimmed, so "A, B" yields " B". Single-sequence wrappers are ignored.
        List<List<String>> proteinIDs = new ArrayList<>();
        for (int i = 0; i < sequenceWrappers.size(); i++) {
            CloningSequenceWrapper<?> sequenceWrapper = sequenceWrappers.get(i);
            if (sequenceWrapper.getWrappedDocument() instanceof SequenceListDocument) {
                SequenceDocument sequence;
                if (sequenceWrapper instanceof GoldenGateSequenceWrapper) {
                    sequence = ((GoldenGateSequenceWrapper) sequenceWrapper).getPart(currentArray[i]).getSequence();
                } else {
                    sequence = ((CloningSequenceListWrapper) sequenceWrapper).getSequenceAt(currentArray[i]);
                }

                // Sequences whose ID field is missing or empty add no list. With fewer than two
                // lists the tuple is rejected below.
                String proteinIDsField = (String) sequence.getFieldValue(proteinIdsFieldName);
                if (proteinIDsField == null || proteinIDsField.isEmpty()) {
                    continue;
                }
                proteinIDs.add(new ArrayList<>(Arrays.asList(proteinIDsField.split(","))));
            }
        }
        if (proteinIDs.size() < 2) {
            return false;
        }
        // The first list is filtered in place against each following list in turn, so after the
        // loop it holds only the IDs present in every list.
        List<String> commonIDs = proteinIDs.get(0);
        for (int i = 0; i + 1 < proteinIDs.size(); i++) {
            int finalI = i;
            commonIDs.removeIf(id -> !proteinIDs.get(finalI + 1).contains(id));
        }
        return !commonIDs.isEmpty();
    }

    /**
     * Walks the wrappers in order with i as the tuple slot and asks isSequenceAccepted about each
     * chosen sequence. The counter slot at the end of the tuple is never read. Any lookup failure
     * rejects the whole tuple instead of propagating.
     */
    private boolean isCombinationValid(int[] currentArray, List<? extends CloningSequenceWrapper<?>> sequenceWrappers) {
        int i = 0;
        for (CloningSequenceWrapper<?> sequenceWrapper : sequenceWrappers) {
            // Reject if there is no document.
            if (sequenceWrapper.getDocument() == null) {
                return false;
            }
            // List-backed wrappers are indexed by the tuple value, whether the wrapped document is
            // a list itself or the wrapper exposes a list. Other wrappers provide their one
            // sequence.
            if (sequenceWrapper.getWrappedDocument() instanceof SequenceListDocument || sequenceWrapper.isSequenceListWrapper()) {
                try {
                    final SequenceDocument sequence;
                    if (sequenceWrapper.getWrappedDocument() instanceof SequenceListDocument) {
                        sequence = ((SequenceListDocument) sequenceWrapper.getWrappedDocument()).getSequence(currentArray[i]);
                    } else {
                        sequence = ((CloningSequenceListWrapper) sequenceWrapper).getSequenceAt(currentArray[i]);
                    }
                    if (!isSequenceAccepted(sequence, sequenceWrapper.getDocument())) {
                        return false;
                    }
                } catch (DocumentOperationException e) {
                    return false;
                }
            } else {
                try {
                    if (!isSequenceAccepted(sequenceWrapper.getSequence(), sequenceWrapper.getDocument())) {
                        return false;
                    }
                } catch (DocumentOperationException e) {
                    return false;
                }
            }
            i++;
        }
        return true;
    }

    /**
     * Skipped when there are no wrappers, so the previous count stays. Otherwise the full stream
     * is enumerated and filtered just to count it.
     */
    private void updateCombinationCount() {
        if (getSequenceWrappers().isEmpty()) {
            return;
        }
        combinationCount = getCombinations(getSeparatingIndex()).count();
    }

    /**
     * Recomputes on every call, so callers that check the count twice enumerate twice.
     */
    public long getCombinationCount() {
        updateCombinationCount();
        return combinationCount;
    }

    /**
     * Full refresh: the linearisation site is treated as changed, and settings are not carried
     * over.
     */
    protected SimpleListener getRefreshListener() {
        return () -> refreshConstructs(true, false);
    }

    /**
     * Lighter refresh for tag and option changes that leave the linearisation site alone.
     */
    protected SimpleListener getSecondaryRefreshListener() {
        return () -> refreshConstructs(false, false);
    }

    /**
     * Listeners are off during the superclass update and the movable-flag changes, so those steps
     * do not each trigger a refresh. A single refresh runs at the end.
     */
    @Override
    protected void updateInsertionState() {
        // Prevent the following call from triggering data refresh
        listenersEnabled = false;
        super.updateInsertionState();
        boolean linear = getLinearisationSite() != null;
        // True when the linearised state and the circular-product value differ, for example a
        // linearisation site with the product unticked. It is passed to refreshConstructs as the
        // linearisation-changed flag.
        boolean stayCircular = linear != isCircularProduct();

        // With a linearisation site the product becomes circular, without one it becomes linear,
        // unless a backbone with tags forces circular.
        setReverseSequenceOrder(linear);

        // A linearised backbone fixes circularity, so the checkbox is disabled. The backbone tag
        // can move only when it is allowed to or when there is no backbone.
        if (linear) {
            circularProductOption.setEnabled(false);
            getSequenceListTags().forEach(tag -> tag.setMovable(true));
            CloningTag backboneTag = getBackboneTag();
            if (backboneTag != null) {
                backboneTag.setMovable(isBackboneMovable() || hasNoBackbone());
            }
        } else {
            circularProductOption.setEnabled(true);
            getSequenceListTags().forEach(tag -> tag.setMovable(true));
        }
        listenersEnabled = true;

        refreshConstructs(stayCircular, false);

        // Registers both refresh listeners on the helper's refresh source, when it has one, so
        // that external data changes trigger the same refresh paths as option edits.
        if (sequenceHelper.getRefreshSource() != null) {
            sequenceHelper.getRefreshSource().addRefreshListeners(getRefreshListener(), getSecondaryRefreshListener());
        }
    }

    /**
     * Limits the enzyme drop-down to 10 visible rows before the panel is built.
     */
    @Override
    protected JPanel createPanel() {
        if (enzymesOption != null) {
            ((JComboBox) enzymesOption.getComponent()).setMaximumRowCount(10);
        }
        return super.createPanel();
    }

    /**
     * Central refresh. It first resynchronises stale tags with the wrappers, then, if listeners
     * are enabled, has the helper recompute sequences and rebuilds the tags, warnings and
     * dependent listeners. Finally it updates the protein-ID alerts, the combination count and the
     * save-as-list state. Settings are carried over only for list-type subclasses that request it.
     */
    public void refreshConstructs(boolean linearisationSiteChanged, boolean forceCarryOverSettings) {
        // When the tags no longer match the helper, they are replaced with the wrappers
        // themselves. If the helper has no wrappers yet, the whole refresh is abandoned.
        if (!getSequenceListTags().isEmpty() && tagsNeedUpdating(getSequenceListTags())) {
            if (getSequenceWrappers().isEmpty()) {
                return;
            }
            // The caller's flag value is restored, not forced to true, so a refresh nested inside
            // a guarded section stays suppressed.
            boolean prev = listenersEnabled;
            listenersEnabled = false;
            setTags(new ArrayList<>(getSequenceWrappers()));
            listenersEnabled = prev;
        }

        // Clearing the flag here stops setTags and the fired events below from starting another
        // refresh.
        if (listenersEnabled) {
            listenersEnabled = false;
            sequenceHelper.updateSequences(getSequenceListTags(), getRestrictionEnzymes(), getEnzymeSet(),
                    linearisationSiteChanged, isSequenceListType() && forceCarryOverSettings, shouldCircularize(),
                    this);
            updateTagsAndPanel();
            if (!isWorkflow) {
                showWarnings();
            }
            // After refreshing data, also need to re-run some listeners
            optionListeners.fireBackboneChanged();
            optionListeners.fireInsertsChanged();
            optionListeners.fireLayoutChanged();

            listenersEnabled = true;
        }
        if (supportsLumaIds()) {
            LumaCombinationValidity combinationValidity = getLumaCombinationValidity();
            if (combinationValidity == LumaCombinationValidity.MultipleAvailable) {
                showMultipleLumaAlert();
            } else if (combinationValidity == LumaCombinationValidity.SomeBlank) {
                showEmptyLumaAlert();
            }
        }
        // These steps run even when listeners were disabled, so the count and the save-as-list
        // state always match the current wrappers.
        updateCombinationCount();
        updateCombinationLabel();
        if (shouldForceSaveAsList()) {
            forceSaveAsList();
        } else if (!saveResultsAsListOption.isEnabled() && getCombinationCount() > 1) {
            saveResultsAsListOption.setEnabled(true);
            saveResultsAsListOption.setDisabledValue(false);
        }
    }

    /**
     * Forced when the count exceeds maxCombinations or when any "Separate results by" value other
     * than None is selected.
     */
    private boolean shouldForceSaveAsList() {
        return getCombinationCount() > maxCombinations ||
                (separateByOption != null && !separateByOption.getValue().equals(NONE_OPTION));
    }

    /**
     * With no tags, the tag list is cleared. Otherwise, on the UI thread, linear products without
     * a backbone get "5'-" and "-3'" end labels, and the tags are rebuilt from the helper's
     * wrappers.
     */
    private void updateTagsAndPanel() {
        if (getSequenceListTags().isEmpty()) {
            setTags(Collections.emptyList());
        } else {
            ThreadUtilities.invokeNowOrWait(() -> {
                if (getBackboneTag() == null && !isCircularProduct()) {
                    tagOption.setPrefixText("5'-");
                    tagOption.setSuffixText("-3'");
                } else {
                    tagOption.setPrefixText("");
                    tagOption.setSuffixText("");
                }
                setTags(new ArrayList<>(sequenceHelper.getSequenceWrappers()));
                ((TagPanel) tagOption.getComponent()).resetTagMenuItems();
            });
        }
    }

    /**
     * Collects the helper warnings plus any options error. With none the alert is hidden.
     * Otherwise the alert shows the one-line summary at error level if any warning is an error,
     * and at warning level otherwise.
     */
    private void showWarnings() {
        List<CloningWarning> warnings = getWarnings();
        if (!warnings.isEmpty()) {
            warningAlertPanel.setVisible(true);
            boolean isError = warnings.stream().anyMatch(cloningWarning -> cloningWarning.isError);
            String warningsFormatted = summarizeWarnings(warnings);

            // Without a GUI, the summary gets an "ERROR: " or "WARNING: " prefix and goes to that
            // call instead of the alert panel.
            if (Geneious.isHeadless()) {
                warningsFormatted = isError ? "ERROR: " + warningsFormatted : "WARNING: " + warningsFormatted;
                com.nordedex.geneious.common.h.b(warningsFormatted);
            } else {
                AlertPanel.AlertLevel alertLevel = isError ?
                        AlertPanel.AlertLevel.ERROR : AlertPanel.AlertLevel.WARNING;
                final String finalWarningsFormatted = warningsFormatted;
                // The alert is a Swing component, so it is updated on the event thread. Its detail
                // text is unused, because "more details" opens the warning dialog instead.
                ThreadUtilities.invokeNowOrWait(() -> {
                    warningAlertPanel.showAlert(finalWarningsFormatted, "dummy", alertLevel);
                });
            }
        } else {
            warningAlertPanel.setVisible(false);
        }
    }

    /**
     * Returns a short summary of all the given warnings, formatted as a single line of plain text.
     * This will immediately be displayed to user, without showing them the details.
     */
    protected String summarizeWarnings(List<CloningWarning> warnings) {
        String suffix = "";
        final int limit = 120;

        // Works on a copy so that removing failures or multi-product warnings leaves the caller's
        // list intact. The grouping by category drives the wording below.
        final List<CloningWarning> warningsRemaining = new ArrayList<>(warnings);
        final Map<CloningWarning.Category, List<CloningWarning>> categorisedWarnings = warningsRemaining.stream()
                .collect(Collectors.groupingBy(w -> w.category));

        // A single warning is shown as its own text, cut to 120 characters by abbreviate, which
        // ends the text with "..." inside the limit.
        if (warningsRemaining.size() == 1) {
            String message = warningsRemaining.get(0).toString();

            if (message.length() > limit) {
                message = StringUtils.abbreviate(message, limit);
            }
            return message;
        }

        String message;
        // Failures take priority. One failure is shown as its own text, several as a count, for
        // example "3 " plus the failure category text, and the remaining warnings are counted in
        // the suffix.
        final List<CloningWarning> failures = categorisedWarnings.remove(CloningWarning.Category.FAILURE);
        if (failures != null && !failures.isEmpty()) {
            warningsRemaining.removeAll(failures);

            if (failures.size() == 1) {
                message = failures.get(0).toString();
            } else {
                message = failures.size() + " " + CloningWarning.Category.FAILURE.getText();
            }

            // Example: 2 failures and 3 other warnings give the failure message followed by " (+ 3
            // warnings)".
            switch (warningsRemaining.size()) {
                case 0:
                    // no extra text
                    break;
                case 1:
                    suffix = " (+ 1 warning)";
                    break;
                default:
                    suffix = " (+ " + warningsRemaining.size() + " warnings)";
            }
        } else {
            // Without failures, multi-product warnings lead with their category text, and the
            // other warnings are counted in the suffix.
            final List<CloningWarning> multiproducts = categorisedWarnings.remove(CloningWarning.Category.MULTIPRODUCT);
            if (multiproducts != null && !multiproducts.isEmpty()) {
                message = CloningWarning.Category.MULTIPRODUCT.getText();

                warningsRemaining.removeIf(w -> w.category == CloningWarning.Category.MULTIPRODUCT);

                if (warningsRemaining.size() == 1) {
                    suffix = " (+ 1 other warning)";
                } else if (warningsRemaining.size() > 1) {
                    // The category count is added only when the lead text is shorter than 26
                    // characters. Example: 4 warnings in 2 other categories give " (+ 4 warnings
                    // in 2 other categories)".
                    String categorySuffix = message.length() >= 26 ? "" :
                            (categorisedWarnings.size() == 1 ? " in 1 other category" :
                                    " in " + categorisedWarnings.size() + " other categories");
                    suffix = " (+ " + warningsRemaining.size() + " warnings" + categorySuffix + ")";
                }
            } else {
                // With one category the result is its text plus a count, for example "<text> (3
                // warnings)". With several it is a plain tally such as "5 warnings in 2
                // categories".
                if (categorisedWarnings.size() == 1) {
                    CloningWarning.Category category = categorisedWarnings.keySet().iterator().next();
                    message = category.getText() +
                            " (" + warningsRemaining.size() + " warnings)";
                } else {
                    message = warningsRemaining.size() + " warnings in " + categorisedWarnings.size() + " categories";
                }
            }

        }

        // The message is shortened rather than the suffix, so the counts stay visible within the
        // 120-character limit.
        if (message.length() + suffix.length() > limit) {
            message = StringUtils.abbreviate(message, limit - suffix.length());
        }
        message += suffix;

        return message;
    }

    /**
     * The superclass options error, if any, is inserted at the front of the helper's warning list,
     * so it leads the list and the summaries built from it.
     */
    private List<CloningWarning> getWarnings() {
        List<CloningWarning> warnings = sequenceHelper.getWarnings();
        String optionsError = super.verifyOptionsAreValid();
        if (optionsError != null) {
            warnings.add(0, new CloningWarning(GroupLabels.INVALID_OPTIONS, optionsError, true));
        }
        return warnings;
    }

    /**
     * Recounts through getCombinationCount and formats the result with thousands separators.
     */
    private void updateCombinationLabel() {
        combinationCountLabel.setValue(String.format("%s %s",
                combinationCountPrefix, countFormat.format(getCombinationCount())));
    }

    /**
     * Subclass hooks. The enzyme values feed the product combo, and the two flags decide whether
     * the primer and intermediate-product options are shown.
     */
    protected abstract List<Options.OptionValue> getEnzymeOptionValues();

    public abstract List<RestrictionEnzyme> getRestrictionEnzymes();

    protected abstract EnzymeSet getEnzymeSet();

    protected abstract boolean showsPrimerOptions();

    protected abstract boolean showsIntermediateProductOption();

    protected abstract boolean isSequenceListType();

    protected boolean supportsAssemblyReport() {
        return false;
    }

    /**
     * False when the report option was never created, or was created but left unticked.
     */
    final boolean isSaveReportSelected() {
        return saveReportOption != null && (Boolean) saveReportOption.getValue();
    }

    @Override
    protected String getNoSequencesMessage() {
        return "Please select one or more individual nucleotide sequences.";
    }

    @Override
    protected String getBackboneDescription() {
        return "Backbone into which to insert the sequence(s). If a backbone is set the product will always be circular.";
    }

    @Override
    protected String getSequenceTypeName() {
        return "nucleotide sequences";
    }

    @Override
    protected List<DocumentField> getDisplayedFields() {
        return Arrays.asList(
                DocumentField.SEQUENCE_LENGTH, DocumentField.DESCRIPTION_FIELD, DocumentField.ORGANISM_FIELD,
                DocumentField.SEQUENCE_COUNT
        );
    }

    @Override
    protected Set<DocumentType<?>> getAcceptedDocumentTypes() {
        Set<DocumentType<?>> types = new HashSet<>();
        types.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        return types;
    }

    /**
     * Accepts only loaded nucleotide documents that are not oligos or summary documents, and whose
     * length is at or below the user preference, 100000 by default. For example, a 150000-bp
     * sequence is rejected under the default.
     */
    @Override
    protected DocumentFilter getSequenceFilter() {
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument apd) {
                if (!DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(apd)) {
                    return false;
                }
                if (DocumentType.OLIGO_DOC_TYPE.matches(apd)) {
                    return false;
                }
                // A document that cannot be loaded yields null and is rejected, not treated as an
                // error.
                NucleotideSequenceDocument nucleotideSequenceDocument =
                        (NucleotideSequenceDocument) apd.getDocumentOrNull();
                if (nucleotideSequenceDocument == null) {
                    return false;
                }
                if (SummaryDocument.class.isAssignableFrom(nucleotideSequenceDocument.getClass())) {
                    return false;
                }
                return nucleotideSequenceDocument.getSequenceLength() <=
                        UserEditablePreferences.getIntSettingIfNotPresent(
                                "Cloning.maximumAcceptedSequenceLength",
                                100000
                        );
            }
        };
    }

    /**
     * Returns null, meaning no message, for up to 256 sequences per row. The message is returned
     * only from 257 up.
     */
    @Override
    protected String getTooManySequencesMessage(int sequencesPerRow) {
        if (sequencesPerRow <= 256) {
            return null;
        }
        return "Too many sequences selected. (Max: 256)";
    }

    /**
     * Creates the enzyme combo only when the subclass offers values, with the first value as the
     * default. Primer options are created only when primers are shown.
     */
    @Override
    protected void addProductOptions() {
        List<Options.OptionValue> enzymeOptionValues = getEnzymeOptionValues();
        if (!enzymeOptionValues.isEmpty()) {
            enzymesOption = addComboBoxOption("enzymes", getEnzymeLabel(),
                    enzymeOptionValues, enzymeOptionValues.get(0));
        }

        if (showsPrimerOptions()) {
            primerOptions = createPrimerOptions();
        }
        circularProductOption = addBooleanOption("circularProduct",
                "Circular Product", true);
        // The circular checkbox is left enabled only when there is no backbone, because a backbone
        // makes the product circular.
        if (hasNoBackbone()) {
            // we can only set the plasmid circular or linear options if no backbone is set
        } else {
            circularProductOption.setEnabled(false);
        }
    }

    protected JComponent createCustomPrimerComponent() {
        return null;
    }

    /**
     * Lays the enzyme combo and any custom primer component side by side, then the primer options
     * and the circular checkbox. Enabled states are copied at build time.
     */
    @Override
    protected JComponent createProductOptionsPanel() {
        Options optionsPanel = new Options(getClass());
        optionsPanel.setPlaceOptionsOnLeft(true);
        optionsPanel.setLeftAlignLabels(true);
        optionsPanel.beginAlignHorizontally();

        if (enzymesOption.isVisible()) {
            optionsPanel.addCustomComponent(enzymesOption::getComponent)
                    .setEnabled(enzymesOption.isEnabled());
        }

        // createCustomPrimerComponent is also called for the check, so it runs once here and again
        // when the component is supplied.
        if (createCustomPrimerComponent() != null) {
            optionsPanel.addCustomComponent(this::createCustomPrimerComponent);
        }

        optionsPanel.endAlignHorizontally();

        if (primerOptions != null) {
            optionsPanel.addCustomComponent(primerOptions::getPanel)
                    .setEnabled(primerOptions.isEnabled());
        }

        optionsPanel.addCustomComponent(circularProductOption.getComponent())
                .setEnabled(circularProductOption.isEnabled());

        return optionsPanel.getPanel();
    }

    @Override
    protected JPanel createSequencesPanel() {
        return super.createSequencesPanel();
    }

    protected String getEnzymeLabel() {
        return "Enzyme:";
    }

    /**
     * Created lazily and only for subclasses that show primer options. Otherwise it stays null.
     */
    public TmOptions getTmOptions() {
        if (tmOptions == null && showsPrimerOptions()) {
            tmOptions = new TmOptions(getClass());
        }
        return tmOptions;
    }

    /**
     * On the UI thread, resets the selection to None when no current tag refers to the selected
     * URN (compared by reference). It then rebuilds the choices from the tag documents that can
     * still be found.
     */
    protected void updateSeparateByOptions(List<CloningTag> sequenceListTags) {
        ThreadUtilities.invokeNowOrWait(() -> {
            //check if no longer valid option ids, replace with NONE value if this is the case
            if (separateByOption.getValue() != NONE_OPTION) {
                URNOptionValue selectedValue = (URNOptionValue) separateByOption.getValue();

                boolean contains = sequenceListTags.stream().anyMatch(t -> t.getDocumentUrn() == selectedValue.urn);
                if (!contains) {
                    separateByOption.setValue(NONE_OPTION);
                }
            }

            // Tags whose URN no longer resolves to a document are dropped from the choices.
            separateByOption.setPossibleValues(createSequenceListOptions(sequenceListTags.stream()
                    .map(t -> DocumentUtilities.getDocumentByURN(t.getDocumentUrn()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList())
            ));
            //refresh the drop down box if it is showing
            if (((JComboBox<?>) separateByOption.getComponent()).isShowing()) {
                ((JComboBox) separateByOption.getComponent()).showPopup();
                ((JComboBox) separateByOption.getComponent()).hidePopup();
            }
        });
    }

    /**
     * Registers a hidden child Options reached through the "Primer Options" button, with optional
     * extended options and a Tm calculation section. Any change updates the "(modified)" marker
     * and runs a secondary refresh.
     */
    protected Options createPrimerOptions() {
        Options options = new Options(getClass());
        addChildOptions("primerOptions", "", "", options);

        Options extendedOptions = createExtendedPrimerOptions();

        String primerOptionsTitle = "Primer Options";
        if (extendedOptions != null) {
            options.addChildOptions("extendedOptions", "", "", extendedOptions);
        }

        beginAlignHorizontally("", false);
        primerButtonOption = addButtonOption("primerButtonOption", "", primerOptionsTitle, null, 0);
        // The marker label is visible only while the primer options differ from their defaults, as
        // reported by canRestoreDefaults.
        Options.Option modifiedFlag = addCustomComponent(() -> new JLabel("(modified)"));
        modifiedFlag.setEnabled(false);
        modifiedFlag.setVisible(options.canRestoreDefaults());
        endAlignHorizontally();

        // The button opens the child options as a separate group titled "Primer Options".
        primerButtonOption.addDependentChildOptions(options, primerOptionsTitle);

        options.addChildOptions("saltConcentrationOptions", "Tm Calculation", "", getTmOptions(), false);

        // The change does not move the linearisation site, so refreshConstructs is told so.
        options.addChangeListener(() -> {
            modifiedFlag.setVisible(options.canRestoreDefaults());
            refreshConstructs(false, false);
        });
        return options;
    }

    protected Options createExtendedPrimerOptions() {
        //noinspection ReturnOfNull
        return null;
    }

    /**
     * Re-applies the circular rule after tag changes, using whether the product is circular or has
     * a backbone.
     */
    private void refreshSaveAsListState() {
        setReverseSequenceOrder(shouldCircularize());
    }

    /**
     * Sets the circular product value. It is always set to true when a backbone is present and there are tags.
     */
    public void setReverseSequenceOrder(boolean reverse) {
        // Otherwise the checkbox simply takes the given value, for example false for a linear
        // insert without a backbone.
        if (!hasNoBackbone() && !getSequenceListTags().isEmpty()) {
            circularProductOption.setValue(true);
        } else {
            circularProductOption.setValue(reverse);
        }
    }

    /**
     * True when the product is ticked circular or a backbone tag exists, since a backbone makes
     * the product circular even when unticked.
     */
    private boolean shouldCircularize() {
        return (boolean) circularProductOption.getValue() || getBackboneTag() != null;
    }

    public boolean isCircularProduct() {
        return (boolean) circularProductOption.getValue();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public Options.BooleanOption getSaveIntermediateProductsOption() {
        return saveIntermediateProductsOption;
    }

    public List<? extends CloningSequenceWrapper<?>> getSequenceWrappers() {
        return sequenceHelper.getSequenceWrappers();
    }

    /**
     * Before tags are initialised, this returns the raw inputs. Afterwards it returns the
     * documents behind the current tags, dropping tags without one. A lone placeholder tag yields
     * an empty list.
     */
    @Override
    protected List<AnnotatedPluginDocument> getSelectedDocuments() {
        if (!usingPlaceholder) {
            return inputDocuments;
        }

        List<CloningTag> tags = getSequenceListTags();

        if (tags.size() == 1 && tags.get(0) instanceof PlaceholderTag) {
            return Collections.emptyList();
        }

        List<AnnotatedPluginDocument> docs = tags.stream()
                .map(this::getTagDocument)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return docs;
    }

    /**
     * While sequenceHelper is null, as it is during superclass construction, this falls back to
     * the superclass tags.
     */
    @Override
    public List<CloningTag> getAllTags() {
        if (sequenceHelper == null) {
            return super.getAllTags();
        }
        return sequenceHelper.getTags();
    }

    /**
     * If there are warnings, there is a chance that there is invalid data. We need to keep this in mind.
     *
     * @return True unless there are failures, in which case we fail here.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // Workflows are checked elsewhere, so they always continue.
        if (isWorkflow) {
            return true;
        }
        // The blocking dialog returns null when there are no failures, so warnings alone do not
        // stop the run.
        if (super.areValuesGoodEnoughToContinue()) {
            return showWarningDialog(true) == null;
        }
        return false;
    }

    /**
     *
     * @return A string error message if invalid, otherwise null
     */
    @Override
    public String verifyOptionsAreValid() {
        // Only when headless: choosing MULTIPLE_INSERTION_POINT without the gated feature enabled
        // returns a licensing message before any other check.
        if (Geneious.isHeadless()) {
            License.GatedFeature feature = License.GatedFeature.MultiInsertionPointCloning;
            if (insertionPointsOption.getValueAsString().equals("MULTIPLE_INSERTION_POINT") && !feature.isEnabled()) {
                return "This feature is not available on your subscription plan. <a href=\"https://desktop-links.geneious.com/kb/license-upgrade?feature=" + feature + "\">Learn more</a> about Geneious subscription plans and how to upgrade.";
            }
        }

        String s = super.verifyOptionsAreValid();
        if (s != null) {
            return s;
        }
        if (isWorkflow) {
            return null;
        }
        // Non-interactive runs return the failure text produced by the blocking dialog path.
        // Interactive ones call onOptionsValid and report no error.
        if (isNonInteractive()) {
            return showWarningDialog(true);
        }
        onOptionsValid();
        return null;
    }

    /**
     * Returns null with no warnings, or when blocking and nothing is a failure. Non-interactive
     * runs get the failure list as text. Otherwise it shows a dialog on the UI thread, with
     * failures and, only when not blocking, warnings in separate tabs, and returns a non-null
     * message only when blocking.
     */
    private String showWarningDialog(boolean blocking) {
        // Get Warnings
        List<CloningWarning> warnings = getWarnings();
        if (warnings.isEmpty()) {
            return null;
        }

        // Get Failures
        Map<CloningWarning.Category, List<CloningWarning>> categorisedWarnings = warnings.stream().collect(Collectors.groupingBy(w -> w.category));
        // Removing failures from the map leaves only the non-failure categories, which the
        // Warnings tab shows.
        List<CloningWarning> failures = categorisedWarnings.remove(CloningWarning.Category.FAILURE);

        if (blocking && failures == null) {
            return null;
        }

        // Decide if the dialog is needed
        if (isNonInteractive() && failures != null) {
            // Each failure becomes a line of the form "label: message", after two leading
            // newlines.
            StringBuilder s = new StringBuilder();
            s.append("\n\n");

            for (CloningWarning warning : failures) {
                s.append(warning.label).append(": ").append(warning.message).append("\n");
            }
            return s.toString();
        }

        // Generate Dialog
        final List<CloningWarning> failuresFinal = failures;
        // Copies into effectively final locals so the UI-thread lambda can capture them.
        final boolean failuresExist = failuresFinal != null;
        final Map<CloningWarning.Category, List<CloningWarning>> warningsFinal = categorisedWarnings;
        final boolean blockingBool = blocking;
        ThreadUtilities.invokeNowOrWait(() -> {
            Map<String, JComponent> panels = new LinkedHashMap<>();

            if (failuresExist) {
                HashMap<CloningWarning.Category, List<CloningWarning>> warningsHolder = new HashMap<>();
                warningsHolder.put(CloningWarning.Category.FAILURE, failuresFinal);
                TextPanel failuresPane = new TextPanel(warningsHolder);
                panels.put("Invalid Options", failuresPane);
            }

            // A blocking check only reports failures. Ordinary warnings are shown only from the
            // "more details" path.
            if (!blockingBool && !warningsFinal.isEmpty()) {
                TextPanel warningsPane = new TextPanel(warningsFinal);
                panels.put("Warnings", warningsPane);
            }

            if (panels.isEmpty()) {
                return;
            }

            JComponent mainComponent;
            // A single section is shown in a plain scroll pane with extra top spacing. Two
            // sections become tabs, in the order inserted: Invalid Options, then Warnings.
            if (panels.size() == 1) {
                JScrollPane scrollPane = new JScrollPane(panels.values().iterator().next());
                scrollPane.setOpaque(false);
                scrollPane.getViewport().setOpaque(false);
                scrollPane.setBorder(new CompoundBorder(new EmptyBorder(30, 5, 5, 5), scrollPane.getBorder()));

                mainComponent = scrollPane;
            } else {
                JTabbedPane failuresAndWarningsTabPanel = new JTabbedPane();
                for (Map.Entry<String, JComponent> stringJComponentEntry : panels.entrySet()) {
                    JScrollPane scrollPane = new JScrollPane(stringJComponentEntry.getValue());
                    failuresAndWarningsTabPanel.add(scrollPane, stringJComponentEntry.getKey());
                }
                mainComponent = failuresAndWarningsTabPanel;
            }

            JPanel mainPanel = new GPanel(new BorderLayout());
            mainPanel.add(mainComponent, BorderLayout.CENTER);
            // The title is "Invalid Options" when blocking or when there are no other warnings,
            // "Failures and Warnings" when both kinds exist, and "Warnings" otherwise.
            String title = blockingBool || warningsFinal.isEmpty() ? "Invalid Options" : failuresExist ? "Failures and Warnings" : "Warnings";

            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title);
            dialogOptions.setMaxWidth(800);
            dialogOptions.setMaxHeight(800);
            Dialogs.showDialog(dialogOptions, mainPanel);
        });
        // Reaching this point while blocking means failures were found, so the run is stopped with
        // a message.
        return blocking ? "Failures or warnings encountered" : null;
    }

    public boolean isSaveResultsAsList() {
        return (Boolean) saveResultsAsListOption.getValue();
    }

    /**
     * Default means no separating list. getCombinations then uses wrapper 0 for its counter
     * arithmetic.
     */
    public int getSeparatingIndex() {
        return -1;
    }

    public boolean isSavePrimers() {
        return (Boolean) savePrimersOption.getValue();
    }

    public void setSavePrimers(boolean b) {
        savePrimersOption.setValue(b);
    }

    public boolean isSaveIntermediateProducts() {
        return (Boolean) saveIntermediateProductsOption.getValue();
    }

    public boolean isSaveInSubfolder() {
        return (Boolean) saveInSubfolderOption.getValue();
    }

    public String getSubFolderName() {
        return (String) subFolderNameOption.getValue();
    }

    public CloningSequenceManager<?> getSequenceHelper() {
        return sequenceHelper;
    }

    public Options.OptionValue getEnzymeValue() {
        return enzymesOption.getValue();
    }

    public Options.ComboBoxOption<Options.OptionValue> getEnzymeOption() {
        return enzymesOption;
    }

    public String getSequenceLabel() {
        return getOperationName();
    }

    public boolean isFixedLayout() {
        return false;
    }

    /**
     * Returns the current tags without the tag of the given document and without hidden tags.
     */
    @Nonnull
    protected List<CloningTag> getTagsExcluding(AnnotatedPluginDocument documentToIgnore) {
        // Works on a copy, so the shown tag list is not modified. Documents are matched by URN,
        // not by identity.
        List<CloningTag> tags = new ArrayList<>(getSequenceListTags());
        if (null != documentToIgnore) {
            tags.removeIf(cloningTag -> cloningTag.getDocument() != null
            && cloningTag.getDocument().getURN().equals(documentToIgnore.getURN()));
        }
        //remove tags that should never appear in the GUI
        List<CloningTag> hiddenTags = tags.stream().filter(CloningTag::isHidden).collect(Collectors.toList());
        tags.removeAll(hiddenTags);
        return tags;
    }

    /**
     * Refuses to run outside tests. The value is enabled first so that setValueFromString can
     * select it even if it was disabled.
     */
    public void setValueForTesting(String value){
        if(!TestGeneious.isRunningTest()) throw new UnsupportedOperationException("This method is only meant for testing");
        final Options.ComboBoxOption<Options.OptionValue> valueOption = insertionPointsOption;
        Options.OptionValue optionValue = valueOption.getValueFromString(value);
        optionValue.setEnabled(true);
        valueOption.setValueFromString(value);
    }

    /**
     * Read-only HTML pane listing warnings by category in enum order. Within a category, messages
     * are grouped under their label, with the labels in HashMap order.
     */
    private class TextPanel extends JTextPane {
        protected TextPanel(Map<CloningWarning.Category, List<CloningWarning>> categorisedWarnings) {
            setContentType("text/html");
            setEditable(false);

            Font font = new JLabel().getFont();
            String fontColor = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
            String failureCol = GuiUtilities.getColorAsHtml(new Color(196, 0, 32));
            String warningCol = GuiUtilities.getColorAsHtml(new Color(192, 105, 0));

            String cssSheet = "<head><style type=\"text/css\">body{font-family: " + font.getFamily() + "; color:" + fontColor + "; font-size: " + font.getSize() + "pt; margin: 10px;}"
                    + ".failures { color:" + failureCol + "; }" + ".warnings { color:" + warningCol + "; }</style></head>";
            // The red "cannot run" preamble is used whenever the map holds failures, and the
            // orange one otherwise.
            String preamble = categorisedWarnings.get(CloningWarning.Category.FAILURE) != null ?
                    "<div class=\"failures\">" + getOperationName() + " cannot run with the current settings. You need to resolve the following problems:</div>" :
                    "<div class=\"warnings\">There are some potential problems with your construct:</div>";
            StringBuilder sb = new StringBuilder("<html>" + cssSheet + "<body>\n")
                    .append(preamble).append("<br>");

            for (CloningWarning.Category category : CloningWarning.Category.values()) {
                List<CloningWarning> categoryWarnings = categorisedWarnings.get(category);

                if (categoryWarnings != null) {
                    sb.append("<h3>").append(IconUtilities.createIconHtmlTag(category.getIcon(), 16))
                            .append("&nbsp;&nbsp;").append(category.getText()).append("</h3>\n");
                    sb.append("<ul style=\"list-style-type: none;\">");
                    // Warnings that share a label are merged into one bullet with a numbered list
                    // of their messages.
                    Map<GroupLabels, List<String>> duplicateWarnings = new HashMap<>();
                    categoryWarnings.forEach(warning ->
                            duplicateWarnings.computeIfAbsent(warning.label, k -> new ArrayList<>())
                                    .add(warning.message)
                    );
                    duplicateWarnings.forEach((warning, messages) -> {
                        sb.append("<li>").append("<font size='4'>&#8226;</font>").append(warning).append("<ol>");
                        for (String message : messages) {
                            sb.append("<li>").append(message).append("</li>");
                        }
                        sb.append("</ol></li>");
                    });
                    sb.append("</ul>");
                    sb.append("<br>\n");
                }
            }
            sb.append("</body></html>");
            setText(sb.toString());
        }
    }

    /**
     * Shared "None" choice. It is compared by reference elsewhere, so this exact instance must be
     * the one stored as the option's value.
     */
    protected static final Options.OptionValue NONE_OPTION = new Options.OptionValue("None", "None", "");

    /**
     * Lists None followed by one URN-tagged entry per sequence-list document. Example: three lists
     * named "Inserts" become "Inserts", "Inserts (1)" and "Inserts (2)". Each suffixed name is
     * also recorded with count 0.
     */
    protected List<Options.OptionValue> createSequenceListOptions(List<AnnotatedPluginDocument> documents) {
        List<Options.OptionValue> returnList = new ArrayList<>();
        returnList.add(NONE_OPTION);

        final HashMap<String, Integer> usedNames = new HashMap<>();

        documents.forEach(doc -> {
            if (DocumentType.isSequenceList(doc)) {
                String name = doc.getName();

                if (usedNames.containsKey(name)) {
                    usedNames.put(name, usedNames.get(name) + 1);
                    name += " (" + usedNames.get(name) + ")";
                }
                usedNames.put(name, 0);

                returnList.add(new URNOptionValue(name, name, "", doc.getURN()));
            }
        });
        return returnList;
    }

    /**
     * Sets the default, disabled and current values to true and then disables the checkbox, so
     * list output cannot be unticked until the next state change re-enables it.
     */
    private void forceSaveAsList() {
        saveResultsAsListOption.setDefaultValue(true);
        saveResultsAsListOption.setDisabledValue(true);
        saveResultsAsListOption.setValue(true);
        saveResultsAsListOption.setEnabled(false);
    }

    /**
     * Combo value that carries the URN of the sequence list chosen for separating results.
     */
    public static class URNOptionValue extends Options.OptionValue {
        public final URN urn;

        protected URNOptionValue(String name, String label, String description, URN urn) {
            super(name, label, description);
            this.urn = urn;
        }
    }

    /**
     * Whether Luma protein IDs are used to restrict the combinations in getCombinations().
     */
    protected boolean supportsLumaIds() {
        // Off by default. A subclass that returns true gets the protein-ID alerts and the
        // shared-ID filter in getCombinations.
        return false;
    }

    /**
     * MultipleAvailable means at least two lists carry IDs, SomeBlank means a blank ID was met,
     * and SingleOrNoneAvailable covers everything else.
     */
    private enum LumaCombinationValidity {
        MultipleAvailable, SingleOrNoneAvailable, SomeBlank
    }

    /**
     * Counts the list wrappers that have at least one non-blank protein-ID value, stopping each
     * scan at its first non-blank value. Any blank value, including whitespace, returns SomeBlank
     * at once. Sequences without the field are skipped.
     */
    private LumaCombinationValidity getLumaCombinationValidity() {
        int validCount = 0;
        int someBlankCount = 0;
        for (CloningSequenceWrapper<?> sequenceWrapper : getSequenceWrappers()) {
            if (sequenceWrapper.getWrappedDocument() instanceof SequenceListDocument) {
                SequenceListDocument doc = (SequenceListDocument) sequenceWrapper.getWrappedDocument();
                // Document-backed lists are searched over both their nucleotide and their amino
                // acid sequences.
                List<? extends SequenceDocument> sequencesToSearch = Stream.concat(doc.getNucleotideSequences().stream(), doc.getAminoAcidSequences().stream())
                        .collect(Collectors.toList());
                for (SequenceDocument sequenceDocument : sequencesToSearch) {
                    Object value = sequenceDocument.getFieldValue(proteinIdsFieldName);
                    if (value == null) continue;
                    String proteinIdField = (String) value;
                    if (proteinIdField.isBlank()) {
                        return LumaCombinationValidity.SomeBlank;
                    } else {
                        ++validCount;
                        break;
                    }
                }
            } else if (sequenceWrapper.isSequenceListWrapper()) {
                CloningSequenceListWrapper seqListWrapper = (CloningSequenceListWrapper) sequenceWrapper;
                for (int seqListIndex = 0; seqListIndex < seqListWrapper.getSequenceCount(); ++seqListIndex) {
                    SequenceDocument sequence = seqListWrapper.getSequenceAt(seqListIndex);
                    Object value = sequence.getFieldValue(proteinIdsFieldName);
                    if (value == null) continue;
                    String proteinIdField = (String) value;
                    if (proteinIdField.isBlank()) {
                        return LumaCombinationValidity.SomeBlank;
                    } else {
                        ++validCount;
                        break;
                    }
                }

            }
        }
        // Example: two lists each with an ID give a count of 2, so MultipleAvailable. A single
        // list, or none, gives SingleOrNoneAvailable.
        return validCount > 1 ? LumaCombinationValidity.MultipleAvailable : LumaCombinationValidity.SingleOrNoneAvailable;
    }


    /**
     * Default returns no tags. Subclasses that build tags from documents override it.
     */
    protected List<CloningTag> createTags(List<AnnotatedPluginDocument> docsToGrabFrom, boolean ignoreFragments) throws DocumentOperationException {
        return Collections.emptyList();
    }
}
