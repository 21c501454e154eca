/*
 * Configures the parts cloning operation on top of CloningOptions. It keeps the tag list, the
 * backbone selector, the insertion-point choice and the circular-product option consistent with
 * each other. A hidden digestion panel with index and annotation range sources sits behind a
 * "Linearize..." button. getSelectedParts splits the current backbone wrapper at the chosen
 * intervals, and refreshResultsFromSelection (single insertion point) or refreshLinearizedResults
 * (multiple) load the pieces into the tags. moveBackboneToParts reverses this when the digestion
 * values stop being usable. The backboneTag field is shared by all of these paths and by
 * updateTags, which rebuilds tags as PartsSequenceListWrapper and guards itself against re-entry.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.digest.options.CutByAnnotationOptions;
import com.nordedex.plugins.cloning.digest.options.IndexCutOptions;
import com.nordedex.plugins.cloning.digest.options.RangeSource;
import com.nordedex.plugins.cloning.digest.options.SequenceDigestionOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Enzyme options, orientation, overhang and insertion-point values are all switched off here, so a
 * product comes only from the order of the part tags and the optional backbone.
 */
public class PartsOptions extends CloningOptions {
    static final String displayName = "Parts Cloning";
    /**
     * Recomputed on every guarded pass of updateTags. It is true when any tag resolves to a
     * protein list or an amino-acid sequence, and it then hides the backbone selector.
     */
    private boolean hasProteinDocuments = false;
    private ButtonOption linearizeButton;
    /**
     * Stays null until the constructor's UI-thread block runs. updateBackboneState can fire
     * earlier through the backbone listener, so it checks for null.
     */
    private SequenceDigestionOptions digestionOptions;
    /**
     * The whole wrapper last split as backbone. It is kept so that later splits start from the
     * full backbone rather than from one of its pieces. getSelectedParts sets it;
     * moveBackboneToParts and updateTags clear it.
     */
    private CloningTag backboneTag;
    /**
     * True when the first linearized tag's reverse-complement state differs from the backbone
     * tag's. refreshResultsFromSelection uses it to flip the selected piece.
     */
    private boolean orientationChanged = false;
    /**
     * Created on first use in isValidPart. Holds the parent list documents already checked for
     * being entirely circular, so later children of the same list skip that check.
     */
    private HashSet<AnnotatedPluginDocument> checkedDocuments;

    /**
     * Workflow form: no documents, workflow mode on, no initial selection.
     */
    public PartsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], true, null);
    }

    /**
     * Interactive form for the given documents, with no initial selection.
     */
    public PartsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this(documents, false, null);
    }

    /**
     * The order matters: the backbone option is initialised and its listener added before the
     * digestion options exist. Later steps therefore re-sync the state once digestionOptions has
     * been built.
     */
    PartsOptions(AnnotatedPluginDocument[] documents, boolean isWorkflow, SequenceSelection initialSelection) throws DocumentOperationException {
        super(documents, new PartsCloningConfiguration(), PartsOptions.class.getName(), isWorkflow, VectorAndInsertOptions.LayoutType.MODERN_LAYOUT);
        setPlaceOptionsOnLeft(true);

        productNameOption.setValue(displayName);
        tagLayout.setDragEnabled(true);
        setEnzymeOptionsVisible(false);
        saveAsListOption.setVisible(true);
        groupByOption.setVisible(true);
        addButtonText.setValue("Add Parts...");
        // Swing state is changed on the UI thread, and this waits for it before construction goes
        // on.
        ThreadUtilities.invokeNowOrWait(() -> tagsOption.setEmptyMessage("Click \"Add Parts...\" below to add parts and optionally select a backbone above"));

        linearizeButton = addButtonOption("digestBackboneButton", "", "Linearize...");
        linearizeButton.addActionListener(createLinearizeListener());

        // Auto-run is off, presumably so that a run waits until the user has arranged the parts.
        getAutoRunOption().setValue(false);
        initialiseBackboneOption();
        backboneOption.addChangeListener(this::updateBackboneState);
        // Applied once by hand, because the change listener only reacts to later changes.
        backboneChanged();
        AnnotatedPluginDocument backboneDoc = getBackboneDocument();
        // Controls count as enabled when no backbone is chosen or the backbone is circular. A
        // linear backbone has nothing to linearize, so the button and the multiple-insertion
        // choice are turned off for it.
        setBackboneControlsEnabled(backboneDoc == null
                || "circular".equals(backboneDoc.getFieldValue(DocumentField.TOPOLOGY_FIELD)));

        // Both range sources are built from the same backbone, initial selection and input
        // documents. Whichever source the user picks then drives getSelectedParts.
        ThreadUtilities.invokeNowOrWait(() -> {
            IndexCutOptions indexCutOptions = new IndexCutOptions(backboneDoc,
                    initialSelection,
                    Arrays.stream(documents).toList());
            CutByAnnotationOptions cutByAnnotationOptions = new CutByAnnotationOptions(backboneDoc,
                    initialSelection, Arrays.stream(documents).toList());

            digestionOptions = new SequenceDigestionOptions.Builder().addRangeSource(indexCutOptions).addRangeSource(cutByAnnotationOptions).build();
            // The panel stays hidden in the main options and is shown only inside the Linearize
            // dialog.
            digestionOptions.setVisible(false);
            addChildOptions("digestBackboneOptions", "", "", digestionOptions);
        });

        // Re-run now that digestionOptions exists, since the earlier calls could not reach it.
        updateBackboneState();
        updateDigestionOptions();
        // Changing between single and multiple insertion points must push the new mode into both
        // range sources and redo the split.
        insertionPointOption.addChangeListener(this::updateDigestionOptions);
    }

    /**
     * Single-insertion path: the one piece from the split is marked as a linearized part and
     * reattached to this options' change listener. It is flipped when the orientation differs,
     * then placed ahead of the other tags and made the selected backbone document.
     */
    public void refreshResultsFromSelection() {
        List<PartsSequenceListWrapper> selectedWrappers = getSelectedParts();

        // Null means there is no backbone to split, so the current tags stay as they are.
        if (selectedWrappers == null) {
            return;
        }

        assert selectedWrappers.size() == 1;

        selectedWrappers.getFirst().setLinearizedPart(true);

        selectedWrappers.getFirst().configure(createTagChangeListener(), getTagContext());
        // orientationChanged was set beforehand by updateDigestionOptions or by the Linearize
        // listener.
        if (orientationChanged) {
            selectedWrappers.getFirst().reverseComplement();
        }
        List<CloningTag> linearizedWrappers = getOtherTags(getBackboneDocument());
        List<CloningTag> allTags = new ArrayList<>();
        allTags.addAll(selectedWrappers);
        allTags.addAll(linearizedWrappers);

        // The piece is highlighted and becomes the backbone option's value, and its document is
        // prepended to sourceDocuments.
        updateTagsAndSelection(allTags, selectedWrappers.getFirst(), selectedWrappers.stream().map(PartsSequenceListWrapper::getAnnotatedDocument).collect(Collectors.toList()),
                new DocumentSelectionOption.FolderOrDocuments(selectedWrappers.getFirst().getAnnotatedDocument()));
    }

    /**
     * Multiple-insertion path: every piece from the split is shown ahead of the other tags. The
     * backbone option is set to linearizedBackboneValue, which tells getSelectedParts to reuse the
     * stored backboneTag next time.
     */
    public void refreshLinearizedResults() {
        List<PartsSequenceListWrapper> selectedWrappers = getSelectedParts();

        // An empty split is skipped here as well as a null one, since getFirst would throw on an
        // empty list.
        if (selectedWrappers == null || selectedWrappers.isEmpty()) {
            return;
        }
        List<CloningTag> linearizedWrappers = getOtherTags(getBackboneDocument());
        List<CloningTag> allTags = new ArrayList<>();
        allTags.addAll(selectedWrappers);
        allTags.addAll(linearizedWrappers);

        updateTagsAndSelection(allTags, selectedWrappers.getFirst(), selectedWrappers.stream().map(PartsSequenceListWrapper::getAnnotatedDocument).collect(Collectors.toList()),
                    linearizedBackboneValue);
    }

    /**
     * Pushes the insertion mode into both range sources and recomputes the orientation. It then
     * either rolls the backbone back into the parts list, when the digestion values are not
     * usable, or refreshes the split for the current mode. Nothing happens when there is neither a
     * linearized tag nor a backbone.
     */
    private void updateDigestionOptions() {
        ((IndexCutOptions) digestionOptions.getIndexCutOptions().orElseThrow(() -> new IllegalStateException("Could not find region options for digestion")))
               .setMultipleInsertionPoints(isMultipleInsertionPoints());
        ((CutByAnnotationOptions) digestionOptions.getCutByAnnotationOptions().orElseThrow(() -> new IllegalStateException("Could not find Annotation options for digestion")))
               .setMultipleInsertionPoints(isMultipleInsertionPoints());

        // Despite the name, this is true when any tag is already linearized.
        boolean anyInsertAnnotationOption = getAllTags().stream().anyMatch(CloningTag::isLinearized);
        boolean isBackboneValid = (backboneTag != null && getBackboneDocument() != null);

        if ((isMultipleInsertionPoints()) && anyInsertAnnotationOption) {
            // Without a stored backbone tag the reference orientation is taken as forward. For
            // example, a reverse-complemented backbone with a forward first piece gives
            // orientationChanged = true.
            boolean originalOrientation = backboneTag != null && ((PartsSequenceListWrapper) backboneTag).isReverseComplemented();

            orientationChanged = getAllTags().stream().
                    filter(CloningTag::isLinearized)
                    .map(t -> (PartsSequenceListWrapper) t)
                    .findFirst().map(t -> t.isReverseComplemented() != originalOrientation).orElse(false);
        }

        if (anyInsertAnnotationOption || isBackboneValid) {
            if (!digestionOptions.areValuesGoodEnoughToContinue()) {
                // Copied because moveBackboneToParts sets backboneTag to null. The copy is needed
                // to restore the backbone selection and to select its tag afterwards.
                CloningTag backboneTagCopy = backboneTag;
                moveBackboneToParts();
                if (backboneTagCopy != null) {
                    backboneOption.setValue(new DocumentSelectionOption.FolderOrDocuments(backboneTagCopy.getAnnotatedDocument()));
                    tagsOption.selectTag(backboneTagCopy);
                }
            } else if (isSingleInsertionPoint()) {
                // Single mode is checked first; if neither mode applies, no refresh runs.
                refreshResultsFromSelection();
            } else if (isMultipleInsertionPoints()) {
                refreshLinearizedResults();
            }
        }
    }

    /**
     * Works out which wrapper to split and cuts it at the intervals of the selected range source.
     * It returns null when the backbone option is empty or no backbone tag can be found. The
     * chosen wrapper becomes backboneTag, as a side effect, only after a successful split.
     */
    private List<PartsSequenceListWrapper> getSelectedParts() {
        DocumentSelectionOption.FolderOrDocuments backboneDocOption = backboneOption.getValue();
        if (backboneDocOption.equals(DocumentSelectionOption.FolderOrDocuments.EMPTY)) return null;

        CloningTag backbone;

        // linearizedBackboneValue means the backbone is already shown as pieces, so the stored
        // whole backbone is used.
        if (backboneDocOption.equals(linearizedBackboneValue)) {
            backbone = backboneTag;
        } else {
            backbone = getBackboneTag();
            // If the current backbone tag is itself a linearized piece, the stored whole backbone
            // is used instead, so pieces are never split again.
            if (backbone != null && backbone.isLinearized() && backboneTag != null) backbone = backboneTag;
        }

        if (backbone == null) return null;

        // Throws if the digestion builder registered no selected range source. This is reached
        // only after the constructor has built digestionOptions.
        RangeSource backboneIntervalsSource = (RangeSource) digestionOptions.getSelectedRangeSource().orElseThrow(() -> new IllegalStateException("Could not find region options for digestion"));

        backbone.setUsedAsBackbone(true);
        PartsSequenceListWrapper linearBackboneWrapper = (PartsSequenceListWrapper) backbone;
        List<Interval> intervals = backboneIntervalsSource.getIntervals();
        // Only annotation-based intervals are mapped into the reverse-complemented coordinates;
        // index-based intervals are used exactly as entered.
        if (linearBackboneWrapper.isReverseComplemented() && backboneIntervalsSource instanceof CutByAnnotationOptions) {
            int sequenceLength = linearBackboneWrapper.getSequence(0).getSequenceLength();
            // Mapped intervals are re-sorted ascending by start, because the mapping can change
            // their order and splitAtIntervals receives them in list order.
            intervals = intervals.stream().map(i -> PartsSequenceListWrapper.reverseComplementInterval(i, sequenceLength)).sorted(Comparator.comparingInt(Interval::getMin)).collect(Collectors.toList());
        }
        List<PartsSequenceListWrapper> partsWrappers = linearBackboneWrapper.splitAtIntervals(intervals);
        backboneTag = backbone;
        return partsWrappers;
    }

    /**
     * Shared last step of both refresh paths. The highlight is cleared on all tags after the
     * selection is made, and the result documents are added at the front of sourceDocuments.
     */
    private void updateTagsAndSelection(List<CloningTag> tagsToShow, CloningTag highlightedTag, List<AnnotatedPluginDocument> resultDocs, DocumentSelectionOption.FolderOrDocuments backboneDocOption) {
        setTags(tagsToShow);
        tagsOption.selectTag(highlightedTag);
        getAllTags().forEach(t -> t.setHighlighted(false));

        backboneOption.setValue(backboneDocOption);

        sourceDocuments.addAll(0, resultDocs);
    }

    @Override
    protected void backboneChanged() {
        // In multiple mode, split pieces are folded back into the parts list unless a linearized
        // backbone is already present. When neither mode is active, the base handling is skipped
        // entirely.
        if (isMultipleInsertionPoints()) {
            if (!hasLinearizedBackbone()) {
                moveBackboneToParts();
            }
            super.backboneChanged();
        } else if (isSingleInsertionPoint()) {
            super.backboneChanged();
        }
    }

    /**
     * Undoes a split. The whole backbone tag goes back to the front of the regular tags, loses its
     * backbone flag and insertion index, and is followed by the other tags. It does nothing when
     * no tag is linearized.
     */
    private void moveBackboneToParts() {
        if (getAllTags().stream().noneMatch(CloningTag::isLinearized)) return;

        // Gathered before backboneTag is cleared, because the lookup excludes the backbone's own
        // document.
        List<CloningTag> existingLinearized = getOtherTags(backboneTag == null ? null : backboneTag.getAnnotatedDocument());

        //Move the backbone tag back to the regular tags list, followed by the other tags.
        List<CloningTag> newTags = new ArrayList<>();
        if (backboneTag != null) {
            backboneTag.setUsedAsBackbone(false);
            backboneTag.setInsertionIndex((Integer) null);
            newTags.add(backboneTag);
        }
        newTags.addAll(existingLinearized);
        backboneTag = null;

        setTags(newTags);

        // Both flags are false, so this is a normal, non-initialising update.
        updateTags(false, false);
    }

    @Override
    public boolean allowsLinearization() {
        return true;
    }

    /**
     * For a circular backbone the controls are enabled, the digestion options are pointed at it
     * and the circular-product choice is turned off. A linear backbone changes nothing. With no
     * backbone document, the later linearized-backbone check wins over the earlier disabling.
     */
    private void updateBackboneState() {
        AnnotatedPluginDocument backboneDoc = getBackboneDocument();
        if (backboneDoc != null) {
            if ("circular".equals(backboneDoc.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                // digestionOptions can still be null when this runs from the backbone listener
                // during construction.
                if (digestionOptions != null) {
                    setBackboneControlsEnabled(true);
                    digestionOptions.setDocument(backboneDoc);
                    circularProductOption.setEnabled(false);
                }
            }
        } else {
            if (isNoBackboneSelected() || isBackboneUnset()) {
                setBackboneControlsEnabled(false);
            }
            if (hasLinearizedBackbone()) {
                setBackboneControlsEnabled(true);
                circularProductOption.setEnabled(false);
            }
        }
    }

    @Override
    public void setCircularProduct(boolean value) {
        // An amino-acid backbone always forces a linear product, whatever value is passed in.
        AnnotatedPluginDocument backboneDoc = getBackboneDocument();

        if (backboneDoc != null && DocumentType.AMINO_ACID_SEQUENCE_TYPE.equals(backboneDoc.getDocumentType())) {
            circularProductOption.setValue(false);
        } else {
            super.setCircularProduct(value);
        }
    }

    /**
     * The relation is inverted for the selector: enabling the linearize controls disables
     * backboneOption, so the backbone cannot be swapped while it is being linearized.
     */
    private void setBackboneControlsEnabled(boolean enabled) {
        backboneOption.setEnabled(!enabled);
        insertionPointOption.getValueFromString("MULTIPLE_INSERTION_POINT").setEnabled(enabled);
        linearizeButton.setEnabled(enabled);
    }

    /**
     * Shows the digestion panel as a dialog, with saved preferences loaded first. Cancelling
     * returns before anything is saved or changed. After OK the orientation is recomputed in
     * single mode, and the split is refreshed for the current mode.
     */
    private ActionListener createLinearizeListener() {
        return event -> {
            digestionOptions.setVisible(true);
            digestionOptions.restorePreferences();
            if (!Dialogs.showOptionsDialog(digestionOptions, "Linearize", false)) {
                return;
            }
            digestionOptions.savePreferences();

            // The single-mode orientation check mirrors the multiple-mode one in
            // updateDigestionOptions, so orientationChanged is set for whichever mode runs.
            if (isSingleInsertionPoint()) {
                boolean originalOrientation = backboneTag != null && ((PartsSequenceListWrapper) backboneTag).isReverseComplemented();

                orientationChanged = getAllTags().stream()
                        .filter(CloningTag::isLinearized)
                        .map(t -> (PartsSequenceListWrapper) t)
                        .findFirst()
                        .map(t -> t.isReverseComplemented() != originalOrientation).orElse(false);
            }

            if (isMultipleInsertionPoints()) {
                refreshLinearizedResults();
            } else {
                refreshResultsFromSelection();
            }
        };
    }

    @Override
    protected JComponent createCircularProductComponent() {
        // Wraps the circular-product control in its own left-aligned panel. The enabled state is
        // copied only when the component is built and does not follow later changes.
        Options backboneLayout = new Options(this.getClass());
        backboneLayout.setPlaceOptionsOnLeft(true);
        backboneLayout.setLeftAlignLabels(true);

        JComponent backboneLabel = circularProductOption.getComponent();

        backboneLayout.addCustomComponent(() -> backboneLabel)
                .setEnabled(circularProductOption.isEnabled());
        return backboneLayout.getPanel();
    }

    @Override
    protected JComponent createBackboneButtonComponent() {
        return linearizeButton.getComponent();
    }

    @Override
    protected JComponent createInsertionOptionsComponent() {
        return insertionOptions.getPanel();
    }

    @Override
    protected JPanel createExtraPanel() {
        // No extra panel is added.
        return null;
    }

    @Override
    protected boolean isResultCountLarge() {
        // Counts above 100000 estimated results are treated as large.
        return getEstimatedResultCount() > 100000L;
    }

    @Override
    protected boolean allowsMultipleParts() {
        return true;
    }

    /**
     * Counts circular nucleotide documents and amino-acid documents; linear nucleotides and other
     * types add to neither count. For example, one circular plasmid with two linear parts is
     * accepted. A protein with any circular document is rejected, and two circular documents are
     * rejected. A null array is accepted.
     */
    @Override
    protected boolean areDocumentsCompatible(AnnotatedPluginDocument[] inserts) {
        if (inserts == null) return true;

        int circularCount = 0;
        int aaCount = 0;

        // don't allow to mix DNA and protein
        for (AnnotatedPluginDocument insert : inserts) {
            if (NucleotideSequenceDocument.class.isAssignableFrom(insert.getDocumentClass())) {
                Object topology = insert.getFieldValue(DocumentField.TOPOLOGY_FIELD);
                if ("circular".equals(topology)) circularCount++;
            } else if (AminoAcidSequenceDocument.class.isAssignableFrom(insert.getDocumentClass())) {
                aaCount++;
            }
        }

        if (aaCount > 0 && circularCount > 0) {
            return false;
        }

        // Allow a single backbone only.
        return circularCount <= 1;
    }

    @Override
    public List<CloningTag> getInsertTags() {
        // Linearized backbone pieces are dropped, so only real inserts are reported.
        List<CloningTag> origInserts = super.getInsertTags();
        origInserts.removeIf(CloningTag::isLinearized);
        return origInserts;
    }


    @Override
    protected void validateInputs() throws DocumentOperationException {
        List<CloningTag> tags = getCloningInserts();
        if (tags.isEmpty()) {
            if (getBackboneDocument() == null && !hasLinearizedBackbone()) {
                throw new DocumentOperationException("Please choose at least two documents to combine");
            } else {
                throw new DocumentOperationException("Please choose at least one insert document");
            }
        } else if (tags.size() == 1 && getBackboneDocument() == null && !hasLinearizedBackbone()) {
            throw new DocumentOperationException("Please choose a backbone document or a second part");
        }

        if (getBackboneTag() != null){

            if(getBackboneTag().isUpToDate()){
                return;
            }

            // Fails with IllegalStateException if the backbone document cannot be loaded.
            SequenceDocument backboneDoc = (SequenceDocument)
                                                             getBackboneTag().getAnnotatedDocument().getDocumentOrThrow(IllegalStateException.class);
            if (backboneDoc.isCircular() && !getBackboneTag().isLinearized()) {
                throw new DocumentOperationException("Backbone must be linear. Please use the 'Linearize' button at the top.");
            }
        }

    }


    /**
     * Returns the index of the tag whose document is chosen in the group-by option
     */
    @Override
    public int getGroupByTagIndex() {
        // Any value other than noGroupingValue is cast to URNOptionValue. The first tag with a
        // matching URN gives the index, and if none matches the base method decides.
        Options.OptionValue overriddenBackbone = groupByOption.getValue();
        if (overriddenBackbone != noGroupingValue) {
            for (int i = 0; i < tagsOption.getValue().size(); i++) {
                CloningTag extractionWrapper = tagsOption.getValue().get(i);
                URNOptionValue urnOptionValue = ((URNOptionValue) overriddenBackbone);
                if (extractionWrapper.getUrn().equals(urnOptionValue.urn)) {
                    return i;
                }
            }
        }
        return super.getGroupByTagIndex();
    }

    @Override
    public void updateTags(boolean initialising, boolean force) {
        if (tagUpdateEnabled) {
            // prevent infinite recursion
            tagUpdateEnabled = false;
            List<CloningTag> partsTags = tagsOption.getValue().stream().map(tag -> {
                if (tag instanceof PartsSequenceListWrapper) {
                    return tag;
                }
                if (!tag.isExtraction()) {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(tag.getUrn());
                    if (doc != null) {
                        return createTag(doc);
                    }
                }
                return tag;
            }).collect(Collectors.toList());
            setTags(partsTags);

            if (insertionPointOption.isEnabled()) {
                List<CloningTag> existingLinearized = getAllTags().stream().filter(CloningTag::isLinearized).toList();
                // A backbone tag with no linearized pieces left is stale. It goes back to the
                // front of the parts, unflagged and highlighted. In multiple mode the backbone
                // option is also reset to its default.
                if (backboneTag != null && existingLinearized.isEmpty()) {
                    backboneTag.setUsedAsBackbone(false);
                    backboneTag.setInsertionIndex((Integer) null);
                    backboneTag.setHighlighted(true);
                    CloningTag backboneCopy = backboneTag;
                    backboneTag = null;
                    List<CloningTag> allCompatibleParts = new ArrayList<>();
                    allCompatibleParts.add(backboneCopy);
                    allCompatibleParts.addAll(partsTags);
                    setTags(allCompatibleParts);
                    if (isMultipleInsertionPoints()) {
                        backboneOption.setValue(backboneOption.getDefaultValue());
                        updateBackboneState();
                    }
                }
            }

            hasProteinDocuments = partsTags.stream()
                    .map(tag -> DocumentUtilities.getDocumentByURN(tag.getUrn()))
                    .filter(Objects::nonNull)
                    .anyMatch(
                            doc -> doc.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE)
                                    || doc.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE));

            // With protein documents present, no backbone is possible, so the backbone is cleared
            // and hidden and the product is forced to be linear. Without them the controls come
            // back, and updateBackboneState re-applies the backbone rules.
            if (hasProteinDocuments) {
                circularProductOption.setValue(false);
                circularProductOption.setEnabled(false);
                backboneOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
                backboneOption.setEnabled(false);
                backboneOption.setVisible(false);
            } else {
                circularProductOption.setEnabled(true);
                circularProductOption.setVisible(true);
                updateBackboneState();
            }

            refreshTagWarnings(partsTags);

            // Re-enabled only after the whole pass, so nested updates during it are not
            // re-processed.
            tagUpdateEnabled = true;
        }
        super.updateTags(initialising, force);
    }

    @Override
    public String getOperationName() {
        return PartsOperation.getDisplayName();
    }


    @Override
    protected List<OptionValue> getInsertionPointValues() {
        // No insertion-point values are offered here.
        return Collections.emptyList();
    }

    @Override
    protected boolean showsOrientationOption() {
        return false;
    }

    @Override
    protected boolean showsOverhangOption() {
        return false;
    }

    @Override
    protected boolean showsEnzymeOption() {
        return false;
    }

    /**
     * Every document becomes a PartsSequenceListWrapper wired to createTagChangeListener, so any
     * change to a tag re-runs updateTags.
     */
    @Override
    protected CloningTag createTag(final AnnotatedPluginDocument document) {
        PartsSequenceListWrapper partsSequenceListWrapper = new PartsSequenceListWrapper(document);
        partsSequenceListWrapper.configure(createTagChangeListener(), getTagContext());
        return partsSequenceListWrapper;
    }

    @Override
    protected String getSupportedInputDescription() {
        return "Parts cloning supports lists or single sequences of either nucleotide " +
                "or amino acid sequences. Parts cloning also supports a single circular backbone " +
                "sequence with nucleotide inserts.";
    }

    @Override
    protected String getBackboneTooltip() {
        return "Backbone(s) into which to insert the sequence(s). Select 'None' to create a linear product.";
    }

    @Override
    protected String getInsertDescription() {
        return "linear sequences";
    }

    @Override
    protected Set<DocumentType<?>> getSupportedDocumentTypes() {
        Set<DocumentType<?>> s = new HashSet<>();
        s.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        s.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        s.add(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE);
        s.add(DocumentType.AMINO_ACID_SEQUENCE_TYPE);

        return s;
    }

    @Override
    protected boolean hasInsertFilter() {
        return true;
    }

    @Override
    protected DocumentFilter getInsertFilter() {
        // A top-level circular topology is rejected before the composition checks in
        // getPartsFilter.
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument apd) {
                Object topology = apd.getFieldValue(DocumentField.TOPOLOGY_FIELD);
                if ("circular".equals(topology)) return false;
                return PartsOptions.this.getPartsFilter().accepts(apd); // check the composition of apd
            }
        };
    }

    @Override
    protected String getInsertFilterDescription() {
        return "linear sequences standalone or in a list";
    }

    @Override
    protected DocumentFilter getPartsFilter() {
        // Oligos are rejected first. Nucleotide and protein lists are rejected when their content
        // cannot be loaded or when any member is circular. Single sequences pass without a
        // topology check here.
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument apd) {
                if (DocumentType.OLIGO_DOC_TYPE.matches(apd)) return false;
                if (DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(apd) ||
                        DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(apd) ||
                        DocumentType.PROTEIN_SEQUENCE_LIST_TYPE.matches(apd) ||
                        DocumentType.AMINO_ACID_SEQUENCE_TYPE.matches(apd)) {
                    if (DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(apd)) {
                        SequenceListDocument listDocument = (SequenceListDocument) apd.getDocumentOrNull();
                        if (listDocument == null) {
                            return false;
                        }
                        for (NucleotideSequenceDocument nucSeqDoc : listDocument.getNucleotideSequences()) {
                            if (nucSeqDoc.isCircular()) {
                                return false;
                            }
                        }
                    }
                    if (DocumentType.PROTEIN_SEQUENCE_LIST_TYPE.matches(apd)) {
                        SequenceListDocument proteinListDocument = (SequenceListDocument) apd.getDocumentOrNull();
                        if (proteinListDocument == null) {
                            return false;
                        }
                        for (AminoAcidSequenceDocument proteinSeqDoc : proteinListDocument.getAminoAcidSequences()) {
                            if (proteinSeqDoc.isCircular()) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    protected String getNoBackboneLabel() {
        return "None";
    }

    @Override
    protected SimpleListener createTagChangeListener() {
        // initialising is true here, unlike the call from moveBackboneToParts.
        return () -> updateTags(true, false);
    }

    @Override
    public List<RestrictionEnzyme> getEnzymes() {
        // No enzymes are used, since parts are joined without digestion by enzymes; the enzyme
        // options are hidden in the constructor.
        return null;
    }

    @Override
    public EnzymeSet getEnzymeSet() {
        return null;
    }

    @Override
    protected boolean allowsAminoAcids() {
        return true;
    }

    /**
     * A parent list is checked once for being made entirely of circular sequences, which throws,
     * and is then recorded in checkedDocuments. Later children of a recorded parent must also be
     * linear. Otherwise only the absence of "overhang" annotations decides. A parent that is not a
     * list is never recorded and is looked at again on each call. Documents that are neither
     * nucleotide nor amino acid are invalid.
     */
    @Override
    protected boolean isValidPart(PluginDocument doc, AnnotatedPluginDocument parentAPDoc) throws DocumentOperationException {

        if (checkedDocuments == null) {
            checkedDocuments = new HashSet<>();
        }

        if (doc instanceof NucleotideSequenceDocument || doc instanceof AminoAcidSequenceDocument) {
            SequenceDocument seqDoc = (SequenceDocument) doc;

            if (parentAPDoc != null && !checkedDocuments.contains(parentAPDoc)) {
                PluginDocument parentDoc = parentAPDoc.getDocument();
                if (parentDoc instanceof SequenceListDocument) {
                    // Both nucleotide and amino-acid members are gathered, so a mixed list counts
                    // as all circular only when every member of both kinds is circular.
                    List<SequenceDocument> childDocs = new ArrayList<>(((SequenceListDocument) parentDoc).getNucleotideSequences());
                    childDocs.addAll(((SequenceListDocument) parentDoc).getAminoAcidSequences());

                    boolean allCircular = true;
                    for (SequenceDocument child : childDocs) {
                        if (!child.isCircular()) {
                            allCircular = false;
                            break;
                        }
                    }

                    if (allCircular) {
                        throw new DocumentOperationException(parentAPDoc.getName() + " is made entirely of " +
                                "circular sequences, and cannot be used.");
                    }

                    checkedDocuments.add(parentAPDoc);
                }

            } else if (checkedDocuments.contains(parentAPDoc)) { //ignore circular sequences if they come from a doc that we already checked
                return isLinearWithoutOverhang(seqDoc);
            }

            return SequenceUtilities.getAnnotationsOfType(seqDoc, "overhang", true).isEmpty();
        }
        return false;
    }

    /**
     * Accepts only linear nucleotide or amino-acid sequences that have no "overhang" annotations.
     */
    private boolean isLinearWithoutOverhang(PluginDocument doc) {
        if (doc instanceof NucleotideSequenceDocument || doc instanceof AminoAcidSequenceDocument) {
            SequenceDocument seqDoc = (SequenceDocument) doc;

            if (seqDoc.isCircular()) {
                return false;
            }

            return SequenceUtilities.getAnnotationsOfType(seqDoc, "overhang", true).isEmpty();
        }
        return false;
    }

    /**
     * HTML help text. It is built on each call from the current option labels, the add-button text
     * and getMaxSequencesPerList, so renamed labels and limits appear in it.
     */
    public String getOptionsHelp() {
        return "<width=830><b>Overview</b><br>" +
                "Parts Cloning is a method for generating all possible ligations of given nucleotide or protein sequences.<br><br>" +
                "The Parts Cloning operation allows you to simulate cloning reactions with multiple pre-ordered parts.<br><br>" +
                "<b>Batch cloning</b> with alternate sequences can be performed, using sequence lists. Each of the " +
                "individual sequences in a list will be inserted into a separate product at the same insert position.<br><br>" +
                "<width=830><b>Options</b><br><br>" +

                "<b>" + backboneOption.getLabel() + "</b> Use this option to choose a nucleotide sequence that will serve as " +
                "the vector in your cloning reaction. The <i>Backbone" +
                "</i> value will always remember the previously used backbone and can be manually changed either by using the dropdown to choose " +
                "from recently used backbones and selected sequences, or by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is " +
                "selected it will always result in a <i>Circular Product</i>. Nucleotides in the final construct will be numbered beginning with " +
                "the origin of the backbone sequence. This option will be disabled for amino acid sequences.<br><br>" +

                "<b>" + circularProductOption.getLabel() + ":</b> Select this option to create a circular product when no <i>Backbone" +
                "</i> is specified. This option will be disabled for amino acid sequences.<br><br>" +

                "<b>Tags:</b> Each sequence or sequence list (shown in gold), including the backbone, is " +
                "represented as a sequence tag in the upper construct layout panel, in the order in which they will be " +
                "ligated. You can rearrange parts by dragging and dropping the sequence tags, remove them by clicking " +
                "on the x in the top corner, or add them by using <i>" + (String) addButtonText.getValue() + "</i> . If you have designated a sequence as the backbone (vector), " +
                "it will appear in green to the left of any other sequences.<br><br>" +
                "Tags show the following information:<br>" +
                "<ul>" +
                "<li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>" +
                "<li><b>Parts Assembly</b></li>" +
                "<li><b>Length</b> of the extraction, or <b>Number of sequences</b> for sequence lists</li>" +
                "<li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings " +
                "can be found below the detailed view panel.</li>" +
                "</ul><br><br>" +

                "<b>" + saveAsListOption.getLabel() + ":</b> Save the results in one or more sequence lists instead of as individual " +
                "sequences. This is especially useful for batch cloning. Multiple sequence lists will be created if " +
                "there are more than " + getMaxSequencesPerList() + " results. This option will automatically be selected if there are " +
                "more than 10000 results.<br><br>" +

                "<b>" + subfolderOption.getLabel() + "</b> Result documents are saved in a new sub-folder within " +
                "the current directory. If another folder with the specified name already exists, a new folder with that " +
                "name and an incrementing number will be created instead.<br><br>" +

                "<b>" + groupByOption.getLabel() + "</b> Groups the results by each sequence in the specified list. " +
                "Enabling this will effectively overwrite the <i>" +
                saveAsListOption.getLabel() + "</i> option.";
    }
}
