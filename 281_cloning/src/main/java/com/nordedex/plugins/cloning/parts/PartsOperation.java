/*
 * Registers a cloning operation that joins the selected sequence documents in an order the user
 * picks, and reports PartsCloning as its method to the shared cloning framework. The menu entry is
 * enabled only when isValidSelection passes, and that check rejects any selection mixing
 * nucleotide and protein content. Options come from PartsOptions, built from the selected
 * documents, from no documents for general use, or from saved XML. The operation's name is read
 * from PartsOptions.operationName, so the menu entry, the title and the options label all show the
 * same text. Both warning hooks are empty, so this operation adds no warnings of its own and asks
 * for no confirmation.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.List;

import org.jdom.Element;

public class PartsOperation extends CloningOperation {

    @Override
    public CloningMethod getCloningMethod(CloningOptions options) {
        return CloningMethod.PartsCloning;
    }

    @Override
    public String getHelp() {
        return "Select either two or more nucleotide sequence documents or two or more protein sequence documents to be ligated in a custom order. Combinations containing both Proteins and Nucleotides are not yet supported";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The selection is accepted whenever isValidSelection returns true for the chosen
        // documents.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forMatching(this::isValidSelection)};
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the entry in the cloning submenu as a pro-only action, keeps it out of the popup
        // menu and makes it available to workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions(getOperationName() + "...", "Perform a " + getOperationName() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true)).setInPopupMenu(false, 0.515).setAvailableToWorkflows(true);
    }

    static String getOperationName() {
        return PartsOptions.operationName;
    }

    @Override
    protected String getOperationTitle() {
        return getOperationName();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new PartsOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new PartsOptions();
    }


    @Override
    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
        // The options are built from the input documents first, so the saved values read from XML
        // are applied to an object that already holds these parts. The element goes through
        // prepareOptionsElement before valuesFromXML reads it.
        PartsOptions options = new PartsOptions(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]));
        prepareOptionsElement(optionsElement);

        options.valuesFromXML(optionsElement);
        return options;
    }

    @Override
    protected void confirmWarnings(List<String> warnings) throws DocumentOperationException.Canceled {

    }


    @Override
    protected void collectWarnings(List<? extends CloningSequenceWrapper> sequenceWrappers, List<String> warnings) throws DocumentOperationException {
    }

    /**
     * A document counts as nucleotide if its type is a nucleotide sequence or list, or if its
     * nucleotideSequenceCount field is a positive number; protein is detected the same way with
     * proteinSequenceCount. A null or empty selection passes. For example, one nucleotide sequence
     * plus one protein list sets both flags and returns false. One document whose fields show both
     * kinds is rejected on its own.
     */
    private boolean isValidSelection(List<? extends AnnotatedPluginDocument> sequences) {
        boolean hasNucs = false;
        boolean hasAas = false;
        if (sequences == null || sequences.size() < 1) return true;
        for (AnnotatedPluginDocument sequence : sequences) {
            Object nucleotideVal = sequence.getFieldValue("nucleotideSequenceCount");
            Object aminoAcidVal = sequence.getFieldValue("proteinSequenceCount");
            if (sequence.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE) ||
                    sequence.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE) ||
                    (nucleotideVal != null && ((int) nucleotideVal) > 0)) {
                hasNucs = true;
            }
            if (sequence.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE) ||
                    sequence.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE) ||
                    (aminoAcidVal != null && ((int) aminoAcidVal) > 0)) {
                hasAas = true;
            }
        }


        // False only when both kinds were seen somewhere in the selection.
        return !hasNucs || !hasAas;
    }
}
