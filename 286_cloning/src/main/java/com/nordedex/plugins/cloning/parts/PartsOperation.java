/*
 * Registers a Parts Cloning document operation in the cloning submenu. It accepts only selections
 * that do not mix nucleotide and protein documents. Every way of obtaining options is handed to
 * PartsOptions. Sequence checking and warning confirmation are overridden with empty bodies, so
 * this operation neither adds warnings nor asks about them.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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

import org.jdom.Element;

public class PartsOperation extends CloningOperation {
    @Override
    public CloningMethod getCloningMethod(CloningOptions options) {
        return CloningMethod.PartsCloning;
    }

    @Override
    public String getHelp() {
        return "Select either two or more nucleotide sequence documents or two or more protein sequence documents " +
                "to be ligated in a custom order. Combinations containing both Proteins and Nucleotides are not yet supported";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A single signature that accepts whatever selection isSameMoleculeType approves.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forMatching(this::isSameMoleculeType)};
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed in the cloning submenu under the shared name, limited to pro use, kept out of
        // popup menus, usable in workflows and badged as updated.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions(getOperationName() + "...",
                    "Perform a " + getOperationName() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true))
                .setInPopupMenu(false, 0.515)
                .setAvailableToWorkflows(true)
                .setBadge(Badge.UPDATED)
                ;
    }

    /**
     * Static, so the menu label and getCloningOperationName use the same text.
     */
    static String getOperationName(){
        return "Parts Cloning";
    }
    @Override
    protected String getCloningOperationName() {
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
        // The options are first built for the input documents and only then overwritten by the
        // values saved in the XML. prepareOptionsElement runs on the element before it is read.
        PartsOptions options = new PartsOptions(inputDocuments.toArray(new AnnotatedPluginDocument[0]));
        prepareOptionsElement(optionsElement);
        options.valuesFromXML(optionsElement);
        return options;

    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new PartsOptions(documents, false, sequenceSelection);
    }

    /**
     * Left empty, so no sequence warnings are added for this operation.
     */
    @Override
    protected void checkSequences(List<? extends CloningSequenceWrapper<?>> list, List<String> warnings) throws DocumentOperationException {
    }

    /**
     * Left empty, so the user is never asked to confirm warnings and no cancellation is thrown
     * from here.
     */
    @Override
    protected void confirmWarnings(List<String> warnings) throws DocumentOperationException.Canceled {
    }

    // Accepts the selection unless it mixes nucleotide and protein documents.
    private boolean isSameMoleculeType(List<? extends AnnotatedPluginDocument> docs) {
        // A null or empty selection counts as not mixed.
        if (docs == null || docs.isEmpty()) {
            return true;
        }
        boolean nucleotideDocs = false;
        boolean proteinDocs = false;
        for (AnnotatedPluginDocument doc : docs) {
            // These fields are cast to Integer below, so when present they must hold Integer
            // values.
            Object nucCount = doc.getFieldValue("nucleotideSequenceCount");
            Object proCount = doc.getFieldValue("proteinSequenceCount");
            // A document counts as nucleotide by its type or by a positive nucleotide count. For
            // example, a document reporting a count of 3 qualifies whatever its type.
            if (doc.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE)
                    || doc.getDocumentType().equals(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE)
                    || (nucCount != null && (Integer) nucCount > 0)) {
                nucleotideDocs = true;
            }
            if (doc.getDocumentType().equals(DocumentType.AMINO_ACID_SEQUENCE_TYPE)
                    || doc.getDocumentType().equals(DocumentType.PROTEIN_SEQUENCE_LIST_TYPE)
                    || (proCount != null && (Integer) proCount > 0)) {
                proteinDocs = true;
            }
        }
        // Rejects only when both flags are set, and a single document with both counts positive
        // can set both alone. For example, one nucleotide sequence plus one protein sequence gives
        // false.
        return !(nucleotideDocs && proteinDocs);
    }
}
