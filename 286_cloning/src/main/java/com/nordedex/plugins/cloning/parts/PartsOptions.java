/*
 * Sets up the parts-cloning options panel on top of the shared cloning options. It hides the
 * enzyme settings and adds a "Linearize..." button that opens child digestion options, then keeps
 * the backbone, insertion-point and circular-product controls in step with the current tags. When
 * a backbone is linearized, shouldForceSaveAsList cuts the chosen vector tag and showParts puts
 * the resulting wrappers in front of the other tags. updateCombinationCount, updateBackbone and
 * refreshConstructs repeat or undo this when the insertion mode or backbone changes, and
 * selectedVectorSequence remembers the uncut vector so it can be restored. The document filters
 * reject oligos and circular inserts, and validateInputs checks the part count and a linear
 * backbone before a run.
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
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption.FolderOrDocuments;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.digest.options.CutByAnnotationOptions;
import com.nordedex.plugins.cloning.digest.options.CutOptions;
import com.nordedex.plugins.cloning.digest.options.IndexCutOptions;
import com.nordedex.plugins.cloning.digest.options.SequenceDigestionOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Options for the cloning plugin that are only shown for parts cloning.
 */

public class PartsOptions extends CloningOptions {

    /**
     * Set by refreshConstructs when any resolvable tag document is an amino acid sequence or
     * protein list; while true, the backbone choice is cleared and hidden and the circular product
     * is forced off.
     */
    private boolean hasAminoAcidInput = false;

    /**
     * Used as the default sub-folder name for results.
     */
    static final String cloningName = "Parts Cloning";

    private Options.ButtonOption digestBackboneButton;
    /**
     * Created on the UI thread late in the constructor, so it is still null when the backbone
     * listener registered earlier first fires; updateTagsAndPanel checks for that.
     */
    private SequenceDigestionOptions digestBackboneOptions;

    /**
     * Created lazily by isValidPart; holds list documents already checked for not being made only
     * of circular sequences, so later calls for their members take the shorter isUsablePart path.
     */
    private HashSet<AnnotatedPluginDocument> partsWithOneRestrictionValidated;

    /**
     * The vector tag last passed to linearize; kept so its uncut form can be put back at the head
     * of the tags when the linearized backbone is deselected or the cut settings become invalid.
     */
    private CloningTag selectedVectorSequence;

    /**
     * Workflow mode with no input documents and no initial selection.
     */
    public PartsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], true, null);
    }

    /**
     * Interactive, non-workflow mode for the given documents.
     */
    public PartsOptions(AnnotatedPluginDocument[] docsToCombine) throws DocumentOperationException {
        this(docsToCombine, false, null);
    }

    /**
     * The order of steps matters: the backbone listener and updateBackbone run before the
     * digestion options exist, and updateCombinationCount must come after them because it
     * dereferences digestBackboneOptions without a null check.
     */
    PartsOptions(AnnotatedPluginDocument[] docsToCombine, boolean isWorkflow, SequenceSelection initialSelection) throws DocumentOperationException {
        super(docsToCombine, new PartsCloningSupport(), PartsOptions.class.getName(), isWorkflow, VectorAndInsertOptions.LayoutType.MODERN_LAYOUT);
        setPlaceOptionsOnLeft(true);
        subFolderNameOption.setValue(cloningName);
        constructLayout.setEditable(true);
        setEnzymeOptionsVisible(false);
        saveResultsAsListOption.setVisible(true);
        separateByOption.setVisible(true);
        addTagsButtonOption.setValue("Add Parts...");
        // The empty-message text is set through invokeNowOrWait so the Swing component is touched
        // on the event thread.
        ThreadUtilities.invokeNowOrWait(() ->
                tagsOption.setEmptyMessage("Click \"Add Parts...\" below to add parts and optionally select a backbone above")
        );

        digestBackboneButton = addButtonOption("digestBackboneButton", "", "Linearize...");
        digestBackboneButton.addActionListener(digestBackboneButtonListener());

        getAutoRefreshOption().setValue(false);
        updateOptionStates();

        backboneOption.addChangeListener(this::updateTagsAndPanel);

        updateBackbone();

        AnnotatedPluginDocument backbone = getBackboneDocument();
        // Passing true enables the Linearize button and the multiple-insertion choice and locks
        // the backbone chooser. This happens when there is no backbone or when the backbone's
        // topology field reads "circular".
        showWarningDialog(backbone == null || "circular".equals(backbone.getFieldValue(DocumentField.TOPOLOGY_FIELD)));
        ThreadUtilities.invokeNowOrWait(() -> {
            // The region and annotation cut options both receive the same backbone, initial
            // selection and input documents, so either cut method starts from the same sequence.
            IndexCutOptions indexCutOptions = new IndexCutOptions(backbone, initialSelection, Arrays.stream(docsToCombine).toList());
            CutByAnnotationOptions cutByAnnotationOptions = new CutByAnnotationOptions(backbone, initialSelection, Arrays.stream(docsToCombine).toList());
            digestBackboneOptions = new SequenceDigestionOptions.SequenceDigestionOptionsBuilder()
                    .withRegionOptions(indexCutOptions)
                    .withAnnotationOptions(cutByAnnotationOptions)
                    .build();
            // Kept hidden inside the main panel; the Linearize button makes it visible only for
            // its own dialog.
            digestBackboneOptions.setVisible(false);
            //noinspection unchecked
            addChildOptions("digestBackboneOptions", "", "", digestBackboneOptions);
        });

        updateTagsAndPanel();
        updateCombinationCount();
        // Switching between single and multiple insertion points re-runs the cut configuration and
        // the linearization.
        insertionPointOption.addChangeListener(this::updateCombinationCount);
    }

    /**
     * Used in single-insertion mode. It linearizes the vector, expects exactly one resulting
     * wrapper, places it ahead of every tag except the backbone document, and points the backbone
     * option at that wrapper's document. Nothing changes when there is no tag to linearize.
     */
    public void showMultipleLumaAlert() {
        List<PartsSequenceListWrapper> newSequences = shouldForceSaveAsList();
        if(newSequences == null) {
            return;
        }
        // Only checked when Java assertions are enabled; otherwise a larger list proceeds and only
        // the first element is selected.
        assert(newSequences.size() == 1);
        List<CloningTag> existing = getTagsExcluding(getBackboneDocument());

        List<CloningTag> allTags = new ArrayList<>();
        allTags.addAll(newSequences);
        allTags.addAll(existing);
        showParts(allTags, newSequences.getFirst(), newSequences.stream().map(CloningTag::getDocument).collect(Collectors.toList()), new DocumentSelectionOption.FolderOrDocuments(newSequences.getFirst().getDocument()));
    }

    /**
     * Used in multiple-insertion mode. It accepts any non-zero number of wrappers and sets the
     * backbone option to the linearized-backbone marker value instead of a single document.
     */
    public void showEmptyLumaAlert() {
        List<PartsSequenceListWrapper> newSequences = shouldForceSaveAsList();
        // The empty check also protects the getFirst call below, which would throw
        // NoSuchElementException on an empty list.
        if(newSequences == null || newSequences.isEmpty()) {
            return;
        }
        List<CloningTag> existing = getTagsExcluding(getBackboneDocument());

        List<CloningTag> allTags = new ArrayList<>();
        allTags.addAll(newSequences);
        allTags.addAll(existing);
        showParts(allTags, newSequences.getFirst(), newSequences.stream().map(CloningTag::getDocument).collect(Collectors.toList()), linearizedBackboneValue);
    }

    /**
     * Lets the region and annotation cut options accept several cuts only in multiple-insertion
     * mode. It then re-linearizes when the cut values are usable, or restores the uncut vector and
     * reselects it as the backbone when they are not.
     */
    private void updateCombinationCount() {
        // If the backbone options are allowed to be edited, we allow multiple restrictions.
        IndexCutOptions indexCutOptions = digestBackboneOptions.getRegionOptions()
                .orElseThrow(() -> new IllegalStateException("Could not find region options for digestion"));

        indexCutOptions.setEditable(isMultipleInsertionPoint());

        CutByAnnotationOptions annotationCutOptions = digestBackboneOptions.getAnnotationOptions().orElseThrow(() -> new IllegalStateException("Could not find Annotation options for digestion"));
        annotationCutOptions.setMultipleAllowed(isMultipleInsertionPoint());
        boolean containsLumaList = getTags().stream().anyMatch(CloningTag::isLinearized);
        boolean hasVector = selectedVectorSequence != null && getBackboneDocument() != null;
        // Returns when nothing has been linearized and no remembered vector is paired with a
        // selected backbone, since there is nothing to redo or undo.
        if (!containsLumaList && !hasVector) {
            return;
        }

        if (digestBackboneOptions.areValuesGoodEnoughToContinue()) {
            if (isSingleInsertionPoint()) {
                showMultipleLumaAlert();
            } else if(isMultipleInsertionPoint()) {
                showEmptyLumaAlert();
            }
        } else {
            // Invalid cut values undo linearization: updateBackboneParts puts the uncut vector
            // back first, and the backbone option and tag selection are pointed at it again.
            AnnotatedPluginDocument vector = selectedVectorSequence != null ? selectedVectorSequence.getDocument() : null;
            updateBackboneParts(vector);
            if (selectedVectorSequence != null) {
                backboneOption.setValue(new FolderOrDocuments(selectedVectorSequence.getDocument()));
                tagsOption.selectTag(selectedVectorSequence);
            }
        }

    }

    /**
     * Chooses the tag to cut. An EMPTY backbone gives null, the linearized marker gives the
     * remembered vector, and otherwise the backbone tag is used. If that backbone tag is already
     * linearized, the remembered uncut vector is used instead so cuts are not applied twice.
     * Returns null when no tag is found.
     */
    private List<PartsSequenceListWrapper> shouldForceSaveAsList() {
        FolderOrDocuments valueFromString = (FolderOrDocuments)backboneOption.getValue();

        if(valueFromString.equals(FolderOrDocuments.EMPTY)) {
            return null;
        }

        CloningTag tag;
        if(valueFromString.equals(linearizedBackboneValue)) {
            tag = selectedVectorSequence;
        }else {
            tag = getBackboneTag();
            if(tag != null && tag.isLinearized() && selectedVectorSequence != null) {
                tag = selectedVectorSequence;
            }
        }
        if(tag == null) {
            return null;
        }
        // Throws IllegalStateException when no cut method is currently selected in the digestion
        // options.
        CutOptions cutOptions = (CutOptions) digestBackboneOptions.getSelectedCutOptions().orElseThrow(() -> new IllegalStateException("Could not find region options for digestion"));

        // The tag is flagged as linearized before cutting, and it becomes selectedVectorSequence
        // after cutting, so later refreshes treat it as the source vector.
        tag.setLinearized(true);

        // The cast assumes the tag is a PartsSequenceListWrapper, which is the type createTag
        // produces.
        List<PartsSequenceListWrapper> newSequences = ((PartsSequenceListWrapper)tag).linearize(cutOptions.getCuts());

        selectedVectorSequence = tag;
        return newSequences;
    }

    /**
     * Replaces the whole tag list, clears every tag's selected flag, and sets the backbone value.
     * In single-insertion mode it then re-flags only the given tag. The given documents are
     * prepended to messageDocuments so they come before earlier entries.
     */
    private void showParts(List<CloningTag> newTags, CloningTag tagToSelect, List<AnnotatedPluginDocument> messageListDocuments, FolderOrDocuments vectorSelectionValue) {
        setTags(newTags);
        tagsOption.selectTag(tagToSelect);
        getTags().forEach(t -> t.setSelected(false));
        backboneOption.setValue(vectorSelectionValue);
        if(isSingleInsertionPoint()) {
            tagToSelect.setSelected(true);
        }
        messageDocuments.addAll(0, messageListDocuments);
    }


    @Override
    protected void updateBackbone() {
        // In multiple-insertion mode, the uncut vector is restored unless the linearized marker is
        // still the backbone choice. When neither insertion mode is active, the superclass update
        // does not run.
        if(isMultipleInsertionPoint()) {
            if(!isLinearizedBackboneSelected()) {
                updateBackboneParts(selectedVectorSequence != null ? selectedVectorSequence.getDocument() : null);
            }
            super.updateBackbone();
        } else if(isSingleInsertionPoint()) {
            super.updateBackbone();
        }
    }


    /**
     * Does nothing unless some tag is linearized. Otherwise it rebuilds the tags with the
     * remembered vector first, with its linearized flag and insert position cleared, followed by
     * every tag not belonging to selectedDocument. It then refreshes constructs without forcing or
     * redrawing the panel.
     */
    private void updateBackboneParts(AnnotatedPluginDocument selectedDocument) {
        boolean hasLumaTag = getTags().stream().anyMatch(CloningTag::isLinearized);
        if(!hasLumaTag) {
            return;
        }
        List<CloningTag> existing = getTagsExcluding(selectedDocument);
        List<CloningTag> allTags = new ArrayList<>();

        if(selectedVectorSequence != null) {
            selectedVectorSequence.setLinearized(false);
            selectedVectorSequence.setInsertPosition((Integer)null);
            allTags.add(selectedVectorSequence);
        }

        allTags.addAll(existing);
        setTags(allTags);
        refreshConstructs(false, false);
    }

    @Override
    public boolean showsTagPanel() {
        return true;
    }

    /**
     * A circular backbone document unlocks linearization, points the digestion options at that
     * document and disables the circular product. With no backbone document, a None or empty
     * choice locks linearization, while the linearized marker keeps it unlocked and the circular
     * product disabled.
     */
    private void updateTagsAndPanel(){
        AnnotatedPluginDocument selectedDocument = getBackboneDocument();
        if (selectedDocument != null) {
            boolean isCircular = "circular".equals(selectedDocument.getFieldValue(DocumentField.TOPOLOGY_FIELD));
            if (isCircular && digestBackboneOptions != null) {
                showWarningDialog(true);
                digestBackboneOptions.setDocument(selectedDocument);
                circularProductOption.setEnabled(false);
            }
        } else {
            // The None and empty choices cannot be cut, so linearization and the
            // multiple-insertion choice are disabled.
            if(isNoBackboneSelected() || isBackboneSelectionEmpty()) {
                showWarningDialog(false);
            }
            if(isLinearizedBackboneSelected()) {
                showWarningDialog(true);
                circularProductOption.setEnabled(false);
            }
        }
    }

    /**
     * Forces the circular product option off when the backbone is an amino acid sequence.
     */
    @Override
    public void setReverseSequenceOrder(boolean reverseSequenceOrder) {
        AnnotatedPluginDocument selectedDocument = getBackboneDocument();
        if (selectedDocument != null && DocumentType.AMINO_ACID_SEQUENCE_TYPE.equals(selectedDocument.getDocumentType())) {
            /* If selected Document is AminoAcidSequence, we enforce the circularProduct to be false
             * instead of calling the default behaviour.
             * */
            circularProductOption.setValue(false);
        }else {
            super.setReverseSequenceOrder(reverseSequenceOrder);
        }
    }


    /**
     * Toggles three controls together. With true, the backbone chooser is disabled and the
     * multiple-insertion value and the Linearize button are enabled; with false, the reverse.
     */
    private void showWarningDialog(boolean showing) {

        backboneOption.setEnabled(!showing);
        ((Options.OptionValue)insertionPointOption.getValueFromString("MULTIPLE_INSERTION_POINT")).setEnabled(showing);
        digestBackboneButton.setEnabled(showing);
    }

    /**
     * Shows the digestion options in their own dialog, starting from saved preferences. Cancelling
     * returns without saving or cutting. Confirming saves the preferences and linearizes through
     * the path for the current insertion mode.
     */
    private ActionListener digestBackboneButtonListener() {
        return e -> {
            digestBackboneOptions.setVisible(true);
            digestBackboneOptions.restorePreferences();
            if (!Dialogs.showOptionsDialog(digestBackboneOptions, "Linearize", false)) {
                return;
            }
            digestBackboneOptions.savePreferences();

            if(isMultipleInsertionPoint()) {
                showEmptyLumaAlert();
            } else {
                showMultipleLumaAlert();
            }
        };
    }




    @Override
    protected JComponent getProductOptionsComponent() {

        // A new panel is built on each call, holding only the circular product control. It copies
        // that control's enabled state at build time, so later enable changes need the panel
        // rebuilt.
        Options cloningOptions = new Options(this.getClass());
        cloningOptions.setPlaceOptionsOnLeft(true);
        cloningOptions.setLeftAlignLabels(true);

        JComponent circularComponent = circularProductOption.getComponent();
        cloningOptions.addCustomComponent(() -> circularComponent).setEnabled(circularProductOption.isEnabled());

        return cloningOptions.getPanel();
    }

    @Override
    protected JComponent getBackboneButtonComponent() {
        return digestBackboneButton.getComponent();
    }

    @Override
    protected JComponent getExtraOptionsComponent() {
        return advancedOptions.getPanel();
    }

    @Override
    protected JPanel getEnzymePanel() {
        return null;
    }

    @Override
    protected boolean hasManyResults() {
        // Results count as many above 100000 combinations; for example, 100001 gives true and
        // exactly 100000 gives false.
        return getCombinationCount() > 100000L;
    }

    @Override
    protected boolean supportsCircularProduct() {
        return true;
    }

    @Override
    protected boolean isValidSelection(AnnotatedPluginDocument[] docs) {
        // A null selection is accepted.
        if(docs == null) {
            return true;
        }

        int countCircularDocuments = 0;
        int countAminoAcidDocuments= 0;

        // Only circular nucleotide documents are counted; linear nucleotide documents and other
        // types add to neither count.
        for (AnnotatedPluginDocument doc : docs) {
            if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                if ("circular".equals(doc.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                    countCircularDocuments++;
                }
            }else if(AminoAcidSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                countAminoAcidDocuments++;
            }
        }

        if (countAminoAcidDocuments > 0 && countCircularDocuments > 0) { // We support either  AminoAcid sequence and lists (no constraint) OR Circular Nucleotide documents (only one)
            return false;
        }

        // For example, one circular plasmid with two linear inserts gives true, two circular
        // plasmids give false, and a protein together with any circular nucleotide was already
        // rejected above.
        return  countCircularDocuments <= 1;
    }

    @Override
    protected void validateInputs() throws DocumentOperationException {

        // Checks run in order. No inserts gives one of two messages depending on whether a
        // backbone is set. A single insert is enough only with a backbone. A circular non-list
        // backbone must have been linearized.
        List<CloningTag> loadedTags = getInsertTags();
        if (loadedTags.isEmpty()) {
            if (getBackboneDocument() != null) {
                throw new DocumentOperationException("Please choose at least one insert document");
            }
            throw new DocumentOperationException("Please choose at least two documents to combine");
        }

        if (loadedTags.size() == 1 && getBackboneDocument() == null) {
            throw new DocumentOperationException("Please choose a backbone document or a second part");
        }

        if(getBackboneTag() != null) {


            if(!getBackboneTag().isList())
            {
                //the backbone must be linear
                if(((SequenceDocument) getBackboneTag().getDocument().getDocumentOrThrow(IllegalStateException.class)).isCircular() && !getBackboneTag().isLinearized()){
                    throw new DocumentOperationException("Backbone must be linear. Please use the 'Linearize' button at the top.");
                }
            }
        }
    }

    /**
     * Returns the position, in the list of tags, of the sequence chosen in the separate-by option.
     */
    @Override
    public int getSeparatingIndex() {

        OptionValue value = (Options.OptionValue)this.separateByOption.getValue();
        if (value != NONE_OPTION) {
            // Compares each tag's URN with the one stored in the chosen value. If nothing matches,
            // or the choice is NONE, the superclass decides.
            for (int i = 0; i < tagsOption.getValue().size(); i++) {
                CloningTag tag = tagsOption.getValue().get(i);

                // Any value other than NONE is expected to be a URNOptionValue; the cast throws
                // otherwise.
                if (tag.getUrn().equals(((URNOptionValue)value).urn)) {
                    return i;
                }
            }
        }

        return super.getSeparatingIndex();
    }

    @Override
    public void refreshConstructs(boolean force, boolean refreshPanel) {
        // The refreshAllowed flag keeps nested calls made while tags are being replaced from
        // running this block again.
        if (refreshAllowed) {
            refreshAllowed = false;
            // Parts wrappers and tags with local edits are kept as they are. Other tags are
            // rebuilt from the current document with the same URN, if one can be found, so they
            // pick up changes to the stored document.
            List<CloningTag> potentiallyMappedList = tagsOption.getValue().stream().map(tag -> {

                if (tag instanceof PartsSequenceListWrapper) {
                    return tag;
                }

                if (!tag.hasLocalChanges()) {
                    AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getDocumentByURN(tag.getUrn());
                    if (annotatedDocument != null ) {
                        return createTag(annotatedDocument);
                    }
                }
                return tag;
            }).collect(Collectors.toList());

            setTags(potentiallyMappedList);

            if (insertionPointOption.isEnabled()) {
                if(isMultipleInsertionPoint()) {
                    AnnotatedPluginDocument backbone = getBackboneDocument();
                    // A circular backbone makes this method return at once, and the steps below do
                    // not run.
                    boolean isCircular = backbone != null && "circular".equals(backbone.getFieldValue(DocumentField.TOPOLOGY_FIELD));
                    if(isCircular) {
                        return;
                    }

                    List<CloningTag> lumaTags = getTags().stream().filter(CloningTag::isLinearized).toList();
                    // This reads as "no tags, or at least one linearized tag". In that case the
                    // backbone option goes back to its default and the panel state is recomputed.
                    if(!getTags().isEmpty() && !lumaTags.isEmpty() || getTags().isEmpty()) {
                        backboneOption.setValue((FolderOrDocuments)backboneOption.getDefaultValue());
                        updateTagsAndPanel();
                    }
                }
            }

          // Documents that cannot be resolved by URN are skipped, so a missing document never
          // marks the input as amino acid.
          hasAminoAcidInput = potentiallyMappedList.stream()
                  .map(tag -> DocumentUtilities.getDocumentByURN(tag.getUrn()))
                  .filter(Objects::nonNull) // as a fallback if the documents are not available. Hence we wont be able to read the type
                  .anyMatch(doc -> doc.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE) || doc.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE));

          if(hasAminoAcidInput) {
              circularProductOption.setValue(false);
              circularProductOption.setEnabled(false);

              // Protein input cannot use a nucleotide backbone, so the choice is cleared to EMPTY
              // and hidden.
              backboneOption.setValue(FolderOrDocuments.EMPTY);
              backboneOption.setEnabled(false);
              backboneOption.setVisible(false);

          }else {
              circularProductOption.setEnabled(true);
              circularProductOption.setVisible(true);

              updateTagsAndPanel();
          }
            // The separate-by choices are rebuilt from the remapped tags so their URNs match what
            // getSeparatingIndex compares.
            updateSeparateByValues(potentiallyMappedList);
            refreshAllowed = true;
        }



        // Runs also when the guard skipped the block above.
        super.refreshConstructs(force, refreshPanel);
    }



    @Override
    public String getCloningTypeName() {
        return PartsOperation.getOperationName();
    }

    @Override
    protected List<OptionValue> getExtraOptionValues() {
        return Collections.emptyList();
    }

    @Override
    protected boolean showsPrimerOptions() {
        return false;
    }

    @Override
    protected boolean showsIntermediateProductOption() {
        return false;
    }

    @Override
    protected boolean isSequenceListType() {
        return false;
    }

    /**
     * Every tag made here is a PartsSequenceListWrapper wired to both refresh listeners, which is
     * why refreshConstructs can keep such wrappers without rebuilding them.
     */
    @Override
    protected CloningTag createTag(AnnotatedPluginDocument annotatedPluginDocument) {
        PartsSequenceListWrapper wrapper = new PartsSequenceListWrapper(annotatedPluginDocument);
        wrapper.setRefreshListeners(getRefreshListener(), getSecondaryRefreshListener());
        return wrapper;
    }

    @Override
    protected String getSupportedDocumentsDescription() {
        return "Parts cloning supports lists or single sequences of either nucleotide or amino acid sequences. Parts cloning also supports a single circular backbone sequence with nucleotide inserts.";
    }

    @Override
    protected String getBackboneDescription() {
        return "Backbone(s) into which to insert the sequence(s). Select 'None' to create a linear product.";
    }

    @Override
    protected String getInsertDescription() {
        return "linear sequences";
    }

    @Override
    protected Set<DocumentType<?>> getSupportedDocumentTypes() {
        // A raw set is used; all four entries are sequence or sequence-list document types.
        Set set = new HashSet();
        set.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        set.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        set.add(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE);
        set.add(DocumentType.AMINO_ACID_SEQUENCE_TYPE);
        return set;
    }

    @Override
    protected boolean hasInsertFilter() {
        return true;
    }

    @Override
    protected DocumentFilter getInsertFilter() {
        // Inserts must also pass the general document filter, and anything whose topology field
        // reads "circular" is rejected first.
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument document) {


               if("circular".equals(document.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                   return false;
               }
               return PartsOptions.this.getDocumentFilter().accepts(document);
            }
        };
    }

    @Override
    protected String getInsertFilterDescription() {
        return "linear sequences standalone or in a list";
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
        // Rejects oligos and anything outside the four sequence types. It then loads list
        // documents and rejects a list that cannot be loaded or that holds any circular member.
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument document) {

                if (DocumentType.OLIGO_DOC_TYPE.matches(document)) {
                    return false;
                }

                boolean isCorrectType = DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(document) || DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document)
                        || DocumentType.PROTEIN_SEQUENCE_LIST_TYPE.matches(document) || DocumentType.AMINO_ACID_SEQUENCE_TYPE.matches(document);

                if (!isCorrectType) {
                    return false;
                }



                if(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document)) {

                    SequenceListDocument document1 = (SequenceListDocument)document.getDocumentOrNull();
                    if(document1 == null) {
                        return false;
                    }

                    for (NucleotideSequenceDocument nucSequence: document1.getNucleotideSequences()) {
                        if (nucSequence.isCircular()) {
                            return false;
                        }
                    }


                }if(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE.matches(document)) {

                    SequenceListDocument document1 = (SequenceListDocument)document.getDocumentOrNull();
                    if(document1 == null) {
                        return false;
                    }
                    for (AminoAcidSequenceDocument aminoAcidSequence: document1.getAminoAcidSequences()) {
                        if (aminoAcidSequence.isCircular()) {
                            return false;
                        }
                    }


                    }

                return true;
            }
        };
    }

    @Override
    protected String getNoBackboneLabel() {
        return "None";
    }

    @Override
    protected SimpleListener getRefreshListener() {
        // Forces a refresh of the constructs without redrawing the panel.
        return () -> refreshConstructs(true, false);
    }

    @Override
    public List<RestrictionEnzyme> getRestrictionEnzymes() {
        // No enzymes are used in parts cloning; callers receive null rather than an empty list.
        return null;
    }

    @Override
    public EnzymeSet getEnzymeSet() {
        // Returns null because parts cloning has no enzyme set.
        return null;
    }

    @Override
    protected boolean supportsLumaIds() {
        return true;
    }


    /**
     * On the first call for a list document, the list is rejected with an exception if it is made
     * only of circular sequences; an empty list also throws, since the flag stays true. Passing
     * lists are recorded, and the given sequence is then judged only by having no overhang
     * annotation. Later calls for a recorded list also reject circular sequences. Non-list and
     * null documents are never recorded.
     */
    @Override
    protected boolean isValidPart(PluginDocument plugin, AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        if (partsWithOneRestrictionValidated == null) {
            partsWithOneRestrictionValidated = new HashSet<>();
        }

        // Only nucleotide and amino acid sequences count as parts.
        if (!(plugin instanceof NucleotideSequenceDocument) && !(plugin instanceof AminoAcidSequenceDocument)) {
            return false;
        }

        SequenceDocument sequence = (SequenceDocument) plugin;


        //The first time we see the document
        if (annotatedPluginDocument != null && !partsWithOneRestrictionValidated.contains(annotatedPluginDocument)) {
            PluginDocument pluginDocument = annotatedPluginDocument.getDocument();
            if (pluginDocument instanceof SequenceListDocument) {
                List<SequenceDocument> sequences = new ArrayList<>();
                sequences.addAll(((SequenceListDocument) pluginDocument).getNucleotideSequences());
                sequences.addAll(((SequenceListDocument) pluginDocument).getAminoAcidSequences());
                boolean allCircular = true;
                for (SequenceDocument doc : sequences) {
                    if (!doc.isCircular()) {
                        allCircular = false;
                        break;
                    }
                }

                if (allCircular) {
                    throw new DocumentOperationException(annotatedPluginDocument.getName() + " is made entirely of circular sequences, and cannot be used.");
                }
                partsWithOneRestrictionValidated.add(annotatedPluginDocument);
            }
        } else if (partsWithOneRestrictionValidated.contains(annotatedPluginDocument)) {
            return isUsablePart(sequence);
        }
        return SequenceUtilities.getAnnotationsOfType(sequence, "overhang", true).isEmpty(); // we do not want any sequence with an overhang annotation.
    }


    /**
     * A part is usable when it is a linear nucleotide or amino acid sequence with no overhang
     * annotation.
     */
    private boolean isUsablePart(PluginDocument source) {
        if (!(source instanceof NucleotideSequenceDocument) && !(source instanceof AminoAcidSequenceDocument)) {
            return false;
        }

        SequenceDocument sequence = (SequenceDocument) source;

        if (sequence.isCircular()) {
            return false;
        }

        return SequenceUtilities.getAnnotationsOfType(sequence, "overhang", true).isEmpty(); // we do not want any sequence with an overhang annotation.
    }

    public String getOptionsHelp() {
        // Builds HTML help that reads the live labels, the add-button text and the batch size, so
        // the text follows any change to them.
        return "<width=830><b>Overview</b>" +
                "<br>Parts Cloning is a method for generating all possible ligations of given nucleotide or protein sequences." +
                "<br><br>The Parts Cloning operation allows you to simulate cloning reactions with multiple pre-ordered parts." +
                "<br><br><b>Batch cloning</b> with alternate sequences can be performed, using sequence lists." +
                " Each of the individual sequences in a list will be inserted into a separate product at the same insert position." +
                "<br><br><width=830><b>Options</b>" +
                "<br><br><b>" + backboneOption.getLabel() +
                "</b> Use this option to choose a nucleotide sequence that will serve as the vector in your cloning reaction. The <i>Backbone</i> value will " +
                "always remember the previously used backbone and can be manually changed either by using the dropdown to choose from recently used backbones and selected sequences, " +
                "or by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is selected it will always result in a <i>Circular Product</i>. Nucleotides " +
                "in the final construct will be numbered beginning with the origin of the backbone sequence. This option will be disabled for amino acid sequences." +
                "<br><br><b>" + circularProductOption.getLabel() +
                ":</b> Select this option to create a circular product when no <i>Backbone</i> is specified. This option will be disabled for amino acid sequences." +
                "<br><br><b>Tags:</b> Each sequence or sequence list (shown in gold), including the backbone, is represented as a sequence tag in the upper construct layout panel," +
                " in the order in which they will be ligated. You can rearrange parts by dragging and dropping the sequence tags, remove them by clicking on the x in the top corner, " +
                "or add them by using <i>" + (String) addTagsButtonOption.getValue() + "</i> . If you have designated a sequence as the backbone (vector), it will appear in green to the left of any other sequences." +
                "<br><br>Tags show the following information:<br>" +
                "<ul><li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>" +
                "<li><b>Parts Assembly</b></li>" +
                "<li><b>Length</b> of the extraction, or <b>Number of sequences</b> for sequence lists</li>" +
                "<li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel.</li></ul>" +
                "<br><br><b>" + saveResultsAsListOption.getLabel() +
                ":</b> Save the results in one or more sequence lists instead of as individual sequences. This is especially useful for batch cloning. Multiple sequence lists will be created if there are more than " + getBatchSize() + " results. This option will automatically be selected if there are more than 10000 results." +
                "<br><br><b>" + saveInSubfolderOption.getLabel() +
                "</b> Result documents are saved in a new sub-folder within the current directory. If another folder with the specified name already exists, a new folder with that name and an incrementing number will be created instead." +
                "<br><br><b>" + separateByOption.getLabel() +
                "</b> Groups the results by each sequence in the specified list. Enabling this will effectively overwrite the <i>" + saveResultsAsListOption.getLabel() + "</i> option.";
    }

}
