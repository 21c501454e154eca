/*
 * Provides the shared options panel for cloning operations: enzyme, circular-product, primer and
 * output settings, plus a running count of how many constructs the selected sequences and sequence
 * lists can produce. Option and tag changes go through refreshCombinations. When tag handling is
 * on, it asks the assembler in sequenceHelper to recalculate, rebuilds the tag panel and warnings,
 * then recounts combinations and forces "save as list" once the count passes 10000 or results are
 * separated. countCombinations caches, per document, the assemblable count and the excluded
 * indices, and getCombinationIndices uses these to enumerate index tuples. The ignoreTagChanges
 * flag gates the handlers: they act only while it is true, and code that changes tags itself sets
 * it false first and restores it afterwards. Validation turns assembler warnings into blocking
 * failures or an informational dialog.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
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

import static com.nordedex.geneious.publicapi.plugin.DocumentType.NUCLEOTIDE_SEQUENCE_TYPE;
import static com.nordedex.geneious.publicapi.plugin.DocumentType.OLIGO_DOC_TYPE;
import static com.nordedex.plugins.cloning.sharedCloning.CloningWarning.Category.FAILURE;
import static com.nordedex.plugins.cloning.sharedCloning.CloningWarning.Category.MULTIPRODUCT;
import static com.nordedex.plugins.cloning.sharedCloning.GroupLabels.INVALID_OPTIONS;

/**
 * Subclasses supply the enzyme list and enzyme set, plus the flags that decide whether primer,
 * intermediate-product and tag-painter features apply.
 */
public abstract class CloningOptions extends VectorAndInsertOptions {
    /**
     * Assembler that holds the current tags, sequence wrappers and warnings; getInsertTags falls
     * back to the superclass while this is null, which it is until the constructor's super call
     * has returned.
     */
    protected AbstractCloningAssembler<? extends CloningSequenceWrapper> sequenceHelper;

    protected BooleanOption savePrimersOption;
    protected BooleanOption saveIntermediateProductsOption;
    protected BooleanOption saveInSubfolderOption;
    protected BooleanOption saveResultsAsListOption;

    protected StringOption subFolderNameOption;

    /**
     * Stays null when updateInsertPanel returns no values, which is why onOptionsCreated and
     * createPanel check it first.
     */
    protected ComboBoxOption<OptionValue> enzymesOption;
    protected BooleanOption circularProductOption;
    /**
     * Created in onLayoutWidthSet and registered as child options only outside workflow mode.
     */
    private CloningWarningLabel warningLabel;
    /**
     * Any value other than NONE_OPTION_VALUE makes hasTooManyCombinations true, which forces
     * results to be saved as a list.
     */
    protected ComboBoxOption<OptionValue> separateResultsOption;

    private TmOptions tmOptions;
    /**
     * Set true by refreshTags2; from then on getTagDocuments derives documents from the current
     * tags instead of inputDocuments.
     */
    private boolean usingPlaceholders = false;
    /**
     * Product of the per-document assemblable counts from countCombinations; it also caps the
     * stream returned by getCombinationIndices.
     */
    private int combinationCount;
    private final String combinationsLabelPrefix = "Number of possible combinations: ";
    protected LabelOption combinationsLabel;
    /**
     * Groups thousands, so a count of 12345 is shown as 12,345.
     */
    private final DecimalFormat countFormat = new DecimalFormat("###,###");
    /**
     * Cache of how many entries of each document can be assembled: 1 or 0 for a single sequence,
     * the number of passing entries for a list.
     */
    private HashMap<AnnotatedPluginDocument, Long> documentCombinationCounts;
    /**
     * Positions within each document that failed isAssemblable; for lists the index runs over
     * nucleotide sequences first, then amino acid sequences, and a single sequence uses index 0.
     */
    private HashMap<AnnotatedPluginDocument, HashSet<Integer>> excludedIndicesByDocument;
    private static final String BATCH_SIZE_PREFERENCE = "Cloning.batchSizeOption";
    /**
     * Read once from the user preferences under BATCH_SIZE_PREFERENCE, falling back to 1000 when
     * the setting is absent.
     */
    private final int batchSize = UserEditablePreferences.getIntSettingIfNotPresent(BATCH_SIZE_PREFERENCE, 1000);

    /**
     * Same limit as the literal 10000 used in hasTooManyCombinations and in the save-as-list
     * description.
     */
    protected final int MAX_COMBINATIONS = 10000;
    /**
     * Created only when findSelectedTag is true; otherwise createSettingsComponent skips it.
     */
    private Options primerOptions;

    /**
     * Class to hold methods and fields that will be shared among all cloning op's xxxAssembler's
     * options panels.
     *
     * @param annotatedDocuments The documents for cloning.
     * @param sequenceHelper The shared assembler used to prep the tags for cloning.
     * @param createAnnotationsPrefsKey The prefstring to be added to each pref for this package.
     */
    public CloningOptions(AnnotatedPluginDocument[] annotatedDocuments, AbstractCloningAssembler<? extends CloningSequenceWrapper> sequenceHelper, String createAnnotationsPrefsKey) throws DocumentOperationException {
        // Defaults to non-workflow mode and the old layout.
        this(annotatedDocuments, sequenceHelper, createAnnotationsPrefsKey, false, LayoutType.OLD_LAYOUT);
    }
    /**
     * Class to hold methods and fields that will be shared among all cloning op's xxxAssembler's
     * options panels.
     *
     * @param annotatedDocuments The documents for cloning.
     * @param sequenceHelper The shared assembler used to prep the tags for cloning.
     * @param createAnnotationsPrefsKey The prefstring to be added to each pref for this package.
     */
    public CloningOptions(AnnotatedPluginDocument[] annotatedDocuments, AbstractCloningAssembler<? extends CloningSequenceWrapper> sequenceHelper, String createAnnotationsPrefsKey, boolean workflowMode, LayoutType modelLayout) throws DocumentOperationException {
        super(annotatedDocuments, createAnnotationsPrefsKey, workflowMode, modelLayout);
        this.sequenceHelper = sequenceHelper;

        // Too many combinations, or a chosen "separate results" list, locks the list checkbox on.
        // Otherwise, if the checkbox is disabled while more than one construct would be produced,
        // it is enabled and left unchecked while disabled.
        if (hasTooManyCombinations()) {
            forceSaveResultsAsList();
        } else if (!saveResultsAsListOption.isEnabled() && getCombinationCount() > 1) {
            // If we're down this path this is a list document or there is multiple selections, BUT None has been selected
            saveResultsAsListOption.setEnabled(true);
            saveResultsAsListOption.setDisabledValue(false);
        }
        // Initial count and label so the panel opens showing the real number of combinations
        // rather than 0.
        countCombinations();
        updateCombinationLabel();
    }

    @Override
    protected void onLayoutWidthSet(int width) {
        // The label is sized to the layout width and stays hidden until updateWarnings finds
        // something to report.
        warningLabel = new CloningWarningLabel(width);
        warningLabel.setVisible(false);
        if (!workflowMode) {
            // Clicking the details runs a non-silent validation, which opens the dialog listing
            // both failures and warnings.
            warningLabel.addDetailsListener(n -> getValidationMessage(false));
            addChildOptions("warnings", "", "", warningLabel);
        }

        addDivider("");
    }

    @Override
    protected JComponent getInsertComponent() {
        // The warning panel is what the layout places in the insert slot.
        return warningLabel.getPanel();
    }

    @Override
    protected void onOptionsCreated() {
        addLabel("<html><strong>Output Options:</strong></html>");

        // Enzyme and circular changes use the change listener, which asks the assembler to
        // recalculate; tag edits further down use the refresh listener, which does not.
        SimpleListener changeListener = createChangeListener();
        if (enzymesOption != null) {
            enzymesOption.addChangeListener(changeListener);
        }

        circularProductOption.addChangeListener(changeListener);

        // Shown only when findSelectedTag is true; its disabled value of false means it reads
        // unchecked whenever it is disabled.
        savePrimersOption = addBooleanOption("savePrimers", "Save unique primers", true);
        savePrimersOption.setDescription("Saves primers as a list in a subfolder of your constructs");
        savePrimersOption.setVisible(findSelectedTag());
        savePrimersOption.setDisabledValue(false);

        saveIntermediateProductsOption = addBooleanOption("saveIntermediateProducts", "Save intermediate products", false);
        saveIntermediateProductsOption.setDescription("Saves intermediate products as a list in a subfolder of your constructs");
        saveIntermediateProductsOption.setVisible(isSelectedDocumentPresent());

        saveResultsAsListOption = addBooleanOption("saveResultsAsList", "Save constructs as list", false);
        saveResultsAsListOption.setDisabledValue(false);
        // Enabled in workflow mode or when any tag is a sequence list. It is hidden here, and
        // getOutputComponent adds only visible options.
        saveResultsAsListOption.setEnabled(workflowMode || getTags().stream().anyMatch(CloningTag::isListDocument));
        saveResultsAsListOption.setVisible(false);
        saveResultsAsListOption.setDescription("<html>Saves results as a list instead of outputting individual documents.<br>Will auto enable when the number of combinations reaches 10000 to prevent filling up the local folder.</html>");

        SimpleListener refreshListener = createRefreshListener();
        // Acts only while ignoreTagChanges is true. It turns the flag off so its own setInsertTags
        // call does not re-enter this listener, then turns it back on before the refresh, because
        // refreshCombinations recalculates only while the flag is true.
        insertTagOption.addChangeListener(() -> {
            if (ignoreTagChanges) {
                ignoreTagChanges = false;

                // With the leftmost tag selected and a backbone present, the tags are reordered
                // around the backbone before anything else is refreshed.
                if (isLeftmostSelected() && getBackboneTag() != null) {
                    setInsertTags(orderTagsWithBackbone(getBackboneTag()));
                }

                refreshCircularValue();
                saveResultsAsListOption.setDisabledValue(false);
                // Unlike the initial setup, this ignores workflow mode; only list documents among
                // the tags enable the checkbox.
                saveResultsAsListOption.setEnabled(getTags().stream().anyMatch(CloningTag::isListDocument));

                ignoreTagChanges = true;
                refreshListener.objectChanged();
            }
        });

        // The checkbox and folder name share one row; the folder name defaults to the operation
        // name.
        beginAlignHorizontally(null, false);
        saveInSubfolderOption = addBooleanOption("saveInSubfolder", "Save constructs in sub-folder:", true);
        subFolderNameOption = addStringOption("subFolderName", "", getOperationName(), "Folder Name");
        endAlignHorizontally();
        subFolderNameOption.setFillHorizontalSpace(false);

        // The folder name field becomes a dependent of the checkbox, keyed on its true value.
        saveInSubfolderOption.addDependent(subFolderNameOption, true, false);

        //workflow changes
        if (this.workflowMode) {
            warningLabel.setVisible(false);
            saveInSubfolderOption.setDefaultValue(false);
            saveInSubfolderOption.setValue(false);
            saveInSubfolderOption.setVisible(false);
            subFolderNameOption.setVisible(false);
        }

        /**
         * Document count map
         */
        documentCombinationCounts = new HashMap<>();
        excludedIndicesByDocument = new HashMap<>();

        String label = "Separate results by";
        // Values are "None" followed by one entry per sequence-list input (see
        // createOptionValues); the option starts hidden.
        separateResultsOption = addComboBoxOption(label, label + ":", createOptionValues(inputDocuments), NONE_OPTION_VALUE);
        separateResultsOption.setValue(NONE_OPTION_VALUE);
        separateResultsOption.setHelp("<html>With this option, results will be grouped together by the selected sequence list.<br/><br/>"
                + "For Example:<br/>If you provide a sequence list of 3 promoters and a sequence list of 6 inserts, and set this option to separate "
                + "results by inserts, this option will group the resulting constructs into 6 different sequence lists, each containing 3 "
                + "results: 1 for each of the promoters ligated to 1 insert.</html>");
        separateResultsOption.setVisible(false);


        // Any selection other than "None" forces list output. Switching back to "None" only
        // re-enables the checkbox and leaves its value as it was, unless the count alone is still
        // above 10000.
        separateResultsOption.addChangeListener(() -> {
            if (hasTooManyCombinations()) {
                forceSaveResultsAsList();
            } else {
                saveResultsAsListOption.setEnabled(true);
            }
        });

        // Starts at 0; updateCombinationLabel replaces the text with the formatted count.
        combinationsLabel = (LabelOption)addLabel(String.format("%s %d", combinationsLabelPrefix, 0));
    }

    @Override
    protected JComponent getOutputComponent() {
        // Builds a separate compact panel that hosts the components of options already created
        // above. It adds only those that are visible and copies their enabled state as it is when
        // the panel is built.
        Options outputOptions = new Options(this.getClass());
        outputOptions.setPlaceOptionsOnLeft(true);
        outputOptions.setLeftAlignLabels(true);
        outputOptions.setHorizontallyCompact(true);

        if (savePrimersOption.isVisible()) {
            outputOptions.addCustomComponent(savePrimersOption::getComponent).setEnabled(savePrimersOption.isEnabled());
        }
        if (saveIntermediateProductsOption.isVisible()) {
            outputOptions.addCustomComponent(saveIntermediateProductsOption::getComponent).setEnabled(saveIntermediateProductsOption.isEnabled());
        }
        if (saveResultsAsListOption.isVisible()) {
            outputOptions.addCustomComponent(saveResultsAsListOption::getComponent).setEnabled(saveResultsAsListOption.isEnabled());
        }

        // Sub-folder checkbox and name share one row, as in onOptionsCreated.
        outputOptions.beginAlignHorizontally(null, false);
        if (saveInSubfolderOption.isVisible()) {
            outputOptions.addCustomComponent(saveInSubfolderOption::getComponent).setEnabled(saveInSubfolderOption.isEnabled());
        }

        if (subFolderNameOption.isVisible()) {
            outputOptions.addCustomComponent(subFolderNameOption::getComponent).setEnabled(subFolderNameOption.isEnabled());
        }
        outputOptions.endAlignHorizontally();

        // The "separate results" label and combo box share a row; the combo's help text is copied
        // onto the hosted component.
        outputOptions.beginAlignHorizontally(null, false);
        if (separateResultsOption.isVisible()) {
            outputOptions.addLabel(separateResultsOption.getLabel());
            Option cmp = outputOptions.addCustomComponent(separateResultsOption::getComponent);
            cmp.setEnabled(separateResultsOption.isEnabled());
            cmp.setHelp(separateResultsOption.getHelp());
        }
        outputOptions.endAlignHorizontally();

        if (combinationsLabel.isVisible()) {
            outputOptions.addCustomComponent(combinationsLabel::getComponent).setEnabled(combinationsLabel.isEnabled());
        }

        return outputOptions.getPanel();
    }

    /**
     * In workflow mode, the only tag is a placeholder. Otherwise tags are built from the tag
     * documents and the backbone is passed to the tag option. Either way usingPlaceholders becomes
     * true, so getTagDocuments reads from tags afterwards.
     */
    protected void refreshTags2() {
        if (workflowMode) {
            ArrayList<CloningTag> tags = new ArrayList<>();
            PlaceholderTag tag = new PlaceholderTag();
            tags.add(tag);
            setInsertTags(tags);
        } else {
            setInsertTags(createTagsForDocuments(getTagDocuments()));
            insertTagOption.setBackboneTag(getBackboneTag());
        }
        usingPlaceholders = true;
    }

    /**
     * Enumerates index tuples across the sequence wrappers, one slot per wrapper plus a trailing
     * counter. The slot at exceptIndex changes slowest and the others roll over like an odometer,
     * rightmost fastest. Tuples containing an excluded index are dropped, and at most
     * combinationCount tuples are returned. It relies on countCombinations having registered every
     * wrapper's document in excludedIndicesByDocument.
     */
    public Stream<int[]> getCombinationIndices(int exceptIndex) {
        List<? extends CloningSequenceWrapper> sequenceWrappers = getSequenceWrappers();
        int[] counts = new int[sequenceWrappers.size()];

        for (int i = 0; i < sequenceWrappers.size(); i++) {
            // A list contributes its sequence count; Golden Gate wrappers count the nucleotide
            // sequences of the list document directly. A single sequence contributes 1.
            if (sequenceWrappers.get(i).isListDocument()) {
                if (sequenceWrappers.get(i) instanceof GoldenGateSequenceWrapper) {
                    counts[i] = ((SequenceListDocument) sequenceWrappers.get(i).document).getNucleotideSequences().size();
                } else {
                    counts[i] = ((CloningSequenceListWrapper)sequenceWrappers.get(i)).getSequenceCount();
                }
            } else {
                counts[i] = 1;
            }
        }

        // Number of tuples per value of the excepted slot. For counts [2, 3] and exceptIndex 0,
        // the product is 6, so coeff is 3.
        int coeff = (Arrays.stream(counts).reduce(1, (i, j) -> i * j)) / counts[exceptIndex];

        // The last slot holds the running counter; the other slots hold one index per sequence wrapper
        return Stream.iterate((new int[sequenceWrappers.size() + 1]), arr -> {
            // Stream.iterate feeds back the previously emitted array, so it is copied before
            // mutation; otherwise tuples already handed downstream would change.
            arr = Arrays.copyOf(arr, arr.length);

            arr[arr.length - 1]++;

            // The excepted slot is counter / coeff. For [2, 3] with exceptIndex 0, counters 1 and
            // 2 give 0 and advance the other slot; counter 3 gives 1.
            if (arr[arr.length - 1] / coeff <= arr[exceptIndex]) {
                arr[exceptIndex] = arr[arr.length - 1] / coeff;
            } else {
                int exceptValue = arr[arr.length - 1] / coeff;
                int counter = arr[arr.length - 1];
                arr = new int[arr.length];
                arr[exceptIndex] = exceptValue;
                arr[arr.length - 1] = counter;
                return arr;
            }

            // Odometer step that skips the excepted slot: the rightmost slot below its maximum is
            // incremented and every slot to its right is reset. For [2, 3], this gives
            // (0,0),(0,1),(0,2),(1,0),(1,1),(1,2).
            for (int i = arr.length - 2; i > -1; i--) {
                if (i == exceptIndex) {
                    continue;
                }
                if (arr[i] < counts[i] - 1) {
                    for (int j = arr.length - 2; j > i; j--) {
                        if (j == exceptIndex) {
                            continue;
                        }
                        if (arr[j] < counts[j] - 1) {
                            arr[j]++;
                            return arr;
                        } else {
                            arr[j] = 0;
                        }
                    }
                    arr[i]++;
                    break;
                }
            }

            return arr;
        }).filter(arr -> {
            int i = 0;
            for (CloningSequenceWrapper cloningSequenceWrapper : sequenceWrappers) {
                if (excludedIndicesByDocument.get(cloningSequenceWrapper.getAnnotatedDocument()).contains(arr[i])) {
                    return false;
                }
                i++;
            }

            return true;
        }).limit(combinationCount);

    }

    /**
     * Listener that refreshes the combinations and requests a recalculation. Subclasses may override it.
     */
    protected SimpleListener createChangeListener() {
        // Passing true asks the assembler for a full recalculation.
        return () -> refreshCombinations(true, false);
    }

    protected SimpleListener createRefreshListener() {
        // Same refresh, but without forcing a recalculation.
        return () -> refreshCombinations(false, false);
    }

    /**
     * Resets to 1 and multiplies in each tag document's assemblable count. With no tag documents,
     * the count stays 1. A list of 3 with one failing entry, plus one good single sequence, gives
     * 2 × 1 = 2.
     */
    private void countCombinations() {
        combinationCount = 1;

        for (AnnotatedPluginDocument doc : getTagDocuments()) {
            // Stops at the first null document, leaving the product of the documents seen so far.
            if (doc == null) return;

            // Registers every document so getCombinationIndices can look up its excluded set.
            excludedIndicesByDocument.putIfAbsent(doc, new HashSet<>());

            // Counts are computed once per document and reused; nothing in this class clears
            // either map.
            if (!documentCombinationCounts.containsKey(doc)) {
                PluginDocument pluginDocument = doc.getDocumentOrNull();

                if (pluginDocument instanceof SequenceListDocument) {
                    long count = 0;
                    int i = 0;
                    List<PluginDocument> sequences = new ArrayList<>();
                    // Nucleotide then amino acid sequences, so index i follows that combined
                    // order.
                    sequences.addAll(((SequenceListDocument) pluginDocument).getNucleotideSequences());
                    sequences.addAll(((SequenceListDocument) pluginDocument).getAminoAcidSequences());

                    for (PluginDocument sequence : sequences) {
                        // A sequence that fails isAssemblable or throws is excluded and not
                        // counted.
                        try {
                            if (isAssemblable(sequence, doc)) {
                                count++;
                            } else {
                                excludedIndicesByDocument.get(doc).add(i);
                            }
                        } catch (DocumentOperationException e) {
                            excludedIndicesByDocument.get(doc).add(i);
                        }
                        i++;
                    }

                    documentCombinationCounts.put(doc, count);
                } else {
                    boolean assemblable = false;
                    try {
                        // A single sequence counts as 1 or 0. An exception leaves assemblable
                        // false, so index 0 is added twice; the set keeps one entry.
                        assemblable = isAssemblable(doc.getDocumentOrNull(), doc);
                    } catch (DocumentOperationException e) {
                        excludedIndicesByDocument.get(doc).add(0);
                    }

                    documentCombinationCounts.put(doc, assemblable ? 1L : 0L);

                    if (!assemblable) {
                        excludedIndicesByDocument.get(doc).add(0);
                    }
                }
            }

            // Compound assignment narrows the long product back to int.
            combinationCount *= documentCombinationCounts.get(doc);
        }
    }

    public int getCombinationCount() {
        return combinationCount;
    }

    /**
     * Refreshes the tags while tag change handling is suspended, then refreshes the combinations once.
     */
    @Override
    protected void refreshTags() {
        // Turned off so the tag listener ignores the tag changes made by super.refreshTags.
        ignoreTagChanges = false;
        super.refreshTags();

        CloningTag tag = getBackboneTag();
        // A backbone means the product is circular; whether that differs from the option's current
        // value decides if refreshCombinations requests a recalculation.
        boolean isCircular = tag != null;
        boolean changeInCircularValue = isCircular != isCircular();
        setCircularValue(isCircular);

        // With a backbone, the circular option is locked, and the backbone tag stays editable only
        // when the leftmost tag is selected or nothing is selected.
        if (isCircular) {
            circularProductOption.setEnabled(false);
            getTags().forEach(t -> t.setEditable(true));
            tag.setEditable(isLeftmostSelected() || isEmptySelection());
        } else {
            circularProductOption.setEnabled(true);
            getTags().forEach(t -> t.setEditable(true));
        }

        // Restored before refreshing, since refreshCombinations recalculates only while the flag
        // is true.
        ignoreTagChanges = true;
        refreshCombinations(changeInCircularValue, false);

        // Edits to the selected sequence's details trigger the same recalculate and refresh
        // listeners as option changes.
        if (sequenceHelper.getSelectedSequence() != null) {
            sequenceHelper.getSelectedSequence().addDetailsListener(createChangeListener(), createRefreshListener());
        }
    }

    @Override
    protected JPanel createPanel() {
        // Caps the enzyme drop-down at 10 visible rows before the panel is built.
        if (enzymesOption != null) {
            ((JComboBox)enzymesOption.getComponent()).setMaximumRowCount(10);
        }
        return super.createPanel();
    }

    /**
     * Replaces a placeholder tag with the assembler's wrappers, recalculates and redraws the tags
     * when tag handling is on, and always recounts combinations. `requiresRecalculate` forces the
     * assembler to recalculate; `afterCompositionChanged` allows the tag painter when
     * createTagPainter agrees.
     */
    public void refreshCombinations(boolean requiresRecalculate, boolean afterCompositionChanged) {

        if (!getTags().isEmpty() && hasPlaceholderTag(getTags())) {
            // Returns before anything is refreshed while there are no wrappers to replace the
            // placeholder with.
            if (getSequenceWrappers().isEmpty()) return;
            // The flag's previous state is saved and restored so that swapping in the wrappers
            // neither triggers the tag listener nor changes whether the recalculation below runs.
            boolean tagChangeState = ignoreTagChanges;
            ignoreTagChanges = false;
            setInsertTags(new ArrayList<>(getSequenceWrappers()));
            ignoreTagChanges = tagChangeState;
        }

        if (ignoreTagChanges) {
            // Held off while the assembler output is pushed into the tag panel, so those
            // setInsertTags calls do not re-enter the listeners.
            ignoreTagChanges = false;
            // The product is circular when the option is set or a backbone tag exists.
            sequenceHelper.recalculate(getTags(), getRestrictionEnzymes(),
                    getEnzymeSet(), requiresRecalculate, createTagPainter() && afterCompositionChanged, shouldBeCircular(), CloningOptions.this);

            updateTagPanel();

            if (!workflowMode) {
                updateWarnings();
            }

            // Rows, headers and layout of the insert panel are rebuilt after the tags change.
            insertPanel.refreshRows();
            insertPanel.refreshHeaders();
            insertPanel.refreshLayout();
            ignoreTagChanges = true;
        }
        // Runs even when the recalculation was skipped, so the label and list lock follow the
        // current documents.
        countCombinations();
        updateCombinationLabel();

        if (hasTooManyCombinations()) {
            forceSaveResultsAsList();
        } else if (!saveResultsAsListOption.isEnabled() && getCombinationCount() > 1) {
                saveResultsAsListOption.setEnabled(true);
                saveResultsAsListOption.setDisabledValue(false);
        }
    }

    /**
     * The check is strictly greater than 10000, so exactly 10000 combinations stays below the
     * limit. A null separate option is treated like "None".
     */
    private boolean hasTooManyCombinations() {
        return (getCombinationCount() > 10000 || separateResultsOption != null && !separateResultsOption.getValue().equals(NONE_OPTION_VALUE));
    }

    private void updateTagPanel() {
        if (!getTags().isEmpty()) {
            // Runs on the event thread and waits for it to finish. Tags are copied from the
            // assembler's other tags.
            ThreadUtilities.invokeNowOrWait(() -> {

                final List<CloningTag> tags = new ArrayList<>(sequenceHelper.getOtherTags());

                // 5'/3' end labels appear only for a linear product with no backbone.
                if (getBackboneTag() == null && !isCircular()) {
                    insertTagOption.setPrefixLabel("5'-");
                    insertTagOption.setSuffixLabel("-3'");
                } else {
                    insertTagOption.setPrefixLabel("");
                    insertTagOption.setSuffixLabel("");
                }

                setInsertTags(tags);
                ((TagPanel)insertTagOption.getComponent()).resetTagMenuItems();
            });
        } else {
            setInsertTags(Collections.emptyList());
        }
    }

    /**
     * Shows the label only when there are warnings; error styling applies if any warning is an
     * error.
     */
    private void updateWarnings() {
        List<CloningWarning> warnings = getWarnings();

        if (!warnings.isEmpty()) {
                warningLabel.setVisible(true);
                boolean containsErrors = warnings.stream().anyMatch(w -> w.error);
                warningLabel.setErrorStyle(containsErrors);
                String message = countAssemblableSequences(warnings);
                warningLabel.setMessage(message);
        } else {
            warningLabel.setVisible(false);
        }
    }

    /**
     * Builds a short summary of the warnings for the warning label.
     *
     * @param warnings Warnings generated when creating the ligation products
     * @return Summary text of at most 120 characters
     */
    protected String countAssemblableSequences(List<CloningWarning> warnings) {
        //we will be passing in the full error details of the first warning if that is the only one.
        String firstPart = "";
        String labelSuffix = "";
        final int textLimit = 120;

        // Copied because removeAll and removeIf below would otherwise change the caller's list.
        warnings = new ArrayList<>(warnings);
        Map<CloningWarning.Category, List<CloningWarning>> categorizedWarnings = warnings.stream().collect(Collectors.groupingBy(warning -> warning.category));

        // A lone warning is shown in full, cut to 120 characters with an ellipsis.
        if (warnings.size() == 1) {
            firstPart = warnings.get(0).toString();
            if (firstPart.length() > textLimit) {
                firstPart = StringUtils.abbreviate(firstPart, textLimit);
            }
            return firstPart;
        }

        // Failures lead the message; the suffix counts the remaining warnings. Two failures and
        // three other warnings give "2 <failure text> (+ 3 warnings)".
        List<CloningWarning> failures = categorizedWarnings.remove(FAILURE);
        if (failures != null && !failures.isEmpty()) {
            warnings.removeAll(failures);

            if (failures.size() == 1) {
                firstPart = failures.get(0).toString();
            } else {
                firstPart = failures.size() + " " + FAILURE.getText();
            }

            switch (warnings.size()) {
                case 0:
                    break;
                case 1:
                    labelSuffix = " (+ 1 warning)";
                    break;
                default:
                    labelSuffix = " (+ " + warnings.size() + " warnings)";
            }
        } else {
            // Without failures, multi-product warnings lead, and the other warnings are summarised
            // in the suffix.
            boolean hasMultiproducts = false;
            List<CloningWarning> multiproducts = categorizedWarnings.remove(MULTIPRODUCT);
            if (multiproducts != null && !multiproducts.isEmpty()) {
                hasMultiproducts = true;
            }

            if (hasMultiproducts) {
                firstPart = MULTIPRODUCT.getText();
                warnings.removeIf(warning -> warning.category == MULTIPRODUCT);

                if (warnings.size() == 1) {
                    labelSuffix = " (+ 1 other warning)";
                } else if (warnings.size() > 1) {
                    String messageAppeasementSuffix;
                    // At this point categorizedWarnings holds only the categories other than
                    // failure and multi-product. The category phrase is added only when the
                    // leading text is under 26 characters.
                    if (firstPart.length() >= 26) {
                        messageAppeasementSuffix = "";
                    } else if (categorizedWarnings.size() == 1) {
                        messageAppeasementSuffix = " in 1 other category";
                    } else {
                        messageAppeasementSuffix = " in " + categorizedWarnings.size() + " other categories";
                    }
                    labelSuffix = " (+ " + warnings.size() + " warnings" + messageAppeasementSuffix + ")";
                }
            } else {
                // One category gives "<category text> (n warnings)"; several give "n warnings in k
                // categories".
                if (categorizedWarnings.size() == 1) {
                    firstPart = categorizedWarnings.keySet().iterator().next().getText() + " (" + warnings.size() + " warnings)";
                } else {
                    firstPart = warnings.size() + " warnings in " + categorizedWarnings.size() + " categories";
                }
            }
        }

        // Only the first part is shortened, so the suffix survives. A 15-character suffix caps the
        // first part at 105 characters.
        if (firstPart.length() + labelSuffix.length() > textLimit) {
            firstPart = StringUtils.abbreviate(firstPart, textLimit - labelSuffix.length());
        }

        return firstPart + labelSuffix;
    }

    private List<CloningWarning> getWarnings() {
        // The options' own validation error is added at the front of the assembler's warning list
        // as an invalid-options error.
        List<CloningWarning> warnings = sequenceHelper.getWarnings();

        String errorStr = super.verifyOptionsAreValid();
        if (errorStr != null) {
            warnings.add(0, new CloningWarning(INVALID_OPTIONS, errorStr, true));
        }

        return warnings;
    }

    /**
     * For example, a count of 12345 is shown as "12,345" after the prefix.
     */
    private void updateCombinationLabel() {
        combinationsLabel.setValue(String.format("%s %s",
                combinationsLabelPrefix,
                countFormat.format(getCombinationCount())));
    }

    /**
     * @return The values for the enzymes option; when empty, no enzymes option is added.
     */
    protected abstract List<OptionValue> updateInsertPanel();

    /**
     * Enzymes handed to the assembler on each recalculation.
     */
    public abstract List<RestrictionEnzyme> getRestrictionEnzymes();

    protected abstract EnzymeSet getEnzymeSet();

    /**
     * When true, primer options, Tm options and the "Save unique primers" checkbox are set up.
     */
    protected abstract boolean findSelectedTag();

    /**
     * Controls whether the "Save intermediate products" checkbox is visible.
     */
    protected abstract boolean isSelectedDocumentPresent();

    /**
     * Combined with afterCompositionChanged to decide whether the assembler creates a tag painter.
     */
    protected abstract boolean createTagPainter();

    @Override
    protected String getInvalidInputHelp() {
        return "Please select one or more individual nucleotide sequences.";
    }

    @Override
    protected String getBackboneDescription() {
        return "Backbone into which to insert the sequence(s). If a backbone is set the product will always be circular.";
    }

    @Override
    protected String getSelectionHint() {
        return "nucleotide sequences";
    }

    @Override
    protected List<DocumentField> getDocumentFields() {
        return Arrays.asList(
                DocumentField.SEQUENCE_LENGTH,
                DocumentField.DESCRIPTION_FIELD,
                DocumentField.ORGANISM_FIELD,
                DocumentField.SEQUENCE_COUNT);
    }


    @Override
    protected Set<DocumentType<?>> getDocumentTypes() {
        // Nucleotide sequences are the only document type accepted.
        Set<DocumentType<?>> types = new HashSet<>();
        types.add(NUCLEOTIDE_SEQUENCE_TYPE);
        return types;
    }

    @Override
    protected DocumentFilter getInputFilter() {
        // Accepts loaded nucleotide sequences that are neither oligos nor summary documents and
        // whose length does not exceed the "Cloning.maximumAcceptedSequenceLength" preference.
        // That preference defaults to 100000, so a 100001-long sequence is rejected.
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument document) {
                if (!NUCLEOTIDE_SEQUENCE_TYPE.matches(document)) {
                    return false; // only nucleotide sequences
                }

                if (OLIGO_DOC_TYPE.matches(document)) {
                    return false; // don't allow oligo documents
                }

                NucleotideSequenceDocument doc = (NucleotideSequenceDocument)document.getDocumentOrNull();
                // A document that is not loaded is rejected.
                if (doc == null) {
                    return false;
                } else if (SummaryDocument.class.isAssignableFrom(doc.getClass())) {
                    return false;
                }
                int defaultMax = 100000;
                if (doc.getSequenceLength() > UserEditablePreferences.getIntSettingIfNotPresent("Cloning.maximumAcceptedSequenceLength", defaultMax)) {
                    return false;
                }
                return true;
            }
        };
    }

    @Override
    protected String getTooManyDocumentsMessage(int docCount) {
        // Returning null means no message; up to 256 documents are allowed.
        return docCount <= 256 ? null : "Too many sequences selected. (Max: 256)";
    }

    @Override
    protected void configureOptions() {
        // The enzyme combo is added only when there are values, with the first value as the
        // default.
        List<OptionValue> enzymes = updateInsertPanel();
        if (!enzymes.isEmpty()) {
            enzymesOption = addComboBoxOption("enzymes", getEnzymeLabel(), enzymes, enzymes.get(0));
        }

        if (findSelectedTag()) {
            primerOptions = createPrimerOptions();
        }

        // Defaults to circular but is disabled when something is selected; setCircularValue then
        // keeps it true.
        circularProductOption = addBooleanOption("circularProduct", "Circular Product", true);
        if (!isEmptySelection()) circularProductOption.setEnabled(false);
    }

    /**
     * Hook for a subclass component shown on the same row as the enzyme combo; nothing is added
     * while it returns null.
     */
    protected JComponent getExtraComponent() {
        return null;
    }

    @Override
    protected JComponent createSettingsComponent() {
        // Builds the settings area from components of options already created, copying their
        // enabled state at build time.
        Options primerEnzymeOptions = new Options(this.getClass());
        primerEnzymeOptions.setPlaceOptionsOnLeft(true);
        primerEnzymeOptions.setLeftAlignLabels(true);

        primerEnzymeOptions.beginAlignHorizontally();
        if (enzymesOption.isVisible()) {
            primerEnzymeOptions.addCustomComponent(enzymesOption::getComponent).setEnabled(enzymesOption.isEnabled());
        }
        if (getExtraComponent() != null) {
            primerEnzymeOptions.addCustomComponent(this::getExtraComponent);
        }
        primerEnzymeOptions.endAlignHorizontally();
        if (primerOptions != null) {
            primerEnzymeOptions.addCustomComponent(primerOptions::getPanel).setEnabled(primerOptions.isEnabled());
        }
        primerEnzymeOptions.addCustomComponent(circularProductOption.getComponent()).setEnabled(circularProductOption.isEnabled());

        return primerEnzymeOptions.getPanel();
    }

    protected String getEnzymeLabel() {
        return "Enzyme:";
    }

    /**
     * Created lazily and only when findSelectedTag is true; otherwise this returns null.
     */
    public TmOptions getTmOptions() {
        if (this.tmOptions == null && findSelectedTag()) {
            this.tmOptions = new TmOptions(this.getClass());
        }
        return this.tmOptions;
    }

    /**
     * Builds nested primer options that open from a button. They include any extended options from
     * getExtendedPrimerOptions and the Tm calculation options. A greyed "(modified)" label shows
     * while the primer options differ from their defaults.
     */
    protected Options createPrimerOptions() {
        Options primerOptions = new Options(this.getClass());
        addChildOptions("primerOptions", "","", primerOptions);

        Options tailOptions = getExtendedPrimerOptions();
        String primerOptionsLabel = "Primer Options";

        if(tailOptions != null) {
            primerOptions.addChildOptions("extendedOptions", "","", tailOptions);
        }

        beginAlignHorizontally("", false);
        ButtonOption buttonOption = addButtonOption("primerButtonOption", "", primerOptionsLabel);
        Option customOption = addCustomComponent(() -> {
            JLabel modifiedLabel = new JLabel("(modified)");
            return modifiedLabel;
        });
        customOption.setEnabled(false);
        customOption.setVisible(primerOptions.canRestoreDefaults());
        endAlignHorizontally();

        buttonOption.addDependentChildOptions(primerOptions, primerOptionsLabel);
        primerOptions.addChildOptions("saltConcentrationOptions", "Tm Calculation","", this.getTmOptions(), false);

        // Each change updates the "(modified)" marker and refreshes the combinations without
        // forcing a recalculation.
        primerOptions.addChangeListener(() -> {
            customOption.setVisible(primerOptions.canRestoreDefaults());
            refreshCombinations(false, false);
        });

        return primerOptions;
    }

    /**
     * Hook for extra primer options; nothing extra is nested while it returns null.
     */
    protected Options getExtendedPrimerOptions() {
        return null;
    }

    private void refreshCircularValue() {
        setCircularValue(shouldBeCircular());
    }

    /**
     * Whenever something is selected and tags exist, the value is forced to true regardless of the
     * argument, so setCircularValue(false) still checks the box in that case.
     */
    public void setCircularValue(boolean circular) {
        if (!isEmptySelection() && !getTags().isEmpty()) {
            circularProductOption.setValue(true);
        } else {
            circularProductOption.setValue(circular);
        }
    }

    /**
     * A backbone makes the product circular even when the option is unchecked.
     */
    private boolean shouldBeCircular() {
        return (boolean)circularProductOption.getValue() || getBackboneTag() != null;
    }

    public boolean isCircular() {
        return (boolean)circularProductOption.getValue();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public BooleanOption getSaveIntermediateProductsOption() {
        return saveIntermediateProductsOption;
    }

    /**
     * The combination of CloningAssembler and CloningSequenceWrappers behave
     * as the cloning tags and inputDocuments is a more abstract representation
     *
     * @return List of tags as cloning sequence wrappers.
     */
    public List<? extends CloningSequenceWrapper> getSequenceWrappers() {
        // These are the same tags that getInsertTags returns, but typed as sequence wrappers.
        return sequenceHelper.getOtherTags();
    }

    /**
     * The underlying sequence documents for the current tags
     */
    @Override
    protected List<AnnotatedPluginDocument> getTagDocuments() {
        // Until refreshTags2 has run, the tag documents are simply the input documents.
        if (!usingPlaceholders) {
            return inputDocuments;
        }

        List<CloningTag> tags = getTags();

        // A lone placeholder has no documents, so countCombinations sees an empty list and yields
        // 1.
        if (tags.size() == 1 && tags.get(0) instanceof PlaceholderTag) {
            return Collections.emptyList();
        }

        return tags
            .stream()
            .map(tag -> getDocumentForTag(tag))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    @Override
    public List<CloningTag> getInsertTags() {
        // Falls back to the superclass while the assembler has not yet been assigned in the
        // constructor.
        if (sequenceHelper == null) {
            return super.getInsertTags();
        }

        return sequenceHelper.getTagsList();
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if (workflowMode) {
            return true;
        }
        if (super.areValuesGoodEnoughToContinue()) {
            // if any tag have issues we just return a generic warning message
            return getValidationMessage(true) == null;
        }
        return false;
    }

    @Override
    public String verifyOptionsAreValid() {
        // The superclass error wins. Tag preferences are saved only when validation passes outside
        // workflow mode and not from a workflow run.
        String error = super.verifyOptionsAreValid();

        if(error != null) {
            return error;
        }

        if(workflowMode) {
            return null;
        }
        if (isRunFromWorkflow()) {
            // Do nothing in workflow case. We still validate if we have any Tag issues
            return getValidationMessage(true);
        }
        saveTagPreferences();

        return null;
    }

    /**
     * In silent mode, null is returned unless failures exist; if they do, a dialog is shown (or
     * text is returned when run from a workflow) and a generic message marks the options invalid.
     * In non-silent mode, failures and warnings are shown and null is returned.
     */
    private String getValidationMessage(boolean isSilentValidation) {
        List<CloningWarning> warnings = getWarnings();
        if (warnings.isEmpty()) return null;

        Map<CloningWarning.Category, List<CloningWarning>> categorizedWarnings =
                warnings.stream().collect(Collectors.groupingBy(warning -> warning.category));

        List<CloningWarning> failures = categorizedWarnings.remove(FAILURE);

        boolean silentValidation = isSilentValidation;
        if(silentValidation && failures == null) {
            return null;
        }

        // When run from a workflow, failures come back as text, one "group label: message" line
        // each, after two blank lines, and no dialog is shown.
        if(isRunFromWorkflow() && failures != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n\n");
            for(CloningWarning warning : failures) {
                sb.append(warning.groupLabel).append(": ").append(warning.message).append("\n");
            }
            return sb.toString();
        }

        // The dialog is built and shown on the event thread, with a "Invalid Options" tab for
        // failures and, in non-silent mode, a "Warnings" tab.
        ThreadUtilities.invokeNowOrWait(()-> {
            Map<String, JComponent> panels = new LinkedHashMap<>();

            if (failures != null) {
                Map<CloningWarning.Category, List<CloningWarning>> failureMap = new HashMap<>();
                failureMap.put(FAILURE, failures);
                panels.put("Invalid Options", new TextPanel(failureMap));
            }
            if (!silentValidation && !categorizedWarnings.isEmpty()) {
                panels.put("Warnings", new TextPanel(categorizedWarnings));
            }

            if (panels.isEmpty()) {
                return;
            }
            JComponent component;
            // A single panel gets a plain scroll pane with 30 pixels of top padding; two panels
            // become tabs.
            if (panels.size() == 1) {
                JScrollPane scrollPane = new JScrollPane(panels.values().iterator().next());
                scrollPane.setOpaque(false);
                scrollPane.getViewport().setOpaque(false);
                scrollPane.setBorder(new CompoundBorder(new EmptyBorder(30, 5, 5, 5), scrollPane.getBorder()));
                component = scrollPane;
            } else {
                JTabbedPane tabbedPane = new JTabbedPane();

                for (Map.Entry<String, JComponent> entry : panels.entrySet()) {
                    tabbedPane.add(new JScrollPane(entry.getValue()), entry.getKey());
                }

                component = tabbedPane;
            }

            JPanel panel = new GPanel(new BorderLayout());
            panel.add(component, BorderLayout.CENTER);

            // Silent mode, or only failures, gives "Invalid Options"; only warnings gives
            // "Warnings"; both gives "Failures and Warnings".
            String title = silentValidation || categorizedWarnings.isEmpty() ? "Invalid Options" :(
                    failures == null ? "Warnings" : "Failures and Warnings"
            );
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                    Dialogs.OK_ONLY, title);
            dialogOptions.setMaxWidth(800);
            dialogOptions.setMaxHeight(800);
            Dialogs.showDialog(dialogOptions, panel);
        });
        return silentValidation ? "Failures or warnings encountered" : null;
    }

    public boolean isSaveResultsAsList() {
        return (boolean)saveResultsAsListOption.getValue();
    }

    public int getLeftmostTag() {
        return -1;
    }

    public boolean isSavePrimers() {
        return (boolean)savePrimersOption.getValue();
    }

    public void setSavePrimers(boolean markPrimers) {
        this.savePrimersOption.setValue(markPrimers);
    }

    public boolean isSaveIntermediateProducts() {
        return (boolean)saveIntermediateProductsOption.getValue();
    }

    public boolean isSaveInSubfolder() {
        return (boolean)saveInSubfolderOption.getValue();
    }

    public String getSubFolderName() {
        return (String)subFolderNameOption.getValue();
    }

    public AbstractCloningAssembler getSequenceHelper() {
        return this.sequenceHelper;
    }

    public OptionValue getEnzymeValue() {
        return enzymesOption.getValue();
    }

    public ComboBoxOption<OptionValue> getEnzymesOption() {
        return enzymesOption;
    }

    public String getOperationName2() {
        return getOperationName();
    }

    /**
     * Batch processing is reported as unsupported unless a subclass overrides this.
     */
    public boolean isBatchSupported() {
        return false;
    }

    /**
     * Read-only HTML view of warnings. Text uses the default label font and theme text color; the
     * caption uses the error color when failures are present, otherwise the warning color.
     * Categories appear in enum order, and within each, messages are grouped by group label into
     * numbered lists; the HashMap leaves the group order unspecified.
     */
    private class TextPanel extends JTextPane {
        public TextPanel(Map<CloningWarning.Category, List<CloningWarning>> categorizedWarnings) {
            setContentType("text/html");
            setEditable(false);
            Font baseFont = new JLabel().getFont();
            String blackTextColor = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
            Color errorColor = new Color(196, 0, 32);
            String erorrColorHTML = GuiUtilities.getColorAsHtml(errorColor);
            Color warningColor = new Color(192, 105, 0);
            String warningColorHTML = GuiUtilities.getColorAsHtml(warningColor);

            String styles = "<head><style type=\"text/css\">body{font-family: " + baseFont.getFamily() + "; color:" + blackTextColor + "; font-size: " + baseFont.getSize() + "pt; margin: 10px;}.failures { color:" + erorrColorHTML + "; }.warnings { color:" + warningColorHTML + "; }</style></head>";
            String initialCaption = categorizedWarnings.get(FAILURE) != null ?
                    "<div class=\"failures\">" + getOperationName() + " cannot run with the current settings. You need to resolve the following problems:</div>"
                    : "<div class=\"warnings\">There are some potential problems with your construct:</div>";

            final StringBuilder builder = new StringBuilder("<html>" + styles + "<body>\n");
            builder.append(initialCaption).append("<br>");

            for (CloningWarning.Category category : CloningWarning.Category.values()) {
                List<CloningWarning> warnings = categorizedWarnings.get(category);
                if (warnings != null) {
                    builder.append("<h3>").append(IconUtilities.createIconHtmlTag(category.getIcon(), 16)).append("&nbsp;&nbsp;").append(category.getText()).append("</h3>\n");
                    builder.append("<ul style=\"list-style-type: none;\">");
                    Map<GroupLabels, List<String>> groupedWarnings = new HashMap<>();
                    warnings.forEach(w -> groupedWarnings.computeIfAbsent(w.groupLabel, k -> new ArrayList<>()).add(w.message));

                    groupedWarnings.forEach((k, v) -> {
                        builder.append("<li>").append("<font size='4'>&#8226;</font>").append(k);
                        builder.append("<ol>");

                        for(String warning : v) {
                            builder.append("<li>").append(warning).append("</li>");
                        }

                        builder.append("</ol></li>");
                    });
                    builder.append("</ul>");
                    builder.append("<br>\n");
                }
            }
            builder.append("</body></html>");
            setText(builder.toString());
        }
    }

    /**
     * First entry of the "Separate results by" combo; selecting it leaves results ungrouped.
     */
    protected static final OptionValue NONE_OPTION_VALUE = new OptionValue("None", "None", "");
    /**
     * Adds one value per sequence-list input after "None". Repeated names get a running suffix:
     * three lists named A become "A", "A (1)" and "A (2)", because each clash bumps the count
     * stored for the plain name.
     */
    protected List<OptionValue> createOptionValues(List<AnnotatedPluginDocument> inputDocuments){
        List<OptionValue> optionValues =new ArrayList<>();
        optionValues.add(NONE_OPTION_VALUE);
        HashMap<String, Integer> optionValuesAndMatchCounts = new HashMap<>();
        inputDocuments.forEach(document -> {
            if(DocumentType.isSequenceList(document)){
                String documentName = document.getName();
                if(optionValuesAndMatchCounts.containsKey(documentName)){
                    optionValuesAndMatchCounts.put(documentName, optionValuesAndMatchCounts.get(documentName) + 1);
                    documentName = documentName +" ("+ optionValuesAndMatchCounts.get(documentName)+")";
                }
                optionValuesAndMatchCounts.put(documentName, 0);
                optionValues.add(new URNOptionValue(documentName, documentName, "", document.getURN()));
            }
        });
        return optionValues;
    }

    /**
     * Checks the box and locks it; the disabled value of true keeps it reading checked while
     * disabled.
     */
    private void forceSaveResultsAsList(){
        saveResultsAsListOption.setDefaultValue(true);
        saveResultsAsListOption.setDisabledValue(true);
        saveResultsAsListOption.setValue(true);
        saveResultsAsListOption.setEnabled(false);
    }

    /**
     * Option value that also keeps the URN of the sequence list it was created from.
     */
    public static class URNOptionValue extends OptionValue{
        public final URN urn;
        public URNOptionValue(String name, String label, String description, URN urn) {
            super(name, label, description);
            this.urn = urn;
        }
    }
}
