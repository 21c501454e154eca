/*
 * Sets up the shared cloning options panel for parts cloning. It accepts linear nucleotide and
 * protein sequences and lists, hides the enzyme, primer and overlap settings, and wraps each added
 * document as a PartsSequenceListWrapper tag. updateParts re-resolves the tags by URN, hides the
 * circular and backbone controls whenever any part is protein, and rebuilds the group-by choices.
 * The change listener attached to every tag calls updateParts again. validateSelection requires at
 * least one insert, plus either a backbone or a second insert. Documents are screened twice. The
 * picker filter rejects oligos and circular topology. isAcceptableDocument rejects lists made only
 * of circular sequences, and any sequence that is circular or carries overhang annotations.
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
     * Used as the method label here and, through PartsOperation.getOperationName, as the
     * operation's menu name and title.
     */
    static final String operationName = "Parts Cloning";

    /**
     * Recomputed on each guarded pass of updateParts: true when any part resolved by URN has a
     * protein or amino acid document type.
     */
    private boolean hasProteinParts = false;

    /**
     * Starts with no documents and the workflow flag set; PartsOperation.getGeneralOptions uses
     * this form.
     */
    public PartsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], true);
    }

    /**
     *
     * @param documents sequences in the order to be assembled
     * @throws DocumentOperationException
     */
    public PartsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Same as the two-argument form with isWorkflow false.
        this(documents, false);
    }


    public PartsOptions(AnnotatedPluginDocument[] sequenceDocuments, boolean isWorkflow) throws DocumentOperationException {
        super(sequenceDocuments, new PartsOptionsDefaults(), PartsOptions.class.getName(), isWorkflow);

        setPlaceOptionsOnLeft(true);

        methodNameOption.setValue(operationName);

        extraOptions.setActive(false);
        setAdvancedMode(false);
        saveAsListOption.setVisible(true);
        groupByOption.setVisible(true);
        addButtonLabelOption.setValue("Add Parts...");
        partsOption.setEmptyText("Click \"Add Parts...\" below to add parts and optionally select a backbone above");
        getToggleOption().setValue(false);
        // Called only after every option value and visibility above has been set.
        finishInitialization();
    }

    protected boolean hasTooManyResults() {
        // The limit is strict: 100000 results is allowed and 100001 counts as too many.
        return getResultCount() > 100000;
    }

    /**
     * Three outcomes fail. No inserts with a backbone asks for an insert. No inserts and no
     * backbone asks for two documents. One insert without a backbone asks for a backbone or a
     * second part. One insert with a backbone passes, as do two or more inserts.
     */
    protected void validateSelection() throws DocumentOperationException {
        List<CloningTag> cloningTags = getInsertTags();
        if (cloningTags.isEmpty()) {
            if (getBackbone() != null) {
                throw new DocumentOperationException("Please choose at least one insert document");
            }
            // User hasn't chosen anything
            throw new DocumentOperationException("Please choose at least two documents to combine");
        }

        // A single part needs either a backbone or a second part
        if (cloningTags.size() == 1 && getBackbone() == null) {
            throw new DocumentOperationException("Please choose a backbone document or a second part");
        }
    }

    @Override
    public int getGroupByIndex() {
        // When a grouping other than noGroupingValue is chosen, the value is treated as a
        // URNOptionValue and matched against the parts in order. The index of the first matching
        // tag is returned; a URN matching the third part gives 2. With no match, or with no
        // grouping, the super implementation decides.
        Options.OptionValue value = (Options.OptionValue) groupByOption.getValue();
        if (value != noGroupingValue) {
            for (int i = 0; i < partsOption.getValue().size(); i++) {
                CloningTag tag = partsOption.getValue().get(i);
                CloningOptions.URNOptionValue sv = (CloningOptions.URNOptionValue) value;
                if (tag.getUrn().equals(sv.urn)) {
                    return i;
                }
            }
        }
        return super.getGroupByIndex();
    }

    @Override
    public void updateParts(boolean refresh, boolean validate) {
        // updatesEnabled is cleared while the parts are rebuilt. Any call to updateParts made
        // during the rebuild therefore skips this block and goes straight to super.updateParts.
        if (updatesEnabled) {
            updatesEnabled = false;

            // Order is kept. PartsSequenceListWrapper tags pass through unchanged. An unresolved
            // tag whose URN now finds a document is replaced by a fresh tag from createTag. Any
            // other tag stays as it is.
            List<CloningTag> updatedParts = partsOption.getValue().stream().map(tag -> {
                if (tag instanceof PartsSequenceListWrapper) {
                    return tag;
                }
                if (!tag.isResolved()) {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(tag.getUrn());
                    if (doc != null) {
                        return createTag(doc);
                    }
                }
                return tag;
            }).collect(Collectors.toList());
            setParts(updatedParts);

            // Protein parts can't be circularised or placed into a backbone, so those options are hidden for them
            List<AnnotatedPluginDocument> annotatedDocs = updatedParts.stream().map(p -> DocumentUtilities.getDocumentByURN(p.getUrn())).filter(Objects::nonNull).collect(Collectors.toList());
            // Protein is judged by document type alone here, not by the sequence-count fields that
            // PartsOperation also checks.
            hasProteinParts = annotatedDocs.stream().anyMatch(doc -> doc.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE) || doc.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE));
            if (hasProteinParts) {
                circularOption.setValue(false);
                circularOption.setEnabled(false);
                circularOption.setVisible(false);
                // The backbone is reset to EMPTY as well as hidden, so a backbone chosen earlier
                // is not carried into a protein assembly.
                backboneOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
                backboneOption.setEnabled(false);
                backboneOption.setVisible(false);
            } else {
                // Re-enabling does not restore the circular value or the backbone that were
                // cleared while protein parts were present.
                circularOption.setEnabled(true);
                circularOption.setVisible(true);
                backboneOption.setEnabled(true);
                backboneOption.setVisible(true);
            }

            // Group-by choices are rebuilt from the resolved documents on every guarded pass, so
            // they follow additions and removals of parts.
            groupByOption.setPossibleValues(createGroupByValues(annotatedDocs));

            updatesEnabled = true;
        }

        // Runs on every call, including nested calls made while the block above was disabled.
        super.updateParts(refresh, validate);
    }


    public String getCloningName() {
        return PartsOperation.getOperationName();
    }


    /**
     * Parts cloning offers no group-by choices beyond those built from the parts.
     */
    protected List<OptionValue> getExtraGroupByValues() {
        return Collections.emptyList();
    }

    @Override
    protected boolean showsEnzymeOptions() {
        return false;
    }

    protected boolean showsPrimerOptions() {
        return false;
    }

    @Override
    protected boolean showsOverlapOptions() {
        return false;
    }


    /**
     * Each wrapper gets the change listener from getChangeListener, so a change to any tag
     * triggers updateParts(true, false).
     */
    @Override
    protected CloningTag createTag(AnnotatedPluginDocument doc) {
        PartsSequenceListWrapper wrap = new PartsSequenceListWrapper(doc);
        wrap.configure(getChangeListener(), getTagSettings());
        return wrap;
    }

    protected String getAcceptedSequencesDescription() {
        return "Only linear nucleotide or protein sequences are accepted.";
    }

    protected String getBackboneTooltip() {
        return "Linear backbone(s) into which to insert the sequence(s). Select 'None' to create a linear product.";
    }

    protected String getAcceptedSequencesName() {
        return "linear sequences";
    }

    @Override
    protected List<DocumentField> getDisplayedFields() {

        return Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.DESCRIPTION_FIELD, DocumentField.ORGANISM_FIELD, DocumentField.SEQUENCE_COUNT);
    }

    @Override
    protected Set<DocumentType> getAcceptedDocumentTypes() {
        Set<DocumentType> out = new HashSet<>();
        out.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        out.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        out.add(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE);
        out.add(DocumentType.AMINO_ACID_SEQUENCE_TYPE);
        return out;
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
        // Oligo documents are rejected even though they also match a nucleotide type, and so is
        // anything outside the four sequence types. Of the rest, only documents whose topology
        // field is exactly "circular" are refused; a missing topology value passes.
        return new DocumentFilter() {
            public boolean accepts(AnnotatedPluginDocument document) {
                if (DocumentType.OLIGO_DOC_TYPE.matches(document) ||
                        !(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(document) ||
                                DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document) ||
                                DocumentType.PROTEIN_SEQUENCE_LIST_TYPE.matches(document) ||
                                DocumentType.AMINO_ACID_SEQUENCE_TYPE.matches(document))) {
                    return false;
                }
                return !"circular".equals(document.getFieldValue(DocumentField.TOPOLOGY_FIELD));
            }
        };
    }

    @Override
    public boolean acceptsSequence(SequenceDocument sequence) {
        // Adds two conditions to the super check: the sequence must be linear and must have no
        // annotations of type "overhang".
        return super.acceptsSequence(sequence) && !sequence.isCircular() && SequenceUtilities.getAnnotationsOfType(sequence, "overhang", true).isEmpty();
    }

    @Override
    protected String getNoBackboneLabel() {
        return "None";
    }


    @Override
    protected SimpleListener getChangeListener() {
        // Tag changes refresh the parts without asking for validation.
        return () -> updateParts(true, false);
    }


    /**
     * Returns null rather than an empty list; enzyme options are hidden by showsEnzymeOptions.
     */
    public List<RestrictionEnzyme> getEnzymes() {
        return null;
    }

    public EnzymeSet getEnzymeSet() {
        return null;
    }

    /**
     * Created on first use. Holds list documents that passed the all-circular check so it is not
     * repeated; a failing document is never added, so it is checked again and fails again on each
     * call.
     */
    private HashSet<AnnotatedPluginDocument> validatedDocuments;

    @Override
    protected boolean isAcceptableDocument(PluginDocument document, AnnotatedPluginDocument ap) throws DocumentOperationException {
        if (validatedDocuments == null) {
            validatedDocuments = new HashSet<>();
        }
        if (ap != null && !validatedDocuments.contains(ap)) {
            PluginDocument d = ap.getDocument();
            if (d instanceof SequenceListDocument) {
                List<SequenceDocument> sequences = new ArrayList<>();
                sequences.addAll(((SequenceListDocument) d).getNucleotideSequences());
                sequences.addAll(((SequenceListDocument) d).getAminoAcidSequences());
                boolean allCircular = true;
                for (SequenceDocument sequence : sequences) {
                    if (!sequence.isCircular()) {
                        allCircular = false;
                        break;
                    }
                }
                if (allCircular) {
                    throw new DocumentOperationException(ap.getName() + " is made entirely of circular sequences, and cannot be used.");
                }
                validatedDocuments.add(ap);
            }
        }
        return isUsableSequence(document);
    }

    /**
     * Only nucleotide or amino acid sequence documents can qualify. They must be linear and carry
     * no "overhang" annotations; every other document type returns false.
     */
    private boolean isUsableSequence(PluginDocument document) {
        if ((document instanceof NucleotideSequenceDocument) || (document instanceof AminoAcidSequenceDocument)) {
            SequenceDocument sequence = (SequenceDocument) document;
            if (sequence.isCircular()) {
                return false;
            }
            return SequenceUtilities.getAnnotationsOfType(sequence, "overhang", true).isEmpty();
        }
        return false;
    }

    /**
     * Option labels, the add-button text and getMaxSequencesPerList are read at call time, so the
     * help text follows their current values.
     */
    public String getOptionsHelp() {
        return "<width=830><b>Overview</b><br>Parts Cloning is a method for generating all possible ligations of given nucleotide or protein sequences.<br>" +
                "<br>The Parts Cloning operation allows you to simulate cloning reactions with multiple pre-ordered parts.<br><br>" +
                "<b>Batch cloning</b> with alternate sequences can be performed, using sequence lists. Each of the individual sequences in a list will be inserted into a separate product at the same insert position." + "<br>" + "<br>" +
                "<width=830><b>Options</b><br><br>" +
                "<b>" + backboneOption.getLabel() + "</b> Use this option to choose a nucleotide sequence that will serve as the vector in your cloning reaction. The <i>Backbone</i> value will always remember the previously used backbone and can be manually changed either by using the dropdown to choose from recently used backbones and selected sequences, or by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is selected it will always result in a <i>Circular Product</i>. Nucleotides in the final construct will be numbered beginning with the origin of the backbone sequence. This option will be disabled for amino acid sequences.<br><br>" +
                "<b>" + circularOption.getLabel() + ":</b> Select this option to create a circular product when no <i>Backbone</i> is specified. This option will be disabled for amino acid sequences.<br><br>" +
                "<b>Tags:</b> Each sequence or sequence list (shown in gold), including the backbone, is represented as a sequence tag in the upper construct layout panel, in the order in which they will be ligated. You can rearrange parts by dragging and dropping the sequence tags, remove them by clicking on the x in the top corner, or add them by using <i>" + addButtonLabelOption.getValue() + "</i> . If you have designated a sequence as the backbone (vector), it will appear in green to the left of any other sequences.<br><br>" +
                "Tags show the following information:<br>" +
                "<ul><li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>" +
                "<li><b>Parts Assembly</b></li>" +
                "<li><b>Length</b> of the extraction, or <b>Number of sequences</b> for sequence lists</li>" +
                "<li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel.</li></ul><br><br>" +
                "<b>" + saveAsListOption.getLabel() + ":</b> Save the results in one or more sequence lists instead of as individual sequences. This is especially useful for batch cloning. Multiple sequence lists will be created if there are more than " + getMaxSequencesPerList()+" results. This option will automatically be selected if there are more than 10000 results.<br><br>" +
                "<b>" + subfolderOption.getLabel() + "</b> Result documents are saved in a new sub-folder within the current directory. If another folder with the specified name already exists, a new folder with that name and an incrementing number will be created instead.<br><br>" +
                "<b>" + groupByOption.getLabel() + "</b> Groups the results by each sequence in the specified list. Enabling this will effectively overwrite the <i>" + saveAsListOption.getLabel() + "</i> option."
                ;
    }

}
