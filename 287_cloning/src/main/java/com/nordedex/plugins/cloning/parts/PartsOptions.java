/*
 * Sets up the options for a cloning operation that joins linear nucleotide or protein parts in tag
 * order, optionally into a backbone, and decides which documents may be used as parts. Each
 * selected document becomes a PartsSequenceListWrapper tag through createTag. That tag's change
 * listener calls refreshCombinations, which rewraps the tags, hides the backbone and
 * circular-product choices when any protein input is present, and rebuilds the group-by choices
 * before the base class runs. Input is checked at three levels: getInputFilter for each document,
 * isAssemblable for each list container and sequence, and validateSelection for the whole
 * selection. The enzyme hooks all report that no enzymes are used.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

public class PartsOptions extends CloningOptions {

    /**
     * Set as the default sub-folder name for results in the constructor.
     */
    static final String PARTS_CLONING_NAME = "Parts Cloning";

    /**
     * Set by refreshCombinations when any tagged document is an amino acid sequence or a protein
     * list; it stays false until the first refresh runs.
     */
    private boolean hasProteinSequences = false;

    /**
     * Workflow constructor with no documents, passing isWorkflow as true.
     */
    public PartsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], true);
    }

    /**
     * Interactive constructor for a selection of documents, passing isWorkflow as false.
     */
    public PartsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this(documents, false);
    }

    /**
     * The settings below run after the base constructor, so they replace whatever it set for these
     * options; refreshTags2 runs last so that it sees the final settings.
     */
    public PartsOptions(AnnotatedPluginDocument[] documents, boolean isWorkflow) throws DocumentOperationException {
        super(documents, new PartsCloningManager(), PartsOptions.class.getName(), isWorkflow, VectorAndInsertOptions.LayoutType.OLD_LAYOUT);
        setPlaceOptionsOnLeft(true);
        subFolderNameOption.setValue(PARTS_CLONING_NAME);
        // The separate insert panel is turned off; parts come in through the Add Parts button and
        // the tag list.
        insertPanel.setActive(false);
        setSavePrimers(false);
        saveResultsAsListOption.setVisible(true);
        separateResultsOption.setVisible(true);
        insertButtonOption.setValue("Add Parts...");
        tagsOption.setEmptyText("Click \"Add Parts...\" below to add parts and optionally select a backbone above");
        getSaveIntermediateProductsOption().setValue(false);

        refreshTags2();
    }

    @Override
    protected boolean hasManySequences() {
        // More than 100,000 combinations counts as many: a count of 100,000 returns false and a
        // count of 100,001 returns true.
        return getCombinationCount() > 100000;
    }

    @Override
    protected void validateSelection() throws DocumentOperationException {
        // There are four cases. With no inserts and a backbone, the user is asked for an insert.
        // With no inserts and no backbone, the user is asked for two documents. With one insert
        // and no backbone, the user is asked for a backbone or a second part. One insert with a
        // backbone, or two or more inserts, passes.
        List<CloningTag> docs = getInsertDocuments();
        if(docs.isEmpty()) {
            if (getBackboneDocument() != null) {
                throw new DocumentOperationException("Please choose at least one insert document");
            } else {
                throw new DocumentOperationException("Please choose at least two documents to combine");
            }
        } else if(docs.size() == 1 && getBackboneDocument() == null) {
            throw new DocumentOperationException("Please choose a backbone document or a second part");
        }
    }

    @Override
    public int getLeftmostTag() {
        Options.OptionValue separateSelection = separateResultsOption.getValue();
        // Only a real group-by choice overrides the base rule. The first tag whose document URN
        // matches that choice is returned by its index, so with tags A, B, C and B chosen the
        // result is 1. If NONE is chosen or no tag matches, the base result is used.
        if(separateSelection != NONE_OPTION_VALUE) {
            for(int i = 0; i < tagsOption.getValue().size(); i++) {
                CloningTag tag = tagsOption.getValue().get(i);
                // Casts every value other than NONE_OPTION_VALUE to a URNOptionValue.
                CloningOptions.URNOptionValue selectedValue = (CloningOptions.URNOptionValue) separateSelection;
                if(tag.getDocumentUrn().equals(selectedValue.urn)) {
                    return i;
                }
            }
        }
        return super.getLeftmostTag();
    }

    @Override
    public void refreshCombinations(boolean autoselectTags, boolean keepTagOrder) {
        // ignoreTagChanges acts as a reentry guard. It is false while this block runs, so any
        // nested call made meanwhile skips the rewrapping and goes straight to the base refresh.
        // It is set back to true at the end of the block.
        if(ignoreTagChanges) {
            ignoreTagChanges = false;

            // Tags that are not yet part list wrappers are replaced by wrappers created from their documents
            List<CloningTag> parts = tagsOption.getValue().stream().map(tag -> {
                if (tag instanceof PartsSequenceListWrapper) {
                    return tag;
                } else if (!tag.isPlaceholder()) {
                    AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(tag.getDocumentUrn());
                    if (document != null) {
                        return createTag(document);
                    } else {
                        return tag;
                    }
                } else {
                    return tag;
                }
            }).collect(Collectors.toList());
            setInsertTags(parts);

            // Unresolved URNs are dropped here, so this list can be shorter than the list of
            // parts.
            List<AnnotatedPluginDocument> documents = parts.stream()
                    .map(tag -> DocumentUtilities.getDocumentByURN(tag.getDocumentUrn()))
                    .filter(Objects::nonNull).collect(Collectors.toList());
            // A single protein list or amino acid sequence is enough to switch the whole form into
            // protein mode.
            hasProteinSequences = documents.stream().anyMatch(d -> d.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE) || d.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE));
            if (hasProteinSequences) {
                circularProductOption.setValue(false);
                circularProductOption.setEnabled(false);
                circularProductOption.setVisible(false);
                // The backbone is cleared as well as hidden, so a backbone chosen earlier cannot
                // carry over into a protein run.
                backboneOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
                backboneOption.setEnabled(false);
                backboneOption.setVisible(false);
            } else {
                // Turning protein mode off does not restore the earlier circular or backbone
                // values; they stay as they were last set.
                circularProductOption.setEnabled(true);
                circularProductOption.setVisible(true);
                backboneOption.setEnabled(true);
                backboneOption.setVisible(true);
            }

            // The group-by choices are rebuilt from the resolved documents on every guarded
            // refresh.
            separateResultsOption.setPossibleValues(createOptionValues(documents));
            ignoreTagChanges = true;
        }
        // Runs on every call, whether or not the guarded block above ran.
        super.refreshCombinations(autoselectTags, keepTagOrder);
    }

    @Override
    public String getOperationName() {
        return PartsOperation.getOperationName();
    }

    @Override
    protected List<Options.OptionValue> getExtraOptionValues() {
        return Collections.emptyList();
    }

    @Override
    protected boolean usesBackboneOption() {
        return false;
    }

    @Override
    protected boolean usesInsertOption() {
        return false;
    }

    @Override
    protected boolean usesEnzymes() {
        return false;
    }

    @Override
    protected CloningTag createTag(AnnotatedPluginDocument document) {
        PartsSequenceListWrapper sequenceListWrapper = new PartsSequenceListWrapper(document);
        // The change listener reruns refreshCombinations with tag autoselection on and tag order
        // not kept; the refresh listener comes from getRefreshListener.
        sequenceListWrapper.setListeners(createChangeListener(), getRefreshListener());
        return sequenceListWrapper;
    }

    @Override
    protected SimpleListener createChangeListener() {
        return () -> {
            refreshCombinations(true, false);
        };
    }

    @Override
    protected String getInvalidInputHelp() {
        return "Only linear nucleotide or protein sequences are accepted.";
    }

    @Override
    protected String getBackboneDescription() {
        return "Linear backbone(s) into which to insert the sequence(s). Select 'None' to create a linear product.";
    }

    @Override
    protected String getSelectionHint() {
        return "linear sequences";
    }

    @Override
    protected String getEnzymeLabel() {
        return "None";
    }

    @Override
    public List<RestrictionEnzyme> getRestrictionEnzymes() {
        // Returns null rather than an empty list, as getEnzymeSet does, so callers must handle
        // null.
        return null;
    }
    @Override
    public EnzymeSet getEnzymeSet() {
        return null;
    }

    @Override
    protected List<DocumentField> getDocumentFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.DESCRIPTION_FIELD, DocumentField.ORGANISM_FIELD, DocumentField.SEQUENCE_COUNT);
    }

    @Override
    protected Set<DocumentType<?>> getDocumentTypes() {
        // A new set is built on each call, covering single sequences and lists of both nucleotides
        // and proteins.
        Set<DocumentType<?>> documentTypes = new HashSet<>();
        documentTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        documentTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        documentTypes.add(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE);
        documentTypes.add(DocumentType.AMINO_ACID_SEQUENCE_TYPE);
        return documentTypes;
    }

    @Override
    protected DocumentFilter getInputFilter() {
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument annotatedPluginDocument) {
                // Oligos are checked first, so they are rejected even if they also match one of
                // the sequence types below.
                if(DocumentType.OLIGO_DOC_TYPE.matches(annotatedPluginDocument)) {
                    return false;
                } else if(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(annotatedPluginDocument) ||
                        DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(annotatedPluginDocument) ||
                        DocumentType.PROTEIN_SEQUENCE_LIST_TYPE.matches(annotatedPluginDocument) ||
                        DocumentType.AMINO_ACID_SEQUENCE_TYPE.matches(annotatedPluginDocument)) {

                    // Only a topology value equal to "circular" is rejected; a missing value or
                    // any other value passes, because calling equals on the literal handles null.
                    // For example, a linear nucleotide list passes and a circular plasmid does
                    // not.
                    return !"circular".equals(annotatedPluginDocument.getFieldValue(DocumentField.TOPOLOGY_FIELD));
                }
                return false;
            }
        };
    }

    @Override
    public boolean acceptsSequence(SequenceDocument sequenceDocument) {
        // Adds two rules to the base check: the sequence must be linear and must carry no
        // annotation of type "overhang". Failing any one of the three checks rejects it.
        return super.acceptsSequence(sequenceDocument) && !sequenceDocument.isCircular() && SequenceUtilities.getAnnotationsOfType(sequenceDocument, "overhang", true).isEmpty();
    }

    /**
     * Holds container documents already found to contain at least one linear sequence, so each
     * list is scanned at most once per options instance; the set is created on first use.
     */
    private HashSet<AnnotatedPluginDocument> checkedDocuments;
    /**
     * Checks if a document is usable as only one of the parts
     *
     * @param document        the document
     * @param currentDocument the Annotated PluginDocument that contains the document, when acting on a Sequence List
     * @return whether the document can be used as a part
     */
    @Override
    protected boolean isAssemblable(PluginDocument document, AnnotatedPluginDocument currentDocument) throws DocumentOperationException {
        if (checkedDocuments == null) {
            checkedDocuments = new HashSet<>();
        }
        // Only sequence-list containers are scanned and cached. A list that throws is never
        // cached, so it is scanned again on the next call.
        if (currentDocument != null && !checkedDocuments.contains(currentDocument)) {
            PluginDocument toOperateOn = currentDocument.getDocument();
            if (toOperateOn instanceof SequenceListDocument) {
                List<SequenceDocument> results = new ArrayList<>();
                results.addAll(((SequenceListDocument)toOperateOn).getNucleotideSequences());
                results.addAll(((SequenceListDocument)toOperateOn).getAminoAcidSequences());
                // Nucleotide and amino acid members are pooled, and the loop stops at the first
                // linear one. An empty list leaves allCircular true and so also throws.
                boolean allCircular = true;
                for (SequenceDocument result : results) {
                    if (!result.isCircular()) {
                        allCircular = false;
                        break;
                    }
                }
                if (allCircular) {
                    throw new DocumentOperationException(currentDocument.getName() + " is made entirely of circular sequences, and cannot be used.");
                } else {
                    checkedDocuments.add(currentDocument);
                }
            }
        }
        // The container check only decides whether to throw; the result for this document comes
        // from isUsablePart.
        return isUsablePart(document);
    }

    /**
     * A usable part is a linear nucleotide or amino acid sequence with no "overhang" annotation;
     * any other kind of document returns false.
     */
    private boolean isUsablePart(PluginDocument document) {
        if (document instanceof NucleotideSequenceDocument || document instanceof AminoAcidSequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) document;
            if (sequence.isCircular()) {
                return false;
            }
            if (!SequenceUtilities.getAnnotationsOfType(sequence, "overhang", true).isEmpty()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public String getOptionsHelp() {
        // The help text is built on each call from the current option labels, the insert button
        // text and getBatchSize, so a changed label appears here without editing this string.
        return "<width=830>" +
                "<b>Overview</b><br>" +
                "Parts Cloning is a method for generating all possible ligations of given nucleotide or protein sequences.<br><br>" +
                "The Parts Cloning operation allows you to simulate cloning reactions with multiple pre-ordered parts.<br><br>" +
                "<b>Batch cloning</b> with alternate sequences can be performed, using sequence lists. Each of the individual " +
                "sequences in a list will be inserted into a separate product at the same insert position.<br><br>" +
                "<width=830>" +
                "<b>Options</b><br><br>" +
                "<b>" + backboneOption.getLabel() + "</b> Use this option to choose a nucleotide sequence that will serve as the vector in your cloning reaction. The <i>Backbone</i> value " +
                "will always remember the previously used backbone and can be manually changed either by using the dropdown to choose from recently used backbones and selected sequences, " +
                "or by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is selected it will always result in a <i>Circular Product</i>. Nucleotides in the final construct will be numbered beginning with the " +
                "origin of the backbone sequence. This option will be disabled for amino acid sequences.<br><br>" +
                "<b>" + circularProductOption.getLabel() + ":</b> " +
                "Select this option to create a circular product when no <i>Backbone</i> is specified. This option will be disabled for amino acid sequences.<br><br>" +
                "<b>Tags:</b> Each sequence or sequence list (shown in gold), including the backbone, is represented as a sequence tag in the upper construct layout panel, in the order in which they " +
                "will be ligated. You can rearrange parts by dragging and dropping the sequence tags, remove them by clicking on the x in the top corner, or " +
                "add them by using <i>" + insertButtonOption.getValue() + "</i> . If you have designated a sequence as the backbone (vector), it will appear in green to the left of any other sequences.<br><br>" +
                "Tags show the following information:<br>" +
                "<ul><li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>" +
                "<li><b>Parts Assembly</b></li>" +
                "<li><b>Length</b> of the extraction, or <b>Number of sequences</b> for sequence lists</li>" +
                "<li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel.</li></ul><br><br>" +
                "<b>" + saveResultsAsListOption.getLabel() + ":</b> Save the results in one or more sequence lists instead of as individual sequences. This is especially useful " +
                "for batch cloning. Multiple sequence lists will be created if there are more than " + getBatchSize() + " results. This option will automatically be selected if there are more than 10000 results.<br><br>" +
                "<b>" + saveInSubfolderOption.getLabel() + "</b> Result documents are saved in a new sub-folder within the current directory. If another folder with the specified name already exists, a new folder with that name and an incrementing number will be created instead.<br><br>" +
                "<b>" + separateResultsOption.getLabel() + "</b> Groups the results by each sequence in the specified list. " +
                "Enabling this will effectively overwrite the <i>" + saveResultsAsListOption.getLabel() + "</i> option.";
    }
}
