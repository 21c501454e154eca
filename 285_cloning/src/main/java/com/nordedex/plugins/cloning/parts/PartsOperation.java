/*
 * Registers Parts Cloning as a cloning document operation. It is offered only for selections that
 * do not mix nucleotide and protein documents. It builds PartsOptions from a document selection, a
 * sequence selection, or saved XML, and hands the run to the shared CloningOperation base. On the
 * XML path, any input sequence that has become empty is rejected before the options are built; the
 * saved values and cut anchors are then restored. After a successful run, the anchors of the
 * PartsOptions used are stored through PartsCutAnchors.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class PartsOperation extends CloningOperation {

    @Override
    public CloningMethod getCloningMethod(CloningOptions options) {
        return CloningMethod.PartsCloning;
    }

    @Override
    public String getHelp() {
        return "Select either two or more nucleotide sequence documents or two or more protein sequence documents to be ligated in a custom order. " +
                "Combinations containing both Proteins and Nucleotides are not yet supported";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matching is judged on the whole selection at once through isSingleAlphabetSelection, so
        // a mixed nucleotide and protein selection is never offered this operation.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forMatching(this::isSingleAlphabetSelection)};
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the cloning submenu as a licensed-only item, keeps it out of the
        // popup menu, and makes it available to workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions(getDisplayName() + "...", "Perform a " + getDisplayName() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setLicensedOnly(true))
                .setInPopupMenu(false, 0.515)
                .setAvailableToWorkflows(true)
                .setBadge(Badge.UPDATED);
    }

    /**
     * Static and package-visible so both wrapper classes can report the same operation name from
     * getOperationTypeName without an operation instance.
     */
    static String getDisplayName() {
        return "Parts Cloning";
    }

    @Override
    protected String getOperationName() {
        return getDisplayName();
    }

    /**
     * Parts cloning adds no operation-level errors, so the list is left unchanged.
     */
    @Override
    protected void collectErrors(List<String> errors) {
    }

    /**
     * No operation-level warnings are added here; per-document warnings come from
     * PartsSequenceListWrapper.getWarnings.
     */
    @Override
    protected void addWarnings(List<? extends CloningSequenceWrapper<?>> wrappers, List<String> results) {
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        return new PartsOptions(annotatedPluginDocuments);
    }


    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new PartsOptions();
    }

    @Override
    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> all) throws DocumentOperationException {
        // Runs before any options are built, so a re-run whose input sequence was emptied stops
        // with an explanatory DocumentOperationException instead of producing options.
        checkSequencesNotEmpty(inputDocuments);
        Options options = new PartsOptions(inputDocuments.toArray(new AnnotatedPluginDocument[0]));
        // The XML goes through updateOptionsXml before valuesFromXML reads it. Anchors are
        // restored last, onto options that already hold the saved values; the cast holds because
        // the options were just created as PartsOptions.
        updateOptionsXml(optionsXML);
        options.valuesFromXML(optionsXML);
        PartsCutAnchors.restoreFromXml((PartsOptions) options, optionsXML);
        return options;
    }

    /**
     * Null entries and documents that are not a loaded SequenceDocument are skipped, because a
     * null getDocumentOrNull fails the instanceof test. The first zero-length sequence found
     * throws, so later documents are not checked.
     */
    private static void checkSequencesNotEmpty(List<AnnotatedPluginDocument> allSelected) throws DocumentOperationException {
        for (AnnotatedPluginDocument selected: allSelected) {
            if (selected != null) {
                if (selected.getDocumentOrNull() instanceof SequenceDocument) {
                    SequenceDocument sequenceD = (SequenceDocument) selected.getDocumentOrNull();
                    if (sequenceD.getSequenceLength() == 0) {
                        throw new DocumentOperationException(
                                "The document \"" + selected.getName() + "\" has no nucleotide sequence left, so Parts Cloning can't be re-run with this document. " +
                                        "Descendant documents were not updated to reflect this change and the affected lineage links have been deactivated. " +
                                        "To incorporate these changes into a construct, run Parts Cloning again with the modified sequence.");
                    }
                }
            }
        }
    }

    @Override
    public Options getOptions(SequenceSelection s, AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        return new PartsOptions(annotatedPluginDocuments, false, s);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection ss, DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException {
        // Anchors are stored only if the base run returns without throwing, and only when the
        // options are PartsOptions.
        super.performOperation(annotatedDocuments, progressListener, options, ss, operationCallback);
        if(options instanceof PartsOptions) {
            PartsCutAnchors.storeAnchors((PartsOptions) options);
        }
    }

    /**
     * Returns true unless the selection contains both alphabets; null or empty counts as valid. A
     * document counts as nucleotide if its type is a nucleotide sequence or list, or its
     * nucleotideSequenceCount field is above zero, and likewise for protein. Example: one
     * nucleotide document plus one amino acid document sets both flags, giving false. One list
     * whose fields report both counts also gives false on its own.
     */
    private boolean isSingleAlphabetSelection(List<? extends AnnotatedPluginDocument> allSelected) {
        if(allSelected == null || allSelected.isEmpty()) {
            return true;
        }
        boolean isNucleotideSelected = false;
        boolean isProteinSelected = false;
        for(AnnotatedPluginDocument apd : allSelected) {
            Object nucleotideSequenceCount = apd.getFieldValue("nucleotideSequenceCount");
            Object proteinSequenceCount = apd.getFieldValue("proteinSequenceCount");
            if(apd.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE) || apd.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE) || (nucleotideSequenceCount != null && (Integer)nucleotideSequenceCount > 0)) {
                isNucleotideSelected = true;
            }
            if(apd.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE) || apd.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE) || (proteinSequenceCount != null && (Integer)proteinSequenceCount > 0)) {
                isProteinSelected = true;
            }
        }
        return !isNucleotideSelected || !isProteinSelected;
    }
}
